/*
 * Runs FTP commands for each input tuple and reports how each one went on a status output port,
 * with an optional second port for transfer progress. Settings arrive through bean setters.
 * typecheck checks them and builds the output schemas. init binds the runtime schemas and logger.
 * resume creates the worker pool. For each tuple, processTuple resolves the command and validates
 * the settings, including local file access. It then copies the tuple and runs
 * FTPTransfer.executeFTPCommand, either inline or on the executor. suspend and shutdown drain the
 * pool, and the next resume builds a new one.
 */
package com.melnodor.sb.operator.ftp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A StreamBase Operator that provides a way to run FTP commands. This can be
 * especially useful in the execution of programmatic file transfers
 * 
 */
public class FTPTransferOperator extends Operator implements Parameterizable {

    /**
     * Field names of the progress tuple; createProgressSchema declares them and sendProgressUpdate
     * fills them through the same constants, so renaming one here keeps both sides matched.
     */
    private static final String INPUT_TUPLE_FIELD_NAME = "inputTuple";

    /** The name of the field that provides progress updates. */
    private static final String BYTES_TRANSFERRED_FIELD_NAME = "bytesTransferred";
    private static final String TOTAL_BYTES_TRANSFERRED_FIELD_NAME = "totalBytesTransferred";

    /**
     * The quotes are part of the value, matching the hostname property being declared as an
     * expression parameter in the bean info.
     */
    private static final String LOCALHOST = "\"localhost\"";
    private static final int DEFAULT_FTP_PORT = 21;
    private static final int DEFAULT_NUM_RETRIES = 0;
    public static final long serialVersionUID = 1175627897900L;
    /**
     * Used only for the port hints; getPortCounts raises the real output count to two when
     * progress updates are enabled.
     */
    private static final int TOTAL_INPUT_PORTS = 1;
    private static final int TOTAL_OUTPUT_PORTS = 1;

    /**
     * Output port indices: status always exists at 0, while progress at 1 exists only when
     * enableProgressUpdates was true at typecheck.
     */
    private static final int STATUS_OUTPUT_PORT = 0;
    private static final int PROGRESS_OUTPUT_PORT = 1;
    private static final int DEFAULT_POLL_PERIOD_SECONDS = 5;
    /**
     * Read once from a system property when the class loads, defaulting to 10000 ms; it bounds how
     * long shutdownExecutor waits for queued commands to finish.
     */
    private static final long AWAIT_TERMINATION_MS = Util.getLongSystemProperty("streambase.ftp-operator.await-terminiation-ms", 10000L);

    private static final String DISPLAY_NAME = "TIBCO StreamBase FTP Operator";
    private static final String DISPLAY_SHORT_NAME = "FTP";

    /**
     * Status values: ERROR marks a tuple rejected by validation before any FTP work, FAILED marks
     * a command that threw while executing, SUCCESS marks one that completed.
     */
    private static final String COMMAND = "COMMAND";
    private static final String ERROR = "ERROR";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILED = "FAILED";

    /**
     * Filled with the raw command string, so an unparseable name appears in the message as the
     * user typed it.
     */
    private static final String VALID_COMMAND_FORMAT = "The provided command, %s,  is invalid. The following is "
            + "a list of valid commands: " + FTPTransfer.Command.getNamesAsString();

    private static final String NEEDS_PROTOCOL_CMD = "If Command is " + FTPTransfer.Command.FREE_FORM.toString() + " or empty, "
            + "then the Protocol Command " + "Field in the Protocol Command Options tab must be specified.";

    private static final String SUCCESS_FORMAT = "The %s command completed successfully.";

    /**
     * Parsed from commandString by setCommand; processTuple uses it only when commandString is not
     * empty.
     */
    private FTPTransfer.Command command;
    private int numRetries;
    private boolean passiveMode;
    private int pollPeriod;
    /**
     * Default 1024; typecheck rejects negative sizes but allows 0.
     */
    private int bufferSize = 1024;
    private String hostname;
    private int port;
    private String username;
    private String password;
    private String localFile;
    private boolean localFileIsResource;
    private String remoteFile;
    private LogLevel logLevel = LogLevel.INFO; // Default level
    private FTPTransfer.FileType fileType = FTPTransfer.FileType.ASCII;
    private boolean asynchronousOperation = true;
    private boolean enableProgressUpdates = false;
    /**
     * Passed to createExecutor on each resume; typecheck accepts 0 and above.
     */
    private int numWorkerThreads = 1;
    private String protocolCommand;
    private String protocolParams;
    /**
     * typecheck rejects negative values; the constructor starts it at 0.
     */
    private int transferTimeout;

    /* Instance Variables */
    private Logger logger = null;

    /**
     * Both are set in init from the runtime input schema of port 0 and are read by fillResultTuple
     * for every tuple.
     */
    private Schema inputSchema = null;
    private Schema.Field[] fields = null;
    private String commandString;
    private String fileTypeString;
    /**
     * Created in resume and set back to null by shutdownExecutor, so it exists only while the
     * operator is running.
     */
    private ExecutorService executor;
    /**
     * Built in typecheck and given its runtime logger and schema in init, so init depends on
     * typecheck having run first.
     */
    private StatusPort statusPort;

    /**
     * Stays null unless progress updates were enabled at typecheck; sendProgressUpdate uses that
     * null as its on/off switch.
     */
    private Schema progressSchema;

    /**
     * Constructor for FTPTransferOperator.
     */
    public FTPTransferOperator() {
        setPassiveMode(true);
        setNumRetries(DEFAULT_NUM_RETRIES);
        setPollPeriod(DEFAULT_POLL_PERIOD_SECONDS);
        setHostname(LOCALHOST);
        setPort(DEFAULT_FTP_PORT);
        // Set through the string setter so that fileTypeString and the parsed fileType enum start
        // out paired.
        setFileType(FTPTransfer.FileType.ASCII.name());
        setTransferTimeout(0);

        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(DISPLAY_SHORT_NAME);
        setDisplayDescription("The FTP operator is a global Java operator "
                + "that provides a way to run FTP commands through a "
                + "Java-based FTP client. This is especially useful " + "for the execution of programmatic file transfers.");

        setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    /**
     * This implementation delivers an operator icon
     */
    public URL getIconResource(IconKind iconType) {

        // Only the three listed icon kinds have images; any other kind gets null.
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            // 48px-square operator icon for over the main drawpane
            return this.getClass().getResource("FTP-48.png");
        case PALETTE_ICON_LARGE:
            // 32px-square operator icon for palette list
            return this.getClass().getResource("FTP-32.png");
        case PALETTE_ICON_SMALL:
            // 16px-square operator icon for palette list
            return this.getClass().getResource("FTP-16.png");
        default:
            return null;
        }
    }

    @Override
    public int[] getAsyncInputPorts() {
        // When asynchronous, input port 0 is declared async; otherwise null is returned.
        return this.asynchronousOperation ? new int[] { 0 } : null;
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Example: with progress updates enabled this returns one input and two outputs, otherwise
        // one of each.
        int outPorts = 1;
        if (this.isEnableProgressUpdates()) {
            outPorts++;
        }
        return new PortCounts(TOTAL_INPUT_PORTS, outPorts);
    }

    /**
     * Typecheck method. This method throws an error if the number of input
     * ports is different than the number specified.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // The numeric settings are checked before any output schema is set, so a bad value stops
        // typecheck before the ports are configured.
        requireInputPortCount(TOTAL_INPUT_PORTS);

        if (this.transferTimeout < 0) {
            throw new TypecheckException("The Transfer Timeout must be 0 or greater.");
        }

        if (this.numWorkerThreads < 0) {
            throw new TypecheckException("The number of worker threads must be 0 or greater.");
        }
        if (this.pollPeriod <= 0) {
            throw new TypecheckException("The poll period must be a positive integer.");
        }
        if (this.numRetries < 0) {
            throw new TypecheckException("The number of retry attempts must be a non-negative integer");
        }
        if (this.bufferSize < 0) {
            throw new TypecheckException("The buffer size must be a non-negative integer");
        }

        // Input index 0 is reused here through the status-port constant, since both happen to be
        // 0; StatusPort derives the status schema from that input schema.
        Schema s = getInputSchema(STATUS_OUTPUT_PORT);

        // getLogger may still be null at this point; init later calls setLogger with the real
        // logger.
        this.statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(), s);
        setOutputSchema(STATUS_OUTPUT_PORT, this.statusPort.getSchema());

        // The progress port gets its schema only when enabled, matching the port count from
        // getPortCounts.
        if (this.isEnableProgressUpdates()) {
            createProgressSchema();
            setOutputSchema(PROGRESS_OUTPUT_PORT, this.progressSchema);
        }
    }

    /**
     * Proposes a control schema with one field per command setting, named after the properties
     * shown in the bean info.
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // We require a tuple with the correct fields to issue a command
        Schema schema = new Schema(mainName + "ControlSchema", new Schema.Field[] {
                new Schema.Field("Command", CompleteDataType.forString()),
                new Schema.Field("Hostname", CompleteDataType.forString()), new Schema.Field("Port", CompleteDataType.forInt()),
                new Schema.Field("Username", CompleteDataType.forString()),
                new Schema.Field("Password", CompleteDataType.forString()),
                new Schema.Field("LocalFile", CompleteDataType.forString()), new Schema.Field("LocalFileIsResource", CompleteDataType.forBoolean()),
                new Schema.Field("RemoteFile", CompleteDataType.forString()),
                new Schema.Field("FTPCommand", CompleteDataType.forString()), new Schema.Field("FTPCommandParams", CompleteDataType.forString()) });
        return new Schema[] { schema };
    }

    private void createProgressSchema() {
        // Nests the whole input tuple under INPUT_TUPLE_FIELD_NAME so each progress update can be
        // tied back to the tuple that started the transfer.
        this.progressSchema = new Schema(null, new Schema.Field[] {
                new Schema.Field(TOTAL_BYTES_TRANSFERRED_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(BYTES_TRANSFERRED_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(INPUT_TUPLE_FIELD_NAME, CompleteDataType.forTuple(getInputSchema(0))) });
    }

    /**
     * Checks local file access for the configured command. Read commands need an existing,
     * readable file unless the local file is a resource. For write commands an empty file is created if absent, so this check can
     * leave a file on disk even when the transfer later fails. Commands with no local file always
     * pass.
     */
    private void checkInputFileName(FTPTransfer.Command command) throws TypecheckException {
        // The message stays null unless an exception picks a specific text; otherwise the generic
        // access message is built from accessType.
        String typeCheckMessage = null;
        boolean haveAccess = false;
        String accessType = null;
        try {
            if (FTPTransfer.Command.isLocalRead(command)) {
                // A null localFile makes the File constructor throw NullPointerException, which
                // lands in the "No local file name given" branch.
                File local = new File(this.localFile);
                // For a resource the short-circuit skips the disk check, so only the name has to
                // be non-null.
                haveAccess = this.localFileIsResource || local.canRead();
                accessType = "READ";
            } else if (FTPTransfer.Command.isLocalWrite(command)) {
                File local = new File(this.localFile);
                try {
                    // Returns false when the file already exists; either way canWrite below
                    // decides access.
                    boolean created = local.createNewFile();
                    if (created) {
                        local.setWritable(true);
                    }
                } catch (IOException e) {
                    /*
                     * Ignored; write access is checked below.
                     */
                }

                haveAccess = local.canWrite();
                accessType = "WRITE";
            } else {
                // Commands that neither read nor write a local file need no file at all.
                haveAccess = true;
            }
        } catch (NullPointerException e) {
            typeCheckMessage = "No local file name given";
        } catch (SecurityException e) {
            typeCheckMessage = String.format("This application does not have permission to access the " + "file: %s", this.localFile);
        }
        // Example: a read command for a missing file gives canRead false and no message, so the
        // text reads "does not have READ access to the file: " plus the path.
        if (!haveAccess) {
            throw new TypecheckException(typeCheckMessage == null ? String.format(
                    "This application does not have %s access to the file: %s", accessType, this.localFile) : typeCheckMessage);
        }
    }

    @Override
    public void init() throws StreamBaseException {
        // The logger is rebuilt here at the configured level, replacing the null that typecheck
        // saw.
        super.init();
        // Get the correct logger.
        this.logger = AdapterUtil.getLogger(this, getLogLevel());

        // The runtime schema is the one fillResultTuple copies into, so copies match what the
        // engine actually delivers.
        this.inputSchema = getRuntimeInputSchema(0);

        // statusPort exists only if typecheck ran; its schema is swapped for the runtime one on
        // output port 0.
        this.statusPort.setLogger(this.logger);
        this.statusPort.setSchema(getRuntimeOutputSchema(0));

        this.fields = this.inputSchema.getFields();
    }

    @Override
    public void processTuple(int inputPort, final Tuple tuple) throws StreamBaseException {

        // The parameter object is built from the incoming tuple before any checks and handed to
        // the command unchanged.
        final FTPParameterObject params = new FTPParameterObject(tuple, this);
        // Example: an empty commandString resolves to FREE_FORM whatever the parsed enum holds,
        // while a non-empty but unknown name resolves to the parsed value, which validateCommand
        // checks for null.
        final FTPTransfer.Command resolvedCommand = Util.isEmpty(this.commandString) ? FTPTransfer.Command.FREE_FORM : this.command;

        final Tuple causeTuple;
        // Checks the command, then the host, port and files, then copies the tuple; the first
        // failure sends ERROR with the original tuple, and nothing is executed.
        try {
            validateCommand(resolvedCommand, tuple);
            validateProperties(resolvedCommand);
            // The copy, not the live input tuple, is what status and progress output carry,
            // including output from worker threads.
            causeTuple = fillResultTuple(tuple);
        } catch (StreamBaseException e) {
            this.statusPort.onStatus(COMMAND, ERROR, null, e.getMessage(), tuple);
            return;
        }

        // In async mode the status tuple is emitted later from a worker thread, so statuses can
        // arrive out of input order when there is more than one worker.
        if (isAsynchronousOperation()) {
            this.executor.submit(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    executeCommand(causeTuple, params, resolvedCommand);
                    return null;
                }
            });
        } else {
            // In synchronous mode the FTP work and its status output happen on the calling thread
            // before processTuple returns.
            executeCommand(causeTuple, params, resolvedCommand);
        }

    }

    /**
     * Sends exactly one status per executed command: FAILED with the exception message or SUCCESS
     * with the formatted text, both carrying the server reply and the copied tuple.
     */
    private void executeCommand(Tuple causeTuple, FTPParameterObject params, FTPTransfer.Command resolvedCommand) {
        try {
            FTPTransfer.executeFTPCommand(params, resolvedCommand);
        } catch (StreamBaseException e) {
            this.statusPort.onStatus(COMMAND, FAILED, params.getReply(), e.getMessage(), causeTuple);
            return;
        }
        this.statusPort.onStatus(COMMAND, SUCCESS, params.getReply(),
                String.format(SUCCESS_FORMAT, resolvedCommand.toString()), causeTuple);
    }

    /**
     * Emits one progress tuple with the running total and the latest chunk size; nothing is sent
     * when progressSchema is null.
     */
    protected void sendProgressUpdate(long totalBytesTransferred, int bytesTransferred, Tuple inputTuple) {
        try {
            if (this.progressSchema != null) {
                Tuple progress = this.progressSchema.createTuple();
                progress.setLong(TOTAL_BYTES_TRANSFERRED_FIELD_NAME, totalBytesTransferred);
                progress.setInt(BYTES_TRANSFERRED_FIELD_NAME, bytesTransferred);
                progress.setTuple(INPUT_TUPLE_FIELD_NAME, inputTuple);
                sendOutput(PROGRESS_OUTPUT_PORT, progress);
            }
        } catch (StreamBaseException e) {
            this.logger.error(String.format("Exception sending tuple to port 1.", this.port), e);
        }
    }

    /**
     * Copies each field by name into a new tuple of the runtime input schema, so the result has
     * exactly the fields the schema lists.
     */
    private Tuple fillResultTuple(Tuple input) throws StreamBaseException {
        Tuple inner = this.inputSchema.createTuple();
        for (int i = 0; i < this.fields.length; i++) {
            Schema.Field f = this.fields[i];
            String fname = f.getName();
            inner.setField(fname, input.getField(f));
        }

        return inner;
    }

    /**
     * A null resolved command means the name did not parse; FREE_FORM additionally requires a
     * non-empty protocol command.
     */
    private void validateCommand(FTPTransfer.Command resolvedCommand, Tuple inputTuple) throws StreamBaseException {
        if (resolvedCommand == null) {
            throw new StreamBaseException(String.format(VALID_COMMAND_FORMAT, this.commandString));
        }

        if (resolvedCommand.equals(FTPTransfer.Command.FREE_FORM) && Util.isEmpty(this.protocolCommand)) {
            throw new StreamBaseException(NEEDS_PROTOCOL_CMD);
        }
    }

    /**
     * Checks the operator-level settings in order: hostname, port, local file access, then remote
     * file for commands that need one.
     */
    private void validateProperties(FTPTransfer.Command command) throws StreamBaseException {
        if (Util.isEmpty(this.hostname)) {
            throw new StreamBaseException("The server's hostname (or ip address) must be " + "specified");
        }

        // Example: 21 passes, while -1 and 65536 are rejected; 0 is accepted.
        if (this.port < 0 || this.port >= 65536) {
            throw new StreamBaseException("The port must be between 0 and 65535 inclusive.");
        }

        // TypecheckException is a StreamBaseException here, so an access failure reaches
        // processTuple's catch and becomes an ERROR status.
        checkInputFileName(command);

        if (Util.isEmpty(this.remoteFile) && command.needsRemoteFile()) {
            throw new StreamBaseException(String.format("The command %s needs a remote " + "file to be specified.",
                    command.toString()));
        }

    }

    @Override
    public void resume() throws Exception {
        // A new executor is built on every resume because suspend and shutdown discard the
        // previous one.
        super.resume();
        this.executor = getRuntimeEnvironment().createExecutor(this.numWorkerThreads);
    }

    @Override
    public void suspend() throws Exception {
        super.suspend();
        // Waits for queued commands before the operator is suspended.
        shutdownExecutor();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        shutdownExecutor();
    }

    /**
     * shutdown stops new submissions but lets commands already queued run; the wait is capped at
     * AWAIT_TERMINATION_MS.
     */
    private void shutdownExecutor() {
        if (this.executor != null) {
            this.executor.shutdown();
            try {
                this.executor.awaitTermination(AWAIT_TERMINATION_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait is only logged; the pool is dropped either way.
                if (this.logger.isErrorEnabled()) {
                    this.logger.error("Error on executor shutdown for operator: " + getName(), e);
                }
            } finally {
                // Clearing the field makes a second call a no-op, which matters because both
                // suspend and shutdown call this.
                this.executor = null;
            }
        }
    }
    
    /**
     * @return the logger
     */
    public Logger getLogger() {
        // Returns null until init has run.
        return this.logger;
    }

    /**
     * Return the FTP command used within the ftp transfer operation.
     * 
     * @return the parsed command
     */
    public FTPTransfer.Command getFTPCommand() {
        // Returns the parsed enum; getCommand returns the raw string that property editing uses.
        return this.command;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return this.commandString;
    }

    /**
     * @param command
     *            the command to set
     */
    public void setCommand(String command) {
        // Keeps the raw text for error messages and the empty check in processTuple, and the
        // parsed enum for execution.
        this.commandString = command;
        this.command = FTPTransfer.Command.fromString(command);
    }

    /**
     * @return the numRetries
     */
    public int getNumRetries() {
        return this.numRetries;
    }

    /**
     * @param numRetries
     *            the numRetries to set
     */
    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
    }

    /**
     * @return the passiveMode
     */
    public boolean isPassiveMode() {
        return this.passiveMode;
    }

    /**
     * @param passiveMode
     *            the passiveMode to set
     */
    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    /**
     * @return the pollPeriod
     */
    public int getPollPeriod() {
        return this.pollPeriod;
    }

    /**
     * @param pollPeriod
     *            the pollPeriod to set
     */
    public void setPollPeriod(int pollPeriod) {
        this.pollPeriod = pollPeriod;
    }

    /**
     * @return the bufferSize
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * @param bufferSize
     *            the bufferSize to set
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * @return the hostname
     */
    public String getHostname() {
        return this.hostname;
    }

    /**
     * @param hostname
     *            the hostname to set
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the localFile
     */
    public String getLocalFile() {
        return this.localFile;
    }

    /**
     * @param localFile
     *            the localFile to set
     */
    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    /**
     * @return the localFileIsResource
     */
    public boolean getLocalFileIsResource() {
        return this.localFileIsResource;
    }

    /**
     * @param localFileIsResource
     *            the localFileIsResource to set
     */
    public void setLocalFileIsResource(boolean localFileIsResource) {
        this.localFileIsResource = localFileIsResource;
    }

    /**
     * @return the remoteFile
     */
    public String getRemoteFile() {
        return this.remoteFile;
    }

    /**
     * @param remoteFile
     *            the remoteFile to set
     */
    public void setRemoteFile(String remoteFile) {
        this.remoteFile = remoteFile;
    }

    /**
     * Returns the enum version of the file type.
     * 
     * @return A value from the FileType enum.
     */
    public FTPTransfer.FileType getRealFileType() {
        return this.fileType;
    }

    /**
     * @return the fileType
     */
    public String getFileType() {
        return this.fileTypeString;
    }

    /**
     * @param fileType
     *            the fileType to set
     */
    public void setFileType(String fileType) {
        this.fileTypeString = fileType;
        // Keeps the string and the parsed enum paired; getFileType returns the string and
        // getRealFileType returns the enum.
        this.fileType = FTPTransfer.FileType.fromString(fileType);
    }

    /**
     * @return the asynchronousOperation
     */
    public boolean isAsynchronousOperation() {
        return this.asynchronousOperation;
    }

    /**
     * @param asynchronousOperation
     *            the asynchronousOperation to set
     */
    public void setAsynchronousOperation(boolean asynchronousOperation) {
        this.asynchronousOperation = asynchronousOperation;
    }

    /**
     * @return the numWorkerThreads
     */
    public int getNumWorkerThreads() {
        return this.numWorkerThreads;
    }

    /**
     * @param numWorkerThreads
     *            the numWorkerThreads to set
     */
    public void setNumWorkerThreads(int numWorkerThreads) {
        this.numWorkerThreads = numWorkerThreads;
    }

    public boolean shouldEnableNumWorkerThreads() {
        // Worker thread count matters only in asynchronous mode, so it follows the asynchronous
        // flag.
        return this.asynchronousOperation;
    }

    /**
     * @return the enableProgressUpdates
     */
    public boolean isEnableProgressUpdates() {
        return this.enableProgressUpdates;
    }

    /**
     * @param enableProgressUpdates
     *            the enableProgressUpdates to set
     */
    public void setEnableProgressUpdates(boolean enableProgressUpdates) {
        this.enableProgressUpdates = enableProgressUpdates;
    }

    /**
     * @return the logLevel
     */
    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    /**
     * @param logLevel
     *            the logLevel to set
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return the protocolCommand
     */
    public String getProtocolCommand() {
        return this.protocolCommand;
    }

    /**
     * @param freeFormCommand
     *            the protocolCommand to set
     */
    public void setProtocolCommand(String freeFormCommand) {
        this.protocolCommand = freeFormCommand;
    }

    /**
     * @return the protocolParams
     */
    public String getProtocolParams() {
        return this.protocolParams;
    }

    /**
     * @param freeFormParams
     *            the protocolParams to set
     */
    public void setProtocolParams(String freeFormParams) {
        this.protocolParams = freeFormParams;
    }

    /**
     * @return the transferTimeout
     */
    public int getTransferTimeout() {
        return this.transferTimeout;
    }

    /**
     * @param transferTimeout
     *            the transferTimeout to set
     */
    public void setTransferTimeout(int transferTimeout) {
        this.transferTimeout = transferTimeout;
    }
}
