/*
 * Describes the FTL output adapter's configurable properties for the StreamBase tooling. Each
 * public constant names one property, and getPropertyDescriptorsChecked builds a descriptor for it
 * against TibcoFTLOutput.class. The descriptor adds a display label, a description, an optional
 * flag and, for the two message-format properties, tab hints. Because descriptors bind by name,
 * each constant has to match an accessor pair on TibcoFTLOutput, so renaming either side breaks
 * the binding.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Bean info paired with TibcoFTLOutput; it holds no state and only produces descriptors.
 */
public class TibcoFTLOutputBeanInfo extends SBSimpleBeanInfo
{

    /**
     * Boolean property, so it binds to isConnectOnStartup rather than a get-prefixed getter.
     */
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";

    /**
     * Required, with no optional() call. The adapter constructor defaults it to a localhost URL,
     * and typecheck rejects a list that TibcoFTLCommon.validateURL cannot parse.
     */
    public static final String REALM_SERVER_URL_PROPERTY_NAME = "RealmServerURL";

    public static final String USERNAME_PROPERTY_NAME = "Username";

    public static final String PASSWORD_PROPERTY_NAME = "Password";

    /**
     * Required; typecheck fails when the value is empty.
     */
    public static final String APPLICATION_NAME_PROPERTY_NAME = "ApplicationName";

    public static final String APPLICATION_INSTANCE_PROPERTY_NAME = "ApplicationInstance";

    /**
     * Boolean with an is-getter; shouldEnableTrustFileName on the adapter returns this value for
     * the trust file property.
     */
    public static final String SECURITY_ENABLED_PROPERTY_NAME = "SecurityEnabled";

    public static final String TRUSTFILE_PROPERTY_NAME = "TrustFileName";

    /**
     * Required; typecheck fails when the value is empty.
     */
    public static final String ENDPOINT_NAME_PROPERTY_NAME = "EndpointName";

    /**
     * Typecheck requires BufferSize and FlushIntervalMS to be both zero or both positive; for
     * example, size 100 with interval 0 is rejected under BufferSize.
     */
    public static final String BUFFER_SIZE_PROPERTY_NAME = "BufferSize";

    public static final String FLUSH_INTERVAL_PROPERTY_NAME = "FlushIntervalMS";

    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";

    /**
     * Binds to getFTLLibraryLogLevel/setFTLLibraryLogLevel, whose type is the
     * FTLLibraryLogLevel.Level enum.
     */
    public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";

    public static final String TOP_LEVEL_MESSAGE_FORMAT_PROPERTY_NAME = "TopLevelMessageFormat";

    /**
     * Binds to a Map from fully-qualified field name to format name.
     */
    public static final String NESTED_MESSAGE_FORMATS_PROPERTY_NAME = "NestedMessageFormats";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
    throws IntrospectionException
    {
        // A single hints object is shared by both message-format descriptors, so both land on the
        // same tab. Its two column names label the key and value columns of the
        // NestedMessageFormats map.
        UIHints messsageFormatsTab = UIHints.create()
        .setTab("Message Formats")
        .setTableColumnNames(new String[] { "Fully-Qualified StreamBase Field Name", "Format" });

        // RealmServerURL, ApplicationName and EndpointName are the three descriptors without
        // optional(), and they are exactly the values typecheck insists on. LogLevel and
        // FTLLibraryLogLevel use JavaEnumPropertyDescriptor, which receives the enum class whose
        // constants become the allowed choices.
        SBPropertyDescriptor p[] = new SBPropertyDescriptor[] {
                new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Connect on Startup")
                    .description("Connect to the realm server when the adapter starts")
                    .optional(),

                new SBPropertyDescriptor(REALM_SERVER_URL_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Realm Server URLs")
                    .description("Pipe-delimited list of realm server URLs"),

                new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Username")
                    .description("Realm server username")
                    .optional(),

                new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Password")
                    .description("Realm server password")
                    .optional(),

                new SBPropertyDescriptor(APPLICATION_NAME_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Application Name")
                    .description("The FTL application, which includes a set of endpoints and " +
                               "formats as configured in the realm server"),

                new SBPropertyDescriptor(APPLICATION_INSTANCE_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Application Instance")
                    .description("The FTL application instance")
                    .optional(),

                new SBPropertyDescriptor(ENDPOINT_NAME_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Endpoint Name")
                    .description("The FTL endpoint, which abstracts the transport details"),

                new SBPropertyDescriptor(SECURITY_ENABLED_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Enable Secure Connection")
                    .description("Enable Secure Connection")
                    .optional(),

                new SBPropertyDescriptor(TRUSTFILE_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("    Trust File Name")
                    .description("The trust file to use for secure connection")
                    .optional(),

                new SBPropertyDescriptor(BUFFER_SIZE_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Buffer Size")
                    .description("The number of tuples to buffer before sending. 0 means send immediately.")
                    .optional(),

                new SBPropertyDescriptor(FLUSH_INTERVAL_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Flush Interval (mS)")
                    .description("The number of milliseconds to hold data before sending. 0 means send immediately.")
                    .optional(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TibcoFTLOutput.class, Operator.LogLevel.class)
                    .displayName("Log Level")
                    .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                    .optional(),

                new JavaEnumPropertyDescriptor(FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLOutput.class, FTLLibraryLogLevel.Level.class)
                    .displayName("FTL Library Log Level")
                    .description("The log level used by the FTL library. Multiple FTL input and output adapter instances share the most verbose level configured in any adapter.")
                    .optional(),

                new SBPropertyDescriptor(TOP_LEVEL_MESSAGE_FORMAT_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Top-level Message Format")
                    .description("Message format used to build top-level messages")
                    .optional()
                    .setUIHints(messsageFormatsTab),

                new SBPropertyDescriptor(NESTED_MESSAGE_FORMATS_PROPERTY_NAME, TibcoFTLOutput.class)
                    .displayName("Nested Message Formats")
                    .description("Message formats used to nested messages assocated with nested tuple fields")
                    .optional()
                    .setUIHints(messsageFormatsTab)
        };
        // Fifteen descriptors, one for each name constant above; a property added to the adapter
        // needs both a constant and an entry here.
        return p;
    }

}
