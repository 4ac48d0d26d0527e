/*
 * Declares the configuration properties of the IBMWebSphereMQOutput operator in the same way as
 * the input side: public string keys, plus one method that builds an ordered descriptor array on
 * each call and pairs every key with IBMWebSphereMQOutput.class. Many keys share their string
 * values with the input bean info but are separate constants. The Unicode encoding entry reuses
 * the enum nested in IBMWebSphereMQInput. No tab hints are created here; the only UIHints used are
 * string-masking hints.
 */
package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Overrides only the checked descriptor hook. All other bean info behaviour comes from
 * SBSimpleBeanInfo.
 */
public class IBMWebSphereMQOutputBeanInfo extends SBSimpleBeanInfo {
	/**
	 * Connection keys, with the same string values as on the input side. QueueManagerName is the
	 * only descriptor built in this method without optional(), and Password gets a string-masking
	 * hint.
	 */
	public static final String BINDINGS_MODE_PROPERTY_NAME = "BindingsMode";
	public static final String HOST_NAME_PROPERTY_NAME = "HostName";
	public static final String PORT_NUMBER_STRING_PROPERTY_NAME = "PortNumberString";
	public static final String USER_ID_PROPERTY_NAME = "UserID";
	public static final String PASSWORD_PROPERTY_NAME = "Password";
	public static final String QUEUE_MANAGER_NAME_PROPERTY_NAME = "QueueManagerName";
	/**
	 * Reply-to keys. ReplyToQueueManagerName follows Queue Manager in the array, and
	 * ReplyToQueueName follows Queue Name.
	 */
	public static final String REPLY_TO_QUEUE_MANAGER_NAME_PROPERTY_NAME = "ReplyToQueueManagerName";
	/**
	 * Topic keys. Default Topic and Topic Field Name follow Use Topics with four-space display
	 * names. TopicFieldName names an input port field that is described as overriding DefaultTopic
	 * for each tuple.
	 */
	public static final String USE_TOPICS_PROPERTY_NAME = "UseTopics";
	public static final String DEFAULT_TOPIC_PROPERTY_NAME = "DefaultTopic";
	public static final String TOPIC_FIELD_NAME_PROPERTY_NAME = "TopicFieldName";
	public static final String QUEUE_NAME_PROPERTY_NAME = "QueueName";
	public static final String REPLY_TO_QUEUE_NAME_PROPERTY_NAME = "ReplyToQueueName";
	public static final String CHANNEL_PROPERTY_NAME = "Channel";
	/**
	 * GenerateXML and DateTimeFormat are plain top-level entries. Unlike on the input side, the
	 * date/time format has no tab hint.
	 */
	public static final String GENERATE_XML_PROPERTY_NAME = "GenerateXML";
	public static final String DATE_TIME_FORMAT_PROPERTY_NAME = "DateTimeFormat";
	/**
	 * Names a field in the input schema, or is blank when there is none. The Set Identity Context
	 * descriptor refers to metadata subfields by name: AccountingToken, ApplicationIdData and
	 * UserId.
	 */
	public static final String METADATA_FIELD_NAME_PROPERTY_NAME = "MetadataFieldName";
	/**
	 * Its descriptor is given a string-masking hint, the same kind used for Password.
	 */
	public static final String SET_IDENTITY_CONTEXT_PROPERTY_NAME = "SetIdentityContext";
	public static final String SEND_PUBLISH_ACKNOWLEDGEMENT_PROPERTY_NAME = "SendPublishAcknowledgement";
	/**
	 * Delivery and reconnect keys. Their descriptors follow Send Publish Acknowledgement in the
	 * array in the same order as these declarations, and each is marked optional.
	 */
	public static final String PUT_MESSAGES_ASYNCHRONOUSLY_PROPERTY_NAME = "PutMessagesAsynchronously";
	public static final String QUEUE_WHEN_CONNECTION_DOWN_PROPERTY_NAME = "QueueWhenConnectionDown";
	public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "ReconnectInterval";
	public static final String QUICK_CONNECTION_DOWN_DETECTION_PROPERTY_NAME = "QuickConnectionDownDetection";
	public static final String SSL_CIPHER_SUITE_PROPERTY_NAME = "SslCipherSuite";

    /**
     * Lowercase-initial key, used as written. Its descriptor is an enum descriptor over
     * Operator.LogLevel, as on the input side.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Builds a new descriptor array on each call, in initializer order. Any exception thrown while
	 * building one element ends the call with no partial result. The capture-transform descriptor
	 * from the inherited helper sits between SSL Cipher Suite and Log Level, the same place it
	 * holds in the input bean info.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The Unicode Encoding entry uses a literal key and the enum nested in
		// IBMWebSphereMQInput, so both operators take their choices from that one enum.
		SBPropertyDescriptor[] descriptors = {
		        new SBPropertyDescriptor(BINDINGS_MODE_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Bindings Mode")
					.description("Connect directly to a local queue manager rather than communicating "
		                        + "through a network.")
					.optional(),
				new SBPropertyDescriptor(HOST_NAME_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Host Name")
					.description("IBM WebSphere MQ host name. Leave blank for local connections.")
					.optional(),
				new SBPropertyDescriptor(PORT_NUMBER_STRING_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Port Number")
					.description("IBM WebSphere MQ TCP port number. Defaults to 1414. Leave blank for local connections.")
					.optional(),
				new SBPropertyDescriptor(USER_ID_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("User ID")
					.description("IBM WebSphere MQ username")
					.optional(),
				new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Password")
					.description("IBM WebSphere MQ password")
					.optional()
					.setUIHints(UIHints.create().setMaskStringDisplay(true)),
				new SBPropertyDescriptor(QUEUE_MANAGER_NAME_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Queue Manager")
					.description("IBM WebSphere MQ queue manager name"),
				new SBPropertyDescriptor(REPLY_TO_QUEUE_MANAGER_NAME_PROPERTY_NAME,
								IBMWebSphereMQOutput.class)
					.displayName("Reply To Queue Manager")
					.description("IBM WebSphere MQ queue manager name to which reply should be sent")
					.optional(),
				new SBPropertyDescriptor(USE_TOPICS_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Use Topics")
					.description("Use topics instead of queues")
					.optional(),
				new SBPropertyDescriptor(DEFAULT_TOPIC_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("    Default Topic")
					.description("Topic to use unless overridden by input tuple field")
					.optional(),
				new SBPropertyDescriptor(TOPIC_FIELD_NAME_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("    Topic Field Name")
					.description("Input port field used to override the default topic")
					.optional(),
				new SBPropertyDescriptor(QUEUE_NAME_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Queue Name")
					.description("IBM WebSphere MQ queue name")
					.optional(),
				new SBPropertyDescriptor(REPLY_TO_QUEUE_NAME_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Reply To Queue Name")
					.description("IBM WebSphere MQ queue name to which reply should be sent")
					.optional(),
				new SBPropertyDescriptor(CHANNEL_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Channel Name")
					.description("IBM WebSphere MQ channel name")
					.optional(),
				new JavaEnumPropertyDescriptor("UnicodeEncoding",
								IBMWebSphereMQOutput.class,
								IBMWebSphereMQInput.UnicodeEncoding.class)
					.displayName("Unicode Encoding")
					.description("Encoding used in unicode payloads")
					.optional(),
				new SBPropertyDescriptor(GENERATE_XML_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Generate XML from Tuple Fields")
					.description("If enabled, top-level tuple field(s) in the input schema can be "
									+ "used to generate XML messages.")
					.optional(),
				new SBPropertyDescriptor(DATE_TIME_FORMAT_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Date/Time Format")
					.description("Format string that determines how the date/time string is parsed. Refer to " +
							"java.text.SimpleDateFormat")
					.optional(),
				new SBPropertyDescriptor(METADATA_FIELD_NAME_PROPERTY_NAME, IBMWebSphereMQOutput.class)
					.displayName("Metadata Field Name")
					.description("Name of metadata field in input schema, or blank if no metadata "
									+ "field present")
					.optional(),
				new SBPropertyDescriptor(SET_IDENTITY_CONTEXT_PROPERTY_NAME,
							    IBMWebSphereMQOutput.class)
                    .displayName("Set Identity Context")
                    .description("Set identity context from corresponding metadata fields: "
                                    + "AccountingToken, ApplicationIdData, and UserId")
                    .optional()
					.setUIHints(UIHints.create().setMaskStringDisplay(true)),
				new SBPropertyDescriptor(SEND_PUBLISH_ACKNOWLEDGEMENT_PROPERTY_NAME,
								IBMWebSphereMQOutput.class)
					.displayName("Send Publish Acknowledgement")
					.description("Emit a status tuple when a message is successfully queued to the MQ server")
					.optional(),
				new SBPropertyDescriptor(PUT_MESSAGES_ASYNCHRONOUSLY_PROPERTY_NAME, 
                                IBMWebSphereMQOutput.class) 
                    .displayName("Put Messages Asynchronously") 
                    .description("If enabled the messages will be put onto queues and topics asynchronously.") 
                    .optional(),
                new SBPropertyDescriptor(QUEUE_WHEN_CONNECTION_DOWN_PROPERTY_NAME,
                                IBMWebSphereMQOutput.class)
                    .displayName("Queue When Connection Down")
                    .description("Queue input tuples when the connection to the MQ server is "
                                    + "down. The default is to reject tuples immediately "
                                    + "when the connection is down.")
                    .optional(),
                new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME,
                                IBMWebSphereMQOutput.class)
                    .displayName("Reconnect Interval")
                    .description("Interval, in seconds, between reconnect attempts")
                    .optional(),
                new SBPropertyDescriptor(QUICK_CONNECTION_DOWN_DETECTION_PROPERTY_NAME,
                                IBMWebSphereMQOutput.class)
                    .displayName("Quick Connection-Down Detection")
                    .description("Poll the base queue periodically to quickly detect connection-down " +
                    		"conditions")
                    .optional(),
                new SBPropertyDescriptor(SSL_CIPHER_SUITE_PROPERTY_NAME, IBMWebSphereMQOutput.class)
                    .displayName("SSL Cipher Suite")
                    .description("The cipher suite used when connecting to MQ servers with SSL, or blank when connecting without SSL.")
                    .optional(), createCaptureTransformStrategyDescriptor(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,
                                IBMWebSphereMQOutput.class,
                                Operator.LogLevel.class)
                    .displayName("Log Level")
                    .description("The log level used by the adapter. Operates independently of " +
                    		"the top-level StreamBase log level value.")
                    .optional(),

		};

		// Returns the array just built. Each call yields a distinct array, so no array is shared
		// between calls.
		return descriptors;
	}
}
