/*
 * Runs an R predict call for each input tuple against a model held by the engine instances behind
 * terrInstanceManager. The model can come from three places: an rds file loaded in initialResumed,
 * an artifact delivered through the artifact manager to activated, or an rData blob carried on a
 * tuple. init builds the predict expression once from the output field, modelName, the single
 * terrVars sub-field and predictOptions, and typecheck makes sure those parts exist. Each load
 * path can set the shared modelLoaded flag, and processTuple checks it before predicting.
 * Artifacts that arrive before the operator is running are buffered in amsInitObjects until every
 * name in amsStartupObjects has arrived.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TerrPredict extends TerrBase{
	private static final long serialVersionUID = 1L;

	@Override 
	protected String getTerrDisplayName() { return "TIBCO StreamBase operator for TERR Predict"; }
	
	@Override 
	protected String getTerrShortDisplayName() { return "TERR Predict"; }

	/**
	 * Extra predict arguments, appended after a comma; an empty value adds nothing to the call.
	 */
	private String predictOptions = "";
	/**
	 * Optional model path, either absolute on disk or resolved as a resource; an empty value skips
	 * file loading entirely.
	 */
	private String modelFile = "";
	private String terrPredictString;
	/**
	 * R variable name under which every model source is loaded, and the first argument of predict.
	 */
	private String modelName = "TERRModel";
	/**
	 * Set true by the file, artifact and startup load paths; the rData path overwrites it with the
	 * engine call's result.
	 */
	private boolean modelLoaded = false;
	protected String amsArtifact;


	@Override
	protected Schema createDataInputSchema(String mainName) {
		// The schema name is empty when mainName is null or empty; for example, "Score" gives
		// "ScoreInputSchema".
		Schema inputSchema = new Schema((mainName != null 
								&& mainName.length() > 0) 
									? mainName + "InputSchema" : "" , 
										new Schema.Field[] { createTerrVarsField(mainName) });
		return inputSchema;
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		// model File optional so check only if not empty
		if (!Util.isEmpty(modelFile)) {
			try {
				if (new File(modelFile).isAbsolute()) {
					if (!new File(modelFile).exists()) {
						throw new StreamBaseException("File not found");
					}
				} else {
					getResourceFile(modelFile);
				} 
			} catch (StreamBaseException e) {
				throw new Operator.PropertyTypecheckException(this, "modelFile",
						String.format("Unable to locate model: %s",
								modelFile));
			}
			// The comparison ignores case, so "m.RDS" passes, while a name with no extension
			// yields "" and fails.
			String ext = FilenameUtils.getExtension(modelFile);
			if (!ext.equalsIgnoreCase("rds")) {
				throw new Operator.PropertyTypecheckException(this, "modelFile",
						String.format("The model file must be an %s file",
								"rds"));
			}
		}
		
		// init uses field 0 as the assignment target, so exactly one output field is allowed.
		if (outputSchema.getFieldCount() != 1) {
			throw new Operator.PropertyTypecheckException(this,"outputSchema","The output schema must contain a single field");
		}
		if (Util.isEmpty(modelName)) {
			throw new Operator.PropertyTypecheckException(this,"modelName","The model name must have a value");
		}
		if ( !getInputSchema(0).hasField("terrVars")) {
			throw new TypecheckException(String.format("The input schema must have a field named: %s","terrVars"));
		}
	}
	
	@Override
	protected void typecheckInputFields(Schema runTimeInputSchema) throws TypecheckException {
		try {
			// rData is optional, but if present it must be a blob.
			if (runTimeInputSchema.hasField("rData")) {
				if (!runTimeInputSchema.getField("rData").getCompleteDataType().equals(CompleteDataType.forBlob())) {
						throw new TypecheckException(String.format("The input schema field %s must be of type %s",
							"rData", CompleteDataType.forBlob()));
				}
			}
			// terrVars must be a tuple with exactly one sub-field, because init uses that
			// sub-field's name as the data argument to predict.
			if ((!runTimeInputSchema.hasField("terrVars")) 
					|| (!runTimeInputSchema.getField("terrVars").getDataType().equals(DataType.TUPLE))
					|| runTimeInputSchema.getField("terrVars").getSchema().getFieldCount() != 1) {
				throw new TypecheckException(String.format("The input schema field %s must be of type %s and only contain a single sub field",
					"terrVars", DataType.TUPLE));
			}
			if (runTimeInputSchema.hasField("terrInstance")) {
				if (!runTimeInputSchema.getField("terrInstance").getCompleteDataType().equals(CompleteDataType.forInt())) {
					throw new TypecheckException(String.format("The input schema field %s must be of type %s",
						"terrInstance", CompleteDataType.forInt()));
				} 
			}				
		} catch (TupleException e) {
			throw new TypecheckException(e);
		} 
	}
	
	@Override
	protected void typecheckArtifacts() throws TypecheckException {
		// A non-empty value needs a '/' with text after it: "proj" and "proj/" fail, while
		// "proj/models/m.rds" passes.
		if (!Util.isEmpty(amsArtifact) &&  (amsArtifact.indexOf('/') == -1 || Util.isEmpty(amsArtifact.substring(amsArtifact.indexOf('/') + 1)))  ){
			throw new Operator.PropertyTypecheckException(this,"amsArtifact",String.format("A project and path is required"));
		}
	}
	
	@Override
	public void init() throws StreamBaseException {
		super.init();
		// For example, output field "score", model "TERRModel", sub-field "df" and options
		// "type='response'" give "score <- predict(TERRModel, df, type='response')".
		terrPredictString = String.format("%s <- predict(%s, %s%s)",
				outputSchema.getField(0).getName(),
				modelName, 
				getRuntimeInputSchema(0).getField("terrVars").getSchema().getField(0).getName(), 
				Util.isEmpty(predictOptions) ? "" : ", " + predictOptions);
		// AMS support
		if(amsManager != null && !Util.isEmpty(amsArtifact) ){
			// Splits at the first '@': "proj/m.rds@2" gives path "proj/m.rds" and version "2", and
			// with no '@' the version is "".
			String artifactPath = amsArtifact.indexOf('@') == -1 ? amsArtifact : amsArtifact.substring(0,amsArtifact.indexOf('@'));
			String artifactVersion = amsArtifact.indexOf('@') == -1 ? "" :  amsArtifact.substring(amsArtifact.indexOf('@')+1);
			ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(getArtifactTypeFromExtension(artifactPath),artifactPath,artifactVersion);
			artifactDescriptor.setRequiredAtStartup(amsRequiredOnStartup);
			try {
				logTerrDebug(String.format("Registering for artifact type[%s] name[%s] version[%s] requiredAtStartup[%s]",
						artifactDescriptor.getType(),artifactDescriptor.getName(),artifactDescriptor.getVersion(),artifactDescriptor.getRequiredAtStartup()));
				amsManager.registerForArtifact(artifactDescriptor);
			} catch (ArtifactException e) {
				throw new StreamBaseException(e);
			}
			// Marks this artifact as pending; activated removes entries by artifact name as they
			// arrive.
			amsStartupObjects.add(artifactPath);
		}		
	}
	
    @Override
    protected void registerTypes(OperatorArtifactManager amsManager) {
        // Asks to be notified of artifacts of type "R_OBJECT".
        amsManager.registerArtifactNotifier("R_OBJECT", this);
    }
    
	@Override
	public void initialResumed() throws Exception {	
		// The file model goes to every instance under modelName.
		if ( !Util.isEmpty(modelFile) ) {
			terrInstanceManager.loadInitRDataObjects(getModelsWithFullPath(),null);	
			modelLoaded = true;
		}
		// Loads artifacts that activated buffered before the operator was running; amsInitObjects
		// is null if activated already loaded them.
		if(amsInitObjects != null && amsInitObjects.size() > 0){ 
			terrInstanceManager.loadInitRDataObjects(amsInitObjects);
			modelLoaded = true;
		}		
	}
		
	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		super.processTuple(inputPort, tuple);
    	
		Tuple outputTuple = getOutputSchema(0).createTuple();
		try {
			// The output carries a copy of the whole input tuple under "inputTuple".
			outputTuple.setTuple("inputTuple", tuple.clone());
		} catch (CloneNotSupportedException e) {
			throw new StreamBaseException(e);
		} 
		
		ByteArrayView rdataBytes = ((fieldRData != null) && !tuple.isNull(fieldRData)) ? tuple.getBlobBuffer(fieldRData)
								: null;

		Tuple terrDataTuple = outputTuple.getAllocatedTuple("terrData");
		Tuple terrVars = tuple.isNull("terrVars") ? null
				: tuple.getTuple("terrVars");
		
		// The instance stays null when the field is absent or null on this tuple.
		Integer instance = (fieldInstance != null) ? (tuple.isNull(fieldInstance) ? null : tuple.getInt(fieldInstance)) : null;	
		
		increaseTuplesInFlight();
		if (rdataBytes != null) {
			// A tuple carrying rData sends the blob to the engine under modelName with no predict
			// expression; the call's result decides whether later tuples can predict.
			modelLoaded = terrInstanceManager.engineExecute(null,true,modelName,rdataBytes,tuple,terrVars,outputTuple,terrDataTuple,null,null);
		}	 else if (modelLoaded) {
			terrInstanceManager.engineExecute(terrPredictString,false,"",null,tuple,terrVars,outputTuple,terrDataTuple,null,instance);
		 } else {
			 // With no model from any source, this tuple gets an error report instead of a
			 // prediction.
			 sendLogAndStatusOutput(LogLevel.ERROR,LogLevel.ERROR,"Load","","No model file loaded",tuple);
		 }
	}
		
	/**
	 * Maps the model's absolute path to modelName; a relative path that does not resolve throws
	 * StreamBaseException.
	 */
	public HashMap<String,String> getModelsWithFullPath() throws StreamBaseException {
		HashMap<String,String> modelsMap = new HashMap<String,String>();
		if (new File(modelFile).isAbsolute()) {			 
			modelsMap.put(new File(modelFile).getAbsolutePath(),modelName);
		} else {
			modelsMap.put(getResourceFile(modelFile).getAbsolutePath(),modelName);
		}
		return modelsMap;
			
	}
	
	@Override
    public void activated(Artifact oldArtifact, Artifact newArtifact) {
		super.activated(oldArtifact, newArtifact);
		
		ByteArrayView artifactData = getArtifactData(newArtifact);
		// While startup artifacts are still pending, each arrival is buffered. The last arrival
		// loads the whole set only if the operator is running; otherwise initialResumed loads it.
		if(amsStartupObjects.size() > 0){
			amsInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, modelName));
			amsStartupObjects.remove(newArtifact.getName());
			if(amsStartupObjects.size() == 0){
				if(amsInitObjects != null && amsInitObjects.size() > 0 && isRunning()){  
					loadAMSObjects(amsInitObjects);
					amsInitObjects = null;
				}
			}
		} else {
			// After startup, each newly activated artifact is loaded at once under modelName, on
			// its own.
			Map<String, Pair<ByteArrayView, String>> amsTempInitObjects = new HashMap<String, Pair<ByteArrayView, String>>();
			amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, modelName));
			loadAMSObjects(amsTempInitObjects);
		}
	}
	
	private void loadAMSObjects(Map<String, Pair<ByteArrayView, String>> amsObjects){
		// Load errors are reported rather than thrown, so modelLoaded keeps its previous value.
		try {
			terrInstanceManager.loadInitRDataObjects(amsObjects);
			modelLoaded = true;
		} catch (StreamBaseException e) {
			sendLogAndStatusOutput(LogLevel.ERROR,"AMS","","Error loading AMS artifacts",e,null);	
		}
	}

    @Override
    public void deactivated(Artifact oldArtifact) {
    	super.deactivated(oldArtifact);
    }
    
    
    @Override
    public void validateActivation(Artifact currentArtifact,
            Artifact newArtifact) throws ArtifactException {
    	super.validateActivation(currentArtifact, newArtifact);    	
    }

	@Override
    public void validateDeactivation(Artifact artifact) throws ArtifactException {
		super.validateDeactivation(artifact);
    }
	
	/**
	 * Bean accessors for the properties described in TerrPredictBeanInfo; typecheck and init read
	 * these values.
	 */
	public String getModelFile() {
		return modelFile;
	}

	public void setModelFile(String modelFile) {
		this.modelFile = modelFile;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getPredictOptions() {
		return predictOptions;
	}

	public void setPredictOptions(String predictOptions) {
		this.predictOptions = predictOptions;
	}
	public void setAmsArtifact(String amsArtifact) {
		this.amsArtifact = amsArtifact;
	}
	public String getAmsArtifact() {
		return amsArtifact;
	} 
}
