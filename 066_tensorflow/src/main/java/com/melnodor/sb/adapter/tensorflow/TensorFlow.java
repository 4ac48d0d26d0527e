/*
 * Evaluates TensorFlow models on tuples inside a StreamBase operator. Models are loaded from
 * configured URLs on first resume, from tuples on the control port, or from AMS artifacts; each
 * load opens a Session (from a SavedModelBundle or from a Graph built from GraphDef bytes) and
 * stores it under its model name, closing any session it replaces. For each data tuple, the fields
 * of "frame" are converted to tensors and fed to every session. For each loaded model, the
 * score-schema fields that its graph can fetch are run and converted back into a "scores" list on
 * output port 0. Load results go out as status tuples on the model-status port. typecheck fixes
 * the port layout, init reads runtime schemas and registers for artifacts, and resumed then
 * performs the initial loads.
 */
package com.melnodor.sb.adapter.tensorflow;

import com.kabira.platform.management.protocol.Message;
import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.org.apache.commons.io.IOUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.google.common.io.ByteStreams;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.tensorflow.Graph;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

/**
 * Implements ArtifactNotifier so the artifact manager can push model artifacts through activated,
 * validateActivation and the deactivation callbacks, in addition to normal tuple processing.
 */
public class TensorFlow extends Operator implements Parameterizable, ArtifactNotifier {
    public static final long serialVersionUID = 1558033489655L;

    /**
     * The two ways a model can be loaded. toString gives the label that makeModels writes into a
     * model tuple's modelType field. loadModels later picks GRAPHDEF for any modelType text
     * containing "graph" in any case: "Graph Definition" becomes GRAPHDEF, while "Saved Model"
     * becomes MODEL.
     */
    public enum ModelType {
        GRAPHDEF("Graph Definition"),
        MODEL("Saved Model");

        private final String source;

        ModelType(String source) {
            this.source = source;
        }

        @Override
        public String toString() {
            return source;
        }
    }

    /**
     * Live sessions keyed by model name. Insertion order is kept, so processScore creates runners
     * in load order.
     */
    private Map<String, Session> sessionsMap = new LinkedHashMap<String, Session>();
    /**
     * The SavedModelBundle or Graph that backs each session, under the same key as sessionsMap; it
     * is closed together with the session when a model of that name is reloaded.
     */
    private Map<String, AutoCloseable> ownersMap = new LinkedHashMap<String, AutoCloseable>();

    // configuration parameters
    // model
    private ModelType modelType = ModelType.MODEL;
    /**
     * Rows of {model name, model location}; makeModels turns them into model tuples on the first
     * resume only.
     */
    private String[][] modelUrls;
    private String[][] graphDefs;
    /**
     * Model tuples in load order. processScore emits one score per entry and finds the entry's
     * runner by its modelName; a definition that fails to load is removed again.
     */
    private List<Tuple> models = new ArrayList<Tuple>();
    /**
     * Set before the initial load, so the configured URLs are not reloaded by a later suspend and
     * resume.
     */
    private boolean initialModelsLoaded;
    private boolean controlPortEnabled;
    private boolean statusPortEnabled;
    /**
     * Each field name is used as a fetch name on the model's graph; fields that a graph cannot
     * fetch stay unset in that model's score.
     */
    private Schema scoreSchema;
    private boolean timingInfo;
    private LogLevel logLevel = LogLevel.INFO;

    private String displayName = "TIBCO StreamBase\u00ae Operator For TensorFlow Model Evaluator";

    private Logger logger; // SB studio log
    // schemas
    Schema inputSchema;
    /**
     * Either the runtime control-port schema or the default CONTROL_SCHEMA when the control port
     * is off; modelStatusSchema is derived from it.
     */
    Schema controlSchema;
    Schema modelStatusSchema;
    /**
     * Runtime schema of each output port, indexed by port number and filled in init; processScore
     * builds its output from index 0.
     */
    private Schema[] outputSchemas;

    // port config
    private static final int DATA_OUTPUT_PORT_NUM = 0;
    /**
     * The model-status port takes the next index after this one: it is 2 when the status port is
     * enabled and 1 otherwise.
     */
    private static final int STATUS_OUTPUT_PORT_NUM = 1;
    private static final int DATA_INPUT_PORT_NUM = 0;
    private static final int CONTROL_INPUT_PORT_NUM = 1;

    /**
     * Stays null unless the status port is enabled, in which case sendStatusOutput does nothing.
     */
    protected StatusPort statusPort = null;
    /**
     * The three artifact types registered in init. An amsArtifacts entry whose path has no '-'
     * suffix is registered as TENSORFLOW_MODEL.
     */
    protected static final String AMS_TF_ARTIFACT_TYPE_OTHER = "OTHER";
    protected static final String AMS_TF_ARTIFACT_TYPE_GRAPH = "TENSORFLOW_GRAPH";
    protected static final String AMS_TF_ARTIFACT_TYPE_MODEL = "TENSORFLOW_MODEL";
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Copied onto every ArtifactDescriptor that init registers.
     */
    protected boolean amsRequiredOnStartup = true;
    /**
     * Rows of {model name, artifact path spec}; init parses the spec into a path, an optional
     * version after '@' and an optional type after '-'.
     */
    protected String[][] amsArtifacts;
    protected OperatorArtifactManager amsManager;
    /**
     * Artifacts activated before the operator runs are kept here by model name and loaded in
     * resumed(). This is cleared once an artifact is loaded while running.
     */
    protected Map<String, Artifact> amsInitObjects = new HashMap<String, Artifact>();
    protected List<Tuple> amsValidateOnStartup = new ArrayList<Tuple>();

    /**
     * Static, so setEncoding changes the value for every instance of this operator in the JVM.
     */
    public static String encoding = "UTF-8";

    public TensorFlow() {
        this.setPortHints(1, 1);
        this.setDisplayName(this.displayName);
        this.setShortDisplayName(this.getClass().getSimpleName());
        this.logger = getLogger();
        setControlPortEnabled(false);
        setStatusPortEnabled(false);
    }

    /**
     * Validates the data input schema and picks the control schema. It then assigns output schemas
     * in port order (data, then optional status, then optional model-status) and checks every
     * amsArtifacts row for a model name and a "project/path" value.
     */
    public void typecheck() throws TypecheckException {
        requireInputPortCount(getPortCounts().inputs);
        inputSchema = getInputSchema(DATA_INPUT_PORT_NUM);
        TensorFlowSchemas.typecheckInputSchema(this, inputSchema);

        // With the control port off, the default control schema still shapes both the model-status
        // schema and the data output schema.
        if (controlPortEnabled) {
            TensorFlowSchemas.typecheckControlSchema(this, getInputSchema(CONTROL_INPUT_PORT_NUM));
            controlSchema = getInputSchema(CONTROL_INPUT_PORT_NUM);
        } else {
            controlSchema = TensorFlowSchemas.CONTROL_SCHEMA;
        }

        modelStatusSchema = TensorFlowSchemas.generateControlOutputSchema(controlSchema);

        setOutputSchema(DATA_OUTPUT_PORT_NUM, TensorFlowSchemas.generateOutputSchema(getInputSchema(DATA_INPUT_PORT_NUM), controlSchema,
        		scoreSchema, timingInfo));
        if (statusPortEnabled) {
            statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUM, this);
            setOutputSchema(STATUS_OUTPUT_PORT_NUM, statusPort.getSchema());
        }

        // This condition must stay identical to the ones in getPortCounts and outputStatus, since
        // all three decide whether the model-status port exists.
        if (controlPortEnabled || (amsArtifacts != null && amsArtifacts.length > 0))
            setOutputSchema(statusPortEnabled ? 2 : 1, TensorFlowSchemas.generateControlOutputSchema(controlSchema));

        if (amsArtifacts != null && amsArtifacts.length > 0) {
            for (int x = 0; x < amsArtifacts.length; x++) {
                // For example, "proj/models/m.pb" passes, while "proj" (no slash) or "proj/"
                // (nothing after the slash) is rejected.
                if (Util.isEmpty(amsArtifacts[x][1]) || amsArtifacts[x][1].indexOf('/') == -1 || Util.isEmpty(amsArtifacts[x][1].substring(amsArtifacts[x][1].indexOf('/') + 1)))
                    throw new PropertyTypecheckException(this, "amsArtifacts", String.format("A project and path is required"));
                if (Util.isEmpty(amsArtifacts[x][0]))
                    throw new PropertyTypecheckException(this, "amsArtifacts", String.format("A model name is required"));
            }
        }

    }

    /**
     * A status counts as success only when its "status" field is exactly "success"; any other
     * value, such as loadModels' "failure", is a failure. When the model-status port exists, the
     * tuple is sent to it either way. With throwExceptionOnFailure set, a failure then aborts the
     * caller.
     */
    private void outputStatus(Tuple status, boolean throwExceptionOnFailure) throws StreamBaseException {
        if (status != null) {
            if (!"success".equals(status.getString("status"))) {
                if (controlPortEnabled || (amsArtifacts != null && amsArtifacts.length > 0)) {
                    logger.error("Some models failed loading. Adapter cannot continue." + status.toString(true));
                    sendOutput(statusPortEnabled ? 2 : 1, status);
                }
                if (throwExceptionOnFailure)
                    throw new StreamBaseException("Initial models loading failed.");
            } else {
                if (controlPortEnabled || (amsArtifacts != null && amsArtifacts.length > 0))
                    sendOutput(statusPortEnabled ? 2 : 1, status);
                logger.info("Models loaded, adapter ready");
            }
        }
    }

    @Override
    public void resumed() throws Exception {
        super.resumed();
        long before = System.currentTimeMillis();
        // load initial model list
        if (modelUrls != null && modelUrls.length > 0 && !initialModelsLoaded) {
            initialModelsLoaded = true;
            loadModels(makeModels(modelUrls));
        }
        // The time covers only the configured-URL load; the message is sent even when there was
        // nothing to load.
        sendStatusOutput("All Model Loaded", "total models loading time " , (System.currentTimeMillis() - before) + "ms");
        
        if(amsInitObjects != null && amsInitObjects.size() > 0) {
            for(Artifact artifact : amsInitObjects.values())
                loadAMSModels(artifact);
            amsInitObjects.clear();
        }
    }
   
   
    /*******************************
     * Operator
     *******************************/
    public Schema[] getProposedInputSchemas(String callSiteInputStreamName) {
    	return TensorFlowSchemas.getProposedInputSchemas(callSiteInputStreamName);
    }

    /**
     * For example, with both the control and the status port enabled this gives 2 inputs and 3
     * outputs. With both off but artifacts configured, it gives 1 input and 2 outputs (data and
     * model-status).
     */
    public PortCounts getPortCounts() throws TypecheckException {
        // returns number of required input and output ports.
        // - input data port + configurable control port
        // - output prediction port + status port
        int inputPorts = 1;
        int outPorts = 1;
        if (controlPortEnabled)
            inputPorts++;
        // The status port and the model-status port each add an output.
        if (statusPortEnabled)
            outPorts++;
        if (controlPortEnabled || (amsArtifacts != null && amsArtifacts.length > 0))
            outPorts++;
        return new PortCounts(inputPorts, outPorts);
    }

    /*******************************
     * Operator Runtime
     *******************************/
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

        if (logger.isDebugEnabled())
            logger.debug("operator processing a tuple at input port" + inputPort);

        switch (inputPort) {
        case DATA_INPUT_PORT_NUM:
            try {
                processScore(tuple);
            } catch (Exception e) {
                this.sendStatusOutput(Message.Status.ERROR.toString(), "Exception", e.toString());
            }
            break;
        case CONTROL_INPUT_PORT_NUM:
            try {
                processControl(tuple);
            } catch (IOException | URISyntaxException e) {
                this.sendStatusOutput(Message.Status.ERROR.toString(),"Exception", e.getCause().toString());
            }
            break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("done processing tuple");
        }
    }

    /**
     * Loads the models listed in the tuple's "models" field. If any of them fails, loadModels
     * throws before the timing status is sent.
     */
    public void processControl(Tuple tuple) throws StreamBaseException, IOException, URISyntaxException {
        if (logger.isDebugEnabled())
            logger.debug("processing control command");
        List<Tuple> models = tuple.getList("models");
        // Status Information. Stop watch to time model loading.
        long before = System.currentTimeMillis();
        loadModels(models);
        sendStatusOutput("Model Loaded from control port", "model loading time ", (System.currentTimeMillis() - before) + "ms");
    }

    @SuppressWarnings("unchecked")
    private void processScore(Tuple in) throws StreamBaseException, IOException, URISyntaxException {

        Tuple out = this.outputSchemas[0].createTuple();

        Schema inputSchema = this.getInputSchema(DATA_INPUT_PORT_NUM);
        // Each frame field name is used as a placeholder name in every graph.
        Map<String, Object> inputFeedMap = in.getTuple("frame").toMapView();

        List<Tensor<?>> tensorToBeClosed = new ArrayList<Tensor<?>>();
        
        // A Runner accumulates the feeds and fetches of a single run, so new runners are created
        // for each input tuple.
        Map<String, Session.Runner> runnersMap = new LinkedHashMap<String, Session.Runner>();
        for (Map.Entry<String, Session> e : sessionsMap.entrySet())
            runnersMap.put(e.getKey(), e.getValue().runner());
        
        try {
            // feed
            for (Session.Runner runner : runnersMap.values()) {                
                for (Map.Entry<String, Object> feed : inputFeedMap.entrySet()) {
                    String feedName = feed.getKey();
                    Tensor<?> feedTensor = null;

                    // Tuple-valued fields go through the TUPLE converter with their nested schema;
                    // any other field picks its converter by its data type.
                    if (feed.getValue() instanceof Tuple) {
                        // value is a tuple, call the tuple converter directly
                        Tuple feedValue = (Tuple) feed.getValue();
                        feedTensor = TensorFlowConverter.converters.get(DataType.TUPLE).toTensorFlowField(
                                feedValue,
                                CompleteDataType.forTuple(inputSchema.getField("frame").getSchema().getField(feedName).getSchema()), null, null);
                    } else {
                        Schema.Field field = inputSchema.getField("frame").getSchema().getField(feedName);
                        DataType dataType = field.getDataType();
                        CompleteDataType completeDataType = field.getCompleteDataType();

                        feedTensor = TensorFlowConverter.converters.get(dataType).toTensorFlowField(feed.getValue(),
                        		completeDataType, null, null);
                    }
                    // When a graph has no operation with this name, feed throws
                    // IllegalArgumentException and the field is ignored for that model. This lets
                    // one input schema serve models with different placeholders.
                    try {
                        runner.feed(feedName, feedTensor);
                    } catch (IllegalArgumentException e) {
                        if (logger.isDebugEnabled())
                            logger.debug(String.format("failed setting place holder %s, which does not exist ", feedName));
                    }
                    // Added even when the feed was rejected, so the tensor is still closed.
                    tensorToBeClosed.add(feedTensor);
                }
            }

            // run and fetch all fields
            List<Tuple> scores = new ArrayList<Tuple>();

            // Each score carries the model fields of the control schema plus a "score" tuple of
            // scoreSchema; this schema is rebuilt for every input tuple.
            List<Schema.Field> fieldList = new ArrayList<Schema.Field>(Arrays.asList(TensorFlowSchemas.CONTROL_MODEL_SCHEMA.getFields()));
            fieldList.add(Schema.createTupleField("score", this.scoreSchema));

            Schema scoreS = new Schema("score", fieldList);
            // Iterates the models list rather than sessionsMap, so scores come out in load order.
            for (Tuple modelTuple : models) {

                Tuple score = scoreS.createTuple();
                Tuple scoreTuple = this.scoreSchema.createTuple();

                String modelName = modelTuple.getString("modelName");
                fetchAndRun(scoreSchema, scoreTuple, runnersMap.get(modelName), modelName);
                score.setTuple("score", scoreTuple);
                score.setString("modelName", modelName);
                // modelUrl is copied only when the definition has one.
                if (!modelTuple.isNull("modelUrl"))
                    score.setString("modelUrl", modelTuple.getString("modelUrl"));
                score.setString("modelType", modelTuple.getString("modelType"));
                scores.add(score);
            }
            out.setList("scores", scores);
            sendOutput(DATA_OUTPUT_PORT_NUM, out);
        } finally {
            for (Tensor<?> t : tensorToBeClosed) {
                t.close();
            }
        }
    }

    /**
     * Registers a fetch for each score field the graph accepts, and keeps those fields in
     * fieldList so that result index i matches fieldList index i. A run failing with
     * IllegalArgumentException is reported and leaves the score unset. IllegalStateException is
     * rethrown as a scalar-versus-matrix mismatch, and any other exception is reported and
     * rethrown.
     */
    private void fetchAndRun(Schema scoreSchema, Tuple scoreTuple, Session.Runner runner, String modelName) throws StreamBaseException {

        List<Schema.Field> fieldList = new ArrayList<Schema.Field>();
        // collect only the fields the model can fetch
        for (Schema.Field field : scoreSchema.fields()) {
            String fieldName = field.getName();
            try {
                // fetch throws IllegalArgumentException when the graph has no operation named
                // after the field, so that field is left out of the run.
                runner.fetch(fieldName);
                fieldList.add(field);
            } catch (IllegalArgumentException e) {
                if (logger.isDebugEnabled())
                    logger.debug(String.format("no feild %s exists in %s model", fieldName, modelName));
            }
        }
        try {

            // Session.Runner.run returns tensors in the order the fetches were registered.
            final List<Tensor<?>> tensorResult = runner.run();

            try {
                for (int i = 0; i < fieldList.size(); i++) {
                    // Every fetched score field is converted with its nested tuple schema and the
                    // result is cast to Tuple, so score fields are expected to be tuple-typed.
                    Tuple outputTuple = (Tuple) TensorFlowConverter.converters.get(fieldList.get(i).getDataType())
                            .fromTensorFlowField(tensorResult.get(i), CompleteDataType.forTuple(fieldList.get(i).getSchema()));
                    scoreTuple.setTuple(fieldList.get(i), outputTuple);

                }
            } finally {
                // Result tensors are closed even if a conversion throws.
                for (Tensor<?> t : tensorResult) {
                    t.close();
                }
            }
        } catch (IllegalArgumentException e) {
        	sendStatusOutput(Message.Status.ERROR.toString(),"IllegalArgumentException", e.toString());
            logger.warn(String.format("Exception %s happened when running model %s ", e, modelName));
        } catch (IllegalStateException e) {
            throw new StreamBaseException("Resulting tensor is a matrix but output schema is expecting a scalar:" + e.getMessage());
        } catch (Exception e) {
        	sendStatusOutput(Message.Status.ERROR.toString(),"Exception", e.toString());
            throw new StreamBaseException(e.toString());
        }
    }

    // make models from a list of modelUrl
    public List<Tuple> makeModels(String[][] fields) throws StreamBaseException {
        ArrayList<Tuple> modelList = new ArrayList<Tuple>(fields.length);
        for (String[] field : fields) {
            Tuple modelTuple = TensorFlowSchemas.CONTROL_SCHEMA.getField("models").getElementType().getSchema().createTuple();
            modelTuple.setString("modelName", field[0]);
            modelTuple.setString("modelUrl", field[1]);
            modelTuple.setString("modelType", modelType.toString());
            modelList.add(modelTuple);
        }
        return modelList;
    }

    /**
     * Loads each definition, installs its session under the model name and records a per-model
     * status, continuing past failures. Afterwards it sends the combined status through
     * outputStatus, which throws if any model failed. It returns the live sessionsMap, not a copy.
     */
    private Map<String, Session> loadModels(List<Tuple> modelDefs) throws StreamBaseException, IOException, URISyntaxException {
        // Definitions are added up front and any failed one is removed in the catch block, so only
        // loaded models are scored.
        models.addAll(modelDefs);
        List<Tuple> modelStatuses = new ArrayList<Tuple>(modelDefs.size());
        Tuple modelStatus = this.modelStatusSchema.createTuple();
        Schema subModelStatusSchema = modelStatusSchema.getField("models").getElementType().getSchema();
        boolean success = true;

        for (Tuple modelDef : modelDefs) {
            // The modelType field is overwritten by each definition that carries a type, so a
            // later definition without one inherits the previous type, and getModelType reflects
            // the last definition loaded.
            if (!modelDef.isNull("modelType")) {
                if (modelDef.getString("modelType").toLowerCase().contains("graph")) {
                    modelType = TensorFlow.ModelType.GRAPHDEF;
                } else {
                    modelType = TensorFlow.ModelType.MODEL;
                }
            }

            Tuple subModelStatus = subModelStatusSchema.createTuple();
            new TupleCopier(modelDef.getSchema(), subModelStatusSchema, false).copyTuple(modelDef, subModelStatus);

            try {
                Session sess;
                AutoCloseable owner;

                // A saved model is loaded from the normalized location with the "serve" tag, and
                // the bundle owns the session.
                if (this.modelType == TensorFlow.ModelType.MODEL) {
                    String modelURIString = normalizeURI(modelDef.getString("modelUrl"), this).toString();
                    SavedModelBundle bundle = SavedModelBundle.load(modelURIString, "serve");
                    sess = bundle.session();
                    owner = bundle;
                    subModelStatus.setString("modelType", ModelType.MODEL.name());

                } else {
                    // For a GraphDef, the graph bytes are imported into a new Graph. On failure,
                    // both the session and the graph are closed before rethrowing so that their
                    // native resources are released.
                    Graph graph = new Graph();
                    sess = new Session(graph);
                    owner = graph;
                    try {
                        String modelUri = normalizeURI(modelDef.getString("modelUrl"), this);
                        graph.importGraphDef(loadGraphDef(modelUri));
                    } catch (Exception e) {
                        sess.close();
                        graph.close();
                        throw e;
                    }
                    subModelStatus.setString("modelType", ModelType.GRAPHDEF.name());
                }
                // The new session and owner are installed before the replaced ones are closed.
                Session oldSess = sessionsMap.put(modelDef.getString("modelName"), sess);
                AutoCloseable oldOwner = ownersMap.put(modelDef.getString("modelName"), owner);
                if (oldSess != null)
                    oldSess.close();
                if (oldOwner != null)
                    oldOwner.close();
                subModelStatus.setString("status", "success");
                subModelStatus.setString("message", "Model loaded");
            } catch (Exception e) {
                models.remove(modelDef);// remove the model if fail to load
                success = false;
                subModelStatus.setString("status", "Failure");
                subModelStatus.setString("message", e.getMessage());
            }
            modelStatuses.add(subModelStatus);
        }
        if (success) {
            modelStatus.setString("status", "success");
            modelStatus.setString("message", "Models loaded");
        } else {
            modelStatus.setString("status", "failure");
            modelStatus.setString("message", "Some models failed loading");
        }
        modelStatus.setList("models", modelStatuses);
        outputStatus(modelStatus, true);
        return sessionsMap;
    }


    /**
     * Resolves the GraphDef bytes in one of three ways. A directory (such as one produced by
     * unzip) must contain exactly one file whose name ends in "pb". Otherwise an absolute file
     * path is read directly, and anything else is looked up as a classpath resource. The stream is
     * fully read and then closed.
     */
    private static byte[] loadGraphDef(String modelURIString) throws IOException, StreamBaseException {
    	InputStream is;
    	File file = new File(modelURIString);
    	if (file.isDirectory()) {
    		File[] matchingFiles = file.listFiles(new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String name) {
    				// This matches any name ending in "pb", for example "model.pb".
    				return name.endsWith("pb");
    			}
    		});
    		if (!(matchingFiles.length == 1) || matchingFiles.length == 0) {
    			throw new StreamBaseException("Unzipped AMS file contains multiple or no matching graph files");
    		}
    		is = new FileInputStream(matchingFiles[0]);
    	} else if (file.isAbsolute()) {	    
    		is = new FileInputStream(file);
    	} else {
    		is = TensorFlow.class.getClassLoader().getResourceAsStream(modelURIString);
    		if (is == null)
    			throw new StreamBaseException("Graph resource not found : " + modelURIString);
    	}
  	  try {
  	      return ByteStreams.toByteArray(is);
  	  } finally {
  	      is.close();
  	  }
    }

   
    /**
     * A "file:" URI with a relative path is resolved on the operator class's classpath, and its
     * absolute path is returned. Zip archives are extracted into a new temp directory, and the
     * path that unzip returns is used instead. For example, "file:models/iris.zip" returns the
     * extraction directory, or the archive's first top-level folder if that folder is its first
     * entry.
     */
    public static String normalizeURI(String uri, Operator operator) throws IOException,
            ResourceNotFoundException, StreamBaseException, URISyntaxException {
        if(uri.startsWith("file:")) {
            String path = uri.substring("file:".length());
            if(!path.startsWith("/")) {
                URL url = operator.getClass().getClassLoader().getResource(path);
                if (null == url) {
                	throw new StreamBaseException("Could not locate model: " + path);
				}

                Path checkPath = Paths.get(url.toURI());
                checkPath = checkPath.toAbsolutePath().normalize();
                if (FilenameUtils.getExtension(checkPath.getFileName().toString()).equalsIgnoreCase("zip")) {
                	Path tmpPath = Files.createTempDirectory("");
                	tmpPath.toFile().deleteOnExit();
                	tmpPath = unzip(new FileInputStream(checkPath.toAbsolutePath().normalize().toString()), tmpPath);
                	return tmpPath.toString();
				} else {
					return checkPath.toString();
				}
            }
        }
        // For a non-"file:" location with a zip extension, the file at that path is extracted in
        // the same way.
        if (FilenameUtils.getExtension(uri).equalsIgnoreCase("zip")) {
        	Path tmpPath = Files.createTempDirectory("");
        	tmpPath.toFile().deleteOnExit();
        	tmpPath = unzip(new FileInputStream(uri), tmpPath);
        	return tmpPath.toString();
		}		
        return uri.toString();
    }
    
    /**
     * Extracts every entry into outputPath, skipping macOS metadata and entries that resolve
     * outside the directory. It returns outputPath, or the entry's directory when the first
     * counted entry is a directory: an archive starting with "model/" yields ".../model". An
     * IOException is rethrown as a RuntimeException.
     */
    public static Path unzip(InputStream inputStream, Path outputPath) {
    	Path returnPath = outputPath;
    	
        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
			ZipEntry entry = zis.getNextEntry();
			int entryCount = 0;
			while (entry != null) {
				// Metadata entries are not counted, so the first-entry check looks only at real
				// content.
				if (!(entry.getName().contains(".DS_Store") || entry.getName().contains("MACOSX"))) {
					entryCount++;
					Path newFilePath = outputPath.resolve(entry.getName());
					// skip entries that would escape the output directory
					if (!newFilePath.normalize().startsWith(outputPath.normalize())) {
						entry = zis.getNextEntry();
						continue;
					}
					// Parent directories are created on demand because a file entry can come
					// before its directory entry.
					if (!entry.isDirectory()) {
						if (!Files.exists(newFilePath.getParent()))
							Files.createDirectories(newFilePath.getParent());
						try (OutputStream bos = Files.newOutputStream(outputPath.resolve(newFilePath))) {
							entry.getSize();
							// Entries of unknown size (-1) are copied to the end of the entry.
							// toIntExact throws ArithmeticException for an entry larger than
							// Integer.MAX_VALUE bytes.
							if (Math.toIntExact(entry.getSize()) == -1) {
								IOUtils.copy(zis, bos);
							}
							// The buffer is sized to the declared entry size, and reads continue
							// until ZipInputStream reports the end of the current entry. A size of
							// 0 gives an empty buffer, and the loop is skipped, leaving an empty
							// file.
							byte[] buffer = new byte[Math.toIntExact(Math.max(entry.getSize(), 0))];
							if (entry.getSize() > 0) {							
								int bytesRead;
								while ((bytesRead = zis.read(buffer)) != -1) {
									bos.write(buffer, 0, bytesRead);
								}
							}
						}
					} else {
						if (entryCount == 1)
							returnPath = newFilePath;

						Files.createDirectories(newFilePath);
					}
					entry = zis.getNextEntry();
				} else {
					entry = zis.getNextEntry();
				}
				
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        
        return returnPath;
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        this.inputSchema = getRuntimeInputSchema(DATA_INPUT_PORT_NUM);
        this.controlSchema = controlPortEnabled ? getRuntimeInputSchema(CONTROL_INPUT_PORT_NUM) : TensorFlowSchemas.CONTROL_SCHEMA;
        this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
        // Sized from getPortCounts so that the array index equals the output port number.
        this.outputSchemas = new Schema[getPortCounts().outputs];

        for (int i = 0; i < getPortCounts().outputs; i++)
            this.outputSchemas[i] = getRuntimeOutputSchema(i);
        
        try {
            TensorFlowSchemas.typecheckOutputSchema(outputSchemas[0]);
        } catch (TupleException e) {
            throw new TypecheckException(e);
        }
        if (statusPort != null)
            statusPort.setSchema(this.getRuntimeOutputSchema(statusPort.getPortNumber()));
        
                
		// Register for AMS models
		this.amsManager = OperatorArtifactManager.getOperatorArtifactManager(this.getFullyQualifiedName());
		// When no artifact manager exists for this operator, no artifact registration takes place.
		if (this.amsManager != null) {
			this.amsManager.registerArtifactNotifier(AMS_TF_ARTIFACT_TYPE_GRAPH, this);
			this.amsManager.registerArtifactNotifier(AMS_TF_ARTIFACT_TYPE_MODEL, this);
			this.amsManager.registerArtifactNotifier(AMS_TF_ARTIFACT_TYPE_OTHER, this);
			if (amsArtifacts != null && amsArtifacts.length > 0) {
				for (int x = 0; x < amsArtifacts.length;) {
					// For example, "proj/m.zip@2-TENSORFLOW_GRAPH" gives '@' at 10 and '-' at 12,
					// so the path is "proj/m.zip", the version "2" and the type
					// "TENSORFLOW_GRAPH". "proj/m.zip" alone gives the whole path, an empty
					// version and the type TENSORFLOW_MODEL.
					int atIndex = amsArtifacts[x][1].indexOf('@');
					int dashIndex = amsArtifacts[x][1].indexOf('-');
					String artifactPath = (atIndex == -1 && dashIndex == -1 ? amsArtifacts[x][1]
							: amsArtifacts[x][1].substring(0,
									(dashIndex == -1 || (atIndex != -1 && atIndex < dashIndex)) ? atIndex : dashIndex));
					String artifactVersion = (atIndex == -1 ? ""
							: (amsArtifacts[x][1].indexOf('-', atIndex) == -1
							? amsArtifacts[x][1].substring(atIndex + 1)
							: amsArtifacts[x][1].substring(atIndex + 1, amsArtifacts[x][1].indexOf('-', atIndex))));
					String artifactType = (amsArtifacts[x][1].indexOf('-') == -1 ? AMS_TF_ARTIFACT_TYPE_MODEL
							: amsArtifacts[x][1].substring(amsArtifacts[x][1].indexOf('-') + 1));
					ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(artifactType, artifactPath,
							artifactVersion);
					artifactDescriptor.setRequiredAtStartup(this.amsRequiredOnStartup);
					try {
						if (logger.isDebugEnabled())
							logger.debug(String.format("Registering for artifact type[%s] name[%s] version[%s] requiredAtStartup[%s]", artifactDescriptor.getType(), 
							    artifactDescriptor.getName(), artifactDescriptor.getVersion(), artifactDescriptor.getRequiredAtStartup()));
						this.amsManager.registerForArtifact(artifactDescriptor);
						// The index advances only after a successful registration; an exception
						// leaves the loop through the throw.
						x++;
					} catch (ArtifactException e) {
						throw new StreamBaseException(e);
					}
				}
			}
		}
    }
    

    public void shutdown() {
            
    }
    
    /**
     * Does nothing when the status port is disabled.
     */
    public void sendStatusOutput(String status, String... info) throws StreamBaseException  {
	    if (this.statusPort != null) 
	        this.statusPort.onStatus(status, info);
	}

    /*******************************
     * Helper Functions
     *******************************/
    public static boolean isMultiRowsInput(Schema inputSchema) {
        // True only when the schema has a "frame" field of list type.
        Schema.Field field = TensorFlowSchemas.getField(inputSchema, "frame");
        if (field == null)
            return false;
        return field.getDataType() == DataType.LIST;
    }

    // Model Type Group
    public boolean shouldEnableType() {
        return true;
    }

    // Place Holder group
    public boolean shouldEnableVarName() {
        return true;
    }

    public boolean shouldEnableDType() {
        return true;
    }

    public boolean shouldEnableValue() {
        return true;
    }

    /*******************************
     * accessors
     *******************************/
    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    public boolean isTimingInfo() {
        return timingInfo;
    }

    public void setTimingInfo(boolean timingInfo) {
        this.timingInfo = timingInfo;
    }
    
    public void setAmsRequiredOnStartup(boolean amsRequiredOnStartup) {
        this.amsRequiredOnStartup = amsRequiredOnStartup;
    }
    
    public boolean getAmsRequiredOnStartup() {
        return this.amsRequiredOnStartup;
    }
    
    public void setAmsArtifacts(String[][] amsArtifacts) {
        this.amsArtifacts = amsArtifacts;
    }

    public String[][] getAmsArtifacts() {
        return this.amsArtifacts;
    }

    public boolean isControlPortEnabled() {
        return controlPortEnabled;
    }

    public void setControlPortEnabled(boolean controlPortEnabled) {
        this.controlPortEnabled = controlPortEnabled;
    }

    public boolean isStatusPortEnabled() {
        return statusPortEnabled;
    }

    public void setStatusPortEnabled(boolean statusPortEnabled) {
        this.statusPortEnabled = statusPortEnabled;
    }
    
    public Schema getScoreSchema() {
        return scoreSchema;
    }

    public void setScoreSchema(Schema scoreSchema) {
        this.scoreSchema = scoreSchema;
    }
    
    /*******************************
     * Artifact Management System
     *******************************/

   public void activated(Artifact oldArtifact, Artifact newArtifact) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Artifact activated: New[%s] old: [%s]", artifactToString(newArtifact), artifactToString(oldArtifact)));
        }
        
        String artifactName = getArtifactName(newArtifact);
        
        if(isRunning()) {
            Map<String, Artifact> amsTempInitObjects = new HashMap<String, Artifact>();
            amsTempInitObjects.put(artifactName, newArtifact);

            try {
                loadAMSModels(newArtifact);
                amsInitObjects.clear();
            } catch(StreamBaseException e) {
                logger.info("New models not loaded:" + e) ;
            }
            logger.info("New models loaded, adapter ready") ;
        } else {
            amsInitObjects.put(artifactName, newArtifact);
        }      
    }
    
    /**
     * Decodes the artifact, writes it to a temp file and loads it through loadModels, with the
     * temp path as modelUrl and the artifact type as modelType. For example, "TENSORFLOW_GRAPH"
     * contains "graph" and loads as GRAPHDEF, while "TENSORFLOW_MODEL" loads as a saved model.
     * Errors are sent to the status port rather than thrown.
     */
    private void loadAMSModels(Artifact artifact) throws StreamBaseException {
        String artifactName = getArtifactName(artifact);
        ByteArrayView artifactData = getArtifactData(artifact);
        String type = artifact.getType();

        Tuple modelTuple = TensorFlowSchemas.CONTROL_SCHEMA.getField("models").getElementType().getSchema().createTuple();
        modelTuple.setString("modelName", artifactName);
        modelTuple.setString("modelType", type);    

        InputStream modelIn = new ByteArrayInputStream(artifactData.array());
        
        File tmpFile = null;
        
        try {
            // Characters other than letters, digits, '_', '.' and '-' are replaced, so "iris
            // model" gives the prefix "ams_iris_model".
            String prefix = "ams_" + artifactName.replaceAll("[^A-Za-z0-9_.-]", "_");
            // "PK\3\4" marks a zip archive
            if(artifactData.array()[0] == 0x50 && artifactData.array()[1] == 0x4B 
                    && artifactData.array()[2] == 3 && artifactData.array()[3] == 4) {
                tmpFile = File.createTempFile(prefix,".zip");
            } else {
                tmpFile = File.createTempFile(prefix,".pb");
            }
        } catch (IOException e) {
            sendStatusOutput(Message.Status.ERROR.toString(),"IOException reading in ams files", e.toString());
        }
        
        try {
            // The temp file is removed when the JVM exits.
            tmpFile.deleteOnExit();
            String path = tmpFile.getAbsolutePath();
            try (OutputStream tmpOut = new FileOutputStream(tmpFile)) {
                IOUtils.copy(modelIn, tmpOut);
            }
            
            modelTuple.setString("modelUrl", path);
            
            loadModels(Arrays.asList(new Tuple[] {modelTuple}));
        } catch (Exception e) {
            sendStatusOutput(Message.Status.ERROR.toString(),"Exception loading ams files", e.toString());
        }
    }

    public void deactivated(Artifact artifact) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Artifact deactivated: %s", artifactToString(artifact)));
        }
    }

    /**
     * Logs the pending activation and decodes its data; this method never throws ArtifactException
     * itself.
     */
    public void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Validating artifact: Current[%s] New[%s]", artifactToString(currentArtifact), artifactToString(newArtifact)));
        }
        
        String artifactName = getArtifactName(newArtifact);
        ByteArrayView artifactData = getArtifactData(newArtifact);
        Map<String, Pair<ByteArrayView, String>> amsTempInitObjects = new HashMap<String, Pair<ByteArrayView, String>>();
        amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
    }

    public void validateDeactivation(Artifact artifact) throws ArtifactException {

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Artifact deactivation: %s", artifactToString(artifact)));
        }
    }


    /**
     * Returns an empty string for a null artifact, so the log lines can take absent old artifacts.
     */
    protected String artifactToString(Artifact artifact) {
        return (artifact != null) ? String.format("Type[%s] Name[%s] Version[%s] Latest[%s] Encoding[%s]", artifact.getType(), artifact.getName(),
                artifact.getVersion(), artifact.getLatest(), artifact.getEncoding()) : "";
    }

    protected ByteArrayView getArtifactData(Artifact artifact) {
        //assumption is we are expecting binary artifacts and base64 encoded
        byte[] base64Data = Base64.decode(artifact.getData());
        // If the data is not valid Base64, the raw artifact data is used as it is.
        if (base64Data == null) {
            if (logger.isTraceEnabled())
                logger.trace(artifact.getData());
            return ByteArrayView.makeView(artifact.getData());
        }
        return ByteArrayView.makeView(base64Data);
    }

    /**
     * Returns the configured model name whose path (the text before '@') equals the artifact name.
     * Otherwise it takes the text after the first '/' up to its first '.': with a row {"iris",
     * "proj/m.zip@2"}, "proj/m.zip" gives "iris", and an unmatched "proj/net.v1.zip" gives "net".
     */
    private String getArtifactName(Artifact artifact) {
        if (this.amsArtifacts != null) {
            for (int x = 0; x < this.amsArtifacts.length; x++) {
                String artifactPath = (amsArtifacts[x][1].indexOf('@') == -1 ? amsArtifacts[x][1] : amsArtifacts[x][1].substring(0, amsArtifacts[x][1]
                        .indexOf('@')));
                if (artifact.getName().equals(artifactPath))
                    return this.amsArtifacts[x][0];
            }
        }
        String filename =  (artifact.getName().indexOf("/") == -1) ? 
              artifact.getName() : artifact.getName().substring(artifact.getName().indexOf('/')+1,artifact.getName().length()); 
        return (filename.indexOf(".") == -1) ? filename : filename.substring(0,filename.indexOf("."));
    }
    
    /** Configuration Methods **/

    /** Model Group **/
    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }
    
    /**
     * These follow modelType, which loadModels can change at runtime from each definition's type.
     */
    public boolean shouldEnableSavedModel() {
        return modelType.equals(ModelType.MODEL);
    }
    public boolean shouldEnableGraphDef() {
        return modelType.equals(ModelType.GRAPHDEF);
    }

    public String[][] getModelUrls() {
        return modelUrls;
    }

    public void setModelUrls(String[][] modelUrls) {
        this.modelUrls = modelUrls;
    }
    
    public String[][] getGraphDefs() {
        return graphDefs;
    }

    public void setGraphDefs(String[][] graphDefs) {
        this.graphDefs = graphDefs;
    }

    public String getEncoding() {
		return encoding;
	}

	/**
	 * Assigns the static field, so the new encoding applies to every instance.
	 */
	public void setEncoding(String encoding) {
		TensorFlow.encoding = encoding;
	}
}
