/*
 * Lists the configurable properties of a TERR operator class for the StreamBase property
 * framework. Each property has three constants: parameter name, display name and description.
 * getPropertyDescriptorsChecked turns each set into a descriptor bound to whatever class a
 * subclass returns from getTerrClass(), so one list serves every subclass. All eighteen
 * descriptors are optional: twelve go on the Advanced tab, one on the AMS tab, and five have no
 * tab hint.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Base BeanInfo for Terr adapters.
 *
 */
public abstract class TerrBaseBeanInfo extends SBSimpleBeanInfo {
    /**
     * Tab name used in the UI hints of the twelve advanced descriptors.
     */
    public static final String TERR_ADVANCED_TAB = "Advanced";

    /**
     * Tab name used only by the AMS required-on-startup descriptor.
     */
    public static final String TERR_AMS_TAB = "AMS";

    /**
     * The parameter name is what binds the descriptor to the operator class. It matches the
     * useStreamBaseTERR field of TerrAdapterConfig, which defaults to true.
     */
    public static final String USE_STREAMBASE_TERR_PARAMETER_NAME = "useStreamBaseTERR";
    public static final String USE_STREAMBASE_TERR_DISPLAY_NAME = "Use Embedded TERR";
    public static final String USE_STREAMBASE_TERR_DESCRIPTION = "When enabled the adapter will use the embedded TERR engine that is bundles with StreamBase. (intended for development only)";

    /**
     * Same name as the terrInstances field of TerrAdapterConfig, which defaults to 1. Its
     * descriptor is placed on the Advanced tab.
     */
    public static final String TERR_INSTANCES_PARAMETER_NAME = "terrInstances";
    public static final String TERR_INSTANCES_DISPLAY_NAME = "TERR Instances";
    public static final String TERR_INSTANCES_DESCRIPTION = "The number of instances of the TERR engine to use with this adapter.  NOTE: If greater than 1 the operator will be asynchronous and tuple order will not be guaranteed.";

    /**
     * Matches the terrHome field of TerrAdapterConfig, which starts as an empty string. This
     * descriptor has no tab hint.
     */
    public static final String TERR_HOME_PARAMETER_NAME = "terrHome";
    public static final String TERR_HOME_DISPLAY_NAME = "TERR Home Path";
    public static final String TERR_HOME_DESCRIPTION = "When not using the embedded TERR engine you must supply the home path for the TERR to use.  You can leave this blank if the TERR_HOME environment variable is set.";

    /**
     * Matches the fromTerrDateFormat field of TerrAdapterConfig, which holds a SimpleDateFormat
     * rather than a string.
     */
    public static final String FROM_TERR_DATE_FORMAT_PARAMETER_NAME = "fromTerrDateFormat";
    public static final String FROM_TERR_DATE_FORMAT_DISPLAY_NAME = "From TERR Date Format";
    public static final String FROM_TERR_DATE_FORMAT_DESCRIPTION = "The date format to use when converting TERR data into tuples.";

    /**
     * Counterpart of the from-TERR format and likewise matches a SimpleDateFormat field of
     * TerrAdapterConfig. Both share one pattern by default.
     */
    public static final String TO_TERR_DATE_FORMAT_PARAMETER_NAME = "toTerrDateFormat";
    public static final String TO_TERR_DATE_FORMAT_DISPLAY_NAME = "To TERR Date Format";
    public static final String TO_TERR_DATE_FORMAT_DESCRIPTION = "The date format to use when converting tuple data into TERR.";

    /**
     * Matches the terrJavaHome field of TerrAdapterConfig, which defaults to an empty string.
     */
    public static final String TERR_JAVA_HOME_PARAMETER_NAME = "terrJavaHome";
    public static final String TERR_JAVA_HOME_DISPLAY_NAME = "TERR Java Home Path";
    public static final String TERR_JAVA_HOME_DESCRIPTION = "The path to the Java Home to use with the TERR instance.  If blank the StreamBase Java will be used.";

    /**
     * Matches the terrEngineParameters field of TerrAdapterConfig, which defaults to an empty
     * string.
     */
    public static final String TERR_ENGINE_PARAMETERS_PARAMETER_NAME = "terrEngineParameters";
    public static final String TERR_ENGINE_PARAMETERS_DISPLAY_NAME = "TERR Engine Parameters";
    public static final String TERR_ENGINE_PARAMETERS_DESCRIPTION = "The engine parameters to send into the TERR engine.";

    /**
     * Matches the terrJavaOptions field of TerrAdapterConfig, which, unlike the other string
     * fields there, starts out null.
     */
    public static final String TERR_JAVA_OPTIONS_PARAMETER_NAME = "terrJavaOptions";
    public static final String TERR_JAVA_OPTIONS_DISPLAY_NAME = "TERR Java Options";
    public static final String TERR_JAVA_OPTIONS_DESCRIPTION = "The options to supply to the Java instances created for the TERR engine.";

    /**
     * Edited as a two-column table. TerrAdapterConfig's String[][] setter of the same name reads
     * column 0 as an instance and column 1 as a processor, parsing both as integers.
     */
    public static final String TERR_INSTANCE_PROCESS_AFFINITY_PARAMETER_NAME = "terrInstanceProcessAffinity";
    public static final String TERR_INSTANCE_PROCESS_AFFINITY_DISPLAY_NAME = "TERR Instance Process Affinity";
    public static final String TERR_INSTANCE_PROCESS_AFFINITY_DESCRIPTION = "The processor affinity to set for each instance of TERR.  Instance values matched to processors, you can specify an instance number more than once to have multiple processors.";

    /**
     * Also a two-column table. TerrAdapterConfig's String[][] setter reads column 0 as the name
     * and column 1 as the value, with later duplicate names winning.
     */
    public static final String TERR_ENVIRONMENT_PARAMETER_NAME = "terrEnvironment";
    public static final String TERR_ENVIRONMENT_DISPLAY_NAME = "TERR Environment";
    public static final String TERR_ENVIRONMENT_DESCRIPTION = "The environment to set for each instance of TERR.";

    /**
     * Matches the enableTiming field of TerrAdapterConfig, which defaults to false.
     */
    public static final String ENABLE_TIMING_PARAMETER_NAME = "enableTiming";
    public static final String ENABLE_TIMING_DISPLAY_NAME = "Enable Timing";
    public static final String ENABLE_TIMING_DESCRIPTION = "When enabled the result tuples produced will include timing information.";

    /**
     * This and the next pause setting are both on the Advanced tab. They differ only in whether
     * the pause comes before or after execution.
     */
    public static final String PAUSE_BEFORE_EXECUTION_PARAMETER_NAME = "pauseBeforeExecution";
    public static final String PAUSE_BEFORE_EXECUTION_DISPLAY_NAME = "Pause Before TERR Execution";
    public static final String PAUSE_BEFORE_EXECUTION_DESCRIPTION = "If enabled the event flow operation will pause in debug mode to allow for user to execute R methods in the console on the current instance before executing the input tuple.";

    public static final String PAUSE_AFTER_EXECUTION_PARAMETER_NAME = "pauseAfterExecution";
    public static final String PAUSE_AFTER_EXECUTION_DISPLAY_NAME = "Pause After TERR Execution";
    public static final String PAUSE_AFTER_EXECUTION_DESCRIPTION = "If enabled the event flow operation will pause in debug mode to allow for user to execute R methods in the console on the current instance after executing the input tuple.";

    /**
     * Placed on the Advanced tab next to the two pause settings.
     */
    public static final String PAUSE_EXECUTION_WEB_PORT_PARAMETER_NAME = "pauseExecutionWebPort";
    public static final String PAUSE_EXECUTION_WEB_PORT_DISPLAY_NAME = "Pause Execution Web Port";
    public static final String PAUSE_EXECUTION_WEB_PORT_DESCRIPTION = "The port the web server will be started on to serve up the websocket terminal page to run the TERR Console on.";

    /**
     * The parameter name is enableStatusPort while the constants say ENABLED. The descriptor uses
     * this name as written and has no tab hint.
     */
    public static final String ENABLED_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";
    public static final String ENABLED_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
    public static final String ENABLED_STATUS_PORT_DESCRIPTION = "When enabled the adapter will send out informational data on the status port about various states of the adapter.";

    /**
     * Kept on the default tab, with no UI hint set.
     */
    public static final String OUTPUT_SCHEMA_PARAMETER_NAME = "outputSchema";
    public static final String OUTPUT_SCHEMA_DISPLAY_NAME = "Schema";
    public static final String OUTPUT_SCHEMA_DESCRIPTION = "The output schema, each field will retreive a variable by name from the current TERR engine.";

    /**
     * Unlike the other parameter names, this one starts with a capital letter. It is also the only
     * one built as a JavaEnumPropertyDescriptor, over Operator.LogLevel.
     */
    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESCRIPTION = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";

    /**
     * The only property placed on the AMS tab.
     */
    public static final String AMS_REQUIRED_ON_STARTUP_PARAMETER_NAME = "amsRequiredOnStartup";
    public static final String AMS_REQUIRED_ON_STARTUP_DISPLAY_NAME = "Required On Startup";
    public static final String AMS_REQUIRED_ON_STARTUP_DESCRIPTION = "If enabled the artifacts listed will be requested from the AMS server at init and the system will not resume until all artifacts loaded.";

    /**
     * A new array is built on each call. Every entry passes getTerrClass(), so a subclass that
     * returns the wrong class breaks all eighteen bindings at once. IntrospectionException is
     * declared for descriptor building.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The array order is the order the descriptors are listed in. Both table properties also
        // set column names, in the same order as the row layout TerrAdapterConfig's String[][]
        // setters read.
        return new SBPropertyDescriptor[] { 
                new SBPropertyDescriptor(USE_STREAMBASE_TERR_PARAMETER_NAME, getTerrClass())
                    .displayName(USE_STREAMBASE_TERR_DISPLAY_NAME)
                    .description(USE_STREAMBASE_TERR_DESCRIPTION).optional(), 
                new SBPropertyDescriptor(TERR_HOME_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_HOME_DISPLAY_NAME).description(TERR_HOME_DESCRIPTION)
                    .optional(),
                    
                    new SBPropertyDescriptor(ENABLED_STATUS_PORT_PARAMETER_NAME, getTerrClass())
                    .displayName(ENABLED_STATUS_PORT_DISPLAY_NAME).description(ENABLED_STATUS_PORT_DESCRIPTION)
                        .optional(),
                        new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, getTerrClass(), Operator.LogLevel.class).optional()
                            .displayName(LOG_LEVEL_DISPLAY_NAME)
                            .description(LOG_LEVEL_DESCRIPTION),
                new SBPropertyDescriptor(TERR_INSTANCES_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_INSTANCES_DISPLAY_NAME).description(TERR_INSTANCES_DESCRIPTION)
                    .optional().setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(ENABLE_TIMING_PARAMETER_NAME, getTerrClass())
                    .displayName(ENABLE_TIMING_DISPLAY_NAME).description(ENABLE_TIMING_DESCRIPTION)
                    .optional().setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(PAUSE_BEFORE_EXECUTION_PARAMETER_NAME, getTerrClass())
                    .displayName(PAUSE_BEFORE_EXECUTION_DISPLAY_NAME)
                    .description(PAUSE_BEFORE_EXECUTION_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(PAUSE_AFTER_EXECUTION_PARAMETER_NAME, getTerrClass())
                    .displayName(PAUSE_AFTER_EXECUTION_DISPLAY_NAME)
                    .description(PAUSE_AFTER_EXECUTION_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(PAUSE_EXECUTION_WEB_PORT_PARAMETER_NAME, getTerrClass())
                    .displayName(PAUSE_EXECUTION_WEB_PORT_DISPLAY_NAME)
                    .description(PAUSE_EXECUTION_WEB_PORT_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(TO_TERR_DATE_FORMAT_PARAMETER_NAME, getTerrClass())
                    .displayName(TO_TERR_DATE_FORMAT_DISPLAY_NAME)
                    .description(TO_TERR_DATE_FORMAT_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(FROM_TERR_DATE_FORMAT_PARAMETER_NAME, getTerrClass())
                    .displayName(FROM_TERR_DATE_FORMAT_DISPLAY_NAME)
                    .description(FROM_TERR_DATE_FORMAT_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(TERR_ENGINE_PARAMETERS_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_ENGINE_PARAMETERS_DISPLAY_NAME)
                    .description(TERR_ENGINE_PARAMETERS_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(TERR_JAVA_HOME_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_JAVA_HOME_DISPLAY_NAME)
                    .description(TERR_JAVA_HOME_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(TERR_JAVA_OPTIONS_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_JAVA_OPTIONS_DISPLAY_NAME)
                    .description(TERR_JAVA_OPTIONS_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)),
                new SBPropertyDescriptor(
                        TERR_INSTANCE_PROCESS_AFFINITY_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_INSTANCE_PROCESS_AFFINITY_DISPLAY_NAME)
                    .description(TERR_INSTANCE_PROCESS_AFFINITY_DESCRIPTION)
                    .optional()
                    .setUIHints(
                            UIHints.create().setTab(TERR_ADVANCED_TAB)
                                    .setTableColumnNames(new String[] { "Instance", "Processor" })),
                new SBPropertyDescriptor(TERR_ENVIRONMENT_PARAMETER_NAME, getTerrClass())
                    .displayName(TERR_ENVIRONMENT_DISPLAY_NAME)
                    .description(TERR_ENVIRONMENT_DESCRIPTION).optional()
                    .setUIHints(UIHints.create().setTab(TERR_ADVANCED_TAB)
                            .setTableColumnNames(new String[] { "Name", "Value" })),
                new SBPropertyDescriptor(OUTPUT_SCHEMA_PARAMETER_NAME, getTerrClass())
                    .displayName(OUTPUT_SCHEMA_DISPLAY_NAME)
                    .description(OUTPUT_SCHEMA_DESCRIPTION).optional(),
                    
                    new SBPropertyDescriptor(AMS_REQUIRED_ON_STARTUP_PARAMETER_NAME, getTerrClass())
        .displayName(AMS_REQUIRED_ON_STARTUP_DISPLAY_NAME)
        .description(AMS_REQUIRED_ON_STARTUP_DESCRIPTION).optional().setUIHints(UIHints.create().setTab(TERR_AMS_TAB))
        };
    }

    /**
     * Each subclass names the operator class whose properties these descriptors bind to.
     */
    protected abstract Class<?> getTerrClass();

}
