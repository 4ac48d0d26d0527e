/*
 * Filters rows coming from the wrapped runtime cursor. Each next call keeps pulling rows from the
 * chained cursor, asking for the slots named by getSlotIndices, until a subclass's checkPredicate
 * accepts one. It returns null when the source runs out. Subclasses that read only some slots
 * override getSlotIndices, which also feeds collectNeededFields. Static helpers merge slot-index
 * sets and string sets.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.google.common.collect.Sets;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.HashSet;
import java.util.Set;

public abstract class PredicateCursorBase extends ChainingCursor 
{
	public PredicateCursorBase(RuntimeCursor rc)
	{
		super(rc);
	}
	
    @Override
    public void collectNeededFields(Set<Integer> retVal) {
        // A null array adds nothing to retVal.
        int[] neededFields = getSlotIndices();
        if (neededFields != null) {
            for (int i : neededFields) {
                retVal.add(i);
            }
        }
    }

	@Override
	public DataClassBase next(int[] slotIndices)
	throws EvalException
	{
		DataClassBase row;
		// The caller's slotIndices are not passed on; the fetch asks for getSlotIndices() so the
		// row carries the fields checkPredicate reads.
		while ((row = super.next(getSlotIndices())) != null) {
			if (checkPredicate(row))
				return row;
		}
		return null;
	}

	@Override
	public DataClassBase next()
	throws EvalException
	{
		DataClassBase row;
		while ((row = super.next(getSlotIndices())) != null) {
			if (checkPredicate(row))
				return row;
		}
		return null;
	}

	public int[] getSlotIndices() { return ALL_INDICES; }

	public abstract boolean checkPredicate(DataClassBase row)
		throws EvalException;

	
	/**
	 * Adds the indices to the given set and returns the set as an array.
	 * If the set is empty, or indices is null or empty, returns indices.
	 */
	public static final int[] union(Set<Integer> set, int[] indices) 
	{
		if(set.isEmpty()) return indices;
		if(indices == null || indices.length == 0) return indices;

		// The caller's set itself is filled, not a copy, so after the call it also holds every
		// index in indices.
		Set<Integer> intSet = set;
		for(int i : indices) intSet.add(i);

		return toIntArray(intSet);
	}

	public static final int[] toIntArray(Set<Integer> set) 
	{
		int[] ret = new int[set.size()];
		int i = 0;
		// Array order follows the set's iteration order, which for a HashSet is not sorted.
		for(Integer idx : set) ret[i++] = idx;
		return ret;
	}

	public static final Set<Integer> newIntHash()
	{
		return new HashSet<Integer>();
	}

    public static Set<String> union(Set<String> left, Set<String> right) {
        // When either side is null the other is returned as is, so two nulls give null.
        if (left == null) return right;
        if (right == null) return left;
        return Sets.union(left, right);
    }
}
