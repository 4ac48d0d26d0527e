package com.melnodor.sb.operator;

/**
 * An exception to note an LAD schema definition error.
 */
public class SchemaNotFoundException extends GraphConstructionException {

	/**
	 * A GraphConstructionException, so handlers for graph construction errors catch this too.
	 */
	public SchemaNotFoundException(String a_message) {
		super(a_message);
	}

	public SchemaNotFoundException(String a_message, Throwable a_cause) {
		super(a_message, a_cause);
	}

	public SchemaNotFoundException(Throwable a_cause) {
		super(a_cause);
	}

}
