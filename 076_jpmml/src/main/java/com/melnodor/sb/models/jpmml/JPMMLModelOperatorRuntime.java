/*
 * Keeps the operator's loaded PMML model evaluators and scores incoming tuples against them. The
 * two public loadModels overloads and processControl each turn their input into a list of
 * model-definition tuples. They then hand that list to the private loadModels, which parses every
 * model with JPMML and records a status per model. The private loadModels replaces the shared
 * models map as a whole, and only when every model loaded and the call is not validating.
 * processScore reads whichever map is current and adds one score tuple per evaluated model to the
 * output's scores list.
 */
package com.melnodor.sb.models.jpmml;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.dmg.pmml.PMML;
import org.jpmml.evaluator.ModelEvaluator;
import org.jpmml.evaluator.ModelEvaluatorFactory;
import org.jpmml.model.ImportFilter;
import org.jpmml.model.JAXBUtil;
import org.slf4j.Logger;
import org.xml.sax.InputSource;

public class JPMMLModelOperatorRuntime implements Serializable {
	private static final long serialVersionUID = 1L;

	private Logger logger;

	/**
	 * Keyed by model name, in load order, so scoring against all models yields scores in that
	 * order. The map is only ever swapped for a freshly built one, never updated entry by entry.
	 */
	@SuppressWarnings("fenum")
	private Map<String, JPMMLModelEvaluator> models = new LinkedHashMap<>();

	private final JPMMLModelOperator operator;
	private final Schema inputSchema, outputSchema, outputScoreSchema;
	private final Schema controlInputSchema, controlOutputSchema;

	/**
	 * inputCopier carries input fields into each output tuple, and controlCopier echoes control
	 * fields into each status tuple.
	 */
	private final TupleCopier inputCopier, controlCopier;

	public JPMMLModelOperatorRuntime(JPMMLModelOperator operator, Logger logger, Schema inputSchema, Schema outputSchema, Schema outputScoreSchema, Schema controlInputSchema, Schema controlOutputSchema) throws StreamBaseException {
		this.logger = logger;

		this.operator = operator;
		this.inputSchema = inputSchema;
		this.outputSchema = outputSchema;
		this.outputScoreSchema = outputScoreSchema;
		this.controlInputSchema = controlInputSchema;
		this.controlOutputSchema = controlOutputSchema;

		this.inputCopier = new TupleCopier(inputSchema, outputSchema, false);
		this.controlCopier = new TupleCopier(controlInputSchema, controlOutputSchema, false);
	}

	/**
	 * Each row is {name, url}. A successful load replaces the current models. A null array becomes
	 * an empty list, which loads nothing, counts as success and so clears every model.
	 */
	public Tuple loadModels(@SuppressWarnings("fenum") String[][] modelUrls) throws StreamBaseException {
		Tuple status = controlOutputSchema.createTuple();
		loadModels(status, makeModels(modelUrls), false);
		return status;
	}

	/**
	 * Only the pair's first element (the blob) and second element (the name) are used; the map key
	 * is ignored. When validating, the current models stay in place even if every model loads.
	 */
	public Tuple loadModels(Map<String, Pair<ByteArrayView, String>> modelData, boolean validating) throws StreamBaseException {
		Tuple status = controlOutputSchema.createTuple();
		loadModels(status, makeModels(modelData), validating);
		return status;
	}

	public Tuple processScore(final Tuple inputTuple) throws StreamBaseException {
		// An absent or null modelName field gives the empty string, which means score against
		// every loaded model.
		String modelToScore = inputTuple.getSchema().hasField("modelName") && !inputTuple.isNull("modelName") ? inputTuple.getString("modelName") : "";
		Tuple outputTuple = outputSchema.createTuple();
		inputCopier.copyTuple(inputTuple, outputTuple);
		List<Tuple> scores = new ArrayList<>();
		if (Util.isEmpty(modelToScore)) {
			for (JPMMLModelEvaluator model: models.values()){
				scoreModel(scores, model, inputTuple);
			}
		} else {
			// An unknown name produces no scores, and no error.
			if (models.containsKey(modelToScore)) { // quietly ignore unknown models
				scoreModel(scores, models.get(modelToScore), inputTuple);
			}
		}
		// With no scores, the scores field is left as createTuple produced it.
		if (scores.size() > 0) {
			outputTuple.setList(JPMMLModelOperatorSchemas.FIELD_SCORES, scores);
		}
		return outputTuple;
	}

	/**
	 * Any failure is logged and rethrown, with non-StreamBase throwables wrapped. One failing
	 * model therefore aborts the whole processScore call, and scores already collected from
	 * earlier models are lost.
	 */
	private void scoreModel(final List<Tuple> scores, final JPMMLModelEvaluator model, final Tuple inputTuple) throws StreamBaseException {
		try {
			scores.add(model.evaluate(inputTuple));
		} catch (StreamBaseException e) {
			logger.warn("Failed scoring tuple " + inputTuple + " against model " + model.getModelName(), e);
			throw e;
		} catch (Throwable e) {
			logger.warn("Failed scoring tuple " + inputTuple + " against model " + model.getModelName(), e);
			throw new StreamBaseException(e);
		}
	}

	public Tuple processControl(final Tuple tuple) throws StreamBaseException {
		Tuple status = controlOutputSchema.createTuple();
		controlCopier.copyTuple(tuple, status);
		// Each element of the control tuple's models list is one model definition. The returned
		// status also carries the control fields copied above.
		@SuppressWarnings("fenum") List<Tuple> models = tuple.getList(JPMMLModelOperatorSchemas.FIELD_MODELS);
		loadModels(status, models, false);
		return status;
	}

	/**
	 * A model definition loads from modelUrl when that field is non-null, otherwise from
	 * modelData; with neither, it fails with "No model data provided". A single failure rejects
	 * the batch. For example, with three definitions where the second fails, all three statuses
	 * are reported and the old models stay in use. Errors outside the per-model loop, such as a
	 * null modelDefs list, are caught by the outer handler and reported as an overall failure with
	 * no per-model list.
	 */
	private void loadModels(final Tuple status, final List<Tuple> modelDefs, boolean validating) throws StreamBaseException {
		try {
			boolean success = true;
			List<Tuple> modelStatuses = new ArrayList<>(modelDefs.size());
			Schema modelStatusSchema = controlOutputSchema.getField(JPMMLModelOperatorSchemas.FIELD_MODELS).getElementType().getSchema();
			Map<String, JPMMLModelEvaluator> newModels = new LinkedHashMap<>(modelDefs.size());
			for (Tuple modelDef: modelDefs) {
				Tuple modelStatus = modelStatusSchema.createTuple();
				// A new copier is built for each definition because definitions from a control
				// tuple and from makeModels can have different schemas. It copies matching fields
				// such as modelName into the status tuple.
				new TupleCopier(modelDef.getSchema(), modelStatusSchema, false).copyTuple(modelDef, modelStatus);
				String failureWarnMsg = "";
				try {
					ModelEvaluator<?> model = null;
					if (!modelDef.isNull(JPMMLModelOperatorSchemas.FIELD_MODEL_URL)) {
						// Set before loading so that the catch below logs which source failed.
						failureWarnMsg = String.format("Failed loading model from %s; the whole operation will be rejected", modelDef.getString(JPMMLModelOperatorSchemas.FIELD_MODEL_URL));
						model = load(normalizeURI(modelDef.getString(JPMMLModelOperatorSchemas.FIELD_MODEL_URL), operator).toString());
					} else if (!modelDef.isNull(JPMMLModelOperatorSchemas.FIELD_MODEL_DATA)) {
						failureWarnMsg = String.format("Failed loading model from binary; the whole operation will be rejected");
						model = load(modelDef.getBlobBuffer(JPMMLModelOperatorSchemas.FIELD_MODEL_DATA));
					}
					if (model != null) {
						// A null name is stored under the empty key. Since an empty modelName
						// scores every model, such a model cannot be selected by name. A duplicate
						// name replaces the earlier entry in the new map.
						String modelName = modelDef.isNull(JPMMLModelOperatorSchemas.FIELD_MODEL_NAME) ? "" : modelDef.getString(JPMMLModelOperatorSchemas.FIELD_MODEL_NAME);
						newModels.put(modelName, new JPMMLModelEvaluator(
								operator,
								logger,
								modelDef,
								model,
								inputSchema,
								outputSchema.getField(JPMMLModelOperatorSchemas.FIELD_SCORES).getElementType().getSchema(),
								outputScoreSchema));
						modelStatus.setString(JPMMLModelOperatorSchemas.FIELD_STATUS, "success");
						modelStatus.setString(JPMMLModelOperatorSchemas.FIELD_MESSAGE, "Model loaded");
					} else {
						success = false;
						modelStatus.setString(JPMMLModelOperatorSchemas.FIELD_STATUS, "failure");
						modelStatus.setString(JPMMLModelOperatorSchemas.FIELD_MESSAGE, "No model data provided");
					}
				} catch (Throwable e) {
					logger.warn(failureWarnMsg, e);
					success = false;
					modelStatus.setString(JPMMLModelOperatorSchemas.FIELD_STATUS, "failure");
					modelStatus.setString(JPMMLModelOperatorSchemas.FIELD_MESSAGE, e.getMessage());
				}
				modelStatuses.add(modelStatus);
			}
			// The new map is installed only here, after every definition has been attempted.
			if (success && !validating) {
				this.models = newModels;
			}
			if (success) {
				status.setString(JPMMLModelOperatorSchemas.FIELD_STATUS, "success");
				status.setString(JPMMLModelOperatorSchemas.FIELD_MESSAGE, "All models loaded");
			} else {
				status.setString(JPMMLModelOperatorSchemas.FIELD_STATUS, "failure");
				status.setString(JPMMLModelOperatorSchemas.FIELD_MESSAGE, "Some models failed loading");
			}
			status.setList(JPMMLModelOperatorSchemas.FIELD_MODELS, modelStatuses);
		} catch (Throwable e) {
			logger.warn("Failed loading models", e);
			status.setString(JPMMLModelOperatorSchemas.FIELD_STATUS, "failure");
			status.setString(JPMMLModelOperatorSchemas.FIELD_MESSAGE, e.getMessage());
		}
	}

	/**
	 * Each row must hold at least two elements, with the name at index 0 and the URL at index 1; a
	 * shorter row throws an index exception.
	 */
	public List<Tuple> makeModels(final @SuppressWarnings("fenum") String[][] fields) throws StreamBaseException {
		if (fields == null) {
			return Collections.emptyList();
		}
		List<Tuple> models = new ArrayList<>(fields.length);
		for (String[] field: fields) {
			Tuple modelTuple = controlInputSchema.getField(JPMMLModelOperatorSchemas.FIELD_MODELS).getElementType().getSchema().createTuple();
			modelTuple.setString(JPMMLModelOperatorSchemas.FIELD_MODEL_NAME, field[0]);
			modelTuple.setString(JPMMLModelOperatorSchemas.FIELD_MODEL_URL, field[1]);
			models.add(modelTuple);
		}
		return models;
	}

	/**
	 * The model name comes from the pair's second element, not from the map key; modelUrl is left
	 * unset, so loading uses the blob.
	 */
	public List<Tuple> makeModels(final Map<String, Pair<ByteArrayView, String>> modelData) throws StreamBaseException {
		if (modelData == null) {
			return Collections.emptyList();
		}
		List<Tuple> models = new ArrayList<>(modelData.size());
		for (@SuppressWarnings("fenum") final Map.Entry<String, Pair<ByteArrayView, String>> entry: modelData.entrySet()) {
			Tuple modelTuple = controlInputSchema.getField(JPMMLModelOperatorSchemas.FIELD_MODELS).getElementType().getSchema().createTuple();
			@SuppressWarnings("fenum") final ByteArrayView blob = entry.getValue().first;
			modelTuple.setBlobBuffer(JPMMLModelOperatorSchemas.FIELD_MODEL_DATA, blob);
			modelTuple.setString(JPMMLModelOperatorSchemas.FIELD_MODEL_NAME, entry.getValue().second);
			models.add(modelTuple);
		}
		return models;
	}

	/**
	 * An hdfs URI is opened through Hadoop's FileSystem with a default Configuration, using only
	 * the URI path. Every other scheme goes through java.net.URL.
	 */
	public static InputStream openStream(URI uri) throws IOException {
		if ("hdfs".equals(uri.getScheme())) {
			return FileSystem.get(uri, new Configuration()).open(new Path(uri.getPath()));
		}
		return uri.toURL().openStream();
	}

	public static URI normalizeURI(String uri, Operator operator) throws IOException, ResourceNotFoundException, StreamBaseException {
		if (uri.startsWith("file:")) {
			String path = uri.substring(5);
			if (!path.startsWith("/")) {
				return Paths.get(operator.getResourceFile(path).toURI()).toAbsolutePath().normalize().toUri();
			}
		}
		return URI.create(uri);
	}

	/**
	 * The URL becomes the InputSource system id. The document passes through JPMML's ImportFilter
	 * before JAXB unmarshalling, and the factory then builds an evaluator for the model the PMML
	 * contains.
	 */
	private ModelEvaluator<?> load(final String modelUrl) throws Exception {
		Source source = ImportFilter.apply(new InputSource(modelUrl));
		PMML pmmlModel = JAXBUtil.unmarshalPMML(source);
		return ModelEvaluatorFactory.newInstance().newModelEvaluator(pmmlModel);
	}

	/**
	 * Reads only the view's window, from offset for length bytes, not the whole backing array.
	 */
	private ModelEvaluator<?> load(final ByteArrayView modelData) throws Exception {
		Source source = ImportFilter.apply(new InputSource(new ByteArrayInputStream(modelData.array(), modelData.offset(), modelData.length())));
		PMML pmmlModel = JAXBUtil.unmarshalPMML(source);
		return ModelEvaluatorFactory.newInstance().newModelEvaluator(pmmlModel);
	}
}
