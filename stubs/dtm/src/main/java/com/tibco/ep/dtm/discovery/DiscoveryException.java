// Stand-in for the host platform's DiscoveryException: a service discovery record could not be
// published or removed.
package com.tibco.ep.dtm.discovery;

public class DiscoveryException extends Exception {
	private static final long serialVersionUID = 1L;

	public DiscoveryException(String message) {
		super(message);
	}
}
