/*
 * Scores input tuples against a JPMML model evaluator and returns output tuples that carry the
 * model tuple's fields plus the score. evaluate copies the model tuple into a fresh output tuple
 * and then reads the "frame" field, which holds either one tuple or a list of tuples; which of the
 * two is fixed at construction from the input schema. Each frame tuple is turned into an argument
 * map keyed by model field name, and the evaluator scores that map. Each result map is then turned
 * into a tuple of the score schema. Input values are matched to model fields by name or by
 * position in the active field list; unknown, null, duplicate or invalid values are dropped and
 * logged rather than failing the call.
 */
package com.melnodor.sb.models.jpmml;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dmg.pmml.DataField;
import org.dmg.pmml.FieldName;
import org.jpmml.evaluator.Computable;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.InvalidResultException;
import org.jpmml.evaluator.ModelEvaluator;
import org.jpmml.evaluator.ProbabilityDistribution;
import org.jpmml.evaluator.tree.NodeScore;
import org.slf4j.Logger;

public class JPMMLModelEvaluator implements Serializable {
	private static final long serialVersionUID = 1L;

	private Logger logger;

	private final Tuple modelTuple;
	private final ModelEvaluator<?> model;
	private final List<InputField> fieldsList;
	private final Map<String, InputField> fieldsMap;
	private final Schema outputModelSchema;
	private final Schema outputScoreSchema;
	private final TupleCopier copier;
	private final boolean multipleRows;
	private final boolean timingInfo;

	public JPMMLModelEvaluator(JPMMLModelOperator operator, Logger logger, Tuple modelTuple, ModelEvaluator<?> model, Schema inputSchema,
			Schema outputModelSchema, Schema outputScoreSchema) throws StreamBaseException {
		this.logger = logger;
		this.modelTuple = modelTuple;
		this.model = model;
		// The order of this list defines the positions used by "idx" list entries, so idx 0 is the
		// first active field the evaluator reports.
		this.fieldsList = new ArrayList<InputField>(model.getActiveFields());
		Map<String, InputField> fieldsMap = new HashMap<String, InputField>();
		for (InputField fn : this.fieldsList) {
			// Keyed by the plain string name so that tuple field names and "name" list entries can
			// be looked up directly.
			fieldsMap.put(fn.getName().getValue(), fn);
		}
		this.fieldsMap = fieldsMap;
		this.outputModelSchema = outputModelSchema;
		this.outputScoreSchema = outputScoreSchema;
		this.copier = new TupleCopier(modelTuple.getSchema(), outputModelSchema, false);
		// Single-row or multi-row mode is decided once here and applies to every later call.
		this.multipleRows = JPMMLModelOperatorSchemas.isMultiRowsInput(inputSchema);
		this.timingInfo = operator.isTimingInfo();
	}

	public Tuple evaluate(Tuple inputTuple) throws StreamBaseException {
		// Each call gets its own output tuple, and the model fields are copied in before the score
		// and timing fields are set on it.
		Tuple outputTuple = outputModelSchema.createTuple();
		copier.copyTuple(modelTuple, outputTuple);
		doEvaluate(inputTuple, outputTuple);
		return outputTuple;
	}

	public String getModelName() throws StreamBaseException {
		// Assumes the model tuple has a string field "modelName"; it is used only to prefix log
		// messages.
		return modelTuple.getString("modelName");
	}

	protected void doEvaluate(Tuple inputTuple, Tuple outputTuple) throws StreamBaseException {
		if (multipleRows) {
			doEvaluateMulti(inputTuple, outputTuple);
		} else {
			doEvaluateSingle(inputTuple, outputTuple);
		}
	}

	private void doEvaluateMulti(Tuple inputTuple, Tuple outputTuple) throws StreamBaseException {
		long t0, t1, t2, t3;
		
		// When timing is off every t value stays 0 and nothing is written; when on, time0 is the
		// input conversion, time1 the scoring and time2 the output building, all in nanoseconds.
		t0 = timingInfo ? System.nanoTime() : 0;
		List<Tuple> tuples = inputTuple.getList("frame");
		// Each element of the frame list becomes one argument map, and the score list keeps the
		// same order, so score i belongs to frame row i.
		List<Map<FieldName, ?>> rows = tuple2fields(tuples);
		
		t1 = timingInfo ? System.nanoTime() : 0;
		List<Map<FieldName, ?>> scores = scoreModel(rows);
		
		t2 = timingInfo ? System.nanoTime() : 0;
		outputTuple.setList("score", fields2tuple(scores));
		
		t3 = timingInfo ? System.nanoTime() : 0;
		if (timingInfo) {
			outputTuple.setLong("time0", t1 - t0);
			outputTuple.setLong("time1", t2 - t1);
			outputTuple.setLong("time2", t3 - t2);
		}
	}

	private void doEvaluateSingle(Tuple inputTuple, Tuple outputTuple) throws StreamBaseException {
		long t0, t1, t2, t3;

		t0 = timingInfo ? System.nanoTime() : 0;
		// Here "frame" is a single nested tuple, and "score" is set to a single tuple rather than
		// a list.
		Map<FieldName, ?> row = tuple2fields(inputTuple.getTuple("frame"));
		
		t1 = timingInfo ? System.nanoTime() : 0;
		Map<FieldName, ?> score = scoreModel(row);
		
		t2 = timingInfo ? System.nanoTime() : 0;
		outputTuple.setTuple("score", fields2tuple(score));
		
		t3 = timingInfo ? System.nanoTime() : 0;
		if (timingInfo) {
			outputTuple.setLong("time0", t1 - t0);
			outputTuple.setLong("time1", t2 - t1);
			outputTuple.setLong("time2", t3 - t2);
		}
	}

	private List<Map<FieldName, ?>> scoreModel(List<Map<FieldName, ?>> rows) throws StreamBaseException {
		List<Map<FieldName, ?>> scores = new ArrayList<Map<FieldName, ?>>(rows.size());
		for (Map<FieldName, ?> row : rows) {
			scores.add(scoreModel(row));
		}
		return scores;
	}

	private Map<FieldName, ?> scoreModel(Map<FieldName, ?> row) throws StreamBaseException {
		// Any exception from the evaluator propagates and fails the whole evaluate call, including
		// every row of a multi-row frame.
		return model.evaluate(row);
	}

    private List<Map<FieldName, ?>> tuple2fields(List<Tuple> tuples) throws StreamBaseException {
        List<Map<FieldName, ?>> result = new ArrayList<Map<FieldName, ?>>(tuples.size());
        for (Tuple tuple : tuples) {
        	result.add(tuple2fields(tuple));
        }
        return result;
    }

    private Map<FieldName, ?> tuple2fields(Tuple tuple) throws StreamBaseException {
        // Null tuple fields are skipped, so the evaluator sees those arguments as absent.
        Map<FieldName, Object> fields = new HashMap<FieldName, Object>();
        for (int i = 0; i < tuple.getSchema().getFieldCount(); i++) {
        	Schema.Field f = tuple.getSchema().getField(i);
        	if (tuple.isNull(f))
        		continue;
        	switch (f.getDataType()) {
        		case BOOL:
        		case INT:
        		case DOUBLE:
        		case LONG:
        		case STRING:
        			// Scalar fields are matched to model fields by their unwrapped schema name.
        			setDataValue(fields, Util.unwrapExoticIdentifier(f.getName()), tuple.getField(f));
        			break;
        		// A list field must hold tuples in one of two layouts: name/value pairs or
        		// idx/value pairs. "name" is tested first, so a schema that has both fields is
        		// read as name/value.
        		case LIST:
        			if (f.getCompleteDataType().getElementType().getDataType() != DataType.TUPLE) {
        				//was already handled in typecheck, shouldn't get here
        				throw new RuntimeException("Unexpected schema structure should have been handled by typecheck");
        			}
        			Schema s = f.getCompleteDataType().getElementType().getSchema();
        			if (s.hasField("name")) {
                        List<Tuple> tuples = tuple.getList(f);
                        for (Tuple element : tuples) {
                        	// An entry with a null key or a null value is skipped with a warning,
                        	// and the remaining entries are still read.
                        	if (element.isNull("name")) {
                        		if (logger.isWarnEnabled()) {
                        			logger.warn(
                        					"Model " + getModelName() +
                        					"; Input field: " + Util.unwrapExoticIdentifier(f.getName()) + 
                        					"; unexpected null for name");
                        		}
                        		continue;
                        	}
                        	if (element.isNull("value")) {
                        		if (logger.isWarnEnabled()) {
                        			logger.warn(
                        					"Model " + getModelName() +
                        					"; Input field: " + Util.unwrapExoticIdentifier(f.getName()) + 
                        					"; unexpected null for value");
                        		}
                        		continue;
                        	}
                        	Object value = element.getField("value");
                        	setDataValue(fields, element.getString("name"), value);
                        }
            			// This break leaves the switch, not only the if.
            			break;
        			}
        			else if (s.hasField("idx")) {
                        List<Tuple> tuples = tuple.getList(f);
                        for (Tuple element : tuples) {
                        	if (element.isNull("idx")) {
                        		if (logger.isWarnEnabled()) {
                        			logger.warn(
                        					"Model " + getModelName() +
                        					"; Input field: " + Util.unwrapExoticIdentifier(f.getName()) + 
                        					"; unexpected null for idx");
                        		}
                        		continue;
                        	}
                        	if (element.isNull("value")) {
                        		if (logger.isWarnEnabled()) {
                        			logger.warn(
                        					"Model " + getModelName() +
                        					"; Input field: " + Util.unwrapExoticIdentifier(f.getName()) + 
                        					"; unexpected null for value");
                        		}
                        		continue;
                        	}
                        	Object value = element.getField("value");
                        	// idx is a position in fieldsList. For example, with active fields [a,
                        	// b, c], an entry with idx 2 and value 5.0 sets c to 5.0.
                        	setDataValue(fields, element.getInt("idx"), value);
                        }
            			break;
        			}
        			else {
        				//was already handled in typecheck, shouldn't get here
        				throw new RuntimeException("Unexpected schema structure should have been handled by typecheck");
        			}
        		// Any other type, such as a nested TUPLE field, ends up here.
        		default:
        			//was already handled in typecheck, shouldn't get here
        			throw new RuntimeException("Unexpected schema structure should have been handled by typecheck");
        	}
        }
        return fields;
    }

	private void setDataValue(Map<FieldName, Object> fields, int idx, Object value) throws StreamBaseException { 
    	// With three active fields, idx 3 or -1 is warned about and dropped, so one bad entry does
    	// not fail the row.
    	if (idx < 0 || idx >= fieldsList.size()) {
    		if (logger.isWarnEnabled()) {
    			logger.warn("Model " + getModelName() + "; Input field index outside of known fields: " + idx);
    		}
    		return;
    	}
    	setDataValue(fields, fieldsList.get(idx).getName().getValue(), value);
    }

    private void setDataValue(Map<FieldName, Object> fields, String name, Object value) throws StreamBaseException { 
        // A name that is not an active field of the model is ignored and logged only at debug
        // level.
        InputField fn = fieldsMap.get(name);
        if (fn == null) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Model " + getModelName() + "; Field absent in the model: " + name);
        	}
			return;
        }
        setDataValue(fields, fn, value);
    }

    private void setDataValue(Map<FieldName, Object> fields, InputField fn, Object value) throws StreamBaseException { 
    	// A field is accepted only if the model also has a DataField for it.
    	DataField df = model.getDataField(fn.getName());
    	if (df == null) {
    		//only use df fields
        	if (logger.isDebugEnabled()) {
        		logger.debug("Model " + getModelName() + "; Field absent in the model: " + fn);
        	}
			return;
    	}
        // The first value for a field wins. Scalar fields are read in schema order and list
        // entries in list order, so a later "name" entry for "x" cannot replace a top-level field
        // "x" read earlier.
        if (fields.containsKey(fn.getName())) {
        	//skip duplicates
        	if (logger.isWarnEnabled()) {
        		logger.warn("Model " + getModelName() + "; Duplicate field value: " + fn);
        	}
			return;
        }
        try {
        	// prepare converts the raw value to the model's representation of the field. An
        	// InvalidResultException only leaves the field out and logs a warning; other
        	// exceptions propagate.
        	fields.put(fn.getName(), fn.prepare(value));
        }
        catch (InvalidResultException ex) {
        	logger.warn("Invalid field '" + fn.getName().getValue() + "': " + value, ex);
        }
    }

    private List<Tuple> fields2tuple(List<Map<FieldName, ?>> fields) throws StreamBaseException {
    	List<Tuple> result = new ArrayList<Tuple>(fields.size());
        for (Map<FieldName, ?> f : fields) {
        	result.add(fields2tuple(f));
        }
        return result;
    }

    private Tuple fields2tuple(Map<FieldName, ?> fields) throws StreamBaseException {
        // A new score tuple is built per result map, and score fields the model did not return
        // stay null.
        Tuple tuple = outputScoreSchema.createTuple();
        for (Map.Entry<FieldName, ?> e : fields.entrySet()) {
        	// Result entries with no usable name cannot be matched to a schema field, so they are
        	// skipped.
        	if (e.getKey() == null || e.getKey().getValue() == null) {
        		if (logger.isDebugEnabled()) {
        			logger.debug("Model " + getModelName() + "; Null output field found: " + ((e == null) ? "Unknown" : (e.getKey() == null ? "Unknown1" : e.getKey())));
        		}
        		continue;
        	}
        	@SuppressWarnings("null")
			String name = e.getKey().getValue();
        	Object value = e.getValue();
        	// Result fields that the score schema does not declare are dropped, so the schema
        	// chooses which outputs are kept.
        	if (!outputScoreSchema.hasField(name)) {
        		//only use expected fields
        		if (logger.isDebugEnabled()) {
        			logger.debug("Model " + getModelName() + "; Output field not defined: " + name);
        		}
        		continue;
        	}
        	try {
        		setField(outputScoreSchema, tuple, name, value);
        	}
        	catch (Throwable ex) { 
        		throw new StreamBaseException("Failed converting result field " + name + "; the return value: " + value, ex);
        	}
        }
        return tuple;
    }

	private void setField(Schema schema, Tuple tuple, String name, Object v) throws StreamBaseException {
		Schema.Field field = schema.getField(name);
		// Computable is tested last, so a value that also implements it but matches an earlier
		// branch takes that branch. For each kind, a TUPLE field gets a nested tuple whose
		// "result" subfield is filled if present; any other field gets the bare result.
		if (v instanceof NodeScore) { //NodeScore
			NodeScore s = (NodeScore)v;
			if (field.getDataType() == DataType.TUPLE) {
				Schema scoreSchema = field.getCompleteDataType().getSchema();
				Tuple scoreTuple = scoreSchema.createTuple();
				if (scoreSchema.hasField("result")) {
					scoreTuple.setField("result", s.getResult());
				}
				tuple.setTuple(field, scoreTuple);
			}
			else {
				tuple.setField(field, s.getResult());
			}
		}
		else if (v instanceof ProbabilityDistribution) {
			ProbabilityDistribution<?> s = (ProbabilityDistribution<?>)v;
			if (field.getDataType() == DataType.TUPLE) {
				Schema scoreSchema = field.getCompleteDataType().getSchema();
				Tuple scoreTuple = scoreSchema.createTuple();
				if (scoreSchema.hasField("result")) {
					scoreTuple.setField("result", s.getResult());
				}
				if (scoreSchema.hasField("probabilities")) {
					// The element schema of "probabilities" is assumed to have a string "category"
					// and a double "probability" field.
					Schema probabilitySchema = scoreSchema.getField("probabilities").getElementType().getSchema();
					List<Tuple> probabilities = new LinkedList<Tuple>();
					// One tuple per category, in the order getCategoryValues returns. For example,
					// categories "yes" and "no" with 0.8 and 0.2 give two tuples.
					for (String key : s.getCategoryValues()) {
						Tuple probablityTuple = probabilitySchema.createTuple();
						probablityTuple.setString("category", key);
						probablityTuple.setDouble("probability", s.getProbability(key));
						probabilities.add(probablityTuple);
					}
					scoreTuple.setField("probabilities", probabilities);
				}
				tuple.setTuple(field, scoreTuple);
			}
			else {
				tuple.setField(field, s.getResult());
			}
		}
		else if (v instanceof Computable) {
			Computable s = (Computable)v;
			if (field.getDataType() == DataType.TUPLE) {
				Schema scoreSchema = field.getCompleteDataType().getSchema();
				Tuple scoreTuple = scoreSchema.createTuple();
				if (scoreSchema.hasField("result")) {
					scoreTuple.setField("result", s.getResult());
				}
				tuple.setTuple(field, scoreTuple);
			}
			else {
				tuple.setField(field, s.getResult());
			}
		}
		else {
			// A value of none of the types above is stored unchanged, either as "result" inside a
			// TUPLE field or directly by name.
			if (field.getDataType() == DataType.TUPLE) {
				Schema scoreSchema = field.getCompleteDataType().getSchema();
				Tuple scoreTuple = scoreSchema.createTuple();
				if (scoreSchema.hasField("result")) {
					scoreTuple.setField("result", v);
				}
				tuple.setTuple(field, scoreTuple);
			}
			else {
				tuple.setField(name, v);
			}
		}
	}
        
}
