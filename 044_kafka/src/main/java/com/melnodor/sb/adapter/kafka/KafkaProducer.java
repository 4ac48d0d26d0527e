/*
 * Publishes incoming tuples to Kafka topics as an output adapter with optional command, status,
 * metrics and pass-through ports. typecheck checks the properties and the data schema, picks and
 * configures the value and key serializers, and numbers the enabled output ports in a fixed order:
 * status, then metrics, then pass-through. init binds the runtime schemas and registers this
 * object as a runnable, whose run method connects at startup if asked to. Data tuples become
 * ProducerRecords sent either blocking or asynchronously, and a shared callback reports failures
 * and emits pass-through tuples. The shared kafkaProducer field is null while disconnected, and
 * lastInputTuple carries the latest data and command tuples into every status message.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;

/**
 * Extends the framework's output adapter and also implements Runnable, so init can register it and
 * have run perform the startup connection and then idle until shutdown.
 */
public class KafkaProducer extends OutputAdapter implements Parameterizable, Runnable {

	private static final String DISPLAY_NAME = "TIBCO StreamBase Adapter For Apache Kafka Producer";
	private static final String SHORT_DISPLAY_NAME = "Kafka Producer";

	private static final String DATA_TUPLE_NAME = "dataTuple";
	private static final String COMMAND_TUPLE_NAME = "commandTuple";

	/**
	 * Index of the port that carries tuples to publish; typecheck requires this port's schema to
	 * hold topic and message fields.
	 */
	public static short DATA_INPUT_PORT = 0;
	/**
	 * Index of the command port, which exists only when enableCommandPort is true (see
	 * getPortCounts).
	 */
	public static short CONTROL_INPUT_PORT = 1;

	public static final long serialVersionUID = 1442931979716L;

	private Logger logger;

	/*
	Properties
	 */

	// Link Properties
	private String brokers = "localhost:9092";
	/**
	 * typecheck rejects false here unless the command port is enabled, because otherwise no
	 * connect command could ever arrive and the adapter would never connect.
	 */
	private boolean connectOnStartup = true;

	// Port Settings Properties
	private boolean enableCommandPort = false;
	/**
	 * When true, status output goes to the first output port; LogStatusManager is built with a
	 * null status port otherwise.
	 */
	private boolean enableStatusPort = false;
	/**
	 * When true, the metrics command emits a tuple listing the producer's current Kafka metrics.
	 */
	private boolean enableMetricsPort = false;
	/**
	 * When true, each acknowledged send emits the input tuple plus the topic, partition and offset
	 * the broker reported.
	 */
	private boolean enablePassThroughFields = false;

	// Advanced Properties
	private boolean closeOnException = false;
	/**
	 * When true, processDataTuple blocks on each send's future, and pass-through tuples go out
	 * with sendOutput instead of sendOutputAsync.
	 */
	private boolean synchronousSend = false;

    // Serialization
    private KafkaCommon.SerializeType serializeType = KafkaCommon.SerializeType.CUSTOM;
	/**
	 * Set only by typecheck when an Avro or custom value serializer is chosen; it holds the class
	 * that gets instantiated.
	 */
	private Class<?> serializerClazz;
	/**
	 * Value serializer handed directly to the KafkaProducer constructor, so it takes precedence
	 * over the value.serializer class name in the properties.
	 */
	private Serializer<?> serializerInstance;
	/**
	 * Name/value rows copied into the map passed to the value serializer's configure call.
	 */
	private String[][] serializerProperties;

	// User specified class for serialization
	private String userSerializerClass = "";

	// Keys Serialization
	private KafkaCommon.SerializeType keySerializeType = KafkaCommon.SerializeType.CUSTOM;
	/**
	 * Key-side counterpart of serializerClazz, set only when the myKey field uses Avro or a custom
	 * serializer.
	 */
	private Class<?> keySerializerClazz;
	/**
	 * Key serializer given to the KafkaProducer constructor; typecheck sets it to a
	 * StringSerializer even when the schema has no myKey field.
	 */
	private Serializer<?> keySerializerInstance;
	/**
	 * Name/value rows passed to the key serializer's configure call.
	 */
	private String[][] keySerializerProperties;


	// User specified class for Keys Serialization
	private String userKeySerializerClass = "";

	/**
	 * The live client, or null while disconnected; processDataTuple, the disconnect and metrics
	 * commands, and suspend all test it for null.
	 */
	private org.apache.kafka.clients.producer.KafkaProducer<?,?> kafkaProducer;

	// Producer configurations
	private KafkaCommon.CompressionType compressionType = KafkaCommon.CompressionType.NONE;
	/**
	 * An empty value keeps the random client id that createProducer generates.
	 */
	private String clientId = "";
	/**
	 * Held as a string so that "all" is allowed; typecheck accepts "all" or an integer of 0 or
	 * more.
	 */
	private String acks = "1";
	/**
	 * 33554432 bytes is 32 x 1024 x 1024, i.e. 32 MiB of send buffer.
	 */
	private long bufferMemory = 33554432;
	private int retries = 0;
	/**
	 * 16384 bytes is 16 KiB per batch.
	 */
	private int batchSize = 16384;
	public long linger = 0;
	/**
	 * 1048576 bytes is 1 MiB per request.
	 */
	public int maxRequestSize = 1048576;
	/**
	 * 32768 bytes is 32 KiB, and 131072 below is 128 KiB.
	 */
	public int receiveBufferBytes = 32768;
	public int sendBufferBytes = 131072;
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
	 */
	public long metadataMaxAge = 5 * 60 * 1000;
	public long reconnectBackoff = 10;
	public long retryBackoff = 100;

	// Other Properties
	private LogLevel logLevel = LogLevel.INFO;
	/**
	 * Port numbers stay at -1 until typecheck hands them out to the enabled output ports.
	 */
	private int statusPortNumber = -1;
	private int metricsPortNumber = -1;
	private int passThroughPortNumber = -1;

	// Input Schemas
	private Schema dataSchema;

	// Output Schemas
	private Schema metricsSchema;
	/**
	 * Schema of the pass-through port; init replaces it with the runtime schema.
	 */
	private Schema passThroughSchema;


	// Input Port Fields
	private Schema.Field commandField;
	/**
	 * Null when the command schema has no brokers field, which makes processCommandTuple treat the
	 * brokers list as absent.
	 */
	private Schema.Field brokersField;

	// Other Class Fields
	private Schema combinedSchema = null;
	/**
	 * Built from combinedSchema in typecheck, holding the latest data tuple and command tuple;
	 * every status message carries it so listeners can see what triggered the message.
	 */
	private Tuple lastInputTuple = null;
	/**
	 * Incremented before each send and decremented in the completion callback, so size() reports
	 * how many sends are still waiting for a result.
	 */
	private AtomicInteger queueCount;
	/**
	 * Each row is [config name, value]; typecheck checks the names against Kafka's producer
	 * configs, and createProducer applies the rows last so they override any earlier setting with
	 * the same name.
	 */
	private String[][] advancedConfig = new String[][]{/* Key,Value pairs */};
	/**
	 * Created only in typecheck when the status port is enabled.
	 */
	private StatusPort statusPort = null;
	private LogStatusManager logStatusManager;

    /**
     * Sets the logger, the in-flight counter and the display names; the port hint of one input and
     * no outputs matches the defaults, where every optional port is disabled.
     */
    public KafkaProducer() {
		this.logger = getLogger();
		queueCount = new AtomicInteger(0);
        setPortHints(1,0);
        this.setDisplayName(DISPLAY_NAME);
        this.setShortDisplayName(SHORT_DISPLAY_NAME);
    }

    /**
     * Looks up the icons next to this class; icon kinds other than the three listed have no icon
     * and get null.
     */
    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("Kafka_48x48.png");

            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("Kafka_32x32.png");

            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("Kafka_16x16.png");
                
            default:
                return null;
        }
    }

    /**
     * Counts ports from the enable flags. For example, with command, status, metrics and
     * pass-through all enabled this returns 2 inputs and 3 outputs; the output order matches the
     * numbering in typecheck.
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {

        int inputPorts = 1;
        if(this.getEnableCommandPort()){
            inputPorts++;
        }

        int outPorts = 0;
        if(this.getEnableStatusPort()) {
            outPorts++;
        }
        if(this.getEnableMetricsPort()) {
            outPorts++;
        }
        if(this.getEnablePassThroughFields()){
            outPorts++;
        }
        return new PortCounts(inputPorts, outPorts);
    }

    /**
     * Proposed data port layout; a mainName of "Orders" gives the schema name "OrdersDataSchema",
     * and an empty mainName gives an unnamed schema.
     */
    private Schema createDataSchema(String mainName){
		return new Schema(
				mainName.length() > 0 ? mainName + "DataSchema" : "",
				new Schema.Field [] {
						new Schema.Field("topic", CompleteDataType.forString()),
						new Schema.Field("message", CompleteDataType.forString()),
						new Schema.Field("myKey", CompleteDataType.forString()),
						new Schema.Field("partition", CompleteDataType.forInt())
				});
	}

	/**
	 * Command port layout with a list of host/port tuples; typecheck reuses it, with an empty
	 * name, to validate the actual command schema and to build the combined status schema.
	 */
	private Schema createCommandSchema(String mainName) {
		return new Schema(
				mainName.length() > 0 ? mainName + "CommandSchema" : "",
				new Schema.Field [] {
						new Schema.Field("command", "Commands: " + getAvailableCommandsString(), CompleteDataType.forString()),
						new Schema.Field("brokers", CompleteDataType.forList(CompleteDataType.forTuple(new Schema("",
								new Schema.Field[]{
										new Schema.Field("host", CompleteDataType.forString()),
										new Schema.Field("port", CompleteDataType.forInt())
								}))))
				});
	}

	/**
	 * Always proposes both schemas, even when the command port is disabled.
	 */
	@Override
    public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[]{
				createDataSchema(mainName),
				createCommandSchema(mainName)
		};
	}

    /**
     * Runs in a fixed order: property range checks, then data schema checks, then the choice and
     * configuration of serializers, then the combined schema and output ports, then the command
     * port and advanced config. Its side effects (serializer instances, port numbers,
     * lastInputTuple, statusPort) are what createProducer and init rely on, so it must run before
     * either of them.
     */
    @Override
    public void typecheck() throws TypecheckException {

		// Brokers list
		if(!KafkaCommon.isAzureEndPoint(brokers)){
			for (String broker : brokers.split(",")) {
				// Each comma-separated entry needs a host, a colon and digits, optionally followed
				// by a bracketed part. For example "host1:9092" and
				// "host1:9092[security.protocol=SSL]" pass, while "host1" fails because it has no
				// ":digits".
				if (!broker.matches("(.+:\\d+)(\\[?.*\\])?")) {
					throw new PropertyTypecheckException(this, "brokers", "The kafka broker " + broker + " must be address:port with optional [config=value|config=value] or a valid Azure endpoint" );
				}
			}
		}

		// Buffer Memory
		if(bufferMemory <= 0) {
			throw new PropertyTypecheckException(this, "bufferMemory","Buffer Memory must be a value greater than 0");
		}

		// Retries
		if(retries < 0){
			throw new PropertyTypecheckException(this, "retries","Retries must be a value greater than or equal to 0");
		}

		// Batch Size
		if(batchSize <= 0) {
			throw new PropertyTypecheckException(this, "batchSize", "Batch Size must be a value greater than 0");
		}

		// Linger
		if(linger < 0){
			throw new PropertyTypecheckException(this, "linger", "Linger (ms) must be a value greater than or equal to 0");
		}

		// Max Request Size
		if(maxRequestSize <= 0) {
			throw new PropertyTypecheckException(this, "maxRequestSize", "Max Request Size must be a value greater than 0");
		}

		// Receiver Buffer Bytes
		if(receiveBufferBytes <= 0){
			throw new PropertyTypecheckException(this, "receiveBufferBytes", "Receive Buffer Bytes must be a value greater than 0");
		}

		// Metadata Max Age
		if(metadataMaxAge <= 0){
			throw new PropertyTypecheckException(this, "metadataMaxAge", "Metadata Max Timeout (ms) must be a value greater than 0");
		}

		// Reconnect Backoff
		if(reconnectBackoff <= 0){
			throw new PropertyTypecheckException(this, "reconnectBackoff", "Reconnect Backoff (ms) must be a value greater than 0");
		}

		// Retry Backoff
		if(retryBackoff <= 0){
			throw new PropertyTypecheckException(this, "retryBackoff", "Retry Backoff (ms) must be a value greater than 0");
		}

		// Connect At Startup
		if(!getConnectOnStartup() && !getEnableCommandPort()){
			throw new PropertyTypecheckException(this, "connectOnStartup", "Connect at startup must be enabled if the command port is disabled.");
		}

		// Acks
		if(!acks.equals("all")) {
			try {
				int ack = Integer.parseInt(acks);
				if(ack < 0) {
					throw new PropertyTypecheckException(this, "acks", "The acks value must be an integer equal to or greater than 0 or 'all'.");
				}
			}
			catch(NumberFormatException e) {
				throw new PropertyTypecheckException(this, "acks", "The acks value must be an integer equal to or greater than 0 or 'all'.");
			}
		}

		Schema dataInputSchema = this.getInputSchema(DATA_INPUT_PORT);
		try {
			// Tuple types are compared by DataType rather than CompleteDataType, because each
			// tuple schema has its own complete type; this way a message tuple of any layout is
			// accepted.
			if (!dataInputSchema.hasField("message")
					|| ( dataInputSchema.getField("message").getCompleteDataType() != CompleteDataType.forString() &&
					dataInputSchema.getField("message").getCompleteDataType() != CompleteDataType.forInt() &&
					dataInputSchema.getField("message").getCompleteDataType() != CompleteDataType.forLong() &&
					dataInputSchema.getField("message").getCompleteDataType() != CompleteDataType.forDouble() &&
					dataInputSchema.getField("message").getCompleteDataType() != CompleteDataType.forBlob() &&
					dataInputSchema.getField("message").getDataType() != DataType.TUPLE)) {
				throw new TypecheckException("The input schema must contain a field named 'message' and must be of type " +
						CompleteDataType.forString().toHumanString() + ", " +
						CompleteDataType.forBlob().toHumanString() + ", " +
						CompleteDataType.forInt().toHumanString() + ", " +
						CompleteDataType.forLong().toHumanString() + ", " +
						CompleteDataType.forDouble().toHumanString() + ", or " +
						DataType.TUPLE.toString());
			}
			// The topic field is required and must be a string, since processDataTuple reads it
			// with getString.
			if (!dataInputSchema.hasField("topic")
					|| dataInputSchema.getField("topic").getCompleteDataType() != CompleteDataType.forString()) {
				throw new TypecheckException("The input schema must contain a field named 'topic' and must be of type " + CompleteDataType.forString().toHumanString());
			}
			// myKey is optional, but when it is present it must be one of the same types allowed
			// for message.
			if (dataInputSchema.hasField("myKey") &&
					(dataInputSchema.getField("myKey").getCompleteDataType() != CompleteDataType.forString() &&
					dataInputSchema.getField("myKey").getCompleteDataType() != CompleteDataType.forInt() &&
							dataInputSchema.getField("myKey").getCompleteDataType() != CompleteDataType.forLong() &&
							dataInputSchema.getField("myKey").getCompleteDataType() != CompleteDataType.forDouble() &&
							dataInputSchema.getField("myKey").getCompleteDataType() != CompleteDataType.forBlob() &&
							dataInputSchema.getField("myKey").getDataType() != DataType.TUPLE)) {
				throw new TypecheckException("If the input schema contains the field 'myKey' it must be of type " +
						CompleteDataType.forString().toHumanString() + ", " +
						CompleteDataType.forBlob().toHumanString() + ", " +
						CompleteDataType.forInt().toHumanString() + ", " +
						CompleteDataType.forLong().toHumanString() + ", " +
						CompleteDataType.forDouble().toHumanString() + ", or " +
						DataType.TUPLE.toString());
			}
			// partition is optional; when present it must be an int, because processDataTuple
			// reads it with getInt.
			if (dataInputSchema.hasField("partition") && dataInputSchema.getField("partition").getCompleteDataType() != CompleteDataType.forInt()) {
				throw new TypecheckException("If the input schema contain a field named 'partition' it must be of type " + CompleteDataType.forInt().toHumanString());
			}

            // && binds tighter than ||, so this branch covers Avro, or CUSTOM with a non-empty
            // class name. CUSTOM with an empty class name falls through to the built-in
            // serializers chosen by field type.
            if(serializeType.equals(KafkaCommon.SerializeType.AVRO) || !Util.isEmpty(userSerializerClass) && serializeType.equals(KafkaCommon.SerializeType.CUSTOM)){

                // Avro and custom serializers receive the message as a Tuple, so a non-tuple
                // message field is rejected.
                if(!dataInputSchema.getField("message").getDataType().equals(DataType.TUPLE)){
                    throw new TypecheckException("The message field must be of type tuple when using Avro or a customer serializer");
                }


                if(serializeType.equals(KafkaCommon.SerializeType.AVRO)){
                    serializerClazz = AvroSerializer.class;
                } else {

                    try {
                        // The custom class is loaded through the class loader that loaded this
                        // adapter, so it must be visible there.
                        serializerClazz = this.getClass().getClassLoader().loadClass(userSerializerClass);
                    } catch (ClassNotFoundException e) {
                        throw new PropertyTypecheckException(this, "userSerializerClass", Msg.format("Could not load serializer {0} - exception {1}", userSerializerClass, e.getMessage()));
                    }

                }


                // Checked before the cast below, so a class that is not a Serializer gives a
                // property error instead of a ClassCastException.
                if(!Serializer.class.isAssignableFrom(serializerClazz)){
                    throw new PropertyTypecheckException(this, "userSerializerClass", Msg.format("Load serializer {0}, but it is not assignable from org.apache.kafka.common.serialization.Serializer", userSerializerClass));
                }


                try {
                    // newInstance needs an accessible no-argument constructor; any failure it
                    // throws is reported against userSerializerClass, even when Avro was selected.
                    serializerInstance = (Serializer<?>)serializerClazz.newInstance();
                } catch (Exception e) {
                    throw new PropertyTypecheckException(this, "userSerializerClass", Msg.format("Could not instanciate serializer {0} - exception {1}", userSerializerClass, e.getMessage()));
                }

                try {
                    Map<String, Object> config = new HashMap<String, Object>();


                    // The tuple schema and the logger go into the configure map so the serializer
                    // can learn the field layout; the user's property rows are added next, and
                    // false marks this as a value serializer in Kafka's Serializer.configure
                    // contract.
                    if(dataInputSchema.getField("message").getDataType() == DataType.TUPLE){


                        config.put("schema", dataInputSchema.getField("message").getSchema());
                    }
                    config.put("logger", logger);

                    KafkaCommon.copyConfigValues(config, serializerProperties);
                    serializerInstance.configure(config, false);
                } catch(Exception e) {
                    throw new PropertyTypecheckException(this, "userSerializerClass", "Error setting up the serializer: " + e.getMessage(), e);
                }


            } else {
                // Built-in choice by field type: tuples use TupleSerializer, blobs use
                // ByteArraySerializer, and everything else uses StringSerializer.
                switch (dataInputSchema.getField("message").getDataType()) {
                    case TUPLE:
                        serializerInstance = new TupleSerializer();
                        break;
                    case BLOB:
                        serializerInstance = new ByteArraySerializer();
                        break;
                    case STRING:
                        serializerInstance = new StringSerializer();
                        break;
                    // Int, long and double messages are sent as their string form.
                    default:
                        serializerInstance = new StringSerializer();
                        break;
                }
            }


            // Mirrors the value logic for myKey, except that configure receives true to mark a key
            // serializer.
            if(dataInputSchema.hasField("myKey")){

                if(keySerializeType.equals(KafkaCommon.SerializeType.AVRO) || !Util.isEmpty(userKeySerializerClass) && keySerializeType.equals(KafkaCommon.SerializeType.CUSTOM)){

                    if(!dataInputSchema.getField("myKey").getDataType().equals(DataType.TUPLE)){
                        throw new TypecheckException("The key field must be of type tuple when using Avro or a customer serializer");
                    }


                    if(keySerializeType.equals(KafkaCommon.SerializeType.AVRO)){
                        keySerializerClazz = AvroSerializer.class;
                    } else {

                        try {
                            keySerializerClazz = this.getClass().getClassLoader().loadClass(userKeySerializerClass);
                        } catch (ClassNotFoundException e) {
                            throw new PropertyTypecheckException(this, "userKeySerializerClass", Msg.format("Could not load key serializer {0} - exception {1}", userKeySerializerClass, e.getMessage()));
                        }

                    }



                    if(!Serializer.class.isAssignableFrom(keySerializerClazz)){
                        throw new PropertyTypecheckException(this, "userKeySerializerClass", Msg.format("Load key serializer {0}, but it is not assignable from org.apache.kafka.common.serialization.Serializer", userKeySerializerClass));
                    }


                    try {
                        keySerializerInstance = (Serializer<?>)keySerializerClazz.newInstance();
                    } catch (Exception e) {
                        throw new PropertyTypecheckException(this, "userKeySerializerClass", Msg.format("Could not instanciate key serializer {0} - exception {1}", userKeySerializerClass, e.getMessage()));
                    }

                    try {
                        Map<String, Object> config = new HashMap<String, Object>();


                        if(dataInputSchema.getField("myKey").getDataType() == DataType.TUPLE){


                            config.put("schema", dataInputSchema.getField("myKey").getSchema());
                        }
                        config.put("logger", logger);

                        KafkaCommon.copyConfigValues(config, keySerializerProperties);
                        keySerializerInstance.configure(config, true);
                    } catch(Exception e) {
                        throw new PropertyTypecheckException(this, "userKeySerializerClass", "Error setting up the key serializer: " + e.getMessage(), e);
                    }




                } else {
                    // Built-in key choice mirrors the value side: tuple, blob, and a
                    // StringSerializer for string, int, long and double keys, which
                    // processDataTuple turns into text.
                    switch (dataInputSchema.getField("myKey").getDataType()) {
                        case TUPLE:
                            keySerializerInstance = new TupleSerializer();
                            break;
                        case BLOB:
                            keySerializerInstance = new ByteArraySerializer();
                            break;
                        default:
                            keySerializerInstance = new StringSerializer();
                            break;
                    }
                }

            } else {
                // Without a myKey field every record is sent without a key, but the producer still
                // needs a key serializer.
                keySerializerInstance = new StringSerializer();

            }


		} catch (TupleException e){
			throw new TypecheckException("Error while checking the input schema: " + e.getMessage(), e);
		}

		// Output ports are numbered in order of status, metrics, pass-through. For example, with
		// status off and the other two on, metrics gets port 0 and pass-through gets port 1.
		int outputPort = 0;

		// Create predefined schemas for both input and output fields
		Schema standardCommandSchema = createCommandSchema("");
		List<Schema.Field> combinedFields = new ArrayList<Schema.Field>();
		combinedFields.add(new Schema.Field(DATA_TUPLE_NAME, CompleteDataType.forTuple(this.getInputSchema(0))));
		combinedFields.add(new Schema.Field(COMMAND_TUPLE_NAME, CompleteDataType.forTuple(standardCommandSchema)));
		combinedSchema = new Schema("inputTupleSchema", combinedFields.toArray(new Schema.Field[combinedFields.size()]));
		lastInputTuple = combinedSchema.createTuple();


		// With pass-through enabled, status tuples also carry the combined input tuple; otherwise
		// the status port is built with a null schema for that part.
		if(getEnableStatusPort()) {
			statusPortNumber = outputPort++;
			if(getEnablePassThroughFields()) {
				statusPort = new StatusPort(statusPortNumber, this, getLogger(), combinedSchema, true, false);
			}
			else {
				statusPort = new StatusPort(statusPortNumber, this, getLogger(), null, true, false);
			}
			setOutputSchema(statusPortNumber, statusPort.getSchema());
		}
		if(getEnableMetricsPort()) {
			this.metricsPortNumber = outputPort++;
			// The metrics port emits a single list field with one name/description/value tuple per
			// Kafka metric.
			this.setOutputSchema(metricsPortNumber,
							new Schema("",
								new Schema.Field [] {
									new Schema.Field("metrics",
											CompleteDataType.forList(
													CompleteDataType.forTuple(
															new Schema("",
																	new Schema.Field[]{
																	new Schema.Field("name", CompleteDataType.forString()),
																	new Schema.Field("description", CompleteDataType.forString()),
																	new Schema.Field("value", CompleteDataType.forDouble())
															}))))
								}));
			this.metricsSchema = getOutputSchema(this.metricsPortNumber);
		}
		if(getEnablePassThroughFields()) {
			this.passThroughPortNumber = outputPort++;
			// Pass-through tuples wrap the full input tuple and add the offset, partition and
			// topic that the broker returned for the record.
			this.setOutputSchema(passThroughPortNumber,
				new Schema("",
					new Schema.Field [] {
						new Schema.Field("passThrough", CompleteDataType.forTuple(this.getInputSchema(DATA_INPUT_PORT))),
						new Schema.Field("offset", CompleteDataType.forLong()),
						new Schema.Field("partition",  CompleteDataType.forInt()),
						new Schema.Field("topic",  CompleteDataType.forString())
				}));
			this.passThroughSchema = getOutputSchema(this.passThroughPortNumber);
		}

		if(getEnableCommandPort()) {
			/* Valid command port schemas
			Minimal:        [ command: string ]
			+brokers:       [ command: string; brokers: list(tuple(host: string; port: integer)) ]
			*/

			Schema commandSchema = getInputSchema(CONTROL_INPUT_PORT);

			// Checks the actual command schema against the standard one, with brokers listed as
			// the only optional field; the comment above shows both accepted layouts.
			AdapterUtil.validateSchema(this,
					createCommandSchema(""),
					commandSchema,
					true,
					CONTROL_INPUT_PORT,
					"Command Port",
					new HashSet<String>(Arrays.asList(new String[]{
							"brokers"
					})),
					false,
					null);

			try {
				// These fields are cached so processCommandTuple can read each command tuple
				// without looking them up by name.
				commandField = commandSchema.getField("command");
				brokersField = commandSchema.hasField("brokers") ? commandSchema.getField("brokers") : null;
			} catch(TupleException e) {
				throw new TypecheckException("Error typechecking control input port: " + e.getMessage(), e);
			}
		}
		// Only the names are validated here; values are passed to Kafka as given and are checked
		// by Kafka when the producer is built.
		if(getAdvancedConfig() != null) {
			for (String[] advanced : getAdvancedConfig()) {
				String name = advanced[0];
				if (!ProducerConfig.configNames().contains(name)) {
					throw new PropertyTypecheckException(this, "AdvancedConfig",
							String.format("The key '%s' in the advanced config is not a valid Kafka producer configuration", name));
				}
			}
		}

		// The design-time schema; init replaces it with the runtime input schema.
		this.dataSchema = getInputSchema(DATA_INPUT_PORT);
    }

	/**
	 * Builds the producer properties in layers: fixed defaults, then the typed properties, then
	 * the broker setup, then the advanced rows. Each later put replaces an earlier key, so the
	 * advanced config wins over everything. The serializer instances from typecheck are passed to
	 * the constructor.
	 */
	private void createProducer() {
		// Properties
		Properties producerConfig = new Properties();


		// These are required but we are going to override them
		producerConfig.put("client.id", "SBClient_producer_" + UUID.randomUUID().toString());
		// These two class names are placeholders; the constructor's serializer instances replace
		// them.
		producerConfig.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
		producerConfig.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

		// Replaces the random client id only when a non-empty clientId is configured.
		if(!Util.isEmpty(clientId)) {
			producerConfig.put(ProducerConfig.CLIENT_ID_CONFIG, clientId);
		}
		producerConfig.put(ProducerConfig.COMPRESSION_TYPE_CONFIG, compressionType.getValue());
		producerConfig.put(ProducerConfig.ACKS_CONFIG, acks);
		producerConfig.put(ProducerConfig.BUFFER_MEMORY_CONFIG, String.valueOf(bufferMemory));
		producerConfig.put(ProducerConfig.RETRIES_CONFIG, String.valueOf(retries));
		producerConfig.put(ProducerConfig.BATCH_SIZE_CONFIG, String.valueOf(batchSize));
		producerConfig.put(ProducerConfig.LINGER_MS_CONFIG, String.valueOf(linger));
		producerConfig.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, String.valueOf(maxRequestSize));
		producerConfig.put(ProducerConfig.RECEIVE_BUFFER_CONFIG, String.valueOf(receiveBufferBytes));
		producerConfig.put(ProducerConfig.SEND_BUFFER_CONFIG, String.valueOf(sendBufferBytes));
		producerConfig.put(ProducerConfig.METADATA_MAX_AGE_CONFIG, String.valueOf(metadataMaxAge));
		producerConfig.put(ProducerConfig.RECONNECT_BACKOFF_MS_CONFIG, String.valueOf(reconnectBackoff));
		producerConfig.put(ProducerConfig.RETRY_BACKOFF_MS_CONFIG, String.valueOf(retryBackoff));

		// An Azure endpoint goes through the Azure setup, and anything else is parsed as a broker
		// list; both fill bootstrap.servers in producerConfig through KafkaCommon.
		if(KafkaCommon.isAzureEndPoint(brokers)){
			KafkaCommon.setupAzureProperties(brokers, "bootstrap.servers", producerConfig);
		} else{
			KafkaCommon.setupAdvancedConfigFromBrokerList(brokers, "bootstrap.servers", producerConfig);
		}
		// Applied after the broker setup, so an advanced row can override bootstrap.servers or any
		// typed setting.
		for (String[] keyValues : getAdvancedConfig()) {
			producerConfig.put(keyValues[0], keyValues[1]);
		}

		// Create kafkaProducer
		kafkaProducer = new org.apache.kafka.clients.producer.KafkaProducer(producerConfig, keySerializerInstance, serializerInstance);
		getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Connected", "", "Connected to " + brokers, lastInputTuple);
	}

	/**
	 * Replaces the design-time logger with one at the configured level and builds LogStatusManager
	 * here, so getLogStatusManager returns null until init has run. Registering the runnable
	 * starts run, which performs the startup connection.
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();

		this.logger = AdapterUtil.getLogger(this, getLogLevel());
		if(this.getEnableStatusPort()) {
			// The status port's schema is refreshed from the runtime output schema before
			// LogStatusManager starts using it.
			statusPort.setSchema(getOutputSchema(statusPort.getPortNumber()));
		}
		logStatusManager = new LogStatusManager(this.logger, statusPort, true);
		dataSchema = this.getRuntimeInputSchema(DATA_INPUT_PORT);
		if(getEnableMetricsPort()) {
			metricsSchema = getRuntimeOutputSchema(metricsPortNumber);
		}
		if(getEnablePassThroughFields()) {
			passThroughSchema = getRuntimeOutputSchema(passThroughPortNumber);
		}
		this.registerRunnable("KafkaProducer", this, true);
	}

	/**
	 * Connects once at startup when configured, reporting a TupleException as an error status,
	 * then wakes every 500 ms to check shouldRun and returns once the framework stops the adapter.
	 */
	@Override
	public void run() {
		if(connectOnStartup) {
			try {
				connect("", null);
			} catch (TupleException e) {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connect", "", "Error connecting: " + e.getMessage(), e,
						lastInputTuple);
			}
		}
		while(shouldRun()) {
			Util.sleep(500);
		}
	}

	/**
	 * Routes by port index; tuples from any other port are ignored.
	 */
	@Override
 	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if(inputPort == DATA_INPUT_PORT) {
			processDataTuple(tuple);
		}
		else if(inputPort == CONTROL_INPUT_PORT) {
			processCommandTuple(tuple);
		}
	}

	/**
	 * A startup or resume connection passes a null tuple, which clears the command part of
	 * lastInputTuple. The combinedSchema check skips the "Connecting" status when typecheck has
	 * not built it, but the producer is created either way.
	 */
	private void connect(String statusObject, Tuple tuple) throws TupleException {
		if(combinedSchema != null) {
			lastInputTuple.setTuple(COMMAND_TUPLE_NAME, tuple);
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Connecting", statusObject, "Connecting to " + brokers, lastInputTuple);
		}
		createProducer();
	}
	
	/**
	 * Commands are compared ignoring case; a null command becomes "" and gets the invalid-command
	 * warning. connect closes any open producer first, so only one client exists at a time.
	 * metrics does nothing when its port is disabled. Any exception is reported with the command
	 * tuple's text and is not rethrown.
	 */
	private void processCommandTuple(Tuple tuple) {
		try {
			String command = tuple.isNull(commandField) ? "" :
					tuple.getString(commandField);
			List<?> brokersList = (brokersField == null || tuple.isNull(brokersField)) ? null :
					tuple.getList(brokersField);
			if("connect".equalsIgnoreCase(command)) {
				if(kafkaProducer != null) {
					this.close();
				}
				connect(command, tuple);
			} else if("disconnect".equalsIgnoreCase(command)) {
				if(kafkaProducer == null) {
					this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Disconnecting", command, "Already disconnected", lastInputTuple);
				} else {
					this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Disconnecting", command, "Disconnecting", lastInputTuple);
					this.close();
				}
			} else if("metrics".equalsIgnoreCase(command)) {
				if(getEnableMetricsPort()) {
					if(kafkaProducer == null) {
						getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Connection", command, "The Kafka connection is currently closed.  Please connect and try again.", lastInputTuple);
					} else {
						Tuple outputTuple = metricsSchema.createTuple();
						// The element schema of the metrics list is read from the output schema,
						// so each metric tuple matches the runtime port layout.
						Schema metricSchema= metricsSchema.getField("metrics").getElementType().getSchema();
						ArrayList<Tuple> metricTuples = new ArrayList<Tuple>();
						Map<MetricName, ? extends Metric> metrics = kafkaProducer.metrics();
						for(Map.Entry<MetricName, ? extends Metric> metric : metrics.entrySet()) {
							Tuple metricTuple = metricSchema.createTuple();
							metricTuple.setString("name", metric.getKey().name());
							metricTuple.setString("description", metric.getKey().description());
							metricTuple.setDouble("value", metric.getValue().value());
							metricTuples.add(metricTuple);
						}
						outputTuple.setList("metrics", metricTuples);
						this.sendOutput(metricsPortNumber, outputTuple);
					}
				}
			} else if(command.equalsIgnoreCase("updateBrokers")) {
				// Only replaces the brokers string; the change takes effect at the next connect.
				// For example, [(host "a", port 9092), (host "b", port 9093)] becomes
				// "a:9092,b:9093".
				if(brokersList != null && brokersList.size() > 0) {
					List<String> brokersStrings = new ArrayList<String>();
					for(Object brokerObject : brokersList) {
						Tuple brokerTuple = (Tuple)brokerObject;
						brokersStrings.add(brokerTuple.getString("host") + ":" + brokerTuple.getInt("port"));
					}
					setBrokers(StringUtils.join(brokersStrings, ","));
				} else {
					getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Update Brokers", "updateBrokers", "A list of brokers is required when performing the updateBrokers command.", lastInputTuple);
				}
			} else {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Command", command, "The command is invalid, please use on of the following " + getAvailableCommandsString(), lastInputTuple);
			}
		} catch (Exception e) {
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Command", tuple.toString(true), "Error processing command tuple: " + e.getMessage(), e,
					lastInputTuple);
		}
	}
	
	private String getAvailableCommandsString() {
		return "connect, disconnect, updateBrokers, or metrics";
	}

	/**
	 * Drops the tuple with a warning when disconnected. Otherwise it reads topic, key, message and
	 * partition, builds a ProducerRecord, and sends it with a callback that reports the result. A
	 * null message field sends a null value; a null or absent myKey sends no key.
	 */
	private void processDataTuple(final Tuple tuple) {
		try {
			// Stored first so that even the "not connected" warning carries the dropped tuple.
			lastInputTuple.setTuple(DATA_TUPLE_NAME, tuple);
			if (kafkaProducer == null) {
				this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Send", tuple.toString(true), "Producer not connected. Dropped Tuple", lastInputTuple);
				return;
			}
			String topic = tuple.getString("topic");
			Object key = null;
			if (dataSchema.hasField("myKey") && !tuple.isNull("myKey")) {
				switch (dataSchema.getField("myKey").getDataType()) {
					case TUPLE:
						key = tuple.getTuple("myKey");
						break;
					case BLOB:
						ByteArrayView keyBytes = tuple.getBlobBuffer("myKey");
						key = keyBytes.array();
						break;
					case STRING:
						key = tuple.getString("myKey");
						break;
					// Int, long and double keys are sent as text; for example, an int key of 42
					// becomes "42", which matches the StringSerializer chosen in typecheck.
					default:
						key = String.valueOf(tuple.getField("myKey"));
						break;
				}
			}

			Object message = null;
			if (!tuple.isNull("message")) {
				switch (dataSchema.getField("message").getDataType()) {
					case TUPLE:
						message = tuple.getTuple("message");
						break;
					case BLOB:
						ByteArrayView messageBytes = tuple.getBlobBuffer("message");
						message = messageBytes.array();
						break;
					case STRING:
						message = tuple.getString("message");
						break;
					default:
						message = String.valueOf(tuple.getField("message"));
						break;
				}
			}
			// Without a partition, Kafka picks one itself.
			Integer partition = dataSchema.hasField("partition") && !tuple.isNull("partition") ? tuple.getInt("partition") : null;
			// The callback may run after this method returns, so it works from a copy, and
			// lastInputTuple points at that copy too.
			final Tuple passThroughTuple = tuple.clone();
			lastInputTuple.setTuple(DATA_TUPLE_NAME, passThroughTuple);
			ProducerRecord pr;
			// With a partition, the record carries both the partition and the key, which may be
			// null; without one, a null key selects the value-only constructor.
			if (partition != null) {
				pr = new ProducerRecord(topic, partition, key, message);
			} else {
				if (key == null) {
					pr = new ProducerRecord(topic, message);
				} else {
					pr = new ProducerRecord(topic, key, message);
				}
			}

			// Counted before the send so size() already includes this record; the callback
			// decrements it on success and on failure alike.
			queueCount.incrementAndGet();
			// One callback serves both send modes. On failure it logs the topic, or "Unknown" when
			// no metadata came back, and may close the producer. On success it emits the
			// pass-through tuple when enabled.
			Callback callback = new Callback() {
				@Override
				public void onCompletion(RecordMetadata recordMetadata, Exception e) {
					queueCount.decrementAndGet();
					if (e != null) {
						String errorTopic = recordMetadata == null ? "Unknown" : recordMetadata.topic();
						KafkaProducer.this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Send", "", "Failed to send message on topic (" + errorTopic + "): " + e.getMessage(), e, KafkaProducer.this.lastInputTuple);
						if (KafkaProducer.this.getCloseOnException()) {
							KafkaProducer.this.close();
						}
					} else {
						if (KafkaProducer.this.enablePassThroughFields) {
							try {
								Tuple outputTuple = passThroughSchema.createTuple();
								outputTuple.setTuple("passThrough", passThroughTuple);
								outputTuple.setLong("offset", recordMetadata.offset());
								outputTuple.setInt("partition", recordMetadata.partition());
								outputTuple.setString("topic", recordMetadata.topic());
								// In asynchronous mode this runs on Kafka's producer I/O thread,
								// which is why that path uses sendOutputAsync; synchronous mode is
								// on the processing thread and can use sendOutput.
								if (KafkaProducer.this.getSynchronousSend()) {
									KafkaProducer.this.sendOutput(KafkaProducer.this.passThroughPortNumber, outputTuple);
								} else {
									KafkaProducer.this.sendOutputAsync(KafkaProducer.this.passThroughPortNumber, outputTuple);
								}
								KafkaProducer.this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Publish", null, "", KafkaProducer.this.lastInputTuple);
							} catch (StreamBaseException sbException) {
								KafkaProducer.this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Send", passThroughTuple.toString(true), "Error passing through data tuple: " + sbException.getMessage(), sbException,
										KafkaProducer.this.lastInputTuple);
							}
						}
						if (KafkaProducer.this.logger.isDebugEnabled()) {
							KafkaProducer.this.logger.debug("Send message on topic (" + recordMetadata.topic() + ") complete");
						}
					}
				}
			};
			// get() blocks until the broker answers; any failure, such as an ExecutionException,
			// goes to the same callback with null metadata.
			if (getSynchronousSend()) {
				try {
					callback.onCompletion((RecordMetadata) kafkaProducer.send(pr).get(), null);
				} catch (Exception e) {
					callback.onCompletion(null, e);
				}
			} else {
				kafkaProducer.send(pr, callback);
			}
		} catch(final Exception e){
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Send", tuple.toString(true), "Error processing data tuple: " + e.getMessage(), e, this.lastInputTuple);
			if(getCloseOnException()) {
				this.close();
			}
		} catch(final Throwable e){
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Send", tuple.toString(true), "Error processing data tuple: " + e.getMessage(), e, this.lastInputTuple);
		}
	}

	/**
	 * Closes the producer and emits the "Disconnected" status.
	 */
	@Override
	public void shutdown() {
		this.close();
	}

	/**
	 * Records whether a producer was open at suspend time, so resume reconnects only in that case.
	 */
	boolean isConnectedOnSuspend = false;

    @Override
    public void suspend() throws Exception {
		// Remembers whether it was connected before closing, so resume restores the same state.
		isConnectedOnSuspend = kafkaProducer != null;
		close();
    }

    @Override
    public void resume() throws Exception {
		if(isConnectedOnSuspend){
			connect("", null);
		}
    }

	/**
	 * Synchronized because it can be called from the processing thread and from send callbacks. It
	 * always emits "Disconnected", even when the producer was already null.
	 */
	private synchronized void close() {
		if(kafkaProducer != null) {
			kafkaProducer.close();
			kafkaProducer = null;
		}
		getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Connection", "", "Disconnected", lastInputTuple);
	}

	// Getters and Setters

	public String getBrokers() {
		return brokers;
	}

	/**
	 * The updateBrokers command also uses this; a new value is read by the next createProducer,
	 * not by an open producer.
	 */
	public void setBrokers(String hosts) {
		this.brokers = hosts;
	}

	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

    public KafkaCommon.SerializeType getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(KafkaCommon.SerializeType serializeType) {
        this.serializeType = serializeType;
    }

    public String getUserSerializerClass() {
        return userSerializerClass;
    }

    public void setUserSerializerClass(String userDeserializerClass) {
        this.userSerializerClass = userDeserializerClass;
    }

    public String[][] getSerializerProperties() {
        return serializerProperties;
    }

    public void setSerializerProperties(String[][] serializerProperties) {
        this.serializerProperties = serializerProperties;
    }

    /**
     * True only when a custom value serializer class name is set.
     */
    public boolean shouldEnableSerializerProperties(){
        return !Util.isEmpty(userSerializerClass);
    }


    public KafkaCommon.SerializeType getKeySerializeType() {
        return keySerializeType;
    }

    public void setKeySerializeType(KafkaCommon.SerializeType keySerializeType) {
        this.keySerializeType = keySerializeType;
    }

    public String getUserKeySerializerClass() {
        return userKeySerializerClass;
    }

    public void setUserKeySerializerClass(String userKeyDeserializerClass) {
        this.userKeySerializerClass = userKeyDeserializerClass;
    }

    public String[][] getKeySerializerProperties() {
        return keySerializerProperties;
    }

    public void setKeySerializerProperties(String[][] keySerializerProperties) {
        this.keySerializerProperties = keySerializerProperties;
    }

    /**
     * True only when a custom key serializer class name is set.
     */
    public boolean shouldEnableKeySerializerProperties(){
      return !Util.isEmpty(userKeySerializerClass);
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


    public boolean getEnableMetricsPort() {
        return enableMetricsPort;
    }

    public void setEnableMetricsPort(boolean enableMetricsPort) {
        this.enableMetricsPort = enableMetricsPort;
    }

	public boolean getEnablePassThroughFields() {
		return enablePassThroughFields;
	}

	public void setEnablePassThroughFields(boolean enablePassThroughFields) {
		this.enablePassThroughFields = enablePassThroughFields;
	}

	public boolean getCloseOnException() {
		return closeOnException;
	}

	public void setCloseOnException(boolean closeOnException) {
		this.closeOnException = closeOnException;
	}


    public boolean getSynchronousSend() {
        return synchronousSend;
    }

    public void setSynchronousSend(boolean synchronousSend) {
        this.synchronousSend = synchronousSend;
    }


    public KafkaCommon.CompressionType getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(KafkaCommon.CompressionType compressionType) {
        this.compressionType = compressionType;
    }

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getAcks() {
		return acks;
	}

	public void setAcks(String acks) {
		this.acks = acks;
	}

	public long getBufferMemory() {
		return bufferMemory;
	}

	public void setBufferMemory(long bufferMemory) {
		this.bufferMemory = bufferMemory;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public long getLinger() {
		return linger;
	}

	public void setLinger(long linger) {
		this.linger = linger;
	}

	public int getMaxRequestSize() {
		return maxRequestSize;
	}

	public void setMaxRequestSize(int maxRequestSize) {
		this.maxRequestSize = maxRequestSize;
	}

	public int getReceiveBufferBytes() {
		return receiveBufferBytes;
	}

	public void setReceiveBufferBytes(int receiveBufferBytes) {
		this.receiveBufferBytes = receiveBufferBytes;
	}

	public int getSendBufferBytes() {
		return sendBufferBytes;
	}

	public void setSendBufferBytes(int sendBufferBytes) {
		this.sendBufferBytes = sendBufferBytes;
	}

	/**
	 * These three settings return fixed values and their setters discard the argument, so none of
	 * them reaches the producer properties.
	 */
	public int getTimeout() {
		return 0;
	}

	public void setTimeout(int timeout) {
	}

	public boolean getBlockOnBufferFull() {
		return false;
	}

	public void setBlockOnBufferFull(boolean blockOnBufferFull) {
	}

	public long getMetadataFetchTimeout() {
		return 0;
	}

	public void setMetadataFetchTimeout(long metadataFetchTimeout) {
	}

	public long getMetadataMaxAge() {
		return metadataMaxAge;
	}

	public void setMetadataMaxAge(long metadataMaxAge) {
		this.metadataMaxAge = metadataMaxAge;
	}

	public long getReconnectBackoff() {
		return reconnectBackoff;
	}

	public void setReconnectBackoff(long reconnectBackoff) {
		this.reconnectBackoff = reconnectBackoff;
	}

	public long getRetryBackoff() {
		return retryBackoff;
	}

	public void setRetryBackoff(long retryBackoff) {
		this.retryBackoff = retryBackoff;
	}

	/**
	 * May return the array passed to setAdvancedConfig; both typecheck and createProducer iterate
	 * over it.
	 */
	public String[][] getAdvancedConfig() {
		return advancedConfig;
	}

	public void setAdvancedConfig(String[][] advancedConfig) {
		this.advancedConfig = advancedConfig;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}

	/**
	 * Null until init creates the manager.
	 */
	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}

    /**
     * Number of sends still waiting for their completion callback, taken from queueCount.
     */
    public int size() {
        return queueCount.get();
    }
}
