// Stand-in for the host platform's DtmReflectionException: the commands of an administration
// target could not be discovered.
package com.tibco.ep.dtm.management.reflect;

public class DtmReflectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public DtmReflectionException(String message) {
		super(message);
	}
}
