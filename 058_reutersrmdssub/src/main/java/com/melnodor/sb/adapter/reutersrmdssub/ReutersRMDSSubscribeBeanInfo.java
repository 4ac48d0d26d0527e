/*
 * Declares the configuration properties of the ReutersRMDSSubscribe adapter. Each public constant
 * holds a property name, and getPropertyDescriptorsChecked pairs those names with
 * ReutersRMDSSubscribe.class to build descriptors. Each descriptor carries a display label, a
 * description and often an optional flag, and many also carry a UIHints object that places them on
 * a named tab. The method creates four UIHints objects first and then builds every descriptor in a
 * single array initializer. Some descriptors use subclasses for a fixed list of string choices, a
 * Java enum, or a resource file. A descriptor carries the string value of its constant, not the
 * constant's Java name.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Property descriptors for the {@link ReutersRMDSSubscribe} adapter.
 */
public class ReutersRMDSSubscribeBeanInfo extends SBSimpleBeanInfo {
    
    /**
     * One of only three descriptors built without optional(); the other two are RFASessionName and
     * MarketDataOutputSchema. Its EnumPropertyDescriptor limits the value to the six message model
     * strings listed below.
     */
    public static final String REUTERS_MESSAGE_MODEL_PROPERTY_NAME = "ReutersMessageModel";

    /**
     * Its descriptor is a ResourceFilePropertyDescriptor rather than a plain SBPropertyDescriptor,
     * and it is marked optional.
     */
    public static final String RFA_CONFIGURATION_FILE_PROPERTY_NAME = "RFAConfigurationFile";

    /**
     * Required, since its descriptor has no optional() call. Its description expects a namespace
     * prefix, for example myNamespace::mySession.
     */
    public static final String RFA_SESSION_NAME_PROPERTY_NAME = "RFASessionName";

    /**
     * Shares the Data Dictionaries tab with the service list and both dictionary file names. The
     * file descriptors say they apply only when dictionaries are not downloaded, so these settings
     * are meant to be used together.
     */
    public static final String DOWNLOAD_DICTIONARY_PROPERTY_NAME = "DownloadDictionary";

    /**
     * The value is "DownloadServices", which is shorter than the constant name. Any code that
     * reads this property by string must use the value. Per its description, leaving the value
     * blank means dictionaries are downloaded from all available services.
     */
    public static final String DOWNLOAD_DICTIONARY_SERVICES_PROPERTY_NAME =
            "DownloadServices";

    /**
     * Both dictionary file names use ResourceFilePropertyDescriptor, so they are treated as
     * resource files rather than free text.
     */
    public static final String FIELD_DICTIONARY_FILENAME_PROPERTY_NAME = "FieldDictionaryFilename";

    public static final String ENUM_DICTIONARY_FILENAME_PROPERTY_NAME = "EnumDictionaryFilename";
    
    /**
     * Like the RFA configuration file, this is an optional resource file property; it sits on the
     * default tab, not on a named one.
     */
    public static final String INITIAL_SUBSCRIPTION_FILENAME_PROPERTY_NAME = "InitialSubscriptionFilename";
    
    /**
     * The value drops the word "Subscription" that appears in the constant name. Per its
     * description, it only matters with the Market Price message model.
     */
    public static final String DISABLE_MARKET_PRICE_SUBSCRIPTION_VIEW_REQUESTS_PROPERTY_NAME = "DisableMarketPriceViewRequests";
    
    public static final String AUTO_RESUBSCRIBE_PROPERTY_NAME = "AutoResubscribe";

    /**
     * Username, Position and Application all use their own names as both display name and
     * description, and they carry no tab hint.
     */
    public static final String USERNAME_PROPERTY_NAME = "Username";

    public static final String POSITION_PROPERTY_NAME = "Position";

    public static final String APPLICATION_PROPERTY_NAME = "Application";

    /**
     * This property, together with IncludeAttribInfoInAllUpdates, is placed with the general
     * settings rather than on the Tuple Properties tab.
     */
    public static final String REPORT_MISSING_OUTPUT_SCHEMA_FIELDS_PROPERTY_NAME =
            "ReportMissingOutputSchemaFields";
    
    public static final String INCLUDE_ATTRIBINFO_IN_ALL_UPDATES_PROPERTY_NAME =
            "IncludeAttribInfoInAllUpdates";
    
    /**
     * In SPSClient, whether a map field produces one tuple per entry is decided by that field's
     * schema type. SPSClient does not read this property to make that choice.
     */
    public static final String SEND_THIN_TUPLES_PROPERTY_NAME = "SendThinTuples";

    public static final String SEND_UNCHANGED_FIELDS_AS_NULL_PROPERTY_NAME =
            "SendUnchangedFieldsAsNull";
    
    /**
     * Per its description, this covers Market Feed updates that would change no tuple fields. It
     * sits on the Tuple Properties tab with the other output-shaping flags.
     */
    public static final String DISCARD_DUPLICATE_UPDATES_PROPERTY_NAME = "DiscardDuplicateUpdates";

    public static final String SEND_IMAGE_ON_DUPLICATE_SUBSCRIBE_PROPERTY_NAME =
            "SendImageOnDuplicateSubscribe";

    /**
     * Per its description, an enum field then carries its display text instead of its numeric
     * code, for example "USD" instead of "840".
     */
    public static final String SEND_ENUMERATION_DISPLAY_VALUES_PROPERTY_NAME =
            "SendEnumerationDisplayValues";

    public static final String INCLUDE_FIELD_LIST_NUMBER_PROPERTY_NAME =
            "IncludeFieldListNumber";
    
    /**
     * The value is the short form "IncludeOmmSeqNum", not a spelled-out name like the constant's.
     * Code that looks the property up by string must use the short form.
     */
    public static final String INCLUDE_OMM_SEQUENCE_NUMBER_PROPERTY_NAME =
            "IncludeOmmSeqNum";
    
    public static final String INCLUDE_RESPONSE_TYPE_PROPERTY_NAME =
            "IncludeResponseType";

    /**
     * Per its description, a PassThru field from the dynamic subscribe input port is copied to the
     * market data output port.
     */
    public static final String INCLUDE_SUBSCRIBE_PASS_THRU_FIELD_PROPERTY_NAME =
            "IncludeSubscribePassThruField";

    public static final String DERIVE_UPDATE_TYPE_FROM_MARKET_FEED_DATA_PROPERTY_NAME =
            "DeriveUpdateTypeFromMarketFeedData";

    /**
     * This property and OutputMarketDataAsList both switch from one tuple per item to a single
     * tuple carrying a list. The first applies to the info query stream and the second to the
     * market data stream.
     */
    public static final String OUTPUT_INFO_QUERY_AS_LIST_PROPERTY_NAME =
            "OutputInfoQueryAsList";
    
    public static final String OUTPUT_MARKET_DATA_AS_LIST_PROPERTY_NAME =
            "OutputMarketDataAsList";
    
    /**
     * The only property that uses fieldMappingPropertiesTab. Those hints set two table columns,
     * StreamBase field name first and Reuters field name second.
     */
    public static final String FIELD_MAP_PROPERTY_NAME = "FieldMap";

    public static final String DISPLAY_ENTITLEMENT_EVENTS_PROPERTY_NAME =
            "DisplayEntitlementEvents";

    public static final String DISPLAY_MESSAGES_SENT_PROPERTY_NAME =
            "DisplayMessagesSent";

    public static final String DISPLAY_MESSAGES_RECEIVED_PROPERTY_NAME =
            "DisplayMessagesReceived";

    public static final String DISPLAY_RAW_MARKET_FEED_DATA_PROPERTY_NAME =
            "DisplayRawMarketfeedData";

    public static final String DISPLAY_MARKETFEED_DICTIONARY_PROPERTY_NAME =
            "DisplayMarketfeedDictionary";

    public static final String DISPLAY_FIELD_DICTIONARY_PROPERTY_NAME =
            "DisplayFieldDictionary";

    public static final String DISPLAY_ENUM_DICTIONARY_PROPERTY_NAME =
            "DisplayEnumDictionary";

    public static final String DISPLAY_ALREADY_SUBSCRIBED_MESSAGES_AT_DEBUG_LEVEL_PROPERTY_NAME =
            "DisplayAlreadySubscribedMesagesAtDebugLevel";
    
    /**
     * Per its description, the filter is a pipe-separated set of message model names, for example
     * LOGIN|DICTIONARY|MARKET_PRICE|MARKET_BY_ORDER.
     */
    public static final String MESSAGE_DISPLAY_FILTER_PROPERTY_NAME = "MessageDisplayFilter";

    /**
     * Required, since its descriptor has no optional() call, and it carries no tab hint.
     */
    public static final String MARKET_DATA_OUTPUT_SCHEMA_PROPERTY_NAME = "MarketDataOutputSchema";

    /**
     * The value is prefixed "ThinTuples", unlike the constant name. Per its description, the
     * schema is used for non-primitive values when thin tuples are sent.
     */
    public static final String TUPLE_VALUE_SCHEMA_PROPERTY_NAME =
            "ThinTuplesTupleValueSchema";
    
    /**
     * The only value that starts with a lowercase letter. Its descriptor is a
     * JavaEnumPropertyDescriptor over Operator.LogLevel, so the choices come from that enum's
     * constants.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    
    /**
     * Builds a new array on every call. Nothing here catches IntrospectionException, so an
     * exception from any descriptor constructor reaches the caller unchanged.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // Each UIHints object is created once and the same instance is passed to every descriptor
        // on its tab. A change to one of these objects therefore affects every property on that
        // tab.
        UIHints dataDictionariesTab = UIHints.create().setTab("Data Dictionaries");
        UIHints tuplePropertiesTab = UIHints.create().setTab("Tuple Properties");
        // The column names are given as a two-element array, which makes the Field Map property a
        // two-column table.
        UIHints fieldMappingPropertiesTab = UIHints.create().setTab("Field Mapping")
                .setTableColumnNames(new String[] { "StreamBase Field Name",
                        "Reuters Field Name" });
        // Used by the display toggles and by the message display filter.
        UIHints debuggingTab = UIHints.create().setTab("Debugging");

        // Descriptors that never call setUIHints carry no tab hint. These are the message model
        // through the log level, plus the two schema properties at the end.
        SBPropertyDescriptor[] descriptors = {
                new EnumPropertyDescriptor(REUTERS_MESSAGE_MODEL_PROPERTY_NAME, ReutersRMDSSubscribe.class,
                        new String[] {"Market Price",
                                "Market By Order",
                                "Market By Price",
                                "Market Maker",
                                "Symbol List",
                                "Service Provider Status"})
                    .displayName("Message Model")
                    .description("Thomson Reuters Message Model"),
                    
                    new ResourceFilePropertyDescriptor(RFA_CONFIGURATION_FILE_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("RFA Configuration File")
                    .description("Optional RFA configuration file imported into the Java preferences database during adapter start-up")
                    .optional(),

                new SBPropertyDescriptor(RFA_SESSION_NAME_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("RFA Session Name")
                    .description("The RFA session name, including the namespace prefix (e.g., myNamespace::mySession)"),

                new ResourceFilePropertyDescriptor(INITIAL_SUBSCRIPTION_FILENAME_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Initial Subscription File")
                    .description("Name of file containing initial subscriptions").optional(),

                new SBPropertyDescriptor(DISABLE_MARKET_PRICE_SUBSCRIPTION_VIEW_REQUESTS_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Disable Market Price View Requests")
                    .description("When using the Market Price message model, disable the OMM View Request" +
                            " optimization for subscribing to a selected set of fields")
                    .optional(),

                new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Username")
                    .description("Username")
                    .optional(),

                new SBPropertyDescriptor(POSITION_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Position")
                    .description("Position")
                    .optional(),

                new SBPropertyDescriptor(APPLICATION_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Application")
                    .description("Application")
                    .optional(),

                new SBPropertyDescriptor(REPORT_MISSING_OUTPUT_SCHEMA_FIELDS_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                    .displayName("Report Missing Output Schema Fields")
                    .description("Report incoming message fields not present in the market data output port schema")
                    .optional(),
                
                new SBPropertyDescriptor(
                        INCLUDE_ATTRIBINFO_IN_ALL_UPDATES_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                    .displayName("Include AttribInfo In All Updates")
                    .description("If enabled, each subscription will receive"
                                 + " AttribInfo for all update and refresh messages.")
                    .optional(),
                    
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ReutersRMDSSubscribe.class,
                        Operator.LogLevel.class).displayName("Log Level").description("The log level used by the adapter. " +
                        "Operates independently of the top-level StreamBase log level value.").optional(),

                new SBPropertyDescriptor(DOWNLOAD_DICTIONARY_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                    .setUIHints(dataDictionariesTab)
                    .displayName("Download Data Dictionary")
                    .description("Set to download data dictionaries")
                    .optional(),

                new SBPropertyDescriptor(DOWNLOAD_DICTIONARY_SERVICES_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                    .setUIHints(dataDictionariesTab)
                    .displayName("    Download Service(s)")
                    .description("Comma-delimited list of services to use in downloading dictionaries, " +
                            "or blank to download dictionaries from all available services")
                    .optional(),

                new ResourceFilePropertyDescriptor(FIELD_DICTIONARY_FILENAME_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(dataDictionariesTab)
                    .displayName("Field Dictionary File")
                    .description("Thomson Reuters Data Model field dictionary file name, if not downloaded")
                    .optional(),

                new ResourceFilePropertyDescriptor(ENUM_DICTIONARY_FILENAME_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(dataDictionariesTab)
                    .displayName("Enumeration Dictionary File")
                    .description("Thomson Reuters enumeration dictionary file name, if not downloaded")
                    .optional(),

                new SBPropertyDescriptor(SEND_THIN_TUPLES_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Send Thin Tuples")
                    .description("Send one tuple per field in the Thomson Reuters message"),

                new SBPropertyDescriptor(SEND_UNCHANGED_FIELDS_AS_NULL_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Send Unchanged Fields as Null")
                    .description("For Market Feed and Market Price update messages, send unchanged fields as null"),
                    
                new SBPropertyDescriptor(DISCARD_DUPLICATE_UPDATES_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Discard Duplicate Updates")
                    .description("Discard Market Feed update messages that result in no tuple field changes"),

                new SBPropertyDescriptor(SEND_IMAGE_ON_DUPLICATE_SUBSCRIBE_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Send Image on Duplicate Subscribe")
                    .description("Send an image tuple on duplicate subscriptions"),

                new SBPropertyDescriptor(SEND_ENUMERATION_DISPLAY_VALUES_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Send Enum Field Display Values")
                    .description("Send enumeration display values (e.g., \"USD\" instead of \"840\")"),

                new SBPropertyDescriptor(INCLUDE_FIELD_LIST_NUMBER_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Include Field List Number Field")
                    .description("When configured for either the Market Feed or Market Price message model, " +
                            "include a field in the output schema that receives the field list number"),
                            
                            
                new SBPropertyDescriptor(INCLUDE_OMM_SEQUENCE_NUMBER_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Include OMM Message SeqNum Field")
                    .description("When configured for an OMM message model, "
                            + "include a field in the output schema that receives the OMM message SeqNum value"),
            
                        
                new SBPropertyDescriptor(INCLUDE_RESPONSE_TYPE_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Include OMM Response Type Field")
                    .description("When configured for an OMM message model, "
                            + "include a field in the output schema containing SOLICITED or UNSOLICITED for refresh messsages " 
                            + "and QUOTE, TRADE, CORRECTION, etc., for updates."),
                            

                new SBPropertyDescriptor(INCLUDE_SUBSCRIBE_PASS_THRU_FIELD_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Include Subscribe Pass-Thru Field")
                    .description("A tuple field named PassThru in the dynamic subscribe input port " +
                            "is included in the market data output port."),
                            

                new SBPropertyDescriptor(DERIVE_UPDATE_TYPE_FROM_MARKET_FEED_DATA_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(tuplePropertiesTab)
                    .optional()
                    .displayName("Derive Update Type from Market Feed Data")
                    .description("When configured for the Marketfeed message model, "
                            + "derive the MessageType value for update messages from the raw Marketfeed data."), 
                                
                new SBPropertyDescriptor(OUTPUT_INFO_QUERY_AS_LIST_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                        .setUIHints(tuplePropertiesTab)
                        .optional()
                        .displayName("Output Info Query as List")
                        .description("When set the Info Query stream will emit a single output tuple for each query info input tuple."),

                new SBPropertyDescriptor(OUTPUT_MARKET_DATA_AS_LIST_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                        .setUIHints(tuplePropertiesTab)
                        .optional()
                        .displayName("Output Market Data as List")
                        .description("When set the output of the Market Data stream will be a single tuple with a list of " +
                                "market data for each refresh, update, or delete message received."),
                            
                new SBPropertyDescriptor(FIELD_MAP_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(fieldMappingPropertiesTab)
                    .optional()
                    .displayName("Field Map")
                    .description("Alternate Reuters-to-StreamBase field mappings. "),

                new SBPropertyDescriptor(DISPLAY_MESSAGES_SENT_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(debuggingTab)
                    .optional()
                    .displayName("Display Messages Sent")
                    .description("Display Thomson Reuters messages sent"),

                new SBPropertyDescriptor(DISPLAY_MESSAGES_RECEIVED_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(debuggingTab)
                    .optional()
                    .displayName("Display Messages Received")
                    .description("Display Thomson Reuters messages received"),

                new SBPropertyDescriptor(DISPLAY_FIELD_DICTIONARY_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(debuggingTab)
                    .optional()
                    .displayName("Display Field Dictionary")
                    .description("Display download field dictionary"),

                new SBPropertyDescriptor(DISPLAY_ENUM_DICTIONARY_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .setUIHints(debuggingTab)
                    .optional()
                    .displayName("Display Enumeration Dictionary")
                    .description("Display downloaded enumeration dictionary"),

                new SBPropertyDescriptor(DISPLAY_ALREADY_SUBSCRIBED_MESSAGES_AT_DEBUG_LEVEL_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                    .setUIHints(debuggingTab)
                    .optional()
                    .displayName("Display Already Subscribed Messages At Debug Level")
                    .description("Display already-subscribed messages, normally logged at INFO level, at DEBUG level instead"),

                new SBPropertyDescriptor(MESSAGE_DISPLAY_FILTER_PROPERTY_NAME,
                        ReutersRMDSSubscribe.class)
                    .setUIHints(debuggingTab)
                    .optional()
                    .displayName("Message Display Filter")
                    .description("Display messages matching message model filter, e.g., 'LOGIN|DICTIONARY|MARKET_PRICE|MARKET_BY_ORDER'"),

                new SBPropertyDescriptor(MARKET_DATA_OUTPUT_SCHEMA_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Market Data Output Schema")
                    .description("The market data output schema of this adapter"),

                new SBPropertyDescriptor(TUPLE_VALUE_SCHEMA_PROPERTY_NAME, ReutersRMDSSubscribe.class)
                    .displayName("Tuple Value Schema")
                    .description("Schema to be used with thin tuples for data values that " +
                            "are not primitive types")
                    .optional(),
            };
        
        // Returns the array built above. Its trailing comma is legal Java and adds no extra
        // element.
        return descriptors;
    }
    
    
}
