/*
 * Walks an outer iterator of map entries whose values are PersistentHashMaps and yields the rows
 * of each inner map in turn, using ClojureMapIterator for each one. Empty inner maps are skipped,
 * and remove is not supported.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.IMapEntry;
import clojure.lang.PersistentHashMap;
import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FlattenClojureMapIterator implements Iterator<DataClassBase> {
	private Iterator<IMapEntry> collection;
	private Iterator<DataClassBase> current;

	static {
		UnsafeClojureUtil.forceLoad();
	}
	
	public FlattenClojureMapIterator(Iterator<IMapEntry> collection) {
		this.collection = collection;
	}
	
	/**
	 * Advances the outer iterator and makes the next inner map current; once the outer iterator is
	 * exhausted, its NoSuchElementException propagates.
	 */
	private void nextCollection() throws NoSuchElementException {
		IMapEntry e = collection.next();
		current = (new ClojureMapIterator(((PersistentHashMap)e.val()).iterator()));
	}

	public boolean hasNext() {
		// Moves past empty inner maps; when the outer iterator is drained, only the last inner map
		// can still have rows.
		while(collection.hasNext()) {
			if(current != null && current.hasNext()) return true;
			nextCollection();
		}
		return current != null && current.hasNext();	
	}

	public DataClassBase next() {
		// If no inner map has rows left, the exception from nextCollection ends the call.
		while(current == null || !current.hasNext()) {
			nextCollection();
		}
		
		return current.next();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
