// Stand-in for the host platform's HighAvailabilityException: a high-availability setting or
// request (zone, policy, mapper, router) is not valid.
package com.tibco.ep.dtm.ha;

public class HighAvailabilityException extends Exception {
	private static final long serialVersionUID = 1L;

	public HighAvailabilityException(String message) {
		super(message);
	}
}
