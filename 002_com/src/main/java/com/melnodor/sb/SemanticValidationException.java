package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Indicates that an application, schema or other artifact is well formed but not valid: its
 * parts do not fit together. The location, when known, tells where in the source the problem is.
 */
public class SemanticValidationException extends ApplicationValidationException {

    private static final long serialVersionUID = 1L;

    public SemanticValidationException(String message) {
        super(message);
    }

    public SemanticValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SemanticValidationException(Throwable cause) {
        super(cause);
    }

    public SemanticValidationException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public SemanticValidationException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public SemanticValidationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
