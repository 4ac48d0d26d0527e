package com.melnodor.sb.operator;

import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.util.Location;

/**
 * An exception to note an LAD parameter interpretation error.
 */
public class ParameterInterpretationException extends
		SemanticValidationException {

	/**
	 * Extends SemanticValidationException directly, not TypecheckException or
	 * GraphConstructionException.
	 */
	public ParameterInterpretationException(String a_message) {
		super(a_message);
	}

	public ParameterInterpretationException(String a_message, Throwable a_cause) {
		super(a_message, a_cause);
	}

	public ParameterInterpretationException(Throwable a_cause) {
		super(a_cause);
	}

	/**
	 * @param a_location where the parameter is referenced
	 */
	public ParameterInterpretationException(String a_message, Location a_location) {
		super(a_location, a_message);
	}

}
