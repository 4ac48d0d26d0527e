package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.HashSet;
import java.util.Set;

/**
 * This cursor accumulates all the rows it materializes. The indexed implementation
 * of the Aggregate function subclasses this class instead of using a real accumulator
 * since it's more efficient to the job directly if possible.
 *
 */
public class AggregateCursor extends ChainingCursor {

  private final AggregateAccumulator accumulator;
  private AggregateAccumulator.CalculateIterator iter;
  private EvalException materializeException;
  private final Set<Integer> neededFields;
  /**
   * Slots requested from the child while accumulating, filled from neededFields in the set's
   * iteration order.
   */
  private final int[] slotIndices;

  /**
   *  Requires a reference to the RuntimeCursor immediately below this
   *  one to get access to the fields below it.
   */
  public AggregateCursor(RuntimeCursor rc, AggregateAccumulator accumulator) {
    super(rc);
    this.accumulator = accumulator;
    neededFields = new HashSet<Integer>();
    Set<String> accFields = accumulator.getFields();
    // A null set from the accumulator means all fields. In that case only the fields the child
    // collects itself are requested.
    if (accFields != null) {
      int[] fields = rc.translateToIndices(accFields);
      for (int f : fields) {
        neededFields.add(f);
      }
    }
    rc.collectNeededFields(neededFields);
    slotIndices = new int[neededFields.size()];
    int i = 0;
    for (Integer idx : neededFields) {
      slotIndices[i++] = idx;
    }
  }

  /** No-op: existing row will be cleared. */
  @Override
  public void refreshRow(DataClassBase row) {
    // nothing
  }

  @Override
  public void collectNeededFields(Set<Integer> fields) {
    fields.addAll(this.neededFields);
  }

  /**
   * Clearing the accumulator and dropping iter makes the next call to next() re-read the child
   * from the start.
   */
  @Override
  public void reset() throws EvalException {
    super.reset();
    accumulator.clear();
    iter = null;
    materializeException = null;
  }

  /**
   * The first call drains the child into the accumulator, and later calls walk the buckets. Once
   * they run out, an error saved during materialize is thrown instead of returning null.
   */
  @Override
  public DataClassBase next() throws EvalException {
    if (iter == null) {
      fetchAll();
      assert iter != null;
    }
    if (iter.hasNext()) {
      return iter.next();
    } else {
      if (materializeException != null) {
        throw materializeException;
      }
      return null;
    }
  }

  @Override
  public DataClassBase next(int[] requiredIndices) throws EvalException {
    if (iter == null) {
      fetchAll();
      assert iter != null;
    }
    if (iter.hasNext()) {
      return iter.next();
    } else {
      if (materializeException != null) {
        throw materializeException;
      }
      return null;
    }
  }

  private void fetchAll() throws EvalException {
    for (DataClassBase v = super.next(slotIndices); v != null; v = super.next(slotIndices)) {
      accumulator.incr(v);
    }

    iter = accumulator.iterator();
  }

  @Override
  public boolean hasTransientResults() {
    return false;
  }

  /**
   * Drains the child eagerly. An evaluation error is kept and rethrown from next() after the
   * buckets are exhausted, because this method cannot throw it.
   */
  @Override
  public boolean materializeImpl() {
    super.materializeImpl();
    if (iter == null) {
      try {
        fetchAll();
      } catch (EvalException e) {
        materializeException = e;
        iter = accumulator.iterator();
      }
    }
    return true;
  }
}
