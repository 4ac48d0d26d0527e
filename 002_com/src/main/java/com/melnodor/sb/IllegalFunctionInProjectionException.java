package com.melnodor.sb;

/**
 * Thrown when a query projection calls a function that is not allowed there.
 */
public class IllegalFunctionInProjectionException extends StreamBaseRuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalFunctionInProjectionException(String message) {
        super(message);
    }
}
