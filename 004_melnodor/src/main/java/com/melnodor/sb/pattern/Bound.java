/*
 * Immutable pairing of a bound kind, sequence id or window, with its expression as source text,
 * which toString returns unchanged.
 */
package com.melnodor.sb.pattern;

public class Bound {

    public static enum Type {
        TYPE_SEQ_ID, TYPE_WINDOW
    }

    private final Type type;
    private final String expr;

    public Bound (Type type, String expr) {
        this.type = type;
        this.expr = expr;
    }

    public Type getType () {
        return type;
    }

    public String getExpr () {
        return expr;
    }
    
    @Override
    public String toString () {
        return expr;
    }
}
