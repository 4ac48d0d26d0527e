/*
 * Holds an immutable list with one structure per index, found by index number, that cursors read
 * as their snapshot.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.google.common.collect.ImmutableList;
import com.melnodor.sb.qt.runtime.ReadTransaction;

public class ImmutableQueryTable implements ReadTransaction {
	private final ImmutableList shadows;
	
	public ImmutableQueryTable(ImmutableList indexes) {
		assert indexes != null;
		this.shadows = indexes;
	}
	
	/**
	 * Two tables match when they have the same length and the elements at each position have
	 * exactly the same runtime class; the contents themselves are not compared.
	 */
	public boolean typeEquals(ImmutableQueryTable t) {
		if(t == null) {
			return false;
		}
		
		if(shadows.size() != t.shadows.size()) {
			return false;
		}
		
		for(int i=0 ; i < shadows.size() ; ++i) {
			Object x1 = shadows.get(i);
			Object x2 = t.shadows.get(i);
			
			if(x1.getClass() != x2.getClass()) {
				return false;
			}
		}
		
		return true;
	}

	public Object get(int index) {
		return shadows.get(index);
	}
}
