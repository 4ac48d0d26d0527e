/*
 * Declares the configurable properties of the EmailSender operator to the property framework. Its
 * single getPropertyDescriptorsChecked override builds a fresh array of descriptors, and each one
 * binds a name constant from this class to EmailSender.class, along with a display name, a
 * description, a tab hint and, for most of them, an optional() mark. The descriptors are spread
 * over three tabs: connection settings, message settings and X-headers. Most message settings come
 * in pairs: a value property plus a Contains property that says whether that value is a schema
 * field name or literal text.
 */
package com.melnodor.sb.adapter.emailsender;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Supplies descriptors only. It holds no state between calls, so every call to the override below
 * rebuilds the same 34 descriptors from the 34 name constants, using each constant exactly once.
 */
public class EmailSenderBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each constant's string is the property key given to one descriptor together with
     * EmailSender.class. Changing a string changes that key, but renaming only the Java constant
     * does not. The constants are public, so code outside this class can use the same keys.
     */
    public static final String SMTP_CLIENT_PROPERTY_NAME = "SmtpClient";
    public static final String SMTP_SERVER_PROPERTY_NAME = "SmtpServer";
    /**
     * Only the key and its tab are set here. The port's type, range and default are not defined
     * anywhere in this class.
     */
    public static final String SMTP_PORT_PROPERTY_NAME = "SmtpPort";
    public static final String USE_AUTHENTICATION_PROPERTY_NAME = "UseAuthentication";
    public static final String USERNAME_PROPERTY_NAME = "Username";
    public static final String PASSWORD_PROPERTY_NAME = "Password";
    public static final String USE_SSL_PROPERTY_NAME = "UseSSL";
    public static final String THROTTLE_ERROR_MESSAGES_PROPERTY_NAME = "ThrottleErrorMessages";
    /**
     * The description ties this capacity to back-pressure: once this many outgoing messages are
     * queued, incoming tuples start to back up. The number itself is neither checked nor limited
     * in this file.
     */
    public static final String OUTGOING_MESSAGE_QUEUE_CAPACITY_PROPERTY_NAME = "OutgoingMessageQueueCapacity";
    public static final String ENABLE_SMTP_DEBUGGING_PROPERTY_NAME = "EnableSMTPDebugging";
    /**
     * The key is "FromValue" rather than "From", although the display name shown later is just
     * "From". Together with SmtpServer, this is one of the only two descriptors built without
     * optional().
     */
    public static final String FROM_VALUE_PROPERTY_NAME = "FromValue";
    public static final String FROM_CONTAINS_PROPERTY_NAME = "FromContains";
    public static final String REPLY_TO_PROPERTY_NAME = "ReplyTo";
    public static final String REPLY_TO_CONTAINS_PROPERTY_NAME = "ReplyToContains";
    public static final String TO_PROPERTY_NAME = "To";
    public static final String TO_CONTAINS_PROPERTY_NAME = "ToContains";
    public static final String CC_PROPERTY_NAME = "Cc";
    public static final String CC_CONTAINS_PROPERTY_NAME = "CcContains";
    public static final String BCC_PROPERTY_NAME = "Bcc";
    public static final String BCC_CONTAINS_PROPERTY_NAME = "BccContains";
    public static final String SUBJECT_PROPERTY_NAME = "Subject";
    public static final String SUBJECT_CONTAINS_PROPERTY_NAME = "SubjectContains";
    public static final String BODY_PROPERTY_NAME = "Body";
    public static final String BODY_CONTAINS_PROPERTY_NAME = "BodyContains";
    public static final String CONTENT_TYPE_PROPERTY_NAME = "ContentType";
    public static final String CONTENT_TYPE_CONTAINS_PROPERTY_NAME = "ContentTypeContains";
    /**
     * Attachments and AttachmentsField have no Contains partner. The first is a fixed list added
     * to every message, and the second names the tuple field that holds per-message attachments.
     */
    public static final String ATTACHMENTS_PROPERTY_NAME = "Attachments";
    public static final String ATTACHMENTS_FIELD_PROPERTY_NAME = "AttachmentsField";
    /**
     * These three keys start with a lowercase letter, unlike the others. Keep them exactly as
     * written, because the case is part of the key.
     */
    public static final String ENABLE_EVENT_PORT_PROPERTY_NAME = "enableEventPort";
    public static final String EVENT_ON_SEND_SUCCESS_PROPERTY_NAME = "eventOnSendSuccess";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * The X-Headers list has two Contains properties, one for the tags and one for the values.
     * This lets the header names and the header values be chosen independently as schema field
     * names or static text.
     */
    public static final String X_HEADERS_PROPERTY_NAME = "XHeaders";
    public static final String X_HEADERS_TAGS_CONTAINS_PROPERTY_NAME = "XHeadersTagsContains";
    public static final String X_HEADERS_VALUES_CONTAINS_PROPERTY_NAME = "XHeadersValuesContains";


    /**
     * Builds and returns the whole descriptor array. The method is declared to throw
     * IntrospectionException, so any descriptor constructor below that fails to bind its key to
     * EmailSender.class ends the call without returning a partial array.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // This two-entry choice list is shared by all ten Contains descriptors: seven
        // message-field pairs plus the two X-header choices. Its entries come from EmailSender, so
        // the labels offered here match the constants that class defines.
        final String[] fieldContainsOptions = new String[] { EmailSender.FIELD_CONTAINS_SCHEMA_FIELD_NAME,
            EmailSender.FIELD_CONTAINS_STATIC_TEXT };

        // Four hint objects are built once per call and reused. connectionPropertiesTab is given
        // to twelve of the thirteen connection descriptors, messagePropertiesTab to all eighteen
        // message descriptors, and XHeadersTab to the three X-header descriptors.
        UIHints connectionPropertiesTab = UIHints.create().setTab("Connection Properties");
        // This hint uses the same tab as connectionPropertiesTab but adds masked string display.
        // Password is the only descriptor that receives it, so only the password value is masked
        // when shown.
        UIHints connectionPropertiesTabMasked = UIHints.create().setTab("Connection Properties").setMaskStringDisplay(true);
        UIHints messagePropertiesTab = UIHints.create().setTab("Message Properties");
        // The local name starts with a capital letter, unlike the other three hints. It is used
        // only for the three X-header descriptors near the end of the array.
        UIHints XHeadersTab = UIHints.create().setTab("X-Headers");

        // The array lists descriptors tab by tab. Within a message pair, the value comes before
        // its Contains choice. The X-header group is the exception: its two Contains choices come
        // first and the X-Headers list comes last. Only SmtpServer and FromValue are built without
        // optional(), so every other property may be left unset. Username, Password and "Event on
        // Send Success" have four leading spaces in their display names. These place them visually
        // under Use Authentication and Enable Event Port, the entries just before them. LogLevel
        // alone uses JavaEnumPropertyDescriptor, with its choices taken from Operator.LogLevel
        // instead of a string array.
        SBPropertyDescriptor[] p = {
                // CONNECTION PROPERTIES
                new SBPropertyDescriptor(SMTP_CLIENT_PROPERTY_NAME, EmailSender.class).setUIHints(connectionPropertiesTab).optional()
                        .displayName("SMTP Client Host").description("Host name or IP address of the SMTP client"),
                new SBPropertyDescriptor(SMTP_SERVER_PROPERTY_NAME, EmailSender.class).setUIHints(connectionPropertiesTab).displayName(
                        "SMTP Server Host").description("Host name or IP address of the SMTP server"),
                new SBPropertyDescriptor(SMTP_PORT_PROPERTY_NAME, EmailSender.class).optional().setUIHints(connectionPropertiesTab)
                        .displayName("SMTP Server Port").description("TCP port number of the SMTP server"),

                new SBPropertyDescriptor(USE_AUTHENTICATION_PROPERTY_NAME, EmailSender.class).optional().setUIHints(
                        connectionPropertiesTab).displayName("Use Authentication").description(
                        "Authenticate to the SMTP server with a username and password"),
                new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, EmailSender.class).optional().setUIHints(connectionPropertiesTab)
                        .displayName("    Username").description("Authenticatication username"),

                new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, EmailSender.class).optional().setUIHints(
                        connectionPropertiesTabMasked).displayName("    Password").description("Authentication password"),

                new SBPropertyDescriptor(USE_SSL_PROPERTY_NAME, EmailSender.class).optional()
                        .setUIHints(connectionPropertiesTab).displayName("Use SSL")
                        .description("The SMTP server requires an encrypted connection (SSL)"),
                new SBPropertyDescriptor(OUTGOING_MESSAGE_QUEUE_CAPACITY_PROPERTY_NAME, EmailSender.class).setUIHints(
                        connectionPropertiesTab).optional().displayName("Outgoing Message Queue Capacity").description(
                        "Number of outgoing email messages that queue before input tuples to the adapter start to back up"),
                new SBPropertyDescriptor(THROTTLE_ERROR_MESSAGES_PROPERTY_NAME, EmailSender.class).setUIHints(
                        connectionPropertiesTab).optional().displayName("Throttle Error Messages").description(
                        "Show a given error message only once"),
                new SBPropertyDescriptor(ENABLE_SMTP_DEBUGGING_PROPERTY_NAME, EmailSender.class).setUIHints(
                        connectionPropertiesTab).optional().displayName("Enable SMTP Debugging").description(
                        "Display SMTP commands for debugging"),
                new SBPropertyDescriptor(ENABLE_EVENT_PORT_PROPERTY_NAME, EmailSender.class).setUIHints(connectionPropertiesTab).optional().displayName("Enable Event Port").description(
                        "Enable output port to receive events when errors occur sending email and, optionally, when email is sent successfully"),
                new SBPropertyDescriptor(EVENT_ON_SEND_SUCCESS_PROPERTY_NAME, EmailSender.class).setUIHints(connectionPropertiesTab).optional().displayName("    Event on Send Success").description(
                        "Emit an event when email is sent successfully"),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,EmailSender.class, Operator.LogLevel.class).setUIHints(connectionPropertiesTab).optional()
                .displayName("Log Level").description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),

                // MESSAGE PROPERTIES
                new SBPropertyDescriptor(FROM_VALUE_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab)
                        .displayName("From").description("Name of schema field containing From value, or From value itself"),
                new EnumPropertyDescriptor(FROM_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions)
                        .setUIHints(messagePropertiesTab).optional().displayName("From Contains").description(
                                "Determines whether From contains schema field name or static text"),

                new SBPropertyDescriptor(REPLY_TO_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("Reply To").description(
                                "Name of schema field containing Reply To value, or Reply To value itself"),
                new EnumPropertyDescriptor(REPLY_TO_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions)
                        .setUIHints(messagePropertiesTab).optional().displayName("Reply To Contains").description(
                                "Determines whether Reply To contains schema field name or static text"),

                new SBPropertyDescriptor(TO_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("To").description("Name of schema field containing To value, or To value itself"),
                new EnumPropertyDescriptor(TO_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions).setUIHints(
                        messagePropertiesTab).optional().displayName("To Contains").description(
                        "Determines whether To contains schema field name or static text"),

                new SBPropertyDescriptor(CC_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("CC").description("Name of schema field containing CC value, or CC value itself"),
                new EnumPropertyDescriptor(CC_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions).setUIHints(
                        messagePropertiesTab).optional().displayName("CC Contains").description(
                        "Determines whether CC contains schema field name or static text"),

                new SBPropertyDescriptor(BCC_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("BCC").description("Name of schema field containing BCC value, or BCC value itself"),
                new EnumPropertyDescriptor(BCC_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions).setUIHints(
                        messagePropertiesTab).optional().displayName("BCC Contains").description(
                        "Determines whether BCC contains schema field name or static text"),

                new SBPropertyDescriptor(SUBJECT_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("Subject").description(
                                "Name of schema field containing Subject value, or Subject value itself"),
                new EnumPropertyDescriptor(SUBJECT_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions).setUIHints(
                        messagePropertiesTab).optional().displayName("Subject Contains").description(
                        "Determines whether Subject contains schema field name or static text"),

                new SBPropertyDescriptor(BODY_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("Body").description("Name of schema field containing Body value, or Body value itself"),
                new EnumPropertyDescriptor(BODY_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions).setUIHints(
                        messagePropertiesTab).optional().displayName("Body Contains").description(
                        "Determines whether Body contains schema field name or static text"),

                new SBPropertyDescriptor(CONTENT_TYPE_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab).optional()
                        .displayName("Content Type").description(
                                "Name of schema field containing Content Type value, or Content Type value itself"),
                new EnumPropertyDescriptor(CONTENT_TYPE_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions)
                        .setUIHints(messagePropertiesTab).optional().displayName("Content Type Contains").description(
                                "Determines whether Content Type contains schema field name or static text"),

                new SBPropertyDescriptor(ATTACHMENTS_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab)
                        .optional().displayName("Attachments").description(
                                "A list of files to include with each email.  These attachments will always be included with each message no matter the content of the attachments field of the incoming tuple."),

                new SBPropertyDescriptor(ATTACHMENTS_FIELD_PROPERTY_NAME, EmailSender.class).setUIHints(messagePropertiesTab)
                        .optional().displayName("Attachments Field").description(
                                "The field in the incoming tuple which contains the list of attachments to send with the email."),

                
                // X-HEADERS
                new EnumPropertyDescriptor(X_HEADERS_TAGS_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions)
                        .setUIHints(XHeadersTab).optional().displayName("X-Headers Tags Contains").description(
                                "Determines whether X-Headers tags contain schema field names or static text"),
                new EnumPropertyDescriptor(X_HEADERS_VALUES_CONTAINS_PROPERTY_NAME, EmailSender.class, fieldContainsOptions)
                        .setUIHints(XHeadersTab).optional().displayName("X-Headers Values Contains").description(
                                "Determines whether X-Headers values contain schema field names or static text"),

                new SBPropertyDescriptor(X_HEADERS_PROPERTY_NAME, EmailSender.class).setUIHints(XHeadersTab).optional()
                        .displayName("X-Headers").description("List of X-Header tags and values")
                
                

        };

        // The array built in this call is returned. Because nothing is cached, each caller gets
        // its own array and its own descriptor objects.
        return p;
    }
}
