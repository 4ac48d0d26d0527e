package com.melnodor.sb.operator;

/**
 * An exception to note an LAD stream definition error.
 */
public class StreamNotFoundException extends GraphConstructionException {

	/**
	 * A GraphConstructionException, so handlers for graph construction errors catch this too.
	 */
	public StreamNotFoundException(String a_message) {
		super(a_message);
	}

	public StreamNotFoundException(String a_message, Throwable a_cause) {
		super(a_message, a_cause);
	}

	public StreamNotFoundException(Throwable a_cause) {
		super(a_cause);
	}

}
