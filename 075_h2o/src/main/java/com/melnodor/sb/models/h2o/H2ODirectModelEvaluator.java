/*
 * Scores H2O models by calling GenModel.score0 directly on a reusable double array, for
 * regression, binomial and multinomial models only. evaluate copies the model tuple into a fresh
 * output tuple, and doEvaluate then fills its "score" field. A tuple frame goes through
 * tuple2data, which maps fields by feature name or index and turns factor levels into domain
 * indices. A list-of-doubles frame goes through doubles2data and is taken positionally.
 * Predictions come back either as a raw list of doubles (preds2doubles) or, when a score schema
 * exists, as a tuple (preds2tuple). The data and preds buffers are instance state that every call
 * overwrites.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;

import hex.genmodel.GenModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class H2ODirectModelEvaluator extends H2OModelEvaluator implements Serializable {
  private final static long serialVersionUID = 1L;
  
  private Logger logger;
  private final Tuple modelTuple;
  private final GenModel model;
  private final Schema outputModelSchema;
  private final Schema outputScoreSchema;
  private final TupleCopier copier;
  /**
   * Feature buffer sized to model.nfeatures(). It is reused for every row, and tuple2data or
   * doubles2data fully rewrite it before each score0 call.
   */
  private final double[] data;
  /**
   * Prediction buffer handed to score0. For classifiers it holds nclasses+1 slots: slot 0 is the
   * predicted class index and the rest are per-class probabilities. Regression uses one slot.
   */
  private final double[] preds;
  private final boolean multipleRows;
  private final boolean rawData;
  /**
   * Indexed by feature position. A non-null entry maps each factor level string to its domain
   * index as a double, and a null entry marks a numeric feature.
   */
  private final Map<String, Double>[] enums;
  /**
   * Feature name to column position in data, used when input tuples name their fields.
   */
  private final Map<String, Integer> names;
  /**
   * Level names of the response column, in domain order. Null for regression, which is how
   * preds2tuple tells regression from classification.
   */
  private final List<String> responseClasses;
  private final boolean timingInfo;
  
  
  public H2ODirectModelEvaluator(Logger logger, Tuple modelTuple, GenModel model, Schema inputSchema, 
      Schema outputModelSchema, Schema outputScoreSchema, boolean timingInfo) throws StreamBaseException {
    // Rejects every other category up front, so preds2tuple only ever sees the three layouts it
    // handles.
    switch(model.getModelCategory()) {
      case Binomial:
      case Multinomial:
      case Regression:
        // Supported model categories
        break;
      default:
        throw new StreamBaseException("The model type " + model.getModelCategory() + " is unsupported for direct execution");
    }
    this.logger = logger;
    this.modelTuple = modelTuple;
    this.model = model;
    this.enums = buildEnums(model);
    this.names = buildNames(model);
    this.responseClasses = buildResponseClasses(model);
    this.data = new double[model.nfeatures()];
    // For example, a 3-class model gets a buffer of length 4: one slot for the label index plus
    // three probabilities.
    this.preds = (model.nclasses() > 1) ? new double[model.nclasses() + 1] : new double[1];
    this.outputModelSchema = outputModelSchema;
    this.outputScoreSchema = outputScoreSchema;
    // Copies model tuple fields into the output schema. The final false is passed through
    // unchanged to TupleCopier.
    this.copier = new TupleCopier(modelTuple.getSchema(), outputModelSchema, false);
    this.multipleRows = H2OModelOperatorSchemas.isMultiRowsInput(inputSchema);
    // Chooses between positional doubles2data and name/index-based tuple2data for every
    // evaluation.
    this.rawData = (H2OModelOperatorSchemas.retrieveFrameDataType(inputSchema).getDataType() == DataType.LIST);
    this.timingInfo = timingInfo;
  }
  
  /**
   * Each call allocates a new output tuple, so results never share state. The feature and
   * prediction buffers, however, are shared across calls.
   */
  public Tuple evaluate(Tuple inputTuple) throws StreamBaseException {
    Tuple outputTuple = outputModelSchema.createTuple();
    copier.copyTuple(modelTuple, outputTuple);
    
    doEvaluate(inputTuple, outputTuple);
    
    return outputTuple;
  }
  
  @Override
  public String getModelName() throws StreamBaseException {
    return modelTuple.getString("modelName");
  }
  
  private void doEvaluate(Tuple inputTuple, Tuple outputTuple) throws StreamBaseException {
    // Timestamps are taken only when timingInfo is set. Otherwise they stay 0 and the time fields
    // are not written.
    long t0 = timingInfo ? System.nanoTime() : 0;
    long t1 = 0;
    long t2 = 0;
    long t3 = 0;
    
    if (multipleRows) {
      List rows = inputTuple.getList("frame");
      List<Object> scores = new ArrayList<>(rows.size());
      t1 = timingInfo ? System.nanoTime() : 0;
      if (rawData) {
        for (List<Double> row : (List<List<Double>>) rows) {
          // score0 writes into the shared preds buffer, so each row is converted to a list or
          // tuple before the next row overwrites it.
          double[] preds = model.score0(doubles2data(row), this.preds);
          if (outputScoreSchema == null) {
            scores.add(preds2doubles(preds));
          } else {
            scores.add(preds2tuple(preds));
          }
        }
      } else {
        for (Tuple row : (List<Tuple>) rows) {
          double[] preds = model.score0(tuple2data(row), this.preds);
          if (outputScoreSchema == null) {
            scores.add(preds2doubles(preds));
          } else {
            scores.add(preds2tuple(preds));
          }
        }
      }
      t2 = timingInfo ? System.nanoTime() : 0;
      outputTuple.setList("score", scores);
      t3 = timingInfo ? System.nanoTime() : 0;
    } else {
      if (rawData) {
        List row = inputTuple.getList("frame");
        t1 = timingInfo ? System.nanoTime() : 0;
        double[] preds = model.score0(doubles2data(row), this.preds);
        t2 = timingInfo ? System.nanoTime() : 0;
        if (outputScoreSchema == null) {
          outputTuple.setList("score", preds2doubles(preds));
        } else {
          outputTuple.setTuple("score", preds2tuple(preds));
        }
        t3 = timingInfo ? System.nanoTime() : 0;
      } else {
        Tuple row = inputTuple.getTuple("frame");
        t1 = timingInfo ? System.nanoTime() : 0;
        double[] preds = model.score0(tuple2data(row), this.preds);
        t2 = timingInfo ? System.nanoTime() : 0;
        if (outputScoreSchema == null) {
          outputTuple.setList("score", preds2doubles(preds));
        } else {
          outputTuple.setTuple("score", preds2tuple(preds));
        }
        t3 = timingInfo ? System.nanoTime() : 0;
      }
    }
    
    // time0 covers reading the frame, time1 covers scoring, and time2 covers writing the score
    // field. In the multi-row case the per-row conversion to lists or tuples falls inside time1.
    if (timingInfo) {
      outputTuple.setLong("time0", t1 - t0);
      outputTuple.setLong("time1", t2 - t1);
      outputTuple.setLong("time2", t3 - t2);
    }
  }
  
  
  /**
   * Builds the feature vector from a tuple. Top-level scalar fields are matched by field name. A
   * list of {name,value} tuples is matched by feature name, and a list of {idx,value} tuples is
   * matched by position. Anything the row does not supply stays NaN, which H2O treats as missing.
   */
  private double[] tuple2data(Tuple tuple) throws StreamBaseException {
    // Resetting to NaN both clears the previous row and lets setDataValue detect duplicates and
    // the final loop detect missing features.
    Arrays.fill(data, Double.NaN);
    for (int i = 0; i < tuple.getSchema().getFieldCount(); ++i) {
      Schema.Field f = tuple.getSchema().getField(i);
      if (!tuple.isNull(f)) {
        switch (f.getDataType()) {
        case BOOL:
          // Booleans become 1 or 0. If the feature is a factor, this number is then looked up by
          // its string form ("1" or "0") among the levels.
          setDataValue(data, f.getName(), tuple.getBoolean(f) ? 1 : 0);
          break;
        case INT:
        case DOUBLE:
        case LONG:
        case STRING:
          setDataValue(data, f.getName(), tuple.getField(f));
          break;
        case LIST:
          if (f.getCompleteDataType().getElementType().getDataType() != DataType.TUPLE) {
            throw new RuntimeException("Unexpected schema structure should have been handled by typecheck");
          }
          Schema s = f.getCompleteDataType().getElementType().getSchema();
          // A name field takes precedence: when the element schema has both name and idx, only
          // name is used.
          if (s.hasField("name")) {
            List<Tuple> tuples = tuple.getList(f);
            for (Tuple element: tuples) {
              if (element.isNull("name")) {
                if (logger.isWarnEnabled()) {
                  logger.warn("Model " + getModelName() + "; Input field: " + f.getName() + "; unexpected null for name");
                }
                continue;
              }
              if (element.isNull("value")) {
                if (logger.isWarnEnabled()) {
                  logger.warn("Model " + getModelName() + "; Input field: " + f.getName() + "; unexpected null for value");
                }
                continue;
              }
              Object value = element.getField("value");
              // The same boolean-to-1/0 conversion as for scalar fields. Null names, indices or
              // values are skipped with a warning rather than failing the row.
              if (value instanceof Boolean) {
                value = ((Boolean) value) ? 1 : 0;
              }
              setDataValue(data, element.getString("name"), value);
            }
          } else if (s.hasField("idx")) {
            List<Tuple> tuples = tuple.getList(f);
            for (Tuple element: tuples) {
              if (element.isNull("idx")) {
                if (logger.isWarnEnabled()) {
                  logger.warn("Model " + getModelName() + "; Input field: " + f.getName() + "; unexpected null for index");
                }
                continue;
              }
              if (element.isNull("value")) {
                if (logger.isWarnEnabled()) {
                  logger.warn("Model " + getModelName() + "; Input field: " + f.getName() + "; unexpected null for value");
                }
                continue;
              }
              Object value = element.getField("value");
              if (value instanceof Boolean) {
                value = ((Boolean) value) ? 1 : 0;
              }
              setDataValue(data, element.getInt("idx"), value);
            }
          } else {
            // This case should have already been handled by the type-checking
            throw new RuntimeException("Unexpected schema structure should have been handled by typecheck");
          }
          break;
        default:
          // This case should have already been handled by the type-checking
          throw new RuntimeException("Unexpected schema structure should have been handled by typecheck");
        }
      }
    }
    
    /*
     * Print out warning for undefined fields in case the input has fewer fields than 
     * the consuming model requires. 
     */
    String[] featureNames = model._names;
    // Reports every feature still NaN after mapping. This includes features that were supplied but
    // rejected as unknown factor levels or non-numeric values.
    for (int i = 0; i < model._names.length; i++) {
      if (Double.isNaN(data[i])) {
        String name = featureNames[i];
        if (logger.isWarnEnabled()) {
          logger.warn("Model " + getModelName() + "; Input field not defined: " + name);
        }
      }
    }
    
    return data;
  }
  
  private void setDataValue(double[] data, String name, Object value) throws StreamBaseException {
    Integer idx = names.get(name);
    // Fields whose names are not model features are silently ignored, so extra input columns are
    // harmless.
    if (idx == null) return;
    setDataValue(data, idx.intValue(), value);
  }
  
  private void setDataValue(double[] data, int idx, Object value) throws StreamBaseException {
    // A non-NaN slot means a value was already set in this row. The later value overwrites it,
    // with a warning.
    if (!Double.isNaN(data[idx])) {
      logger.warn("Model " + getModelName() + "; Data field: " + model._names[idx] + "; value duplicate");
    }
    // For a factor with domain ["red","green","blue"], the value "green" becomes 1.0. An unknown
    // value like "pink" becomes NaN.
    Map<String,Double> levels = enums[idx];
    if (levels != null) {
      Double v = levels.get(value.toString());
      if (v == null) {
        if (logger.isWarnEnabled()) {
          logger.warn("Model " + getModelName() + "; Data field: " + model._names[idx] + "; value outside of known list: " + value);
        }
        data[idx] = Double.NaN;
      } else {
        data[idx] = v.doubleValue();
      }
    } else if (value instanceof Number) {
      data[idx] = ((Number) value).doubleValue();
    } else {
      // The slot is left untouched here, so it stays NaN from the reset in tuple2data.
      if (logger.isWarnEnabled()) {
        logger.warn("Model " + getModelName() + "; Data field: " + model._names[idx] + "; non-factor values are expected to be numbers");
      }
    }
  }
  
  /**
   * Positional mapping with no factor lookup. With 5 features, the row [1.0, 2.0, 3.0] gives [1.0,
   * 2.0, 3.0, NaN, NaN], and elements beyond the feature count are ignored.
   */
  private double[] doubles2data(List<Double> row) throws StreamBaseException {
    int x = row.size();
    for (int i = 0; i < data.length; ++i) {
      if (i < x) {
        data[i] = row.get(i);
      } else {
        data[i] = Double.NaN;
      }
    }
    return data;
  }
  
  /**
   * Copies preds into a new list, since the array itself is reused by the next score0 call.
   */
  private List<Double> preds2doubles(double[] preds) throws StreamBaseException {
    List<Double> result = new ArrayList<>();
    for (int i = 0; i < preds.length; i++) {
      result.add(i, preds[i]);
    }
    return result;
  }
  
  /**
   * Fills only the fields the score schema declares. A missing prediction or class field is logged
   * rather than treated as an error.
   */
  private Tuple preds2tuple(double[] preds) throws StreamBaseException {
    Tuple result = outputScoreSchema.createTuple();
    
    if (responseClasses == null) { // Regression
      if (outputScoreSchema.hasField("prediction")) {
        result.setDouble("prediction", preds[0]);
      } else {
        if (logger.isWarnEnabled()) {
          logger.warn("Model " + getModelName() + "; No prediction field for regression model");
        }
      }
    } else if (responseClasses.size() == 2) { // Binomial
      if (outputScoreSchema.hasField("class")) {
        // preds[0] holds the winning class index, so a value of 1.0 with classes [no, yes] gives
        // "yes".
        result.setString("class", responseClasses.get((int) preds[0]));
      } else {
        if (logger.isWarnEnabled()) {
          logger.warn("Model " + getModelName() + "; No class field for classification model");
        }
      }
        
      if (outputScoreSchema.hasField("score")) {
        // preds[2] is the probability of the second response level, whatever the predicted class
        // is.
        result.setDouble("score", preds[2]);
      }
    } else { // Cardinality of more than 2 is multinomial
      if (outputScoreSchema.hasField("class")) {
        result.setString("class", responseClasses.get((int) preds[0]));
      } else {
        if (logger.isWarnEnabled()) {
          logger.warn("Model " + getModelName() + "; No class field for classification model");
        }
      }
        
      if (outputScoreSchema.hasField("probability")) {
        // With preds [2, 0.1, 0.2, 0.7], the class is index 2, so this reads preds[3], which is
        // 0.7.
        result.setDouble("probability", preds[1 + (int) preds[0]]);
      }

      if (outputScoreSchema.hasField("probabilities")) {
        Schema probabilitySchema = outputScoreSchema.getField("probabilities").getElementType().getSchema();
        List<Tuple> probabilities = new ArrayList<>(preds.length -1);
        // One {class, probability} tuple per response level, in domain order, taken from
        // preds[1..].
        for (int i = 1; i < preds.length; i++) {
          Tuple p = probabilitySchema.createTuple();
          p.setString("class", responseClasses.get(i - 1));
          p.setDouble("probability", preds[i]);
          probabilities.add(p);
        }
        result.setList("probabilities", probabilities);
      }
    }
    
    return result;
  }
  
  /**
   * The response domain sits just after the feature domains. For example, with 4 feature names and
   * _domains of length 5, _domains[4] supplies the classes. A missing or null entry means a
   * numeric response.
   */
  private static List<String> buildResponseClasses(GenModel model) {
    if (model._domains.length <= model._names.length) return null;
    if (model._domains[model._names.length] == null) return null;
    List<String> classes = new ArrayList<>(model._domains[model._names.length].length);
    for (String className: model._domains[model._names.length]) {
      classes.add(className);
    }
    return classes;
  }
  
  /**
   * Only feature positions are filled. The response slot, if present, stays null because the loop
   * stops at _names.length.
   */
  private static Map<String,Double>[] buildEnums(GenModel model) {
    Map<String,Double>[] enums = new Map[model._domains.length];
    for (int i = 0; i < model._names.length; i++) {
      if (model._domains[i] != null) {
        Map <String,Double> enumDict = new HashMap<>();
        for (int j = 0; j < model._domains[i].length; j++)
          enumDict.put(model._domains[i][j], (double) j);
        enums[i] = enumDict;
      }
    }
    return enums;
  }
  
  /**
   * If a name repeats, the later position overwrites the earlier one.
   */
  private static Map<String,Integer> buildNames(GenModel model) {
    Map<String,Integer> names = new HashMap<>();
    for (int i = 0; i < model._names.length; i++)
      names.put(model._names[i], i);
    return names;
  }
}
