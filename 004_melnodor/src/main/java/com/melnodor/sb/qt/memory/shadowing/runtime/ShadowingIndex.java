/*
 * Base for indexes whose contents are immutable versions of type T. Outside a change, deref reads
 * this index's entry from the table's current snapshot. beginModify copies that version into the
 * volatile local field, set replaces local with each new version, and endModify returns the final
 * version and clears local. Cursors created here read the index's version from their own snapshot
 * instead.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;
import java.util.List;

public abstract class ShadowingIndex<T> extends MemoryRuntimeIndex {	
	/**
	 * Non-null only between beginModify and endModify.
	 */
	private volatile T local = null;
	
	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ShadowingIndex(ShadowingRuntimeTable table, Schema keySchema, int key, IndexType type, List<String> indexFields) {
		super(table, keySchema, key, type, indexFields);
	}
	
	private ShadowingRuntimeTable getShadowingTable() {
		assert getTable() instanceof ShadowingRuntimeTable;
		return (ShadowingRuntimeTable) getTable();
	}
	
	protected final T deref() {
		if(local != null) return local;
		
		// The table snapshot's entry at this index's number must be non-null.
		Object x = getShadowingTable().deref().get(getIndexNum());
		assert x != null;
		return (T) x;
	}
	
	protected final void set(T x) {
		assert x != null;
		// set only stores a version while local is non-null; otherwise the assertion fails and
		// nothing is stored.
		if(local != null) {
			local = x;
		} else {
			// This should never be called outside of beginModify/endModify
			assert false;
		}
	}
	
	public final void beginRead() {
		return;
	}
	
	public final void endRead() {
		return;
	}
	
	public final void beginModify() {
		// A nested beginModify fails this assertion because local is already set.
		assert local == null;
		
		local = deref();
		assert local != null;
	}
	
	@SuppressWarnings("null")
	public final T endModify() {
		assert local != null;
		
		T r = local;
		local = null;
		return r;		
	}
	
	public abstract T empty();
	
	public RuntimeCursor createEqualityCursor() {
		return new ShadowingEqualityCursor(getTable(), this);
	}

	public RuntimeCursor createRangeCursor(Direction dir) {
		return new ShadowingRangeCursor(getTable(), this, dir);
	}

	public RuntimeCursor createAllRowsCursor(Direction dir) {
		return new ShadowingAllRowsCursor(getTable(), this, dir);
	}
	
	public abstract Iterator<DataClassBase> equalityIterator(T x, DataClassBase key);
	public abstract Iterator<DataClassBase> rangeIterator(T x, DataClassBase start, int startPrefix, DataClassBase end, int endPrefix, Direction dir);
	
	public abstract Iterator<DataClassBase> iterator(T x);
	public abstract Iterator<DataClassBase> reverseIterator(T x);	
	/**
	 * Iterates the version deref returns, which during a change is the version still being built.
	 */
	public Iterator<DataClassBase> iterator()	{ return iterator(deref()); }
}
