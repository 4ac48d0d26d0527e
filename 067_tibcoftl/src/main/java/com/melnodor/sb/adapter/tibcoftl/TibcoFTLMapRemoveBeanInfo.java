/*
 * Describes the operator's configurable properties to StreamBase as a bean info. Each name
 * constant identifies a property, and each descriptor binds that name to the accessor pair on
 * TibcoFTLMapRemove, adding a display name, a description and, for most, an optional marker. The
 * two log-level properties use enum descriptors so their values are limited to the enum constants.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class TibcoFTLMapRemoveBeanInfo extends SBSimpleBeanInfo {
    // Property Names
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";
    public static final String REALM_SERVER_URL_PROPERTY_NAME = "RealmServerURL";
    public static final String USERNAME_PROPERTY_NAME = "Username";
    public static final String PASSWORD_PROPERTY_NAME = "Password";
    public static final String APPLICATION_NAME_PROPERTY_NAME = "ApplicationName";
    public static final String APPLICATION_INSTANCE_PROPERTY_NAME = "ApplicationInstance";
    public static final String ENDPOINT_NAME_PROPERTY_NAME = "EndpointName";
    public static final String SECURITY_ENABLED_PROPERTY_NAME = "SecurityEnabled";
    /**
     * The display name starts with spaces, which indents this entry beneath the secure connection
     * setting it depends on.
     */
    public static final String TRUSTFILE_PROPERTY_NAME = "TrustFileName";
    public static final String REMOVE_MAP_PROPERTY_NAME = "RemoveMap";
    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";
    public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";

    /**
     * Only RealmServerURL, ApplicationName and EndpointName lack the optional marker, which
     * matches the three properties that the operator's typecheck requires.
     */
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        SBPropertyDescriptor[] descriptors = {
                new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, TibcoFTLMapRemove.class)
                        .displayName("Connect on Startup").description("Connect to the realm server when the adapter starts")
                        .optional(),
                new SBPropertyDescriptor(REALM_SERVER_URL_PROPERTY_NAME, TibcoFTLMapRemove.class)
                        .displayName("Realm Server URLs").description("Pipe-delimited list of realm server URLs"),
                new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, TibcoFTLMapRemove.class).displayName("Username").description("Realm server username").optional(),
                new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, TibcoFTLMapRemove.class).displayName("Password").description("Realm server password").optional(),
                new SBPropertyDescriptor(APPLICATION_NAME_PROPERTY_NAME, TibcoFTLMapRemove.class)
                        .displayName("Application Name")
                        .description("The FTL application, which includes a set of endpoints and formats as configured in the realm server"),
                new SBPropertyDescriptor(APPLICATION_INSTANCE_PROPERTY_NAME, TibcoFTLMapRemove.class)
                        .displayName("Application Instance").description("The FTL application instance").optional(),
                new SBPropertyDescriptor(ENDPOINT_NAME_PROPERTY_NAME, TibcoFTLMapRemove.class).displayName("Endpoint Name")
                        .description("The FTL endpoint, which abstracts the transport details"),

                new SBPropertyDescriptor(SECURITY_ENABLED_PROPERTY_NAME, TibcoFTLMapRemove.class)
                        .displayName("Enable Secure Connection").description("Enable Secure Connection").optional(),

                new SBPropertyDescriptor(TRUSTFILE_PROPERTY_NAME, TibcoFTLMapRemove.class).displayName("    Trust File Name")
                        .description("The trust file to use for secure connection").optional(),

                new SBPropertyDescriptor(REMOVE_MAP_PROPERTY_NAME, TibcoFTLMapRemove.class)
                        .displayName("Remove Map On Disconnect")
                        .description("Whether to remove the map(s) used by this adapter from the FTL Persistence Cluster when the adapter disconnects from the realm")
                        .optional(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapRemove.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
                        .optional(),

                new JavaEnumPropertyDescriptor(FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapRemove.class, FTLLibraryLogLevel.Level.class)
                        .displayName("FTL Library Log Level")
                        .description("The log level used by the FTL library. Multiple FTL input and output adapter instances share the most verbose level configured in any adapter.")
                        .optional(), };
        // Returns a new array on each call, holding one descriptor for each of the twelve name
        // constants above.
        return descriptors;
    }
}
