/*
 * Cursor that scans every row of one index in its snapshot, forward or in reverse depending on the
 * direction fixed at construction.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

import java.util.Iterator;

final class ShadowingAllRowsCursor extends ShadowingCursor {	
	private Direction dir;
	
	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ShadowingAllRowsCursor(RuntimeTableImpl table, ShadowingIndex index, Direction direction) {
		super(table, index);
		dir = direction;
	}

	/**
	 * Looks up this index's structure in the snapshot by its index number; DESCENDING calls
	 * reverseIterator, which both hash index kinds reject with UnsupportedOperationException.
	 */
	protected Iterator<DataClassBase> createIterator() {
		if(dir == Direction.DESCENDING) {
			return index.reverseIterator(getShadow().get(index.getIndexNum()));
		} else {
			return index.iterator(getShadow().get(index.getIndexNum()));
		}
	}
}
