package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;

/**
 * A name that could mean more than one thing, such as a field found in two input tuples.
 */
public class AmbiguousRefException extends ExprException {

    private static final long serialVersionUID = 1L;

    public AmbiguousRefException(LocatedItem loc, String message) {
        super(loc, message);
    }
}
