/*
 * Keeps a unique ordered index as a persistent tree map from each row to itself under the full-key
 * comparator, so at most one row exists per key. Mutations deref the current tree and publish a
 * new one through set. Lookups and iterators can take an explicit snapshot tree, which later
 * writes leave untouched.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.PersistentTreeMap;
import clojure.lang.SeqIterator;
import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.SingleRowIterator;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ShadowingRangeTreeSetIndex
		extends ShadowingIndex<PersistentTreeMap> implements UniqueRuntimeIndex {

	static {
		UnsafeClojureUtil.forceLoad();
	}

	/**
	 * Shared empty tree ordered by the full-key comparator, returned by empty() and reused by
	 * clear().
	 */
	private final PersistentTreeMap EMPTY;

	//one comparator per key prefix length; the last one compares the full key
	private final Comparator<DataClassBase>[] comparators;

	public ShadowingRangeTreeSetIndex(ShadowingRuntimeTable table,
			Schema keySchema, int key, Comparator<DataClassBase>[] comparators,
			List<String> indexFields) {
		super(table, keySchema, key, IndexType.BTREE, indexFields);
		assert keySchema.getFieldCount() + 1 == comparators.length;
		this.comparators = comparators;
		EMPTY = new PersistentTreeMap(null,
				comparators[comparators.length - 1]);
	}

	@Override
	public PersistentTreeMap empty() {
		return EMPTY;
	}

	/**
	 * assoc on the full key replaces any row whose key compares equal, which keeps the index
	 * unique.
	 */
	@Override
	public void add(DataClassBase row) {
		set(deref().assoc(row, row));
	}

	@Override
	public void clear() {
		set(EMPTY);
	}

	@Override
	public int size() {
		PersistentTreeMap t = deref();
		// A null snapshot counts as zero rows.
		if (t == null)
			return 0;
		return t.size();
	}

	/**
	 * Looks up in the given snapshot rather than the current one and returns null when no row has
	 * an equal key.
	 */
	public DataClassBase getByKey(PersistentTreeMap x, DataClassBase key) {
		return (DataClassBase) x.get(key);
	}
	
	@Override
	public DataClassBase getByKey(DataClassBase key) {
		return getByKey(deref(), key);
	}

	@Override
	public DataClassBase removeByKey(DataClassBase key) {
		// Reads the current tree twice, here and again for without; a missing key leaves the index
		// unchanged and returns null.
		DataClassBase val = getByKey(key);
		if (val != null) {
			set(deref().without(key));
		}
		return val;
	}

	/**
	 * Removes whichever row holds a key equal to this row's, matched by comparator rather than by
	 * identity.
	 */
	@Override
	public void removeThis(DataClassBase row) {
		set(deref().without(row));
	}

	@Override
	public Iterator<DataClassBase> iterator(final PersistentTreeMap x) {
		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				return new IndexRemoveIterator(
						new ClojureMapIterator(x.iterator()),
						ShadowingRangeTreeSetIndex.this);
			}

		};
	}

	@Override
	public Iterator<DataClassBase> reverseIterator(final PersistentTreeMap x) {
		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				return new IndexRemoveIterator(
						new ClojureMapIterator(x.reverseIterator()),
						ShadowingRangeTreeSetIndex.this);
			}

		};
	}

	@Override
	public Iterator<DataClassBase> equalityIterator(
			final PersistentTreeMap x, final DataClassBase key) {
		return new LazyIterator<DataClassBase>() {
			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// getByKey yields null for an absent key, and that null goes straight to
				// SingleRowIterator.
				return new SingleRowIterator(
						ShadowingRangeTreeSetIndex.this,
						ShadowingRangeTreeSetIndex.this.getByKey(x, key));
			}
		};
	}
	@SuppressWarnings("unchecked")
	@Override
	public Iterator<DataClassBase> rangeIterator(
			final PersistentTreeMap tree, final DataClassBase start,
			final int startPrefix, final DataClassBase end, final int endPrefix,
			final Direction dir) {
		// Each prefix length picks a comparator that looks at only that many leading key fields,
		// so a bound can constrain part of the key.
		final Comparator<DataClassBase> startComparator = comparators[startPrefix];
		final Comparator<DataClassBase> endComparator = comparators[endPrefix];

		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator iteratorImpl() {
				// The seek runs under the comparator of the bound it starts from, so seqFrom
				// positions by that bound's prefix.
				PersistentTreeMap x = UnsafeClojureUtil.changeComparator(tree, dir == Direction.DESCENDING ? endComparator: startComparator);
				Iterator<DataClassBase> iter;
				// Each key holds one row here, so entries are read directly without flattening;
				// both bounds stay inclusive, as equal rows pass TakeWhileIterator.
				if ( dir == Direction.DESCENDING )
					iter = new TakeWhileIterator(new ClojureMapIterator (
					     new SeqIterator(x.seqFrom(end, false))), start, startComparator, dir);
				else
					iter = new TakeWhileIterator(new ClojureMapIterator (
					     new SeqIterator(x.seqFrom(start, true))), end, endComparator, dir);
				return new IndexRemoveIterator(iter, ShadowingRangeTreeSetIndex.this);			    
			}

		};
	}

}
