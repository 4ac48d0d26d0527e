/*
 * Hash index that allows several rows per key. An outer PersistentHashMap maps a Hashable key to
 * an inner PersistentHashMap in which each row maps to itself, and the whole version is wrapped
 * with a cached total row count. Changes read the current version through deref and publish a new
 * immutable version through set, so they must run between beginModify and endModify. Iterators
 * work over whatever version they are given and remove rows from the live index through
 * IndexRemoveIterator. Reverse and range scans are not supported.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.IMapEntry;
import clojure.lang.MapEntry;
import clojure.lang.PersistentHashMap;
import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;
import java.util.List;

public abstract class ShadowingHashMultiSetIndex extends ShadowingIndex<WithSize<PersistentHashMap>> {	
	private final Hasher hasher;

	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ShadowingHashMultiSetIndex(ShadowingRuntimeTable table, Schema keySchema, int key, Hasher hasher, List<String> indexFields) {
		super(table, keySchema, key, IndexType.HASH, indexFields);
		this.hasher = hasher;
	}

	public WithSize<PersistentHashMap> empty() {
		return new WithSize<PersistentHashMap>(PersistentHashMap.EMPTY, 0);
	}
	
	public void add(DataClassBase row) {
		WithSize<PersistentHashMap> x = deref();
		Hashable<DataClassBase> key = key(row);
		// A missing key starts from an empty inner map. Adding a row that is already present
		// leaves the inner size as it was, so the cached count grows only for new rows.
		PersistentHashMap entry = (PersistentHashMap) x.obj.valAt(key, PersistentHashMap.EMPTY);
		PersistentHashMap newEntry = (PersistentHashMap)entry.assoc(row, row);
		set(new WithSize<PersistentHashMap>((PersistentHashMap)x.obj.assoc(key, newEntry), x.size - entry.size() + newEntry.size()));
	}

	public void clear() {
		set(empty());
	}
	
	/**
	 * Recounts the rows in all inner maps for the size assertion; for example, inner maps of 2 and
	 * 3 rows must match a cached size of 5.
	 */
	private boolean sizeConsistent(WithSize<PersistentHashMap> x) {
		int sizeReal = 0;
		for(Object i : x.obj) {
			sizeReal += ((PersistentHashMap)((MapEntry)i).val()).size();
		}
		return sizeReal == x.size;
	}
	
	private Hashable<DataClassBase> key(DataClassBase x) {
		return new Hashable<DataClassBase>(x, hasher);
	}

	public int size() {
		WithSize<PersistentHashMap> x = deref();		
		// A null version counts as 0 rows.
		if(x == null) return 0;
		assert sizeConsistent(x);
		return x.size;
	}

	public void removeThis(DataClassBase row) {
		WithSize<PersistentHashMap> x = deref();
		Hashable<DataClassBase> key = key(row);
		// entryAt finds the stored key, which equals the probe under the Hasher but may wrap a
		// different row than the one being removed.
		IMapEntry e = x.obj.entryAt(key);
		if(e == null) return;
		Hashable<DataClassBase> oldKey = (Hashable<DataClassBase>)e.key();
		PersistentHashMap entry = (PersistentHashMap)e.val();
		
		if(entry == null) return;
		
		PersistentHashMap nentry = (PersistentHashMap) entry.without(row);
		// Example: a cached size of 5 with an inner map shrinking from 3 to 2 gives 4; if the row
		// was absent, both inner sizes are equal and the count stays the same.
		int newSize = x.size - entry.size() + nentry.size();
		
		// An inner map that becomes empty removes its key completely.
		if(nentry.count() == 0) {
			set(new WithSize<PersistentHashMap>((PersistentHashMap)x.obj.without(key), newSize));
		} else if(oldKey.unwrap() == row) {
			// When the stored key wraps the removed row itself, the key is replaced by one that
			// wraps a remaining row, so the removed row no longer serves as a key.
			DataClassBase newKey = (new ClojureMapIterator(nentry.iterator())).next();
			assert(newKey != null);
			set(new WithSize<PersistentHashMap>((PersistentHashMap)x.obj.without(key).assoc(key(newKey), nentry), newSize)); 
		} else {
			set(new WithSize<PersistentHashMap>((PersistentHashMap)x.obj.assoc(key, nentry), newSize));  
		}
	}

	public Iterator<DataClassBase> iterator(final WithSize<PersistentHashMap> x) {
		return new LazyIterator<DataClassBase>() {
			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// iteratorImpl builds the flattening iterator over the version x passed in, not
				// over the live index.
				return new IndexRemoveIterator(new FlattenClojureMapIterator(x.obj.iterator()), ShadowingHashMultiSetIndex.this);
			}
		};
	}

	public Iterator<DataClassBase> reverseIterator(WithSize<PersistentHashMap> x) {
		throw new UnsupportedOperationException("No reverseIterators on hash indexes");
	}

	public Iterator<DataClassBase> equalityIterator(final WithSize<PersistentHashMap> x, final DataClassBase key) {
		return new LazyIterator<DataClassBase>() {
			@Override
			protected Iterator<DataClassBase> iteratorImpl() {
				// A key that is not present gives an iterator over an empty inner map.
				return new IndexRemoveIterator(new ClojureMapIterator(((PersistentHashMap)x.obj.valAt(key(key), PersistentHashMap.EMPTY)).iterator()), ShadowingHashMultiSetIndex.this);
			}
		};
	}
	
	public Iterator<DataClassBase> rangeIterator(WithSize<PersistentHashMap> x, DataClassBase start, int startIndex, DataClassBase end, int endPrefix, Direction dir) {
		throw new UnsupportedOperationException("No rangeIterators on hash indexes");
	}
}
