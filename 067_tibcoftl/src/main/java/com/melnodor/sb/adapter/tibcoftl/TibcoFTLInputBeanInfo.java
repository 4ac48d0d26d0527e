/*
 * Describes every configurable property of TibcoFTLInput to StreamBase Studio, giving each a
 * display name, help text and whether it is optional. Each public name constant both identifies a
 * descriptor and is used by TibcoFTLInput.typecheck to point an error at the property concerned.
 * The descriptors are returned in array order. The Log Level choices come from Operator.LogLevel
 * and the FTL library choices come from FTLLibraryLogLevel.Level.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * StreamBase Studio uses this type of class for organizing your properties.
 */
public class TibcoFTLInputBeanInfo extends SBSimpleBeanInfo {

    /**
     * Each name must match accessors on TibcoFTLInput under JavaBeans rules; for example,
     * ConnectOnStartup maps to isConnectOnStartup and setConnectOnStartup.
     */
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";

    /**
     * typecheck also names this property when it finds a malformed or empty URL list.
     */
    public static final String REALM_SERVER_URL_PROPERTY_NAME = "RealmServerURL";

    public static final String USERNAME_PROPERTY_NAME = "Username";

    public static final String PASSWORD_PROPERTY_NAME = "Password";

    /**
     * typecheck rejects an empty value for this property.
     */
    public static final String APPLICATION_NAME_PROPERTY_NAME = "ApplicationName";

    public static final String APPLICATION_INSTANCE_PROPERTY_NAME = "ApplicationInstance";

    public static final String SECURITY_ENABLED_PROPERTY_NAME = "SecurityEnabled";

    /**
     * Pairs with SecurityEnabled: typecheck reports this property when security is on but no trust
     * file is named.
     */
    public static final String TRUSTFILE_PROPERTY_NAME = "TrustFileName";

    /**
     * typecheck rejects an empty endpoint name.
     */
    public static final String ENDPOINT_NAME_PROPERTY_NAME = "EndpointName";

    public static final String SUB_NAME_PROPERTY_NAME = "SubscriberName";

    public static final String DURABLE_NAME_PROPERTY_NAME = "DurableName";

    public static final String CONTENT_MATCHER_PROPERTY_NAME = "ContentMatcher";

    /**
     * Maps to isExplicitAck and setExplicitAck; turning it on changes both the control port and
     * output port schemas.
     */
    public static final String EXPLICIT_ACK_PROPERTY_NAME = "ExplicitAck";

    public static final String INLINE_MODE_PROPERTY_NAME = "InlineMode";

    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";

    /**
     * Maps to getFTLLibraryLogLevel and setFTLLibraryLogLevel, whose capitalisation follows this
     * constant exactly.
     */
    public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";

    /**
     * Maps to getSchema and setSchema; errors from the output schema checks are reported against
     * this property.
     */
    public static final String SCHEMA_PROPERTY_NAME = "Schema";

    /**
     * Leaving this property empty keeps the store-local id out of the output tuple.
     */
    public static final String STORE_LOCAL_MESSAGE_ID_FIELD_NAME_PROPERTY_NAME = "StoreLocalMessageIdFieldName";

    /**
     * Overriding this method allows you to provide information about properties.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Only RealmServerURL, ApplicationName, EndpointName and Schema omit optional(). The first
        // three match the values typecheck insists on, and Schema carries no display name or
        // description.
        final SBPropertyDescriptor[] descs = {
                new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Connect on Startup").description("Connect to the realm server when the adapter starts").optional(),

                new SBPropertyDescriptor(REALM_SERVER_URL_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Realm Server URLs").description("Pipe-delimited list of realm server URLs"),

                new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, TibcoFTLInput.class).displayName("Username")
                        .description("Realm server username").optional(),

                new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, TibcoFTLInput.class).displayName("Password")
                        .description("Realm server password").optional(),

                new SBPropertyDescriptor(APPLICATION_NAME_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Application Name").description(
                        "The FTL application, which includes a set of endpoints and formats as configured in the realm server"),

                new SBPropertyDescriptor(APPLICATION_INSTANCE_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Application Instance").description(
                        "The FTL application instance").optional(),

                new SBPropertyDescriptor(SECURITY_ENABLED_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Enable Secure Connection").description("Enable Secure Connection").optional(),

                new SBPropertyDescriptor(TRUSTFILE_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "    Trust File Name").description(
                        "The trust file to use for secure connection").optional(),

                new SBPropertyDescriptor(ENDPOINT_NAME_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Endpoint Name").description(
                        "The FTL endpoint, which abstracts the transport details"),

                new SBPropertyDescriptor(SUB_NAME_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Subscriber Name").description("The FTL subscriber name").optional(),

                new SBPropertyDescriptor(DURABLE_NAME_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Durable Name").description("The FTL durable name").optional(),

                new SBPropertyDescriptor(CONTENT_MATCHER_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Content Matcher").description(
                        "Criteria for selecting the messages of interest, or an empty string to receive all messages").optional(),

                new SBPropertyDescriptor(EXPLICIT_ACK_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Explicit ACK").description("Incoming messages must be acknowledged.").optional(),
                
                new SBPropertyDescriptor(STORE_LOCAL_MESSAGE_ID_FIELD_NAME_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Store Local Message Id Field Name").description(
                        "the field name for the store local message id in the output tuple. If not specified, the id will not be included.").optional(),

                new SBPropertyDescriptor(INLINE_MODE_PROPERTY_NAME, TibcoFTLInput.class).displayName(
                        "Inline Mode").description(
                        "Whether to use Inline Mode to reduce inbound latency.").optional(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TibcoFTLInput.class, Operator.LogLevel.class)
                        .displayName("Log Level").description(
                                "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                        .optional(),

                new JavaEnumPropertyDescriptor(FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLInput.class, FTLLibraryLogLevel.Level.class)
                                .displayName("FTL Library Log Level").description(
                                                "The log level used by the FTL library. Multiple FTL input and output adapter instances share the most verbose level configured in any adapter.")
                        .optional(),

                new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, TibcoFTLInput.class)

        };
        // A new array is built on each call.
        return descs;
    }
}
