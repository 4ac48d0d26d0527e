/*
 * Describes to the StreamBase property framework the sixteen configurable properties of the
 * BPMServiceCall operator. The single method builds one descriptor per property and returns them
 * as an array. Each descriptor pairs a property-name constant with BPMServiceCall.class (supplied
 * by getPropertyClass). It then adds the user-facing name, help text and, where needed, an
 * optional flag, a Connection-tab hint or masking. The constants are public, so other code can
 * refer to a property by the same string the descriptor uses.
 */
package com.melnodor.sb.adapter.activematrix.bpm;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Every property comes as a pair of constants: the PROPERTY_NAME string goes to the descriptor
 * constructor, and the DISPLAY_NAME string goes to displayName. The two strings differ in case for
 * several pairs, for example "ConnectTimeout" and "Connect Timeout", so the property-name side
 * must be edited with BPMServiceCall in mind, not the label.
 */
public class BPMServiceCallBeanInfo extends SBSimpleBeanInfo {
    public static final String URL_DISPLAY_NAME = "URL";
    public static final String URL_PROPERTY_NAME = "url";

    public static final String HTTP_REQUEST_TYPE_DISPLAY_NAME = "HTTP Request Type";
    public static final String HTTP_REQUEST_TYPE_PROPERTY_NAME = "httpRequestType";

    public static final String OUTPUT_SCHEMA_DISPLAY_NAME = "Output Schema";
    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";

    public static final String CONNECT_TIMEOUT_DISPLAY_NAME = "Connect Timeout";
    public static final String CONNECT_TIMEOUT_PROPERTY_NAME = "ConnectTimeout";

    public static final String READ_TIMEOUT_DISPLAY_NAME = "Read Timeout";
    public static final String READ_TIMEOUT_PROPERTY_NAME = "ReadTimeout";

    public static final String USE_PROXY_DISPLAY_NAME = "Use Proxy";
    public static final String USE_PROXY_PROPERTY_NAME = "UseProxy";

    public static final String PROXY_HOST_DISPLAY_NAME = "Proxy Host";
    public static final String PROXY_HOST_PROPERTY_NAME = "ProxyHost";

    public static final String PROXY_PORT_DISPLAY_NAME = "Proxy Port";
    public static final String PROXY_PORT_PROPERTY_NAME = "ProxyPort";

    public static final String IGNORE_CERTIFICATE_ERRORS_DISPLAY_NAME = "Ignore Certificate Errors";
    public static final String IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME = "IgnoreCertificateErrors";

    public static final String AUTHENTICATION_DISPLAY_NAME = "Authentication";
    public static final String AUTHENTICATION_PROPERTY_NAME = "Authentication";

    public static final String USERNAME_DISPLAY_NAME = "Username";
    public static final String USERNAME_PROPERTY_NAME = "Username";

    public static final String PASSWORD_DISPLAY_NAME = "Password";
    public static final String PASSWORD_PROPERTY_NAME = "Password";

    public static final String POLL_INTERVAL_DISPLAY_NAME = "Poll Interval";
    public static final String POLL_INTERVAL_PROPERTY_NAME = "PollInterval";

    public static final String ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME = "Enable Pass Through Fields";
    public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "enablePassThroughFields";

    public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";

    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Tab label shared by every descriptor from Connect Timeout through Poll Interval; descriptors
     * that set no UIHints tab carry no tab assignment here.
     */
    public static final String CONNECTION_TAB_NAME = "Connection";

    /**
     * Called once for each of the sixteen descriptors, so because it is protected, a subclass
     * overriding it redirects all of them to another class in one place.
     */
    protected Class<?> getPropertyClass() {
        return BPMServiceCall.class;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // A LinkedList keeps insertion order, so the order of the add calls below is the order of
        // the returned array.
        final List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

        // URL, HTTP Request Type and Authentication are the only three descriptors not marked
        // optional().
        p.add(new SBPropertyDescriptor(URL_PROPERTY_NAME, getPropertyClass())
                .displayName(URL_DISPLAY_NAME)
                .description("The url endpoint with variables denoted with '<variable>' which will be " +
                             "replaced with the pathParameters field data passed in, these values will " +
                             "match on the key field and replace with the value field")
        );

        // Enum-backed properties use JavaEnumPropertyDescriptor with the enum class as the third
        // argument; this one takes its choices from BPMWebServiceManager rather than from
        // BPMServiceCall.
        p.add(new JavaEnumPropertyDescriptor(HTTP_REQUEST_TYPE_PROPERTY_NAME, getPropertyClass(),
            BPMWebServiceManager.HttpRequestTypeEnum.class)
                .displayName(HTTP_REQUEST_TYPE_DISPLAY_NAME)
                .description("The type of HTTP operation to use with this service call.")
        );

        // Optional, and placed on no tab like URL and HTTP Request Type; the schema handling it
        // describes is not done in this class.
        p.add(new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, getPropertyClass())
                .displayName(OUTPUT_SCHEMA_DISPLAY_NAME)
                .description("The user defined schema to use when receiving results from the REST API call.  Exotic field name characters from AciveMatrix BPM such as '@' and '-' are automatically removed.  If the result starts with 'xml-fragment' it is automatically removed.").optional()
        );

        // Connect and Read Timeout are built identically apart from names and text, each with a
        // fresh UIHints placing it on the Connection tab.
        p.add(new SBPropertyDescriptor(CONNECT_TIMEOUT_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName(CONNECT_TIMEOUT_DISPLAY_NAME)
            .description("Sets a specified timeout value, in milliseconds, to be used when opening. " +
                         "A timeout of zero is interpreted as an infinite timeout.")
            .optional()
        );

        p.add(new SBPropertyDescriptor(READ_TIMEOUT_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName(READ_TIMEOUT_DISPLAY_NAME)
            .description("Sets a specified timeout value, in milliseconds, to be used when reading. " +
                         "A timeout of zero is interpreted as an infinite timeout.")
            .optional()
        );

        p.add(new SBPropertyDescriptor(USE_PROXY_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName(USE_PROXY_DISPLAY_NAME)
            .description("Use a proxy server to access the URL")
            .optional()
        );

        // The four leading spaces are part of the display name, so Proxy Host and Proxy Port are
        // offset from Use Proxy, which is added just before them; nothing here links their values
        // to Use Proxy.
        p.add(new SBPropertyDescriptor(PROXY_HOST_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName("    " + PROXY_HOST_DISPLAY_NAME)
            .description("Proxy server host name or IP address")
            .optional()
        );

        p.add(new SBPropertyDescriptor(PROXY_PORT_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName("    " + PROXY_PORT_DISPLAY_NAME)
            .description("Proxy server port number")
            .optional()
        );

        // A boolean-style flag kept on the Connection tab alongside the proxy settings.
        p.add(new SBPropertyDescriptor(IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName(IGNORE_CERTIFICATE_ERRORS_DISPLAY_NAME)
            .description("If enabled any errors produced by invalid SSL certificates will be ignored " +
                         "and the website will be processed as normal.  Warning! This can lead to man in the middle attacks.")
            .optional()
        );

        // Its enum type is nested in BPMServiceCall itself, and unlike the other enum properties
        // it is on the Connection tab.
        p.add(new JavaEnumPropertyDescriptor(AUTHENTICATION_PROPERTY_NAME, getPropertyClass(),
            BPMServiceCall.AuthenticationTypeEnum.class)
                .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
                .displayName(AUTHENTICATION_DISPLAY_NAME)
                .description("The type of authentication used when doing a request to the service.")
        );

        // Username and Password are offset by three spaces (not four as for the proxy entries), so
        // they appear beneath Authentication.
        p.add(new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName("   " + USERNAME_DISPLAY_NAME)
            .description("The username to send when authentiation requires it.")
            .optional()
        );

        // setMaskStringDisplay(true) is chained on the same UIHints as the tab, so the entered
        // password is masked; dropping it would show the value in plain text.
        p.add(new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setMaskStringDisplay(true).setTab(CONNECTION_TAB_NAME))
            .displayName("   " + PASSWORD_DISPLAY_NAME)
            .description("The password to send when authentiation requires it.")
            .optional()
        );

        // The last Connection-tab property; everything after it is added without UIHints.
        p.add(new SBPropertyDescriptor(POLL_INTERVAL_PROPERTY_NAME, getPropertyClass())
            .setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
            .displayName(POLL_INTERVAL_DISPLAY_NAME)
            .description("The number of milliseconds to wait between calling the services.  The adapter will use " +
                         "the last input tuple as the values when calling the service.  A value of 0 will disable polling.")
            .optional()
        );

        // Pass-through and status-port flags control extra tuple content and an extra port, so
        // they sit outside the Connection tab with the operator-level settings.
        p.add(new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME, getPropertyClass())
            .displayName(ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME)
            .description("Enable the pass-through fields to allow all fields of the incoming control tuple " +
                         "to be copied to the outgoing data tuple.")
            .optional()
        );

        p.add(new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, getPropertyClass())
            .displayName(ENABLE_STATUS_PORT_DISPLAY_NAME)
            .description("Enable the status port.")
            .optional()
        );

        // Reuses the framework's Operator.LogLevel enum instead of a class defined in this
        // adapter.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getPropertyClass(), Operator.LogLevel.class)
            .displayName(LOG_LEVEL_DISPLAY_NAME)
            .description("Log level used by the operator. Operates " +
                         "independently of the top-level StreamBase log level value")
            .optional()
        );

        // Passing a zero-length typed array lets toArray allocate an SBPropertyDescriptor array of
        // the exact size, sixteen with the adds above.
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
