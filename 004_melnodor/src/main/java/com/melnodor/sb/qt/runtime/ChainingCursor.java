package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Set;

/**
 * Abstract class that errs on the side of safety by just passing everything
 * on to the next lower cursor.  Intermediate cursors can override methods
 * with more efficient implementations.
 *
 */
public abstract class ChainingCursor extends RuntimeCursor {
  /**
   * The cursor directly below this one; every operation not overridden is passed on to it.
   */
  private RuntimeCursor child;

  @Override
  public int[] translateToIndices(Set<String> requiredFields) {
    return child.translateToIndices(requiredFields);
  }

  @Override
  public void collectNeededFields(Set<Integer> retVal) {
    child.collectNeededFields(retVal);
  }

  @Override
  public void deleteByKeyFromTable(DataClassBase key, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
    child.deleteByKeyFromTable(key, queryScope);
  }

  /**
   * Table lookups and deletes reach the bottom of the chain, so they act on the table the
   * innermost cursor reads.
   */
  @Override
  public RuntimeTableImpl getConcreteRuntimeTable() {
    return child.getConcreteRuntimeTable();
  }

  @Override
  public void clearCursor() throws EvalException {
    child.clearCursor();
  }

  @Override
  public void deleteCurrent() throws EvalException {
    child.deleteCurrent();
  }

  @Override
  public DeadlockNode getDeadlockNode() {
    return child.getDeadlockNode();
  }

  @Override
  public void reset() throws EvalException {
    child.reset();
  }

  @Override
  public DataClassBase next() throws EvalException {
    return child.next();
  }

  @Override
  public void refreshRow(DataClassBase row) {
    child.refreshRow(row);
  }

  @Override
  public DataClassBase next(int[] slotIndices) throws EvalException {
    return child.next(slotIndices);
  }

  /**
   * Requires a reference to the RuntimeCursor immediately below this one to get
   * access to the fields below it.
   *
   * @param rc the RuntimeCursor immediately below this one.
   */
  public ChainingCursor(RuntimeCursor rc) {
    // A null child is rejected only with assertions enabled; otherwise the first delegated call
    // fails.
    assert rc != null;
    child = rc;
  }

  protected RuntimeCursor getChild() {
    return child;
  }

  @Override
  public boolean hasTransientResults() {
    return child.hasTransientResults();
  }

  @Override
  public String toString() {
    // Chains print as nested calls, for example com.melnodor.sb.qt.runtime.DeleteCursor(<child
    // text>).
    return getClass().getName() + "(" + child.toString() + ")";
  }

  @Override
  public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper, int upperPrefix) {
    child.setup(lower, lowerPrefix, upper, upperPrefix);
  }

  @Override
  public void setup(DataClassBase dcb) {
    child.setup(dcb);
  }

  @Override
  public void register(ReadTransaction rtxn) {
    child.register(rtxn);
  }

  /**
   * Materializing is passed down so the whole chain below materializes.
   */
  @Override
  public boolean materializeImpl() {
    return child.materializeImpl();
  }
}
