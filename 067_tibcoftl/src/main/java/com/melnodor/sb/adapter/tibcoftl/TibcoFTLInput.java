/*
 * Receives FTL messages for a StreamBase application and offers a control input port for commands,
 * a status output on port 0 and received messages on port 1. Studio sets the properties through
 * the setters. typecheck validates them and the control schema, creates the StatusPort and builds
 * the outputs, prepending a MessageID field when explicit acknowledgement is on and appending a
 * LONG store-local id field when its name is set. init relies on the StatusPort from typecheck and
 * creates the logger and an FTLManagerInputImpl. From then on, run, processTuple, suspend, resume
 * and shutdown hand their work to that manager.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Implements Runnable so that init can register run(), which drives ftlManager.run().
 */
public class TibcoFTLInput extends InputAdapter implements Parameterizable, Runnable {
    private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Input";

    private static final String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for TIBCO FTL";

    private static final int INPUT_PORT_COUNT = 1;

    protected static final int CONTROL_INPUT_PORT_NUMBER = 0;

    /**
     * Port indexes are zero-based; error messages add one, so the messages port appears as (2).
     */
    private static final int OUTPUT_PORT_COUNT = 2;

    private static final int STATUS_OUTPUT_PORT_NUMBER = 0;

    protected static final int MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER = 1;

    // Default property values
    private static String DEFAULT_REALM_SERVER_URL = "http://localhost:8080";

    /**
     * The constructor applies this through setLogLevel, together with the default realm server
     * URL.
     */
    private static Operator.LogLevel DEFAULT_LOG_LEVEL = Operator.LogLevel.INFO;

    // Property fields
    private boolean connectOnStartup = true;

    /**
     * May hold several URLs separated by pipes; typecheck parses each one.
     */
    private String realmServerURL;

    private String username;

    private String password;

    private String applicationName;

    private String applicationInstance;

    private boolean securityEnabled;

    private String trustFileName;

    private String endpointName;

    private String subscriberName;

    private String durableName;

    private String contentMatcher;

    /**
     * A null or empty value means no store-local id field is appended; see
     * includeStoreLocalMessageId.
     */
    private String storeLocalMessageIdFieldName;

    /**
     * When true, typecheck requires a STRING MessageID field on the control port and makes sure
     * the output schema has a STRING MessageID field.
     */
    private boolean explicitAck;

    private boolean inlineMode;

    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;

    /**
     * The configured output schema for received messages; typecheck may replace it with a copy
     * that starts with MessageID.
     */
    private Schema schema;

    /**
     * What port 1 emits: typecheck sets it, and init reassigns it from the runtime schema.
     */
    private Schema outputSchema;

    private Schema inputSchema = null;

    /**
     * Created in typecheck; init calls setSchema on it, so typecheck must have run on this
     * instance first.
     */
    private StatusPort statusPort = null;

    public StatusPort getStatusPort() {
        return this.statusPort;
    }

    /**
     * Stays null until init creates it from the LogLevel property.
     */
    private Logger logger = null;

    public Logger getLogger() {
        return logger;
    }

    /**
     * Created in init; run, processTuple, suspend, resume and shutdown delegate to it.
     */
    private FTLManager ftlManager = null;

    /**
     * toString returns the mixed-case display name, so joingroup prints as JoinGroup, while name()
     * keeps the lowercase constant.
     */
    public enum ControlPortCommand {
        acknowledge("Acknowledge"),
        connect("Connect"),
        disconnect("Disconnect"),
        setcontentmatcher("SetContentMatcher"),
        joingroup("JoinGroup"),
        leavegroup("LeaveGroup"),
        getjoinedgroupnames("GetJoinedGroupNames");

        private final String displayName;

        private ControlPortCommand(String dname) {
            this.displayName = dname;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    };

    // The constructor and other methods required by StreamBase.
    public TibcoFTLInput() {
        setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Input Adapter for TIBCO FTL allows a StreamBase application to receive FTL messages.");
        // The defaults go through the setters, the same path Studio uses for property values.
        this.setRealmServerURL(DEFAULT_REALM_SERVER_URL);
        this.setLogLevel(DEFAULT_LOG_LEVEL);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        // Icons are looked up beside this class; any other icon kind gets null.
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

    /**
     * Builds a new unnamed schema by copying the fields in order and appending a LONG field with
     * the given name: fields (body, ts) with the name localId become (body, ts, localId).
     */
    public Schema createOutputSchemaWithMessageId(String storeLocalMessageIdFieldName,
            Schema outputSchema) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Schema.Field field : outputSchema.getFields()) {
            fields.add(field);
        }
        fields.add(new Schema.Field(storeLocalMessageIdFieldName, CompleteDataType.forLong()));
        return new Schema(null, fields);
    }

    public Schema getOutputSchema() {
        return this.outputSchema;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Validate the URL
        try {
            TibcoFTLCommon.validateURL(realmServerURL);
        } catch (Exception e) {
            throw new Operator.PropertyTypecheckException(this, TibcoFTLInputBeanInfo.REALM_SERVER_URL_PROPERTY_NAME,
                    String.format("Invalid Realm Server URL: %s", e.getMessage()));
        }

        // These property checks run in order and the first failure throws, so only one property
        // problem is reported at a time, unlike the schema check below.
        if (Util.isEmpty(applicationName)) {
            throw new Operator.PropertyTypecheckException(this, TibcoFTLInputBeanInfo.APPLICATION_NAME_PROPERTY_NAME,
                    "An Application Name must be specified");
        }

        // A trust file is required only while the secure connection flag is on.
        if (isSecurityEnabled() && Util.isEmpty(trustFileName)) {
            throw new Operator.PropertyTypecheckException(this, TibcoFTLInputBeanInfo.TRUSTFILE_PROPERTY_NAME,
                    "A trust file name must be specified");
        }
        
        if (Util.isEmpty(endpointName)) {
            throw new Operator.PropertyTypecheckException(this, TibcoFTLInputBeanInfo.ENDPOINT_NAME_PROPERTY_NAME,
                    "An Endpoint Name must be specified");
        }
        
        // Validate the control port schema
        this.inputSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);
        // The control fields checked here mirror the schema proposed by
        // createExpectedControlPortSchema. Command is always checked; MessageID is checked only
        // with explicit acknowledgement.
        AdapterUtil.ensureFieldExists(this.inputSchema, DataType.STRING, "Command");
        if (explicitAck) {
            AdapterUtil.ensureFieldExists(this.inputSchema, DataType.STRING, "MessageID");
        }
        AdapterUtil.ensureFieldExists(this.inputSchema, DataType.STRING, "contentMatcher", false);

        // Group related fields
        AdapterUtil.ensureFieldExists(this.inputSchema, DataType.STRING, "GroupID", false);
        AdapterUtil.ensureFieldExists(this.inputSchema, DataType.BOOL, "IsObserver", false);
        AdapterUtil.ensureFieldExists(this.inputSchema, DataType.STRING, "GroupMemberDescriptor",
                false);
        AdapterUtil.ensureFieldExists(this.inputSchema, DataType.DOUBLE, "GroupActivationInterval",
                false);

        // Created before the output schemas are set, because port 0 takes its schema from the
        // StatusPort.
        this.statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, this.logger);

        // Validate the subscribe output port schema
        List<String> errors = new LinkedList<String>();
        // Collects every schema error first, then reports them all, joined by commas, in one
        // exception.
        TibcoFTLCommon.validateSchema("", schema, errors);
        if (!errors.isEmpty()) {
            throw new Operator.PropertyTypecheckException(this, TibcoFTLInputBeanInfo.SCHEMA_PROPERTY_NAME,
                    String.format("Error(s) in schema of susbcribe output port (%d): %s",
                            MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER + 1, Util.join(", ", errors)));
        }

        if (explicitAck) {
            // An existing MessageID field must be STRING, and it stays where it is in the schema.
            if (schema.hasField("MessageID")) {
                try {
                    final DataType expectedType = DataType.STRING;
                    final DataType actualType = schema.getField("MessageID").getDataType();
                    if (actualType != expectedType) {
                        throw new Operator.PropertyTypecheckException(this,
                                TibcoFTLInputBeanInfo.SCHEMA_PROPERTY_NAME, String.format(
                                        "Error in schema of subscribe output port (%d): field '%s' must be of type '%s', actual type is '%s'",
                                        MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER + 1, "MessageID", expectedType.getName(),
                                        actualType.getName()));
                    }
                } catch (TupleException e) {
                    // Field does not exist
                }
            } else {
                // MessageID field does not exist. Add it to the schema
                final List<Schema.Field> fields = new LinkedList<Schema.Field>(Arrays.asList(schema.getFields()));
                // Inserted at index 0 and stored back into schema, so (body, ts) becomes
                // (MessageID, body, ts) and a later typecheck finds the field already present.
                fields.add(0, new Schema.Field("MessageID", CompleteDataType.forString()));
                schema = new Schema(null, fields);
            }
        }
        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
        
        // Generate the output schema by adding the store local message id field
        if (includeStoreLocalMessageId()) {
            // This runs after the MessageID step, so with both options on the result is
            // (MessageID, body, ts, localId).
            this.outputSchema = createOutputSchemaWithMessageId(
                    getStoreLocalMessageIdFieldName(), this.schema);
        } else {
            this.outputSchema = this.schema;
        }
        setOutputSchema(MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER, this.outputSchema);
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] { createExpectedControlPortSchema(mainName) };
    }

    /**
     * Proposes all control fields, including MessageID even when explicit acknowledgement is off;
     * the schema name is mainName followed by ControlSchema.
     */
    private static Schema createExpectedControlPortSchema(String mainName) {
        final List<Schema.Field> fields = new LinkedList<Schema.Field>();
        fields.add(new Schema.Field("Command", CompleteDataType.forString()));
        fields.add(new Schema.Field("contentMatcher", CompleteDataType.forString()));
        fields.add(new Schema.Field("MessageID", CompleteDataType.forString()));
        // Group related fields
        fields.add(new Schema.Field("GroupID", CompleteDataType.forString()));
        fields.add(new Schema.Field("IsObserver", CompleteDataType.forBoolean()));
        fields.add(new Schema.Field("GroupMemberDescriptor", CompleteDataType.forString()));
        fields.add(new Schema.Field("GroupActivationInterval", CompleteDataType.forDouble()));
        return new Schema(mainName + "ControlSchema", fields);
    }

    @Override
    public void init() throws StreamBaseException {
        // The superclass is initialised before this adapter's own state.
        super.init();

        try {
            // The logger exists only from this point, so getLogger returns null before init.
            this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
            FTLLibraryLogLevel.setLevel(this, this.logger, this.getFTLLibraryLogLevel());
            // Replaces the typecheck-time schema with the one used at runtime for port 1.
            this.outputSchema = this.getRuntimeOutputSchema(MESSAGES_RECEIVED_OUTPUT_PORT_NUMBER);
            
            this.statusPort.setSchema(this.getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));
    
            // Built only after the logger and both runtime schemas are assigned, so the getters on
            // this adapter return those values by then.
            this.ftlManager = new FTLManagerInputImpl(this);
    
            // run() executes on the thread registered under this name and in turn calls
            // ftlManager.run().
            registerRunnable("run_thread", this, true);
        } catch (Throwable t) {
            // Any failure, including unchecked ones, is logged when error logging is on and then
            // rethrown as a StreamBaseException that carries the original cause.
            final String msg = String.format("Error initializing: %s", t
                    .getMessage());
            if (this.logger.isErrorEnabled()) {
                this.logger.error(msg, t);
            }
            throw new StreamBaseException(msg, t);
        }
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void suspend() throws Exception {
        // The Suspending status is sent before the manager is told to suspend.
        this.statusPort.onStatus("Suspending");

        ftlManager.suspend();
    }

    @Override
    public void resume() throws Exception {
        ftlManager.resume();
    }

    /**
     * The first resumed() call emits no status; each later call emits Resumed.
     */
    private boolean firstResume = true;

    @Override
    public void resumed() throws Exception {
        if (!firstResume) {
            this.statusPort.onStatus("Resumed");
        }
        firstResume = false;
    }

    public void shutdown() {
        this.ftlManager.shutdown();
    }

    @Override
    public void run() {
        this.ftlManager.run();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Every tuple from the control port goes straight to the manager; this adapter does no
        // parsing of its own.
        this.ftlManager.processTuple(inputPort, tuple);
    }

    public boolean isConnectOnStartup() {
        return connectOnStartup;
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
     * Returns the security flag, tying the trust file setting to Enable Secure Connection.
     */
    public boolean shouldEnableTrustFileName() {
        return isSecurityEnabled();
    }

    public String getEndpointName() {
        return this.endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }
    
    public String getSubscriberName() {
        return this.subscriberName;
    }

    public void setSubscriberName(String val) {
        this.subscriberName = val;
    }

    public String getDurableName() {
        return this.durableName;
    }

    public void setDurableName(String val) {
        this.durableName = val;
    }
    
    public String getContentMatcher() {
        return contentMatcher;
    }

    public void setContentMatcher(String contentMatcher) {
        this.contentMatcher = contentMatcher;
    }

    public boolean isExplicitAck() {
        return explicitAck;
    }

    /**
     * Mirrors explicitAck, as shouldEnableTrustFileName does for the security flag.
     */
    public boolean shouldEnableMessageIDFieldName() {
        return explicitAck;
    }

    public void setExplicitAck(boolean explicitAck) {
        this.explicitAck = explicitAck;
    }

    public boolean isInlineMode() {
        return inlineMode;
    }

    public void setInlineMode(boolean val) {
        this.inlineMode = val;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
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

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * True for any non-empty name, including one made only of spaces; null and empty both leave
     * the field out.
     */
    public boolean includeStoreLocalMessageId() {
        return storeLocalMessageIdFieldName != null && storeLocalMessageIdFieldName.length() > 0;
    }

    public String getStoreLocalMessageIdFieldName() {
        return storeLocalMessageIdFieldName;
    }

    public void setStoreLocalMessageIdFieldName(String storeLocalMessageIdFieldName) {
        this.storeLocalMessageIdFieldName = storeLocalMessageIdFieldName;
    }
}
