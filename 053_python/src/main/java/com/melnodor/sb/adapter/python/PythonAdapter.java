/*
 * Runs a Python script inside a StreamBase operator. Data tuples on input port 0 go to a
 * PythonAdapterRuntime, while an optional control port at index 1 and artifact activations both
 * replace the script text at run time. typecheck resolves the script, reading it from a resource
 * when the source is FILE, checks that a script, control port or artifact name is available, and
 * sets the output schema. init builds the runtime and registers for artifact notifications, after
 * which the lifecycle and tuple methods delegate to the runtime and refuse to run before init.
 * Runtime failures on data tuples go to the error output rather than being thrown.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public class PythonAdapter extends Operator implements Parameterizable, ArtifactNotifier {

    private static final long serialVersionUID = 1L;

    /**
     * toString gives the display label. shouldEnableGlobalInstanceId and
     * shouldEnableLocalInstanceId each return true for only one of the two values.
     */
    public enum InstanceType {
        LOCAL("Local"), GLOBAL("Global");
        private final String rep;

        private InstanceType(String representation) {
            this.rep = representation;
        }

        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * Chooses where typecheck gets the script. FILE reads scriptFile as a resource into script,
     * and TEXT uses script as already set.
     */
    public enum ScriptSource {
        FILE("File"), TEXT("Script text");
        private final String source;

        private ScriptSource(String name) {
            this.source = name;
        }

        @Override
        public String toString() {
            return source;
        }
    }

    // UI Properties
    private InstanceType instanceType = InstanceType.GLOBAL;
    private String globalInstanceId = "";
    private String localInstanceId = "";
    private ScriptSource scriptSource = ScriptSource.TEXT;
    private String scriptFile = "";
    private String script = "";
    private boolean enableControlPort = false;
    private Schema outputVarsSchema = null;

    /**
     * Tuples arriving on this input index are treated as commands. That port exists only when
     * enableControlPort is set, because getPortCounts otherwise declares a single input.
     */
    private int controlPortNum = 1;
    private static final String LOAD = "Load";
    private static final String FIELDNAME_CMD = "Command";
    private static final String FIELDNAME_SCRIPT = "Script";
    private static final String CONTROL_INPUT_SCHEMA = "ControlInputSchema";

    /**
     * init registers this operator as notifier for both artifact types, but only this type is used
     * when registering for the named artifact.
     */
    protected static final String AMS_ARTIFACT_TYPE_PYTHON_SCRIPT = "PYTHON_SCRIPT";

    protected static final String AMS_ARTIFACT_TYPE_OTHER = "OTHER";
    /**
     * When true, getAsyncInputPorts lists data port 0 as asynchronous, and it never lists the
     * control port.
     */
    private boolean asynchronous = false;
    private LogLevel logLevel = LogLevel.INFO;
    /**
     * Starts as the default logger from the constructor and is replaced in init by one built for
     * logLevel.
     */
    private Logger logger;

    /**
     * Transient, so it is not serialized with the operator. It stays null until init, and the
     * lifecycle and tuple methods check for that.
     */
    private transient PythonAdapterRuntime runtime;

    // Artifact Management
    private boolean amsRequiredOnStartup = false;
    /**
     * Expected as a project and a path separated by '/', as validateArtifact checks.
     */
    private String artifactName;
    private String artifactVersion;
    protected OperatorArtifactManager amsManager;

    // Constructor
    public PythonAdapter() {
        setPortHints(1, 1); // this is just a default
        logger = getLogger();
        setDisplayName("TIBCO StreamBase Operator For Python");
        setShortDisplayName("Python");
        setDisplayDescription("The Python operator allows you to execute any valid Python code within a StreamBase module");
    }

    public URL getIconResource(IconKind iconType) {
        return PythonAdapterIcons.getIconResource(iconType);
    }

    public PortCounts getPortCounts() throws TypecheckException {
        // The control port is the second input, so enabling it raises the input count from 1 to 2,
        // and there is always one output.
        return new PortCounts(isEnableControlPort() ? 2 : 1, 1);
    }

    @Override
    public int[] getAsyncInputPorts() {
        if (asynchronous) {
            return new int[] { 0 };
        } else {
            return new int[0];
        }
    }

    public boolean allowsConcurrency() {
        return false;
    }

    @Override
    public void typecheck() throws PropertyTypecheckException, TypecheckException {
        Schema inputSchema = getInputSchema();

        PythonAdapterSchemas.checkInputSchema(this, inputSchema);

        if (scriptSource == ScriptSource.FILE) {
            if (!scriptFile.isEmpty()) {
                // The whole resource is read one character at a time as UTF-8 and replaces script,
                // so a FILE source overwrites any script text set earlier.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getResourceContents(scriptFile), StandardCharsets.UTF_8))) {
                    StringBuilder stringBuilder = new StringBuilder();

                    int value = 0;
                    while ((value = bufferedReader.read()) != -1) {
                        stringBuilder.append((char) value);
                    }

                    setScript(stringBuilder.toString());
                } catch (IOException | StreamBaseException e) {
                    throw new TypecheckException("Failed to load descriptor file " + scriptFile, e);
                }
            } else {
                // An empty file name is accepted only when a script can still arrive through the
                // control port or from a valid artifact name.
                if (!isEnableControlPort() && !validateArtifact()) {
                    throw new TypecheckException("A script file is required, otherwise a valid AMS artifact must be provided");
                }
            }
        } else if (scriptSource == ScriptSource.TEXT) {
            // Empty script text passes under the same conditions as an empty file name.
            if (!isEnableControlPort() && script.isEmpty() && ! validateArtifact()) {
                throw new TypecheckException("A script text is required, otherwise a valid AMS artifact must be provided");
            }
        }

        // With required-on-startup set, an artifact name is demanded even when a script is already
        // present.
        if (amsRequiredOnStartup) {
            typecheckArtifacts();
        }

        // The output schema is set only after the script checks pass, and the input port count
        // from getPortCounts is enforced last.
        setOutputSchema(0, PythonAdapterSchemas.buildOutputSchema(this, inputSchema));
        requireInputPortCount(getPortCounts().inputs);
    }

    protected boolean validateArtifact() {
        // Requires a non-empty name containing '/' with text after the first '/'.
        // 'proj/scripts/a.py' passes, while 'proj/', 'proj' and null fail.
        return !Util.isEmpty(artifactName) && (artifactName.indexOf('/') != -1) && (!Util.isEmpty(artifactName.substring(artifactName.indexOf('/') + 1)));
    }

    protected void typecheckArtifacts() throws TypecheckException {
        // A missing name and a malformed name fail with the same message.
        if (!Util.isEmpty(artifactName)) {
            if (!validateArtifact()) {
                throw new TypecheckException("A project and path is required");
            }
        } else {
            throw new TypecheckException("A project and path is required");
        }
    }

    @Override
    public void init() throws StreamBaseException {
        runtime = PythonAdapterRuntime.createRuntime(this);
        runtime.init();

        logger = AdapterUtil.getLogger(this, getLogLevel());

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Getting artifact manager with name: '%s'", getFullyQualifiedName()));
        }
        // Setup managers
        amsManager = OperatorArtifactManager.getOperatorArtifactManager(getFullyQualifiedName());
        // With no manager, nothing is registered and artifacts never change the script.
        if (amsManager != null) {
            amsManager.registerArtifactNotifier(AMS_ARTIFACT_TYPE_PYTHON_SCRIPT, this);
            amsManager.registerArtifactNotifier(AMS_ARTIFACT_TYPE_OTHER, this);
            if (!Util.isEmpty(artifactName)) {
                ArtifactDescriptor ad = new ArtifactDescriptor(AMS_ARTIFACT_TYPE_PYTHON_SCRIPT, getArtifactName(), getArtifactVersion() == "" ? "" : getArtifactVersion());
                ad.setRequiredAtStartup(amsRequiredOnStartup);
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Registering for artifact type[%s] name[%s] version[%s] requiredAtStartup[%s]", ad.getType(), ad.getName(), ad.getVersion(), ad.getRequiredAtStartup()));
                    }

                    amsManager.registerForArtifact(ad);
                } catch (ArtifactException e) {
                    // A registration failure aborts init as a StreamBaseException.
                    throw new StreamBaseException(e);
                }
            }
        }
    }

    @Override
    public void resume() throws Exception {
        // Every lifecycle call made before init fails with the same uninitialized error.
        if (runtime == null) {
            throw new StreamBaseException("Adapter uninitialized");
        }

        runtime.resume();
    }

    @Override
    public void resumed() throws Exception {
        if (runtime == null) {
            throw new StreamBaseException("Adapter uninitialized");
        }

        runtime.resumed();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (runtime == null) {
            throw new StreamBaseException("Adapter uninitialized");
        }

        // Exceptions from processCmd propagate to the caller. A failure on a data tuple is sent to
        // sendErrorOutput together with that tuple instead of being thrown from here.
        if (inputPort == controlPortNum) {
            processCmd(inputPort, tuple);
        } else {
            try {
                runtime.processTuple(inputPort, tuple);
            } catch (StreamBaseException | RuntimeException e) {
                sendErrorOutput(e, 0, tuple);
            }
        }
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // Proposes the control-port schema, which has two string fields, Command and Script.
        return new Schema[] { createInputSchema(mainName) };
    }

    private Schema createInputSchema(String mainName) {
        // The schema name is the main name plus ControlInputSchema, so 'Py' gives
        // 'PyControlInputSchema', and a null or empty main name gives an empty name.
        return new Schema(mainName != null && mainName.length() > 0 ? mainName + CONTROL_INPUT_SCHEMA : "", new Schema.Field[] { new Schema.Field(FIELDNAME_CMD, null, CompleteDataType.forString()),
                new Schema.Field(FIELDNAME_SCRIPT, null, CompleteDataType.forString()) });
    }

    private void processCmd(int inputPort, Tuple tuple) throws StreamBaseException {
        try {
            String cmd = tuple.getString(FIELDNAME_CMD);
            // Only Load is accepted, in any letter case such as 'load' or 'LOAD'; a null or any
            // other command throws.
            if (cmd == null || !cmd.equalsIgnoreCase(LOAD)) {
                throw new StreamBaseException(String.format("Command is invalid, valid commands are %s...", LOAD));
            }
            // The new text replaces the current script, and a null Script field sets it to null.
            setScript(tuple.getString(FIELDNAME_SCRIPT));
        } catch (TupleException e) {
            // A TupleException from reading the fields is rethrown without its cause.
            throw new StreamBaseException("Command is invalid, please enter a valid String type Command");
        }
    }

    @Override
    public void suspend() throws Exception {
        if (runtime == null) {
            throw new StreamBaseException("Adapter uninitialized");
        }

        runtime.suspend();
    }

    @Override
    public void suspended() throws Exception {
        if (runtime == null) {
            throw new StreamBaseException("Adapter uninitialized");
        }

        runtime.suspended();
    }

    @Override
    public void shutdown() {
        // Unlike the other lifecycle methods, shutdown before init simply returns.
        if (runtime == null) {
            return;
        }

        runtime.shutdown();
    }

    // Getters and Setters

    public Schema getInputSchema() {
        return getInputSchema(0);
    }

    public Schema getOutputSchema() {
        return getOutputSchema(0);
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setInstanceType(InstanceType instanceType) {
        this.instanceType = instanceType;
    }

    public InstanceType getInstanceType() {
        return this.instanceType;
    }

    public void setGlobalInstanceId(String globalInstanceId) {
        this.globalInstanceId = globalInstanceId;
    }

    public String getGlobalInstanceId() {
        return this.globalInstanceId;
    }

    public boolean shouldEnableGlobalInstanceId() {
        return instanceType.equals(InstanceType.GLOBAL);
    }

    public void setLocalInstanceId(String localInstanceId) {
        this.localInstanceId = localInstanceId;
    }

    public String getLocalInstanceId() {
        return this.localInstanceId;
    }

    public boolean shouldEnableLocalInstanceId() {
        return instanceType.equals(InstanceType.LOCAL);
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScript() {
        return this.script;
    }

    public Schema getOutputVarsSchema() {
        return outputVarsSchema;
    }

    public void setOutputVarsSchema(Schema outputVarsSchema) {
        this.outputVarsSchema = outputVarsSchema;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    public String getScriptFile() {
        return this.scriptFile;
    }

    public void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    public ScriptSource getScriptSource() {
        return this.scriptSource;
    }

    public void setScriptSource(ScriptSource scriptSource) {
        this.scriptSource = scriptSource;
    }

    public boolean shouldEnableScriptFile() {
        return scriptSource.equals(ScriptSource.FILE);
    }

    public boolean shouldEnableScript() {
        return scriptSource.equals(ScriptSource.TEXT);
    }

    public boolean isEnableControlPort() {
        return this.enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    public void setAmsRequiredOnStartup(boolean ams) {
        amsRequiredOnStartup = ams;
    }

    public boolean getAmsRequiredOnStartup() {
        return amsRequiredOnStartup;
    }

    // ArtifactNotifier Interface Implementation
    @Override
    public void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException {
        // Accepts every activation by not throwing, and only logs.
        if (logger.isDebugEnabled()) {
            logger.debug("AMS validate activation");
        }
    }

    @Override
    public void activated(Artifact oldArtifact, Artifact newArtifact) {
        ByteArrayView artifactData = getArtifactData(newArtifact);
        // A null data view leaves the current script in place.
        if (artifactData == null) {
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(new String(artifactData.array()));
        }

        // The bytes become the new script, decoded with the platform default charset.
        setScript(new String(artifactData.array()));
        logger.info(String.format("Artifact activated: New[%s] old: [%s]", artifactToString(newArtifact), artifactToString(oldArtifact)));
    }

    protected String artifactToString(Artifact artifact) {
        return (artifact != null ? String.format("Type[%s] Name[%s] Version[%s] Latest[%s] Encoding[%s]", artifact.getType(), artifact.getName(), artifact.getVersion(), artifact.getLatest(),
                artifact.getEncoding()) : "");
    }

    protected ByteArrayView getArtifactData(Artifact artifact) {
        // The data is first decoded as Base64. When decoding returns null, the raw data is wrapped
        // as given instead.
        byte[] data = Base64.decode(artifact.getData());
        if (data == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(artifact.getData());
            }

            return ByteArrayView.makeView(artifact.getData());
        }

        return ByteArrayView.makeView(data);
    }

    @Override
    public void validateDeactivation(Artifact oldArtifact) throws ArtifactException {
        // Deactivation is always accepted, and deactivated only logs, so the current script stays.
        if (logger.isDebugEnabled()) {
            logger.debug("AMS validate deactivation");
        }
    }

    @Override
    public void deactivated(Artifact oldArtifact) {
        if (logger.isDebugEnabled()) {
            logger.debug("AMS deactivate");
        }
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public String getArtifactVersion() {
        return artifactVersion;
    }

    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

}
