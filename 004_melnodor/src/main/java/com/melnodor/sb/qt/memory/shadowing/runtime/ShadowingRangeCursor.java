/*
 * Cursor that scans one index between a start row and an end row, with a prefix count for each
 * bound, in the direction fixed at construction; setup stores the bounds before the iterator is
 * made.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

import java.util.Iterator;

final class ShadowingRangeCursor extends ShadowingCursor {
	private DataClassBase start;
	private int startPrefix;
	private DataClassBase end;
	private int endPrefix;
	private final Direction dir;
	
	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ShadowingRangeCursor(RuntimeTableImpl table, ShadowingIndex index, Direction direction) {
		super(table, index);
		dir = direction;
	}

	public void setup(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
		this.start = start;
		this.startPrefix = startPrefix;
		this.end = end;
		this.endPrefix = endPrefix;		
	}

	protected Iterator<DataClassBase> createIterator() {
		// Passes the snapshot's version of this index to rangeIterator; both hash index kinds
		// throw UnsupportedOperationException here, so range cursors work only on indexes that
		// implement it.
		return index.rangeIterator(getShadow().get(index.getIndexNum()), start, startPrefix, end, endPrefix, dir);
	}
}
