/*
 * Describes the configurable properties of the Bloomberg input adapter for the design tool.
 * getPropertyDescriptorsChecked builds a list of property descriptors, each naming a bean property
 * on BloombergBLPAPIInputAdapter and giving it a display name, a description and, for most of
 * them, the optional flag. The sequence of add calls fixes the order of the returned array. The
 * abstract addSecurityPropertyDescriptors hook lets each concrete subclass splice in its own
 * authentication properties right after the server host and port.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the properties and other details exposed in the Studio UI
 */
public abstract class BloombergBLPAPIInputAdapterBeanInfo extends SBSimpleBeanInfo {

    /**
     * Each name constant is the first argument of a descriptor below, paired with
     * BloombergBLPAPIInputAdapter.class, so it identifies a bean property of that class. The
     * capitalisation differs between names (ConnectOnStartup against enableCmdInput) and must be
     * kept exactly as written, because changing a string changes which property the descriptor
     * refers to.
     */
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";

    public static final String ENABLE_CMD_INPUT_PROPERTY_NAME = "enableCmdInput";

    public static final String ENABLE_REFERENCE_DATA_OUTPUT_PORT_PROPERTY_NAME = "enableReferenceOutputPort";

    public static final String ENABLE_MARKET_LIST_SNAPSHOT_OUTPUT_PORT_PROPERTY_NAME = "enableMarketListSnapshotOutputPort";

    public static final String SERVER_HOST_PROPERTY_NAME = "ServerHost";

    public static final String SERVER_PORT_PROPERTY_NAME = "ServerPort";

    public static final String SERVICE_NAME_PROPERTY_NAME = "ServiceName";

    public static final String DEFAULT_TOPIC_PREFIX_PROPERTY_NAME = "DefaultTopicPrefix";

    public static final String DEFAULT_OPTIONS_PROPERTY_NAME = "DefaultOptions";

    /**
     * MaxEventQueueSize, HighWaterMark and LowWaterMark work as a group: going by the descriptions
     * below, the two marks are fractions between 0.0 and 1.0 of the queue size. With a queue size
     * of 10000 and a high mark of 0.75, for example, slow consumer events begin at 7500 buffered
     * events.
     */
    public static final String MAXQSIZE_PROPERTY_NAME = "MaxEventQueueSize";

    public static final String MAXQSIZE_PROPERTY_DISPLAYNAME = "Max Event Queue Size"; 

    public static final String HWM_PROPERTY_NAME = "HighWaterMark";

    public static final String HWM_PROPERTY_DISPLAYNAME = "Slow Consumer High Water Mark";

    public static final String LWM_PROPERTY_NAME = "LowWaterMark";

    public static final String LWM_PROPERTY_DISPLAYNAME = "Slow Consumer Low Water Mark";

    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";

    public static final String INITIAL_SUBSCRIPTIONS_PROPERTY_NAME = "InitialSubscriptions";

    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "OutputSchema";

    public static final String REFERENCE_DATA_OUTPUT_SCHEMA_PROPERTY_NAME = "ReferenceDataOutputSchema";

    public static final String LOG_MISSING_OUTPUT_FIELDS_PROPERTY_NAME = "LogMissingOutputFields";

    /**
     * Each concrete bean info implements this to append its authentication properties to the list
     * it receives. It is called partway through getPropertyDescriptorsChecked, so whatever it adds
     * lands after the server port and before the service name. An IntrospectionException it throws
     * ends the whole method.
     */
    abstract protected void addSecurityPropertyDescriptors(List<SBPropertyDescriptor> propList) throws IntrospectionException;

    /**
     * Returns an Array containing PropertyDescriptors.
     * Allows intercommunication with Studio.
     * @return an Array of PropertyDescriptor objects for this BeanInfo.
     * @throws IntrospectionException
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // These hints apply only to the Initial Subscriptions property, which is attached to them
        // further down. The property gets its own tab and is edited as a table with the two
        // columns Topic and Options.
        UIHints initialSubscriptionsTab = UIHints.create(). 
        setTab("Initial Subscriptions").
        setTableColumnNames(new String[] {"Topic", 
                "Options"});

        // The order of the add calls below is the order of the returned array.
        List<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>();

        // This descriptor does not call optional(), and neither do those for server host, server
        // port, service name and subscription output schema. Every other descriptor in this method
        // is marked optional.
        propList.add(new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Connect on Startup").
                description("Connect to Bloomberg server when adapter starts up?"));

        propList.add(new SBPropertyDescriptor(ENABLE_CMD_INPUT_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Enable command input port").
                description("Check this to enable the command input port").
                optional());

        propList.add(new SBPropertyDescriptor(ENABLE_REFERENCE_DATA_OUTPUT_PORT_PROPERTY_NAME, 
                BloombergBLPAPIInputAdapter.class).
                displayName("Enable reference data output port").
                description("Check this to enable the reference data output port").
                optional());

        propList.add(new SBPropertyDescriptor(ENABLE_MARKET_LIST_SNAPSHOT_OUTPUT_PORT_PROPERTY_NAME, 
                BloombergBLPAPIInputAdapter.class).
                displayName("Enable market list snpashot output port").
                description("Check this to enable the market list snapshot output port").
                optional());

        propList.add(new SBPropertyDescriptor(SERVER_HOST_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Bloomberg Server Host").
                description("Name of the Bloomberg server host"));

        propList.add(new SBPropertyDescriptor(SERVER_PORT_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Bloomberg Server Port").
                description("Bloomberg server port"));

        addSecurityPropertyDescriptors(propList);

        propList.add(new SBPropertyDescriptor(SERVICE_NAME_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Service Name").
                description("Name of the service that the adapter should use for subscriptions"));

        // Going by their descriptions, the default topic prefix and default options only fill in
        // what a user-supplied subscription string leaves out, which is why both are optional.
        propList.add(new SBPropertyDescriptor(DEFAULT_TOPIC_PREFIX_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Default Topic Prefix").
                description("Topic prefix to be used with subscriptions when none is specified in the user supplied subscription string").
                optional());

        propList.add(new SBPropertyDescriptor(DEFAULT_OPTIONS_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Default Subscription Options").
                description("Options that must be used with subscriptions when none are specified in the user supplied subscription string").
                optional());

        propList.add(new SBPropertyDescriptor(MAXQSIZE_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName(MAXQSIZE_PROPERTY_DISPLAYNAME).
                description("The maximum number of events that can be buffered by the session").
                optional());
        
        propList.add(new SBPropertyDescriptor(HWM_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName(HWM_PROPERTY_DISPLAYNAME).
                description("Set the fraction (0.0 to 1.0) of the event queue size at which" +
                		" \'slow consumer\' events will be generated").
                optional());

        propList.add(new SBPropertyDescriptor(LWM_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName(LWM_PROPERTY_DISPLAYNAME).
                description("Set the fraction (0.0 to 1.0) of the event queue size at which" +
                " \'slow consumer cleared\' events will be generated").
                optional());

        propList.add(new SBPropertyDescriptor(LOG_MISSING_OUTPUT_FIELDS_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Log Missing Output Fields").
                description("If this is selected, a warning level log will be generated for fields that are present in Bloomberg messages" +
                        "but not in the output schema").
                optional());
        // JavaEnumPropertyDescriptor ties this property to Operator.LogLevel, so its values are
        // limited to that enum's constants. The description states that it operates independently
        // of the top-level log level.
        propList.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class, Operator.LogLevel.class).
                displayName("Log Level").
                description("The log level used by the adapter. Operates independently" +
                        " of the top-level StreamBase log level value.").
                optional());

        propList.add(new SBPropertyDescriptor(INITIAL_SUBSCRIPTIONS_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Initial Subscriptions").
                description("Subscription to execute at start-up").
                optional().
                setUIHints(initialSubscriptionsTab));
 
        propList.add(new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Subscription Output Schema").
                description("Specify the fields that must be output by this adapter and their types"));

        propList.add(new SBPropertyDescriptor(REFERENCE_DATA_OUTPUT_SCHEMA_PROPERTY_NAME, BloombergBLPAPIInputAdapter.class).
                displayName("Reference Data Output Schema").
                description("Specify the fields that will be output for reference data requests").
                optional());

        // Passing a zero-length array lets toArray allocate a new array of the list's exact size
        // and element type.
        return propList.toArray(new SBPropertyDescriptor[0]);
    }

}
