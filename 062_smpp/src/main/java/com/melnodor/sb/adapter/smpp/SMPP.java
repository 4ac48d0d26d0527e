/*
 * Bridges the operator's two input ports to SMPP sessions built with jsmpp. Control tuples on port
 * 0 connect, disconnect or list named session instances, and data tuples on port 1 carry lists of
 * messages, each submitted as a short message to every listed destination. typecheck caches the
 * Field handles and init builds the scheduler, the maps and the logger, so both must run before
 * processTuple. Live sessions sit in instanceMap, their configurations in instanceConfigMap and
 * their ids in instanceQueue for round-robin use. A closed session or a failed bind schedules
 * another createInstanceAndConnect after the retry interval unless disconnectRequested is set, and
 * each outcome goes out as a status tuple on output port 0 or 1 and to the logger.
 */
package com.melnodor.sb.adapter.smpp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jsmpp.InvalidResponseException;
import org.jsmpp.PDUException;
import org.jsmpp.bean.AlertNotification;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliverSm;
import org.jsmpp.bean.DeliveryReceipt;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageClass;
import org.jsmpp.bean.MessageType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.SMSCDeliveryReceipt;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.extra.ResponseTimeoutException;
import org.jsmpp.extra.SessionState;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.MessageReceiverListener;
import org.jsmpp.session.SMPPSession;
import org.jsmpp.session.Session;
import org.jsmpp.session.SessionStateListener;
import org.jsmpp.util.AbsoluteTimeFormatter;
import org.jsmpp.util.InvalidDeliveryReceiptException;
import org.jsmpp.util.TimeFormatter;
import org.slf4j.Logger;

/**
 * This operator adapts the SMPP protocol to StreamBase.
 * 
 */
public class SMPP extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1578075864833L;

	/**
	 * Default server host. It is used by the connect-on-startup path in resumed and as the
	 * fallback when a connect tuple's param.host is null or empty.
	 */
	private String host;

	private int port;

	/**
	 * Read only in resumed. Together with connectOnStartupOnce it makes the first resume bind one
	 * session from these operator properties.
	 */
	private boolean connectOnStartup = false;

	private String systemId;

	private String password;

	private String systemType;

	/**
	 * Key for the startup session. If it is empty at the first qualifying resume, a random UUID is
	 * written into this field before the bind.
	 */
	private String instanceId;

	/**
	 * Fallback connection timeout. It is handed to SMPPConfiguration when the startup path or a
	 * connect tuple leaves it unset.
	 */
	private int connectionTimeoutMS;

	private int keepAliveIntervalMS;

	/**
	 * Delay in milliseconds before a rescheduled reconnect. It is also the fallback when
	 * param.retryIntervalMS is null.
	 */
	private int retryIntervalMS;

	/**
	 * Cap on reconnect attempts. createInstanceAndConnect applies it only when the value is above
	 * zero, so 0 leaves reconnects uncapped.
	 */
	private int maxNumberOfRetries;

	/**
	 * Read through getBindType on every bind, so it applies to every instance rather than to one
	 * configuration.
	 */
	private String bindType;

	/**
	 * Operator-wide type of number for the bind. getAddrTon turns an empty value into null, which
	 * mapTon maps to UNKNOWN.
	 */
	private String addrTon;

	private String addrNpi;

	/**
	 * Core size of the scheduled executor that init creates. Changing it after init has no effect.
	 */
	private int threadPoolSize;
	
	/**
	 * Passed to setDisplayName in the constructor.
	 */
	private  String displayName = "TIBCO StreamBase Adapter for SMPP";
	
	private  String shortDisplayName = "SMPP Adapter";
	
	/**
	 * Taken from the runtime output schema in init. sendControlStatus creates every control status
	 * tuple from it, so that method needs init to have run.
	 */
	private Schema controlStatusSchema;
	
	/**
	 * Runtime schema for data status tuples, captured in init and used by sendDataStatus.
	 */
	private Schema dataStatusSchema;

	/**
	 * Level handed to AdapterUtil.getLogger in init. The constructor sets it to INFO.
	 */
	protected LogLevel logLevel;

	/**
	 * Created in init. sendLogMessage dereferences it, so status reporting before init has no
	 * logger to write to.
	 */
	public Logger logger;

	/**
	 * Alphabet for the data coding of submitted messages. When it is null, sendMessage uses
	 * Alphabet.ALPHA_DEFAULT.
	 */
	private Alphabet codingSchema;

	/**************** ControlInput/Output Name and Type and Log Msg Defined *************/
	// inputSchema1
	/** Instance id field name, type : string. */
	public static final String FIELD_INSTANCE_ID = "instanceId";

	/** Host field name, type : string. */
	public static final String FIELD_HOST = "host";

	/** Port field name, type : int. */
	public static final String FIELD_PORT = "port";

	/** System Id field name, type : string. */
	public static final String FIELD_USER = "systemId";

	/** Password field name, type : string. */
	public static final String FIELD_PASS = "password";

	/** System Type field name, type : string. */
	public static final String FIELD_SYSTEM_TYPE = "systemType";

	/** Connection timeout field name, type : int. */
	public static final String FIELD_CONNECTION_TIMEOUT_MS = "connectionTimeoutMS";

	/** Keep alive interval field name, type : int. */
	public static final String FIELD_KEEP_ALIVE_INTERVAL_MS = "keepAliveIntervalMS";

	/** Retry interval field name, type : int. */
	public static final String FIELD_RETRY_INTERVAL_MS = "retryIntervalMS";

	/** Max number of retries field name, type : int. */
	public static final String FIELD_MAX_NUM_OF_RETRIES = "maxNumberOfRetries";

	// inputSchema2
	/** Message field name, field description : a required field. type : string. */
	public static final String FIELD_MSG = "shortMessage";

	/**
	 * Source address field name, field description : a required field. type :
	 * string.
	 */
	public static final String FIELD_SOURCE_ADDR = "sourceAddress";

	/**
	 * Destination address field name, field description : a required field.
	 * type : list&lt;string&gt;.
	 */
	public static final String FIELD_DEST_ADDR = "destinationAddress";

	/**
	 * Scheduled delivery time field name, when the message should be delivered.
	 * type : timestamp.
	 */
	public static final String FIELD_SCHEDULED_DELIVERY_TIME = "scheduledDeliveryTime";

	/**
	 * Data list name. type : list<Data>.
	 */
	public static final String FIELD_DATA = "data";

	/** Param field name, field description : an optional field. type : Param. */
	public static final String FIELD_PARAM = "param";

	/**
	 * Command field name, field description : a required field. type : string.
	 */
	public static final String FIELD_CMD = "command";

	/**
	 * Service Type field name, field description : an optional field. type :
	 * string.
	 */
	public static final String FIELD_SERVICE_TYPE = "serviceType";

	/**
	 * sourceAddrTon field name, field description : an optional field. type :
	 * string.
	 */
	public static final String FIELD_SOURCE_ADDR_TON = "sourceAddrTon";

	/**
	 * sourceAddrNpi field name, field description : an optional field. type :
	 * string.
	 */
	public static final String FIELD_SOURCE_ADDR_NPI = "sourceAddrNpi";

	/**
	 * destAddrTon field name, field description : an optional field. type :
	 * string.
	 */
	public static final String FIELD_DEST_ADDR_TON = "destAddrTon";

	/**
	 * destAddrNpi field name, field description : an optional field. type :
	 * string.
	 */
	public static final String FIELD_DEST_ADDR_NPI = "destAddrNpi";

	/**
	 * Used by getDataServiceTypeFromTuple when a message's serviceType is absent, null or empty.
	 */
	public static final String DEFAULT_SERVICE_TYPE = "CMT";

	/**
	 * Initial bind type set in the constructor. mapBindType accepts it with or without the BIND_
	 * prefix.
	 */
	public static final String DEFAULT_BIND_TYPE = "BIND_TRX";

	/**
	 * Number of executor threads set in the constructor. It bounds how many delayed reconnects can
	 * run at the same moment.
	 */
	public static final int DEFAULT_THREAD_POOL_SIZE = 5;

	// statusInfo
	public static final String STATUS_INPUT_ERROR = "Input Error";

	/**
	 * These strings fill the Status field. Both status senders pick the log level by whether the
	 * lowercased status contains "error" or "warn", so Input Error, Error and Delivery Error log
	 * at ERROR, Warn logs at WARN, and all others, Connect Failed and Message Not Sent included,
	 * log at INFO.
	 */
	public static final String STATUS_ERROR = "Error";

	public static final String STATUS_WARN = "Warn";

	public static final String STATUS_MSG_NOT_SENT = "Message Not Sent";

	public static final String STATUS_SUCCESS = "Success";

	public static final String STATUS_SUBMITTED = "Message Submitted";

	public static final String STATUS_CONNECT_FAILED = "Connect Failed";

	public static final String STATUS_CONNECTED = "Connected";

	public static final String STATUS_ALREADY_CONNECTED = "Already Connected";

	public static final String STATUS_DISCONNECTED = "Disconnected";

	public static final String STATUS_INSTANCE_INFO = "Instance Info";

	public static final String STATUS_CONNECTING = "Connecting";

	public static final String STATUS_DELIVERY = "Delivery";

	public static final String STATUS_DELIVERY_ERROR = "Delivery Error";

	// command
	public static final String COMMAND_CONNECT = "connect";

	/**
	 * processCmd compares commands case-insensitively, and getCommandFromTuple turns a missing or
	 * null command into connect.
	 */
	public static final String COMMAND_DISCONNECT = "disconnect";

	public static final String COMMAND_LIST = "list";

	// InputOutputPort
	public static final int CONTROL_INPUT_PORT = 0;

	/**
	 * Data tuples arrive here. Each carries a list of message tuples rather than a single message.
	 */
	public static final int DATA_INPUT_PORT = 1;

	/**
	 * Output port indexes line up with the input ports: control results go to 0, message and
	 * delivery results go to 1.
	 */
	public static final int CONTROL_STATUS_OUTPUT_PORT = 0;

	public static final int DATA_STATUS_OUTPUT_PORT = 1;

	/**
	 * The list-of-tuples field on the data port. typecheck leaves it null when the schema lacks
	 * it, and then getDataList returns null and processTuple sends nothing.
	 */
	private Field dataField;

	/**
	 * Read without a null check in getDataInstanceIdFromTuple. typecheck fills it from the element
	 * schema of the data list.
	 */
	private Field dataInstanceIdField;

	private Field dataMsgField;

	private Field dataSourceAddrField;

	private Field dataDestAddrField;

	private Field dataScheduledDeliveryTimeField;

	private Field dataServiceTypeField;

	private Field dataSourceAddrTonField;

	private Field dataSourceAddrNpiField;

	private Field dataDestAddrTonField;

	private Field dataDestAddrNpiField;

	/**
	 * The Field handles below are resolved once in typecheck. Each is null when the input schema
	 * lacks that field, which the getters treat as "use the default or the operator property".
	 */
	private Field commandField;

	private Field instanceIdField;

	/**
	 * When null, every connect command is answered with an input error, because processCmd needs
	 * the param subtuple to build a configuration.
	 */
	private Field paramField;

	private Field paramHostField;

	private Field paramPortField;

	private Field paramSystemTypeField;

	private Field paramSystemIdField;

	private Field paramPassField;

	private Field paramConnectionTimeoutMSField;

	private Field paramKeepAliveIntervalMSField;

	private Field paramRetryIntervalMSField;

	private Field paramMaxNumberOfRetriesField;

	/**
	 * Sessions keyed by instance id. An entry is added before each bind attempt and removed by
	 * closeInstance after a successful unbind.
	 */
	private Map<String, SMPPSession> instanceMap;

	/**
	 * Configurations keyed by instance id. closeInstance leaves them in place, so resumed and a
	 * connect without full params can rebind a closed instance with its old settings.
	 */
	private Map<String, SMPPConfiguration> instanceConfigMap;

	/**
	 * Instance ids in the order they were added. sendMessage rotates through them when a message
	 * names no instance, and closeInstance removes an id when its session closes.
	 */
	private Queue<String> instanceQueue;

	/**
	 * Formats java.util.Date values as SMPP absolute time strings for the schedule_delivery_time
	 * argument of submitShortMessage.
	 */
	private static TimeFormatter timeFormatter = new AbsoluteTimeFormatter();

	/**
	 * This one flag covers all sessions. It is set by any disconnect command or suspend, and cleared
	 * on resume and after any successful bind.
	 */
	private final AtomicBoolean disconnectRequested = new AtomicBoolean(false);

	/**
	 * Cleared after the first startup connect, so later resumes take the path that rebinds every
	 * saved configuration.
	 */
	private boolean connectOnStartupOnce = true;

	/**
	 * Runs delayed reconnects. init builds it with daemon threads, and shutdown stops it.
	 */
	private ScheduledExecutorService executorService;

	/**
	 * Declares two input ports and two output ports. The string properties start as empty strings
	 * rather than null, so the Util.isEmpty checks and the param fallbacks see empty values.
	 */
	public SMPP() {
		// Set the default values
		setPortHints(2, 2);
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setHost("");
		setSystemId("");
		setPassword("");
		setSystemType("");
		setBindType(DEFAULT_BIND_TYPE);
		setLogLevel(LogLevel.INFO);
		setThreadPoolSize(DEFAULT_THREAD_POOL_SIZE);
	}

	/**
	 * Checks both input schemas against the templates from createControlSchema and
	 * createDataListSchema, letting the listed fields be absent. It then caches a Field handle for
	 * each field that exists and derives both output schemas from the input schemas.
	 */
	@Override
	public void typecheck() throws TypecheckException {

		// port0 Input
		Set<String> controlOptionalFields = new HashSet<String>();
		// Nested fields are named by dotted path, so param.host means the host field inside the
		// param subtuple.
		controlOptionalFields.add(FIELD_INSTANCE_ID);
		controlOptionalFields.add(FIELD_PARAM);
		controlOptionalFields.add(FIELD_PARAM + "." + FIELD_HOST);
		controlOptionalFields.add(FIELD_PARAM + "." + FIELD_PORT);
		controlOptionalFields.add(FIELD_PARAM + "." + FIELD_USER);
		controlOptionalFields.add(FIELD_PARAM + "." + FIELD_PASS);
		controlOptionalFields.add(FIELD_PARAM + "."
				+ FIELD_SYSTEM_TYPE);
		controlOptionalFields.add(FIELD_PARAM + "."
				+ FIELD_CONNECTION_TIMEOUT_MS);
		controlOptionalFields.add(FIELD_PARAM + "."
				+ FIELD_KEEP_ALIVE_INTERVAL_MS);
		controlOptionalFields.add(FIELD_PARAM + "."
				+ FIELD_RETRY_INTERVAL_MS);
		controlOptionalFields.add(FIELD_PARAM + "."
				+ FIELD_MAX_NUM_OF_RETRIES);

		// port1 Input
		Set<String> dataOptionalFields = new HashSet<String>();
		// data.instanceId, data.shortMessage and data.destinationAddress are not in this set, so
		// validateSchema sees them as not optional.
		dataOptionalFields.add(FIELD_DATA + "."
				+ FIELD_SERVICE_TYPE);
		dataOptionalFields
				.add(FIELD_DATA + "." + FIELD_SOURCE_ADDR);
		dataOptionalFields.add(FIELD_DATA + "."
				+ FIELD_SOURCE_ADDR_TON);
		dataOptionalFields.add(FIELD_DATA + "."
				+ FIELD_SOURCE_ADDR_NPI);
		dataOptionalFields.add(FIELD_DATA + "."
				+ FIELD_DEST_ADDR_TON);
		dataOptionalFields.add(FIELD_DATA + "."
				+ FIELD_DEST_ADDR_NPI);
		dataOptionalFields.add(FIELD_DATA + "."
				+ FIELD_SCHEDULED_DELIVERY_TIME);

		// Validate Schemas
		AdapterUtil.validateSchema(this,
				createControlSchema(""), getInputSchema(CONTROL_INPUT_PORT),
				true, CONTROL_INPUT_PORT, "control", controlOptionalFields,
				false, null);

		AdapterUtil.validateSchema(this,
				createDataListSchema(""), getInputSchema(DATA_INPUT_PORT),
				true, DATA_INPUT_PORT, "data", dataOptionalFields, false, null);

		// get schema
		Schema controlSchema = getInputSchema(CONTROL_INPUT_PORT);
		Schema dataListSchema = getInputSchema(DATA_INPUT_PORT);

		try {
			// Every data sub-field handle depends on this one. If data is absent, all of them stay
			// null.
			dataField = dataListSchema.hasField(FIELD_DATA) ? dataListSchema
					.getField(FIELD_DATA) : null;
			if (dataField != null) {

				// The data field is a list of tuples, so the message fields come from the schema
				// of the list's element type.
				Schema dataSchema = dataField.getElementType().getSchema();
				dataInstanceIdField = dataSchema
						.hasField(FIELD_INSTANCE_ID) ? dataSchema
						.getField(FIELD_INSTANCE_ID) : null;
				dataMsgField = dataSchema.hasField(FIELD_MSG) ? dataSchema
						.getField(FIELD_MSG) : null;
				dataSourceAddrField = dataSchema
						.hasField(FIELD_SOURCE_ADDR) ? dataSchema
						.getField(FIELD_SOURCE_ADDR) : null;
				dataDestAddrField = dataSchema.hasField(FIELD_DEST_ADDR) ? dataSchema
						.getField(FIELD_DEST_ADDR) : null;
				dataScheduledDeliveryTimeField = dataSchema.hasField(
						FIELD_SCHEDULED_DELIVERY_TIME) ? dataSchema
						.getField(FIELD_SCHEDULED_DELIVERY_TIME) : null;
				dataServiceTypeField = dataSchema.hasField(
						FIELD_SERVICE_TYPE) ? dataSchema
						.getField(FIELD_SERVICE_TYPE) : null;
				dataSourceAddrTonField = dataSchema.hasField(
						FIELD_SOURCE_ADDR_TON) ? dataSchema
						.getField(FIELD_SOURCE_ADDR_TON) : null;
				dataSourceAddrNpiField = dataSchema.hasField(
						FIELD_SOURCE_ADDR_NPI) ? dataSchema
						.getField(FIELD_SOURCE_ADDR_NPI) : null;
				dataDestAddrTonField = dataSchema
						.hasField(FIELD_DEST_ADDR_TON) ? dataSchema
						.getField(FIELD_DEST_ADDR_TON) : null;
				dataDestAddrNpiField = dataSchema
						.hasField(FIELD_DEST_ADDR_NPI) ? dataSchema
						.getField(FIELD_DEST_ADDR_NPI) : null;
			}
			commandField = controlSchema.hasField(FIELD_CMD) ? controlSchema
					.getField(FIELD_CMD) : null;
			instanceIdField = controlSchema.hasField(FIELD_INSTANCE_ID) ? controlSchema
					.getField(FIELD_INSTANCE_ID) : null;
			paramField = controlSchema.hasField(FIELD_PARAM) ? controlSchema
					.getField(FIELD_PARAM) : null;
			if (paramField != null) {
				// param is a tuple field, so its own schema holds the connection fields.
				Schema paramSchema = paramField.getSchema();
				paramHostField = paramSchema.hasField(
						FIELD_HOST) ? paramSchema.getField(FIELD_HOST) : null;
				paramPortField = paramSchema.hasField(
						FIELD_PORT) ? paramSchema.getField(FIELD_PORT) : null;
				paramSystemTypeField = paramSchema.hasField(
						FIELD_SYSTEM_TYPE) ? paramSchema
						.getField(FIELD_SYSTEM_TYPE) : null;
				paramSystemIdField = paramSchema.hasField(
						FIELD_USER) ? paramSchema.getField(FIELD_USER) : null;
				paramPassField = paramSchema.hasField(
						FIELD_PASS) ? paramSchema.getField(FIELD_PASS) : null;
				paramConnectionTimeoutMSField = paramSchema.hasField(
						FIELD_CONNECTION_TIMEOUT_MS) ? paramSchema
						.getField(FIELD_CONNECTION_TIMEOUT_MS) : null;
				paramKeepAliveIntervalMSField = paramSchema.hasField(
						FIELD_KEEP_ALIVE_INTERVAL_MS) ? paramSchema
						.getField(FIELD_KEEP_ALIVE_INTERVAL_MS) : null;
				paramRetryIntervalMSField = paramSchema.hasField(
						FIELD_RETRY_INTERVAL_MS) ? paramSchema
						.getField(FIELD_RETRY_INTERVAL_MS) : null;
				paramMaxNumberOfRetriesField = paramSchema.hasField(
						FIELD_MAX_NUM_OF_RETRIES) ? paramSchema
						.getField(FIELD_MAX_NUM_OF_RETRIES) : null;
			}

		} catch (TupleException e) {
			throw new TypecheckException("Failed checking input fields: "
					+ e.getMessage(), e);
		}

		// output schema
		setOutputSchema(CONTROL_STATUS_OUTPUT_PORT,StatusSchema.createControlStatusSchema(controlSchema));
		// The data status schema is built from one message's schema, so a data status carries a
		// single message as InputTuple rather than the whole list. getField throws here when data
		// is absent, and that failure is rethrown as a TypecheckException.
		try {
			setOutputSchema(DATA_STATUS_OUTPUT_PORT,StatusSchema.createDataStatusSchema(dataListSchema
					.getField(FIELD_DATA).getElementType().getSchema()));
		} catch (TypecheckException | TupleException e) {
			throw new TypecheckException("Failed setting output schemas: "
					+ e.getMessage(), e);
		}
	}

	// when typecheck done it will execute the init method
	@Override
	public void init() throws StreamBaseException {
		super.init();

		// Daemon threads keep pending reconnect tasks from holding the JVM open after the operator
		// stops.
		executorService = Executors.newScheduledThreadPool(getThreadPoolSize(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = Executors.defaultThreadFactory()
								.newThread(r);
						t.setDaemon(true);
						return t;
					}
				});
		// Concurrent collections are used because jsmpp listener callbacks and scheduled
		// reconnects touch them from other threads while processTuple runs on the operator thread.
		instanceQueue = new ConcurrentLinkedQueue<>();
		instanceMap = new ConcurrentHashMap<String, SMPPSession>();
		instanceConfigMap = new ConcurrentHashMap<String, SMPPConfiguration>();
		// The runtime output schemas are fetched once here and reused by every status tuple.
		controlStatusSchema =getRuntimeOutputSchema(CONTROL_STATUS_OUTPUT_PORT);
		dataStatusSchema = getRuntimeOutputSchema(DATA_STATUS_OUTPUT_PORT);
		logger = AdapterUtil
				.getLogger(this, getLogLevel());

	}

	// this is used for operator implementations to be notified when thread are
	// going to resume execution from a paused state.
	public void resumed() throws Exception {
		// Clears the shared stop flag so that sessions closing after this resume trigger
		// reconnects again.
		disconnectRequested.set(false);
		// Only the first resume with connectOnStartup set binds from the operator properties.
		// Every later resume, and every resume when the flag is off, rebinds the saved
		// configurations instead.
		if (connectOnStartup && connectOnStartupOnce) {
			// Returns without any status. connectOnStartupOnce stays true, so the next resume
			// tries the startup connect again.
			if ((Util.isEmpty(host)) || (Util.isEmpty(password))
					|| (Util.isEmpty(systemId))) {
				return;
			}
			if (Util.isEmpty(instanceId)) {
				instanceId = UUID.randomUUID().toString();
			}
			SMPPConfiguration configuration = new SMPPConfiguration(host, port,
					systemId, password, systemType, keepAliveIntervalMS,
					connectionTimeoutMS, retryIntervalMS, maxNumberOfRetries);
			createInstanceAndConnect(instanceId, configuration);
			// Reached only after createInstanceAndConnect returns, whether the bind succeeded or a
			// retry was scheduled.
			connectOnStartupOnce = false;
		} else {
			// createInstanceAndConnect skips ids whose session is open, so only closed or missing
			// sessions are rebound. On a first resume with no connects yet, the map is empty and
			// nothing happens.
			for (Map.Entry<String, SMPPConfiguration> entry : instanceConfigMap
					.entrySet()) {
				createInstanceAndConnect(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Runs one bind attempt for an instance id and is the target of every scheduled retry. The
	 * attempt counter lives on the shared configuration, so it carries across retries. For
	 * example, with maxNumberOfRetries 3 and the counter at 3, the call reports Connecting with
	 * attempt 3, stores 4 and tries to bind. If that fails, the next scheduled call sees 4 > 3,
	 * resets the counter to 1, sends a Warn and schedules nothing more.
	 */
	public void createInstanceAndConnect(final String instanceId,
			final SMPPConfiguration configuration) {
		SMPPSession instance = instanceMap.get(instanceId);
		int attempt = configuration.getAttempt();

		// already try max retries
		if (((attempt > configuration.getMaxNumberOfRetries()) && (configuration
				.getMaxNumberOfRetries() > 0))
				|| ((instance != null) && (!instance.getSessionState().equals(
						SessionState.CLOSED)))) {
			// Only the retry-cap case reports anything. A call for an already open session returns
			// without a status.
			if ((configuration.getAttempt() > configuration
					.getMaxNumberOfRetries())
					&& (configuration.getMaxNumberOfRetries() > 0)) {
				// Resetting to 1 lets a later connect command or resume begin a fresh series of
				// attempts with the same configuration.
				configuration.setAttempt(1);
				sendControlStatus(STATUS_WARN,
						"Reconnection times reached maximum retry times",
						instanceId, configuration.getHost(),
						configuration.getPort(), 0, null, attempt,
						configuration.getMaxNumberOfRetries(), null);
			}
		} else {
			sendControlStatus(STATUS_CONNECTING, "Connecting", instanceId,
					configuration.getHost(), configuration.getPort(), 0, null,
					attempt, configuration.getMaxNumberOfRetries(), null);
			// The attempt number is stored before binding. The error status below reports attempt
			// - 1, which is the same number shown in the Connecting status.
			attempt++;
			configuration.setAttempt(attempt);
			// Each attempt builds a new SMPPSession. A closed session is not reused.
			instance = new SMPPSession();
			// The id enters the rotation before the bind completes. A failed bind removes it again
			// through closeInstance.
			instanceQueue.add(instanceId);
			instanceConfigMap.put(instanceId, configuration);
			instance.setEnquireLinkTimer(configuration.getEnquireLinkTimer());
			instance.setTransactionTimer(configuration.getTransactionTimer()
					.intValue());
			// Of the server-initiated requests, only deliver_sm carrying an SMSC delivery receipt
			// is reported. Other deliver_sm requests and alert notifications are ignored, and
			// data_sm gets a null result.
			instance.setMessageReceiverListener(new MessageReceiverListener() {
				public void onAcceptDeliverSm(DeliverSm deliverSm)
						throws ProcessRequestException {
					if (MessageType.SMSC_DEL_RECEIPT.containedIn(deliverSm
							.getEsmClass())) {
						// delivery receipt
						try {
							// Parses the short message text as a delivery receipt. A parse failure
							// becomes an Error status on the data port.
							DeliveryReceipt delReceipt = deliverSm
									.getShortMessageAsDeliveryReceipt();
							// The receipt's final status name fills DeliveryStatus and its id
							// fills MessageId. The receipt's source address, which is the original
							// recipient, goes into DestinationAddress.
							sendDataStatus(STATUS_DELIVERY,
									"Got delivery report", instanceId,
									delReceipt.getFinalStatus().name(),
									delReceipt.getError(),
									delReceipt.getText(), null,
									delReceipt.getId(), deliverSm.getSourceAddr());

						} catch (InvalidDeliveryReceiptException e) {
							sendDataStatus(STATUS_ERROR, e.getMessage(),
									instanceId, null, null, null, null, null, deliverSm.getSourceAddr());
						}
					}
				}

				public void onAcceptAlertNotification(
						AlertNotification alertNotification) {
				}

				public DataSmResult onAcceptDataSm(DataSm dataSm,
						Session source) throws ProcessRequestException {
					return null;
				}
			});
			// Copied into a final local so the state listener and the retry lambdas can capture
			// it.
			final int retryIntervalMS = configuration.getRetryIntervalMS();
			// Fires for every state change, but acts only on CLOSED while no disconnect or suspend
			// has set the shared flag. In that case it drops the session and schedules another
			// bind of the same id and configuration.
			instance.addSessionStateListener(new SessionStateListener() {
				public void onStateChange(SessionState newState,
						SessionState oldState, Session source) {
					if ((newState == SessionState.CLOSED)
							&& (!disconnectRequested.get())) {
						closeInstance(instanceId);
						executorService.schedule(() ->
								createInstanceAndConnect(instanceId,
										configuration), retryIntervalMS,  TimeUnit.MILLISECONDS);
					}

				}
			});
			// The session is registered before connectAndBind so that closeInstance, called on
			// failure or by the state listener, can find it and unbind it.
			instanceMap.put(instanceId, instance);
			try {
				// Bind type, type of number and numbering plan come from operator properties, not
				// the per-instance configuration, and the address range is null.
				instance.connectAndBind(configuration.getHost(), configuration
						.getPort(), new BindParameter(mapBindType(getBindType()),
						configuration.getSystemId(), configuration
								.getPassword(), configuration.getSystemType(),
						mapTon(getAddrTon()), mapNpi(getAddrNpi()), null));
				sendControlStatus(STATUS_CONNECTED, "Instance connected",
						instanceId, null, 0, 0, null, 0, 0, null);
				disconnectRequested.set(false);
			} catch (IOException e) {
				sendControlStatus(STATUS_ERROR, "Connection failed exception : "
						+ e.getMessage(), instanceId, configuration.getHost(),
						configuration.getPort(), 0, null, (attempt - 1),
						configuration.getMaxNumberOfRetries(), null);
				closeInstance(instanceId);
				executorService.schedule(() ->
				createInstanceAndConnect(instanceId,
						configuration), retryIntervalMS,  TimeUnit.MILLISECONDS);
			}
		}
	}

	// this is used for operator implementations to be notified when thread are
	// going to pause execution.
	public void suspend() {
		// The flag is set before closing, so the CLOSED transitions caused here do not schedule
		// reconnects. ConcurrentHashMap iterators tolerate the removals closeInstance makes during
		// the loop.
		disconnectRequested.set(true);
		for (Map.Entry<String, SMPPSession> entry : instanceMap.entrySet()) {
			closeInstance(entry.getKey());
		}
	}

	// this is used to shutdown current operator thread
	public void shutdown() {
		// instanceMap and executorService stay null until init runs, hence these checks.
		if (instanceMap != null) {
			for (Map.Entry<String, SMPPSession> entry : instanceMap.entrySet()) {
				closeInstance(entry.getKey());
			}
		}
		if (executorService != null) {
			// shutdownNow also drops reconnect tasks that are scheduled but not yet run.
			executorService.shutdownNow();
		}
	}

	private void closeInstance(String instanceId) {
		// the concurrent map takes no null key
		SMPPSession instance = instanceId == null ? null : instanceMap.get(instanceId);
		if (instance != null) {
			try {
				// If unbindAndClose throws, the id stays in the map and the queue and only an
				// Error status is sent.
				instance.unbindAndClose();
				instanceMap.remove(instanceId);
				instanceQueue.remove(instanceId);
				sendControlStatus(STATUS_DISCONNECTED, "Instance closed",
						instanceId, null, 0, 0, null, 0, 0, null);
			} catch (Exception e) {
				sendControlStatus(STATUS_ERROR,
						"Cannot close instance : " + e.getMessage(), instanceId,
						null, 0, 0, null, 0, 0, null);
			}
		} else {
			// Reached both for a null id and for an id with no session in the map, and both get
			// the same message.
			sendControlStatus(STATUS_ERROR, "Instance ID needed", null, null, 0,
					0, null, 0, 0, null);
		}
	}

	// when there are tuples put in, this will work
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		if (this.getLogger().isDebugEnabled()) {
			this.getLogger().info("processing tuple " + tuple);
		}
		// Control and data ports are checked separately. A tuple on any other port is ignored.
		if (inputPort == CONTROL_INPUT_PORT) {// port0
			processCmd(tuple);
		}
		if (inputPort == DATA_INPUT_PORT) {// port1
			// Null when the data field is missing or null. Null list elements are skipped, and
			// each remaining element is sent as its own message.
			List<?> datas = getDataList(tuple);
			if ((datas != null) && (datas.size() > 0)) {
				for (Object data : datas) {
					if (data == null) {
						continue;
					}
					sendMessage((Tuple) data);
				}
			}
		}
	}

	protected void processCmd(Tuple tuple) {
		try {
			// A missing or null command counts as connect, so a tuple with only param set opens a
			// session.
			String command = getCommandFromTuple(tuple);
			String instanceId = getInstanceIdFromTuple(tuple);
			// Setting the shared flag stops automatic reconnects for every session, not just the
			// one closed here. A disconnect without an instanceId closes nothing and reports
			// "Instance ID needed".
			if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
				disconnectRequested.set(true);
				closeInstance(instanceId);
			} else if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
				if (paramField != null) {
					// The int getters fall back to the operator properties when this subtuple is
					// null.
					Tuple paramTuple = tuple.getTuple(FIELD_PARAM);
					String paramHost = getParamHostFromTuple(paramTuple);
					int paramPort = getParamPortFromTuple(paramTuple);
					String paramSystemType = getParamSystemTypeFromTuple(paramTuple);
					String paramUser = getParamSystemIdFromTuple(paramTuple);
					String paramPass = getParamPassFromTuple(paramTuple);
					int paramConnectionTimeoutMS = getParamConnectionTimeoutMSFromTuple(paramTuple);
					int paramKeepAliveIntervalMS = getParamKeepAliveIntervalMSFromTuple(paramTuple);
					int paramRetryIntervalMS = getParamRetryIntervalMSFromTuple(paramTuple);
					int paramMaxNumberOfRetries = getParamMaxNumberOfRetriesFromTuple(paramTuple);
					// if didn't set instanceId, a random one will be generated
					// each time connect to
					if (Util.isEmpty(instanceId)) {
						instanceId = UUID.randomUUID().toString();
					}

					// Host, system id and password fall back to the operator properties, so this
					// branch runs only when they are still empty or a numeric value is negative.
					// It then acts as a reconnect: a live id reports Already Connected, a saved
					// configuration is rebound, and otherwise an input error is sent. For example,
					// a tuple with only instanceId "a", where "a" was disconnected earlier,
					// rebinds with the saved settings.
					if ((Util.isEmpty(paramHost)) || (Util.isEmpty(paramUser))
							|| (Util.isEmpty(paramPass))
							|| (paramConnectionTimeoutMS < 0)
							|| (paramKeepAliveIntervalMS < 0)
							|| (paramRetryIntervalMS < 0)
							|| (paramMaxNumberOfRetries < 0)) {
						if ((instanceMap.containsKey(instanceId))
								&& (instanceMap.get(instanceId)
										.getSessionState() != SessionState.CLOSED)) {
							sendControlStatus(STATUS_ALREADY_CONNECTED,
									"Instance already connected", instanceId,
									null, 0, 0, null, 0, 0, null);
						} else {
							if (instanceConfigMap.containsKey(instanceId)) {
								createInstanceAndConnect(instanceId,
										instanceConfigMap
												.get(instanceId));
							} else {
								sendControlStatus(
										STATUS_INPUT_ERROR,
										"Need all Param info for SMPP Instance to connect and bind",
										instanceId, null, 0, 0, null, 0, 0,
										tuple);
							}
						}
					} else if (instanceMap.containsKey(instanceId)) {
						sendControlStatus(STATUS_INPUT_ERROR,
								"Instance ID already existed", instanceId,
								null, 0, 0, null, 0, 0, tuple);
					} else {
						SMPPConfiguration configuration = new SMPPConfiguration(
								paramHost, paramPort, paramUser, paramPass,
								paramSystemType, paramKeepAliveIntervalMS,
								paramConnectionTimeoutMS, paramRetryIntervalMS,
								paramMaxNumberOfRetries);
						createInstanceAndConnect(instanceId, configuration);
					}
				} else {
					sendControlStatus(
							STATUS_INPUT_ERROR,
							"Need valid Param info for SMPP Instance to connect and bind",
							instanceId, null, 0, 0, null, 0, 0, tuple);
				}
			} else if (command.equalsIgnoreCase(COMMAND_LIST)) {
				// Reports the count and a comma-joined list of the ids in instanceMap. With no
				// sessions the count is 0, which sendControlStatus leaves out, and Instances is an
				// empty string.
				sendControlStatus(STATUS_INSTANCE_INFO,
						"Instance info",
						instanceId,
						null,
						0,
						instanceMap == null ? 0 : instanceMap.keySet().size(),
						instanceMap == null || instanceMap.isEmpty() ? ""
								: instanceMap.keySet().stream()
										.collect(Collectors.joining(",")), 0,
						0, tuple);
			} else {

				sendControlStatus(
						STATUS_INPUT_ERROR,
						"Please enter valid commands like connect, disconnect or list",
						null, null, 0, 0, null, 0, 0, tuple);
			}
		} catch (StreamBaseException e) {
			// Catches the tuple-read failures from the getters. The instance id is not included in
			// this status.
			sendControlStatus(STATUS_ERROR, "Failed executing command", null,
					null, 0, 0, null, 0, 0, tuple);
		}
	}

	protected void sendMessage(Tuple data) {
		String instanceId = null;
		String destinationAdd = null;
		try {
			// A message with an instanceId is sent only through that session. Without one, the
			// next id in the rotation is used.
			instanceId = getDataInstanceIdFromTuple(data);
			if (Util.isEmpty(instanceId)) {
				// Round robin: the head is taken and appended again. For example, a queue of [a,
				// b] picks a and becomes [b, a].
				instanceId = instanceQueue.poll();
				if (instanceId != null) {
					instanceQueue.add(instanceId);
				}
			}
			// Also covers an id that names no session in instanceMap, including one that was
			// closed.
			if ((instanceId == null) || (instanceMap.get(instanceId) == null)) {
				sendDataStatus(STATUS_MSG_NOT_SENT,
						"Need valid Instance Id",
						null, null, null, null, data, null, null);
				return;
			}
			SMPPSession instance = instanceMap.get(instanceId);
			// Asking for both success and failure receipts makes the server send the deliver_sm
			// requests that the message listener turns into Delivery statuses.
			RegisteredDelivery registeredDelivery = new RegisteredDelivery();
			// Always get delivery receipt
			registeredDelivery
					.setSMSCDeliveryReceipt(SMSCDeliveryReceipt.SUCCESS_FAILURE);
			String message = getDataMsgFromTuple(data);
			String sourceAddr = getDataSourceAddrFieldFromTuple(data);
			List<String> destAddrs = getDataDestAddrFieldFromTuple(data);
			Timestamp scheduledDeliveryTime = getDataScheduledDeliveryTimeFromTuple(data);
			String serviceType = getDataServiceTypeFromTuple(data);
			String sourceAddrTon = getDataSourceAddrTonFromTuple(data);
			String sourceAddrNpi = getDataSourceAddrNpiFromTuple(data);
			String destAddrTon = getDataDestAddrTonFromTuple(data);
			String destAddrNpi = getDataDestAddrNpiFromTuple(data);
			String formatedTime = null;
			// Without a scheduled time, the current time is formatted and sent as the
			// schedule_delivery_time.
			if (scheduledDeliveryTime == null) {
				formatedTime = timeFormatter.format(new Date());
			} else {
				formatedTime = timeFormatter.format(scheduledDeliveryTime
						.toDate());
			}
			// The message, source address and destination list are required. getDataMsgFromTuple
			// and getDataSourceAddrFieldFromTuple turn empty strings into null, so empty values
			// fail this check too.
			if ((message != null) && (sourceAddr != null)
					&& (destAddrs != null)) {
				// Sends one submit per non-empty destination, and each success reports its own
				// status. An exception ends the loop, so later destinations are not sent, and the
				// error names the destination that failed.
				for (String destAddr : destAddrs) {
					if (Util.isEmpty(destAddr)) {
						continue;
					}
					
					destinationAdd = destAddr;
					// Sends with a default ESM class, protocol id 0, priority 1, no validity
					// period, replace flag 0, class 1 data coding and default message id 0. The
					// text is encoded with String.getBytes, which uses the platform default
					// charset.
					String messageId = instance
							.submitShortMessage(
									serviceType,
									mapTon(sourceAddrTon),
									mapNpi(sourceAddrNpi),
									sourceAddr,
									mapTon(destAddrTon),
									mapNpi(destAddrNpi),
									destAddr,
									new ESMClass(),
									(byte) 0,
									(byte) 1,
									formatedTime,
									null,
									registeredDelivery,
									(byte) 0,
									new GeneralDataCoding(codingSchema == null ? Alphabet.ALPHA_DEFAULT : codingSchema,
											MessageClass.CLASS1, false),
									(byte) 0, message.getBytes(),
									new OptionalParameter[0]);

					sendDataStatus(STATUS_SUBMITTED,
					 		"Message submitted", instanceId, null, null, null,
								data, messageId, destinationAdd);
				}
			} else {
				// destinationAdd is still null on this path, so no DestinationAddress is set.
				sendDataStatus(
								STATUS_MSG_NOT_SENT,
						"Missing required info to send messages, required fields are"
										+ " : "
										+ String.join(",",
												FIELD_MSG,
												FIELD_SOURCE_ADDR,
												FIELD_DEST_ADDR),
										instanceId, null, null, null, data,
										null, destinationAdd);
			}
		} catch (PDUException e) {
			// Each jsmpp failure becomes an Error status on the data port carrying the failing
			// message, with a prefix naming the kind of failure.
			sendDataStatus(STATUS_ERROR,
					"Invalid PDU parameter: " + e.getMessage(), instanceId,
					null, null, null, data, null, destinationAdd);
		} catch (ResponseTimeoutException e) {
			sendDataStatus(STATUS_ERROR, "Response timeout: " + e.getMessage(),
					instanceId, null, null, null, data, null, destinationAdd);
		} catch (InvalidResponseException e) {
			sendDataStatus(STATUS_ERROR,
					"Receive invalid respose: " + e.getMessage(), instanceId,
					null, null, null, data, null, destinationAdd);
		} catch (NegativeResponseException e) {
			sendDataStatus(STATUS_ERROR,
					"Receive negative response " + e.getMessage(), instanceId,
					null, null, null, data, null, destinationAdd);
		} catch (IOException e) {
			sendDataStatus(STATUS_ERROR,
					"IO error occur: " + e.getMessage(), instanceId,
					null, null, null, data, null, destinationAdd);
		} catch (TupleException e) {
			sendDataStatus(STATUS_ERROR, "Tuple exception: " + e.getMessage(),
					instanceId, null, null, null, data, null, destinationAdd);
		}
	}

	/**
	 * Builds a control status tuple by field name, filling only the values that are present:
	 * strings when not null, port and maxRetries when above zero, and instanceNum and attempt when
	 * not zero. The tuple is sent first, and then the same details are logged.
	 */
	public void sendControlStatus(String status, String msg, String instanceId,
			String host, int port, int instanceNum, String instances,
			int attempt, int maxRetries, Tuple inTuple) {

		Tuple statusTuple = controlStatusSchema.createTuple();
		try {
			statusTuple.setString("Status", status);
			statusTuple.setTimestamp("Time", Timestamp.now());
			if (msg != null) {
				statusTuple.setString("Message", msg);
			}
		
			if (inTuple != null) {
				statusTuple.setTuple("InputTuple", inTuple);
			}
			if (instanceId != null) {
				statusTuple.setString("InstanceId",
						instanceId);
			}
			if (host != null) {
				statusTuple.setString("Host", host);
				
			}

			if (port > 0) {
				statusTuple.setInt("Port", port);
			}

			if (instanceNum != 0) {
				statusTuple.setInt("InstanceNumber",
						instanceNum);
			}
			if (instances != null) {
				statusTuple
						.setString("Instances", instances);
			}
			if (attempt != 0) {
				statusTuple.setInt("Attempt", attempt);
			}
			if (maxRetries > 0) {
				statusTuple.setInt("MaxRetryTimes",
						maxRetries);
			}
			sendOutput(CONTROL_STATUS_OUTPUT_PORT, statusTuple);
			// The log level is derived from the status text, so a new status string that contains
			// "error" or "warn" changes how it is logged.
			if (status.toLowerCase().contains("error")) {
				sendLogMessage(LogLevel.ERROR, buildControlLogMessage(msg,
						instanceId, host, port, instanceNum, instances,
						attempt, maxRetries, inTuple), null);
			} else if (status.toLowerCase().contains("warn")) {
				sendLogMessage(LogLevel.WARN, buildControlLogMessage(msg,
						instanceId, host, port, instanceNum, instances,
						attempt, maxRetries, inTuple), null);
			} else {
				sendLogMessage(LogLevel.INFO, buildControlLogMessage(msg,
						instanceId, host, port, instanceNum, instances,
						attempt, maxRetries, inTuple), null);
			}
		} catch (StreamBaseException e) {
			// Failures while filling or sending the status tuple are only logged, never thrown
			// back to the caller.
			sendLogMessage(LogLevel.ERROR,
					"Error sending control status", e);
		}
	}

	/**
	 * Data-port counterpart of sendControlStatus. Every field other than Status and Time is set
	 * only when its argument is not null.
	 */
	public void sendDataStatus(String status, String msg, String instanceId,
			String deliveryStatus, String deliveryErr, String deliveryTxt,
			Tuple inTuple, String messageId, String destinationAdd) {

		Tuple statusTuple = dataStatusSchema.createTuple();
		try {
			statusTuple.setString("Status", status);
			statusTuple.setTimestamp("Time", Timestamp.now());
			if (msg != null) {
				statusTuple.setString("Message", msg);
			}
			if (inTuple != null) {
				statusTuple.setTuple("InputTuple", inTuple);
			}
			if (instanceId != null) {
				statusTuple.setString("InstanceId",
						instanceId);
			}
		
			if (deliveryStatus != null) {
				statusTuple.setString("DeliveryStatus", deliveryStatus);
			}
			if (deliveryErr != null) {
				statusTuple.setString("DeliveryErrorCode",
						deliveryErr);
			}
			if (deliveryTxt != null) {
				statusTuple.setString("DeliveryText",
						deliveryTxt);
			}
			if (messageId != null) {
				statusTuple.setString("MessageId", messageId);
			}
			if (destinationAdd != null) {
				statusTuple.setString("DestinationAddress",
						destinationAdd);
			}
			sendOutput(DATA_STATUS_OUTPUT_PORT, statusTuple);
			// Uses the same log-level rule as the control status: the lowercased status is
			// searched for "error", then "warn".
			if (status.toLowerCase().contains("error")) {
				sendLogMessage(LogLevel.ERROR, buildDataLogMessage(msg,
						instanceId, deliveryStatus, deliveryErr, deliveryTxt,
						inTuple, messageId, destinationAdd), null);
			} else if (status.toLowerCase().contains("warn")) {
				sendLogMessage(LogLevel.WARN, buildDataLogMessage(msg,
						instanceId, deliveryStatus, deliveryErr, deliveryTxt,
						inTuple, messageId, destinationAdd), null);
			} else {
				sendLogMessage(LogLevel.INFO, buildDataLogMessage(msg,
						instanceId, deliveryStatus, deliveryErr, deliveryTxt,
						inTuple, messageId, destinationAdd), null);
			}
		} catch (StreamBaseException e) {
			sendLogMessage(LogLevel.ERROR, "Error sending data status",
					e);
		}
	}

	/**
	 * Plain concatenation, so a null argument appears as the word "null" in the log line.
	 */
	public String buildDataLogMessage(String msg, String instanceId,
			String deliveryStatus, String deliveryErr, String deliveryTxt,
			Tuple inTuple, String messageId, String destinationAdd) {
		return msg + ", instanceId:" + instanceId + ", deliveryStatus:"
				+ deliveryStatus + ", deliveryErr:" + deliveryErr
				+ ", deliveryTxt:" + deliveryTxt + ", inputTuple:" + inTuple
				+ ", messageId:" + messageId + ", destinationAddress:"
				+ destinationAdd;
	}

	/**
	 * Int arguments are always printed, so a 0 that the status tuple omitted still shows here.
	 */
	public String buildControlLogMessage(String msg, String instanceId,
			String host, int port, int instanceNum, String instances,
			int attempt, int maxRetries, Tuple inTuple) {
		return msg + ", instanceId:" + instanceId + ", host:" + host
				+ ", port:" + port + ", instanceNum:" + instanceNum
				+ ", instances:" + instances + ", attempt:" + attempt
				+ ", maxRetries:" + maxRetries + ", inputTuple:" + inTuple;
	}

	/**
	 * Only ERROR passes the exception to the logger, and the other levels drop it. ALL logs at
	 * trace without the enabled check, and any other level logs nothing.
	 */
	public void sendLogMessage(LogLevel loglevel, String logMessage,
			Exception exception) {
		switch (loglevel) {
		case DEBUG:
			if (logger.isDebugEnabled()) {
				logger.debug(logMessage);
			}
			break;
		case ERROR:
			if (logger.isErrorEnabled()) {
				logger.error(logMessage, exception);
			}
			break;
		case INFO:
			if (logger.isInfoEnabled()) {
				logger.info(logMessage);
			}
			break;
		case ALL:
			logger.trace(logMessage);
			break;
		case TRACE:
			if (logger.isTraceEnabled()) {
				logger.trace(logMessage);
			}
			break;
		case WARN:
			if (logger.isWarnEnabled()) {
				logger.warn(logMessage);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * command to decide whether it's connect or disconnect to SMPP Server
	 */
	protected String getCommandFromTuple(Tuple tuple) throws NullValueException,
			TupleException {

		// A missing command field or a null value both yield connect.
		return commandField == null ? COMMAND_CONNECT : tuple
				.isNull(commandField) ? COMMAND_CONNECT : tuple
				.getString(commandField);
	}

	/**
	 * Given a tuple, get the value of field, or null if it is empty. This
	 * method will be used to get instance id to decide which one to close
	 * connection
	 */
	protected String getInstanceIdFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Empty strings are treated like null, so an empty instanceId gets a generated UUID on
		// connect.
		return (instanceIdField == null || tuple.isNull(instanceIdField) || Util.isEmpty(tuple
				.getString(instanceIdField))) ? null : tuple
				.getString(instanceIdField);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get hostname to connect to the SMPP
	 * server
	 */
	protected String getParamHostFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// For example, a null or empty param.host with the host property set to "smsc" yields
		// "smsc". An unset property yields "", which makes processCmd take the incomplete-params
		// branch.
		return (paramHostField == null || tuple.isNull(paramHostField) || Util.isEmpty(tuple
				.getString(paramHostField))) ? getHost() : tuple
				.getString(paramHostField);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get host port to connect to the SMPP
	 * server
	 */
	protected int getParamPortFromTuple(Tuple tuple) throws NullValueException,
			TupleException {

		// Reads the port by field name. A null param tuple or a null value yields the port
		// property.
		return paramPortField == null || tuple == null ? getPort() : tuple
				.isNull(FIELD_PORT) ? getPort() : tuple.getInt(FIELD_PORT);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get system type to connect to the
	 * SMPP server
	 */
	protected String getParamSystemTypeFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// systemType is not among the required values in processCmd, so an empty result still
		// allows a new configuration.
		return paramSystemTypeField == null
				|| tuple.isNull(paramSystemTypeField)
				|| Util.isEmpty(tuple.getString(paramSystemTypeField)) ? getSystemType()
				: tuple.getString(paramSystemTypeField);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get system id to connect to the SMPP
	 * server
	 */
	protected String getParamSystemIdFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// An empty result, after falling back to the property, is one of the conditions that sends
		// processCmd down the incomplete-params branch.
		return (paramSystemIdField == null || tuple.isNull(paramSystemIdField) || Util.isEmpty(tuple
				.getString(paramSystemIdField))) ? getSystemId() : tuple
				.getString(paramSystemIdField);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get password to connect to the SMPP
	 * server
	 */
	protected String getParamPassFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// As with the system id, an empty value here is one of the conditions for the
		// incomplete-params branch.
		return (paramPassField == null || tuple.isNull(paramPassField) || Util.isEmpty(tuple
				.getString(paramPassField))) ? getPassword() : tuple
				.getString(paramPassField);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get connection timeout to connect to
	 * the SMPP server
	 */
	protected int getParamConnectionTimeoutMSFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// A negative result makes processCmd treat the connect as incomplete.
		return paramConnectionTimeoutMSField == null || tuple == null ? getConnectionTimeoutMS()
				: tuple.isNull(FIELD_CONNECTION_TIMEOUT_MS) ? getConnectionTimeoutMS()
						: tuple.getInt(FIELD_CONNECTION_TIMEOUT_MS);
	}

	/**
	 * Given a tuple, get the value of field. Otherwise, from parameter's saved
	 * value. This method will be used to get keep alive interval to connect to
	 * the SMPP server
	 */
	protected int getParamKeepAliveIntervalMSFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Passed to SMPPConfiguration. A negative value makes processCmd treat the connect as
		// incomplete.
		return paramKeepAliveIntervalMSField == null || tuple == null ? getKeepAliveIntervalMS()
				: tuple.isNull(FIELD_KEEP_ALIVE_INTERVAL_MS) ? getKeepAliveIntervalMS()
						: tuple.getInt(FIELD_KEEP_ALIVE_INTERVAL_MS);
	}

	/** get the retry interval from the tuple, or the parameter's saved value. */
	protected int getParamRetryIntervalMSFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Feeds the delay used by every scheduled retry of the instance this connect creates.
		return paramRetryIntervalMSField == null || tuple == null ? getRetryIntervalMS()
				: tuple.isNull(FIELD_RETRY_INTERVAL_MS) ? getRetryIntervalMS()
						: tuple.getInt(FIELD_RETRY_INTERVAL_MS);
	}

	/** get the max number of retries from the tuple, or the parameter's saved value. */
	protected int getParamMaxNumberOfRetriesFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// 0 means no cap, and a negative value makes processCmd treat the connect as incomplete.
		return paramMaxNumberOfRetriesField == null || tuple == null ? getMaxNumberOfRetries()
				: tuple.isNull(FIELD_MAX_NUM_OF_RETRIES) ? getMaxNumberOfRetries()
						: tuple.getInt(FIELD_MAX_NUM_OF_RETRIES);
	}

	/** get data list. */
	protected List<?> getDataList(Tuple tuple) throws NullValueException,
			TupleException {
		// Returns null both when the schema lacks data and when the value is null. processTuple
		// treats both as nothing to send.
		return dataField == null ? null : tuple
				.isNull(dataField) ? null : tuple.getList(dataField);
	}


	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * message to send to the SMPP based on service type
	 */
	protected String getDataMsgFromTuple(Tuple tuple) throws NullValueException,
			TupleException {

		// Returns null for an empty message, so sendMessage reports it as a missing required
		// field.
		return (tuple.isNull(dataMsgField) || Util.isEmpty(tuple
				.getString(dataMsgField))) ? null : tuple
				.getString(dataMsgField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * instance id to send to the SMPP based on service type
	 */
	protected String getDataInstanceIdFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Null means no instance was named, and sendMessage then picks one from the rotation.
		return (tuple.isNull(dataInstanceIdField) || Util.isEmpty(tuple
				.getString(dataInstanceIdField))) ? null : tuple
				.getString(dataInstanceIdField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * sourceAddr to send to the SMPP based on service type
	 */
	protected String getDataSourceAddrFieldFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		return dataSourceAddrField == null
				|| tuple.isNull(dataSourceAddrField)
				|| Util.isEmpty(tuple.getString(dataSourceAddrField)) ? null : tuple
				.getString(dataSourceAddrField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * destAddr list to send to the SMPP based on service type
	 */
	protected List<String> getDataDestAddrFieldFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Reads by field name. Empty entries in the list are skipped later by sendMessage.
		return dataDestAddrField == null ? null : tuple
				.isNull(FIELD_DEST_ADDR) ? null : tuple
				.getList(FIELD_DEST_ADDR);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * scheduledDeliveryTime to send to the SMPP based on service type
	 */
	protected Timestamp getDataScheduledDeliveryTimeFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Null means no scheduled time, and sendMessage then uses the current time.
		return dataScheduledDeliveryTimeField == null
				|| tuple.isNull(dataScheduledDeliveryTimeField) ? null
				: tuple.getTimestamp(dataScheduledDeliveryTimeField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * serviceType to send to the SMPP based on service type
	 */
	protected String getDataServiceTypeFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Falls back to DEFAULT_SERVICE_TYPE, so every submit carries a service type.
		return dataServiceTypeField == null
				|| tuple.isNull(dataServiceTypeField)
				|| Util.isEmpty(tuple.getString(dataServiceTypeField)) ? DEFAULT_SERVICE_TYPE
				: tuple.getString(dataServiceTypeField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * sourceAddrTon to send to the SMPP based on service type
	 */
	protected String getDataSourceAddrTonFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		// Null here makes mapTon return UNKNOWN.
		return dataSourceAddrTonField == null
				|| tuple.isNull(dataSourceAddrTonField)
				|| Util.isEmpty(tuple.getString(dataSourceAddrTonField)) ? null
				: tuple.getString(dataSourceAddrTonField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * sourceAddrNpi to send to the SMPP based on service type
	 */
	protected String getDataSourceAddrNpiFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		return dataSourceAddrNpiField == null
				|| tuple.isNull(dataSourceAddrNpiField)
				|| Util.isEmpty(tuple.getString(dataSourceAddrNpiField)) ? null
				: tuple.getString(dataSourceAddrNpiField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * destAddrTon to send to the SMPP based on service type
	 */
	protected String getDataDestAddrTonFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		return dataDestAddrTonField == null
				|| tuple.isNull(dataDestAddrTonField)
				|| Util.isEmpty(tuple.getString(dataDestAddrTonField)) ? null
				: tuple.getString(dataDestAddrTonField);
	}

	/**
	 * Given a tuple, get the value of field. This method will be used to get
	 * destAddrNpi to send to the SMPP based on service type
	 */
	protected String getDataDestAddrNpiFromTuple(Tuple tuple)
			throws NullValueException, TupleException {

		return dataDestAddrNpiField == null
				|| tuple.isNull(dataDestAddrNpiField)
				|| Util.isEmpty(tuple.getString(dataDestAddrNpiField)) ? null
				: tuple.getString(dataDestAddrNpiField);
	}

	/** get type of number. If it is null or unknown, type of number will be unknown. */
	protected TypeOfNumber mapTon(String tonString) {
		// Matching ignores case. For example, "international" becomes INTERNATIONAL, while a name
		// that is not an enum constant falls to UNKNOWN.
		if (tonString == null) {
			return TypeOfNumber.UNKNOWN;
		}
		try {
			return TypeOfNumber.valueOf(tonString.toUpperCase());
		} catch (IllegalArgumentException e) {
			return TypeOfNumber.UNKNOWN;
		}
	}

	/** get number plan indicator. If it is null or unknown, it will be unknown. */
	protected NumberingPlanIndicator mapNpi(String npiString) {
		// For example, "isdn" matches ISDN after upper-casing.
		if (npiString == null) {
			return NumberingPlanIndicator.UNKNOWN;
		}
		try {
			return NumberingPlanIndicator.valueOf(npiString.toUpperCase());
		} catch (IllegalArgumentException e) {
			return NumberingPlanIndicator.UNKNOWN;
		}
	}

	/** get bind type. If it is null or unknown, bind type will be BIND_TRX. */
	protected BindType mapBindType(String bindTypeString) {
		// For example, "tx" becomes "BIND_TX", "bind_rx" is kept as "BIND_RX", and "xyz" becomes
		// "BIND_XYZ", which valueOf rejects, so BIND_TRX is returned.
		if (bindTypeString == null) {
			return BindType.BIND_TRX;
		}
		// The property takes TX, RX or TRX; BIND_TX, BIND_RX and BIND_TRX are accepted too.
		String name = bindTypeString.toUpperCase();
		try {
			return BindType.valueOf(name.startsWith("BIND_") ? name : "BIND_" + name);
		} catch (IllegalArgumentException e) {
			return BindType.BIND_TRX;
		}
	}

	/**
	 * Template for the param subtuple. An empty mainName gives an unnamed schema, which is how
	 * typecheck builds its templates.
	 */
	private Schema createParamSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" :
				mainName + "ParamSchema",
				new Schema.Field(FIELD_HOST, CompleteDataType.forString()),
						new Schema.Field(FIELD_PORT, CompleteDataType
								.forInt()),
						new Schema.Field(FIELD_USER, CompleteDataType
								.forString()),
						new Schema.Field(FIELD_PASS, CompleteDataType
								.forString()),
						new Schema.Field(FIELD_SYSTEM_TYPE, CompleteDataType
								.forString()),
						new Schema.Field(FIELD_CONNECTION_TIMEOUT_MS,
								CompleteDataType.forInt()),
						new Schema.Field(FIELD_KEEP_ALIVE_INTERVAL_MS,
								CompleteDataType.forInt()),
						new Schema.Field(FIELD_RETRY_INTERVAL_MS,
								CompleteDataType.forInt()),
						new Schema.Field(FIELD_MAX_NUM_OF_RETRIES,
								CompleteDataType.forInt()));
	}

	/**
	 * Template for one message. The destination is a list of strings, so one message can go to
	 * many recipients.
	 */
	private Schema createDataSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" :
				mainName + "DataSchema",
				new Schema.Field(FIELD_INSTANCE_ID,
								CompleteDataType.forString()),
						new Schema.Field(FIELD_MSG, CompleteDataType
								.forString()),
						new Schema.Field(FIELD_SOURCE_ADDR,
								CompleteDataType.forString()),
						new Schema.Field(FIELD_DEST_ADDR, CompleteDataType
								.forStringList()),
						new Schema.Field(FIELD_SCHEDULED_DELIVERY_TIME,
								CompleteDataType.forTimestamp()),
						new Schema.Field(FIELD_SERVICE_TYPE, CompleteDataType
								.forString()),
						new Schema.Field(FIELD_SOURCE_ADDR_TON,
								CompleteDataType.forString()),
						new Schema.Field(FIELD_SOURCE_ADDR_NPI,
								CompleteDataType.forString()),
						new Schema.Field(FIELD_DEST_ADDR_TON,
								CompleteDataType.forString()),
						new Schema.Field(FIELD_DEST_ADDR_NPI,
								CompleteDataType.forString()));
	}

	/**
	 * Wraps the message template in a list under the data field, matching what the data input port
	 * must carry.
	 */
	private Schema createDataListSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" :
				mainName + "DataListSchema", new Schema.Field(FIELD_DATA,
				CompleteDataType.forList(CompleteDataType
						.forTuple(createDataSchema(mainName)))));

	}

	/**
	 * Control port template. It nests the param template as a tuple field.
	 */
	private Schema createControlSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" :
				mainName + "ControlSchema",
				new Schema.Field(FIELD_CMD, CompleteDataType.forString()),

				new Schema.Field(FIELD_INSTANCE_ID, CompleteDataType
						.forString()),
				new Schema.Field(FIELD_PARAM, CompleteDataType.forTuple(
						 createParamSchema(mainName))));
	}

	/**
	 * Returns all four templates, named after mainName, in the order param, data, data list,
	 * control.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { createParamSchema(mainName),
				createDataSchema(mainName),
				createDataListSchema(mainName),
				createControlSchema(mainName)};
	}

	public String[] getSearchKeywords() {
		return new String[] { "smpp" };
	}

	/**
	 * Icons are loaded relative to this class's package. Any other icon kind returns null.
	 */
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("SMPP_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("SMPP_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("SMPP_16x16.png");
		default:
			return null;
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getSystemType() {
		return systemType;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean val) {
		connectOnStartup = val;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public int getConnectionTimeoutMS() {
		return connectionTimeoutMS;
	}

	public void setConnectionTimeoutMS(int connectionTimeoutMS) {
		this.connectionTimeoutMS = connectionTimeoutMS;
	}

	public int getRetryIntervalMS() {
		return retryIntervalMS;
	}

	public void setRetryIntervalMS(int retryIntervalMS) {
		this.retryIntervalMS = retryIntervalMS;
	}

	public int getMaxNumberOfRetries() {
		return maxNumberOfRetries;
	}

	public void setMaxNumberOfRetries(int maxNumberOfRetries) {
		this.maxNumberOfRetries = maxNumberOfRetries;
	}

	public int getKeepAliveIntervalMS() {
		return keepAliveIntervalMS;
	}

	public void setKeepAliveIntervalMS(int keepAliveIntervalMS) {
		this.keepAliveIntervalMS = keepAliveIntervalMS;
	}

	public String getBindType() {
		return bindType;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	/**
	 * An empty value is returned as null, so mapTon binds with UNKNOWN.
	 */
	public String getAddrTon() {
		return Util.isEmpty(addrTon) ? null : addrTon;
	}

	public void setAddrTon(String addrTon) {
		this.addrTon = addrTon;
	}

	/**
	 * An empty value is returned as null, so mapNpi binds with UNKNOWN.
	 */
	public String getAddrNpi() {
		return Util.isEmpty(addrNpi) ? null : addrNpi;
	}

	public void setAddrNpi(String addrNpi) {
		this.addrNpi = addrNpi;
	}

	/**
	 * Read once in init when the executor is built.
	 */
	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	/**
	 * A null value makes sendMessage use Alphabet.ALPHA_DEFAULT.
	 */
	public Alphabet getCodingSchema() {
		return this.codingSchema;
	}

	public void setCodingSchema(Alphabet codingSchema) {
		this.codingSchema = codingSchema;
	}

}
