/*
 * Turns Kafka records into data tuples for an operator that has an optional command input port and
 * optional status and metrics output ports. typecheck validates the properties, builds the output
 * schemas, and creates and configures the value and key deserializers. init resolves the runtime
 * schemas, builds the logger and status manager, and registers run to execute on its own thread.
 * processTuple only screens command tuples and queues copies of them; run drains them one per pass
 * and applies them to a map of KafkaSubscription objects, then has every subscription process its
 * records. suspend, resume and shutdown close or rebuild that map, and convertPayload turns raw
 * record bytes handed to it into data tuples.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;

/**
 * A StreamBase Adapter that consumes messages from an Apache Kafka Broker.
 * 
 * This adapter accepts control commands on an optional input stream. Via this
 * command input stream Kafka topics or topic patterns can be subscribed to and
 * unsubscribed from.
 * 
 * This adapter outputs tuples containing the topic name, partition, offset,
 * message timestamp, consumer name, optionally the high water mark, the message
 * formatted for the topic and selected output schema (String, Blob or Tuple), and
 * the key, if one was provided in the Kafka producer. An optional status and
 * metrics stream also can be enabled; which will output status messages on
 * events occurring in the adapter and Kafka consumer metrics respectively.
 */
public class KafkaConsumer extends InputAdapter implements Parameterizable, Runnable {
	
	private static final String DISPLAY_NAME = "TIBCO StreamBase Adapter For Apache Kafka Consumer";
	
	private static final String SHORT_DISPLAY_NAME = "Kafka Consumer";
	
	/**
	 * The data output and the command input are both port 0; they are different directions, so the
	 * shared number does not clash.
	 */
	public static short DATA_OUTPUT_PORT = 0; // Although these are marked non-final static,
												// they should not be modified.
	public static short CONTROL_INPUT_PORT = 0;
	public static final long serialVersionUID = 1442931796429l;
	
	/**
	 * The logger instance. Loggers are internally thread safe.
	 */
	private Logger logger;
	
	/**
	 * Applied in init through AdapterUtil.getLogger, so a change after init has no effect on the
	 * logger already built.
	 */
	private LogLevel logLevel = LogLevel.INFO;
	
	/**
	 * Schema of the message field when the value deserializer type is TUPLE, CUSTOM or AVRO; it is
	 * exposed through the getOutputSchema/setOutputSchema property, not through the outputSchema
	 * field below.
	 */
	private Schema userSchema;
	/**
	 * Schema of the myKey field when the key deserializer type is TUPLE, CUSTOM or AVRO; typecheck
	 * rejects a null or empty schema for those types.
	 */
	private Schema keyUserSchema;
	
	/**
	 * Schema of the tuples containing Kafka messages that the Operator passes
	 * downstream. This is passed to downstream Operators on port 0.
	 */
	private Schema outputSchema;
	
	/**
	 * Comma separated list of Kafka broker addresses i.e. 'kafka1:9092,kafka2:9092'
	 */
	private String brokers = "localhost:9092";
	
	/**
	 * Enable the command input port
	 */
	private boolean enableCommandPort = false;
	
	/**
	 * Enable the status output port
	 */
	private boolean enableStatusPort = false;
	
	/**
	 * Pass the command tuple through to the output tuples
	 */
	private boolean enablePassThroughFields = false;
	
	/**
	 * This adapter can optionally output status information on its status port.
	 * The port is only created when the associated "Enable Status Port"
	 * configuration option is set to true.
	 */
	protected StatusPort statusPort = null;
	
	/**
	 * Built in init around statusPort, which is still null when the status port is disabled;
	 * before init this field is null, so command handling must not run earlier.
	 */
	private LogStatusManager logStatusManager;
	
	/**
	 * The character set to use for Tuple fields of type String.
	 */
	private String characterSet = "UTF-8";
	
	/**
	 * Determines whether the default character set or the user-provided set, is
	 * set.
	 */
	private boolean useDefaultCharacterSet = true;
	
	/**
	 * To directly receive the value found at the end of the log:
	 */
	private boolean outputLatestOffsetStatusMessage = false;
	
	/**
	 * To directly receive the value found at the beginning of the log:
	 */
	private boolean outputBeginningOffsetStatusMessage = false;
	
	/**
	 * To output the high water mark (last log offset) with every message to enable
	 * real-time tracking on the stream.
	 */
	private boolean outputHighWaterMark = false;
	
	/**
	 * Enable the metrics port on the StreamBase runtime Operator
	 */
	private boolean enableMetricsPort = false;
	
	private boolean performCommit = false;
	
	/**
	 * typecheck rejects a negative value.
	 */
	private int pollWaitMS = 100;
	
	/**
	 * Set how to do deserializeType
	 */
	private KafkaCommon.DeserializeType deserializerType = KafkaCommon.DeserializeType.STRING;
	
	/**
	 * Class name loaded in typecheck for CUSTOM; for TUPLE, typecheck overwrites it with the
	 * TupleDeserializer class name, and AVRO ignores it.
	 */
	private String userDeserializerClass = "";
	private Class<?> deserializerClazz;
	private Deserializer<?> deserializerInstance;
	/**
	 * Extra key/value rows added to the deserializer's configure map after the built-in schema,
	 * charset and logger entries.
	 */
	private String[][] deserializerProperties;
	
	/**
	 * Set how to do KeyDeserializeType
	 */
	private KafkaCommon.DeserializeType keyDeserializerType = KafkaCommon.DeserializeType.STRING;
	
	private String userKeyDeserializerClass = "";
	private Class<?> keyDeserializerClazz;
	private Deserializer<?> keyDeserializerInstance;
	private String[][] keyDeserializerProperties;
	
	/**
	 * Queue of command tuples waiting to be handled by the run loop
	 */
	private final LinkedBlockingQueue<Tuple> commandTuples = new LinkedBlockingQueue<Tuple>();
	
	/**
	 * Collection of topic/partitions being streamed
	 */
	private final ConcurrentHashMap<String, KafkaSubscription> kafkaSubscriptions = new ConcurrentHashMap<String, KafkaSubscription>();
	
	private int defaultBufferSize = 64 * 1024;
	
	private int defaultFetchSize = 100000;
	
	private int defaultTimeout = 100000;
	
	private int maxFailureCount = 5;
	
	/**
	 * Handles into the command schema, resolved in typecheck; every one except commandField is
	 * null when the user's schema lacks that field, and run checks for null before reading.
	 */
	private Schema.Field commandField;
	private Schema.Field topicField;
	private Schema.Field patternField;
	private Schema.Field partitionField;
	private Schema.Field timeField;
	private Schema.Field offsetField;
	private Schema.Field clientIdField;
	private Schema.Field brokersField;
	private Schema.Field advancedConfigField;
	
	/**
	 * Set from the typecheck schema, then replaced in init by the runtime schema of the metrics
	 * port.
	 */
	private Schema metricsSchema;
	
	/**
	 * Both stay -1 until typecheck assigns them in order after port 0: with status and metrics
	 * enabled they are 1 and 2; with only metrics it is 1.
	 */
	private int statusPortNumber = -1;
	private int metricsPortNumber = -1;
	
	/**
	 * Defaults auto.offset.reset to latest; typecheck rejects any row whose key is not among
	 * ConsumerConfig.configNames().
	 */
	private String[][] advancedConfig = { { ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest" } };
	
	/**
	 * The logger taken here is replaced in init by one built with the configured log level.
	 */
	public KafkaConsumer() {
		super();
		
		this.logger = super.getLogger();
		
		setPortHints(0, 1);
		
		setDisplayName(DISPLAY_NAME);
		setShortDisplayName(SHORT_DISPLAY_NAME);
	}
	
	@Override
	public URL getIconResource(IconKind iconType) {
		// Maps each icon slot to a bundled PNG of matching size; any other kind gets null.
		switch (iconType) {
			case CANVAS_OVERLAY_ICON:
				return getClass().getResource("Kafka_48x48.png");
			case PALETTE_ICON_LARGE:
				return getClass().getResource("Kafka_32x32.png");
			case PALETTE_ICON_SMALL:
				return getClass().getResource("Kafka_16x16.png");
			default:
				return null;
		}
	}
	
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		int inputPorts = 0;
		
		if (getEnableCommandPort())
			inputPorts++;
		
		int outPorts = 1;
		
		if (getEnableStatusPort())
			outPorts++;
		
		if (getEnableMetricsPort())
			outPorts++;
		
		return new PortCounts(inputPorts, outPorts);
	}
	
	/**
	 * Reference control schema: command, topic, pattern, partition, time, offset, clientId, a
	 * brokers list of (host, port) tuples and an advancedConfig list of (key, value) tuples. An
	 * empty mainName yields an unnamed schema, which typecheck uses only for comparison.
	 */
	private Schema createControlSchema(String mainName) {
		return new Schema(
				(mainName.length() > 0 ? mainName + "ControlSchema" : ""),
				new Schema.Field[] {
						new Schema.Field("command",
								"Commands: " + getAvailableCommandsString(),
								CompleteDataType.forString()),
						new Schema.Field("topic", CompleteDataType.forString()),
						new Schema.Field( "pattern", CompleteDataType.forString() ),
						new Schema.Field("partition",
								CompleteDataType.forInt()),
						new Schema.Field("time", CompleteDataType.forLong()),
						new Schema.Field( "offset", CompleteDataType.forLong() ),
						new Schema.Field( "clientId", CompleteDataType.forString() ),
						new Schema.Field("brokers",
								CompleteDataType.forList(CompleteDataType.forTuple(
										new Schema("",
												new Schema.Field[] {
														new Schema.Field("host",
																CompleteDataType.forString()),
														new Schema.Field("port",
																CompleteDataType.forInt()) }
										)))),
						new Schema.Field("advancedConfig",
								CompleteDataType.forList(CompleteDataType.forTuple(
										new Schema("",
												new Schema.Field[] {
														new Schema.Field("key",
																CompleteDataType.forString()),
														new Schema.Field("value",
																CompleteDataType.forString()) }
										))))
				});
	}
	
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { createControlSchema(mainName) };
	}
	
	@Override
	public int[] getAsyncInputPorts() {
		return new int[] { 0 };
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		// A brokers value recognised as an Azure endpoint skips the per-broker check entirely.
		if (!KafkaCommon.isAzureEndPoint(brokers)) {
			
			for (String broker : brokers.split(",")) {
				// Each comma-separated entry needs text, a colon and digits, optionally followed
				// by bracketed text: "kafka1:9092" and "kafka1:9092[acks=all]" pass, while
				// "kafka1" fails.
				if (!broker.matches("(.+:\\d+)(\\[?.*\\])?")) {
					throw new PropertyTypecheckException(this, "brokers", "The kafka broker "
							+ broker
							+ " must be address:port with optional [config=value|config=value] or a valid Azure endpoint");
				}
			}
		}
		
		SBSimpleBeanInfo.checkCharsetProps(this, useDefaultCharacterSet, characterSet);

		// Check the command port
		if (getEnableCommandPort()) {
			Schema commandSchema = getInputSchema(CONTROL_INPUT_PORT);
			
				// command is the only reference field left out of the name set, and it is the one
				// field later code reads without a hasField check.
				AdapterUtil.validateSchema(this, createControlSchema(""),
						commandSchema, true, CONTROL_INPUT_PORT, "Command Port",
						new HashSet<String>(Arrays.asList(new String[] { "topic",
								"pattern", "partition", "time", "offset", "bufferSize",
								"fetchSize", "timeout", "clientId", "brokers",
								"advancedConfig" })),
						false, null);
			
			// Get field references
			try {
				this.commandField = commandSchema.getField("command");
				this.topicField = commandSchema.hasField("topic") ? commandSchema.getField("topic")
						: null;
				this.patternField = commandSchema.hasField("pattern")
						? commandSchema.getField("pattern") : null;
				this.partitionField = commandSchema.hasField("partition")
						? commandSchema.getField("partition") : null;
				this.timeField = commandSchema.hasField("time") ? commandSchema.getField("time")
						: null;
				this.offsetField = commandSchema.hasField("offset")
						? commandSchema.getField("offset") : null;
				this.clientIdField = commandSchema.hasField("clientId")
						? commandSchema.getField("clientId") : null;
				this.brokersField = commandSchema.hasField("brokers")
						? commandSchema.getField("brokers") : null;
				this.advancedConfigField = commandSchema.hasField("advancedConfig")
						? commandSchema.getField("advancedConfig") : null;
			} catch (TupleException e) {
				throw new TypecheckException(
						"Error typechecking control input port: " + e.getMessage(), e);
			}

			// With neither field, no subscribe command could name what to consume, so the schema
			// is rejected here.
			if (this.topicField == null && this.patternField == null) {
				throw new TypecheckException(
						String.format("Either a %s or %s field must be present in the input tuple",
								"topic", "pattern"));
			}
		}
		
		// Build the data output schema for port 0
		setOutputSchema(DATA_OUTPUT_PORT, typecheckDeserializer());
		int outputPort = DATA_OUTPUT_PORT + 1;

		if (getEnableStatusPort()) {
			statusPortNumber = outputPort++;
			// StatusPort receives the command schema only when pass-through is on and the command
			// port exists; otherwise it gets null.
			Schema commandSchema = (getEnablePassThroughFields() && getEnableCommandPort()) ? getInputSchema(CONTROL_INPUT_PORT)
					: null;
			statusPort = new StatusPort(statusPortNumber, this, getLogger(), commandSchema, true,
					false);
			setOutputSchema(statusPortNumber, statusPort.getSchema());
		}

		if (getEnableMetricsPort()) {
			metricsPortNumber = outputPort++;
			setOutputSchema(metricsPortNumber,
					new Schema("",
							new Schema.Field[] {
									new Schema.Field("metrics",
											CompleteDataType.forList(CompleteDataType.forTuple(new Schema(
													"", new Schema.Field[] {
															new Schema.Field("name",
																	CompleteDataType.forString()),
															new Schema.Field(
																	"description",
																	CompleteDataType.forString()),
															new Schema.Field("value",
																	CompleteDataType.forDouble()) }))))
									}));
			metricsSchema = getOutputSchema(metricsPortNumber);
		}
		
		// Only the key column is checked; values are not validated here.
		if (getAdvancedConfig() != null) {
			for (String[] advanced : getAdvancedConfig()) {
				String name = advanced[0];
				if (!ConsumerConfig.configNames().contains(name)) {
					throw new PropertyTypecheckException(this, "AdvancedConfig", String.format(
							"The key '%s' in the advanced config is not a valid Kafka consumer configuration",
							name));
				}
			}
		}

		if (getPollWaitMS() < 0) {
			throw new PropertyTypecheckException(this, "pollWaitMS",
					"The poll wait time must not be a negative number");
		}
	}

	/**
	 * Build the data output port schema and set up the deserializers
	 * 
	 * @throws PropertyTypecheckException
	 */
	private Schema typecheckDeserializer() throws PropertyTypecheckException {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("topic", CompleteDataType.forString()));
		fields.add(new Schema.Field("offset", CompleteDataType.forLong()));
		fields.add(new Schema.Field("timestamp", CompleteDataType.forLong()));
		fields.add(new Schema.Field("partition", CompleteDataType.forInt()));
		fields.add(new Schema.Field("consumerName", CompleteDataType.forString()));

		if (getOutputHighWaterMark()) {
			fields.add(new Schema.Field("highWaterMark", CompleteDataType.forLong()));
		}
		
		switch (deserializerType) {
			case BLOB:
				fields.add(new Schema.Field("message", CompleteDataType.forBlob()));
			break;
			case STRING:
				fields.add(new Schema.Field("message", CompleteDataType.forString()));
			break;
			case TUPLE:
				// No break: TUPLE sets the class name and then runs the CUSTOM path, which loads
				// TupleDeserializer by that name.
				this.userDeserializerClass = TupleDeserializer.class.getName();
			case CUSTOM:
			case AVRO:
				if (userSchema == null || userSchema.getFieldCount() <= 0) {
					throw new PropertyTypecheckException(this, "outputSchema",
							"A user defined schema is required");
				}
				
				// AVRO uses AvroDeserializer directly; only TUPLE and CUSTOM go through the class
				// loader.
				if (this.deserializerType.equals(KafkaCommon.DeserializeType.AVRO)) {
					this.deserializerClazz = AvroDeserializer.class;
				} else {
					try {
						this.deserializerClazz = getClass().getClassLoader()
								.loadClass(userDeserializerClass);
					} catch (ClassNotFoundException e) {
						throw new PropertyTypecheckException(this, "userDeserializerClass", Msg.format(
								"Could not load deserializer {0} - exception {1}",
								userDeserializerClass, e.getMessage()));
					}
				}
				
				// Rejects a loaded class that does not implement Kafka's Deserializer before any
				// attempt to instantiate it.
				if (!Deserializer.class.isAssignableFrom(this.deserializerClazz)) {
					throw new PropertyTypecheckException(this, "userDeserializerClass", Msg.format(
							"Load deserializer {0}, but it is not assignable from org.apache.kafka.common.serialization.Deserializer",
							userDeserializerClass));
				}
				
				try {
					// Class.newInstance needs an accessible no-argument constructor; any failure
					// here becomes a typecheck error naming the class.
					this.deserializerInstance = (Deserializer<?>) this.deserializerClazz
							.newInstance();
				} catch (Exception e) {
					throw new PropertyTypecheckException(this, "userDeserializerClass", Msg.format(
							"Could not instanciate deserializer {0} - exception {1}",
							userDeserializerClass, e.getMessage()));
				}
				
				// for tuple deserializer pass these settings in
				Map<String, Object> config = new HashMap<String, Object>();
				// The user schema, charset choice and logger are passed as ordinary configure
				// entries, so a deserializer reads them by these key names.
				config.put("schema", userSchema);
				config.put("useDefaultCharacterSet", useDefaultCharacterSet);
				config.put("characterSet", characterSet);
				config.put("logger", this.logger);
				
				KafkaCommon.copyConfigValues(config, this.deserializerProperties);
				
				try {
					// The false argument tells the Kafka Deserializer it handles record values,
					// not keys.
					this.deserializerInstance.configure(config, false);
				} catch (Exception e) {
					throw new PropertyTypecheckException(this, "deserializerType",
							"Error setting up the deserializer: " + e.getMessage(), e);
				}
				
				// The message field is a tuple of userSchema, so the deserializer must return
				// tuples of that schema.
				fields.add(new Schema.Field("message", CompleteDataType.forTuple(userSchema)));
			break;
			default:
			break;
		}
		
		// Mirrors the value switch above, with keyUserSchema, the key class name and a field named
		// myKey.
		switch (keyDeserializerType) {
			case BLOB:
				fields.add(new Schema.Field("myKey", CompleteDataType.forBlob()));
			break;
			case STRING:
				fields.add(new Schema.Field("myKey", CompleteDataType.forString()));
			break;
			case TUPLE:
				this.userKeyDeserializerClass = TupleDeserializer.class.getName();
			case CUSTOM:
			case AVRO:
				if (keyUserSchema == null || keyUserSchema.getFieldCount() <= 0) {
					throw new PropertyTypecheckException(this, "keyOutputSchema",
							"A user defined schema is required");
				}
				
				if (this.keyDeserializerType.equals(KafkaCommon.DeserializeType.AVRO)) {
					this.keyDeserializerClazz = AvroDeserializer.class;
				} else {
					try {
						this.keyDeserializerClazz = getClass().getClassLoader()
								.loadClass(userKeyDeserializerClass);
					} catch (ClassNotFoundException e) {
						throw new PropertyTypecheckException(this, "userKeyDeserializerClass", Msg.format(
								"Could not load key deserializer {0} - exception {1}",
								userKeyDeserializerClass, e.getMessage()));
					}
				}
				
				if (!Deserializer.class.isAssignableFrom(this.keyDeserializerClazz)) {
					throw new PropertyTypecheckException(this, "userKeyDeserializerClass", Msg.format(
							"Load key deserializer {0}, but it is not assignable from org.apache.kafka.common.serialization.Deserializer",
							userKeyDeserializerClass));
				}
				
				try {
					this.keyDeserializerInstance = (Deserializer<?>) this.keyDeserializerClazz.newInstance();
				} catch (Exception e) {
					throw new PropertyTypecheckException(this, "userKeyDeserializerClass", Msg.format(
							"Could not instanciate key deserializer {0} - exception {1}",
							userKeyDeserializerClass, e.getMessage()));
				}
				
				// for tuple deserializer pass these settings in
				Map<String, Object> config = new HashMap<String, Object>();
				config.put("schema", keyUserSchema);
				config.put("useDefaultCharacterSet", useDefaultCharacterSet);
				config.put("characterSet", characterSet);
				config.put("logger", this.logger);
				
				KafkaCommon.copyConfigValues(config, this.keyDeserializerProperties);
				
				try {
					// true marks this instance as the key deserializer in Kafka's configure
					// contract.
					this.keyDeserializerInstance.configure(config, true);
				} catch (Exception e) {
					throw new PropertyTypecheckException(this, "keyDeserializerType",
							"Error setting up the deserializer: " + e.getMessage(), e);
				}
				
				fields.add(new Schema.Field("myKey", CompleteDataType.forTuple(keyUserSchema)));
			break;
			default:
			break;
		}
		
		// pass through fields
		if (getEnableCommandPort() && getEnablePassThroughFields()) {
			fields.add(new Schema.Field("passThrough",
					CompleteDataType.forTuple(this.getInputSchema(CONTROL_INPUT_PORT))));
		}
		
		return new Schema("", fields);
	}
	
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		try {
			// Handle commands
			if (tuple.isNull("command") || (!tuple.getString("command").equalsIgnoreCase("subscribe")
					&& !tuple.getString("command").equalsIgnoreCase("unsubscribe")
					&& !tuple.getString("command").equalsIgnoreCase("updateBrokers")
					&& !tuple.getString("command").equalsIgnoreCase("pause")
					&& !tuple.getString("command").equalsIgnoreCase("resume")
					&& !tuple.getString("command").equalsIgnoreCase("metrics"))) {
				this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Command", "",
						"command can not be null and must be one of "
								+ getAvailableCommandsString());
			} else {
				commandTuples.add(tuple.clone());
			}
		} catch (Exception e) {
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Command",
					tuple.toString(true), "Error processing tuple: " + e.getMessage(), e, tuple);
		}
	}
	
	private String getAvailableCommandsString() {
		return "subscribe, unsubscribe, updateBrokers, pause, or resume";
	}
	
	@Override
	public void init() throws StreamBaseException {
		super.init();
		this.logger = AdapterUtil.getLogger(this, getLogLevel());
		this.logStatusManager = new LogStatusManager(this.logger, statusPort, true);
		
		this.outputSchema = getRuntimeOutputSchema(DATA_OUTPUT_PORT);

		if (getEnableMetricsPort()) {
			metricsSchema = getRuntimeOutputSchema(metricsPortNumber);
		}

		// Registers this instance under its fully qualified name in the shared object.
		KafkaConsumerSharedObject.getSharedObject(this).registerInstance(
				this.getFullyQualifiedName(), this);

		registerRunnable("KafkaConsumer", this, true);
	}

	/**
	 * Just an alias for {@code Thread.sleep()} but with no required exception
	 * handling at the call point (it is caught internally).
	 * 
	 * @param milliseconds Time to sleep
	 */
	private void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ignore) {
			// ignored
		}
	}
	
	/**
	 * Convert the Tuple list to a java Properties object
	 * 
	 * @param config List of Tuples with two fields, 'key' and 'value'
	 *            which are added as key value pairs to the Properties object
	 * @return The converted Properties object
	 * @throws NullValueException Tuple field manipulation
	 * @throws TupleException Tuple field manipulation
	 */
	private Properties convertTupleAdvancedConfig(List<?> config)
			throws NullValueException, TupleException {
		if (config == null) {
			return null;
		}
		Properties advancedConfig = new Properties();
		
		for (Object item : config) {
			// A list element that is not a Tuple throws ClassCastException, which run's catch
			// reports for that pass.
			Tuple tuple = (Tuple) item;
			
			String key = tuple.getSchema().hasField("key") && !tuple.isNull("key")
					? tuple.getString("key") : "";
			String value = tuple.getSchema().hasField("value") && !tuple.isNull("value")
					? tuple.getString("value") : "";
			
			if (!Util.isEmpty(key)) {
				advancedConfig.put(key, value);
			}
		}
		
		return advancedConfig;
	}
	
	@Override
	public void run() {
		while (shouldRun()) {
			Tuple tuple = null;
			try {
				tuple = commandTuples.poll();
				if (tuple != null) {
					// The following references may be null depending on the input
					// schema definition
					String command = tuple.isNull(commandField) ? ""
							: tuple.getString(this.commandField);
					String topic = (this.topicField != null && !tuple.isNull(this.topicField))
							? tuple.getString(this.topicField) : "";
					String pattern = (this.patternField != null && !tuple.isNull(this.patternField))
							? tuple.getString(this.patternField) : null;
					int partition = (this.partitionField != null
							&& !tuple.isNull(this.partitionField)) ? tuple.getInt(this.partitionField)
									: -1;
					Long time = (this.timeField != null && !tuple.isNull(this.timeField))
							? tuple.getLong(this.timeField) : null;
					Long offset = (this.offsetField != null && !tuple.isNull(this.offsetField))
							? tuple.getLong(this.offsetField) : null;
					String clientId = (this.clientIdField != null
							&& !tuple.isNull(this.clientIdField)) ? tuple.getString(this.clientIdField)
									: null;
					List<?> brokers = (this.brokersField != null && !tuple.isNull(this.brokersField))
							? tuple.getList(this.brokersField) : null;
					Properties advanceConfig = convertTupleAdvancedConfig(
							(this.advancedConfigField != null && !tuple.isNull(this.advancedConfigField))
									? tuple.getList(this.advancedConfigField) : null);
					// Map key for topic subscriptions: topic "orders" with partition 3 gives
					// "orders-3"; partition -1 gives "orders".
					String topicPartitionKey = topic + (partition >= 0 ? "-" + partition : "");
					String partitionTopicMsg = partition >= 0 ? "topic-partition" : "topic";
					
					// Handle start reading topic command
					if (command.equalsIgnoreCase("subscribe")) {
						
						if (Util.isEmpty(topic) && Util.isEmpty(pattern)) {
							this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR,
									"Subscribe", "Subscribe",
									String.format("The %s command requires a %s or %s field.",
											"subscribe", "topic", "pattern"),
									tuple);
						} else if (pattern != null) {
							try {
								Pattern.compile(pattern);
							} catch (PatternSyntaxException e) {
								this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR,
										"Subscribe", "Subscribe",
										String.format("The %s command requires a valid regex %s field.",
												"subscribe", "pattern"),
										tuple);
								// continue restarts the loop, so this pass skips processing the
								// subscriptions below.
								continue;
							}
							
							// A regex has been subscribed to
							KafkaSubscription kafkaSubscription = new KafkaSubscription(this,
									tuple.clone(), topic, pattern, time, offset, -1,
									this.getLogStatusManager(), clientId, outputLatestOffsetStatusMessage,
									outputBeginningOffsetStatusMessage);
							long readOffset = kafkaSubscription.startup(advanceConfig);
							// A subscription is kept when startup returns an offset of zero or
							// more, or when no partition was requested; otherwise nothing is
							// stored or reported.
							if (readOffset >= 0 || partition == -1) {
								// Unlike topic subscriptions, a repeated pattern replaces the
								// stored one, and the previous subscription is closed.
								KafkaSubscription previousSubscription = kafkaSubscriptions.put(pattern,
										kafkaSubscription);
								if (previousSubscription != null) {
									previousSubscription.close();
								}
								this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO,
										"Subscribe", pattern,
										"Subscription to pattern '" + pattern + "' initiated.", tuple);
							}
						} else if (kafkaSubscriptions.containsKey(topicPartitionKey) == false) {
							KafkaSubscription kafkaSubscription = new KafkaSubscription(this,
									tuple.clone(), topic, pattern, time, offset, partition,
									this.getLogStatusManager(), clientId, outputLatestOffsetStatusMessage,
									outputBeginningOffsetStatusMessage);
							long readOffset = kafkaSubscription.startup(advanceConfig);
							if (readOffset >= 0 || partition == -1) {
								kafkaSubscriptions.put(topicPartitionKey, kafkaSubscription);
								this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO,
										"Subscribe", topicPartitionKey,
										"Subscription to " + partitionTopicMsg + " '" + topicPartitionKey
												+ "'" + (partition == -1 ? "" : " with offset " + readOffset)
												+ " initiated.",
										tuple);
							}
						} else {
							this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Subscribe",
									topic,
									"The " + partitionTopicMsg + " '" + topicPartitionKey
											+ "' has already been subscribed to and will be ignored.",
									tuple);
						}
					}
					
					// Handle stop reading topic command
					else if (command.equalsIgnoreCase("unsubscribe")) {
						
						// Topic-partition names are collected before close, so the status messages
						// can still list what the subscription held.
						List<String> unsubTopics = new ArrayList<String>();
						
						if (pattern != null) {
							if (kafkaSubscriptions.containsKey(pattern)) {
								KafkaSubscription kafkaSubscription = kafkaSubscriptions.get(pattern);
								unsubTopics.addAll(getUnsubscribeTopicPartitionList(kafkaSubscription));
								kafkaSubscription.close();
								kafkaSubscriptions.remove(pattern);
								
								sendUnsubscribeStatusMessages(unsubTopics, tuple);
							} else {
								this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN,
										"Unsubscribe", pattern,
										"The pattern '" + pattern
												+ "' is not currently subscribed to and the command will be ignored.",
										tuple);
							}
						} else if (Util.isEmpty(topic)) {
							
							// No pattern and no topic means unsubscribe everything, pattern
							// subscriptions included.
							for (Map.Entry<String, KafkaSubscription> entry : kafkaSubscriptions
									.entrySet()) {
								unsubTopics.addAll(getUnsubscribeTopicPartitionList(entry.getValue()));
								entry.getValue().close();
							}
							kafkaSubscriptions.clear();
							
							sendUnsubscribeStatusMessages(unsubTopics, tuple);
						} else if (kafkaSubscriptions.containsKey(topicPartitionKey)) {
							KafkaSubscription kafkaSubscription = kafkaSubscriptions.get(topicPartitionKey);
							unsubTopics.addAll(getUnsubscribeTopicPartitionList(kafkaSubscription));
							kafkaSubscription.close();
							kafkaSubscriptions.remove(topicPartitionKey);
							
							sendUnsubscribeStatusMessages(unsubTopics, tuple);
						} else {
							this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN,
									"Unsubscribe", topicPartitionKey,
									"The " + partitionTopicMsg + " '" + topicPartitionKey
											+ "' is not currently subscribed to and the command will be ignored.",
									tuple);
						}
					} else if (command.equalsIgnoreCase("pause")) {
						// pause and resume are passed to every subscription with the raw topic and
						// partition (-1 if absent); which partitions are affected is decided
						// inside KafkaSubscription.
						for (Map.Entry<String, KafkaSubscription> entry : kafkaSubscriptions
								.entrySet()) {
							entry.getValue().pause(topic, partition);
						}
					} else if (command.equalsIgnoreCase("resume")) {
						for (Map.Entry<String, KafkaSubscription> entry : kafkaSubscriptions
								.entrySet()) {
							entry.getValue().resume(topic, partition);
						}
					} else if (command.equalsIgnoreCase("updateBrokers")) {
						// Host/port tuples are joined into "h1:9092,h2:9093" and stored as the
						// brokers property; no existing subscription is touched here.
						if (brokers != null && brokers.size() > 0) {
							// convert the tuple list to a single csv list
							List<String> brokersStrings = new ArrayList<String>();
							
							for (Object brokerObject : brokers) {
								Tuple brokerTuple = (Tuple) brokerObject;
								brokersStrings.add(
										brokerTuple.getString("host") + ":" + brokerTuple.getInt("port"));
							}
							
							this.setBrokers(StringUtils.join(brokersStrings, ","));
						} else {
							// invalid broker list
							this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN,
									"UpdateBrokers", "UpdateBrokers",
									"A list of brokers is required when performing the updateBrokers command.",
									tuple);
						}
					} else if (command.equalsIgnoreCase("metrics")) {
						// Sends one metrics tuple per subscription, each holding a list of (name,
						// description, value) entries.
						if (getEnableMetricsPort()) {
							for (Map.Entry<String, KafkaSubscription> entry : kafkaSubscriptions
									.entrySet()) {
								Tuple outputTuple = metricsSchema.createTuple();
								
								Schema metricSchema = metricsSchema.getField("metrics").getElementType()
										.getSchema();
								
								ArrayList<Tuple> metricTuples = new ArrayList<Tuple>();
								Map<MetricName, ? extends Metric> metrics = entry.getValue().getMetrics();
								
								for (Map.Entry<MetricName, ? extends Metric> metric : metrics.entrySet()) {
									Tuple metricTuple = metricSchema.createTuple();
									
									Map<String, String> tags = metric.getKey().tags();
									
									// Topic and partition tags prefix the metric name: tags
									// topic=orders and partition=3 with metric records-lag give
									// "orders-3.records-lag"; with neither tag, just
									// "records-lag".
									metricTuple
											.setString("name",
													(tags.containsKey("topic") ? tags.get("topic") + "-"
															: "")
															+ (tags.containsKey("partition")
																	? tags.get("partition") + "."
																	: "")
															+ metric.getKey().name());
									metricTuple.setString("description", metric.getKey().description());
									metricTuple.setDouble("value", metric.getValue().value());
									
									metricTuples.add(metricTuple);
								}
								
								outputTuple.setList("metrics", metricTuples);

								this.sendOutput(metricsPortNumber, outputTuple);
							}
						} else {
							this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR,
									"Metrics", "", "The metrics port is not enabled.");
						}
					}
				}
				
				// Sums getLastReadCount over the subscriptions whose process succeeded this pass,
				// and decides whether the loop sleeps.
				long totalReadCount = 0;

				ArrayList<String> failedTopics = new ArrayList<String>();

				// Loop through the topic list and read any tuples from the messages queue
				for (Map.Entry<String, KafkaSubscription> kafkaSubscriptionSet : kafkaSubscriptions
						.entrySet()) {
					// Failed keys are gathered and removed after the loop, not during it.
					if (!kafkaSubscriptionSet.getValue().process()) {
						failedTopics.add(kafkaSubscriptionSet.getKey());
					} else {
						totalReadCount += kafkaSubscriptionSet.getValue().getLastReadCount();
					}
				}
				
				for (String failedTopic : failedTopics) {
					kafkaSubscriptions.remove(failedTopic);
					
					// The label depends only on whether the key contains a hyphen.
					String partitionTopicMsg = failedTopic.contains("-") ? "topic-partition" : "topic";
					
					this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe",
							failedTopic, "The " + partitionTopicMsg + " '" + failedTopic + "' failed.");
				}
				
				// if no messages were read this round, sleep for a while.
				if (totalReadCount == 0) {
					// Keeps an idle loop from spinning; a pass that handled a command but read no
					// messages also sleeps.
					sleep(100);
				}
			} catch (Exception e) {
				// Any exception ends only the current pass; the loop continues with the next one.
				this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Command",
						tuple == null ? "" : tuple.toString(true), "Error: " + e.getMessage(), e, tuple);
			}
		}
		
		for (Map.Entry<String, KafkaSubscription> kafkaSubscriptionSet : kafkaSubscriptions
				.entrySet()) {
			kafkaSubscriptionSet.getValue().close();
		}
		
		kafkaSubscriptions.clear();
	}
	
	/**
	 * Uses TopicPartition.toString, which Kafka renders as topic-partition, for example
	 * "orders-3".
	 */
	private List<String> getUnsubscribeTopicPartitionList(KafkaSubscription kafkaSubscription) {
		List<String> unsubscribeTopicPartitions = new ArrayList<String>();
		
		for (Map.Entry<String, TopicPartition> entryTopicPart : kafkaSubscription.getTopicPartitions()
				.entrySet()) {
			unsubscribeTopicPartitions.add(entryTopicPart.getValue().toString());
		}
		return unsubscribeTopicPartitions;
	}
	
	private void sendUnsubscribeStatusMessages(List<String> unsubscribeTopicPartitions,
			Tuple tuple) {
		// send an unsubscribe message for each partition started
		for (String topicPart : unsubscribeTopicPartitions) {
			getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "Unsubscribe",
					topicPart, "Unsubscribe from topic-partition '" + topicPart + "' successful.",
					tuple);
		}
	}
	
	/**
	 * Builds one data tuple from raw bytes and sends it on port 0. A null payload leaves message
	 * null, a null key leaves myKey null, and pass-through copies subscribeTuple only when the
	 * command port and pass-through are both on. Any Throwable, including a deserializer failure,
	 * is reported and drops only this record.
	 */
	public void convertPayload(Tuple subscribeTuple, byte[] payloadBytes, byte[] keyBytes,
			String topic, int partition, long offset, long timestamp, long highWaterMark) {

		Tuple outputTuple = this.outputSchema.createTuple();

		try {
			outputTuple.setString("topic", topic);
			outputTuple.setInt("partition", partition);
			outputTuple.setLong("offset", offset);
			outputTuple.setLong("timestamp", timestamp);
			outputTuple.setString("consumerName", getFullyQualifiedName());
			
			if (getOutputHighWaterMark()) {
				outputTuple.setLong("highWaterMark", highWaterMark);
			}
			
			if (payloadBytes != null) {
				switch (deserializerType) {
					case BLOB:
						// Set message field directly to message
						outputTuple.setBlobBuffer("message", ByteArrayView.makeCopiedView(payloadBytes));
					break;
					
					case STRING:
						// Set message field directly to message
						if (useDefaultCharacterSet) {
							// The platform default charset is used when useDefaultCharacterSet is
							// true; otherwise characterSet is used, and an unknown name throws
							// into the catch below.
							outputTuple.setString("message", new String(payloadBytes));
						} else {
							outputTuple.setString("message", new String(payloadBytes, characterSet));
						}
					break;
					case TUPLE:
					case CUSTOM:
					case AVRO:
						// The configured deserializer must return a Tuple matching userSchema, or
						// the cast or setTuple fails and the record is reported as a conversion
						// error.
						Tuple messageTuple = (Tuple) this.deserializerInstance.deserialize(topic,
								payloadBytes);
						
						// Set message field directly to message
						outputTuple.setTuple("message", messageTuple);
					break;
					default:
					break;
				}
			}
			
			// if the key is present set to the output
			if (keyBytes != null) {
				switch (keyDeserializerType) {
					case BLOB:
						outputTuple.setBlobBuffer("myKey", ByteArrayView.makeCopiedView(keyBytes));
					break;
					
					case STRING:
						if (useDefaultCharacterSet) {
							outputTuple.setString("myKey", new String(keyBytes));
						} else {
							outputTuple.setString("myKey", new String(keyBytes, characterSet));
						}
					break;
					case TUPLE:
					case CUSTOM:
					case AVRO:
						Tuple keyTuple = (Tuple) this.keyDeserializerInstance.deserialize(topic,
								keyBytes);
						
						outputTuple.setTuple("myKey", keyTuple);
					break;
					default:
					break;
				}
			}
			
			// pass through set values from the input tuple
			if (getEnableCommandPort() && getEnablePassThroughFields()) {
				outputTuple.setTuple("passThrough", subscribeTuple);
			}
			
			this.sendOutput(DATA_OUTPUT_PORT, outputTuple);
		} catch (Throwable e) {
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Convert", topic,
					"Error converting message for topic '" + topic + "': " + e.getMessage(), e);
		}
	}
	
	public void commitSync() {
		// Every commit variant fans out to all current subscriptions; the offsets map, when given,
		// is handed whole to each one.
		for (KafkaSubscription subscription : kafkaSubscriptions.values()) {
			subscription.commitSync();
		}
	}

	public void commitSync(Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata) {
		for (KafkaSubscription subscription : kafkaSubscriptions.values()) {
			subscription.commitSync(offsetAndMetadata);
		}
	}

	public void commitAsync(OffsetCommitCallback offsetCommitCallback) {
		for (KafkaSubscription subscription : kafkaSubscriptions.values()) {
			subscription.commitAsync(offsetCommitCallback);
		}
	}

	public void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata,
			OffsetCommitCallback offsetCommitCallback) {
		for (KafkaSubscription subscription : kafkaSubscriptions.values()) {
			subscription.commitAsync(offsetAndMetadata, offsetCommitCallback);
		}
	}

	@Override
	public void shutdown() {
		// close the consumers

		for (Map.Entry<String, KafkaSubscription> kafkaSubscriptionSet : kafkaSubscriptions
				.entrySet()) {
			kafkaSubscriptionSet.getValue().close();
		}
		
		kafkaSubscriptions.clear();
	}
	
	/**
	 * Filled by suspend and drained by resume; it holds the subscribe tuple of each subscription
	 * that was active.
	 */
	private List<Tuple> suspendedTuples = new ArrayList<Tuple>();

	/**
	 * Saves each subscription's original command tuple before closing it, then clears the map, so
	 * resume can rebuild the same subscriptions.
	 */
	public void suspend() throws Exception {
		suspendedTuples.clear();

		// keep the subscription tuples of all active subscriptions so they can be
		// sent again as subscribe commands on resume()
		for (Map.Entry<String, KafkaSubscription> kafkaSubscriptionSet : kafkaSubscriptions
				.entrySet()) {
			suspendedTuples.add(kafkaSubscriptionSet.getValue().getSubscriptionTuple());
			kafkaSubscriptionSet.getValue().close();
		}
		
		kafkaSubscriptions.clear();
	}

	/**
	 * Resubscription happens on the run thread as ordinary queued subscribe commands, which carry
	 * whatever topic, pattern, time and offset fields they first had.
	 */
	public void resume() throws Exception {
		// re-submit the active topics
		for (Tuple tuple : suspendedTuples) {
			commandTuples.add(tuple.clone());
		}

		suspendedTuples.clear();
	}

	public String getBrokers() {
		return brokers;
	}

	public void setBrokers(String brokers) {
		this.brokers = brokers;
	}

	public KafkaCommon.DeserializeType getDeserializerType() {
		return deserializerType;
	}

	public void setDeserializerType(KafkaCommon.DeserializeType deserializerType) {
		this.deserializerType = deserializerType;
	}
	
	public String getUserDeserializerClass() {
		return userDeserializerClass;
	}

	public void setUserDeserializerClass(String userDeserializerClass) {
		this.userDeserializerClass = userDeserializerClass;
	}

	/**
	 * Enablement rules for the property editor: the value class field needs CUSTOM, and the value
	 * properties also need a non-empty class name.
	 */
	public boolean shouldEnableUserDeserializerClass() {
		return this.deserializerType == KafkaCommon.DeserializeType.CUSTOM;
	}

	public String[][] getDeserializerProperties() {
		return deserializerProperties;
	}

	public void setDeserializerProperties(String[][] deserializerProperties) {
		this.deserializerProperties = deserializerProperties;
	}

	public boolean shouldEnableDeserializerProperties() {
		return this.deserializerType == KafkaCommon.DeserializeType.CUSTOM
				&& !Util.isEmpty(userDeserializerClass);
	}
	
	public KafkaCommon.DeserializeType getKeyDeserializerType() {
		return keyDeserializerType;
	}

	public void setKeyDeserializerType(KafkaCommon.DeserializeType keyDeserializerType) {
		this.keyDeserializerType = keyDeserializerType;
	}

	public String getUserKeyDeserializerClass() {
		return userKeyDeserializerClass;
	}

	public void setUserKeyDeserializerClass(String userKeyDeserializerClass) {
		this.userKeyDeserializerClass = userKeyDeserializerClass;
	}

	/**
	 * The key class field needs CUSTOM and a non-empty class name, while the key properties need
	 * only CUSTOM, the reverse of the value-side rules.
	 */
	public boolean shouldEnableUserKeyDeserializerClass() {
		return this.keyDeserializerType == KafkaCommon.DeserializeType.CUSTOM
				&& !Util.isEmpty(userKeyDeserializerClass);
	}

	public String[][] getKeyDeserializerProperties() {
		return keyDeserializerProperties;
	}

	public void setKeyDeserializerProperties(String[][] keyDeserializerProperties) {
		this.keyDeserializerProperties = keyDeserializerProperties;
	}

	public boolean shouldEnableKeyDeserializerProperties() {
		return this.keyDeserializerType == KafkaCommon.DeserializeType.CUSTOM;
	}

	public boolean getUseDefaultcharacterSet() {
		return useDefaultCharacterSet;
	}

	public void setUseDefaultcharacterSet(boolean useDefaultCharacterSet) {
		this.useDefaultCharacterSet = useDefaultCharacterSet;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	public boolean shouldEnableCharacterSet() {
		return !useDefaultCharacterSet;
	}

	public boolean getEnableCommandPort() {
		return enableCommandPort;
	}

	public void setEnableCommandPort(boolean enableCommandPort) {
		this.enableCommandPort = enableCommandPort;
	}

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	public boolean getEnablePassThroughFields() {
		return enablePassThroughFields;
	}

	/**
	 * Pass-through is editable only while the command port is enabled, since its field copies the
	 * command tuple.
	 */
	public boolean shouldEnableEnablePassThroughFields() {
		return getEnableCommandPort();
	}

	public void setEnablePassThroughFields(boolean enablePassThroughFields) {
		this.enablePassThroughFields = enablePassThroughFields;
	}

	public int getDefaultBufferSize() {
		return defaultBufferSize;
	}

	public void setDefaultBufferSize(int defaultBufferSize) {
		this.defaultBufferSize = defaultBufferSize;
	}

	public int getDefaultFetchSize() {
		return defaultFetchSize;
	}

	public void setDefaultFetchSize(int defaultFetchSize) {
		this.defaultFetchSize = defaultFetchSize;
	}

	public int getDefaultTimeout() {
		return defaultTimeout;
	}

	public void setDefaultTimeout(int defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}

	public int getMaxFailureCount() {
		return maxFailureCount;
	}

	public void setMaxFailureCount(int maxFailureCount) {
		this.maxFailureCount = maxFailureCount;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}

	/**
	 * Returns the user message schema (userSchema), not the data port schema held in the
	 * outputSchema field.
	 */
	public Schema getOutputSchema() {
		return userSchema;
	}

	public void setOutputSchema(Schema outputSchema) {
		this.userSchema = outputSchema;
	}

	public Schema getKeyOutputSchema() {
		return keyUserSchema;
	}

	public void setKeyOutputSchema(Schema keyUserSchema) {
		this.keyUserSchema = keyUserSchema;
	}

	public boolean getOutputLatestOffsetStatusMessage() {
		return outputLatestOffsetStatusMessage;
	}

	public void setOutputLatestOffsetStatusMessage(boolean outputLatestOffsetStatusMessage) {
		this.outputLatestOffsetStatusMessage = outputLatestOffsetStatusMessage;
	}

	public boolean getOutputBeginningOffsetStatusMessage() {
		return outputBeginningOffsetStatusMessage;
	}

	public void setOutputBeginningOffsetStatusMessage(boolean outputBeginningOffsetStatusMessage) {
		this.outputBeginningOffsetStatusMessage = outputBeginningOffsetStatusMessage;
	}

	public boolean getOutputHighWaterMark() {
		return outputHighWaterMark;
	}

	public void setOutputHighWaterMark(boolean outputHighWaterMark) {
		this.outputHighWaterMark = outputHighWaterMark;
	}

	public boolean getEnableMetricsPort() {
		return enableMetricsPort;
	}

	public void setEnableMetricsPort(boolean enableMetricsPort) {
		this.enableMetricsPort = enableMetricsPort;
	}
	
	public boolean getPerformCommit() {
		return performCommit;
	}
	
	public void setPerformCommit(boolean performCommit) {
		this.performCommit = performCommit;
	}

	public int getPollWaitMS() {
		return pollWaitMS;
	}

	public void setPollWaitMS(int pollWaitMS) {
		this.pollWaitMS = pollWaitMS;
	}

	public String[][] getAdvancedConfig() {
		return advancedConfig;
	}

	public void setAdvancedConfig(String[][] advancedConfig) {
		this.advancedConfig = advancedConfig;
	}

	/**
	 * Null until init has run.
	 */
	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}

}
