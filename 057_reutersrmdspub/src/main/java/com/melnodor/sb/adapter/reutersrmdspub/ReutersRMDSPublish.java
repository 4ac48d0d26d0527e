/*
 * Output adapter that publishes StreamBase tuples as OMM messages through RFA, and answers
 * information queries about subscriptions and the field dictionary. typecheck checks the
 * properties and the MetaData part of the publish schema, then sets the event and query-reply
 * output schemas. init loads the runtime schema, imports RFA preferences, creates the
 * ProviderClient and its dictionary, checks the SummaryData and MarketData fields against that
 * dictionary, and builds enum tables. processTuple sends port 0 tuples to publishing and port 1
 * tuples to queries, while run dispatches RFA events on its own thread. Static tables map each
 * StreamBase and OMM type pair to an encoder, and the same tables decide which pairs pass
 * validation.
 */
package com.melnodor.sb.adapter.reutersrmdspub;

import com.reuters.rfa.common.DispatchException;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.dictionary.EnumTable;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMMapEntry;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.reuterscommon.StreambaseToOMMEncoder;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.slf4j.Logger;

/**
 * Runs as an operator with two input ports and two output ports. It implements Runnable so that
 * the framework, or main in debug mode, drives the RFA event loop on a thread separate from tuple
 * processing.
 */
public class ReutersRMDSPublish extends OutputAdapter
								implements Parameterizable, Runnable 	
{
//	 ==============================================================

	private static final long serialVersionUID = 1L;
//	 ==============================================================

	// RDM message model types
	private static final short MESSAGE_MODEL_TYPE_MARKET_PRICE = 6;
	private static final short MESSAGE_MODEL_TYPE_MARKET_BY_ORDER = 7;
	private static final short MESSAGE_MODEL_TYPE_MARKET_BY_PRICE = 8;
	private static final short MESSAGE_MODEL_TYPE_MARKET_MAKER = 9;

	public short getReutersMessageModelValue() { return reutersMessageModelValue; }
	/**
	 * Market By Order, Market By Price and Market Maker count as hierarchical. For them the schema
	 * gains SummaryData and the MetaData fields RefreshComplete, Action and Key, and publishing
	 * reads those fields. Of the four supported models, Market Price is the only one that is not
	 * hierarchical.
	 */
	public boolean isHierarchicalMessageModel() { return reutersMessageModelValue == MESSAGE_MODEL_TYPE_MARKET_BY_ORDER || reutersMessageModelValue == MESSAGE_MODEL_TYPE_MARKET_BY_PRICE || reutersMessageModelValue == MESSAGE_MODEL_TYPE_MARKET_MAKER; }

	/**
	 * The display name chosen as a property. reutersMessageModelValue holds its numeric model from
	 * messageModelMap, and that number is what the rest of the class tests.
	 */
	private String reutersMessageModel;
	private short reutersMessageModelValue;
	private String serviceName;
	private String rfaConfigurationFile;
	private String rfaSessionName;
	private String fieldDictionaryFilename;
	private String enumDictionaryFilename;
	private boolean displayMessagesSent;
	private boolean displayMessagesReceived;
	private String messageDisplayFilter = "";
	/**
	 * Passed to AdapterUtil.getLogger in init to build the logger used after initialization.
	 */
	private LogLevel logLevel = LogLevel.INFO;
	private boolean outputInfoQueryAsList = false;

	private Logger logger = getLogger();		// init with default logger -- currently typecheck is called using this default logger

//	 ==============================================================

	// TODO add other message models from OMM?  e.g. Summary?
	public static final String MESSAGE_MODEL_MARKET_PRICE = "Market Price";
	public static final String MESSAGE_MODEL_MARKET_BY_ORDER = "Market By Order";
	public static final String MESSAGE_MODEL_MARKET_BY_PRICE = "Market By Price";
	public static final String MESSAGE_MODEL_MARKET_MAKER = "Market Maker";
	
	/**
	 * Maps the four display names to their numeric model values. typecheck and
	 * setReutersMessageModel look names up here, so typecheck rejects any name that is not in the
	 * map.
	 */
	static HashMap<String, Short> messageModelMap = new HashMap<String, Short>();
	static
	{
		messageModelMap.put(MESSAGE_MODEL_MARKET_PRICE, MESSAGE_MODEL_TYPE_MARKET_PRICE);
		messageModelMap.put(MESSAGE_MODEL_MARKET_BY_ORDER, MESSAGE_MODEL_TYPE_MARKET_BY_ORDER);
		messageModelMap.put(MESSAGE_MODEL_MARKET_BY_PRICE, MESSAGE_MODEL_TYPE_MARKET_BY_PRICE);
		messageModelMap.put(MESSAGE_MODEL_MARKET_MAKER, MESSAGE_MODEL_TYPE_MARKET_MAKER);
	}
	
	/**
	 * Display names used in the GUI and in the log prefix and error messages.
	 */
	private static String ADAPTER_SHORT_NAME = "Thomson Reuters TREP-RT Publish";
	private static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Thomson Reuters Enterprise Platform for Real-Time publish";

	private String adapterPrefix = null;
	/**
	 * Builds the log prefix once and caches it. For example, an instance named pub1 gives 'Thomson
	 * Reuters TREP-RT Publish(pub1): ' and an unnamed one gives 'Thomson Reuters TREP-RT Publish:
	 * '. A later change of name is not picked up.
	 */
	public String getAdapterPrefix()
	{
		if (adapterPrefix == null)
		{
			String instance = getName();
			adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
		}
		return adapterPrefix;
	}
	 
	/**
	 * Timeout passed to each eventQueue.dispatch call in run, so the loop rechecks its exit
	 * condition after at most about a second of waiting.
	 */
	public static int ONE_SECOND_IN_MS = 1000;
	//TODO make user-configurable summary data field name and marketdata field name?
	private static final int TOTAL_INPUT_PORTS = 2;
	private static final int TOTAL_OUTPUT_PORTS = 2;	// info + events
//	 ==============================================================
	
	private static final int MAX_ORDERS_PER_OMM_MESSAGE = 100;
	/**
	 * Exposed to callers as a fixed limit of 100 orders per OMM message; no property changes it.
	 */
	public int getMaxOrdersPerOMMMessage() { return MAX_ORDERS_PER_OMM_MESSAGE; }

	/**
	 * Names of the top-level publish fields that hold summary and market data; they match the
	 * PUBLISH_INPUT_SUMMARY_DATA and PUBLISH_INPUT_MARKET_DATA field name constants.
	 */
	public String getSummaryFieldName() { return "SummaryData"; } 
	public String getMarketDataFieldName() { return "MarketData"; }
	
	/**
	 * Both arrays are filled by init from the runtime publish schema. The summary array stays null
	 * for Market Price, which has no SummaryData field.
	 */
	public Schema.Field[] getSummaryFields() { return summaryFields; }
	public Schema.Field[] getMarketDataFields() { return marketDataFields; }
	
	/**
	 * Action value used when a publish tuple yields no parsed Action: for Market Price, for status
	 * messages, and for a refresh-complete tuple whose Action does not parse.
	 */
	public static byte INVALID_OMM_MAP_ENTRY_ACTION = 0;

//	 ==============================================================

	public int getInfoQueryInputPort() { return INFO_QUERY_INPUT_PORT; }
	/**
	 * Null until typecheck has built the reply schema.
	 */
	public Schema getInfoQueryOutputSchema() {return  infoQueryOutputSchema;}
//	 ==============================================================
	
	// publish input port: the tuples the adapter publishes to Thomson Reuters.
	// the top-level MetaData field holds the message fields; SummaryData and MarketData hold the data fields.
	private static final int PUBLISH_INPUT_PORT = 0;
	/**
	 * Top-level field names. validatePublishSchema requires each expected one to be a tuple field
	 * and reports any other top-level field.
	 */
	private static final String PUBLISH_INPUT_META_DATA_FIELD_NAME = "MetaData";
	private static final String PUBLISH_INPUT_SUMMARY_DATA_FIELD_NAME = "SummaryData";
	private static final String PUBLISH_INPUT_MARKET_DATA_FIELD_NAME = "MarketData";

	// meta fields
	private static final String PUBLISH_INPUT_MESSAGE_TYPE_FIELD_NAME = "MessageType";
	/**
	 * The accepted MessageType strings. parseMessageType matches them exactly, so case matters.
	 */
	public static final String PUBLISH_INPUT_MESSAGE_TYPE_STATUS = "STATUS";
	public static final String PUBLISH_INPUT_MESSAGE_TYPE_REFRESH = "REFRESH";
	public static final String PUBLISH_INPUT_MESSAGE_TYPE_UPDATE = "UPDATE"; 
	private static final String PUBLISH_INPUT_ITEM_FIELD_NAME = "Item";
	
	/**
	 * Read only for hierarchical models. Otherwise typecheck leaves the matching field handles
	 * null.
	 */
	private static final String PUBLISH_INPUT_REFRESH_COMPLETE_FIELD_NAME = "RefreshComplete";
	private static final String PUBLISH_INPUT_ACTION_FIELD_NAME = "Action";
	private static final String PUBLISH_INPUT_KEY_FIELD_NAME = "Key";
	
	private static final String PUBLISH_INPUT_STREAM_STATE_FIELD_NAME = "StreamState";
	/**
	 * Values used by the sample tuples that main publishes. Parsing accepts whatever names
	 * OMMState.Stream.toString produces.
	 */
	private static final String PUBLISH_INPUT_STREAM_STATE_OPEN = "OPEN";
	private static final String PUBLISH_INPUT_STREAM_STATE_CLOSED = "CLOSED";
	
	private static final String PUBLISH_INPUT_DATA_STATE_FIELD_NAME = "DataState";
	private static final String PUBLISH_INPUT_DATA_STATE_OK = "OK";
	private static final String PUBLISH_INPUT_DATA_STATE_SUSPECT = "SUSPECT";

	private static final String PUBLISH_INPUT_STATUS_CODE_FIELD_NAME = "StatusCode";
	/**
	 * Written into the StatusCode of every sample tuple.
	 */
	private static final String PUBLISH_INPUT_STATUS_CODE_NONE = "NONE";

	private static final String PUBLISH_INPUT_STATUS_TEXT_FIELD_NAME = "StatusText";
	
	// these are created by typecheck() to enable error reporting in the typecheck process

	private Schema  publishInputSchema;
	/**
	 * publishInputSchema is the schema that typecheck validated. init replaces it with the runtime
	 * schema unless in debug mode.
	 */
	private Schema.Field  publishInputMessageTypeField;
	private Schema.Field publishInputItemField;

	/**
	 * Set by typecheck only for hierarchical models, and read by processPublishTuple only then.
	 */
	private Schema.Field publishInputRefreshCompleteField;
	private Schema.Field publishInputActionField;
	private Schema.Field  publishInputKeyField;

	private Schema.Field publishInputStreamStateField;
	private Schema.Field publishInputDataStateField;
	private Schema.Field publishInputStatusCodeField;
	private Schema.Field publishInputStatusTextField;
	
	// set at runtime from the publish input schema
	private Schema.Field[] summaryFields;
	/**
	 * Nested fields of the MarketData tuple. init takes them from the runtime schema and checks
	 * them against the dictionary before any tuple is published.
	 */
	private Schema.Field[] marketDataFields;

//	 ==============================================================
	
	// info query interface

	private static int INFO_QUERY_INPUT_PORT = 1;
	/**
	 * Ports are numbered per direction. Input 1 carries queries and output 1 carries replies,
	 * while input 0 carries publish tuples and output 0 carries events.
	 */
	private static int INFO_QUERY_OUTPUT_PORT = 1;

	private static final String INFO_QUERY_INPUT_COMMAND_FIELD_NAME = "Command";
	private static final String INFO_QUERY_OUTPUT_COMMAND_FIELD_NAME = "Command";

	private static final String INFO_QUERY_INPUT_PARAM_FIELD_NAME = "Param";
	private static final String INFO_QUERY_OUTPUT_PARAM_FIELD_NAME = "Param";

	// tag that you can associate with the command
	private static final String INFO_QUERY_INPUT_TAG_FIELD_NAME = "Tag";
	private static final String INFO_QUERY_OUTPUT_TAG_FIELD_NAME = "Tag";
	private static final String INFO_QUERY_OUTPUT_DONE_FIELD_NAME = "Done";
	private static final String INFO_QUERY_OUTPUT_INFO_FIELD_NAME = "Info";
	
	// list subscriptions
	private static final String INFO_QUERY_LIST_SUBSCRIPTIONS = "ListSubscriptions";
	private static final String INFO_QUERY_LIST_SUBSCRIPTIONS_ABBREV = "ListSubs";
	// status of subscriptions
	private static final String INFO_QUERY_LIST_SUBSCRIPTIONS_SUBSCRIPTION = "Subscription";
	private static final String INFO_QUERY_LIST_SUBSCRIPTIONS_SNAPSHOT = "Snapshot";
	
	private static final String INFO_QUERY_LIST_SUBSCRIPTIONS_PENDING = "Pending";
	private static final String INFO_QUERY_LIST_SUBSCRIPTIONS_ACTIVE = "Active";
	
	/**
	 * Lower-cased command names. processInfoQuery lower-cases the incoming command before the
	 * lookup, so 'LISTSUBS' and 'listsubscriptions' both match.
	 */
	private static Set<String> infoQueryListSubscriptionCommands = new HashSet<String>();
	static
	{
		infoQueryListSubscriptionCommands.add(INFO_QUERY_LIST_SUBSCRIPTIONS.toLowerCase());
		infoQueryListSubscriptionCommands.add(INFO_QUERY_LIST_SUBSCRIPTIONS_ABBREV.toLowerCase());
	}

	// dump dict
	private static final String INFO_QUERY_DUMP_DICTIONARY = "DumpDictionary";
	private static final String INFO_QUERY_DUMP_DICTIONARY_ABBREV = "DumpDict";
	
	/**
	 * Matched the same way as the listing commands, so 'dumpdict' and 'DUMPDICTIONARY' both select
	 * a dictionary dump.
	 */
	private static Set<String> infoQueryDumpDictionaryCommands = new HashSet<String>();
	static
	{
		infoQueryDumpDictionaryCommands.add(INFO_QUERY_DUMP_DICTIONARY.toLowerCase());
		infoQueryDumpDictionaryCommands.add(INFO_QUERY_DUMP_DICTIONARY_ABBREV.toLowerCase());
	}
	
	/**
	 * Compared without regard to case. Its Param is handed to ProviderClient.dumpState, as an
	 * empty string when absent.
	 */
	private static final String INFO_QUERY_DUMP_STATE = "DumpState";

	// these are created by typecheck() to enable error reporting in the typecheck process

	private Schema infoQueryInputSchema;
	/**
	 * Handles resolved by typecheck against the query input schema. processInfoQuery and the
	 * sample query tuples use them.
	 */
	private Schema.Field infoQueryInputCommandField;
	private Schema.Field infoQueryInputParamField;
	private Schema.Field infoQueryInputTagField;

	private Schema  infoQueryOutputSchema;
	/**
	 * Present only when replies are not lists. In that layout each reply tuple carries one row in
	 * Info1 to Info5, and a final tuple has Done set to true.
	 */
	private Schema.Field infoQueryOutputDoneField;
	// TODO use an enum here
	private Schema.Field infoQueryOutputCommandField;
	private Schema.Field infoQueryOutputParamField;
	private Schema.Field infoQueryOutputTagField;

	// as list
	private Schema.Field infoQueryOutputInfofield = null;
	// if not as list, individual info fields
	private Schema.Field infoQueryOutputInfo1Field;
	/**
	 * Info1 to Info5 hold the columns of one row. For a dictionary dump these are field id, name,
	 * long name, OMM type and length.
	 */
	private Schema.Field infoQueryOutputInfo2Field;
	private Schema.Field infoQueryOutputInfo3Field;
	private Schema.Field infoQueryOutputInfo4Field;
	private Schema.Field infoQueryOutputInfo5Field;

	//    ==============================================================
	
	// events
	private static final int EVENT_OUTPUT_PORT = 0;

	// -------- 
	
	private static final String EVENT_STREAM_EVENT_TYPE_FIELD_NAME = "EventType";
	/**
	 * Field names of the event output schema; sendEventTuple sets them by name.
	 */
	private static final String EVENT_STREAM_OBJECT_FIELD_NAME = "Object";
	private static final String EVENT_STREAM_ACTION_FIELD_NAME = "Action";
	private static final String EVENT_STREAM_INFO_FIELD_NAME = "Info"; // free text
	
	// these determine what goes in Event Type and Action fields
	public static final String EVENT_TYPE_LISTEN = "Listen";
	/**
	 * Each send method pairs its event type with one of the action strings below. For example, a
	 * login that is not accepted goes out as Login/Rejected.
	 */
	public static final String EVENT_TYPE_CLIENT_SESSION = "ClientSession";
	public static final String EVENT_TYPE_DICTIONARY = "Dictionary";
	public static final String EVENT_TYPE_ITEM = "Item";
	public static final String EVENT_TYPE_LOGIN = "Login";
	public static final String EVENT_TYPE_LOGOUT = "Logout";
	public static final String EVENT_TYPE_PUBLISH_ERROR = "PublishError";
	public static final String EVENT_TYPE_SUSPEND_RESUME = "Suspend/Resume";
	public static final String EVENT_TYPE_USER_INPUT = "UserInput";

	// TODO use constants from enum somewhere in ReutersRMDS to determine these
	public static final String EVENT_ACTION_SUCCEEDED = "Succeeded";
	/**
	 * Only listen events use Succeeded or Failed.
	 */
	public static final String EVENT_ACTION_FAILED = "Failed";
	
	public static final String EVENT_ACTION_SUSPEND = "Suspending";
	public static final String EVENT_ACTION_RESUME = "Resuming";
	public static final String EVENT_ACTION_ACCEPTED = "Accepted";
	public static final String EVENT_ACTION_REJECTED = "Rejected";
	public static final String EVENT_ACTION_DOWNLOADED = "Downloaded";
	public static final String EVENT_ACTION_ACTIVE = "Active";
	public static final String EVENT_ACTION_INACTIVE = "Inactive";
	public static final String EVENT_ACTION_SNAPSHOT = "Snapshot"; 
	public static final String EVENT_ACTION_SUBSCRIBE = "Subscribe";
	public static final String EVENT_ACTION_UNSUBSCRIBE = "Unsubscribe";

	/**
	 * Holds the schema returned by setOutputSchema in typecheck; sendEventTuple creates every
	 * event tuple from it.
	 */
	private Schema  eventOutputSchema;
	public int getEventOutputPort() { return EVENT_OUTPUT_PORT; }
	public Schema getEventOutputSchema() { return eventOutputSchema; }
	
	//    ==============================================================

	ProviderClient providerClient;
	/**
	 * Obtained from providerClient in init and null before that. processInfoQuery rejects a dump
	 * request while it is null.
	 */
	FieldDictionary dictionary;

//	 ==============================================================
	
	private static interface SBToOMMEncoder
	{
		/**
		 * Writes one value of sbField from tuple into ommEncoder after encodeOMMField has started
		 * the field entry. The adapter argument gives access to the enum tables and logging, and
		 * fiddef describes the target field.
		 */
		public void encode(ReutersRMDSPublish adapter, Tuple tuple, Schema.Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception;
	}
	
	// StreamBase type -> (OMM type -> encoder)
	private static Map<DataType, Map<Short, SBToOMMEncoder>> sbToOMMEncoderTable = new HashMap<DataType, Map<Short, SBToOMMEncoder>>();
	
	/**
	 * Thin wrappers over OMMEncoder. Their int and long overloads let the converters pass getInt
	 * or getLong results without casts.
	 */
	private static void encodeInt32(OMMEncoder ommEncoder, int i)
	{
		ommEncoder.encodeInt32(i);
	}

	public static void encodeUInt32(OMMEncoder ommEncoder, int i)
	{
		ommEncoder.encodeUInt32(i);
	}

	public static void encodeUInt32(OMMEncoder ommEncoder, long l)
	{
		ommEncoder.encodeUInt32(l);
	}

	private static void encodeInt64(OMMEncoder ommEncoder, int i) {
		ommEncoder.encodeInt64(i); 
	}

	private static void encodeInt64(OMMEncoder ommEncoder, long l) { ommEncoder.encodeInt64(l); }
	private static void encodeUInt64(OMMEncoder ommEncoder, long l) { ommEncoder.encodeUInt64(l); }
	private static void encodeReal32(OMMEncoder ommEncoder, int i, byte exponent) { ommEncoder.encodeReal32(i, exponent); }
	private static void encodeReal64(OMMEncoder ommEncoder, long l, byte exponent) {ommEncoder.encodeReal64(l, exponent); }
		
	/**
	 * Fills sbToOMMEncoderTable with one inner map per supported StreamBase type, keyed by OMM
	 * type. A pair missing here is rejected both by runtime schema validation and by
	 * encodeOMMField, so adding a converter enables the pair in both places.
	 */
	static 
	{
		// ============ BLOB 
		
		Map<Short, SBToOMMEncoder> blobConverters = new HashMap<Short, SBToOMMEncoder>();
		sbToOMMEncoderTable.put(DataType.BLOB, blobConverters);
		
		// Sends the bytes covered by the blob buffer's view as the field's bytes.
		blobConverters.put((short) 16, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeBytes(tuple.getBlobBuffer(sbField).copyBytes()); }});
		// Same byte copy, registered for a second OMM type key.
		blobConverters.put((short) 130, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeBytes(tuple.getBlobBuffer(sbField).copyBytes()); }});
		
		// ============ DOUBLE 

		Map<Short, SBToOMMEncoder> doubleConverters = new HashMap<Short, SBToOMMEncoder>();
		// A double can go to four OMM types. The float forms narrow the value to float first, so
		// 0.1 is sent as the nearest float.
		sbToOMMEncoderTable.put(DataType.DOUBLE, doubleConverters);

		doubleConverters.put((short) 5, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeFloat((float) tuple.getDouble(sbField)); }});
		// Sends the narrowed value with the fixed byte 10 rather than a value taken from the
		// tuple. The tuple-typed REAL32 converter takes the hint per value instead.
		doubleConverters.put(getOMMReal32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeReal32((float) tuple.getDouble(sbField), (byte) 10); }});
		doubleConverters.put((short) 6, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeDouble(tuple.getDouble(sbField)); }});
		// Sends the full double with the fixed byte 14.
		doubleConverters.put(getOMMReal64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeReal64(tuple.getDouble(sbField), (byte) 14); }});

		// ============ INT 
		
		// TODO how do you handle conversion exceptions? 
		// e.g. too big for SB fields?

		Map<Short, SBToOMMEncoder> intConverters = new HashMap<Short, SBToOMMEncoder>();
		// An int can target signed, unsigned, floating-point and enumeration OMM types. The
		// integer targets receive the int as it is.
		sbToOMMEncoderTable.put(DataType.INT, intConverters);

		intConverters.put(getOMMInt32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeInt32(ommEncoder, tuple.getInt(sbField)); }});

		intConverters.put(getOMMUInt32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeUInt32(ommEncoder, tuple.getInt(sbField)); }});
		intConverters.put(getOMMInt64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeInt64(ommEncoder, tuple.getInt(sbField)); }});
		intConverters.put(getOMMUInt64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeUInt64(ommEncoder, tuple.getInt(sbField)); }});

		// int to float follows Java widening rules, so ints beyond 2^24 can lose precision; for
		// example, 16777217 becomes 16777216.0.
		intConverters.put((short) 5, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeFloat(tuple.getInt(sbField)); }});
		// Passes the int as the mantissa with the fixed byte 14. The int and long REAL64
		// converters use the same byte.
		intConverters.put(getOMMReal32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeReal32(ommEncoder, tuple.getInt(sbField), (byte) 14); }});
		intConverters.put((short) 6, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeDouble(tuple.getInt(sbField)); }});
		intConverters.put(getOMMReal64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeReal64(ommEncoder, tuple.getInt(sbField), (byte) 14); }} );

		// enumeration: the int must be one of the field's enum values
		intConverters.put((short) 14, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { int i = tuple.getInt(sbField); adapter.validateEnumValue(fiddef, i); ommEncoder.encodeEnum(i); }});

		// ============ LONG
		
		Map<Short, SBToOMMEncoder> longConverters = new HashMap<Short, SBToOMMEncoder>();
		// A long can go to signed or unsigned 64-bit integers, double, REAL64 or unsigned 32-bit.
		sbToOMMEncoderTable.put(DataType.LONG, longConverters);

		// The 64-bit integer targets receive the long unchanged.
		longConverters.put(getOMMInt64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeInt64(ommEncoder, tuple.getLong(sbField)); }});
		longConverters.put(getOMMUInt64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeUInt64(ommEncoder, tuple.getLong(sbField)); }});
		
		// long to double follows Java rounding, so 9007199254740993 becomes 9007199254740992.0.
		longConverters.put((short) 6, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeDouble(tuple.getLong(sbField)); }});
		longConverters.put(getOMMReal64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { encodeReal64(ommEncoder, tuple.getLong(sbField), (byte) 14); }});

		// Values outside the unsigned 32-bit range are logged as truncated, but the long is still
		// passed to encodeUInt32 unchanged.
		longConverters.put(getOMMUInt32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { long l = tuple.getLong(sbField); if (l > 0xFFFFFFFFL || l < 0) adapter.warn("Value '" + l + "' was truncated to fit in '" + sbField.getName() + "' field"); encodeUInt32(ommEncoder, l); }});

		// ============ STRING 
		
		Map<Short, SBToOMMEncoder> stringConverters = new HashMap<Short, SBToOMMEncoder>();
		// Strings go to the OMM types named by each key, or to the enumeration type through the
		// enum tables. For REAL32, the text itself is passed to encodeString together with the
		// REAL32 type code.
		sbToOMMEncoderTable.put(DataType.STRING, stringConverters);

		stringConverters.put(getOMMReal32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeString(tuple.getString(sbField), getOMMReal32()); }});

		stringConverters.put((short) 17, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeString(tuple.getString(sbField), (short) 17); }});
		stringConverters.put((short) 18, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeString(tuple.getString(sbField), (short) 18); }});
		stringConverters.put((short) 19, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeString(tuple.getString(sbField), (short) 19); }});

		// enumeration: the string is looked up in the field's enum table
		stringConverters.put((short) 14, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { ommEncoder.encodeEnum(adapter.getEnumValue(fiddef, tuple.getString(sbField))); }});

		// ============ TIMESTAMP
		
		Map<Short, SBToOMMEncoder> timestampConverters = new HashMap<Short, SBToOMMEncoder>();
		// Each timestamp converter turns the Timestamp into a Date and then into a no-argument
		// GregorianCalendar, which uses the JVM default time zone. The encoded fields therefore
		// follow that zone.
		sbToOMMEncoderTable.put(DataType.TIMESTAMP, timestampConverters);

		// Date: does not have smaller granularity than day
		timestampConverters.put((short) 9, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { Calendar calendar = new GregorianCalendar(); calendar.setTime(tuple.getTimestamp(sbField).toDate()); ommEncoder.encodeDate(calendar); }});

		// TIME: no date information when moved to OMM field TODO warn if sent stream value had other info?
		timestampConverters.put((short) 10, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { Calendar calendar = new GregorianCalendar(); calendar.setTime(tuple.getTimestamp(sbField).toDate()); ommEncoder.encodeTime(calendar); }});

		// DATETIME: SB Timestamp includes all of this
		timestampConverters.put((short) 11, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple tuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception { Calendar calendar = new GregorianCalendar(); calendar.setTime(tuple.getTimestamp(sbField).toDate()); ommEncoder.encodeDateTime(calendar); }});

		// ============ TUPLE
		
		// short = omm type
		Map<Short, SBToOMMEncoder> tupleConverters = new HashMap<Short, SBToOMMEncoder>();
		// Tuple-typed fields carry either a value and hint pair for REAL32 or REAL64, or named
		// time sub-fields for date, time and date-time.
		sbToOMMEncoderTable.put(DataType.TUPLE, tupleConverters);
				
		// first field = value, second = hint.
		tupleConverters.put(getOMMReal32(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple topLevelTuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception 
		{
			// The sub-fields are read by position, whatever their names: index 0 is the value and
			// index 1 is the hint.
			Tuple tuple = topLevelTuple.getTuple(sbField);
			Schema tupleSchema = tuple.getSchema();
			String valueFieldName = tupleSchema.getField(0).getName();
			String hintFieldName = tupleSchema.getField(1).getName();
			// A null value or hint throws instead of being encoded as a blank field.
			if (tuple.isNull(0) || tuple.isNull(1))
				throw new Exception(String.format("In tuple field '%s', sub-fields '%s' and '%s' must be non-null to publish a REAL32 (price) value", sbField.getName(), valueFieldName, hintFieldName)); 
			// Only the value type is checked here. The hint is read with getInt, and schema
			// validation already requires it to be int.
			if (tuple.getSchema().getField(0).getDataType() != DataType.INT)
				throw new Exception(String.format("In tuple field '%s', sub-field '%s' must be of type '%s' to publish a REAL32 (price) value", sbField.getName(), valueFieldName, DataType.INT.getName())); 
			int value = tuple.getInt(0);
			int hint = tuple.getInt(1);
			// The hint selects the exponent through exponentMap. For example, value 123 with hint
			// 2 looks up exponent byte 12 and encodes mantissa 123 with it. A hint outside 0 to 14
			// is rejected.
			Byte exp = exponentMap.get(hint);
			
			if (exp == null)
				throw new Exception(String.format("In tuple field '%s', sub-field '%s' contains an invalid hint value: %d", sbField.getName(), hintFieldName, hint));
			
			encodeReal32(ommEncoder, value, exp);
		}});

		// first field = value, second = hint.
		tupleConverters.put(getOMMReal64(), new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple topLevelTuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception 
		{
			// This converter requires a long value, while the REAL32 one requires an int. The
			// dictionary type of the field picks the converter, not the type of the sub-field.
			Tuple tuple = topLevelTuple.getTuple(sbField);
			Schema tupleSchema = tuple.getSchema();
			String valueFieldName = tupleSchema.getField(0).getName();
			String hintFieldName = tupleSchema.getField(1).getName();
			if (tuple.isNull(0) || tuple.isNull(1))
				throw new Exception(String.format("In tuple field '%s', sub-fields '%s' and '%s' must be non-null to publish a REAL64 value", sbField.getName(), valueFieldName, hintFieldName));
			if (tuple.getSchema().getField(0).getDataType() != DataType.LONG)
				throw new Exception(String.format("In tuple field '%s', sub-field '%s' must be of type '%s' to publish a REAL64 value", sbField.getName(), valueFieldName, DataType.LONG.getName()));
			long value = tuple.getLong(0);
			int hint = tuple.getInt(1);

			// Uses the same hint table as REAL32, so hint 0 gives exponent byte 14.
			Byte exp = exponentMap.get(hint);
			
			if (exp == null)
				throw new Exception(String.format("In tuple field '%s', sub-field '%s' contains an invalid hint value: %d", sbField.getName(), hintFieldName, hint));
			
			encodeReal64(ommEncoder, value, exp);
		}});

		// Builds a time of day from named int sub-fields. A missing, null or non-int sub-field
		// counts as 0, so a tuple with only hour 9 and minute 30 set gives 9:30 with all smaller
		// parts zero.
		tupleConverters.put((short) 10, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple topLevelTuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception 
		{
			Tuple tuple = topLevelTuple.getTuple(sbField);
			Schema tupleSchema = tuple.getSchema();
			
			// Each part needs the name, an int type and a non-null value before it is read. Any
			// failed test yields 0 instead of an exception.
			int hour = tupleSchema.hasField("hour") && tupleSchema.getField("hour").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("hour") ? tuple.getInt("hour") : 0;
			int minute = tupleSchema.hasField("minute") && tupleSchema.getField("minute").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("minute") ? tuple.getInt("minute") : 0;
			int second = tupleSchema.hasField("second") && tupleSchema.getField("second").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("second") ? tuple.getInt("second") : 0;
			int millisecond = tupleSchema.hasField("millisecond") && tupleSchema.getField("millisecond").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("millisecond") ? tuple.getInt("millisecond") : 0;
			int microsecond = tupleSchema.hasField("microsecond") && tupleSchema.getField("microsecond").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("microsecond") ? tuple.getInt("microsecond") : 0;
			int nanosecond = tupleSchema.hasField("nanosecond") && tupleSchema.getField("nanosecond").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("nanosecond") ? tuple.getInt("nanosecond") : 0;

			ommEncoder.encodeTime(hour, minute, second, millisecond, microsecond, nanosecond);
		}});

		// Builds a date from the year, month and day sub-fields, each 0 when absent, null or not
		// int. The values go to encodeDate without range checks.
		tupleConverters.put((short) 9, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple topLevelTuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception 
		{
			Tuple tuple = topLevelTuple.getTuple(sbField);
			Schema tupleSchema = tuple.getSchema();
	
			int year = tupleSchema.hasField("year") && tupleSchema.getField("year").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("year") ? tuple.getInt("year") : 0;
			int month = tupleSchema.hasField("month") && tupleSchema.getField("month").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("month") ? tuple.getInt("month") : 0;
			int day = tupleSchema.hasField("day") && tupleSchema.getField("day").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("day") ? tuple.getInt("day") : 0;

			ommEncoder.encodeDate(year, month, day);

		}});

		// Builds a date-time the same way from all nine time sub-fields, so a tuple with only
		// year, month and day gives midnight of that date.
		tupleConverters.put((short) 11, new SBToOMMEncoder() { public void encode(ReutersRMDSPublish adapter, Tuple topLevelTuple, Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception 
		{
			Tuple tuple = topLevelTuple.getTuple(sbField);
			Schema tupleSchema = tuple.getSchema();

			int year = tupleSchema.hasField("year") && tupleSchema.getField("year").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("year") ? tuple.getInt("year") : 0;
	
			int month = tupleSchema.hasField("month") && tupleSchema.getField("month").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("month") ? tuple.getInt("month") : 0;
			int day = tupleSchema.hasField("day") && tupleSchema.getField("day").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("day") ? tuple.getInt("day") : 0;
			int hour = tupleSchema.hasField("hour") && tupleSchema.getField("hour").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("hour") ? tuple.getInt("hour") : 0;
			int minute = tupleSchema.hasField("minute") && tupleSchema.getField("minute").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("minute") ? tuple.getInt("minute") : 0;
			int second = tupleSchema.hasField("second") && tupleSchema.getField("second").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("second") ? tuple.getInt("second") : 0;
			
			int millisecond = tupleSchema.hasField("millisecond") && tupleSchema.getField("millisecond").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("millisecond") ? tuple.getInt("millisecond") : 0;
			int microsecond = tupleSchema.hasField("microsecond") && tupleSchema.getField("microsecond").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("microsecond") ? tuple.getInt("microsecond") : 0;
			int nanosecond = tupleSchema.hasField("nanosecond") && tupleSchema.getField("nanosecond").getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull("nanosecond") ? tuple.getInt("nanosecond") : 0;
			
			ommEncoder.encodeDateTime(year, month, day, hour, minute, second, millisecond, microsecond, nanosecond);

		}});

	}

		/**
		 * Looks up the converter first by the field's StreamBase type, then by the OMM type from
		 * the dictionary entry, and only then starts the field entry. An unsupported pair
		 * therefore throws before anything is written to the encoder. For example, an int field
		 * whose dictionary type is REAL64 picks the int REAL64 converter.
		 */
		public void encodeOMMField(Tuple tuple, Schema.Field sbField, FidDef fiddef, OMMEncoder ommEncoder) throws Exception
		{
			DataType sbType = sbField.getDataType();
			short ommType = fiddef.getOMMType();

			Map<Short, SBToOMMEncoder> sbToOMMEocoders = sbToOMMEncoderTable.get(sbType);
			if (sbToOMMEocoders == null)
			{
				throw new Exception("StreamBase field '" + sbField.getName() + "' uses unsupported data type: '" + sbType.toString() + "'");
			}
			SBToOMMEncoder sbToOMMEncoder = sbToOMMEocoders.get(ommType);
			if (sbToOMMEncoder == null)
			{
				throw new Exception("StreamBase field '" + sbField.getName() + "' uses unsupported data type conversion: '" + sbType.toString() + "' -> " + OMMTypes.toString(ommType) + "'");
			}
			// The entry must be started with the field id and OMM type before the converter writes
			// the value.
			ommEncoder.encodeFieldEntryInit(fiddef.getFieldId(), ommType);
			sbToOMMEncoder.encode(this, tuple, sbField, fiddef, ommEncoder);
		}

		/**
		 * A type counts as valid when it has any converter map at all.
		 */
		public boolean isValidStreamBaseDatatype(DataType sbType)
		{
			return sbToOMMEncoderTable.containsKey(sbType);
		}

		/**
		 * Used by runtime validation, so that it accepts exactly the pairs encodeOMMField can
		 * encode.
		 */
		public boolean isValidStreamBaseToOMMDatatypeConversion(DataType sbType, short ommType)
		{
			return isValidStreamBaseDatatype(sbType) && sbToOMMEncoderTable.get(sbType).containsKey(ommType);
		}

//	bridges between StreamBase enums and OMM

		private static Map<Integer, Byte> exponentMap = new HashMap<Integer, Byte>();
		
		/**
		 * Maps each hint h from 0 to 14 to the exponent byte 14 - h; for example, hint 4 gives 10.
		 */
		static
		{
			// hint -> OMM exponent; hints outside 0..14 are invalid
			exponentMap.put(0, (byte) 14);
			exponentMap.put(1, (byte) 13);
			exponentMap.put(2, (byte) 12);
			exponentMap.put(3, (byte) 11);
			exponentMap.put(4, (byte) 10);
			exponentMap.put(5, (byte) 9);
			exponentMap.put(6, (byte) 8);
			exponentMap.put(7, (byte) 7);
			exponentMap.put(8, (byte) 6);
			exponentMap.put(9, (byte) 5);
			exponentMap.put(10, (byte) 4);
			exponentMap.put(11, (byte) 3);
			exponentMap.put(12, (byte) 2);
			exponentMap.put(13, (byte) 1);
			exponentMap.put(14, (byte) 0);
		}

		/**
		 * The insertion order sets the order in which error messages list the valid types:
		 * REFRESH, UPDATE, STATUS.
		 */
		private static Map<String, Byte> messageTypeTable = new LinkedHashMap<String, Byte>(); 
		static
		{
			messageTypeTable.put(PUBLISH_INPUT_MESSAGE_TYPE_REFRESH, (byte) 6);
			messageTypeTable.put(PUBLISH_INPUT_MESSAGE_TYPE_UPDATE, (byte) 8);
			messageTypeTable.put(PUBLISH_INPUT_MESSAGE_TYPE_STATUS, (byte) 7);
		}
		public static boolean isValidMessageType(String messageTypeString)
		{
			return messageTypeTable.containsKey(messageTypeString);
		}
		/**
		 * Exact, case-sensitive lookup. Null or an unknown string throws a TupleException that
		 * lists the valid types, so 'refresh' fails.
		 */
		public static byte parseMessageType(String string) throws TupleException
		{
			Byte ret = (string == null ? null : messageTypeTable.get(string));
			if (ret == null)
				throw new TupleException(String.format("Invalid message type: '%s'. Valid types are %s", string, Util.join(", ", messageTypeTable.keySet())));
			return ret;
		}

		/**
		 * Keys are the action names that OMMMapEntry.Action.toString gives for the three listed
		 * values, with any 'Action.' prefix removed.
		 */
		private static Map<String, Byte> actionTable = new LinkedHashMap<String, Byte>(); 
		static
		{
			for (byte action : new byte[] {2, 1, 3})
			{
				String actionString = OMMMapEntry.Action.toString(action);
				// Stripping the prefix lets tuples carry the bare name. A name without the prefix
				// is used unchanged.
				if (actionString.startsWith("Action."))
					actionString = actionString.substring("Action.".length());
				
				actionTable.put(actionString, action);
			}
		}
		/**
		 * Null or unknown text throws. processPublishTuple tolerates this only on refresh-complete
		 * tuples.
		 */
		public static byte parseAction(String string) throws TupleException
		{
			Byte ret = (string == null ? null : actionTable.get(string));
			if (ret == null)
				throw new TupleException(String.format("Invalid action value: '%s'. Valid values are %s", string, Util.join(", ", actionTable.keySet())));
			return ret;
		}

		/**
		 * Names come from OMMState.Stream.toString in the listed order, which is also the order
		 * shown in error messages.
		 */
		private static Map<String, Byte> streamStateTable = new LinkedHashMap<String, Byte>(); 
		static
		{
			for (byte streamState : new byte[] {4, 3, 2, 1, 5, 0})
				streamStateTable.put(OMMState.Stream.toString(streamState), streamState);
		}
		/**
		 * A null StreamState defaults to byte 1 instead of throwing; this includes an empty
		 * string, which retrieveStringField turns into null. Any other unknown name throws.
		 */
		public static byte parseStreamState(String string) throws TupleException
		{
			Byte ret = (string == null ? new Byte((byte) 1) : streamStateTable.get(string));
			if (ret == null)
				throw new TupleException(String.format("Invalid stream state value: '%s'. Valid values are %s", string, Util.join(", ", streamStateTable.keySet())));
			return ret;
		}

		private static Map<String, Byte> dataStateTable = new LinkedHashMap<String, Byte>(); 
		static
		{
			// The list includes getOMMDataStateUnspecified, so the default value also has a name
			// that a tuple can give.
			for (byte dataState : new byte[] {1, 2, getOMMDataStateUnspecified()})
				dataStateTable.put(OMMState.Data.toString(dataState), dataState);
		}
		private static byte getOMMDataStateUnspecified()
		{
			return 0;
		}
		/**
		 * Null defaults to getOMMDataStateUnspecified; unknown names throw with the list of valid
		 * ones.
		 */
		public static byte parseDataState(String string) throws TupleException
		{
			Byte ret = (string == null ? new Byte(getOMMDataStateUnspecified()) : dataStateTable.get(string));
			if (ret == null)
				throw new TupleException(String.format("Invalid data state value: '%s'. Valid values are %s", string, Util.join(", ", dataStateTable.keySet())));
			return ret;
		}

		/**
		 * Keys are the OMMState.Code names of the listed values, in the listed order.
		 */
		private static Map<String, Byte> statusCodeTable = new LinkedHashMap<String, Byte>(); 
		static
		{
			for (byte statusCode : new byte[] {14, 10, 9, 11, 4, 7, 127, 12, 0, 3, 1, 16, 6, 8, 15, 2, 13, 5})
				statusCodeTable.put(OMMState.Code.toString(statusCode), statusCode);
		}		
		/**
		 * Null defaults to code 0; unknown names throw with the full list of valid codes.
		 */
		public static byte parseStatusCode(String string) throws TupleException
		{
			Byte ret = (string == null ? new Byte((byte) 0) : statusCodeTable.get(string));
			if (ret == null)
				throw new TupleException(String.format("Invalid status code value: '%s'. Valid values are %s", string, Util.join(", ", statusCodeTable.keySet())));
			return ret;
		}
		
	// these maps map enum names to integers per field id, and hold the valid integers per field id.
	// they are based on the enum table file
	
	private Map<Short, Map<String, Integer>> enumMappingTable;  
	/**
	 * Both tables are keyed by field id and filled in init by
	 * createEnumMappingAndValidationTables. Only enumeration fields used in the publish schema get
	 * entries.
	 */
	private Map<Short, Set<Integer>> enumValidationTable;  

	// TODO add reverse map to allow output of fid field values in human readable format?

	// get the enum value for a name
	public int getEnumValue(FidDef fiddef, String s) throws TupleException
	{
		// Resolves a display name to its number. The input is trimmed just like the stored names,
		// so if the field's table maps 'X' to 5, ' X ' also gives 5.
		short fiddefId = fiddef.getFieldId();
		Map<String, Integer> enumsForField = enumMappingTable.get(fiddefId);
		if (enumsForField == null) 
			throw new TupleException("Unrecognized Reuters enumeration field '" + fiddef.getName() + "'");
		Integer i = enumsForField.get(s.trim());
		if (i == null)
			throw new TupleException("Invalid enumeration value '" + s + "' for Reuters field '" + fiddef.getName() + "'");
		return i;
	}

	/**
	 * Checks a raw int against the values listed for the field. Unlike getEnumValue no name is
	 * involved, so any listed number passes.
	 */
	public void validateEnumValue(FidDef fiddef, int i) throws TupleException
	{
		short fiddefId = fiddef.getFieldId();
		// A field with no table entry throws. That happens when the field was not an enumeration
		// field of the publish schema at init.
		Set<Integer> validIntsForField = enumValidationTable.get(fiddefId);
		if (validIntsForField == null)
			throw new TupleException("Unrecognized Reuters enumeration field '" + fiddef.getName() + "'");
		if (!validIntsForField.contains(i))
			throw new TupleException("Invalid enumeration value '" + i + "' for Reuters field '" + fiddef.getName() + "'");
	}

	/**
	 * Give names to the OMM type codes used as keys in the converter tables.
	 */
	private static short getOMMInt32() { return 1; }
	public static short getOMMUInt32() { return 2; }
	private static short getOMMInt64() { return 3; }
	private static short getOMMUInt64() { return 4; }
	private static short getOMMReal32() { return 7; }
	private static short getOMMReal64() { return 8; }
	
	// build the enum tables for the enumeration fields of the market data and summary fields
	private void createEnumMappingAndValidationTables(Schema.Field[] marketDataFields, Schema.Field[] summaryFields, FieldDictionary dictionary)
	{
		// fid -> map string value -> int
		enumMappingTable = new HashMap<Short, Map<String,Integer>>();
		// Both tables are rebuilt from scratch on each call, so a second init replaces the earlier
		// tables instead of merging with them.
		enumValidationTable = new HashMap<Short, Set<Integer>>();

		// Maps field id to schema field name for every schema field whose dictionary type is the
		// enumeration type 14. Only these ids get tables.
		Map<Short, String> enumFIDs = new HashMap<Short,String>();

		for (Field[] fields : new Schema.Field[][] {marketDataFields, summaryFields})
		{
			if (fields != null)
			{
				for (Schema.Field sbField : fields)
				{
					// The dictionary lookup uses the schema field's short name. Fields not found
					// in the dictionary are skipped here and reported by validation.
					String fieldName = sbField.getShortName();
					FidDef fiddef = dictionary.getFidDef(fieldName);
					if (fiddef != null && fiddef.getOMMType() == 14)
					{
						enumFIDs.put(fiddef.getFieldId(), fieldName);
					}
				}
			}
		}

		// One enum table can list several field ids, and each matching id receives its own name
		// and value maps.
		EnumTable[] enumTables = dictionary.getEnumTables();
		for (EnumTable table : enumTables)
		{
			if (table != null)
			{
				for (short fid : table.getFieldIds())
				{
					if (enumFIDs.containsKey(fid))
					{
						// Names and values are parallel arrays: names[i] is the display text for
						// values[i].
						String[] names = table.getExpandedValues();
						int[] values = table.getEnumValues();

						Map<String, Integer> mappingsForFID = new HashMap<String, Integer>();
						Set<Integer> validIntsPerFID = new HashSet<Integer>();
						// If two names trim to the same text, the later value wins in the name
						// map, while both values stay valid.
						for (int i = 0; i < values.length; i++)
						{
							String name = names[i];
							int value = values[i];

							mappingsForFID.put(name.trim(), value);	// in case cells have whitespace from poor formatting
							validIntsPerFID.add(value);
						}
						enumMappingTable.put(fid, mappingsForFID);
						enumValidationTable.put(fid, validIntsPerFID);
					}				
				}
			}
		}
	}
	
//	 ==============================================================
	
	private boolean suspended = false;
	/**
	 * Counts suspend calls; resumed skips its event while the count is zero.
	 */
	private int suspendCount = 0;

	public boolean isSuspended() {return suspended;}
	public void setSuspended(boolean b) {suspended = b;}

	/**
	 * Sets port hints of two inputs and two outputs. The dictionary file names start null, so
	 * typecheck demands them.
	 */
	public ReutersRMDSPublish()
	{
		super();
		setShortDisplayName(ADAPTER_SHORT_NAME); // reflected in GUI
		setDisplayName(ADAPTER_NAME);

		fieldDictionaryFilename = null;
		enumDictionaryFilename = null;
		setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
	}

//	=============================
	// for palette
	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		// Icons for the canvas and the palette; any other icon kind gets null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("/com/melnodor/sb/adapter/reutersrmdspub/ThomsonReuters24x24.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("/com/melnodor/sb/adapter/reutersrmdspub/ThomsonReuters32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("/com/melnodor/sb/adapter/reutersrmdspub/ThomsonReuters16x16.png");
		default:
			return null;
		}
	}
//	=============================
	
	// NOTE: if this input schema passed to typecheck isn't the same one that will be 
	// input to processTuples, then the debugging will either fail and/or put tuples on the wrong port.
	public void typecheck() throws TypecheckException 
	{	
		// --- validate license
		if (!debugging && !LicenseHolder.allowFeature("Reuters publish") && !LicenseHolder.allowFeature("Thomson Reuters publish"))
			throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
		
		// The checks run in a fixed order and stop at the first failure. Each one names the
		// property involved.
		if (serviceName == null || serviceName.length() == 0)
			throw new PropertyTypecheckException(this, "ServiceName", "Invalid publish service name");

		// The numeric model is set here as well as in setReutersMessageModel. The later steps rely
		// on isHierarchicalMessageModel, so they depend on this value.
		Short messageModel = messageModelMap.get(reutersMessageModel);
		if (messageModel == null)
		{
			throw new PropertyTypecheckException(this, "ReutersMessageModel", "Unsupported RDM message model: '" + reutersMessageModel + "'");
		}
		reutersMessageModelValue = messageModel;
		
		requireInputPortCount(TOTAL_INPUT_PORTS);
		
		String filename;
		
		filename = getRFAConfigurationFile();
		if (filename != null && filename.length() > 0)
		{
			try
			{
				// The RFA configuration file is optional. When given, it is opened and closed only
				// to prove that it can be opened.
				ResourceOrFile.open(filename, this).close();
			}
			catch (Exception e)
			{
				throw new PropertyTypecheckException(this, "RFAConfigurationFile", "Invalid RFA Configuration File: " + e.getMessage());
			}
		}
		
		boolean isValidSession = false;
		if (rfaSessionName != null)
		{
			// 'NS::Session' splits into two non-blank parts and passes. 'NS::' gives one part and
			// 'a::b::c' gives three, so both fail.
			String[] namespaceAndSession = rfaSessionName.trim().split("::");
			if (namespaceAndSession.length == 2 && namespaceAndSession[0].trim().length() > 0 && namespaceAndSession[1].trim().length() > 0)
				isValidSession = true;
		}
		if (isValidSession == false)
			throw new PropertyTypecheckException(this, "RFASessionName", "Invalid RFA session: '" + rfaSessionName + "'; it must be in the form 'namespace::session'");
		
		filename = getFieldDictionaryFilename();
		if (filename == null || filename.length() == 0)
			throw new PropertyTypecheckException(this, "FieldDictionaryFilename", "A Field Dictionary File Name must be provided");
		try
		{
			// Both dictionary files are required and must open; their contents are not parsed
			// here.
			ResourceOrFile.open(filename, this);
		}
		catch (Exception e)
		{
			throw new PropertyTypecheckException(this, "FieldDictionaryFilename", "Invalid Field Dictionary File Name: " + e.getMessage());
		}

		filename = getEnumDictionaryFilename();
		if (filename == null || filename.length() == 0)
			throw new PropertyTypecheckException(this, "EnumDictionaryFilename", "An Enumeration Dictionary File Name must be provided");
		try
		{
			ResourceOrFile.open(filename, this);
		}
		catch (Exception e)
		{
			throw new PropertyTypecheckException(this, "EnumDictionaryFilename", "Invalid Enumeration Dictionary File Name: " + e.getMessage());
		}
		
		// In debug mode typecheck builds the publish schema itself, with all sample fields,
		// instead of reading port 0's schema.
		publishInputSchema = debugging ? createActualPublishInputSchema("", true) : getInputSchema(PUBLISH_INPUT_PORT);
		// SummaryData and MarketData fields are checked at runtime against the dictionary
		Schema expectedPublishInputSchema = createExpectedPublishInputSchema(false);

	    if (debug())
	    {
	    	debug("Publish input schema:\n" + Xml.serialize(publishInputSchema.as_xml()));
	    }

		try
		{
			// Collects every mismatch into one message rather than stopping at the first.
			validatePublishSchema(expectedPublishInputSchema, publishInputSchema);
		}
		catch (Exception e)
		{
			throw new TypecheckException(getLocation(), "Error(s) in schema of publish input port (" + PUBLISH_INPUT_PORT + "): " + e.getMessage());			
		}

		Field metadataField;
		try
		{
			// Field handles are resolved once here and then used for every tuple, which is why
			// typecheck must run before any tuple is processed.
			metadataField = publishInputSchema.getField(PUBLISH_INPUT_META_DATA_FIELD_NAME);			
			publishInputMessageTypeField = metadataField.getNestedField(PUBLISH_INPUT_MESSAGE_TYPE_FIELD_NAME);
			publishInputItemField = metadataField.getNestedField(PUBLISH_INPUT_ITEM_FIELD_NAME);
			if (isHierarchicalMessageModel())
			{
				publishInputRefreshCompleteField = metadataField.getNestedField(PUBLISH_INPUT_REFRESH_COMPLETE_FIELD_NAME);
				publishInputActionField = metadataField.getNestedField(PUBLISH_INPUT_ACTION_FIELD_NAME);
				publishInputKeyField = metadataField.getNestedField(PUBLISH_INPUT_KEY_FIELD_NAME);		
			}
			publishInputStreamStateField = metadataField.getNestedField(PUBLISH_INPUT_STREAM_STATE_FIELD_NAME);
			publishInputDataStateField = metadataField.getNestedField(PUBLISH_INPUT_DATA_STATE_FIELD_NAME);
			publishInputStatusCodeField = metadataField.getNestedField(PUBLISH_INPUT_STATUS_CODE_FIELD_NAME);
			publishInputStatusTextField = metadataField.getNestedField(PUBLISH_INPUT_STATUS_TEXT_FIELD_NAME);
		}
		catch (Exception e)
		{
			throw new TypecheckException(getLocation(), e.getMessage());			
		}
		
		// In debug mode the query schema is built here too; otherwise it comes from port 1.
		infoQueryInputSchema = (debugging ? createActualInfoQueryInputSchema() : getInputSchema(getInfoQueryInputPort()));
		Schema infoSchema = createExpectedInfoQueryInputSchema();
		// AdapterUtil.validateSchema compares the query port schema with the expected Command,
		// Param and Tag strings.
		AdapterUtil.validateSchema(this, infoSchema, infoQueryInputSchema, true, getInfoQueryInputPort(), "information query");

		try
		{
			infoQueryInputCommandField = infoQueryInputSchema.getField(INFO_QUERY_INPUT_COMMAND_FIELD_NAME);
			infoQueryInputParamField = infoQueryInputSchema.getField(INFO_QUERY_INPUT_PARAM_FIELD_NAME);
			infoQueryInputTagField = infoQueryInputSchema.getField(INFO_QUERY_INPUT_TAG_FIELD_NAME);
		}
		catch (Exception e)
		{
			throw new TypecheckException(getLocation(), e);			
		}

		// set schemas
		try {

			// The output schemas depend on properties. The reply layout follows
			// isOutputInfoQueryAsList, so changing that property needs another typecheck.
			eventOutputSchema = createEventOutputSchema(); 
			eventOutputSchema = setOutputSchema(EVENT_OUTPUT_PORT, eventOutputSchema);

			infoQueryOutputSchema = createInfoQueryOutputSchema();
			// Fields are looked up on the created schema. The ones the chosen layout does not use
			// are left null, and each send method touches only its own layout's fields.
			infoQueryOutputDoneField = (isOutputInfoQueryAsList() ? null : infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_DONE_FIELD_NAME));
			infoQueryOutputCommandField = infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_COMMAND_FIELD_NAME);
			infoQueryOutputParamField = infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_PARAM_FIELD_NAME);
			infoQueryOutputTagField = infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_TAG_FIELD_NAME);
			infoQueryOutputInfofield = isOutputInfoQueryAsList() ? infoQueryOutputSchema.getField(INFO_QUERY_OUTPUT_INFO_FIELD_NAME) : null; 
			infoQueryOutputInfo1Field = isOutputInfoQueryAsList() ? null : infoQueryOutputSchema.getField("Info1"); 
			infoQueryOutputInfo2Field = isOutputInfoQueryAsList() ? null : infoQueryOutputSchema.getField("Info2"); 
			infoQueryOutputInfo3Field = isOutputInfoQueryAsList() ? null : infoQueryOutputSchema.getField("Info3"); 
			infoQueryOutputInfo4Field = isOutputInfoQueryAsList() ? null : infoQueryOutputSchema.getField("Info4"); 
			infoQueryOutputInfo5Field = isOutputInfoQueryAsList() ? null : infoQueryOutputSchema.getField("Info5"); 
			infoQueryOutputSchema = setOutputSchema(INFO_QUERY_OUTPUT_PORT, infoQueryOutputSchema);
		}	
		catch (Exception e)
		{
			throw new TypecheckException(getLocation(), e);
		}
		
	}
	
	/**
	 * Checks the actual publish schema against the expected one in layers: the top-level tuple
	 * fields, then the MetaData sub-fields by name and type, then the types inside MarketData and
	 * SummaryData. All problems are joined with '; ' and thrown as one Exception. For example, a
	 * missing MetaData.Item and an extra top-level field give two messages in one throw.
	 */
	private void validatePublishSchema(Schema expectedPublishSchema, Schema actualPublishSchema) throws Exception
	{
	    StringBuilder sb = new StringBuilder();
	    String semi = "";

	    // check the top-level fields

	    Field[] expectedTopLevelFields = expectedPublishSchema.getFields();
	    // Names from the expected schema, used afterwards to flag any extra top-level field.
	    Set<String> expectedTupLevelFieldNames = new HashSet<String>();
		for (Field expectedTopLevelField : expectedTopLevelFields)
		{			
			String expectedTopLevelFieldName = expectedTopLevelField.getName();
			expectedTupLevelFieldNames.add(expectedTopLevelFieldName);
			try
			{
				// getField throws TupleException for a missing name; the catch below reports it as
				// missing.
				Field actualTopLevelField = actualPublishSchema.getField(expectedTopLevelFieldName);
				if (actualTopLevelField.getDataType() != DataType.TUPLE)
				{
					sb.append(semi + "field '" + expectedTopLevelFieldName + "' is expected to be of type " + DataType.TUPLE.toString());
					semi = "; ";
				}
			}
			catch (TupleException e)
			{
				sb.append(semi + "field '" + expectedTopLevelFieldName + " (" + DataType.TUPLE.toString() + ")' is missing");
				semi = "; ";
			}			
		}

		// check for unexpected top level fields

		for (Field field : actualPublishSchema.fields())
		{
			String actualFieldName = field.getName();
			if (!expectedTupLevelFieldNames.contains(actualFieldName))
			{
				sb.append(semi + "unexpected top-level field: '" + actualFieldName + "'");
				semi = "; ";
			}
		}

		
		// MetaData sub-fields are checked only if MetaData exists and is a tuple. Otherwise the
		// earlier loop has already reported it.
		if (actualPublishSchema.hasField(PUBLISH_INPUT_META_DATA_FIELD_NAME))
		{
			// validate that the MetaData field has the expected nested fields
			Field actualPublishField = actualPublishSchema.getField(PUBLISH_INPUT_META_DATA_FIELD_NAME);
			if (actualPublishField.getDataType() == DataType.TUPLE)
			{
				Schema expectedMetaDataSchema = expectedPublishSchema.getField(PUBLISH_INPUT_META_DATA_FIELD_NAME).getSchema();
				Schema actualMetaDataSchema = actualPublishField.getSchema();

				// PHASE 1: validate MetaData Fields by expected names.
				// First, verify we have each of the expected meta fields.
				for (Field expectedField : expectedMetaDataSchema.getFields())
				{
					String expectedFieldName = expectedField.getName();
					try
					{
						Field actualField = actualMetaDataSchema.getField(expectedFieldName);
						String actualFieldName = expectedField.getName();

						// Compares the DataType only. For example, a string RefreshComplete is
						// reported with the expected type's name.
						if (actualField.getDataType() != expectedField.getDataType())
						{
							sb.append(semi + "field '" + PUBLISH_INPUT_META_DATA_FIELD_NAME + "." + actualFieldName + "' is expected to be of type " + expectedField.getDataType().getName());
							semi = "; ";
						}
					}
					catch (TupleException e)
					{
						String expectedType = expectedField.getDataType().toString();
						sb.append(semi + "field '" + PUBLISH_INPUT_META_DATA_FIELD_NAME + "." + expectedFieldName + " (" + expectedType + ")' is missing");
						semi = "; ";
					}
				}
				// Secondly, verify that all fields in MetaData were accounted for
				for (Field actualField : actualMetaDataSchema.getFields())
				{
					String actualFieldName = actualField.getName();
					try
					{
						// Any MetaData sub-field that is not in the expected schema is an error.
						// For Market Price this includes RefreshComplete, Action and Key.
						expectedMetaDataSchema.getField(actualFieldName);
					}
					catch (TupleException e)
					{
						sb.append(semi + "unexpected Field '" + PUBLISH_INPUT_META_DATA_FIELD_NAME + "." + actualFieldName + "' found");
						semi = "; ";
					}
				}
			}
		}

		// check for supported datatypes in marketdata and summary data
		for (String topLevelFieldName : new String[] {PUBLISH_INPUT_MARKET_DATA_FIELD_NAME, PUBLISH_INPUT_SUMMARY_DATA_FIELD_NAME})
		{
			try
			{
				// A missing MarketData or SummaryData makes getField throw, and the catch below
				// skips the type checks for it.
				Field marketDataField = actualPublishSchema.getField(topLevelFieldName);
				
				for (Field field : marketDataField.getSchema().getFields())
				{
					DataType type = field.getDataType();
					
					// isSupportedDatatype rejects list and function fields here. Whether a type
					// also has a converter for its dictionary type is checked only in init.
					if (!isSupportedDatatype(type))
					{
						sb.append(String.format("%sfield '%s.%s' uses an unsupported data type: '%s'", semi, topLevelFieldName, field.getName(), type.getName()));
						semi = "; ";
					}
					
					// tuples must be either all time fields or value + hint fields
					if (type == DataType.TUPLE)
					{
						Schema nestedSchema = field.getSchema();
						
						// A tuple sub-field passes if all of its fields are known time names of
						// type int, or if it is exactly an int or long value followed by an int
						// hint. For example, {value int, hint int} and {hour int, minute int}
						// pass, while {value double, hint int} fails.
						boolean allTimeFields = checkAllTimeFields(nestedSchema);
						
						if (!allTimeFields)
						{
							if (nestedSchema.getFieldCount() != 2 ||
									(nestedSchema.getField(0).getDataType() != DataType.INT && nestedSchema.getField(0).getDataType() != DataType.LONG) || 
									 nestedSchema.getField(1).getDataType() != DataType.INT)
							{
								sb.append(String.format("%sfield '%s.%s' must have exactly two sub-fields. The first (value) must be of type 'int' to publish a REAL32 (PRICE) or 'long' to publish a REAL64. The second (hint) must be of type 'int'.  Or all fields must be time fields (%s) of type 'int'", 
															semi, topLevelFieldName, field.getName(), String.join(",", StreambaseToOMMEncoder.TIME_FIELDS)));
								semi = "; ";
							}
						}

					}
				}
			}
			catch (TupleException e)
			{
				// ignore
			}		
		}
		
		// One throw carries every problem found.
		if (sb.length() > 0)
		{
			throw new Exception(sb.toString());
		}
		
	}
	
	/**
	 * Returns true only when every field is an int named in StreambaseToOMMEncoder.TIME_FIELDS. A
	 * schema with no fields also returns true, because the loop never runs.
	 */
	private boolean checkAllTimeFields(Schema nestedSchema)
	{
		for (Field field : nestedSchema.fields())
		{
			// A field fails on a name outside TIME_FIELDS or on any complete type other than int.
			if (!(StreambaseToOMMEncoder.TIME_FIELDS.contains(field.getName()) && field.getCompleteDataType().equals(CompleteDataType.forInt())))
				return false;
		}
		
		return true;
	}
	
	// PHASE 2: validate SummaryData and MarketData Fields -- must do this at runtime because depends on the dictionary
	private void validatePublishSchemaNonMetatDataFields(Schema.Field[] marketDataFields, Schema.Field[] summaryFields, FieldDictionary dictionary) throws Exception
	{
		// Runs in init after the dictionary is loaded. Each MarketData and SummaryData field must
		// exist in the dictionary, and its type pair must have a converter. Errors are gathered
		// and thrown together, which makes init fail.
		StringBuilder errors = new StringBuilder();
		String semi = "";

		for (Field[] fields : new Schema.Field[][] {marketDataFields, summaryFields})
		{
			if (fields != null)
			{
				for (Field sbField : fields)
				{
					String fieldName = sbField.getShortName();
					FidDef fiddef = dictionary.getFidDef(fieldName);
					// A field unknown to the dictionary is reported, and its type check is
					// skipped.
					if (fiddef == null)
					{
						errors.append(semi + "Publish input schema field '" + fieldName + "' is not present in the data dictionary");
						semi = "; ";
					}
					else
					{
						short ommType = fiddef.getOMMType();
						DataType sbType = sbField.getDataType();

						if (debug())
						debug("Publish input stream field: " + fieldName + "', SB type: " + sbType.toString() + ", OMM type: " + OMMTypes.toString(ommType));
						// The first test catches a StreamBase type with no converter map; the
						// second catches a map that lacks the field's OMM type.
						if (!isValidStreamBaseDatatype(sbType))
						{
							errors.append(semi + "Unsupported StreamBase data type for '" + fieldName + "' field: '" + sbType.toString() + "'");
							semi = "; ";
						}
						else if (!isValidStreamBaseToOMMDatatypeConversion(sbType, ommType))
						{
							errors.append(semi + "Incompatible StreamBase and Reuters data types for '" + fieldName + "' field, SB type: '" + sbType.toString() + "', Reuters type: '" + OMMTypes.toString(ommType) + "'");
							semi = "; ";
						}
					}
				}
			}
		}

		if (errors.length() > 0)
		{
			throw new Exception("Errors validating publish input schema: " + errors.toString());

		}

	}

	/**
	 * typecheck passes false, so MarketData and SummaryData are empty tuples. Validation then
	 * checks only that they exist as tuples and that MetaData matches exactly. The true branch
	 * lists sample fields like createActualPublishInputSchema, but with plain doubles where that
	 * method uses value and hint tuples.
	 */
	private Schema createExpectedPublishInputSchema(boolean includeNonMetaDataFields)
	{
		List<Field> topLevelSchemaFields = new ArrayList<Field>();
		
		List<Field> metadataFields = new ArrayList<Field>();
		
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_MESSAGE_TYPE_FIELD_NAME));
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_ITEM_FIELD_NAME));
		// The MetaData layout must mirror createActualPublishInputSchema, because validation
		// demands exact name matches in both directions.
		if (isHierarchicalMessageModel())
		{
			metadataFields.add(Schema.createField(DataType.BOOL, PUBLISH_INPUT_REFRESH_COMPLETE_FIELD_NAME));
			metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_ACTION_FIELD_NAME));
			metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_KEY_FIELD_NAME));
		}
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_STREAM_STATE_FIELD_NAME));
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_DATA_STATE_FIELD_NAME));

		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_STATUS_CODE_FIELD_NAME));
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_STATUS_TEXT_FIELD_NAME));
		topLevelSchemaFields.add(Schema.createTupleField(PUBLISH_INPUT_META_DATA_FIELD_NAME, new Schema(null, metadataFields)));
		if (isHierarchicalMessageModel())
		{
			List<Field> summaryFields = new ArrayList<Field>();
			// Sample summary fields appear only when includeNonMetaDataFields is true, which
			// typecheck never passes.
			if (includeNonMetaDataFields)
			{
				summaryFields.add(Schema.createField(DataType.STRING, "CURRENCY"));
				summaryFields.add(Schema.createField(DataType.STRING, "RDN_EXCHD2"));
				summaryFields.add(Schema.createField(DataType.STRING, "TRD_UNITS"));
				summaryFields.add(Schema.createField(DataType.STRING, "MKT_ST_IND"));
				summaryFields.add(Schema.createField(DataType.INT, "PROD_PERM"));
				summaryFields.add(Schema.createField(DataType.STRING, "PROV_SYMB"));

			}
			topLevelSchemaFields.add(Schema.createTupleField(PUBLISH_INPUT_SUMMARY_DATA_FIELD_NAME, new Schema(null, summaryFields)));
		}

		List<Field> marketDataFields = new ArrayList<Field>();
		
		if (includeNonMetaDataFields)
		{
			// Switches on the numeric model, so reutersMessageModelValue must already be set.
			switch (reutersMessageModelValue)	
			{
			case 	MESSAGE_MODEL_TYPE_MARKET_BY_ORDER:				
	
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_PRC"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_SIZE"));
				marketDataFields.add(Schema.createField(DataType.STRING, "ORDER_SIDE"));
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS"));
				break;
			case 	MESSAGE_MODEL_TYPE_MARKET_BY_PRICE:				
		
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_PRC"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_SIZE"));
				marketDataFields.add(Schema.createField(DataType.STRING, "ORDER_SIDE"));
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS")); 
				marketDataFields.add(Schema.createField(DataType.INT, "NO_ORD"));
				break;
			case 	MESSAGE_MODEL_TYPE_MARKET_MAKER:				
		
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BID"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BIDSIZE"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASK"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASKSIZE"));
				marketDataFields.add(Schema.createField(DataType.STRING, "MMID"));
				marketDataFields.add(Schema.createField(DataType.STRING, "MKT_MKR_NM")); 
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS")); 
				marketDataFields.add(Schema.createField(DataType.TIMESTAMP, "QUOTE_DATE")); 

				break;
			// The Market Price case runs on into default, which does nothing.
			case 	MESSAGE_MODEL_TYPE_MARKET_PRICE:
	
				marketDataFields.add(Schema.createField(DataType.TIMESTAMP, "EXCHTIM"));
				marketDataFields.add(Schema.createField(DataType.STRING, "RDN_EXCHD2"));
				marketDataFields.add(Schema.createField(DataType.INT, "NUM_MOVES"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "TRDPRC_1"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "HIGH_1"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "LOW_1"));
				marketDataFields.add(Schema.createField(DataType.STRING, "CURRENCY"));
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BID"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BIDSIZE"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASK"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASKSIZE"));
	
				// enum -> string
				marketDataFields.add(Schema.createField(DataType.STRING, "TRD_UNITS"));
			default: break;
			}
		}
		
		topLevelSchemaFields.add(Schema.createTupleField(PUBLISH_INPUT_MARKET_DATA_FIELD_NAME, new Schema(null, marketDataFields)));

		return new Schema(null, topLevelSchemaFields);
	}
	
	/**
	 * Command, Param and Tag, all strings; typecheck compares the query port schema against this.
	 */
	private Schema createExpectedInfoQueryInputSchema()
	{
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_COMMAND_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_PARAM_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_TAG_FIELD_NAME));

		return new Schema(null, fields);
	}
		

	/**
	 * Builds one of two layouts. Without list output the fields are Done, Command, Param, Tag and
	 * Info1 to Info5. With list output they are Command, Param, Tag and a list field Info whose
	 * rows are string lists.
	 */
	private Schema createInfoQueryOutputSchema()
	{
		ArrayList<Field> fields = new ArrayList<Field>();

		// Done comes first only in the non-list layout, so field positions differ between the two
		// layouts.
		if (!isOutputInfoQueryAsList())
			fields.add(Schema.createField(DataType.BOOL, INFO_QUERY_OUTPUT_DONE_FIELD_NAME));
			
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_COMMAND_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_PARAM_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_TAG_FIELD_NAME));

		if (isOutputInfoQueryAsList())
			fields.add(Schema.createListField(INFO_QUERY_OUTPUT_INFO_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forString())));
		else
			for (int i = 0; i < 5; i++)
				fields.add(Schema.createField(DataType.STRING, INFO_QUERY_OUTPUT_INFO_FIELD_NAME + (i + 1)));

		return new Schema(null, fields);
	}
	
	/**
	 * Four string fields: EventType, Object, Action and Info.
	 */
	private Schema createEventOutputSchema()
	{
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_EVENT_TYPE_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_OBJECT_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_ACTION_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, EVENT_STREAM_INFO_FIELD_NAME));

		return new Schema(null, fields);
	}
	
//	 Property handling ============================================================

	public String getServiceName() 
	{ 
		return serviceName; 
	}
	public void setServiceName(String pServiceName) 
	{ 
		serviceName = pServiceName; 
	}

	public String getReutersMessageModel() 
	{ 
		return reutersMessageModel; 
	}

	/**
	 * Stores the name, but updates the numeric model only for a known name. An unknown name keeps
	 * the previous value until typecheck rejects it.
	 */
	public void setReutersMessageModel(String dataModelString) 
	{ 
		reutersMessageModel = dataModelString; 
		Short dataModel = messageModelMap.get(dataModelString);
		if (dataModel != null)
			reutersMessageModelValue = dataModel;
	}

	public String getRFAConfigurationFile() { return rfaConfigurationFile; }
	public void setRFAConfigurationFile(String f) { rfaConfigurationFile = f; }

	public String getRFASessionName() { return rfaSessionName; }
	public void setRFASessionName(String s) { rfaSessionName = s; }
	
	public String getFieldDictionaryFilename() { return fieldDictionaryFilename; }
	public void setFieldDictionaryFilename(String s) { fieldDictionaryFilename = s; }
	public String getEnumDictionaryFilename() { return enumDictionaryFilename; }
	public void setEnumDictionaryFilename(String s) { enumDictionaryFilename = s; }

	public boolean isDisplayMessagesReceived() { return displayMessagesReceived; }
	public void setDisplayMessagesReceived(boolean b) { displayMessagesReceived = b; }

	public boolean isDisplayMessagesSent() { return displayMessagesSent; }
	public void setDisplayMessagesSent(boolean b) { displayMessagesSent = b; }

	public String getMessageDisplayFilter() { return messageDisplayFilter; }
	public void setMessageDisplayFilter(String s) { messageDisplayFilter = s; }

	/**
	 * Chooses the reply layout that typecheck builds, so it must be set before typecheck.
	 */
	public boolean isOutputInfoQueryAsList() { return outputInfoQueryAsList; }
	public void setOutputInfoQueryAsList(boolean b) { outputInfoQueryAsList = b; }

	
	public LogLevel getLogLevel() { return logLevel; }
	public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }
//  initialization ========================================

	@Override
	public void init() throws StreamBaseException 
	{
		// Any failure, including Errors, is wrapped into a StreamBaseException that carries the
		// adapter name.
		try
		{
			// From here on, logging follows the LogLevel property.
			logger = AdapterUtil.getLogger(this, getLogLevel());

			if (debug()) debug("Initializing");
			super.init();
			if (debug()) debug("current directory: '" + System.getProperty("user.dir") + "'");

			// fetch the market data and summary fields of the runtime publish schema (while debugging, outside a
			// server, the built-in one typecheck chose)
			publishInputSchema = debugging ? publishInputSchema : getRuntimeInputSchema(PUBLISH_INPUT_PORT);
			// Takes the MarketData sub-fields that validation and the enum tables work from.
			marketDataFields = publishInputSchema.getField(PUBLISH_INPUT_MARKET_DATA_FIELD_NAME).getNestedFields();
			// Non-hierarchical models leave summaryFields null, and both later loops skip a null
			// array.
			if (isHierarchicalMessageModel())
			{
				summaryFields = publishInputSchema.getField(PUBLISH_INPUT_SUMMARY_DATA_FIELD_NAME).getNestedFields();
			}
			
			// Raises the RFA connection logger's threshold to WARNING, so its lower-level messages
			// are not logged.
			java.util.logging.Logger.getLogger("com.reuters.rfa.connection").setLevel(Level.WARNING);

			String filename = getRFAConfigurationFile();
		
			// The file is imported into Java Preferences before ProviderClient is created. The
			// stream is closed whether or not the import succeeds.
			if (filename != null && filename.length() > 0)
			{
				ResourceOrFile file = ResourceOrFile.open(filename, this); 
				InputStream input = file.getInputStream();
				if (debug()) debug("Importing preferences from " + file.getOpenType() + " '" + file.getFilename() + "'");
				try
				{
					Preferences.importPreferences(input);
				}
				catch (Exception e)
				{
					throw new Exception("Error importing preferences from " + file.getFilename() + ": " + e.getMessage());					
				}
				finally
				{
					input.close();
				}
			}
		
			// Creating the client is what yields the dictionary used below.
			providerClient = new ProviderClient(this, getServiceName());

			// The dictionary is kept in a field for later dictionary dumps, and is passed to
			// validation and to table building.
			dictionary = providerClient.getDictionary();
			// must be called after dictionary is created
			validatePublishSchemaNonMetatDataFields(marketDataFields, summaryFields, dictionary);
			// The enum tables are built only after validation has passed, so every entry belongs
			// to a known dictionary field.
			createEnumMappingAndValidationTables(marketDataFields, summaryFields, dictionary);


			// Registers run with the framework so the RFA event loop gets its own thread.
			registerRunnable(this, true);
			if (debug()) debug("Initialization complete");
		}
		catch (Throwable t)
		{
			// Stack traces are printed only in debug mode; otherwise only the message survives, in
			// the wrapped exception.
			if (debugging)
				t.printStackTrace();
			throw new StreamBaseException("Error initializing " + ADAPTER_NAME + ": " + t.getMessage());
		}
	}
	
//  run & cleanup ========================================

	public int size() { return (size < 0 ? 0 : size); }
	/**
	 * Holds the last value returned by eventQueue.dispatch. size() reports negative values as 0,
	 * so -1 gives 0.
	 */
	private int size = 0;

	/**
	 * Pumps RFA events. Outside debug mode it runs while shouldRun() is true. A DispatchException
	 * ends the loop in either mode.
	 */
	@Override
	 public void run()  
	{	
		// The queue is taken from the client once, so run needs init to have completed.
		EventQueue eventQueue = providerClient.getEventQueue();
		// While debugging, the loop ignores shouldRun(). It then runs until setStopDebugging(true)
		// or a DispatchException.
		while (debugging ? !stopDebugging : shouldRun()) 
		{ 
		    try 
			{
				// dispatch RFA events, waiting up to a second for one
				size = eventQueue.dispatch(ONE_SECOND_IN_MS);
			} 
			catch (DispatchException e) 
			{
				if (debug()) debug("leaving run method");					
				break;
			} 
		}
	}
	
//  process tuple ========================================
    
	public void processTuple(int inputPort, Tuple tuple) 
	{	
		// Routes each tuple by port and ignores other ports. Exceptions are logged, not rethrown,
		// so one bad tuple does not stop the adapter.
		try
		{
			if (inputPort == PUBLISH_INPUT_PORT)
			{
				processPublishTuple(tuple);				
			}
			else if (inputPort == INFO_QUERY_INPUT_PORT)
			{
				processInfoQuery(tuple);				
			}
		}
		catch (Exception e)
		{
			if (debugging) e.printStackTrace();
			error("Error processing tuple", e);
		}
	}
	
	/**
	 * Parses and checks every MetaData field before calling providerClient.publishTuple. A tuple
	 * therefore either passes in full or is rejected with a UserInput Rejected event and a
	 * warning.
	 */
	private void processPublishTuple(Tuple tuple) throws TupleException, Exception
	{
		try
		{
			// A missing or unknown MessageType fails first, before Item is checked.
			byte messageType = parseMessageType(retrieveStringField(tuple, publishInputMessageTypeField));
			String item = retrieveStringField(tuple, publishInputItemField);
			// Blank items are refused. retrieveStringField already turns an empty string into
			// null, and trim catches whitespace-only text.
			if (item == null || item.trim().length() == 0)
				throw new Exception("Invalid item: '" + item + "'");

            boolean refreshComplete = false;
            // Defaults used when no map entry applies. The status test below compares with 7, the
            // byte that messageTypeTable gives STATUS.
            byte action = INVALID_OMM_MAP_ENTRY_ACTION;
            String key = null;
			// status messages carry no map entry
			if (isHierarchicalMessageModel() && messageType != 7)
			{
				// A null RefreshComplete counts as false.
				refreshComplete = !tuple.isNull(publishInputRefreshCompleteField) && tuple.getBoolean(publishInputRefreshCompleteField);
				try
				{
					// Action and Key are read together, so when Action does not parse, Key stays
					// null as well.
					action = parseAction(retrieveStringField(tuple, publishInputActionField));
					key = retrieveStringField(tuple, publishInputKeyField);
				}
				catch (TupleException e)
				{
					if (!refreshComplete) throw e;	// OK to have invalid Action on refresh-complete tuple.
				}
			}
			// These fields fall back to defaults when null instead of failing: StreamState to 1,
			// DataState to unspecified and StatusCode to 0.
			byte streamState = parseStreamState(retrieveStringField(tuple, publishInputStreamStateField));			
			byte dataState = parseDataState(retrieveStringField(tuple, publishInputDataStateField));
			byte statusCode = parseStatusCode(retrieveStringField(tuple, publishInputStatusCodeField));
			String statusText = retrieveStringField(tuple, publishInputStatusTextField);

			if (trace()) trace("Processing publish tuple: " + tuple.toString(',', '"', true));
				
			// SummaryData and MarketData are not parsed here; the whole tuple is passed on.
			providerClient.publishTuple(messageType, item, tuple, refreshComplete, action, key, streamState, dataState, statusCode, statusText);
		}
		catch (Exception e)
		{
			String info = "Bad publish request: " + e.getMessage();
			// The rejection event carries the tuple as comma-separated text in Object and the
			// reason in Info. The stack trace is logged only with debug logging or in debug mode.
			sendUserInputEventTuple("subscription tuple: " + tuple.toString(',', '"', true), EVENT_ACTION_REJECTED, info);
			warn(info, (!debug() && !debugging) ? null : e);
		}
	}
	
	/**
	 * Turns both null and empty strings into null, so callers treat them alike; an empty
	 * StatusText, for example, is passed on as null.
	 */
	private String retrieveStringField(Tuple tuple, Field field) throws TupleException
	{
		String ret = tuple.isNull(field) ? null : tuple.getString(field);
		return (ret == null || ret.length() == 0) ? null : ret;	
	}

	/**
	 * Listed in the error message for unknown commands. The matching itself uses the lower-cased
	 * sets.
	 */
	private static String[] validInfoQueryCommands = new String[] {INFO_QUERY_LIST_SUBSCRIPTIONS, INFO_QUERY_LIST_SUBSCRIPTIONS_ABBREV, INFO_QUERY_DUMP_DICTIONARY, INFO_QUERY_DUMP_DICTIONARY_ABBREV, INFO_QUERY_DUMP_STATE};
    
	/**
	 * Answers one query. Replies go to port 1, either as one list tuple or as one tuple per row
	 * plus a closing Done tuple. Bad commands produce a UserInput Rejected event instead. Listing
	 * and dumping replies carry the full command name, so 'listsubs' is answered as
	 * ListSubscriptions.
	 */
	private void processInfoQuery(Tuple tuple)
	{
		String command = null, param = null, tag = null;
		try
		{
			command = retrieveStringField(tuple, infoQueryInputCommandField);
			param = retrieveStringField(tuple, infoQueryInputParamField);
			tag = retrieveStringField(tuple, infoQueryInputTagField);

			if (debug()) debug("Processing info query tuple: command: '" + command + "', param: '" + param + "', tag: '" + tag + "'");

			String validCommandsStatement = String.format("Valid commands are: (%s)", Util.join(", ", validInfoQueryCommands));

			// A missing Command is rejected with a null Object, since there is no command text to
			// echo.
			if (tuple.isNull(infoQueryInputCommandField) || command == null || command.length() <= 0)
			{
				String msg = String.format("Information query input field '%s' may not be null.  %s", INFO_QUERY_INPUT_COMMAND_FIELD_NAME, validCommandsStatement);
				sendUserInputEventTuple(null, EVENT_ACTION_REJECTED, msg);
				warn(msg);
			}
			else if (infoQueryListSubscriptionCommands.contains(command.toLowerCase()))
			{
				// The three arrays are fetched before any reply is built. Rows keep the order
				// pending snapshots, then pending subscriptions, then active subscriptions.
				String[] pendingSnapshots = providerClient.getPendingSnapshots();
				String[] pendingSubscriptions = providerClient.getPendingSubscriptions();
				String[] activeSubscriptions = providerClient.getActiveSubscriptions();

				if (isOutputInfoQueryAsList())
				{
					// Each row is [item, Snapshot or Subscription, Pending or Active]. An empty
					// result still sends one tuple, with an empty list.
					List<List<String>> listData = new ArrayList<List<String>>();

					for (String item : pendingSnapshots)
						listData.add(new ArrayList<String>(Arrays.asList(new String[] {item, INFO_QUERY_LIST_SUBSCRIPTIONS_SNAPSHOT, INFO_QUERY_LIST_SUBSCRIPTIONS_PENDING})));
					for (String item : pendingSubscriptions)
						listData.add(new ArrayList<String>(Arrays.asList(new String[] {item, INFO_QUERY_LIST_SUBSCRIPTIONS_SUBSCRIPTION, INFO_QUERY_LIST_SUBSCRIPTIONS_PENDING})));
					for (String item : activeSubscriptions)
						listData.add(new ArrayList<String>(Arrays.asList(new String[] {item, INFO_QUERY_LIST_SUBSCRIPTIONS_SUBSCRIPTION, INFO_QUERY_LIST_SUBSCRIPTIONS_ACTIVE})));
					sendInfoQueryTupleAsList(INFO_QUERY_LIST_SUBSCRIPTIONS, param, tag, listData);
				}
				else
				{
					for (String item : pendingSnapshots)
						sendInfoQueryTuple(false, INFO_QUERY_LIST_SUBSCRIPTIONS, param, tag, item, INFO_QUERY_LIST_SUBSCRIPTIONS_SNAPSHOT, INFO_QUERY_LIST_SUBSCRIPTIONS_PENDING, null, null);
					for (String item : pendingSubscriptions)
						sendInfoQueryTuple(false, INFO_QUERY_LIST_SUBSCRIPTIONS, param, tag, item, INFO_QUERY_LIST_SUBSCRIPTIONS_SUBSCRIPTION, INFO_QUERY_LIST_SUBSCRIPTIONS_PENDING, null, null);
					for (String item : activeSubscriptions)
						sendInfoQueryTuple(false, INFO_QUERY_LIST_SUBSCRIPTIONS, param, tag, item, INFO_QUERY_LIST_SUBSCRIPTIONS_SUBSCRIPTION, INFO_QUERY_LIST_SUBSCRIPTIONS_ACTIVE, null, null);
					// The closing tuple has Done set to true and null info fields, marking the end
					// even when no rows came before it.
					sendInfoQueryTuple(true, INFO_QUERY_LIST_SUBSCRIPTIONS, param, tag, null, null, null, null, null);
				}
			}
			else if (infoQueryDumpDictionaryCommands.contains(command.toLowerCase()))
			{
				// dictionary stays null until init assigns it, and a dump is rejected until then.
				if (dictionary == null)
				{
					String info = "No dictionary has been loaded";
					sendUserInputEventTuple(command, EVENT_ACTION_REJECTED, info);
					warn(info);
				}
				else
				{
					if (isOutputInfoQueryAsList())
					{
						List<List<String>> fidDefList = new ArrayList<List<String>>();
						// Walks ids from 0 up to getMaxFieldId, then from -1 down to
						// getMinNegFieldId, skipping ids with no definition. Rows therefore come
						// out positive ids first in ascending order, then negative ids in
						// descending order.
						for (short fid = 0; fid <= dictionary.getMaxFieldId(); fid++)
						{
							FidDef fiddef = dictionary.getFidDef(fid);
							if (fiddef == null)
							{
								continue;
							}
							fidDefList.add(createFidDefStringList(fid, fiddef));
						}
	
						// negative field ids
						for (short fid = -1; fid >= dictionary.getMinNegFieldId(); fid--)
						{
							FidDef fiddef = dictionary.getFidDef(fid);
							if (fiddef == null)
							{
								continue;
							}
							fidDefList.add(createFidDefStringList(fid, fiddef));
						}
						
						sendInfoQueryTupleAsList(INFO_QUERY_DUMP_DICTIONARY, param, tag, fidDefList);
					}
					else
					{
						for (short fid = 0; fid <= dictionary.getMaxFieldId(); fid++)
						{
							FidDef fiddef = dictionary.getFidDef(fid);
							if (fiddef == null)
							{
								continue;
							}
							// Same walk as the list branch, but sends one reply tuple per defined
							// id.
							sendDumpDictionaryInfoQueryTuple(param, tag, fid, fiddef);
						}
	
						// negative field ids
						for (short fid = -1; fid >= dictionary.getMinNegFieldId(); fid--)
						{
							FidDef fiddef = dictionary.getFidDef(fid);
							if (fiddef == null)
							{
								continue;
							}
							sendDumpDictionaryInfoQueryTuple(param, tag, fid, fiddef);
						}
						sendInfoQueryTuple(true, INFO_QUERY_DUMP_DICTIONARY, param, tag, null, null, null, null, null);
					}
				}
			}
			else if (command.toLowerCase().equals(INFO_QUERY_DUMP_STATE.toLowerCase()))
			{
				// This branch sends no reply tuple itself.
				providerClient.dumpState(param == null ? "" : param);
			}
			else
			{
				// The rejection text lists every valid command name, abbreviations included.
				String info = String.format("Unrecognized information query command: '%s'.  %s", command, validCommandsStatement); 
				sendUserInputEventTuple(command, EVENT_ACTION_REJECTED, info);
				warn(info);
			}
		}
		catch (Exception e)
		{
			// Failures are printed and logged as warnings, and nothing further is sent for this
			// query.
			e.printStackTrace();
			warn("Exception processing information query tuple: '" + tuple.toString() + "', " + e);
		}
	}

	/**
	 * Formats one dictionary entry into Info1 to Info5 as text: id, name, long name, OMM type name
	 * and expanded length.
	 */
	private void sendDumpDictionaryInfoQueryTuple(String param, String tag, short fid,
			FidDef fiddef) 
	{
		String name = fiddef.getName();
		String longName = fiddef.getLongName();
		String ommType = OMMTypes.toString(fiddef.getOMMType());
		int ommLength = fiddef.getExpandedLengthAsInt();
		sendInfoQueryTuple(false, INFO_QUERY_DUMP_DICTIONARY, param, tag, String.valueOf(fid), name, longName, ommType, String.valueOf(ommLength));
	}

	/**
	 * Same five columns as sendDumpDictionaryInfoQueryTuple, as one row of a list reply.
	 */
	private List<String> createFidDefStringList(short fid, FidDef fiddef)
	{
		String name = fiddef.getName();
		String longName = fiddef.getLongName();
		String ommType = OMMTypes.toString(fiddef.getOMMType());
		int ommLength = fiddef.getExpandedLengthAsInt();

		return new ArrayList<String>(Arrays.asList(new String[] {String.valueOf(fid), name, longName, ommType, String.valueOf(ommLength)}));
	}
	
	/**
	 * Builds and sends one row in the non-list layout. It is called only when
	 * isOutputInfoQueryAsList is false, because the Done and Info1 to Info5 handles are null
	 * otherwise. Errors in creating or sending the tuple are only logged.
	 */
	private void sendInfoQueryTuple(boolean done, String command, String param, String tag, String info1, String info2, String info3, String info4, String info5)
	{
		Tuple t = infoQueryOutputSchema.createTuple();
		try
		{
			t.clear();

			t.setBoolean(infoQueryOutputDoneField, done);
			
			t.setString(infoQueryOutputCommandField, command);
			t.setString(infoQueryOutputParamField, param);
			t.setString(infoQueryOutputTagField, tag);
			t.setString(infoQueryOutputInfo1Field, info1);
			t.setString(infoQueryOutputInfo2Field, info2);
			t.setString(infoQueryOutputInfo3Field, info3);
			t.setString(infoQueryOutputInfo4Field, info4);
			t.setString(infoQueryOutputInfo5Field, info5);
			try
			{			
				// In debug mode without debug logging, the tuple is still logged at info level.
				if (debug())
					debug("Sending " + command + " tuple downstream: " + t.toString(',', '"', true));
				else if (debugging)
					info("Sending " + command + " tuple downstream: " + t.toString(',', '"', true));
				sendOutput(INFO_QUERY_OUTPUT_PORT, t);
			}
			catch (Exception e)
			{
				warn("Error sending " + command + " tuple downstream: " + e);
			}
		}
		catch (Exception e)
		{
			warn("Error creating " + command + " tuple, " + e);
		}
		
	}

	/**
	 * Sends the whole answer as one tuple, with the rows in the Info list; this layout has no Done
	 * field. Errors are logged straight to the logger.
	 */
	private void sendInfoQueryTupleAsList(String command, String param, String tag, List<List<String>> info)
	{
		Tuple t = infoQueryOutputSchema.createTuple();
		try
		{
			t.clear();

			t.setString(infoQueryOutputCommandField, command);
			t.setString(infoQueryOutputParamField, param);
			t.setString(infoQueryOutputTagField, tag);
			t.setList(infoQueryOutputInfofield, info);
			try
			{			
				sendOutput(INFO_QUERY_OUTPUT_PORT, t);
			}
			catch (Exception e)
			{
				// Unlike the other senders, this one does not log the tuple before sending it.
				logger.warn("Error sending " + command + " tuple downstream: " + e);
			}
		}
		catch (Exception e)
		{
			logger.warn("Error creating " + command + " tuple, " + e);
		}
		
	}

	/**
	 * The event helpers below fix the EventType, turn a flag into an action string, and share
	 * sendEventTuple.
	 */
	public void sendListenEventTuple(boolean succeeded, String listenName, String info)
	{
  		sendEventTuple(EVENT_TYPE_LISTEN, listenName, succeeded ? EVENT_ACTION_SUCCEEDED : EVENT_ACTION_FAILED, info);
	}

  	public void sendClientSessionEventTuple(boolean active, String object, String info)
	{
  		sendEventTuple(EVENT_TYPE_CLIENT_SESSION, object,active ? EVENT_ACTION_ACTIVE: EVENT_ACTION_INACTIVE, info);
	}

  	public void sendLoginEventTuple(String object, boolean accepted, String info)
	{
  		sendEventTuple(EVENT_TYPE_LOGIN, object, accepted ? EVENT_ACTION_ACCEPTED : EVENT_ACTION_REJECTED, info);
	}

  	public void sendLogoutEventTuple(boolean accepted, String info)
	{
  		// Logout events have no object.
  		sendEventTuple(EVENT_TYPE_LOGOUT, null, accepted ? EVENT_ACTION_ACCEPTED : EVENT_ACTION_REJECTED, info);
	}

  	public void sendDictionaryEventTuple(String object, String info)
	{
  		sendEventTuple(EVENT_TYPE_DICTIONARY, object, EVENT_ACTION_DOWNLOADED, info);
	}

  	public void sendItemSnapshotEventTuple(String item)
	{
  		sendEventTuple(EVENT_TYPE_ITEM, item, EVENT_ACTION_SNAPSHOT, null);
	}

	public void sendItemSubscribeEventTuple(String item)
	{
  		sendEventTuple(EVENT_TYPE_ITEM, item, EVENT_ACTION_SUBSCRIBE, null);
	}

	public void sendItemUnsubscribeEventTuple(String item)
	{
  		sendEventTuple(EVENT_TYPE_ITEM, item, EVENT_ACTION_UNSUBSCRIBE, null);
	}

	/**
	 * Publish error events carry only Info; Object and Action stay null.
	 */
	public void sendPublishErrorEventTuple(String info)
	{
  		sendEventTuple(EVENT_TYPE_PUBLISH_ERROR, null, null, info);
	}

	public void sendUserInputEventTuple(String object, String action, String info)
	{
  		sendEventTuple(EVENT_TYPE_USER_INPUT, object, action, info);
  		
	}

	public void sendSuspendResumeEventTuple(String object, String action, String info)
	{
  		sendEventTuple(EVENT_TYPE_SUSPEND_RESUME, object, action, info);
	}

  	/**
  	 * Sets fields by name on a cleared tuple, and sets Info only when non-null. The send goes
  	 * through the overridden sendOutput, so events are dropped while suspended. Errors are logged
  	 * and never thrown, so reporting an event never breaks the caller.
  	 */
  	private void sendEventTuple(String eventType, String object, String action, String info)
	{
  		Tuple tuple = eventOutputSchema.createTuple();
		try
		{
			tuple.clear();

			tuple.setString(EVENT_STREAM_EVENT_TYPE_FIELD_NAME, eventType);
			tuple.setString(EVENT_STREAM_OBJECT_FIELD_NAME, object);
			tuple.setString(EVENT_STREAM_ACTION_FIELD_NAME, action);
			// Info is left null when not given.
			if (info != null)
				tuple.setString(EVENT_STREAM_INFO_FIELD_NAME, info);
			try
			{			
				if (debug())
					debug("Sending event tuple downstream: " + tuple.toString(',', '"', true));
				else if (debugging)
					info("Sending event tuple downstream: " + tuple.toString(',', '"', true));
				sendOutput(getEventOutputPort(), tuple);
			}
			catch (Exception e)
			{
				warn("Error sending event tuple downstream: " + e);
			}
		}
		catch (Exception e)
		{
			if (debugging) e.printStackTrace();
			warn("Error creating event tuple, " + e);
		}
	}
  	
  	/**
  	 * Every output of the adapter, events and query replies alike, passes through here. While
  	 * suspended the tuple is dropped, not queued.
  	 */
  	@Override
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException 
	{
  		if (!suspended)
  		{
  			super.sendOutput(port, tuple);
  		}
	}
  	 	
	/**
	 * Nothing is released here; the provider client is stopped in shutdown.
	 */
	public void cleanup()
	{
		if (debug()) debug("cleaning up");
	}
	
	// -----------------------------------

	public boolean warn()		{ return logger.isWarnEnabled(); }
	
	/**
	 * These logging helpers delegate to the current logger, which init replaces with the
	 * configured one.
	 */
	public void warn(String s)	{ logger.warn(s); }
	
	public void warn(String s, Throwable t)	{ logger.warn(s, t); }
	
	public void info(String s)	{ logger.info(s); }
	
	public boolean debug() 		{ return logger.isDebugEnabled(); }

	public void debug(String s)	{ logger.debug(s); }
	
	public boolean trace() 		{ return logger.isTraceEnabled(); }

	public void trace(String s)		{ logger.trace(s); }
	
	public void error(String msg, Throwable t)	{ logger.error(msg, t);	}
	
	// -----------------------------------
	
	public void suspend() 
	{
		String msg = "Adapter is being suspended";
		if (debug()) debug(msg);
		// The suspend event is sent before the flag is set, because sendOutput drops everything
		// once suspended is true.
		sendSuspendResumeEventTuple(getClass().getName(), EVENT_ACTION_SUSPEND, msg);
		suspended = true;
		suspendCount++;
	}
	
	/**
	 * Clears the flag so output flows again; the resume event itself is sent by resumed.
	 */
	public void resume() 
	{
		if (debug()) debug("adapter is resuming");
		suspended = false;
	}
	
	/**
	 * Sends the resume event only if suspend has run before. The event reaches the port only while
	 * suspended is false.
	 */
	public void resumed()
	{
		if (suspendCount > 0)
		{
			String msg = "Adapter has been resumed";
			if (debug()) debug(msg);
			
			sendSuspendResumeEventTuple(getClass().getName(), EVENT_ACTION_RESUME, msg);
		}
	}

	/**
	 * Stops the provider client if init got far enough to create it.
	 */
	public void shutdown() 
	{
		if (providerClient != null)
		{
			providerClient.shutdown();
		}
	}
		
	// Schema definition ========================================

	public Schema[] getProposedInputSchemas(String mainName)
	{
		// Offers three schemas: the publish schema with all sample fields for the current model,
		// the query control schema, and a time tuple schema. Names get mainName as a prefix, so
		// 'Feed' gives FeedPublishInputSchema, FeedControlSchema and FeedTimeSchema, and an empty
		// mainName gives an empty name.
		ArrayList<Schema> schemas = new ArrayList<Schema>();

		boolean includeAllFields = true;
		schemas.add(createActualPublishInputSchema(mainName, includeAllFields));
		
		Field[] controlFields = new Field[]{
				new Field("Command", CompleteDataType.forString()),
				new Field("Param", CompleteDataType.forString()),
				new Field("Tag", CompleteDataType.forString())
		};
		
		schemas.add(new Schema(Util.isEmpty(mainName) ? "" : mainName + "ControlSchema", controlFields));
		
		// These names match the ones the date, time and date-time converters look for.
		Field[] timeFields = new Field[]{
			      new Field("year", CompleteDataType.forInt()),
			      new Field("month", CompleteDataType.forInt()),
			      new Field("day", CompleteDataType.forInt()),
			      new Field("hour", CompleteDataType.forInt()),
			      new Field("minute", CompleteDataType.forInt()),
			      new Field("second", CompleteDataType.forInt()),
			      new Field("millisecond", CompleteDataType.forInt()),
			      new Field("microsecond", CompleteDataType.forInt()),
			      new Field("nanosecond", CompleteDataType.forInt())
		};

		schemas.add(new Schema(Util.isEmpty(mainName) ? "" : mainName + "TimeSchema", timeFields));

		return schemas.toArray(new Schema[0]);
	}
	
	/**
	 * Builds the publish schema used in debug mode and offered as a proposal. MetaData always has
	 * MessageType, Item, StreamState, DataState, StatusCode and StatusText, plus RefreshComplete,
	 * Action and Key for hierarchical models. SummaryData exists only for those models.
	 */
	private Schema createActualPublishInputSchema(String mainName, boolean includeNonMetadataFields)
	{
		List<Field> topLevelSchemaFields = new ArrayList<Field>();
		
		List<Field> metadataFields = new ArrayList<Field>();
		
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_MESSAGE_TYPE_FIELD_NAME));
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_ITEM_FIELD_NAME));
		if (isHierarchicalMessageModel())
		{
			metadataFields.add(Schema.createField(DataType.BOOL, PUBLISH_INPUT_REFRESH_COMPLETE_FIELD_NAME));
			metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_ACTION_FIELD_NAME));
			metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_KEY_FIELD_NAME));
		}
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_STREAM_STATE_FIELD_NAME));
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_DATA_STATE_FIELD_NAME));

		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_STATUS_CODE_FIELD_NAME));
		metadataFields.add(Schema.createField(DataType.STRING, PUBLISH_INPUT_STATUS_TEXT_FIELD_NAME));
		topLevelSchemaFields.add(Schema.createTupleField(PUBLISH_INPUT_META_DATA_FIELD_NAME, new Schema(null, metadataFields)));

		// Sample summary fields are added only when requested; otherwise SummaryData is an empty
		// tuple.
		if (isHierarchicalMessageModel())
		{
			List<Field> summaryFields = new ArrayList<Field>();
			if (includeNonMetadataFields)
			{
				summaryFields.add(Schema.createField(DataType.STRING, "CURRENCY"));
				summaryFields.add(Schema.createField(DataType.STRING, "RDN_EXCHD2"));
				summaryFields.add(Schema.createField(DataType.STRING, "TRD_UNITS"));
				summaryFields.add(Schema.createField(DataType.STRING, "MKT_ST_IND"));
				summaryFields.add(Schema.createField(DataType.INT, "PROD_PERM"));
				summaryFields.add(Schema.createField(DataType.STRING, "PROV_SYMB"));
			}
	
			topLevelSchemaFields.add(Schema.createTupleField(PUBLISH_INPUT_SUMMARY_DATA_FIELD_NAME, new Schema(null, summaryFields)));
		}
		
		// --------------------------------------------
		
		List<Field> marketDataFields = new ArrayList<Field>();
		
		// Each model has its own sample market fields. When includeNonMetadataFields is false,
		// MarketData is empty.
		if (includeNonMetadataFields)
		{
			switch (reutersMessageModelValue)	
			{
			case 	MESSAGE_MODEL_TYPE_MARKET_BY_ORDER:				
	
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_PRC"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_SIZE"));
				marketDataFields.add(Schema.createField(DataType.STRING, "ORDER_SIDE"));
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS"));
				break;
			case 	MESSAGE_MODEL_TYPE_MARKET_BY_PRICE:				
		
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_PRC"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ORDER_SIZE"));
				marketDataFields.add(Schema.createField(DataType.STRING, "ORDER_SIDE"));
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS")); 
				marketDataFields.add(Schema.createField(DataType.INT, "NO_ORD"));
				break;
			case 	MESSAGE_MODEL_TYPE_MARKET_MAKER:				
		
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BID"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BIDSIZE"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASK"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASKSIZE"));
				marketDataFields.add(Schema.createField(DataType.STRING, "MMID"));
				marketDataFields.add(Schema.createField(DataType.STRING, "MKT_MKR_NM")); 
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS")); 
				marketDataFields.add(Schema.createField(DataType.TIMESTAMP, "QUOTE_DATE")); 

				break;
			case 	MESSAGE_MODEL_TYPE_MARKET_PRICE:
	
				marketDataFields.add(Schema.createField(DataType.TIMESTAMP, "EXCHTIM"));
				marketDataFields.add(Schema.createField(DataType.STRING, "RDN_EXCHD2"));
				marketDataFields.add(Schema.createField(DataType.INT, "NUM_MOVES"));
	
				// REAL32 price as (value, hint)
				marketDataFields.add(new Field("TRDPRC_1", CompleteDataType.forTuple(new Schema(null, new Field[] {
						new Field("value", CompleteDataType.forInt()),
						new Field("hint", CompleteDataType.forInt())}))));
	
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "HIGH_1"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "LOW_1"));
				marketDataFields.add(Schema.createField(DataType.STRING, "CURRENCY"));
				marketDataFields.add(Schema.createField(DataType.INT, "QUOTIM_MS"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "BID"));
				
				// REAL64 as (value, hint)
				marketDataFields.add(new Field("BIDSIZE", CompleteDataType.forTuple(new Schema(null, new Field[] {
						new Field("value", CompleteDataType.forLong()),
						new Field("hint", CompleteDataType.forInt())}))));

				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASK"));
				marketDataFields.add(Schema.createField(DataType.DOUBLE, "ASKSIZE"));
				// A blob field that exercises the byte converters; the sample Market Price refresh
				// fills it with five bytes.
				marketDataFields.add(Schema.createField(DataType.BLOB, "SECTOR_1"));
	
				// enum -> string
				marketDataFields.add(Schema.createField(DataType.STRING, "TRD_UNITS"));
			default: break;
			}
		}
		
		topLevelSchemaFields.add(Schema.createTupleField(PUBLISH_INPUT_MARKET_DATA_FIELD_NAME, new Schema(null, marketDataFields)));

		// The result depends on the model, so it changes with the ReutersMessageModel property.
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "PublishInputSchema", topLevelSchemaFields);
	}
	
	/**
	 * Builds two sample queries for main: ListSubscriptions tagged Tag1 and DumpDictionary tagged
	 * Tag2, both without Param.
	 */
	private Tuple[] createInfoQueryTuples() throws TupleException
	{
		ArrayList<Tuple> tuples = new ArrayList<Tuple>();

		// Uses the handles resolved by typecheck, so typecheck must run first.
		Tuple t = infoQueryInputSchema.createTuple();
		t.setString(infoQueryInputCommandField, INFO_QUERY_LIST_SUBSCRIPTIONS);
		t.setString(infoQueryInputParamField, null);
		t.setString(infoQueryInputTagField, "Tag1");
		tuples.add(t);
		
		t = infoQueryInputSchema.createTuple();
		t.setString(infoQueryInputCommandField, INFO_QUERY_DUMP_DICTIONARY);
		t.setString(infoQueryInputParamField, null);
		t.setString(infoQueryInputTagField, "Tag2");
		tuples.add(t);
				
		return tuples.toArray(new Tuple[0]);
	}

	/**
	 * Builds sample publish tuples per model. Market Price sends a refresh, then an update.
	 * Hierarchical models send ADD Order1 as a refresh, ADD Order2 as a refresh with
	 * RefreshComplete true, then an UPDATE of Order1 and a DELETE of Order3.
	 */
	private Tuple[] createPublishTuples() throws TupleException
	{
		ArrayList<Tuple> tuples = new ArrayList<Tuple>();

		switch(getReutersMessageModelValue())
		{
		case 	MESSAGE_MODEL_TYPE_MARKET_PRICE:
			tuples.add(createMarketPriceTuple(true));
			tuples.add(createMarketPriceTuple(false));
			break;
		case 	MESSAGE_MODEL_TYPE_MARKET_BY_ORDER:
			tuples.add(createMarketByOrderTuple(true, false, true, "ADD", "Order1"));
			tuples.add(createMarketByOrderTuple(true, true, false, "ADD", "Order2"));
			tuples.add(createMarketByOrderTuple(false, false, false, "UPDATE", "Order1"));
			tuples.add(createMarketByOrderTuple(false, false, false, "DELETE", "Order3"));
			break;
		case 	MESSAGE_MODEL_TYPE_MARKET_BY_PRICE:
			tuples.add(createMarketByPriceTuple(true, false, true, "ADD", "Order1"));
			tuples.add(createMarketByPriceTuple(true, true, false, "ADD", "Order2"));
			tuples.add(createMarketByPriceTuple(false, false, false, "UPDATE", "Order1"));
			tuples.add(createMarketByPriceTuple(false, false, false, "DELETE", "Order3"));
			break;
		case 	MESSAGE_MODEL_TYPE_MARKET_MAKER:
			tuples.add(createMarketMakerTuple(true, false, true, "ADD", "Order1"));
			tuples.add(createMarketMakerTuple(true, true, false, "ADD", "Order2"));
			tuples.add(createMarketMakerTuple(false, false, false, "UPDATE", "Order1"));
			tuples.add(createMarketMakerTuple(false, false, false, "DELETE", "Order3"));
			break;
		default:
			break;
		}
		
		return tuples.toArray(new Tuple[0]);
	}

	/**
	 * Builds one STATUS tuple for item IBM.N with CLOSED, SUSPECT and status text. No Action or
	 * Key is set, matching the status path, which skips them.
	 */
	private Tuple[] createClosedTuple() throws TupleException
	{
		// publishInputSchema and the field handles come from typecheck, which must run first.
		Tuple t = publishInputSchema.createTuple();
		t.setString(publishInputMessageTypeField, PUBLISH_INPUT_MESSAGE_TYPE_STATUS);
		t.setString(publishInputItemField, "IBM.N");
		t.setString(publishInputStreamStateField, PUBLISH_INPUT_STREAM_STATE_CLOSED);
		t.setString(publishInputDataStateField, PUBLISH_INPUT_DATA_STATE_SUSPECT);
		t.setString(publishInputStatusCodeField, PUBLISH_INPUT_STATUS_CODE_NONE);
		t.setString(publishInputStatusTextField, "F10: Not In Cache");
		return new Tuple[] { t };
	}

	/**
	 * Both kinds set QUOTIM_MS to 12345 and BID to 12.34, so an update carries only those two
	 * market fields. If the dictionary gives TRDPRC_1 type REAL32, value 123 with hint 2 is
	 * encoded with exponent byte 12 from exponentMap.
	 */
	private Tuple createMarketPriceTuple(boolean isRefresh) throws TupleException
	{
		// refreshComplete follows isRefresh, but it is written only for hierarchical models, so it
		// has no effect for Market Price.
		Tuple t = createPublishTuple(isRefresh, isRefresh);
		if (isRefresh)
		{
			// The nested tuple is created from the sub-schema of MarketData.TRDPRC_1 and filled by
			// position: value, then hint.
			Tuple tradePriceTuple = t.getSchema().getField("MarketData.TRDPRC_1").getSchema().createTuple();
			tradePriceTuple.setInt(0, 123);
			tradePriceTuple.setInt(1, 2);
			t.setTuple("MarketData.TRDPRC_1", tradePriceTuple);
			
			// BIDSIZE uses a long value, as the REAL64 converter requires, with hint 0, which maps
			// to exponent byte 14.
			Tuple bidSizeTuple = t.getSchema().getField("MarketData.BIDSIZE").getSchema().createTuple();
			bidSizeTuple.setLong(0, 1234);
			bidSizeTuple.setInt(1, 0);
			t.setTuple("MarketData.BIDSIZE", bidSizeTuple);

			t.setString("MarketData.CURRENCY", "USD");
			t.setString("MarketData.RDN_EXCHD2", "BOS");

			t.setBlobBuffer("MarketData.SECTOR_1", ByteArrayView.makeView(new byte[] {1,2,3,4,5}));
		}
		t.setInt("MarketData.QUOTIM_MS", 12345);
		t.setDouble("MarketData.BID", 12.34);
		return t;
	}

	/**
	 * Fills two summary fields and four market fields for every tuple, refresh or update.
	 */
	private Tuple createMarketByOrderTuple(boolean isRefresh, boolean refreshComplete, boolean includeSummaryFields, String action, String key) throws TupleException
	{
		Tuple t = createPublishTuple(isRefresh, refreshComplete, action, key);
		t.setString("SummaryData.CURRENCY", "USD");
		t.setString("SummaryData.RDN_EXCHD2", "BOS");

		t.setDouble("MarketData.ORDER_PRC", 12.34);
		t.setDouble("MarketData.ORDER_SIZE", 56.78);
		t.setString("MarketData.ORDER_SIDE", "BID");
		t.setInt("MarketData.QUOTIM_MS", 12345);
		return t;
	}

	/**
	 * Same as the Market By Order sample, plus NO_ORD set to 55.
	 */
	private Tuple createMarketByPriceTuple(boolean isRefresh, boolean refreshComplete, boolean includeSummaryFields, String action, String key) throws TupleException
	{
		Tuple t = createPublishTuple(isRefresh, refreshComplete, action, key);
		t.setString("SummaryData.CURRENCY", "USD");
		t.setString("SummaryData.RDN_EXCHD2", "BOS");

		t.setDouble("MarketData.ORDER_PRC", 12.34);
		t.setDouble("MarketData.ORDER_SIZE", 56.78);
		t.setString("MarketData.ORDER_SIDE", "BID");
		t.setInt("MarketData.QUOTIM_MS", 12345);
		t.setInt("MarketData.NO_ORD", 55);
		return t;
	}

	/**
	 * Market Maker sample: quote fields plus QUOTE_DATE set to the current time, which goes
	 * through a timestamp converter.
	 */
	private Tuple createMarketMakerTuple(boolean isRefresh, boolean refreshComplete, boolean includeSummaryFields, String action, String key) throws TupleException
	{
		Tuple t = createPublishTuple(isRefresh, refreshComplete, action, key);
		t.setString("SummaryData.CURRENCY", "USD");
		t.setString("SummaryData.RDN_EXCHD2", "BOS");

		t.setDouble("MarketData.BID", 1.23);
		t.setDouble("MarketData.BIDSIZE", 2.34);
		t.setDouble("MarketData.ASK", 3.45);
		t.setDouble("MarketData.ASKSIZE", 5.67);
		t.setString("MarketData.MMID", "STGI");
		t.setString("MarketData.MKT_MKR_NM", "STGI");

		t.setInt("MarketData.QUOTIM_MS", 12345);
		t.setTimestamp("MarketData.QUOTE_DATE", new Timestamp(new Date()));
		return t;
	}

	private Tuple createPublishTuple(boolean isRefresh, boolean refreshComplete) throws TupleException
	{
		return createPublishTuple(isRefresh, refreshComplete, null, null);
	}
	
	/**
	 * Common MetaData for every sample: MessageType REFRESH or UPDATE, item IBM.N, OPEN, OK, NONE
	 * and an empty StatusText, which retrieveStringField later reads as null. Action and Key are
	 * written only for hierarchical models, whose schema has those fields.
	 */
	private Tuple createPublishTuple(boolean isRefresh, boolean refreshComplete, String action, String key) throws TupleException
	{
		Tuple t = publishInputSchema.createTuple();
		t.setString(publishInputMessageTypeField, isRefresh ? PUBLISH_INPUT_MESSAGE_TYPE_REFRESH : PUBLISH_INPUT_MESSAGE_TYPE_UPDATE);
		t.setString(publishInputItemField, "IBM.N");
		
		if (isHierarchicalMessageModel())
		{
			t.setBoolean(publishInputRefreshCompleteField, refreshComplete);
			t.setString(publishInputActionField, action);
			t.setString(publishInputKeyField, key);
		}
		t.setString(publishInputStreamStateField, PUBLISH_INPUT_STREAM_STATE_OPEN); 
		t.setString(publishInputDataStateField, PUBLISH_INPUT_DATA_STATE_OK); 
		t.setString(publishInputStatusCodeField, PUBLISH_INPUT_STATUS_CODE_NONE); 
		t.setString(publishInputStatusTextField, ""); 
		return t;
	}


	/**
	 * Same three string fields as createExpectedInfoQueryInputSchema; typecheck uses it as the
	 * query schema in debug mode.
	 */
	private Schema createActualInfoQueryInputSchema()
	{
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_COMMAND_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_PARAM_FIELD_NAME));
		fields.add(Schema.createField(DataType.STRING, INFO_QUERY_INPUT_TAG_FIELD_NAME));

		return new Schema(null, fields);
	}

	/**
	 * Runs the adapter standalone in debug mode. It sets properties, runs typecheck and init,
	 * starts run on its own thread, and publishes the sample tuples and queries. It then waits
	 * thirty minutes, stops the loop, joins the thread and shuts down.
	 */
	public static void main(String[] args)
	{
		ReutersRMDSPublish adapter = new ReutersRMDSPublish();
		
		try
		{
			// Debug mode must be set before typecheck, so that the license check is skipped and
			// built-in schemas replace the port schemas.
			adapter.setDebugging(true);
			
			adapter.setServiceName("DIRECT_FEED");
			adapter.setReutersMessageModel(MESSAGE_MODEL_MARKET_PRICE);
			// The second call replaces the first, so this run uses Market By Price.
			adapter.setReutersMessageModel(MESSAGE_MODEL_MARKET_BY_PRICE);
			adapter.setRFAConfigurationFile("config/rfa-config.xml");
			adapter.setRFASessionName("SBProviderNamespace::SBProviderSession");
			adapter.setFieldDictionaryFilename("config/RDMFieldDictionary");
			adapter.setEnumDictionaryFilename("config/enumtype.def");
			adapter.setDisplayMessagesSent(true);
			adapter.setDisplayMessagesReceived(false);

			adapter.setMessageDisplayFilter("MARKET_PRICE");
			adapter.setMessageDisplayFilter("MARKET_PRICE");
			// A PortMismatchException leads to one more typecheck. A second failure ends main
			// through the outer catch.
			try 
			{
				adapter.typecheck();
			} 
			catch (PortMismatchException e1) 
			{
				adapter.typecheck();
			}
			// init creates the ProviderClient and gets its dictionary. If that fails, the outer
			// catch prints the trace and main ends.
			adapter.init();
			
			// run needs its own thread, because its loop blocks in dispatch while this thread
			// keeps sending tuples.
			Thread adapterRunThread  = new Thread(adapter);
			adapterRunThread.start();

			final int SLEEP_TIME = 1000;
			Thread.sleep(SLEEP_TIME);

			// allow manual triggering
			adapter.setTimeToPublish();
			
			// setTimeToPublish has already set the flag, so waitToPublish returns at once. If only
			// another thread set the flag, publishing would wait for that trigger.
			adapter.waitToPublish();
			
			Tuple[] tuples;
			
			// Samples go through processTuple, publish tuples on port 0 and queries on the info
			// port, which is the same path live tuples take.
			tuples = adapter.createPublishTuples();
			for (Tuple t : tuples)
				adapter.processTuple(PUBLISH_INPUT_PORT, t);

			tuples = adapter.createInfoQueryTuples();
			for (Tuple t : tuples)
				adapter.processTuple(adapter.getInfoQueryInputPort(), t);

			// Keeps run dispatching events for thirty minutes before stopping.
			Thread.sleep(1800000L);	// 30 minutes

			// Setting stopDebugging ends the run loop within about one dispatch timeout, after
			// which join returns.
			adapter.setStopDebugging(true);
			adapterRunThread.join();
			adapter.shutdown();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		adapter.info("Leaving main");
	}

	/**
	 * timeToPublish is guarded by timeToPublishLock, and once true it is never reset.
	 */
	private boolean timeToPublish = false;
	private Object timeToPublishLock = new Object();

	/**
	 * Blocks until setTimeToPublish has been called. The flag is checked under the lock before
	 * waiting, so an earlier call is not missed, and an interrupt just repeats the check.
	 */
	public void waitToPublish()
	{
		while (true)
		{
			try
			{
				synchronized (timeToPublishLock)
				{
					if (timeToPublish)
						break;
					else
						timeToPublishLock.wait();
				}
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Sets the flag under the lock and wakes one waiting thread. Repeated calls change nothing,
	 * since the flag only goes from false to true.
	 */
	public void setTimeToPublish()
	{
		synchronized (timeToPublishLock)
		{
			timeToPublish = true;
			timeToPublishLock.notify();
		}
	}
	
	/**
	 * In debug mode typecheck skips the license check and builds its own schemas, run ignores
	 * shouldRun(), and error paths print stack traces.
	 */
	private boolean debugging = false;
	
	public boolean isDebugging() {return debugging;}

	public void setDebugging(boolean b)
	{
		debugging = b;
	}

	/**
	 * volatile because main writes it on one thread while run reads it in its loop on another.
	 */
	private volatile boolean stopDebugging = false;

	public boolean isStopDebugging() {return stopDebugging;}

	public void setStopDebugging(boolean b)
	{
		stopDebugging = b;
	}

	/**
	 * Registry of StreamBase types allowed inside MarketData and SummaryData. The listed types get
	 * true, and the block below registers LIST and FUNCTION with false before registration is
	 * closed.
	 */
	private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>
	(
		new DataType.Registry.Value<Boolean>(true),
		DataType.BLOB, DataType.BOOL, DataType.CAPTURE, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP, DataType.TUPLE
	);

	static 
	{
		supportedDataTypes.register(EnumSet.of(DataType.LIST, DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
		supportedDataTypes.finishedRegistering();
	}
	
	/**
	 * Reads the flag for the type from the registry; validatePublishSchema reports a false result
	 * as an unsupported data type.
	 */
	private static boolean isSupportedDatatype(DataType dataType)
	{
		return supportedDataTypes.get(dataType).val;
	}
	
}
