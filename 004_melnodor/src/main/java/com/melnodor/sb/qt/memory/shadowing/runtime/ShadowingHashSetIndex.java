/*
 * Unique hash index that maps a Hashable wrapper of each row to the row itself in one
 * PersistentHashMap, so adding a row whose key is already present replaces the earlier row.
 * Changes go through deref and set and therefore belong between beginModify and endModify, while
 * lookups can run against any version passed in. Reverse and range scans are not supported.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.PersistentHashMap;
import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.SingleRowIterator;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;
import java.util.List;

public abstract class ShadowingHashSetIndex extends ShadowingIndex<PersistentHashMap> implements UniqueRuntimeIndex {	
	private final Hasher hasher;

	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ShadowingHashSetIndex(ShadowingRuntimeTable table, Schema keySchema, int key, Hasher hasher, List<String> indexFields) {
		super(table, keySchema, key, IndexType.HASH, indexFields);
		this.hasher = hasher;
	}

	public PersistentHashMap empty() {
		return PersistentHashMap.EMPTY;
	}
	
	public void add(DataClassBase row) {
		set((PersistentHashMap)deref().assoc(new Hashable<DataClassBase>(row, hasher), row));
	}

	public void clear() {
		set(PersistentHashMap.EMPTY);
	}

	public int size() {
		PersistentHashMap h = deref();
		// A null version counts as 0 rows.
		if(h == null) return 0;
		return h.size();
	}

	public DataClassBase getByKey(PersistentHashMap x, DataClassBase key) {
		return (DataClassBase) x.get(new Hashable<DataClassBase>(key, hasher));
	}
	
	public DataClassBase getByKey(DataClassBase key) {
		return getByKey(deref(), key);
	}
	
	public DataClassBase removeByKey(DataClassBase key) {
		// Returns the removed row, or null if the key is absent, in which case no new version is
		// set.
		DataClassBase val = getByKey(key);
		if(val != null) {
			set((PersistentHashMap)deref().without(new Hashable<DataClassBase>(key, hasher)));
		}
		
		return val;
	}
	
	/**
	 * Removes whichever row has a key equal to this row's under the Hasher, which need not be the
	 * same object.
	 */
	public void removeThis(DataClassBase row) {
		set((PersistentHashMap)deref().without(new Hashable<DataClassBase>(row, hasher)));
	}

	public Iterator<DataClassBase> iterator(final PersistentHashMap x) {
		return new LazyIterator<DataClassBase>() {
			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// The iterator is built over the version x passed in, and its remove deletes from
				// the live index.
				return new IndexRemoveIterator(new ClojureMapIterator(x.iterator()), ShadowingHashSetIndex.this);
			}
		};
	}

	public Iterator<DataClassBase> reverseIterator(PersistentHashMap x) {
		throw new UnsupportedOperationException("No reverseIterators on hash indexes");
	}

	public Iterator<DataClassBase> equalityIterator(final PersistentHashMap x, final DataClassBase key) {
		return new LazyIterator<DataClassBase>() {
			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// An equality lookup yields at most one row; SingleRowIterator receives the lookup
				// result, which is null when the key is missing.
				return new SingleRowIterator(ShadowingHashSetIndex.this, getByKey(x, key));
			}
		};
	}
	
	public Iterator<DataClassBase> rangeIterator(PersistentHashMap x, DataClassBase start, int startPrefix, DataClassBase end, int endPrefix, Direction dir) {
		throw new UnsupportedOperationException("No rangeIterators on hash indexes");
	}
}
