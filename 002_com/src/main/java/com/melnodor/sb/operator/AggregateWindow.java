package com.melnodor.sb.operator;

import java.io.Serializable;

/**
 *
 * AggregateWindow implements an interface for GroupBy windows.
 */
public abstract class AggregateWindow implements Serializable{

	/**
	 * Called so the window can be initialized to receive new input.
	 */

	public abstract void init();

	/**
	 * Release any resources used by the window.
	 * 
	 */
	public void release(){}

}
