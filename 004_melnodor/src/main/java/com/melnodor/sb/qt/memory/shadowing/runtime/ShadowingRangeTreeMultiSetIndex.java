/*
 * Keeps an ordered multiset index of rows. It is a persistent tree map keyed by row under the
 * full-key comparator, whose values are hash maps of the rows sharing that key, paired with a
 * running total of rows. Every change derefs the current snapshot, builds a new persistent tree
 * and publishes it with set. Iterators built from an older snapshot therefore keep walking that
 * unchanged snapshot.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.MapEntry;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentTreeMap;
import clojure.lang.SeqIterator;
import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ShadowingRangeTreeMultiSetIndex
		extends ShadowingIndex<WithSize<PersistentTreeMap>> {

	static {
		UnsafeClojureUtil.forceLoad();
	}

	private final WithSize<PersistentTreeMap> EMPTY;

	//one comparator per key prefix length; the last one compares the full key
	private final Comparator<DataClassBase>[] comparators;

	public ShadowingRangeTreeMultiSetIndex(ShadowingRuntimeTable table,
			Schema keySchema, int key, Comparator<DataClassBase>[] comparators,
			List<String> indexFields) {
		super(table, keySchema, key, IndexType.BTREE, indexFields);
		// The array has one more entry than the key has fields, so each prefix length from 0
		// through the field count indexes a comparator; with two key fields there are three, and
		// index 2 is the full-key one.
		assert keySchema.getFieldCount() + 1 == comparators.length;
		this.comparators = comparators;
		// Shared empty value reused by empty() and clear(); its tree orders keys with the full-key
		// comparator so rows with equal keys land in the same group.
		EMPTY = new WithSize<PersistentTreeMap>(new PersistentTreeMap(null,
				comparators[comparators.length - 1]), 0);
	}

	@Override
	public WithSize<PersistentTreeMap> empty() {
		return EMPTY;
	}

	@Override
	public void add(DataClassBase row) {
		// The total changes by the group's growth. A new row in a group of 2 gives 3 and adds 1,
		// while re-adding a row already in the group leaves it at 2 and the total unchanged. A key
		// seen for the first time starts from the empty default, going from 0 to 1.
		WithSize<PersistentTreeMap> x = deref();
		//holds rows for this key
		PersistentHashMap entry = (PersistentHashMap) x.obj.valAt(row,
				PersistentHashMap.EMPTY);

		//add the row to the holder
		PersistentHashMap newEntry = (PersistentHashMap) entry.assoc(row,
				row);

		//replace the old row/entry pair with the new one
		set(new WithSize<PersistentTreeMap>(x.obj.assoc(row, newEntry), x.size
				- entry.size() + newEntry.size()));
	}

	@Override
	public void clear() {
		set(EMPTY);
	}

	/**
	 * Recounts every row across all groups by walking the whole tree; it is only called from an
	 * assertion, so the cost appears only when assertions are enabled.
	 */
	private boolean sizeConsistent(WithSize<PersistentTreeMap> x) {
		int size = 0;
		for (Object i : x.obj)
			size += ((PersistentHashMap) ((MapEntry) i).val()).size();

		return size == x.size;
	}

	@Override
	public int size() {
		WithSize<PersistentTreeMap> x = deref();
		// A null snapshot counts as zero rows.
		if (x == null)
			return 0;
		assert sizeConsistent(x);
		return x.size;
	}

	@Override
	public void removeThis(DataClassBase row) {
		WithSize<PersistentTreeMap> x = deref();
		// valAt without a default gives null when no group matches the row's key, so removing an
		// unknown row changes nothing.
		PersistentHashMap entry = (PersistentHashMap) x.obj.valAt(row);

		if (entry == null) {
			return;
		}

		PersistentHashMap nentry = (PersistentHashMap) entry.without(row);
		int newSize = x.size - entry.size() + nentry.size();

		// Drops the key when its last row goes, so the tree never holds an empty group; for
		// example, a group of 1 shrinks to 0, the key is removed and the total falls by 1.
		if (nentry.count() == 0)
			set(new WithSize<PersistentTreeMap>(x.obj.without(row), newSize));
		else
			set(new WithSize<PersistentTreeMap>(x.obj.assoc(row, nentry),
					newSize));
	}

	@Override
	public Iterator<DataClassBase> iterator(final WithSize<PersistentTreeMap> x) {
		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// Walks keys in comparator order, expanding each key's row group in turn.
				return new IndexRemoveIterator(new FlattenClojureMapIterator(
						x.obj.iterator()), ShadowingRangeTreeMultiSetIndex.this);
			}
		};
	}

	@Override
	public Iterator<DataClassBase> reverseIterator(
			final WithSize<PersistentTreeMap> x) {
		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				return new IndexRemoveIterator(
						new FlattenClojureMapIterator(x.obj.reverseIterator()),
						ShadowingRangeTreeMultiSetIndex.this);
			}
		};
	}

	@Override
	public Iterator<DataClassBase> equalityIterator(
			final WithSize<PersistentTreeMap> x, final DataClassBase key) {
		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// A key with no group yields the empty map, so the iterator has no rows; rows
				// under one key come out in hash-map order.
				return new IndexRemoveIterator(new ClojureMapIterator(
						((PersistentHashMap) x.obj.valAt(key,
								PersistentHashMap.EMPTY)).iterator()),
						ShadowingRangeTreeMultiSetIndex.this);
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<DataClassBase> rangeIterator(
			final WithSize<PersistentTreeMap> tree,
			final DataClassBase start, final int startPrefix,
			final DataClassBase end, final int endPrefix, final Direction dir) {
		// startPrefix and endPrefix pick how many leading key fields each bound is compared on, so
		// a bound may fix only part of the key.
		final Comparator<DataClassBase> startComparator = comparators[startPrefix];
		final Comparator<DataClassBase> endComparator = comparators[endPrefix];

		return new LazyIterator<DataClassBase>() {

			@Override
			protected Iterator iteratorImpl() {
				// The seek uses the comparator of the bound it starts from, so the starting point
				// is found by that bound's prefix rather than by the full key.
				PersistentTreeMap x = UnsafeClojureUtil.changeComparator(tree.obj,
						dir == Direction.DESCENDING ? endComparator: startComparator);
				Iterator<DataClassBase> iter;
				// Descending walks down from end and stops at the first row whose prefix sorts
				// below start; ascending walks up from start and stops at the first row past end.
				// Rows equal to a bound are kept, so both bounds are inclusive.
				if ( dir == Direction.DESCENDING )
					iter = new TakeWhileIterator(new FlattenClojureMapIterator(
					     new SeqIterator(x.seqFrom(end, false))), start, startComparator, dir);
				else
					iter = new TakeWhileIterator(new FlattenClojureMapIterator(
					     new SeqIterator(x.seqFrom(start, true))), end, endComparator, dir);    		                                        
				return new IndexRemoveIterator(iter, ShadowingRangeTreeMultiSetIndex.this);
			}

		};
	}

}
