package com.melnodor.sb.adapter.deutsche.exceptions;

/**
 * An <code>Exception</code> to indicate an error trying to resolve tuple token to
 * a corresponding field in the input schema.
 */
public class InvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new InvalidTokenException with the specified detail
     * message.
     *
     * @param message The detail message.
     */
    public InvalidTokenException(String message) {
            // Only the message is kept and no cause is chained, so the message should name the
            // unresolved token.
            super(message);
    }
    
}
