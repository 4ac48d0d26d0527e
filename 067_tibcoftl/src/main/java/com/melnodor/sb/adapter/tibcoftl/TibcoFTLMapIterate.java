/*
 * Runs a map-iterate input operator for the FTL messaging library: it checks its settings and port
 * schemas at typecheck, then hands all runtime work to an FTLManagerMapIterateImpl built in init.
 * Control tuples on input port 0 go to that manager. It runs on its own registered thread and
 * emits received map entries on port 1 and status on port 0. Suspend, resume, shutdown and run all
 * delegate to the same manager, so it must exist before any of them is called. The manager reads
 * this operator's settings back through the public getters below.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class TibcoFTLMapIterate extends InputAdapter implements Parameterizable, Runnable {
    private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Map Iterate";

    private static final String ADAPTER_NAME = "TIBCO StreamBase Map Iterate Operator for TIBCO FTL";

    private static final int INPUT_PORT_COUNT = 1;

    protected static final int CONTROL_INPUT_PORT_NUMBER = 0;

    private static final int OUTPUT_PORT_COUNT = 2;

    private static final int STATUS_OUTPUT_PORT_NUMBER = 0;

    protected static final int MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER = 1;

    /**
     * Applied by the constructor, so a freshly created operator points at a local realm server
     * until the property is set.
     */
    private static String DEFAULT_REALM_SERVER_URL = "http://localhost:8080";

    private static Operator.LogLevel DEFAULT_LOG_LEVEL = Operator.LogLevel.INFO;

    private boolean connectOnStartup = true;

    private String realmServerURL;

    private String username;

    private String password;

    private String applicationName;

    private String applicationInstance;

    private String endpointName;

    private boolean securityEnabled;

    private String trustFileName;

    /**
     * When true, the map(s) used by the operator are to be removed from the persistence cluster on
     * disconnect, per the matching bean property.
     */
    private boolean removeMap = false;

    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;

    /**
     * Starts as the user-configured data schema; init replaces it with the runtime schema of port
     * 1.
     */
    private Schema schema;

    /**
     * Filled in by typecheck from control port 0 and not read anywhere else in this class.
     */
    private Schema inputSchema = null;

    /**
     * Created in typecheck and given its runtime schema in init; suspend and resumed write status
     * messages through it.
     */
    private StatusPort statusPort = null;

    public StatusPort getStatusPort() {
        return statusPort;
    }

    private Logger logger = null;

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null until init builds it; suspend, resume, shutdown, run and processTuple all dereference
     * it.
     */
    private FTLManager ftlManager = null;

    //----------------------------------------------------------------------
    // Control Port Commands

    public enum ControlPortCommand {
        /**
         * Each constant carries the display name that toString returns, e.g. joingroup prints as
         * "JoinGroup".
         */
        connect("Connect"), disconnect("Disconnect"), iterate("Iterate"), joingroup("JoinGroup"), leavegroup(
                "LeaveGroup"), getjoinedgroupnames("GetJoinedGroupNames");

        private final String displayName;

        private ControlPortCommand(String dname) {
            this.displayName = dname;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }

    //----------------------------------------------------------------------
    // Constructors, Initialziers, and Other Operator Methods

    public TibcoFTLMapIterate() {
        // One input port for control tuples and two output ports, status and received messages.
        setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        // Defaults are applied through the setters, so a property configured later simply
        // overwrites them.
        setRealmServerURL(DEFAULT_REALM_SERVER_URL);
        setLogLevel(DEFAULT_LOG_LEVEL);
    }

    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
            case PALETTE_ICON_LARGE:
                return getClass().getResource("TIBCO_icon_32x32.png");

            case PALETTE_ICON_SMALL:
                return getClass().getResource("TIBCO_icon_16x16.png");

            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("TIBCO_icon_24x24.png");

            default:
                return null;
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
    }

    @Override
    public void typecheck() throws TypecheckException {
        // check license
        if (!LicenseHolder.allowFeature("TIBCO StreamBase Adapter for TIBCO FTL")) {
            // A missing license fails typecheck before any property or schema is examined.
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        // check parameters
        try {
            // Any exception from URL validation, whatever its type, is reported against the
            // RealmServerURL property with its message.
            TibcoFTLCommon.validateURL(realmServerURL);
        } catch (Exception e) {
            throw new Operator.PropertyTypecheckException(this, "RealmServerURL", "Invalid Realm Server URL: " + e.getMessage());
        }

        if (Util.isEmpty(applicationName)) {
            throw new Operator.PropertyTypecheckException(this, "ApplicationName", "An Application Name must be specified");

        }

        if (Util.isEmpty(endpointName)) {
            throw new Operator.PropertyTypecheckException(this, "EndpointName", "An Endpoint Name must be specified");

        }

        // check control port schema
        inputSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);

        // The control port must carry these three fields with the given types.
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "Command");
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "FTLMapName");
        AdapterUtil.ensureFieldExists(inputSchema, DataType.BOOL, "FTLLockMap");
        // These four are checked with a trailing false, unlike the three required fields above.
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "GroupID", false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.BOOL, "IsObserver", false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, "GroupMemberDescriptor", false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.DOUBLE, "GroupActivationInterval", false);

        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger);

        // check data port schema
        List<String> errors = new LinkedList<String>();
        // validateSchema adds one message per problem to errors; all of them are joined into a
        // single exception below, so the user sees every problem at once.
        TibcoFTLCommon.validateSchema("", this.schema, errors);

        if (!errors.isEmpty()) {
            throw new Operator.PropertyTypecheckException(this, "Schema",
                    String.format("Error(s) in schema of susbcribe output port (%d): %s", OUTPUT_PORT_COUNT, Util.join(", ", errors)));
        }

        // Construct the "real" runtime output schema including 
		// FTLMapName, FTLKeyName and FTLLockMap:
        List<Schema.Field> fields = new LinkedList<Schema.Field>(Arrays.asList(this.schema.getFields()));
        // Each field is inserted at index 0, so they are added in reverse; a configured schema (a,
        // b) becomes (FTLMapName, FTLKeyName, FTLLockMap, a, b).
        fields.add(0, new Schema.Field("FTLLockMap", CompleteDataType.forBoolean()));
        fields.add(0, new Schema.Field("FTLKeyName", CompleteDataType.forString()));
        fields.add(0, new Schema.Field("FTLMapName", CompleteDataType.forString()));
        // this.schema keeps the schema the user configured; the widened schema is only set on
        // the output port.
        Schema outputSchema = new Schema(null, fields);

        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
        setOutputSchema(MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER, outputSchema);

        return;
    }

    //----------------------------------------------------------------------
    // Proposes the expected control port schema to StreamBase Studio to
    // ease the work of the person configuring an application containing
    // a Map Iterate adapter.

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {

	// Sized by INPUT_PORT_COUNT, so only the control port gets a proposed schema.
	Schema[] schemas = new Schema[INPUT_PORT_COUNT];

        schemas[CONTROL_INPUT_PORT_NUMBER] = createExpectedControlPortSchema(mainName);

        return schemas;
    }

    private static Schema createExpectedControlPortSchema(String mainName) {
        List<Schema.Field> fields = new LinkedList<Schema.Field>();
        fields.add(new Schema.Field("Command", CompleteDataType.forString()));
        fields.add(new Schema.Field("FTLMapName", CompleteDataType.forString()));
        fields.add(new Schema.Field("FTLLockMap", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("GroupID", CompleteDataType.forString()));
        fields.add(new Schema.Field("IsObserver", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("GroupMemberDescriptor", CompleteDataType.forString()));
        fields.add(new Schema.Field("GroupActivationInterval", CompleteDataType.forDouble()));

        // Lists every field typecheck looks for, optional ones included; with mainName "Foo" the
        // schema is named "FooControlSchema".
        return new Schema(mainName + "ControlSchema", fields);
    }

    //----------------------------------------------------------------------

    @Override
    public void init() throws StreamBaseException {

        super.init();

        try {
            // The logger is created first because the FTL library log level and the manager both
            // depend on it.
            this.logger = AdapterUtil.getLogger(this, getLogLevel());
            FTLLibraryLogLevel.setLevel(this, this.logger, this.ftlLibraryLogLevel);

            // From here on this.schema holds the schema typecheck set on port 1, including the
            // three leading FTL fields, not the configured one.
            this.schema = getRuntimeOutputSchema(MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER);

            this.statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));

            // Built only after schema and status port are set, since the manager is given this
            // operator and reads its state.
            ftlManager = new FTLManagerMapIterateImpl(this);

            // Registers this object, whose run method drives ftlManager.run on that thread.
            registerRunnable("run_thread", this, true);
        } catch (Throwable t) {
            // Any failure, including unchecked errors, is logged and rethrown as a
            // StreamBaseException that keeps the original cause.
            String msg = String.format("Error initializing: %s", t.getMessage());
            if (logger.isErrorEnabled()) {
                logger.error(msg, t);
            }
            throw new StreamBaseException(msg, t);
        }
    }

    // disable SonarQube rule: "@Override" should be used on overriding and implementing methods
    @SuppressWarnings({"squid:S1161", "RedundantSuppression"})
    public int size() {
        // Only delegates to the superclass.
        return super.size();
    }

    @Override
    public void suspend() throws Exception {
        // The status is emitted before the manager is suspended.
        statusPort.onStatus("Suspending");
        ftlManager.suspend();
    }

    @Override
    public void resume() throws Exception {
        ftlManager.resume();
    }

    private boolean firstResume = true;

    @Override
    public void resumed() throws Exception {
        // Nothing is emitted on the first call; every later resume emits "Resumed".
        if (!firstResume) {
            statusPort.onStatus("Resumed");
        }

        //
        // The first time we are resumed there isn't any real state to recover so
        // we don't want to put a status message out right away.
        //
        firstResume = false;
    }

    @Override
    public void shutdown() {
        ftlManager.shutdown();
    }

    @Override
    public void run() {
        ftlManager.run();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Every tuple goes to the manager along with its port number; this class does no command
        // parsing itself.
        ftlManager.processTuple(inputPort, tuple);
    }

    //----------------------------------------------------------------------
    // Operator Properties

    public boolean isConnectOnStartup() {
        return this.connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public String getRealmServerURL() {
        return this.realmServerURL;
    }

    public void setRealmServerURL(String realmServerURL) {
        this.realmServerURL = realmServerURL;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationInstance() {
        return this.applicationInstance;
    }

    public void setApplicationInstance(String applicationInstance) {
        this.applicationInstance = applicationInstance;
    }

    public String getEndpointName() {
        return this.endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public boolean isSecurityEnabled() {
        return this.securityEnabled;
    }

    public void setSecurityEnabled(boolean val) {
        this.securityEnabled = val;
    }

    public String getTrustFileName() {
        return this.trustFileName;
    }

    public void setTrustFileName(String val) {
        this.trustFileName = val;
    }

    /**
     * Ties the trust file setting to the security flag, so it applies only while a secure
     * connection is enabled.
     */
    public boolean shouldEnableTrustFileName() {
        return isSecurityEnabled();
    }

    public boolean getRemoveMap() {
        return this.removeMap;
    }

    public void setRemoveMap(boolean val) {
        this.removeMap = val;
    }

    public Operator.LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(Operator.LogLevel level) {
        this.logLevel = level;
    }

    public FTLLibraryLogLevel.Level getFTLLibraryLogLevel() {
        return ftlLibraryLogLevel;
    }

    public void setFTLLibraryLogLevel(FTLLibraryLogLevel.Level ftlLibraryLogLevel) {
        this.ftlLibraryLogLevel = ftlLibraryLogLevel;
    }

    /**
     * Returns the configured schema before init and the widened runtime schema after it.
     */
    public Schema getSchema() {
        return this.schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
