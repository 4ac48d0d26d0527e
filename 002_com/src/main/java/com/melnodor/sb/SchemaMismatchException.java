/*
 * An exception that carries the expected and actual schemas alongside the typecheck location and
 * message, so a handler can compare or report both.
 */
package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * A typecheck error raised because a schema is not the one required.
 */
public class SchemaMismatchException extends TypecheckException {

    private static final long serialVersionUID = 1L;

    /**
     * Both schemas are stored as given, and either may be null.
     */
    private final Schema expected;
    private final Schema actual;

    public SchemaMismatchException(LocatedItem item, String message, Schema expected, Schema actual) {
        super(item, message);
        this.expected = expected;
        this.actual = actual;
    }

    public Schema getExpectedSchema() {
        return expected;
    }

    public Schema getActualSchema() {
        return actual;
    }
}
