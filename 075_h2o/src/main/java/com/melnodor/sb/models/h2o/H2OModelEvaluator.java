/*
 * Base type for evaluators, with a static getEvaluator that picks the implementation from the
 * schemas. Direct evaluation is chosen when there is no score schema or when the frame is a list
 * of raw values. Every other case, meaning tuple frames with a score schema, goes to the Easy
 * wrapper evaluator. Callers then use only evaluate and getModelName.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import hex.genmodel.GenModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class represents the H2O model runtime.  It is serializable.
 *
 */
public abstract class H2OModelEvaluator implements Serializable {
  private final static long serialVersionUID = 1L;
  
  protected H2OModelEvaluator() {};
  
  public static H2OModelEvaluator getEvaluator(Logger logger, Tuple modelTuple, GenModel model, 
      Schema inputSchema, Schema outputModelSchema, Schema outputScoreSchema, boolean timingInfo)
      throws StreamBaseException {
    // Without a score schema only the direct evaluator can produce results, because it can return
    // raw double lists.
    if (outputScoreSchema == null) {
      return new H2ODirectModelEvaluator(logger, modelTuple, model, inputSchema,
          outputModelSchema, outputScoreSchema, timingInfo);
    }
    // List frames hold positional doubles, which only the direct evaluator can map.
    if (H2OModelOperatorSchemas.retrieveFrameDataType(inputSchema).getDataType() == DataType.LIST) {
      return new H2ODirectModelEvaluator(logger, modelTuple, model, inputSchema,
          outputModelSchema, outputScoreSchema, timingInfo);
    }
    return new H2OEasyModelEvaluator(logger, modelTuple, model, inputSchema,
        outputModelSchema, outputScoreSchema, timingInfo);
  }
  
  public abstract Tuple evaluate(Tuple inputTuple) throws StreamBaseException;
  
  public abstract String getModelName() throws StreamBaseException;
  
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
  
  private static Map<String,Integer> buildNames(GenModel model) {
    Map<String,Integer> names = new HashMap<>();
    for (int i = 0; i < model._names.length; i++)
      names.put(model._names[i], i);
    return names;
  }

}
