/*
 * Evaluation error whose constructors pass straight through, so its error type comes from this
 * class.
 */
package com.melnodor.sb.runtime.exceptions;

public class EvalPluginException extends EvalException {

	public EvalPluginException (String s){
		super (s);
	}
	
	public EvalPluginException (Throwable ex){
		super (ex);
	}
	
	public EvalPluginException (String s, Throwable ex){
		super (s, ex);
	}
}
