/*
 * Wraps a list used as a stack of reusable objects, logging each push and pop with the object's
 * identity hash and the new size when debug output is on.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;

import java.util.ArrayList;

/**
 * Simple pool used to debug object pools.  Allows one to see sizes of pools.
 */
public class DebugObjectPool {
	private final String name;


	public DebugObjectPool(String name) {
		this.name = name;
	}


	final private ArrayList list = new ArrayList();


	public void add(Object obj) {
		list.add(obj);
		if (Msg.debug()) {
			Msg.debug("Pool " + name + ": re-adding #"
                      + System.identityHashCode(obj) + " (now size=" + list.size() + ")");
		}
	}


	public boolean isEmpty() {
		return list.isEmpty();
	}


	public int size() {
		return list.size();
	}


	public Object remove(int index) {
		// Only the last element may be taken, which keeps last-in, first-out order.
		assert index == list.size()-1;
		final Object obj = list.remove(index);
		if (Msg.debug()) {
			Msg.debug("Pool " + name + ": re-using #"
                      + System.identityHashCode(obj) + " (now size=" + list.size() + ")");
		}
		return obj;
	}
}
