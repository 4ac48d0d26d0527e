/*
 * Describes the map-iterate operator's configurable properties to the StreamBase tooling, giving
 * each a display name, a description and whether it is optional. Each property name constant
 * matches a getter and setter pair on TibcoFTLMapIterate, e.g. "RealmServerURL" pairs with
 * getRealmServerURL and setRealmServerURL, so renaming one side without the other breaks the
 * binding. The descriptors are built on each call and returned as one array.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class TibcoFTLMapIterateBeanInfo extends SBSimpleBeanInfo {

    /**
     * Every constant here must spell exactly the bean property suffix of the matching accessors in
     * TibcoFTLMapIterate.
     */
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";

    public static final String REALM_SERVER_URL_PROPERTY_NAME = "RealmServerURL";

    public static final String USERNAME_PROPERTY_NAME = "Username";

    public static final String PASSWORD_PROPERTY_NAME = "Password";

    public static final String APPLICATION_NAME_PROPERTY_NAME = "ApplicationName";

    public static final String APPLICATION_INSTANCE_PROPERTY_NAME = "ApplicationInstance";

    public static final String ENDPOINT_NAME_PROPERTY_NAME = "EndpointName";

    public static final String SECURITY_ENABLED_PROPERTY_NAME = "SecurityEnabled";

    /**
     * Matches getTrustFileName and setTrustFileName; the operator also exposes
     * shouldEnableTrustFileName, tied to SecurityEnabled.
     */
    public static final String TRUSTFILE_PROPERTY_NAME = "TrustFileName";

    /**
     * Backed by getRemoveMap and setRemoveMap on the operator.
     */
    public static final String REMOVE_MAP_PROPERTY_NAME = "RemoveMap";

    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";

    /**
     * Unlike LogLevel, this level is described as shared across FTL adapter instances, with the
     * most verbose one applying.
     */
    public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";

    public static final String SCHEMA_PROPERTY_NAME = "Schema";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // Descriptors appear in this order; properties without optional(), namely the realm server
        // URL, application name and endpoint name, are the ones typecheck also insists on being
        // valid or non-empty.
        SBPropertyDescriptor p[] = {

                new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Connect on Startup").description("Connect to the realm server when the adapter starts")
                        .optional(),

                new SBPropertyDescriptor(REALM_SERVER_URL_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Realm Server URLs")
                        .description("Pipe-delimited list of realm server URLs"),

                new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, TibcoFTLMapIterate.class).displayName("Username")
                        .description("Realm server username").optional(),

                new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, TibcoFTLMapIterate.class).displayName("Password")
                        .description("Realm server password").optional(),

                new SBPropertyDescriptor(APPLICATION_NAME_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Application Name")
                        .description("The FTL application, which includes "
                                + "a set of endpoints and formats as configured in the realm server"),

                new SBPropertyDescriptor(APPLICATION_INSTANCE_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Application Instance").description("The FTL application instance").optional(),

                new SBPropertyDescriptor(ENDPOINT_NAME_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Endpoint Name")
                        .description("The FTL endpoint, which abstracts the transport details"),

                new SBPropertyDescriptor(SECURITY_ENABLED_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Enable Secure Connection").description("Enable Secure Connection").optional(),

                new SBPropertyDescriptor(TRUSTFILE_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("    Trust File Name")
                        .description("The trust file to use for secure connection").optional(),

                new SBPropertyDescriptor(REMOVE_MAP_PROPERTY_NAME, TibcoFTLMapIterate.class)
                        .displayName("Remove Map On Disconnect")
                        .description("Whether to remove the map(s) used by this adapter from the FTL "
                                + "Persistence Cluster when the adapter disconnects from the realm")
                        .optional(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapIterate.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("The log level used by the adapter. "
                                + "Operates independently of the top-level StreamBase log level value.")
                        .optional(),

                new JavaEnumPropertyDescriptor(FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapIterate.class,
                        FTLLibraryLogLevel.Level.class).displayName("FTL Library Log Level")
                                .description("The log level used by the FTL library. "
                                        + "Multiple FTL input and output adapter instances share the most verbose level "
                                        + "configured in any adapter.")
                                .optional(),

                new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, TibcoFTLMapIterate.class)

        };

        // A new array is built on each call, so callers never share one instance.
        return p;
    }

}
