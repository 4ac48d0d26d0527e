package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.DataClassWrapperBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;
import java.util.Set;

/**
 * Provides a way of storing aggregates. Aggregates are defined as a function
 * from a DataClassBase to another.
 */
public abstract class AggregateAccumulator {

  /**
   * Returns a list of fields needed in the incr function. This list does
   * <b>not</b> include fields needed to apply expressions an aggregate to
   * them.  For example Count requires no fields.
   */
  public Set getFields() {
    // ALL_FIELDS is null, so by default this reports that every field must be present. Subclasses
    // that need fewer fields override this method.
    return ALL_FIELDS;
  }

  /**
   * Add a row to be accumulated
   * @param o
   */
  public abstract void incr(DataClassBase o) throws EvalException;

  /**
   * Calculate the value of the key from this aggregate.
   * @param key Key whose key fields are calculated
   * @return a DataClassBase result. This can see dynamically so you may not
   * stash a reference to the result.
   * @throws com.melnodor.sb.runtime.exceptions.EvalException
   */
  public abstract DataClassBase calculate(DataClassWrapperBase key) throws EvalException;

  /**
   * Supplies the bucket keys that iterator() walks, each of which is passed to calculate.
   */
  protected abstract Iterator<DataClassWrapperBase> getBuckets();

  /**
   * Do not modify or save results.
   *
   */
  public class CalculateIterator {

    private final Iterator<DataClassWrapperBase> bucketIterator;

    public CalculateIterator(Iterator<DataClassWrapperBase> bucketIterator) {
      this.bucketIterator = bucketIterator;
    }

    public boolean hasNext() {
      return bucketIterator.hasNext();
    }

    /**
     * Each call computes the aggregate for the next bucket only when it is asked for.
     */
    public DataClassBase next() throws EvalException {
      return calculate(bucketIterator.next());
    }
  }

  /**
   *
   * @return a Calculate Iterator
   */
  public final CalculateIterator iterator() {
    // getBuckets is called on every iterator() call, so each iterator sees the buckets present at
    // that moment.
    Iterator<DataClassWrapperBase> iter = getBuckets();
    return new CalculateIterator(iter);
  }

  /**
   * Utility method to get the unique result when expecting exactly one bucket.
   * Useful for time windows when we are using a Dummy bucket to aggregate an
   * entire window.
   * @return the result for the only bucket
   * @throws com.melnodor.sb.runtime.exceptions.EvalException 
   */
  public final DataClassBase getOnlyResult() throws EvalException {
    // The checks run only with assertions enabled. Without them, any buckets after the first are
    // silently ignored.
    CalculateIterator iter = iterator();
    assert iter.hasNext() : "Must have at least one result";
    DataClassBase ret = iter.next();
    assert !iter.hasNext() : "Must not have more than one result";
    return ret;
  }

  /**
   * Clears or resets the state of the aggregates.
   */
  public abstract void clear();

  /**
   * A null set of fields means that all fields need to be present
   */
  private static final Set<String> ALL_FIELDS = null;
}
