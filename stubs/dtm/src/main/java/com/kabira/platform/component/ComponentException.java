// Stand-in for the host platform's ComponentException: a component failed to initialize.
package com.kabira.platform.component;

public class ComponentException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComponentException(String message) {
		super(message);
	}

	public ComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
