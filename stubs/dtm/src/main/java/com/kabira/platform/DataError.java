// Stand-in for the host platform's DataError: thrown when a memory image is read past its end or as the wrong type.
package com.kabira.platform;

public class DataError extends Error {
	private static final long serialVersionUID = 1L;

	public DataError(String message) {
		super(message);
	}
}
