package com.melnodor.sb.expr;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * An error found while parsing, binding or evaluating an expression, located at the
 * expression (or the part of it) that caused it.
 */
public class ExprException extends TypecheckException {

    private static final long serialVersionUID = 1L;

    public ExprException(String message) {
        super(message);
    }

    public ExprException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExprException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public ExprException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    /**
     * Wraps cause with its message; a located cause keeps its own location when loc has none.
     */
    public ExprException(LocatedItem loc, Throwable cause) {
        super(loc, cause.getMessage(), cause);
        if (loc == null || loc.getLocation() == null) {
            maybeSetLocation(cause instanceof LocatedItem ? (LocatedItem) cause : null);
        }
    }
}
