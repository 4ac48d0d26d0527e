/*
 * Scores each tuple on input port 0 with PMML models and sends the result on output port 0. Models
 * come from configured URLs, from control tuples on input port 1, or from artifacts delivered by
 * the artifact management service (AMS) through the ArtifactNotifier callbacks. typecheck and
 * getPortCounts fix the port layout: the status output, if enabled, is port 1, and the control
 * output is port 2 when a status port exists, otherwise port 1. init builds the runtime and
 * registers the artifacts. Models are loaded once in resumed. AMS artifacts that arrive before the
 * operator runs are held in the ams* collections until then.
 */
package com.melnodor.sb.models.jpmml;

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

/**
 * JPMMLModelOperator implements in-line scoring of tuples coming on input stream
 * with models loaded from URLs, the control port or AMS.
 */

public class JPMMLModelOperator extends Operator implements Parameterizable,
	ArtifactNotifier {
	private static final long serialVersionUID = 6053202826183071097L;

	protected static final String AMS_PMML_ARTIFACT_TYPE_PMML = "PREDICTIVE_MODEL";
	protected static final String AMS_PMML_ARTIFACT_TYPE_OTHER = "OTHER";
	
    //////////////////////////////////////////////////////////////////////////////////////
    //
    //		parameters & attributes
    //
    //////////////////////////////////////////////////////////////////////////////////////
    private String[][] modelUrls;
    /**
     * Enabling this adds a second input port and a control output port.
     */
    private boolean controlPort;
    /**
     * When true, output port 1 carries status tuples and shifts the control output to port 2.
     */
    private boolean statusPort;
    private boolean timingInfo;
    private Schema scoreSchema;
    /**
     * Only takes effect in init, where the logger is rebuilt at this level.
     */
    private LogLevel logLevel = LogLevel.INFO;
    
    /**
     * Starts as the default operator logger and is replaced in init, so logging before init
     * ignores logLevel.
     */
    private Logger logger;

    /**
     * Created in init; every load, scoring and control request goes through it, so none of them
     * may run before init.
     */
    private JPMMLModelOperatorRuntime runtime;
    
    /**
     * Reports scoring failures to the log and, when the status port is enabled, to output port 1.
     */
    private LogStatusManager logStatusManager;

    
    //////////////////////////////////////////////////////////////////////////////////////
    //
    //            Operator implementation.  Type checking and runtime execution.
    //
    //////////////////////////////////////////////////////////////////////////////////////
    
    
    //Indicate if all models are required from AMS (true) at init, or not (false)
    protected boolean amsRequiredOnStartup = true;
    
    //Clear text descriptor of the AMS artifacts indicating which models to use from AMS
    protected String[][] amsArtifacts; 
    
    //Handle to AMS system
    protected OperatorArtifactManager amsManager; 
    
    //List of models objects from AMS used to init Runtime
    protected Map<String, Pair<ByteArrayView, String>> amsInitObjects = new HashMap<String, Pair<ByteArrayView, String>>();
    
    //List of required models (artifact names) from AMS at Runtimeinit. Once the model is received from AMS it is removed from the list.
    //Once this list is empty AMS init objects are passed to Runtime to initialize the operator state (first load models)
    protected Set<String> amsStartupObjects = new TreeSet<String>(); 
    
    //List of models not activated (validate), ready to output status on resumed
    protected List<Tuple> amsValidateOnStartup = new ArrayList<Tuple>();


    /**
     * Port hints start at one input and one output, and both optional ports start disabled until
     * the properties are applied.
     */
    public JPMMLModelOperator() {
        super();
        this.logger = getLogger();
        setPortHints(1, 1);
        setDisplayName("TIBCO StreamBase Operator For JPMML Model Evaluator");
        setShortDisplayName("JPMML");
        setControlPort(false);
        setStatusPort(false);
    }

    /**
     * Returns null for any icon kind other than the three listed.
     */
    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType){
            case CANVAS_OVERLAY_ICON: return getClass().getResource("icons/SB_brain_PMML_palette_icon 48x48.png");
            case PALETTE_ICON_LARGE:  return getClass().getResource("icons/SB_brain_PMML_palette_icon 32x32.png");
            case PALETTE_ICON_SMALL:  return getClass().getResource("icons/SB_brain_PMML_palette_icon 16x16.png");
            default: return null;
        }
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        return JPMMLModelOperatorSchemas.getProposedInputSchemas(mainName);
    }

    /**
     * Counts must agree with typecheck. Example: status port on, control port off, two AMS
     * artifacts gives 1 input and 3 outputs (score, status, control).
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        int inputPorts = 1;
        int outPorts = 1;
        if (statusPort) outPorts++;
        if (controlPort || (amsArtifacts != null && amsArtifacts.length > 0)) outPorts++;
        if (controlPort) inputPorts++;

        return new PortCounts(inputPorts, outPorts);
    }

    /**
     * Type checks properties and input schema to determine output schemas.
     */
    @Override
    public void typecheck() throws PropertyTypecheckException, TypecheckException {

        // Input 0 is the data stream to score.
        Schema inputSchema = getInputSchema(0);
        // Without a control port the default control schema is used, so the output and
        // control-output schemas can still be generated.
        Schema controlSchema = controlPort ? getInputSchema(1) : JPMMLModelOperatorSchemas.CONTROL_SCHEMA;

        //type check schemas
        JPMMLModelOperatorSchemas.typecheckScoreSchema(this, scoreSchema);
        JPMMLModelOperatorSchemas.typecheckInputSchema(this, inputSchema);
        if (controlPort) JPMMLModelOperatorSchemas.typecheckControlSchema(this, controlSchema);
        //output: score
        setOutputSchema(0, JPMMLModelOperatorSchemas.generateOutputSchema(inputSchema,controlSchema, scoreSchema, timingInfo));
        //output: status
        if (statusPort) setOutputSchema(1, new StatusPort(1, this, logger, inputSchema).getSchema());
        //output: control
        if (controlPort || (amsArtifacts != null && amsArtifacts.length > 0)) setOutputSchema(statusPort ? 2 : 1, JPMMLModelOperatorSchemas.generateControlOutputSchema(controlSchema));
        
        // Each row is {model name, project/path[@version]}. "proj" fails for lacking '/', "proj/"
        // fails for an empty path after '/', and "proj/m.pmml@2" passes.
        if(amsArtifacts != null && amsArtifacts.length > 0){
			for (int x = 0; x < amsArtifacts.length; x++) {

				// The path is checked before the model name, so a row missing both reports the
				// path error first.
				if(Util.isEmpty(amsArtifacts[x][1]) || amsArtifacts[x][1].indexOf('/') == -1 || Util.isEmpty(amsArtifacts[x][1].substring(amsArtifacts[x][1].indexOf('/') + 1))) {
					throw new PropertyTypecheckException(
							this, 
							"amsArtifacts",
							String.format("A project and path is required"));
				}
				if(Util.isEmpty(amsArtifacts[x][0])){
					throw new PropertyTypecheckException(
							this, 
							"amsArtifacts",
							String.format("A model name is required"));
				}
			}
        }
    }

    /**
     * This method is called every time the JPMMLModelOperator is started. It sets up logging, the runtime
     * and registers the configured AMS artifacts.
     * @throws StreamBaseException
     */
    @Override
    public void	init() throws StreamBaseException {

        // Uses the runtime schemas rather than the typecheck schemas, and generates the output
        // schemas again from them so they match what typecheck produced.
        Schema inputSchema = getRuntimeInputSchema(0);
        Schema controlSchema = controlPort ? getRuntimeInputSchema(1) : JPMMLModelOperatorSchemas.CONTROL_SCHEMA;

        logger = AdapterUtil.getLogger(this, getLogLevel());
        // Passing null when the status port is off makes the manager report to the log only.
        logStatusManager = new LogStatusManager(logger, statusPort ? new StatusPort(1, this, logger, inputSchema): null, true);
        
        runtime = new JPMMLModelOperatorRuntime(this,
                logger,
                inputSchema,
                JPMMLModelOperatorSchemas.generateOutputSchema(inputSchema,controlSchema, scoreSchema, timingInfo),
                scoreSchema, controlSchema,
                JPMMLModelOperatorSchemas.generateControlOutputSchema(controlSchema));

        if(logger.isDebugEnabled()){
        	logger.debug(String.format("Getting artifact manager with name: '%s'", getFullyQualifiedName()));
        }
        //Setup AMS
        amsManager = OperatorArtifactManager.getOperatorArtifactManager(getFullyQualifiedName());
		// When no artifact manager is returned, the configured artifacts are never registered and
		// only URL and control-port models load.
		if(amsManager != null){
			// Listens for both artifact types, although the descriptors registered below use only
			// the PMML type.
			amsManager.registerArtifactNotifier(AMS_PMML_ARTIFACT_TYPE_PMML, this);
			amsManager.registerArtifactNotifier(AMS_PMML_ARTIFACT_TYPE_OTHER, this);

			if(amsArtifacts != null && amsArtifacts.length > 0){
				for (int x = 0; x < amsArtifacts.length; x++) {
					// Splits at the first '@'. "project/path1/path2/artifact@1" gives path
					// "project/path1/path2/artifact" and version "1". Without '@' the version is
					// "".
					String artifactPath = amsArtifacts[x][1].indexOf('@') == -1 ? amsArtifacts[x][1] : amsArtifacts[x][1].substring(0, amsArtifacts[x][1].indexOf('@'));
					String artifactVersion = amsArtifacts[x][1].indexOf('@') == -1 ? "" : amsArtifacts[x][1].substring(amsArtifacts[x][1].indexOf('@') + 1);

					ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(AMS_PMML_ARTIFACT_TYPE_PMML, artifactPath, artifactVersion);
					artifactDescriptor.setRequiredAtStartup(amsRequiredOnStartup);
					try {
						if(logger.isDebugEnabled()) logger.debug(String.format("Registering for artifact type[%s] name[%s] version[%s] requiredAtStartup[%s]",
								artifactDescriptor.getType(),
								artifactDescriptor.getName(),
								artifactDescriptor.getVersion(),
								artifactDescriptor.getRequiredAtStartup()));
						// A registration failure stops init rather than leaving the model unloaded
						// without notice.
						amsManager.registerForArtifact(artifactDescriptor);
					} catch (ArtifactException e) {
						throw new StreamBaseException(e); //it needs to be fixed on deployment
					}

					//Add AMSObjects to the list of objects to be loaded at startup.
					amsStartupObjects.add(artifactPath);
				}
			}
		}

    }

    /**
     * Null means there is nothing to report. On failure it logs and, when the flag is set, throws.
     * Success tuples go to the control output only when that port exists.
     */
    private void outputStatus(Tuple status, boolean throwExceptionOnFailure)  throws StreamBaseException {
    	if(status == null) return; //nothing to report
    	
        if (!"success".equals(status.getString("status"))){
        	logger.error("Some models failed loading. Adapter cannot continue.");
        	if(throwExceptionOnFailure){
            	throw new StreamBaseException("Initial models loading failed.");
        	}
        } else {
        	//Control output port exists when the control port is enabled OR AMS artifacts are configured
            if (controlPort || (amsArtifacts != null && amsArtifacts.length > 0)){
            	// The control output index follows the same rule as typecheck: 2 when a status
            	// port exists, else 1.
            	sendOutput(statusPort ? 2 : 1, status);
            }
            logger.info("Models loaded, adapter ready");
        }
    	
    }
    
    /**
     * Guards the one-time loading in resumed, and tells activated whether startup collection is
     * still under way.
     */
    private boolean initComplete=false;
    @Override
    public void resumed() throws Exception {
        // The order is URL models first, then AMS artifacts gathered before start, then validation
        // failures held back until the operator runs. Any failure here throws, so the operator
        // does not come up with a partial set of models.
        super.resumed();
        if (!initComplete){
            if(modelUrls != null && modelUrls.length > 0){
            	outputStatus(runtime.loadModels(modelUrls), true); //load local models and throw StreamBaseException if any of the models load fails
            }
        	// May be null when activated already loaded the startup artifacts while the operator
        	// was running.
        	if(amsInitObjects != null && amsInitObjects.size() > 0){
            	outputStatus(runtime.loadModels(amsInitObjects, false), true); //load AMS models and throw StreamBaseException if any of the models load fails
        	}
            
            //Log/Create status for models not available on startup
            for(Tuple status : amsValidateOnStartup){
            	outputStatus(status, true);
            }
            
            initComplete=true;
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Tuples on any port other than 0 or 1 are ignored.
        switch (inputPort){
            case 0 : processScore(tuple);
                break;
            case 1 : processControl(tuple);
        }
    }

    private void processScore(Tuple tuple) throws StreamBaseException {
        // Catching Throwable keeps one bad tuple from stopping the stream. The error and the
        // offending tuple go to the log and the status port, and nothing is sent on port 0.
        try {
            sendOutput(0, runtime.processScore(tuple));
        } catch (Throwable e) {
            logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Scoring", "", "Scoring failed", e, tuple);
        }
    }

    private void processControl(Tuple tuple) throws StreamBaseException {
        logger.debug("Models' definition reloading requested.");
        // Passes false so that a failed reload is logged but does not throw, and the previously
        // loaded models stay in use.
        outputStatus(runtime.processControl(tuple), false);
    }

    /**
     * Returns "" for null, because the old artifact is null on a first activation.
     */
    protected String artifactToString(Artifact artifact){
    	return artifact != null ? 
    			String.format("Type[%s] Name[%s] Version[%s] Latest[%s] Encoding[%s]", 
    				artifact.getType(),
    				artifact.getName(),
    				artifact.getVersion(),
    				artifact.getLatest(),
    				artifact.getEncoding()) : "";
    }
    
    /**
     * A null result from Base64.decode is treated as plain text, and the artifact string is
     * wrapped as is. Otherwise the decoded bytes are used.
     */
    protected ByteArrayView getArtifactData(Artifact artifact){
		byte[] base64Data = Base64.decode(artifact.getData());
		if(base64Data == null){ //it was just plain text
			if(logger.isTraceEnabled()) logger.trace(artifact.getData());
			return ByteArrayView.makeView(artifact.getData());
		} else {
			return ByteArrayView.makeView(base64Data);
		} 
    	
    }
    
	@Override
	public void activated(Artifact oldArtifact, Artifact newArtifact) {
		// Name resolution and decoding happen before the branch, so both paths load identical
		// data.
		if(logger.isDebugEnabled()) logger.debug(String.format("Artifact activated: New[%s] old: [%s]", artifactToString( newArtifact), artifactToString(oldArtifact)));

		String artifactName = getArtifactName(newArtifact);
		ByteArrayView artifactData = getArtifactData(newArtifact);
		
		// While startup artifacts are still pending, each arrival is stored under its AMS path and
		// removed from the pending set.
		if(amsStartupObjects.size() > 0 && !initComplete){
			//Operator is starting, load manually to track artifact names at startup. Check if it is the last one required at startup.
			amsInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
			amsStartupObjects.remove(newArtifact.getName());
			// The last pending artifact triggers loading only if the operator is already running.
			// Otherwise the collected map waits for resumed.
			if(amsStartupObjects.size() == 0 && amsInitObjects != null && amsInitObjects.size() > 0 && isRunning()){
				loadAMSObjects(amsInitObjects);
				// Set to null after loading, so resumed's null check skips loading these models a
				// second time.
				amsInitObjects = null; //Clear memory
			}
		} else {
			// After startup, each activation is loaded on its own under the same path key,
			// replacing or adding that single model.
			Map<String, Pair<ByteArrayView, String>> amsTempInitObjects = new HashMap<String, Pair<ByteArrayView, String>>();
			amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
			loadAMSObjects(amsTempInitObjects);
			logger.info("New models loaded, adapter ready: [" + artifactToString(newArtifact) + "]");
		}
	}
	
	/**
	 * Failures are logged instead of thrown, because the notifier callbacks that call this do not
	 * declare StreamBaseException.
	 */
	private void loadAMSObjects(Map<String, Pair<ByteArrayView, String>> amsObjects){
		try{
			outputStatus(runtime.loadModels(amsObjects, false), false);
		} catch(StreamBaseException e){
			logger.error("Error loading AMS artifacts: " + e.getMessage());
		}
	}

	@Override
	public void deactivated(Artifact artifact) {
		if(logger.isDebugEnabled()) logger.debug(String.format("Artifact deactivated: %s", artifactToString(artifact)));
	}
	
	@Override
	public void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException {
		if(logger.isDebugEnabled()) logger.debug(String.format("Validating artifact: Current[%s] New[%s]",
				artifactToString( currentArtifact), 
				artifactToString( newArtifact)));
		
		// Loads with the validate-only flag set, so a bad model is rejected before activation
		// without changing the models in use.
		String artifactName = getArtifactName(newArtifact);
		ByteArrayView artifactData = getArtifactData(newArtifact);
		Map<String, Pair<ByteArrayView, String>> amsTempInitObjects = new HashMap<String, Pair<ByteArrayView, String>>();
		amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
		try {
			Tuple status = runtime.loadModels(amsTempInitObjects, true); //validate only
			// A failure is reported at once if the operator is running. Otherwise it is stored in
			// amsValidateOnStartup, and resumed outputs it and throws, which stops startup.
			if(!"success".equals(status.getString("status"))){
	        	//Before the operator runs, keep the status so it is reported on resume
	            if (!isRunning()){ //logs and outputs status on resume
	            	amsValidateOnStartup.add(status);
	            } else {
	            	outputStatus(status, false);
	            }
	            // Throwing rejects the activation, so activated is not called for this artifact.
	            throw new ArtifactException("Failed loading " + artifactToString(newArtifact) + " " + status.getString("status"));
			}
        } catch (StreamBaseException e) {
            logger.error("Error validating artifact [" + artifactToString(newArtifact) + "]: " + e.getMessage());
            throw new ArtifactException("Failed validating " + artifactToString(newArtifact));
        }
	}

	/**
	 * A configured artifact resolves to its table model name, matched on the path without its
	 * version. Otherwise the name is derived from the AMS name: "proj/dir/model.pmml" becomes
	 * "dir/model", by dropping text up to the first '/' and from the first '.'.
	 */
	private String getArtifactName(Artifact artifact){
		if(amsArtifacts != null){
			for (int x = 0; x < amsArtifacts.length; x++) {
				String artifactPath = amsArtifacts[x][1].indexOf('@') == -1 ? amsArtifacts[x][1] : amsArtifacts[x][1].substring(0, amsArtifacts[x][1].indexOf('@'));
				
				if(artifact.getName().equals(artifactPath)){
					return amsArtifacts[x][0];
				}
			}
		}
		
		//Name not found, fix name from artifact and return it
		String filename = artifact.getName().indexOf("/") == -1 ? artifact.getName() : artifact.getName().substring(artifact.getName().indexOf('/') + 1, artifact.getName().length());
		// Cuts at the first '.', so "a.b.pmml" becomes "a".
		return filename.indexOf(".") == -1 ? filename : filename.substring(0, filename.indexOf("."));
	}
	
	@Override
	public void validateDeactivation(Artifact artifact) throws ArtifactException {
		if(logger.isDebugEnabled()) logger.debug(String.format("Artifact deactivation: %s", artifactToString(artifact)));
	}
	
    
    //////////////////////////////////////////////////////////////////////////////////////
    //
    //            Accessors
    //
    //////////////////////////////////////////////////////////////////////////////////////
    
    public String[][] getModelUrls() {
        return modelUrls;
    }

    public void setModelUrls(String[][] modelUrls) {
        this.modelUrls = modelUrls;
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

    public boolean isTimingInfo() {
        return timingInfo;
    }

    public void setTimingInfo(boolean timingInfo) {
        this.timingInfo = timingInfo;
    }

    /**
     * Get the current Operator logging level.
     *
     * @return the current logging level.
     */
    public LogLevel getLogLevel() {
    	return logLevel;
    }

    /**
     * Sets the Operator logging level.
     *
     * @param level The new logging level.
     */
    public void setLogLevel(LogLevel level) {
    	logLevel = level;
    }

    public void setAmsRequiredOnStartup(boolean amsRequiredOnStartup){
    	this.amsRequiredOnStartup = amsRequiredOnStartup;
    }
	
    public boolean getAmsRequiredOnStartup(){
    	return this.amsRequiredOnStartup;
    }
    
	public void setAmsArtifacts(String[][] amsArtifacts){
		this.amsArtifacts = amsArtifacts;
	}

	public String[][] getAmsArtifacts(){
    	return this.amsArtifacts;
    }
    
}
