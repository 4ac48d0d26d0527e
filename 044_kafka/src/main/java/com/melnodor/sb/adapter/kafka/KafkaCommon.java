/*
 * Holds the shared vocabulary of the Kafka adapters: property keys with their display labels and
 * help text, tuple field names, command strings, and enums that give serializer, deserializer and
 * compression choices their displayed labels. Alongside these sit static helpers that turn a
 * user's broker setting into client Properties. A broker string goes one of two ways. If
 * isAzureEndPoint matches it, setupAzureProperties builds a SASL_SSL login from it as a connection
 * string. Otherwise setupAdvancedConfigFromBrokerList moves bracketed per-broker options into
 * config entries and writes the cleaned host:port list under a bootstrap key the caller names.
 * copyConfigValues fills a config map with defaults, and the only shared state is the two
 * precompiled Pattern fields read by the broker-list parser.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a place for constants and common methods shared by the adapters
 */
public class KafkaCommon {
    /**
     * Prefix that marks a broker setting as a connection string rather than a host:port list;
     * isAzureEndPoint tests for it and setupAzureProperties removes it to reach the host.
     */
    public static final String AZURE_CONNECTION_STARTS_WITH = "Endpoint=sb://";
    /**
     * Pattern for one whole broker entry: the first group needs text ending in a colon and digits,
     * and the optional second group takes a trailing block closed by ']'. It is used with
     * matches(), so an entry with no port, such as "host1", fails and is left out of the bootstrap
     * list. For example, "k1:9092[acks=all]" matches, with "k1:9092" before the block.
     */
    public static final String BROKER_MATCH_REGEX = "(.+:\\d+)(\\[?.*\\])?";
    /**
     * Locates the bracketed option block inside an entry that already matched; the greedy .* spans
     * from the first '[' to the last ']'.
     */
    public static final String BROKER_ADVANCED_REGEX = "\\[.*\\]";
    /**
     * Both patterns are compiled once when the class loads and reused on every call; each call
     * makes its own Matcher, because a Matcher carries per-match state while a Pattern can be
     * shared.
     */
    public static Pattern brokerMatchPattern = Pattern.compile(BROKER_MATCH_REGEX);
    public static Pattern brokerAdvancedMatchPattern = Pattern.compile(BROKER_ADVANCED_REGEX);

    public static final String COLUMN_HEADER_KEY = "Key";
    public static final String COLUMN_HEADER_VALUE = "Value";

    /**
     * Each setting is a triple of lookup key, label shown to the user and help text. Value-side
     * and key-side settings come in parallel triples, as with the KEY_OUTPUT_SCHEMA_* group below.
     */
    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";
    public static final String OUTPUT_SCHEMA_DISPLAY_NAME = "Output Schema";
    public static final String OUTPUT_SCHEMA_DESCRIPTION = "The schema used to convert Kafka messages into tuples";
    
    public static final String KEY_OUTPUT_SCHEMA_PROPERTY_NAME = "keyOutputSchema";
    public static final String KEY_OUTPUT_SCHEMA_DISPLAY_NAME = "Key Output Schema";
    public static final String KEY_OUTPUT_SCHEMA_DESCRIPTION = "The schema used to convert Kafka message keys into tuples";

    /**
     * The help text promises a comma-separated address:port list.
     * setupAdvancedConfigFromBrokerList splits on the same comma and also accepts a bracketed
     * option block after each port.
     */
    public static final String BROKERS_PROPERTY_NAME = "brokers";
    public static final String BROKERS_DISPLAY_NAME = "Brokers";
    public static final String BROKERS_DESCRIPTION = "A comma separated list of address:port brokers.";

    public static final String MAX_FAILURE_COUNT_PROPERTY_NAME = "maxFailureCount";
    public static final String MAX_FAILURE_COUNT_DISPLAY_NAME = "Max Failure Count";
    public static final String MAX_FAILURE_COUNT_DESCRIPTION = "The maximum number of connection failures to report" +
            " before removing a subscription to a topic.";

    public static final String PERFORM_COMMIT_PROPERTY_NAME = "performCommit";
    public static final String PERFORM_COMMIT_DISPLAY_NAME = "Perform Commit";
    public static final String PERFORM_COMMIT_DESCRIPTION = "If enabled the adapter for perform a commit call for each batch of messages received.";

    /**
     * The help text embeds \r\n breaks, so it is shown on several lines when displayed as written.
     */
    public static final String POLL_WAIT_MS_PROPERTY_NAME = "pollWaitMS";
    public static final String POLL_WAIT_MS_DISPLAY_NAME = "Poll Wait MS";
    public static final String POLL_WAIT_MS_DESCRIPTION = "The time, in milliseconds, spent waiting in poll if data is not available in the buffer.\r\n" +
            "If 0, returns immediately with any records that are available currently in the buffer, else returns empty." +
            "\r\n" + "Must not be negative.";

    /**
     * Unlike most keys here, this one starts with a capital letter. Keys in a Map or Properties
     * are matched with equals, so the capitalised spelling is part of the key.
     */
    public static final String ADVANCED_CONFIG_PROPERTY_NAME = "AdvancedConfig";
    public static final String ADVANCED_CONFIG_DISPLAY_NAME = "Advanced Config";
    public static final String ADVANCED_CONFIG_DESCRIPTION_CONSUMER = "The advanced configuration to use when setting up the consumer.  This is a string key value set of pairs given by org.apache.kafka.clients.consumer.ConsumerConfig";
    /**
     * These hold the same strings as COLUMN_HEADER_KEY and COLUMN_HEADER_VALUE, but as separate
     * constants, so changing one pair leaves the other as it is.
     */
    public static final String ADVANCED_CONFIG_COL_KEY = "Key";
    public static final String ADVANCED_CONFIG_COL_VALUE = "Value";

    public static final String ENABLE_COMMAND_PORT_PROPERTY_NAME = "enableCommandPort";
    public static final String ENABLE_COMMAND_PORT_DISPLAY_NAME = "Enable Command Port";
    public static final String ENABLE_COMMAND_PORT_DESCRIPTION = "If enabled the command port will allow input tuples to control the adapter.";

    /**
     * The help text describes a choice among DeserializeType labels. Per the descriptions, Custom
     * goes with the USER_DESERIALIZER_CLASS_* and DESERIALIZER_PROPERTIES_* settings below.
     */
    public static final String DESERIALIZER_TYPE_PROPERTY_NAME = "deserializerType";
    public static final String DESERIALIZER_TYPE_DISPLAY_NAME = "Deserializer Type";
    public static final String DESERIALIZER_TYPE_DESCRIPTION = "The type of deserializer to use when converting the payload data.\r\n" +
            "Use custom to supply your own class that implements org.apache.kafka.common.serialization.Deserializer";
    
    public static final String KEY_DESERIALIZER_TYPE_PROPERTY_NAME = "keyDeserializerType";
    public static final String KEY_DESERIALIZER_TYPE_DISPLAY_NAME = "Key Deserializer Type";
    public static final String KEY_DESERIALIZER_TYPE_DESCRIPTION = "The type of deserializer to use when converting the key data.\r\n" +
        "Use custom to supply your own class that implements org.apache.kafka.common.serialization.Deserializer";
    
    public static final String USER_DESERIALIZER_CLASS_PROPERTY_NAME = "userDeserializerClass";
    public static final String USER_DESERIALIZER_CLASS_DISPLAY_NAME = "Deserializer Class";
    public static final String USER_DESERIALIZER_CLASS_DESCRIPTION = "The class that implements org.apache.kafka.common.serialization.Deserializer";
    
    public static final String DESERIALIZER_PROPERTIES_PROPERTY_NAME = "deserializerProperties";
    public static final String DESERIALIZER_PROPERTIES_DISPLAY_NAME = "Deserializer Properties";
    public static final String DESERIALIZER_PROPERTIES_DESCRIPTION = "A set of key value properties that will be passed into the custom deserializer by the config method";
    
    public static final String USER_KEY_DESERIALIZER_CLASS_PROPERTY_NAME = "userKeyDeserializerClass";
    public static final String USER_KEY_DESERIALIZER_CLASS_DISPLAY_NAME = "Key Deserializer Class";
    public static final String USER_KEY_DESERIALIZER_CLASS_DESCRIPTION = "The class that implements org.apache.kafka.common.serialization.Deserializer";
    
    public static final String KEY_DESERIALIZER_PROPERTIES_PROPERTY_NAME = "keyDeserializerProperties";
    public static final String KEY_DESERIALIZER_PROPERTIES_DISPLAY_NAME = "Key Deserializer Properties";
    public static final String KEY_DESERIALIZER_PROPERTIES_DESCRIPTION = "A set of key value properties that will be passed into the custom key deserializer by the config method";

    /**
     * The serializer choice is made among SerializeType labels, which offer only Avro and Custom.
     * The help text describes falling back to the input field type when no class is supplied.
     */
    public static final String SERIALIZE_TYPE_PROPERTY_NAME = "serializeType";
    public static final String SERIALIZE_TYPE_DISPLAY_NAME = "Serializer Type";
    public static final String SERIALIZE_TYPE_DESCRIPTION = "This value specifies how the input message field will be serialized.\nIf custom and a user serialize class is supplied it will be used, if no serialize class is supplied then input field type will determine how the message is serialized (tuple, blob, string)." +
            "\nIf Avro is selected the input message field must be a tuple and will be serialize to an Avro record.";


    public static final String USER_SERIALIZER_CLASS_PROPERTY_NAME = "userSerializerClass";
    public static final String USER_SERIALIZER_CLASS_DISPLAY_NAME = "Serializer Class";
    public static final String USER_SERIALIZER_CLASS_DESCRIPTION = "The class that implements org.apache.kafka.common.serialization.Serializer for the message.\r\n" +
            "If empty the adapter will determine the type based on the input schema.";
    
    public static final String SERIALIZER_PROPERTIES_PROPERTY_NAME = "serializerProperties";
    public static final String SERIALIZER_PROPERTIES_DISPLAY_NAME = "Serializer Properties";
    public static final String SERIALIZER_PROPERTIES_DESCRIPTION = "A set of key value properties that will be passed into the custom serializer by the config method";
    
    public static final String KEY_SERIALIZE_TYPE_PROPERTY_NAME = "keySerializeType";
    public static final String KEY_SERIALIZE_TYPE_DISPLAY_NAME = "Key Serializer Type";
    public static final String KEY_SERIALIZE_TYPE_DESCRIPTION = "This value specifies how the input key field will be serialized.\nIf custom and a user serialize class is supplied it will be used, if no serialize class is supplied then input field type will determine how the key is serialized (tuple, blob, string)." +
        "\nIf Avro is selected the input key field must be a tuple and will be serialize to an Avro record.";


    public static final String USER_KEY_SERIALIZER_CLASS_PROPERTY_NAME = "userKeySerializerClass";
    public static final String USER_KEY_SERIALIZER_CLASS_DISPLAY_NAME = "Key Serializer Class";
    public static final String USER_KEY_SERIALIZER_CLASS_DESCRIPTION = "The class that implements org.apache.kafka.common.serialization.Serializer for the key.\r\n" +
        "If empty the adapter will determine the type based on the input schema.";
    
    public static final String KEY_SERIALIZER_PROPERTIES_PROPERTY_NAME = "keySerializerProperties";
    public static final String KEY_SERIALIZER_PROPERTIES_DISPLAY_NAME = "Key Serializer Properties";
    public static final String KEY_SERIALIZER_PROPERTIES_DESCRIPTION = "A set of key value properties that will be passed into the custom key serializer by the config method";
    
    public static final String USE_DEFAULT_CHARACTER_SET_PROPERTY_NAME = "useDefaultcharacterSet";
    public static final String USE_DEFAULT_CHARACTER_SET_DISPLAY_NAME = "Use Default Character Set";
    public static final String USE_DEFAULT_CHARACTER_SET_DESCRIPTION = "Check this to use Java platform default charset. Otherwise, specify Character Set property value";

    public static final String CHARACTER_SET_PROPERTY_NAME = "characterSet";
    public static final String CHARACTER_SET_DISPLAY_NAME = "Character Set";
    public static final String CHARACTER_SET_DESCRIPTION = "The character set used when converting strings";

    public static final String ENABLE_TOPICS_PORT_PROPERTY_NAME = "enableTopicsPort";
    public static final String ENABLE_TOPICS_PORT_DISPLAY_NAME = "Enable Topics Port";
    public static final String ENABLE_TOPICS_PORT_DESCRIPTION = "When enabled the adapter will send out topic information when the adapter receives a topics command.";

    public static final String ENABLE_BROKERS_PORT_PROPERTY_NAME = "enableBrokersPort";
    public static final String ENABLE_BROKERS_PORT_DISPLAY_NAME = "Enable Brokers Port";
    public static final String ENABLE_BROKERS_PORT_DESCRIPTION = "When enabled the adapter will send out broker information when the adapter receives a brokers command.";

    public static final String ENABLE_READ_VALUE_PORT_PROPERTY_NAME = "enableReadValuePort";
    public static final String ENABLE_READ_VALUE_PORT_DISPLAY_NAME = "Enable Read Value Port";
    public static final String ENABLE_READ_VALUE_PORT_DESCRIPTION = "When enabled the adapter will output value information based on a readValue command.";

    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";
    public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
    public static final String ENABLE_STATUS_PORT_DESCRIPTION = "When enabled the adapter will send out informational data on the status port about various states of the adapter.";

    /**
     * The session and connection timeouts are described as ZooKeeper settings in milliseconds,
     * next to the ZOO_KEEPERS_* address list further down.
     */
    public static final String SESSION_TIMEOUT_PROPERTY_NAME = "SessionTimeout";
    public static final String SESSION_TIMEOUT_DISPLAY_NAME = "Session Timeout (MS)";
    public static final String SESSION_TIMEOUT_DESCRIPTION = "The zookeeper session timeout in milliseconds.";

    public static final String CONNECTION_TIMEOUT_PROPERTY_NAME = "ConnectionTimeout";
    public static final String CONNECTION_TIMEOUT_DISPLAY_NAME = "Connection Timeout (MS)";
    public static final String CONNECTION_TIMEOUT_DESCRIPTION = "the zookeeper connection timeout in milliseconds.";

    /**
     * Buffer size, fetch size and timeout are only defaults; per their help text, a subscribe on
     * the control port can override each one per topic.
     */
    public static final String DEFAULT_BUFFER_SIZE_PROPERTY_NAME = "defaultBufferSize";
    public static final String DEFAULT_BUFFER_SIZE_DISPLAY_NAME = "Default Buffer Size";
    public static final String DEFAULT_BUFFER_SIZE_DESCRIPTION = "The default buffer size to use when fetching data for a topic.\r\n" +
               "This value can be overridden per topic when performing a subscribe on the control port.";

    public static final String DEFAULT_FETCH_SIZE_PROPERTY_NAME = "defaultFetchSize";
    public static final String DEFAULT_FETCH_SIZE_DISPLAY_NAME = "Default Fetch Size";
    public static final String DEFAULT_FETCH_SIZE_DESCRIPTION = "The default fetch size to use when fetching records from a topic.\r\n" +
            "This value can be overridden per topic when performing a subscribe on the control port.";

    public static final String DEFAULT_TIMEOUT_PROPERTY_NAME = "defaultTimeout";
    public static final String DEFAULT_TIMEOUT_DISPLAY_NAME = "Default Timeout";
    public static final String DEFAULT_TIMEOUT_DESCRIPTION = "The default timeout (ms) to use when fetching records from a topic.\r\n" +
            "This value can be overridden per topic when performing a subscribe on the control port.";

    /**
     * Help text for a choice among CompressionType values.
     */
    public static final String COMPRESSION_TYPE_PROPERTY_NAME = "compressionType";
    public static final String COMPRESSION_TYPE_DISPLAY_NAME = "Compression Type";
    public static final String COMPRESSION_TYPE_DESCRIPTION =
            "The compression type for all data generated by the producer.\r\n" +
            "Compression is of full batches of data, so the efficacy of batching will also impact the compression ratio (more batching means better compression)";

    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";
    public static final String CONNECT_ON_STARTUP_DISPLAY_NAME = "Connect On Startup";
    public static final String CONNECT_ON_STARTUP_DESCRIPTION = "If enabled the adapter will attempt to connect " +
            "to Kafka on startup, if not enabled you will need to manually send a connect command or any publishing " +
            "of tuples will fail until connected.";

    public static final String ENABLE_METRICS_PORT_PROPERTY_NAME = "EnableMetricsPort";
    public static final String ENABLE_METRICS_PORT_DISPLAY_NAME = "Enable Metrics Port";
    public static final String ENABLE_METRICS_PORT_DESCRIPTION = "When enabled, the adapter will allows output for the Kafka connection metrics when a metrics command is input.";

    public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "enablePassThroughFields";
    public static final String ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME = "Enable Pass Through Fields";
    public static final String ENABLE_PASS_THROUGH_FIELDS_DESCRIPTION = "When enabled the adapter will output the data tuple when the message has been successfully published to the Kafka broker.";
    /**
     * Consumer wording of the pass-through help text. It shares the property key above with the
     * producer wording; only the description differs.
     */
    public static final String ENABLE_PASS_THROUGH_FIELDS_DESCRIPTION_CONSUMER = "When enabled, the adapter will output the input tuple with the output data.";

    public static final String CLOSE_ON_EXCEPTION_PROPERTY_NAME = "closeOnException";
    public static final String CLOSE_ON_EXCEPTION_DISPLAY_NAME = "Close Connection On Error";
    public static final String CLOSE_ON_EXCEPTION_DESCRIPTION = "When enabled the producer connection will be closed when any exception occures.";

    public static final String SYNCHRONOUS_SEND_PROPERTY_NAME = "synchronousSend";
    public static final String SYNCHRONOUS_SEND_DISPLAY_NAME = "Synchronous Send";
    public static final String SYNCHRONOUS_SEND_DESCRIPTION = "When enabled the producer will block until send it complete.";

    public static final String OUTPUT_LATEST_OFFSET_STATUS_ON_SUBSCRIBE_PROPERTY_NAME = "outputLatestOffsetStatusMessage";
    public static final String OUTPUT_LATEST_OFFSET_STATUS_ON_SUBSCRIBE_DISPLAY_NAME = "Output Latest Offset On Subscribe";
    public static final String OUTPUT_LATEST_OFFSET_STATUS_ON_SUBSCRIBE_DESCRIPTION = "When enabled, the adapter will output a status message with the latest offset for the subscriptions topic and partition.";

    public static final String OUTPUT_BEGINNING_OFFSET_STATUS_ON_SUBSCRIBE_PROPERTY_NAME = "outputBeginningOffsetStatusMessage";
    public static final String OUTPUT_BEGINNING_OFFSET_STATUS_ON_SUBSCRIBE_DISPLAY_NAME = "Output Beginning Offset On Subscribe";
    public static final String OUTPUT_BEGINNING_OFFSET_STATUS_ON_SUBSCRIBE_DESCRIPTION = "When enabled, the adapter will output a status message with the beginning offset for the subscriptions topic and partition.";

    public static final String OUTPUT_HIGH_WATER_MARK_PROPERTY_NAME = "outputHighWaterMark";
    public static final String OUTPUT_HIGH_WATER_MARK_DISPLAY_NAME = "Output High Water Mark";
    public static final String OUTPUT_HIGH_WATER_MARK_DESCRIPTION = "When enabled, the adapter will output the current high water mark value with each data tuple.";

    //Producer Config
    public static final String CLIENT_ID_PROPERTY_NAME = "clientId";
    /**
     * Producer settings follow the same key, label and description triple as the rest of the
     * class.
     */
    public static final String CLIENT_ID_DISPLAY_NAME = "Client Id";
    public static final String CLIENT_ID_DESCRIPTION = "The client Id to use when connecting to Kafka";

    /**
     * Per its help text, acks takes either a whole number or the word all.
     */
    public static final String ACKS_PROPERTY_NAME = "acks";
    public static final String ACKS_DISPLAY_NAME = "Acks";
    public static final String ACKS_DESCRIPTION = "The number of acknowledgments the producer requires the leader to have received before considering a request complete.\r\n" +
                "Allowed values are 0-X integer value or 'all'.";

    public static final String BUFFER_MEMORY_PROPERTY_NAME = "bufferMemory";
    public static final String BUFFER_MEMORY_DISPLAY_NAME = "Buffer Memory";
    public static final String BUFFER_MEMORY_DESCRIPTION = "The total bytes of memory the producer can use to buffer records waiting to be sent to the server";

    public static final String RETRIES_PROPERTY_NAME = "retries";
    public static final String RETRIES_DISPLAY_NAME = "Retries";
    public static final String RETRIES_DESCRIPTION = "Setting a value greater than zero will cause the client to" +
            " resend any record whose send fails with a potentially transient error.";

    public static final String BATCH_SIZE_PROPERTY_NAME = "batchSize";
    public static final String BATCH_SIZE_DISPLAY_NAME = "Batch Size";
    public static final String BATCH_SIZE_DESCRIPTION = "The producer will attempt to batch records together into" +
            " fewer requests whenever multiple records are being sent to the same partition.";

    public static final String LINGER_PROPERTY_NAME = "linger";
    public static final String LINGER_DISPLAY_NAME = "Linger (ms)";
    public static final String LINGER_DESCRIPTION = "This setting gives the upper bound on the delay for batching";

    public static final String MAX_REQUEST_SIZE_PROPERTY_NAME = "maxRequestSize";
    public static final String MAX_REQUEST_SIZE_DISPLAY_NAME = "Max Request Size";
    public static final String MAX_REQUEST_SIZE_DESCRIPTION = "The maximum size of a request. This is also effectively" +
            " a cap on the maximum record size.";

    public static final String RECEIVE_BUFFER_BYTES_PROPERTY_NAME = "receiveBufferBytes";
    public static final String RECEIVE_BUFFER_BYTES_DISPLAY_NAME = "Receive Buffer Bytes";
    public static final String RECEIVE_BUFFER_BYTES_DESCRIPTION = "The size of the TCP receive buffer to use when reading data.";

    public static final String SEND_BUFFER_BYTES_PROPERTY_NAME = "sendBufferBytes";
    public static final String SEND_BUFFER_BYTES_DISPLAY_NAME = "Send Buffer Bytes";
    public static final String SEND_BUFFER_BYTES_DESCRIPTION = "The size of the TCP send buffer to use when sending data.";

    public static final String TIMEOUT_PROPERTY_NAME = "timeout";
    public static final String TIMEOUT_DISPLAY_NAME = "Timeout (ms)";
    public static final String TIMEOUT_DESCRIPTION = "The configuration controls the maximum amount of time the server" +
            " will wait for acknowledgments from followers to meet the acknowledgment requirements the producer has specified with the acks configuration.";

    public static final String BLOCK_ON_BUFFER_FULL_PROPERTY_NAME = "blockOnBufferFull";
    public static final String BLOCK_ON_BUFFER_FULL_DISPLAY_NAME = "Block On Buffer Full";
    public static final String BLOCK_ON_BUFFER_FULL_DESCRIPTION = "When our memory buffer is exhausted we must either" +
            " stop accepting new records (block) or throw errors.";

    public static final String METADATA_FETCH_TIMEOUT_PROPERTY_NAME = "metadataFetchTimeout";
    public static final String METADATA_FETCH_TIMEOUT_DISPLAY_NAME = "Metadata Fetch Timeout (ms)";
    public static final String METADATA_FETCH_TIMEOUT_DESCRIPTION = "This configuration controls the maximum amount" +
            " of time we will block waiting for the metadata fetch to succeed before throwing an exception back to the client.";

    public static final String METADATA_MAX_AGE_PROPERTY_NAME = "metadataMaxAge";
    public static final String METADATA_MAX_AGE_DISPLAY_NAME = "Metadata Max Timeout (ms)";
    public static final String METADATA_MAX_AGE_DESCRIPTION = "This configuration controls the maximum amount of " +
            "time we will block waiting for the metadata fetch to succeed before throwing an exception back to the client.";

    public static final String RECONNECT_BACKOFF_PROPERTY_NAME = "reconnectBackoff";
    public static final String RECONNECT_BACKOFF_DISPLAY_NAME = "Reconnect Backoff (ms)";
    public static final String RECONNECT_BACKOFF_DESCRIPTION = "The amount of time to wait before attempting to reconnect" +
            " to a given host when a connection fails.";

    public static final String RETRY_BACKOFF_PROPERTY_NAME = "retryBackoff";
    public static final String RETRY_BACKOFF_DISPLAY_NAME = "Retry Backoff (ms)";
    public static final String RETRY_BACKOFF_DESCRIPTION = "The amount of time to wait before attempting to retry a" +
            " failed produce request to a given topic partition.";

    public static final String ZOO_KEEPERS_PROPERTY_NAME = "zookeepers";
    public static final String ZOO_KEEPERS_DISPLAY_NAME = "Zookeepers";
    public static final String ZOO_KEEPERS_DESCRIPTION = "A comma separated list of address:port specifying the zookeeper to connect to for issuing commands.";

    /// Schema property to link to a consumer when doing commits
    public static final String LINKED_CONSUMER_PROPERTY_NAME = "linkedConsumer";
    public static final String LINKED_CONSUMER_DISPLAY_NAME = "Linked Consumer";
    public static final String LINKED_CONSUMER_DESCRIPTION = "The name of the consumer adapter that this adapter will link to for performing the commit operation.";
    /// Schema property for the field name on the input tuple that specifies the name of the linked kafka consumer operator.
    public static final String LINKED_CONSUMER_FIELD_PROPERTY_NAME = "linkedConsumerField";
    public static final String LINKED_CONSUMER_FIELD_DISPLAY_NAME = "Linked Consumer Field";
    public static final String LINKED_CONSUMER_FIELD_DESCRIPTION = "The field name of the input tuple that contains the fully qualified name of the consumer adapter that this adapter will link to for performing the commit operation.";

    public static final String SYNC_COMMIT_PROPERTY_NAME = "syncCommit";
    public static final String SYNC_COMMIT_DISPLAY_NAME = "Synchronous Commit";
    public static final String SYNC_COMMIT_DESCRIPTION = "If enabled the commit action will be done synchronously";

    // Generic schema property for the logging level of the operator
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static final String LOG_LEVEL_PROPERTY_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_PROPERTY_DESCRIPTION = "The log level used by the operator. Operates independently of the top-level StreamBase log level value.";


    ///
    // Various field names
    ///
    public static final String FIELD_MESSAGE = "message";
    /**
     * Tuple field names. The key field is "myKey", while the property-row key below is "key", so
     * the two cannot be used in place of each other.
     */
    public static final String FIELD_KEY = "myKey";
    public static final String FIELD_TOPIC = "topic";
    public static final String FIELD_PATTERN = "pattern";
    public static final String FIELD_COMMAND = "command";
    public static final String FIELD_PARTITION = "partition";
    public static final String FIELD_CONSUMER_NAME = "consumerName";
    public static final String FIELD_HIGH_WATER_MARK = "highWaterMark";

    //Command Specific Field Names
    public static final String FIELD_REPLICATION = "replication";
    /**
     * FIELD_PROPERTY_VALUE and FIELD_VALUE below both hold "value". They are separate constants,
     * so changing one leaves the other as it is.
     */
    public static final String FIELD_PROPERTIES = "properties";
    public static final String FIELD_PARTITIONS = "partitions";
    public static final String FIELD_PROPERTY_KEY = "key";
    public static final String FIELD_PROPERTY_VALUE = "value";

    /**
     * Several strings here also appear elsewhere: FIELD_TOPICS equals COMMAND_TOPICS, and
     * FIELD_BROKERS equals COMMAND_BROKERS and BROKERS_PROPERTY_NAME. Each still names a different
     * kind of thing: a field, a command value or a property key.
     */
    public static final String FIELD_TOPICS = "topics";
    public static final String FIELD_BROKERS = "brokers";
    public static final String FIELD_ADVANCED_CONFIG = "advancedConfig";
    public static final String FIELD_HOST = "host";
    public static final String FIELD_PORT = "port";
    public static final String FIELD_ID = "id";

    public static final String FIELD_PATH = "path";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_BUFFER_SIZE = "bufferSize";
    public static final String FIELD_OFFSET  = "offset";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_FETCH_SIZE = "fetchSize";
    public static final String FIELD_TIMEOUT = "timeout";
    public static final String FIELD_CLIENT_ID= "clientId";
    public static final String FIELD_METRICS = "metrics";
    public static final String FIELD_PASS_THROUGH = "passThrough";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_CREATE_MODE = "createMode";
    public static final String FIELD_TAGS = "tags";

    //Config
    public static final String CONFIG_SCHEMA = "schema";
    public static final String CONFIG_USE_DEFAULT_CHARACTER_SET = "useDefaultCharacterSet";
    public static final String CONFIG_CHARACTER_SET = "characterSet";
    public static final String CONFIG_LOGGER = "logger";
    
    ///The following commands are used for the consumer
    public static final String COMMAND_SUBSCRIBE = "subscribe";
    public static final String COMMAND_UNSUBSCRIBE = "unsubscribe";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_RESUME = "resume";
    
    //This command is used for both the consumer and the producer
    public static final String COMMAND_CONNECT = "connect";
    public static final String COMMAND_DISCONNECT = "disconnect";
    public static final String COMMAND_METRICS = "metrics";

    //This command is used for the consumer and produce
    public static final String COMMAND_CREATE_TOPIC = "createTopic";
    public static final String COMMAND_DELETE_TOPIC = "deleteTopic";
    public static final String COMMAND_TOPICS = "topics";
    public static final String COMMAND_BROKERS = "brokers";

    /**
     * readValue pairs with the read-value output described by ENABLE_READ_VALUE_PORT_DESCRIPTION.
     */
    public static final String COMMAND_WRITE_VALUE = "writeValue";
    public static final String COMMAND_READ_VALUE = "readValue";
    public static final String COMMAND_UPDATE_BROKERS = "updateBrokers";

    /**
     * Deserializer choices, each carrying the label returned by toString. valueOf still expects
     * the constant name, so valueOf("Avro") throws IllegalArgumentException; a label can be
     * resolved only by comparing it with toString() over values().
     */
    public enum DeserializeType {
        AVRO("Avro"),
        BLOB("Blob"),
        STRING("String"),
        TUPLE("Tuple"),
        CUSTOM("Custom");

        /**
         * The display label is set once in the constructor and never changed.
         */
        private final String rep;
        DeserializeType(String label) {
            this.rep = label;
        }

        @Override
        public String toString() {
            // Returns the label instead of the constant name, so printing and string concatenation
            // give "Blob" rather than "BLOB".
            return this.rep;
        }

    }

    /**
     * Serializer choices, limited to Avro and Custom. SERIALIZE_TYPE_DESCRIPTION says the other
     * encodings follow from the input field type.
     */
    public enum SerializeType {
        AVRO("Avro"),
        CUSTOM("Custom");

        private final String rep;

        SerializeType(String label) {
            this.rep = label;
        }

        @Override
        public String toString() {
            // The same label-returning toString as in DeserializeType.
            return this.rep;
        }

    }

    /**
     * Each compression choice carries two strings: a capitalised label for display and a
     * lower-case value.
     */
    public enum CompressionType {
        NONE("None", "none"),
        GZIP("GZip" ,"gzip"),
        SNAPPY("Snappy", "snappy");

        private final String rep;
        private final String value;

        CompressionType(String label, String value) {
            this.rep = label;
            this.value  = value;
        }

        /**
         * Use this, not toString, where the lower-case form is needed; for GZIP they return "gzip"
         * and "GZip".
         */
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return this.rep;
        }
    }

    public static final String ADVANCED_OPTIONS_TAB = "Advanced Options";

    /**
     * @param config The config that is going to override it's values
     * @param properties String[][] properties
     *  Would be the property names and the default values
     *  If a value exist in config within values then that value would not be overridden
     *  Would generally be used for advanced config
     */
    public static void copyConfigValues(Map<String, Object> config, String[][] properties ){
        // Returns quietly when either argument is null, so callers need no null check of their
        // own.
        if(properties == null || config == null){
            return;
        }
        // Each row is read as a name in slot 0 and a default in slot 1. A row shorter than two
        // entries throws ArrayIndexOutOfBoundsException, but only when its name is non-empty and
        // not yet in config.
        for(int x=0; x < properties.length; x++){
            // Rows whose name Util.isEmpty reports as empty are skipped, so blank rows in a table
            // add no entries.
            if(!Util.isEmpty(properties[x][0])){
                // Example: config {a=1} with rows {{a,9},{b,2}} ends as {a=1, b=2}. With duplicate
                // names the first row's default wins, since later rows find the key already
                // present. A key already mapped to null also counts as present.
                if(!config.containsKey(properties[x][0])){
                    // The default is stored as given, even if null, and config is changed in place
                    // rather than copied.
                    config.put(properties[x][0], properties[x][1]);
                }
            }
        }
    }

    /**
     * Only the leading prefix is checked, case-sensitively; any other string is treated as a
     * broker list. A null argument throws NullPointerException.
     */
    public static boolean isAzureEndPoint(String brokers){
        //Azure should only ever have one end point, so we just assume this there is one endpoint, and not a list.
        return brokers.startsWith(AZURE_CONNECTION_STARTS_WITH);
    }

    /**
     * Builds SASL_SSL client settings from a connection string and puts them into config,
     * replacing any entries with the same names.
     */
    public static void setupAzureProperties(String brokers, String bootstrapConfigName, Properties config){
        //Assume there is only on end point for azure
        String endPointStart = brokers.replace(AZURE_CONNECTION_STARTS_WITH, "");
        String endPoint = endPointStart.substring(0, endPointStart.indexOf("/"));
        // The bootstrap key is supplied by the caller. The port is fixed at 9093, so the example
        // above becomes "myns.example:9093".
        config.put(bootstrapConfigName, endPoint + ":9093");
        // Put as an Integer object, while the other entries written here are Strings.
        config.put("request.timeout.ms", 60000);
        // SASL over TLS with the PLAIN mechanism; the JAAS line below supplies the credentials it
        // logs in with.
        config.put("security.protocol", "SASL_SSL");
        config.put("sasl.mechanism", "PLAIN");
        // The JAAS line uses the literal username $ConnectionString and the whole, unmodified
        // connection string as the password; the escaped quotes around each value are part of the
        // JAAS entry syntax.
        String action ="org.apache.kafka.common.security.plain.PlainLoginModule required username=\"$ConnectionString\" password=\"" + brokers + "\";";
        config.put("sasl.jaas.config",action);
    }

    /**
     * Splits on commas and tests each entry with brokerMatchPattern. Entries that do not match are
     * skipped without any error.
     */
    public static void setupAdvancedConfigFromBrokerList(String brokers, String bootstrapConfigName, Properties config){
        String [] brokersList = brokers.split(",");
        List<String> brokerValues = new ArrayList<>();
        Matcher matcher;
        Matcher  advancedConfigMatcher;
        // Entries are not trimmed, so a space after a comma stays in front of that host in the
        // joined bootstrap list.
        for(String broker : brokersList){
            matcher = brokerMatchPattern.matcher(broker);
            if (matcher.matches()){
                // Uses find() rather than matches() because the bracket block is only part of the
                // entry.
                advancedConfigMatcher = brokerAdvancedMatchPattern.matcher(broker);
                if (advancedConfigMatcher.find() ){
                    // group(0) is the whole entry because matches() succeeded, so cutting at the
                    // first '[' leaves just host:port.
                    brokerValues.add(matcher.group(0).substring(0, matcher.group(0).indexOf("[")));
                    String advancedConfig = advancedConfigMatcher.group(0);
                    // Drops the outer brackets. Options inside are separated by '|' because ','
                    // already separates brokers, so an option value cannot contain a comma.
                    advancedConfig = advancedConfig.substring(1, advancedConfig.length() - 1);
                    String [] advancedConfigLines = advancedConfig.split("\\|");
                    for(String line : advancedConfigLines){
                        // Splits on the first '=' only, so "a=1=2" gives key "a" and value "1=2".
                        // An option with no '=' makes indexOf return -1, and substring throws
                        // StringIndexOutOfBoundsException.
                        String key = line.substring(0, line.indexOf("="));
                        String val = line.substring(line.indexOf("=") + 1);
                        // Options go into the one shared config, not per broker, so if two brokers
                        // set the same key, the later entry wins. Example:
                        // "k1:9092[security.protocol=SSL],k2:9093" sets security.protocol=SSL and
                        // bootstrap "k1:9092,k2:9093".
                        config.put(key, val);
                    }
                } else {
                    // An entry without a bracket block is added unchanged, including any leading
                    // space.
                    brokerValues.add(matcher.group(0));
                }
            }
        }
        // Written last, after every option block has been applied. It is written even when no
        // entry matched, in which case nothing is joined.
        config.put(bootstrapConfigName, String.join(",", brokerValues));
    }
}
