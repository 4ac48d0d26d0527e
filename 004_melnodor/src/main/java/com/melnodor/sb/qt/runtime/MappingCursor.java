/*
 * Shows the child's rows rewritten by a forward mapper. Keys, range bounds and delete keys coming
 * down are rewritten by the reverse mapper before they reach the child or the table. Output goes
 * into reused tuples. notifyRowMadeVisible swaps two output buffers, so the row returned last
 * stays intact while the next one is built.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

/**
 *  Transforms the current row using the mapper provided.
 */
public class MappingCursor extends ChainingCursor implements DoubleBufferingCursor {

  private final FieldTransformer mapper;
  private final FieldTransformer reverseMapper;
  /**
   * This tuple is passed to the mapper as its destination, and the mapper's result replaces it.
   */
  private DataClassBase outputTuple;
  /**
   * This starts as null, so after the first swap the mapper receives a null destination.
   */
  private DataClassBase otherOutput;
  /**
   * This buffer holds the translated equality key or lower bound, and the translated delete key.
   */
  private DataClassBase inputTuple1;
  private DataClassBase inputTuple2;
  
  /**
   * Creates a new MappingCursor.
   *
   * @param rc
   * @param mapper The transformation to be performed on the next lower record.
   * @param reverseMapper The other direction of the transformer.
   */
  public MappingCursor(RuntimeCursor rc, FieldTransformer mapper, FieldTransformer reverseMapper) {
    super(rc);
    this.mapper = mapper;
    this.reverseMapper = reverseMapper;
  }

  @Override
  public final void notifyRowMadeVisible() {
    // After the swap, the next transform writes into the older buffer instead of the one just
    // handed out.
    DataClassBase swap = otherOutput;
    otherOutput = outputTuple;
    outputTuple = swap;
  }

  @Override
  public DataClassBase next() throws EvalException {
    DataClassBase untransformed = super.next();
    if (untransformed == null) {
      return null;
    }
    outputTuple = mapper.transform(untransformed, outputTuple);
    return outputTuple;
  }

  @Override
  public DataClassBase next(int[] slotIndices) throws EvalException {
    DataClassBase untransformed = super.next(slotIndices);
    if (untransformed == null) {
      return null;
    }
    outputTuple = mapper.transform(untransformed, outputTuple);
    return outputTuple;
  }

  @Override
  public final void deleteByKeyFromTable(DataClassBase key, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
    // The mapped-space key is reversed and deleted straight from the concrete table, skipping the
    // child's deleteByKeyFromTable. This reuses inputTuple1, which overwrites the last lower
    // bound.
    getConcreteRuntimeTable().delete(reverseMapper.transform(key, inputTuple1), queryScope);
  }

  @Override
  public boolean hasTransientResults() {
    // The result is always true, because every returned row lives in a buffer that the next call
    // overwrites.
    return true;
  }

  @Override
  public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper, int upperPrefix) {
    // Each bound has its own buffer because the child receives both at once. The prefix lengths
    // pass through unchanged.
    inputTuple1 = reverseMapper.transform(lower, inputTuple1);
    inputTuple2 = reverseMapper.transform(upper, inputTuple2);

    super.setup(inputTuple1, lowerPrefix, inputTuple2, upperPrefix);
  }

  @Override
  public void setup(DataClassBase dcb) {
    inputTuple1 = reverseMapper.transform(dcb, inputTuple1);
    super.setup(inputTuple1);
  }

}
