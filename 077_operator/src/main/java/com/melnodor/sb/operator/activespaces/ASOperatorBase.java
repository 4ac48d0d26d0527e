/*
 * Abstract base for operators that work against one configured ActiveSpaces metaspace and space.
 * typecheck() reads the "activespaces" adapter-configuration blocks, resolves the metaspace and
 * space sections, lets the subclass validate the command schema, and registers the results schema
 * and, when enabled, the status schema. init() reads those schemas back from the ports and creates
 * the helper named by the subclass through reflection. Tuple processing and every lifecycle call
 * after that are forwarded to the helper. If the helper cannot be created it stays null, the error
 * goes to error output, and all later forwarding calls do nothing.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

public abstract class ASOperatorBase extends Operator implements Parameterizable {
    /**
     * Sentinel for "no such port"; getStatusOutputPort and wantsSpaceEvents use the same value -1
     * as a literal.
     */
    public static final int INVALID_PORT = -1;

    /**
     * OPERATOR_NAME is inserted into the init() error messages; neither name is assigned in this
     * class.
     */
    protected String OPERATOR_SHORT_NAME;
    protected String OPERATOR_NAME;

    // Common input fields
    static final String FLDNAME_COMMAND                 = "command";
    static final String FLDNAME_LISTENERID        =  "listenerID";

    // Optional and per-op input fields
    static final String FLDNAME_FILTER                      =  "filter";
    static final String FLDNAME_TIMESCOPE             =  "timeScope";
    static final String FLDNAME_DISTROSCOPE        =  "distributionScope";
    static final String FLDNAME_ASTUPLE                  =  "asTuple";
    static final String FLDNAME_ASTUPLES               =  "asTuples";
    static final String FLDNAME_FORGET                  =  "forget";
    static final String FLDNAME_LOCK                        =  "lock";
    static final String FLDNAME_UNLOCK                  =  "unlock";
    static final String FLDNAME_LOCKWAIT             =  "lockWait";
    static final String FLDNAME_ROUTE                   =  "route";
    static final String FLDNAME_TTL                          =  "ttl";

    // Common result fields
    static final String FLDNAME_STATUS              =  "status";
    static final String FLDNAME_INFO                   =  "info";
    static final String FLDNAME_START                =  "start";
    static final String FLDNAME_CONTEXT            =  "context";
    static final String FLDNAME_EVTTYPE             =  "eventType";
    static final String FLDNAME_PASSTHROUGH     =  "passthrough";


    // Command names for the query op
    static final String CMDNAME_CONNECT                 = "Connect";
    static final String CMDNAME_DISCONNECT            = "Disconnect";
    static final String CMDNAME_DISCONNECTMS       = "DisconnectMetaspace";
    static final String CMDNAME_STATUS                  = "ConnectionStatus";
    static final String CMDNAME_GETSPACESIZE      = "GetSpaceSize";
    static final String CMDNAME_GETSPACESTATE    = "GetSpaceState";
    static final String CMDNAME_GETMEMBERS         = "GetMembers";
    static final String CMDNAME_GETREMOTEMEMBERS = "GetRemoteMembers";
    static final String CMDNAME_GETSEEDERS             = "GetSeeders";
    static final String CMDNAME_GETLEECHERS         = "GetLeechers";

    // Event names for the query op
    static final String EVTNAME_CONNECT            = "Connected";
    static final String EVTNAME_DISCONNECT       = "Disconnected";
    static final String EVTNAME_CONNECTSTATUS="ConnectionStatus";
    static final String EVTNAME_ERROR                 = "Error";


    // Event names for the listener op
    static final String EVTNAME_TAKEEVENT      = "TakeEvent";
    static final String EVTNAME_PUTEVENT           = "PutEvent";
    static final String EVTNAME_EXPIREEVENT   = "ExpireEvent";
    static final String EVTNAME_EVICTEVENT     = "EvictEvent";
    static final String EVTNAME_SPACEEVENT     = "SpaceEvent";
    static final String EVTNAME_MEMBEREVENT  = "MemberEvent";

    // Event names for the operation-specific status port
    static final String EVTNAME_SPACESIZE          = "SpaceSize";
    static final String EVTNAME_SPACESTATE        = "SpaceState";


    // Port definition/info
    protected String metaspaceName;
    protected String spaceName;
    protected boolean enableStatusPort;
    protected boolean connectOnStartup = false;
    /**
     * Default port layout: commands arrive on input 0, results leave on output 0, status leaves on
     * output 1 when enabled.
     */
    protected int numInputPorts = 1;
    protected int numOutputPorts = 1;
    protected int commandInputPort = 0;
    protected int resultsOutputPort = 0;
    protected int statusOutputPort = 1;


    /**
     * Set in typecheck() and read again from the ports in init(), so these hold the schemas the
     * ports actually carry.
     */
    protected Schema cmdSchema;
    protected Schema resultsSchema;
    protected Schema statusSchema;
    protected Schema asTupleSchema;

    /**
     * Filled by typecheck(); each stays null until typecheck() succeeds.
     */
    protected ASConfigurationMgr configMgr;
    protected AdapterConfigurationMgr.Section msSection;
    protected AdapterConfigurationMgr.Section spaceSection;

    /**
     * Created in init() before the helper exists, so processTuple's error path can rely on it
     * whenever helper is non-null.
     */
    Logger logger                                               = null;
    protected LogLevel logLevel                         = LogLevel.INFO;

    /**
     * Null until init() succeeds; while null, processTuple and every lifecycle method return
     * without doing anything.
     */
    IASHelper helper;

    /**
     * Flipped once by compareAndSet in resume(), so the startup connect is tried at most once even
     * across repeated or concurrent resumes.
     */
    private AtomicBoolean firstTimeThrough = new AtomicBoolean(true);


    /**
     * Two output ports when the status port is enabled, otherwise one; see getNumOutputPorts.
     */
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(this.getNumInputPorts(), this.getNumOutputPorts());
    }

    /**
     * Maps each icon kind to a bundled image; any other kind returns null.
     */
    public URL getIconResource(IconKind iconType){
    switch (iconType) {
        case CANVAS_OVERLAY_ICON:
          return getClass().getResource("/com/melnodor/sb/operator/activespaces/icons/TIBCO-icon-48x48.png");

        case PALETTE_ICON_LARGE:
          return getClass().getResource("/com/melnodor/sb/operator/activespaces/icons/TIBCO-icon-32x32.png");

        case PALETTE_ICON_SMALL:
          return getClass().getResource("/com/melnodor/sb/operator/activespaces/icons/TIBCO-icon-16x16.png");
    }

    return null;

    }


    /**
     * Steps run in a fixed order: configuration, names, config sections, URLs, then schemas. Each
     * later step depends on what the earlier steps resolved.
     */
    public void typecheck()  throws TypecheckException {
        NodeList settingsXML = null;
        try {
            settingsXML = getOperatorConfigurationAccessor()
                    .getConfigurationBlocksAsXML("adapter-configuration[@name='activespaces']");
        } catch (XPathExpressionException xpee) {
            throw new TypecheckException("Error parsing <adapter-configuration name='activespaces'> section", xpee);
        }

        // A query that matches nothing yields an empty NodeList, so this check is what rejects a
        // missing configuration.
        if (settingsXML.getLength() == 0) {
            throw new TypecheckException("Expected at least one <adapter-configuration name='activespaces'> section to be present under <adapter-configurations>");
        }

        configMgr = new ASConfigurationMgr();
        try {
            configMgr.init(settingsXML);
        } catch (Exception e) {
            throw new TypecheckException("Error reading configuration settings", e);
        }

        // Both names are checked before lookup so that a blank property is reported against the
        // property itself, not as "not configured".
        if (Util.isEmpty(getMetaspaceName())) {
            throw new Operator.PropertyTypecheckException(this, "metaspaceName", "A Metaspace must be specified");
        }
        if (Util.isEmpty(getSpaceName())) {
            throw new Operator.PropertyTypecheckException(this, "spaceName", "A Space must be specified");
        }

        // A null result means no metaspace-definition with that name exists in the loaded
        // configuration.
        msSection = configMgr.getMetaspaceDefinition(getMetaspaceName());
        if (msSection == null) {
            throw new TypecheckException(String.format("Metaspace %s not configured", getMetaspaceName()));
        }

        // The space is searched only inside the metaspace section found above, so the same space
        // name under another metaspace does not match.
        spaceSection = configMgr.getSpaceDefinition(msSection, getSpaceName());
        if (spaceSection == null) {
            throw new TypecheckException(String.format("Space %s not configured", getSpaceName()));
        }

        // Ensure discovery/listen URLs are there
        if (null == msSection.getValAsString("discovery-url")) {
            throw new TypecheckException(String.format("Expected a setting for %s in Metaspace %s"
                                                                                    , "discovery-url", msSection.name));
        }
        if (null == msSection.getValAsString("listen-url")) {
            throw new TypecheckException(String.format("Expected a setting for %s in Metaspace %s"
                                                                                    , "listen-url", msSection.name));
        }

        // Validate the command schema
        cmdSchema = getInputSchema(this.commandInputPort);

        // The subclass decides which command fields are required, and it is given the user-set
        // ActiveSpaces tuple schema to check against.
        validateCmdSchema(cmdSchema, getActiveSpacesTupleSchema());

        // Set up the result schema for the results port
        resultsSchema = createResultsSchema();
        // The schema returned by setOutputSchema replaces the local one, so the field holds what
        // the port registered.
        resultsSchema = setOutputSchema(resultsOutputPort, resultsSchema);

        // Port 1 gets a schema only when enabled, matching getNumOutputPorts.
        if (enableStatusPort) {
            statusSchema = createStatusSchema(cmdSchema);
            statusSchema = setOutputSchema(statusOutputPort, statusSchema);

        }
    }


    protected abstract void validateCmdSchema(Schema cmdSch, Schema asTupleSch)
                    throws TypecheckException;


    /**
     * Create the output schema for the target operator
     */
    protected abstract Schema createResultsSchema();


    /** Each operator puts out its own results tuples;
     * any errors get sent to the common "status port" if enabled.
     * Status schema is the same for all operators if/where enabled
     */
    protected Schema createStatusSchema(Schema inSchema) {
        // The context field embeds the whole command tuple. For example, a command schema {command
        // string, key int} gives {status string, info list(string), context tuple(command string,
        // key int)}.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

        fields.add(new Schema.Field(FLDNAME_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(FLDNAME_INFO, CompleteDataType.forStringList()));
        fields.add(new Schema.Field(FLDNAME_CONTEXT, CompleteDataType.forTuple(inSchema)));

        return new Schema(null, fields);
    }


    /**
     * Runs after typecheck(), so the port schemas read here are the ones typecheck registered.
     */
    public void init() throws StreamBaseException {
        super.init();

        // Schemas were set on the ports during typecheck(); read them back here.
        resultsSchema = getOutputSchema(this.resultsOutputPort);
        if (this.enableStatusPort) {
            statusSchema = getOutputSchema(statusOutputPort);
        }
        cmdSchema = getInputSchema(commandInputPort);

        Class<?> helperClass = null;
        Throwable t;

        // The logger must exist before the helper is tried, because the failure path below logs
        // through it.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        try {
            // The class name comes from the subclass. Every Throwable, including linkage errors,
            // is caught so that a missing library does not abort init.
            helperClass = Class.forName(getHelperClassName());
            helper = (IASHelper) helperClass.newInstance();
            helper.init(this);
            // Success returns here, so the code below runs only when loading, instantiating or
            // initialising the helper failed.
            return;
        } catch (Throwable helpert) {
            t = helpert;
        }

        helper = null;
        String message = "";

        // A ClassNotFoundException as the cause gets the classpath hint; every other failure
        // reports the throwable's own message.
        if (t.getCause() != null &&
                ClassNotFoundException.class.isAssignableFrom(t.getCause().getClass())) {
            message = String.format("Error initializing %s: Could not load ActiveSpaces classes. Is ActiveSpaces' \"as-common.jar\" on the classpath?", OPERATOR_NAME);
        } else {
            message = String.format("Error initializing %s: %s", OPERATOR_NAME, t.getMessage());
        }

        // The failure is reported and not thrown, so the application keeps running with an inert
        // operator.
        this.sendErrorOutput(message);
        // The stack trace is attached only at debug level; otherwise just the message is logged.
        if (logger.isDebugEnabled()) {
            logger.error(message, t);
        } else {
            logger.error(message);
        }
    }


    protected abstract String getHelperClassName();

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Helper creation failed or init() has not run; the tuple is dropped without output.
        if (helper == null) {
            return;
        }

        // Every Throwable from the helper is turned into an error-output message and not rethrown,
        // so one bad tuple does not stop the stream.
        try {
            helper.processTuple(inputPort, tuple);
        } catch (Throwable t) {
            String message = String.format("Error processing tuple on port %d: %s", inputPort, t.getMessage());
            sendErrorOutput(message);

            if (logger.isInfoEnabled()) {
        // The throwable is passed only when debug logging is on, giving a stack trace at debug and
        // the message alone at info.
        logger.info(message, logger.isDebugEnabled() ? t : null);
            }
        }
    }


    /**
     * Builds the schema of fields to carry through. A tuple-typed field named "passthrough" (any
     * case) contributes its sub-fields flattened. Every other field is checked against the first
     * proposed input schema: it is kept when AdapterUtil.ensureFieldExists returns null for it and
     * dropped when that call throws. Example: with no proposed schema, {key int, passthrough
     * tuple(a, b)} gives {key, a, b}.
     */
    protected Schema getPassthroughField(Schema inSch) {
        List<Schema.Field> passthroughFields = new ArrayList<>();

        // Using "_" here will let the PROPOSED schemas override previously-defined fields if matches are found
        Schema[] reservedSchemas = getProposedInputSchemas("_");
        Schema reserved = null;

        // With no proposed schema every non-passthrough field is kept.
        if (reservedSchemas.length > 0) {
            reserved = reservedSchemas[0];
        }

        for (Schema.Field f : inSch.getFields()) {

            if (f.getName().equalsIgnoreCase(FLDNAME_PASSTHROUGH) && f.getDataType().equals(DataType.TUPLE)) {

                for (Schema.Field ptField : f.getSchema()) {
                    passthroughFields.add(ptField);
                }

            } else {
                try{


                    if (null == reserved) {
                        passthroughFields.add(f);
                    } else {

                        if (null == AdapterUtil.ensureFieldExists(reserved, f.getDataType(), f.getName(), false)) {
                            passthroughFields.add(f);
                        }

                    }

                } catch (TypecheckException te){}
            }
        }

        // Returns null, not an empty schema, when nothing qualifies.
        if (passthroughFields.size() != 0) {
            return new Schema(null, passthroughFields);
        }

        return null;
    }


    @Override
    public void resume() throws Exception {
            // If connecting on startup, try an initial connection the first time through only.
            // Otherwise, the user must connect manually.
            if (getConnectOnStartup() && firstTimeThrough.compareAndSet(true, false)) {
                // A failed connect is not rethrown, and helper.resume() below still runs.
                try {
                    if (helper != null) {
                        helper.connect();
                    }
                } catch (StreamBaseException sbe) {
                    //  assume errors were sent already if applicable as the state will change to one of the error states
                }
			}

            if (helper != null) {
                helper.resume();
            }
    }

    @Override
    public void suspend() throws Exception {
        // Suspend, shutdown and postShutdown are forwarded unchanged, and each is skipped when
        // there is no helper.
        if (helper != null) {
            helper.suspend();
        }
    }

    @Override
    public void shutdown() {
        if (helper != null) {
            helper.shutdown();
        }
    }

    @Override
    public void postShutdown() {
        if (helper != null) {
            helper.postShutdown();
        }
    }

    // GETTERS & SETTERS
    public String getMetaspaceName() {
        return metaspaceName;
    }
    public void setMetaspaceName(String metaspaceName) {
        this.metaspaceName = metaspaceName;
    }

    public String getSpaceName() {
        return spaceName;
    }
    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public int getNumInputPorts() {
        return this.numInputPorts;
    }
    public void setNumInputPorts(int num) {
        this.numInputPorts = num;
    }

    /**
     * The count is derived from enableStatusPort each time, not read from the numOutputPorts
     * field.
     */
    public int getNumOutputPorts() {
        // One port for the generic output, one for events/errors if required by the user
        return (this.getEnableStatusPort() ? 2 : 1);
    }

    public boolean getEnableStatusPort() {
        return this.enableStatusPort;
    }
    public void setEnableStatusPort(boolean enable) {
        this.enableStatusPort = enable;
    }


    public boolean getConnectOnStartup() {
        return this.connectOnStartup;
    }
    public void setConnectOnStartup(boolean conn) {
        this.connectOnStartup = conn;
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    /**
     * Before init() the level is only stored and is picked up when init() builds the logger. After
     * init() it is also pushed to the helper.
     */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
        if(helper != null) {
            helper.setLogLevel(level);
        }
    }


    // User-set schema for the AS tuple
    public Schema getActiveSpacesTupleSchema() {
        return asTupleSchema;
    }
    public void setActiveSpacesTupleSchema(Schema sch) {
        asTupleSchema = sch;
    }


    // Commands in, results, status, config access
    public Schema getCmdSchema() {
        return cmdSchema;
    }

    public Schema getResultsSchema() {
        return resultsSchema;
    }
    public int getResultsOutputPort() {
        // always port 0.
        return 0;
    }


    /**
     * Returns null while the status port is disabled, even if statusSchema was set earlier.
     */
    public Schema getStatusSchema() {
        if (enableStatusPort) {
            return statusSchema;
        }
        else {
            return null;
        }
    }

    /**
     * Returns 1 when the status port is enabled, otherwise -1, whatever statusOutputPort holds.
     */
    public int getStatusOutputPort() {
        return enableStatusPort ? 1 : -1;
    }

    /**
     * Both sections are null until typecheck() has resolved them.
     */
    public AdapterConfigurationMgr.Section getMSConfigSection() {
        return msSection;
    }

    public AdapterConfigurationMgr.Section getSpaceConfigSection() {
        return spaceSection;
    }


    /**
     * True exactly when the status port is enabled, since getStatusOutputPort returns -1 only in
     * the disabled case.
     */
    public boolean wantsSpaceEvents() {
        return this.getStatusOutputPort() != -1;
    }
}
