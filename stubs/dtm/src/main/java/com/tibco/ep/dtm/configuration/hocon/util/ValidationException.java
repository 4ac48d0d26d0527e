// Stand-in for the host platform's configuration ValidationException: a configuration is not valid.
package com.tibco.ep.dtm.configuration.hocon.util;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
