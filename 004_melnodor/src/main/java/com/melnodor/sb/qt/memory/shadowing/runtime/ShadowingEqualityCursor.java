/*
 * Cursor that returns the rows of one index matching a key row, which setup stores before the
 * iterator is created.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;

import java.util.Iterator;

final class ShadowingEqualityCursor extends ShadowingCursor {	
	private DataClassBase key;
	
	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ShadowingEqualityCursor(RuntimeTableImpl table, ShadowingIndex index) {
		super(table, index);
	}

	public void setup(DataClassBase dcb) {
		key = dcb;
	}

	protected Iterator<DataClassBase> createIterator() {
		// Reads the index's structure from the cursor's snapshot, so matches come from that
		// snapshot and not from the live index.
		return index.equalityIterator(getShadow().get(index.getIndexNum()), key);
	}
}
