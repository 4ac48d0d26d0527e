package com.melnodor.sb.operator;

import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.util.LocatedItem;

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

	/**
	 * @param item where the error is, such as the operator or the parameter value
	 */
	public TypecheckException(LocatedItem item, String message) {
		super(item, message);
	}

	public TypecheckException(LocatedItem item, String message, Throwable cause) {
		super(item, message, cause);
	}

	/** The message is that of the cause. */
	public TypecheckException(LocatedItem item, Throwable cause) {
		super(item, cause);
	}

}
