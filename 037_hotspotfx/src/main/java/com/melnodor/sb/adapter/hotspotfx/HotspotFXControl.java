/*
 * Exposes a Hotspot FX client as a StreamBase control adapter. Control-request tuples on one input
 * port are turned into calls on a shared HotspotClient, and replies go out on fixed output ports.
 * typecheck() validates the parameters and lays out every port's schema. init() builds reusable
 * output tuples and registers run(), which creates the client and registers this object for server
 * messages and connection events. Incoming server messages are routed by message type to per-type
 * listeners. Rejected requests, connection changes and suspend/resume changes are reported as rows
 * on one shared event port, and sendOutput() drops all output while the adapter is suspended.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.hotspotfx.apiclient.HsfxMsgListener;
import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Trade;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hotspotfx.listener.HeartbeatListener;
import com.melnodor.sb.adapter.hotspotfx.listener.Listener;
import com.melnodor.sb.adapter.hotspotfx.listener.OrderHistListener;
import com.melnodor.sb.adapter.hotspotfx.listener.TradeListener;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Plays three roles for one client: operator (typecheck, init, processTuple), message sink
 * (onMessage routes server messages to listeners) and connection watcher (onConnectionEvent
 * reports state changes and wakes threads waiting on the client). The Runnable side only creates
 * the client and then idles until the framework stops it.
 */
public class HotspotFXControl extends OutputAdapter implements HotspotFXAdapterBase, Parameterizable, HsfxMsgListener, HotspotClient.ConnectionEventListener, Runnable
{
	private static final long serialVersionUID = 1L;

	// Adapter name		
	private static String ADAPTER_SHORT_NAME = "Hotspot FX Control";
	private static String ADAPTER_NAME = "TIBCO StreamBase Control Adapter for Hotspot FX";

	// Adapter prefix
	private String prefix = null;
	
	/**
	 * Built lazily on first use and then cached, so the instance name is captured at the first
	 * call; a later name change would not appear in warning prefixes.
	 */
	public String getAdapterPrefix()
	{
		if (prefix == null) prefix = getAdapterInstanceName() + ": ";
		return prefix; 
	}
	
	/**
	 * Appends the operator name in parentheses when one is set, for example "...Hotspot FX(ctl1)";
	 * with no name only the fixed adapter name is returned.
	 */
	public String getAdapterInstanceName()
	{
		String instance = getName();
		return ADAPTER_NAME + (instance == null ? "" : "(" + instance + ")");
	}

	// Log level
	private LogLevel logLevel = LogLevel.INFO;

	// Input ports
	private static final int TOTAL_INPUT_PORTS = 1;
	
	/**
	 * Set in typecheck(), either from the connected upstream stream or, when debugging, from the
	 * generated schema; the test-tuple builders create their tuples from it.
	 */
	private Schema controlRequestInputSchema;
	private ControlRequest.Fields controlRequestFields;
	/**
	 * Maps each action to the input fields that must be non-null for it; built once in typecheck()
	 * and looked up per tuple in processTuple().
	 */
	private Map<ControlActions, Schema.Field[]> requiredControlRequestFields;

	private static final int CONTROL_REQUEST_INPUT_PORT = 0;
	
	public int getControlRequestInputPort()
	{
		return CONTROL_REQUEST_INPUT_PORT;
	}

	// Output ports
	private static final int TOTAL_OUTPUT_PORTS = 10;

	// Dynamic port configuration
	private static int PORT = 0;
	/**
	 * PORT is a shared counter bumped once per declaration, so port numbers follow declaration
	 * order: connection status 0, heartbeat status 1, BBO status 2, queue size 3, min MD size 4,
	 * version 5, trade info 6. Reordering these lines renumbers the ports.
	 */
	private static final int CONNECTION_STATUS_OUTPUT_PORT = PORT++;
	private static final int HEARTBEAT_SUBSCRIPTION_STATUS_OUTPUT_PORT = PORT++;
	private static final int RECEIVING_BBO_STATUS_OUTPUT_PORT = PORT++;
	private static final int QUEUE_SIZE_OUTPUT_PORT = PORT++;
	private static final int MIN_MD_SIZE_OUTPUT_PORT = PORT++;
	private static final int VERSION_OUTPUT_PORT = PORT++;
	/**
	 * Port 6 is the last fixed port; typecheck() assigns the listener ports and the event port
	 * after it, starting at 7.
	 */
	private static final int TRADE_INFO_OUTPUT_PORT = PORT++;
	
	public int getConnectionStatusOutputPort()
	{
		return CONNECTION_STATUS_OUTPUT_PORT;
	}

	public int getHeartbeatSubscriptionStatusOutputPort()
	{
		return HEARTBEAT_SUBSCRIPTION_STATUS_OUTPUT_PORT;
	}

	public int getReceivingBboStatusOutputPort()
	{
		return RECEIVING_BBO_STATUS_OUTPUT_PORT;
	}

	public int getQueueSizeOutputPort()
	{
		return QUEUE_SIZE_OUTPUT_PORT;
	}

	public int getMinMDSizeOutputPort()
	{
		return MIN_MD_SIZE_OUTPUT_PORT;
	}

	public int getVersionOutputPort()
	{
		return VERSION_OUTPUT_PORT;
	}

	public int getTradeInfoOutputPort()
	{
		return TRADE_INFO_OUTPUT_PORT;
	}
	
	private Schema connectionStatusOutputSchema;
	/**
	 * Each status port has one tuple, created in init() from its schema and refilled on every
	 * request instead of being allocated per call.
	 */
	private Tuple connectionStatusTuple;

	private Schema heartbeatSubscriptionStatusOutputSchema;
	private Tuple heartbeatSubscriptionStatusTuple;
	
	private Schema receivingBboStatusOutputSchema;
	private Tuple receivingBboStatusTuple;
	
	private Schema queueSizeOutputSchema;
	private Tuple queueSizeTuple;
	
	private Schema minMDSizeOutputSchema;
	private Tuple minMDSizeTuple;

	private Schema versionOutputSchema;
	private Tuple versionTuple;

	private Schema tradeInfoOutputSchema;
	/**
	 * Created with the adapter rather than in typecheck(), and kept out of the listeners map: it
	 * is fed explicitly by the trade-query actions in processTuple(), not by message-type routing.
	 */
	private Listener tradeInfoListener = new TradeListener(this);

	private Schema eventOutputSchema;
	private Tuple eventTuple;
	/**
	 * Not a fixed constant: typecheck() sets it to the first port left after all listener schemas
	 * have been placed.
	 */
	private int eventOutputPort; 
	
	public int getEventOutputPort()
	{ 
		return eventOutputPort;
	}
	
	Logger logger = null;

	/**
	 * Written by the run() thread once the client is created, and read from processTuple(),
	 * onConnectionEvent() and main(); volatile lets those other threads see the assignment.
	 */
	volatile HotspotClient client;
	
	@Override
	public HotspotClient getClient() 
	{
		return client;
	}

	/**
	 * Keyed by Hotspot FX message type. Insertion order matters, because typecheck() walks the
	 * values in this order to hand out output ports.
	 */
	private Map<Integer, Listener> listeners = new LinkedHashMap<Integer, Listener>();
		
    // Suspend fields
	private boolean suspended = false;
	/**
	 * Counts suspend() calls so that resumed() sends a Resuming event only after at least one
	 * suspension.
	 */
	private int suspendCount = 0;

	public boolean isSuspended() 
	{
		return suspended;
	}

	public void setSuspended(boolean suspended) 
	{
		this.suspended = suspended;
	}

	/**
	 * Maps the boxed Java field types allowed in ControlRequest to StreamBase types. Only String,
	 * Double, Integer, Long and Boolean are accepted; ControlRequest.Fields.validate() rejects any
	 * other field type.
	 */
	private static Map<Class<?>, DataType> typeMapper = new HashMap<Class<?>, DataType>();
	static {
		typeMapper.put(String.class, DataType.STRING);
		typeMapper.put(Double.class, DataType.DOUBLE);
		typeMapper.put(Integer.class, DataType.INT);
		typeMapper.put(Long.class, DataType.LONG);
		typeMapper.put(Boolean.class, DataType.BOOL);
	}
	
	// Parameters
	String server;
	int    port;
	String username;
	String password;
	
	int    reconnectInterval;
	
	private boolean connectOnStartup;
	private String  connectOnStartupString;
	
	private boolean receiveBBOOnly;
	private String  receiveBBOOnlyString;
	
	/**
	 * Port hints declare one input and ten outputs. The two boolean options are kept as strings
	 * and only turned into booleans when typecheck() validates them.
	 */
	public HotspotFXControl()
	{
		// Set properties
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		
		// Set number of ports
		setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);

		// Set default values
		reconnectInterval = 10;
		setConnectOnStartup("true");
		setReceiveBBOOnly("false");
	}
	
	/**
	 * Must run before init(): it fills the schemas that init() builds tuples from, and the
	 * listener ports. Every failure, including internal reflection checks, surfaces as a
	 * TypecheckException.
	 */
	public void typecheck() throws TypecheckException
	{
		// License check
		if (!isDebugging() && !LicenseHolder.allowFeature("Hotspot FX adapter"))
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + ADAPTER_NAME);
		
		// Validate the ControlRequest and ControlRequest.Fields classes 
		try {
			ControlRequest.validate();
		} catch (Exception e) {
			throw new TypecheckException(getLocation(), "Internal adapter error validating MarketRequest object: " + e.getMessage());
		}
		
		// Validate parameters
		if ((server == null) || (server.trim().length() == 0))
			throw new PropertyTypecheckException(this, "Server", "Server property is empty");
		
		if ((username == null) || (username.trim().length() == 0))
			throw new PropertyTypecheckException(this, "Username", "Username property is empty");

		if ((password == null) || (password.trim().length() == 0))
			throw new PropertyTypecheckException(this, "Password", "Password property is empty");
				
		AdapterUtil.validateIPPortNumber(getPort(), this, "Port");

		// The text must equal "true" or "false" exactly; Boolean.toString gives lower case, so
		// "True" or an empty value fails typecheck instead of silently becoming false.
		if (!Util.isEmpty(connectOnStartupString) && (connectOnStartupString.equals(Boolean.toString(false))||connectOnStartupString.equals(Boolean.toString(true))))
			connectOnStartup = Boolean.valueOf(connectOnStartupString);
		else
			throw new PropertyTypecheckException(this, "ConnectOnStartup", String.format("Invalid Connect On Startup property value: '%s'. Valid values are '%s' and '%s'.", connectOnStartupString, Boolean.toString(true), Boolean.toString(false)));
		
		if (!Util.isEmpty(receiveBBOOnlyString) && (receiveBBOOnlyString.equals(Boolean.toString(false))||receiveBBOOnlyString.equals(Boolean.toString(true))))
			receiveBBOOnly = Boolean.valueOf(receiveBBOOnlyString);
		else
			throw new PropertyTypecheckException(this, "ReceiveBBOOnly", String.format("Invalid Receive BBO Only property value: '%s'. Valid values are '%s' and '%s'.", receiveBBOOnlyString, Boolean.toString(true), Boolean.toString(false)));

		// Check to make sure all streams are connected appropriately, and
		// retrieve the schema
		
		// Control request input schema
		Schema requiredSchema;
		// Outside debugging the schema comes from the connected input stream; when debugging from
		// main() there is no upstream, so the generated schema is used as is.
		try {
			requiredSchema = createControlRequestInputSchema("");
			controlRequestInputSchema = isDebugging() ? requiredSchema : getInputSchema(getControlRequestInputPort());
		} catch (Exception e) {
			e.printStackTrace();
			throw new TypecheckException(getLocation(), "Error creating market request input schema: " + e.getMessage());
		}
		// Checks the actual input schema against the required one generated from the
		// ControlRequest fields before any field handles are taken from it.
		AdapterUtil.validateSchema(this, requiredSchema, controlRequestInputSchema, true, getControlRequestInputPort(), "control request");
		try {
			// Resolves every ControlRequest.Fields handle against the actual input schema, then
			// builds the per-action required-field table from those handles.
			controlRequestFields = ControlRequest.getFields(controlRequestInputSchema);
			requiredControlRequestFields = ControlRequest.getRequiredFields(controlRequestFields);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TypecheckException(getLocation(), "Error creating control request input schema: " + e.getMessage());
		}

		// Output schema
		connectionStatusOutputSchema = createConnectionStatusOutputSchema();
		// setOutputSchema returns the schema actually installed on the port, and that return value
		// is what gets stored.
		connectionStatusOutputSchema = setOutputSchema(getConnectionStatusOutputPort(), connectionStatusOutputSchema);
			
		heartbeatSubscriptionStatusOutputSchema = createHeartbeatSubscriptionStatusOutputSchema();
		heartbeatSubscriptionStatusOutputSchema = setOutputSchema(getHeartbeatSubscriptionStatusOutputPort(), heartbeatSubscriptionStatusOutputSchema);

		receivingBboStatusOutputSchema = createReceivingBboStatusOutputSchema();
		receivingBboStatusOutputSchema = setOutputSchema(getReceivingBboStatusOutputPort(), receivingBboStatusOutputSchema);
		
		queueSizeOutputSchema = createQueueSizeOutputSchema();
		queueSizeOutputSchema = setOutputSchema(getQueueSizeOutputPort(), queueSizeOutputSchema);

		minMDSizeOutputSchema = createMinMDSizeOutputSchema();
		minMDSizeOutputSchema = setOutputSchema(getMinMDSizeOutputPort(), minMDSizeOutputSchema);

		versionOutputSchema = createVersionOutputSchema();
		versionOutputSchema = setOutputSchema(getVersionOutputPort(), versionOutputSchema);

		// The trade port's schema comes from the trade listener itself, so its layout is defined
		// there and not in this class.
		tradeInfoOutputSchema = tradeInfoListener.getSchema();
		tradeInfoOutputSchema = setOutputSchema(getTradeInfoOutputPort(), tradeInfoOutputSchema);
		
		// Add one listener for each message type that we've got an adapter output port for,
		// keyed by Hotspot FX message type (heartbeat, order history).
		listeners.put(600, new HeartbeatListener(this));
		// The numbers are the Hotspot FX message type codes that onMessage() matches against;
		// messages of any other type get no listener.
		listeners.put(308, new OrderHistListener(this));
				
		// This local port shadows the server port field. It starts just past the trade info port,
		// at 7, and advances once per listener schema.
		int port = getTradeInfoOutputPort() + 1;
		for (Listener listener : listeners.values()) 
		{
			// Create schemas for all listeners other than TradeListener
			Schema[] schemas = listener.getSchemas();
			// Each listener is given its first port before its schemas are placed. If both
			// listeners returned one schema each, heartbeat would take 7, order history 8, and the
			// event port would be 9.
			listener.setPort(port);
			for (Schema schema : schemas) 
				listener.setSchema(setOutputSchema(port++, schema));
		}
		
		eventOutputSchema = createEventOutputSchema();
		// The event port is whatever port follows the last listener schema, so a change in any
		// listener's schema count moves it.
		eventOutputPort = port;
		eventOutputSchema = setOutputSchema(port++, eventOutputSchema);
	}

	/**
	 * Offers the generated input schema with the caller's prefix, for example mainName "X" gives
	 * "XControlRequestInputSchema".
	 */
	public Schema[] getProposedInputSchemas(String mainName) 
	{
		return new Schema[]{ createControlRequestInputSchema(mainName) };
	}
	
	// The input schema contains the non-static public fields of the ControlRequest class
	private Schema createControlRequestInputSchema(String mainName)
	{
		// Each public non-static ControlRequest field becomes a schema field of the same name,
		// with its type taken from typeMapper; typecheck() runs ControlRequest.validate() before
		// calling this.
		ArrayList<Schema.Field> sbFields = new ArrayList<Schema.Field>();
		for (Field field : ControlRequest.class.getFields())
		{
			String fieldName = field.getName();
			Class<?> clazz = field.getType();
			if (!Modifier.isStatic(field.getModifiers()))
			{
				DataType sbType = typeMapper.get(clazz);
				sbFields.add(Schema.createField(sbType, fieldName));
			}
		}

		return new Schema(mainName + "ControlRequestInputSchema", sbFields);
	}

	/**
	 * The constant names are the action strings accepted on input, matched case-insensitively
	 * through controlActionLookup.
	 */
	public static enum ControlActions {
		getConnectionStatus,
		subscribeToHeartbeat,
		unsubscribeFromHeartbeat,
		getHeartbeatSubscriptionStatus,
		getAllTrades,
		getInitTrades,
		getTradesStartingAt,
		getTradesInRange,
		isReceivingBestBidAndOfferOnly,
		setReceivingBestBidAndOfferOnly,
		getQueueSize,
		getOutboundQueueSize,
		setMinMDSize,
		getMinMDSize,
		getVersion,
		connect,
		disconnect,
		subscribeTo,
		subscribeToAll,
		unsubscribeFrom,
		unsubscribeFromAll,
		requestOrderHistory		
	}
	
	// ControlRequest class (contains user input values)
	private static class ControlRequest
	{
		/**
		 * Holds one schema-field handle per ControlRequest field. The names must match
		 * ControlRequest position by position, because getFields() and retrieveFields() link the
		 * two classes by name through reflection.
		 */
		public static class Fields
		{
			// Request fields
			public Schema.Field action;
			public Schema.Field startTradeId;
			public Schema.Field endTradeId;
			public Schema.Field orderId;
			public Schema.Field currpair;
			public Schema.Field isReceivingBboOnly;
			public Schema.Field minMDSize;
				
			/**
			 * Walks the ControlRequest public fields by index and requires the same name at the
			 * same index in Fields, plus a type known to typeMapper. For example, renaming orderId
			 * in only one class fails at that position.
			 */
			static void validate() throws Exception 
			{
				// Check to be sure the field names and order are identical
				Field[] fields1 = ControlRequest.class.getFields();
				Field[] fields2 = Fields.class.getFields();
				for (int i = 0; i < fields1.length; i++) {
					Field field1 = fields1[i];
					String field1Name = field1.getName();
					String field2Name = (i < fields2.length ? fields2[i].getName() : "no such field");
					if (!field1Name.equals(field2Name))
						throw new Exception("Field mismatch at position " + i + ", MarketRequest: '" + field1Name + "', MarketRequest.Fields: '" + field2Name + "'");
					Class<?> clazz = field1.getType();
					DataType sbType = typeMapper.get(clazz);
					if (sbType == null)
						throw new Exception("In MarketRequestValues class, field '" + field1Name + "' has an unsupported Java type: " + clazz.toString());
				}
				// Catches the opposite mismatch: if Fields has more public fields than
				// ControlRequest, the loop above ends without reaching the extra one, so it is
				// reported here.
				if (fields1.length < fields2.length)
					throw new Exception("Field mismatch at position " + fields1.length + ", MarketRequest: no such field', MarketRequest.Fields: '" + fields2[fields1.length].getName() + "'");		
			}
		}

		// Request fields
		public String action;
		public String startTradeId;
		public String endTradeId;
		public String orderId;
		public String currpair;
		public Boolean isReceivingBboOnly;
		public Double minMDSize;
				
		public static void validate() throws Exception 
		{
			Fields.validate();
		}

		/**
		 * Fills each Fields member reflectively with the schema field of the same name from the
		 * given schema.
		 */
		public static Fields getFields (Schema schema) throws Exception 
		{
			Fields fields = new Fields();
			for (Field field : Fields.class.getFields())
			{
				String fieldName = field.getName();
				field.set(fields, schema.getField(fieldName)); 
			}
			return fields;
		}
		
		/**
		 * Copies only the fields required for the action into a new ControlRequest, again matched
		 * by name. Every null required field is gathered first, so one exception names them all;
		 * for example, getTradesInRange with both ids null reports "startTradeId, endTradeId".
		 */
		public static ControlRequest retrieveFields (ControlActions action, Tuple tuple, Schema.Field[] sbFields) throws Exception
		{
			List<String> missingFields = new LinkedList<String>();
			
			ControlRequest ret = new ControlRequest();
			
			for (Schema.Field sbField : sbFields)
			{
				String sbFieldName = sbField.getName();
				if (tuple.isNull(sbField))
					missingFields.add(sbFieldName);
				else
				{
					Field field = ControlRequest.class.getField(sbFieldName);
					field.set(ret, tuple.getField(sbFieldName));
				}
			}

			if (missingFields.size() > 0)
				throw new Exception("Control request action '" + action + "' requires non-null values for the following fields: '" + Util.join(", ", missingFields) + "'");			
			
			return ret;
		}

		/**
		 * Most actions need no extra fields. The trade queries need trade ids, the BBO and min-MD
		 * setters need their values, subscribe and unsubscribe need currpair, and order history
		 * needs orderId.
		 */
		private static Map<ControlActions, Schema.Field[]> getRequiredFields(Fields f) throws Exception
		{
			Map<ControlActions, Schema.Field[]> requiredFields = new HashMap<ControlActions, Schema.Field[]>();
			
			requiredFields.put(ControlActions.getConnectionStatus, new Schema.Field[]{});
			requiredFields.put(ControlActions.subscribeToHeartbeat, new Schema.Field[]{});
			requiredFields.put(ControlActions.unsubscribeFromHeartbeat, new Schema.Field[]{});
			requiredFields.put(ControlActions.getAllTrades, new Schema.Field[]{});
			requiredFields.put(ControlActions.getHeartbeatSubscriptionStatus, new Schema.Field[]{});
			requiredFields.put(ControlActions.getInitTrades, new Schema.Field[]{});
			requiredFields.put(ControlActions.getMinMDSize, new Schema.Field[]{});
			requiredFields.put(ControlActions.getTradesStartingAt, new Schema.Field[]{f.startTradeId});
			requiredFields.put(ControlActions.getTradesInRange, new Schema.Field[]{f.startTradeId, f.endTradeId});
			requiredFields.put(ControlActions.isReceivingBestBidAndOfferOnly, new Schema.Field[]{});
			requiredFields.put(ControlActions.setReceivingBestBidAndOfferOnly, new Schema.Field[]{f.isReceivingBboOnly});
			requiredFields.put(ControlActions.getOutboundQueueSize, new Schema.Field[]{});
			requiredFields.put(ControlActions.getQueueSize, new Schema.Field[]{});
			requiredFields.put(ControlActions.getVersion, new Schema.Field[]{});
			requiredFields.put(ControlActions.setMinMDSize, new Schema.Field[]{f.minMDSize});
			requiredFields.put(ControlActions.connect, new Schema.Field[]{});
			requiredFields.put(ControlActions.disconnect, new Schema.Field[]{});
			requiredFields.put(ControlActions.subscribeTo, new Schema.Field[]{f.currpair});
			requiredFields.put(ControlActions.subscribeToAll, new Schema.Field[]{});
			requiredFields.put(ControlActions.unsubscribeFrom, new Schema.Field[]{f.currpair});
			requiredFields.put(ControlActions.unsubscribeFromAll, new Schema.Field[]{});
			requiredFields.put(ControlActions.requestOrderHistory, new Schema.Field[]{f.orderId});

			// Ensures every ControlActions constant has an entry, so adding an action without
			// listing its required fields fails typecheck and not at request time.
			for (ControlActions action : ControlActions.values()) 
			{
				if (requiredFields.get(action) == null)
					throw new Exception("Required fields not set for control action '" + action + "'");
			}
			
			return requiredFields;
		}
	}
	
	/**
	 * Keys are the lower-cased action names, so "GETVERSION" and "getversion" both resolve to
	 * getVersion.
	 */
	private static final Map<String, ControlActions> controlActionLookup;
	static {
		controlActionLookup = new HashMap<String, ControlActions>();
		for (ControlActions controlAction : ControlActions.values()) 
			controlActionLookup.put(controlAction.toString().toLowerCase(), controlAction);
	}
	
	/**
	 * Each status schema is unnamed and holds the one or two fields that the matching case in
	 * processTuple() fills by index.
	 */
	private Schema createConnectionStatusOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.BOOL, "isConnected"));
		return new Schema(null, fields);
	}

	private Schema createHeartbeatSubscriptionStatusOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.BOOL, "isSubscribed"));
		return new Schema(null, fields);
	}

	/**
	 * Index 0 holds the size and index 1 the outbound flag; both queue-size actions share this
	 * port and tell themselves apart through the flag.
	 */
	private Schema createQueueSizeOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.LONG, "size"));
		fields.add(Schema.createField(DataType.BOOL, "outbound"));
		return new Schema(null, fields);
	}

	private Schema createVersionOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, "version"));
		return new Schema(null, fields);
	}

	private Schema createMinMDSizeOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.DOUBLE, "size"));
		return new Schema(null, fields);
	}

	private Schema createReceivingBboStatusOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.BOOL, "receivingBbo"));
		return new Schema(null, fields);
	}

	/**
	 * Every event row shares this layout, and inputTuple carries a full control request so a
	 * rejected request can be sent back as it arrived.
	 */
	private Schema createEventOutputSchema()
	{
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, "eventType"));
		fields.add(Schema.createField(DataType.STRING, "object"));
		fields.add(Schema.createField(DataType.STRING, "action"));
		fields.add(Schema.createField(DataType.STRING, "info"));
		fields.add(Schema.createTupleField("inputTuple", createControlRequestInputSchema("")));
		return new Schema(null, fields);
	}
	
	/**
	 * The logger is created before anything else because debug() and warn() read it. Any failure,
	 * including a missing schema when typecheck() has not run, is rethrown as a
	 * StreamBaseException with the adapter name.
	 */
	public void init() throws StreamBaseException
	{
		logger = AdapterUtil.getLogger(this, getLogLevel());
		try
		{
			debug(getAdapterPrefix() + "initializing");
			super.init();
			
			// Set up tuple reuse
			connectionStatusTuple = connectionStatusOutputSchema.createTuple();
			heartbeatSubscriptionStatusTuple = heartbeatSubscriptionStatusOutputSchema.createTuple();
			receivingBboStatusTuple = receivingBboStatusOutputSchema.createTuple();
			queueSizeTuple = queueSizeOutputSchema.createTuple();
			minMDSizeTuple = minMDSizeOutputSchema.createTuple();
			versionTuple = versionOutputSchema.createTuple();

			// Moves the trade listener's port to the trade info port fixed in typecheck().
			tradeInfoListener.setPort(getTradeInfoOutputPort());
			
			// The event tuple is shared by every event sender and guarded by a lock in
			// sendEventTuple(). The runnable is registered after all tuples exist, because run()
			// may start receiving callbacks as soon as the client is created.
			eventTuple = eventOutputSchema.createTuple();
			
			// Create the adapter thread
			registerRunnable(this, true);

			// Adapter is ready to go
			debug(getAdapterPrefix() + "initialized");
		}
		catch (Throwable t)
		{
			if (isDebugging()) t.printStackTrace();
			throw new StreamBaseException("Error initializing " + ADAPTER_NAME + ": " + t.getMessage());
		}
	}

	/**
	 * Loops until the framework says to stop. The client is created only while the field is null,
	 * so each later pass just sleeps.
	 */
	public void run() 
	{		
		while (shouldRun())
		{
			if (client == null) {
				try {
					// The client gets every connection parameter at once, including the booleans
					// parsed in typecheck(). This object is registered both for all server
					// messages and for connection events.
					client = HotspotClient.getInstance(this, server, port, username, password, reconnectInterval, connectOnStartup, receiveBBOOnly);
					client.registerListener(this, null);
					client.registerConnectionEventListener(this);	
				} catch (Throwable t) {
					if (isDebugging()) t.printStackTrace();
					logger.error(String.format("Error starting adapter %s: %s", this.getName(), t.getMessage()),
							logger.isDebugEnabled() ? t : null);
					// A failure to create the client ends this thread for good; client stays null,
					// and main() gives up after its 60-second wait.
					return;
				}
			}
			
			try {
				// One-second idle poll; an interrupt is swallowed and the loop simply checks
				// shouldRun() again.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
	
	}
	
	/**
	 * Any event other than Connected or Disconnected is reported as a failed connection. The
	 * server message, when present, is appended after a colon, and the event goes out on the event
	 * port before it is logged.
	 */
	public void onConnectionEvent (HotspotClient.ConnectionEvent event, String message, String version) {
		String info = event == HotspotClient.ConnectionEvent.Connected ? "Connected to Hotspot FX server" : (event == HotspotClient.ConnectionEvent.Disconnected ? "Disconnected from Hotspot FX server" : "Failed to connect to Hotspot FX server");
		if (message != null)
			info += ": " + message;
		sendConnectionEventTuple(event.toString(), info, version);
		if (event == HotspotClient.ConnectionEvent.Connected)
			notice(info);
		else
			warn(info);
		// Wakes any thread waiting on the client monitor, such as main() waiting for the first
		// connection, after each connection event.
		synchronized (client) {
			client.notifyAll();
		}
	}
	
	/**
	 * Only the control request port is handled; tuples on any other port are ignored. Every
	 * failure below, including an unknown action or missing fields, ends in the catch block and is
	 * reported as a Rejected UserInput event instead of being thrown.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		String action = null;
		try
		{
			// Process tuples
			if (inputPort == getControlRequestInputPort())
			{
				action = tuple.getString("action");
				// A null action throws inside the try, so it is rejected like any other bad
				// request.
				ControlActions actionEnum = controlActionLookup.get(action.toLowerCase());
				if (actionEnum == null)
					throw new Exception(String.format("Invalid control request action '%s'. Valid actions are: %s", action, Util.join(", ", ControlActions.values())));
				
				// Required fields are checked before the connection state. Then, while
				// disconnected, only connect, disconnect and getConnectionStatus get past the
				// check that follows.
				ControlRequest req = ControlRequest.retrieveFields(actionEnum, tuple, requiredControlRequestFields.get(actionEnum));
				
				// While disconnected, only connect, disconnect and getConnectionStatus are accepted.
				// Every other action is rejected.
				if (!client.isConnected() && (actionEnum != ControlActions.connect && actionEnum != ControlActions.disconnect && actionEnum != ControlActions.getConnectionStatus))
					throw new Exception("Hotspot FX client is not connected");
				
				switch (actionEnum) 
				{
					case getConnectionStatus:
						boolean isConnected = client.isConnected();
						// Reuses the per-port tuple; index 0 is the single isConnected field.
						connectionStatusTuple.setBoolean(0, isConnected);
						sendOutput(getConnectionStatusOutputPort(), connectionStatusTuple);
						break;
					case subscribeToHeartbeat:
						client.subscribeToHeartBeat(true);
						break;
					case unsubscribeFromHeartbeat:
						client.subscribeToHeartBeat(false);
						break;
					case getAllTrades:
						// Each returned trade is handed to the trade listener one at a time, the
						// same path used by the other trade queries.
						Trade[] trades = client.getAllTrades();
						for (Trade trade : trades)
							tradeInfoListener.onMessage(trade);
						break;
					case getHeartbeatSubscriptionStatus:
						boolean isSubscribed = client.getHeartBeatSubscriptionFlag();
						heartbeatSubscriptionStatusTuple.setBoolean(0, isSubscribed);
						sendOutput(getHeartbeatSubscriptionStatusOutputPort(), heartbeatSubscriptionStatusTuple);
						break;
					case getInitTrades:
						Trade[] initTrades = client.getInitTrades();
						for (Trade trade : initTrades)
							tradeInfoListener.onMessage(trade);
						break;
					case getMinMDSize:
						double minMDSize = client.getMinMDSize();
						minMDSizeTuple.setDouble(0, minMDSize);
						sendOutput(getMinMDSizeOutputPort(), minMDSizeTuple);
						break;
					case setMinMDSize:
						client.setMinMDSize(req.minMDSize);
						break;
					case getOutboundQueueSize:
						long outboundQueueSize = client.getOutboundQueueSize();
						queueSizeTuple.setLong(0, outboundQueueSize);
						// true marks the outbound queue; getQueueSize writes false on the same
						// shared tuple.
						queueSizeTuple.setBoolean(1, true);
						sendOutput(getQueueSizeOutputPort(), queueSizeTuple);
						break;
					case getQueueSize:
						long queueSize = client.getQueueSize();
						queueSizeTuple.setLong(0, queueSize);
						queueSizeTuple.setBoolean(1, false);
						sendOutput(getQueueSizeOutputPort(), queueSizeTuple);
						break;
					case getVersion:
						String version = client.getVersion();
						versionTuple.setString(0, version);
						sendOutput(getVersionOutputPort(), versionTuple);
						break;
					case getTradesStartingAt:
						Trade[] startingAt = client.getTrades(req.startTradeId);
						for (Trade trade : startingAt)
							tradeInfoListener.onMessage(trade);
						break;
					case getTradesInRange:
						Trade[] range = client.getTrades(req.startTradeId, req.endTradeId);
						for (Trade trade : range)
							tradeInfoListener.onMessage(trade);
						break;
					case isReceivingBestBidAndOfferOnly:
						boolean receivingBboOnly = client.getBestBidOfferOnlyFlag();
						receivingBboStatusTuple.setBoolean(0, receivingBboOnly);
						sendOutput(getReceivingBboStatusOutputPort(), receivingBboStatusTuple);
						break;
					case setReceivingBestBidAndOfferOnly:
						client.receiveBestBidOfferOnly(req.isReceivingBboOnly);
						break;
					case connect:
						client.connect();
						break;
					case disconnect:
						client.disconnect();
						break;
					case subscribeTo:
						client.subscribeTo(req.currpair);
						break;
					case subscribeToAll:
						client.subscribeToAll();
						break;
					case unsubscribeFrom:
						client.unsubscribeFrom(req.currpair);
						break;
					case unsubscribeFromAll:
						client.unsubscribeFromAll();
						break;
					case requestOrderHistory:
						client.requestOrderHistory(req.orderId);
						break;
					default:
						// Not reached with the current enum, because every constant has a case; it
						// keeps a new action without a case from being silently accepted.
						throw new Exception("Invalid control request action '" + action + "'");
				}
				
			}
		}
		catch (Exception e)
		{
			// The action string, possibly null, becomes the event's object field, and the
			// exception message becomes its info.
			if (debugging) e.printStackTrace();
	        String info = e.getMessage();
	        sendUserInputEventTuple(action, "Rejected", info, tuple);
			warn(info);
		}
	}

	/**
	 * Looks up the listener by the message's type code. Messages with no registered listener are
	 * dropped, and listener exceptions are printed rather than passed back to the client.
	 */
	public void onMessage(HsfxMessage msg) 
	{
		int msgType = msg.getMessageType();
		try {
			Listener listener = listeners.get(msgType);
			if (listener != null)
				listener.onMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * UserInput events echo the offending request in inputTuple.
	 */
	public void sendUserInputEventTuple(String object, String action, String info, Tuple inputTuple)
	{
		sendEventTuple("UserInput", object, action, info, inputTuple);
	}

	public void sendSuspendResumeEventTuple(String object, String action, String info)
	{
		sendEventTuple("Suspend/Resume", object, action, info, null);
	}

	/**
	 * The object field names the API version reported with the event.
	 */
	public void sendConnectionEventTuple(String action, String info, String version)
	{
		sendEventTuple("Connection", String.format("Hotspot FX, API version %s", version), action, info, null);
	}

	/**
	 * All event kinds funnel through here into the single shared event tuple.
	 */
	public void sendEventTuple(String eventType, String object, String action, String info, Tuple inputTuple)
	{
		Tuple tuple = eventTuple;

		// Locks the shared tuple so callers on different threads, such as processTuple() and
		// connection callbacks, cannot interleave their writes before the send.
		synchronized (tuple) {
		try
		{
			// Reuse tuple
			tuple.clear();
	        // After clear() resets the tuple, info and inputTuple are set only when supplied, so a
	        // null leaves those fields null instead of keeping the previous event's values. Send
	        // errors and build errors are caught separately, and both only log a warning.
	        tuple.setString("eventType", eventType);
	        tuple.setString("object", object);
	        tuple.setString("action", action);
	        if (info != null)
	        	tuple.setString("info", info);
	        if (inputTuple != null)
	        	tuple.setTuple("inputTuple", inputTuple);

	        try
	        {
	        	if (isDebugging()) notice("Sending event tuple downstream: " + tuple.toString(',', '"', true));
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
	}
	
	/**
	 * Every output of this adapter passes through here. While suspended, tuples are dropped rather
	 * than queued; otherwise they go out through the framework's asynchronous send.
	 */
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException
	{
		if (debugging) notice("Sending tuple on port " + port + ": " + tuple.toString(',', '"', true));

		// If not suspended, send the tuple
		if (!suspended)	super.sendOutputAsync(port, tuple);
	}
	
	public void cleanup()
	{
		debug("cleaning up");
	}

	// Messages
	public void warn(String message)
	{
		// Only warnings carry the adapter prefix.
		if (logger.isWarnEnabled()) logger.warn(getAdapterPrefix() + message);
	}

	/**
	 * Logs at debug level, without the prefix.
	 */
	public void notice(String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
	}
	
	public boolean info() {
		return logger.isInfoEnabled();
	}
	
	public boolean debug() {
		return logger.isDebugEnabled();
	}
	
	public void info(String message) {
		if (info()) {
			logger.info(message);
		}
	}
	
	public void debug(String message) {
		if (debug()) {
			logger.debug(message);
		}
	}
	
	/**
	 * The Suspending event is sent before the flag is set, because sendOutput() drops everything
	 * once suspended is true.
	 */
	public void suspend() 
	{ 
        String info = "Adapter is being suspended";
		debug(info);
		sendSuspendResumeEventTuple(getAdapterInstanceName(), "Suspending", info); 
		suspended = true; 
		suspendCount++; 
	}

	/**
	 * Clears the flag first so that the Resuming event sent from resumed() is not dropped.
	 */
	public void resume() 
	{ 
		debug("adapter is resuming");
		suspended = false; 
	}

	/**
	 * Skips the Resuming event when the adapter was never suspended.
	 */
	public void resumed() 
	{
		if (suspendCount > 0) {
	        String info = "Adapter has been resumed";
			debug(info);
			sendSuspendResumeEventTuple(getAdapterInstanceName(), "Resuming", info);
		}
	}
	
	/**
	 * Does nothing if run() never created a client.
	 */
	public void shutdown() 
	{
		if (client != null)
			client.shutdown();
	}

	// Getters and setters
	public String getServer() 
	{
		return server;
	}

	public void setServer(String server) 
	{
		this.server = server;
	}
	
	public int getPort() 
	{
		return port;
	}
	
	public void setPort(int port) 
	{
		this.port = port;
	}
	
	public String getUsername() 
	{
		return username;
	}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}
	
	public String getPassword() 
	{
		return password;
	}
	
	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public int getReconnectInterval() 
	{
		return reconnectInterval;
	}
	
	public void setReconnectInterval(int reconnectInterval) 
	{
		this.reconnectInterval = reconnectInterval;
	}
	
	public String getConnectOnStartup() 
	{
		return connectOnStartupString;
	}
	
	/**
	 * Stores the raw text only; typecheck() turns it into the boolean passed to the client.
	 */
	public void setConnectOnStartup(String connectOnStartup) 
	{
		this.connectOnStartupString = connectOnStartup;
	}
	
	/**
	 * Returns the unparsed string form, not the boolean that typecheck() derives from it.
	 */
	public String isReceiveBBOOnly() 
	{
		return receiveBBOOnlyString;
	}
	
	public void setReceiveBBOOnly(String receiveBBOOnly) 
	{
		this.receiveBBOOnlyString = receiveBBOOnly;
	}
	
	public LogLevel getLogLevel()
	{
		return logLevel;
	}
	
	public void setLogLevel(LogLevel level)
	{
		this.logLevel = level;
	}
	
	/**
	 * Runs the adapter standalone: typecheck and init, wait for the run thread to create the
	 * client and connect, send the test requests, keep running for a minute, then shut down.
	 */
	public static void main(String[] args) 
	{
		Thread adapterRunThread = null;
		HotspotFXControl adapter = new HotspotFXControl();
		try  
		{
			// Start debugging (has to be before typecheck() and init(), they check this property)
			adapter.setDebugging(true);
			
			// Adapter parameters
			adapter.setServer("203.0.113.10");
			adapter.setPort(10001);
			adapter.setUsername("example_user");
			adapter.setPassword("<password>");
			
			// Typecheck and initialize the adapter
			adapter.typecheck();
			adapter.init();

			// Wait for the run thread to create the client
			for (int i = 0; adapter.client == null && i < 60; i++)
				Thread.sleep(1000);
			// Set after up to 60 one-second polls; still null means client creation failed in
			// run().
			if (adapter.client == null)
				throw new Exception("Failed to connect to Hotspot FX server");

			// Wait for a connection
			synchronized (adapter.client) 
			{
				// The wait is taken on the same monitor that onConnectionEvent() notifies, and is
				// skipped when already connected; it gives up after 60000 ms.
				if (!adapter.client.getIsConnected())
					try { adapter.client.wait(60000); } catch (InterruptedException e) {}			
			}
			
			// Checked again because the wait may end by timeout, by interrupt, or on a
			// Disconnected or failed-connection event.
			if (!adapter.client.getIsConnected())
				throw new Exception("Failed to connect to Hotspot FX server"); 

			// Feed tuples to the adapter
			for (Tuple t : adapter.createTestTuples())
			{
				adapter.processTuple(adapter.getControlRequestInputPort(), t);
			}
				
			// Keep the adapter running for awhile
			Thread.sleep(60000);
		}
		catch (Throwable t) 
		{
			// Errors are only printed, so shutdown and the stop flag below still run after any
			// failure.
			t.printStackTrace();
		}
		
		// Shutdown the adapter to close open streams before stopping debugging
		adapter.shutdown();

		// Stop debugging to tell the adapter's main thread to exit
		adapter.setStopDebugging(true);
		
		// If running the adapter in a separate thread, wait for it to exit
		if (adapterRunThread != null) {
			try {
				adapterRunThread.join();
			} catch (InterruptedException e) {}
		}
        adapter.debug("Leaving main");
	}

	// Remote debugging
	private boolean debugging = false;
	private boolean stopDebugging = false;
	
	/**
	 * When true, typecheck() skips the license check and uses the generated input schema, and
	 * extra tuple and stack-trace output is enabled.
	 */
	public boolean isDebugging() {
		return debugging;
	}
	
	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}
	
	public boolean isStopDebugging() {
		return stopDebugging;
	}
	
	public void setStopDebugging(boolean stopDebugging) {
		this.stopDebugging = stopDebugging;
	}
	
	// Tuples fed to the adapter when it is run from main()
	private List<Tuple> createTestTuples() throws Exception
	{
		// Only the getVersion request is queued; each builder below returns a one-tuple list and
		// can be added here.
		List<Tuple> tuples = new ArrayList<Tuple>();
		tuples.addAll(createGetVersionTuples());
		return tuples;
	}
	
	/**
	 * Each builder sets the action plus the fields getRequiredFields() demands for it, so the
	 * request passes retrieveFields().
	 */
	private List<Tuple> createGetConnectionStatusTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.getConnectionStatus.toString());
		tuples.add(t);
		return tuples;
	}
	
	private List<Tuple> createSubscribeToHeartbeatTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.subscribeToHeartbeat.toString());
		tuples.add(t);
		return tuples;
	}
	
	private List<Tuple> createUnsubscribeFromHeartbeatTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.unsubscribeFromHeartbeat.toString());
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createGetHeartbeatSubscriptionStatusTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.getHeartbeatSubscriptionStatus.toString());
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createGetTradesStartingAtTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.getTradesStartingAt.toString());
		t.setString("startTradeId", "123");
		tuples.add(t);
		return tuples;
	}

	/**
	 * Sets both trade ids, since getTradesInRange rejects a request with either one null.
	 */
	private List<Tuple> createGetTradesInRangeTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.getTradesInRange.toString());
		t.setString("startTradeId", "123");
		t.setString("endTradeId", "456");
		tuples.add(t);
		return tuples;
	}
	
	private List<Tuple> createIsReceivingBestBidAndOfferOnlyTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.isReceivingBestBidAndOfferOnly.toString());
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createSetReceivingBestBidAndOfferOnlyTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.setReceivingBestBidAndOfferOnly.toString());
		// Fills the one field setReceivingBestBidAndOfferOnly requires; the value reaches the
		// client as req.isReceivingBboOnly.
		t.setBoolean("isReceivingBboOnly", true);
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createGetQueueSizeTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.getQueueSize.toString());
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createGetVersionTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.getVersion.toString());
		tuples.add(t);
		return tuples;
	}
	
	private List<Tuple> createSubscribeToTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.subscribeTo.toString());
		t.setString("currpair", "EUR/USD");
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createSubscribeToAllTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.subscribeToAll.toString());
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createUnsubscribeFromTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.unsubscribeFrom.toString());
		t.setString("currpair", "EUR/USD");
		tuples.add(t);
		return tuples;
	}

	private List<Tuple> createUnsubscribeFromAllTuples() throws TupleException
	{
		List<Tuple> tuples = new ArrayList<Tuple>();
		Tuple t = controlRequestInputSchema.createTuple();
		t.setString("action", ControlActions.unsubscribeFromAll.toString());
		tuples.add(t);
		return tuples;
	}
}
