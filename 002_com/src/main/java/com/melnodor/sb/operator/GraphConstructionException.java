package com.melnodor.sb.operator;

import com.melnodor.sb.SemanticValidationException;

/**
 * An exception to note an LAD graph construction error.
 */
public class GraphConstructionException extends SemanticValidationException {

	/**
	 * Base class of the operator, schema and stream not-found exceptions. It is a
	 * SemanticValidationException, not a TypecheckException.
	 */
	public GraphConstructionException(String a_message) {
		super(a_message);
	}

	public GraphConstructionException(String a_message, Throwable a_cause) {
		super(a_message, a_cause);
	}

	public GraphConstructionException(Throwable a_cause) {
		super(a_cause);
	}

}
