/*
 * Scores H2O models through EasyPredictModelWrapper with extended output enabled, for tuple frames
 * whose results go into a score tuple. The constructor rejects list frames and a null score
 * schema, then builds two conversion functions once through H2OEasyModelConversion: tuple to
 * RowData, and prediction to tuple. evaluate copies the model tuple into a new output tuple, then
 * runs one prediction per row, or per list element when the input holds multiple rows. Optional
 * timing fields are recorded the same way as in direct evaluation.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;

import hex.genmodel.GenModel;
import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.exception.PredictException;
import hex.genmodel.easy.prediction.AbstractPrediction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;

public class H2OEasyModelEvaluator extends H2OModelEvaluator implements Serializable {
  private final static long serialVersionUID = 1L;
  
  private final Tuple modelTuple;
  private final EasyPredictModelWrapper model;
  private final Schema outputModelSchema;
  private final TupleCopier copier;
  private final boolean multipleRows;
  private final boolean timingInfo;
  /**
   * Built once from the frame schema. These functions are then applied to every row, so per-row
   * work is only the conversion itself.
   */
  private final Function<Tuple, RowData> tuple2data;
  private final Function<AbstractPrediction, Tuple> preds2tuple;
  
  public H2OEasyModelEvaluator(Logger logger, Tuple modelTuple, GenModel model, Schema inputSchema, 
      Schema outputModelSchema, Schema outputScoreSchema, boolean timingInfo) throws StreamBaseException {
    CompleteDataType frameType = H2OModelOperatorSchemas.retrieveFrameDataType(inputSchema);
    if (frameType.getDataType() != DataType.TUPLE) {
      throw new StreamBaseException(
          "The " + H2OEasyModelEvaluator.class.getSimpleName() + " can be only used with tuple-to-tuple evaluation");
    }

    // getEvaluator never routes a null score schema here, but a direct construction would still be
    // stopped by this check.
    if (outputScoreSchema == null) {
      throw new StreamBaseException("The " + H2OEasyModelEvaluator.class.getSimpleName()
          + " can be only used with tuple-to-tuple evaluation");
    }

    this.modelTuple = modelTuple;
    // Extended output makes the wrapper return richer prediction objects, which the
    // prediction-to-tuple function then reads.
    this.model = new EasyPredictModelWrapper(new EasyPredictModelWrapper.Config().setModel(model).setUseExtendedOutput(true));
    this.outputModelSchema = outputModelSchema;
    this.copier = new TupleCopier(modelTuple.getSchema(), outputModelSchema, false);
    this.multipleRows = H2OModelOperatorSchemas.isMultiRowsInput(inputSchema);
    this.timingInfo = timingInfo;

    H2OEasyModelConversion conversion = new H2OEasyModelConversion(logger);
    this.tuple2data = conversion.buildTupleToRowData(frameType.getSchema());
    this.preds2tuple = conversion.buildPredsToTuple(this.model, outputScoreSchema);
  }
  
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
    long t0 = timingInfo ? System.nanoTime() : 0;
    long t1 = 0;
    long t2 = 0;
    long t3 = 0;
    
    if (multipleRows) {
      List rows = inputTuple.getList("frame");
      List<Object> scores = new ArrayList<>(rows.size());
      t1 = timingInfo ? System.nanoTime() : 0;
      for (Tuple row: (List<Tuple>) rows) {
        AbstractPrediction preds;
        try {
          // PredictException is checked, so it is rewrapped as StreamBaseException to fit the
          // evaluate signature. One failing row aborts the whole batch and discards any scores
          // collected so far.
          preds = model.predict(tuple2data.apply(row));
        } catch (PredictException e) {
          throw new StreamBaseException(e);
        }
        scores.add(preds2tuple.apply(preds));
      }
      t2 = timingInfo ? System.nanoTime() : 0;
      outputTuple.setList("score", scores);
      t3 = timingInfo ? System.nanoTime() : 0;
    } else {
      Tuple row = inputTuple.getTuple("frame");
      t1 = timingInfo ? System.nanoTime() : 0;
      AbstractPrediction preds;
      try {
        preds = model.predict(tuple2data.apply(row));
      } catch (PredictException e) {
        throw new StreamBaseException(e);
      }
      t2 = timingInfo ? System.nanoTime() : 0;
      outputTuple.setTuple("score", preds2tuple.apply(preds));
      t3 = timingInfo ? System.nanoTime() : 0;
    }
    
    // time0 covers reading the frame, time1 covers converting and predicting, and time2 covers
    // writing the score field into the output.
    if (timingInfo) {
      outputTuple.setLong("time0", t1 - t0);
      outputTuple.setLong("time1", t2 - t1);
      outputTuple.setLong("time2", t3 - t2);
    }
  }
}
