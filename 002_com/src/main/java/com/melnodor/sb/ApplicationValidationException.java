/*
 * An exception type for failed application validation that adds no behavior of its own; each
 * constructor hands its message, cause and optional located item straight to the
 * StreamBaseException constructor of the same shape.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Indicates that an application could not be validated, for example because it could not be
 * parsed.
 */
public class ApplicationValidationException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public ApplicationValidationException(String message) {
        super(message);
    }

    public ApplicationValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationValidationException(Throwable cause) {
        super(cause);
    }

    /**
     * The constructors taking a LocatedItem mirror the three plain ones, passing the item through
     * to the superclass as well.
     */
    public ApplicationValidationException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public ApplicationValidationException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public ApplicationValidationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
