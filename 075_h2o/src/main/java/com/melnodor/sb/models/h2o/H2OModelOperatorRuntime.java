package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import hex.genmodel.GenModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 *
 * Handles all runtime tasks for the H2O Model Operator. Theory of operation is as follows:
 *
 * 1. Read data models and the data model definitions from the tuples received in control port or
 *    from tuples created from the initialized model data.
 * 2. The data models definitions will contains which models are to be executed and with which
 *    models. Each definition is linked to a data model, input field name(s) and output field name(s).
 * 3. Outcome from the data models is received within the scores field. Each score field is a score from
 *    an individual scoring definition. The score tuple follows the defined output schema for the operator
 *    and amended to include the name of the model if provided in the models definition
 */
public class H2OModelOperatorRuntime implements Serializable {

    private static final long serialVersionUID = 1L;

    private Logger logger;
    /**
     * Insertion order is kept, so scoring with no model name runs models, and orders the scores
     * list, in load order. The map is only ever replaced whole after a fully successful load. An
     * unnamed model is stored under "".
     */
    private Map<String, H2OModelEvaluator> models = new LinkedHashMap<>();

    private final H2OModelOperator operator;

    private final Schema inputSchema;
    private final Schema outputSchema;
    private final Schema outputScoreSchema;
    private final Schema controlSchema;
    private final Schema statusSchema;

    private final TupleCopier inputCopier;

    /**
     * Copies the control fields into the status tuple, so a status echoes the request it answers.
     */
    private final TupleCopier controlCopier;

    /**
     * Create runtime classs
     *
     * @param operator
     *            operator
     * @param inputSchema
     *            input schema
     * @param outputSchema
     *            output schema
     * @param controlSchema
     *            control schema
     * @param statusSchema
     *            status schema
     * @throws StreamBaseException
     *             in case of SB error
     */
    public H2OModelOperatorRuntime(H2OModelOperator operator, Logger logger, Schema inputSchema, Schema outputSchema, Schema outputScoreSchema,
            Schema controlSchema, Schema statusSchema) throws StreamBaseException {
        this.logger = logger;
        this.operator = operator;

        this.inputSchema = inputSchema;
        this.outputSchema = outputSchema;
        this.outputScoreSchema = outputScoreSchema;
        this.controlSchema = controlSchema;
        this.statusSchema = statusSchema;

        inputCopier = new TupleCopier(inputSchema, outputSchema, false);
        controlCopier = new TupleCopier(controlSchema, statusSchema, false);
    }

    /**
     * Load models defined in the provided parameter array. Builds the control
     * tuple with url's for each model as <code>[modelName | null][modelUrl]</code>
     *
     * @param modelUrls model name / model url pairs
     * @return result tuple, can be processed onStatus
     * @throws StreamBaseException
     *             in case of error
     */
    public Tuple loadModels(String[][] modelUrls) throws StreamBaseException {
        Tuple status = statusSchema.createTuple();
        // makeModels runs outside the private loadModels' catch. A row shorter than two entries
        // therefore throws to the caller instead of producing a failure status.
        loadModels(status, makeModels(modelUrls), false);
        return status;
    }

    /**
     * Load models defined in the provided parameter array.
     * Builds the control tuple with the binary data for each model as <code>[modelName | null][modelData]</code>
     *
     * @param modelData model data
     * @return result tuple, can be processed onStatus
     * @throws StreamBaseException
     *             in case of error
     */
    public Tuple loadModels(Map<String, Pair<ByteArrayView, String>> modelData, boolean validating) throws StreamBaseException {
        Tuple status = statusSchema.createTuple();
        // With validating set, per-model and overall statuses are filled, but the active models
        // stay unchanged.
        loadModels(status, makeModels(modelData), validating);
        return status;
    }

    /**
     * Processing input tuple. Scores it with each configured model or only the one
     * that matches the model name provided in the input tuple. Creates a tuple from
     * the input definition and adds a list of scores from each model
     *
     * @param inputTuple
     *            input tuple
     * @return output tuple
     * @throws StreamBaseException
     *             in case of error
     */
    public Tuple processScore(Tuple inputTuple) throws StreamBaseException {

        // The modelName field is optional. If it is absent or null, the name becomes "" and every
        // loaded model scores the tuple. A name matching no model yields no scores and no error.
        String modelToScore = inputTuple.getSchema().hasField("modelName") && !inputTuple.isNull("modelName") ? inputTuple.getString("modelName") : "";

        Tuple outputTuple = outputSchema.createTuple();
        inputCopier.copyTuple(inputTuple, outputTuple);

        List<Tuple> scores = new ArrayList<>();
        if (Util.isEmpty(modelToScore)) {
            for (H2OModelEvaluator model : models.values()) {
                scoreModel(scores, model, inputTuple);
            }
        } else if (models.containsKey(modelToScore)) {
            scoreModel(scores, models.get(modelToScore), inputTuple);
        }
        // If nothing was scored, "scores" stays null rather than holding an empty list.
        if (scores.size() > 0) {
            outputTuple.setList("scores", scores);
        }
        return outputTuple;
    }

    /**
     * Scores tuple using one and only one model
     * @param scores score list to add to
     * @param model model to process with
     * @param inputTuple input tuple
     * @throws StreamBaseException Sb Exception
     */
    private void scoreModel(List<Tuple> scores, H2OModelEvaluator model, Tuple inputTuple) throws StreamBaseException {
        // Any failure is rethrown, so one failing model aborts the whole tuple and scores from
        // models already run are discarded.
        try {
            scores.add(model.evaluate(inputTuple));
        } catch (StreamBaseException sbE) {
            logger.warn("Failed scoring tuple " + inputTuple + " against model " + model.getModelName(), sbE);
            throw sbE;
        } catch (Throwable t) {
            logger.warn("Failed scoring tuple " + inputTuple + " against model " + model.getModelName(), t);
            throw new StreamBaseException(t);
        }
    }

    /**
     * Manages controlling operator.
     * Processes new models and returns result.
     *
     * @param tuple
     *            control tuple
     * @return status tuple
     * @throws StreamBaseException
     *             in case of anything
     */
    public Tuple processControl(Tuple tuple) throws StreamBaseException {

        Tuple status = statusSchema.createTuple();
        controlCopier.copyTuple(tuple, status);
        // A null models list fails inside loadModels and yields a failure status with no per-model
        // entries.
        List<Tuple> models = tuple.getList("models");

        loadModels(status, models, false);

        return status;
    }

    /**
     * Load all models and fill the status tuple with the results of loading the models
     * Prior to loading a model a status structure is created and populated. After
     * loading the models append the status structure to the status tuple models
     * list field.
     *
     * Models will only be set if no error is got during the loading.
     * If validating is set to true then the models are not set and the list can be used
     * to confirm validity. The status tuple only confirms that all the models are valid.
     *
     * @param status status structure to pack results into
     * @param modelDefs model definitions provided in the control tuple
     * @param validating validating is set to true then the models are not set and the list can be used
     *              to confirm validity
     * @throws StreamBaseException in case of exception
     */
    private void loadModels(Tuple status, List<Tuple> modelDefs, boolean validating) throws StreamBaseException {
        // Every failure, including schema lookups and setting the list, ends up as a failure
        // status. Nothing is thrown from here.
        try {
            boolean success = true;
            List<Tuple> modelStatuses = new ArrayList<>(modelDefs.size());
            Schema modelStatusSchema = statusSchema.getField("models").getElementType().getSchema();

            // New models are collected apart from the active map, so the current set keeps scoring
            // until every definition has loaded. Loading is all or nothing. An empty definition
            // list counts as success and, when not validating, clears all models.
            Map<String, H2OModelEvaluator> newModels = new LinkedHashMap<>(modelDefs.size());
            for (Tuple modelDef : modelDefs) {
                Tuple modelStatus = modelStatusSchema.createTuple();
                // A new copier is built per definition because definitions may come from the
                // control port or from makeModels. This copies name and URL into the status entry.
                new TupleCopier(modelDef.getSchema(), modelStatusSchema, false).copyTuple(modelDef, modelStatus);
                String failureWarnMsg = "";
                try {
                    GenModel model = null;
                    // A URL takes precedence over binary data when both are set.
                    if (!modelDef.isNull("modelUrl")) {
                        failureWarnMsg = String.format("Failed loading model from %s; the whole operation will be rejected", modelDef.getString("modelUrl"));
                        model = load(modelDef.getString("modelUrl"));
                    } else if (!modelDef.isNull("modelData")) {
                        failureWarnMsg = String.format("Failed loading model from binary; the whole operation will be rejected");
                        model = load(modelDef.getBlobBuffer("modelData"));
                    }

                    if (model != null) {
                        // Duplicate names keep only the last model, though each definition still
                        // gets its own success entry.
                        String modelName = modelDef.isNull("modelName") ? "" : modelDef.getString("modelName");
                        newModels.put(modelName, H2OModelEvaluator.getEvaluator(logger, modelDef, model, inputSchema,
                                outputSchema.getField("scores").getElementType().getSchema(), outputScoreSchema, operator.isTimingInfo()));
                        modelStatus.setString("status", "success");
                        modelStatus.setString("message", "Model loaded");
                    } else {
                        success = false;
                        modelStatus.setString("status", "failure");
                        modelStatus.setString("message", "No model data provided");
                    }
                } catch (Throwable t) {
                    logger.warn(failureWarnMsg, t);
                    success = false;
                    modelStatus.setString("status", "failure");
                    // The message may be null if the throwable carries none.
                    modelStatus.setString("message", t.getMessage());
                } finally {
                    modelStatuses.add(modelStatus);
                }
            }
            if (success && !validating) {
                this.models = newModels;
            }
            if (success) {
                status.setString("status", "success");
                status.setString("message", "All models loaded");
            } else {
                status.setString("status", "failure");
                status.setString("message", "Some models failed loading");
            }
            // The per-model list is attached only if the loop finished. The outer catch leaves it
            // unset.
            status.setList("models", modelStatuses);
        } catch (Throwable t) {
            logger.warn("Failed loading models", t);
            status.setString("status", "failure");
            status.setString("message", t.getMessage());
        }
    }

    /**
     * Creates a list of tuples following the control schema from the array of model data
     * @param fields array of models urls and name pairs
     * @return list of model tuples following the schema
     * @throws StreamBaseException in case of any exception
     */
    public List<Tuple> makeModels(String[][] fields) throws StreamBaseException {
        // A null array gives an empty list, which on load succeeds and clears every model.
        if (fields == null) {
            return Collections.emptyList();
        }

        List<Tuple> models = new ArrayList<>(fields.length);
        for (String[] field : fields) {
            Tuple modelTuple = controlSchema.getField("models").getElementType().getSchema().createTuple();
            // Column 0 is the model name and column 1 the URL, matching the Model URLs table
            // columns.
            modelTuple.setString("modelName", field[0]);
            modelTuple.setString("modelUrl", field[1]);
            models.add(modelTuple);
        }

        return models;
    }

    /**
     * Creates a list of tuples following the control schema from the map of model data
     *
     * @param modelData map of models data and name pairs
     * @return list of tuples following schema
     * @throws StreamBaseException in case of any exception
     */
    public List<Tuple> makeModels(Map<String, Pair<ByteArrayView, String>> modelData) throws StreamBaseException {
        // A null map gives an empty list, which on load succeeds and clears every model.
        if (modelData == null) {
            return Collections.emptyList();
        }

        List<Tuple> models = new ArrayList<>(modelData.size());
        for (Map.Entry<String, Pair<ByteArrayView, String>> entry : modelData.entrySet()) {
            Tuple modelTuple = controlSchema.getField("models").getElementType().getSchema().createTuple();
            modelTuple.setBlobBuffer("modelData", entry.getValue().first);
            // The map key is not used. The model name comes from the pair's second value.
            modelTuple.setString("modelName", entry.getValue().second);
            models.add(modelTuple);
        }

        return models;
    }

    /**
     * Utility method to load a model from its URL
     *
     * @param modelUrl
     *            URL to load model from
     * @return model POJO
     * @throws StreamBaseException
     *             in case of error
     * @throws IOException
     *             in case of IO error
     */
    public GenModel load(String modelUrl) throws StreamBaseException, IOException {
        // A new factory is made and initialised for every model, always with the operator's
        // current model type.
        H2OModelFactory factory = H2OModelFactory.newInstance(operator.getModelType());
        factory.init(operator);
        return factory.loadModel(modelUrl);
    }

    /**
     * Utility method to load a model from a binary buffer
     *
     * @param modelData the binary buffer
     * @return model POJO
     * @throws StreamBaseException in case of error
     * @throws IOException in case of IO error
     */
    public GenModel load(ByteArrayView modelData) throws StreamBaseException, IOException {
        H2OModelFactory factory = H2OModelFactory.newInstance(operator.getModelType());
        factory.init(operator);
        return factory.loadModel(modelData);
    }

}
