package com.tibco.ep.sb.product.util;

/**
 * An unexpected failure inside the product tools, such as a missing packaged resource.
 */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalException(Throwable cause) {
		super(cause);
	}
}
