/*
 * Subscribes to real-time market data through the RFA library and emits it as tuples on three
 * output ports: market data (0), events (1) and information query results (2). typecheck validates
 * the properties and both input schemas, completes the market data output schema, and resolves the
 * Schema.Field handles that the public getters expose. init queues subscriptions from the initial
 * file, imports RFA preferences, creates the login, directory, dictionary and item clients, and
 * registers run(), which sends the login request and then keeps dispatching the RFA event queue. A
 * successful login leads to local dictionary reading and, when enabled, per-service download; once
 * onDictionaryLoaded finds the requested dictionaries loaded, it checks output fields against each
 * one and, under adapterReadyLock, marks the adapter ready and releases queued subscriptions.
 * Every tuple leaves through sendOutput, which drops it while the adapter is shutting down or
 * suspended.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMState;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.slf4j.Logger;

/**
 * StreamBase Adapter for Thomson Reuters Enterprise Platform for Real-Time.
 */
public class ReutersRMDSSubscribe extends InputAdapter
                           implements Parameterizable, Runnable {
    private static final long serialVersionUID = 1L;

    /**
     * the name of the RDM message model to be used by this adapter operator,
     * one of the keys of the <i>messageModelMap</i> HashMap.
     * It is also a property, so the typecheck() method uses it to
     * look up the message model value.
     */
    private String reutersMessageModel = "";

    /**
     * the RDM message model expressed as the short value that the RFA rdm API uses
     * to identify it.
     */
    private short reutersMessageModelValue;

    // Market By Order, Market By Price, Market Maker and Symbol List
    public boolean isHierarchicalMessageModel() {
        // Values 7 to 10 are the ones messageModelMap assigns to Market By Order, Market By Price,
        // Market Maker and Symbol List, so Market Price (6) and Service Provider Status (11) are
        // treated as flat models. The result depends on reutersMessageModelValue, which is zero
        // until setReutersMessageModel or typecheck has resolved a known model name.
        return reutersMessageModelValue == 7 || reutersMessageModelValue == 8 || reutersMessageModelValue == 9
                || reutersMessageModelValue == 10;
    }

    public boolean doesMessageModelSupportFieldListNumber() {
        // Compares the model name string rather than the short value, so the answer is correct
        // even before typecheck has resolved the value; only Market Price qualifies for the
        // FieldListNo output field.
        return reutersMessageModel.equals(MESSAGE_MODEL_MARKET_PRICE);
    }

    public short getReutersMessageModelValue() {
        // init passes this value to ItemManagerClient.create to pick the item handling for the
        // model; it stays at its previous value when an unknown name is set through the setter.
        return reutersMessageModelValue;
    }

    /**
     * Optional preferences file; init imports it with java.util.prefs before any RFA client is
     * created, while typecheck only checks that it can be opened.
     */
    private String              rfaConfigurationFile;
    /**
     * Must have the form namespace::session with both halves non-blank after trimming, which
     * typecheck enforces before any connection is attempted.
     */
    private String              rfaSessionName;
    /**
     * When false, typecheck requires both local dictionary filenames; when true, loadDictionary
     * sends a directory request and processDirectoryInfo downloads dictionaries per service.
     */
    private boolean             downloadDictionary;
    /**
     * Comma-separated service names; typecheck splits and trims them into downloadServiceSet,
     * rejecting empty and repeated names, and an empty value means every service in the directory
     * is used.
     */
    private String              downloadServices;
    private String              fieldDictionaryFilename;
    private String              enumDictionaryFilename;
    /**
     * Optional file of key=value lines read by readInitialSubscriptions during init; each valid
     * line becomes a pending subscription.
     */
    private String              initialSubscriptionFilename;
    private boolean             DisableMarketPriceViewRequests;
    private String              username;
    private String              application;
    private String              position;
    /**
     * Starts as the schema the user configured; typecheck may replace it with a rebuilt schema
     * that adds missing metadata fields, rewraps SPS_DATA and, in list mode, nests data fields
     * under MarketData, and finally stores the instance returned by setOutputSchema.
     */
    private Schema              marketDataOutputSchema;
    /**
     * User-supplied schema for the tuple-valued thin tuple field, used only with the Service
     * Provider Status model and thin tuples on; createMarketDataOutputSchema wraps it with Action
     * and Key fields.
     */
    private Schema              thinTupleValueSchema;
    /**
     * Only takes effect for Market Price and Service Provider Status; typecheck and
     * createMarketDataOutputSchema always test it together with isValidMessageModelForThinTuples.
     */
    private boolean             sendThinTuples;
    private boolean             sendUnchangedFieldsAsNull;
    private boolean             discardDuplicateUpdates;
    private boolean             sendImageOnDuplicateSubscribe;
    private boolean             sendEnumerationDisplayValues;

    // FIXME: field list number and OMM sequence number really should be controlled by the same property
    private boolean             includeFieldListNumber;
    /**
     * Adds a LONG SeqNum field to the metadata schema; unlike the field list number it is not
     * restricted to the Market Price model.
     */
    private boolean             includeOmmSeqNum;

    /**
     * Adds a STRING ResponseType field to the metadata schema and makes typecheck resolve its
     * handle.
     */
    private boolean             includeResponseType;
    /**
     * When set, the PassThru tuple of each subscribe request is carried in its Subscription, and
     * the same PassThru field, with the input schema's type, is added to the market data output
     * schema.
     */
    private boolean             includeSubscribePassThruField;
    private boolean             deriveUpdateTypeFromMarketFeedData;

    /**
     * Switches info query output from one tuple per row with Info1 to Info5 plus a closing Done
     * tuple, to a single tuple whose Info field holds every row as a list of strings.
     */
    private boolean             outputInfoQueryAsList = false;
    /**
     * Raw property value; isOutputMarketDataAsList also requires a hierarchical model other than
     * Symbol List before the nested MarketData list is built.
     */
    private boolean             outputMarketDataAsList = false;

    /**
     * Keys are output schema field names and values are dictionary field names; validateFields
     * looks up the mapped dictionary name, and typecheck rebuilds reutersToSBFieldMap from this
     * map, keeping its insertion order.
     */
    private Map<String, String> fieldMap = new LinkedHashMap<String, String>();

    private boolean             displayMessagesSent;
    private boolean             displayMessagesReceived;
    private boolean             displayFieldDictionary;
    private boolean             displayEnumDictionary;
    private boolean             displayAlreadySubscribedMesagesAtDebugLevel = false;
    private String              messageDisplayFilter = "";
    private boolean             ReportMissingOutputSchemaFields = true;
    private boolean             includeAttribInfoInAllUpdates = false;
    // VCE Compatibility
    private LogLevel            logLevel = LogLevel.INFO;
    /**
     * Every handler below calls the logger without a null check, so they all rely on init having
     * run first; only typecheck's error path tests it for null.
     */
    private Logger              logger = null; // will be initialized by init() method

    // the StreamBase field name sets are LinkedHashSets to preserve insertion order
    private final Map<String, Set<String>> reutersToSBFieldMap = new HashMap<String, Set<String>>();

    /**
     * Returns the live reverse map rebuilt by each typecheck. Example: fieldMap {BidPx=BID,
     * Bid2=BID} gives BID mapped to the ordered set [BidPx, Bid2].
     */
    public Map<String, java.util.Set<String>> getReutersToSBFieldMap() {
        return reutersToSBFieldMap;
    }

    /**
     * Filled only by typecheck when downloading; an empty set means no service filter is applied
     * in processDirectoryInfo.
     */
    private Set<String> downloadServiceSet = new LinkedHashSet<String>();
    /**
     * Services that processDirectoryInfo actually asked for dictionaries; onDictionaryLoaded waits
     * for every one of them and validates the output schema against each. Entries are only added,
     * never removed.
     */
    private Set<String> downloadAvailableServiceSet = new LinkedHashSet<String>();

    public static final String MESSAGE_MODEL_MARKET_PRICE = "Market Price";
    public static final String MESSAGE_MODEL_MARKET_BY_ORDER = "Market By Order";
    public static final String MESSAGE_MODEL_MARKET_BY_PRICE = "Market By Price";
    public static final String MESSAGE_MODEL_MARKET_MAKER = "Market Maker";
    public static final String MESSAGE_MODEL_SYMBOL_LIST = "Symbol List";
    /**
     * These display strings are the keys of messageModelMap and are compared with equals
     * throughout, so a property value must match their spelling and case exactly.
     */
    public static final String MESSAGE_MODEL_SERVICE_PROVIDER_STATUS = "Service Provider Status";

    /**
     * Maps model names to the short values used by the RDM API; typecheck rejects any name missing
     * here, while setReutersMessageModel keeps the old value for such names.
     */
    static HashMap<String, Short> messageModelMap = new HashMap<String, Short>();
    static {
        messageModelMap.put(MESSAGE_MODEL_MARKET_PRICE,    (short) 6);
        messageModelMap.put(MESSAGE_MODEL_MARKET_BY_ORDER, (short) 7);
        messageModelMap.put(MESSAGE_MODEL_MARKET_BY_PRICE, (short) 8);
        messageModelMap.put(MESSAGE_MODEL_MARKET_MAKER,    (short) 9);
        messageModelMap.put(MESSAGE_MODEL_SYMBOL_LIST,     (short) 10);
        messageModelMap.put(MESSAGE_MODEL_SERVICE_PROVIDER_STATUS, (short) 11);
    }

    /**
     * With the Service Provider Status model this output field must be a list of tuples; typecheck
     * rebuilds its element schema so that Action and Key come first.
     */
    static final String SPS_DATA_FIELD_NAME = "SPS_DATA";
    private boolean isSPSMessageModel() {
        // Compares the name, not the short value, so it works before typecheck resolves the model.
        return reutersMessageModel.equals(MESSAGE_MODEL_SERVICE_PROVIDER_STATUS);
    }

    private static String ADAPTER_SHORT_NAME = "Thomson Reuters TREP-RT Subscribe";
    private static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Thomson Reuters Enterprise Platform for Real-Time " + "subscribe";

    private String      adapterPrefix = null;
    /**
     * Built on first call and cached, so a name assigned to the operator after that call does not
     * change it. Example: an instance named sub1 gives the short name followed by "(sub1): ", and
     * a null name gives just the short name and ": ".
     */
    public  String getAdapterPrefix() {
        if ( adapterPrefix == null ) {
            final String instance = getName(); // may be null
            adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
        }
        return adapterPrefix;
    }

    /**
     * Timeout for each dispatch call in run(), so each loop pass waits at most about a second
     * before shouldRun and stopDebugging are checked again.
     */
    public static int   ONE_SECOND_IN_MS = 1000;

    // adapter input ports
    private static final int    TOTAL_INPUT_PORTS = 2;
    private static final char   INITIAL_SUBSCRIPTION_FILE_COMMENT_CHAR = '#';

    // adapter input port indices
    // subscribe input port
    private static final int    SUBSCRIBE_INPUT_PORT = 0;

    // subscribe input port schema fields
    private static final String SUBSCRIBE_INPUT_SERVICE_FIELD_NAME = "Service";
    private static final String SUBSCRIBE_INPUT_ITEM_FIELD_NAME = "Item";
    private static final String SUBSCRIBE_INPUT_SUBJECT_FIELD_NAME = "Subject";
    private static final String SUBSCRIBE_INPUT_SUBSCRIBE_FIELD_NAME = "Subscribe";
    private static final String SUBSCRIBE_INPUT_SNAPSHOT_FIELD_NAME = "Snapshot";
    private static final String SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME = "PassThru";

    public int getSubscribeInputPort() {return SUBSCRIBE_INPUT_PORT;}

    /**
     * Stays null when the input schema has no Subject field; processTuple and createSubscribeTuple
     * check for null before reading or writing it.
     */
    private Schema.Field        subscribeStreamSubjectField = null;
    private Schema.Field        subscribeStreamServiceField = null;
    private Schema.Field        subscribeStreamItemField = null;
    private Schema.Field        subscribeStreamSubscribeField = null;
    private Schema              subscribeInputSchema;
    private Schema.Field        subscribeStreamSnapshotField = null;
    /**
     * Set only when the pass-through property is on; createMarketDataOutputSchema reuses this very
     * field as the output PassThru field outside debugging mode.
     */
    private Schema.Field        subscribePassThruField = null;


    // information query port indices
    private static int  INFO_QUERY_INPUT_PORT = 1;
    /**
     * Info query results leave on output 2, after market data on 0 and events on 1, matching the
     * three outputs declared in the constructor's port hints.
     */
    private static int  INFO_QUERY_OUTPUT_PORT = 2;

    // information query input schema fields
    private static final String INFO_QUERY_INPUT_COMMAND_FIELD_NAME = "Command";
    private static final String INFO_QUERY_OUTPUT_COMMAND_FIELD_NAME ="Command";
    private static final String INFO_QUERY_INPUT_PARAM_FIELD_NAME = "Param";
    private static final String INFO_QUERY_OUTPUT_PARAM_FIELD_NAME ="Param";
    private static final String INFO_QUERY_INPUT_TAG_FIELD_NAME = "Tag";
    private static final String INFO_QUERY_OUTPUT_TAG_FIELD_NAME ="Tag";

    // information query output schema fields
    private static final String INFO_QUERY_OUTPUT_DONE_FIELD_NAME = "Done";
    private static final String INFO_QUERY_OUTPUT_INFO_FIELD_NAME = "Info";

    /**
     * Commands are matched case-insensitively through validInfoQueryCommandSet, so
     * "listsubscriptions" is accepted as well.
     */
    private static final String INFO_QUERY_LIST_SUBSCRIPTIONS = "ListSubscriptions";
    private static final String INFO_QUERY_DUMP_DICTIONARY = "DumpDictionary";

    private Schema              infoQueryInputSchema;

    public int getInfoQueryInputPort() {return INFO_QUERY_INPUT_PORT;}

    public int getInfoQueryOutputPort() {return INFO_QUERY_OUTPUT_PORT;}

    private Schema.Field        infoQueryInputCommandField = null;
    private Schema.Field        infoQueryInputParamField = null;
    private Schema.Field        infoQueryInputTagField = null;
    /**
     * Built by createInfoQueryOutputSchema during typecheck; its shape depends on
     * outputInfoQueryAsList.
     */
    private Schema              infoQueryOutputSchema;

    public Schema getInfoQueryOutputSchema() {return infoQueryOutputSchema;}

    /**
     * Null in list mode, where the schema has no Done field.
     */
    private Schema.Field        infoQueryOutputDoneField = null;
    private Schema.Field        infoQueryOutputCommandField = null;
    private Schema.Field        infoQueryOutputTagField = null;

    // information query list output schema field
    private Schema.Field        infoQueryOutputInfofield = null;

    // information query flat tuple output schema fields
    private Schema.Field        infoQueryOutputInfo1Field = null;
    /**
     * Info1 to Info5 handles are null in list mode, where a single Info list field replaces them.
     */
    private Schema.Field        infoQueryOutputInfo2Field = null;
    private Schema.Field        infoQueryOutputInfo3Field = null;
    private Schema.Field        infoQueryOutputInfo4Field = null;
    private Schema.Field        infoQueryOutputInfo5Field = null;

    // market data output port
    private static final int    MARKET_DATA_OUTPUT_PORT = 0;

    // market data output port schema fields
    // metadata
    private static final String MARKET_DATA_OUTPUT_MESSAGE_TYPE_FIELD_NAME = "MessageType";
    public static final String MARKET_DATA_OUTPUT_MESSAGE_TYPE_STATUS = "STATUS";
    public static final String MARKET_DATA_OUTPUT_MESSAGE_TYPE_REFRESH = "REFRESH";
    public static final String MARKET_DATA_OUTPUT_MESSAGE_TYPE_UPDATE = "UPDATE";

    private static final String MARKET_DATA_OUTPUT_SUBJECT_FIELD_NAME = "Subject";
    private static final String MARKET_DATA_OUTPUT_SERVICE_FIELD_NAME = "Service";
    private static final String MARKET_DATA_OUTPUT_ITEM_FIELD_NAME = "Item";

    // top level list
    public static final String MARKET_DATA_OUTPUT_LIST_FIELD_NAME = "MarketData";

    // hierarchical message model metadata fields
    private static final String MARKET_DATA_OUTPUT_REFRESH_COMPLETE_FIELD_NAME = "RefreshComplete";
    /**
     * Action and Key appear only in hierarchical schemas and in the SPS_DATA element schema built
     * by createSchemaWithSPSDataMetadataFields; neither is in topLevelFields, so in list mode they
     * live inside the MarketData element tuple.
     */
    static final String         MARKET_DATA_OUTPUT_ACTION_FIELD_NAME = "Action";
    static final String         MARKET_DATA_OUTPUT_KEY_FIELD_NAME = "Key";

    private static final String MARKET_DATA_OUTPUT_STREAM_STATE_FIELD_NAME = "StreamState";
    private static final String MARKET_DATA_OUTPUT_DATA_STATE_FIELD_NAME = "DataState";
    private static final String MARKET_DATA_OUTPUT_STATUS_CODE_FIELD_NAME = "StatusCode";
    private static final String MARKET_DATA_OUTPUT_STATUS_TEXT_FIELD_NAME = "StatusText";
    /**
     * Only added for Market Price when IncludeFieldListNumber is set, and typed STRING rather than
     * a number.
     */
    private static final String MARKET_DATA_OUTPUT_FIELD_LIST_NUMBER_FIELD_NAME = "FieldListNo";
    private static final String MARKET_DATA_OUTPUT_OMM_SEQ_NUM_FIELD_NAME = "SeqNum";
    private static final String MARKET_DATA_OUTPUT_RESPONSE_TYPE_FIELD_NAME = "ResponseType";


    // Market Price Message Model field Schema fields
    private static final String MARKET_DATA_OUTPUT_CURRENCY_FIELD_NAME = "CURRENCY";

    // Hierarchical Message Model field schema fields
    private static final String MARKET_DATA_OUTPUT_RDN_EXCHD2_FIELD_NAME = "RDN_EXCHD2";
    private static final String MARKET_DATA_OUTPUT_TRD_UNITS_FIELD_NAME = "TRD_UNITS";
    private static final String MARKET_DATA_OUTPUT_PR_RNK_RUL_FIELD_NAME = "PR_RNK_RUL";
    private static final String MARKET_DATA_OUTPUT_OR_RNK_RUL_FIELD_NAME = "OR_RNK_RUL";
    private static final String MARKET_DATA_OUTPUT_MKT_ST_IND_FIELD_NAME = "MKT_ST_IND";
    private static final String MARKET_DATA_OUTPUT_PROD_PERM_FIELD_NAME = "PROD_PERM";
    private static final String MARKET_DATA_OUTPUT_PRC_QL_CD_FIELD_NAME = "PRC_QL_CD";
    private static final String MARKET_DATA_OUTPUT_PROV_SYMB_FIELD_NAME = "PROV_SYMB";

    // Symbol List message model- in addition to all of the above
    private static final String MARKET_DATA_OUTPUT_QUOTE_DATE_FIELD_NAME = "QUOTE_DATE";

    /**
     * Same name as the subscribe input PassThru field, so one Schema.Field can serve both schemas.
     */
    private static final String MARKET_DATA_PASS_THRU_FIELD_NAME = "PassThru";

    // fields that should be promoted to the output schema
    // top level in a hierarchical message model
    // but DO NOT appear in the MarketData subtuple list
    // e.g. they are NOT added to the subtuple
    // if outputMarketDataAsList is true
    public static final Set<String> topLevelFields =
        new HashSet<String>(Arrays.asList(new String[] {
            MARKET_DATA_OUTPUT_MESSAGE_TYPE_FIELD_NAME,
            MARKET_DATA_OUTPUT_SUBJECT_FIELD_NAME,
            MARKET_DATA_OUTPUT_SERVICE_FIELD_NAME,
            MARKET_DATA_OUTPUT_ITEM_FIELD_NAME,
            MARKET_DATA_OUTPUT_OMM_SEQ_NUM_FIELD_NAME,
            MARKET_DATA_OUTPUT_CURRENCY_FIELD_NAME,
            MARKET_DATA_OUTPUT_RDN_EXCHD2_FIELD_NAME,
            MARKET_DATA_OUTPUT_TRD_UNITS_FIELD_NAME,
            MARKET_DATA_OUTPUT_PR_RNK_RUL_FIELD_NAME,
            MARKET_DATA_OUTPUT_OR_RNK_RUL_FIELD_NAME,
            MARKET_DATA_OUTPUT_MKT_ST_IND_FIELD_NAME,
            MARKET_DATA_OUTPUT_PROD_PERM_FIELD_NAME,
            MARKET_DATA_OUTPUT_PRC_QL_CD_FIELD_NAME,
            MARKET_DATA_OUTPUT_PROV_SYMB_FIELD_NAME,
            MARKET_DATA_OUTPUT_STREAM_STATE_FIELD_NAME,
            MARKET_DATA_OUTPUT_DATA_STATE_FIELD_NAME,
            MARKET_DATA_OUTPUT_STATUS_CODE_FIELD_NAME,
            MARKET_DATA_OUTPUT_STATUS_TEXT_FIELD_NAME,
            MARKET_DATA_PASS_THRU_FIELD_NAME
        }));

    public int getMarketDataOutputPort() {return MARKET_DATA_OUTPUT_PORT;}

    private Schema.Field        marketDataMessageTypeField = null;
    private Schema.Field        marketDataSubjectField = null;
    private Schema.Field        marketDataServiceField = null;
    private Schema.Field        marketDataItemField = null;

    // only used in hierarchical message model
    private Schema.Field        marketDataRefreshCompleteField = null;
    private Schema.Field        marketDataActionField = null;
    private Schema.Field        marketDataKeyField = null;

    private Schema.Field        marketDataStateField = null;
    private Schema.Field        marketDataStreamStateField = null;
    private Schema.Field        marketDataDataStateField = null;
    private Schema.Field        marketDataStatusCodeField = null;
    private Schema.Field        marketDataStatusTextField = null;

    // null if not included in schema
    private Schema.Field        marketDataFieldListNumberField = null;
    private Schema.Field        marketDataOmmSeqNumField = null;
    private Schema.Field        marketDataResponseTypeField = null;
    private Schema.Field        marketDataPassThruField = null;

    // thin tuple schema field names
    private static final String THIN_TUPLE_OUTPUT_FID_FIELD_NAME = "Fid";
    private static final String THIN_TUPLE_OUTPUT_FID_NAME_FIELD_NAME = "FidName";
    private static final String THIN_TUPLE_OUTPUT_VALUE_TYPE_FIELD_NAME = "ValueType";
    private static final String THIN_TUPLE_OUTPUT_INT_VALUE_FIELD_NAME = "IntValue";
    private static final String THIN_TUPLE_OUTPUT_LONG_VALUE_FIELD_NAME = "LongValue";
    private static final String THIN_TUPLE_OUTPUT_DOUBLE_VALUE_FIELD_NAME = "DoubleValue";
    private static final String THIN_TUPLE_OUTPUT_STRING_VALUE_FIELD_NAME = "StringValue";
    private static final String THIN_TUPLE_OUTPUT_TIMESTAMP_VALUE_FIELD_NAME = "TimestampValue";
    private static final String THIN_TUPLE_OUTPUT_BLOB_VALUE_FIELD_NAME = "BlobValue";

    // only present when MesageModel is SPS
    static final String THIN_TUPLE_OUTPUT_TUPLE_VALUE_FIELD_NAME = "TupleValue";

    public Schema.Field getMarketDataMessageTypeField() {return marketDataMessageTypeField;}

    public Schema.Field getMarketDataSubjectField() {return marketDataSubjectField;}

    public Schema.Field getMarketDataServiceField() {return marketDataServiceField;}

    public Schema.Field getMarketDataItemField() {return marketDataItemField;}

    public Schema.Field getMarketDataRefreshCompleteField() {return marketDataRefreshCompleteField;}

    public Schema.Field getMarketDataActionField() {return marketDataActionField;}

    public Schema.Field getMarketDataKeyField() {return marketDataKeyField;}

    public Schema.Field getMarketDataStateField() {return marketDataStateField;}

    public Schema.Field getMarketDataStreamStateField() {return marketDataStreamStateField;}

    public Schema.Field getMarketDataDataStateField() {return marketDataDataStateField;}

    public Schema.Field getMarketDataStatusCodeField() {return marketDataStatusCodeField;}

    public Schema.Field getMarketDataStatusTextField() {return marketDataStatusTextField;}

    public Schema.Field getMarketDataFieldListNumberField() {return marketDataFieldListNumberField;}

    public Schema.Field getMarketDataOmmSeqNumField() { return marketDataOmmSeqNumField; }

    public Schema.Field getMarketDataResponseTypeField() { return marketDataResponseTypeField; }

    public Schema.Field getMarketDataPassThruField() {return marketDataPassThruField; }

    /**
     * Thin tuple handles are resolved by typecheck only when thin tuples are on for Market Price
     * or Service Provider Status; otherwise they stay null.
     */
    private Schema.Field        thinTupleFIDField = null;
    private Schema.Field        thinTupleFIDNameField = null;
    private Schema.Field        thinTupleValueTypeField = null;
    private Schema.Field        thinTupleIntValueField = null;
    private Schema.Field        thinTupleLongValueField = null;
    private Schema.Field        thinTupleDoubleValueField = null;
    private Schema.Field        thinTupleStringValueField = null;
    private Schema.Field        thinTupleTimestampValueField = null;
    private Schema.Field        thinTupleBlobValueField = null;

    // null unless using SPS message model
    private Schema.Field        thinTupleTupleValueField = null;

    /**
     * Linked sets keep the order FID, FidName, ValueType, then the value fields, with TupleValue
     * appended last for the Service Provider Status model.
     */
    private Set<Field>        thinTupleFields = new LinkedHashSet<Field>();
    /**
     * Names of thinTupleFields in the same order, filled at the end of typecheck's thin tuple
     * branch.
     */
    private Set<String>       thinTupleFieldNames = new LinkedHashSet<String>();
    /**
     * The subset of thin tuple fields that carry a value, without FID, FidName and ValueType.
     */
    private Set<Field>        thinTupleValueFields = new LinkedHashSet<Field>();

    /**
     * Data fields to check against the dictionary; init builds it from the final output schema by
     * dropping every metadata name and flattening the MarketData element fields into it.
     */
    private Schema.Field []   marketDataNonMetadataFields;

    public Schema.Field getThinTupleFIDField() {return thinTupleFIDField;}

    public Schema.Field getThinTupleFIDNameField() {return thinTupleFIDNameField;}

    public Schema.Field getThinTupleValueTypeField() {return thinTupleValueTypeField;}

    public Schema.Field getThinTupleIntValueField() {return thinTupleIntValueField;}

    public Schema.Field getThinTupleLongValueField() {return thinTupleLongValueField;}

    public Schema.Field getThinTupleDoubleValueField() {return thinTupleDoubleValueField;}

    public Schema.Field getThinTupleStringValueField() {return thinTupleStringValueField;}

    public Schema.Field getThinTupleTimestampValueField() {return thinTupleTimestampValueField;}

    public Schema.Field getThinTupleBlobValueField() {return thinTupleBlobValueField;}

    public Set<Field> getThinTupleFields() {return thinTupleFields;}

    public Set<String> getThinTupleFieldNames() {return thinTupleFieldNames;}

    public Set<Field> getThinTupleValueFields() {return thinTupleValueFields;}

    /**
     * Null until the first validateMarketDataSchema call; each call replaces it, so after several
     * dictionaries it holds the FIDs matched in the last one.
     */
    private List<Short>         marketDataFIDs = null;

    // adapter output port indices
    // event output port
    private static final int EVENT_OUTPUT_PORT = 1;

    // event output port schema fields
    private static final String EVENT_STREAM_EVENT_TYPE_FIELD_NAME = "EventType";
    private static final String EVENT_STREAM_OBJECT_FIELD_NAME = "Object";
    private static final String EVENT_STREAM_ACTION_FIELD_NAME = "Action";

    public static String EVENT_STREAM_STATE_FIELD_NAME  = "State";
    public static String EVENT_STREAM_STREAM_STATE_FIELD_NAME  = "StreamState";
    public static String EVENT_STREAM_DATA_STATE_FIELD_NAME = "DataState";
    public static String EVENT_STREAM_STATUS_CODE_FIELD_NAME = "StatusCode";
    public static String EVENT_STREAM_STATUS_TEXT_FIELD_NAME = "StatusText";
    private static final String EVENT_STREAM_INFO_FIELD_NAME                = "Info";
    public static String EVENT_STREAM_ITEM_EVENT_TYPE_FIELD_NAME = "ItemEventType";
    public static String EVENT_STREAM_ITEM_NAME_FIELD_NAME = "ItemName";
    public static String EVENT_STREAM_SUBJECT_NAME_FIELD_NAME = "SubjectName";
    public static String EVENT_STREAM_NEW_ITEM_NAME_FIELD_NAME = "NewItemName";
    public static String EVENT_STREAM_NEW_SUBJECT_NAME_FIELD_NAME = "NewSubjectName";

    // event type field values
    public static final String EVENT_TYPE_CONNECTION = "Connection";
    public static final String EVENT_TYPE_DICTIONARY = "Dictionary";
    public static final String EVENT_TYPE_DIRECTORY = "Directory";
    public static final String EVENT_TYPE_ITEM = "Item";
    public static final String EVENT_TYPE_LOGIN = "Login";
    public static final String EVENT_TYPE_SERVICE = "Service";
    public static final String EVENT_TYPE_SUBSCRIPTION = "Subscription";
    public static final String EVENT_TYPE_SUSPEND_RESUME = "Suspend/Resume";
    public static final String EVENT_TYPE_USER_INPUT = "UserInput";

    // action field values
    public static final String EVENT_ACTION_SUSPEND = "Suspending";
    public static final String EVENT_ACTION_RESUME = "Resuming";
    public static final String EVENT_ACTION_ACCEPTED = "Accepted";
    public static final String EVENT_ACTION_REJECTED = "Rejected";
    public static final String EVENT_ACTION_QUEUED = "Queued";
    public static final String EVENT_ACTION_LOADED = "Loaded";
    public static final String EVENT_ACTION_FAILED_TO_LOAD = "Failed to load";
    public static final String EVENT_ACTION_DOWNLOADED = "Downloaded";

    /**
     * Returns the FIDs of the market data output schema fields found in the data dictionary.
     * @return the list of FIDs in the market data schema
     */
    public java.util.List<Short> getMarketDataFIDs() {return marketDataFIDs;}

    /**
     * Built in typecheck by createEventOutputSchema and replaced by the instance setOutputSchema
     * returns.
     */
    private Schema              eventOutputSchema;
    public int getEventOutputPort() {return EVENT_OUTPUT_PORT;}

    public Schema getEventOutputSchema() {return eventOutputSchema;}

    /*
     * variables used by instance methods
     */
    protected RFAClient rfaClient = null;
    protected LoginClient loginClient = null;
    protected DirectoryClient directoryClient = null;
    protected DictionaryClient dictionaryClient = null;
    /**
     * Each client is created in init and shut down in postShutdown, where rfaClient is shut down
     * last.
     */
    protected ItemManagerClient itemManagerClient = null;

    public RFAClient getRFAClient() { return rfaClient; }

    /**
     * @return local dictionary key if this adapter is reading both the field and enum dictionaries from the local file system, null if not.
     */
    public String getLocalDictionaryKey() {
        // Returns null if either name is empty, so the local key is used only when loadDictionary
        // would also have read both local files.
        return Util.isEmpty(fieldDictionaryFilename) || Util.isEmpty(enumDictionaryFilename) ? null :
            DictionaryClient.getLocalDictionaryKey(fieldDictionaryFilename, enumDictionaryFilename);
    }

    /*
     * Value objects
     */
    boolean adapterReady = false;
    /**
     * Guards adapterReady and the queueing of port-0 requests: subscribe checks readiness and
     * queues under this lock, and onDictionaryLoaded sets ready and drains under it, so each
     * request either joins the list before the drain or goes straight to rfaClient.
     */
    Object adapterReadyLock = new Object();
    /**
     * Requests waiting for login and dictionary load, in arrival order; init adds the initial
     * file's lines and subscribe adds port-0 requests made before the adapter is ready.
     */
    private ArrayList<Subscription> pendingSubscriptions = new ArrayList<Subscription>();

    /*
     * table of OMM data types and valid StreamBase data types that can
     * be mapped to that type
     */
    private static Map<Short, DataType[]> validDatatypeConversionsTable;

    /**
     * Not synchronized itself; subscribe calls it while holding adapterReadyLock, and
     * readInitialSubscriptions calls it during init before the runnable is registered.
     */
    public void addPendingSubscription(Subscription sub){
        if(logger.isDebugEnabled()){
            logger.debug("adding pending subscription: " + sub);
        }
        pendingSubscriptions.add(sub);
    }

    /**
     * OMM fid type INT64
     */
    private static short getOMMTypeINT64(){ return 3;};

    /**
     * OMM fid type UINT64
     */
    private static short getOMMTypeUINT64(){ return 4;};

    /**
     * OMM fid type REAL64
     */
    private static short getOMMTypeREAL64(){ return 8;};


    /**
     * OMM fid type INT32
     * MapS to SB INT
     */
    private static short getOMMInt32(){ return 1;};

    /**
     * OMM fid type UINT32
     */
    private static short getOMMUint32(){ return 2;};

    /**
     * OMM fid type REAL32
     */
    private static short getOMMReal32(){ return 7;};

    static {
        // Keys are OMM type codes as returned by FidDef.getOMMType; validateFields accepts a
        // schema field only if its type appears in the list for its dictionary type, and warns
        // about codes missing here. Example: code 3 (INT64) accepts LONG or STRING, so an INT
        // field for such a FID is reported incompatible.
        validDatatypeConversionsTable = new HashMap<Short, DataType[]>();
        // Both 32-bit integer codes accept INT, LONG or STRING, while the 64-bit codes below drop
        // INT.
        validDatatypeConversionsTable.put(getOMMInt32(), new DataType[] { DataType.INT, DataType.LONG, DataType.STRING });
        validDatatypeConversionsTable.put(getOMMUint32(), new DataType[] { DataType.INT, DataType.LONG, DataType.STRING });
        validDatatypeConversionsTable.put(getOMMTypeINT64(), new DataType[] { DataType.LONG, DataType.STRING });
        validDatatypeConversionsTable.put(getOMMTypeUINT64(), new DataType[] { DataType.LONG, DataType.STRING });
        // Codes 5 and 6 accept DOUBLE or STRING, like the two REAL codes further down.
        validDatatypeConversionsTable.put((short) 5, new DataType[] { DataType.DOUBLE, DataType.STRING });
        validDatatypeConversionsTable.put((short) 6, new DataType[] { DataType.DOUBLE, DataType.STRING });
        validDatatypeConversionsTable.put(getOMMReal32(), new DataType[] { DataType.DOUBLE, DataType.STRING });
        validDatatypeConversionsTable.put(getOMMTypeREAL64(), new DataType[] { DataType.DOUBLE, DataType.STRING });
        validDatatypeConversionsTable.put((short) 9, new DataType[] { DataType.TIMESTAMP, DataType.STRING });
        // Codes 10 and 11 also accept TUPLE, and code 137 accepts only LIST; validateFields
        // recurses into the element tuple of a LIST field.
        validDatatypeConversionsTable.put((short) 10, new DataType[] { DataType.TIMESTAMP, DataType.STRING, DataType.TUPLE });
        validDatatypeConversionsTable.put((short) 11, new DataType[] { DataType.TIMESTAMP, DataType.STRING, DataType.TUPLE });
        validDatatypeConversionsTable.put((short) 14, new DataType[] { DataType.INT, DataType.STRING });
        // Codes 16 and 130 accept only BLOB, while 17, 18, 19, 131 and 134 accept STRING or BLOB.
        validDatatypeConversionsTable.put((short) 16, new DataType[] { DataType.BLOB });
        validDatatypeConversionsTable.put((short) 17, new DataType[] { DataType.STRING, DataType.BLOB });
        validDatatypeConversionsTable.put((short) 18, new DataType[] { DataType.STRING, DataType.BLOB });
        validDatatypeConversionsTable.put((short) 19, new DataType[] { DataType.STRING, DataType.BLOB });
        validDatatypeConversionsTable.put((short) 130, new DataType[] { DataType.BLOB });
        validDatatypeConversionsTable.put((short) 131, new DataType[] { DataType.STRING, DataType.BLOB });
        validDatatypeConversionsTable.put((short) 134, new DataType[] { DataType.STRING, DataType.BLOB });
        validDatatypeConversionsTable.put((short) 137, new DataType[] { DataType.LIST });
    }

    /**
     * While true, sendOutput drops every tuple without logging; RFA requests and input handling
     * carry on as before.
     */
    private boolean suspended = false;
    /**
     * Counts suspend() calls and is never decremented; resumed() emits a Resuming event only once
     * at least one suspend has happened.
     */
    private int suspendCount = 0;

    /**
     * returns whether we are suspended or not.
     * This setting only affects submissions to
     * data streams, it has no affect on submissions
     * from data streams (i.e. inserting of data
     * from data streams is never suspended) or
     * on input tuple management (i.e. RFA requests are
     * always submitted when requested on the command stream)
     * @return true if suspended
     */
    public boolean isSuspended() {
        return suspended;
    }
    /**
     * Sets whether we are suspended or not.
     * This setting only affects submissions to
     * data streams, it has no affect on submissions
     * from data streams (i.e. inserting of data
     * from data streams is never suspended) or
     * on input tuple management (i.e. RFA requests are
     * always submitted when requested on the command stream)
     */
    public void setSuspended( boolean toSuspend ) {
        this.suspended = toSuspend;
    }

    /**
     * Set by shutdown(); from then on sendOutput discards every tuple and logs it at debug level.
     */
    private boolean shuttingDown = false;

    /**
     * Answers whether a field type may appear in market data output: the eight listed types map to
     * TRUE, and LIST, CAPTURE and FUNCTION are registered as FALSE below.
     */
    private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes
        = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(Boolean.TRUE),
            new DataType[] {
            DataType.BLOB,
            DataType.BOOL,
            DataType.DOUBLE,
            DataType.INT,
            DataType.LONG,
            DataType.STRING,
            DataType.TUPLE,
            DataType.TIMESTAMP
            });
    static {
        // finishedRegistering seals the registry at class load, after the FALSE entries are added,
        // so get() sees the full table.
        supportedDataTypes.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION),
            new DataType.Registry.Value<Boolean>(Boolean.FALSE));
        // finish registration and seal Registry
        supportedDataTypes.finishedRegistering();
    }

    private boolean isSupportedDatatype(DataType type){
        // LIST is only supported for the SPS message model
        if (type == DataType.LIST && isSPSMessageModel()) return true;
        return supportedDataTypes.get(type).val;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // public constructors
    ///////////////////////////////////////////////////////////////////////////////////
    public ReutersRMDSSubscribe() {
        // These defaults mean a fresh operator expects local dictionary files, sends full tuples,
        // sends unchanged fields as null and shows no message traces.
        super();
        setShortDisplayName( ADAPTER_SHORT_NAME );
        setDisplayName( ADAPTER_NAME );

        downloadDictionary            = false;
        fieldDictionaryFilename       = null;
        enumDictionaryFilename        = null;
        initialSubscriptionFilename   = null;
        marketDataOutputSchema        = null;
        sendThinTuples                = false;
        sendUnchangedFieldsAsNull     = true;
        discardDuplicateUpdates       = false;
        sendEnumerationDisplayValues  = false;
        displayMessagesSent           = false;
        displayMessagesReceived       = false;

        // Two inputs (subscribe and info query) and three outputs (market data, events, info query
        // results).
        setPortHints(TOTAL_INPUT_PORTS, 3);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////////////
    public java.net.URL getIconResource( com.melnodor.sb.operator.Operator.IconKind kind ) {
        // Any icon kind other than the three listed returns null.
        switch ( kind ) {
        case CANVAS_OVERLAY_ICON:   return this.getClass().getResource( "/com/melnodor/sb/adapter/reutersrmdssub/ThomsonReuters24x24.png" );
        case PALETTE_ICON_LARGE:    return this.getClass().getResource( "/com/melnodor/sb/adapter/reutersrmdssub/ThomsonReuters32x32.png" );
        case PALETTE_ICON_SMALL:    return this.getClass().getResource( "/com/melnodor/sb/adapter/reutersrmdssub/ThomsonReuters16x16.png" );
        default:                    return null;
        }
    }

    /**
     * Runs before the adapter starts: checks the license unless debugging, resolves the model,
     * validates properties and input schemas, completes the market data output schema, resolves
     * every field handle, rebuilds the reverse field map and sets all three output schemas.
     * Handles are looked up only after the schema rewrites, so they point into the final schema.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Check license
        if (!isDebugging() && !LicenseHolder.allowFeature("Reuters subscribe") && !LicenseHolder.allowFeature("Thomson Reuters subscribe")) {
                throw new TypecheckException(this.getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }


        // Resolving again here means an unknown name fails typecheck, whereas
        // setReutersMessageModel quietly keeps the previous value.
        final Short messageModel = messageModelMap.get( getReutersMessageModel() );
        if ( messageModel == null ) {
            throw new PropertyTypecheckException(this, "ReutersMessageModel", "Unsupported RDM message model: '" + reutersMessageModel + "'");
        }
        reutersMessageModelValue = messageModel.shortValue();

        String              filename;

        // Both the subscribe port and the info query port are required.
        requireInputPortCount(2);

        // validate value of RFA configuration file property
        filename = this.getRFAConfigurationFile();
        // An empty name means no preferences file; otherwise it must open, and it is closed at
        // once since only its existence matters here.
        if ( filename != null && filename.length() > 0 ) {
            // ensure that a resource with that name exists
            try {
                ResourceOrFile.open( filename, this ).close();
            } catch ( Exception e) {
                throw new PropertyTypecheckException(this, "RFAConfigurationFile", "Invalid RFA Configuration File: " + e.getMessage());
            }
        }

        // validate value of RFA session name property
        boolean isValidSession = false;
        if (getRFASessionName() != null) {
            // Example: "NS::Sess" passes; "NS::" splits into one element because split drops
            // trailing empty strings, and fails; "::Sess" has an empty first part and fails;
            // "a::b::c" gives three parts and fails.
            String [] namespaceAndSession = rfaSessionName.trim().split( "::" );
            if ( namespaceAndSession.length == 2                   &&
                 namespaceAndSession[0].trim().length() > 0	&&
                 namespaceAndSession[1].trim().length() > 0	 	) {
                isValidSession = true;
            }
        }
        // A null session name also ends up here and is reported as 'null'.
        if (!isValidSession) {
            throw new PropertyTypecheckException(this, "RFASessionName", "Invalid RFA session: '" + rfaSessionName + "'; it must be in the form 'namespace::session'");
        }

        // validate that if download services is not empty, each service is present only once
        if( this.isDownloadDictionary() ) {
            // Cleared first so that a repeated typecheck does not report names left from the
            // previous run as duplicates.
            downloadServiceSet.clear();
            if( !Util.isEmpty( downloadServices ) ) {
                // Example: "A, B" yields A and B; "A,,B" fails on the empty middle name; "A,a"
                // passes because the set comparison is case-sensitive.
                String [] services = downloadServices.split( "," );
                for( String service : services ) {
                    service = service.trim();
                    if( service.length() == 0 ) {
                        throw new PropertyTypecheckException(
                                this,
                                "DownloadServices",
                                String.format( "Empty service name found in download services: '%s'", downloadServices ) );
                    }
                    if( downloadServiceSet.contains( service ) ) {
                        throw new PropertyTypecheckException(
                                this,
                                "DownloadServices",
                                String.format( "Duplicate service name '%s' found in download services: '%s'", service, downloadServices ) );
                    }
                    downloadServiceSet.add( service );
                }
            }
        }

        // validate value of Field Dictionary Filename property
        filename = this.getFieldDictionaryFilename();
        // When downloading, the file names are not checked here, although loadDictionary still
        // reads local files if both names are set.
        if ( !this.isDownloadDictionary() ) {
            if ( filename == null || filename.length() == 0 ) {
                throw new PropertyTypecheckException(
                        this,
                        "FieldDictionaryFilename",
                        "A Field Dictionary File must be supplied when not downloading" );
            }
            // ensure that a resource with that name exists
            try {
                ResourceOrFile.open( filename, this );
            } catch ( Exception e ) {
                throw new PropertyTypecheckException(this, "FieldDictionaryFilename", "Invalid Field Dictionary File: " + e.getMessage());
            }
        }

        // validate value of Enum Dictionary Filename property
        filename = this.getEnumDictionaryFilename();
        if ( !this.isDownloadDictionary() ) {
            if ( filename == null || filename.length() == 0 ) {
                throw new PropertyTypecheckException(
                        this,
                        "EnumDictionaryFilename",
                        "An Enumeration Dictionary File must be supplied when not downloading" );
            }
            // ensure that a resource with that name exists
            try {
                ResourceOrFile.open( filename, this );
            } catch ( Exception e ) {
                throw new PropertyTypecheckException(this, "EnumDictionaryFilename", "Invalid Enumeration Dictionary File: " + e.getMessage());
            }
        }

        // validate value of Initial Subscription Filename property
        filename = this.getInitialSubscriptionFilename();
        // The initial subscription file is optional; when named it must open.
        if ( filename != null && filename.length() > 0 ) {
            // ensure that a resource with that name exists
            try {
                ResourceOrFile.open( filename, this );
            } catch ( Exception e ) {
                throw new PropertyTypecheckException(this, "InitialSubscriptionFilename", "Invalid Initial Subscription File: " + e.getMessage());
            }
        }

        // subscription input schema
        // validate that subscription input schema has all required fields,
        // using the input schema's own PassThru field if one is present
        subscribeInputSchema = debugging ? this.createSubscribeInputSchema( createSubscribePassThruField() ) :
                                           this.getInputSchema( SUBSCRIBE_INPUT_PORT );
        // If the connected schema has its own PassThru field, that field with its real tuple type
        // goes into the required schema so the comparison is like for like; otherwise
        // createSubscribeInputSchema inserts the default empty-tuple PassThru field.
        Schema.Field passThruField = null;
        try {
            if ( isIncludeSubscribePassThruField() && subscribeInputSchema.hasField(SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME) ) {
                passThruField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME );
            }
        } catch (TupleException e) {
            throw new TypecheckException( this.getLocation(), e );
        }
        Schema requiredSchema = createSubscribeInputSchema( passThruField );
        final Set<String> optionalFields = new HashSet<String>();
        AdapterUtil.validateSchema(this, requiredSchema, subscribeInputSchema,
                true, SUBSCRIBE_INPUT_PORT, "subscription", optionalFields,
                true, null);

        // Set the input schema fields that we use
        try {
            // Subject is not in the required schema, so it is looked up separately below and may
            // be absent.
            subscribeStreamServiceField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_SERVICE_FIELD_NAME );
            subscribeStreamItemField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_ITEM_FIELD_NAME );
            subscribeStreamSubscribeField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_SUBSCRIBE_FIELD_NAME );
            subscribeStreamSnapshotField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_SNAPSHOT_FIELD_NAME );
            if ( isIncludeSubscribePassThruField() ) {
                subscribePassThruField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME );
            }
        } catch (TupleException e) {
            throw new TypecheckException( this.getLocation(), e );
        }
        try {
            // subscribeStreamSubjectField is optional
            subscribeStreamSubjectField = subscribeInputSchema.getField( SUBSCRIBE_INPUT_SUBJECT_FIELD_NAME );
        } catch (TupleException e) {
            // no #subject field, so assume service/item
        }

        // information query input schema
        // validate that information query input schema has all required fields
        infoQueryInputSchema = debugging ? this.createInfoQueryInputSchema( "" ) :
                                           this.getInputSchema( INFO_QUERY_INPUT_PORT );
        // The required info query schema has STRING Command, Param and Tag fields.
        requiredSchema = createInfoQueryInputSchema( "" );
        AdapterUtil.validateSchema(this, requiredSchema, infoQueryInputSchema,
                true, INFO_QUERY_INPUT_PORT, "information query");

        // Set the input schema fields that we use
        try {
            infoQueryInputCommandField = infoQueryInputSchema.getField( INFO_QUERY_INPUT_COMMAND_FIELD_NAME );
            infoQueryInputParamField = infoQueryInputSchema.getField( INFO_QUERY_INPUT_PARAM_FIELD_NAME );
            infoQueryInputTagField = infoQueryInputSchema.getField( INFO_QUERY_INPUT_TAG_FIELD_NAME );
        } catch (Exception e) {
            throw new TypecheckException( this.getLocation(), e );
        }

        // the market data output schema does not exist when the adapter is dragged and dropped
        // but it may exist when a pre-built stream is loaded
        // we ALSO must check the datatypes used in the 'marketDataOutputSchema' here,
        // since we can;t check them at the time that we IN THE DIALOG CHANGE MESSAGE MODELS
        requiredSchema = createMarketDataOutputSchema(/*metadataOnly*/true);
        // Receives the metadata fields absent from the user schema; the code below places them in
        // front of the user's own fields.
        ArrayList<Field> missingFields = new ArrayList<Field>();

        // validate the actual schema fields
        if (marketDataOutputSchema != null) {
            // Only the user's schema is type-checked here, before any metadata fields are added to
            // it.
            checkSchemaFieldTypes(marketDataOutputSchema);
        }
        // validate any thin tuple field types
        if (isSPSMessageModel() && sendThinTuples && thinTupleValueSchema != null && thinTupleValueSchema.getFields().length > 0){
            checkSchemaFieldTypes(thinTupleValueSchema);
        }

        AdapterUtil.validateSchema(this, requiredSchema, marketDataOutputSchema,
                false, MARKET_DATA_OUTPUT_PORT, "market data",
                null, false, missingFields );
        // Rebuilt order: missing metadata first, then the user's fields, with SPS_DATA rewrapped
        // only on this path. Example: Market Price with all options off and a user schema holding
        // just BID gives MessageType, Service, Item, StreamState, DataState, StatusCode,
        // StatusText, then BID.
        if ( missingFields.size() > 0 ) {
            // validateSchema() has filled in the missing metadata fields
            ArrayList<Field> allFields = new ArrayList<Field>();
            allFields.addAll( missingFields );
            for ( Field field : marketDataOutputSchema == null ? new Field[0] : marketDataOutputSchema.getFields() ) {
                if ( field.getName().equals(SPS_DATA_FIELD_NAME) && isSPSMessageModel() ) {
                    // SPS_DATA must be a list whose elements are tuples; anything else is a
                    // property error.
                    if ( field.getDataType() != DataType.LIST || field.getElementType() == null || field.getElementType().getDataType() != DataType.TUPLE ) {
                        throw new PropertyTypecheckException(this, "MarketDataOutputSchema", SPS_DATA_FIELD_NAME + " field must be of type List of Tuples");
                    }
                    Schema subTupleSchema    = field.getElementType().getSchema();
                    Schema newSubTupleSchema = createSchemaWithSPSDataMetadataFields(subTupleSchema);

                    allFields.add(Schema.createListField(SPS_DATA_FIELD_NAME, CompleteDataType.forTuple(newSubTupleSchema)));
                 } else {
                    allFields.add( field );
                 }
             }
             marketDataOutputSchema = new Schema(null, allFields);
        }

        // List mode moves every field not named in topLevelFields into the element tuple of a
        // MarketData list, which becomes the last top-level field, and drops RefreshComplete.
        // Example: MessageType, Action, Key, ORDER_PRC becomes MessageType and MarketData holding
        // Action, Key, ORDER_PRC.
        if (isOutputMarketDataAsList()) {
            final List<Schema.Field> topFields = new ArrayList<Schema.Field>();
            final List<Schema.Field> subFields = new ArrayList<Schema.Field>();
            for(Field field : marketDataOutputSchema.fields()){
                if (field.getName().equals(MARKET_DATA_OUTPUT_REFRESH_COMPLETE_FIELD_NAME)){
                    continue;
                }
                if (topLevelFields.contains(field.getName())){
                    topFields.add(field);
                } else {
                    subFields.add(field);
                }
            }
            topFields.add(
                Schema.createListField(
                    MARKET_DATA_OUTPUT_LIST_FIELD_NAME,
                    CompleteDataType.forTuple(new Schema(null, subFields))
                )
            );
            marketDataOutputSchema = new Schema(null, topFields);
        }

        try {

            // note: it's possible for one of the top level schema fields NOT to be present
            // in the output schema, e.g. when Symbol List message model is used

            final Schema subSchema = isOutputMarketDataAsList() ?
                marketDataOutputSchema.getField(MARKET_DATA_OUTPUT_LIST_FIELD_NAME).getElementType().getSchema() :
                marketDataOutputSchema;

            // Each handle is taken from the top-level schema when its name is in topLevelFields
            // and from subSchema otherwise, which is the MarketData element schema in list mode
            // and the whole schema elsewhere; a missing field makes getField throw, which the
            // catch below turns into a TypecheckException.
            marketDataMessageTypeField = topLevelFields.contains(MARKET_DATA_OUTPUT_MESSAGE_TYPE_FIELD_NAME) ?
                    marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_MESSAGE_TYPE_FIELD_NAME ) :
                    subSchema.getField( MARKET_DATA_OUTPUT_MESSAGE_TYPE_FIELD_NAME );
            marketDataServiceField = topLevelFields.contains(MARKET_DATA_OUTPUT_SERVICE_FIELD_NAME) ?
                    marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_SERVICE_FIELD_NAME ) :
                    subSchema.getField( MARKET_DATA_OUTPUT_SERVICE_FIELD_NAME );
            marketDataItemField = topLevelFields.contains(MARKET_DATA_OUTPUT_ITEM_FIELD_NAME) ?
                    marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_ITEM_FIELD_NAME ) :
                    subSchema.getField( MARKET_DATA_OUTPUT_ITEM_FIELD_NAME );

            if( this.isHierarchicalMessageModel() ) {
                // RefreshComplete was dropped in list mode, so its handle is null there.
                marketDataRefreshCompleteField = isOutputMarketDataAsList() ? null :
                    marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_REFRESH_COMPLETE_FIELD_NAME );
                // Neither Action nor Key is in topLevelFields, so in list mode both handles point
                // into the MarketData element tuple.
                marketDataActionField = topLevelFields.contains(MARKET_DATA_OUTPUT_ACTION_FIELD_NAME) ?
                    marketDataOutputSchema.getField(MARKET_DATA_OUTPUT_ACTION_FIELD_NAME) :
                    subSchema.getField(MARKET_DATA_OUTPUT_ACTION_FIELD_NAME);
                marketDataKeyField = topLevelFields.contains(MARKET_DATA_OUTPUT_KEY_FIELD_NAME) ?
                    marketDataOutputSchema.getField(MARKET_DATA_OUTPUT_KEY_FIELD_NAME) :
                    subSchema.getField(MARKET_DATA_OUTPUT_KEY_FIELD_NAME);
            }

            marketDataStreamStateField = topLevelFields.contains(MARKET_DATA_OUTPUT_STREAM_STATE_FIELD_NAME) ?
                marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_STREAM_STATE_FIELD_NAME ) :
                subSchema.getField( MARKET_DATA_OUTPUT_STREAM_STATE_FIELD_NAME );
            marketDataDataStateField = topLevelFields.contains(MARKET_DATA_OUTPUT_DATA_STATE_FIELD_NAME) ?
                marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_DATA_STATE_FIELD_NAME ) :
                subSchema.getField( MARKET_DATA_OUTPUT_DATA_STATE_FIELD_NAME );
            marketDataStatusCodeField = topLevelFields.contains(MARKET_DATA_OUTPUT_STATUS_CODE_FIELD_NAME) ?
                marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_STATUS_CODE_FIELD_NAME ) :
                subSchema.getField( MARKET_DATA_OUTPUT_STATUS_CODE_FIELD_NAME );
            marketDataStatusTextField = topLevelFields.contains(MARKET_DATA_OUTPUT_STATUS_TEXT_FIELD_NAME) ?
                marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_STATUS_TEXT_FIELD_NAME ) :
                subSchema.getField( MARKET_DATA_OUTPUT_STATUS_TEXT_FIELD_NAME );

            // The same condition as in createMarketDataOutputSchema, so this handle is looked up
            // exactly when the field was required.
            if ( this.doesMessageModelSupportFieldListNumber() && isIncludeFieldListNumber() ) {
                marketDataFieldListNumberField = topLevelFields.contains(MARKET_DATA_OUTPUT_FIELD_LIST_NUMBER_FIELD_NAME) ?
                    marketDataOutputSchema.getField( MARKET_DATA_OUTPUT_FIELD_LIST_NUMBER_FIELD_NAME) :
                    subSchema.getField( MARKET_DATA_OUTPUT_FIELD_LIST_NUMBER_FIELD_NAME );
            }

            if ( isIncludeOmmSeqNum() ) {
                marketDataOmmSeqNumField = topLevelFields.contains(MARKET_DATA_OUTPUT_OMM_SEQ_NUM_FIELD_NAME) ?
                    marketDataOutputSchema.getField(MARKET_DATA_OUTPUT_OMM_SEQ_NUM_FIELD_NAME) :
                    subSchema.getField(MARKET_DATA_OUTPUT_OMM_SEQ_NUM_FIELD_NAME);
            }

            if ( isIncludeResponseType() ) {
                marketDataResponseTypeField = topLevelFields.contains(MARKET_DATA_OUTPUT_RESPONSE_TYPE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(MARKET_DATA_OUTPUT_RESPONSE_TYPE_FIELD_NAME) :
                    subSchema.getField(MARKET_DATA_OUTPUT_RESPONSE_TYPE_FIELD_NAME);
            }


            // thin tuples fields schema fields (if sending thin tuples)
            if ( this.isSendThinTuples() && this.isValidMessageModelForThinTuples() ) {
                // No thin tuple name is in topLevelFields, so each resolves against subSchema;
                // list mode needs a hierarchical model while thin tuples need Market Price or
                // Service Provider Status, so subSchema is the whole schema here.
                thinTupleFIDField = topLevelFields.contains(THIN_TUPLE_OUTPUT_FID_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_FID_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_FID_FIELD_NAME);
                thinTupleFIDNameField = topLevelFields.contains(THIN_TUPLE_OUTPUT_FID_NAME_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_FID_NAME_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_FID_NAME_FIELD_NAME);
                thinTupleValueTypeField = topLevelFields.contains(THIN_TUPLE_OUTPUT_VALUE_TYPE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_VALUE_TYPE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_VALUE_TYPE_FIELD_NAME);
                thinTupleIntValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_INT_VALUE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_INT_VALUE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_INT_VALUE_FIELD_NAME);
                thinTupleLongValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_LONG_VALUE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_LONG_VALUE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_LONG_VALUE_FIELD_NAME);
                thinTupleDoubleValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_DOUBLE_VALUE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_DOUBLE_VALUE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_DOUBLE_VALUE_FIELD_NAME);
                thinTupleStringValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_STRING_VALUE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_STRING_VALUE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_STRING_VALUE_FIELD_NAME);
                thinTupleTimestampValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_TIMESTAMP_VALUE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_TIMESTAMP_VALUE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_TIMESTAMP_VALUE_FIELD_NAME);
                thinTupleBlobValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_BLOB_VALUE_FIELD_NAME) ?
                    marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_BLOB_VALUE_FIELD_NAME) :
                    subSchema.getField(THIN_TUPLE_OUTPUT_BLOB_VALUE_FIELD_NAME);
                if (isSPSMessageModel()) {
                    // only present when MesageModel is SPS
                    thinTupleTupleValueField = topLevelFields.contains(THIN_TUPLE_OUTPUT_TUPLE_VALUE_FIELD_NAME) ?
                        marketDataOutputSchema.getField(THIN_TUPLE_OUTPUT_TUPLE_VALUE_FIELD_NAME) :
                        subSchema.getField(THIN_TUPLE_OUTPUT_TUPLE_VALUE_FIELD_NAME);
                }

                // Built from the resolved handles; the LinkedHashSet keeps this order for the thin
                // tuple code.
                thinTupleFields = new LinkedHashSet<Field>(Arrays.asList(new Schema.Field[] {
                    thinTupleFIDField,
                    thinTupleFIDNameField,
                    thinTupleValueTypeField,
                    thinTupleIntValueField,
                    thinTupleLongValueField,
                    thinTupleDoubleValueField,
                    thinTupleStringValueField,
                    thinTupleTimestampValueField,
                    thinTupleBlobValueField
                }));

                thinTupleValueFields = new LinkedHashSet<Field>(Arrays.asList(new Schema.Field[] {
                    thinTupleIntValueField,
                    thinTupleLongValueField,
                    thinTupleDoubleValueField,
                    thinTupleStringValueField,
                    thinTupleTimestampValueField,
                    thinTupleBlobValueField
                }));

                // The TupleValue field exists only for the Service Provider Status model, so it is
                // appended only then.
                if (isSPSMessageModel()) {
                    thinTupleFields.add(thinTupleTupleValueField);
                    thinTupleValueFields.add(thinTupleTupleValueField);
                }

                // Collects the names of the thin tuple fields in the same order as
                // thinTupleFields.
                for ( Field field : thinTupleFields ) {
                    thinTupleFieldNames.add( field.getName() );
                }
            }

            // The PassThru handle is needed only when subscribe requests carry a pass-through
            // value.
            if (isIncludeSubscribePassThruField()) {
                // this field should never be in a hierarchal list
                marketDataPassThruField = topLevelFields.contains(
                    MARKET_DATA_PASS_THRU_FIELD_NAME) ?
                        marketDataOutputSchema.getField(MARKET_DATA_PASS_THRU_FIELD_NAME) :
                        subSchema.getField(MARKET_DATA_PASS_THRU_FIELD_NAME);
            }

        } catch (Exception e) {
            // Any lookup failure ends typecheck; the full schema is logged at info level only when
            // a logger exists, and init is what creates it.
            if( debugging ) {
                e.printStackTrace();
            }
            if ( logger != null ) {
                logger.info( "marketDataOutputSchema: " + (marketDataOutputSchema == null ? "NULL" : marketDataOutputSchema.toString()), e);
            }
            throw new TypecheckException( this.getLocation(), e );
        }

        // Validate fieldMapping keys, ensure they exist in the output schema
        final List<String> invalidFieldMappings = new LinkedList<String>();
        // Rebuild the reverse map
        reutersToSBFieldMap.clear();
        // Every bad key is collected before failing, so one error lists them all;
        // hasMarketDataOutputField also looks inside MarketData in list mode.
        for( String sbFieldName : fieldMap.keySet() ){
            if( !hasMarketDataOutputField( sbFieldName ) ){
                invalidFieldMappings.add( sbFieldName );
            }
            final String reutersFieldName = fieldMap.get( sbFieldName );
            // Several output fields may map to one dictionary name; the LinkedHashSet keeps them
            // in fieldMap order and ignores repeats.
            Set<String> sbFieldNames = reutersToSBFieldMap.get( reutersFieldName );
            if( sbFieldNames == null ){
                sbFieldNames = new LinkedHashSet<String>();
                reutersToSBFieldMap.put( reutersFieldName, sbFieldNames );
            }
            sbFieldNames.add( sbFieldName );
        }
        if( invalidFieldMappings.size() > 0 ){
            throw new PropertyTypecheckException(
                    this,
                    "FieldMap",
                    String.format( "The following field(s) are not present in the output schema: %s", Util.join( ", ", invalidFieldMappings ) ) );
        }

        try {
            // The schema returned by setOutputSchema is kept, so later code builds tuples from
            // that instance.
            marketDataOutputSchema = setOutputSchema(MARKET_DATA_OUTPUT_PORT, marketDataOutputSchema);
            eventOutputSchema = createEventOutputSchema();
            eventOutputSchema = setOutputSchema(EVENT_OUTPUT_PORT, eventOutputSchema);

            infoQueryOutputSchema = createInfoQueryOutputSchema();
            // Done and Info1 to Info5 exist only in flat mode, and Info only in list mode; the
            // unused handles are null.
            infoQueryOutputDoneField = this.isOutputInfoQueryAsList() ? null :
                infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_DONE_FIELD_NAME);
            infoQueryOutputCommandField = infoQueryOutputSchema.getField( INFO_QUERY_OUTPUT_COMMAND_FIELD_NAME);
            infoQueryOutputTagField = infoQueryOutputSchema.getField( INFO_QUERY_OUTPUT_TAG_FIELD_NAME);

            // build and set output tuple types based on which value is set for outputInfoQueryAsList
            infoQueryOutputInfofield = this.isOutputInfoQueryAsList() ?
                    infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_INFO_FIELD_NAME) : null;
            infoQueryOutputInfo1Field = this.isOutputInfoQueryAsList() ? null :
                    infoQueryOutputSchema.getField("Info1");
            infoQueryOutputInfo2Field = this.isOutputInfoQueryAsList() ? null :
                    infoQueryOutputSchema.getField("Info2");
            infoQueryOutputInfo3Field = this.isOutputInfoQueryAsList() ? null :
                    infoQueryOutputSchema.getField("Info3");
            infoQueryOutputInfo4Field = this.isOutputInfoQueryAsList() ? null :
                    infoQueryOutputSchema.getField("Info4");
            infoQueryOutputInfo5Field = this.isOutputInfoQueryAsList() ? null :
                    infoQueryOutputSchema.getField("Info5");

            // The info query schema is set last, after its handles have been resolved.
            infoQueryOutputSchema = setOutputSchema(INFO_QUERY_OUTPUT_PORT, infoQueryOutputSchema);

        } catch ( Exception e ) {
            throw new TypecheckException( this.getLocation(), e );
        }
        return;
    }

    /**
     * Returns a new schema with STRING Action and Key prepended when absent, followed by every
     * field of the given schema; an existing Action or Key keeps its own place and type. Example:
     * (SRC_HB_TM) becomes (Action, Key, SRC_HB_TM) and (Key, X) becomes (Action, Key, X).
     */
    private Schema createSchemaWithSPSDataMetadataFields(Schema schema){
        List<Schema.Field> subTupleFields = new ArrayList<Schema.Field>();
        // add Action and Key field if needed
        if (!schema.hasField(MARKET_DATA_OUTPUT_ACTION_FIELD_NAME))
            subTupleFields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_ACTION_FIELD_NAME));
        if (!schema.hasField(MARKET_DATA_OUTPUT_KEY_FIELD_NAME))
            subTupleFields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_KEY_FIELD_NAME));
        // add original fields
        subTupleFields.addAll(Arrays.asList(schema.getFields()));
        return new Schema(null, subTupleFields);
    }

    /** true if the field is in the market data output schema or, in list mode, in its MarketData element schema */
    private boolean hasMarketDataOutputField(String name) {
        if (marketDataOutputSchema.hasField(name)) {
            return true;
        }
        // Any lookup failure, such as the MarketData field not existing, counts as the name being
        // absent.
        try {
            return isOutputMarketDataAsList() &&
                marketDataOutputSchema.getField(MARKET_DATA_OUTPUT_LIST_FIELD_NAME).getElementType().getSchema().hasField(name);
        } catch (Exception e) {
            return false;
        }
    }

    /** verifies that the datatypes in the specified schema are valid for this operator instance */
    private void checkSchemaFieldTypes(Schema schema) throws TypecheckException {
        // iterate through and check the top level schema fields
        for ( Field field : schema.fields() ) {
            // special logic to allow PassThrough field to have Null type
            if (field.getName().equals( MARKET_DATA_PASS_THRU_FIELD_NAME)){
                // PassThru takes its type from the subscribe input schema, so it is left out of
                // this check.
                continue;
            }
            // Only top-level field types are checked here; element schemas inside lists are
            // checked against the dictionary later by validateFields.
            DataType type = field.getDataType();
            if ( !this.isSupportedDatatype(type) ) {
                // The port is shown one-based in the message, so port 0 is reported as 1.
                throw new TypecheckException(
                        this.getLocation(),
                        String.format( "Market data output port (%d) field '%s' uses an unsupported data type for this adapter and message model '%s': '%s'",
                                       MARKET_DATA_OUTPUT_PORT + 1, field.getName(), this.getReutersMessageModel(), type.getName() ) );
            }
        }
    }

    /**
     * Builds a PassThru field typed as an empty tuple, used for the debugging schema and as the
     * default when the connected input schema has none.
     */
    private Schema.Field createSubscribePassThruField(){
        return new Schema.Field( isIncludeSubscribePassThruField() ? SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME : SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME,
                                 CompleteDataType.forTuple( new Schema( null, new Schema.Field[] {} ) ) );
    }

    /**
     * Order matters here: the logger is created first since everything else logs; initial
     * subscriptions are queued before the run loop exists; preferences are imported before the
     * clients are built; data fields come from the output schema typecheck set; and the runnable
     * is registered last.
     */
    @Override
    public void init() throws StreamBaseException {
        try {
            // VCE compatibility
            logger = AdapterUtil.getLogger(this, getLogLevel());
            if(logger.isDebugEnabled()){
                logger.debug("Initializing");
            }
            super.init();

            // read subscriptions from initial subscription file
            readInitialSubscriptions();

            if(logger.isDebugEnabled()){
                logger.debug("current directory: '" + System.getProperty("user.dir") + "'");
            }

            // import from the RFA configuration file
            String              filename;
            filename = this.getRFAConfigurationFile();
            if ( filename != null && filename.length() > 0 ) {
                // Get the InputStream for that name
                ResourceOrFile file = ResourceOrFile.open(filename, this);
                InputStream input = file.getInputStream();
                if(logger.isDebugEnabled()){
                    logger.debug("Importing preferences from " + file.getOpenType() + " '" + file.getFilename() + "'");
                }
                try {
                    // Loads the XML preference data from the stream into the JVM preference store;
                    // an import error is rethrown with the file name, and the stream is closed in
                    // either case.
                    Preferences.importPreferences(input);
                } catch (Exception e) {
                    throw new Exception("Error importing preferences from " + file.getFilename() + ": " + e.getMessage());
                } finally {
                    input.close();
                }
            }

            // RFAClient is created from the model name, while ItemManagerClient is chosen by the
            // numeric model value.
            rfaClient = com.melnodor.sb.adapter.reutersrmdssub.RFAClient.create(this, logger, reutersMessageModel);
            loginClient = new com.melnodor.sb.adapter.reutersrmdssub.LoginClient(this, logger);
            directoryClient = new com.melnodor.sb.adapter.reutersrmdssub.DirectoryClient(this, logger);
            dictionaryClient = new com.melnodor.sb.adapter.reutersrmdssub.DictionaryClient(this, logger);
            itemManagerClient = com.melnodor.sb.adapter.reutersrmdssub.ItemManagerClient.create(getReutersMessageModelValue(), this, logger);

            // The metadata-only schema for the current options gives the set of metadata names;
            // anything else in the output schema counts as data, and null entries are skipped.
            Schema.Field[] metadataFields = createMarketDataOutputSchema(true).getFields();
            HashSet<String> metadataFieldNames = new HashSet<String>();
            for(Schema.Field metadataField : metadataFields){
                if (metadataField != null)
                    metadataFieldNames.add(metadataField.getName());
            }

            Vector<Schema.Field> dataFields = new Vector<Field>();
            // Example in list mode: top fields MessageType and MarketData(Action, Key, ORDER_PRC)
            // leave only ORDER_PRC, because Action and Key are metadata names for hierarchical
            // models.
            for (Field field : marketDataOutputSchema.getFields()){
                if (field.getName().equals(MARKET_DATA_OUTPUT_LIST_FIELD_NAME)){
                    for (Field subField: field.getElementType().getSchema().getFields()){
                        if (!metadataFieldNames.contains(subField.getName()))
                            dataFields.add(subField);
                    }
                } else if (!metadataFieldNames.contains(field.getName())){
                    dataFields.add(field);
                }
            }
            marketDataNonMetadataFields = dataFields.toArray(new Schema.Field[] {});


            // register our entry point (this) as a Runnable object
            java.util.logging.Logger.getLogger("com.reuters.rfa.connection").setLevel(Level.WARNING);

          // Registered after every client exists, because run() uses loginClient and rfaClient on
          // its first pass.
          registerRunnable(null, this, /* autostart */true, /*useReschedule*/ true);

            if(logger.isDebugEnabled()){
                logger.debug( "Done initializing" );
            }
        } catch(Throwable t) {
            if(debugging) {
                t.printStackTrace();
            }
            // Any Throwable, including errors, is rethrown as a StreamBaseException that carries
            // only its message.
            throw new StreamBaseException( "Error initializing " + ADAPTER_NAME + ": " + t.getMessage() );
        }
    }

    /**
     * Joins the parts with '+', adding position only when application is non-empty. Examples: (u,
     * app, pos) gives "u+app+pos", (u, "", pos) gives "u", (u, app, "") gives "u+app". The bytes
     * use the platform default charset, and a null argument throws NullPointerException.
     */
    public com.reuters.rfa.common.TokenizedPrincipalIdentity createTokenizedPrincipalIdentify(
            String              user,
            String              application,
            String              position) {
        com.reuters.rfa.common.TokenizedPrincipalIdentity tokenizedPI = new com.reuters.rfa.common.TokenizedPrincipalIdentity();

        String tokenString;
        tokenString = new String(user);
        if (!application.equals("")) {
            tokenString += ("+" + application);
            if (!position.equals("")) {
                tokenString += ("+" + position);
            }
        }
        tokenizedPI.setBuffer(tokenString.getBytes());
        return tokenizedPI;
    }

    /**
     * Last value returned by the event queue dispatch; size() reports negative values as zero.
     */
    private int size = 0;
    /**
     * Queue size at which the next warning is logged; run() raises it past each size that triggers
     * a warning.
     */
    private int nextSizeWarningThreshold = 1024;
    @SuppressWarnings("unused")
    public int size(){
        return size < 0 ? 0 : size;
    }

    /*
     * main run() method- blocks until shouldRun() returns false
     */
    private boolean firstPass = true;

    /**
     * Order of this array sets the order in which valid commands are listed in error messages.
     */
    private static String[] validInfoQueryCommands = new String[] { INFO_QUERY_LIST_SUBSCRIPTIONS, INFO_QUERY_DUMP_DICTIONARY };
    // lower case command names
    private static final Set<String> validInfoQueryCommandSet = new HashSet<String>();
    static {
        // Lower-case copies let processInfoQuery match commands regardless of case.
        for ( String command : validInfoQueryCommands ) {
            validInfoQueryCommandSet.add( command.toLowerCase() );
        }
    }

    /**
     * Loops while shouldRun is true, or in debugging mode until stopDebugging is set; the first
     * pass sends the login request and every pass dispatches queued RFA events with a one-second
     * timeout, and onLogin later continues startup from that response.
     */
    public void run() {
        if(logger.isDebugEnabled()){
            logger.debug("Entering run method");
        }
        try {
            // once the adapter has been registered as a StreamBase Runnable object, the run()
            // method is called until shouldRun() returns false
            if(logger.isDebugEnabled()){
                logger.debug("running");
            }
            while ( (debugging || shouldRun()) && !stopDebugging ) {
                if(firstPass){
                    // Cleared before the request, so the login request is sent once per run of
                    // this loop.
                    firstPass = false;
                    loginClient.sendRequest();
                }

                try {
                    size = rfaClient.getEventQueue().dispatch(ONE_SECOND_IN_MS);
                    if(size >= nextSizeWarningThreshold){
                        // Sets the next threshold to the power of two above the current size.
                        // Example: size 1500 gives log2 of about 10.55, truncated to 10, plus one,
                        // so 2048; size 3000 gives 11 plus one, so 4096. The warning is therefore
                        // logged once per doubling rather than on every pass.
                        nextSizeWarningThreshold = (int)java.lang.Math.pow(2, (int)(java.lang.Math.log(size)/java.lang.Math.log(2)) + 1);
                        logger.warn(String.format("Event queue size is now %d (next size warning threshold is %d)", size, nextSizeWarningThreshold));
                    }
                } catch(com.reuters.rfa.common.DispatchException e) {
                    if(logger.isDebugEnabled()){
                        logger.debug("leaving run method");
                    }
                    break;
                }
            }
        } catch(Exception e) {
            logger.error("run() error", e);
        }
        if(logger.isDebugEnabled()){
            logger.debug("Leaving run method");
        }
    }

    /*
     * Handler for RFA callbacks and events
     */
    public void onLogin(boolean success) {
        // A failed login only logs a warning, so the adapter stays not ready and keeps queueing
        // subscription requests.
        if(!success) {
            logger.warn("Login failed");
            return;
        }
        loadDictionary();
    }

    /**
     * Reads local files whenever both names are set, even when downloading; then either a
     * directory request starts the download path through processDirectoryInfo, or
     * onDictionaryLoaded(false, null) completes startup at once. Errors are only logged, in which
     * case readiness is never reached and requests keep being queued.
     */
    private void loadDictionary() {
        try {
            // Load local dictionaries if they are set
            if(!Util.isEmpty(fieldDictionaryFilename) && !Util.isEmpty(enumDictionaryFilename)){
                DictionaryClient.readLocalDictionary(this, logger, fieldDictionaryFilename, enumDictionaryFilename);
            }
            if(downloadDictionary){
                logger.info("Sending directory request in preparation for downloading data dictionaries");
                directoryClient.sendRequest();
            } else {
                onDictionaryLoaded(false, null);
            }
        } catch(Exception e) {
            logger.error("Error loading data dictionaries", e);
            if(debugging){
                e.printStackTrace();
            }
        }
    }

    /**
     * Warns for each configured service the directory lacks, then requests dictionaries from every
     * directory service that is configured, or from all when none is configured. Example:
     * configured {A, C} and directory {A, B}: warns about C, skips B with an info log, downloads
     * from A.
     */
    public void processDirectoryInfo(){
        Map<String, Set<String>> services = directoryClient.getServices();
        if( downloadServiceSet.size() > 0 ) {
            for( String service : downloadServiceSet ) {
                if( !services.containsKey( service ) ) {
                    logger.warn( String.format( "Service '%s' is not available for downloading data dictionaries", service ) );
                }
            }
        }
        for(String serviceName : services.keySet()){
            if( downloadServiceSet.size() > 0 && !downloadServiceSet.contains( serviceName ) ) {
                logger.info( String.format( "Not downloading data dictonary from service '%s' because it is not in the download services property", serviceName ) );
            } else {
                downloadAvailableServiceSet.add( serviceName );
                DictionaryClient.downloadDictionaries(this, logger, serviceName, services.get(serviceName));
            }
        }
        // With no service selected, no download starts and onDictionaryLoaded is never reached
        // along this path.
        if( downloadAvailableServiceSet.size() == 0 ) {
            logger.error( "No services are available from which to download data dictionaries" );
        }
    }

    /**
     * Marks the dictionaries as downloaded without a service name, so the event texts read 'null'
     * as the service.
     */
    public void onDictionaryLoaded(){
        onDictionaryLoaded(true, null);
    }

    /**
     * Called after each load; a downloaded load emits one Field and one Enumeration event.
     * Validation and release of queued subscriptions happen only when DictionaryClient reports
     * dictionaries loaded for every service in downloadAvailableServiceSet.
     */
    public void onDictionaryLoaded(boolean isDownloaded, String downloadServiceName){
        if(isDownloaded){
            String info;
            for(String dictionaryType : new String[] {"Field", "Enumeration"}){
                info = String.format("%s dictionary downloaded successfully from service '%s'", dictionaryType, downloadServiceName);
                sendDictionaryEventTuple(null, EVENT_ACTION_DOWNLOADED, info);
            }
        }


        // once all dictionaries are loaded, validate the schema and process queued subscriptions
        if(DictionaryClient.areDictionariesForAllServicesLoaded(downloadAvailableServiceSet)){
            if(downloadAvailableServiceSet.size() > 0) {
                logger.info(String.format("Dictionaries have been downloaded from all available service(s): [%s]", Util.join(", ", downloadAvailableServiceSet)));
            }

            // The service names plus the local dictionary key, in insertion order; a repeated key
            // is checked once.
            Set<String> keys = new LinkedHashSet<String>(downloadAvailableServiceSet);

            // now check metadata
            String localKey = getLocalDictionaryKey();
            if(localKey != null){
                keys.add(localKey);
            }
            for(String key : keys){
                FieldDictionary dictionary = DictionaryClient.getDictionary(key, null, true);
                if(dictionary != null){
                    validateMarketDataSchema(key, dictionary);
                }
            }

            // Once adapterReady is true, later requests bypass the pending list and go straight to
            // rfaClient.
            synchronized ( adapterReadyLock ) {
                adapterReady = true;
                processPendingSubscriptions();
            }
        }
    }

    /**
     * Only logs warnings and never fails the adapter; marketDataFIDs is replaced on each call.
     */
    private void validateMarketDataSchema(String serviceName, FieldDictionary dictionary) {
        marketDataFIDs = new LinkedList<Short>();

        String dictionaryIdentifier = getDictionaryIdentifierString(serviceName);

        validateFields(marketDataNonMetadataFields, dictionaryIdentifier, dictionary);
        // The thin tuple value schema is checked too when the Service Provider Status model sends
        // thin tuples.
        if (isSPSMessageModel() && sendThinTuples && thinTupleValueSchema != null) {
            validateFields(thinTupleValueSchema.getFields(), dictionaryIdentifier, dictionary);
        }

    }

    /** recursively iterate schema fields in order to check the data type compatibility */
    private void validateFields(Field [] fields, String dictionaryIdentifier, FieldDictionary dictionary) {

        // The dictionary name is the fieldMap value when the field is mapped, else the field's own
        // name. Missing names, unlisted OMM codes and type mismatches each log a warning and add
        // no FID. Example: Bid mapped to BID, dictionary code 8 (REAL64), schema DOUBLE: accepted
        // and BID's FID added; an INT field would be reported incompatible.
        for ( Schema.Field sbField : fields ) {
            String fieldName = sbField.getName();
            if ( fieldMap.containsKey(fieldName) ) {
                fieldName = fieldMap.get( fieldName );
            }
            // Looked up by name, so a renamed schema field must be mapped through fieldMap to be
            // found.
            FidDef fiddef = dictionary.getFidDef( fieldName );
            if ( fiddef == null ) {
                logger.warn( "market data output schema field '" + fieldName + "' is not present in " + dictionaryIdentifier);
            } else {
                short ommType = fiddef.getOMMType();
                com.melnodor.sb.DataType sbType = sbField.getDataType();
                // can we map the OMM type to StreamBase type?
                if(debugging) {
                    logger.debug("Field: " + fieldName + ", OMM type: " + com.reuters.rfa.omm.OMMTypes.toString(ommType) + ", SB type: " + sbType.toString());
                }
                DataType [] validSBTypes = validDatatypeConversionsTable.get(ommType);
                if ( validSBTypes != null ) {
                    // check that StreamBase field type is compatible with OMM field type (in table's list)
                    boolean isValid = false;
                    for ( DataType validSBType : validSBTypes ) {
                        if ( sbType == validSBType ) {
                            isValid = true;
                            break;
                        }
                    }
                    if ( isValid ) {
                        // A LIST field has its element tuple checked recursively before its own
                        // FID is added; a list of non-tuples is warned about and its FID is not
                        // added.
                        if ( sbField.getDataType() == DataType.LIST ) {
                            com.melnodor.sb.CompleteDataType type = sbField.getElementType();
                            if ( type.getDataType() == DataType.TUPLE ) {
                                // iterate subtuple fields
                                this.validateFields( type.getSchema().getFields(), dictionaryIdentifier, dictionary );
                            } else {
                                logger.warn("Unexpected datatype " + type + " in List field: " + fieldName);
                                continue;
                            }
                        }
                        marketDataFIDs.add(fiddef.getFieldId());
                    } else {
                        logger.warn( "Incompatible OMM and StreamBase data types for '" + fieldName + "' field, "
                                     + "OMM type: '" + com.reuters.rfa.omm.OMMTypes.toString(ommType) + "', "
                                     + "SB type: '" + sbType.toString() + "'"
                                     + " in " + dictionaryIdentifier);
                    }
                } else {
                    logger.warn( "Unsupported OMM type for '" + fieldName + "' field: '" + com.reuters.rfa.omm.OMMTypes.toString(ommType) + "'"
                            + " in " + dictionaryIdentifier);
                }
            }
        }
    }

    public String getDictionaryIdentifierString(String serviceName) {
        return DictionaryClient.getDictionaryIdentifierString(serviceName);
    }

    /**
     * Each line, after comment stripping and trimming, holds comma-separated key=value pairs with
     * case-insensitive keys service, item, subject, subscribe and snapshot, where subscribe and
     * snapshot default to "false". A bad line is logged with its line number and skipped while the
     * others still load.
     */
    private void readInitialSubscriptions() throws Exception{
        String              filename;

        // get initialSubscription file property
        filename = this.getInitialSubscriptionFilename();
        if ( filename != null && filename.length() > 0 ) {
            // Get the InputStream for that name
            ResourceOrFile file = ResourceOrFile.open(filename, this);
            InputStream input = file.getInputStream();
            BufferedReader reader = new BufferedReader( new InputStreamReader( input ) );

            if(logger.isDebugEnabled()){
                logger.debug("Reading initial subscriptions in " + file.getOpenType() + " '" + file.getFilename() + "'");
            }
            // load initialSubscription file
            int lineNumber = 0;
            String line;
            // Example: "service=IDN, item=EUR##, subscribe=true # note" yields service IDN, item
            // EUR# and subscribe true, with the text after the lone '#' ignored.
            while ( (line = reader.readLine()) != null ) {
                // remove leading and trailing white space
                line = line.trim();

                // count the line now, so it is not skipped for embedded comments or blank lines
                lineNumber++;

                // strip comments: '##' means one literal pound sign (e.g. for items such as EUR#),
                // any other '#' starts a comment that runs to the end of the line
                StringBuilder sb = new StringBuilder();
                char [] chars = line.toCharArray();
                int i = 0;
                char c;
                while ( i < chars.length ) {
                    c = chars[i];
                    if ( c == '#'  ) {
                        // literal '#'
                        try {
                            // At the last character chars[i + 1] throws
                            // ArrayIndexOutOfBoundsException, which is caught so a trailing single
                            // '#' is treated as the start of a comment.
                            if ( chars[i + 1] == '#' ) {
                                ++i; 		// skip first '#'
                                sb.append( '#' );
                                ++i; 		// skip second '#'
                                continue;
                            }
                        } catch ( ArrayIndexOutOfBoundsException e ) {
                            // nothing to do
                        }
                        // comment, so terminate loop
                        break;
                    }
                    sb.append( c );
                    ++i;
                }
                // Trimmed again because stripping a comment can leave trailing spaces, and a line
                // holding only a comment becomes empty and is skipped.
                line = sb.toString().trim();

                // check for present and absent subscriptions
                if ( line.length() == 0 ) {
                    continue;
                }

                Subscription sub;
                try {
                    String service = null;
                    String item = null;
                    String subject = null;
                    String subscribe = "false";
                    String snapshot = "false";

                    // A value cannot contain a comma, since the line is split on every comma, but
                    // it may contain '=' because only the first '=' separates key from value; a
                    // repeated key keeps its last value.
                    String [] subscribeElements = line.split( "," );
                    if ( subscribeElements.length == 0 ) {
                        throw new Exception( "no key=value pairs present" );
                    }
                    {
                        int position = -1;
                        for ( String keyValuePair : subscribeElements ) {
                            ++position;
                            int equalsIndex = keyValuePair.indexOf( '=' );
                            if ( equalsIndex == -1 ) {
                                throw new Exception( "invalid key=value pair in position " + position + ": '" + keyValuePair + "'" );
                            }
                            // The key is lower-cased for matching, while the error message shows
                            // its original spelling.
                            String key = keyValuePair.substring( 0, equalsIndex ).toLowerCase().trim(); // keys are case insensitive
                            String value = keyValuePair.substring( equalsIndex + 1 ).trim();
                            if ( key.equals( "service" )) {
                                service = value;
                            } else if ( key.equals( "item" ) ) {
                                item = value;
                            } else if ( key.equals( "subject" ) ) {
                                subject = value;
                            } else if ( key.equals( "subscribe" ) ) {
                                subscribe = value;
                            } else if ( key.equals( "snapshot" ) ) {
                                snapshot = value;
                            } else {
                                throw new Exception( "Unrecognized key: '" + keyValuePair.substring( 0, equalsIndex ).trim() +  "'" );
                            }
                        }
                    }
                    // String forms of subscribe and snapshot are passed, and the Subscription
                    // decides how to read them.
                    sub = new Subscription(this, subject, service, item, subscribe, snapshot);
                    // A line asking for neither is rejected, because processPendingSubscriptions
                    // would send such an entry to unsubscribe.
                    if ( !sub.isSubscribe() && !sub.isSnapshot() ) {
                        throw new Exception( "initial subscriptions must set either Subscribe, Snapshot, or both to true" );
                    }
                    this.addPendingSubscription(sub);
                } catch (Exception e) {
                    logger.warn( "Line " + lineNumber + " of initial subscription file is invalid: " + e.getMessage());
                    continue;
                }
            }
            input.close();
        }
    }

    /**
     * Runs under adapterReadyLock from onDictionaryLoaded; an entry with subscribe or snapshot set
     * goes to rfaClient.subscribe and one with both false to unsubscribe, matching subscribe().
     */
    private void processPendingSubscriptions(){
        for(Subscription sub : pendingSubscriptions){
            if(sub.isSubscribe() || sub.isSnapshot()){
                rfaClient.subscribe(sub);
            } else {
                rfaClient.unsubscribe(sub);
            }
        }
    }

    /**
     * Strings from port 0 are trimmed and blank ones become null, and null booleans read as false;
     * port 1 goes to processInfoQuery and other ports are ignored. Exceptions are printed and
     * logged, not rethrown, so one bad tuple does not stop later ones.
     */
    @Override
    /*
     * Handler for StreamBase input events
     */
    public void processTuple( int inputPort, Tuple tuple ) {
        try {
            if ( inputPort == SUBSCRIBE_INPUT_PORT ) {
                String service = tuple.isNull(subscribeStreamServiceField) ? null : tuple.getString( subscribeStreamServiceField ).trim();
                if(service != null && service.length() == 0){
                    service = null;
                }
                String item = tuple.isNull(subscribeStreamItemField) ? null : tuple.getString( subscribeStreamItemField ).trim();
                if(item != null && item.length() == 0){
                    item = null;
                }
                
                // VCE compatibility- subscribeStreamSubjectField is optional so could be null
                String subject = ( subscribeStreamSubjectField == null || tuple.isNull(subscribeStreamSubjectField) ) ? null : tuple.getString( subscribeStreamSubjectField ).trim();
                if(subject != null && subject.length() == 0){
                    subject = null;
                }
                // Null Subscribe or Snapshot reads as false; both false means an unsubscribe
                // request.
                boolean subscribe = !tuple.isNull(subscribeStreamSubscribeField) && tuple.getBoolean( subscribeStreamSubscribeField );
                boolean snapshot = !tuple.isNull(subscribeStreamSnapshotField) && tuple.getBoolean( subscribeStreamSnapshotField );

                // The whole PassThru tuple is carried only when the pass-through property is on;
                // otherwise the Subscription gets null.
                Subscription sub = new Subscription(subject, service, item, subscribe, snapshot,
                        isIncludeSubscribePassThruField() ? tuple.getField(subscribePassThruField) : null);
                subscribe(sub, subscribe, snapshot, tuple);
            } else if ( inputPort == INFO_QUERY_INPUT_PORT ) {
                processInfoQuery( tuple );
            }
        } catch ( Exception e ) {
            // indicate the failure error in some visual fashion
            e.printStackTrace();
            logger.error("Error processing tuple", e);
        }
    }

    /**
     * Before the adapter is ready the request is queued and a Queued user-input event is sent;
     * afterwards it goes straight to rfaClient. Any exception produces a warning and, when a tuple
     * was given, a Rejected user-input event.
     */
    public void subscribe(Subscription sub, boolean subscribe, boolean snapshot, Tuple tuple) {
        try {
            String info;

            synchronized ( adapterReadyLock ) {
            if ( !adapterReady ) {
                info = String.format( "Subscription request for '%s' has been queued and will be processed when login and dictionary load are complete",
                                      sub.toString() );
                sendUserInputEventTuple(
                        "subscription tuple: " + tuple.toString(',', '"', true),
                        EVENT_ACTION_QUEUED,
                        info );
                addPendingSubscription(sub);
                logger.info(info);
                return;
            } else {
                // Both flags false means the request is an unsubscribe.
                if ( !subscribe && !snapshot ) {
                    rfaClient.unsubscribe(sub);
                } else {
                    rfaClient.subscribe(sub);
                }
            }
            }
        } catch (Exception e) {
            if(debugging) {
                e.printStackTrace();
            }
            String info = "Bad subscription request: " + e.getMessage();
            // can be null during testing
            if ( tuple != null ) {
                sendUserInputEventTuple(
                        "subscription tuple: " + tuple.toString(',', '"', true),
                        EVENT_ACTION_REJECTED,
                        info );
            }
            logger.warn( String.format( "Bad subscription request: %s", e.getMessage() ), e );
        }
    }

    /**
     * Rejects a null or empty command and any command outside validInfoQueryCommands with a
     * Rejected event naming the valid commands. ListSubscriptions gives one row per subscription
     * (subject or service, item, flags); DumpDictionary gives one row per FID. Flat mode sends
     * separate row tuples plus a Done tuple, while list mode sends one tuple holding every row.
     */
    private void processInfoQuery(Tuple tuple) {
        try {
            final String validCommandsStatement = String.format( "Valid commands are: (%s)", Util.join( ", ", validInfoQueryCommands ) );
            if ( tuple.isNull(infoQueryInputCommandField) || tuple.getString( infoQueryInputCommandField ) == null || tuple.getString( infoQueryInputCommandField ).length() <= 0 ) {
                String info = String.format( "Information query input field '%s' may not be null.  %s", INFO_QUERY_INPUT_COMMAND_FIELD_NAME, validCommandsStatement );
                sendUserInputEventTuple( null, EVENT_ACTION_REJECTED, info );
                logger.warn( info );
                return;
            }
            final String command = tuple.getString( infoQueryInputCommandField );
            final String param = tuple.isNull(infoQueryInputParamField) ? null : tuple.getString( infoQueryInputParamField );
            final String tag = tuple.isNull(INFO_QUERY_INPUT_TAG_FIELD_NAME) ? null : tuple.getString( INFO_QUERY_INPUT_TAG_FIELD_NAME );

            if ( !validInfoQueryCommandSet.contains(command.toLowerCase()) ) {
                String info = String.format( "Unrecognized information query command: '%s'.  %s", command, validCommandsStatement );
                sendUserInputEventTuple( command, EVENT_ACTION_REJECTED, info );
                logger.warn( info );
                return;
            }

            // List Subscriptions
            if ( command.equalsIgnoreCase(INFO_QUERY_LIST_SUBSCRIPTIONS) ) {
                if( isOutputInfoQueryAsList() ) {
                    List<List<String>> listData = new ArrayList<List<String>>();
                    for ( Subscription sub : rfaClient.getSubscriptions() ) {
                        List<String> subListData = new ArrayList<String>();
                        // In subject addressing mode the subject fills the first column; otherwise
                        // the service does.
                        String subjectOrService = sub.subjectAddressingMode ? sub.getSubject() : sub.getService();
                        subListData.add( subjectOrService );
                        subListData.add( sub.getItem() );
                        subListData.add( sub.getFlagsString() );
                        listData.add( subListData );
                    }
                    sendInfoQueryTupleAsList( INFO_QUERY_LIST_SUBSCRIPTIONS, param, tag, listData );
                } else {
                    for ( Subscription sub : rfaClient.getSubscriptions() ) {
                        String subjectOrService = sub.subjectAddressingMode ? sub.getSubject() : sub.getService();

                        sendInfoQueryTuple( false, // done
                                            INFO_QUERY_LIST_SUBSCRIPTIONS,
                                            param,
                                            tag,
                                            subjectOrService,
                                            sub.getItem(),
                                            sub.getFlagsString(),
                                            null,
                                            null);
                     }
                    // The closing tuple has Done true and all Info fields null, marking the end of
                    // the rows.
                    sendInfoQueryTuple( true, // done
                            INFO_QUERY_LIST_SUBSCRIPTIONS,
                            param,
                            tag,
                            null,
                            null,
                            null,
                            null,
                            null);
                }
            } else if ( command.equalsIgnoreCase(INFO_QUERY_DUMP_DICTIONARY) ) {
                // Param names the dictionary to dump; the rejection message below treats a null
                // Param or a local key as the local file system.
                FieldDictionary dictionary = DictionaryClient.getDictionary( param, this, true );
                if ( dictionary != null ) {
                    short fid;
                    FidDef fiddef;

                    if( isOutputInfoQueryAsList() ) {
                        List<List<String>> fidDefList = new ArrayList<List<String>>();
                        // Positive FIDs are listed first, from 0 up to the maximum, then negative
                        // FIDs from -1 down to the minimum, skipping ids without a definition.
                        // Example: FIDs 1, 3 and -2 are emitted in the order 1, 3, -2.
                        for ( fid = 0; fid <= dictionary.getMaxFieldId(); ++fid ) {
                            fiddef = dictionary.getFidDef( fid );
                            if ( fiddef != null ) {
                                fidDefList.add( createFidDefStringList( fid, fiddef ) );
                            }
                        }
                        for ( fid = -1; fid >= dictionary.getMinNegFieldId(); --fid ) {
                            fiddef = dictionary.getFidDef( fid );
                            if ( fiddef != null ) {
                                fidDefList.add( createFidDefStringList( fid, fiddef ) );
                            }
                        }
                        sendInfoQueryTupleAsList( INFO_QUERY_DUMP_DICTIONARY, param, tag, fidDefList );
                    } else {
                        for ( fid = 0; fid <= dictionary.getMaxFieldId(); ++fid ) {
                            fiddef = dictionary.getFidDef( fid );
                            if ( fiddef != null ) {
                                sendInfoQueryTuple(param, tag, fid, fiddef);
                            }
                        }
                        for ( fid = -1; fid >= dictionary.getMinNegFieldId(); --fid ) {
                            fiddef = dictionary.getFidDef( fid );
                            if ( fiddef != null ) {
                                sendInfoQueryTuple(param, tag, fid, fiddef);
                            }
                        }
                        sendInfoQueryTuple( true, // done
                                            INFO_QUERY_DUMP_DICTIONARY,
                                            param,
                                            tag,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
                    }
                } else {
                    // Sent as a Rejected user-input event when no dictionary is loaded for the
                    // requested source.
                    String info = "No dictionary has been loaded from " +
                        ( param == null || DictionaryClient.isLocalDictionary(param) ? "local file system" : "service '" + param  + "'");
                    sendUserInputEventTuple( command, EVENT_ACTION_REJECTED, info );
                    logger.warn( info );
                }
            }
       } catch (Exception e) {
           e.printStackTrace();
           logger.warn( "Exception processing information query tuple: '" + tuple.toString() + "', " + e);
       }
        return;
    }

    /**
     * One flat DumpDictionary row: Info1 holds the FID, Info2 the name, Info3 the long name, Info4
     * the OMM type name and Info5 the expanded length.
     */
    private void sendInfoQueryTuple( String param, String tag, short fid, FidDef fiddef ) {
        String name = fiddef.getName();
        String longName = fiddef.getLongName();
        String ommType = com.reuters.rfa.omm.OMMTypes.toString( fiddef.getOMMType() );
        int ommLength = fiddef.getExpandedLengthAsInt();

        sendInfoQueryTuple(false,
                INFO_QUERY_DUMP_DICTIONARY,
                param,
                tag,
                String.valueOf(fid),
                name,
                longName,
                ommType,
                String.valueOf(ommLength));
    }

    /**
     * Same five columns as the flat row, in the same order, for use in list mode.
     */
    private List<String> createFidDefStringList( short fid, FidDef fiddef ) {
        String name = fiddef.getName();
        String longName = fiddef.getLongName();
        String ommType = com.reuters.rfa.omm.OMMTypes.toString( fiddef.getOMMType() );
        int ommLength = fiddef.getExpandedLengthAsInt();
        return new ArrayList<String>( Arrays.asList( new String[] {
            String.valueOf(fid),
            name,
            longName,
            ommType,
            String.valueOf(ommLength) } ) );
    }

    /**
     * Fields are set through the typecheck handles, Param by name; Done and Info1 to Info5 exist
     * only in flat mode. Creation and send errors are logged separately and never reach the
     * caller.
     */
    private void sendInfoQueryTuple(
            boolean done,
            String command,
            String param,
            String tag,
            String info1,
            String info2,
            String info3,
            String info4,
            String info5) {

        Tuple t = infoQueryOutputSchema.createTuple();
        try {
            t.clear();
            t.setBoolean(infoQueryOutputDoneField, done);
            t.setString( infoQueryOutputCommandField, command);
            t.setString( INFO_QUERY_OUTPUT_PARAM_FIELD_NAME, param);
            t.setString( infoQueryOutputTagField, tag);

            t.setString(infoQueryOutputInfo1Field, info1);
            t.setString(infoQueryOutputInfo2Field, info2);
            t.setString(infoQueryOutputInfo3Field, info3);
            t.setString(infoQueryOutputInfo4Field, info4);
            t.setString(infoQueryOutputInfo5Field, info5);

            try {
                this.sendOutput(INFO_QUERY_OUTPUT_PORT, t);
            } catch (Exception e) {
                logger.warn("Error sending " + command + " tuple downstream: " + e);
            }
        } catch (Exception e) {
            logger.warn("Error creating " + command + " tuple, " + e);
        }
    }

    /**
     * List-mode counterpart: Command, Param and Tag plus the whole row list in the Info field,
     * sent as one tuple.
     */
    private void sendInfoQueryTupleAsList(String command, String param, String tag, List<List<String>> info) {

        Tuple t = infoQueryOutputSchema.createTuple();
        try {
            t.clear();
            t.setString( infoQueryOutputCommandField, command);
            t.setString( INFO_QUERY_OUTPUT_PARAM_FIELD_NAME, param);
            t.setString( infoQueryOutputTagField, tag);

            t.setList( infoQueryOutputInfofield, info);

            try {
                this.sendOutput(INFO_QUERY_OUTPUT_PORT, t);
            } catch (Exception e) {
                logger.warn("Error sending " + command + " tuple downstream: " + e);
            }
        } catch (Exception e) {
            logger.warn("Error creating " + command + " tuple, " + e);
        }
    }

    /**
     * Connection event whose Object is the connection name and whose state fields come from the
     * RFA Status.
     */
    public void sendConnectionEventTuple(String connectionName, String connectionType, com.reuters.rfa.common.Status status){
        sendEventTuple(
                EVENT_TYPE_CONNECTION,
                connectionName,
                connectionType,
                null,
                status,
                null,
                null);
    }

    /**
     * Service event carrying the state fields of an RFA Status.
     */
    public void sendServiceEventTuple(String serviceName, com.reuters.rfa.common.Status status){
        sendEventTuple(
                EVENT_TYPE_SERVICE,
                serviceName,
                null,
                null,
                status,
                null,
                null);
    }

    /**
     * Service event carrying only an Info text.
     */
    public void sendServiceEventTuple(String serviceName, String info) {
        sendEventTuple(
                EVENT_TYPE_SERVICE,
                serviceName,
                null,
                null,
                null,
                null,
                info);
    }

    /**
     * Login event carrying an action and the state fields of an OMM state.
     */
    public void sendLoginEventTuple(String action, com.reuters.rfa.omm.OMMState ommState) {
        sendEventTuple(
                EVENT_TYPE_LOGIN,
                null,
                null,
                action,
                null,
                ommState,
                null);
    }

    /**
     * Dictionary event; onDictionaryLoaded sends these with the Downloaded action.
     */
    public void sendDictionaryEventTuple( String object, String action, String info ) {
        sendEventTuple(
                EVENT_TYPE_DICTIONARY,
                object,
                null,
                action,
                null,
                null,
                info);
    }

    /**
     * Directory event carrying only OMM state fields.
     */
    public void sendDirectoryEventTuple( com.reuters.rfa.omm.OMMState ommState ) {
        sendEventTuple(
                EVENT_TYPE_DIRECTORY,
                null,
                null,
                null,
                null,
                ommState,
                null);
    }

    /**
     * User-input event; callers pass the offending tuple text or command as the Object.
     */
    public void sendUserInputEventTuple( String object, String action, String info ) {
        sendEventTuple(
                EVENT_TYPE_USER_INPUT,
                object,
                null,
                action,
                null,
                null,
                info);
    }

    /**
     * Suspend/Resume event; suspend() and resumed() pass the class name as the Object.
     */
    public void sendSuspendResumeEventTuple( String object, String action, String info ) {
        sendEventTuple(
                EVENT_TYPE_SUSPEND_RESUME,
                object,
                null,
                action,
                null,
                null,
                info);
    }

    /**
     * EventType, Object and Action are always set, nulls included; a Status fills StatusCode and
     * StatusText, an OMMState fills StreamState, DataState, StatusCode and StatusText and wins
     * when both are given, and Info is set only when non-null. Failures are logged, never thrown.
     */
    public void sendEventTuple(
            String eventType,
            String whatExactly,
            String connectionType,
            String action,
            com.reuters.rfa.common.Status status,
            com.reuters.rfa.omm.OMMState ommState,
            String info) {

        Tuple tuple = eventOutputSchema.createTuple();

        try {
            tuple.clear();
            tuple.setString(EVENT_STREAM_EVENT_TYPE_FIELD_NAME, eventType);
            tuple.setString(EVENT_STREAM_OBJECT_FIELD_NAME, whatExactly);
            tuple.setString(EVENT_STREAM_ACTION_FIELD_NAME, action);

            if (status != null) {
                // createEventOutputSchema adds no State field, so this check skips State for
                // schemas built here.
                if (eventOutputSchema.hasField(EVENT_STREAM_STATE_FIELD_NAME)) {
                    tuple.setString(EVENT_STREAM_STATE_FIELD_NAME, (status.getState()).toString());
                }
                tuple.setString( EVENT_STREAM_STATUS_CODE_FIELD_NAME, status.getStatusCode().toString());
                tuple.setString( EVENT_STREAM_STATUS_TEXT_FIELD_NAME, status.getStatusText());
            }
            if (ommState != null) {
                tuple.setString(EVENT_STREAM_STREAM_STATE_FIELD_NAME, com.reuters.rfa.omm.OMMState.Stream.toString(ommState.getStreamState()));
                tuple.setString(EVENT_STREAM_DATA_STATE_FIELD_NAME, com.reuters.rfa.omm.OMMState.Data.toString(ommState.getDataState()));
                tuple.setString(EVENT_STREAM_STATUS_CODE_FIELD_NAME, com.reuters.rfa.omm.OMMState.Code.toString(ommState.getCode()));
                tuple.setString(EVENT_STREAM_STATUS_TEXT_FIELD_NAME, ommState.getText());
            }

            if (info != null){
                tuple.setString( EVENT_STREAM_INFO_FIELD_NAME, info);
            }

            try {
                this.sendOutput(EVENT_OUTPUT_PORT, tuple);
            } catch (Exception e) {
                logger.warn("Error sending event tuple downstream: " + e);
            }
        } catch (Exception e) {
            if(debugging) {
                e.printStackTrace();
            }
            logger.warn("Error creating event tuple, " + e);
        }
    }

    /**
     * Object holds the service and ItemName the item; the state fields are read from ommState
     * without a null check, and any failure inside is printed and logged as an error.
     */
    public void sendItemEventTuple(String serviceName, String itemName, OMMState ommState) {
        Tuple tuple = this.getEventOutputSchema().createTuple();
        try {
            tuple.setString( EVENT_STREAM_EVENT_TYPE_FIELD_NAME, EVENT_TYPE_ITEM);
            tuple.setString( EVENT_STREAM_OBJECT_FIELD_NAME, serviceName);
            tuple.setString(EVENT_STREAM_STREAM_STATE_FIELD_NAME, com.reuters.rfa.omm.OMMState.Stream.toString(ommState.getStreamState()));
            tuple.setString(EVENT_STREAM_DATA_STATE_FIELD_NAME, com.reuters.rfa.omm.OMMState.Data.toString(ommState.getDataState()));
            tuple.setString(EVENT_STREAM_STATUS_CODE_FIELD_NAME, com.reuters.rfa.omm.OMMState.Code.toString(ommState.getCode()));
            tuple.setString(EVENT_STREAM_STATUS_TEXT_FIELD_NAME, ommState.getText());
            tuple.setString(EVENT_STREAM_ITEM_NAME_FIELD_NAME, itemName);
            this.sendOutput(EVENT_OUTPUT_PORT, tuple);
        } catch ( Exception e ) {
            e.printStackTrace();
            logger.error( "Error sending item event tuple", e );
        }
    }

    /**
     * drops the tuple if the the adapter is being shutdown (e.g. from a call
     * to the shutdown() method of this adapter instance), or if
     * the adapter isSuspended().
     */
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {

        // Tuples are discarded while shutting down, and while suspended; tuple text is built only
        // for trace logging, or logged at info level in debugging mode.
        if (shuttingDown) {
            if(logger.isDebugEnabled()){
                logger.debug(String.format("Adapter is being shut down, discarding tuple: %s", tuple.toString(true)));
            }
            return;
        }
        if (!suspended) {
            if(debugging || logger.isTraceEnabled()) {
                String message = String.format("Sending tuple downstream on port %d: %s", port, tuple.toString(true));
                if(logger.isTraceEnabled())
                    logger.trace(message);
                else
                    logger.info(message);
            }
            // Only this call passes tuples on to the base class, so every send in this class goes
            // through the checks above.
            super.sendOutput( port, tuple );
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Paused or Suspension logic
    ///////////////////////////////////////////////////////////////////////////////////

    public void suspend() {
        // The Suspending event is sent before the flag is set, so that event still goes out.
        String info = "Adapter is being suspended";
        if(logger.isDebugEnabled())
            logger.debug(info);
        sendSuspendResumeEventTuple(this.getClass().getName(), EVENT_ACTION_SUSPEND, info);
        suspended = true;
        suspendCount += 1;
    }

    /**
     * Only clears the flag; the Resuming event is sent by resumed(), once output flows again.
     */
    public void resume() {
        if(logger.isDebugEnabled())
            logger.debug("adapter is resuming");
        suspended = false;
    }

    /**
     * Emits the Resuming event only if suspend() has been called at least once.
     */
    public void resumed() {
        if ( suspendCount > 0 ) {
            String info = "Adapter has been resumed";
            if(logger.isDebugEnabled())
                logger.debug( info );
            sendSuspendResumeEventTuple( this.getClass().getName(), EVENT_ACTION_RESUME, info );
        }
    }

    public void shutdown() {
        // Only sets the flag; the clients are shut down later in postShutdown.
        shuttingDown = true;
    }

    /**
     * Shuts down directory, dictionary, item manager and login clients, then rfaClient last; each
     * null check covers an init that failed before creating that client.
     */
    public void postShutdown() {
        if(logger.isDebugEnabled()){
            logger.debug(String.format("Entering postShutdown, operator state: %s", getStateAsString()));
        }

        if ( directoryClient != null ) {
            directoryClient.shutdown();
        }
        if ( dictionaryClient != null ) {
            dictionaryClient.shutdown();
        }
        if ( itemManagerClient != null ) {
            itemManagerClient.shutdown();
        }
        if ( loginClient != null ) {
            loginClient.shutdown();
        }

        if ( rfaClient != null ) {
            rfaClient.shutdown();
        }
        if(logger.isDebugEnabled()){
            logger.debug("Leaving postShutdown");
        }
    }

    /**
     * Test entry point: runs one adapter instance named adapter1 on its own thread and waits for
     * it.
     */
    public static void main( String [] args ) {
        try {
            AdapterTestRunner testRunner1 = new AdapterTestRunner(new ReutersRMDSSubscribe(), "adapter1");
            testRunner1.start();
            testRunner1.join();
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
    }

    /**
     * Runs test() on a separate thread and sets fullyQualifiedName, which getFullyQualifiedName
     * returns only in debugging mode.
     */
    private static class AdapterTestRunner implements Runnable {
        private ReutersRMDSSubscribe adapter = null;
        private Thread thread = null;

        public AdapterTestRunner(ReutersRMDSSubscribe adapter, String name){
            this.adapter = adapter;
            this.adapter.fullyQualifiedName = name;
            this.thread = new Thread(this);
        }

        public void start() {
            thread.start();
        }

        public void join() {
            try {
                thread.join();
            } catch(InterruptedException e){
                // do nothing
            }
        }

        public void run() {
            ReutersRMDSSubscribe.test(adapter);
        }
    }

    /**
     * Configures a debugging instance for the Service Provider Status model, typechecks it (once
     * more on PortMismatchException), inits it, runs it on its own thread for about 30 minutes
     * plus 5 seconds, then sets stopDebugging so run() exits, joins and shuts down. It needs the
     * config files under a relative config directory.
     */
    private static void test(ReutersRMDSSubscribe adapter) {
        HashMap<String, String> messageModelToSessionMap = new HashMap<String, String>();
        messageModelToSessionMap.put(MESSAGE_MODEL_MARKET_PRICE, "SBSubscribeRFA6Session");
        messageModelToSessionMap.put(MESSAGE_MODEL_MARKET_BY_ORDER, "SBSubscribeRFA6Session");
        messageModelToSessionMap.put(MESSAGE_MODEL_MARKET_BY_PRICE, "SBSubscribeRFA6Session");
        messageModelToSessionMap.put(MESSAGE_MODEL_MARKET_MAKER, "SBSubscribeRFA6Session");
        messageModelToSessionMap.put(MESSAGE_MODEL_SERVICE_PROVIDER_STATUS, "SBSubscribeRFA6Session");

        try {
            // init and configure this operator
            adapter.debugging = true;

            adapter.setReutersMessageModel(ReutersRMDSSubscribe.MESSAGE_MODEL_SERVICE_PROVIDER_STATUS);
            adapter.setRFAConfigurationFile("config/rfa-config.xml");
            adapter.setRFASessionName("SBSubscribeNamespace" + "::" + messageModelToSessionMap.get(adapter.getReutersMessageModel()));
            adapter.setDownloadDictionary(false);
            adapter.setFieldDictionaryFilename((adapter.getFullyQualifiedName().endsWith("1") ? "config/RDMFieldDictionary" : "config/RDMFieldDictionary"));
            adapter.setEnumDictionaryFilename("config/enumtype-rmds6.def");
            adapter.setInitialSubscriptionFilename("config/initial_subscriptions.txt");
            adapter.setDisableMarketPriceViewRequests(true);
            adapter.setUsername("streambase");
            adapter.setPosition("");
            adapter.setApplication("");
            adapter.setReportMissingOutputSchemaFields(false);
            adapter.setIncludeAttribInfoInAllUpdates(false);
            adapter.setSendThinTuples(false);
            adapter.setSendEnumerationDisplayValues(true);
            adapter.setIncludeFieldListNumber(true);
            adapter.setIncludeResponseType(true);
            adapter.setDeriveUpdateTypeFromMarketFeedData(true);
            adapter.setSendUnchangedFieldsAsNull(true);
            adapter.setDiscardDuplicateUpdates(true);
            adapter.setDisplayEntitlementEvents(false);
            adapter.setDisplayMessagesSent(true);
            adapter.setDisplayMessagesReceived(true);
            adapter.setDisplayRawMarketfeedData(true);
            adapter.setDisplayMarketfeedDictionary(false);

            adapter.setIncludeOmmSeqNum(true);
            adapter.setIncludeSubscribePassThruField(false);
            adapter.setMessageDisplayFilter("");
            adapter.setDisplayFieldDictionary(false);

            // build the market data output schema
            adapter.setMarketDataOutputSchema(adapter.createServiceProviderOutputSchema());

            try {
                // In debugging mode typecheck builds the input schemas itself instead of reading
                // connected ports.
                adapter.typecheck();
            } catch (PortMismatchException e) {
                adapter.typecheck();
            }

            adapter.init();

            Thread adapterRunThread = new Thread(adapter);
            adapterRunThread.start();

            // process and show all events for SLEEP_TIME milliseconds
            final int SLEEP_TIME = 1000 * 5;
            Thread.sleep(SLEEP_TIME);

            Tuple tuple = null;

            Thread.sleep(30 * 60 * 1000); /* max 30 minutes */

            // Makes run()'s loop end on its next check, after which the join returns.
            adapter.setStopDebugging( true );
            adapterRunThread.join();
            adapter.shutdown();
         } catch ( Throwable t ) {
            t.printStackTrace();
        }
        adapter.logger.info("Leaving main");
    }

    /**
     * Required form of the subscribe schema, without Subject, used by typecheck.
     */
    private Schema createSubscribeInputSchema( Schema.Field passThruField ) {
        return this.createSubscribeInputSchema( "", passThruField, false );
    }
    /**
     * includeAllFields puts Subject first, as in the proposed schemas; PassThru is added last only
     * when the property is on, using the given field or the default empty-tuple one. The schema is
     * named mainName followed by "SubscribeSchema".
     */
    private Schema createSubscribeInputSchema( String mainName, Schema.Field passThruField, boolean includeAllFields ) {
        ArrayList<Field> fields = new ArrayList<Field>();
        if ( includeAllFields ) {
            fields.add(Schema.createField(DataType.STRING, SUBSCRIBE_INPUT_SUBJECT_FIELD_NAME));
        }
        fields.add(Schema.createField(DataType.STRING, SUBSCRIBE_INPUT_SERVICE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, SUBSCRIBE_INPUT_ITEM_FIELD_NAME));
        fields.add(Schema.createField(DataType.BOOL, SUBSCRIBE_INPUT_SUBSCRIBE_FIELD_NAME));
        fields.add(Schema.createField(DataType.BOOL, SUBSCRIBE_INPUT_SNAPSHOT_FIELD_NAME));
        if ( isIncludeSubscribePassThruField() ) {
            fields.add( passThruField != null ? passThruField : createSubscribePassThruField() );
        }
        return new Schema(mainName + "SubscribeSchema", fields);
    }

    /**
     * Three STRING fields, Command, Param and Tag, in a schema named mainName followed by
     * "QuerySchema".
     */
    private Schema createInfoQueryInputSchema(String mainName) {
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_COMMAND_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_PARAM_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_TAG_FIELD_NAME));
        return new Schema(mainName + "QuerySchema", fields);
    }

    /**
     * Proposed schemas include the optional Subject field, unlike the required schema typecheck
     * checks against.
     */
    public Schema [] getProposedInputSchemas(String mainName) {
        return new Schema [] {
                this.createSubscribeInputSchema( mainName, null, true ),
                this.createInfoQueryInputSchema( mainName )
            };
    }

    // For service provider status message model
    private Schema createServiceProviderOutputSchema() {
        // Element schema of the SPS_DATA list entries, one tuple per list entry.
        final Schema serviceProviderMapEntryOutputSchema = new Schema("", new Schema.Field []
            {
                new Schema.Field("SRC_HB_TM"    , CompleteDataType.forTimestamp()),
                new Schema.Field("AL_UPD_TM"    , CompleteDataType.forTimestamp()),
                new Schema.Field("SRC_HB_DT"    , CompleteDataType.forTimestamp()),
                new Schema.Field("AL_UPD_DT"    , CompleteDataType.forTimestamp()),
                new Schema.Field("SRC_HB_CYC"   , CompleteDataType.forLong()),
                new Schema.Field("MSG_CNT_I"    , CompleteDataType.forLong()),
                new Schema.Field("PRE_10T002"   , CompleteDataType.forString()),
                new Schema.Field("SRC_HB_DSC"   , CompleteDataType.forString()),
                new Schema.Field("SRC_HB_STS"   , CompleteDataType.forInt()),
                new Schema.Field("SRC_HB_TSO"   , CompleteDataType.forString()),
                new Schema.Field("SRC_HB_TYP"   , CompleteDataType.forString()) });
        // SPS_DATA comes last as a list of tuples of the entry schema above; the test harness uses
        // this as its output schema.
        final Schema serviceProviderOutputSchema = new Schema("", new Schema.Field []
            {
                new Schema.Field("PROD_PERM"    , CompleteDataType.forLong()),
                new Schema.Field("ARB_GAPOUT"   , CompleteDataType.forLong()),
                new Schema.Field("TTL_GAPOUT"   , CompleteDataType.forLong()),
                new Schema.Field("SPS_PROV"     , CompleteDataType.forString()),
                new Schema.Field("DUDT_RIC"     , CompleteDataType.forString()),
                new Schema.Field("SPS_DESCR"    , CompleteDataType.forString()),
                new Schema.Field("SPS_TME_MS"   , CompleteDataType.forLong()),
                new Schema.Field("SPS_FREQ"     , CompleteDataType.forLong()),
                new Schema.Field("SPS_FD_STS"   , CompleteDataType.forString()),
                new Schema.Field("ARB_GAP_PD"   , CompleteDataType.forLong()),
                new Schema.Field("SPS_GP_DSC"   , CompleteDataType.forString()),
                new Schema.Field("SPS_SVC_TM"   , CompleteDataType.forLong()),
                new Schema.Field("SPS_FAIL_T"   , CompleteDataType.forLong()),
                new Schema.Field("SPS_PV_STS"   , CompleteDataType.forString()),
                new Schema.Field("SPS_SP_RIC"   , CompleteDataType.forString()),
                new Schema.Field("AC_RD_SV_I"   , CompleteDataType.forString()),
                new Schema.Field("L_H_STAT"     , CompleteDataType.forString()),
                new Schema.Field("PRE_AN024"    , CompleteDataType.forString()),
                new Schema.Field(SPS_DATA_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forTuple(serviceProviderMapEntryOutputSchema))) });
        return serviceProviderOutputSchema;
    }

    /**
     * Metadata order is MessageType, Service, Item, then RefreshComplete, Action and Key for
     * hierarchical models, then the four state fields, then optional FieldListNo, SeqNum,
     * ResponseType, PassThru and thin tuple fields. metadataOnly stops there, and typecheck and
     * init use that form as the set of metadata names; otherwise a fixed set of data fields is
     * added for flat or hierarchical models.
     */
    private Schema createMarketDataOutputSchema( boolean metadataOnly ) {
        ArrayList<Field> fields = new ArrayList<Field>();

        // metadata schema fields
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_MESSAGE_TYPE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_SERVICE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_ITEM_FIELD_NAME));
        if( this.isHierarchicalMessageModel() ) {
            fields.add(Schema.createField(DataType.BOOL, MARKET_DATA_OUTPUT_REFRESH_COMPLETE_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_ACTION_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_KEY_FIELD_NAME));
        }
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_STREAM_STATE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_DATA_STATE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_STATUS_CODE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_STATUS_TEXT_FIELD_NAME));

        if ( this.doesMessageModelSupportFieldListNumber() && isIncludeFieldListNumber() ) {
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_FIELD_LIST_NUMBER_FIELD_NAME));
        }

        if ( isIncludeOmmSeqNum() ) {
            fields.add(Schema.createField(DataType.LONG, MARKET_DATA_OUTPUT_OMM_SEQ_NUM_FIELD_NAME));
        }
        if ( isIncludeResponseType() ) {
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_RESPONSE_TYPE_FIELD_NAME));
        }

        // include subscription request pass-thru?
        if ( isIncludeSubscribePassThruField() ) {
            // In debugging mode there is no connected input schema, so the default empty-tuple
            // PassThru field is used instead of the resolved one.
            fields.add(debugging ? createSubscribePassThruField() : subscribePassThruField);
        }

        // send thin tuples for Market Price and SPS message models only
        if ( this.isSendThinTuples() && this.isValidMessageModelForThinTuples() ) {
            // Thin tuple fields carry one FID per tuple, with its value in the typed field that
            // matches ValueType.
            fields.add(Schema.createField(DataType.INT, THIN_TUPLE_OUTPUT_FID_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, THIN_TUPLE_OUTPUT_FID_NAME_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, THIN_TUPLE_OUTPUT_VALUE_TYPE_FIELD_NAME));
            fields.add(Schema.createField(DataType.INT, THIN_TUPLE_OUTPUT_INT_VALUE_FIELD_NAME));
            fields.add(Schema.createField(DataType.LONG, THIN_TUPLE_OUTPUT_LONG_VALUE_FIELD_NAME));
            fields.add(Schema.createField(DataType.DOUBLE, THIN_TUPLE_OUTPUT_DOUBLE_VALUE_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, THIN_TUPLE_OUTPUT_STRING_VALUE_FIELD_NAME));
            fields.add(Schema.createField(DataType.TIMESTAMP, THIN_TUPLE_OUTPUT_TIMESTAMP_VALUE_FIELD_NAME));
            fields.add(Schema.createField(DataType.BLOB, THIN_TUPLE_OUTPUT_BLOB_VALUE_FIELD_NAME));
            if (isSPSMessageModel()) {
                // We wrap the user supplied wrapped value schema so as to add in the metadata fields for the
                // tuple valued element of thin tuple.
                fields.add(Schema.createTupleField(THIN_TUPLE_OUTPUT_TUPLE_VALUE_FIELD_NAME, createSchemaWithSPSDataMetadataFields(
                    thinTupleValueSchema != null ? thinTupleValueSchema : new Schema(null, new Schema.Field[] {}))));
            }
        }

        // stop here?
        if ( metadataOnly ) {
            // The metadata-only schema has no name, and its fields mirror the handles typecheck
            // resolves.
            return new Schema(null, fields);
        }

        // The flat branch covers Market Price and Service Provider Status, the two models
        // isHierarchicalMessageModel rejects.
        if (!this.isHierarchicalMessageModel()) {
            // Market Price message model only
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_CURRENCY_FIELD_NAME));

            // common calculated fields
            fields.add(Schema.createField(DataType.INT, "RDNDISPLAY"));
            fields.add(Schema.createField(DataType.STRING, "RDN_EXCHID"));
            fields.add(Schema.createField(DataType.DOUBLE, "TRDPRC_1"));
            fields.add(Schema.createField(DataType.DOUBLE, "BID"));
            fields.add(Schema.createField(DataType.DOUBLE, "ASK"));
            fields.add(Schema.createField(DataType.DOUBLE, "ACVOL_1"));
            fields.add(Schema.createField(DataType.TIMESTAMP, "EXCHTIM"));
            fields.add(Schema.createField(DataType.TIMESTAMP, "TIMCOR"));
            fields.add(Schema.createField(DataType.TIMESTAMP, "HSTCLBDDAT"));
            fields.add(Schema.createField(DataType.TIMESTAMP, "SALTIM"));
        } else {

            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_CURRENCY_FIELD_NAME));

            // common calculated fields
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_RDN_EXCHD2_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_TRD_UNITS_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_PR_RNK_RUL_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_OR_RNK_RUL_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_MKT_ST_IND_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_PROD_PERM_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, MARKET_DATA_OUTPUT_PRC_QL_CD_FIELD_NAME));

            // Market By Price message model
            fields.add(Schema.createField(DataType.DOUBLE, "ORDER_PRC"));
            fields.add(Schema.createField(DataType.STRING, "ORDER_SIDE"));
            fields.add(Schema.createField(DataType.DOUBLE, "ORDER_SIZE"));
            fields.add(Schema.createField(DataType.STRING, "MKT_MKR_ID"));

            // Market By Order message model
            fields.add(Schema.createField(DataType.INT, "QUOTIM_MS"));

            // Symbol list message model
            fields.add(Schema.createField(DataType.TIMESTAMP, MARKET_DATA_OUTPUT_QUOTE_DATE_FIELD_NAME));

        }
        return new Schema(null, fields);
    }

    /**
     * Flat form: Done, Command, Param, Tag, Info1 to Info5. List form: Command, Param, Tag and
     * Info.
     */
    private Schema createInfoQueryOutputSchema( ) {
        ArrayList<Field> fields = new ArrayList<Field>();
        if ( !isOutputInfoQueryAsList() ) {
            fields.add(Schema.createField(DataType.BOOL, INFO_QUERY_OUTPUT_DONE_FIELD_NAME));
        }
        fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_COMMAND_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_PARAM_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_TAG_FIELD_NAME));

        // build and set output tuple types based on which value is set for outputInfoQueryAsList
        if ( isOutputInfoQueryAsList() ) {
            // Info is a list whose elements are lists of strings, one inner list per row.
            fields.add( Schema.createListField(INFO_QUERY_OUTPUT_INFO_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forString())));
        } else {
            // The loop counter runs 0 to 4, and adding one gives the names Info1 to Info5.
            for(int i=0; i < 5; i++) {
                fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_INFO_FIELD_NAME + (i+1)));
            }
        }
        return new Schema(null, fields);
    }

    /**
     * Nine STRING fields; there is no State field, so sendEventTuple's hasField check skips it.
     */
    private Schema createEventOutputSchema() {
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_EVENT_TYPE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_OBJECT_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_ACTION_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_STREAM_STATE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_DATA_STATE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_STATUS_CODE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_STATUS_TEXT_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_ITEM_NAME_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_INFO_FIELD_NAME));
        return new Schema(null, fields);
    }
    /**
     * Builds a subscribe-port tuple from a Subscription, the reverse of what processTuple reads;
     * Subject is set only when the input schema has one.
     */
    private Tuple createSubscribeTuple(Subscription sub) throws com.melnodor.sb.TupleException {

        Tuple t = subscribeInputSchema.createTuple();
        // VCE Compatibility- subscribeStreamSubjectField is optional so could be null
        if(subscribeStreamSubjectField != null)
            t.setString( subscribeStreamSubjectField, sub.getSubject() );
        t.setString( subscribeStreamServiceField, sub.getService());
        t.setString( subscribeStreamItemField, sub.getItem());
        t.setBoolean( subscribeStreamSubscribeField, sub.isSubscribe());
        t.setBoolean( subscribeStreamSnapshotField, sub.isSnapshot());
        if ( isIncludeSubscribePassThruField() ) {
            t.setField( subscribePassThruField, sub.getPassThruValue() );
        }
        return t;
    }

    /**
     * Builds an info query input tuple with Command and Tag; Param is left unset.
     */
    private Tuple createInfoQueryInputTuple(String command, String tag) throws com.melnodor.sb.TupleException {
        Tuple t = infoQueryInputSchema.createTuple();
        t.setString( infoQueryInputCommandField, command);
        t.setString( infoQueryInputTagField, tag);
        return t;
    }

    //////////////////////////////////////////////////////////////////////////////
    // debugging, test-harness/test-migration methods only
    // they must be public methods
    //////////////////////////////////////////////////////////////////////////////
    private boolean debugging = false;
    /**
     * When true, typecheck skips the license check and builds input schemas itself, run() ignores
     * shouldRun, and several error paths print stack traces.
     */
    public boolean isDebugging() {
        return debugging;
    }
    public void setDebugging( boolean debugging ) {
        this.debugging = debugging;
    }

    /**
     * Once set, run()'s loop ends at its next check, within about one dispatch timeout.
     */
    private boolean stopDebugging = false;
    public boolean isStopDebugging() {
        return stopDebugging;
    }
    public void setStopDebugging( boolean stopDebugging ) {
        this.stopDebugging = stopDebugging;
    }

    /**
     * Name used only in debugging mode, set by the test harness.
     */
    private String fullyQualifiedName = null;
    public String getFullyQualifiedName() {
        return debugging && fullyQualifiedName != null ? fullyQualifiedName : super.getFullyQualifiedName();
    }

    public String getReutersMessageModel() {
        return reutersMessageModel;
    }

    /**
     * The name is stored always, but the short value changes only for names in messageModelMap;
     * typecheck then rejects unknown names.
     */
    public void setReutersMessageModel( String reutersMessageModel ) {
        this.reutersMessageModel = reutersMessageModel;

        // if setting name from Streambase flow descriptor
        // ensure that it has a value
        final Short dataModel = messageModelMap.get( reutersMessageModel );
        if ( dataModel != null ) {
            reutersMessageModelValue = dataModel.shortValue();
        }
    }

    public String getRFAConfigurationFile() {
        return rfaConfigurationFile;
    }

    public void setRFAConfigurationFile( String rfaConfigurationFile ) {
        this.rfaConfigurationFile = rfaConfigurationFile;
    }

    public String getRFASessionName() {
        return rfaSessionName;
    }

    public void setRFASessionName( String rfaSessionName ) {
        this.rfaSessionName = rfaSessionName;
    }

    public boolean isDownloadDictionary() {
        return downloadDictionary;
    }

    public void setDownloadDictionary( boolean downloadDictionary ) {
        this.downloadDictionary = downloadDictionary;
    }

    public String getDownloadServices() {
        return downloadServices;
    }

    public void setDownloadServices( String downloadServices ) {
        this.downloadServices = downloadServices;
    }

    public String getFieldDictionaryFilename() {
        return fieldDictionaryFilename;
    }

    public void setFieldDictionaryFilename( String fieldDictionaryFilename ) {
        this.fieldDictionaryFilename = fieldDictionaryFilename;
    }

    public String getEnumDictionaryFilename() {
        return enumDictionaryFilename;
    }

    public void setEnumDictionaryFilename( String enumDictionaryFilename ) {
        this.enumDictionaryFilename = enumDictionaryFilename;
    }

    public String getInitialSubscriptionFilename() {
        return initialSubscriptionFilename;
    }

    public void setInitialSubscriptionFilename( String initialSubscriptionFilename ) {
        this.initialSubscriptionFilename = initialSubscriptionFilename;
    }

    public boolean isDisableMarketPriceViewRequests() {
        return DisableMarketPriceViewRequests;
    }

    public void setDisableMarketPriceViewRequests( boolean DisableMarketPriceViewRequests ) {
        this.DisableMarketPriceViewRequests = DisableMarketPriceViewRequests;
    }

    public boolean shouldEnableDisableMarketPriceViewRequests() {
        return reutersMessageModel.equals(MESSAGE_MODEL_MARKET_PRICE);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername( String username ) {
        this.username = username;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication( String application ) {
        this.application = application;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition( String position ) {
        this.position = position;
    }

    public Schema getMarketDataOutputSchema() {
        return marketDataOutputSchema;
    }

    public void setMarketDataOutputSchema( Schema marketDataOutputSchema ) {
        this.marketDataOutputSchema = marketDataOutputSchema;
    }

    public Schema getThinTuplesTupleValueSchema() {
        return thinTupleValueSchema;
    }

    public void setThinTuplesTupleValueSchema( Schema thinTupleValueSchema ) {
        this.thinTupleValueSchema = thinTupleValueSchema;
    }

    /**
     * Only the Service Provider Status model with thin tuples on uses a tuple value schema.
     */
    public boolean shouldEnableThinTuplesTupleValueSchema() {
        return reutersMessageModel.equals(MESSAGE_MODEL_SERVICE_PROVIDER_STATUS) && isSendThinTuples();
    }

    public boolean isSendThinTuples() {
        return sendThinTuples;
    }
    public void setSendThinTuples( boolean sendThinTuples ) {
        this.sendThinTuples = sendThinTuples;
    }
    public boolean shouldEnableSendThinTuples() {
        return isValidMessageModelForThinTuples();
    }
    /**
     * Thin tuples are supported only for Market Price and Service Provider Status.
     */
    private boolean isValidMessageModelForThinTuples() {
        return reutersMessageModel.equals(MESSAGE_MODEL_MARKET_PRICE) || reutersMessageModel.equals(MESSAGE_MODEL_SERVICE_PROVIDER_STATUS);
    }

    public boolean isSendUnchangedFieldsAsNull() {
        return sendUnchangedFieldsAsNull;
    }

    public void setSendUnchangedFieldsAsNull( boolean sendUnchangedFieldsAsNull ) {
        this.sendUnchangedFieldsAsNull = sendUnchangedFieldsAsNull;
    }

    public void setDiscardDuplicateUpdates(boolean discardDuplicateUpdates) {
        this.discardDuplicateUpdates = discardDuplicateUpdates;
    }

    public boolean shouldEnableDiscardDuplicateUpdates() {
        // disabled
        return false;
    }


    public boolean isDiscardDuplicateUpdates() {
        return discardDuplicateUpdates;
    }

    public boolean isSendImageOnDuplicateSubscribe() {
        return sendImageOnDuplicateSubscribe;
    }

    public void setSendImageOnDuplicateSubscribe(boolean sendImageOnDuplicateSubscribe) {
        this.sendImageOnDuplicateSubscribe = sendImageOnDuplicateSubscribe;
    }

    public boolean isAutoResubscribe() {
        // disabled
        return false;
    }
    /**
     * The value is discarded; isAutoResubscribe always returns false.
     */
    public void setAutoResubscribe( boolean autoResubscribe ) {
    }

    public boolean isSendEnumerationDisplayValues() {
        return sendEnumerationDisplayValues;
    }
    public void setSendEnumerationDisplayValues( boolean sendEnumerationDisplayValues ) {
        this.sendEnumerationDisplayValues = sendEnumerationDisplayValues;
    }

    public void setIncludeFieldListNumber(boolean includeFieldListNumber) {
        this.includeFieldListNumber = includeFieldListNumber;
    }
    public boolean isIncludeFieldListNumber() {
        return includeFieldListNumber;
    }
    public boolean shouldEnableIncludeFieldListNumber() {
        return doesMessageModelSupportFieldListNumber();
    }

    public boolean isIncludeOmmSeqNum() {
        return includeOmmSeqNum;
    }

    public void setIncludeOmmSeqNum(boolean includeOmmSeqNum) {
        this.includeOmmSeqNum = includeOmmSeqNum;
    }

    public void setIncludeResponseType(boolean includeResponseType) {
        this.includeResponseType = includeResponseType;
    }
    public boolean isIncludeResponseType() {
        return includeResponseType;
    }

    public void setIncludeSubscribePassThruField(boolean includeSubscribePassThruField) {
        this.includeSubscribePassThruField = includeSubscribePassThruField;
    }
    public boolean isIncludeSubscribePassThruField() {
        return includeSubscribePassThruField;
    }

    public boolean isDeriveUpdateTypeFromMarketFeedData() {
        return deriveUpdateTypeFromMarketFeedData;
    }
    public void setDeriveUpdateTypeFromMarketFeedData( boolean deriveUpdateTypeFromMarketFeedData) {
        this.deriveUpdateTypeFromMarketFeedData = deriveUpdateTypeFromMarketFeedData;
    }

    public boolean isOutputInfoQueryAsList() {
        return outputInfoQueryAsList;
    }

    public void setOutputInfoQueryAsList(boolean outputInfoQueryAsList) {
        this.outputInfoQueryAsList = outputInfoQueryAsList;
    }

    // not available for the Symbol List message model (10)
    public boolean isOutputMarketDataAsList() {
        // Example: with the flag set, Market By Price (8) gives true, while Symbol List (10) or
        // Market Price (6) gives false.
        return this.outputMarketDataAsList && this.isHierarchicalMessageModel() &&
            this.reutersMessageModelValue != 10;
    }
    public void setOutputMarketDataAsList( boolean outputMarketDataAsList ) {
        this.outputMarketDataAsList = outputMarketDataAsList;
    }
    /**
     * Same model condition as isOutputMarketDataAsList, without the flag.
     */
    public boolean shouldEnableOutputMarketDataAsList() {
        return this.isHierarchicalMessageModel() &&
            this.reutersMessageModelValue != 10;
    }

    public boolean shouldEnableDeriveUpdateTypeFromMarketFeedData() {
        // this code is currently disabled
        return false;
    }

    public boolean isDisplayEntitlementEvents() {
        // disabled
        return false;
    }
    /**
     * The value is discarded; isDisplayEntitlementEvents always returns false.
     */
    public void setDisplayEntitlementEvents( boolean displayEntitlementEvents ) {
    }

    public boolean isDisplayMessagesReceived() {
        return displayMessagesReceived;
    }

    public void setDisplayMessagesReceived(boolean displayMessagesReceived) {
        this.displayMessagesReceived = displayMessagesReceived;
    }

    public boolean isDisplayMessagesSent() {
        return displayMessagesSent;
    }

    public void setDisplayMessagesSent(boolean displayMessagesSent) {
        this.displayMessagesSent = displayMessagesSent;
    }

    public String getMessageDisplayFilter() {
        return this.messageDisplayFilter;
    }
    public void setMessageDisplayFilter( String messageDisplayFilter ) {
        this.messageDisplayFilter = messageDisplayFilter;
    }


    // VCE Compatibility
    public LogLevel getLogLevel() {
        // init passes this level to AdapterUtil.getLogger when it creates the logger.
        return logLevel;
    }

    public void setLogLevel( LogLevel level ) {
        logLevel = level;
    }

    /**
     * Download services matter only when dictionaries are downloaded.
     */
    public boolean shouldEnableDownloadServices(){
        return isDownloadDictionary();
    }

    public boolean isDisplayFieldDictionary() {
        return displayFieldDictionary;
    }

    public void setDisplayFieldDictionary( boolean displayFieldDictionary ) {
        this.displayFieldDictionary = displayFieldDictionary;
    }

    public boolean shouldEnableDisplayFieldDictionary() {
        return this.isDownloadDictionary();
    }

    public boolean isDisplayEnumDictionary() {
        return displayEnumDictionary;
    }

    public void setDisplayEnumDictionary( boolean displayEnumDictionary ) {
        this.displayEnumDictionary = displayEnumDictionary;
    }

    public boolean shouldEnableDisplayEnumDictionary() {
        return this.isDownloadDictionary();
    }

    public boolean isDisplayAlreadySubscribedMesagesAtDebugLevel() {
        return displayAlreadySubscribedMesagesAtDebugLevel;
    }

    public void setDisplayAlreadySubscribedMesagesAtDebugLevel( boolean displayAlreadySubscribedMesagesAtDebugLevel ) {
        this.displayAlreadySubscribedMesagesAtDebugLevel = displayAlreadySubscribedMesagesAtDebugLevel;
    }

    /**
     * Returns the live map; typecheck rebuilds the reverse map from it.
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        // Replaces the map; reutersToSBFieldMap follows only on the next typecheck, which also
        // needs a non-null map for its keySet loop.
        this.fieldMap = fieldMap;
    }

    public boolean isReportMissingOutputSchemaFields() {
        return ReportMissingOutputSchemaFields;
    }

    public void setReportMissingOutputSchemaFields(boolean reportMissingOutputSchemaFields) {
        ReportMissingOutputSchemaFields = reportMissingOutputSchemaFields;
    }

    public boolean isIncludeAttribInfoInAllUpdates() {
        return includeAttribInfoInAllUpdates;
    }

    public void setIncludeAttribInfoInAllUpdates( boolean includeAttribInfoInAllUpdates ) {
        this.includeAttribInfoInAllUpdates = includeAttribInfoInAllUpdates;
    }

    public boolean isDisplayRawMarketfeedData() {
        // disabled
        return false;
    }
    /**
     * The value is discarded; isDisplayRawMarketfeedData always returns false.
     */
    public void setDisplayRawMarketfeedData( boolean displayRawMarketfeedData ) {
    }

    public boolean isDisplayMarketfeedDictionary() {
        // disabled
        return false;
    }
    /**
     * The value is discarded; isDisplayMarketfeedDictionary always returns false.
     */
    public void setDisplayMarketfeedDictionary( boolean displayMarketfeedDictionary ) {
    }

}
