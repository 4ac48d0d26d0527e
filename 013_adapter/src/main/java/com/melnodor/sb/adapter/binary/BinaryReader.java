/*
 * Replays records from a binary file, written by the matching binary writer adapter, as tuples on
 * output port 0, and can announce each file's opening and closing on a second output port.
 * typecheck sizes the ports from the StartControlPort and StartEventPort flags and checks the file
 * name, schema and period. init creates the logger that every logging method uses, so it must run
 * before run(). Without a control port, run() reads the configured file once and returns; with
 * one, processTuple queues incoming tuples and run() polls that queue, reading the file each tuple
 * names. Each read checks the file's schema against the output schema, emits tuples with an
 * optional delay, and sends Open and Close events before and after.
 */
package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.SBBinaryInputStream;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Reads a file that was formatted by the StreamBase Binary File Writer Output Adapter and emits a tuple
 * on an output port for each record in the file.
 * 
 * WARNING: This adapter reads binary files and is indended to accompany the StreamBase Binary File Writer Output Adapter.
 * This adapter is not intended to read arbitrary binary files and has little use beyond the intended integration.
 */
public class BinaryReader extends BinaryReaderCommon implements Parameterizable {

    private static final long serialVersionUID = 836714145839418999L;
    private String _fileName;
    /**
     * Defaults to true, so relative paths are handed to the stream unchanged. typecheckFileName
     * only checks that the file exists when this is true.
     */
    protected boolean readAsResource = true;
    /**
     * Delay in milliseconds after each emitted record; 0 means no delay. typecheck rejects
     * negative values.
     */
    private int _period;
    private boolean _startControlPort, _startEventPort;
    private LogLevel logLevel = LogLevel.INFO;
    /**
     * Stays null until init() assigns it. debug, notice, warn, logError and sendEventTuple all
     * dereference it, so none of them may run before init().
     */
    protected Logger logger = null;

    /**
     * Hands control-port tuples from processTuple, on the caller's thread, to the run() thread
     * without locking; each queued tuple causes one full file read, in arrival order.
     */
    private final ConcurrentLinkedQueue<Tuple> tupleList = new ConcurrentLinkedQueue<Tuple>();
    /**
     * Set in typecheck and replaced with the runtime schema in init. It stays null when the event
     * port is off, and sendEventTuple returns before touching it in that case.
     */
    private Schema eventOutputSchema = null;

    /**
     * Port 1 exists only when StartEventPort is set, which raises the output count to 2.
     */
    private static final int EVENT_OUTPUT_PORT = 1;
    public int getEventOutputPort() {
        return EVENT_OUTPUT_PORT;
    }

    /**
     * sendEventTuple fills these fields by position in the order createEventOutputSchema adds
     * them, so reordering one requires reordering the other.
     */
    private static final String EVENT_OUTPUT_TYPE_FIELD_NAME = "Type";
    private static final String EVENT_OUTPUT_OBJECT_FIELD_NAME = "Object";
    private static final String EVENT_OUTPUT_ACTION_FIELD_NAME = "Action";
    private static final String EVENT_OUTPUT_STATUS_FIELD_NAME = "Status";
    private static final String EVENT_OUTPUT_INFO_FIELD_NAME = "Info";

    public static final String ADAPTER_SHORT_NAME = "Binary File Reader";
    public static final String ADAPTER_NAME = "TIBCO StreamBase Binary File Reader";

    public static final String EVENT_TYPE_OPEN = "Open", EVENT_TYPE_CLOSE = "Close";

    /**
     * Defaults give no file, no delay and no control or event port, which means 0 inputs and 1
     * output.
     */
    public BinaryReader() {
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Binary File Reader is an embedded input adapter "
                + "that reads structured binary files created with the StreamBase Binary File Writer Output Adapter."
                + " It is not a general purpose tool to read arbitrary binary files.");
        setFileName("");
        setPeriod(0);
        setStartControlPort(false);
        setStartEventPort(false);
        setPortHints(0,1);
    }

    @Override
    public void run() {
        // The debugging flag keeps the loop alive even when shouldRun() is false, so main() can
        // drive the adapter on a plain thread.
        while (debugging || shouldRun()) {
            if (!getStartControlPort()) {
                // No control port, just do the read and return.
                performDefaultRead();
                return;
            }

            // Non-null only if we've gotten a tuple since the previous read attempt
            Tuple tuple = null;
            // poll for a tuple
            try {
                // poll() returns null instead of blocking, so the 50 ms sleep keeps an empty queue
                // from spinning the thread.
                tuple = tupleList.poll();
                if (tuple == null)
                    Thread.sleep(50);
            } catch (InterruptedException e) {
                // handle interrupted
                if (debugging || shouldRun()) { 
                    // An interrupt while the adapter should still run is only logged, and polling
                    // continues; an interrupt during shutdown ends run().
                    if (logger.isDebugEnabled())
                        debug("InterruptedException trying to get file name to read: " + e);
                }
                else
                    return;
            }
            if (tuple != null) {
                final String fileName = getFileFromTuple(tuple);
                readFileSend(fileName);
            }
        }
    }

    /**
     * Overridable hook for the no-control-port case; it reads the configured file name once.
     */
    protected void performDefaultRead() {
        readFileSend(_fileName);
    }

    /**
     * Takes field 0 of the control tuple as the path. If that field cannot be read as a string,
     * the configured FileName is used instead.
     */
    protected String getFileFromTuple(Tuple tuple) {
        try {
            return tuple.getString(0);
        } catch (TupleException e) {
            return _fileName;
        }
    }

    protected SBBinaryInputStream createBinaryInputStream(String pathName) throws StreamBaseException, IOException {
        // relative paths are read as resources or resolved against the data directory
        File file = new File(pathName);
        if (file.isAbsolute()) {
            return new SBBinaryInputStream(BinaryReader.this, pathName);
        }
        if (getReadAsResource()) {
            // let the stream resolve the relative path as a resource
            return new SBBinaryInputStream(BinaryReader.this, pathName);
        } else {
            // relative file, resolve against the data directory
            return new SBBinaryInputStream(BinaryReader.this, getDataDirectory().resolve(pathName).toAbsolutePath().toString());
        }
    }
    
    /**
     * Emits every record of one file on port 0, counting those that were sent successfully, and
     * reports that count in the Close event. The stream is closed in the finally block whatever
     * happens.
     */
    private void readFileSend(String pathName) {
        debug("opening binary file: " + pathName);
        SBBinaryInputStream sbBin = null;

        int rowCount = 0;
        try {
            // Open is sent before the file is opened, so a file that fails to open or fails the
            // schema check still produces an Open/Close pair, with Close status 0.
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, 0, null);
            sbBin = createBinaryInputStream(pathName);

            Schema fileSchema = sbBin.getSchema();
            Schema outputSchema = getRuntimeOutputSchema(0);
            // A type mismatch is thrown to the outer catch, which logs it; no tuples are sent for
            // that file.
            if (!outputSchema.sameFieldTypes(fileSchema)) {
                throw new StreamBaseException(String
                        .format(
                                "Operator %s: schema in input file %s is not equivalent to the output port schema."
                                + " Input file schema: %s. Output port schema: %s",
                                getName(), pathName, fileSchema.toHumanString(), outputSchema.toHumanString()));
            }
            while (true) {
                // The running state is checked before each record, so a shutdown stops a file
                // partway through.
                if (debugging || shouldRun()) {
                    Tuple tuple = null;

                    try {
                        // Returns null at end of file. A read error ends this file early, but
                        // tuples already sent stay sent.
                        tuple = sbBin.readReadonlyTuple();
                    } catch(IOException e) {
                        logError(e);
                        break;
                    } catch(StreamBaseException e) {
                        logError(e);
                        break;
                    }
                    if (tuple == null) {
                        debug("EOF reached after " + rowCount + " lines in file " + pathName);
                        break;
                    }
                    try {
                        sendOutput(0, tuple);
                    } catch (StreamBaseException sbe) {
                        logError(sbe);
                        // A failed send skips that record: it is logged, not counted, and no
                        // period sleep follows.
                        continue;
                    }
                    rowCount++;
                    // Example: with a period of 100 ms, 50 records take at least 5 seconds.
                    if (_period != 0) {
                        try {
                            Thread.sleep(_period);
                        } catch (InterruptedException ex) {
                            // ignored
                        }
                    }
                } else {
                    // Reached when not debugging and shouldRun() is false, so the rest of the file
                    // is abandoned.
                    notice("run interrupted after " + rowCount + " lines in file " + pathName);
                    break;
                }
            }
        } catch (IOException e) {
            if (debugging) {
                e.printStackTrace();
            }
            logError(e);
        } catch (StreamBaseException sbe) {
            if (debugging) {
                sbe.printStackTrace();
            }
            logError(sbe);
        } finally {
            // Close errors are swallowed, so they cannot prevent the Close event that follows.
            try {
                if (sbBin != null)
                    sbBin.close();
            } catch (IOException e) {
                // nothing.
            }
        }
        // Placed after the try block, so every call ends with a Close event carrying the number of
        // records sent, e.g. 12 for a file of 12 records that were all sent.
        sendEventTuple(EVENT_TYPE_CLOSE, pathName, null, rowCount, null);
    }

    protected void logError(Exception e) {
        logger.error("Error: " + e.getMessage(), e);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        // Only enqueues the tuple; the file is read later on the run() thread.
        tupleList.add(tuple);
    }

    /**
     * Reports input port 0, the optional control port, as asynchronous.
     */
    public int[] getAsyncInputPorts() {
        return new int[] { 0 };
    }

    /**
     * Any icon kind not listed falls through to null.
     */
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("binary_file_24x24.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("binary_file_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("binary_file_16x16.png");
        }
        return null;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // A file name is required only without a control port; with one, control tuples supply the
        // names and an empty property only matters as the fallback.
        if (this.getFileName().equals("") && !getStartControlPort()) {
            throw new PropertyTypecheckException(this, "FileName", "File Name property must be specified");
        }

        if (getFileName().length() > 0) {
            typecheckFileName();
        }
        if (getSchema().fields().size() < 1)
            throw new PropertyTypecheckException(this, "Schema", "Schema must contain at least 1 field");
        if (getPeriod() < 0)
            throw new PropertyTypecheckException(this, "Period", "Period property must be non-negative");

        // The control port adds 1 input and the event port adds a second output; getPortCounts
        // derives the same counts from the same flags.
        requireInputPortCount(getStartControlPort()? 1 : 0);
        setPortHints(getStartControlPort()? 1 : 0, getStartEventPort()? 2 : 1);
        if (getStartControlPort()) {
            typecheckControlPort();
        }
        // The superclass check publishes the port 0 schema; the event port schema is set only
        // after that.
        super.typecheck();
        if (getStartEventPort()) {
            // The empty prefix names the schema "EventOutputSchema".
            eventOutputSchema = setOutputSchema(getEventOutputPort(), createEventOutputSchema(""));
        }
    }

    /**
     * Checks the schema of the optional control port.
     */
    protected void typecheckControlPort() throws TypecheckException {
        // Only field 0 is checked, and it must be a string. A control schema with no fields
        // passes, and any extra fields are ignored.
        Schema.Field[] fields = getInputSchema(0).getFields();
        // we only care about the first field the file name to read.
        if(fields.length > 0){
            if(fields[0].getDataType()!= DataType.STRING){
                throw new TypecheckException(String.format("Control port field '%s' must be of type '%s', actual type found is '%s'", 
                        fields[0].getName(), DataType.STRING.getName(), fields[0].getDataType().getName()));
            }
        }
    }

    /**
     * When readAsResource is false nothing is checked here. Otherwise the stream is opened only to
     * prove the file exists, then closed in finally.
     */
    protected void typecheckFileName() throws PropertyTypecheckException {
        // just make sure the resource exists.
        InputStream resourceContents = null;
        try {
            if (getReadAsResource()) {
                resourceContents = GetInputStream.getCompressedOrNot(BinaryReader.this, getFileName());
            } 
        }catch (ResourceNotFoundException rnfe) {
            throw new PropertyTypecheckException(this, "FileName", MessageFormat.format(
                    "File Name resource \"{0}\" cannot be found", getFileName()), rnfe);
        } catch (StreamBaseException sbe) {
            throw new PropertyTypecheckException(this, "FileName", MessageFormat.format(
                    "File Name resource \"{0}\" could not be opened", getFileName()), sbe);
        } finally {
            Util.close(resourceContents);
        }
    }

    public Schema[] getProposedInputSchemas(String mainName) {
        // Proposes one input schema, named mainName + "ControlSchema", with a single string field
        // for the path.
        return new Schema[] { createControlPortSchema(mainName)};
    }

    protected Schema createControlPortSchema(String mainName){
        return new Schema(mainName + "ControlSchema", new Schema.Field[] {
                new Schema.Field("Filename", CompleteDataType.forString()),
        });
    }

    @Override
    public void init() throws StreamBaseException {
        // The logger is created before super.init() registers the run thread, so run() never sees
        // a null logger.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        if (getStartEventPort()) {
            // The runtime schema of port 1 replaces the one built during typecheck.
            eventOutputSchema = getRuntimeOutputSchema(getEventOutputPort());
        }
        super.init();
    }

    /**
     * Fields in order: Type, Object and Action as strings, Status as int, and Info as string.
     */
    private Schema createEventOutputSchema(String mainName) {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_TYPE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_OBJECT_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_ACTION_FIELD_NAME));
        fields.add(Schema.createField(DataType.INT, EVENT_OUTPUT_STATUS_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_INFO_FIELD_NAME));
        return new Schema(mainName + "EventOutputSchema", fields);

    }

    /**
     * Fills the event tuple by position and sends it on port 1; build or send errors are logged
     * and never thrown. Example: the Close of a 12-record file sends ("Close", path, null, 12,
     * null).
     */
    public void sendEventTuple(String type, String object, String action, Integer status, String info) {
        if (!getStartEventPort()) {
            return;
        }
        Tuple t = eventOutputSchema.createTuple();
        try {
            // Clearing first leaves any argument that is not set, such as a null status, as a null
            // field.
            t.clear();
            int i = 0;
            t.setString(i++, type);
            t.setString(i++, object);
            t.setString(i++, action);
            if (status != null)
                t.setInt(i, status);
            // The index advances even when status is null, so Info still lands in field 4.
            i++;
            t.setString(i++, info);
            try {
                sendOutput(getEventOutputPort(), t);
            } catch (Exception e) /* Catch and log anything exceptional that happens */{
                logger.error(MessageFormat.format("Error sending event tuple downstream: {0}", e), e);
            }
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error creating event tuple, {0}", ex), ex);
        }
    }

    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        // In debugging mode, each emitted tuple is also logged at info level.
        if (debugging){
            logger.info(String.format("Emitting tuple on port %d: %s", port, tuple.toString(true)));
        }
        super.sendOutput(port, tuple);
    }

    private String adapterPrefix = null;

    /**
     * Built once and cached. Example: an instance named "r1" gives "Binary File Reader(r1): "; a
     * null name gives "Binary File Reader: ". A later rename is not reflected.
     */
    public String getAdapterPrefix() {
        if (adapterPrefix == null) {
            String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : ("(" + instance + ")")) + ": ";
        }
        return adapterPrefix;
    }

    public void notice(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    /**
     * @return the _fileName
     */
    public String getFileName() {
        return _fileName;
    }

    /**
     * @param fileName
     *            the _fileName to set
     */
    public void setFileName(String fileName) {
        _fileName = fileName;
    }


    public boolean getReadAsResource() {
        return readAsResource;
    }

    public void setReadAsResource(boolean readAsResource) {
        this.readAsResource = readAsResource;
    }

    /**
     * @return the _period
     */
    public int getPeriod() {
        return _period;
    }

    /**
     * @param period
     *            the _period to set
     */
    public void setPeriod(int period) {
        _period = period;
    }

    public boolean getStartControlPort() {
        return _startControlPort;
    }

    public void setStartControlPort(boolean startControlPort) {
        _startControlPort = startControlPort;
    }

    public void setStartEventPort(boolean startEventPort) {
        _startEventPort = startEventPort;
    }

    public boolean getStartEventPort() {
        return _startEventPort;
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    public PortCounts getPortCounts() throws TypecheckException {
        // Must match the port hints set in typecheck: 1 input with a control port, 2 outputs with
        // an event port.
        return new PortCounts( _startControlPort? 1 : 0, _startEventPort ? 2 : 1);
    }

    //--------------variables for local testing and debugging-------------------//
    protected boolean debugging = false;
    private boolean stopDebugging = false;

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public boolean isStopDebugging() {
        return stopDebugging;
    }

    public void setStopDebugging(boolean stopDebugging) {
        this.stopDebugging = stopDebugging;
    }

    /**
     * Standalone harness: it enables debugging and DEBUG logging, takes the file path from the
     * first argument, and declares a six-field schema that must match the file's field types. It
     * then typechecks, initializes and runs the adapter on a thread.
     */
    public static void main(String[] args) {
        try {
            BinaryReader adapter = new BinaryReader();
            adapter.debugging = true;
            adapter.setLogLevel(LogLevel.DEBUG);
            // the file to read: the first argument (a file the Binary File Writer made with this schema)
            adapter.setFileName(args.length > 0 ? args[0] : "H:/work/brookline/streambase/sample/adapter/embedded/binaryrw/myfile.bin.gz");
            adapter.setSchema(new Schema(null, new Schema.Field[]{
                    new Schema.Field("MyInt", CompleteDataType.forInt()),
                    new Schema.Field("MyLong", CompleteDataType.forLong()),
                    new Schema.Field("MyDouble", CompleteDataType.forDouble()),
                    new Schema.Field("MyString", CompleteDataType.forString()),
                    new Schema.Field("MyTimestamp", CompleteDataType.forTimestamp()),
                    new Schema.Field("MyIntList", CompleteDataType.forList(CompleteDataType.forInt()))}
                    ));
            adapter.setStartEventPort(true);
            adapter.typecheck();
            adapter.init();
            Thread t = new Thread(adapter);
            t.start();
            // With no control port, run() returns after one read, so join() ends once the file has
            // been fully read.
            Thread.sleep(10000);
            t.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
