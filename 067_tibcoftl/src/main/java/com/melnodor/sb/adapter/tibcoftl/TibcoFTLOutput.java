package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * An adapter that publishes tuples to FTL endpoints.
 */
public class TibcoFTLOutput extends OutputAdapter implements Parameterizable, Runnable
{

    // ********************************************************************
    // Constants
    // ********************************************************************

    /**
     * Constant short name of the Adapter
     */
    private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Output";

    /**
     * Constant display name of the Adapter
     */
    private static final String ADAPTER_NAME = "TIBCO StreamBase Output Adapter for TIBCO FTL";

    /**
     * Number of input ports required.
     */
    private static final int INPUT_PORT_COUNT = 2;

    /**
     * Where we should expect control messages to arrive (e.g. "CONNECT", "DISCONNECT").
     */
    protected static final int CONTROL_INPUT_PORT_NUMBER = 0;

    /**
     * Where we should expect messages to publish to realms from to arrive.
     */
    protected static final int PUBLISH_INPUT_PORT_NUMBER = 1;

    /**
     * Number of output ports we need.
     */
    private static final int OUTPUT_PORT_COUNT = 1;

    /**
     * Where we should write status messages.
     */
    private static final int STATUS_OUTPUT_PORT_NUMBER = 0;

    /**
     * Values allowed in the "Command" field of control port tuples.
     */
    public enum ControlPortCommand
    {
        /**
         * Each constant's display name is what toString returns, so renaming a display name
         * changes the text that control tuples must carry in their Command field.
         */
        connect ("Connect"),
        disconnect ("Disconnect"),
        joingroup ("JoinGroup"),
        leavegroup ("LeaveGroup"),
        getjoinedgroupnames ("GetJoinedGroupNames");
        private final String displayName;
        ControlPortCommand (String dname)
        {
            displayName = dname;
        }
        @Override
        public String toString ()
        {
            return displayName;
        }
    }

    // ********************************************************************
    // Going to the realm server
    // ********************************************************************

    /**
     * The default realm server URL
     */
     private static String DEFAULT_REALM_SERVER_URL = "http://localhost:8080";

    /**
     * Whether we connect to the realm server when the adapter starts.
     */
    private boolean connectOnStartup = true;

    /**
     * The list of URLs of the realm servers, in a format that FTL
     * understands. If more than one URL is in the list, it should be a
     * pipe-delimited string.
     */
    private String realmServerURL;

    /**
     * The name of the FTL realm/application in which to publish messages.
     */
    private String applicationName;

    /**
     * The name of the FTL application instance. An optional property that is
     * defaulted to a null or empty string.
     */
    private String applicationInstance;

    /**
     * The name of the FTL endpoint.
     */
    private String endpointName;

    /**
     * Enables or disables secure connection to a realm server.
     */
    private boolean securityEnabled;

    /**
     * The file name of the trust store.  This property is enabled when securityEnable property is true.
     */
    private String trustFileName;

    /**
     * The username for the realm server.
     */
    private String username;

    /**
     * The password for the realm server.
     */
    private String password;

    /**
     * The size of the buffer we use to hold a queue of messages.
     */
    private int bufferSize;

    /**
     * The interval at which we flush messages to the bus.
     */
    private int flushIntervalMS;

    /**
     * The default LogLevel used by this adapter.
     */
    private LogLevel logLevel = LogLevel.INFO;

    /**
     * The log level used by the FTL library
     */
    private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;

    // ********************************************************************
    // Out message formats
    // ********************************************************************

    /**
     * The message format used when constructing a top-level message from a
     * StreamBase tuple.
     */
    private String topLevelMessageFormat;

    /**
     * Fully-qualified StreamBase field names of nested tuple fields, each
     * mapped to the message format to use for that field.
     */
    private Map<String, String> nestedMessageFormats;

    // ********************************************************************
    // Class Members
    // ********************************************************************

    /**
     * The schema for tuples arriving on the publish input port
     */
    private Schema publishInputSchema = null;

    /**
     * The schema for tuples arriving on the control port
     */
    private Schema controlInputSchema = null;

    /**
     * The status (error messages) port
     */
    private StatusPort statusPort = null;

    /**
     * Returns null until typecheck has built the status port.
     */
    public StatusPort getStatusPort() {
        return (statusPort);
    }

    /**
     * Our logger instance
     *
     */
    private Logger logger = null;

    /**
     * Returns null until init has created the logger.
     */
    public Logger getLogger() {
        return (logger);
    }

    /**
     * Our FTLManager instance
     */
    private FTLManager ftlManager = null;

    // ********************************************************************
    // Constructor and Methods
    // ********************************************************************

    /**
     * Constructor.
     */
    public TibcoFTLOutput()
    {
        // Gives the design tool two inputs (control, publish) and one output (status), matching
        // getPortCounts.
        setPortHints (INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
        setShortDisplayName (ADAPTER_SHORT_NAME);
        setDisplayName (ADAPTER_NAME);

        setDisplayDescription("The Output Adapter for TIBCO FTL allows a StreamBase application to publish FTL messages.");
        // Both buffering values start at 0, the one combination besides "both positive" that
        // typecheck accepts, meaning send immediately.
        this.setRealmServerURL(DEFAULT_REALM_SERVER_URL);
        this.setBufferSize(0);
        this.setFlushIntervalMS(0);
    }

    /**
     * Returns the icon.
     * @param iconType kind of icon returned
     * @return correct icon for the adapter
     */
    @Override
    public URL getIconResource(IconKind iconType) {
        // Icon kinds not listed here get null.
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return (this.getClass().getResource("TIBCO_icon_24x24.png"));
        case PALETTE_ICON_LARGE:
            return (this.getClass().getResource("TIBCO_icon_32x32.png"));
        case PALETTE_ICON_SMALL:
            return (this.getClass().getResource("TIBCO_icon_16x16.png"));
        default:
            break;
        }
        return (null);
    }

    // ********************************************************************
    // Adapter Method Implementations
    // ********************************************************************

    /**
     * Part of the Operator contract. Returns a {@link PortCounts} object
     * indicating the number of input and output ports needed to satisfy the
     * requirements of this adapter.
     */
    public PortCounts getPortCounts() throws TypecheckException {
        // Two input ports (control and publish) and one output (status) port.
        return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
    }

    /**
     * Part of the Operator contract. Verifies that all required adapter
     * parameters have been set, that the input port has an appropriate schema,
     * etc. Called when the user clicks the Check Syntax (F9) button in the
     * Studio.
     */
    @Override // Operator
    public void typecheck() throws TypecheckException
    {
        // Licensing is checked before anything else, so an unlicensed adapter reports only the
        // license error.
        if (!LicenseHolder.allowFeature("TIBCO StreamBase Adapter for TIBCO FTL"))
        {
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        // Port 0 is control and port 1 is publish; the schema lookups below depend on both
        // existing.
        requireInputPortCount(INPUT_PORT_COUNT);

        // Realm Server URL(s)
        try {
            // Any failure while parsing the pipe-delimited list is turned into a property error on
            // RealmServerURL, keeping the original message.
            TibcoFTLCommon.validateURL(realmServerURL);
        }
        catch (Exception exception)
        {
            throw new Operator.PropertyTypecheckException(this,
                    "RealmServerURL", String.format("Invalid Realm Server URL list: %s", exception.getMessage()));
        }

        // Application name
        if (Util.isEmpty(applicationName))
        {
            // Util.isEmpty covers both a null and an empty name.
            throw new Operator.PropertyTypecheckException(this, "ApplicationName",
                    "An Application Name must be specified");
        }

        // Endpoint name
        if (Util.isEmpty(endpointName))
        {
            throw new Operator.PropertyTypecheckException(this, "EndpointName",
                    "An Endpoint Name must be specified");
        }

        // Input schema
        publishInputSchema = getInputSchema(PUBLISH_INPUT_PORT_NUMBER);
        List<String> publishInputSchemaErrors = new LinkedList<String>();
        // Errors are collected into the list instead of thrown one at a time, so every problem in
        // the publish schema is reported together, joined with "; ".
        TibcoFTLCommon.validateSchema("", publishInputSchema, publishInputSchemaErrors);
        if (!publishInputSchemaErrors.isEmpty() && publishInputSchemaErrors.size() > 0)
        {
            throw new TypecheckException(this.getLocation(), String.format(
                    "Error(s) in schema of publish input port (%d): %s",
                    INPUT_PORT_COUNT,
                    Util.join("; ", publishInputSchemaErrors)));
        }

        // The control port is checked field by field instead of against
        // createExpectedControlPortSchema, so extra fields are allowed.
        controlInputSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);

        // Control schema
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING, "Command");
        // Only Command is checked without the trailing false flag; the group fields below all pass
        // false.
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING,  "GroupID", false);
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.BOOL,   "IsObserver", false);
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING,  "GroupMemberDescriptor", false);
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.DOUBLE,  "GroupActivationInterval", false);


        // Output schema
        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger);
        // The status port is built here and init later sets its runtime schema, so typecheck must
        // run before init.
        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());

        // Buffer size and flush interval check
        if (getFlushIntervalMS() == 0 && getBufferSize() != 0) {
            throw new Operator.PropertyTypecheckException(this, "BufferSize",
                    "If flush interval is 0, buffer size must be 0");
        }
        if (getFlushIntervalMS() < 0) {
            throw new Operator.PropertyTypecheckException(this, "FlushIntervalMS",
                    "flush interval can not be negative");
        }
        if (getBufferSize() == 0 && getFlushIntervalMS() != 0) {
            throw new Operator.PropertyTypecheckException(this, "FlushIntervalMS",
                    "If buffer size is 0, flush interval must be 0");
        }
        if (getBufferSize() < 0) {
            throw new Operator.PropertyTypecheckException(this, "BufferSize",
                    "buffer size can not be negative");
        }
    }

    /**
     * Returns the expected schema for the control input port. Not to be used
     * for validation because more fields are allowed. Instead use
     * {@link AdapterUtil#ensureFieldExists} for each field.
     *
     * @return the expected schema Schema
     */
    private static Schema createExpectedControlPortSchema(String mainName)
    {
        // The order of insertion here is the field order of the proposed schema.
        List<Schema.Field> fields = new LinkedList<Schema.Field>();
        fields.add(new Schema.Field("Command", CompleteDataType.forString()));
        fields.add(new Schema.Field("GroupID", CompleteDataType.forString()));
        fields.add(new Schema.Field("IsObserver", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("GroupMemberDescriptor", CompleteDataType.forString()));
        fields.add(new Schema.Field("GroupActivationInterval", CompleteDataType.forDouble()));
        // With a document named "Main" the schema is named "MainControlSchema".
        return (new Schema(mainName + "ControlSchema", fields));
    }

    /**
     * Called at design time to obtain proposed input schema. Because Studio
     * calls this routine before typecheck() is ever called, you should ensure
     * proposed input schemas are generated in an "optimistic" fashion. Do not
     * rely on dynamic properties being correctly specified since they may be in
     * an unstable transitional state while the editor is displayed.
     *
     * @param mainName The name of the current designer document.
     * @return An array of Schema objects, each representing a proposed input
     *         data type for its matching input port.
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName)
    {
        // A schema is proposed only for port 0, the control port; the publish port schema comes
        // from the user.
        return new Schema[] {
            createExpectedControlPortSchema(mainName)
        };
    }

    /**
     * @see com.melnodor.sb.operator.AbstractOperator#init()
     */
    @Override // Operator
    public void init() throws StreamBaseException
    {
        super.init();
        try {
            // The logger is created first because setting the FTL library level reports through
            // it.
            this.logger = AdapterUtil.getLogger(this, getLogLevel());
            FTLLibraryLogLevel.setLevel(this, logger, this.ftlLibraryLogLevel);

            // The schema comes from the runtime output schema, not the one set during typecheck.
            this.statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));

            // The manager receives this adapter and does the connecting, publishing and control
            // handling; every delegating method below needs it, so none of them may run before
            // init.
            this.ftlManager = new FTLManagerOutputImpl(this);
            // Registers run() under the name "run_thread".
            this.registerRunnable("run_thread", this, true);
        } catch (Throwable t) {
            // Any Throwable, including errors, is logged and rethrown as a StreamBaseException so
            // a failed init stops the adapter from starting.
            final String msg = String.format("Error initializing: %s", t.getMessage());
            if (logger.isErrorEnabled()) {
                logger.error(msg, t);
            }
            throw new StreamBaseException(msg, t);
        }
    }

    /**
     * Returns the number of messages buffered
     * @see com.melnodor.sb.operator.AbstractOperator#size()
     */
    @Override // Operator
    public int size() {
        // The count of buffered messages is held by the manager.
        return (ftlManager.size());
    }

    @Override // Operator
    public void suspend() throws Exception {
        // The status tuple is emitted before the manager is suspended.
        statusPort.onStatus("Suspending");
        ftlManager.suspend();
    }

    @Override // Operator
    public void resume() throws Exception
    {
        ftlManager.resume();
    }

    /**
     * Set to false after the first resumed() call.
     */
    private boolean firstResume = true;

    @Override // Operator
    public void resumed() throws Exception {
        // The first resumed() call emits no status; later ones emit "Resumed", pairing with
        // "Suspending" from suspend().
        if (!firstResume) {
            statusPort.onStatus("Resumed");
        }
        firstResume = false;
    }

    @Override // Operator
    public void shutdown() {
        ftlManager.shutdown();
    }

    /**
     * Our runnable thread; the work is done by the FTL manager.
     */
    @Override
    public void run()
    {
        // Runs on the thread registered in init.
        ftlManager.run();
    }

    /**
     * Called when a tuple is sent to an input port; handed to the FTL manager.
     */
    @Override
    public void processTuple(
            int inputPort,
            Tuple                   tuple)
    throws StreamBaseException
    {
        // Tuples from both ports go to the manager, which tells control (0) from publish (1) by
        // port number.
        ftlManager.processTuple(inputPort, tuple);
    }

    // ********************************************************************
    // Property methods
    // ********************************************************************

    /**
     * Whether we connect to the realm server when the adapter starts.
     *
     * @return the connectOnStartup
     */
    public boolean isConnectOnStartup()
    {
        return connectOnStartup;
    }

    /**
     * @param connectOnStartup
     *            the connectOnStartup to set
     */
    public void setConnectOnStartup(boolean connectOnStartup)
    {
        this.connectOnStartup = connectOnStartup;
    }

    /**
     * The list of URLs of the realm servers, in a format that FTL
     * understands. If more than one URL is in the list, it should be a
     * pipe-delimited string.
     *
     * @return the realmServerURL
     */
    public String getRealmServerURL()
    {
        return realmServerURL;
    }

    /**
     * @param realmServerURL
     *            the realmServerURL to set
     */
    public void setRealmServerURL(String realmServerURL)
    {
        this.realmServerURL = realmServerURL;
    }

    /**
     * @return the username
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return the applicationName
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * @param applicationName the applicationName to set
     */
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * @return the applicationInstance
     */
    public String getApplicationInstance()
    {
        return applicationInstance;
    }

    /**
     * @param applicationInstance the applicationInstance to set
     */
    public void setApplicationInstance(String applicationInstance)
    {
        this.applicationInstance = applicationInstance;
    }

    /**
     * @return the endpointName
     */
    public String getEndpointName()
    {
        return endpointName;
    }

    /**
     * @param endpointName
     *            the endpointName to set
     */
    public void setEndpointName(String endpointName)
    {
        this.endpointName = endpointName;
    }

    /**
     * @return the securityEnabled
     */
    public boolean isSecurityEnabled()
    {
        return securityEnabled;
    }

    /**
     * @param val
     *            the securityEnabled to set
     */
    public void setSecurityEnabled(boolean val)
    {
        securityEnabled = val;
    }

    /**
     * @return the trustFileName
     */
    public String getTrustFileName()
    {
        return trustFileName;
    }

    /**
     * @param val
     *            the trustFileName to set
     */
    public void setTrustFileName(String val)
    {
        trustFileName = val;
    }

    /**
     * @return the computed enabled value for trustFileName
     */
    public boolean shouldEnableTrustFileName()
    {
        // The trust file property is enabled in the editor only while secure connection is on.
        return this.isSecurityEnabled();
    }

    /**
     * @return the default logLevel
     */
    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    /**
     * @param logLevel
     *            the default logLevel to set
     */
    public void setLogLevel(LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * @return the ftlLibraryLogLevel
     */
    public FTLLibraryLogLevel.Level getFTLLibraryLogLevel()
    {
        return ftlLibraryLogLevel;
    }

    /**
     * @param ftlLibraryLogLevel
     *            the ftlLibraryLogLevel to set
     */
    public void setFTLLibraryLogLevel(FTLLibraryLogLevel.Level ftlLibraryLogLevel)
    {
        this.ftlLibraryLogLevel = ftlLibraryLogLevel;
    }

    // ********************************************************************
    // Out message formats
    // ********************************************************************

    /**
     * @return the topLevelMessageFormat
     */
    public String getTopLevelMessageFormat()
    {
        return topLevelMessageFormat;
    }

    /**
     * @param topLevelMessageFormat
     *            the topLevelMessageFormat to set
     */
    public void setTopLevelMessageFormat(String topLevelMessageFormat)
    {
        this.topLevelMessageFormat = topLevelMessageFormat;
    }

    /**
     * @return the nestedMessageFormats
     */
    public Map<String, String> getNestedMessageFormats()
    {
        return nestedMessageFormats;
    }

    /**
     * @param nestedMessageFormats
     *            the nestedMessageFormats to set
     */
    public void setNestedMessageFormats(Map<String, String> nestedMessageFormats)
    {
        this.nestedMessageFormats = nestedMessageFormats;
    }

    // ********************************************************************
    // Buffering controls
    // ********************************************************************

    /**
     * @return the bufferSize
     */
    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * @param bufferSize
     *            the bufferSize to set
     */
    public void setBufferSize(int bufferSize)
    {
        // Not validated here; negative or inconsistent values are rejected only in typecheck.
        this.bufferSize = bufferSize;
    }

    /**
     * @return the flushIntervalMS
     */
    public int getFlushIntervalMS()
    {
        return flushIntervalMS;
    }

    /**
     * @param flushIntervalMS
     *            the flushIntervalMS to set
     */
    public void setFlushIntervalMS(int flushIntervalMS)
    {
        // Not validated here; typecheck enforces that this and the buffer size are both 0 or both
        // positive.
        this.flushIntervalMS = flushIntervalMS;
    }

}
