/*
 * Declares the configuration properties of the IBMWebSphereMQInput operator. It has public string
 * constants that hold the property keys, and one method that turns those keys into an ordered
 * array of descriptors with display names, help text, optional flags and UI hints. Each call to
 * getPropertyDescriptorsChecked builds the array anew and pairs every key with
 * IBMWebSphereMQInput.class, so the key strings are the link between these descriptors and that
 * class. Two UIHints objects created at the top of the method place the XML parsing and
 * get-message settings on their own tabs. Entries without a tab hint get none from this code.
 */
package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Overrides only the checked descriptor hook of SBSimpleBeanInfo. The constants are public static
 * final, so other classes can name a property by the same key instead of repeating the literal.
 */
public class IBMWebSphereMQInputBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Keys for runtime control. Each value is the exact string handed to a descriptor below, so
	 * renaming a constant is harmless but editing its string changes the property key. Both
	 * descriptors come first in the returned array.
	 */
	public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "EnableControlPort";
    public static final String CONNECT_AT_STARTUP_PROPERTY_NAME = "ConnectAtStartup";

	/**
	 * Connection keys. Of these, only QueueManagerName is built without optional() below. With
	 * OutputSchema, it is one of the two descriptors in this method that are not marked optional.
	 */
	public static final String BINDINGS_MODE_PROPERTY_NAME = "BindingsMode";
	public static final String HOST_NAME_PROPERTY_NAME = "HostName";
	public static final String PORT_NUMBER_STRING_PROPERTY_NAME = "PortNumberString";
	public static final String USER_ID_PROPERTY_NAME = "UserID";
	public static final String PASSWORD_PROPERTY_NAME = "Password";
	public static final String QUEUE_MANAGER_NAME_PROPERTY_NAME = "QueueManagerName";

	/**
	 * Topic keys. Their descriptors follow Use Topics in the array, and their display names begin
	 * with four spaces, which sets them under that entry.
	 */
	public static final String USE_TOPICS_PROPERTY_NAME = "UseTopics";
	public static final String DEFAULT_TOPIC_PROPERTY_NAME = "DefaultTopic";
	public static final String ALLOW_DYNAMIC_TOPICS_PROPERTY_NAME = "AllowDynamicTopics";
	public static final String MAX_TOPIC_COUNT_PROPERTY_NAME = "MaxTopicCount";

	/**
	 * Queue and message-handling keys. IncludeJMSCorrelationIDField follows IncludeMetadataField
	 * with an indented display name. IncludeRawPayloadField is the only descriptor in this method
	 * also marked deprecated(). DateTimeFormat is declared in this block, but its descriptor
	 * carries the XML Parsing tab hint and sits with the XML entries.
	 */
	public static final String QUEUE_NAME_PROPERTY_NAME = "QueueName";
	public static final String EXCLUSIVE_ACCESS_PROPERTY_NAME = "ExclusiveAccess";
	public static final String CHANNEL_PROPERTY_NAME = "Channel";
	public static final String INCLUDE_METADATA_FIELD_PROPERTY_NAME = "IncludeMetadataField";
	public static final String INCLUDE_JMS_CORRELATION_ID_FIELD_PROPERTY_NAME
		= "IncludeJMSCorrelationIDField";
	public static final String INCLUDE_DEPTH_FIELD_PROPERTY_NAME = "IncludeDepthField";
	public static final String ACKNOWLEDGE_MESSAGES_PROPERTY_NAME = "AcknowledgeMessages";
	public static final String SYNCPOINT_ON_GET_PROPERTY_NAME = "SyncpointOnGet";
	public static final String INCLUDE_RAW_PAYLOAD_FIELD_PROPERTY_NAME = "IncludeRawPayloadField";
	public static final String DATE_TIME_FORMAT_PROPERTY_NAME = "DateTimeFormat";
	/**
	 * These two keys hold the same strings as the matching constants in the output bean info. They
	 * are still separate constants, so a change to one does not reach the other.
	 */
	public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "ReconnectInterval";
	public static final String SSL_CIPHER_SUITE_PROPERTY_NAME = "SslCipherSuite";

    /**
     * Unlike most keys, this one starts with a lowercase letter, as does messageReadTimeout. The
     * string is used as written, so changing its case changes the key. Its descriptor is an enum
     * descriptor over Operator.LogLevel.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	/* XML parsing properties */
	public static final String ELEMENT_VALUE_FIELD_NAME_PROPERTY_NAME = "ElementValueFieldName";
	/**
	 * XML parsing keys. Their seven descriptors, plus DateTimeFormat, receive the xmlParsingTab
	 * hint. Display names start with four spaces, and Attribute Values Field Name starts with
	 * eight, because it follows Attribute Values Supported.
	 */
	public static final String PARSE_PAYLOAD_AS_XML_PROPERTY_NAME = "ParsePayloadAsXML";
	public static final String ATTRIBUTE_VALUES_SUPPORTED_PROPERTY_NAME = "AttributeValuesSupported";
	public static final String ATTRIBUTE_VALUES_FIELD_NAME_PROPERTY_NAME = "AttributeValuesFieldName";
	public static final String ASSUME_LOCAL_TIME_ZONE_PROPERTY_NAME = "AssumeLocalTimeZone";
	public static final String INCLUDE_NULL_LIST_VALUES_PROPERTY_NAME = "IncludeNullListValues";
	public static final String NULL_LIST_VALUE_REPRESENTATION_PROPERTY_NAME = "NullListValueRepresentation";
	
	/**
	 * The output schema descriptor is the last array element. Like the queue manager, it is built
	 * without optional().
	 */
	public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "OutputSchema";

	/**
	 * Constant names and values differ here: GET_MESSAGE_ALL_MSGS_AVAILABLE holds
	 * AllAvailableMessages and GET_MESSAGE_COMPLETE_MSG holds CompleteMessage. The descriptors use
	 * the string values. These two, with messageReadTimeout, are the three entries given the Get
	 * Message Options tab.
	 */
	public static final String GET_MESSAGE_ALL_MSGS_AVAILABLE_PROPERTY_NAME = "AllAvailableMessages";
	public static final String GET_MESSAGE_COMPLETE_MSG_PROPERTY_NAME = "CompleteMessage";

	/**
	 * Its descriptor sits among the queue entries, right after Exclusive Queue Access, not at this
	 * constant's place in the declarations.
	 */
	public static final String ENABLE_READ_AHEAD_PROPERTY_NAME = "EnableReadAhead";
	
	/**
	 * Lowercase-initial key, like logLevel. Its display name labels the value as milliseconds, and
	 * it is the last of the three Get Message Options entries.
	 */
	public static final String MESSAGE_READ_TIMEOUT_PROPERTY_NAME = "messageReadTimeout";

	/**
	 * Builds the descriptor array in display order and returns it. Every element is made by a
	 * constructor chain evaluated inside the array initializer. Any exception thrown while
	 * building one element, including the declared IntrospectionException, ends the whole call,
	 * and no partial array is returned.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
	    // One UIHints instance is created per tab before the array, and the same reference is
	    // passed to each descriptor in that group. Element Value Field Name receives xmlParsingTab
	    // twice.
	    UIHints xmlParsingTab = UIHints.create().setTab("XML Parsing");
	    UIHints getMessageOptionsPropertiesTab = UIHints.create().setTab("Get Message Options");

		// The initializer order is the returned order. The UnicodeEncoding entry uses a literal
		// key, not a constant, and an enum descriptor bound to
		// IBMWebSphereMQInput.UnicodeEncoding. The capture-transform descriptor comes from the
		// inherited helper and sits between SSL Cipher Suite and Log Level. The comma after the
		// last element is allowed in Java array initializers.
		SBPropertyDescriptor[] descriptors = {
		        new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, IBMWebSphereMQInput.class)
		            .displayName("Enable Control Port")
		            .description("If enabled a control port is available to control various features of the adapter at runtime.")
                    .optional(),
                new SBPropertyDescriptor(CONNECT_AT_STARTUP_PROPERTY_NAME, IBMWebSphereMQInput.class)
		            .displayName("Connect At Startup")
		            .description("If enabled the adapter will connect to the MQ server on startup.  This option is only " +
		            		"available when the control port is enabled.  If the control port is disabled the adapter will " +
		            		"always connect on startup.")
		            .optional(),
		        new SBPropertyDescriptor(BINDINGS_MODE_PROPERTY_NAME, IBMWebSphereMQInput.class)
		            .displayName("Bindings Mode")
		            .description("Connect directly to a local queue manager rather than communicating "
		                        + "through a network.")
		            .optional(),
				new SBPropertyDescriptor(HOST_NAME_PROPERTY_NAME, IBMWebSphereMQInput.class)
		            .displayName("Host Name")
		            .description("IBM WebSphere MQ host name. Leave blank for local connections. This list may be a comma separated list in " +
		            		"which case the adapter will cycle through the list of hosts upon a disconnect.")
					.optional(),
				new SBPropertyDescriptor(PORT_NUMBER_STRING_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Port Number")
					.description("IBM WebSphere MQ TCP port number. Defaults to 1414. Leave blank for local connections.")
					.optional(),
				new SBPropertyDescriptor(USER_ID_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("User ID")
					.description("IBM WebSphere MQ username")
					.optional(),
				new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Password")
					.description("IBM WebSphere MQ password")
					.optional()
					.setUIHints(UIHints.create().setMaskStringDisplay(true)),
				new SBPropertyDescriptor(QUEUE_MANAGER_NAME_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Queue Manager")
					.description("IBM WebSphere MQ queue manager name"),
				new SBPropertyDescriptor(USE_TOPICS_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Use Topics")
					.description("Use topics instead of queues")
					.optional(),
				new SBPropertyDescriptor(DEFAULT_TOPIC_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("    Default Topic")
					.description("If specified, the default topic to read messages from, requires no dynamic subscription")
					.optional(),
				new SBPropertyDescriptor(ALLOW_DYNAMIC_TOPICS_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("    Allow Dynamic Topics")
					.description("Enable input stream use to enqueue dynamic topic subscribe requests")
					.optional(),
				new SBPropertyDescriptor(MAX_TOPIC_COUNT_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("    Max Topic Count")
					.description("Maximum number of concurrent dynamic topics")
					.optional(),					
				new SBPropertyDescriptor(QUEUE_NAME_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Queue Name")
					.description("IBM WebSphere MQ queue name")
					.optional(),
				new SBPropertyDescriptor(EXCLUSIVE_ACCESS_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Exclusive Queue Access")
					.description("Enable to prevent access to the queue by other readers")
					.optional(),
                new SBPropertyDescriptor(ENABLE_READ_AHEAD_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .displayName("Enable Read Ahead")
                    .description("If enabled the MQ Queue Manager will request the topics and queues enable the read ahead feature.")
                    .optional(),
				new SBPropertyDescriptor(CHANNEL_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Channel Name")
					.description("IBM WebSphere MQ channel name")
					.optional(),
				new JavaEnumPropertyDescriptor("UnicodeEncoding",
								IBMWebSphereMQInput.class,
								IBMWebSphereMQInput.UnicodeEncoding.class)
					.displayName("Unicode Encoding")
					.description("Encoding used in unicode payloads")
					.optional(),
				new SBPropertyDescriptor(INCLUDE_METADATA_FIELD_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Include Metadata Field")
					.description("If enabled, the adapter includes a nested tuple field in its output "
									+ "schema that holds the metadata received with the message")
					.optional(),
				new SBPropertyDescriptor(INCLUDE_JMS_CORRELATION_ID_FIELD_PROPERTY_NAME,
								IBMWebSphereMQInput.class)
					.displayName("    Include JMS Correlation ID Field")
					.description("If enabled, the adapter includes a JMS Correlation ID data subfield "
									+ "in the Metadata field")
					.optional(),
				new SBPropertyDescriptor(INCLUDE_DEPTH_FIELD_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Include Depth Field")
					.description("If enabled, the adapter includes a field containing the current queue "
									+ "depth in its output schema. Note: enabling this property negatively impacts performance.")
					.optional(),
				new SBPropertyDescriptor(ACKNOWLEDGE_MESSAGES_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Acknowledge Messages")
					.description("If enabled, incoming message remain on the MQ queue until the adapter "
									+ "receives an acknowledge tuple")
					.optional(),
				new SBPropertyDescriptor(SYNCPOINT_ON_GET_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.displayName("Syncpoint On Get")
					.description("If enabled, the adapter gets each message with syncpoint control. " +
							     "Note: enabling this property negatively impacts performance.")
					.optional(),
				new SBPropertyDescriptor(INCLUDE_RAW_PAYLOAD_FIELD_PROPERTY_NAME,
								IBMWebSphereMQInput.class)
					.displayName("Include Raw Payload Field")
					.description("If enabled, a string field containing the raw payload is included "
									+ "output schema")
					.optional()
                    .deprecated(),
                new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .displayName("Reconnect Interval")
                    .description("Interval, in seconds, between reconnect attempts")
                    .optional(),
                new SBPropertyDescriptor(SSL_CIPHER_SUITE_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .displayName("SSL Cipher Suite")
                    .description("The cipher suite used when connecting to MQ servers with SSL, or blank when connecting without SSL.")
                    .optional(), createCaptureTransformStrategyDescriptor(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,
                                IBMWebSphereMQInput.class,
                                Operator.LogLevel.class)
                    .displayName("Log Level")
                    .description("The log level used by the adapter. Operates independently of " +
                    		"the top-level StreamBase log level value.")
                    .optional(),

           /* XML parsing properties */

			    new SBPropertyDescriptor(PARSE_PAYLOAD_AS_XML_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .setUIHints(xmlParsingTab)
				    .displayName("Parse Payload as XML")
				    .description("Payload contains XML")
				    .optional(),
				new SBPropertyDescriptor(ELEMENT_VALUE_FIELD_NAME_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .setUIHints(xmlParsingTab)
					.displayName("    Element Value Field Name")
					.description("Name of tuple fields that receive XML element values. Element value " +
								 "fields must be subfields of the corresponding XML element tuple field " +
								 "and be of non-tuple type.")
                    .setUIHints(xmlParsingTab)
					.optional(),
				new SBPropertyDescriptor(ATTRIBUTE_VALUES_SUPPORTED_PROPERTY_NAME,
								IBMWebSphereMQInput.class).setUIHints(xmlParsingTab)
					.displayName("    Attribute Values Supported")
					.description("Populate attribute value fields with XML attribute information.")
					.optional(),
				new SBPropertyDescriptor(ATTRIBUTE_VALUES_FIELD_NAME_PROPERTY_NAME,
								IBMWebSphereMQInput.class).setUIHints(xmlParsingTab)
					.displayName("        Attribute Values Field Name")
					.description("Name of tuple fields that receive XML attribute values. Attribute " +
								 "value fields must be subfields of the corresponding XML element " +
								 "tuple field and be of type list<tuple<string, string>>.")
					.optional(),
				new SBPropertyDescriptor(DATE_TIME_FORMAT_PROPERTY_NAME, IBMWebSphereMQInput.class)
					.setUIHints(xmlParsingTab)
					.displayName("    Date/Time Format")
					.description("Format string that determines how the date/time string is parsed. Refer to " +
							"java.text.SimpleDateFormat")
					.optional(),
                new SBPropertyDescriptor(ASSUME_LOCAL_TIME_ZONE_PROPERTY_NAME,
                                IBMWebSphereMQInput.class)
                    .setUIHints(xmlParsingTab)
                    .displayName("    Assume Local Time Zone")
                    .description("When parsing date/time strings and no timezone specifier is present, "
                                    + "assume the string represents a local time")
                    .optional(),
                new SBPropertyDescriptor(INCLUDE_NULL_LIST_VALUES_PROPERTY_NAME,
                                IBMWebSphereMQInput.class)
                    .setUIHints(xmlParsingTab)
                    .displayName("    Include Null List Values")
                    .description("Include list values containing nulls in generated tuple")
                    .optional(),
                new SBPropertyDescriptor(NULL_LIST_VALUE_REPRESENTATION_PROPERTY_NAME,
                                IBMWebSphereMQInput.class).setUIHints(xmlParsingTab)
                    .displayName("    Null List Value Representation")
                    .description("Representation of null list values in XML")
                    .optional(),
            new SBPropertyDescriptor(GET_MESSAGE_ALL_MSGS_AVAILABLE_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .setUIHints(getMessageOptionsPropertiesTab)
                    .displayName("All Available Messages")
                    .description("Retrieve all available messages.")
                    .optional(),
	        new SBPropertyDescriptor(GET_MESSAGE_COMPLETE_MSG_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .setUIHints(getMessageOptionsPropertiesTab)
	                .displayName("Complete Message")
	                .description("Retrieve complete message.")
	                .optional(),
	        new SBPropertyDescriptor(MESSAGE_READ_TIMEOUT_PROPERTY_NAME, IBMWebSphereMQInput.class)
                    .setUIHints(getMessageOptionsPropertiesTab)
	                .displayName("Message Read Timeout (MS)")
	                .description("The number of milliseconds to allow the reader to block " +
                                 "waiting for a message.  Caution: setting this value high may " +
                                 "cause shutdown delays.")
	                .optional(),
        	/* Output Schema property */
			new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, IBMWebSphereMQInput.class)
				.displayName("Output Schema")
				.description("The output schema of this adapter"),

		};
		// A new array is returned on each call, because the initializer runs every time the method
		// is entered.
		return descriptors;
	}
}
