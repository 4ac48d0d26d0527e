package com.melnodor.sb.runtime.exceptions;

/**
 * Every message gets an "Adapter Exception: " prefix exactly once, whichever constructor is used.
 */
public class AdapterException extends EvalException {

	private static final long serialVersionUID = -3713353359411125434L;

	public AdapterException (String s){
		super("Adapter Exception: " + s);
	}
	
	/**
	 * The prefix is added by the (String, Throwable) form; a cause with no
	 * message yields "Adapter Exception: null".
	 */
	public AdapterException (Throwable ex){
		this (ex.getMessage(), ex);
	}
	
	public AdapterException (String s, Throwable ex){
		super ("Adapter Exception: " + s, ex);
	}

}
