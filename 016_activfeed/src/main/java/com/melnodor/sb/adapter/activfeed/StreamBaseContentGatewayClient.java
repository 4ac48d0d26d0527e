package com.melnodor.sb.adapter.activfeed;

import com.activfinancial.contentplatform.contentgatewayapi.ContentGatewayClient;
import com.activfinancial.contentplatform.contentgatewayapi.GetEqual;
import com.activfinancial.contentplatform.contentgatewayapi.GetFirst;
import com.activfinancial.contentplatform.contentgatewayapi.GetPattern;
import com.activfinancial.contentplatform.contentgatewayapi.GetSymbols;
import com.activfinancial.contentplatform.contentgatewayapi.RealtimeRequestHelper;
import com.activfinancial.contentplatform.contentgatewayapi.common.FieldData;
import com.activfinancial.contentplatform.contentgatewayapi.common.RealtimeResponseParameters;
import com.activfinancial.contentplatform.contentgatewayapi.common.RecordUpdate;
import com.activfinancial.contentplatform.contentgatewayapi.common.RecordUpdateHelper;
import com.activfinancial.contentplatform.contentgatewayapi.common.RequestBlock;
import com.activfinancial.contentplatform.contentgatewayapi.common.ResponseBlock;
import com.activfinancial.contentplatform.contentgatewayapi.common.SubscribeParameters;
import com.activfinancial.contentplatform.contentgatewayapi.common.SymbolId;
import com.activfinancial.contentplatform.contentgatewayapi.common.TableInfo;
import com.activfinancial.contentplatform.contentgatewayapi.common.detail.FieldListValidator;
import com.activfinancial.contentplatform.contentgatewayapi.consts.EventType;
import com.activfinancial.contentplatform.contentgatewayapi.consts.Exchange;
import com.activfinancial.contentplatform.contentgatewayapi.consts.FieldStatus;
import com.activfinancial.contentplatform.contentgatewayapi.consts.RelationshipIds;
import com.activfinancial.contentplatform.contentgatewayapi.consts.TableNumbers;
import com.activfinancial.contentplatform.contentgatewayapi.requestparameters.IRealtimeRequestParameters;
import com.activfinancial.contentplatform.contentgatewayapi.requestparameters.SymbolResponse;
import com.activfinancial.middleware.StatusCode;
import com.activfinancial.middleware.activbase.MessageValidator;
import com.activfinancial.middleware.activbase.MiddlewareException;
import com.activfinancial.middleware.application.Application;
import com.activfinancial.middleware.fieldtypes.BinaryString;
import com.activfinancial.middleware.fieldtypes.DateTime;
import com.activfinancial.middleware.fieldtypes.Rational;
import com.activfinancial.middleware.fieldtypes.SInt;
import com.activfinancial.middleware.fieldtypes.TRational;
import com.activfinancial.middleware.fieldtypes.Time;
import com.activfinancial.middleware.fieldtypes.UInt;
import com.activfinancial.middleware.service.ServiceAccessPoint;
import com.activfinancial.middleware.service.ServiceApi;
import com.activfinancial.middleware.service.ServiceInstance;
import com.activfinancial.middleware.system.HeapMessage;
import com.activfinancial.middleware.system.RequestId;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.security.SBDecipher;
import com.melnodor.sb.util.security.SBDecipherFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamBaseContentGatewayClient extends ContentGatewayClient {

	private static final String XML_ATTR_PROCESSING_CLASS = "./@processingClass";
	private static final String XML_ATTR_SUFFIX = "./@suffix";
	private static final String XML_ATTR_NAME = "./@name";
	/**
	 * Schema field names are matched to gateway fields by adding this prefix, so a schema field X
	 * is looked up as FID_X in the shared field map, and listFields strips it again for display.
	 */
	public static final String ACTIV_FIELD_ID_PREFIX = "FID_"; // Prefix of
																// Activ field
																// names. Not
																// prefixed for
																// special
																// fields

	public boolean verifyActivFieldName(String fname)
	{
		// The name must already be in the map's own form, that is with the FID_ prefix for a
		// regular field; a bare schema name returns false.
		return (ActivSBdatatypeMapping.activFieldMap.get(fname) != null);
	}

	/**
	 * Copied from the adapter in the constructor; zero or less means every response and update is
	 * processed on the calling thread with nonthreadedData, and a positive value is the number of
	 * workers and the modulus used to route messages.
	 */
	private int workerThreadCount = 0;
	private static final int UPDATE_TIMER_TIMEOUT = 30;
	/**
	 * XPath to the suffix field entries in the adapter's configuration document; each node's
	 * suffix and processingClass attributes become one SuffixFieldData in the constructor.
	 */
	private static final String CONFIG_FILE_SUFFIX_FIELDS = "./configuration/SuffixFields/SuffixField";
	/**
	 * XPath to the table names that stand for all tables; a subscription table equal to one of
	 * these is requested as a symbol id with no table number.
	 */
	private static final String CONFIG_FILE_TABLE_NAMES_SPECIAL_CASES = "./configuration/TableNames/SpecialCaseNameForAll";
	/**
	 * Relationship names given on the command port are looked up with this prefix, so NONE is
	 * found under RELATIONSHIP_ID_NONE, and listRelationships strips it again.
	 */
	private static final String NAME_PREFIX__RELATIONSHIP_ID = "RELATIONSHIP_ID_";
	/**
	 * Table names given on the command port are looked up with this prefix, and only live table
	 * names starting with it are copied into activTableMap.
	 */
	private static final String NAME_PREFIX__TABLE_NO = "TABLE_NO_";
	/**
	 * Timeout handed to super.connect for every access point that connect() tries.
	 */
	private static final int ACTIVE_CONNECT_TIMEOUT = 20000; 
	

	/**
	 * Relationship name to id, filled by reflection in buildMapOfActivRelationships; being static,
	 * it is shared by every client instance in the process.
	 */
	static Map<String, Character> activRelationshipMap = new HashMap<String, Character>();
	/**
	 * Reverse of activRelationshipMap, used by processMessage to fill RELATIONSHIP_NAME from the
	 * id carried in each message.
	 */
	static Map<Character, String> activRelationshipMapRev = new HashMap<Character, String>();
	/**
	 * Event type number to its name without the EVENT_TYPE_ prefix, read by processMessage for
	 * UPDATE_EVENT_TYPE_NAME.
	 */
	static Map<Short, String> activEventTypeMap = new HashMap<Short, String>();
	/**
	 * Table name to table number, filled on every successful connect by buildMapOfActivTables and
	 * used to validate and resolve subscription table names.
	 */
	static Map<String, Character> activTableMap = new HashMap<String, Character>();
	static Map<Character, String> activTableMapRev = new HashMap<Character, String>();

	
	/**
	 * Holds a fixed-offset time zone for one exchange; processMessage uses it to turn gateway time
	 * and date fields into calendar times in that exchange's local offset.
	 */
	private static class ExchangeInfo
	{
		public TimeZone timezone;
		
		/**
		 * The standard and daylight offsets are added and written as a GMT id; for example -18000
		 * and 3600 seconds give -14400, that is -4 hours and 0 minutes, so GMT-04:00, while -12600
		 * gives -3 hours and a remainder of -30 minutes, written GMT-03:30 because both parts go
		 * through Math.abs and the sign is taken from the total.
		 */
		public ExchangeInfo(String name,long Utc_offset,long Dst_offset)
		{
			// offsets are in seconds
			long offset = Utc_offset + Dst_offset;
			long offsetInHours = offset / 3600;
			long offsetInMinutes = (offset % 3600) / 60;
			this.timezone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offsetInHours), Math.abs(offsetInMinutes)));
		}
	}
	
	/**
	 * Exchange symbol to ExchangeInfo, filled by readExchangeInfo on each connect and read by
	 * processMessage to choose the zone for each symbol's exchange; insertion order is kept.
	 */
	private Map<String, ExchangeInfo> exchangeInfoList = new LinkedHashMap<String, ExchangeInfo>();
	
	/**
	 * Last request id handed out; every post pre-increments it, so the first request carries id 1
	 * and log lines print the id just used.
	 */
	private long nextRequestId;
	/**
	 * Update counters kept under updateLock: onRecordUpdate increments currentUpdateCount and
	 * processUpdateTimer subtracts lastUpdateCount to get the updates of the last period.
	 */
	private int currentUpdateCount;
	private int lastUpdateCount;
	/**
	 * Starts at -1 so the first timer run always sees a changed subscription count and reports,
	 * even when no update has arrived yet.
	 */
	private int lastSubscribeCount = -1;
	/**
	 * Running totals behind the average rate: totalUpdates adds each period's updates and
	 * totalTime adds 30 seconds on every timer run.
	 */
	private int totalUpdates = 0;
	private float maxUpdateRate = 0;
	private int totalTime = 0;
	/**
	 * Statistics timer started in the constructor and cancelled in disconnect.
	 */
	private Timer tmUpdatesStats;
	/**
	 * Used for the field list read in init and for creating cached tuples;
	 * checkMarketDataOutputSchema checks the adapter's output schema 0 instead.
	 */
	private Schema schema = null; // The input schema
	private ActivFeed adapter = null; // The adapter
	private String serviceType = null;
	/**
	 * Guards the update counters, tuplesSent, savedValues and the shared recordUpdateHelper;
	 * connect and onConnect also notifyAll on it after resubscribing.
	 */
	private Object updateLock = new Object();

	/**
	 * Replaced in the constructor by the adapter's value and used by connect() as the pause
	 * between failed access points; ConnectionManager reads the adapter's value directly.
	 */
	private int reconnectInterval = 15; // seconds between reconnect attempts
	
	private boolean silentTruncation = true;

	/**
	 * When true, processMessage keeps one tuple per symbol, relationship and table in savedValues
	 * and updates it in place; when false each message fills a pooled tuple that is returned after
	 * sending.
	 */
	private boolean cacheOldValuesInTuples = false; // If true, the last
													// values of each
													// symbol's tuple are
													// cached and carried
													// forward

	private ConnectionManager connectionManager = new ConnectionManager();

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	/**
	 * Both flags are read once in the constructor from adapter.debug() and adapter.trace(), so
	 * later level changes in the adapter are not seen by these checks.
	 */
	private boolean isDebugEnabled = false;
	private boolean isDebug2Enabled = false;

	// The suffixed field data class
	private class SuffixFieldData {
		/**
		 * The suffix is matched with endsWith against prefixed schema names and stripped to find
		 * the base field, so schema field X_TICK with suffix _TICK reads base field FID_X.
		 */
		public String suffix;
		/**
		 * The extractor instance is shared by every thread that meets this suffix, which is why
		 * copySuffixFieldToTuple locks on it while setting and reading its value.
		 */
		public Extractor trational;

		public SuffixFieldData(String suf, Extractor xt) {
			this.suffix = suf;
			this.trational = xt;
		}

	}

	/**
	 * Base for suffix handlers: the caller stores a TRational in trData and then calls the
	 * ExtractSpecialFields getters, which read that one field, so the store and the read must
	 * happen together under the extractor's lock.
	 */
	public abstract class Extractor implements ExtractSpecialFields
	{
		/**
		 * Null until a caller stores a value; the getters in the subclasses dereference it
		 * directly.
		 */
		TRational trData=null; 
	}
	
	/**
	 * Reads the id and tag of the value's tick part, used for schema fields ending in _TICK in the
	 * built-in defaults.
	 */
	public class ExtractTick extends Extractor{
		
		@Override
		public int getTagInt1()
		{
			return trData.getTick().getId();
		}
		
		@Override
		public String getTagString1()
		{
			return trData.getTick().getTag();
		}
	}
	
	/**
	 * Reads the id and tag of the value's trend-on-day part, the built-in handler for _TRENDDAY.
	 */
	public class ExtractTrendDay extends Extractor{
		@Override
		public int getTagInt1()
		{
			return trData.getTrendOnDay().getId();
		}
		
		@Override
		public String getTagString1()
		{
			return trData.getTrendOnDay().getTag();
		}
	}
	
	/**
	 * Reads the id and tag of the value's trend-on-previous part, the built-in handler for
	 * _TRENDONPREVIOUS.
	 */
	public class ExtractTrendPrevious extends Extractor{

		@Override
		public int getTagInt1() {
			return trData.getTrendOnPrevious().getId();
		}

		@Override
		public String getTagString1() {
			return trData.getTrendOnPrevious().getTag();
		}
		
	}
	
	/**
	 * Each exists flag is set by buildActivFieldsOfInterest when the output schema has a field of
	 * that name, and processMessage fills the field only when its flag is set.
	 */
	boolean existsRELATIONSHIP_ID = false;
	/**
	 * These names are static and have setters, but specialFieldNames is filled from their values
	 * once in the static initializer, so changing them later leaves specialFieldNames holding the
	 * earlier names.
	 */
	static String str_RELATIONSHIP_ID = "RELATIONSHIP_ID"; // name of
															// RELATIONSHIP_ID
															// field in Schema
	boolean existsRELATIONSHIP_NAME = false;
	static String str_RELATIONSHIP_NAME = "RELATIONSHIP_NAME"; // name of
																// RELATIONSHIP_NAME
																// field in
																// Schema

	static final String UPDATE_EVENT_TYPE_FIELD_NAME = "UPDATE_EVENT_TYPE";
	/**
	 * Both event-type fields are filled from dataCache.recordUpdate.eventType, the record last
	 * deserialized into that thread's data cache.
	 */
	static final String UPDATE_EVENT_TYPE_NAME_FIELD_NAME = "UPDATE_EVENT_TYPE_NAME";
	boolean existsUPDATE_EVENT_TYPE = false;
	boolean existsUPDATE_EVENT_TYPE_NAME = false;
	
	boolean existsTABLE_NAME = false;
	static String str_TABLE_NAME = "TABLE_NAME";

	boolean existsROOTSYMBOL = false;
	static String str_ROOTSYMBOL = "ROOTSYMBOL";

	// internal Schema fields when handling Get*() calls
	static String str_SYMBOL = "SYMBOL";
	/**
	 * FID_SYMBOL, whose id buildActivFieldsOfInterest adds to the request list whenever the field
	 * map knows it, even when the schema does not list it.
	 */
	static String str_FIDSYMBOL = ACTIV_FIELD_ID_PREFIX + str_SYMBOL;
	/**
	 * When true, responses, updates and symbol lists are dropped on arrival and queued work is
	 * dropped when processed; set by suspend and terminate, cleared by resume.
	 */
	boolean suspended=false;
		
	/**
	 * Symbol to subscription cookie, recorded by processResponse for every valid block of a
	 * response with a non-zero cookie; unsubscribe cancels by this cookie and the rate report
	 * counts its entries.
	 */
	private Map<String, Long> activeSubscriptions = new HashMap<String, Long>();
	/**
	 * Remembered equal subscriptions keyed by symbol, posted again on every connect; its monitor
	 * also guards removal from all four subscription maps in unsubscribe and unsubscribeFromAll.
	 */
	private Map<String, SubscriptionParams> toSubscribe = new HashMap<String, SubscriptionParams>();
	/**
	 * Requested pattern to cookie, recorded only for responses that came through the pattern
	 * helper.
	 */
	private Map<String, Long> activeSubscribePatterns = new HashMap<String, Long>();
	/**
	 * Remembered pattern subscriptions keyed by pattern, posted again on every connect; failed
	 * validation or a failed post removes the entry.
	 */
	private Map<String, SubscriptionParams> toSubscribePattern = new HashMap<String, SubscriptionParams>();
	/**
	 * Schema names matched without the FID_ prefix; a TreeSet, so listFields reports them in
	 * sorted order.
	 */
	static Set<String> specialFieldNames = new TreeSet<String>();
	static
	{
		// Filled through the static getters, so the set holds whatever the name fields contain
		// when the class is initialised.
		specialFieldNames.add(str_SYMBOL);
		specialFieldNames.add(getStr_ROOTSYMBOL());
		specialFieldNames.add(getStr_RELATIONSHIP_ID());
		specialFieldNames.add(getStr_RELATIONSHIP_NAME());
		specialFieldNames.add(getStr_TABLE_NAME());
		specialFieldNames.add(UPDATE_EVENT_TYPE_FIELD_NAME);
		specialFieldNames.add(UPDATE_EVENT_TYPE_NAME_FIELD_NAME);
	}

	/**
	 * Prefixed schema field name to its suffix handler, filled by buildActivFieldsOfInterest and
	 * read per field by processMessage; static, so shared by all instances.
	 */
	static Map<String, SuffixFieldData> suffixedFieldsInSchema = new HashMap<String, SuffixFieldData>();
	/**
	 * Configured suffix handlers added by the constructor from configuration or from the built-in
	 * defaults; buildActivFieldsOfInterest searches it for each unknown schema name.
	 */
	static final Set<SuffixFieldData> suffixFieldsHelper = new HashSet<SuffixFieldData>();
	/**
	 * Table names from configuration that stand for all tables, added on every run of
	 * buildMapOfActivTables.
	 */
	static Set<String> tableSpecialNames = new HashSet<String>();

	/**
	 * Subscription parameters.
	 */
	private class SubscriptionParams {
		/**
		 * symbol holds a pattern for pattern subscriptions; both list strings are comma separated,
		 * and null or empty means NONE for relationships and all for tables.
		 */
		String symbol;
		String relationshipNameListString;
		String tableNameListString;

		public SubscriptionParams(String symbol,
				String relationshipNameListString, String tableNameListString) {
			super();
			this.symbol = symbol;
			this.relationshipNameListString = relationshipNameListString;
			this.tableNameListString = tableNameListString;
		}

	}

	/**
	 * A TreeMap finds entries through compareTo, and compareTo below compares hashValue first,
	 * then the key's symbol, relationship and table.
	 */
	private Map<TupleRelationship, Tuple> savedValues = new TreeMap<TupleRelationship, Tuple>();

	/**
	 * Internal key for the tuple cache.
	 */
	private class TupleRelationship implements Comparable
	{
		/**
		 * Each key names one cached tuple, a symbol in one relationship and one table;
		 * processMessage reuses a per-thread key for lookups and stores a copy made with the copy
		 * constructor.
		 */
		private String symbol;
		private int relationshipID; // a symbol may have several relationships
		private int tableID; // a symbol may be in several tables
		/**
		 * Zero until setKey or the copy constructor computes it; compareTo orders by it before
		 * comparing the parts.
		 */
		private int hashValue=0;

		/**
		 * Recomputes the hash from the copied parts with the same formula as setKey, so the stored
		 * copy compares equal to the lookup key while the per-thread original is reset for later
		 * messages.
		 */
		public TupleRelationship(TupleRelationship template)
		{
			relationshipID = template.relationshipID;
			symbol=template.symbol;
			this.tableID=template.tableID;
			
			this.hashValue=this.symbol.hashCode() ^ 0x10;
			// bit partition, quick and dirty
			this.hashValue+=this.relationshipID*12;
			this.hashValue+=(this.tableID*22) ^ 8;
		}

		/**
		 * Starts empty; setKey must be called before the key is used in savedValues, because
		 * compareTo reads the symbol.
		 */
		public TupleRelationship()
		{
			this.relationshipID = 0;
			this.symbol = null;
			this.tableID=0;
		}

		/**
		 * Changes the key in place, so a key already stored in savedValues must never be passed
		 * here; that is why processMessage stores copies.
		 */
		public void setKey(int relID,int tableID,String symbol)
		{
			this.relationshipID=relID;
			this.tableID=tableID;
			this.symbol=symbol;

			// For relationship 2 and table 3 the hash is the symbol's hash XOR 16, plus 24, plus
			// (66 ^ 8) = 74; relationship 0 and table 0 add only 8.
			this.hashValue=this.symbol.hashCode() ^ 0x10;
			// bit partition, quick and dirty
			this.hashValue+=this.relationshipID*12;
			this.hashValue+=(this.tableID*22) ^ 8;
		}

		@Override
		public boolean equals(final Object compr) 
		{
			if(compr == this)
				return true;

			final TupleRelationship comprOther = (TupleRelationship)compr;
			boolean isequal=true;

			if(this.symbol != null && comprOther.symbol != null)
			{
				if(!comprOther.symbol.equals(this.symbol))
				{
					isequal=false;
				}
			}
			else
			{
				isequal=false;
			}

			if(comprOther.relationshipID != this.relationshipID)
			{
				isequal=false;
			}
			if(comprOther.tableID != this.tableID)
			{
				isequal=false;
			}
			return isequal;
		}

		@Override
		public int hashCode() {
			return hashValue;
		}

		@Override
		public int compareTo(Object o) {
			// Ordering uses hashCode() first, then symbol, relationship and table, so two distinct
			// keys with the same hash keep separate TreeMap slots.
			int c = Integer.compare(this.hashCode(), o.hashCode());
			if (c != 0)
				return c;
			TupleRelationship other = (TupleRelationship) o;
			c = this.symbol.compareTo(other.symbol);
			if (c != 0)
				return c;
			c = Integer.compare(this.relationshipID, other.relationshipID);
			if (c != 0)
				return c;
			return Integer.compare(this.tableID, other.tableID);
		}
	}

	/**
	 * Field ids requested for every relationship block; subscribeEqual and subscribePattern hand
	 * this same list instance to every RequestBlock rather than a copy.
	 */
	private ArrayList<Integer> fieldsOfInterest = new ArrayList<Integer>();
	/**
	 * Last string received on any input port other than 0; processUpdateTimer appends it to its
	 * report and then clears it, so each status is reported once.
	 */
	public String status = "";

	/**
	 * RESPONSE items carry an already deserialized response block, UPDATE items carry a raw update
	 * message that the worker deserializes itself.
	 */
	public enum MessageTypeEnum {
		RESPONSE, UPDATE
	};

	/**
	 * Exactly one of responseBlock and heapMsg is set, depending on which constructor built the
	 * item, and process reads the one that matches the type.
	 */
	private static class MessageWorkItem 
	{
		private final MessageTypeEnum messageTypeEnum;
		private final ResponseBlock responseBlock; // for subscribe response
		private final HeapMessage heapMsg; // for update

		public MessageWorkItem(HeapMessage msg, MessageTypeEnum type) {
			this.messageTypeEnum = type;
			this.heapMsg = msg;
			this.responseBlock = null;
		}

		public MessageWorkItem(ResponseBlock responseBlock,
				MessageTypeEnum type) {
			this.messageTypeEnum = type;
			this.heapMsg = null;
			this.responseBlock = responseBlock;
		}

		public MessageTypeEnum getMessageTypeEnum() {
			return messageTypeEnum;
		}

		public ResponseBlock getResponseBlock() {
			return responseBlock;
		}

		public HeapMessage getHeapMsg() {
			return heapMsg;
		}

	}

	// Fields of the output schema, filled in init()
	Schema.Field[] _SBoutputSchemafields;

	// per message thread data cache

	private class MessageThreadData
	{
		/**
		 * Per-thread scratch objects reused for every message: the field data and relationship id
		 * lists hold the single current block, tuplesToSend is cleared on each message, and the
		 * validator, record update and cache key are overwritten each time.
		 */
		public List<FieldData> fieldDataList = new ArrayList<FieldData>();
		public List<Character> relationshipIDList = new ArrayList<Character>();

		public ArrayList<Tuple> tuplesToSend = new ArrayList<Tuple>();
		/**
		 * Built from adapter and schema when the object is created, so those fields must already
		 * be assigned, as the constructor ensures before building nonthreadedData.
		 */
		public TupleCache tupleCache = new TupleCache(adapter, schema);

		public MessageValidator messageValidator = new MessageValidator();

		/**
		 * Bound to this client and re-initialised from each message's field data before
		 * processMessage reads fields from it.
		 */
		public com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator fieldListValidator = new com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator(StreamBaseContentGatewayClient.this);
		public RecordUpdate recordUpdate = new RecordUpdate();

		/**
		 * Lookup key reset by setKey for every message; never stored in savedValues itself.
		 */
		public TupleRelationship tupleCacheKey = new TupleRelationship();

	};

	/**
	 * Workers in creation order; the index returned by getThreadTargetForMessage selects one.
	 */
	private List<MessageProcessorThread> messageProcessorThreads = new ArrayList<MessageProcessorThread>();

	/**
	 * Replaced in the constructor by the adapter's maximum reconnection attempts; connect()
	 * explains how positive, zero and negative values behave.
	 */
	private int CONNECTION_ATTEMPTS = 5;
	
	/**
	 * Must run after the constructor: reads the schema fields, registers the connection manager
	 * and workers with the adapter, builds the field-id list and the relationship and event-type
	 * maps, and checks the output schema; exceptions are reported and end the rest of their try
	 * block.
	 */
	public void init()
	{
        try
        {
        	// If this fails the field array stays null, so the loop in buildActivFieldsOfInterest
        	// throws in the next try block and the maps after it are not built.
        	_SBoutputSchemafields = schema.getFields();
        }
        catch (Exception e)
        {
        	adapter.warn("Problem with input schema: " + e.getMessage());
			adapter.sendInfoQueryTuple(false, "init", "schema", "exception: ", e.getMessage(), "", "", "");
			e.printStackTrace();
        }

		try {
			// Registered first; its thread starts with connected false, so it calls connect as
			// soon as it runs unless the adapter is suspended.
			adapter.registerRunnable(this.connectionManager, true);

			// start worker threads, which process subscribe responses and
			// record update messages
			for (int i = 0; i < workerThreadCount; i++) {
				MessageProcessorThread wt = new MessageProcessorThread(
						"Worker Thread " + i, i);
				this.messageProcessorThreads.add(wt);
				adapter.registerRunnable(wt, true);
			}

			// The field-id list must exist before any subscription is posted, and subscription
			// validation needs the relationship map built next.
			buildActivFieldsOfInterest();	
			buildMapOfActivRelationships();

			buildMapOfEventTypes();
			
			// Throws on a schema field that is unsupported or unknown; the exception is caught
			// below and reported as a startup problem.
			checkMarketDataOutputSchema();
		}
		catch (Exception e)
		{
			adapter.warn("Problem during init: " + e.getMessage());
			adapter.sendInfoQueryTuple(false, "init", "startup", "exception: ", e.getMessage(), "", "", "");
			e.printStackTrace();
		}
	}

	/**
	 * Build the list of Activ table fields based on the output Schema.
	 * Add the relational items fields.
	 */
	private void buildActivFieldsOfInterest() throws NullValueException
	{
		// Collects the special fields seen so far so they are not treated as unhandled later in
		// the same pass.
		Set<String> specialFieldsInSchema = new TreeSet<String>();

		boolean fid_symbol_handled = false; // presume not handled
		for (Schema.Field sf : _SBoutputSchemafields)
		{
			boolean fieldHandled = false;
			String name = sf.getName();
			// no prefix if a special field
			if (!specialFieldNames.contains(name))
				name = ACTIV_FIELD_ID_PREFIX + name;

			// A hit means the field is a plain gateway field, and its id joins the list requested
			// for every relationship.
			Integer fieldID = ActivSBdatatypeMapping.activFieldMap.get(name);
			if (fieldID != null)
			{
				this.fieldsOfInterest.add(fieldID);
				fieldHandled = true;
			} // if not then may be something like a special field, handled
			// later

			if (StreamBaseContentGatewayClient.str_FIDSYMBOL.equals(name))
				fid_symbol_handled = true;

			if (this.isDebug2Enabled)
			{
				adapter.debug2("Mapping schema field name " + name);
			}

			if (getStr_RELATIONSHIP_ID().equals(name))
			{
				this.setExistsRELATIONSHIP_ID(true);
				specialFieldsInSchema.add(this.getStr_RELATIONSHIP_ID());
			}

			// If a schema field is name RELATIONSHIP_NAME, set to true
			if (getStr_RELATIONSHIP_NAME().equals(name))
			{
				this.setExistsRELATIONSHIP_NAME(true);
				specialFieldsInSchema.add(this.getStr_RELATIONSHIP_NAME());
			}

			// If a schema field is name TABLE_NAME, set to true
			if (getStr_TABLE_NAME().equals(name))
			{
				this.setExistsTABLE_NAME(true);
				specialFieldsInSchema.add(this.getStr_TABLE_NAME());
			}

			if (getStr_ROOTSYMBOL().equals(name))
			{
				this.setExistsROOTSYMBOL(true);
				specialFieldsInSchema.add(this.getStr_ROOTSYMBOL());
			}

			if (UPDATE_EVENT_TYPE_FIELD_NAME.equals(name))
			{
				this.existsUPDATE_EVENT_TYPE = true;
				specialFieldsInSchema.add(UPDATE_EVENT_TYPE_FIELD_NAME);
			}

			if (UPDATE_EVENT_TYPE_NAME_FIELD_NAME.equals(name))
			{
				this.existsUPDATE_EVENT_TYPE_NAME = true;
				specialFieldsInSchema.add(UPDATE_EVENT_TYPE_NAME_FIELD_NAME);
			}

			// Reached for names that are neither gateway fields nor special fields; the first
			// configured suffix the name ends with is recorded, and because suffixFieldsHelper is
			// a HashSet the order in which overlapping suffixes are tried is not fixed.
			if (!fieldHandled && !specialFieldsInSchema.contains(name))
			{
				// may be something like a PRICE type field, which maps to a
				// suffixed tuple
				boolean suffixFound = false;
				for (SuffixFieldData suffixI : suffixFieldsHelper)
				{
					if (name.endsWith(suffixI.suffix))
					{
						suffixFound = true;
						StreamBaseContentGatewayClient.suffixedFieldsInSchema.put(name, suffixI);
						break;
					}
				}
				// An unmatched name is only reported here; checkMarketDataOutputSchema decides
				// whether the schema is accepted.
				if (!suffixFound)
				{
					adapter.warn(" Following schema field is not being handled unless it is a suffix field: " + name);
					adapter.sendInfoQueryTuple(false,"buildActivFieldsOfInterest", "fieldHandled", "not handled", name, "", "", "");
				}
			}
		}

		// even if not in schema, handle FID_SYMBOL so SYMBOL is read
		if (!fid_symbol_handled)
		{
			// FID_SYMBOL's id is appended unless the loop already matched that exact name.
			Integer fieldID = ActivSBdatatypeMapping.activFieldMap.get(str_FIDSYMBOL);
			fid_symbol_handled = true;
			if (fieldID != null)
			{
				this.fieldsOfInterest.add(fieldID);
			}
		}

		if (this.isDebug2Enabled)
		{
			adapter.debug2("this.isExistsRELATIONSHIP_ID()="
					+ this.isExistsRELATIONSHIP_ID());
			adapter.debug2("this.isExistsRELATIONSHIP_NAME()="
					+ this.isExistsRELATIONSHIP_NAME());
			adapter.debug2("this.isExistsTABLE_NAME()="
					+ this.isExistsTABLE_NAME());
			adapter.debug2("this.isExistsROOTSYMBOL()="
					+ this.isExistsROOTSYMBOL());
			adapter.debug2("this.existsUPDATE_EVENT_TYPE="
					+ this.existsUPDATE_EVENT_TYPE);
			adapter.debug2("this.existsUPDATE_EVENT_TYPE_NAME="
					+ this.existsUPDATE_EVENT_TYPE_NAME);
		}
	}

	/**
	 * Build the map of the SB to ACTIV relationships. Also used to detect
	 * recognized relationships.
	 */
	private void buildMapOfActivRelationships()
	{
		try
		{
			String relationshipName;

			RelationshipIds relationshipIds = new RelationshipIds();

			// Every declared field of RelationshipIds whose name starts with RELATIONSHIP_ID_ is
			// stored in both directions with its char value.
			Field[] fields = relationshipIds.getClass().getDeclaredFields();
			// Enumerate each field in the class
			for (Field field : fields)
			{
				relationshipName = field.getName();

				// only load names starting with RELATIONSHIP_ID_
				if (relationshipName.startsWith(NAME_PREFIX__RELATIONSHIP_ID))
				{
					try
					{
						activRelationshipMap.put(relationshipName, new Character(field.getChar(relationshipIds)));
						activRelationshipMapRev.put(new Character(field.getChar(relationshipIds)), relationshipName);
					}
					catch (IllegalAccessException e)
					{
						adapter.warn(e.getMessage());
						adapter.sendInfoQueryTuple(false, "buildMapOfActivRelationships", "reflect", "IllegalAccessException: ",  e.getMessage(), "", "", "");
						e.printStackTrace();
					}
				}
				else
				{
					// Fields without the prefix are logged with their value and left out of the
					// maps, so subscriptions naming them are rejected.
					adapter.notice("Not mapping name: " + relationshipName + " ID= " + field.getInt(relationshipIds));
				}
			}

			if (this.isDebug2Enabled)
			{
				adapter.debug2("Relationship Map::::");
			}
			if (this.isDebug2Enabled)
			{
				for (String name : StreamBaseContentGatewayClient.activRelationshipMap
						.keySet())
				{
					Character relationshipID =
						StreamBaseContentGatewayClient.activRelationshipMap
								.get(name);
                    // Ids are chars and are printed as their numeric value, so char 2 prints as 2.
                    int relID = relationshipID.charValue();
                    String relIDasString=Integer.toString(relID);
					adapter.debug2(name + " -> " + relIDasString);
				}
			}
		}
		catch (Exception e)
		{
			adapter.warn(e.getMessage());
			adapter.sendInfoQueryTuple(false, "buildMapOfActivRelationships", "misc", "exception: ", e.getMessage(), "", "", "");
			e.printStackTrace();
		}
	}

	/**
	 * map[short] event type -> event type name without the EVENT_TYPE_ prefix
	 */
	private void buildMapOfEventTypes()
	{
		try
		{
			String fieldName;

			String prefix = "EVENT_TYPE_";
			// Every declared field of EventType is read as a Short; for a static field Field.get
			// ignores the object passed in, and any field that is not a Short ends the loop
			// through the catch below.
			Field[] fields = EventType.class.getDeclaredFields();
			for (Field field : fields)
			{
				fieldName = field.getName();

				// A field named EVENT_TYPE_X is stored under name X; a field without the prefix is
				// stored under its full name.
				String f = (fieldName.startsWith(prefix)) ? fieldName.substring(prefix.length()) : fieldName;
				Short value = ((Short) field.get(Short.class));
				activEventTypeMap.put(value, f);
			}
		}
		catch (Exception e)
		{
			adapter.warn(e.getMessage());
			adapter.sendInfoQueryTuple(false, "buildMapOfEventTypes", "misc", "exception: ", e.getMessage(), "", "", "");
			e.printStackTrace();
		}

	}

	/**
	 * Build the map of SB to ACTIV tables, and read the special table names
	 * meaning all tables from the configuration file.
	 */
	private void buildMapOfActivTables()
	{
		try
		{
			// Runs on each successful connect because it asks the connected gateway for its table
			// list; it first adds the special all-tables names from configuration.
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xp = xpf.newXPath();

			try
			{
				// Configuration errors are logged and leave tableSpecialNames as it was, so only
				// TABLE_NO_ names can then be used in subscriptions.
				NodeList nodes=(NodeList)xp.evaluate(CONFIG_FILE_TABLE_NAMES_SPECIAL_CASES, adapter.configDocument, XPathConstants.NODESET);

				if (this.isDebug2Enabled)
				{
					adapter.debug2("buildMapOfActivTables node list length=" + nodes.getLength());
				}
				for (int i=0;i<nodes.getLength();i++)
				{
					Node anode = nodes.item(i);
					String tableName = (String)xp.evaluate(XML_ATTR_NAME, anode, XPathConstants.STRING);
					tableSpecialNames.add(tableName);
					if (this.isDebug2Enabled)
					{
						adapter.debug2("tablename: " + tableName);
					}
				}
			}
			catch (XPathExpressionException e)
			{
				adapter.warn("Config file processing error XPathExpressionException: " + e.getMessage());
			}
			catch (Exception e)
			{
				adapter.warn("Config file processing error Exception, check XML config file format: " + e.getMessage());
			}

			List<TableInfo> tableInfoList = new ArrayList<TableInfo>();
			try
			{
				// Only a RuntimeException counts as failure here; it sets the list to null, which
				// selects the reflection fallback below.
				this.getMetaData().getTableInfoList(this,(short)255, tableInfoList );
			}
			catch (RuntimeException re)
			{
				adapter.warn("Table info list not retrieved: " + re.getMessage());
				tableInfoList = null;
			}

			if (tableInfoList != null)
			{
				adapter.notice("tableIds.DeclaredFields =" + tableInfoList.size());
			}

			if (tableInfoList != null)
			{
				for (TableInfo ti : tableInfoList)
				{
					String tableName = ti.tableName;

					adapter.notice("Mapping table :"	+ tableName);
					// only add TABLE_NO_ to map
					if (tableName.startsWith(NAME_PREFIX__TABLE_NO))
					{
						try
						{
							activTableMap.put(tableName, new Character(ti.tableNumber));
							activTableMapRev.put(new Character(ti.tableNumber), tableName);
							adapter.notice("Mapping table :" + tableName);
						}
						catch (Exception e)
						{
							adapter.warn(e.getMessage());
							adapter.sendInfoQueryTuple(false, "buildMapOfActivTables", "reflect", "IllegalAccessException: ", e.getMessage(), "", "", "");
							e.printStackTrace();
						}
					}
					else
					{
						adapter.notice("Not mapping name: " + tableName	+ " ID= " + ti.tableNumber);
					}
				}
			}

			TableNumbers tableIds = new TableNumbers();

			Field[] fields = tableIds.getClass().getDeclaredFields();

			if (this.isDebug2Enabled)
			{
				adapter.debug2("tableIds.getClass().getDeclaredFields() ="	+ fields.length);
			}

			// without a table info list, fall back to the declared table numbers
			if (tableInfoList == null)
			{
				// The fallback maps every declared TableNumbers field under its own name with no
				// prefix filter.
				for (Field field : fields)
				{
					String tableName = field.getName();
					activTableMap.put(tableName, new Character(field.getChar(tableIds)));
					activTableMapRev.put(new Character(field.getChar(tableIds)), tableName);

					if (this.isDebug2Enabled)
					{
						adapter.debug2("mapping table :" + tableName);
					}
				}
			}

			if (this.isDebug2Enabled)
			{
				adapter.debug2("Table Map::::");
			}

			// Only logs the map; nothing here changes it.
			for (String name : StreamBaseContentGatewayClient.activTableMap.keySet())
			{
				Character tableID = StreamBaseContentGatewayClient.activTableMap.get(name);
				int relID = tableID.charValue();
				String relIDasString=Integer.toString(relID);
				if (this.isDebug2Enabled)
				{
					adapter.debug2(name + " -> " + relIDasString);
				}
			}
		}
		catch (Exception e)
		{
			adapter.warn(e.getMessage());
			adapter.sendInfoQueryTuple(false, "buildMapOfActivTables", "misc", "exception: ", e.getMessage(), "", "", "");
			e.printStackTrace();
		}
	}

	/**
	 * Runs every 30 seconds on the stats timer; the period's updates are the counter difference
	 * since the last report, so 600 new updates give 600 / 30 = 20.0 records/sec, and totalTime
	 * grows by 30 on every run, so quiet periods lower the average too.
	 */
	protected void processUpdateTimer() {
		synchronized (updateLock) {
			int numberOfUpdates = this.currentUpdateCount
					- this.lastUpdateCount;
			this.totalUpdates += numberOfUpdates;
			this.totalTime += 30;

			int currentSubscribeCount = this.activeSubscriptions.size();
			// A report is made when there were updates or when the number of active subscriptions
			// changed since the last report.
			if (numberOfUpdates > 0
					|| lastSubscribeCount != currentSubscribeCount) {
				this.lastUpdateCount = currentUpdateCount;
				this.lastSubscribeCount = currentSubscribeCount;

				String dt = new Date().toString();

				float updateRate = numberOfUpdates / 30.0f;

				this.maxUpdateRate = (updateRate > maxUpdateRate) ? updateRate
						: maxUpdateRate;

				// Reports the time, active subscriptions, cached tuple count, current rate,
				// average rate, highest rate seen and the last status string.
				String s1 = String
						.format("[%s]: %d symbols, %d cached tuples. %.1f records/sec. %.1f avg. %.1f max. %s",
								dt, activeSubscriptions.size(),
								savedValues.size(), updateRate,
								(float) totalUpdates / totalTime, maxUpdateRate,
								status);

				String s2 = String.format(", %d tuples", tuplesSent);

				if (this.isDebug2Enabled) {
					adapter.debug2(s1 + s2);
				}

				adapter.sendInfoQueryTuple(true, "info", "rate", s1, ""
						+ activeSubscriptions.size(), ""
						+ (numberOfUpdates / 30.0f), status, ""
						+ this.tuplesSent);

				// Cleared after reporting, so each status string from a non-command port appears
				// in one report.
				status = "";
			}
		}
	}

	/**
	 * Check that all the fields in the output schema are mapped to Activ field
	 * ids, suffix fields or special fields.
	 * 
	 * @throws StreamBaseException
	 *             if a field is not mapped or has an unexpected type
	 */
	private void checkMarketDataOutputSchema() throws StreamBaseException
	{
		// for each schema field, verify it is allowed, append FID_ if needed
		for (Schema.Field schemaField : adapter.getOutputSchema(0).getFields())
		{
			// Checks the adapter's output schema 0, adding the FID_ prefix to every name that is
			// not special before looking it up.
			String schemaName = schemaField.getName();
			String name = schemaName;
			// Guards against running before the static initializer has filled the special names.
			if (specialFieldNames.size() == 0)
				throw new StreamBaseException("SpecialFieldNames not ready");

			if (!specialFieldNames.contains(schemaName))
				// then is a converted Activ field name
				name = ACTIV_FIELD_ID_PREFIX + schemaName;

			// Each field's type must be allowed by the adapter's supported-type table, otherwise
			// the whole schema is rejected.
			DataType type = schemaField.getDataType();
			if (!ActivFeed.supportedDataTypes.get(type).val)
			{
				throw new StreamBaseException(String.format("Market data output schema field '%s' uses an unsupported data type for this adapter: '%s'", schemaName, type.getName()));
			}

			// Names the field map does not know pass only when they end in a known suffix or are
			// one of the adapter's special schema fields; anything else rejects the schema.
			if (!ActivSBdatatypeMapping.verifyActivFieldName(name)
					&& !specialFieldNames.contains(name))
			{
				// check for suffix fields, for example LVDB_CONDITION_TICK
				boolean suffixFieldFound = false;
				for (String suffix : ActivFeed.ActivTRationalFieldSuffixes)
				{
					if (name.endsWith(suffix))
					{
						suffixFieldFound = true;
						break;
					}
				}

				if (!ActivFeed.specialSchemaFields.contains(name)
						&& !suffixFieldFound)
				{
					adapter.logger
							.warn("Market data output schema field '"
									+ schemaName
									+ "' does not match an Activ field name (OK if special field)");

					throw new StreamBaseException(
							"Market data output schema field '"
									+ schemaName
									+ "' does not match an Activ, user-defined, or special field name.");
				}
			}

			// check to see if the field type correctly matches the expected type
			else if (!specialFieldNames.contains(name))
			{
				if (this.isDebug2Enabled)
				{
					adapter.logger.debug("Getting activFieldMapInfo for name " + name);
				}
				ActivSBdatatypeMapping dataType = ActivSBdatatypeMapping.activFieldMapInfo
						.get(name);

				if (dataType == null) {
					adapter.logger.info("Missing map for Activ field name '" + name);
				}
				else
				{
					DataType expectedType = dataType.getSbDataType();
					if (this.isDebug2Enabled) {
						adapter.logger.debug(" Checking for "
								+ name
								+ ": expectedSBtype = "
								+ expectedType.getName()
								+ ", activFieldDataName="
								+ dataType.activFieldDataName
								+ ", activFieldFreindlyName="
								+ dataType.activFieldFriendlyName + " afname="
								+ dataType.activeFieldType.name());
					}
					// A mismatched STRING schema field is accepted and switches that field's
					// mapping to string handling, so copyFieldToTuple writes text for it; any
					// other mismatch throws.
					if (type != expectedType)
					{
						if (type != DataType.STRING)
						{
							throw new StreamBaseException(
									"Market data output schema field '" + name
											+ " is of type '" + type
											+ "' but is expected to be of type '"
											+ expectedType + "'");
						}
						else
						{
							ActivSBdatatypeMapping.overrideToStringType(name);
						}
					}
				}
			}
		}
	}

	/**
	 * @param application
	 * @param schema
	 * @param owner
	 */
	public StreamBaseContentGatewayClient(Application application,
			Schema schema, ActivFeed owner) {
		// Copies settings from the owning adapter, starts the statistics timer and loads the
		// suffix handlers from configuration; no connection is made here.
		super(application);

		this.schema = schema;
		this.adapter = owner;
		this.serviceType = adapter.getServiceType();
		this.cacheOldValuesInTuples = adapter.isCacheOldValuesInTuples();
		this.workerThreadCount = adapter.getWorkerThreadCount();
		this.reconnectInterval = adapter.getReconnectInterval();
		this.setSilentTruncation(adapter.isTruncateFieldsSilently());
		this.setCONNECTION_ATTEMPTS(adapter.getMaxReConnectionAttempts());

		this.isDebugEnabled = adapter.debug();
		this.isDebug2Enabled = adapter.trace();

		adapter.notice(String
				.format("StreamBaseContentGatewayClient, isDebugEnabled: %s, isDebug2Enabled: %s",
						this.isDebugEnabled, this.isDebug2Enabled));

		// Built only after adapter and schema are assigned above, because its tuple cache is
		// created from them.
		this.nonthreadedData = new MessageThreadData();

		this.tmUpdatesStats = new Timer();
		// First run after 30000 ms and then every 30000 ms, matching the 30 seconds
		// processUpdateTimer assumes.
		this.tmUpdatesStats.schedule(new TimerTask() {
			@Override
			public void run() {
				processUpdateTimer();
			}
		}, 30000, 30000);

		// config file reader
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		boolean initFromCfg = true;
		try {
			// Each SuffixField node names a suffix and the class that extracts its value.
			NodeList nodes = (NodeList) xp.evaluate(CONFIG_FILE_SUFFIX_FIELDS,
					adapter.configDocument, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); i++) {
				Node anode = nodes.item(i);
				String suffix = (String) xp.evaluate(XML_ATTR_SUFFIX, anode,
						XPathConstants.STRING);
				String className = (String) xp.evaluate(
						XML_ATTR_PROCESSING_CLASS, anode,
						XPathConstants.STRING);
				Extractor ex = null;
				Class<Extractor> t = null;

				try {
					// The class is loaded by name and instantiated with its no-argument
					// constructor, so it must have one that can be called from here.
					@SuppressWarnings("unchecked")
					Class<Extractor> forName = (Class<Extractor>) Class
							.forName(className);
					t = forName;
				} catch (ClassNotFoundException e) {
					adapter.warn("Config file processing error: Class.forName : "
							+ className);
					adapter.warn(e.getMessage());
					initFromCfg = false;
				}

				try {
					ex = t.newInstance();
					// Each successfully created handler is added at once, before later nodes are
					// read.
					suffixFieldsHelper.add(new SuffixFieldData(suffix, ex));
					adapter.notice("For suffix: " + suffix
							+ ", created handler class: " + className);

				} catch (InstantiationException e) {
					if (this.isDebug2Enabled) {
						adapter.debug2("Config file processing error: InstantiationException: "
								+ className);
						adapter.debug2(e.getMessage());
					}
					initFromCfg = false;
				} catch (IllegalAccessException e) {
					adapter.warn("Config file processing error: IllegalAccessException: "
							+ className);
					adapter.warn(e.getMessage());
					initFromCfg = false;
				}
			}
		} catch (XPathExpressionException e) {
			adapter.warn("Config file processing error: " + e.getMessage());
			initFromCfg = false;
		} catch (Exception e) {
			adapter.warn("Config file processing error: " + e.getMessage());
			initFromCfg = false;
		}

		// if an error is found in cfg settings, default to these settings
		if (!initFromCfg) {
			suffixFieldsHelper.add(new SuffixFieldData("_TICK", new ExtractTick()));
			suffixFieldsHelper.add(new SuffixFieldData("_TRENDDAY", new ExtractTrendDay()));
			suffixFieldsHelper.add(new SuffixFieldData("_TRENDONPREVIOUS", new ExtractTrendPrevious()));
		}
	}

	/**
	 * Finds service instances for Service.<type> from the service location file and tries each
	 * access point of each instance until one connects; on success it loads tables, marks the
	 * manager connected, reads exchange zones and resubscribes, and on failure it reports and
	 * returns with the connected flag unchanged.
	 */
	public void connect() {
		try {
			String serviceID = String.format("Service.%s", this.serviceType);
			if (this.isDebug2Enabled) {
				adapter.debug2("Connecting to '" + serviceID + "'");
			}

			List<ServiceInstance> serviceInstanceList = new ArrayList<ServiceInstance>();
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("file_location", this.getApplication()
					.getSettings().serviceLocationIniFile);

			StatusCode statusCode = ServiceApi.findServices(0, serviceID,
					attributes, serviceInstanceList);
			if (StatusCode.STATUS_CODE_SUCCESS != statusCode) {
				adapter.notice(String.format(
						"Failed to find service <%s>, %s.\n", serviceID,
						statusCode.toString()));
				return;
			}

			ConnectParameters connectParameters = new ConnectParameters();

			if (this.isDebug2Enabled) {
				adapter.debug2("userID=" + adapter.getUserID());
			}
			connectParameters.userId = adapter.getUserID();
			// decrypt the password if it is enciphered
			String pwd = decipherPwd(adapter.getPassword());

			connectParameters.password = pwd;

			// i counts down once per failed access point, and only when CONNECTION_ATTEMPTS is
			// positive: with 2 and one access point the tries run at i = 2, 1 and 0, three in all,
			// while 0 keeps retrying until success and a negative value makes no try.
			statusCode = StatusCode.STATUS_CODE_FAILURE;
			for (int i = getCONNECTION_ATTEMPTS(); i >= 0
					&& (statusCode != StatusCode.STATUS_CODE_SUCCESS); ) {
				boolean attempted = false;
				if (serviceInstanceList.size() <= 0)
					adapter.notice("No service instances to connect; check ServiceLocation.xml entries and syntax");

				for (ServiceInstance serviceInstance : serviceInstanceList) {
					if (statusCode == StatusCode.STATUS_CODE_SUCCESS) {
						break;
					}
					
					if (this.isDebug2Enabled) {
						adapter.debug2("Connecting to '" + serviceID
								+ "',serviceId=" + serviceInstance.serviceId);
					}
					connectParameters.serviceId = serviceInstance.serviceId;
					
					if (serviceInstance.serviceAccessPointList.size() <= 0)
						adapter.notice("No connection points specified; check ServiceLocation.xml entries and syntax");
					
					Iterator<ServiceAccessPoint> sapi = serviceInstance.serviceAccessPointList
							.listIterator();
					
					// Tries this instance's access points in order; break dance leaves this loop
					// on success and the outer for then stops at its success check.
					dance: while (sapi.hasNext()
							&& (statusCode != StatusCode.STATUS_CODE_SUCCESS)) {
						ServiceAccessPoint sap = sapi.next();
						attempted = true;
						adapter.notice("Connecting to '" + serviceID
								+ "',serviceId=" + serviceInstance.serviceId
								+ ", instance id=" + sap.id);

						connectParameters.url = sap.url;
						
						statusCode = super.connect(connectParameters,ACTIVE_CONNECT_TIMEOUT);
						adapter.notice(String.format(
								"Connect() returned %s\n", statusCode.toString()));

						if (StatusCode.STATUS_CODE_SUCCESS == statusCode) {
							break dance;
						}
						// Every failed access point costs reconnectInterval seconds of sleep, so
						// an interval of 15 with 5 attempts and one access point holds the caller
						// for about 90 seconds before giving up.
						adapter.sendInfoQueryTuple(false, "connect", "active.connect", "retry after " + this.reconnectInterval + " seconds", "", "", "", "");
						Thread.sleep(this.reconnectInterval * 1000);
						
						if (getCONNECTION_ATTEMPTS() > 0)
							i--;
					}
				}
				// If no access point was found in any instance, retrying cannot help, so the outer
				// loop stops.
				if (!attempted)
					break;
			}
			
			if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
				adapter.sendInfoQueryTuple(false, "connect", "active.connect", "failure", statusCode.toString(), "", "", "");
				return;
			}
			adapter.sendInfoQueryTuple(true, "connect", "active.connect", "success", "", "", "", "");

		} catch (Throwable t) {
			adapter.warn(t.getMessage());
			adapter.sendInfoQueryTuple(false, "connect", "active.connect", "exception: ", t.getMessage(), "", "", "");
			t.printStackTrace();
			return;
		}

		// Table names must be mapped before subscribToList, since both subscribe methods reject
		// table names missing from activTableMap.
		this.buildMapOfActivTables();

		this.connectionManager.setConnected(true);
		// Exchange zones are read before resubscribing so processMessage can find a time zone for
		// the first responses.
		readExchangeInfo();
		
		this.subscribToList();
		// Wakes any thread waiting on updateLock once resubscription has been posted.
		synchronized (updateLock) {
			updateLock.notifyAll();
		}
	}

	@Override
	public StatusCode disconnect() {

		if (adapter.debug()) {
			adapter.debug("In StreamBaseContentGatewayClient.disconnect()",
					new Throwable("Debug Stack Trace"));
		}
		this.connectionManager.setStayConnected(false);
		this.tmUpdatesStats.cancel();
		adapter.sendInfoQueryTuple(false, "connection", "disconnect", "disconnected from AGC", "", "", "", "");
		adapter.notice("Got disconnect()");
		return super.disconnect();
	}

	@Override
	public void onBreak() {

		if (adapter.debug()) {
			adapter.debug("In StreamBaseContentGatewayClient.onBreak()",
					new Throwable("Debug Stack Trace"));
		}
		super.onBreak();
		adapter.notice(String.format("Got disconnect(), trying to reconnect"));
		adapter.sendInfoQueryTuple(false, "connection", "connect", "connection to AGC broken", "", "", "", "");
		this.connectionManager.setConnected(false);
	}

	@Override
	public void onConnect() {
		this.connectionManager.setConnected(true);
		this.subscribToList();
		synchronized (updateLock) {
			updateLock.notifyAll();
		}
		adapter.notice(String.format("Connection to AGC established"));
		adapter.sendInfoQueryTuple(true, "connection", "connect", "connection to AGC established", "", "", "", "");

		super.onConnect();
	}

	@Override
	public void onConnectFailed(StatusCode errorCode) {
		this.connectionManager.setConnected(false);
		adapter.notice(String.format("Connection to AGC failed "
				+ errorCode.toString()));
		adapter.sendInfoQueryTuple(false, "connection", "connect", "connection to AGC failed ", errorCode.toString(), "", "", "");

		super.onConnectFailed(errorCode);
	}

	@Override
	public void onDisconnect() {

		if (adapter.debug()) {
			adapter.debug("In StreamBaseContentGatewayClient.onDisconnect()",
					new Throwable("Debug Stack Trace"));
		}
		this.connectionManager.setConnected(false);
		adapter.notice(String.format("Disconnected from AGC"));
		adapter.sendInfoQueryTuple(false, "connection", "connect", "disconnected from AGC" , "", "", "", "");
		super.onDisconnect();
	}

	public boolean addSubscribeEqual(String symbol,
			String relationshipNameListString, String tableNameListString) {
		

		// Stores the request in toSubscribe under the symbol, replacing any earlier request for
		// it, and posts it at once only when connected; otherwise the next connect posts it, and a
		// null symbol is refused with false.
		SubscriptionParams sp = new SubscriptionParams(symbol,
				relationshipNameListString, tableNameListString);

		if (symbol == null) {
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "symbol cannot be null", "", "", "", "");
			
			return false;
		}
		if (this.isDebug2Enabled) {
			adapter.debug2("symbol '" + symbol + "' in subscription list");
		}

		// remember the subscription so it is renewed on reconnect
		synchronized (this.toSubscribe) {
			this.toSubscribe.put(symbol, sp);

			if (connectionManager.isConnected()) {
				if (this.isDebug2Enabled) {
					adapter.debug2("Subscribe direct to symbol " + symbol);
				}
				subscribeEqual(sp);
			}
		}
		return true;
	}

	/**
	 * Add a pattern subscription; it is posted now if connected and again on
	 * every reconnect.
	 * 
	 * @param pattern	may be wildcard, either ~ or *
	 * @param relationshipNameListString
	 * @param tableNameListString
	 * @return false if the pattern is null
	 */
	public boolean addSubscribePattern(String pattern, String relationshipNameListString, String tableNameListString) 
	{
		SubscriptionParams sp = new SubscriptionParams(pattern, relationshipNameListString, tableNameListString);

		if (pattern == null) 
		{
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "symbol cannot be null", "", "", "", "");
			return false;
		}

		if (this.isDebug2Enabled) 
		{
			adapter.debug2("pattern '" + pattern + "' in subscription list");
		}

		// remember the subscription so it is renewed on reconnect
		synchronized (this.toSubscribePattern) 
		{
			// Keyed by pattern, so a second request for the same pattern replaces the first before
			// it is posted.
			this.toSubscribePattern.put(pattern, sp);

			if (connectionManager.isConnected()) 
			{
				if (this.isDebug2Enabled) 
				{
					adapter.debug2("Subscribe direct to pattern " + pattern);
				}
				subscribePattern(sp);
			}
		}
		return true;
	}

	/**
	 * Posts every remembered request again after a connect; iterating over a copy of the values
	 * matters because a request that fails validation removes its own entry from the map during
	 * the loop.
	 */
	private void subscribToList() {

		if (this.isDebug2Enabled) {
			adapter.debug2("subscribToList symbol size = "
					+ toSubscribe.size());
		}

		// subscribe previous symbols on (re)connect
		synchronized (this.toSubscribe) {
			for (SubscriptionParams sp : new ArrayList<SubscriptionParams>(toSubscribe.values())) {
				subscribeEqual(sp);
			}
		}

		if (this.isDebug2Enabled) {
			adapter.debug2("subscribToList pattern size = "
					+ toSubscribePattern.size());
		}

		// subscribe previous patterns on (re)connect
		synchronized (this.toSubscribePattern) {
			for (SubscriptionParams sp : new ArrayList<SubscriptionParams>(toSubscribePattern.values())) {
				subscribePattern(sp);
			}
		}
	}

	/**
	 * Subscribe to one equal symbol.
	 * 
	 * @param sp
	 *            symbol, relationship names and table names
	 */
	public void subscribeEqual(SubscriptionParams sp)
	{
		// Validates every relationship and table name before posting, so one bad name drops the
		// whole request and removes it from the remembered list; nothing partial is posted.
		String symbol = sp.symbol;
		String relationshipNameListString = sp.relationshipNameListString;
		String tableNameListString = sp.tableNameListString;
	
		if (this.isDebug2Enabled) {
			adapter.debug2("Subscribing to '" + symbol + "'");
		}

		GetEqual.RequestParameters requestParameters = new GetEqual.RequestParameters();

		if (relationshipNameListString == null
				|| "".equals(relationshipNameListString)) {
			// default to NONE relationship
			relationshipNameListString = "NONE";
			if (this.isDebug2Enabled) {
				adapter.debug2("Assume blank relationship is: NONE");
			}
		}

		// The separator allows spaces after commas, so NONE, X gives NONE and X, each looked up as
		// RELATIONSHIP_ID_ plus the name.
		String[] relationshipNameList = relationshipNameListString
				.split(",\\s*");

		// all relationships must be recognized
		boolean anyRelationshipsErroneous = false;
		for (String relationship : relationshipNameList) {
			Character relId = StreamBaseContentGatewayClient.activRelationshipMap
					.get(NAME_PREFIX__RELATIONSHIP_ID + relationship);

			if (relId == null) {
				adapter.warn("Erroneous relationship name " + relationship	+ " for symbol '" + symbol + "'");
				adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "erroneous relationship name", relationship, "for symbol", symbol, "");

				anyRelationshipsErroneous = true;
			} else {
				char cRelId = (char) relId;

				RequestBlock requestBlock = new RequestBlock();
				requestBlock.relationshipId = cRelId;

				// Every block shares the same fieldsOfInterest list instance, so all relationships
				// request the same fields.
				requestBlock.fieldIdList = fieldsOfInterest;

				requestParameters.requestBlockList.add(requestBlock);
			}
		}
		if (anyRelationshipsErroneous) {
			adapter.warn("Erroneous relationship(s), not subscribing to symbol '"
					+ symbol + "'");
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "relationships for symbol", symbol, "", "", "");
			
			// Cleanup mode removes the symbol from every list without reporting a missing cookie,
			// so the rejected request is not posted again on reconnect.
			this.unsubscribe(symbol, true);
			return;
		}

		if (tableNameListString == null || "".equals(tableNameListString)) {
			// default to all tables
			tableNameListString = "all";
			if (this.isDebug2Enabled) {
				adapter.debug2("Assume blank table is: all");
			}
		}
		String[] tableNameList = tableNameListString.split(",\\s*");

		// all tables must be recognized
		boolean anyTableNameErrors = false;
		for (String tableName : tableNameList) {
			// A special name needs no lookup; any other name must exist as TABLE_NO_ plus the
			// name, and the default all follows the same two rules.
			if (tableSpecialNames.contains(tableName))
			{
				// then is an Activ "special case name" for all tables
				if (this.isDebug2Enabled)
				{
					adapter.debug2(" Special case ALL TABLES");
				}
			}
			else if (!StreamBaseContentGatewayClient.activTableMap
					.containsKey(NAME_PREFIX__TABLE_NO + tableName)) {
				adapter.warn("Table name '" + tableName + "' is not valid");
				anyTableNameErrors = true;
			}
		}
		if (anyTableNameErrors) {
			adapter.warn("Erroneous table name(s), not subscribing to symbol '"
					+ symbol + "'");
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "tables for symbol", symbol, "", "", "");
			this.unsubscribe(symbol, true);
			return;
		}

		requestParameters.subscribeParameters.type = SubscribeParameters.Type.TYPE_FULL;
		requestParameters.permissionLevel = 255;

		// ready to subscribe
		for (String tableName : tableNameList) {
			if (tableSpecialNames.contains(tableName)) {
				requestParameters.symbolIdList.add(new SymbolId(symbol));
			} else {
				Character tableNoC = StreamBaseContentGatewayClient.activTableMap
						.get(NAME_PREFIX__TABLE_NO + tableName);
				if (tableNoC != null) {
					requestParameters.symbolIdList.add(new SymbolId(tableNoC.charValue(),symbol));
				}
			}
		}

		// The request id is pre-incremented, so the log line below prints the id this request
		// used.
		StatusCode statusCode = this.getEqual().postRequest(this,
				new RequestId(nextRequestId += 1), requestParameters);

		// A failed post is reported but the entry stays in toSubscribe, so it is posted again on
		// the next connect.
		if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
			adapter.notice(String.format(
					"Subscribe request returned %s using request id %d.\n",
					statusCode.toString(), nextRequestId));
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "failure", symbol, statusCode.name(), "", "");
		} else {
			adapter.notice("Subscribed to symbol: " + symbol
					+ " for relationship(s): "
					+ relationshipNameListString);
			adapter.sendInfoQueryTuple(true, "subscribe", "allSubscriptions", "request posted", symbol, statusCode.name(), "", "");
		}
	}

	/**
	 * Subscribe to one symbol pattern.
	 */
	public void subscribePattern(SubscriptionParams sp) {

		// Follows subscribeEqual, but every failure, including a failed post, removes the pattern
		// from activeSubscribePatterns and toSubscribePattern directly, so a failed pattern is not
		// retried on reconnect.
		String symbolPattern = sp.symbol;
		String relationshipNameListString=sp.relationshipNameListString;
		String tableNameListString = sp.tableNameListString;
		

		if (this.isDebug2Enabled) {
			adapter.debug2("Subscribing to pattern '" + symbolPattern + "'");
		}

		GetPattern.RequestParameters requestParameters = new GetPattern.RequestParameters();

		if (relationshipNameListString == null
				|| "".equals(relationshipNameListString)) {
			// default to NONE relationship
			relationshipNameListString = "NONE";
			if (this.isDebug2Enabled) {
				adapter.debug2("Assume blank relationship is: NONE");
			}
		}

		String[] relationshipNameList = null;

		relationshipNameList = relationshipNameListString.split(",\\s*");

		// all relationships must be recognized
		boolean anyRelationshipsErroneous = false;
		for (String relationship : relationshipNameList) {
			Character relId = StreamBaseContentGatewayClient.activRelationshipMap
					.get(NAME_PREFIX__RELATIONSHIP_ID + relationship);

			if (relId == null) {
				adapter.warn("Erroneous relationship name " + relationship + " for symbol '" + symbolPattern + "'");
				adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "erroneous relationship name", relationship, "for symbol", symbolPattern, "");
				
				anyRelationshipsErroneous = true;
			} else {
				char cRelId = (char) relId;

				RequestBlock requestBlock = new RequestBlock();
				requestBlock.relationshipId = cRelId;

				requestBlock.fieldIdList = fieldsOfInterest;

				requestParameters.requestBlockList.add(requestBlock);
			}
		}
		if (anyRelationshipsErroneous) {
			adapter.warn("Erroneous relationship(s), not subscribing to symbol '" + symbolPattern + "'");
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "for symbol", symbolPattern, "", "", "");
			
			// now remove subscribe pattern
			this.activeSubscribePatterns.remove(symbolPattern);
			this.toSubscribePattern.remove(symbolPattern);
			return;
		}

		// Full subscription and permission level are set before the table names are checked; a
		// rejected request is simply never posted.
		requestParameters.subscribeParameters.type = SubscribeParameters.Type.TYPE_FULL;
		requestParameters.permissionLevel = 255;

		// handle table list
		if (tableNameListString == null || "".equals(tableNameListString)) {
			// default to all tables
			tableNameListString = "all";
			if (this.isDebug2Enabled) {
				adapter.debug2("Assume blank table is: all");
			}
		}

		String[] tableNameList = tableNameListString.split(",\\s*");

		// all tables must be recognized
		boolean anyTableNameErrors = false;
		for (String tableName : tableNameList) {
			if (tableSpecialNames.contains(tableName)) {
				// then is an Activ "special case name" for all tables
				if (this.isDebug2Enabled) {
					adapter.debug2(" Special case ALL TABLES");
				}
			}
			else if (!StreamBaseContentGatewayClient.activTableMap
					.containsKey(NAME_PREFIX__TABLE_NO + tableName)) {
				adapter.warn("Table name '" + tableName + "' is not valid");
				anyTableNameErrors = true;
			}
		}
		if (anyTableNameErrors) {
			adapter.warn("Erroneous table name(s), not subscribing to symbol '" + symbolPattern + "'");
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "tables for symbol", symbolPattern, "", "" , "");
			
			// now remove subscribe pattern
			this.activeSubscribePatterns.remove(symbolPattern);
			this.toSubscribePattern.remove(symbolPattern);

			return;
		}

		// ready
		for (String tableName : tableNameList) {
			if (tableSpecialNames.contains(tableName)) {
				// Patterns go in symbolPatternList, one per table name as in subscribeEqual.
				requestParameters.symbolPatternList.add(new SymbolId(symbolPattern));
			} else {
				Character tableNoC = StreamBaseContentGatewayClient.activTableMap
						.get(NAME_PREFIX__TABLE_NO + tableName);
				if (tableNoC != null) {
					requestParameters.symbolPatternList.add(new SymbolId(tableNoC.charValue(), symbolPattern));
				}
			}
		}

		StatusCode statusCode = this.getPattern().postRequest(this,
				new RequestId(nextRequestId += 1), requestParameters);

		if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
			adapter.notice(String.format(
					"Subscribe request returned %s using request id %d.\n",
					statusCode.toString(), nextRequestId));
			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "failure", symbolPattern, statusCode.name(), "", "");
			
			// now remove subscribe pattern
			this.activeSubscribePatterns.remove(symbolPattern);
			this.toSubscribePattern.remove(symbolPattern);


		} else {
			adapter.notice("Subscribed to pattern: " + symbolPattern
					+ " for relatship(s): " + relationshipNameListString);
			adapter.sendInfoQueryTuple(true, "subscribe", "allSubscriptions", "request posted", symbolPattern, statusCode.name(), "", "");
		}
	}

	public boolean unsubscribe(String symbolOrPattern, boolean cleanup) {

		// Looks up the cookie first, drops the name from all four maps under the toSubscribe
		// monitor and only then cancels with the gateway; with cleanup true the
		// missing-subscription and failure reports are suppressed, and only a null name returns
		// false.
		adapter.notice("Unsubscribe from " + symbolOrPattern);

		if (symbolOrPattern == null) {

			adapter.sendInfoQueryTuple(false, "subscribe", "allSubscriptions", "symbol cannot be null", "", "", "", "");
			
			return false;
		}
		// A cookie exists only after a response carried a non-zero subscription cookie, which
		// processResponse stores in activeSubscriptions, and for a pattern in activeSubscribePatterns.
		Long cookie = this.activeSubscriptions.get(symbolOrPattern);
		if (cookie == null) {
			cookie = this.activeSubscribePatterns.get(symbolOrPattern);
		}

		synchronized (this.toSubscribe) {
			adapter.notice("Removing subscription from any lists");
			this.toSubscribe.remove(symbolOrPattern);
			this.toSubscribePattern.remove(symbolOrPattern);
			this.activeSubscriptions.remove(symbolOrPattern);
			this.activeSubscribePatterns.remove(symbolOrPattern);
		}

		// may simply have been removed from toSubscribe list and thus not be an
		// active subscription
		if (cookie == null) {
			if (!cleanup) {
				adapter.notice("Cannot unsubscribe. No existing subscription to symbol: " + symbolOrPattern);
				adapter.sendInfoQueryTuple(false, "subscribe", "unsubscribe", "failure", symbolOrPattern, "no such symbol", "", "");
			}
			return true;
		}

		// When a symbol and a pattern share the same text, the symbol's cookie from
		// activeSubscriptions is the one cancelled.
		StatusCode statusCode = this.unsubscribe(cookie.longValue());

		if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
			if (!cleanup) {
				adapter.notice(String.format("Unubscribe request returned %s using request id %d.\n", statusCode.toString(), nextRequestId));
				adapter.sendInfoQueryTuple(false, "subscribe", "unsubscribe", "failure", symbolOrPattern, statusCode.name(), "", "");
			}
			return true;
		}

		adapter.notice("Unsubscribed to '" + symbolOrPattern + "', cookie=" + cookie);
		adapter.sendInfoQueryTuple(true, "subscribe", "unsubscribe", "success", symbolOrPattern, statusCode.name(), "", "");
		return true;
	}

	/**
	 * Unsubscribe from all subscriptions.
	 * 
	 * @return
	 */
	public boolean unsubscribeFromAll()
	{

		// Forgets every remembered and active subscription before cancelling at the gateway, so
		// nothing is resubscribed on reconnect whatever the cancel returns.
		synchronized (this.toSubscribe)
		{
			this.toSubscribe.clear();
			this.toSubscribe = new HashMap<String, SubscriptionParams>();
			this.toSubscribePattern.clear();
			this.toSubscribePattern = new HashMap<String, SubscriptionParams>();

			this.activeSubscriptions.clear();
			this.activeSubscriptions = new HashMap<String, Long>();
			this.activeSubscribePatterns.clear();
			this.activeSubscribePatterns = new HashMap<String, Long>();

		}

		StatusCode statusCode = this.unsubscribeAll();

		if (statusCode != StatusCode.STATUS_CODE_SUCCESS)
		{
			if (this.cacheOldValuesInTuples)
			{
				this.savedValues.clear();
				this.savedValues = new TreeMap<TupleRelationship, Tuple>();
			}
			adapter.notice(String.format(
					"unsubscribeAll request returned %s using request id %d.\n",
					statusCode.toString(), nextRequestId));
			adapter.sendInfoQueryTuple(false, "subscribe", "unsubscribe", "failure", "", statusCode.name(), "", "");
			return true;
		}

		adapter.notice("Unsubscribed from all symbols");
		adapter.sendInfoQueryTuple(true, "subscribe", "unsubscribe", "success", "", statusCode.name(), "", "");
		
		return true;
	}

	/**
	 * Returns true without posting when not connected; otherwise posts a GetSymbols search whose
	 * results arrive in onGetSymbolsResponse.
	 */
	public boolean listAvailSymbols(String searchTerm)
	{

		// list symbols only when connected
		if (!connectionManager.isConnected())
		{
			return true;
		}

		if (this.isDebug2Enabled)
		{
			adapter.debug2("List symbols matching '" + searchTerm + "'");
		}

		GetSymbols.RequestParameters requestParameters = new GetSymbols.RequestParameters();

		requestParameters.fieldId = 311;
		requestParameters.filterType = 0;
		requestParameters.searchString = searchTerm;

		RequestId requestId = new RequestId(nextRequestId += 1);

		StatusCode statusCode = this.getSymbols().postRequest(this, requestId,
				requestParameters);

		if (statusCode != StatusCode.STATUS_CODE_SUCCESS)
		{
			adapter.notice(String.format(
					"List Available Symbols request returned %s using request id %d.\n",
					statusCode.toString(), nextRequestId));
			adapter.sendInfoQueryTuple(false, "listmatch", "", "failure", searchTerm, statusCode.name(), "", "");
		} else {
			adapter.notice("Listing available symbols matching '" + searchTerm + "'");
			adapter.sendInfoQueryTuple(true, "listmatch", "", "request posted", searchTerm, statusCode.name(), "", "");
		}

		return true;
	}

	/**
	 * Data cache for inline processing when there are no workers; built in the constructor.
	 */
	private MessageThreadData nonthreadedData = null;
	/**
	 * Counted under updateLock by processMessage and emitAll and shown in the rate report.
	 */
	private int tuplesSent = 0;

	public void onGetEqualResponse(HeapMessage response) 
	{
        // Response callback for equal subscriptions; it and the pattern callback share
        // processResponse, differing only in the helper passed.
        GetEqual helper = this.getEqual();
        String function="onGetEqualResponse"; 
        this.processResponse(function, response, (RealtimeRequestHelper) helper);
    }

	public void onGetPatternResponse(HeapMessage response)
	{
		if (this.isDebug2Enabled)
		{
			adapter.debug2("Got onGetPatternResponse");
		}
        this.processResponse("onGetPatternResponse", response, (RealtimeRequestHelper) this.getPattern());
	}

	/**
	 * Reports a non-success status other than pending and end-of-data but keeps going unless the
	 * message fails isValidResponse; each returned symbol becomes one info tuple with its table
	 * number passed through String.valueOf, followed by one end-of-list tuple.
	 */
	public void onGetSymbolsResponse(HeapMessage response) {

		if (this.isDebug2Enabled) {
			adapter.debug2("Got onGetSymbolsResponse");
		}

		if (adapter.debug()) {
			adapter.debug("In StreamBaseContentGatewayClient.onGetSymbolsResponse");
		}

		if (this.suspended)
		{
			return;
		}

		if (response.getStatusCode() != StatusCode.STATUS_CODE_SUCCESS
				&& response.getStatusCode() != StatusCode.STATUS_CODE_PENDING 
				&& response.getStatusCode() != StatusCode.STATUS_CODE_END_OF_DATA) 
		{
			// log message and continue processing
			adapter.warn(String.format(
					"%s(): Request id [%s] - status %s/%d/%s", "onGetSymbolsResponse",
					response.getRequestId().toString(),
					response.getStatusCode().toString(),
					response.getStatusCode().getCode(),
					response.getStatusCode().name()));
			
			adapter.sendInfoQueryTuple(
					false, 
					"onGetSymbolsResponse", 
					"", 
					"failure", 
					"", 
					response.getStatusCode().name(), 
					String.format("%s(): Request id [%s] - status %s", "onGetSymbolsResponse", response.getRequestId().toString(), response.getStatusCode().toString()),
					"");
		}

		if (!isValidResponse(response))
		{
			adapter.warn(String.format(
					"%s(): Request id [%s] - status INVALID_response %s", "onGetSymbolsResponse",
					response.getRequestId().toString(),
					response.getStatusCode().toString()));
			return;
		}

		GetSymbols.ResponseParameters responseParameters = new GetSymbols.ResponseParameters();

		StatusCode statusCode = this.getSymbols().deserialize(this, response, responseParameters);
		if (StatusCode.STATUS_CODE_SUCCESS != statusCode) {
			adapter.warn(String.format("Failed to deserialize response, %s", statusCode.toString()));
			adapter.sendInfoQueryTuple(false, "GetSymbolsResponse", "processing message", "deserialize", statusCode.toString(), "", "", "");
			return;
		}

		for (SymbolResponse symResp : responseParameters.symbolResponseList) {
			adapter.sendInfoQueryTuple(
					true, 
					"listMatchingSymbols", 
					"symbol", 
					symResp.symbolId.symbol, 
					String.valueOf(symResp.symbolId.tableNumber), 
					"", 
					"", 
					"");
		}
		adapter.sendInfoQueryTuple(
				true,
				"listMatchingSymbols", 
				"endOfSymbolList", 
				"", 
				"", 
				"", 
				"",
				"");

	}

	/**
	 * Handle response from GetEqual and GetPattern
	 */
	private <RequestParameters extends IRealtimeRequestParameters> void processResponse(
			String function, HeapMessage response,
			RealtimeRequestHelper<RequestParameters> helper)
	{

		// Deserializes a GetEqual or GetPattern response into blocks; each valid block records the
		// subscription cookie and is then turned into a tuple, inline or on the worker picked by
		// the symbol's first character, and processing stops early only when the message itself is
		// invalid.
		if (adapter.debug()) {
			adapter.debug("In StreamBaseContentGatewayClient.processResponse" );
		}

		if (this.suspended)
		{
			return;
		}

		if (response.getStatusCode() != StatusCode.STATUS_CODE_SUCCESS
				&& response.getStatusCode() != StatusCode.STATUS_CODE_PENDING && response.getStatusCode() != StatusCode.STATUS_CODE_END_OF_DATA) {
			// log message and continue processing
			adapter.warn(String.format(
					"%s(): Request id [%s] - status %s/%d/%s",
					function,
					response.getRequestId().toString(),
					response.getStatusCode().toString(),
					response.getStatusCode().getCode(),
					response.getStatusCode().name()));
			
			adapter.sendInfoQueryTuple(false, "onGetEqualResponse", "allSubscriptions", "failure", "", 
					response.getStatusCode().name(), String.format("%s(): Request id [%s] - status %s",
							function, response.getRequestId().toString(),
							response.getStatusCode().toString()), "");
			
			if (!isValidResponse(response))
			{
				return;
			}
		}

		RealtimeResponseParameters responseParameters = new RealtimeResponseParameters();

		StatusCode statusCode = helper.deserialize(this, response, responseParameters);
		if ( StatusCode.STATUS_CODE_SUCCESS == statusCode )
		{
			if (this.isDebug2Enabled) 
			{
				adapter.debug2("responseBlockList size is "	+ responseParameters.responseBlockList.size());
			}
			for( ResponseBlock responseBlock : responseParameters.responseBlockList )
			{
				String symbol = responseBlock.responseKey.symbol;
				// Blocks may have an empty response symbol; the requested symbol is used then,
				// both for the cookie map and for choosing a worker.
				if (symbol == null || "".equals(symbol))
				{
					symbol = responseBlock.requestedKey.symbol;
				}
				
				if(!responseBlock.isValidResponse())
				{
					adapter.warn(responseBlock.statusCode.toString() + " for symbol '" + symbol + "'");
					adapter.sendInfoQueryTuple(false, "EqualResponse", "message status", "invalid", statusCode.toString(), "", symbol, "");
					continue;
				}

				// A cookie of 0 means the response carried no subscription, so nothing is recorded
				// for unsubscribe. A pattern's cookie is also recorded under the requested pattern.
				if( responseParameters.subscriptionCookie != 0 )
				{
					this.activeSubscriptions.put( symbol, responseParameters.subscriptionCookie );
					if( helper == this.getPattern() )
					{
						this.activeSubscribePatterns.put( responseBlock.requestedKey.symbol, responseParameters.subscriptionCookie );
					}
				}

				// Inline path: the block is processed on the callback thread with nonthreadedData.
				if( this.workerThreadCount <= 0 )
				{
					nonthreadedData.tuplesToSend.clear();
					this.processGetEqualResponse(responseBlock, nonthreadedData);
				}
				else
				{
					// The first character picks the worker, so every block and update for one
					// symbol goes to the same thread and keeps its arrival order there; for
					// example A, code 65, with 4 workers goes to thread 1.
					int threadId =this.getThreadTargetForMessage(symbol.charAt(0));
					messageProcessorThreads.get(threadId).addWork(new MessageWorkItem(responseBlock, MessageTypeEnum.RESPONSE));
				}
			}
		}
		else
		{
			adapter.warn(String.format("Failed to deserialize response, %s", statusCode.toString()));
			adapter.sendInfoQueryTuple(false, "EqualResponse", "processing message", "deserialize", statusCode.toString(), "", "", "");
		}

		// Each incomplete response is reported with an info tuple; its blocks were still processed
		// above.
		if (!isCompleteResponse(response)) {
			if (this.isDebug2Enabled) 
			{
				adapter.debug2(String.format("%s(): Request id [%s] incomplete", function, response.getRequestId().toString()));
			}
			adapter.sendInfoQueryTuple(false, "EqualResponse", "processing message", "isCompleteResponse", "problem", "", "", "");
		}
	}

	/**
	 * Turn one response block of a GetEqual or GetPattern response into a tuple.
	 */
	public void processGetEqualResponse(ResponseBlock responseBlock, MessageThreadData dataCache)
	{
		// Processes one response block with the calling thread's data cache: initialises the
		// validator from the block's fields, skips wildcard symbols, loads the block as the single
		// entry of both lists and calls processMessage.
		dataCache.tuplesToSend.clear();
		
		if (this.isDebug2Enabled)
		{
			displayFieldData(responseBlock.fieldData);
		}

		if (this.suspended)
		{
			return;
		}

		if(!responseBlock.isValidResponse())
		{
			return;
		}

		if (this.isDebug2Enabled)
		{
			adapter.debug2("In SteamBaseContentGatewayClient.GetEqualResponse");
		}

		if (this.isDebug2Enabled)
		{
			adapter.debug2("responsekey="+ responseBlock.requestedKey.symbol);
		}

		try
		{
			// An initialise failure is reported and processing goes on to the wildcard check.
			dataCache.fieldListValidator.initialize(responseBlock.fieldData);
		} catch (MiddlewareException e) {
			adapter.warn(e.getMessage());
			adapter.sendInfoQueryTuple(false, "processGetEqualResponse","fieldListValidator.initialize", "exception: ", e.getMessage(), "", "","");
			e.printStackTrace();
		}

		SymbolId symbolID = responseBlock.responseKey;

		// wildcard symbols are not processed
		if( !symbolID.symbol.contains("*") && !symbolID.symbol.contains("~") )
		{
			dataCache.fieldDataList.clear(); // clear and add
			dataCache.relationshipIDList.clear();

			dataCache.fieldDataList.add(responseBlock.fieldData);
			dataCache.relationshipIDList.add(responseBlock.relationshipId);

			if (this.isDebug2Enabled)
			{
				// displays data
				Character relationshipID = new Character(responseBlock.relationshipId);
				// char to int!
				int relID = relationshipID.charValue();
				String relIDasString=Integer.toString(relID);
				adapter.debug2("getEqualResponse responseBlock.relationshipId ="+ relIDasString+", dataCache.fieldListValidator.getNumberOfFields()="+dataCache.fieldListValidator.getNumberOfFields()+
						", block status="+responseBlock.statusCode.toString()+", responseBlock.flags="+responseBlock.flagsToString(responseBlock.flags));
			}

			if (this.isDebug2Enabled)
			{
				adapter.debug2("processGetEqualResponse.symbolId="+ symbolID);
			}

			if (this.isDebug2Enabled)
			{
				adapter.debug2("processMessage from processGetEqualResponse() as workerThreadCount = " + this.workerThreadCount);
			}
			dataCache.tuplesToSend.clear();
			this.processMessage(symbolID, dataCache );
		}
	}

	/**
	 * Record update is on a single symbol, unlike GetEqualResponse, which can be on a mix of symbols
	 */
	public void onRecordUpdate(HeapMessage update)
	{
		if (this.isDebug2Enabled)
		{
			adapter.debug2("In StreamBaseContentGatewayClient.onRecordUpdate");
		}

		if (this.suspended)
		{
			adapter.notice("Suspended");
			return;
		}

		// The whole dispatch runs under updateLock, covering the update count, the shared
		// recordUpdateHelper used for the header and, with no workers, the full processing, so
		// inline processing is serialised with the timer and the listing commands.
		synchronized (updateLock)
		{
			currentUpdateCount++;

			if (this.workerThreadCount <= 0)
			{
				nonthreadedData.tuplesToSend.clear();
				this.processRecordUpdate(update, nonthreadedData);
			}
			else
			{
				// only the header is needed to pick the worker thread
				if (StatusCode.STATUS_CODE_SUCCESS == RecordUpdateHelper.deserializeHeader(this, update, this.recordUpdateHelper))
				{
					// Only the header is decoded here to pick the thread; an update whose header
					// fails to deserialize is not queued.
					int threadId = this.getThreadTargetForMessage(this.recordUpdateHelper.symbolId.symbol.charAt(0));
					messageProcessorThreads.get(threadId).addWork(new MessageWorkItem(update, MessageTypeEnum.UPDATE));
				}
			}
		}

	}
	
	/**
	 * Header scratch object shared by all callbacks; it is used only inside updateLock in
	 * onRecordUpdate.
	 */
	private RecordUpdate recordUpdateHelper = new RecordUpdate();
	

	public void processRecordUpdate(HeapMessage message, MessageThreadData dataCache)
	{
		// Fully deserializes an update into the thread's recordUpdate with the negotiated protocol
		// version, skips wildcard symbols, loads its field data and relationship id as the single
		// current block and calls processMessage; the event type left in recordUpdate is what
		// processMessage writes to the event-type fields.
		dataCache.fieldDataList.clear();
		dataCache.tuplesToSend.clear();
		dataCache.relationshipIDList.clear();

		
		if (this.suspended)
		{
			adapter.notice("Suspended");
			return;
		}

		if (message == null)
		{
			adapter.warn("Null message received");
			adapter.sendInfoQueryTuple(false, "RecordUpdate", "processing message", "message is null","", "", "", "");
		}

		if (this.isDebug2Enabled)
		{
			displayFieldData(dataCache.recordUpdate.fieldData);
		}

		StatusCode statusCode = RecordUpdateHelper.deserialize(getProtocolVersion(), dataCache.messageValidator, message, dataCache.recordUpdate);

		if (statusCode == StatusCode.STATUS_CODE_SUCCESS)
		{
			// skip messages for wildcard symbols
			if (dataCache.recordUpdate.symbolId.symbol.contains("*") || dataCache.recordUpdate.symbolId.symbol.contains("~"))
			{
				return;
			}

			if (this.isDebug2Enabled)
			{
				adapter.debug2("dataCache.recordUpdate.flags=" + dataCache.recordUpdate.flags);
			}

			try {
				dataCache.fieldListValidator.initialize(dataCache.recordUpdate.fieldData);

			} catch (MiddlewareException e) {
				adapter.warn(e.getMessage());
				adapter.sendInfoQueryTuple(false, "RecordUpdate", "fieldListValidator.initialize", "exception: ", e.getMessage(), "", "", "");
				e.printStackTrace();
			}
			FieldData fieldData = null;

			try {
				fieldData = dataCache.recordUpdate.fieldData;

				dataCache.fieldDataList.clear();
				dataCache.fieldDataList.add(fieldData);

				dataCache.relationshipIDList.clear();
				dataCache.relationshipIDList.add(dataCache.recordUpdate.relationshipId);

				if (this.isDebug2Enabled)
				{
					// displays data
					Character relationshipID = new Character(dataCache.recordUpdate.relationshipId);
					// char to int!
					int relID = relationshipID.charValue();
					String relIDasString=Integer.toString(relID);
					if (this.isDebug2Enabled)
					{
						adapter.debug2("rec update recordUpdate.relationshipId =" + relIDasString);
						adapter.debug2("recordUpdate.symbolId=" + dataCache.recordUpdate.symbolId);
					}
				}

				if (this.isDebug2Enabled)
				{
					adapter.debug2("processMessage from RecordUpdate() as workerThreadCount = "	+ this.workerThreadCount);
				}
				dataCache.tuplesToSend.clear();
				this.processMessage(dataCache.recordUpdate.symbolId, dataCache);

			} catch (Exception e) {
				adapter.warn(e.getMessage());
				adapter.sendInfoQueryTuple(false, "RecordUpdate", "processing message", "exception: ", e.getMessage(), "", "", "");
				e.printStackTrace();
			}
		} else {
			adapter.warn(String.format("Failed to deserialize update, %s", statusCode.toString()));
			adapter.sendInfoQueryTuple(false, "RecordUpdate", "processing message", "deserialize", statusCode.toString(), "", "", "");
		}
	}

	/**
	 * Lists each relationship without its RELATIONSHIP_ID_ prefix, so RELATIONSHIP_ID_NONE is
	 * listed as NONE, the form the subscribe commands accept.
	 */
	public boolean listRelationships()
	{
		adapter.notice("Relationship Map::::");
		for (String name : StreamBaseContentGatewayClient.activRelationshipMap.keySet())
		{
			String shortName=name.substring(NAME_PREFIX__RELATIONSHIP_ID.length());
			adapter.notice(shortName);
			adapter.sendInfoQueryTuple(true, "listRelationships", shortName, "", "", "", "", "");
		}

		return true;
	}

	/**
	 * Lists the special names first in sorted order, then each field-map key with its first four
	 * characters removed, so FID_X is listed as X, the form the schema uses.
	 */
	public boolean listFields()
	{
		adapter.notice("Field List ::::");
		for (String name : StreamBaseContentGatewayClient.specialFieldNames)
		{
			adapter.notice(name);
			adapter.sendInfoQueryTuple(true, "listFields", name, "", "", "", "", "");
		}
		
		int skip=ACTIV_FIELD_ID_PREFIX.length();
		for (String name : ActivSBdatatypeMapping.activFieldMap.keySet())
		{
			String shortName=name.substring(skip);
			adapter.notice(shortName);
			adapter.sendInfoQueryTuple(true, "listFields", shortName, "", "", "", "", "");
		}
		
		return true;
	}
	
	/**
	 * Removes the first nine characters of each key, the length of TABLE_ID_ which equals that of
	 * TABLE_NO_, so TABLE_NO_X is listed as X.
	 */
	public boolean listTables()
	{
		adapter.notice("Table Map::::");
		for (String name : StreamBaseContentGatewayClient.activTableMap.keySet())
		{
			String shortName=name.substring("TABLE_ID_".length());
			adapter.notice(shortName);
			adapter.sendInfoQueryTuple(true, "listTables", shortName, "", "", "", "", "");
		}

		return true;
	}
	
	/**
	 * Lists only subscriptions confirmed by a response with a cookie; symbols matched by a pattern
	 * are also in activeSubscriptions and so appear as symbols.
	 */
	public boolean listSubscriptions()
	{
		Iterator<String> it = this.activeSubscriptions.keySet().iterator();
		while (it.hasNext())
		{
			adapter.sendInfoQueryTuple(true, "subscription", "list", it.next().toString(), "symbol", "", "", "");
		}
		it = this.activeSubscribePatterns.keySet().iterator();
		while (it.hasNext())
		{
			adapter.sendInfoQueryTuple(true, "subscription", "list", it.next().toString(), "pattern", "", "", "");
		}
		return true;
	}
	
	
	public boolean listAllSymbols()
	{
		// Works only with caching on; the keys are copied under updateLock so the info tuples are
		// sent without holding it, and a symbol appears once per relationship and table it is
		// cached under.
		if (this.cacheOldValuesInTuples)
		{
			List<TupleRelationship> keys;
			synchronized (this.updateLock)
			{
				keys = new ArrayList<TupleRelationship>(this.savedValues.keySet());
			}
			Iterator<TupleRelationship> it = keys.iterator();
			while (it.hasNext())
			{
				adapter.sendInfoQueryTuple(true, "symbols", "list", it.next().symbol, "", "", "", "");
			}
		}
		return true;
	}
	
	/**
	 * Resend all cached tuples
	 */
	public boolean emitAll()
	{
		// Resends every cached tuple, doing nothing when caching is off; values are copied under
		// updateLock and each tuple is sent while holding its own monitor.
		if (this.cacheOldValuesInTuples)
		{
			List<Tuple> tuples;
			synchronized (this.updateLock)
			{
				tuples = new ArrayList<Tuple>(this.savedValues.values());
			}
			Iterator<Tuple> it = tuples.iterator();
			while (it.hasNext())
			{
				Tuple tupl = it.next();
				synchronized (tupl)
				{
					try
					{
						adapter.sendOutput(0, tupl);
					}
					catch (StreamBaseException e)
					{
						adapter.warn(e.getMessage());
						adapter.sendInfoQueryTuple(false, "emitAll","message", "exception: ", e.getMessage(), "", "", "");
						e.printStackTrace();
					}
				}

				synchronized (this.updateLock)
				{
					this.tuplesSent++;
				}
			}
		}
		return true;
	}

	/**
	 * Symbol and exchange pairs already warned about, so a missing zone is logged once per pair
	 * rather than on every message.
	 */
	Set<String> duplicateExchangeWarnings=new HashSet<String>();
	
	/**
	 * Copy Activ fields into a tuple, then send it
	 * @param symID
	 * @param dataCache
	 */
	private void processMessage(SymbolId symID, MessageThreadData dataCache)
	{
		// Picks the exchange's time zone; when the exchange or its info is unknown, timezone stays
		// null and time and date fields use the field types' no-argument getCalendar.
		TimeZone timezone = null;
		String exchange = Exchange.getExchange(symID.symbol);

		if (exchange != null)
		{
			ExchangeInfo exchangeInfo = this.exchangeInfoList.get(exchange);
			if (exchangeInfo != null) {
				timezone = exchangeInfo.timezone;
			}
		}
		
		if (timezone == null)
		{
			String key=String.format("%s - %s", symID.toString(),exchange);
			if (!duplicateExchangeWarnings.contains(key))
			{
				duplicateExchangeWarnings.add(key);
				adapter.warn(String.format("Timezone is null for symbol: '%s', exchange: '%s'", symID.toString(), exchange));
			}
		}

		Tuple tupl = null;
		StringBuffer debugListAllFieldsReceived = null;

		if (this.isDebug2Enabled)
		{
			debugListAllFieldsReceived = new StringBuffer();
			debugListAllFieldsReceived.append("INPUT:: Received message fields (fieldListValidator): ");

			for (FieldListValidator.Field field : dataCache.fieldListValidator)
			{
				if (0 == field.fieldStatus)
				{
					String f = getMetaData()
							.getUniversalFieldHelper2(this, field.fieldId).name;

					debugListAllFieldsReceived.append("\n").append(f).append(
							"=").append(field.fieldType.toString()).append(";");
				}
			}

			adapter.debug2(debugListAllFieldsReceived.toString());

			// now reprint out all fields received

			debugListAllFieldsReceived = new StringBuffer();
			debugListAllFieldsReceived.append("INPUT:: Received message fields (per field): ");
		}

		try
		{
			// Only the first relationship id is read; both callers load exactly one before
			// calling.
			Character relationshipID = (char) dataCache.relationshipIDList.get(0);
			// char to int!
            int relID = relationshipID.charValue();
            String relationshipName = activRelationshipMapRev.get(relationshipID);
            String relIDasString=Integer.toString(relID);
            
			if (symID.symbol == null)
			{
				adapter.warn("Null symbol");
				return;
			}

			// With caching, the tuple for this symbol, relationship and table is looked up under
			// updateLock; a missing one is created from schema and stored under a copy of the key,
			// because tupleCacheKey is reused for every message of this thread.
			if (this.cacheOldValuesInTuples)
			{
				TupleRelationship cacheKey=dataCache.tupleCacheKey;
				String theSymbolToUse=symID.symbol;
				dataCache.tupleCacheKey.setKey(relID, symID.tableNumber, theSymbolToUse);

				synchronized (this.updateLock)
				{
					// check if tuple exists yet, add new entry if not
					tupl = this.savedValues.get(cacheKey);

					if (tupl == null)
					{
						tupl = this.schema.createTuple();

						TupleRelationship newKey=new TupleRelationship(cacheKey);

						if (this.isDebug2Enabled)
						{
							adapter.debug2("Creating saved value cache tuple for symbol '"+ symID.symbol + "'");
						}
						this.savedValues.put(newKey, tupl);
						if (this.isDebug2Enabled)
						{
							adapter.debug2("NEW CACHE tuple for " + symID.symbol+ "/"
									+ relID + "/" + symID.tableNumber
									+ ", hashcode=" + cacheKey.hashCode());
						}
					}
				}
			}


			if(dataCache.fieldDataList == null)
			{
				adapter.warn("Null workItem.fieldDataList");
				return;
			}

			if (this.isDebug2Enabled)
			{
				adapter.debug2("workItem list length = "+ dataCache.fieldDataList.size() + " for symbol '"	+ symID.symbol + "'");
			}

			Object tuplSync = tupl;
			if (tuplSync == null)
			{
				tuplSync = dataCache.tupleCacheKey;
			}

			// For each output field, builds the gateway name, strips a recorded suffix and copies
			// the value; names the field map does not know, including special fields, are skipped
			// here and filled after the loop.
			for (Schema.Field sf : this._SBoutputSchemafields)
			{
				String sfFullName = sf.getName(); // full schema name

				if (!specialFieldNames.contains(sfFullName))
				{
					// not a special field, so need to prefix FID_ to match
					// Activ names
					sfFullName = StreamBaseContentGatewayClient.ACTIV_FIELD_ID_PREFIX + sfFullName;
				}

				// note that special tags are not converted
				String sfName = sfFullName;

				// determine if fieldname has a suffix
				SuffixFieldData suffixI = StreamBaseContentGatewayClient.suffixedFieldsInSchema.get(sfName);

				// if null, not a suffix
				if (suffixI != null)
				{
					// modify to actual Activ name with no suffix
					sfName = sfFullName.substring(0, sfFullName.length()
							- suffixI.suffix.length());
					if (this.isDebug2Enabled)
					{
						adapter.debug2("Suffix found, schema field name: " + sfFullName+ " of " + sfName);
					}
				}

				// For schema field X_TICK with suffix _TICK, sfFullName is FID_X_TICK and sfName
				// is FID_X, so the base field's id and mapping are used.
				Integer fieldID = ActivSBdatatypeMapping.activFieldMap.get(sfName);

				ActivSBdatatypeMapping afm = ActivSBdatatypeMapping.activFieldMapInfo.get(sfName);

				// field has been found by name
				if (fieldID != null)
				{
					// field may be null, and both copy methods then leave the tuple as it is.
					FieldListValidator.Field field = dataCache.fieldListValidator.getField(fieldID);

					if (this.isDebug2Enabled && (field != null)
							&& (field.fieldType != null))
					{
						String fval = (field.fieldType.toString());
						if (fval == null)
							fval = "null";
						debugListAllFieldsReceived.append("\n").append(sfFullName).append("=").append(fval).append(";");
					}

					if (suffixI != null)
					{
						if (this.isDebug2Enabled)
						{
							adapter.debug2("sbFieldSuffix:: fieldID="+ sfFullName + ", sfNname=" + sfName	);
						}

						// Without caching, a pooled tuple is checked out only when the suffix
						// field has a value, so copySuffixFieldToTuple gets a tuple whenever it
						// will write one.
						if (tupl == null && field != null && field.fieldType != null)
						{
							tupl = dataCache.tupleCache.checkOutClearedTuple();
						}
						tupl = this.copySuffixFieldToTuple(tupl,field, sf, suffixI);

					}
					else
					{
						tupl = this.copyFieldToTuple(tupl,field, sf, afm, dataCache, timezone);

					}
				}
			}
			
			if (this.isDebug2Enabled)
			{
				adapter.debug2(debugListAllFieldsReceived.toString());
			}

			// tupl stays null when caching is off and no schema field was in the message, and then
			// nothing is sent.
			if (tupl != null)
			{
				tupl.setString(str_SYMBOL, symID.symbol);

				if (this.isDebug2Enabled)
				{
					adapter.debug2(str_SYMBOL + " SYMBOL set to value of "+ symID.symbol + " with relID=" + relID);
				}

				if (this.isDebug2Enabled)
				{
					adapter.debug2("this.isExistsRELATIONSHIP_ID()="+ this.isExistsRELATIONSHIP_ID() + ", relationshipIDstr="+ relIDasString);
				}

				if (this.isExistsRELATIONSHIP_ID())
				{
					// Written as the decimal value of the char, so relationship id 2 becomes the
					// string 2.
					tupl.setString(this.getStr_RELATIONSHIP_ID(), relIDasString);

					if (this.isDebug2Enabled)
					{
						adapter.debug2(this.getStr_RELATIONSHIP_ID()+ " RELATIONSHIP_ID set to value of "+relIDasString);
					}
				}

				if (this.isExistsRELATIONSHIP_NAME())
				{
					if (this.isDebug2Enabled)
					{
						adapter.debug2(" activRelationshipMapRev.get("+ relIDasString + ")");
					}

					if (this.isDebug2Enabled)
					{
						adapter.debug2(this.getStr_RELATIONSHIP_NAME()+ " set to value of " + relationshipName);
					}

					// Taken from the reverse map with its prefix kept, for example
					// RELATIONSHIP_ID_NONE, and null when the id is not mapped.
					tupl.setString(this.getStr_RELATIONSHIP_NAME(), relationshipName);
				}

				if (this.isExistsTABLE_NAME())
				{
					if (this.isDebug2Enabled)
					{
						adapter.debug2(" activRelationshipMapRev.get("+ relIDasString + ")");
					}

					// The table number is written as its decimal value, so table char 7 becomes
					// the string 7, not a table name.
					char tn = symID.tableNumber;
					// char to int!
                    Character tnC = new Character(tn);
                    int tnCi = tnC.charValue();
                    String tnCiasString=Integer.toString(tnCi);
					if (this.isDebug2Enabled)
					{
						adapter.debug2(this.getStr_TABLE_NAME()+ " set to value of " + tnCiasString);
					}

					tupl.setString(this.getStr_TABLE_NAME(), tnCiasString);
				}

				if (this.isExistsROOTSYMBOL())
				{
					// ROOTSYMBOL receives the full symbol, the same value as SYMBOL.
					tupl.setString(this.getStr_ROOTSYMBOL(), symID.symbol);
					if (this.isDebug2Enabled)
					{
						adapter.debug2(this.getStr_ROOTSYMBOL()+ " ROOTSYMBOL set to value of " + symID.symbol+ " with relID=" + relID);
					}
				}
				
				if (this.existsUPDATE_EVENT_TYPE)
				{
					// For a response block this is the event type of the update last deserialized
					// into the same data cache, or the initial value if none has been.
					tupl.setInt(UPDATE_EVENT_TYPE_FIELD_NAME,dataCache.recordUpdate.eventType);
		            if (this.isDebug2Enabled)
					 {
						adapter.debug2(String.format("%s set to %d", UPDATE_EVENT_TYPE_FIELD_NAME, dataCache.recordUpdate.eventType));
					}
				}
				if (this.existsUPDATE_EVENT_TYPE_NAME)
				{
					// A type missing from activEventTypeMap writes null.
					tupl.setString(UPDATE_EVENT_TYPE_NAME_FIELD_NAME,StreamBaseContentGatewayClient.activEventTypeMap.get(dataCache.recordUpdate.eventType));
			            if (this.isDebug2Enabled)
					 {
						adapter.debug2(String.format("%s set to %s", UPDATE_EVENT_TYPE_NAME_FIELD_NAME, StreamBaseContentGatewayClient.activEventTypeMap.get(dataCache.recordUpdate.eventType)));
					}
				}


				adapter.sendOutput(0, tupl);
			}

			synchronized (this.updateLock)
			{
				this.tuplesSent++;
			}
			
			// Pooled tuples are returned once sent; cached tuples stay in savedValues for the next
			// message.
			if (!this.cacheOldValuesInTuples) {
				dataCache.tupleCache.returnAllTuples();
			}

		}
		catch (Exception e)
		{
			adapter.warn("processMessage(): " + e.getMessage());
			adapter.sendInfoQueryTuple(false, "processMessage", "message", "exception: ", e.getMessage(), "", "", "");
			e.printStackTrace();
		}
	}

	/**
	 * Only these three types are zero-filled when a field is present but undefined.
	 */
	private final boolean isNumericDataType(DataType dt) {
		return dt == DataType.INT || dt == DataType.LONG || dt == DataType.DOUBLE;
	}

	/**
	 * Copy a field value into a tuple.
	 * 
	 * @param tuple
	 *            - may be null
	 * @param field
	 *            - may be null
	 * @param schemaField
	 * 
	 * @throws Exception
	 */
	private Tuple copyFieldToTuple(Tuple tuple, FieldListValidator.Field field,
			Schema.Field schemaField, ActivSBdatatypeMapping afm,
			MessageThreadData dataCache, TimeZone timezone) throws Exception {
		if (field != null && field.fieldType == null && this.isDebug2Enabled) {
			adapter.debug2(" null field.fieldType for " + schemaField.getName());
		}

		if (field != null && this.isDebug2Enabled) {
			adapter.debug2("copyFieldToTuple " + schemaField.getName() + " ... type="
					+ field.fieldType);
		}

		// A null field, meaning the schema field is absent from this message, leaves the tuple
		// untouched, so with caching the earlier value carries forward.
		if (field != null) {
			// if new tuple, fill it with empty values
			if (tuple == null) {
				tuple = dataCache.tupleCache.checkOutClearedTuple();
			}

			int fieldStatus0x1 = 0x1;
			// Zero is written only when the adapter's undefined-numerics option is on, the status
			// equals fieldStatus0x1 and the schema type is INT, LONG or DOUBLE; otherwise the
			// field is set to null.
			if (field.fieldType == null) {
				// Activ has no data for field.

				if (adapter.isUndefinedNumericsSetToZero()
						&& field.fieldStatus == fieldStatus0x1
						&& this
								.isNumericDataType(schemaField
										.getDataType())) {
					if (this.isDebug2Enabled) {
						adapter.debug2("Field " + schemaField.getName()
								+ " set to 0 because it is present in the message but undefined");
					}

					tuple.setField(schemaField, 0);

				} else {
					if (this.isDebug2Enabled) {
						adapter.debug2("Skip setting field " + schemaField.getName());
					}

					if (tuple != null)
						tuple.setNull(schemaField);
				}
			} else {
				// clear the previous value
				tuple.setNull(schemaField);

				TRational trational = null;
				Rational rational;
				double dbl;

				// The old value was nulled first, so a TupleException in any case below leaves the
				// field null rather than stale, and it is reported once per field name.
				try {
					switch (afm.switchDataType) {
					// Both integer types are stored with setLong, so the schema field must accept
					// a long.
					case TYPE_UINT:

						UInt myUInt = (UInt) field.getActivFieldType(0x4);
						long longValue = myUInt.getValue();

						tuple.setLong(schemaField, longValue);
						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_SINT: set " + schemaField.getName()
									+ "  to INT value = " + longValue);
						}

						break;

					case TYPE_SINT:

						SInt mySInt = (SInt) field.getActivFieldType(0x3);
						longValue = mySInt.getValue();

						tuple.setLong(schemaField, longValue);
						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_SINT: set " + schemaField.getName()
									+ "  to INT value = " + longValue);
						}
						break;

					// A TRational contributes only its rational part here, converted with
					// getDouble; its tick and trend parts reach the tuple only through suffix
					// fields.
					case TYPE_RATIONAL:
					case TYPE_T_RATIONAL:

						if (afm.switchDataType == ActivSBdatatypeMapping.MySwitchDataType.TYPE_T_RATIONAL) {
							trational = (TRational) field.getActivFieldType(0x6);
							rational = trational.getRational();
						} else {
							rational = (Rational) field.getActivFieldType(0x5);
						}

						dbl = rational.getDouble();
						DataType fdt = schemaField.getDataType();
						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_RATIONAL: set "
									+ schemaField.getName() + "  to type = "
									+ fdt.getName());
						}

						tuple.setDouble(schemaField, dbl);
						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_RATIONAL: set "
									+ schemaField.getName() + "  to DOUBLE value = "
									+ dbl);
						}

						break;

					// Each time type is turned into a Calendar in the exchange zone when one is
					// known, then into a Date and a Timestamp.
					case TYPE_TIMESTAMP:
					case TYPE_DATESTAMP:
					case TYPE_DATETIMESTAMP:

						Time timeStamp = null;
						DateTime datetimestamp = null;
						com.activfinancial.middleware.fieldtypes.Date datestamp = null;
						Calendar calendar = null;

						if (afm.switchDataType == ActivSBdatatypeMapping.MySwitchDataType.TYPE_TIMESTAMP) {
							timeStamp = (Time) field.getActivFieldType(0x1);

							calendar = (timezone == null) ? timeStamp.getCalendar()
									: timeStamp.getCalendar(timezone);
						} else if (afm.switchDataType == ActivSBdatatypeMapping.MySwitchDataType.TYPE_DATESTAMP) {
							datestamp = (com.activfinancial.middleware.fieldtypes.Date) field.getActivFieldType(0x0);

							calendar = (timezone == null) ? datestamp.getCalendar()
									: datestamp.getCalendar(timezone);
						} else if (afm.switchDataType == ActivSBdatatypeMapping.MySwitchDataType.TYPE_DATETIMESTAMP) {
							datetimestamp = (DateTime) field.getActivFieldType(0x2);

							calendar = (timezone == null) ? datetimestamp
									.getCalendar() : datetimestamp
									.getCalendar(timezone);
						} else {
							throw new Exception("Unmapped type");
						}

						Date date = calendar.getTime();

						Timestamp sbTimeStamp = new Timestamp(date);

						tuple.setTimestamp(schemaField, sbTimeStamp);

						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_oneofTIMESTAMP: set "
									+ schemaField.getName()
									+ "  to TimeStamp value = " + date);
						}

						break;

					// The text after its first two characters is parsed as hexadecimal, so a text
					// of 0x1F gives 1F and the int 31; fmt is only shown in the debug log.
					case TYPE_BINARY_STRING:
						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_BINARY_STRING: activ FieldName="
									+ afm.activFieldDataName
									+ ", activeFieldFiendlyName="
									+ afm.activFieldFriendlyName
									+ ", activeFieldType="
									+ afm.activeFieldType);
						}

						BinaryString binaryString = (BinaryString) field
								.getActivFieldType(0x9);
						String fmt = binaryString.getFromStringFormat();

						if (fmt == null || "".equals(fmt)) {
							// use hex unless defined
							fmt = "%x";
						}

						// the value is taken as hex after its first two characters
						Integer parsedInt = Integer.parseInt(binaryString
								.toString().substring(2), 16);

						int bStringInt = parsedInt;
						tuple.setInt(schemaField, bStringInt);
						if (this.isDebug2Enabled) {
							adapter.debug2("TYPE_BINARY_STRING: set "
									+ schemaField.getName() + " fmt=" + fmt
									+ "  to BIN_STRING value = " + bStringInt);
						}
						break;

					// A notice is logged for every such value, then the TYPE_STRING case below
					// stores the value's toString.
					default:
						adapter.notice("DEFAULT TYPE: activ FieldName="
								+ afm.activFieldDataName
								+ ", activeFieldFiendlyName="
								+ afm.activFieldFriendlyName
								+ ", activeFieldType="
								+ afm.activeFieldType);
						// unknown types are handled as strings
					case TYPE_STRING:

						if (this.isDebugEnabled) {
							adapter.debug("TYPE_STRING: activ FieldName="
									+ afm.activFieldDataName
									+ ", activeFieldFiendlyName="
									+ afm.activFieldFriendlyName
									+ ", activeFieldType="
									+ afm.activeFieldType);
						}

						String f = field.fieldType.toString();

						// A failed setString is reported only the first time for each field name,
						// since add returns true only when the name is new.
						try {
							tuple.setString(schemaField, f);
						} catch (TupleException e) {

							if (printFieldConversionErrorOncePerField.add(schemaField.getName())) {
								adapter.warn("tuple.setString: " + e.getMessage());
								adapter.sendInfoQueryTuple(false, "processMessage","message", "field truncation",
										schemaField.getName(), e.getMessage(), "","");
							}
						}

						if (this.isDebug2Enabled) {
							adapter.debug2("set " + schemaField.getName()
									+ "  to STRING value = " + f);
						}

						break;

					}
				} catch (TupleException e) {
					if (printFieldConversionErrorOncePerField.add(schemaField.getName())) {
						adapter.warn("tuple.setValue: " + e.getMessage());
						adapter.sendInfoQueryTuple(false, "processMessage","message", "field violation",
								schemaField.getName(), e.getMessage(), "", "");

					}
				}
			}
		}

		return tuple;
	}

	/**
	 * Reads the field as a TRational and stores the extractor's tag string for a STRING schema
	 * field or its tag int for an INT one; other types are reported and left null, and a tuple
	 * must be supplied whenever the field has a value.
	 */
	private Tuple copySuffixFieldToTuple(Tuple tuple,
			FieldListValidator.Field field,
			Schema.Field schemaField, SuffixFieldData sfd) throws Exception {
		if (field != null && field.fieldType != null) {

			tuple.setNull(schemaField);

			TRational r = null;
			try {
				// A value that cannot be read as a TRational is reported, and the field is left
				// null.
				r = (TRational) field.getActivFieldType(0x6);
			} catch (Exception e) {
				adapter.warn(" Problem getting data for field: "
						+ schemaField.getName()	+ ". Be sure such a field exists in Activ");
				adapter.sendInfoQueryTuple(false, "processMessage","message", "field violation",
						schemaField.getName(), e.getMessage(), "", "");
				e.printStackTrace();
				return tuple; // skip it
			}

			String tagStr;
			// The extractor is shared by every thread, so storing trData and reading the tag
			// happen under its lock.
			synchronized (sfd.trational)
			{
				sfd.trational.trData=r;
				tagStr=sfd.trational.getTagString1();
			}
			
			DataType dtype = schemaField.getDataType();

			if (this.isDebug2Enabled)
            {
			 adapter.debug2("TYPE_T_RATIONAL: processing suffix field : "
						+ schemaField.getName() + "::: dataTyp="
						+ dtype.getName());
            }

			if (dtype == DataType.STRING) {
				tuple.setString(schemaField, tagStr);
				if (this.isDebug2Enabled) {
					adapter.debug2("TYPE_T_RATIONAL 4 : set "
							+ schemaField.getName() + "  to value = " + tagStr);
				}
			} else if (dtype == DataType.INT) {
				// The int tag is read in a separate locked step, storing the same value again
				// first.
				int tagInt;
				synchronized (sfd.trational)
				{
					sfd.trational.trData=r;
					tagInt=sfd.trational.getTagInt1();
				}
				tuple.setInt(schemaField, tagInt);
				if (this.isDebug2Enabled) {
					adapter.debug2("TYPE_T_RATIONAL 5 : set "
							+ schemaField.getName() + "  to value = " + tagStr);
				}
			} else {
				if (this.isDebug2Enabled) {
					adapter.debug2("Not handling data type "
							+ dtype.getName() + " for field "
							+ schemaField.getName());
				}

				adapter.sendInfoQueryTuple(false, "processMessage", "message",
						"type violation", dtype.getName(),
						schemaField.getName(), "", "");

			}

			if (this.isDebug2Enabled) {
				adapter.debug2("TYPE_T_RATIONAL 6: set " + schemaField.getName()
						+ "  to value = " + tagStr);
			}
		} else {
			if (this.isDebug2Enabled) {
				adapter.debug2("Suffix field " + schemaField.getName()
						+ " not processed, was null");
			}
		}

		return tuple;
	}

	/**
	 * Handle a tuple arriving on either the command port (0) or another input port.
	 */
	public void processTuple(int inputPort, Tuple tuple) {

		// Port 0 carries commands: column 0 is the command, matched without case, and columns 1 to
		// 3 are symbol, relationships and tables, each left null when its column is null; any
		// other port sets status.
		String command=null;
		String symbol=null;
		String relationships=null;
		String tables=null;

		try {

			if (inputPort == 0) {
				boolean inputsOK = true;
				String requiredInputs = "";

				try
				{
					command=tuple.getString(0);
				}
				catch (NullValueException ne)
				{
					command="";
				}

				
				try
				{
					symbol=tuple.getString(1);
				}
				catch (NullValueException ne){}
				
				try
				{
					relationships=tuple.getString(2);
				}
				catch (NullValueException ne){}
				
				try
				{
					tables=tuple.getString(3);
				}
				catch (NullValueException ne){}

				// A null command was replaced by an empty string, which reaches the
				// unknown-command branch.
				command=command.toLowerCase();
				
				if ("subeq".equals(command))
				{
					// requiredInputs names the column reported when the command returns false.
					requiredInputs = "symbol";
					inputsOK = addSubscribeEqual(symbol, relationships, tables);
				}
				else if ("submatch".equals(command))
				{
					requiredInputs = "symbol";
					inputsOK = addSubscribePattern(symbol, relationships, tables);
				}
				else if ("unsub".equals(command))
				{
					requiredInputs = "symbol";
					inputsOK = unsubscribe(symbol,false);
				}
				else if ("clearsub".equals(command))
				{
					inputsOK = unsubscribeFromAll();
				}
				else if ("emitall".equals(command))
				{
					inputsOK = emitAll();
				}
				else if ("listsym".equals(command))
				{
					inputsOK = listAllSymbols();
				}
				else if ("listmatch".equals(command))
				{
					requiredInputs = "symbol";
					inputsOK = listAvailSymbols(symbol);
				}
				else if ("listrels".equals(command))
				{
					inputsOK = listRelationships();
				}
				else if ("listtables".equals(command))
				{
					inputsOK = listTables();
				}
				else if ("listsub".equals(command))
				{
					inputsOK = listSubscriptions();
				}
				else if ("listfields".equals(command))
				{
					inputsOK = listFields();
				}
				else
				{
					// handle invalid command
					adapter.sendInfoQueryTuple(false, "processTuple", command, symbol, relationships, tables, null, null);
					adapter.logger.error(String.format("Unknown input port command: '%s'", command));
				}
				// log every command
				adapter.sendInfoQueryTuple(true, "processTuple", command, symbol, relationships, tables, null, null);
				
				// A false result makes logInvalidInput throw, and the outer catch turns that into
				// another info tuple and a log line.
				if (!inputsOK) {
					logInvalidInput(command, requiredInputs);
				}
			}
			else
			{
				// Any other port only sets the status string shown in the next rate report.
				status = tuple.getString(0);
			}
		}

		catch (Exception e)
		{
			adapter.sendInfoQueryTuple(false, command!=null?command:"<no command>", symbol, relationships, null, null, null, null);
			adapter.logger.info(e.getMessage());
		}
	}

	/**
	 * Reports the missing input and then always throws.
	 */
	private void logInvalidInput(String command, String required) throws TupleException {

		adapter.sendInfoQueryTuple(false,"processTuple", "inputs", "Required input is null for command", command, required, null, null);

		throw new NullValueException("Required input '" + required	+ "' for command '" + command + "' is null");
	}

	/**
	 * Blank or null gives null; only a value of exactly 88 characters ending in == is passed to
	 * the default cipher, and any other value, or one the cipher rejects with StreamBaseException,
	 * is returned as given.
	 */
	private static final String decipherPwd(String val)
	{
		if ((val==null) || val.trim().isEmpty()) return null;
		
		if ((val.length()==88) && val.endsWith("==" )) try
		{ 
			final SBDecipher cipher = SBDecipherFactory.makeDefaultCipher();
			val = cipher.getClearText(val);
			
		} 
		catch (StreamBaseException ex) { }
		return val;
	}
	
	// set of fields printed errors for
	static Set<String> printFieldConversionErrorOncePerField=new TreeSet<String>();
	

	private void readExchangeInfo()
	{
		// Runs one synchronous GetFirst request for up to 1000 records with no subscription and
		// fills exchangeInfoList from each record's exchange symbol, name and two offsets; any
		// failure is printed and keeps the entries already stored.
		try
		{
			GetFirst getFirst = ContentGatewayClient.getFirst();

			GetFirst.RequestParameters requestParameters = new GetFirst.RequestParameters();

			requestParameters.tableNumber = '%';
			requestParameters.numberOfRecords = 1000;

			// Exchange symbol (field id 456)
			// Exchange name (field id 311)
			// UTC Offset Std (field id 671)
			// UTC Offset Dst (field id 686)

			RequestBlock requestBlock = new RequestBlock();
			requestBlock.relationshipId = '\0';
			requestBlock.flags |= 1;

			requestParameters.requestBlockList.add(requestBlock);

			requestParameters.subscribeParameters.type = SubscribeParameters.Type.TYPE_NONE;
			requestParameters.permissionLevel = 0xff;
			requestParameters.userContext = "";

			RealtimeResponseParameters responseParameters = new RealtimeResponseParameters();

			StatusCode status = getFirst.sendRequest( this, requestParameters, responseParameters);

			if (status != StatusCode.STATUS_CODE_SUCCESS)
			{
				throw new Exception(String.format("Failed to retrieve exchanges: %s", status.toString()));
			}

			List<ResponseBlock> responseBlocks = responseParameters.responseBlockList;
			// Invalid blocks and blocks with empty field data are skipped.
			for (int i = 0, size = responseBlocks.size(); i < size; ++i)
			{
				ResponseBlock responseBlock = responseBlocks.get(i);

				if (!responseBlock.isValidResponse())
				{
					continue;
				}

				FieldData fieldData = responseBlock.fieldData;
				if (!fieldData.isEmpty())
				{
					try
					{
						com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator fieldListValidator =new com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator(this);

						fieldListValidator.initialize(fieldData);

						// The exchange symbol is the key processMessage looks up with
						// Exchange.getExchange.
						String symbol = fieldListValidator.getField(456).fieldType.toString();
						String name = fieldListValidator.getField(311).fieldType.toString();
						// these return in seconds
						
						long utcOffset = ((SInt) fieldListValidator.getField(671).getActivFieldType(3)).getValue();
						long dstOffset = ((SInt) fieldListValidator.getField(686).getActivFieldType(3)).getValue();
						
						this.exchangeInfoList.put(symbol,new ExchangeInfo(name, utcOffset, dstOffset));
						
					} catch (MiddlewareException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Upper-cases the first character before the modulo, so with 3 threads a and A both map to 65
	 * % 3 = 2, while getThreadTargetForMessage sends a, code 97, to thread 1.
	 */
	int getWorkerThreadNumber(SymbolId symbolID) {
		String symbol = symbolID.symbol;

		char c = Character.toUpperCase(symbol.charAt(0));

		return c % this.workerThreadCount;

	}

	public boolean isExistsRELATIONSHIP_ID() {
		return existsRELATIONSHIP_ID;
	}

	public void setExistsRELATIONSHIP_ID(boolean existsRELATIONSHIP_ID) {
		this.existsRELATIONSHIP_ID = existsRELATIONSHIP_ID;
	}

	public static String getStr_RELATIONSHIP_ID() {
		return str_RELATIONSHIP_ID;
	}

	public static void setStr_RELATIONSHIP_ID(String str_RELATIONSHIP_ID) {
		StreamBaseContentGatewayClient.str_RELATIONSHIP_ID = str_RELATIONSHIP_ID;
	}

	public boolean isExistsRELATIONSHIP_NAME() {
		return existsRELATIONSHIP_NAME;
	}

	public void setExistsRELATIONSHIP_NAME(boolean existsRELATIONSHIP_NAME) {
		this.existsRELATIONSHIP_NAME = existsRELATIONSHIP_NAME;
	}

	public static String getStr_RELATIONSHIP_NAME() {
		return str_RELATIONSHIP_NAME;
	}

	public static void setStr_RELATIONSHIP_NAME(String str_RELATIONSHIP_NAME) {
		StreamBaseContentGatewayClient.str_RELATIONSHIP_NAME = str_RELATIONSHIP_NAME;
	}

	public boolean isExistsROOTSYMBOL() {
		return existsROOTSYMBOL;
	}

	public void setExistsROOTSYMBOL(boolean existsROOTSYMBOL) {
		this.existsROOTSYMBOL = existsROOTSYMBOL;
	}

	public static String getStr_ROOTSYMBOL() {
		return str_ROOTSYMBOL;
	}

	public static void setStr_ROOTSYMBOL(String str_ROOTSYMBOL) {
		StreamBaseContentGatewayClient.str_ROOTSYMBOL = str_ROOTSYMBOL;
	}

	public boolean isSilentTruncation() {
		return silentTruncation;
	}

	public void setSilentTruncation(boolean silentTruncation) {
		this.silentTruncation = silentTruncation;
	}

	public int getCONNECTION_ATTEMPTS() {
		return CONNECTION_ATTEMPTS;
	}

	/**
	 * Positive values limit the tries in connect(), zero retries until success and a negative
	 * value makes no try.
	 */
	public void setCONNECTION_ATTEMPTS(int connection_attempts) {
		CONNECTION_ATTEMPTS = connection_attempts;
	}

	public boolean isExistsTABLE_NAME() {
		return existsTABLE_NAME;
	}

	public void setExistsTABLE_NAME(boolean existsTABLE_NAME) {
		this.existsTABLE_NAME = existsTABLE_NAME;
	}

	public static String getStr_TABLE_NAME() {
		return str_TABLE_NAME;
	}

	public static void setStr_TABLE_NAME(String str_TABLE_NAME) {
		StreamBaseContentGatewayClient.str_TABLE_NAME = str_TABLE_NAME;
	}

	/**
	 * Stop processing incoming messages until resume()
	 */
	public void suspend()
	{
		// Only sets the flag; messages already queued to workers are still taken and then dropped
		// by the suspended checks in the processing methods.
		if (this.suspended)
			return;

		this.suspended=true;
	}
	
	public void resume()
	{
		// Only clears the flag; workers stopped by terminate through setSuspend are not restarted
		// here.
		if (!this.suspended)
			return;
		this.suspended=false;
	}

	/**
	 * The adapter has been instructed to stop.
	 */
	public void terminate() 
	{
		// Runs only while not suspended: it suspends message handling, asks each worker to stop
		// after its current item, terminates the managed end point and disconnects; any exception
		// ends these steps quietly, and a client already suspended through suspend() skips them
		// all.
		if (adapter.debug()) {
			adapter.debug("In StreamBaseContentGatewayClient.terminate()",new Throwable("Debug Stack Trace"));
		}
		
		if (!this.suspended)
		{
			try {
				this.suspend();
				for (MessageProcessorThread wt : messageProcessorThreads) {
					wt.setSuspend();
				}
				this.getApplication().getManagedEndPoint().terminate();
				this.disconnect();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	public class MessageProcessorThread implements Runnable {
		/**
		 * Worker with its own queue and data cache; processGetEqualResponse and
		 * processRecordUpdate run here for the symbols routed to it, so one symbol's messages are
		 * handled in order by one thread.
		 */
		private final String name;
		private BlockingQueue<MessageWorkItem> workQueue = new LinkedBlockingQueue<MessageWorkItem>();
		/**
		 * Checked once per loop in run, before waiting for the next item.
		 */
		private boolean runState = true;

		private MessageThreadData dataCache = new MessageThreadData();

		public MessageProcessorThread(String name, int id)
				throws StreamBaseException {
			if (StreamBaseContentGatewayClient.this.isDebug2Enabled) {
				adapter.debug2("In " + name + " constructor");
			}
			this.name = name;
		}

		/**
		 * Adds and notifies under this object's monitor, pairing with the wait in getWork.
		 */
		public synchronized void addWork(MessageWorkItem messageWorkItem) {
			this.workQueue.add(messageWorkItem);
			notify();
		}

		/**
		 * Waits on this object's monitor while the queue is empty, then take blocks until an item
		 * is present.
		 */
		public synchronized MessageWorkItem getWork()
				throws InterruptedException {
			if (this.workQueue.isEmpty()) {
				wait();
			}
			return this.workQueue.take();
		}

		@Override
		public void run() {
			try {
				MessageProcessorThread me = this;

				// Stops when runState is cleared or the adapter should stop; an
				// InterruptedException while waiting ends the thread.
				while (me.runState && StreamBaseContentGatewayClient.this.adapter.shouldRun()) {

					if (StreamBaseContentGatewayClient.this.isDebug2Enabled) {
						adapter.debug2("WorkItem msg = getWork();");
					}
					MessageWorkItem msg = getWork();

					try {
						if (StreamBaseContentGatewayClient.this.isDebug2Enabled) {
							adapter.debug2("Calling process(msg)");
						}
						process(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (StreamBaseContentGatewayClient.this.isDebug2Enabled) {
					adapter.debug2("Thread shutting down");
				}

			} catch (InterruptedException e) {
			}
		}

		public void process(MessageWorkItem msg)
		{
			if (StreamBaseContentGatewayClient.this.isDebug2Enabled)
			{
				adapter.debug2("In process(msg)");
			}

			synchronized (StreamBaseContentGatewayClient.this.messageCountSync)
			{
				StreamBaseContentGatewayClient.this.messageCount++;
			}
			dataCache.tuplesToSend.clear();
			if (StreamBaseContentGatewayClient.this.isDebug2Enabled)
			{
				adapter.debug2("Processing from " + name);
			}

			// The count is read outside the lock, and every ten-thousandth message is reported
			// only when tracing is on.
			if (StreamBaseContentGatewayClient.this.messageCount % 10000 == 0)
			{
				if (StreamBaseContentGatewayClient.this.isDebug2Enabled)
				{
					adapter.sendInfoQueryTuple(true, "MessageProcessorThread",	"messagecount", ""	+ StreamBaseContentGatewayClient.this.messageCount, "", "", "", "");
				}
			}

			// do processing
			switch (msg.getMessageTypeEnum())
			{
			case RESPONSE:
				try {
					StreamBaseContentGatewayClient.this.processGetEqualResponse(msg.getResponseBlock(), dataCache);
				} catch (Exception e) {
					adapter.sendInfoQueryTuple(false, "MessageProcessorThread", "exception", ""+ StreamBaseContentGatewayClient.this.messageCount, "", "", "", "");
					e.printStackTrace();
				}
				break;
			case UPDATE:
				try
				{
					StreamBaseContentGatewayClient.this.processRecordUpdate(msg.getHeapMsg(), dataCache);
				}
				catch (Exception e)
				{
					adapter.sendInfoQueryTuple(false, "MessageProcessorThread", "exception", ""+ StreamBaseContentGatewayClient.this.messageCount, "", "", "", "");
					e.printStackTrace();
				}
				break;
			default:
				adapter.sendInfoQueryTuple(false, "MessageProcessorThread", "ignored", ""+ StreamBaseContentGatewayClient.this.messageCount, "", "", "", "");
				break;
			}
		}

		/**
		 * Not immediate, the flag is polled by run()
		 */
		public void setSuspend()
		{
			this.runState = false;
		}
		
		public void setResume()
		{
			this.runState = true;
		}

	}

	/**
	 * Shared by all workers and guarded by messageCountSync for increments.
	 */
	private int messageCount = 0;
	private Object messageCountSync = new Object();

	/**
	 * Runs on an adapter-registered thread: it waits on connectedLock while connected and calls
	 * connect whenever the flag drops, as long as the adapter is not suspended and stayConnected
	 * holds.
	 */
	public class ConnectionManager implements Runnable {

		private Object connectedLock = new Object();
		private boolean connected = false;
		private boolean stayConnected = true;

		public boolean isConnected()
		{
			// Read without taking connectedLock.
			return this.connected;
		}

		/**
		 * Wake the thread so it reconnects when no longer connected
		 * 
		 * @param connected
		 */
		public void setConnected(boolean connected)
		{
			// Every change wakes the manager thread, which waits again while the flag is true.
			synchronized (connectedLock)
			{
				this.connected = connected;
				connectedLock.notifyAll();
			}
		}

		public void suspend()
		{
			// Only wakes the waiting thread without changing any flag; the thread checks connected
			// again and waits while it is still true.
			synchronized (this.connectedLock)
			{
				this.connectedLock.notifyAll();
			}
		}

		@Override
		public void run()
		{
			while (StreamBaseContentGatewayClient.this.adapter.shouldRun())
			{
				synchronized (this.connectedLock)
				{
					// An interrupt only sends the thread back to checking the flag.
					while (this.connected)
					{
						try {
							this.connectedLock.wait();
						} catch (InterruptedException e) {
							// retry connect
						}
					}
				}
				
				// reconnect unless suspended or a disconnect was requested
				if (!adapter.isSuspended() && this.stayConnected)
				{
					try {
						if (StreamBaseContentGatewayClient.this.isDebug2Enabled)
						{
							adapter.debug2("ConnectionManager to connect()");
						}
						StreamBaseContentGatewayClient.this.connect();
						// connect() catches its own Throwable and returns unconnected when no
						// connection was made; that case is thrown here so the sleep below runs
						// before the next attempt.
						if (!this.connected)
							throw new Exception("Not connected");
						this.setConnected(true);
					} catch (Exception e) {
						// wait before retry
						
						try {
							// The interval is read from the adapter on each failure, so a changed
							// setting applies to the next pause.
							Thread.sleep(StreamBaseContentGatewayClient.this.adapter.getReconnectInterval() * 1000);
						} catch (InterruptedException e1) {
						}
					}
				}
			}
		}

		public boolean isStayConnected() {
			return stayConnected;
		}

		public void setStayConnected(boolean stayConnected) {
			this.stayConnected = stayConnected;
		}

	}

	public int getThreadTargetForMessage(char partOfSymbol) {
		// Uses the raw char code modulo workerThreadCount; callers reach it only when that count
		// is positive, and for example a, code 97, and M, code 77, both go to thread 1 of 4.
		return partOfSymbol % this.workerThreadCount;
	}

	private StatusCode displayFieldData(FieldData fieldData)
	{
		
		// Builds a fresh validator so the display never disturbs a thread's data cache; empty
		// field data returns success without logging, and an initialise failure returns its status
		// code.
		com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator fieldListValidator = new com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator(this);
		
		if (fieldData.isEmpty())
		{
			return StatusCode.STATUS_CODE_SUCCESS;
		}

		try
		{
			fieldListValidator.initialize(fieldData);
		}
		catch (MiddlewareException e)
		{
			return e.getStatusCode();
		}

		displayFieldListValidator(fieldListValidator);

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	
	private void displayFieldListValidator(
			com.activfinancial.contentplatform.contentgatewayapi.FieldListValidator fieldListValidator)
	{

		// Each line is the field's name and id padded with dots to 35 characters, so NAME [12],
		// nine characters, gets 26 dots, followed by the value or the status text.
		for (FieldListValidator.Field field : fieldListValidator)
		{
			StringBuilder buff = new StringBuilder();
			buff.append(this.getMetaData().getUniversalFieldHelper2(this, field.fieldId).name);
			buff.append(" [");
			buff.append(field.fieldId);
			buff.append("]");
			while (buff.length() < 35)
			{
				buff.append(".");
			}

			if (0 == field.fieldStatus)
			{
				boolean hasLoggedField = false;
				if (!hasLoggedField)
				{
					adapter.notice(String.format("%s %s", buff.toString(),field.fieldType.toString()));
				}

			}
			else
			{
				adapter.notice(String.format("%s %s", buff.toString(),
						FieldStatus.fieldStatusToString(field.fieldStatus)));
			}
		}
	}

}
