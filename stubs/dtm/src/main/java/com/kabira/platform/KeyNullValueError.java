// Stand-in for the host platform's KeyNullValueError: thrown when a key query is given a null value for a key field.
package com.kabira.platform;

public class KeyNullValueError extends Error {
	private static final long serialVersionUID = 1L;

	public KeyNullValueError(String message) {
		super(message);
	}
}
