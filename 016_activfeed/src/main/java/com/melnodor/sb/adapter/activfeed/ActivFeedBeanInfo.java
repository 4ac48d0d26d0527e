/*
 * Describes the configurable properties of the ActivFeed adapter to its host framework. Each
 * public constant is a property key, and getPropertyDescriptorsChecked pairs every key with a
 * descriptor. A descriptor carries a display name and help text, plus, where needed, an optional
 * flag, a fixed set of choices, a resource-file picker or masked display. Other classes in the
 * package reuse these constants: the field-map builder, for example, names
 * UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME when it reports an unusable field list file.
 */
package com.melnodor.sb.adapter.activfeed;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Inherits from SBSimpleBeanInfo and overrides only the descriptor list.
 */
public class ActivFeedBeanInfo extends SBSimpleBeanInfo {
    public static final String USER_ID_PROPERTY_NAME = "UserID";

    public static final String PASSWORD_PROPERTY_NAME = "Password";

    public static final String SERVICE_LOCATION_PROPERTY_NAME = "ServiceLocation";

    public static final String SERVICE_TYPE_PROPERTY_NAME = "ServiceType";

    /**
     * Key of the optional file of user-defined fields. ActivSBdatatypeMapping reads its value
     * through adapter.getUniversalFieldListFile and reports open, parse and root-element errors
     * against this key.
     */
    public static final String UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME = "UniversalFieldListFile";

    public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "ReconnectInterval";
    
    /**
     * According to its description, a value of 0 means retry without limit rather than make no
     * attempts.
     */
    public static final String MAX_RECONNECT_ATTEMPTS_PROPERTY_NAME="MaxReConnectionAttempts";
    
    public static final String WORKER_THREAD_COUNT_PROPERTY_NAME = "WorkerThreadCount";

    public static final String TRUNCATE_FIELDS_SILENTLY_PROPERTY_NAME = "truncateFieldsSilently";

    public static final String CACHE_OLD_VALUES_IN_TUPLES_PROPERTY_NAME = "cacheOldValuesInTuples";

    /**
     * Key of the market-data output schema. Its descriptor has no optional() call, so, like
     * service location, user ID, password and service type, it is left required.
     */
    public static final String SCHEMA_PROPERTY_NAME = "schema0";
    /**
     * Takes one of the Operator.LogLevel values. ActivHelper reads the resulting adapter.logLevel
     * to decide how much debug output the field-map build produces.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    public static final String SET_UNDEFINED_NUMBERS_TO_ZERO_PROPERTY_NAME = "undefinedNumericsSetToZero";

    /**
     * Builds a new descriptor array on each call, with every entry written as one chained
     * expression. The throws clause lets an IntrospectionException from a descriptor constructor
     * reach the caller.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
    {
        // Password gets masked display through setUIHints. Service type accepts only the two
        // listed strings, and log level takes its choices from the Operator.LogLevel enum. The two
        // ResourceFilePropertyDescriptor entries name files; the field list file is later opened
        // through ResourceOrFile.
        SBPropertyDescriptor[] descriptors = {
            new ResourceFilePropertyDescriptor(SERVICE_LOCATION_PROPERTY_NAME, ActivFeed.class)
                .displayName("Service Location File")
                .description("Location of your Activ-provided ServiceLocation file"),
            new SBPropertyDescriptor(USER_ID_PROPERTY_NAME, ActivFeed.class)
                .displayName("User ID")
                .description("User ID for connecting to the ActiveFeed server"),
            new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, ActivFeed.class)
                .displayName("Password")
                .description("Password for connecting to the ActiveFeed server (may be enciphered using sbcipher)")
                    .setUIHints(UIHints.create().setMaskStringDisplay(true)),
            new EnumPropertyDescriptor(SERVICE_TYPE_PROPERTY_NAME, ActivFeed.class,
                new String[] {"ContentGateway", "WorkstationService" } )
                .displayName("Service Type")
                .description("Type of Activ service"),
            new ResourceFilePropertyDescriptor(UNIVERSAL_FIELD_LIST_FILE_PROPERTY_NAME, ActivFeed.class)
                    .optional()
                    .displayName("User-Defined Universal Field List File")
                    .description("Location of universal field list file containing user-defined fields"),
            new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME, ActivFeed.class)
                .optional()
                .displayName("Reconnect Interval")
                .description("The time, in seconds, to wait between attempts to connect to the CSP after a connection loss"),
            new SBPropertyDescriptor(MAX_RECONNECT_ATTEMPTS_PROPERTY_NAME, ActivFeed.class)
                .optional()
                .displayName("Max Number Of Attempts to Connect")
                .description("Will try to reconnect to server until max attempts fail; or try indefinitely if set to 0"),
            new SBPropertyDescriptor(WORKER_THREAD_COUNT_PROPERTY_NAME, ActivFeed.class)
                .optional()
                .displayName("Worker Thread Count")
                .description("Number of worker threads for processing incoming messages"),
            new SBPropertyDescriptor(TRUNCATE_FIELDS_SILENTLY_PROPERTY_NAME, ActivFeed.class)
                    .optional()
                    .displayName("Truncate Fields Silently")
                    .description("If checked, string schema fields that are too long will be silently dropped."),

            new SBPropertyDescriptor(CACHE_OLD_VALUES_IN_TUPLES_PROPERTY_NAME, ActivFeed.class)
                    .optional()
                    .displayName("Cache field values")
                    .description("If checked, input adapter will emit values for unchanged fields, instead of null returned by data source. \n "
                                 + " A warning that this creates added overhead, although can remove need to sbapp-level cache table/queries."),
                    
            new SBPropertyDescriptor(SET_UNDEFINED_NUMBERS_TO_ZERO_PROPERTY_NAME, ActivFeed.class)
                    .optional()
                    .displayName("Set Undefined Numeric Values To Zero")
                    .description("If checked, incoming Activ messages' numeric fields that have undefined values will be set to 0 in the tuple instead of null."),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ActivFeed.class, Operator.LogLevel.class)
                    .optional()
                    .displayName("Log Level")
                    .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
            new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, ActivFeed.class)
                .displayName("Market Data schema (field names should match ActivFeed field names)"),
        };
        return descriptors;
    }
}
