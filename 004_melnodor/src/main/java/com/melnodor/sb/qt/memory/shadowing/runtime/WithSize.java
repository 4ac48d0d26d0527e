/*
 * Holds a value together with a count, both fixed at construction.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

public class WithSize<T> {
	public final int size;
	public final T obj;
	
	public WithSize(T obj, int size) {
		this.obj = obj;
		this.size = size;
	}
}
