// Stand-in for the host platform's ObjectNotUniqueError: thrown when an object would duplicate the values of a unique key.
package com.kabira.platform;

public class ObjectNotUniqueError extends Error {
	private static final long serialVersionUID = 1L;

	public ObjectNotUniqueError(String message) {
		super(message);
	}
}
