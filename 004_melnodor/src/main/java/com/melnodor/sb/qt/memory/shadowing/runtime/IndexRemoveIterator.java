/*
 * Passes rows through from another iterator, but its remove deletes the row last returned from the
 * given index instead of calling remove on the wrapped iterator.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;

import java.util.Iterator;

public class IndexRemoveIterator implements Iterator<DataClassBase>{	
	private final Iterator<DataClassBase> iter;
	private DataClassBase row = null;
	private final MemoryRuntimeIndex index;
	
	public IndexRemoveIterator(Iterator<DataClassBase> iter, MemoryRuntimeIndex index) {
		this.iter = iter;
		this.index = index;
	}
	
	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public DataClassBase next() {
		row = iter.next();
		return row;
	}

	@Override
	public void remove() {
		// Only one remove is allowed per next; clearing row makes a second remove fail the
		// assertion.
		assert row != null;
		index.removeThis(row);
		row = null;
	}
}
