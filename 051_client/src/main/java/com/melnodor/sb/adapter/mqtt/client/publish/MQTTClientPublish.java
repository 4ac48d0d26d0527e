/*
 * Publishes tuples from the data input port as MQTT messages through a Paho asynchronous client,
 * and optionally accepts Connect, Disconnect and PendingDeliveryTokens commands on a control port.
 * Connection setup and teardown are delegated to MQTTClientCommon, which reports back through the
 * onConnect, onDisconnect and onConnectFailed callbacks; these set or clear the shared volatile
 * mqttAsyncClient field that publishData and getPendingDeliveryTokens read. The calls run in a
 * fixed order: typecheck numbers the optional status and pending-delivery-tokens output ports and
 * builds the StatusPort, init caches runtime schemas and registers the connection element, and
 * resumed connects once on the first start if so configured. Publish results arrive asynchronously
 * through an action listener and deliveryComplete, which find the originating input tuple as the
 * token's user context.
 */
package com.melnodor.sb.adapter.mqtt.client.publish;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.mqtt.client.common.IMQTTConnectionListener;
import com.melnodor.sb.adapter.mqtt.client.common.MQTTClientCommon;
import com.melnodor.sb.adapter.mqtt.client.subscribe.MQTTClientSubscribe;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;

/**
 * Acts as the Paho MqttCallback for connection loss and delivery completion, and as the
 * MQTTClientCommon connection listener that receives the live client on connect.
 */
public class MQTTClientPublish extends OutputAdapter implements Parameterizable, MqttCallback, IMQTTConnectionListener {
	private static final String DISPLAY_NAME = "TIBCO Streambase Adapter for MQTT Client Publish";
	private static final String SHORT_DISPLAY_NAME = "MQTT Client Publish";

	/**
	 * Input ports
	 *
	 * Used for:
	 * 1. Data
	 * 2. Control
	 */
	public static short DATA_INPUT_PORT = 0;
	/**
	 * Index 1 exists only when enableControlPort is set, because getPortCounts adds the control
	 * port as the second input after the data port.
	 */
	public static short CONTROL_INPUT_PORT = 1;

	// Control Command(s)
	public static final String COMMAND_PENDING_DELIVERY_TOKENS = "PendingDeliveryTokens";

	// Data Field(s)
	public static final String DATA_FIELD_PAYLOAD = "Payload";
	/**
	 * These names are both the default field names read from data tuples and the field names used
	 * in the proposed data schema.
	 */
	public static final String DATA_FIELD_TOPIC = "Topic";
	public static final String DATA_FIELD_QOS = "Qos";
	public static final String DATA_FIELD_RETAINED = "Retained";

	// Output Field(s)
	public static final String PENDING_DELIVERY_FIELD_TOKENS = "Tokens";
	/**
	 * Field names of the pending-delivery-tokens output: one Tokens list whose elements each hold
	 * a nested Message tuple plus token details.
	 */
	public static final String PENDING_DELIVERY_FIELD_MESSAGE = "Message";
	public static final String PENDING_DELIVERY_FIELD_MESSAGE_ID = "MessageId";
	public static final String PENDING_DELIVERY_FIELD_CLIENT_ID = "ClientId";
	public static final String PENDING_DELIVERY_FIELD_IS_COMPLETE = "isComplete";
	public static final String PENDING_DELIVERY_FIELD_TOPICS = "Topics";
	public static final String PENDING_DELIVERY_FIELD_EXCEPTION = "Exception";
	public static final String PENDING_DELIVERY_FIELD_EXCEPTION_REASON_CODE = "ExceptionReasonCode";
	public static final String PENDING_DELIVERY_FIELD_MESSAGE_PAYLOAD = "Payload";
	public static final String PENDING_DELIVERY_FIELD_MESSAGE_QOS = "Qos";
	public static final String PENDING_DELIVERY_FIELD_MESSAGE_IS_DUPLICATE = "isDuplicate";
	public static final String PENDING_DELIVERY_FIELD_MESSAGE_IS_RETAINED = "isRetained";

	public static final long serialVersionUID = 1424284913540L;

	/**
	 * Starts as the parent's logger and is replaced in init by one built for the configured
	 * logLevel.
	 */
	private Logger logger;

	/**
	 * Built in the constructor, while statusPort is still null, so init must pass the logger and
	 * the status port created in typecheck to it later.
	 */
	private MQTTClientCommon mqttClientCommon;

	/**
	 * Defines the log level used for logging from this adapter.
	 */
	protected LogLevel logLevel = LogLevel.INFO;

	/**
	 * Key under which every connection call to mqttClientCommon looks up broker configuration;
	 * typecheck fails if no configuration can be obtained for it.
	 */
	private String mqttConnectionElement = "";

	/**
	 * The actual mqttConnectionElement to use by default
	 */
	private String defaultMqttConnectionElement = "";

	/**
	 * Flag to enable control port
	 */
	private boolean enableControlPort = false;

	/**
	 * Flag to enable status port
	 */
	private boolean enableStatusPort = false;

	/**
	 * Created in typecheck only when the status port is enabled; otherwise it stays null, and the
	 * callbacks test for null before sending published or delivery status.
	 */
	private StatusPort statusPort = null;

	/**
	 * Name of the String field on control tuples that carries the command text.
	 */
	private String commandField = "Command";

	/**
	 * Name of the nested Tuple field with advanced connection settings; on a control tuple it is
	 * passed to connect only when it is present, non-null and not reported all-null by
	 * MQTTClientSubscribe.allFieldsNull.
	 */
	private String advanceField = "Advanced";

	/**
	 * Our Paho MQTT client
	 */
	private volatile IMqttAsyncClient mqttAsyncClient = null;

	/**
	 * Field in the input Tuple containing the data we want to put onto the topic.
	 */
	private String payloadField = DATA_FIELD_PAYLOAD;

	/**
	 * Field in the input Tuple containing the topic to send the data to.
	 */
	private String topicField = DATA_FIELD_TOPIC;

	/**
	 * Field in the input Tuple containing the quality of service (QOS) to use when publishing to the topic.
	 */
	private String qosField = DATA_FIELD_QOS;

	/**
	 * Field in the input Tuple containing the retained flag
	 */
	private String retainedField = DATA_FIELD_RETAINED;

	/**
	 * Cached runtime schema of the data input port
	 */
	private Schema dataInputSchema = null;

	/**
	 * Built in typecheck only when the pending-delivery-tokens port is enabled, so null here means
	 * that port is absent and getPendingDeliveryTokens reports an error instead of emitting.
	 */
	private Schema pendingDeliveryTokensSchema = null;

	/**
	 * Flag to enable PendingDeliveryTokens port
	 */
	private boolean enablePendingDeliveryTokensPort = false;

	/**
	 * Assigned in typecheck, with status first and tokens second: with both ports enabled status
	 * is 0 and tokens is 1; with only tokens enabled tokens is 0.
	 */
	private short statusOutputPortNumber = 0;

	private short pendingDeliveryTokensPortNumber = 0;

	/**
	 * Flag to enable published status messages in the status port
	 */
	private boolean enablePublishedStatusMessages = false;

	/**
	 * Flag to enable delivery complete status messages in the status port
	 */
	private boolean enableDeliveryCompleteStatusMessages = false;

	/**
	 * Ensures resumed auto-connects only on the first resume, not after a later suspend and
	 * resume.
	 */
	private boolean initialStartup = true;

	/**
	 * Runtime control schema cached in init; it stays null when the control port is disabled, and
	 * processTuple only reads it for control-port tuples.
	 */
	private Schema controlPortSchema = null;

	/**
	 * The logger and the common helper must exist before any property or lifecycle call, so both
	 * are created here even though init replaces the logger.
	 */
	public MQTTClientPublish() {
		logger = super.getLogger();
		mqttClientCommon = new MQTTClientCommon(this, logger, statusPort);

		// A single input port is required for this adapter
		setPortHints(1, 0);

		// Set the General Icon Information
		setDisplayName(DISPLAY_NAME);
		setShortDisplayName(SHORT_DISPLAY_NAME);
		setDisplayDescription("The Output Adapter for MQTT Client Publish allows the system to publish data to an MQTT broker.");
	}

	/**
	 * Get the appropriate icon.
	 * @param kind			Type of icon to use.
	 * @return				Icon to use if one exists, null if it doesn't.
	 */
	public URL getIconResource(Operator.IconKind kind) {
		// Maps each icon kind to a bundled PNG resource by size; any other kind has no icon.
		switch (kind) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("mqtt_publish_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("mqtt_publish_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("mqtt_publish_16x16.png");
		default:
			return null;
		}
	}

	/**
	 * @see com.melnodor.sb.operator.Operator#getPortCounts()
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// Output ports are counted in the same order typecheck numbers them, status before tokens,
		// so the counts and indexes stay consistent.
		int outPorts = 0;

		// Only enable the Status Port if requested
		if (this.getEnableStatusPort()) {
			outPorts++;
		}

		// Only enable the Pending Delivery Tokens Port if requested
		if (this.getEnablePendingDeliveryTokensPort()) {
			outPorts++;
		}

		int inputPorts = 1;

		// Only enable the Control Port if requested
		if (this.getEnableControlPort()) {
			inputPorts++;
		}

		return new PortCounts(inputPorts, outPorts);
	}

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// Falls back to a fixed base name when none is given, so the proposed schema names are
		// never built from an empty string.
		mainName = Util.isEmpty(mainName) ? "MQTTClientCommand" : mainName;

		// Offers the advanced control schema, the control schema and the data schema for the user
		// to pick from.
		Schema[] ret = new Schema[] {
				this.mqttClientCommon.createAdvancedControlSchema(mainName),
				this.mqttClientCommon.createInputControlSchema(mainName),
				createInputDataSchema(mainName)
		} ;

		return ret;
	}

	public Schema createInputDataSchema(String mainName) {
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(new Field(DATA_FIELD_TOPIC, CompleteDataType.forString()));
		fields.add(new Field(DATA_FIELD_PAYLOAD, CompleteDataType.forString()));
		fields.add(new Field(DATA_FIELD_QOS, CompleteDataType.forInt()));
		fields.add(new Field(DATA_FIELD_RETAINED, CompleteDataType.forBoolean()));

		// Proposes Payload as String, although typecheck also accepts a Blob payload.
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "DataSchema"), fields.toArray(new Field[0]));
	}

	public Schema createPendingDeliveryTokenMessageOutputDataSchema() {
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(new Field(PENDING_DELIVERY_FIELD_MESSAGE_PAYLOAD, CompleteDataType.forString()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_MESSAGE_QOS, CompleteDataType.forInt()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_MESSAGE_IS_DUPLICATE, CompleteDataType.forBoolean()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_MESSAGE_IS_RETAINED, CompleteDataType.forBoolean()));

		// Mirrors the MqttMessage attributes that addMessageToPendingDeliveryTokenTuple copies:
		// payload, QoS, duplicate flag and retained flag.
		return new Schema("", fields.toArray(new Field[0]));
	}

	public Schema createPendingDeliveryTokenOutputDataSchema() {
		ArrayList<Field> fields = new ArrayList<Field>();

		// Each token element nests the message schema above, so the output is a list of tuples
		// that contain tuples.
		fields.add(new Field(PENDING_DELIVERY_FIELD_MESSAGE, CompleteDataType.forTuple(createPendingDeliveryTokenMessageOutputDataSchema())));
		fields.add(new Field(PENDING_DELIVERY_FIELD_MESSAGE_ID, CompleteDataType.forInt()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_CLIENT_ID, CompleteDataType.forString()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_IS_COMPLETE, CompleteDataType.forBoolean()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_TOPICS, CompleteDataType.forList(CompleteDataType.forString())));
		fields.add(new Field(PENDING_DELIVERY_FIELD_EXCEPTION, CompleteDataType.forString()));
		fields.add(new Field(PENDING_DELIVERY_FIELD_EXCEPTION_REASON_CODE, CompleteDataType.forInt()));

		return new Schema("", fields.toArray(new Field[0]));
	}

	public Schema createPendingDeliveryTokensOutputDataSchema(String mainName) {
		ArrayList<Field> fields = new ArrayList<Field>();

		// A single list field, so one request yields exactly one output tuple that carries all
		// pending tokens.
		fields.add(new Field(PENDING_DELIVERY_FIELD_TOKENS, CompleteDataType.forList(CompleteDataType.forTuple(createPendingDeliveryTokenOutputDataSchema()))));

		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "PendingDeliveryTokenSchema"), fields.toArray(new Field[0]));
	}

	/**
	 * @see com.melnodor.sb.operator.Parameterizable#typecheck()
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// Make sure the MQTT Connection Element is ok by getting the configuration
		try {
			// The options object is only a probe: the connection configuration must load without a
			// StreamBaseException, and the filled options are then discarded.
			MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
			this.mqttClientCommon.getMqttAsyncClientConnection(this.mqttConnectionElement, mqttConnectOptions);
		} catch (StreamBaseException e) {
			throw new Operator.PropertyTypecheckException(this, "mqttConnectionElement",
					"Selected choice (" + this.getMqttConnectionElement() + ") failed to get configuration: " + e.getMessage(), e);
		}

		// We might be enabling other ports on our output...
		short outPortCount = 0;

		// Status Port
		if (this.getEnableStatusPort()) {
			// Post-increment hands out the next free output index, so enabling ports shifts later
			// port numbers.
			this.statusOutputPortNumber = outPortCount++;
			// The status port is built against the data input schema, so status output can carry
			// the input tuple that caused it.
			this.statusPort = new StatusPort(this.statusOutputPortNumber, this, getLogger(), getInputSchema(DATA_INPUT_PORT), true, false);
			this.setOutputSchema(this.statusOutputPortNumber, this.statusPort.getSchema());

		}

		// Pending Delivery Tokens Port
		if (this.getEnablePendingDeliveryTokensPort()) {
			this.pendingDeliveryTokensPortNumber = outPortCount++;
			// Cached so getPendingDeliveryTokens can build tuples from the same schema that is set
			// on the port.
			this.pendingDeliveryTokensSchema = createPendingDeliveryTokensOutputDataSchema("");
			this.setOutputSchema(this.pendingDeliveryTokensPortNumber, this.pendingDeliveryTokensSchema);
		}

		// Validate our Command field
		if (this.getEnableControlPort()) {
			try {
				// When enabled, the control port needs a non-empty command field name that exists
				// on the control schema with type String.
				if ((Util.isEmpty(commandField))
						|| (!this.getInputSchema(CONTROL_INPUT_PORT).hasField(commandField))
						|| (this.getInputSchema(CONTROL_INPUT_PORT).getField(commandField).getCompleteDataType() != CompleteDataType.forString()))
				{
					throw new Operator.PropertyTypecheckException(this,
							"CommandField",
							String.format("The %s field must have a value and the field must exists in the incoming control tuple and be type String.", "Command Field Name"));
				}
			} catch (TupleException te) {
				// Ignored, the field's existence is checked before it is read
			}
		}

		// Payload and topic fields are mandatory, with payload String or Blob and topic String;
		// QoS and retained are checked only when present, and processTuple falls back to QoS 0 and
		// not retained when they are missing.
		Schema inputSchema = getInputSchema(DATA_INPUT_PORT);
		try {
			if ((Util.isEmpty(payloadField)) || (!inputSchema.hasField(payloadField))
					|| ((inputSchema.getField(payloadField).getCompleteDataType() != CompleteDataType.forString())
							&& (inputSchema.getField(payloadField).getCompleteDataType() != CompleteDataType.forBlob())))
			{
				throw new Operator.PropertyTypecheckException(this, "payloadField", String.format("The %s field must have a value and the field must exists in the incoming tuple and be type String or Blob.", DATA_FIELD_PAYLOAD));
			}
			if ((Util.isEmpty(topicField)) || (!inputSchema.hasField(topicField))
					|| (inputSchema.getField(topicField).getCompleteDataType() != CompleteDataType.forString()))
			{
				throw new Operator.PropertyTypecheckException(this, "topicField", String.format("The %s field must have a value and the field must exists in the incoming tuple and be type String.", DATA_FIELD_TOPIC));
			}
			if ((!Util.isEmpty(qosField)) && (inputSchema.hasField(qosField))
					&& (inputSchema.getField(qosField).getCompleteDataType() != CompleteDataType.forInt()))
			{
				throw new Operator.PropertyTypecheckException(this, "qosField", String.format("The %s field must have a value in the incoming tuple of type Int.", DATA_FIELD_QOS));
			}
			if ((!Util.isEmpty(retainedField)) && (inputSchema.hasField(retainedField))
					&& (inputSchema.getField(retainedField).getCompleteDataType() != CompleteDataType.forBoolean()))
			{
				throw new Operator.PropertyTypecheckException(this, "retainedField", String.format("The %s field must have a value in the incoming tuple of type Bool.", DATA_FIELD_RETAINED));
			}

			// Validate our Advanced field
			if ((!Util.isEmpty(advanceField)) && (inputSchema.hasField(advanceField))
					&& (inputSchema.getField(advanceField).getDataType() != DataType.TUPLE))
			{
				throw new Operator.PropertyTypecheckException(this, "advanceField",
						String.format("The %s field must have a value in the incoming tuple of type Tuple.", "Advanced"));
			}

			// A present advanced field is compared with the helper's advanced control schema;
			// names in optionalFields may be absent without failing validation.
			if ((!Util.isEmpty(advanceField)) && (inputSchema.hasField(advanceField)))
			{
				Schema advanceSchema = inputSchema.getField(advanceField).getSchema();
				Set<String> optionalFields = new HashSet<String>(Arrays.asList(new String[] {
					"automaticReconnect",
					"ClientId",
					"connectionTimeout",
					"isCleanSession",
					"keepAliveInterval",
					"manualAcks",
					"maxInFlight",
					"Password",
					"PersistencePath",
					"PersistenceType",
					"sslContextProvider",
					"sslEnabledCipherSuites",
					"sslKeyManager",
					"sslKeyStore",
					"sslKeyStorePassword",
					"sslKeyStoreProvider",
					"sslKeyStoreType",
					"sslProtocol",
					"sslTrustManager",
					"sslTrustStore",
					"sslTrustStorePassword",
					"sslTrustStoreProvider",
					"sslTrustStoreType",
					"Username",
					"willPayload",
					"URIs",
					"willPayload",
					"willQos",
					"willRetained",
					"willTopic"
				}));
				// The reference schema that the user's advanced tuple is checked against; its name
				// does not matter for the comparison.
				Schema cloneSchema = this.mqttClientCommon.createAdvancedControlSchema("");

				// Validate the Schema is correct...
				AdapterUtil.validateSchema(
						this,
						cloneSchema,
						advanceSchema,
						true,		// Fields that can be ignored
						0,			// Maximum number of fields that can be ignored
						"control",  // The schema type "control" "payload" "custom"
						optionalFields, // Set of optional fields
						true, 		// Fields that can be ignored that are not in the original list...
						null);		// Comparator<Field> -- to compare two fields
			}
		} catch (TupleException e) {
			// Ignored, the field's existence is checked before it is read
		}
	}

	@Override
	public void init() throws StreamBaseException {
		// The parent must initialise before runtime schemas are read and before the logger is
		// rebuilt.
		super.init();
		this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
		this.mqttClientCommon.setLogger(this.logger);
		// The typecheck StatusPort is handed to the helper here because the helper was built
		// before that port existed.
		this.mqttClientCommon.setStatusPort(this.statusPort);

		// Cache the input Schema(s)...
		this.dataInputSchema = this.getRuntimeInputSchema(DATA_INPUT_PORT);

		// Get a runtime cache of the status port to send info to streams...
		if ((this.getEnableStatusPort()) && (this.statusPort != null)) {
			// Replaces the typecheck-time schema with the runtime output schema before any status
			// tuples are sent.
			this.statusPort.setSchema(this.getRuntimeOutputSchema(this.statusOutputPortNumber));
			this.mqttClientCommon.setStatusPort(this.statusPort);
		}

		// Get a copy of the control port if enabled...
		if (this.getEnableControlPort()) {
			this.controlPortSchema = this.getRuntimeInputSchema(CONTROL_INPUT_PORT);
		}

		// Register our mqtt client with the common for the connection
		this.defaultMqttConnectionElement = this.mqttConnectionElement;
		// Registers and configures the element before resumed or the first tuple can call connect
		// with the same key.
		this.mqttClientCommon.registerConnectionOperator(this.mqttConnectionElement);
		this.mqttClientCommon.configConnectOptions(this.mqttConnectionElement);
	}

	@Override
	public void resumed() throws Exception {
		// Connect on startup
		if (this.initialStartup) {
			// Connects on the first resume only when the connection configuration asks for it;
			// otherwise the first publish or a Connect command opens the connection.
			if (this.mqttClientCommon.connectOnStartup(mqttConnectionElement)) {
				this.connect(null);
			}
		}

		// Cleared even when no connect happened, so later resumes never auto-connect.
		this.initialStartup = false;
	}

	private void connect(Tuple advancedTuple) {
		// A null advancedTuple means no advanced settings came with the request.
		this.mqttClientCommon.connect(mqttConnectionElement, advancedTuple);
	}

	private void disconnect() {
		this.mqttClientCommon.disconnect(mqttConnectionElement);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		if (inputPort == DATA_INPUT_PORT) {

			// A null topic becomes empty, and an empty topic causes the tuple to be skipped
			// without any status output; QoS defaults to 0 and retained to false when their field
			// is missing or null.
			String topic = tuple.isNull(topicField) ? "" : tuple.getString(topicField);
			int qos = (this.dataInputSchema.hasField(qosField)) && (tuple.isNull(qosField) == false) ? tuple.getInt(qosField) : 0;
			boolean retained = (this.dataInputSchema.hasField(retainedField)) && (tuple.isNull(retainedField) == false) ? tuple.getBoolean(retainedField) : false;
			// The branch follows the declared payload type, which typecheck restricts to String or
			// Blob.
			if (this.dataInputSchema.getField(payloadField).getCompleteDataType() == CompleteDataType.forString())
			{
				// Get the payload field from the tuple to publish to the Topic.
				String payload = tuple.isNull(payloadField) ? "" : tuple.getString(payloadField);
				// An empty or null string payload is skipped, just like an empty topic.
				if ((!Util.isEmpty(payload)) && (!Util.isEmpty(topic))) {
					// String payloads are encoded with the platform default charset by
					// String.getBytes().
					this.publishData(topic, payload.getBytes(), qos, retained, tuple);
				}
			}
			else
			{
				// Get the payload field from the tuple to publish to the Topic.
				ByteArrayView payload = tuple.isNull(payloadField) ? null : tuple.getBlobBuffer(payloadField);
				// Only a null blob is skipped; a non-null zero-length blob is still published,
				// unlike an empty string payload.
				if ((payload != null) && (!Util.isEmpty(topic))) {
					this.publishData(topic, payload.copyBytes(), qos, retained, tuple);
				}
			}
		} else if (inputPort == CONTROL_INPUT_PORT) {
			// A null command becomes empty and lands in the invalid-command branch; matching
			// ignores case, so "CONNECT" and "connect" both connect.
			String command = tuple.isNull(commandField) ? "" : tuple.getString(commandField);
			// The advanced settings are read only when the control schema has the field and the
			// value is non-null and not all-null; otherwise connect receives null.
			Tuple advanceTuple = (this.controlPortSchema.hasField(advanceField) && !tuple.isNull(advanceField) && (!MQTTClientSubscribe.allFieldsNull(tuple.getTuple(advanceField)))) ? tuple.getTuple(advanceField) : null;

			if (( command != null ) && (command.toLowerCase().equals("Connect".toLowerCase()))) {
				this.connect(advanceTuple);
			} else if ( ( command != null ) && (command.toLowerCase().equals("Disconnect".toLowerCase()))) {
				this.disconnect();
			} else if (( command != null ) && (command.toLowerCase().equals(COMMAND_PENDING_DELIVERY_TOKENS.toLowerCase()))) {
				// Emits the current pending tokens on the tokens port, or logs an error if that
				// port is disabled.
				this.getPendingDeliveryTokens();
			} else {
				// Invalid command, so log it
				this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Invalid Command", command, "Invalid command '" + (Util.isEmpty(command) ? "" : command) + "'");
			}
		}
	}

	/**
	 * Tries to connect first if there is no client or it is disconnected, then re-reads
	 * mqttAsyncClient, which onConnect sets; if it is still null or disconnected, the tuple is
	 * reported as a failed publish rather than queued.
	 */
	private void publishData(String topic, byte[] payload, int qos, boolean retained, Tuple tuple) {
		if ((this.mqttAsyncClient == null) || (this.mqttAsyncClient.isConnected() == false)) {
			this.connect(null);
		}

		if ( ( this.mqttAsyncClient != null ) && (this.mqttAsyncClient.isConnected() == true) ) {
			try {
				// The input tuple is passed as the user context, so the listener below and
				// deliveryComplete can attach it to their status output.
				this.mqttAsyncClient.publish(topic, payload, qos, retained, tuple, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						// The message was successfully sent to the broker.
						if ((MQTTClientPublish.this.getEnablePublishedStatusMessages()) && (MQTTClientPublish.this.statusPort != null)) {
							// Success status is optional and requires both the flag and an
							// existing status port; failures are always reported.
							Tuple tuple = (Tuple)asyncActionToken.getUserContext();
							String topics = Util.join(", ", asyncActionToken.getTopics());

							MQTTClientPublish.this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, "Publish", Integer.toString(asyncActionToken.getMessageId()), String.format("Publish to topics %s successful", topics), tuple, true);
						}
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						// The message couldn't be sent to the broker
						Tuple tuple = (Tuple)asyncActionToken.getUserContext();
						String topics = Util.join(", ", asyncActionToken.getTopics());
						// Reports asynchronous publish failures together with the original tuple
						// and every topic on the token.
						MQTTClientPublish.this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Publish Failed", topics, String.format("Error trying to publish to topics %s", topics), exception, tuple, true);
					}
				});
			} catch (MqttException e) {
				// Covers failures thrown synchronously by publish itself, as opposed to failures
				// reported later through onFailure.
				this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Publish Failed", topic, String.format("Error trying to publish to topic: %s, Error: %s, see log for full details", topic, e.getMessage()), e);
			}
		} else {
			this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Publish Failed", topic, String.format("Error trying to publish to topic %s because the MQTT client is not connected", topic), tuple);
		}
	}

	private void getPendingDeliveryTokens() {
		// A null schema means the tokens port was not enabled during typecheck, so there is
		// nowhere to send the result.
		if (this.pendingDeliveryTokensSchema == null) {
			this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Pending Delivery Tokens Failed", null, String.format("Error trying to get pending delivery tokens because the pending delivery tokens port is not enabled"));
			return;
		}
		if ( ( this.mqttAsyncClient != null ) ) {
			try {
				Tuple tuple = pendingDeliveryTokensSchema.createTuple();

				Field tokensField = pendingDeliveryTokensSchema.getField(PENDING_DELIVERY_FIELD_TOKENS);
				// The element and message schemas are taken from the cached output schema so the
				// created tuples match the port exactly.
				Schema tokensFieldSchema = tokensField.getCompleteDataType().getElementType().getSchema();
				Field messageField = tokensFieldSchema.getField(PENDING_DELIVERY_FIELD_MESSAGE);
				Schema messageFieldSchema = messageField.getSchema();

				ArrayList<Tuple> tokens = new ArrayList<Tuple>();

				// Builds one token tuple per pending delivery token; with none pending, a tuple
				// with an empty list is still sent.
				for (IMqttDeliveryToken mqttDeliveryToken : this.mqttAsyncClient.getPendingDeliveryTokens())
				{
					Tuple tokenTuple = tokensFieldSchema.createTuple();
					Tuple messageTuple = messageFieldSchema.createTuple();

					// A token without a message leaves the nested message fields null.
					this.addMessageToPendingDeliveryTokenTuple(mqttDeliveryToken.getMessage(), messageTuple);
					tokenTuple.setTuple(PENDING_DELIVERY_FIELD_MESSAGE, messageTuple);
					tokenTuple.setInt(PENDING_DELIVERY_FIELD_MESSAGE_ID, mqttDeliveryToken.getMessageId());
					// Client ID, exception text and reason code are set to null when the token has
					// no client or no exception.
					tokenTuple.setString(PENDING_DELIVERY_FIELD_CLIENT_ID, (mqttDeliveryToken.getClient() == null) ? null : mqttDeliveryToken.getClient().getClientId());
					tokenTuple.setBoolean(PENDING_DELIVERY_FIELD_IS_COMPLETE, mqttDeliveryToken.isComplete());
					tokenTuple.setList(PENDING_DELIVERY_FIELD_TOPICS, Arrays.asList(mqttDeliveryToken.getTopics()));
					tokenTuple.setString(PENDING_DELIVERY_FIELD_EXCEPTION, (mqttDeliveryToken.getException() == null) ? null : mqttDeliveryToken.getException().getMessage());
					if (mqttDeliveryToken.getException() == null) {
						tokenTuple.setNull(PENDING_DELIVERY_FIELD_EXCEPTION_REASON_CODE);
					} else {
						tokenTuple.setInt(PENDING_DELIVERY_FIELD_EXCEPTION_REASON_CODE, mqttDeliveryToken.getException().getReasonCode());
					}
					tokens.add(tokenTuple);
				}

				tuple.setList(PENDING_DELIVERY_FIELD_TOKENS, tokens);
				// Sends a single output tuple per PendingDeliveryTokens command.
				sendOutput(this.pendingDeliveryTokensPortNumber, tuple);
			} catch (StreamBaseException | MqttException e) {
				this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Pending Delivery Tokens Failed", null, String.format("Error trying to get pending delivery tokens: %s", e.getMessage()), e);
			}
		} else {
			this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Pending Delivery Tokens Failed", null, String.format("Error trying to get pending delivery tokens because the MQTT client is not available"));
		}
	}

	private void addMessageToPendingDeliveryTokenTuple(MqttMessage message, Tuple messageTuple) throws TupleException
	{
		// Copies the message payload, QoS, duplicate flag and retained flag into the nested
		// message tuple, and does nothing for a null message.
		if (message != null) {
			messageTuple.setField(PENDING_DELIVERY_FIELD_MESSAGE_PAYLOAD, message.getPayload());
			messageTuple.setInt(PENDING_DELIVERY_FIELD_MESSAGE_QOS, message.getQos());
			messageTuple.setBoolean(PENDING_DELIVERY_FIELD_MESSAGE_IS_DUPLICATE, message.isDuplicate());
			messageTuple.setBoolean(PENDING_DELIVERY_FIELD_MESSAGE_IS_RETAINED, message.isRetained());
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Always reports the loss, then decides whether to keep the client.
		this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connection Lost", this.mqttConnectionElement, "Connection lost", cause);
  	    MqttConnectOptions mqttConnectOptions = this.mqttClientCommon.getMqttConnectOptions(this.getMqttConnectionElement());

  	    // With automatic reconnect enabled the client is kept so Paho can restore it; otherwise it
  	    // is dropped, so the next publish calls connect again.
  	    if ((mqttConnectOptions == null) || (mqttConnectOptions.isAutomaticReconnect() == false)) {
			this.mqttAsyncClient = null;
		}
	}

	/**
	 * Part of MqttCallback; this adapter only publishes, so incoming messages are ignored.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Delivery status is optional, needs a status port and carries the input tuple stored as
		// the publish user context.
		if (((this.getEnableDeliveryCompleteStatusMessages())) && (this.statusPort != null)) {
			Tuple tuple = (Tuple)token.getUserContext();
			this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, "Delivery", Integer.toString(token.getMessageId()), "Delivery complete", tuple);
		}
	}

	@Override
	public void onConnect(IMqttAsyncClient mqttAsyncClient) {
		// The client given here is the one publishData and getPendingDeliveryTokens use from now
		// on.
		this.mqttAsyncClient = mqttAsyncClient;
		this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Connected", mqttConnectionElement, String.format("Connected to MQTT Broker using connection config: %s", this.mqttConnectionElement), true);
	}

	@Override
	public void onReconnect() {
		this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Reconnected", mqttConnectionElement, String.format("Reconnected to MQTT Broker using connection config: %s", this.mqttConnectionElement), true);
	}

	@Override
	public void onConnectFailed(Throwable e) {
		// Clearing the client makes the next publish try to connect again and report a failure if
		// it still cannot.
		this.mqttAsyncClient = null;
		this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connect", mqttConnectionElement, "An error occured while trying to connect to the MQTT broker: " + e.getMessage(), e, true);
	}

	@Override
	public void onDisconnect() {
		this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Disconnected", mqttConnectionElement, String.format("Disconnected from connection %s", this.mqttConnectionElement), true);
		// Cleared after reporting, so later publishes reconnect before sending.
		this.mqttAsyncClient = null;
	}

	/**
	 * @return the mqttConnectionElement
	 */
	public String getMqttConnectionElement() {
		return mqttConnectionElement;
	}

	/**
	 * @param mqttConnectionElement
	 */
	public void setMqttConnectionElement(String mqttConnectionElement) {
		this.mqttConnectionElement = mqttConnectionElement;
	}

	/**
	 * @return the enableControlPort
	 */
	public boolean getEnableControlPort() {
		return enableControlPort;
	}

	/**
	 * @param enableControlPort
	 */
	public void setEnableControlPort(boolean enableControlPort) {
		this.enableControlPort = enableControlPort;
	}

	/**
	 * @return the commandField
	 */
	public String getCommandField() {
		return commandField;
	}

	/**
	 * @param commandField
	 */
	public void setCommandField(String commandField) {
		this.commandField = commandField;
	}

	/**
	 * @return <code>true</code> if the Control Port is enabled, <code>false</code> if not.
	 */
	public boolean shouldEnableCommandField() {
		// Ties the command field setting to the control port flag.
		return this.enableControlPort;
	}

	/**
	 * @return the payloadField
	 */
	public String getPayloadField() {
		return payloadField;
	}

	/**
	 * @param payloadField
	 */
	public void setPayloadField(String payloadField) {
		this.payloadField = payloadField;
	}

	/**
	 * @return the topicField
	 */
	public String getTopicField() {
		return this.topicField;
	}

	/**
	 * @param topicField
	 */
	public void setTopicField(String topicField ) {
		this.topicField = topicField;
	}

	/**
	 * @return the qosField
	 */
	public String getQosField() {
		return qosField;
	}

	/**
	 * @param qosField
	 */
	public void setQosField(String qosField) {
		this.qosField = qosField;
	}

	/**
	 * @return the retainedField
	 */
	public String getRetainedField() {
		return retainedField;
	}

	/**
	 * @param retainedField
	 */
	public void setRetainedField(String retainedField) {
		this.retainedField = retainedField;
	}

	/**
	 * @return the enableStatusPort
	 */
	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	/**
	 * @param enableStatusPort
	 */
	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	/**
	 * @return the enablePendingDeliveryTokensPort
	 */
	public boolean getEnablePendingDeliveryTokensPort() {
		return enablePendingDeliveryTokensPort;
	}

	/**
	 * @param enablePendingDeliveryTokensPort
	 */
	public void setEnablePendingDeliveryTokensPort(boolean enablePendingDeliveryTokensPort) {
		this.enablePendingDeliveryTokensPort = enablePendingDeliveryTokensPort;
	}

	/**
	 * @return the enablePublishedStatusMessages
	 */
	public boolean getEnablePublishedStatusMessages() {
		return enablePublishedStatusMessages;
	}

	/**
	 * @param enablePublishedStatusMessages
	 */
	public void setEnablePublishedStatusMessages(boolean enablePublishedStatusMessages) {
		this.enablePublishedStatusMessages = enablePublishedStatusMessages;
	}

	/**
	 * @return <code>true</code> if the Status Port is enabled, <code>false</code> if not.
	 */
	public boolean shouldEnableEnablePublishedStatusMessages() {
		// Published-status messages can only be configured while the status port is enabled.
		return this.getEnableStatusPort();
	}

	/**
	 * @return the enableDeliveryCompleteStatusMessages
	 */
	public boolean getEnableDeliveryCompleteStatusMessages() {
		return enableDeliveryCompleteStatusMessages;
	}

	/**
	 * @param enableDeliveryCompleteStatusMessages
	 */
	public void setEnableDeliveryCompleteStatusMessages(boolean enableDeliveryCompleteStatusMessages) {
		this.enableDeliveryCompleteStatusMessages = enableDeliveryCompleteStatusMessages;
	}

	/**
	 * @return <code>true</code> if the Status Port is enabled, <code>false</code> if not.
	 */
	public boolean shouldEnableEnableDeliveryCompleteStatusMessages() {
		// Delivery-complete status messages can only be configured while the status port is
		// enabled.
		return this.getEnableStatusPort();
	}

	/**
	 * Get the log level to use for logging output.
	 * 
	 * @return the current log level.
	 */
	public LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * Set the log level to use for logging output.
	 * 
	 * @param logLevel
	 *            the log level to use.
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Returns this adapter's own field: the parent logger until init, then the level-specific one;
	 * the StatusPort built in typecheck receives whichever logger is current then.
	 */
	public Logger getLogger() {
		return logger;
	}
}
