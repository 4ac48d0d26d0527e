package com.melnodor.sb.operator;

import com.melnodor.sb.SemanticValidationException;

/**
 * This exception indicates that an error has occurred during a {@code Operator.typecheck} method.
 * 
 */
public class TypecheckException extends SemanticValidationException {

	/**
	 * Base class of DuplicateFieldException, PortMismatchException and
	 * EmbeddedJavaTypecheckException in this package.
	 */
	public TypecheckException(String message) {
		super(message);
	}

	public TypecheckException(String message, Throwable cause) {
		super(message, cause);
	}

	public TypecheckException(Throwable cause) {
		super(cause);
	}

}
