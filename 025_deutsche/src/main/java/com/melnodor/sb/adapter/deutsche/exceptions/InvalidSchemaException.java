package com.melnodor.sb.adapter.deutsche.exceptions;

/**
 * An <code>Exception</code> to indicate an error trying to resolve an output schema name.
 */
public class InvalidSchemaException extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible; the class adds no fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new InvalidSchemaException with the specified detail 
	 * message. 
	 *
	 * @param message The detail message.
	 */
	public InvalidSchemaException(String message) {
		super(message);
	}

}
