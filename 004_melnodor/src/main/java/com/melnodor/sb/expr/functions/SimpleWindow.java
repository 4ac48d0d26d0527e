/*
 * Abstract serializable window that subclasses must initialize and compute as a double.
 */
package com.melnodor.sb.expr.functions;

import java.io.Serializable;

public abstract class SimpleWindow implements Serializable {
	
	public abstract void init();

	public abstract double calculate();
	
}
