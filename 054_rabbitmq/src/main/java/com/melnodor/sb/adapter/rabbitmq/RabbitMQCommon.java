/*
 * Declares only public static final string and int constants, with no methods or state, for a
 * RabbitMQ adapter. They cover connection configuration keys, tuple field names, control command
 * words, connection defaults, and operator options. Each option is a triple of display name,
 * description and parameter name, grouped under tab title strings. Every member is a compile-time
 * constant, so Java copies its value into each class that reads it, and a changed value reaches
 * those classes only when they are recompiled. Many values repeat across groups; for example
 * "exchangeDeclare" is both a field name and a parameter name.
 */
package com.melnodor.sb.adapter.rabbitmq;

/**
 * The class has no instance fields or methods, so creating an instance gains nothing; members are
 * read through the class name.
 */
public class RabbitMQCommon
{

	/**
	 * These keys are case-sensitive strings, so "Host" and "host" are different keys to any Map or
	 * Properties lookup that uses them.
	 */
	public final static String CONFIG_KEY_USERNAME = "Username";
	public final static String CONFIG_KEY_PASSWORD = "Password";
	public final static String CONFIG_KEY_HOST = "Host";
	public final static String CONFIG_KEY_VIRTUAL_HOST = "VirtualHost";
	public final static String CONFIG_KEY_PORT = "Port";
	public final static String CONFIG_KEY_AUTOMATIC_RECOVERY_ENABLED = "AutomaticRecoveryEnabled";
	/**
	 * The recovery interval, timeout and heartbeat keys pair by name with the DEFAULT_ constants
	 * further down, which give a value when a key is absent.
	 */
	public final static String CONFIG_KEY_NETWORK_RECOVERY_INTERVAL = "NetworkRecoveryInterval";
	public final static String CONFIG_KEY_CONNECTION_TIMEOUT = "ConnectionTimeout";
	public final static String CONFIG_KEY_HANDSHAKE_TIMEOUT = "HandshakeTimeout";
	public final static String CONFIG_KEY_SHUTDOWN_TIMEOUT = "ShutdownTimeout";
	public final static String CONFIG_KEY_REQUESTED_HEARTBEAT = "RequestedHeartbeat";
	public final static String CONFIG_KEY_TOPOLOGY_RECOVERY_ENABLED = "TopologyRecoveryEnabled";
	public final static String CONFIG_KEY_CONNECT_ON_STARTUP = "ConnectOnStartup";

	/**
	 * The SSL keys start lowercase and the auth key uses an underscore, unlike the capitalised
	 * keys above, so an exact string match needs each spelled exactly as declared.
	 */
	public final static String CONFIG_SSL_ENABLED = "sslEnabled";
	public final static String CONFIG_SSL_HOST_NAME_VERIFICATION = "sslHostnameVerification";
	public final static String CONFIG_SSL_KEY_STORE_PASSWORD = "sslKeyStorePassword";
	public final static String CONFIG_SSL_KEY_STORE_TYPE = "sslKeyStoreType";
	public final static String CONFIG_SSL_KEY_STORE_FILE = "sslKeyStoreFile";
	public final static String CONFIG_SSL_KEY_STORE_MANAGER_TYPE = "sslKeyStoreManagerType";
	public final static String CONFIG_SSL_TRUST_STORE_PASSWORD = "sslTrustStorePassword";
	public final static String CONFIG_SSL_TRUST_STORE_TYPE = "sslTrustStoreType";
	public final static String CONFIG_SSL_TRUST_STORE_FILE = "sslTrustStoreFile";
	public final static String CONFIG_SSL_TRUST_STORE_MANAGER_TYPE = "sslTrustStoreManagerType";
	public final static String CONFIG_SSL_CONTEXT_TYPE = "sslContextType";
	public final static String CONFIG_AUTH_MECHANISM = "auth_mechanism";

	/**
	 * Tuple field names in camelCase; a schema built with one of these and a read by the same
	 * constant line up only while both use the same string.
	 */
	public final static String FIELD_COMMAND = "command";
	public final static String FIELD_EXCHANGE_DECLARE = "exchangeDeclare";
	public final static String FIELD_EXCHANGE_DEFAULTS = "exchangeDefaults";
	public final static String FIELD_EXCHANGE_NAME = "exchangeName";
	public final static String FIELD_EXCHANGE_TYPE = "exchangeType";
	public final static String FIELD_EXCHANGE_DURABLE = "exchangeDurable";
	public final static String FIELD_EXCHANGE_AUTO_DELETE = "exchangeAutoDelete";
	public final static String FIELD_EXCHANGE_ARGS = "exchangeArgs";
	public final static String FIELD_QUEUE_DECLARE = "queueDeclare";
	public final static String FIELD_QUEUE_NAME = "queueName";
	public final static String FIELD_QUEUE_DURABLE = "queueDurable";
	public final static String FIELD_QUEUE_EXCLUSIVE = "queueExclusive";
	public final static String FIELD_QUEUE_AUTO_DELETE = "queueAutoDelete";
	public final static String FIELD_ROUTING_KEYS = "routingKeys";
	public final static String FIELD_QUEUE_ARGS = "queueArgs";
	/**
	 * FIELD_ARGS_KEY and FIELD_KEY both equal "key", and FIELD_ARGS_VALUE and FIELD_VALUE both
	 * equal "value", so argument entries and header entries share field names; changing one of a
	 * pair gives the two structures different names.
	 */
	public final static String FIELD_ARGS_KEY = "key";
	public final static String FIELD_ARGS_VALUE = "value";
	/**
	 * Differs from FIELD_ROUTING_KEYS only by the trailing "s", so swapping the two constants
	 * compiles but names a different field.
	 */
	public final static String FIELD_ROUTING_KEY = "routingKey";
	public final static String FIELD_MESSAGE = "message";
	public final static String FIELD_CHANNEL = "channel";
	public final static String FIELD_MANDATORY = "mandatory";
	public final static String FIELD_IMMEDIATE = "immediate";
	/**
	 * From here to userId, most names match the AMQP 0-9-1 basic message properties, such as
	 * contentType, deliveryMode, priority and replyTo; bodySize, classId and className are not
	 * among those properties.
	 */
	public final static String FIELD_APP_ID = "appId";
	public final static String FIELD_BODY_SIZE = "bodySize";
	public final static String FIELD_CLASS_ID = "classId";
	public final static String FIELD_CLASS_NAME = "className";
	public final static String FIELD_CLUSTER_ID = "clusterId";
	public final static String FIELD_CONTENT_ENCODING = "contentEncoding";
	public final static String FIELD_CONTENT_TYPE = "contentType";
	public final static String FIELD_CORRELATION_ID = "correlationId";
	public final static String FIELD_DELIVERY_MODE = "deliveryMode";
	public final static String FIELD_EXPIRATION = "expiration";
	public final static String FIELD_HEADERS = "headers";
	public final static String FIELD_KEY = "key";
	public final static String FIELD_VALUE = "value";
	public final static String FIELD_MESSAGE_ID = "messageId";
	public final static String FIELD_PRIORITY = "priority";
	public final static String FIELD_REPLY_TO = "replyTo";
	public final static String FIELD_TIMESTAMP = "timestamp";
	public final static String FIELD_TYPE = "type";
	public final static String FIELD_USER_ID = "userId";
	/**
	 * Envelope, deliveryTag, exchange and isRedeliver name the details of a delivery rather than
	 * message properties.
	 */
	public final static String FIELD_ENVELOPE = "envelope";
	public final static String FIELD_DELIVERY_TAG = "deliveryTag";
	public final static String FIELD_EXCHANGE = "exchange";
	public final static String FIELD_IS_REDELIVER = "isRedeliver";
	/**
	 * "multiple" and "requeue" are the names of AMQP acknowledgement flags: basic.ack takes
	 * multiple, basic.reject takes requeue, and basic.nack takes both.
	 */
	public final static String FIELD_MUTLIPLE = "multiple";
	public final static String FIELD_REQUEUE = "requeue";
	public final static String FIELD_PROPERTIES = "properties";

	/**
	 * Command words are all lowercase with no separator, for example "createchannel" and not
	 * "createChannel", so an exact comparison matches only this spelling.
	 */
	public final static String COMMAND_CONNECT = "connect";
	public final static String COMMAND_DISCONNECT = "disconnect";
	public final static String COMMAND_CREATE_CHANNEL = "createchannel";
	public final static String COMMAND_REMOVE_CHANNEL = "removechannel";

	/**
	 * 5672 is the registered AMQP port for plain connections; TLS conventionally uses 5671, and no
	 * constant here holds that number.
	 */
	public final static int DEFAULT_RABBITMQ_PORT = 5672;
	/**
	 * If handed to the RabbitMQ Java client's ConnectionFactory setters of the same names, these
	 * four are milliseconds: 5000 is five seconds, and 60000 is one minute.
	 */
	public final static int DEFAULT_NETWORK_RECOVERY_INTERVAL = 5000;
	public final static int DEFAULT_CONNECTION_TIMEOUT = 60000;
	public final static int DEFAULT_HANDSHAKE_TIMEOUT = 10000;
	public final static int DEFAULT_SHUTDOWN_TIMEOUT = 10000;
	/**
	 * The same client takes the requested heartbeat in seconds, so 60 also means one minute even
	 * though it is a thousand times smaller than DEFAULT_CONNECTION_TIMEOUT.
	 */
	public final static int DEFAULT_REQUESTED_HEARTBEAT = 60;

	// ENDPOINT CONFIGURATION
	public final static String RABBIT_MQ_SERVER_CONFIG_ELEMENT_PARAMETER_NAME = "rabbitMQServerElement";
	/**
	 * Each option from here on has a camelCase *_PARAMETER_NAME identifier plus display and
	 * description text; only the parameter name is an identifier, so editing the other two strings
	 * changes wording alone.
	 */
	public final static String RABBIT_MQ_SERVER_CONFIG_ELEMENT_DISPLAY_NAME = "RabbitMQ Server";
	public static final String RABBIT_MQ_SERVER_CONFIG_ELEMENT_DESCRIPTION = "The RabbitMQ Server to connect to for operations of this adapter";

	// OPTIONS

	// Channel on connect
	public final static String CHANNEL_ON_CONNECT_DISPLAY_NAME = "Create Channel On Connect";
	public final static String CHANNEL_ON_CONNECT_DESCRIPTION  = "If enabled a channel with the properties giving at design time will be created.";
	/**
	 * The channel options below (Qos and Qos Global) describe the channel that is created when
	 * this option is enabled.
	 */
	public final static String CHANNEL_ON_CONNECT_PARAMETER_NAME = "createChannelOnConnect";

	public final static String CHANNEL_QOS_DISPLAY_NAME = "Qos";
	/**
	 * The Qos value corresponds to the prefetch count of AMQP basic.qos, where 0 means no limit;
	 * for example, 10 allows ten unacknowledged deliveries at once.
	 */
	public final static String CHANNEL_QOS_DESCRIPTION = "If a positive integer value is supplied it will be used as the channels quality of service value. A value of 0 means unlimited.";
	public final static String CHANNEL_QOS_PARAMETER_NAME = "channelQos";

	public final static String CREATE_CHANNEL_QOS_GLOBAL_DISPLAY_NAME = "Qos Global";
	public final static String CREATE_CHANNEL_QOS_GLOBAL_DESCRIPTION = "If enabled the Qos setting will be applied to the entire channel rather than each consumer.";
	/**
	 * Corresponds to the global flag of basic.qos; in RabbitMQ, true shares the prefetch limit
	 * across the channel and false applies it to each consumer.
	 */
	public final static String CREATE_CHANNEL_QOS_GLOBAL_PARAMETER_NAME = "channelQosGlobal";



	// EXCHANGE TAB ----------------------------------------------------------------
	public final static String EXCHANGE_TAB = "Exchange";

	public final static String EXCHANGE_NAME_DISPLAY_NAME = "Name";
	public final static String EXCHANGE_NAME_DESCRIPTION = "The name of the exchange to connect to or create.";
	/**
	 * Every parameter name in the Exchange, Queue and Routing groups equals the matching FIELD_
	 * value, for example "exchangeName" and FIELD_EXCHANGE_NAME, so renaming one side separates
	 * them.
	 */
	public final static String EXCHANGE_NAME_PARAMETER_NAME = "exchangeName";

	public final static String EXCHANGE_DECLARE_DISPLAY_NAME = "Declare Exchange";
	public final static String EXCHANGE_DECLARE_DESCRIPTION = "If enabled the system will try to declare this exchange on the server.";
	public final static String EXCHANGE_DECLARE_PARAMETER_NAME = "exchangeDeclare";

	/**
	 * The three leading spaces are part of the display string and set it apart from the unindented
	 * Declare Exchange label; trimming them changes the text shown.
	 */
	public final static String EXCHANGE_TYPE_DISPLAY_NAME = "   Type";
	public final static String EXCHANGE_TYPE_DESCRIPTION = "The type of exchange to create.";
	/**
	 * RabbitMQ's built-in exchange types are direct, fanout, topic and headers; a plugin can
	 * register others.
	 */
	public final static String EXCHANGE_TYPE_PARAMETER_NAME = "exchangeType";

	public final static String EXCHANGE_USE_DEFAULTS_DISPLAY_NAME = "   Use Defaults";
	public final static String EXCHANGE_USE_DEFAULTS_DESCRIPTION = "If checked the exchange will be created as a non-autodelete, non-durable exchange with no extra arguments.";
	/**
	 * According to its description, ticking this means durable false, auto-delete false and no
	 * arguments, so the three options below it have no effect.
	 */
	public final static String EXCHANGE_USE_DEFAULTS_PARAMETER_NAME = "exchangeDefaults";

	public final static String EXCHANGE_DURABLE_DISPLAY_NAME = "   Is Durable";
	public final static String EXCHANGE_DURABLE_DESCRIPTION = "If enabled the exchange will be set to durable when created.";
	public final static String EXCHANGE_DURABLE_PARAMETER_NAME = "exchangeDurable";

	public final static String EXCHANGE_AUTO_DELETE_DISPLAY_NAME = "   Is Auto Delete";
	public final static String EXCHANGE_AUTO_DELETE_DESCRIPTION = "If enabled the exchange will be set to deleted when not used.";
	public final static String EXCHANGE_AUTO_DELETE_PARAMETER_NAME = "exchangeAutoDelete";

	public final static String EXCHANGE_ARGUMENTS_DISPLAY_NAME = "   Exchange Arguments";
	public final static String EXCHANGE_ARGUMENTS_DESCRIPTION = "The arguments to use when creating an exchange";
	/**
	 * Both argument lists hold key and value pairs, which fit the "key" and "value" names declared
	 * among the fields above.
	 */
	public final static String EXCHANGE_ARGUMENTS_PARAMETER_NAME = "exchangeArgs";

	// QUEUE TAB -------------------------------------------------------------------

	public final static String QUEUE_TAB = "Queue";

	public final static String QUEUE_DECLARE_DISPLAY_NAME = "Declare Queue";
	public final static String QUEUE_DECLARE_DESCRIPTION = "If enabled the system will try to declare this queue on the server.  If the queue name is empty a temporary queue is created.";
	/**
	 * An empty name in AMQP queue.declare makes the broker choose the name (RabbitMQ starts it
	 * with "amq.gen-"), which is why an empty name here yields a temporary queue.
	 */
	public final static String QUEUE_DECLARE_PARAMETER_NAME = "queueDeclare";

	public final static String QUEUE_NAME_DISPLAY_NAME = "Name";
	public final static String QUEUE_NAME_DESCRIPTION = "The name of the queue to create.  If empty and declare is specified then a server-named exclusive, autodelete, non-durable queue is created.";
	public final static String QUEUE_NAME_PARAMETER_NAME = "queueName";

	public final static String QUEUE_DURABLE_DISPLAY_NAME = "   Is Durable";
	public final static String QUEUE_DURABLE_DESCRIPTION = "If enabled the queue will be set to durable.";
	public final static String QUEUE_DURABLE_PARAMETER_NAME = "queueDurable";

	public final static String QUEUE_EXCLUSIVE_DISPLAY_NAME = "   Is Exclusive";
	public final static String QUEUE_EXCLUSIVE_DESCRIPTION = "If enabled the queue will be set to exclusive.";
	/**
	 * In AMQP, an exclusive queue can be used only by the connection that declared it and is
	 * deleted when that connection closes.
	 */
	public final static String QUEUE_EXCLUSIVE_PARAMETER_NAME = "queueExclusive";

	public final static String QUEUE_AUTO_DELETE_DISPLAY_NAME = "   Is Auto Delete";
	public final static String QUEUE_AUTO_DELETE_DESCRIPTION = "If enabled the queue will be deleted on disconnect.";
	public final static String QUEUE_AUTO_DELETE_PARAMETER_NAME = "queueAutoDelete";

	public final static String QUEUE_ARGUMENTS_DISPLAY_NAME = "   Queue Arguments";
	public final static String QUEUE_ARGUMENTS_DESCRIPTION = "The arguments to use when creating the queue.";
	public final static String QUEUE_ARGUMENTS_PARAMETER_NAME = "queueArgs";

	// ROUTING TAB -----------------------------------------------------------------
	public final static String ROUTING_TAB = "Routing";

	public final static String ROUTING_KEYS_DISPLAY_NAME = "Routing Keys";
	public final static String ROUTING_KEYS_DESCRIPTION = "The routing keys to use.";
	/**
	 * Plural: the queue can be bound once per key, while FIELD_ROUTING_KEY names the single key of
	 * one message.
	 */
	public final static String ROUTING_KEYS_PARAMETER_NAME = "routingKeys";

	public final static String MESSAGE_SERIALIZER_CLASS_NAME_DISPLAY_NAME = "Message Serializer Class";
	public final static String MESSAGE_SERIALIZER_CLASS_NAME_DESCRIPTION = "The optional class that will be instantiated to convert message tuples to bytes to send as the message payload.  This option is only used if the input schemas field message is of type tuple.";
	/**
	 * Works opposite to MESSAGE_DESERIALIZER_CLASS_NAME below: this class turns tuples into bytes,
	 * and that one turns bytes into the message schema.
	 */
	public final static String MESSAGE_SERIALIZER_CLASS_NAME_PARAMETER_NAME = "messageSerializerClassName";


	// MESSAGE TAB

	public final static String TAB_MESSAGE = "Message";

	public final static String PUBLISH_MESSAGE_PROPERTY_TYPE_DISPLAY_NAME = "Properties";
	public final static String PUBLISH_MESSAGE_PROPERTY_TYPE_DESCRIPTION = "The type of properties to set when publishing messages";
	public final static String PUBLISH_MESSAGE_PROPERTY_TYPE_PARAMETER_NAME = "publishMessagePropertyType";

	public final static String PUBLISH_MESSAGE_PROPERTY_CONTENT_ENCODING_DISPLAY_NAME = "Content Encoding";
	public final static String PUBLISH_MESSAGE_PROPERTY_CONTENT_ENCODING_DESCRIPTION = "The content encoding to use when publishing the message";
	public final static String PUBLISH_MESSAGE_PROPERTY_CONTENT_ENCODING_PARAMETER_NAME = "publishMessageContentEncoding";

	public final static String PUBLISH_MESSAGE_PROPERTY_CONTENT_TYPE_DISPLAY_NAME = "Content Type";
	public final static String PUBLISH_MESSAGE_PROPERTY_CONTENT_TYPE_DESCRIPTION = "The content type to use when publishing the message";
	public final static String PUBLISH_MESSAGE_PROPERTY_CONTENT_TYPE_PARAMETER_NAME = "publishMessageContentType";

	/**
	 * AMQP delivery mode 1 is non-persistent and 2 is persistent; a persistent message survives a
	 * broker restart only on a durable queue.
	 */
	public final static String PUBLISH_MESSAGE_PROPERTY_DELIVERY_MODE_DISPLAY_NAME = "Delivery Mode";
	public final static String PUBLISH_MESSAGE_PROPERTY_DELIVERY_MODE_DESCRIPTION = "The delivery mode to use when publishing the message";
	public final static String PUBLISH_MESSAGE_PROPERTY_DELIVERY_MODE_PARAMETER_NAME = "publishMessageDeliveryMode";

	public final static String PUBLISH_MESSAGE_PROPERTY_PRIORITY_DISPLAY_NAME = "Priority";
	public final static String PUBLISH_MESSAGE_PROPERTY_PRIORITY_DESCRIPTION = "The priority to use when publishing the message";
	/**
	 * RabbitMQ honours message priority only on queues declared with an x-max-priority argument,
	 * which would be set through Queue Arguments.
	 */
	public final static String PUBLISH_MESSAGE_PROPERTY_PRIORITY_PARAMETER_NAME = "publishMessagePriority";

	public final static String ENABLE_AUTO_ACKNOWLEDGED_DISPLAY_NAME = "Enable Auto Acknowledge";
	public final static String ENABLE_AUTO_ACKNOWLEDGED_DESCRIPTION = "If enabled each message will be considered acknowledged once delivered.  If not enabled each message must be specifically acknowledged using the RabbitMQ Ack adapter.";
	/**
	 * Corresponds to the autoAck flag of the client's basicConsume; with it off, each delivery
	 * stays unacknowledged until a basic.ack carries its delivery tag.
	 */
	public final static String ENABLE_AUTO_ACKNOWLEDGED_PARAMETER_NAME = "enableAutoAcknowledged";

	public final static String MESSAGE_DATA_TYPE_DISPLAY_NAME = "Message Data Type";
	public final static String MESSAGE_DATA_TYPE_DESCRIPTION = "The type of data that is store in the message, this data type will effect the output schema.";
	/**
	 * Because this choice shapes the output schema, MESSAGE_SCHEMA below applies only when it is
	 * set to tuple or custom.
	 */
	public final static String MESSAGE_DATA_TYPE_PARAMETER_NAME = "messageDataType";

	public final static String MESSAGE_DESERIALIZER_CLASS_NAME_DISPLAY_NAME = "Message Deserializer Class";
	public final static String MESSAGE_DESERIALIZER_CLASS_NAME_DESCRIPTION = "The class that implements the IRabbitMQDeserializer and will be instantiated to convert message bytes to the resulting message schema.";
	public final static String MESSAGE_DESERIALIZER_CLASS_NAME_PARAMETER_NAME = "messageDeserializerClassName";

	public final static String MESSAGE_SCHEMA_DISPLAY_NAME = "Message Schema";
	public final static String MESSAGE_SCHEMA_DESCRIPTION = "The schema of the message when the data type is set as a tuple or custom.";
	public final static String MESSAGE_SCHEMA_PARAMETER_NAME = "messageSchema";

	// OTHER
	public final static String ENABLE_STATUS_ON_SUCCESS_DISPLAY_NAME = "Enable Status On Success";
	public final static String ENABLE_STATUS_ON_SUCCESS_DESCRIPTION = "If enabled a status port will output a tuple for every successful input tuple.";
	public final static String ENABLE_STATUS_ON_SUCCESS_PARAMETER_NAME = "enableStatusOnSuccess";

	public final static String ENABLE_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";
	public final static String ENABLE_CONTROL_PORT_DESCRIPTION = "If enabled a control port will allow commands to be sent to the operator to perform actions during runtime.";
	/**
	 * The only command words this class declares are the four COMMAND_ values, and FIELD_COMMAND
	 * names the field that carries one of them.
	 */
	public final static String ENABLE_CONTROL_PORT_PARAMETER_NAME = "enableControlPort";

	public final static String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	public final static String ENABLE_STATUS_PORT_DESCRIPTION = "If enabled a status port will be available which will emit status tuples for various events of this operator.";
	public final static String ENABLE_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";

	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	/**
	 * Ends in PROPERTY_NAME, not PARAMETER_NAME like every other option, so a search by the
	 * _PARAMETER_NAME suffix misses this option.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

}
