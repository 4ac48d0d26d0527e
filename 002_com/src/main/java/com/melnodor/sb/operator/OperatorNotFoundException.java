package com.melnodor.sb.operator;

/**
 * An exception to note an LAD operator definition error.
 */
public class OperatorNotFoundException extends GraphConstructionException {

	/**
	 * A GraphConstructionException, so handlers for graph construction errors catch this too.
	 */
	public OperatorNotFoundException(String a_message) {
		super(a_message);
	}

	public OperatorNotFoundException(String a_message, Throwable a_cause) {
		super(a_message, a_cause);
	}

	public OperatorNotFoundException(Throwable a_cause) {
		super(a_cause);
	}

}
