/*
 * Scores input tuples with H2O models and keeps the set of loaded models current from three
 * sources: model URLs set as properties, tuples on the control port, and artifacts pushed through
 * an OperatorArtifactManager. typecheck and init derive the port layout and schemas from the
 * control and status flags, the score-schema choice and whether artifacts are configured. init
 * also builds the H2OModelOperatorRuntime, which does all loading and scoring. Initial models load
 * once, in resumed. Artifacts activated before startup ends are queued in amsInitObjects and
 * amsStartupObjects, while later activations load at once. Load results go out as status tuples on
 * the control output port.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

public class H2OModelOperator extends Operator implements Parameterizable, ArtifactNotifier {

    private static final long serialVersionUID = 3458729528839365909L;
    
    /**
     * Enum to describe the source of the score schema
     */
    public enum SchemaSourceEnum {
        /**
         * RAW leaves the score schema null, GENERIC uses SCORING_GENERIC_SCHEMA, and CUSTOM uses
         * the scoreSchema property. The text is what toString returns.
         */
        RAW("Raw (list of doubles)"), GENERIC("Generic schema"), CUSTOM("Custom schema");
        
        private final String rep;
        SchemaSourceEnum(String text) {
            rep = text;
        }
        
        @Override
        public String toString() {
            return rep;
        }
    }
    
    // Properties
    private H2OModelFactory.ModelTypeEnum modelType     = H2OModelFactory.ModelTypeEnum.POJO;
    /**
     * Passed whole to runtime.loadModels in resumed; the runtime defines the row layout.
     */
    private String[][] modelUrls;
    /**
     * When true, adds input port 1 for reload requests and a control output port.
     */
    private boolean controlPort;
    /**
     * When true, adds output port 1 for status and moves the control output port to 2.
     */
    private boolean statusPort;
    private boolean timingInfo;
    private SchemaSourceEnum useSchema  = SchemaSourceEnum.GENERIC;
    /**
     * Read only when useSchema is CUSTOM.
     */
    private Schema scoreSchema;
    
    private LogLevel logLevel = LogLevel.INFO;
    private Logger logger;
    
    /**
     * Runtime copies set in init. controlSchema falls back to CONTROL_SCHEMA when there is no
     * control port, so output schemas can still be generated.
     */
    Schema inputSchema;
    Schema controlSchema;
    /**
     * Null when useSchema is RAW.
     */
    Schema runtimeScoreSchema;
    
    private H2OModelOperatorRuntime runtime;
    private LogStatusManager logStatusManager;

    // AMS support
    protected static final String AMS_H2O_ARTIFACT_TYPE_POJO = "H2O_POJO";
    protected static final String AMS_H2O_ARTIFACT_TYPE_OTHER = "OTHER";
    /**
     * Applied to every artifact descriptor registered in init.
     */
    protected boolean amsRequiredOnStartup = true;
    protected String[][] amsArtifacts;

    protected OperatorArtifactManager amsManager;
    /**
     * Artifacts activated while startup is still pending, keyed by artifact name, each paired with
     * its data and model name. Set to null once activated has loaded them itself.
     */
    protected Map<String, Pair<ByteArrayView, String>> amsInitObjects =
        new HashMap<String, Pair<ByteArrayView, String>>();
    // Artifacts registered at startup that have not been activated yet
    protected Set<String> amsStartupObjects = new TreeSet<String>();
    // Status tuples of validations that failed before the operator was running
    protected List<Tuple> amsValidateOnStartup = new ArrayList<Tuple>();

    
    public H2OModelOperator() {
        this.logger = getLogger();
        
        // Minimum layout of one input and one output port; getPortCounts adds the optional ports.
        setPortHints(1, 1);
        setDisplayName("TIBCO StreamBase Operator For H2O Model Evaluator");
        setShortDisplayName("H2O");
        setControlPort(false);
        setStatusPort(false);
    }
    

    
    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("icons/SB_brain_H20_icon 48x48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("icons/SB_brain_H20_icon 32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("icons/SB_brain_H20_icon 16x16.png");
        default:
            return null;
        }
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        return H2OModelOperatorSchemas.getProposedInputSchemas(mainName);
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        int inputPorts = 1;
        int outPorts = 1;
        if (statusPort) {
            outPorts++;
        }
        if (controlPort) {
            inputPorts++;
        }
        // If control port is on or we have initially loaded artifacts
        // we need an additional port to output result of loading those objects
        if (controlPort || (amsArtifacts != null && amsArtifacts.length > 0)) {
            outPorts++;
        }
        return new PortCounts(inputPorts, outPorts);
    }

    @Override
    public int[] getAsyncInputPorts() {
        return super.getAsyncInputPorts();
    }
    

    @Override
    public void typecheck() throws TypecheckException {
        Schema inputSchema = getInputSchema(0);
        // Without a control port the default CONTROL_SCHEMA is still used, so the output schemas
        // are built the same way as in init.
        Schema controlSchema = controlPort ? getInputSchema(1) : H2OModelOperatorSchemas.CONTROL_SCHEMA;
        
        H2OModelOperatorSchemas.typecheckInputSchema(this, inputSchema);
        if (controlPort) {
            H2OModelOperatorSchemas.typecheckControlSchema(this, controlSchema);
        }
        
        Schema scoreSchema;
        switch (useSchema) {
        case CUSTOM:
            H2OModelOperatorSchemas.typecheckScoreSchema(this, this.scoreSchema);
            scoreSchema = this.scoreSchema;
            break;
        case GENERIC:
            scoreSchema = H2OModelOperatorSchemas.SCORING_GENERIC_SCHEMA;
            break;
        case RAW:
            // RAW passes a null score schema to generateOutputSchema.
            scoreSchema = null;
            break;
        default:
            throw new PropertyTypecheckException(this, "UseSchema", "Unknown response type: " + useSchema);            
        }
        
        setOutputSchema(0, H2OModelOperatorSchemas.generateOutputSchema(getInputSchema(0), controlSchema,
                                                                        scoreSchema, timingInfo));
        
        if (statusPort) {
            setOutputSchema(1, new StatusPort(1, this, logger, inputSchema).getSchema());
        }
        
        // If control port is on or we have initially loaded artifacts
        // we need an additional port to output result of loading those objects
        if (controlPort || (amsArtifacts != null && amsArtifacts.length > 0)) {
            // The index must match the one outputStatus sends to: 2 when the status port takes 1,
            // otherwise 1.
            setOutputSchema(statusPort ? 2 : 1, H2OModelOperatorSchemas.generateControlOutputSchema(controlSchema));
        }
        
        // Syntax check the properties of the AMS fields
        if (amsArtifacts != null && amsArtifacts.length > 0) {
            for (int x = 0; x < amsArtifacts.length; x++) {
                // The path must contain a '/' with non-empty text after the first one. For
                // example, "proj/models/m.pojo@3" passes, while "proj" and "proj/" fail.
                if (Util.isEmpty(amsArtifacts[x][1])
                        || amsArtifacts[x][1].indexOf('/') == -1
                        || Util.isEmpty(amsArtifacts[x][1].substring(amsArtifacts[x][1].indexOf('/')+1))) {
                    throw new PropertyTypecheckException(this, "amsArtifacts",
                            String.format("A project and path is required"));
                }
                if (Util.isEmpty(amsArtifacts[x][0])) {
                    throw new PropertyTypecheckException(this, "amsArtifacts",
                            String.format("A model name is required"));
                }
            }
        }
    }

    @Override
    public void init() throws StreamBaseException {
        this.inputSchema = getRuntimeInputSchema(0);
        this.controlSchema = controlPort ? getRuntimeInputSchema(1) : H2OModelOperatorSchemas.CONTROL_SCHEMA;
        // Replaces the constructor's logger with one at the configured logLevel.
        this.logger = AdapterUtil.getLogger(this, getLogLevel());
        // The status port is null when statusPort is off, so errors are only logged then.
        this.logStatusManager = new LogStatusManager(logger, statusPort ? new StatusPort(1, this, logger, inputSchema) : null, true);
        
        // Determine the score schema to use
        switch (useSchema) {
        case CUSTOM:
            runtimeScoreSchema = scoreSchema;
            break;
        case GENERIC:
            runtimeScoreSchema = H2OModelOperatorSchemas.SCORING_GENERIC_SCHEMA;
            break;
        case RAW:
            runtimeScoreSchema = null;
            break;
        default:
            throw new StreamBaseException("Unknown response type: " + useSchema);
        }

        // The runtime gets the same output schemas that typecheck declared, rebuilt from the
        // runtime input schemas.
        this.runtime = new H2OModelOperatorRuntime(this, logger, inputSchema,
                                                   H2OModelOperatorSchemas.generateOutputSchema(inputSchema,
                                                                                                controlSchema,
                                                                                                runtimeScoreSchema,
                                                                                                timingInfo),
                                                   runtimeScoreSchema,
                                                   controlSchema,
                                                   H2OModelOperatorSchemas.generateControlOutputSchema(controlSchema));

        // AMS support
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Getting artifact manager with name: '%s'", getFullyQualifiedName()));
        }
        // When no manager is found, no artifacts are registered, and only modelUrls and control
        // tuples load models.
        amsManager = OperatorArtifactManager.getOperatorArtifactManager(getFullyQualifiedName());
        if (amsManager != null) {
            amsManager.registerArtifactNotifier(AMS_H2O_ARTIFACT_TYPE_POJO, this);
            amsManager.registerArtifactNotifier(AMS_H2O_ARTIFACT_TYPE_OTHER, this);
            if (amsArtifacts != null) {
                for (int x = 0; x < amsArtifacts.length; x++) {
                    // Splits at the first '@'. For example, "proj/m.pojo@2" gives path
                    // "proj/m.pojo" and version "2", and without '@' the version is "".
                    String artifactPath = amsArtifacts[x][1].indexOf('@') == -1 ? amsArtifacts[x][1] :
                        amsArtifacts[x][1].substring(0, amsArtifacts[x][1].indexOf('@'));
                    String artifactVersion = amsArtifacts[x][1].indexOf('@') == -1 ? "" :
                        amsArtifacts[x][1].substring(amsArtifacts[x][1].indexOf('@')+1);

                    ArtifactDescriptor artifactDescriptor =
                        new ArtifactDescriptor(AMS_H2O_ARTIFACT_TYPE_POJO, artifactPath, artifactVersion);
                    
                    // Indicate whether the artifact is required at start time (may be different across artifacts).
                    artifactDescriptor.setRequiredAtStartup(amsRequiredOnStartup);       
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Registering for artifact type[%s] name[%s] version[%s] "
                                    + "requiredAtStartup[%s]",
                                    artifactDescriptor.getType(), artifactDescriptor.getName(),
                                    artifactDescriptor.getVersion(), artifactDescriptor.getRequiredAtStartup()));
                        }
                        amsManager.registerForArtifact(artifactDescriptor);
                    } catch (ArtifactException e) {
                        // A registration failure aborts init.
                        throw new StreamBaseException(e);
                    }
                    // Startup stays pending until each registered path has been activated; see
                    // activated.
                    amsStartupObjects.add(artifactPath);
                }
            }
        }
    }
    
    /**
     * Ignores a null status. A status other than "success" logs an error and throws only when
     * throwExceptionOnFailure is set. A success is sent to the control output port when that port
     * exists, using the same index as typecheck.
     */
    private void outputStatus(Tuple status, boolean throwExceptionOnFailure) throws StreamBaseException {
        if (null != status) {
            if (!"success".equals(status.getString("status"))) {
                logger.error("Some models failed loading. Adapter cannot continue.");
                if (throwExceptionOnFailure) {
                    throw new StreamBaseException("Initial models loading failed.");
                }
            } else {
                if (controlPort || (amsArtifacts != null && amsArtifacts.length > 0)) {
                    sendOutput(statusPort ? 2 : 1, status);
                }
                logger.info("Models loaded, adapter ready");
            }
        }
    }
    
    /**
     * Makes the initial loading in resumed run once per operator instance.
     */
    private boolean initComplete = false;
    @Override
    public void resumed() throws Exception {
        super.resumed();
        // Initial loading is done only once, even if resumed() is called again
        if (!initComplete) {
            if (modelUrls != null && modelUrls.length > 0) {
                // Throwing here stops resume when any initial model fails to load.
                outputStatus(runtime.loadModels(modelUrls), true);
            }
            // AMS- init objects
            if (amsInitObjects != null && amsInitObjects.size() > 0) {
                // Artifacts queued by activated before the operator was running; null or empty
                // when activated has already loaded them.
                outputStatus(runtime.loadModels(amsInitObjects, false), true);
            }
            // AMS- Output any status from validations done before the operator was running
            for (Tuple status : amsValidateOnStartup) {
                outputStatus(status, true);
            }
            initComplete = true;
        }
    }
    
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Port 0 carries scoring tuples and port 1 control tuples; any other port is ignored.
        switch (inputPort) {
        case 0:
            processScore(tuple);
            break;
        case 1:
            processControl(tuple);
            break;
        }
    }
    

    private void processScore(Tuple tuple) throws StreamBaseException {
        // Catches Throwable so that one bad tuple is reported through the log and status port,
        // with the tuple attached, instead of stopping the operator.
        try {
            sendOutput(0, runtime.processScore(tuple));
        } catch (Throwable e) {
            logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Scoring", "", "Scoring failed", e, tuple);
        }
    }

    private void processControl(Tuple tuple) throws StreamBaseException {
        logger.info("Models' definition reloading requested.");
        // A failed reload is logged but not thrown, so scoring continues with the models already
        // loaded.
        outputStatus(runtime.processControl(tuple), false);
    }

    // AMS support
    protected String artifactToString(Artifact artifact) {
        // Returns an empty string for a null artifact, so debug lines can mention an absent old
        // artifact.
        return (artifact != null) ? String.format("Type[%s] Name[%s] Version[%s] Latest[%s] Encoding[%s]", 
                artifact.getType(), artifact.getName(), artifact.getVersion(), artifact.getLatest(),  artifact.getEncoding()) : "";
    }
    
    protected ByteArrayView getArtifactData(Artifact artifact)
    {
        // If the encoding is base64 we need to decode it
        byte[] base64Data = Base64.decode(artifact.getData());
        if (base64Data == null)
        {
            if (logger.isTraceEnabled()) {
                logger.trace(artifact.getData());
            }
            return ByteArrayView.makeView(artifact.getData());
        }
        else
        {
            return ByteArrayView.makeView(base64Data);
        }
    }

    @Override
    public void activated(Artifact oldArtifact, Artifact newArtifact) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Artifact activated: New[%s] old: [%s]", 
                    artifactToString(newArtifact), artifactToString(oldArtifact)));
        }
        String artifactName = getArtifactName(newArtifact);
        ByteArrayView artifactData = getArtifactData(newArtifact);
        
        // Startup not complete yet, add this to the list now
        // and in resumed() we can call loadModels later
        if (amsStartupObjects.size() > 0) {
            amsInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
            amsStartupObjects.remove(newArtifact.getName());
            if(amsStartupObjects.size() == 0) {
                // Don't send the message until start up is complete
                if (amsInitObjects != null && 
                        amsInitObjects.size() > 0 &&
                        isRunning()) {
                    loadAMSObjects(amsInitObjects);
                    // Nulling the queue stops resumed from loading these artifacts a second time.
                    amsInitObjects = null;
                }
            }
        }
        else
        {
            // After startup, each activation loads alone in a fresh map, so amsInitObjects is left
            // untouched.
            Map<String, Pair<ByteArrayView, String>> amsTempInitObjects = 
                new HashMap<String, Pair<ByteArrayView, String>>();
            amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
            loadAMSObjects(amsTempInitObjects);
            logger.info("New models loaded, adapter ready: [" + artifactToString(newArtifact) + "]");
        }
    }

    // AMS support
    private void loadAMSObjects(Map<String, Pair<ByteArrayView, String>> amsObjects) {
        try {
            // Failures are logged rather than thrown, since activated declares no checked
            // exceptions.
            outputStatus(runtime.loadModels(amsObjects, false), false);
        } catch (StreamBaseException e) {
            logger.error("Error loading AMS artifacts: " + e.getMessage());
        }
    }

    @Override
    public void deactivated(Artifact artifact) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Artifact deactivated: %s", artifactToString(artifact)));
        }
        // Not implemented
    }

    @Override
    public void validateActivation(Artifact currentArtifact, Artifact newArtifact)
            throws ArtifactException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Validating artifact: Current[%s] New[%s]", 
                    artifactToString(currentArtifact), artifactToString(newArtifact)));
        }
        String artifactName = getArtifactName(newArtifact);
        ByteArrayView artifactData = getArtifactData(newArtifact);
        Map<String, Pair<ByteArrayView, String>> amsTempInitObjects = 
            new HashMap<String, Pair<ByteArrayView, String>>();
        amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
        
        try {
            Tuple status = runtime.loadModels(amsTempInitObjects, true);
            if (!"success".equals(status.getString("status"))) {
                if (!isRunning()) {
                    amsValidateOnStartup.add(status);
                } else {
                    outputStatus(status, false);
                }
                throw new ArtifactException("Failed loading " + artifactToString(newArtifact) + 
                        " " + status.getString("status"));
            } 
        } catch (StreamBaseException e) {
            // The ArtifactException thrown above is not a StreamBaseException, so it passes
            // through. Only runtime load errors end up here, and they carry no status text.
            throw new ArtifactException("Failed loading " + artifactToString(newArtifact));
        }
    }
    
    private String getArtifactName(Artifact artifact) {
        if (amsArtifacts!=null) {
            for (int x = 0; x < amsArtifacts.length; x++) {
                String artifactPath = amsArtifacts[x][1].indexOf('@') == -1 ? amsArtifacts[x][1] :
                    amsArtifacts[x][1].substring(0, amsArtifacts[x][1].indexOf('@'));
                if (artifact.getName().equals(artifactPath)) {
                    return amsArtifacts[x][0];
                }
            }
        }
        String filename = artifact.getName().indexOf("/")==-1 ? artifact.getName() : 
            artifact.getName().substring(artifact.getName().indexOf('/')+1, artifact.getName().length());
        return filename.indexOf(".")==-1 ? filename : filename.substring(0, filename.indexOf("."));
    }

    @Override
    public void validateDeactivation(Artifact artifact)
            throws ArtifactException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Artifact deactivation: %s", artifactToString(artifact)));
        }
    }

    
    
    public String[][] getModelUrls() {
        return modelUrls;
    }

    public void setModelUrls(String[][] modelUrls) {
        this.modelUrls = modelUrls;
    }

    public H2OModelFactory.ModelTypeEnum getModelType() {
        return modelType;
    }

    public void setModelType(H2OModelFactory.ModelTypeEnum modelType) {
        this.modelType = modelType;
    }

    public boolean isControlPort() {
        return controlPort;
    }

    public void setControlPort(boolean controlPort) {
        this.controlPort = controlPort;
    }

    public boolean isStatusPort() {
        return statusPort;
    }

    public void setStatusPort(boolean statusPort) {
        this.statusPort = statusPort;
    }

    public Schema getScoreSchema() {
        return scoreSchema;
    }

    public void setScoreSchema(Schema scoreSchema) {
        this.scoreSchema = scoreSchema;
    }
    
    /**
     * True only for CUSTOM, the one case in which scoreSchema is read by typecheck and init.
     */
    public boolean shouldEnableScoreSchema() {
        return useSchema == SchemaSourceEnum.CUSTOM;
    }

    public SchemaSourceEnum getUseSchema() {
        return useSchema;
    }

    public void setUseSchema(SchemaSourceEnum useSchema) {
        this.useSchema = useSchema;
    }

    public boolean isTimingInfo() {
        return timingInfo;
    }

    public void setTimingInfo(boolean timingInfo) {
        this.timingInfo = timingInfo;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
    
    // AMS support
    public void setAmsRequiredOnStartup(boolean amsRequiredOnStartup) {
        this.amsRequiredOnStartup = amsRequiredOnStartup;
    }
    
    public boolean getAmsRequiredOnStartup() {
        return amsRequiredOnStartup;
    }
    
    public void setAmsArtifacts(String[][] amsArtifacts) {
        this.amsArtifacts = amsArtifacts;
    }
    
    public String[][] getAmsArtifacts() {
        return amsArtifacts;
    }
    

}
