package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.FlushTask;
import com.melnodor.sb.adapter.common.Flushable;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.SerializableObject;
import com.melnodor.sb.util.Xml;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

/**
 * This output adapter takes tuples from a stream and writes the binary form of
 * the tuple on a file.
 */
public class BinaryWriter extends OutputAdapter implements Parameterizable, Flushable {
    /**
     * Only the FAIL value is ever tested; any other IfFileExists value, including unknown text,
     * truncates an existing file.
     */
    static final long serialVersionUID = 3628313906494562453L;
    
    /** The name to display as the short name in the property editor tree. */
    public static final String ADAPTER_SHORT_NAME = "Binary File Writer";
    
    /** The name to display in the Author palette in StreamBase Studio. */
    public static final String ADAPTER_NAME = "TIBCO StreamBase Binary File Writer";
    
    /**
     * The default interval in seconds between flushes of buffered data
     * to disk. {@value}
     */
    public static final int DEFAULT_FLUSH_INTERVAL = 1;
    
    /** Constant {@value} milliseconds in one second. */
    public static final int MSEC_PER_SECOND = 1000;
    
    static final int PROTOCOL_VERSION = Protocol.PROTOCOL_VERSION;

    /** Action for {@link #getIfFileExists()} to replace an existing file. */
    public static final String TRUNCATE = "Truncate existing file";
    
    /** Action for {@link #getIfFileExists()} to fail if the file already exists. */
    public static final String FAIL = "Fail";
    
    /**
     * The file name where this Binary File Writer adapter will write tuples
     */
    protected String fileName;
    
    /**
     * Maintains index of output files
     */
    protected AtomicInteger fileIndex = new AtomicInteger(0);
    
    /**
     * Controls action if file already exists. {@link BinaryWriter#TRUNCATE}
     */
    protected String ifFileExists;
    
    /**
     * Only write out each distinct error message once.
     * Use to prevent continuous error messages from filling the logs.
     */
    protected boolean throttleErrorMessages;
    
    /**
     * Sets how often buffers tuples are written to disk. In seconds.
     */
    protected int flushInterval;
    
    /**
     * Control if when we write the data to disk, we also cause the OS to sync it
     * The syncing of data to disk is expensive as it suspends the thread until it is 
     * finished.
     */
    protected boolean syncOnFlush = false;

    /**
     * Write data to disk using GZip compressor.
     */
    protected boolean compressData = false;
    
    /** 
     * Maximum file size, in bytes before roll from one file to the next.
     */
    protected int maxFileSize;
    
    /**
     * Maximum number of seconds to wait between file rolls
     */
    protected int maxRollSecs;
    
    /**
     * The log level used by the adapter. This is independent of the top-level StreamBase
     * log level value.
     */
    protected LogLevel logLevel = LogLevel.INFO;

    private File theFile = null;

    /**
     * Stream used to write tuples to
     */
    protected DataOutputStream outputStream = null;
    /**
     * fileOutputStream is the stream the DataOutputStream wraps, either the GZIP stream or the raw
     * file stream. fileOutputForSync is always the raw file stream.
     */
    protected OutputStream fileOutputStream = null;
    protected FileOutputStream fileOutputForSync = null;

    /**
     * Internal buffer used to collect marshalled tuple data before writing
     * it to disk.
     */
    protected ByteOrderedDataOutput fileBuffer = new ByteOrderedDataOutput(512,
            ByteOrder.nativeOrder());

    
    /** Store any printed messages to avoid bursty rewriting of the same message */
    private final Set<String> errorThrottle = new HashSet<>();
    
    /** Current size of file in bytes for rolled based on size */
    protected long currentFileSize = 0;
    
    /**
     * Task and timer for when writing out to disk.
     */
    private FlushTask flushTask = null;
    private Timer flushTimer = null;
    
    /**
     * Task and timer to roll over to next writer when we have written for a period of time.
     */
    private Timer rollTimer = null;
    
    /**
     * Lock to co-ordinate between the rollOverSeconds timer and the write
     */
    private SerializableObject rollLock = new SerializableObject();
    
    /**
     * Flag to force the opening to use a new file name. This is set by the
     * suspend() command to ensure that we get a unique name for each run
     * of the writer.
     */
    private boolean forceFileRoll = false;
    
    protected Logger logger = getLogger();
    private static int DEFAULT_MIN_MAX_FILE_SIZE = 65536;
    private String adapterPrefix = null;

    private static boolean isDebug2Enabled;
    protected static boolean isDebugEnabled;

    /**
     * Constructor
     */
    public BinaryWriter() {
        super();
        
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);

        setDisplayDescription("The Binary File Writer is an embedded output adapter that "
                + "takes tuples from a stream and writes them to a structured binary file.");

        // Set the port hints so that this type can be used in palettes in the StreamBase Authoring Tool
        setPortHints(1, 0);
        // Set default options and properties
        ifFileExists = TRUNCATE;
        throttleErrorMessages = false;
        outputStream = null;
        flushInterval = DEFAULT_FLUSH_INTERVAL;
        maxFileSize = 0;
        maxRollSecs = 0;
    }

    // AdapterTrait implementation

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("binary_file_24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("binary_file_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("binary_file_16x16.png");
            default:
                return null;
        }
    }

    // AdapterTypeChecker Implementation
    
    @Override
    public void typecheck() throws TypecheckException {

        if (isDebugEnabled) {
            logger.debug("In typecheck");
        }
        if ((fileName == null) || (fileName.length() == 0)){
            throw new PropertyTypecheckException(this, "FileName", "No File Name specified");
        }
        
        if (flushInterval < 0) {
            throw new PropertyTypecheckException(this, "FlushInterval",
                    "Flush Interval cannot be negative");
        }

        // The size must be 0 (no roll) or at least 65536. MaxRollSecs has no check, and a
        // non-positive value means no time roll.
        if ((maxFileSize != 0) && (maxFileSize < DEFAULT_MIN_MAX_FILE_SIZE)) {
            throw new PropertyTypecheckException(this, "MaxFileSize",
                    "Max File Size must be zero (no roll) "
                            + "or greater than " + (DEFAULT_MIN_MAX_FILE_SIZE-1));
        }
        
    }

    // AdapterInitializable Implementation
    
    @Override
    public void init() throws StreamBaseException {
        logger = AdapterUtil.getLogger(this, getLogLevel());
        isDebug2Enabled = logger.isTraceEnabled();
        // These flags are static, so the most recent init sets them for every instance.
        isDebugEnabled = logger.isDebugEnabled();
        if(isDebugEnabled) {
            logger.debug("In init");
        }
        if (fileName == null) {
            return;
        }
    }

    // AdapterOutputHandler implementation
    
    /**
     * Attempt to create the output file
     * @throws StreamBaseException any error 
     */
    protected void openFile() throws StreamBaseException  {
        // The file is locked under the adapter's qualified name before its existence is checked or
        // it is opened.
        if (theFile != null) {
            AdapterUtil.unlockFile(theFile, getFullyQualifiedName());
        }
        theFile = new File(nextOutputFileName());
        AdapterUtil.lockFile(theFile, getFullyQualifiedName());
        if (isDebugEnabled) {
            logger.debug("file: {}", theFile);
        }
        if (theFile.exists()) {
            if (ifFileExists.equals(FAIL)) {
                throw new StreamBaseException(MessageFormat.format("Operator {0}: {1}"
                        + " aleady exists, not overwriting", getName(), theFile));
            }
            try {
                if ( compressData ) {
                    // With compression, the GZIP stream wraps the raw file stream. The raw stream
                    // is kept separately because only it has a file descriptor to sync.
                    fileOutputForSync = new FileOutputStream(theFile,false);
                    fileOutputStream = new GZIPOutputStream(fileOutputForSync);
                } else {
                    fileOutputStream = fileOutputForSync = new FileOutputStream(theFile,false);
                }
                outputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
                currentFileSize = theFile.length();
            } catch (IOException e) {
                throw new StreamBaseException(MessageFormat.format(
                        "Operator {0}: Error opening {1}, {2}", getName(), theFile,
                        e.getMessage()));
            }
        } else {
            try {
                if ( compressData ) {
                    fileOutputForSync = new FileOutputStream(theFile);
                    fileOutputStream = new GZIPOutputStream(fileOutputForSync);
                } else {
                    fileOutputStream = fileOutputForSync = new FileOutputStream(theFile);
                }
                outputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
                currentFileSize = 0;
            } catch (IOException ioException) {
                throw new StreamBaseException(MessageFormat.format(
                        "Operator {0}: was unable to create file {1}", getName(), theFile));
            }
        }
        try {
            synchronized (outputStream) {
                //notice we serialize an empty tuple, we do not care about the tuple in the header.
                writeHeader(getRuntimeInputSchema(0).createTuple());                
            }
        } catch (IOException e) {
            throw new StreamBaseException(MessageFormat.format(
                    "Operator {0}: Error writing header to {1}, {2}", getName(), theFile,
                    e.getMessage()));
        }
    }

    /**
     * Flush any tuples that have been processed to the file.
     * Do nothing if not active.
     */
    public void flush() throws IOException {
        synchronized (rollLock) {
            if (outputStream != null) {
                outputStream.flush();
                // outputStream.flush only pushes data out of the BufferedOutputStream. A sync also
                // forces operating system buffers to the device and blocks until that is done.
                if ( syncOnFlush ) {
                    fileOutputStream.flush();
                    if (fileOutputForSync != null) {
                        fileOutputForSync.getFD().sync();
                    }
                }
            }
        }
    }

    /**
     * AdapterOutputHandler.processTuple implementation. This
     * implementation is what accumulates the streams tuples into the file buffer
     * and handles file roll overs based on file size or time.
     */
    @Override
    public void processTuple(int inputPort, final Tuple  tuple ) throws 
            StreamBaseException {
        if(isDebug2Enabled ) {
            debug2("In processTuple");
        }
        
        // rollLock keeps the timer-driven close and reopen in RollSecsTask from interleaving with
        // a tuple write.
        synchronized (rollLock) {
            // openFile is outside the try, so a failure to open is thrown to the caller. Write
            // errors below are only logged, and processing continues with the next tuple.
            if (outputStream == null) {
                openFile();
            }
            try {
                // Ensure we start timer after having received a tuple. 
                if (getMaxRollSecs() > 0 && rollTimer == null) {
                    if (isDebug2Enabled) {
                        logger.debug(MessageFormat.format("Creating Roll Task at {0} secs", getMaxRollSecs()));
                    }
                    rollTimer = new Timer();
                    rollTimer.schedule(new RollSecsTask(), 
                            getMaxRollSecs() * MSEC_PER_SECOND, // start at n seconds
                            getMaxRollSecs() * MSEC_PER_SECOND); // and on every n seconds
                }
                
                // fileBuffer is reused for every tuple. Resetting it to 0 makes the position after
                // serialize equal this tuple's byte length.
                fileBuffer.setPosition(0);
                tuple.serialize(fileBuffer);
                int bytesUsed = fileBuffer.getPosition();
                
                // The limit is checked before this record is written, so a file is closed before
                // it would reach the limit. For example, with a limit of 65536, 65500 bytes
                // counted and a 40 byte tuple, 65540 >= 65536 causes a roll. The new file's header
                // bytes are not added to the count.
                if (getMaxFileSize() > 0 && 
                        (currentFileSize + bytesUsed) >= 
                            getMaxFileSize() ) {
                    // closeFile also cancels and clears the roll timer, so a size-based roll
                    // restarts the time window when the next tuple arrives.
                    closeFile();
                    openFile();
                    startTimer();
                }
                // Writes lock on the stream object, the same lock openFile takes while writing the
                // header.
                synchronized (outputStream) {
                    outputStream.writeInt(bytesUsed); //record len
                    outputStream.write(fileBuffer.getBuffer(),0, bytesUsed); //tuple data
                }
                // Each record costs its length prefix (a 4 byte int) plus the tuple bytes. With
                // compression this counts bytes handed to the compressor, not bytes on disk.
                currentFileSize += bytesUsed + 4;
                
                if (isDebug2Enabled) {
                    logger.debug(tuple.toString());
                }

                // A zero interval means no flush timer exists, so every tuple is flushed here.
                if (getFlushInterval() == 0) {
                    flush();
                }
            }
            catch (Exception e) {
                logError(e);
                logError("Error writing tuple to '" + getCurrentFileName() + "', " + e.getMessage());
            }
        }
    }

    protected String getCurrentFileName() {
        return theFile == null ? "" : theFile.toString();
    }

    protected void logError(Exception e) {
        logger.error("Error: " + e.getMessage(), e);
    }

    /**
     * Write the binary file header: the protocol version number, the byte order flag,
     * and the length-prefixed XML representation of the schema.
     * @param tuple Tuple we're working for so we can get the input schema.
     * @throws IOException on any write error.
     */
    protected void writeHeader(Tuple tuple) throws IOException {
        // File layout: protocol version, byte order flag, schema XML length and bytes, then
        // records of an int length followed by that many tuple bytes.
        outputStream.writeInt(PROTOCOL_VERSION);
        
        // write the byte order
        outputStream.writeInt(tuple.getByteOrder() == ByteOrder.BIG_ENDIAN ? 1 : 0);

        String xmlString = Xml.serialize(tuple.getSchema().as_xml());
        
        // getBytes uses the platform default charset. The length written is the byte count, not
        // the character count.
        byte[] xmlStringBytes = xmlString.getBytes();
        outputStream.writeInt(xmlStringBytes.length);
        outputStream.write(xmlStringBytes);    
        flush();
    }
        
    private void startTimer() {
        if (getFlushInterval() > 0) {
            flushTimer = new Timer();
            flushTask = new FlushTask(this);
            // The first flush runs at once, then every interval. For example, 1 second gives 1000
            // ms.
            flushTimer.schedule(flushTask, 0, MSEC_PER_SECOND * getFlushInterval());
        }
    }

    // AdapterSuspendable Implementation
    @Override
    public void resume() throws StreamBaseException {
        synchronized (rollLock) {
            openFile();
        }
        startTimer();
    }

    @Override
    public void suspend() {
        forceFileRoll = true;
        closeFile();
    }
    
    /**
     * AdapterTrait Implementation
     */
    @Override
    public void shutdown() {
        closeFile();
        if (theFile != null) {
            AdapterUtil.unlockFile(theFile,getFullyQualifiedName());
        }
    }
    
    protected void closeFile() {
        
        if (flushTimer != null) {
            flushTimer.cancel();
        }
        if ( rollTimer != null ) {
            rollTimer.cancel();
            rollTimer = null;
        }
        try {
            // Flush errors are logged, not thrown, so close still goes ahead.
            flush();
        }
        catch (IOException ioe) {
            logError(ioe);
        }
        synchronized (rollLock) {
            if (outputStream != null) {
                try {
                    if (isDebugEnabled) {
                        logger.debug("closefile: " + getCurrentFileName() + " size: " + currentFileSize);
                    }
                    // Closing the DataOutputStream closes the whole chain and ends the GZIP stream.
                    // The fields are cleared so the next tuple reopens a file.
                    outputStream.close();
                    outputStream = null;
                    fileOutputStream = null;
                    fileOutputForSync = null;
                } catch (IOException ioe) {
                    logError(ioe);
                }
            }
        }
    }
    
    /**
     * Convenience for simple logging
     * 
     * @return the logger line prefix
     */
    public String getAdapterPrefix() {
        // The prefix is built once, so a name set later is not reflected.
        if (adapterPrefix == null) {
            String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME 
                    + (instance == null ? "" : "(" + instance + ")") + ": ";
        }

        return adapterPrefix;
    }
    
    /**
     * Convenience method to ease the use of toggling debug statements
     * 
     * @param message
     */
    public void debug2(String message) {
        if (isDebug2Enabled) {
            logger.debug(message);
        }
    }
    
    /**
     * Convenience method to write to logger unless throttle enabled and error
     * message is exact copy of a previously saved message.
     * 
     * @param message
     */
    protected void logError(String message) {
        if (throttle(message) ) {
            return;
        }
        
        logger.error("Error: " + message);
    }
    
    /**
     * Convenience method to write to logger unless throttle enabled and warning
     * message is exact copy of a previously saved message.
     * 
     * @param message
     */
    protected void logWarning(String message) {
        if (throttle(message) ) {
            return;
        }

        // Warnings are logged at error level, with a "Warning" prefix.
        logger.error("Warning: " + message);
    }
    
    /**
     * Do not throttle unless {@link #isThrottleErrorMessages()} is true.
     * If the message has already been saved do not log it.
     * 
     * @param message
     *            message to check
     * @return true on throttled message, false means log message
     */
    boolean throttle(String message) {
        if (isThrottleErrorMessages() && errorThrottle.contains(message)) {
            return true;
        }
        // Every message is recorded, even when throttling is off, so turning it on later
        // suppresses messages already seen.
        errorThrottle.add(message);
        return false;
    }

    // Properties Methods

    /**
     * Returns the throttleErrorMessages
     * 
     * @return THe stored value of {@link #throttleErrorMessages}
     */
    public boolean isThrottleErrorMessages() {
        return throttleErrorMessages;
    }

    /**
     * Set the throttleErrorMessages
     * 
     * @param throttleErrorMessages
     */
    public void setThrottleErrorMessages(boolean throttleErrorMessages) {
        this.throttleErrorMessages = throttleErrorMessages;
    }

    /**
     * Get fileName
     * @return name of output file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set the value of fileName
     * @param file value to set fileName
     */
    public void setFileName(String file) {
        this.fileName = file;
    }

    /**
     * Get the action if the file already exists.
     * 
     * @return current state of property
     */
    public String getIfFileExists() {
        return ifFileExists;
    }

    /**
     * Set the action to perfrom when the out put file already exists.
     * 
     * @param ifFileExists the action to set
     */
    public void setIfFileExists(String ifFileExists) {
        this.ifFileExists = ifFileExists;
    }

    /**
     * @return the flushInterval
     */
    public int getFlushInterval() {
        return flushInterval;
    }
    
    /**
     * Sets how often data is flushed to disk.
     * 
     * @param flushInterval
     *            Number of seconds to wait between flushes, zero = flush every
     *            write.
     */
    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    /**
     * @return the maximum file size in bytes
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Set the maximum file size, in bytes, before the next file is switched to.
     * Value of zero is no max.
     * 
     * @param maxFileSize the maxFileSize to set
     */
    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * @return the maximum rollover second interval.
     */
    public int getMaxRollSecs() {
        return maxRollSecs;
    }

    /**
     * Set the number of seconds between each file roll over.
     * @param maxRollSecs the maxRollSecs to set
     */
    public void setMaxRollSecs(int maxRollSecs) {
        this.maxRollSecs = maxRollSecs;
    }

    /**
     * @return the current state of the sync on flush option
     */
    public boolean isSyncOnFlush() {
        return syncOnFlush;
    }

    /**
     * Set the requested state of the sync on flush.
     * @param syncOnFlush the state for sync on flush
     */
    public void setSyncOnFlush(boolean syncOnFlush) {
        this.syncOnFlush = syncOnFlush;
    }
    
    /**
     * @return the current state of the data compression flag.
     */
    public boolean isCompressData() {
        return compressData;
    }

    /**
     * Set the compress data state
     * @param CompressData the state to make it
     */
    public void setCompressData(boolean CompressData) {
        this.compressData = CompressData;
    }

    
    /**
     * Returns the current log level used by the adapter. Separate from the top-level
     * StreamBase Engine log level value.
     * @return the current log level
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the log level used by the adapter. Separate from the top-level StreamBase Engine
     * log level value.
     * @param level associated with this adapter.
     */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
    
    /**
     * Time based roller that knows about the main closeFile routines.
     * This ensures syncronization of file access
     */
    class RollSecsTask extends TimerTask {
        BinaryWriter _theWriter;
        
        /**
         * No args constructor
         */
        RollSecsTask() {
            logger.debug("Starting time based roller");
        }
        
        @Override
        public void run() {
            debug2("Doing a time based roll");
            // This runs on the roll timer's own thread. Holding rollLock means processTuple never
            // sees the stream half closed. If the open fails, outputStream stays null and the next
            // tuple tries to open again.
            synchronized (rollLock) {
                closeFile();
                try {
                    openFile();
                } catch (StreamBaseException e) {
                    logger.error("Time based roller got an unexpected error opening the next output file.");
                }
            }
            // restart it.
            startTimer();
        }
    }
    
    /**
     * Generate the output file name based on the primary name set with {@link #setFileName(String)} and
     * if have specified a maximum file size or the maximum amount of time to wait before the next file.
     * 
     * @return The output directory and file name for the next writer
     * @throws StreamBaseException in case of file path was malformed.
     */
    protected String nextOutputFileName() throws StreamBaseException {
        try {
            // A relative name is resolved against the data directory. An IOException from that
            // lookup is rethrown as a StreamBaseException.
            if (new File(fileName).isAbsolute()) {
                // User has specified an absolute path
                return getRollfileName(fileName);
            } else {
                // relative names are resolved against the data directory
                return getRollfileName(getDataDirectory().resolve(fileName).toAbsolutePath().toString());
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Return a unique file name by appending an index number when forced to roll
     * or when a maximum file size or roll interval is set. The rolled over files
     * have a six digit decimal number with a prefix '.'.
     * 
     * @param fileName
     *            value to base the name on.
     * @return if need roll over then a new file name else the given file name
     */
    protected String getRollfileName(String fileName) {
        // Once suspend() has set forceFileRoll it stays set, so every later open also gets an
        // indexed name. A negative size or seconds value counts as "no roll" here, as it does in
        // processTuple.
        if (forceFileRoll || maxFileSize > 0 || maxRollSecs > 0) {
            // The index is appended with at least six digits: "out.bin" with index 7 gives
            // "out.bin.000007". Above 999999 the number simply grows longer. getAndIncrement keeps
            // each name in one run distinct.
            return MessageFormat.format("{0}.{1,number,000000}", fileName, fileIndex.getAndIncrement());
        } else {
            return fileName;
        }
    }
}
