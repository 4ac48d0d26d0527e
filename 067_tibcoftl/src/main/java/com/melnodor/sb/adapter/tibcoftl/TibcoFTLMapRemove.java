/*
 * A StreamBase output operator that takes command tuples on one control input port and emits
 * status tuples on one output port, handing all runtime work to an FTL manager object. Typecheck
 * checks the license, the port count, the realm server URL, the required application and endpoint
 * names and the control schema fields, then creates the status port and its output schema. Init
 * must follow typecheck, because it reuses that status port; it then builds the logger and the
 * manager and registers a run thread. The manager is constructed with this operator, which exposes
 * its configuration through the bean getters below, and size, suspend, resume, shutdown, run and
 * processTuple all delegate to it.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implements Runnable so the operator itself can be registered as the thread body in init; its run
 * simply hands control to the manager.
 */
public class TibcoFTLMapRemove extends OutputAdapter implements Parameterizable, Runnable {
    private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Map Remove";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Map Remove Operator for TIBCO FTL";
    private static final int INPUT_PORT_COUNT = 1;
    protected static final int CONTROL_INPUT_PORT_NUMBER = 0;
    private static final int OUTPUT_PORT_COUNT = 1;
    private static final int STATUS_OUTPUT_PORT_NUMBER = 0;
    /**
     * Not final, but only read by the constructor, which applies it as the initial realm server
     * URL.
     */
    private static String DEFAULT_REALM_SERVER_URL = "http://localhost:8080";

    // Properties
    private boolean connectOnStartup = true;
    private String realmServerURL;
    private String applicationName;
    private String applicationInstance;
    private String endpointName;
    private boolean securityEnabled;
    private String trustFileName;
    private boolean removeMap = false;
    private String username;
    private String password;
    /**
     * The operator's own log level, used when init builds the logger; it is separate from the FTL
     * library level below.
     */
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;
    private String topLevelMessageFormat;
    private Map<String, String> nestedMessageFormats;

    // member variables - generic
    private Schema controlInputSchema = null;
    /**
     * Created in typecheck and given its runtime schema in init, so it is null before typecheck
     * has run.
     */
    private StatusPort statusPort = null;

    public StatusPort getStatusPort() {
        return statusPort;
    }

    /**
     * Null until init runs; typecheck passes the current value to the status port, which at that
     * point is still null.
     */
    private Logger logger = null;

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null until init, so size, suspend, resume, shutdown, run and processTuple must not be called
     * before init completes.
     */
    private FTLManager ftlManager = null;

    /**
     * Each constant's toString returns its display name rather than the lower-case constant name,
     * e.g. remove prints as "Remove" and getjoinedgroupnames as "GetJoinedGroupNames".
     */
    public static enum ControlPortCommand {
        connect("Connect"), disconnect("Disconnect"), remove("Remove"), joingroup("JoinGroup"), leavegroup("LeaveGroup"), getjoinedgroupnames("GetJoinedGroupNames");

        private final String displayName;

        private ControlPortCommand(String dname) {
            displayName = dname;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public TibcoFTLMapRemove() {
        super();

        setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);

        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        // Every new instance starts with the default URL, so an unset property still passes
        // through validation in typecheck.
        setRealmServerURL(DEFAULT_REALM_SERVER_URL);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        // Only the three listed icon kinds have images; any other kind gets null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("TIBCO_icon_24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("TIBCO_icon_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("TIBCO_icon_16x16.png");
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
        // Make sure we're licensed.
        if (!LicenseHolder.allowFeature("TIBCO StreamBase Adapter for TIBCO FTL")) {
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }
        // Check input port count
        requireInputPortCount(INPUT_PORT_COUNT);

        // Check for valid property values
        try {
            TibcoFTLCommon.validateURL(realmServerURL);
        } catch (Exception e) {
            // Any failure from URL validation is reported against the RealmServerURL property,
            // with the underlying message kept.
            throw new PropertyTypecheckException(this, "RealmServerURL", String.format("Invalid Realm Server URL: %s", e.getMessage()));
        }
        // Application instance is not checked here, so it may be left empty.
        if (Util.isEmpty(applicationName)) {
            throw new PropertyTypecheckException(this, "ApplicationName", "An Application Name must be specified");
        }
        if (Util.isEmpty(endpointName)) {
            throw new PropertyTypecheckException(this, "EndpointName", "An Endpoint Name must be specified");
        }

        // Stored in a field so the schema checks below and later processing share the same control
        // schema.
        controlInputSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);
        // Required fields
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING, "Command");
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING, "FTLMapName");
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING, "FTLKeyName");
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.BOOL, "FTLLockMap");
        // Optional fields
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING, "GroupID", false);
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.BOOL, "IsObserver", false);
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.STRING, "GroupMemberDescriptor", false);
        AdapterUtil.ensureFieldExists(controlInputSchema, DataType.DOUBLE, "GroupActivationInterval", false);

        // Output port for status messages.
        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger);
        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());

    }

    /**
     * Proposes all eight control fields, the optional ones included, under a name built from the
     * caller's prefix, e.g. "MapRemove" gives "MapRemoveControlSchema".
     */
    private static Schema createExpectedControlPortSchema(String mainName) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("Command", CompleteDataType.forString()));
        fields.add(new Schema.Field("FTLMapName", CompleteDataType.forString()));
        fields.add(new Schema.Field("FTLKeyName", CompleteDataType.forString()));
        fields.add(new Schema.Field("FTLLockMap", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("GroupID", CompleteDataType.forString()));
        fields.add(new Schema.Field("IsObserver", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("GroupMemberDescriptor", CompleteDataType.forString()));
        fields.add(new Schema.Field("GroupActivationInterval", CompleteDataType.forDouble()));

        return new Schema(mainName + "ControlSchema", fields);
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] { createExpectedControlPortSchema(mainName) };
    }

    @Override
    public void init() throws StreamBaseException {
        // Base initialisation runs first, before the logger and manager that the later steps
        // depend on.
        super.init();
        try {
            logger = AdapterUtil.getLogger(this, getLogLevel());
            FTLLibraryLogLevel.setLevel(this, logger, ftlLibraryLogLevel);
            // Initialize the status port for first use.
            statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));
            // Create FTL Manager.
            ftlManager = new FTLManagerMapRemoveImpl(this);
            // The third argument is passed as true; the thread named "run_thread" runs this
            // object's run method, which enters the manager's run loop.
            registerRunnable("run_thread", this, true);
        } catch (Throwable t) {
            // Any failure during setup, including from the manager constructor, is logged with its
            // stack trace and rethrown as a StreamBaseException carrying the original cause.
            String msg = String.format("Error initializing: %s", t.getMessage());
            if (logger.isErrorEnabled()) {
                logger.error(msg, t);
            }
            throw new StreamBaseException(msg, t);
        }
    }

    @Override
    public int size() {
        return ftlManager.size();
    }

    @Override
    public void suspend() throws Exception {
        // The status tuple is emitted before the manager suspends.
        statusPort.onStatus("Suspending");
        ftlManager.suspend();
    }

    @Override
    public void resume() throws Exception {
        ftlManager.resume();
    }

    /**
     * Starts true so the first resumed callback stays silent; every later one reports "Resumed".
     */
    private boolean firstResume = true;

    @Override
    public void resumed() throws Exception {
        if (!firstResume) {
            statusPort.onStatus("Resumed");
        }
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
        // Tuples from every input port go straight to the manager; with one input port, that is
        // always port 0.
        ftlManager.processTuple(inputPort, tuple);
    }

    // Property Getters/Setters
    public boolean isConnectOnStartup() {
        return connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public String getRealmServerURL() {
        return realmServerURL;
    }

    public void setRealmServerURL(String realmServerURL) {
        this.realmServerURL = realmServerURL;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationInstance() {
        return applicationInstance;
    }

    public void setApplicationInstance(String applicationInstance) {
        this.applicationInstance = applicationInstance;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean val) {
        this.securityEnabled = val;
    }

    public String getTrustFileName() {
        return trustFileName;
    }

    public void setTrustFileName(String val) {
        this.trustFileName = val;
    }

    /**
     * Ties the trust file property's availability to the secure connection flag, so it is enabled
     * only when security is on.
     */
    public boolean shouldEnableTrustFileName() {
        return isSecurityEnabled();
    }

    /**
     * Uses the get prefix on a boolean, so the property accessor pair is getRemoveMap and
     * setRemoveMap.
     */
    public boolean getRemoveMap() {
        return removeMap;
    }

    public void setRemoveMap(boolean val) {
        removeMap = val;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    public FTLLibraryLogLevel.Level getFTLLibraryLogLevel() {
        return ftlLibraryLogLevel;
    }

    public void setFTLLibraryLogLevel(FTLLibraryLogLevel.Level ftlLibraryLogLevel) {
        this.ftlLibraryLogLevel = ftlLibraryLogLevel;
    }

    public String getTopLevelMessageFormat() {
        return topLevelMessageFormat;
    }

    public void setTopLevelMessageFormat(String topLevelMessageFormat) {
        this.topLevelMessageFormat = topLevelMessageFormat;
    }

    public Map<String, String> getNestedMessageFormats() {
        return nestedMessageFormats;
    }

    public void setNestedMessageFormats(Map<String, String> nestedMessageFormats) {
        this.nestedMessageFormats = nestedMessageFormats;
    }
}
