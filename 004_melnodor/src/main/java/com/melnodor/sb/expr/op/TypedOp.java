package com.melnodor.sb.expr.op;

/**
 * An operator whose overloads are told apart by their parameter types: two bindings of a
 * function name clash only if their typed operators match.
 */
public interface TypedOp {

    /** Whether this and other take the same parameter types. */
    boolean matches(TypedOp other);
}
