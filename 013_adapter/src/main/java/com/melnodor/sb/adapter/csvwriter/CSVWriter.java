package com.melnodor.sb.adapter.csvwriter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleCSVOutputWriter.StringQuoteStyle;
import com.melnodor.sb.TupleCSVOutputWriter.TimestampStyle;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.CountOutputStream;
import com.melnodor.sb.adapter.common.FlushTask;
import com.melnodor.sb.adapter.common.Flushable;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.SerializableObject;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

/**
 * This class writes incoming tuples to a CSV file. If {@link CSVWriterBeanInfo#startControlPort}
 * is enabled, the file to which tuples are written is specified by tuples sent to the control port,
 * and it is also determined by the file name property. If control port is disabled, the file name
 * property is required.
 * <p>
 * The output file does not need to exist before running the application -- if required, the file
 * will automatically be created (see the {@link CSVWriterBeanInfo#ifFileDoesntExist} property). If
 * an output file already exists at application startup, however, it will be appended to or
 * truncated depending on the {@link CSVWriterBeanInfo#ifFileExists} property.
 * 
 */
public class CSVWriter extends OutputAdapter implements Parameterizable, Flushable {

    static final long serialVersionUID = -7405516401132225479L;

    /**
     * The component's short display name.
     */
    public static String ADAPTER_SHORT_NAME = "CSV File Writer";

    /**
     * The component's full-length (title) name.
     */
    public static String ADAPTER_NAME = "TIBCO StreamBase CSV File Writer";

    /**
     * Data for CSV Writer's Event Port
     */
    public static final String EVENT_TYPE_OPEN = "Open";
    public static final String EVENT_TYPE_ERROR = "Error";
    public static final String EVENT_TYPE_CLOSE = "Close";

    public static final String ACTION_TYPE_WRITE = "Write";
    public static final String ACTION_TYPE_FLUSH = "Flush";

    /**
     * The default interval, in seconds, between flushes.
     */
    public static int DEFAULT_FLUSH_INTERVAL = 1;
    
    /**
     * The number of milliseconds in a second.
     */
    public static int MSEC_PER_SECOND = 1000;
                           
    /**
     * The CSV file is created if it does not already exist
     */
    public static String CREATE = "Create new file";

    /**
     * The named output file is opened for appending to, and the existing data is not deleted.
     */
    public static String APPEND = "Append to existing file";

    /**
     * The named output file is truncated before use; the existing data is deleted.
     */
    public static String TRUNCATE = "Truncate existing file";

    /**
     * Opening the output file fails instead of creating or reusing it.
     */
    public static String FAIL = "Fail";
    
    /**
     * A timestamp column is written before the tuple's fields.
     */
    public static String TIMESTAMP_STYLE_PREPEND = "Prepend";
    
    /**
     * A timestamp column is written after the tuple's fields.
     */
    public static String TIMESTAMP_STYLE_APPEND = "Append";
    
    /**
     * No timestamp column is written.
     */
     public static String TIMESTAMP_STYLE_NONE = "None";
     
    /**
     * Maps the timestamp option names to their timestamp styles.
     */
    protected static Hashtable<String, TupleCSVOutputWriter.TimestampStyle> timestampStyleLookup =
        new Hashtable<String, TupleCSVOutputWriter.TimestampStyle>();

    /**
     * We're not rolling at all, this is the default
     */
    public static final String NONE = "None";
    
    /**
     * We're rolling on a weekly basis
     */
    public static final String WEEKLY = "Weekly";
    
    /**
     * We're rolling on a daily basis
     */
    public static final String DAILY = "Daily";
    
    /**
     * We're rolling on a hourly basis
     */
    public static final String HOURLY = "Hourly";

    /**
     * Number of milliseconds per second.
     */
    protected static final short MILLISECONDS_PER_SECOND = 1000;

    /**
     * Number of seconds per minute.
     */
    protected static final byte SECONDS_PER_MINUTE = 60;

    /**
     * Number of minutes per hour.
     */
    protected static final byte MINUTES_PER_HOUR = 60;

    /**
     * Number of hours per day.
     */
    protected static final byte HOURS_PER_DAY = 24;

    /**
     * Number of days per week.
     */
    protected static final byte DAYS_PER_WEEK = 7;
    
    /**
     * This is the index for the input adapter port.
     */
    protected static final int INPUT_PORT = 0;

    /**
     * The control port number. The constant value is 1.
     */
    protected static final int CONTROL_PORT = 1;

    /**
     * Strings are quoted only when needed.
     */
    public static String QUOTE_IF_NECESSARY = "Quote if necessary";

    /**
     * Strings are always quoted.
     */
    public static String QUOTE_ALWAYS = "Always quote";

    /**
     * Strings are never quoted.
     */
    public static String QUOTE_NEVER = "Never quote";

    /**
     * Maps the string quote option names to their quote styles.
     */
    protected static Hashtable<String, TupleCSVOutputWriter.StringQuoteStyle> stringQuoteOptionLookup =
        new Hashtable<String, TupleCSVOutputWriter.StringQuoteStyle>();

    protected static boolean isDebug2Enabled;
    protected static boolean isDebugEnabled;
    protected String fileName;
    protected boolean useDefaultCharset = true;
    protected String charset;
    protected String ifFileDoesntExist;
    protected String ifFileExists;
    /** Roll over period */
    protected String rollPeriod;
    /** Hour to roll at if roll period is daily */
    protected int rollHour;
    /** Minute to roll at if roll period is daily */
    protected int rollMinute;
    /** Second to roll at if roll period is daily */
    protected int rollSecond;
    /**
     * Whether to double-check if time-based rollover needs to occur when this adapter starts up.
     * That is, if the specified file already exists upon adapter startup, and if the roll period
     * has already passed since the specified file was last modified, this adapter will roll the
     * file before it starts using that file.
     */
    protected boolean checkForRollAtStartup;
    protected boolean includeHeaderInFile;
    /**
     * If set to true, repeat error messages are logged only once.
     */
    protected boolean throttleErrorMessages;
    protected boolean openOutputFileDuringInit;
    /** Number of seconds between flushes */
    protected int flushInterval;
    protected boolean syncOnFlush = false;
    protected boolean compressData = false;
    protected String fieldDelimiter;
    protected String unescapedFieldDelimiter;
    protected String nullValueRepresentation;
    protected String stringQuoteCharacter;
    protected String stringQuoteOption;
    protected String timestampOption;
    protected int maxFileSize; /* the maximum size in bytes of the output file */
    protected int maxRollSecs; /* time after which, we will roll the file */
    protected String timestampFormat;
    protected boolean formatTS;
    /**
     * True until the adapter is first suspended; afterwards an existing output file is always
     * appended to when it is reopened.
     */
    protected boolean firstResume;
    /** Whether to enable the Control input port */
    protected boolean startControlPort = false;
    /** Whether to enable the Event output port */
    protected boolean startEventPort = false;
    /** Whether to pass through input tuple as optional extra field on output tuple */
    protected boolean passThroughDataToEventPort = false;
    /** The log level for this adapter's internal logging. */
    protected LogLevel logLevel = LogLevel.INFO;
    protected File theFile = null;
    /** The stream the output is written to */
    protected OutputStream outputStream = null;
    protected FileOutputStream fileOutputForSync = null;
    /** this stream is used to monitor the raw file size so that we know when to roll the file */
    protected CountOutputStream countStream = null;
    protected TupleCSVOutputWriter fileWriter = null;
    /** Messages already logged, used for throttling */
    protected static HashSet<String> errorThrottle = new HashSet<String>();

    protected Schema schema;
    protected StringQuoteStyle stringQuoteOptionValue;
    protected TimestampStyle timestampOptionValue;
    protected SimpleDateFormat dateFormat;
    protected int recordSize = 0; /* the approximate size in bytes of each record */
    protected long currentFileSize = 0;
    protected FlushTask flushTask = null;
    protected Timer flushTimer = null;
    protected Timer rollTimer = null;
    protected Timer rollPeriodTimer = null;
    protected SerializableObject rollLock = new SerializableObject();
    protected boolean initializationFailed = false;
    protected boolean wroteHeader = false; /* do we need a header? */
    /** The output schema of the event port */
    protected Schema eventOutputSchema = null;
    public int getEventOutputPort() {
        return 0;
    }

    /** The index of the event output port */
    protected final static int EVENT_OUTPUT_PORT = 0;
    /** The string used to identify the tuple type in the event output schema */
    protected final static String EVENT_OUTPUT_TYPE_FIELD_NAME = "Type";
    /** The string used to identify the object (file name) in the event output schema */
    protected final static String EVENT_OUTPUT_OBJECT_FIELD_NAME = "Object";
    /** The string used to identify the tuple action in the event output schema */
    protected final static String EVENT_OUTPUT_ACTION_FIELD_NAME = "Action";
    /** The string used to identify the status in the event output schema */
    protected final static String EVENT_OUTPUT_STATUS_FIELD_NAME = "Status";
    /** The string used to identify the tuple information in the event output schema */
    protected final static String EVENT_OUTPUT_INFO_FIELD_NAME = "Info";
    /**
     * The string used to identify the control port tuple in the event output schema
     */
    protected final static String EVENT_OUTPUT_CONTROL_INFO_FIELD_NAME = "ControlInfo";
    /**
     * The string used to identify the input port data tuple in the event output schema
     */
    protected final static String EVENT_OUTPUT_DATA_FIELD_NAME = "Data";

    /*
     * Constants
     */
    protected static  String DEFAULT_FIELD_DELIMITER = ",";
    protected static  String DEFAULT_NULL_VALUE_REPRESENTATION = "null";
    protected static String DEFAULT_STRING_QUOTE_CHARACTER = "\"";
    protected static int DEFAULT_MIN_MAX_FILE_SIZE = 64*1024; // at least 64K

    protected String adapterPrefix = null;
    protected boolean restoringOriginalFile =  false;
    protected String origFileName;
    /** the logger through which all of this adapter's logging should flow. */
    protected Logger logger = getLogger();
    /** event tuples to be sent downstream when the adapter is resumed */
    protected List<Tuple> queuedEventTuples = new LinkedList<Tuple>();

    /** Main constructor for the CSV Writer adapter.  Default settings are set here. */
    public CSVWriter() {
        fileWriter = null;
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
		setDisplayDescription("The CSV File Writer is suitable for saving tuples" +
			" to comma-separated value (CSV) format files.");
        setPortHints(1, 0);

        setRollPeriod(NONE);
        setRollHour(0);
        setRollMinute(0);
        setRollSecond(0);
        setIfFileDoesntExist(CREATE);
        setIfFileExists(APPEND);
        setOpenOutputFileDuringInit(false);
        setIncludeHeaderInFile(true);
        setThrottleErrorMessages(false);
        setFlushInterval(DEFAULT_FLUSH_INTERVAL);
        setFieldDelimiter(DEFAULT_FIELD_DELIMITER);
        setNullValueRepresentation(DEFAULT_NULL_VALUE_REPRESENTATION);
        setStringQuoteCharacter(DEFAULT_STRING_QUOTE_CHARACTER);
        setStringQuoteOption(QUOTE_IF_NECESSARY);
        setAddTimestamp(TIMESTAMP_STYLE_NONE);
        setMaxFileSize(0);
        setMaxRollSecs(0);
        setTsFormat(false);
        setTimestampFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        firstResume = true;
    }

    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("csv_file_24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("csv_file_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("csv_file_16x16.png");
            default:
                return null;
        }
    }

    /**
     * Ensure that the first field on the control schema has type STRING.
     */
    protected void typecheckControlPort() throws TypecheckException {
        Schema.Field[] arSchemaFields;
        if (debugging) {
            arSchemaFields = createControlPortSchema("").getFields();
        }
        else {
            arSchemaFields = getTypecheckInputSchema(CONTROL_PORT).getFields();
        }
        // An empty control schema is rejected as well.
        if ( (arSchemaFields != null) && (arSchemaFields.length > 0)) {
            Schema.Field field = arSchemaFields[0];
            if (!field.getDataType().equals(DataType.STRING)) {
                throw new PropertyTypecheckException(this, CSVWriterBeanInfo.START_CONTROL_PORT_PROPERTY_NAME,
                    "Error in schema of control port (1): field '" + field.getName() +
                    "' is expected to be of type string");
            }
        }
        else {
            throw new PropertyTypecheckException(this, CSVWriterBeanInfo.START_CONTROL_PORT_PROPERTY_NAME,
                "Error in schema of control port (1): The first field is expected to be of type string");
        }
    }

    public void typecheck() throws TypecheckException {
        if (logger.isDebugEnabled()) {
            logger.debug("In typecheck");
        }
        if (!debugging) {
            // The control port adds a second input. When debugging, the canned control schema is
            // checked instead of port schemas.
            requireInputPortCount(isStartControlPort() ? 2 : 1);
        }
        if (isStartControlPort()) {
            typecheckControlPort();
        }
        if (isStartEventPort()) {
            eventOutputSchema =
                setOutputSchema( getEventOutputPort(), createEventOutputSchema(""));
        }

        if (((fileName == null) || (fileName.length() == 0)) && !(isStartControlPort())) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.FILE_NAME_PROPERTY_NAME,
                "File Name must be specified when Start Control Port is disabled");
        }
        SBSimpleBeanInfo.checkCharsetProps(this, useDefaultCharset, charset);

        if (flushInterval < 0) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.FLUSH_INTERVAL_PROPERTY_NAME,
                "Flush Interval cannot be negative");
        }
        // 0 disables size rolling; any other value must be at least 65536 bytes.
        if ((maxFileSize != 0) && (maxFileSize < DEFAULT_MIN_MAX_FILE_SIZE)) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.MAX_FILE_SIZE_PROPERTY_NAME,
                "Max File Size must be zero (no roll) or greater than " + (DEFAULT_MIN_MAX_FILE_SIZE - 1));
        }
        // createFileWriter takes charAt(0) of the quote character and of the unescaped delimiter,
        // so each must be exactly one character.
        if (stringQuoteCharacter.length() != 1) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.STRING_QUOTE_CHARACTER_PROPERTY_NAME,
                "String Quote Character must be a single character");
        }
        if (unescapedFieldDelimiter.length() != 1) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.FIELD_DELIMITER_PROPERTY_NAME,
                "Field Delimiter must be a single character");
        }

        // transform the string quote option
        StringQuoteStyle quoteStyle = stringQuoteOptionLookup.get(stringQuoteOption);
        if (quoteStyle == null) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.STRING_QUOTE_OPTION_PROPERTY_NAME,
                "Invalid String Quote Option: '" + stringQuoteOption + "'");
        }
        // Options arrive as plain strings; the static tables map them to writer enums, and any
        // string missing from a table is rejected here.
        stringQuoteOptionValue = quoteStyle;
        try {
            // dateFormat is built here, before init, and handed to every TupleCSVOutputWriter this
            // adapter creates.
            dateFormat = new SimpleDateFormat(getTimestampFormat());
        }
        catch (IllegalArgumentException e) {
            throw new PropertyTypecheckException(this, new SharedPropertyNames.CSVWriter().TimestampFormat.name,
                "Invalid Timestamp Format syntax: " + e);
        }
        
        // transform the timestamp option
		TimestampStyle timestampStyle = timestampStyleLookup.get(timestampOption);
        if (timestampStyle == null) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.ADD_TIMESTAMP_PROPERTY_NAME,
                "Invalid Timestamp Option: '" + timestampOption + "'");
        }
        timestampOptionValue = timestampStyle;
        // A fixed-seconds roll and a calendar roll cannot both be set.
        if ((maxRollSecs > 0) && (rollPeriod.equals(NONE) == false)) {
            throw new PropertyTypecheckException(
                this, CSVWriterBeanInfo.MAX_ROLL_SECONDS_PROPERTY_NAME,
                "Max Roll Seconds and Role Period are mutually exclusive");
        }
    }

    private Schema createEventOutputSchema(final String mainName) {
        // Figure out what the output schema is going to look like
        ArrayList<Field> fields = new ArrayList<Field>();

        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_TYPE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_OBJECT_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_ACTION_FIELD_NAME));
        fields.add(Schema.createField(DataType.INT, EVENT_OUTPUT_STATUS_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_INFO_FIELD_NAME));

        // Nested tuple fields; their presence and order must match what sendEventTuple fills in.
        if (isStartEventPort() && isStartControlPort())
            fields.add(new Schema.Field(
                EVENT_OUTPUT_CONTROL_INFO_FIELD_NAME,
                CompleteDataType.forTuple(debugging ? createControlPortSchema(mainName) : getTypecheckInputSchema(CONTROL_PORT))));

        if (isStartEventPort() && isPassThroughDataToEventPort())
        {
            fields.add(new Schema.Field(
                EVENT_OUTPUT_DATA_FIELD_NAME,
                CompleteDataType.forTuple(debugging ? new Schema("", new Field[]{}) : getTypecheckInputSchema(INPUT_PORT))));
        }
        // "CSVWriter" gives "CSVWriterEventOutputSchema"; an empty name stays empty.
        return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "EventOutputSchema"), fields);
    }

    /**
     * When event port is enabled, builds a tuple from the arguments and sends it to the Event
     * Port. Events sent before the adapter is running are queued until it is resumed.
     * 
     * @param type
     *            can be one of:
     *            <p>
     *            <ul>
     *            <li><code>Open</code>, <li><code>Close</code> or <li><code>Error</code>
     *            </ul>
     * @param object
     *            is the name of the file or resource being acted on
     * @param action
     *            is typically one of
     *            <p>
     *            <ul>
     *            <li><code>Write</code> or <li><code>Flush</code>
     *            </ul>
     * @param status
     *            is the integer status code, or null if no status is given.
     * @param info
     *            is a String description.
     * @param controlTuple
     *            will be used for the <code>ControlInfo</code> field, if applicable. This is
     *            typically the tuple that triggers a file open.
     * @param dataTuple
     *            will be used for the <code>Data</code> field, if it is enabled
     *            ({@link CSVWriterBeanInfo#passThroughDataToEventPort}). This is typically the
     *            tuple that failed to write.
     */
    public void sendEventTuple(String type, String object, String action, Integer status, String info, Tuple controlTuple, Tuple dataTuple) 
    {
    	// With no event port, eventOutputSchema is never set, so the method returns before
    	// touching it.
    	if (! isStartEventPort())
    	{
    		return;
    	}
		Tuple t = eventOutputSchema.createTuple();
    
        try {
            t.clear();
            // Field positions must follow the order built in createEventOutputSchema: Type,
            // Object, Action, Status, Info, then ControlInfo and Data only when present.
            int fieldIndex = 0;
            t.setString(fieldIndex++, type);
            t.setString(fieldIndex++, object);
            t.setString(fieldIndex++, action);
            if (status != null) {
                t.setInt(fieldIndex, status);
            }
            // The index advances even when status is null, leaving Status null and keeping Info in
            // slot 4.
            fieldIndex++;
            t.setString(fieldIndex++, info);

            // Reaching here means the event port is on, so this matches the schema, where
            // ControlInfo exists only when both ports are enabled.
            if (isStartControlPort()) {
                t.setTuple(fieldIndex++, controlTuple);
            }
            // Data is always the last field, so the index is not advanced.
            if (isPassThroughDataToEventPort()) {
                t.setTuple(fieldIndex, dataTuple);
            }
            try {
            	// Queue the tuple for later processing...assumes resume() will be called after suspend(). 
                if ( !isRunning() && !debugging) {
                    // Events raised during init or while suspended are held until resumed() drains
                    // the queue; when debugging there is no running state, so they go straight
                    // out.
                    queuedEventTuples.add(t);
                }
                else {
                	if (isStartEventPort()) {
                		sendOutputAsync(getEventOutputPort(), t);
                	}
                }
            }
            catch (Exception e) {
            	notice("Error sending event tuple downstream: " + e);
            }
        }
        catch (Exception e) {
        	notice("Error creating event tuple, " + e);
        }
	}

	/** Override for "sendOutput", which lets us log when debugging. */
	@Override
	public void sendOutput(int port, Tuple tuple) 
		throws StreamBaseException
	{
	    if (debugging) {
	        // port + 1 so the log shows 1-based port numbers.
	        logger.info(String.format("Sending tuple on port %d downstream: %s", port + 1, tuple.toString(true)));
	    }
	    super.sendOutput(port, tuple);
	}
	
	/** Sends a tuple downstream, logging it when debugging. */
	public void sendOutputAsync(int port, Tuple tuple) 
		throws StreamBaseException
	{
	    if (debugging) {
	        logger.info(String.format("Sending tuple on port %d downstream: %s", port + 1, tuple.toString(true)));
	    }
	    super.sendOutput(port, tuple);			
	}

    @Override
    public void init() throws StreamBaseException {
    	logger = AdapterUtil.getLogger(this, getLogLevel());
		isDebug2Enabled = logger.isTraceEnabled();
		isDebugEnabled = logger.isDebugEnabled();
		if (isDebugEnabled) {
			logger.debug("In init");
		}
        // Returns before the runtime schemas are read only when no file name is configured and no
        // control port can supply one.
        if (fileName == null && !isStartControlPort()) {
        	return;
        }
        if (!debugging) {
        	this.schema = getRuntimeInputSchema(INPUT_PORT);
	        if (isStartEventPort()) {
	            this.eventOutputSchema = getRuntimeOutputSchema(getEventOutputPort());
	        }
        }
        // recordSize feeds the pre-write size check in processTuple.
        this.recordSize = estimateCSVRecordSize(this.schema);

		if (isOpenOutputFileDuringInit() && !Util.isEmpty(fileName))
		{
        	// Rolls a stale file before opening it, so rows from an earlier period are not
        	// appended to it.
        	rollFileOnStartup();
			try {
				checkFile(null);
			}
			catch (StreamBaseException e) {
				handleOpeningFileErrorDuringStartup(e);
			}
		}
	}

	/**
	 * If control port is enabled, we log the error. Otherwise,
	 * we throw an exception to the server.
	 * 
	 * @param e
	 * @throws StreamBaseException
	 */
	private void handleOpeningFileErrorDuringStartup(StreamBaseException e)
			throws StreamBaseException {
		// With a control port, a failed open is logged and fileName is cleared. Data tuples are
		// then dropped with a warning until a control tuple names a file. Without a control port
		// the error propagates, and initializationFailed is noted for shutdown.
		if (isStartControlPort())
		{
			logger.error(e.getMessage(), e);
			fileName = null;
		}
		else
		{
			initializationFailed = true;
			throw e;
		}
	}
	
    // resolve the file name against the data directory and lock the file
    protected void createFileInstance() throws StreamBaseException {
        // Relative names are resolved against the data directory. The lock is keyed by the
        // operator's fully qualified name and released by unlockFile in shutdown.
        if (new File(fileName).isAbsolute()) {
            theFile = new File(fileName);
        } else {
        	try {
				theFile = new File(getDataDirectory().resolve(fileName).toAbsolutePath().toString());
			} catch (IOException e) {
				throw new StreamBaseException(e);
			}
        }
        AdapterUtil.lockFile(theFile, getFullyQualifiedName());
    }
    
    protected boolean checkFileExists() {
        return theFile.exists();
    }

    protected boolean checkFileExists(String fileName) {
    	File theFile = new File(resolvedFileName(fileName));
        return theFile.exists();
    }

  
    protected long getFileModificationTime(String fileName) {
        File theFile = new File(resolvedFileName(fileName));
        return theFile.lastModified();
    }
    
    protected long getFileLength() {
        return theFile.length();
    }

    protected void checkFile(Tuple tuple) 
    	throws StreamBaseException
    {
    	// The file is resolved and locked before the exists check, so theFile is set for the
    	// checks below.
		if (Util.isEmpty(fileName)) {
			return;
		}
    	createFileInstance();
		
		if (checkFileExists()) {
			// restoringOriginalFile bypasses the FAIL rule, so going back to the previous file
			// after a failed control-port switch is not itself refused.
			if (ifFileExists.equals(FAIL) && !restoringOriginalFile) {
				String message = String.format("File '%s' already exists, not overwriting", fileName);
				sendEventTuple(EVENT_TYPE_OPEN, fileName, null, -1, message, tuple, null);
				throw new StreamBaseException(MessageFormat.format("''{0}'' aleady exists, not overwriting", fileName));
		    } 
			
			try {
		        // An existing file is appended to when ifFileExists is APPEND, when the original
		        // file is being restored, and always after the first suspend, so neither a
		        // suspend/resume cycle nor a restore truncates rows written earlier in the run.
		        // TRUNCATE therefore applies only until the first suspend.
		        createFileWriter((ifFileExists.equals(APPEND) || !firstResume || restoringOriginalFile));
		        // Starting size for the maxFileSize check; bytes written after this point are
		        // counted through countStream.
		        currentFileSize = getFileLength();
			} catch (FileNotFoundException e) {
				   String message = String.format("Error opening CSV file '%s': %s", fileName, e.toString());
				   sendEventTuple(EVENT_TYPE_OPEN, fileName, null, -1, message, tuple, null);
				   throw new StreamBaseException(MessageFormat.format("Error opening ''{0}'', {1}", fileName, e.getMessage()));	
			} catch (IOException e) {
		        String message = String.format("Error opening CSV file '%s': %s", fileName, e.toString());
		        sendEventTuple(EVENT_TYPE_OPEN, fileName, null, -1, message, tuple, null);
		        throw new StreamBaseException(MessageFormat.format("Error opening ''{0}'', {1}", fileName, e.getMessage()));
		    }
		    
		} 
		else {
		    createFile();
		}

   	    // Open events carry status 0 on success and -1 on every failure path.
   	    String message = String.format("Opened CSV output file '%s'", fileName);
	    sendEventTuple(EVENT_TYPE_OPEN, fileName, null, 0, message, tuple, null);
    }
    

    /**
     * Estimate the number of bytes that a tuple of the given schema will be converted to in CSV
     * format: the schema's approximate size plus one delimiter between each pair of fields.
     * 
     * @param tupleSchema
     *            the schema to estimate csv storage size for.
     * @return size in bytes.
     */
    private int estimateCSVRecordSize(final Schema tupleSchema) {
        // Example: 5 fields with delimiter "," add 4 bytes to the schema's approximate size. The
        // delimiter is measured as configured, so one entered as "&#9;" counts 4 bytes per gap.
        return SchemaUtil.getApproximateSize(tupleSchema) + (tupleSchema.getFieldCount()-1)*this.getFieldDelimiter().length();
    }

    /**
     * Create the header string for this tuple's fields. Including any "timestamp" header based on
     * the options in the property sheet for the adapter.
     * 
     * @param schema
     *            the schema to make the header field from.
     * @param delimiter
     *            for creating the header.
     * @return the header string. Never null.
     */
	private String getHeaderString(Schema schema, String delimiter) 
	{
        StringBuffer sb = new StringBuffer();
        if (timestampOptionValue == TimestampStyle.PREPEND)
        {
            sb.append("Timestamp");
            sb.append(delimiter);
        }
		for (int i = 0; i < schema.getFieldCount(); i++) 
		{
			if (i > 0)
			{
			    sb.append(delimiter);                    
            }
			sb.append(schema.getField(i).getName());
		}
        if (timestampOptionValue == TimestampStyle.APPEND)
        {
            sb.append(delimiter);
            sb.append("Timestamp");
        }
		return sb.toString();
	}

	/*
	 * This flush method is public so that one can force
     * the file to be flushed (and synced, if enabled) without waiting for the periodic flush.
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.common.Flushable#flush()
     */
    public void flush() throws IOException {
        if (fileWriter != null) {
            // The writer is the lock shared with the write in processTuple, so a flush from the
            // periodic FlushTask never lands in the middle of a row.
            synchronized(fileWriter) {
                try {
                 fileWriter.flush();
                 // outputStream.flush pushes the bytes into the file stream before sync asks the
                 // OS to write them to the device. With compression, fileOutputForSync is the file
                 // stream under the gzip stream, so the sync targets the file itself.
                 if (syncOnFlush) {
                     outputStream.flush();
                	 if (fileOutputForSync != null) {
                         fileOutputForSync.getFD().sync();
                	 }
                 }
                }
                catch (IOException ioe) {
                	// Stop the exception from going up any further
                	sendEventTuple(EVENT_TYPE_ERROR, fileName, null, -1, ioe.getLocalizedMessage(), null, null);
                	logger.warn("Exception thrown on flush(): " + ioe.getLocalizedMessage(), ioe);
                }
                catch (Exception e) {
                	// Stop the exception from going up any further
                	logger.warn("Exception thrown on flush(): " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

	public void processTuple(int inputPort, Tuple tuple) 
		throws StreamBaseException 
	{
		if (isDebug2Enabled)
		{
			logger.debug("In processTuple");
		}
        if (inputPort == CONTROL_PORT)
        {
            processControlPortTuple(tuple);
        }
        else
        {
            synchronized (rollLock) {
                if (null == fileWriter) {
                    String message;
                    if (Util.isEmpty(fileName))
                    {
                        message = String.format("No output file is open, not writing tuple");
                    }
                    else
                    {
                        message = String.format("CSV file '%s' has not been created, not writing tuple", fileName);
                    }
                    logWarning(message, null);
                    if (isPassThroughDataToEventPort())
                    {
                    	sendEventTuple(EVENT_TYPE_ERROR, fileName, null, -1, message, null, tuple);
                    }
                    return;
                }
                try {
                    // if we haven't created the task for time based rolling, then do so.
                    if ((getMaxRollSecs() > 0) && (rollTimer == null)) {
                        if (isDebug2Enabled) {
                            logger.debug(MessageFormat.format("Creating Roll Task at {0} secs", getMaxRollSecs()));
                        }
                        // The first roll comes maxRollSecs*1000 ms after the first tuple written
                        // to the file, then repeats at the same interval; 3600 gives 3,600,000 ms.
                        // The time before any data arrives does not count.
                        rollTimer = new Timer();
                        Calendar date = Calendar.getInstance();
                        date.add(Calendar.MILLISECOND, getMaxRollSecs() * 1000);
                        rollTimer.schedule(new RollSecsTask(date), getMaxRollSecs() * 1000, getMaxRollSecs() * 1000);
                    }

                    // should we roll the file before we write this tuple?
                    if ((getMaxFileSize() > 0) &&
                        (countStream.getCount() + fileWriter.getBufferedByteCount() + currentFileSize + recordSize) >= 
                        getMaxFileSize()) {
                        // Reached when countStream's count, the writer's buffered byte count,
                        // currentFileSize and one estimated record together reach maxFileSize, so
                        // the file is rolled before the tuple that would cross the limit is
                        // written. Example: limit 65536, currentFileSize 60000, count 5000,
                        // buffered 300, recordSize 300 gives 65600, so the roll comes first.
                        // shutdown closes the streams and releases the lock before rollFile
                        // renames the file.
                        shutdown();
                        rollFile();
                        // Cleared before checkFile so the new file gets its own header row.
                        wroteHeader = false;
                        checkFile(null);
                        startTimer();
                    }
                    
                    if (rollPeriodTimer == null && !rollPeriod.equals(NONE)) {
                        rollPeriodTimer = new Timer();
                        // Calendar rolls are also scheduled lazily on the first data tuple,
                        // starting from midnight today.
                        Calendar date = Calendar.getInstance();
                        date.set(Calendar.HOUR_OF_DAY,0);
                        date.set(Calendar.MINUTE, 0);
                        date.set(Calendar.SECOND, 0);
                        date.set(Calendar.MILLISECOND, 0);
                        Calendar currentDate = Calendar.getInstance();
                        
                        if (rollPeriod.equals(WEEKLY)) {
                        	logger.debug("Entered into weekly roll");
                    		// Monday midnight of the current week by Calendar's week fields; if
                    		// that is already past, the first roll is next Monday. Period
                    		// 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int.
                    		date.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY); // we make the start date on Monday of each week
                    		if (date.getTime().before(currentDate.getTime())) {
                    			// start date was before current date so we have to add an extra week
                    			date.add(Calendar.DAY_OF_MONTH,7);
                    		}
                            rollPeriodTimer.scheduleAtFixedRate(new RollSecsTask(date), date.getTime(), 
                            	MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY * DAYS_PER_WEEK);
                        }
                        else if (rollPeriod.equals(DAILY)) { 
                        	// Today at rollHour:rollMinute:rollSecond, moved to tomorrow if that
                        	// time has passed; 02:30:00 configured at 14:00 first fires tomorrow
                        	// at 02:30. Period 86,400,000 ms.
                        	date.set(Calendar.HOUR_OF_DAY, rollHour);
                        	date.set(Calendar.MINUTE, rollMinute);
                        	date.set(Calendar.SECOND, rollSecond);
                        	if (date.getTime().before(currentDate.getTime())) {
                        		// if the date is before the current date add one day
                        		date.add(Calendar.DAY_OF_MONTH,1);
                        	}
                        	rollPeriodTimer.scheduleAtFixedRate(new RollSecsTask(date), date.getTime(), 
                                    MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY);
                        }
                        else { // we roll on an hourly basis
                        	// The next top of the hour, e.g. 10:17 gives 11:00, then every
                        	// 3,600,000 ms. Any roll period other than WEEKLY or DAILY lands here.
                        	date.set(Calendar.HOUR_OF_DAY, currentDate.get(Calendar.HOUR_OF_DAY));
                        	date.add(Calendar.HOUR_OF_DAY, 1);
                        	rollPeriodTimer.scheduleAtFixedRate(new RollSecsTask(date), date.getTime(), 
                        	        MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR);
                        }
                    }
                    synchronized(fileWriter) {
                        // Written under the writer's lock, the same lock flush takes.
                        fileWriter.write(tuple, stringQuoteOptionValue, timestampOptionValue);
                    }
                    if (isDebug2Enabled)
                        logger.debug(tuple.toString());
                } catch (final Exception e) {
                	// A failed write is logged (subject to throttling) and the tuple is dropped;
                	// it reaches the event port only with pass-through on.
                	String errorMessage = 
                		"Writing tuple to '" + fileName + "', " + e.getClass().getSimpleName() + ": " + e.getMessage();
                    logError(errorMessage);
                    if (isPassThroughDataToEventPort()) {
                    	sendEventTuple(EVENT_TYPE_ERROR, fileName, ACTION_TYPE_WRITE, -1, errorMessage, null, tuple);
                    }
                }
                try {
                    // if this adapter is flushing every tuple, flush it now
                    if (getFlushInterval() == 0) {
                        // An interval of 0 means flush after every tuple; startTimer creates no
                        // timer in that case.
                        flush();
                    }
                } catch (final Exception e) {
                	String errorMessage =  
                		"Flush '" + fileName + "', " + e.getClass().getSimpleName() + ": " + e.getMessage();
                    logError(errorMessage);
                    if (isPassThroughDataToEventPort()) {
                    	sendEventTuple(EVENT_TYPE_ERROR, fileName, ACTION_TYPE_FLUSH, -1, errorMessage, null, tuple);
                    }
                }
            }
        }
	}

    protected void processControlPortTuple(Tuple tuple) 
         throws StreamBaseException  
    {
    	// Snapshot so a failed switch can restore the header state of the file being returned to.
    	boolean origWroteHeader = wroteHeader;
        try {
            origFileName = fileName;
            
            Field fileNameField = null;
            Schema tupleSchema = tuple.getSchema();

            // the file name is taken from the first field of the control tuple
           fileNameField = tupleSchema.getField(0);
            // The file name comes from the first control field, which typecheck requires to be a
            // string; a null value is treated as empty.
            if (fileNameField != null) 
            {
            	fileName = "";
            	if (!tuple.isNull(0)) {
            		fileName = tuple.getString(fileNameField).trim();
            	}
            }
            // A blank name keeps the current file: nothing is closed, and an Open event with
            // status -1 and a warning are emitted.
            if (fileName.length() == 0) 
            {
            	fileName = origFileName;
            	String message = 
            		(Util.isEmpty(origFileName))
            	    ? String.format("Null filename specified to CSVWriter '%s'", getName())
            	    : String.format("Null filename specified to CSVWriter '%s'; continuing to use file %s", getName(), origFileName);
   				sendEventTuple(EVENT_TYPE_OPEN, fileName, null, -1, message, tuple, null);
            	logWarning(message, null);
  
            	return;
            }
            origWroteHeader = wroteHeader;
            // The old file is closed before the new one is opened; any StreamBaseException from
            // here on sends handleControlPortFailure back to origFileName.
            closeOutputFile(tuple, origFileName);
            wroteHeader = false; /* we are making a new file, so we need a header */
            checkFile(tuple);
        }
        catch (final StreamBaseException e) {
        	handleControlPortFailure(tuple, e, origWroteHeader);
        }
    }

	protected void handleControlPortFailure(Tuple tuple, StreamBaseException e, boolean origWroteHeader) throws StreamBaseException {
		final String message =
			String.format("CSVWriter '%s' could not open file '%s': %s; continuing to use file '%s'",
		         getName(), fileName, e.getMessage(), origFileName);
    	sendEventTuple(EVENT_TYPE_OPEN, fileName, null, -1, message, tuple, null);
		logWarning(message, e);
		// reopen the original file
		restoringOriginalFile  = true;
		fileName = origFileName;
		wroteHeader = origWroteHeader;
		checkFile(tuple);
		restoringOriginalFile = false;
	}

    private void startTimer() {
        // An interval of 0 starts no timer. Otherwise the first flush runs at once and then every
        // interval*1000 ms; 5 gives 5000 ms.
        if (getFlushInterval() > 0) {
            flushTimer = new Timer();
            flushTask = new FlushTask(this);
            flushTimer.schedule(flushTask, 0,
                MSEC_PER_SECOND * getFlushInterval());
        }

    }

    protected void createFile() throws StreamBaseException {
		// With FAIL, a missing file is an error; otherwise the file is created empty before the
		// writer opens it.
		if (ifFileDoesntExist.equals(FAIL)) {
        	throw new StreamBaseException(
			    MessageFormat.format("CSVWriter {0} file {1} does not exist.", getName(), fileName));
		}
		
		try{
			createNewFile();
			createFileWriter(false);
			currentFileSize = 0;
		} catch (IOException ioException){
			throw new StreamBaseException(MessageFormat.
					    format("CSVWriter {0} was unable to create file {1}: {2}", 
					    		getName(), getFileAbsoluatePath(), ioException.getMessage()));
		}

        // Normally a no-op, because createFileWriter(false) has already written the header and set
        // wroteHeader.
        writeHeader();
    }

	protected void createNewFile() throws IOException {
		theFile.createNewFile();
	}

	protected String getFileAbsoluatePath() {
		return theFile.getAbsolutePath();
	}

    // close the current output file if open
    protected void closeOutputFile(Tuple tuple,String fileName) {
		// A Close event with status 0 is sent whenever a writer was open.
		if (fileWriter != null) {
			try {
				fileWriter.close();
				fileWriter = null;
			} catch (IOException ioe) {
                String message = String.format("Error closing CSV file '%s': %s", fileName, ioe.toString());
				sendEventTuple(EVENT_TYPE_CLOSE, fileName, null, -1, message, tuple, null);
                logError(ioe);
                fileWriter = null;
                return;
            }
            String message = String.format("Closed CSV output file '%s'", fileName);
			sendEventTuple(EVENT_TYPE_CLOSE, fileName, null, 0, message, tuple, null);
		}
	}
    
    /**
     * Used when we start up or switch files. We create the streams with the right settings, and
     * call the method to write the header if that was requested.
     * 
     * @param append
     *            true if we will be appending to the file we're opening.
     * @throws IOException
     *             thrown by writer properly. Handled by caller.
	 * @throws StreamBaseException 
     */
	protected void createFileWriter(boolean append) throws IOException, StreamBaseException {
		createOutputStream(append);
    	if (outputStream == null) {
    		throw new StreamBaseException("Error creating file writer");
    	}
        // countStream sits between the CSV writer and the file stream; its count is what the
        // maxFileSize check adds to currentFileSize.
        countStream = new CountOutputStream(outputStream);
        fileWriter = new TupleCSVOutputWriter(
            countStream, unescapedFieldDelimiter.charAt(0), stringQuoteCharacter.charAt(0),
                false, nullValueRepresentation, null, true,
                getUseDefaultCharset() ? Charset.defaultCharset().name() : charset, dateFormat);
		// A new or truncated file gets its header here; opening in append mode never writes one.
		if (!append) {
            writeHeader();
		}
    }

    protected void createOutputStream(boolean append)
            throws IOException, StreamBaseException {
        if (compressData) {
            // The plain file stream is kept separately because only it has a file descriptor to
            // sync. Without compression, both fields refer to the same stream.
            fileOutputForSync = new FileOutputStream(theFile, append);
            outputStream = new GZIPOutputStream(fileOutputForSync);
        } else {
            outputStream = fileOutputForSync = new FileOutputStream(theFile, append);
        }
    }

    protected void writeHeader() throws StreamBaseException {
        // Runs at most once per file. wroteHeader is cleared only when a new file is started (roll
        // or control-port switch) and is restored on a failed switch.
        if (includeHeaderInFile && !wroteHeader) {
            if (outputStream != null) {
                try {
                    fileWriter.write(getHeaderString(schema, unescapedFieldDelimiter));
                    fileWriter.println();
                    // Flushed first so the length read below can include the header just written.
                    flush();
                    wroteHeader = true;
                    currentFileSize = getFileLength();
                } catch (IOException ioException) {
                    throw new StreamBaseException(MessageFormat.format(
                        "CSVWriter {0} was unable to write to file {1}", getName(),fileName));
                }
            }
        }
    }

    public void notice(String message) {
		logger.info(message);
	}
    
    public void resume() throws StreamBaseException {
        if (logger.isDebugEnabled()) {
            logger.debug("Resuming");
        }
        if(Util.isEmpty(fileName)) {
        	startTimer();
        	return;
        }
        
        try {
	        if (logger.isDebugEnabled()) {
	            logger.debug(String.format("Creating file object for '%s'", fileName));
	        }

			if (!isOpenOutputFileDuringInit())
			{
	            rollFileOnStartup();
				// Rolls a stale file and then opens it; when opening during init, this already
				// happened there.
				checkFile(null);
			}
			else {
	            // When the file was opened in init, the first resume uses that writer. Later
	            // resumes reopen it in append mode because suspend closed it.
	            if(!firstResume) {
	            	try {
		            	createFileInstance();
	    	            createFileWriter(true);
	            	} catch (IOException e) {
	            		throw new StreamBaseException(MessageFormat.format("Error creating output streams {0}", e.getMessage()));
	            	}				}
			}
	        if (logger.isDebugEnabled()) {
	            logger.debug(String.format("Done creating file object for '%s'", fileName));
	        }
	        // size of the file
	        currentFileSize = getFileLength();
	        // shutdown cancels the flush timer, so each resume starts a new one.
	        startTimer();			
        } catch (StreamBaseException e) {
        	handleOpeningFileErrorDuringStartup(e);
        } catch (NullPointerException e) {
        	// Logged rather than rethrown, so resume returns normally.
        	logger.error("Error during startup: " + e.getMessage(),e);
        }
        
    }
    
	public void resumed()  {
		// Sends the queued events in the order they were raised; a failed send is logged and the
		// remaining events are still sent before the queue is cleared.
		for (Tuple tuple : queuedEventTuples) {
			try {
				sendOutputAsync(getEventOutputPort(), tuple);
			} catch (StreamBaseException e) {
				logger.warn(String.format("Error emitting queued event tuple: %s, %s", tuple.toString(true), e.getMessage()), e);
			}
		}
		queuedEventTuples.clear();
        if (logger.isDebugEnabled()) {
            logger.debug("Resumed");            
        }
	}


	protected void rollFileOnStartup()  {
        // this is the case where we are rolling the file and searching for old log files that might need to be rolled
		if (checkForRollAtStartup && (!rollPeriod.equals(NONE)) && (checkFileExists(fileName))) {
	        // Runs only with checkForRollAtStartup, a roll period set and the file already
	        // present. The code computes the next roll boundary after the file's last
	        // modification. Hourly: modified at 10:25 gives 11:00, so at 11:05 the file rolls.
	        // Daily: modified any time on day D gives D+1 at rollHour:rollMinute:rollSecond.
	        // Weekly: midnight of the modification day plus six days, moved to that week's Monday.
	        Calendar now = Calendar.getInstance();
	        Calendar rollTime = Calendar.getInstance();
	        
	        // this is the last modify time
	        long lastModifiedTime = getFileModificationTime(fileName);
	        
	        rollTime.setTimeInMillis(lastModifiedTime);
	        rollTime.set(Calendar.MINUTE,0);
	        rollTime.set(Calendar.SECOND,0);
	        rollTime.set(Calendar.MILLISECOND,0);
	        if (rollPeriod.equals(HOURLY)) {
	        	rollTime.add(Calendar.HOUR,1);
	        }
	        else if (rollPeriod.equals(DAILY)) {
	        	rollTime.set(Calendar.HOUR_OF_DAY, rollHour);
	        	rollTime.set(Calendar.MINUTE, rollMinute);
	        	rollTime.set(Calendar.SECOND, rollSecond);
	        	rollTime.add(Calendar.DATE,1);
	        }
	        else if (rollPeriod.equals(WEEKLY)) {
	        	rollTime.set(Calendar.AM_PM,0);
	        	rollTime.set(Calendar.HOUR,0);
	        	rollTime.add(Calendar.DAY_OF_MONTH,6);
	    		rollTime.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY); // we make the start date on Monday of each week
	        }
	        // we dont support any other types of rollTime values
	        if (rollTime.before(now)) {
	        	rollFile();
	            // The file about to be opened is new, so it needs a header.
	            wroteHeader = false; /* we are making a new file, so we need a header */
	        }
		}
	}

	private String resolvedFileName(String fileName) {
		try {
			return getDataDirectory().resolve(fileName).toAbsolutePath().toString();
		} catch (IOException e) {
			return fileName;
		}
	}

	protected void rollFile() {
		try {
			// Path.resolve returns an absolute fileName unchanged, so this path matches the one
			// createFileInstance built for both absolute and relative names. A failed rename is
			// only logged, and the caller then reopens the same name.
			Util.rollFile(getDataDirectory().resolve(fileName).toAbsolutePath().toString(), false, rollPeriod);
		} catch (IOException e) {
			logger.error("Failed to rename " + fileName,e);
		}
	}

	public void suspend() {
        if (logger.isDebugEnabled()) {
            logger.debug("Suspending");
        }
        // Cleared before shutdown so every later open appends instead of applying TRUNCATE again
        // (see checkFile and resume).
        firstResume = false;
        shutdown();
    }

    public void suspended() {
        if (logger.isDebugEnabled()) {
            logger.debug("Suspended");
        }
    }

    public void shutdown() {
		if (initializationFailed) {
			logger.warn("Shutting down because initialization failed");
		}
        // Cancelled but not cleared; startTimer always creates a new timer.
        if (flushTimer != null) {
            flushTimer.cancel();
        }

        // Roll timers are nulled so processTuple recreates them for the next file.
        if (rollTimer != null) {
            rollTimer.cancel();
            rollTimer = null;
        }
        if (rollPeriodTimer != null) {
            rollPeriodTimer.cancel();
            rollPeriodTimer = null;
        }

        try {
            // A last flush before closing, so buffered rows reach the file.
            flush(); // one last flush
        } catch (IOException ioe) {
            logError(ioe);
        }
        closeOutputFile(null,fileName);
        if (outputStream != null) {
            try {
            	outputStream.close();
            } catch (IOException e) {
                logError(e);
            }
            outputStream = null;
        }
        countStream = null;
        // Releases the lock taken in createFileInstance; callers that roll rely on this happening
        // before rollFile renames the file.
        unlockFile();
    }

    protected void unlockFile() {
        if (theFile != null) {
            AdapterUtil.unlockFile(theFile, getFullyQualifiedName());
        }
    }

    protected void logError(final String message) {
        if (throttle(message)) {
            return;
        }
        logger.error(message);
    }

    protected void logError(final Exception e) {
        // Not throttled, unlike logError(String).
        logger.error(e.getMessage(), e);
    }

	/**
	 * Logs a warning unless it is throttled.
	 * 
	 * @param message
	 * @param t
	 */
	protected void logWarning(final String message, final Throwable t) {
		if (throttle(message))
			return;
		logger.warn(message, t);
	}
	
	/**
	 * errorThrottle is static, so it is shared by every instance in the JVM: text logged by one
	 * instance is suppressed in any other instance that has throttling on. Every message is
	 * recorded even when throttling is off, and the set is never cleared.
	 */
	boolean throttle(final String message) {
		synchronized (errorThrottle) {
			if (isThrottleErrorMessages() && errorThrottle.contains(message)) {
				return true;
			}
			errorThrottle.add(message);
			return false;
		}
	}
	
    /**
     * If set to true, repeat error messages are logged only once.
     */
    public boolean isThrottleErrorMessages() {
    	return throttleErrorMessages;
    }

    public void setThrottleErrorMessages(boolean throttleErrorMessages) {
    	this.throttleErrorMessages = throttleErrorMessages;
    }

    /**
     * The path to the output file. If control port is disabled, this property is mandatory
     * but may use a relative or absolute path. When control port is enabled, the control tuple will
     * supercede this property.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String file) {
        // Trimmed on set; null stays null, which init treats as no file configured.
        fileName = file == null ? null : file.trim();
    }

    /**
     * If set to true, use the system default charset. If false, specify a charset below. See
     * <code>charset</code> for a list of accepted charsets.
     */
    public boolean getUseDefaultCharset() {
        return useDefaultCharset;
    }
    /**
     * If set to true, use the system default charset. If false, specify a charset below.
     * 
     * @param useDefault
     *            whether to use the default charset.
     * @see #getCharset()
     */
    public void setUseDefaultCharset(final boolean useDefault) {
        this.useDefaultCharset = useDefault;
    }

    /**
     * Whether the charset property field should be enabled.  Returns the logical NOT of useDefaultCharset.
     * @see #getUseDefaultCharset()
     */
    public boolean shouldEnableCharset() {
        return ! useDefaultCharset;
    }
    
    /**
     * Specify a charset to use for this transformation. For example, 'utf16'. This field is only
     * used if <code>useDefaultCharset</code> is false.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Specify a charset if not using the default.
     * 
     * @param charset
     *            to set.
     */
    public void setCharset(final String charset) {
        this.charset = charset;
    }
   
    /**
     * The action to take if the output file does not exist. Either <i>create</i> or <i>fail</i>.
     */
    public String getIfFileDoesntExist() {
        return ifFileDoesntExist;
    }

    public void setIfFileDoesntExist(final String fileDoesntExist) {
        this.ifFileDoesntExist = fileDoesntExist;
    }

    /**
     * This is the action to take if the output file exists. Either <i>append</i> to the existing
     * file, <i>truncate</i> the existing file, or <i>fail</i>.
     */
    public String getIfFileExists() {
        return ifFileExists;
    }

    public void setIfFileExists(final String ifFileExists) {
        this.ifFileExists = ifFileExists;
    }

    /**
     * If true, include the row header in the output file.
     */
    public boolean isIncludeHeaderInFile() {
        return includeHeaderInFile;
    }

    public void setIncludeHeaderInFile(final boolean includeHeaderInFile) {
        this.includeHeaderInFile = includeHeaderInFile;
    }

    /**
     * The interval, in seconds, between flushing the file.
     * 
     * <p>
     * The default is 1 (one) second. A value of zero means to flush after evey write to the file.
     */
    public int getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(final int flushInterval) {
        this.flushInterval = flushInterval;
    }

    /**
     * When enabled, output files are rolled on this time basis. Choices are {@link #NONE} (do not
     * roll), {@link #HOURLY} (roll on the hour), {@link #DAILY} (roll on the period specified by
     * {@link #getRollHour()}, {@link #getRollMinute()}, and {@link #getRollSecond()}) and
     * {@link #WEEKLY}. Note that weekly rolls occur on Mondays.
     */
    public String getRollPeriod() {
        return rollPeriod;
    }

    public void setRollPeriod(final String rollPeriod) {
        this.rollPeriod = rollPeriod;
    }

    /**
     * If rollPeriod equals {@link #DAILY}, the time to roll output files, in the form of an hour
     * between 0-23. Enabled only if rollPeriod equals {@link #DAILY}.
     */
    public int getRollHour() {
        return rollHour;
    }

    /**
     * @see #getRollHour()
     */
    public void setRollHour(final int rollHour) {
        this.rollHour = rollHour;
    }

    /**
     * Whether property field {@link #getRollHour()} should be enabled.
     */
    public boolean shouldEnableRollHour() {
        return rollPeriod.equals(DAILY);
    }

    /**
     * If rollPeriod equals {@link #DAILY}, the time to roll output files, in the form of a minute
     * between 0-59. Enabled only if rollPeriod equals {@link #DAILY}.
     */
    public int getRollMinute() {
        return rollMinute;
    }

    /**
     * @see #getRollMinute()
     */
    public void setRollMinute(final int rollMinutes) {
        this.rollMinute = rollMinutes;
    }

    /**
     * Whether property field {@link #getRollMinute()} should be enabled.
     */
    public boolean shouldEnableRollMinute() {
        return rollPeriod.equals(DAILY);

    }

    /**
     * If rollPeriod equals {@link #DAILY}, the time to roll output files, in the form of a second
     * between 0-59. Enabled only if rollPeriod equals {@link #DAILY}.
     */
    public int getRollSecond() {
        return rollSecond;
    }

    /**
     * @see #getRollSecond()
     */
    public void setRollSecond(final int rollSeconds) {
        this.rollSecond = rollSeconds;
    }

    public boolean shouldEnableRollSecond() {
        return rollPeriod.equals(DAILY);
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public String getUnescapedFieldDelimiter() {
        return unescapedFieldDelimiter;
    }

    public void setFieldDelimiter(final String fieldDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
        this.unescapedFieldDelimiter = fieldDelimiter;
        String delimiter = fieldDelimiter;
        // a delimiter of the form &#nnn; is taken as a character code
        if (delimiter.length() > 3 && delimiter.startsWith("&#") && delimiter.endsWith(";")) {
            // A delimiter written as &#nnn; is taken as a decimal character code: "&#9;" becomes a
            // tab and "&#124;" becomes '|'. A length over 3 leaves room for at least one digit. If
            // the number does not parse, unescapedFieldDelimiter keeps the text as given, and
            // typecheck rejects it for not being one character. fieldDelimiter always keeps the
            // text as entered.
            String sub = delimiter.substring(2, delimiter.length() - 1);
            try {
                int ascii = Integer.parseInt(sub);
                char[] chars = new char[1];
                chars[0] = (char) ascii;
                this.unescapedFieldDelimiter = new String(chars);
            } catch (Exception e) {
                // just ignore it
            }
        }
    }

    public String getNullValueRepresentation() {
        return nullValueRepresentation;
    }

    public void setNullValueRepresentation(final String nullValueRepresentation) {
        this.nullValueRepresentation = nullValueRepresentation;
    }

    public String getStringQuoteCharacter() {
        return stringQuoteCharacter;
    }

    public void setStringQuoteCharacter(final String stringQuoteCharacter) {
        this.stringQuoteCharacter = stringQuoteCharacter;
    }

    public String getStringQuoteOption() {
        return stringQuoteOption;
    }

    public void setStringQuoteOption(final String stringQuoteOption) {
        this.stringQuoteOption = stringQuoteOption;
    }


    /**
     * Maximum size of file before rolling. A value of 0 means the file is never rolled. When
     * <code>maxFileSize</code> would be exceeded by writing an output tuple, then the file is
     * rolled first.
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(final int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * The maximum time, in seconds, for which an output file is open before the file is rolled. A
     * value of 0 means never roll.
     */
    public int getMaxRollSecs() {
        return maxRollSecs;
    }

    public void setMaxRollSecs(final int maxRollSecs) {
        this.maxRollSecs = maxRollSecs;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(final String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public boolean getTsFormat() {
        return formatTS;
    }

    public void setTsFormat(final boolean tsFormat) {
        this.formatTS = tsFormat;
    }

    /**
     * Timestamp options are <code>append</code>, <code>prepend</code>, and <code>none</code>. If
     * you choose any option but <code>none</code>, timestamps will be added into the output file.
     */
    public String getAddTimestamp() {
        return timestampOption;
    }

    public void setAddTimestamp(final String addTimestampOption) {
        this.timestampOption = addTimestampOption;
    }

    /**
     * Use the values in the {@link CSVWriterBeanInfo#fileName} or
     * {@link CSVWriterBeanInfo#startControlPort} properties to open the output file during the init
     * phase of the application, before resuming the application.
     * <p>
     * Normally, the output file is opened on resume. If <code>true</code>, then the output file is
     * opened during init.
     */
    public boolean isOpenOutputFileDuringInit() {
        return openOutputFileDuringInit;
    }

    public void setOpenOutputFileDuringInit(final boolean createOutputFileDuringInit) {
        this.openOutputFileDuringInit = createOutputFileDuringInit;
    }
    
    /**
     * When true, the output file is synchronized on flush. Synchronizing is slower then
     * the default write, but it allows for more frequent, reliable flushes.
     */
    public boolean isSyncOnFlush() {
        return syncOnFlush;
    }

    public void setSyncOnFlush(boolean syncOnFlush) {
        this.syncOnFlush = syncOnFlush;
    }

    /**
     * When true, compress the data in the output file with gzip.
     */
    public boolean isCompressData() {
        return compressData;
    }

    public void setCompressData(boolean compressData) {
        this.compressData = compressData;
    }
    
    
    /**
     * Enables a control port. When true, an additional, upstream control schema port is enabled.
     * Tuples received on this port switch the file that tuples are written to.
     */
    public boolean isStartControlPort() {
        return startControlPort;
    }

    public void setStartControlPort(final boolean startControlPort) {
        this.startControlPort = startControlPort;
    }

    /**
     * When true, write error and informational messages to the event port.
     */
    public boolean isStartEventPort() {
        return startEventPort;
    }

    public void setStartEventPort(final boolean startEventPort) {
        this.startEventPort = startEventPort;
    }
	
    /**
     * When <code>true</code>, includes a copy of the input tuple in each tuple sent to the Event
     * Port. For example, if a failure occurs to write the tuple, then the event port
     * tuple will contain the data that failed to output. Requires the
     * {@link #isStartEventPort() Start Event Port} property to be enabled.
     */
    public boolean isPassThroughDataToEventPort() {
        return passThroughDataToEventPort;
    }

    public void setPassThroughDataToEventPort(final boolean passThroughDataToEventPort) {
        this.passThroughDataToEventPort = passThroughDataToEventPort;
    }

    /**
     * The internal logging level of this adapter, which may be different from the engine's log
     * level.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(final LogLevel level) {
        this.logLevel = level;
    }

	public PortCounts getPortCounts() throws TypecheckException {
        // The control port adds a second input; the event port is the only output, at index 0.
        return new PortCounts(startControlPort ? 2 : 1, startEventPort ? 1 : 0);
	}

    /**
     * A task to roll the active file when a certain time has elapsed
     */
    class RollSecsTask extends TimerTask {

        CSVWriter _theWriter;

        Calendar scheduledDate;
        
        RollSecsTask(Calendar date) {
            scheduledDate = date;
            if (isDebug2Enabled) {
                logger.debug(String.format("Starting time based roller scheduled for: %s", //$NON-NLS-1$
                    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(scheduledDate.getTime())));
            }
        }
        @Override
        public void run() {
            //This occurs just before beginning a time based roll
            if (isDebug2Enabled) {
                logger.debug(String.format("Doing a time based roll scheduled for: %s",
                    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(scheduledDate.getTime())));
            }
            // Holds rollLock so a timed roll never interleaves with a write in processTuple.
            // shutdown cancels the timer running this task; with java.util.Timer, cancelling from
            // inside a task lets the current run finish and schedules nothing further.
            // processTuple builds fresh timers on the next data tuple.
            synchronized (rollLock) {
                shutdown();
                rollFile();
                wroteHeader = false; /* we are making a new file, so we need a header */
                try {
                    checkFile(null);
                } catch (StreamBaseException e) {
					// Only logged; when no writer is open, data tuples then find none and are
					// dropped with a warning.
					logger.error("Time based roller got an unexpected error opening the next output file.");
				}
            }
            // shutdown also cancelled the flush timer, so a new one is started here, outside the
            // lock.
            startTimer();

        }
    }

    public String getAdapterPrefix() {
        if (adapterPrefix == null) {
            String instance = getName();
			// Cached on first call; instance "w1" gives "CSV File Writer(w1): ".
			adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
        }
        return adapterPrefix;
    }

    /**
    * Create canned control schema if requested by precompiler
    *         loader.
    *
    * @param mainName the qualifying name, used as the schema name
    * @return the preconfigured control schema
    */
   public Schema[] getProposedInputSchemas(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "CSVWriter";
        }
        return new Schema[] {createControlPortSchema(mainName)};
    }

    /**
     * Create a canned output schema if requested by the precompiler
     *         loader.  Derives the appropriate schemas based on the actual settings of the
     *         operator.
     *  
     * @param mainName the qualifying name, used as the schema name
     * @return the complete Schema set for the operator
     */
    public Schema[] getProposedOutputSchemas(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "CSVWriter";
        }
        return new Schema[] {createEventOutputSchema(mainName)};
    }

    /**
     * This schema is used for the control port.
     */
    protected static Schema createControlPortSchema(final String mainName) {
        // "CSVWriter" gives "CSVWriterControlSchema" with one string field, Filename.
        return new Schema(
            mainName + (Util.isEmpty(mainName) ? "" : "ControlSchema"),
            new Schema.Field[] {
        	new Schema.Field("Filename",
    	        CompleteDataType.forString())});
    }

    /** Set by {@link #main(String[])} to run the operator outside of a server. */
    protected boolean debugging = false;
    
    static {
    	// These tables are what typecheck uses to accept or reject the option strings.
    	timestampStyleLookup.put(TIMESTAMP_STYLE_PREPEND, TimestampStyle.PREPEND);
    	timestampStyleLookup.put(TIMESTAMP_STYLE_APPEND, TimestampStyle.APPEND);
    	timestampStyleLookup.put(TIMESTAMP_STYLE_NONE, TimestampStyle.NONE);
    	
        stringQuoteOptionLookup.put(QUOTE_IF_NECESSARY, StringQuoteStyle.QUOTE_IF_NECESSARY);
        stringQuoteOptionLookup.put(QUOTE_ALWAYS, StringQuoteStyle.FORCE_QUOTES);
        stringQuoteOptionLookup.put(QUOTE_NEVER, StringQuoteStyle.DO_NOT_QUOTE);
    }
    
    /**
     * Main method for doing some testing of the operator in tne Java debugger.
     * @param args
     */
    public static void main(final String[] args) 
	{
    	CSVWriter csvWriter = null;
		try {
			csvWriter = new CSVWriter();
			csvWriter.debugging = true;
			
			csvWriter.fileName = "foo.csv";
			csvWriter.setOpenOutputFileDuringInit(false);
			csvWriter.setRollPeriod(HOURLY);
			csvWriter.setStartControlPort(true);
			csvWriter.setStartEventPort(true);
			
			// Make a schema
			csvWriter.schema = new Schema(null, new Field[] {
					Schema.createField(DataType.TIMESTAMP, "myTimestamp"),
					Schema.createField(DataType.INT, "myInt"),
					Schema.createField(DataType.DOUBLE, "myDouble"),
					Schema.createField(DataType.STRING, "myString"),
					Schema.createField(DataType.BOOL, "myBool")
				});
			
			// Be sure NOT to set this below the typecheck minimum
			csvWriter.maxFileSize = 64 * 1024;
			
			// Create a tuple
			Tuple mytuple = csvWriter.schema.createTuple();
			mytuple.setBoolean("myBool", true);
			mytuple.setDouble("myDouble", 1.23);
			mytuple.setInt("myInt", 1234);
			mytuple.setString("myString", "This is a string");
			mytuple.setTimestamp("myTimestamp", Timestamp.now());
			
			// Runs typecheck, init and resume in server order; with debugging true, the canned
			// control schema and an empty data schema are used instead of port schemas.
			csvWriter.typecheck();
			csvWriter.init();
			csvWriter.resume();
			Tuple controlTuple = createControlPortSchema("").createTuple();
			// Switches output to foo1.csv through port 1 before any data is written.
			controlTuple.setString(0, "foo1.csv");
			// now execute the write
			csvWriter.processTuple(1, controlTuple);
			for (int i = 0;i < 60;++i)
			{
				// Update the timestamp
				mytuple.setTimestamp("myTimestamp", Timestamp.now());
				System.out.println("Sending tupe to file: " + mytuple.toString());

				csvWriter.processTuple(0, mytuple);
				Thread.sleep(200);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (csvWriter != null)
			csvWriter.shutdown();
	}
	public boolean isCheckForRollAtStartup()
	{
		return checkForRollAtStartup;
	}
	public void setCheckForRollAtStartup(boolean checkForRollAtStartup)
	{
		this.checkForRollAtStartup = checkForRollAtStartup;
	}
}
