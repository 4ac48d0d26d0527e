package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The RegexReader input adapter has a run method that basically does the following:
 * <ol>
 * <li>open the file
 * <li>parse tuples out of the file
 * <li>emit the tuples 
 * <li>sleep 
 * <li>close the file
 * </ol>
 */
public class RegexReader extends RegexReaderCommon implements Parameterizable, IRegexReaderResource {
    /**
     * File Name may be empty only when the control port is on; typecheck enforces this and rejects
     * a null name in any case.
     */
    private static final long serialVersionUID = 1L;
    private String _file;
    protected boolean readAsResource = true;

    /**
     * Sleep after every emitted tuple. With 0, Thread.sleep(0) is still called.
     */
    private int _period;       // number of milliseconds between output
    /**
     * 0 means re-read without limit until shutdown or until a pass emits nothing.
     */
    private int _repeat;       // number of times file should be re-read
    private boolean _startControlPort; // whether the control port should be started
    private boolean _startEventPort;   // whether the event port should be started
    private boolean _mapControlPort;   // whether control port fields are passed to the event port

    private static class FileListEntry {
       public String fileName;
       public Tuple controlTuple;
       FileListEntry (String fileName, Tuple controlTuple) {
           this.fileName = fileName;
           this.controlTuple = controlTuple;
       }
    }

    /** 
     * List of files to be read.  The file is 
     * added to the list when a notification comes in on the 
     * control port. An entry is removed from the list
     * after the filename has been read and processed.
     */
    private final ConcurrentLinkedQueue<FileListEntry> fileList = new ConcurrentLinkedQueue<FileListEntry>();
    /**
     * Logged when a control tuple names no file and File Name is blank, so no read is queued.
     */
    public static final String msgString="Start control port tuple may not be null when File Name property is empty";
    
    private static String ADAPTER_SHORT_NAME = "Regex File Reader";
    private static String ADAPTER_NAME = "TIBCO StreamBase Regular Expression File Reader";

    private IRegexReaderResource resourceReader ;
    public void setResourceReader(IRegexReaderResource resourceReader) {
        this.resourceReader = resourceReader;
    }
    
    // The adapter prefix used in log messages
    private String adapterPrefix = null;

    /**
     * If the Start Event Port option is enabled then this schema defines what
     * is sent to the output port.
     */
    private Schema eventOutputSchema = null;
    
    /**
     * The event port is output port 1 and exists only when Start Event Port is on (see
     * getPortCounts). Port 0 always carries the parsed tuples.
     */
    private static final int EVENT_OUTPUT_PORT = 1;
    private static final String EVENT_OUTPUT_TYPE_FIELD_NAME = "Type";
    private static final String EVENT_OUTPUT_OBJECT_FIELD_NAME = "Object";
    private static final String EVENT_OUTPUT_ACTION_FIELD_NAME = "Action";
    private static final String EVENT_OUTPUT_STATUS_FIELD_NAME = "Status";
    private static final String EVENT_OUTPUT_INFO_FIELD_NAME = "Info";
    private static final String EVENT_OUTPUT_CONTROL_INFO_FIELD_NAME = "ControlInfo";
    public static final String EVENT_TYPE_OPEN = "Open";
    public static final String EVENT_TYPE_CLOSE = "Close";
    public static final String EVENT_TYPE_ERROR = "Error";

    public int getEventOutputPort() {
        return EVENT_OUTPUT_PORT;
    }


    /**
     * Sole RegexReader constructor.
     */
    public RegexReader() {
        // Set data that appears in the Properties View
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Regular Expression File Reader input adapter allows StreamBase applications to read custom-formatted text input files, parsed with regular expressions.");

        // Set default values for special properties
        setFileName("");
        setPeriod(0);
        setRepeat(1);
        setStartControlPort(false);

        // The default resource reader is this adapter. Only typecheckFile uses resourceReader;
        // run-time reads go through GetInputStream.
        setResourceReader(this);
        
        if (debug())
            debug("Initialized");
    }

    /**
     * Adapter <code>run()</code> method. Calls {@link #shouldRun()}
     * to determine whether to continue running and reading files from the
     * control stream or from the Filename parameter.
     */
    @Override
    public void run() {
        if (debug())
            debug("Entering run method");

        // Without a control port this loop makes at most one pass. With one, it drains fileList
        // until shouldRun() turns false.
        while (shouldRun()) {
            // One call to readFileSend() if control stream is disabled
            if (!_startControlPort) {
                // There is no control tuple here, so events from this read carry a null
                // ControlInfo.
                readFileSend(_file, null);
                break;
            }

            // Wait for control stream to get a new filename
            FileListEntry fileEntry = null;
            try {
                // poll() does not block, so the empty case below needs its own 50 ms sleep to
                // avoid spinning.
                fileEntry = fileList.poll();

                // get file name
                if (fileEntry == null) {
                    // Nothing to read. Sleep to prevent in-stop busy wait
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // interruption means data source is shutting down
                if (!shouldRun()) {
                    // An interrupt during shutdown ends run() at once. Otherwise it is logged and
                    // polling resumes.
                    return;
                }
                if (warn())
                    warn("Exception trying to get file name to read");
            }

            // Process entry, if it has a filename
            if (fileEntry != null && (fileEntry.fileName != null)) {
                readFileSend(fileEntry.fileName, fileEntry.controlTuple);
            }
        }
        if (debug()) {
            debug("Exiting run method");
        }
    }

    
    // *************************************************** 
    //     Implementation of utility classes and methods 
    // *************************************************** 

     /* (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#getIconResource(com.melnodor.sb.operator.Operator.IconKind)
     */
    public URL getIconResource(IconKind iconType) {

        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("regex_file_24x24.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("regex_file_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("regex_file_16x16.png");
        }
        return null;
    }
    
    @Override
    public int[] getAsyncInputPorts() {
        // Port 0 is asynchronous: processTuple only queues a FileListEntry, and the run thread
        // does the reading.
        return new int[] { 0 };
    }

    @Override
    public void typecheck() throws TypecheckException {
        // A null file name, or an empty one without the control port, leaves no input source
        if ((_file == null) || (_file.equals("") && (! getStartControlPort()))) {
            throw new PropertyTypecheckException(this,
                                                 "FileName",
                                                 "File Name property must be specified if Start Control Port property is not enabled");
        }
        typecheckFile();

        // A negative Period would make Thread.sleep throw, and a negative Repeat would give no
        // passes at all.
        if(getPeriod() < 0) {
            throw new PropertyTypecheckException(this,"Period","Period property must be non-negative");
        }
        if(getRepeat() < 0) {
            throw new PropertyTypecheckException(this,"Repeat", "Repeat property must be non-negative");
        }

        if (getStartControlPort()) {
            typecheckControlPort();
        }
        // This must agree with the input count in getPortCounts.
        int desiredCount = (getStartControlPort() ? 1 : 0);
        requireInputPortCount(desiredCount);

        // Typecheck the common regex reader properties
        super.typecheck();

        // Define the event port output schema
        if (getStartEventPort()) {
            // The schema is set only when the event port is on. sendEventTuple returns first
            // otherwise, so a null eventOutputSchema is never used.
            eventOutputSchema = setOutputSchema(getEventOutputPort(), createEventOutputSchema());
        }
    }
    
    /** 
     * Typecheck the startControl port, which will be used to reset the input file 
     */
    protected void typecheckControlPort() throws TypecheckException {

        // Check the number of fields in the schema
        if (getInputSchema(0).getFieldCount() != 1) {
            // The control port takes exactly one field, the file name; processTuple reads it as
            // field 0.
            throw new TypecheckException("Error(s) in schema of control port (1): Schema must contain a single string field");
        }

        // Make sure the field contains a string.
        Schema.Field field = getInputSchema(0).getFields()[0];
        if (!field.getDataType().equals(DataType.STRING)) {
            throw new TypecheckException("Error(s) in schema of control port (1): field '" + field.getName() + "' is expected to be of type string");
        }
    }

    /**
    * Typecheck the file property.
    */
   protected void typecheckFile() throws PropertyTypecheckException {
       // The existence check applies only to non-empty names read as resources. A null name has
       // already failed in typecheck, so length() is reached only when it is non-null.
       if (getFileName().length() > 0) {
           if (getReadAsResource()) {
               InputStream inputStream = null;
               try {
                   // The stream is opened only to prove the resource exists, then closed right
                   // away.
                   inputStream = resourceReader.getResourceContents(_file);
                   Util.close(inputStream);
               } catch (StreamBaseException e) {
                   throw new PropertyTypecheckException(this,
                                                        RegexReaderBeanInfo.FILE_NAME_PROPERTY_NAME,
                                                        "Could not find input file " + _file);
               }
           }
       }
   }

   /**
    * Proposed input schema for control port
    */
   public Schema[] getProposedInputSchemas(String mainName) {
       // This matches what typecheckControlPort accepts: a single string field.
       return new Schema[] { new Schema(mainName + "ControlSchema", new Schema.Field[] {
               new Schema.Field("Filename", CompleteDataType.forString()) }) };
   }

   /** 
    * Create the output schema for the event port.
    */
   private Schema createEventOutputSchema() {
       ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

       // Field order is fixed: Type, Object, Action, Status, Info, then optional ControlInfo.
       // sendEventTuple writes by index and must follow the same order.
       fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_TYPE_FIELD_NAME));
       fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_OBJECT_FIELD_NAME));
       fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_ACTION_FIELD_NAME));
       fields.add(Schema.createField(DataType.INT, EVENT_OUTPUT_STATUS_FIELD_NAME));
       fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_INFO_FIELD_NAME));

       if (getMapControlPort()) {
           // ControlInfo copies the whole control-port schema, so a mapped control tuple nests
           // inside the event tuple as-is.
           fields.add(new Schema.Field(EVENT_OUTPUT_CONTROL_INFO_FIELD_NAME, CompleteDataType.forTuple(getTypecheckInputSchema(0))));
       }
       return new Schema(null, fields);
   }

   /** 
    * Send a tuple to the event port.
    * @param type      String event type 
    * @param object    String object acted upon
    * @param action    String action performed
    * @param status    Status performed if applicable (-1 if not)
    * @param info      Information related to event
    * @param controlTuple  optional tuple from control port that caused event
    */
   public void sendEventTuple(String type, String object, String action, Integer status, String info, Tuple controlTuple) {
       // When the event port is off, every event call is a no-op. Callers need not check.
       if (!getStartEventPort()) {
           return;
       }
       Tuple t = eventOutputSchema.createTuple();
       try {
           t.clear();
           int fieldIndex = 0;
           t.setString(fieldIndex++, type);
           t.setString(fieldIndex++, object);
           t.setString(fieldIndex++, action);
           // A null status leaves the Status field null. Callers pass 0 for a successful open, -1
           // for an open failure, and a row count for error and close events.
           if (status != null)
               t.setInt(fieldIndex, status);
           // The index moves on even when Status is skipped, so Info stays at position 4.
           fieldIndex++;
           t.setString(fieldIndex++, info);
           if (getMapControlPort()) {
               t.setTuple(fieldIndex, controlTuple);
           }
           // Send and build failures are only logged, so an event problem never stops file
           // reading.
           try {
               sendOutput(getEventOutputPort(), t);
           } catch (Exception e) {
               _logger.info("Error sending event tuple downstream: " + e);
           }
       } catch (Exception e) {
           _logger.info("Error creating event tuple, " + e);
       }
   }

   /**
     * Process tuple received on control port.
     * <p> 
     * NOTE: If the ControlPort tuple contains a null field 0 (which must be a 
     * string), then the file name contained in the Properties View File Name property is used. 
     * If the Properties View contains no file name then a warning is logged. 
     * 
     * @param inputPort The input port number. Always zero for this operator. 
     * @param tuple Tuple to process.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) {

        // get the name of the file to open
        Schema.Field fileNameField = null;

        try {
            Schema s = tuple.getSchema();
            fileNameField = s .getField(0);
            String newFileName = null;
            // Field 0 is the single string field required by typecheckControlPort.
            if (fileNameField != null) {
                newFileName = tuple.getString(fileNameField);
            }
            // If this tuple contains a fileName use it in preference to _file
            if (newFileName != null && newFileName.trim().length() > 0) {
                // The tuple is cloned inside getFileListEntry, so the queued entry is unaffected
                // by later reuse of the caller's tuple.
                fileList.add(getFileListEntry(newFileName, tuple));
            } else if (_file != null && _file.trim().length() > 0) {
                // Use _file if it exists. Generate a warning, if neither new no existing file exists
                fileList.add(getFileListEntry(_file, tuple));
            } else if (warn()) {
                warn(msgString);
            }
        } catch (NullValueException e) {
            if (_file != null && _file.trim().length() > 0) {
                // Add the _file, if it exists
                fileList.add(getFileListEntry(_file, tuple));
            } else if (warn()) {
                warn(msgString);
            }
        } catch (TupleException e) {
            if (_file != null) {
                // Add the _file, if it exists
                fileList.add(getFileListEntry(_file, tuple));
            } else if (warn()) {
                warn("Exception " + e 
                        + " when trying to get fileName from start stream");
            }
        } catch (Exception e) {    
            if (warn())
                warn("Exception " + e
                     + " when getting fileName from startControl input tuple");
        }
    }
    
    /**
     * Sends Open and Close events around each pass. Read or parse errors end the whole call
     * without a Close event, though the finally block still closes the streams.
     */
    protected void readFileSend(String pathName, Tuple controlTuple ) {
        // This is set false once any tuple is sent and never reset. Only a first pass that emits
        // nothing stops the repeat loop early, so a repeat count of 0 cannot spin forever on an
        // empty file.
        boolean allTuplesDropped = true;
        // Example: Repeat 3 gives up to three passes over the file. Repeat 0 keeps going until
        // shutdown.
        for (int rep = 0; (_repeat == 0 || rep < _repeat) && shouldRun(); ++rep) {
            InputStream inputStream = createInputStream(pathName, controlTuple);
            // createInputStream has already logged and sent an Open event with status -1, so
            // nothing else is reported here.
            if (inputStream == null) {
                return;
            }
            String message = String.format("Opened file '%s'", pathName);
            _logger.debug(message);
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, 0, message, controlTuple);

            final BufferedReader reader;
            if (getUseDefaultCharset()) {
                reader = new BufferedReader(new InputStreamReader(inputStream));
            } else {
                try {
                    reader = new BufferedReader(new InputStreamReader(inputStream, getCharset()));
                } catch (UnsupportedEncodingException e) {
                    // An unsupported charset is a configuration error; it propagates out of
                    // readFileSend and out of run().
                    Util.close(inputStream);
                    throw new RuntimeException(e);
                }
            }

            int rowCount = 0;
            try {
                for (; shouldRun();) {
                    Tuple tuple;
                    try {
                        // rowCount counts successful getNextTuple calls. On a TupleException it
                        // holds the number of tuples read before the failing one.
                        tuple = getNextTuple(reader);
                        ++rowCount;
                    } catch (IOException e) {
                        if (error())
                            error(e.getLocalizedMessage());
                        return;
                    } catch (TupleException e) {
                        message = String.format("Error getting next tuple at row %d: %s", rowCount, e.getMessage());
                        sendEventTuple(EVENT_TYPE_ERROR, pathName, null, rowCount, e.getMessage(), controlTuple);
                        _logger.error(message, e);
                        return;
                    }
                    // A null tuple marks end of input for this pass.
                    if (tuple == null) {
                        break;
                    }

                    try {
                        if (trace())
                            trace("Emitting " + tuple);
                        sendOutput(0, tuple);
                    } catch (StreamBaseException e) {
                        // A failed send is logged and the next line is still read. The tuple is
                        // counted as emitted for the repeat check.
                        if (error())
                            error(e.getLocalizedMessage());
                    }
                    allTuplesDropped = false;
                    try {
                        // An interrupt only cuts this sleep short. Shutdown is detected by
                        // shouldRun() on the next loop test.
                        Thread.sleep(_period);
                    } catch (InterruptedException ignore) {
                        // continue
                    }

                }
            } finally {
                try {
                    close(reader, inputStream);
                } catch (IOException e) {
                    if (error())
                        error(e.getLocalizedMessage());
                    return;
                }
            }

            sendEventTuple(EVENT_TYPE_CLOSE, pathName, null, rowCount, null, controlTuple);
            
            // Nothing was emitted, so another pass would read the same empty or all-dropped input.
            if (allTuplesDropped) {
                break;
            }
        }
    }

    protected void close(final BufferedReader reader, InputStream inputStream) throws IOException {
        reader.close();
        inputStream.close();
    }

    protected InputStream createInputStream(String pathName, Tuple controlTuple) {
        try {
            // The call passes getReadAsResource() through, so relative paths may be resolved as
            // resources. Its third argument is always true.
            return GetInputStream.getCompressedOrNot(this, pathName, true, getReadAsResource());
        } catch (ResourceNotFoundException e) {
            String message = String.format("Error opening file '%s': %s", pathName, e.toString());
            warn(message);
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, -1, message, controlTuple);
        } catch (StreamBaseException e) {
            String message = String.format("Error opening file '%s': %s", pathName, e.toString());
            warn(message);
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, -1, message, controlTuple);
        }
        return null;
    }

    // constructor for queue entry
     private FileListEntry getFileListEntry(String fileName, Tuple controlTuple) {
        Tuple tupleCopy = null;
       // clone tuple to avoid concurrency overwrite
       try {
           if (controlTuple != null) {
               // A null control tuple, as from the File Name path, is queued as null.
               tupleCopy = controlTuple.clone();
           }
       } catch (CloneNotSupportedException e) {
           _logger.warn("exception " + e + 
                        " when trying to clone tuple from control port");
       }
       // If cloning fails the entry holds a null control tuple, and ControlInfo in its events
       // stays null.
       return new FileListEntry(fileName, tupleCopy);
    }
 
 
     // ***************************************************  
    //  Logging methods
    // *************************************************** 

    public String getAdapterPrefix() {
        // The prefix is computed once. A name change after the first call is not reflected.
        if (adapterPrefix == null) {
            String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : ("(" + instance + ")")) + ": ";
        }
        return adapterPrefix;
    }
   
    public void debug(String msg) {
        _logger.debug(msg);
    }

    public boolean debug() {
        return _logger.isDebugEnabled();
    }

    public void trace(String msg) {
        _logger.trace(msg);
    }

    public boolean trace() {
        return _logger.isTraceEnabled();
    }

    public void warn(String msg) {
        _logger.warn(msg);
    }

    public boolean warn() {
        return _logger.isWarnEnabled();
    }

    public void error(String msg) {
        _logger.error(msg);
    }

    public boolean error() {
        return _logger.isErrorEnabled();
    }
    
    
    // ***************************************************  
    //  Property get/set methods 
    // *************************************************** 

    /**
     * Set the property 
     */
    public void setFileName(String file) {
        _file = file;
    }

    /**
     * Get the property 
     */
    public String getFileName() {
        return _file;
    }
    
    /**
     * Get the property 
     */
    public boolean getReadAsResource() {
        return readAsResource ;
    }
    /**
     * Set the property 
     */
    public void setReadAsResource(boolean tf) {
        readAsResource = tf;
    }
    

    /**
     * Set the property 
     */
    public void setPeriod(int period) {
        _period = period;
    }

    /**
     * Get the property 
     */
    public int getPeriod() {
        return _period;
    }
    

    /**
     * Set the property 
     */
    public void setRepeat(int repeat) {
        _repeat = repeat;
    }

    /**
     * Get the property 
     */
    public int getRepeat() {
        return _repeat;
    }
    
    public boolean getStartControlPort() {
        return _startControlPort;
    }

    public void setStartControlPort(boolean startControlPort) {
        this._startControlPort = startControlPort;
    }

    public boolean getStartEventPort() {
        return _startEventPort;
    }

    public void setStartEventPort(boolean startEventPort) {
        this._startEventPort = startEventPort;
    }

    public boolean getMapControlPort() {
        return _mapControlPort;
    }

    public void setMapControlPort(boolean mapControlPort) {
        this._mapControlPort = mapControlPort;
    }

    /**
     * @return true if both Start Control Port and Start Event Port parameters are enabled
     */
    public boolean shouldEnableMapControlPort() {
        // Mapping control fields into events needs both ports; with either one off there is
        // nothing to map or nowhere to send it.
        return _startControlPort && _startEventPort;
    }

    /**
    * Return port counts for the RegexReader adapter. 
    */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Outputs: port 0 is data, port 1 is events. Example: the event port alone gives 0 inputs
        // and 2 outputs.
        return new PortCounts(_startControlPort ? 1 : 0, _startEventPort ? 2 : 1);
    }
}
