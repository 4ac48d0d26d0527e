package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.adapter.ibmwebspheremq.schema.AcknowledgeSchemaHelper;
import com.melnodor.sb.adapter.ibmwebspheremq.schema.MetadataSchemaHelper;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The Input Adapter for IBM MQ Series allows a StreamBase application to 
 * retrieve messages from an IBM WebSphere MQ server.  Each message read from the MQ server results
 * in the emission of a tuple by the adapter.</p>
 * 
 * <p>The adapter is embedded in the StreamBase application.</p>
 */
public class IBMWebSphereMQInput extends InputAdapter implements Parameterizable, Runnable
{

    protected static String ADAPTER_SHORT_NAME = "IBM WebSphere MQ Input";
    
    protected static String ADAPTER_NAME = "TIBCO StreamBase Adapter for IBM MQ Series";
    
    private static final boolean DEFAULT_CONNECT_AT_STARTUP = true;
    
    private static final boolean DEFAULT_ENABLE_CONTROL_PORT = false;
    
    private static final boolean DEFAULT_BINDINGS_MODE = false;
    
    private static final boolean DEFAULT_USE_TOPICS = false;
    
    private static final boolean DEFAULT_ALLOW_DYNAMIC_TOPICS = true;
    
    private static final boolean DEFAULT_EXCLUSIVE_ACCESS = false;
    
    private static final boolean DEFAULT_ACKNOWLEDGE_MESSAGES = false;

    private static final boolean DEFAULT_INCLUDE_NULL_LIST_VALUES = true;
    
    private static final boolean DEFAULT_ASSUME_LOCAL_TIME_ZONE = false;
    
    
    private static final String DEFAULT_NULL_LIST_VALUE_REPRESENTATION = "null";
    
    private static final String DEFAULT_ELEMENT_VALUE_FIELD_NAME= "_VALUE";
    
    private static final String DEFAULT_ATTRIBUTE_VALUES_FIELD_NAME = "_ATTRIBUTES";
    
    private static final int MIN_PORT_NUMBER = 1;
    
    private static final int MAX_PORT_NUMBER = 65535;
    
    private static final int DEFAULT_PORT_NUMBER = 1414;
    
    private static final int MIN_TOPIC_COUNT = 1;
    
    private static final int MAX_TOPIC_COUNT = 100;
    
    private static final int DEFAULT_TOPIC_COUNT = 10;
    
    private static final int MIN_RECONNECT_INTERVAL = 1;
    
    private static final int MAX_RECONNECT_INTERVAL = 60;
    
    private static final int DEFAULT_RECONNECT_INTERVAL = 1;
    
    /** The default date time format **/
    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyyMMdd";
    
    private static final UnicodeEncoding DEFAULT_UNICODE_ENCODING = UnicodeEncoding.UTF_16_LITTLE_ENDIAN;
    
    private static final boolean DEFAULT_PARSE_PAYLOAD_AS_XML_FIELD = false;
    
    private static final boolean DEFAULT_INCLUDE_RAW_PAYLOAD_FIELD = true;
    
    private static final boolean DEFAULT_INCLUDE_DEPTH_FIELD = true;
    
    private static final boolean DEFAULT_SYNCPOINT_ON_GET = true;
    
    // the adapter reports its status on this output port
    private static final int STATUS_PORT_NUMBER = 0;
    
    // this adapter will put the messages on this port
    public static final int MESSAGE_PORT_NUMBER = 1;
    
    private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes;

    //
    // Properties
    //
    
    // When set to true the adapter will connect to the external resource
    // immediatley upon load
    private boolean connectAtStartup;
    
    // the adapter will have a control port that can be
    // used to make StreamBase to tell the adapter to reconect
    private boolean enableControlPort;
    
    private boolean bindingsMode;
    
    private String hostName;
    
    private String portNumberString;
    
    /**
     * Parsed from portNumberString during typecheck, and can also be set directly through
     * setPortNumber.
     */
    private int portNumber;
    
    private String userID;
        
    private String password;        
    
    private String queueManagerName;
    
    private String channel;
    
    private boolean useTopics;
        
    private String defaultTopic;
    
    private boolean allowDynamicTopics;
    
    private int maxTopicCount;
    
    private String queueName;
    
    private boolean exclusiveAccess;
        
    private UnicodeEncoding unicodeEncoding;
    
    // if you want to parse the data as an xml structure
    private boolean parsePayloadAsXML;
    
    /**
     * when forcing data into a XML structure we have to give data thats found
     * in an element a name
     */
    private String elementValueFieldName;
    
    private boolean attributeValuesSupported;
    
    private String attributeValuesFieldName;
    
    private String dateTimeFormat;
    
    private boolean assumeLocalTimeZone;
    
    private boolean includeNullListValues;
    
    private String nullListValueRepresentation;

    private boolean includeMetadataField;
    
    private boolean includeJMSCorrelationIDField;
    
    private boolean includeDepthField;
    
    private boolean acknowledgeMessages;
    
    private boolean syncpointOnGet;
    
    private boolean includeRawPayloadField;
    
    private int reconnectInterval;
    
    private String sslCipherSuite;
    
    // The status port
    private StatusPort statusPort;
    
    private LogLevel logLevel = Operator.LogLevel.INFO;
    
    private Schema outputSchema;
    
    /**
     * These settings have no default constants and take their defaults here.
     */
    private boolean isAllAvailableMessages = true;
    
    private boolean isCompleteMessage = true;
     
    private int messageReadTimeout = 100;
    
    private boolean enableReadAhead = false;
    
    //
    // Operational variables
    // 
    
    private MQInputManager mqInputManager;

    private XMLTupleConverter xmlTuplePopulator;
    
    /**
     * the logger for this instance of the adapter's 
     */
    private Logger logger;

    // When true the adapter does not emit any tuples
    private boolean suspended;

    // When the adapter is shuting down the manager thread will remove the
    // queue listeners.  The shuting down flag is set so the
    // adpater will know that exceptions and quiting the thread is
    // okay
    private boolean shuttingDown;
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    
    // Schemas of the input ports
    private Schema acknowledgeSchema;

    private Schema subscribeToTopicSchema;
    
    private Schema controlSchema;

    public final static String SUBSCRIBE_TO_TOPIC_SUBSCRIBE_FIELD_NAME = "Subscribe";
    public final static String SUBSCRIBE_TO_TOPIC_TOPIC_FIELD_NAME = "Topic";
    public final static String MQ_DEPTH_FIELD_NAME = "__Depth";
    public final static String MQ_PAYLOAD_FIELD_NAME = "__Payload";
    public final static String MQ_RAWPAYLOAD_FIELD_NAME = "__RawPayload";
    public final static String MQ_REPLY_TO_QUEUE_MANAGER_FIELD_NAME = "__ReplyToQueueManager";
    public final static String MQ_REPLY_TO_QUEUE_FIELD_NAME = "__ReplyToQueue";
    public final static String MQ_TOPIC_FIELD_NAME = "__Topic";
    public final static String COMMAND_FIELD_NAME = "command";
        
    
    // port numbers    
    public int getControlPortNumber() {
		return controlPortNumber;
	}

	public int getAcknowledgePortNumber() {
		return acknowledgePortNumber;
	}

	public int getSubscribeToTopicPortNumber() {
		return subscribeToTopicPortNumber;
	}

	// will define a control port if enable is true
    private int controlPortNumber;

    // will be the chosen port number for acknowledging messages if it is requested
    private int acknowledgePortNumber;
    
    // will be the chosen port number for dyanmic topic subscription if it is requested
    private int subscribeToTopicPortNumber;        
    
    // For a producer to pass to an XMLTuplePopulator
    
    public XMLTupleConverter getXmlTuplePopulator() {
		return xmlTuplePopulator;
	}


	/**
     * Here the user is presented with the option of representing the character
     * encoding of the contents of the MQ messages
     */
    public enum UnicodeEncoding
	{
		UTF_16(1),
		UTF_16_BIG_ENDIAN(2),
		UTF_16_LITTLE_ENDIAN(3);
		
		private int val;
		
		UnicodeEncoding(int value)
		{
			val = value;
		}
		
		/**
		 * Returns 1, 2 or 3 in declaration order.
		 */
		int intLevel()
		{
			return val;
		}
	}
        
    private static Map<UnicodeEncoding,Charset> unicodeEncodings;
    
    private Charset unicodeCharset;
    
    /**
     * Returns null for a null encoding or for any encoding missing from the map.
     */
    public static Charset getUnicodeCharset(UnicodeEncoding encoding)
    {
    	return unicodeEncodings.get(encoding);
    }
    
    /**
     * Returns the Charset configured for use by the adapter.  This value is
     * determined during adapter load/typecheck and should not be considered
     * stable before that point.
     */
    public Charset getUnicodeCharset()
    {
    	return this.unicodeCharset;
    }
    
    /**
     * Applies every property default. The status port is created with a null logger and only gets
     * one in init.
     */
    public IBMWebSphereMQInput()
    {	
        //
        // Set up defaults
        //
        this.statusPort = new StatusPort(STATUS_PORT_NUMBER, this, logger, null, isDebugging());
        
        setShortDisplayName(IBMWebSphereMQInput.ADAPTER_SHORT_NAME);
        setDisplayName(IBMWebSphereMQInput.ADAPTER_NAME);
        setDisplayDescription("The Input Adapter for IBM MQ Series allows a StreamBase application to " +
        		"retrieve messages from an IBM WebSphere MQ server. " +
        		"Each message read from the MQ server results " +
            "in the emission of a tuple by the adapter. " +
            "The adapter is embedded in the StreamBase application.");
        
        setConnectAtStartup(IBMWebSphereMQInput.DEFAULT_CONNECT_AT_STARTUP);
        setEnableControlPort(IBMWebSphereMQInput.DEFAULT_ENABLE_CONTROL_PORT);
        setBindingsMode(IBMWebSphereMQInput.DEFAULT_BINDINGS_MODE);
        setUseTopics(IBMWebSphereMQInput.DEFAULT_USE_TOPICS);
        setAllowDynamicTopics(IBMWebSphereMQInput.DEFAULT_ALLOW_DYNAMIC_TOPICS);
        setMaxTopicCount(IBMWebSphereMQInput.DEFAULT_TOPIC_COUNT);
        setExclusiveAccess(IBMWebSphereMQInput.DEFAULT_EXCLUSIVE_ACCESS);
        setAcknowledgeMessages(IBMWebSphereMQInput.DEFAULT_ACKNOWLEDGE_MESSAGES);
        setPortNumberString(String.valueOf(DEFAULT_PORT_NUMBER));
        setReconnectInterval(IBMWebSphereMQInput.DEFAULT_RECONNECT_INTERVAL);
        setDateTimeFormat(IBMWebSphereMQInput.DEFAULT_DATE_TIME_FORMAT);
        setUnicodeEncoding(IBMWebSphereMQInput.DEFAULT_UNICODE_ENCODING);
        setParsePayloadAsXML(DEFAULT_PARSE_PAYLOAD_AS_XML_FIELD);
        setIncludeRawPayloadField(DEFAULT_INCLUDE_RAW_PAYLOAD_FIELD);
        setIncludeDepthField(DEFAULT_INCLUDE_DEPTH_FIELD);
        setSyncpointOnGet(DEFAULT_SYNCPOINT_ON_GET);
        setLogLevel(Operator.LogLevel.INFO);
        setIncludeNullListValues(IBMWebSphereMQInput.DEFAULT_INCLUDE_NULL_LIST_VALUES);
        setAssumeLocalTimeZone(IBMWebSphereMQInput.DEFAULT_ASSUME_LOCAL_TIME_ZONE);
        setNullListValueRepresentation(IBMWebSphereMQInput.DEFAULT_NULL_LIST_VALUE_REPRESENTATION);
        
        setDateTimeFormat(IBMWebSphereMQInput.DEFAULT_DATE_TIME_FORMAT);
        setElementValueFieldName(IBMWebSphereMQInput.DEFAULT_ELEMENT_VALUE_FIELD_NAME);
        setAttributeValuesSupported(true);
        setAttributeValuesFieldName(IBMWebSphereMQInput.DEFAULT_ATTRIBUTE_VALUES_FIELD_NAME);

        setPortHints(STATUS_PORT_NUMBER, 2);
    }
        
    public Schema[] getProposedInputSchemas(String mainName)
    {
    	// All three schemas are always proposed, whatever is enabled, in the order subscribe,
    	// control, acknowledge.
    	Schema[] inputSchemas = new Schema[3];
    	
    	inputSchemas[0] = createSubscribeToTopicSchema(mainName);
    	inputSchemas[1] = createControlSchema(mainName);
    	inputSchemas[2] = AcknowledgeSchemaHelper.createSchema(mainName);
				
    	return inputSchemas;
    }
    
    public void typecheck() throws TypecheckException
    {
        // ensure we have a valid license for this feature
        this.checkLicense();
        
        // typecheck runs before init, so the logger must be created here as well; init creates it
        // again.
        logger = LoggerFactory.getLogger(this.getName());
        
        boolean validPortNumber = false;
        // A null or blank port string skips this check and leaves portNumber as it was. A set
        // value is trimmed, so " 1414 " is accepted while "0", "65536" or "abc" are rejected.
        if ((portNumberString != null) && (portNumberString.trim().length() > 0))
        {
            try { 
                portNumber = Integer.parseInt(portNumberString.trim());
                validPortNumber = (portNumber >= MIN_PORT_NUMBER) && (portNumber <= MAX_PORT_NUMBER);                
            } catch (java.lang.NumberFormatException e) {
                validPortNumber = false;
            }

            if (!validPortNumber)
            {
                throw new PropertyTypecheckException(this, "PortNumberString", String.format("Port Number, if specified, must be a value between %d and %d", MIN_PORT_NUMBER, MAX_PORT_NUMBER));
            }
        }
                
        // In bindings mode neither host nor channel is required; shouldEnableHostName and
        // shouldEnableChannel follow the same rule.
        if (!bindingsMode && Util.isEmpty(Util.trim(hostName)))
        {
            throw new PropertyTypecheckException(this,"HostName",             
                "At least one host name must be specified when not using Bindings Mode");
        }

        // With topics the queue name is not checked, because init passes the default topic to the
        // manager instead.
        if (!useTopics && Util.isEmpty(Util.trim(queueName)))
        {
            throw new PropertyTypecheckException(this,"QueueName",             
                "Queue Name is required when not using topics");
        }
        
        if (!bindingsMode && ((channel == null) ||channel.trim().length() == 0))
        {
            throw new PropertyTypecheckException(this,"Channel",             
                "Channel Name is required when not in Bindings Mode");
        }

        // The topic count is only range-checked when dynamic topics are in use; otherwise any
        // value passes.
        if (isUseTopics() && isAllowDynamicTopics() && ( (maxTopicCount < MIN_TOPIC_COUNT) || (maxTopicCount > MAX_TOPIC_COUNT) ))
        {
            throw new PropertyTypecheckException(this,"MaxTopicCount",             
                String.format("Max Topic Count must be between %d and %d", 
                        MIN_TOPIC_COUNT, MAX_TOPIC_COUNT));
        }

        // Checked in every mode, including bindings mode; the default of 1 is the lower bound.
        if ( (reconnectInterval < MIN_RECONNECT_INTERVAL) || (reconnectInterval > MAX_RECONNECT_INTERVAL) )
        {
            throw new PropertyTypecheckException(this,"ReconnectInterval",             
                String.format("Reconnect Interval must be a value between %d and %d",                         
                    MIN_RECONNECT_INTERVAL, MAX_RECONNECT_INTERVAL));
        }
                
        // inputs, in order: acknowledge, subscribe to topic, control (each only if enabled)
        int i = 0;
        // The count comes from getPortCounts, which is derived from the current property values.
        // The check is skipped when debugging, since main runs without declared input ports.
        int requiredInputPorts = this.getPortCounts().inputs;
        if(!debugging) {
            requireInputPortCount(requiredInputPorts);
        }
        
        // Input ports are numbered in this fixed order, each taking the next index only when
        // enabled. For example, with acknowledge off and both dynamic topics and the control port
        // on, subscribe gets 0 and control gets 1. getPortCounts must count the same conditions. A
        // disabled port leaves its number field unchanged, 0 by default, so callers must test the
        // matching flag before using it.
        if (acknowledgeMessages)
        {
            acknowledgePortNumber = i++;
            // shouldEnableAcknowledgeMessages mirrors this rule by offering acknowledgement only
            // when the metadata field is on.
            if (!includeMetadataField)
            {
                throw new PropertyTypecheckException(this,"IncludeMetadataField",
                        "Include Metadata Field must be enabled if Acknowledge Messages is enabled");
            }
            
            Schema expectedSchema = AcknowledgeSchemaHelper.createSchema("");
            
            // When debugging there is no declared input schema, so the expected schema is used as
            // the actual one and the check passes against itself.
            this.acknowledgeSchema = debugging ? AcknowledgeSchemaHelper.createSchema("") : getInputSchema(acknowledgePortNumber);
            
            //
            // Finally do the schema compatibility check assuming we acutally have an
            // acknowledgement Schema
            //
            // NB: the actual inbound message need not match the outbound message,
            // the fields of the expected schema are passed as optional fields
            Set<String> alternateActualFieldNames = new LinkedHashSet<String>();
            IBMWebSphereMQOutput.getFullyQualifiedFieldNames(expectedSchema, alternateActualFieldNames, "");            
            AdapterUtil.validateSchema(
                    this, 
                    expectedSchema, acknowledgeSchema,  
                    true, acknowledgePortNumber, "acknowledge", 
                    alternateActualFieldNames, true, null);
        }

        
        if (useTopics && allowDynamicTopics)
        {
            subscribeToTopicPortNumber = i++;
		
            Schema expectedSchema = createSubscribeToTopicSchema("");
            this.subscribeToTopicSchema = debugging ? createSubscribeToTopicSchema("") : getInputSchema(subscribeToTopicPortNumber);

            //
            // Finally do the schema compatibility check
            //                                        
            AdapterUtil.validateSchema(
                this, 
                expectedSchema, subscribeToTopicSchema,  
                true, subscribeToTopicPortNumber, "subscribe to topic");
        }
        
        if (enableControlPort)
        {
            controlPortNumber = i++;
            
            Schema expectedSchema = createControlSchema("");
            this.controlSchema = debugging ? createControlSchema("") :  getInputSchema(controlPortNumber);

            //
            // Finally do the schema compatibility check
            //                                        
            AdapterUtil.validateSchema(
                this, 
                expectedSchema, controlSchema,  
                true, controlPortNumber, "control");
        }
        
        // outputs
        statusPort.setSchema(setOutputSchema(STATUS_PORT_NUMBER, statusPort.getSchema()));

        //outputSchema port
        String errors = validateOutputSchema(outputSchema);
        // An empty string means every top-level field is a tuple, which includes a schema with no
        // fields at all.
        if(errors.length() > 0) {
            throw new PropertyTypecheckException(this,"OutputSchema",             
                "Error(s) in schema of ReceivedMessages output port (2): " + errors);
        }

        // Initialize the array with the outputSchema, then wrap.
        List<Schema.Field> fields = new ArrayList<Schema.Field>(outputSchema.fields());
        // __ReplyToQueue and __Depth are only added for queues, so includeDepthField has no effect
        // when topics are used.
        if (useTopics) {
            fields.add(0, new Schema.Field(MQ_TOPIC_FIELD_NAME, CompleteDataType.forString()));
        }
        else {
        	if (includeDepthField) {
        		fields.add(0, new Schema.Field(MQ_DEPTH_FIELD_NAME, CompleteDataType.forInt()));
        	}
        	
            fields.add(0, new Schema.Field(MQ_REPLY_TO_QUEUE_FIELD_NAME, CompleteDataType.forString()));
        }

        fields.add(0, new Schema.Field(MQ_REPLY_TO_QUEUE_MANAGER_FIELD_NAME, CompleteDataType.forString()));

        // pay load
        
        // the raw blob and the plain text payload are always included
        fields.add(0,new Schema.Field(MQ_RAWPAYLOAD_FIELD_NAME, CompleteDataType.forBlob())); 

        // includeRawPayloadField is not consulted here, so __RawPayload is added whatever its
        // value.
        fields.add(0,new Schema.Field(MQ_PAYLOAD_FIELD_NAME, CompleteDataType.forString()));
        
        if (includeMetadataField)
        {
            //create the tuple type
            Schema.Field metadataField = new Schema.Field("__Metadata", 
                    CompleteDataType.forTuple(MetadataSchemaHelper.createSchema(true, true, isIncludeJMSCorrelationIDField())));
            fields.add(0, metadataField);
        }

        //POST outputSchema port Creation
        Schema messageSchema = new Schema(null, fields);
        messageSchema = setOutputSchema(MESSAGE_PORT_NUMBER, messageSchema);
        
        // if we are parsing
        if(isParsePayloadAsXML())
        {
            XMLTupleConverter.validateSchema(messageSchema, "OutputSchema", this);
        
            // If the fields in the output schema use date/time then we must ensure the
            // user choose a format
            if (AdapterUtil.hasFieldsOfType(messageSchema, true, DataType.TIMESTAMP))
            {
                boolean validDateTimeFormat = false;
                if ((dateTimeFormat != null) && (dateTimeFormat.trim().length() > 0))
                {
                    try { 
                        // Constructing SimpleDateFormat throws IllegalArgumentException for an
                        // invalid pattern; the instance is built only to test the pattern. A null
                        // or blank format is rejected too.
                        new SimpleDateFormat(dateTimeFormat);
                        validDateTimeFormat = true;
                    } catch (java.lang.IllegalArgumentException e) {
                        validDateTimeFormat = false;
                    }
                }

                if (!validDateTimeFormat)
                {
                    throw new PropertyTypecheckException(this, "DateTimeFormat", 
                        String.format("Invalid Date/Time Format: '%s'", dateTimeFormat));
                }	
            }
        }
        
        // HashMap.get returns null for a null key, so an unset encoding also fails typecheck here.
        unicodeCharset = getUnicodeCharset(unicodeEncoding);
        if(unicodeCharset == null) {
        	throw new TypecheckException(String.format("Unrecognized unicode encoding: '%s'", unicodeEncoding));
        }
        
        // Values below 10 ms are rejected; the default is 100 ms.
        if(messageReadTimeout < 10)
        {
        	throw new PropertyTypecheckException(this,"messageReadTimeout",
        			String.format("The message read timeout must be greater than or equal to 10 ms"));

        }
    }

    private static Schema createSubscribeToTopicSchema(String mainName)
    {
        // A null or empty mainName yields an unnamed schema, which is what typecheck builds its
        // expected schemas from. A mainName of "Foo" yields "FooSubscribeToTopicSchema".
        return new Schema(Util.isEmpty(mainName) ? null : (mainName + "SubscribeToTopicSchema"), 
                new Schema.Field(SUBSCRIBE_TO_TOPIC_SUBSCRIBE_FIELD_NAME, CompleteDataType.forBoolean()),
                new Schema.Field(SUBSCRIBE_TO_TOPIC_TOPIC_FIELD_NAME, CompleteDataType.forString())
            );       
    }

    private static Schema createControlSchema(String mainName)
    {
        return new Schema(Util.isEmpty(mainName) ? null : (mainName + "ControlSchema"),
                new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()));        
    }

	@Override
    public PortCounts getPortCounts() throws TypecheckException {
    	// NOTE: This mirrors the input port assignment in typecheck()
		return new PortCounts( (acknowledgeMessages ? 1 : 0) + ((useTopics && allowDynamicTopics) ? 1 : 0) + (enableControlPort ? 1 : 0), 
                 2);
    }

    /**
     * Every top-level field of the configured schema must be a tuple. Each offending field adds
     * one message, and the messages are joined with "; ".
     */
    private String validateOutputSchema(Schema schema)
    {
    	List<String> errors = new LinkedList<String>();
    	for(Schema.Field field: schema.getFields()) {
            String name = field.getName();
            DataType type = field.getDataType();

            if(type != DataType.TUPLE) {
                errors.add(String.format("Top-level field '%s' must be of type '%s' (actual type is '%s')",
                        name, DataType.TUPLE.getName(), type.getName()));
            }
    	}
		return Util.join("; ", errors);
    }


    
    /**
     * Verify that we have a valid license for using this feature.
     * 
     * @throws TypecheckException If the verification of the license fails, for example, the license cannot be found or we are unable to verify it.
     */
    protected void checkLicense() throws TypecheckException
    {
        if(!this.isDebugging()) {
            if(!LicenseHolder.allowFeature("IBM WebSphere MQ input adapter")) {
                throw new TypecheckException("A license is required to use the " + ADAPTER_NAME);
            }
        }
    }

    /**
     * Initialize this operator; set up logging, create the input manager
     * and register the adapter's run thread
     */
    public void init() throws StreamBaseException
    {
        super.init();

        //NB: At this point here we do not assume the StreamBase runtime has decided what log level to use if a default (i.e. EDIT_TIME decides)
        logger = LoggerFactory.getLogger(getName());
        
        //Logger is setup, pass the log level to the logging backend
        try {
        	Operator.setLogLevel(logger, getLogLevel());
        }catch(StreamBaseException e) {
        	logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used." +
        			" Current StreamBase log level will be used instead.", getLogLevel()));
        }
        
        // The status port was built in the constructor before any logger existed, so it receives
        // one here.
        this.statusPort.setLogger(logger);
        
        // Create the Input manager which does all the hard work for this adapter

        this.mqInputManager = new MQInputManagerImpl(this, this.logger, this.useTopics, useTopics ? this.defaultTopic : this.queueName,this.messageReadTimeout);

        // The converter exists only when parsing as XML; otherwise getXmlTuplePopulator returns
        // null.
        if(isParsePayloadAsXML())
        {
        	this.xmlTuplePopulator = new XMLTupleConverter(this.logger, dateTimeFormat, assumeLocalTimeZone,
                      includeNullListValues, nullListValueRepresentation,
                      false, "", null,
                      elementValueFieldName, attributeValuesSupported, attributeValuesFieldName);
        }
        
        registerRunnable(this        		
        		,true
        		);

    }

    
    /**
     * A connection Information object is sent along with a status on all reporting/tracking
     * operations to provide a means for analysis by StreamBase developers to help solve
     * connection problems
     */
    public static class ConnectionInfo
    {
        private boolean bindingsMode;
        private String host;
        private int port;
        private String userID;
        private String channel;         
        private String queueManager;
        private String destinationName;
        
        public ConnectionInfo(boolean bindingsMode, String host, int port, String userID, String channel,	
                String queueManager, String destinationName)
        {
            this.bindingsMode = bindingsMode;
            this.host = host;
            this.port = port;
            this.userID = userID;
            this.channel = channel;
            this.queueManager = queueManager;
            this.destinationName = destinationName;
        }
        
        @Override
        public String toString()
        {
            return bindingsMode ? 
                    String.format(
                            "WebSphere MQ{bindings mode: %s, user ID: '%s', queue manager: '%s', queue: '%s'}",    
                            this.bindingsMode, this.userID,  this.queueManager, this.destinationName) : 
                    String.format(
                            "WebSphere MQ{bindings mode: %s, host: '%s', port: %d, user ID: '%s', channel: '%s', queue manager: '%s', destination: '%s'}",    
                            this.bindingsMode, this.host, this.port, this.userID,  this.channel, this.queueManager, this.destinationName);
        }
    }
    
    @Override
    public void run()
    {
    	// Runs on the thread registered in init, and all reading is done by the manager.
    	this.mqInputManager.run();
    }
    
    /**
     * Tuples arriving on the input ports are handed to the input manager
     */
    public void processTuple(int port, Tuple tuple) throws StreamBaseException
    {
    	this.mqInputManager.processTuple(port, tuple);
    }
    
    /**
     * A user input error must be reported as an ActionCode.REJECTED
     *
     */
    void reportUserInputRejected(Tuple tuple, String reason)
    {
        String message = String.format("Error processing tuple: %s", reason);
        // The tuple text goes on the status port with a rejected action, and the reason is also
        // logged at warn level.
        this.statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_REJECTED, 
                message, tuple);
        this.logger.warn(message);
        
    }
    
    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException
    {
        //
        // Adapters when suspended should not send output
        //
        if(!this.suspended) {
        	
        	if(this.debugging) {
        		// When debugging, every emitted tuple is logged at info level.
        		this.logger.info(String.format("Emitting tuple on port %d: %s", port, tuple.toString(true)));
        	}
        	super.sendOutput(port, tuple);
        }
    }


    public void suspend()
    {
    	this.logger.debug("Suspending");
    	String name = this.getFullyQualifiedName();
        this.statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_SUSPENDING,
                String.format("Adapter '%s' is suspending", name));
    	this.suspended = true;
    }

    /**
     * The first resumed() after start only clears the suspended flag, while later calls also log
     * and report a status tuple. resume() itself only logs.
     */
    private boolean firstResume = true;
    public void resume() {
    	if(!firstResume)
    	{
    		this.logger.debug("Resuming");
    	}
    }
    
    public void resumed()
    {
    	this.suspended = false;
    	String name = this.getFullyQualifiedName();
    	if(!firstResume) {
    		this.logger.debug("Resumed");
    		this.statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_RESUMED,
    				String.format("Adapter '%s' has resumed", name));
    	}
    	this.firstResume = false;
    }
    
    public void shutdown()
    {
    	// The flag is set before the manager is told to shut down, so code that checks
    	// isShuttingDown during shutdown sees true. mqInputManager is null if init never ran.
    	this.shuttingDown = true;
    	if(mqInputManager != null) {
    		mqInputManager.shutdown();
    	}
    }
    
    protected void logError(Exception e)
    {
       
        // When debugging, the stack trace goes to standard error and only the message is logged;
        // otherwise the exception is logged together with its trace.
        if(this.debugging) {
        	e.printStackTrace();
        	this.logger.error(e.getMessage());
        } else {
        	this.logger.error("Error: "+e.getMessage(), e);
        }
    }
    
    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */ 
    public boolean shouldEnableHostName()
    {
    	return !bindingsMode;
    }

    public String getChannel() {
		return channel;
	}

    public void setChannel(String channel) {
		this.channel = channel;
	}
        
    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */ 
    public boolean shouldEnableChannel() {
        return !bindingsMode;
    }
    
    public boolean isEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    public boolean isConnectAtStartup() {
        return connectAtStartup;
    }

    public void setConnectAtStartup(boolean connectAtStartup) {
        this.connectAtStartup = connectAtStartup;
    }
    
    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */
    
    public boolean shouldEnableConnectAtStartup()
    {
    	// Connect at startup is offered only when the control port is enabled.
    	return this.enableControlPort;
    }
    
    public boolean isBindingsMode() {
        return bindingsMode;
    }

    public void setBindingsMode(boolean bindingsMode) {
        this.bindingsMode = bindingsMode;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPortNumberString() {
        return portNumberString;
    }

    public void setPortNumberString(String port) {
    	this.portNumberString = port;        
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */    
    public boolean shouldEnablePortNumberString()
    {
        // The port is offered only outside bindings mode and only once a non-blank host name is
        // set.
        return !bindingsMode && (this.hostName != null && this.hostName.trim().length() > 0);
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getQueueManagerName() {
        return queueManagerName;
    }

    public void setQueueManagerName(String queueManagerName) {
        this.queueManagerName = queueManagerName;
    }

    public void setUseTopics(boolean useTopics) {
        this.useTopics = useTopics;
    }
    
    public boolean isUseTopics() {
        return this.useTopics;
    }
    
    public String getDefaultTopic() {
        return this.defaultTopic;
    }

    public void setDefaultTopic(String defaultTopic) {
        this.defaultTopic = defaultTopic;
    }
    
    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */    
    public boolean shouldEnableDefaultTopic()
    {
        return isUseTopics();
    }

    public boolean isAllowDynamicTopics() {
        return allowDynamicTopics;
    }

    public void setAllowDynamicTopics(boolean allowDynamicTopics) {
        this.allowDynamicTopics = allowDynamicTopics;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */    
    public boolean shouldEnableAllowDynamicTopics()
    {
        return isUseTopics();
    }

    public int getMaxTopicCount() {
        return maxTopicCount;
    }

    public void setMaxTopicCount(int maxTopicCount) {
        this.maxTopicCount = maxTopicCount;
    }
    
    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */    
    public boolean shouldEnableMaxTopicCount()
    {
        return isUseTopics() && isAllowDynamicTopics();
    }
    
    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */    
    public boolean shouldEnableQueueName() {
        return !isUseTopics();
    }

    public boolean isExclusiveAccess() {
        return exclusiveAccess;
    }

    public void setExclusiveAccess(boolean exclusiveAccess) {
        this.exclusiveAccess = exclusiveAccess;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required 
     */    
    public boolean shouldEnableExclusiveAccess() {
        return !isUseTopics();
    }

	public void setUnicodeEncoding(UnicodeEncoding unicodeEncoding) {
		this.unicodeEncoding = unicodeEncoding;
	}

	public UnicodeEncoding getUnicodeEncoding() {
		return unicodeEncoding;
	}

    public boolean isParsePayloadAsXML() {
        return parsePayloadAsXML;
    }

    public void setParsePayloadAsXML(boolean parsePayloadAsXML) {
        this.parsePayloadAsXML = parsePayloadAsXML;
    }

    public boolean isAttributeValuesSupported() {
        return attributeValuesSupported;
    }

    public void setAttributeValuesSupported(boolean attributeValuesSupported) {
        this.attributeValuesSupported = attributeValuesSupported;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
    public boolean shouldEnableAttributeValuesSupported() {
        return parsePayloadAsXML;
    }

    public String getAttributeValuesFieldName() {
        return attributeValuesFieldName;
    }

    public void setAttributeValuesFieldName(String attributeValuesFieldName) {
        this.attributeValuesFieldName = attributeValuesFieldName;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
    public boolean shouldEnableAttributeValuesFieldName() {
        return parsePayloadAsXML && attributeValuesSupported;
    }

    public boolean isIncludeRawPayloadField() {
        return includeRawPayloadField;
    }

    public void setIncludeRawPayloadField(boolean includeRawPayloadField) {
        this.includeRawPayloadField = includeRawPayloadField;
    }
    
    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
    public boolean shouldEnableIncludeRawPayloadField() {
        // Never offered, because typecheck adds the raw payload field regardless of this setting.
        return false;
    }

    public boolean isIncludeMetadataField() {
        return includeMetadataField;
    }

    public void setIncludeMetadataField(boolean includeMetadataDataField) {
        this.includeMetadataField = includeMetadataDataField;
    }

    public boolean isIncludeJMSCorrelationIDField() {
        return includeJMSCorrelationIDField;
    }

    public void setIncludeJMSCorrelationIDField(
            boolean includeJMSCorrelationIDField) {
        this.includeJMSCorrelationIDField = includeJMSCorrelationIDField;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */    
    public boolean shouldEnableIncludeJMSCorrelationIDField() {
        return includeMetadataField;
    }

    public boolean isIncludeDepthField() {
		return includeDepthField;
	}

	public void setIncludeDepthField(boolean includeDepthField) {
		this.includeDepthField = includeDepthField;
	}

	/**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
    public boolean shouldEnableIncludeDepthField() {
        return !useTopics;
    }

	public boolean isAcknowledgeMessages() {
        return acknowledgeMessages;
    }

    public void setAcknowledgeMessages(boolean acknowledgeMessages) {
        this.acknowledgeMessages = acknowledgeMessages;
    }

    /**
     * Mirrors the typecheck rule that acknowledgement requires the metadata field.
     */
    public boolean shouldEnableAcknowledgeMessages() {
        return includeMetadataField;
    }

    public void setSyncpointOnGet(boolean syncpointOnGet) {
        this.syncpointOnGet = syncpointOnGet;
    }

    public boolean isSyncpointOnGet() {
        return syncpointOnGet;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
    public boolean shouldEnableDateTimeFormat() {
        return parsePayloadAsXML;
    }

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(int reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public void setSslCipherSuite(String sslCipherSuite) {
		this.sslCipherSuite = sslCipherSuite;
	}

	public String getSslCipherSuite() {
		return sslCipherSuite;
	}

    public StatusPort getStatusPort()
    {
        return statusPort;
    }

    public Operator.LogLevel getLogLevel()
    {
        return logLevel;
    }
    
    public void setLogLevel(Operator.LogLevel level)
    {
        this.logLevel = level;
    }

	public void setOutputSchema(Schema outputSchema) {
		this.outputSchema = outputSchema;
	}

	public Schema getOutputSchema() {
		return outputSchema;
	}

	/**
	 * Returns the same field as getOutputSchema.
	 */
	public Schema getOuuputSchema() {
		return outputSchema;
	}

	public String getElementValueFieldName() {
		return elementValueFieldName;
	}

	public void setElementValueFieldName(String elementValueFieldName) {
		this.elementValueFieldName = elementValueFieldName;
	}

	/**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
	public boolean shouldEnableElementValueFieldName() {
		return parsePayloadAsXML;
	}

    public boolean isAssumeLocalTimeZone() {
		return assumeLocalTimeZone;
	}

	public void setAssumeLocalTimeZone(boolean assumeLocalTimeZone) {
		this.assumeLocalTimeZone = assumeLocalTimeZone;
	}

	/**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
	public boolean shouldEnableAssumeLocalTimeZone() {
		// toLowerCase catches both 'z' and 'Z', so "yyyyMMdd" offers the option and "yyyyMMddZ"
		// does not. A null format also hides it.
		return parsePayloadAsXML && dateTimeFormat != null && 
			!dateTimeFormat.toLowerCase().contains("z");
	}

	public boolean isIncludeNullListValues() {
		return includeNullListValues;
	}

	public void setIncludeNullListValues(boolean includeNullListValues) {
		this.includeNullListValues = includeNullListValues;
	}

	/**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
	public boolean shouldEnableIncludeNullListValues() {
		return parsePayloadAsXML;
	}

	public String getNullListValueRepresentation() {
		return nullListValueRepresentation;
	}

	public void setNullListValueRepresentation(
			String nullListValueRepresentation) {
		this.nullListValueRepresentation = nullListValueRepresentation;
	}

	/**
     * Until there is a way to indicate a property is required, this method will be
     * used to notify the user interface that a value is required. 
     */
	public boolean shouldEnableNullListValueRepresentation() {
		return parsePayloadAsXML;
	}

	public void setAllAvailableMessages(boolean isAllAvailableMessages) {
		this.isAllAvailableMessages = isAllAvailableMessages;
	}

	public boolean isAllAvailableMessages() {
		return isAllAvailableMessages;
	}

	public void setCompleteMessage(boolean isCompleteMessage) {
		this.isCompleteMessage = isCompleteMessage;
	}

	public boolean isCompleteMessage() {
		return isCompleteMessage;
	}

	public void setEnableReadAhead(boolean enableReadAhead) {
		this.enableReadAhead = enableReadAhead;
	}

	public boolean isEnableReadAhead() {
		return enableReadAhead;
	}

	public void setMessageReadTimeout(int messageReadTimeout) {
		this.messageReadTimeout = messageReadTimeout;
	}

	public int getMessageReadTimeout() {
		return messageReadTimeout;
	}

	/**
	 * Only main sets this field. When true, the license and port count checks are skipped and
	 * expected schemas are used as input schemas.
	 */
	private boolean debugging = false;
	
	/**
	 * A sample message for the schema built in main. Its timestamps use the default yyyyMMdd
	 * format, for example 20091110.
	 */
	public static final String testPayload = "<FXTRADE>"+
        "<interface_id>abc</interface_id>"+
        "<my_blob>abc</my_blob>"+
        "<my_boolean>true</my_boolean>"+
        "<my_double>123.456</my_double>"+
        "<my_int>123</my_int>"+
        "<my_long>1234</my_long>"+
        "<my_string>This is a string</my_string>"+
        "<my_timestamp>20091110</my_timestamp>"+
        "<my_string_with_attrs my_int_attr='456' my_string_attr='This is a string attribute' my_timestamp_attr='201001011'>My string with attrs data</my_string_with_attrs>"+
        "<my_tuple>"+
            "<my_blob>abc</my_blob>"+
            "<my_boolean>true</my_boolean>"+
            "<my_double>123.456</my_double>"+
            "<my_int>123</my_int>"+
            "<my_long>1234</my_long>"+
            "<my_string>This is a string</my_string>"+
            "<my_timestamp>20091110</my_timestamp>"+
        "</my_tuple>"+
        "<my_list_of_blob>This a blob1</my_list_of_blob>"+
        "<my_list_of_blob>This a blob2</my_list_of_blob>"+
        "<my_list_of_blob>This a blob3</my_list_of_blob>"+
        "<my_list_of_bool>true</my_list_of_bool>"+
        "<my_list_of_bool>false</my_list_of_bool>"+
        "<my_list_of_bool>TRUE</my_list_of_bool>"+
        "<my_list_of_double>1.23</my_list_of_double>"+
        "<my_list_of_double>4.56</my_list_of_double>"+
        "<my_list_of_double>7.89</my_list_of_double>"+
        "<my_list_of_int>123</my_list_of_int>"+
        "<my_list_of_int>456</my_list_of_int>"+
        "<my_list_of_int>789</my_list_of_int>"+
        "<my_list_of_long>1234</my_list_of_long>"+
        "<my_list_of_long>5678</my_list_of_long>"+
        "<my_list_of_long>9012</my_list_of_long>"+
        "<my_list_of_timestamp>20091112</my_list_of_timestamp>"+
        "<my_list_of_timestamp>20091113</my_list_of_timestamp>"+
        "<my_list_of_timestamp>20091114</my_list_of_timestamp>"+
    "</FXTRADE>";


    
    static {

        //
        // Set up supported types
        //
        supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true), 
        new DataType[] {
            DataType.BLOB, 
            DataType.BOOL, 
            DataType.CAPTURE, 
            DataType.DOUBLE, 
            DataType.INT, 
            DataType.LONG,   
            DataType.STRING,
            DataType.TIMESTAMP,
            DataType.LIST, 
            DataType.TUPLE
            
            }
        );
        
        // FUNCTION is registered as unsupported, while the types listed above map to true.
        supportedDataTypes.register(EnumSet.of(DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    	
    	
        //
        // set up unicode sets
        //
        unicodeEncodings = new HashMap<UnicodeEncoding, Charset>();

        // The plain UTF-16 charset honours a byte order mark and decodes as big-endian when there
        // is none, while the other two fix the byte order. All three are standard charsets every
        // JVM provides, so forName does not fail here.
        unicodeEncodings.put(UnicodeEncoding.UTF_16,               Charset.forName("UTF-16"));
        unicodeEncodings.put(UnicodeEncoding.UTF_16_BIG_ENDIAN,    Charset.forName("UTF-16BE"));
        unicodeEncodings.put(UnicodeEncoding.UTF_16_LITTLE_ENDIAN, Charset.forName("UTF-16LE"));
	}
	
	protected boolean isDebugging()
	{
		return debugging;
	}

	
    /**
     * Runs with debugging on, so the license and input port count checks are skipped. It reads for
     * 5 minutes (1000 * 60 * 5 = 300000 ms), then shuts down and joins the thread.
     */
    public static void main(String[] args)
    {
        try {                                              
            boolean useSBIBMMQ = true;
            boolean useAliasQueue = false;
            boolean useTopics = false;
        
            IBMWebSphereMQInput adapter = new IBMWebSphereMQInput();  

            // This is set after construction, so the status port created in the constructor was
            // given false.
            adapter.debugging = true;
            
            // -Dibmmq.host and -Dibmmq.port point the run at another queue manager, e.g. one on this machine
            adapter.setHostName(System.getProperty("ibmmq.host", useSBIBMMQ ? "mq-host.example" : "localhost"));
            adapter.setPortNumberString(System.getProperty("ibmmq.port", "1414"));
            adapter.setQueueManagerName("QM_sb_ibm_mq");
            adapter.setChannel("S_sb_ibm_mq");        
            
            adapter.setUseTopics(useTopics) ;
            adapter.setDefaultTopic("MyDefaultTopic") ;
            adapter.setQueueName(useAliasQueue ? "MyAliasQueue" : "default") ;
            adapter.setUserID("admin");  
            adapter.setPassword("<password>");
            adapter.setExclusiveAccess(false);
            adapter.setIncludeMetadataField(true);
            adapter.setAcknowledgeMessages(false);  
            adapter.setUnicodeEncoding(UnicodeEncoding.UTF_16);
            adapter.setParsePayloadAsXML(false);
            adapter.setIncludeRawPayloadField(true);
            adapter.setLogLevel(Operator.LogLevel.INFO);
            
            adapter.setOutputSchema(new Schema(
            		null,
                new Schema.Field[] {
                    new Schema.Field("FXTRADE",  
                        CompleteDataType.forTuple(
                            new Schema(null,
                                new Schema.Field[] { 
                                    new Schema.Field("interface_id", CompleteDataType.forString()),
                                    new Schema.Field("trade_date", CompleteDataType.forTimestamp()),
                                    new Schema.Field("my_blob", CompleteDataType.forBlob()),
                                    new Schema.Field("my_boolean", CompleteDataType.forBoolean()),
                                    new Schema.Field("my_double", CompleteDataType.forDouble()),
                                    new Schema.Field("my_int", CompleteDataType.forInt()),
                                    new Schema.Field("my_long", CompleteDataType.forLong()),
                                    new Schema.Field("my_string", CompleteDataType.forString()),
                                    new Schema.Field("my_timestamp", CompleteDataType.forTimestamp()),
                                    new Schema.Field("my_string_with_attrs", CompleteDataType.forString()),
                                    new Schema.Field("my_string_with_attrs_my_int_attr", CompleteDataType.forInt()),
                                    new Schema.Field("my_string_with_attrs_my_string_attr", CompleteDataType.forString()),
                                    new Schema.Field("my_string_with_attrs_my_timestamp_attr", CompleteDataType.forTimestamp()),
                                    new Schema.Field("my_tuple", 
                                        CompleteDataType.forTuple(new Schema(null, 
                                            new Schema.Field[] { 
                                                new Schema.Field("my_blob", CompleteDataType.forBlob()),
                                                new Schema.Field("my_boolean", CompleteDataType.forBoolean()),
                                                new Schema.Field("my_double", CompleteDataType.forDouble()),
                                                new Schema.Field("my_int", CompleteDataType.forInt()),
                                                new Schema.Field("my_long", CompleteDataType.forLong()),
                                                new Schema.Field("my_string", CompleteDataType.forString()),
                                                new Schema.Field("my_timestamp", CompleteDataType.forTimestamp()),
                                            })
                                        )
                                    ),

                                    new Schema.Field("my_list_of_blob", CompleteDataType.forList(CompleteDataType.forBlob())),                
                                    new Schema.Field("my_list_of_bool", CompleteDataType.forList(CompleteDataType.forBoolean())),
                                    new Schema.Field("my_list_of_double", CompleteDataType.forList(CompleteDataType.forDouble())),
                                    new Schema.Field("my_list_of_int", CompleteDataType.forList(CompleteDataType.forInt())),
                                    new Schema.Field("my_list_of_long", CompleteDataType.forList(CompleteDataType.forLong())),
                                    new Schema.Field("my_list_of_timestamp", CompleteDataType.forList(CompleteDataType.forTimestamp())),

                                }
                            )
                        )     
                    )
                }
            ));
            
            adapter.typecheck();
            adapter.init();  

            java.lang.Thread r = new java.lang.Thread(adapter);        
            r.start();
            java.lang.Thread.sleep(1000 * 60 * 5);
            adapter.shutdown();
            r.join();
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
 	       
    // Falls back to the short adapter name when no name has been assigned
    public String getName()
    {
        // Falls back to the short adapter name when the superclass returns null.
        String ret = super.getName();
        return ret == null ? IBMWebSphereMQInput.ADAPTER_SHORT_NAME : ret;
    }
    
    
    static String dumpBuffer(byte[] bytes)
    {
    	return dumpBuffer(bytes, true);
    }
    static String dumpBuffer(byte[] bytes, boolean breakLines)
    {    	
        StringBuilder sb = new StringBuilder();
        
        // A null array yields an empty string rather than an error.
        if(bytes != null) {
	        for(int i=0; i < bytes.length; i++) {
	        	// Integer.toHexString sign-extends a negative byte, so (byte)-1 gives "ffffffff".
	        	// Prefixing "0" and keeping the last two characters always yields two digits: 10
	        	// gives "0a" and -1 gives "ff", and both are then upper-cased.
	        	String t = "0" + Integer.toHexString(bytes[i]);
	        	t = t.substring(t.length()-2).toUpperCase();
	        	
	            // Every byte is followed by a space. When breakLines is set, a newline goes before
	            // byte 16, 32 and so on, so 20 bytes print as 16 on the first line and 4 on the
	            // second.
	            sb.append((((breakLines && i > 0) && (i % 16 == 0)) ? "\n" : "") + t + " ");
	        }	        
        }
        return sb.toString();
    }
}
