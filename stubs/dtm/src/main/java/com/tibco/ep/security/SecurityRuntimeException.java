// Stand-in for the host platform's SecurityRuntimeException: a security setting or operation failed.
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SecurityRuntimeException(String message) {
		super(message);
	}

	public SecurityRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
