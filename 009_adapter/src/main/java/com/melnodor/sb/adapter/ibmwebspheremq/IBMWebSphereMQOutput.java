/*
 * Sends each input tuple as an IBM WebSphere MQ message, either to a queue or to topics, from
 * inside a StreamBase application. typecheck checks the properties and the input schema, works out
 * which top-level fields hold the raw string payload, the XML tuple payloads and the metadata
 * tuple, and builds the status port. init then looks those fields up again in the runtime schema
 * and passes them, with the topic settings, to an MQOutputManagerImpl that does the sending.
 * processTuple forwards tuples to that manager, and run, registered as a background task in init,
 * calls the manager's run on its own thread. The suspend, resume and shutdown methods set shared
 * flags: tuples are dropped while suspended, and shutdown tells the manager to stop. typecheck
 * must run before init, because init uses the status port and field references that typecheck sets
 * up.
 */
package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.adapter.ibmwebspheremq.IBMWebSphereMQInput.UnicodeEncoding;
import com.melnodor.sb.adapter.ibmwebspheremq.StatusPort.StatusType;
import com.melnodor.sb.adapter.ibmwebspheremq.schema.MetadataSchemaHelper;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable so that init can register the adapter itself as its background task.
 */
public class IBMWebSphereMQOutput extends OutputAdapter implements Parameterizable, Runnable {
    
    static private String ADAPTER_SHORT_NAME = "IBM WebSphere MQ Output";
    static private String ADAPTER_NAME = "TIBCO StreamBase Adapter for IBM MQ Series";
    
    public static final int MQ_CHARACTER_SET_UNICODE = 1200;
    
    private static final boolean DEFAULT_BINDINGS_MODE = false;
    
    private static final int MIN_PORT_NUMBER = 1;
    private static final int MAX_PORT_NUMBER = 65535;
    private static final int DEFAULT_PORT_NUMBER = 1414;
    
    private static final int MIN_RECONNECT_INTERVAL = 1;
    private static final int MAX_RECONNECT_INTERVAL = 60;
    private static final int DEFAULT_RECONNECT_INTERVAL = 1;

    /**
     * Used as the default until typecheck turns the chosen encoding into a Charset.
     */
    private static final UnicodeEncoding DEFAULT_UNICODE_ENCODING = UnicodeEncoding.UTF_16_LITTLE_ENDIAN;

    private static final boolean DEFAULT_GENERATE_XML = false;

    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyyMMdd";
    
    private static final boolean DEFAULT_USE_TOPICS = false;
    private static final String DEFAULT_TOPIC_FIELD_NAME = "__Topic";
    
    /**
     * The single input port and the status output port are both index 0, because input ports and
     * output ports are numbered separately.
     */
    private static final int INPUT_PORT_NUMBER = 0;
    private static final int STATUS_PORT_NUMBER = 0;
    
    /**
     * These reason texts have package visibility; nothing in this class uses them.
     */
    final static String USER_INPUT_REJECTED_REASON_CONNECTION_DOWN = "Connection to IBM WebSphere MQ server is down";
    final static String USER_INPUT_FAILED_WILL_RETRY_REASON_CONNECTION_DOWN = "Connection to IBM WebSphere MQ server is down, will retry when connection restored";
    final static String USER_INPUT_REJECTED_REASON_QUEUE_FULL = "Queue Full";
    
    // we currently support everything except FUNCTION if XML is enabled, but assume only top-level STRINGs/TUPLEs if it isn't
    private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true), new DataType[] {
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
    });
    
    // property fields
    private boolean bindingsMode;
    private String hostName;
    private String portNumberString;
    /**
     * Set only by typecheck, and only when portNumberString is non-blank. With a blank string it
     * keeps whatever setPortNumber last stored.
     */
    private int portNumber;
    private String userID;
    private String password;
    private String queueManagerName;
    private String channel;
    private boolean useTopics;
    private String defaultTopic;
    private String topicFieldName;
    private String queueName;
    private String replyToQueueManagerName;
    private String replyToQueueName;
    /**
     * typecheck resolves this to unicodeCharset and fails if no Charset is found.
     */
    private UnicodeEncoding unicodeEncoding;
    private boolean generateXML;
    private String dateTimeFormat;
    /**
     * A null or blank name means no metadata field. In that case typecheck skips the metadata
     * checks and createInputSchema adds no metadata tuple.
     */
    private String metadataFieldName;
    private boolean setIdentityContext;
    /**
     * Must fall between MIN_RECONNECT_INTERVAL and MAX_RECONNECT_INTERVAL, inclusive, or typecheck
     * fails.
     */
    private int reconnectInterval;
    private boolean quickConnectionDownDetection = true; // defaults to true
    private boolean sendPublishAcknowledgement;
    private boolean putMessagesAsynchronously;
    private boolean queueWhenConnectionDown;
    private String sslCipherSuite;
    private LogLevel logLevel = LogLevel.INFO;
        
    // other member variables
    private XMLTupleConverter xmlMessageBuilder = null;
    /**
     * Returns null unless generateXML was on when init ran, since only init builds the converter.
     */
    public XMLTupleConverter getXmlMessageBuilder() {
        return xmlMessageBuilder;
    }
    
    /**
     * Holds the typecheck-time schema until init replaces it with the runtime schema or, when
     * debugging, a freshly built one.
     */
    private Schema inputSchema;
    
    /**
     * The top-level STRING field that is not the topic field. validateInputSchema allows at most
     * one such field with XML on and exactly one with XML off, so "last one seen" is the only one.
     */
    private Schema.Field rawPayloadField = null;
    public Schema.Field getRawPayloadField() {
        return rawPayloadField;
    }
    
    /**
     * Top-level TUPLE fields, excluding the metadata field. validateInputSchema refills the list
     * and init swaps in the runtime schema's instances.
     */
    private List<Schema.Field> xmlPayloadFields = new LinkedList<Schema.Field>();
    public List<Schema.Field> getXmlPayloadFields() {
        return xmlPayloadFields;
    }
    
    private Logger logger = null;
    /**
     * Checked by processTuple and sendOutput. Set in suspend and cleared in resumed.
     */
    private boolean suspended = false;
    /**
     * Set by shutdown before the manager is told to stop, so the flag is already true while the
     * manager shuts down.
     */
    private boolean shuttingDown = false;
    
    public boolean isShuttingDown() {
        return shuttingDown;
    }
    
    private StatusPort statusPort = null;
    
    public StatusPort getStatusPort() {
        return statusPort;
    }

    /**
     * Filled by typecheck only when metadataFieldName is non-blank, and re-resolved in init. It
     * stays null when no metadata field is named.
     */
    Schema.Field metadataField = null;
    
    public Schema.Field getMetadataField() {
        return metadataField;
    }
    
    /**
     * Created in init. It stays null until then, which is why shutdown checks for null.
     */
    private MQOutputManager mqOutputManager = null;

    /**
     * Resolved in typecheck from unicodeEncoding. It is never null after a successful typecheck.
     */
    private Charset unicodeCharset;
    
    public Charset getUnicodeCharset() {
        return unicodeCharset;
    }

    /**
     * Constructs the IBM MQ Series output adapter.
     */
    public IBMWebSphereMQOutput() 
    {
        // adapter names and description
        setShortDisplayName(ADAPTER_SHORT_NAME);
        // The display name is the long product name; the short name is also the fallback returned
        // by getName.
        setDisplayName(ADAPTER_NAME);

        String description = "The Output Adapter for IBM MQ Series allows a StreamBase application to " +
        		"publish messages to an IBM WebSphere MQ server. Each tuple " +
        		"enqueued to the adapter results in a message sent to the " +
        		"server. The adapter is embedded in the StreamBase application. " +
        		"The adapter can be configured to publish messages via topics or " +
        		"an MQ queue.";
        
        setDisplayDescription(description);
        
        // set parameter defaults
        setBindingsMode(DEFAULT_BINDINGS_MODE);
        // The port is stored as text and parsed only in typecheck. A blank string skips the range
        // check entirely.
        setPortNumberString(Integer.toString(DEFAULT_PORT_NUMBER));
        setReconnectInterval(DEFAULT_RECONNECT_INTERVAL);
        setUnicodeEncoding(DEFAULT_UNICODE_ENCODING);
        setGenerateXML(DEFAULT_GENERATE_XML);
        setDateTimeFormat(DEFAULT_DATE_TIME_FORMAT);
        setLogLevel(LogLevel.INFO);
        setUseTopics(DEFAULT_USE_TOPICS);
        setTopicFieldName(DEFAULT_TOPIC_FIELD_NAME);

        // input port & status port are always required
        setPortHints(1, 1);
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        // The license check runs first, so no other validation runs for an unlicensed,
        // non-debugging adapter.
        checkLicense();
        
        // A logger is created here because typecheck runs before init, and the status port built
        // below needs it. init creates it again.
        logger = LoggerFactory.getLogger(getName());
        
        // check the supported data types so people don't hook up 
        // downstream ports and find out about it at runtime
        if (!debugging) {
            // Skipped in debugging mode, where main drives the adapter without a surrounding
            // application.
            AdapterUtil.checkSupportedDataTypes(supportedDataTypes, this);
        }
        
        // check port number if specified
        boolean validPortNumber = false;
        // Example: " 1414 " is trimmed and parses to 1414, which is valid. "0" parses but falls
        // below MIN_PORT_NUMBER. "abc" throws NumberFormatException, which leaves validPortNumber
        // false. Both of those failures reach the same property error below.
        if (portNumberString != null && portNumberString.trim().length() > 0) {
            try
            {
                portNumber  = Integer.parseInt(portNumberString.trim());
                validPortNumber = (portNumber >= MIN_PORT_NUMBER) && (portNumber <= MAX_PORT_NUMBER);
            }
            catch (NumberFormatException e)
            {
                // caught below
            }
            if (!validPortNumber) {
                throw new PropertyTypecheckException(this, "PortNumberString", String.format("Port Number, if specified, must be a value between %d and %d", MIN_PORT_NUMBER, MAX_PORT_NUMBER));
            }
        }
        
        // check that host name is specified if needed
        if (!bindingsMode && Util.isEmpty(Util.trim(hostName))) {
            // The host name is trimmed before the emptiness test, so an all-space value counts as
            // missing. Bindings mode needs no host.
            throw new PropertyTypecheckException(this, "HostName", "At least one host name must be specified when not using Bindings Mode");
        }
        
        // check that queue name is specified if needed
        if (!isUseTopics() && Util.isEmpty(queueName)) {
            // In topic mode no queue is needed, so this check applies only to queue mode.
            throw new PropertyTypecheckException(this, "QueueName", "Queue Name is required when not using topics");
        }
        
        // check that a default topic and/or topic field name are specified if needed
        if (isUseTopics() && Util.isEmpty(defaultTopic) && Util.isEmpty(topicFieldName)) {
            // Either a default topic or a topic field name is enough. Only both empty fails.
            throw new PropertyTypecheckException(this, "DefaultTopic", "A Default Topic, Topic Field Name, or both must be specified when using topics");
        }

        // check that channel name is specified if needed
        if (!bindingsMode && (channel == null || channel.trim().length() == 0)) {
            throw new PropertyTypecheckException(this, "Channel", "Channel Name is required when not in Bindings Mode");
        }

        // check that reconnect interval is valid
        if (reconnectInterval < MIN_RECONNECT_INTERVAL || reconnectInterval > MAX_RECONNECT_INTERVAL) {
            // Example: 0 or 61 is rejected, while 1 through 60 is accepted.
            throw new PropertyTypecheckException(this, "ReconnectInterval", String.format("Reconnect Interval must be a value between %d and %d", MIN_RECONNECT_INTERVAL, MAX_RECONNECT_INTERVAL));
        }
        
        // confirm exactly one input port
        requireInputPortCount(1);
        
        // check that the input schema is supported
        inputSchema = this.debugging ? createInputSchema() : getInputSchema(INPUT_PORT_NUMBER);
        // Besides returning error text, this call resets and refills rawPayloadField and
        // xmlPayloadFields, which init later depends on.
        final String errors = validateInputSchema(inputSchema, generateXML, metadataFieldName);
        if (errors.length() > 0) {
            throw new TypecheckException("Error(s) in schema of input port (1): " + errors);
        }

        // check the metadata field if one is named
        if (metadataFieldName != null && metadataFieldName.trim().length() > 0) {

            // check that metadata field exists and is a top-level tuple
            try
            {
                // getField throws TupleException for a missing name. The catch below turns that
                // into a property error on MetadataFieldName.
                metadataField = inputSchema.getField(metadataFieldName);
                if (metadataField.getDataType() != DataType.TUPLE) {
                    throw new TypecheckException(String.format("The input schema's metadata field '%s' must be of type '%s'", 
                            metadataFieldName, 
                            DataType.TUPLE.getName()));
                }                
            }
            catch (TupleException e)
            {
                throw new PropertyTypecheckException(this, "MetadataFieldName", 
                        String.format("The input schema contains no metadata field named '%s'", metadataFieldName));
            }

            // validate that the metadata tuple conforms to the expected schema
            Schema expectedSchema = MetadataSchemaHelper.createSchema(false /* omit content type */,
                    true,
                    true /* include application identity */);
            // The field's nested schema is compared against the expected metadata layout that
            // MetadataSchemaHelper builds.
            final Schema actualSchema = metadataField.getSchema();
            // Every name of the expected schema goes into this set, including nested names such as
            // "A.B", so every expected field is passed as optional.
            Set<String> optionalFields = new LinkedHashSet<String>();
            getFullyQualifiedFieldNames(expectedSchema, optionalFields, "");
            AdapterUtil.validateSchema(this, expectedSchema, actualSchema, true, INPUT_PORT_NUMBER, "metadata", optionalFields, true, null /* firstMismatchRef */);                    
        }
        
        // check xml-related properties and schema field types if generate xml is enabled
        if (isGenerateXML()) {
            
            // check top-level field types
            XMLTupleConverter.validateSchema(inputSchema);
            
            // check date/time format if needed
            if (AdapterUtil.hasFieldsOfType(inputSchema, true, DataType.TIMESTAMP)) {
                // The date/time format is checked only when the schema contains TIMESTAMP fields;
                // other schemas accept any format.
                boolean validDateTimeFormat = false;
                if (dateTimeFormat != null && dateTimeFormat.trim().length() > 0) {
                    try
                    {
                        // The SimpleDateFormat is built only to check the pattern: its constructor
                        // throws IllegalArgumentException for an invalid one.
                        new SimpleDateFormat(dateTimeFormat);
                        validDateTimeFormat = true;
                    }
                    catch (IllegalArgumentException e)
                    {
                        // caught below
                    }
                }
                if (!validDateTimeFormat) {
                    throw new PropertyTypecheckException(this, "DateTimeFormat", String.format("Invalid Date/Time Format: '%s'", dateTimeFormat));
                }
            }
            
            // check that there is at least one top-level tuple field to convert to XML
            if (!AdapterUtil.hasFieldsOfType(inputSchema, false, DataType.TUPLE)) {
                // This duplicates, after the converter's own schema check, the rule that XML needs
                // a top-level tuple to convert.
                throw new TypecheckException(String.format("At least one top-level field of type '%s' must be present when generating XML from tuple fields", 
                        DataType.TUPLE.getName()));
            }
        }                
        
        // create status port
        statusPort = new StatusPort(STATUS_PORT_NUMBER, this, logger, inputSchema, isDebugging());        
        
        // set output status schema
        statusPort.setSchema(setOutputSchema(STATUS_PORT_NUMBER, statusPort.getSchema()));
        
        // get unicode encoding object
        unicodeCharset = IBMWebSphereMQInput.getUnicodeCharset(unicodeEncoding);
        // A null here means the encoding did not map to a Charset, so nothing could be encoded
        // later.
        if (unicodeCharset == null) {
            throw new TypecheckException(String.format("Unrecognized unicode encoding: '%s'", unicodeEncoding));
        }        
    }
    
    /**
     * Walks the schema depth first and adds each field's dotted path, inserting a parent before
     * its children. Example: a schema of A (a tuple holding B and C) and D yields A, A.B, A.C, D,
     * in that order, because fieldNames is a LinkedHashSet.
     */
    static void getFullyQualifiedFieldNames(Schema schema, Set<String> fieldNames, String fieldNamePrefix) {
        for (Schema.Field field : schema.getFields())
        {
            String fieldName = String.format("%s%s", fieldNamePrefix, field.getName()); 
            fieldNames.add(fieldName);
            
            if (field.getDataType() == DataType.TUPLE) {
                getFullyQualifiedFieldNames(field.getSchema(), fieldNames, String.format("%s.", fieldName));
            }
            
        }
    }

    /**
     * Debugging runs skip the license lookup altogether.
     */
    protected void checkLicense() throws TypecheckException {
        if (!isDebugging() &&
            !LicenseHolder.allowFeature("IBM WebSphere MQ output adapter")) {
            throw new TypecheckException("A license is required to use the " +
                       ADAPTER_NAME);
        }
    }

    // validate that the schema is supported and meets requirements given other parameters
    private String validateInputSchema(Schema schema, boolean generateXML, String metadataFieldName) {
        // Used only in the error text, so a non-XML schema is told that only STRING is allowed.
        String validDataTypesString = generateXML ? String.format("'%s' or '%s'", DataType.STRING, DataType.TUPLE) 
                                                  : String.format("'%s'", DataType.STRING);
        List<String> errors = new LinkedList<String>();
        List<String> topLevelStringFieldNames = new LinkedList<String>();
        // These are reset first so a second typecheck does not keep fields from an earlier schema.
        this.rawPayloadField = null;
        this.xmlPayloadFields = new LinkedList<Schema.Field>();
        for (Schema.Field field : schema.getFields())
        {
            String name = field.getName();
            DataType type = field.getDataType();
            
            // The topic field is matched by name whether or not topics are enabled. With the
            // default "__Topic", a field of that name must be a STRING and is never taken as the
            // payload.
            if (!Util.isEmpty(topicFieldName) && name.equals(topicFieldName)) {
                if (type != DataType.STRING) {
                    errors.add(String.format("Topic field '%s' must be of type '%s'", name, DataType.STRING.getName()));
                }
            }
            else if (type == DataType.STRING) {
                topLevelStringFieldNames.add(name);
                // If several STRING fields exist, the last one wins here, but the count checks
                // below then report an error.
                this.rawPayloadField = field;
            }
            else if (type == DataType.TUPLE) {
                // ignore designated metadata tuple field
                if (metadataFieldName == null || !name.equals(metadataFieldName.trim())) {
                    // Tuple fields are accepted here in both modes; only the XML-mode checks below
                    // need at least one.
                    xmlPayloadFields.add(field);
                }
            }
            else {
                // Any other top-level type, such as INT or LIST, is an error at the top level,
                // even though the registry accepts those types elsewhere.
                errors.add(String.format("Top-level field '%s' must be of type %s (actual type is '%s')", 
                        name, 
                        validDataTypesString, 
                        type.getName()));
            }
        }
        
        // With XML on, zero or one STRING field is allowed, so a raw string may travel alongside
        // the XML tuples.
        if (generateXML && topLevelStringFieldNames.size() > 1) {
            errors.add(String.format("When generating XML from tuples fields, at most one top-level field of type '%s' may be present (found %d: %s)", 
                            DataType.STRING.getName(),
                            topLevelStringFieldNames.size(),
                            Util.join(", ", topLevelStringFieldNames)));
        }
        else if (!generateXML) {
            // With XML off, exactly one STRING field is required. Example: fields {__Topic string,
            // Payload string} count one, because the topic field was set aside above.
            if (topLevelStringFieldNames.size() == 0) {
                errors.add(String.format("When not generating XML from tuples fields, exactly one top-level field of type '%s' must be present (none found)", 
                    DataType.STRING.getName()));                                              
            }
            else if (topLevelStringFieldNames.size() > 1) {
                errors.add(String.format("When not generating XML from tuples fields, exactly one top-level field of type '%s' must be present (found %d: %s)", 
                                         DataType.STRING.getName(),
                                         topLevelStringFieldNames.size(),
                                         Util.join(", ", topLevelStringFieldNames)));                                          
            }
        }
        
        // The metadata tuple does not count here, because the loop above keeps it out of
        // xmlPayloadFields.
        if (generateXML && this.xmlPayloadFields.size() == 0) {
            errors.add(String.format("When generating XML from tuples fields, at least one top-level field of type '%s', excluding the metadata field, must be present (none found)", 
                    DataType.TUPLE.getName()));
            
        }

        // Only in topic mode must a named topic field exist, so init's topicField can be null only
        // when topics are off or no name is set.
        if (useTopics && !Util.isEmpty(topicFieldName)) {
            boolean hasTopicField = schema.hasField(topicFieldName);
            if (!hasTopicField) {
                errors.add(String.format("Topic field '%s' (%s) is not present in input schema", 
                        topicFieldName, 
                        DataType.STRING.getName()));                
            }
        }
        
        // Errors are joined with "; ". typecheck treats an empty result as success.
        return Util.join("; ", errors);
    }

    @Override
    public void init() throws StreamBaseException {
        
        super.init();
        
        // The logger is taken again by the operator's name, and the configured level is then
        // applied to it.
        logger = LoggerFactory.getLogger(getName());        
        try
        {
            Operator.setLogLevel(logger, getLogLevel());
        }
        catch (StreamBaseException e)
        {
            // the configured level could not be applied; the current StreamBase log level stays in effect
            logger.warn(String.format("Failed to set the log level to %s, most likely because a logging " +
            		"backend other than the default is being used. Current StreamBase log level will be used " +
            		"instead.", getLogLevel()));
        }
        
        // The status port was built in typecheck with that earlier logger, so it is given the new
        // one here.
        statusPort.setLogger(logger);        
        
        // use the runtime status port schema
        if (!debugging) {
            // The status schema is swapped for the runtime one. In debugging mode the
            // typecheck-time schema stays.
            statusPort.setSchema(getRuntimeOutputSchema(STATUS_PORT_NUMBER));            
        }

        // Field instances from typecheck belong to the typecheck schema, so the lines below look
        // each one up again by name in this schema.
        inputSchema = this.debugging ? createInputSchema() : getRuntimeInputSchema(INPUT_PORT_NUMBER);

        if (metadataField != null) {
            // use the runtime schema's field instance
            metadataField = inputSchema.getField(metadataField.getName());
        }

        if (rawPayloadField != null) {
            // use the runtime schema's field instance
            rawPayloadField = inputSchema.getField(rawPayloadField.getName());
        }        

        // A new list is built and then assigned, so the field is never left half converted while
        // the loop runs.
        List<Schema.Field> xmlPayloadFields = new LinkedList<Schema.Field>();
        for (Schema.Field field : this.xmlPayloadFields) {
            // use the runtime schema's field instances
            Schema.Field newField = inputSchema.getField(field.getName());
            xmlPayloadFields.add(newField);
        }
        this.xmlPayloadFields = xmlPayloadFields;
        
        
        // Null when no topic field name is set or the schema lacks that field. The second case
        // passes typecheck only when topics are off.
        Field topicField = (Util.isEmpty(this.topicFieldName) || !inputSchema.hasField(this.topicFieldName)) ? null : inputSchema.getField(this.topicFieldName);        
        
        // The manager gets this adapter back, so it can read properties and report through the
        // methods above.
        mqOutputManager = new MQOutputManagerImpl(this, logger, useTopics, defaultTopic, topicField);
        
        // The converter exists only in XML mode, so its getter returns null otherwise.
        if (isGenerateXML()) {
            xmlMessageBuilder = new XMLTupleConverter(logger, dateTimeFormat);
        }
        
        // register as background task
        registerRunnable(this, true);
    }
    
    @Override
    public void run()
    {
        // Runs on the thread that registerRunnable starts, or on main's own thread in debugging
        // mode.
        mqOutputManager.run();
    }

    public void processTuple(int port, Tuple tuple) throws StreamBaseException 
    {
        // drop tuples coming into the input port if we're suspended
        if (suspended) {
            // Tuples that arrive while suspended are dropped with no status tuple and no log
            // entry.
            return;
        }
        
        mqOutputManager.processTuple(port, tuple);
    }

    void reportUserInputRejected(Tuple tuple, String reason, Exception e)
    {
        // Emits a UserInput status with action REJECTED, then logs a warning. The exception is
        // attached to the log only when debug logging or debugging mode is on.
        String message = String.format("Error processing tuple: %s", reason);
        statusPort.onStatus(StatusType.UserInput,
                            tuple.toString(true /* maxLength */),
                            StatusPort.ACTION_REJECTED, 
                            message,
                            tuple);
        logger.warn(message, (logger.isDebugEnabled() || debugging) ? e : null);
    }
    
    void reportUserInputFailedWillRetry(Tuple tuple, String reason, Exception e)
    {
        // This matches reportUserInputRejected, except that the action tells downstream the tuple
        // will be retried later.
        String message = String.format("Error processing tuple: %s", reason);
        statusPort.onStatus(StatusType.UserInput,
                            tuple.toString(true /* maxLength */),
                            StatusPort.ACTION_FAILED_WILL_RETRY_lATER, 
                            message,
                            tuple);
        logger.warn(message, (logger.isDebugEnabled() || debugging) ? e : null);        
    }
    
    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        // make sure we're not suspended
        if (suspended) {
            return;
        }
        
        if (debugging) {
            logger.info(String.format("Emitting tuple on port %d: %s", port, tuple.toString(true /* maxLength */)));
        }
        
        super.sendOutput(port, tuple);
    }
    
    public void suspend() {
        logger.debug("Suspending");
        final String name = getFullyQualifiedName();
        // The SUSPENDING status is sent before the flag is set, so sendOutput still lets it
        // through.
        statusPort.onStatus(StatusType.SuspendResume, 
                            name,
                            StatusPort.ACTION_SUSPENDING,
                            String.format("Adapter '%s' is suspending", name));
        suspended = true;
    }
    
    /**
     * Stays true until the first resumed call. That call happens at startup before any suspend, so
     * it is not reported as a resume.
     */
    private boolean firstResume = true;
    public void resume() {
        if (!firstResume) {
            logger.debug("Resuming");
        }
    }
    
    /**
     * Clears the suspended flag every time. The RESUMED status goes out only after the first call,
     * so startup produces no resume status.
     */
    public void resumed() {
        suspended = false;

        // don't log or report resume statuses the first time through, wait for our first suspend/resume pair
        final String name = getFullyQualifiedName();
        if (!firstResume) {
            logger.debug("Resumed");
            statusPort.onStatus(StatusType.SuspendResume, 
                                name,
                                StatusPort.ACTION_RESUMED,
                                String.format("Adapter '%s' has resumed", name));
        }
        
        firstResume = false;
    }


    public void shutdown() {
        // Setting the flag before stopping the manager lets isShuttingDown report true while the
        // manager shuts down.
        shuttingDown = true;
        // The null check covers a shutdown before init has created the manager.
        if (mqOutputManager != null) {
            mqOutputManager.shutdown();
        }
    }
    
    protected void logError(Exception e) {
        // Nothing is logged in debugging mode.
        if (!debugging) logger.error("Error: " + e.getMessage(), e);
    }

    //========================================================================
    // setters and getters for property fields
    //========================================================================
    
    public String getChannel() {
        return this.channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The channel applies only outside bindings mode, matching the typecheck rule that requires it
     * there.
     */
    public boolean shouldEnableChannel() {
        return !this.bindingsMode;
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

    /**
     * The host applies only outside bindings mode, matching the typecheck rule.
     */
    public boolean shouldEnableHostName() {
        return !this.bindingsMode;
    }

    public String getPortNumberString() {
        return this.portNumberString;
    }
    
    public void setPortNumberString(String port) {
        this.portNumberString = port;
    }
    
    /**
     * The port additionally needs a non-blank host, since it has no use without one.
     */
    public boolean shouldEnablePortNumberString() {
        return !this.bindingsMode && (hostName != null && hostName.trim().length() > 0);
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

    public String getQueueName() {
        return queueName;
    }

    public String getReplyToQueueManagerName() {
        return replyToQueueManagerName;
    }

    public void setReplyToQueueManagerName(String replyToQueueManagerName) {
        this.replyToQueueManagerName = replyToQueueManagerName;
    }

    public boolean isUseTopics() {
        return useTopics;
    }

    public void setUseTopics(boolean useTopics) {
        this.useTopics = useTopics;
    }

    public String getDefaultTopic() {
        return defaultTopic;
    }

    public void setDefaultTopic(String defaultTopic) {
        this.defaultTopic = defaultTopic;
    }

    /**
     * The default topic and topic field apply only in topic mode.
     */
    public boolean shouldEnableDefaultTopic() {
        return isUseTopics();
    }

    public String getTopicFieldName() {
        return topicFieldName;
    }

    public void setTopicFieldName(String topicFieldName) {
        this.topicFieldName = topicFieldName;
    }
    
    public boolean shouldEnableTopicFieldName() {
        return isUseTopics();
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    
    /**
     * The queue name and reply-to queue name apply only in queue mode.
     */
    public boolean shouldEnableQueueName() {
        return !isUseTopics();
    }

    public String getReplyToQueueName() {
        return replyToQueueName;
    }

    public void setReplyToQueueName(String replyToQueueName) {
        this.replyToQueueName = replyToQueueName;
    }
    
    public boolean shouldEnableReplyToQueueName() {
        return !isUseTopics();
    }    

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setUnicodeEncoding(UnicodeEncoding unicodeEncoding) {
        this.unicodeEncoding = unicodeEncoding;
    }

    public UnicodeEncoding getUnicodeEncoding() {
        return unicodeEncoding;
    }
    
    public boolean isGenerateXML() {
        return generateXML;
    }

    public void setGenerateXML(boolean generateXML) {
        this.generateXML = generateXML;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * The date/time format matters only when XML is generated.
     */
    public boolean shouldEnableDateTimeFormat() {
        return generateXML;
    }

    public String getMetadataFieldName() {
        return metadataFieldName;
    }

    public void setMetadataFieldName(String metadataFieldName) {
        this.metadataFieldName = metadataFieldName;
    }

    public void setSetIdentityContext(boolean setIdentityContext) {
        this.setIdentityContext = setIdentityContext;
    }

    public boolean isSetIdentityContext() {
        return setIdentityContext;
    }

    /**
     * Identity context depends on a metadata field being named. createInputSchema also passes it
     * through when building the metadata tuple.
     */
    public boolean shouldEnableSetIdentityContext() {
        return (metadataFieldName != null && metadataFieldName.trim().length() > 0);
    }

    public boolean isSendPublishAcknowledgement() {
        return sendPublishAcknowledgement;
    }
    
    public void setSendPublishAcknowledgement(boolean sendPublishAcknowledgement) {
        this.sendPublishAcknowledgement = sendPublishAcknowledgement;
    }
    
    /**
     * The publish acknowledgement is offered only when puts are synchronous.
     */
    public boolean shouldEnableSendPublishAcknowledgement() {
        return !putMessagesAsynchronously;
    }

    public boolean isPutMessagesAsynchronously() {
        return putMessagesAsynchronously;
    }

    public void setPutMessagesAsynchronously(boolean putMessagesAsynchronously) {
        this.putMessagesAsynchronously = putMessagesAsynchronously;
    }

    public boolean isQueueWhenConnectionDown() {
        return queueWhenConnectionDown;
    }

    public void setQueueWhenConnectionDown(boolean queueWhenConnectionDown) {
        this.queueWhenConnectionDown = queueWhenConnectionDown;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public boolean isQuickConnectionDownDetection() {
        return quickConnectionDownDetection;
    }

    public void setQuickConnectionDownDetection(
            boolean quickConnectionDownDetection) {
        this.quickConnectionDownDetection = quickConnectionDownDetection;
    }

    public void setSslCipherSuite(String sslCipherSuite) {
        this.sslCipherSuite = sslCipherSuite;
    }
    
    public String getSslCipherSuite() {
        return sslCipherSuite;
    }
    
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }    
        
    /**
     * Set to true only by main. It skips the license and data-type checks, uses createInputSchema
     * instead of port schemas, and logs each emitted tuple.
     */
    private boolean debugging = false;

    static {
        // FUNCTION is registered with false, so checkSupportedDataTypes treats it as unsupported.
        // The registry is then marked finished before typecheck can use it.
        supportedDataTypes.register(EnumSet.of(DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    }

    protected boolean isDebugging() {
        return debugging;
    }
    
    /**
     * Runs the adapter by hand in debugging mode. It builds it, runs typecheck and init, starts
     * run on a thread, feeds one tuple and shuts down.
     */
    public static void main(String[] args) {
        try
        {
            boolean useSBIBMMQ = true;
            boolean useAliasQueue = false;
            IBMWebSphereMQOutput adapter = new IBMWebSphereMQOutput();
            adapter.debugging = true;

            adapter.setReconnectInterval(10);
            // -Dibmmq.host and -Dibmmq.port point the run at another queue manager, e.g. one on this machine
            adapter.setHostName(System.getProperty("ibmmq.host", useSBIBMMQ ? "mq-host.example" : "localhost"));
            adapter.setPortNumberString(System.getProperty("ibmmq.port", "1414"));
            adapter.setQueueManagerName("QM_sb_ibm_mq");
            adapter.setQueueName(useAliasQueue ? "MyAliasQueue" : "default");
            adapter.setReplyToQueueManagerName("QM_sb_ibm_mq");
            adapter.setReplyToQueueName("default");
            adapter.setChannel("S_sb_ibm_mq");
            adapter.setUserID("admin");
            adapter.setPassword("<password>");
            adapter.setGenerateXML(false);
            // Naming a metadata field makes createInputSchema add a metadata tuple next to the
            // Payload string.
            adapter.setMetadataFieldName("__Metadata");
            adapter.setSslCipherSuite("");
            adapter.setSendPublishAcknowledgement(true);
            adapter.setLogLevel(LogLevel.INFO);
            // typecheck comes first because init relies on the status port and field lists it
            // creates.
            adapter.typecheck();
            adapter.init();
            
            // Here the adapter's run method runs on a plain Thread, since registerRunnable has no
            // surrounding application to run it.
            Thread thread = new Thread(adapter);
            thread.start();
            
            Thread.sleep(2000L);
            
            // The "Payload" field exists because createInputSchema always adds it. The metadata
            // tuple is left unset.
            Tuple tuple = adapter.inputSchema.createTuple();
            tuple.setString("Payload", "abc");
            adapter.getMetadataFieldName();
            
            for (int i = 0; i < 1; i++)
            {
                adapter.processTuple(INPUT_PORT_NUMBER, tuple);
                Thread.sleep(10 * 1000L);
            }
            
            Thread.sleep(1 * 1000L);
            
            // The thread is joined after shutdown, so the program waits for the manager's run to
            // end before exiting.
            adapter.shutdown();
            
            thread.join();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the schema used in debugging mode: a "Payload" string plus, when a metadata name is
     * set, a metadata tuple shaped by setIdentityContext.
     */
    public Schema createInputSchema() {
        List<Field> fields = new LinkedList<Field>(Arrays.asList(
                new Field("Payload", CompleteDataType.forString())));
        if (metadataFieldName != null && metadataFieldName.trim().length() > 0)
        {
            fields.add(new Field(metadataFieldName, CompleteDataType.forTuple(MetadataSchemaHelper.createSchema(false /* omitContentType */,
                                                                                                                setIdentityContext,
                                                                                                                true /* includeApplicationIdentity */))));

        }
       
        return new Schema(null,fields);
    }
    
    @Override
    public String getName() {
        String ret = super.getName();
        // Falls back to the short display name when no name is assigned, as in main, so typecheck
        // and init still get a logger name.
        return ret == null ? ADAPTER_SHORT_NAME : ret;
    }    
}
