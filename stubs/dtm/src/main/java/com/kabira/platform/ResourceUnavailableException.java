// Stand-in for the host platform's ResourceUnavailableException: a remote node or partition
// could not be reached.
package com.kabira.platform;

public class ResourceUnavailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ResourceUnavailableException(String message) {
		super(message);
	}
}
