/*
 * Wraps a value so that hashCode and equals use a supplied Hasher, which lets rows act as map keys
 * under that Hasher's equality.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.collections.Hasher;

public class Hashable<T> {
	private T obj;
	private Hasher hasher;
	
	public Hashable(T obj, Hasher hasher) {
		this.obj = obj;
		this.hasher = hasher;
	}
	
	public int hashCode() {
		return hasher.hash(obj);
	}
	
	@SuppressWarnings("unchecked")
	public boolean equals(Object other) {
		// Uses this wrapper's Hasher on both values and ignores the other wrapper's Hasher.
		if(!(other instanceof Hashable<?>)) return false;
		
		Hashable<T> x = (Hashable<T>)other;
		return hasher.isEqual(obj, x.unwrap());
	}
	
	public T unwrap() {
		return obj;
	}
}
