/*
 * Turns an iterator over Clojure map entries into an iterator of the entries' values, each cast to
 * DataClassBase; remove is not supported.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.IMapEntry;
import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Iterator;

public class ClojureMapIterator implements Iterator<DataClassBase> {
	private Iterator clojureIter;
	
	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public ClojureMapIterator(Iterator clojureIter) {
		this.clojureIter = clojureIter;
	}

	@Override
	public boolean hasNext() {
		return clojureIter.hasNext();
	}

	@Override
	public DataClassBase next() {
		// Each element must be an IMapEntry or the cast fails; a null entry yields null instead of
		// throwing.
		IMapEntry e = (IMapEntry)clojureIter.next();
		if(e == null) {
			return null;
		}
		return (DataClassBase) e.val();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
