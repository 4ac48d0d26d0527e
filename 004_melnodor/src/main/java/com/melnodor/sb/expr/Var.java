/*
 * A named variable that wraps a CExpr, can point to a parent Var, and can carry a deprecation
 * message. Equality and hashing depend only on the wrapped expression, so two Vars with different
 * names over equal expressions are equal.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

class Var {
    final CExpr expr;
    final Var parent;
    final String name;
    private final String deprecated;

    Var(Var parent, String name, CExpr expr, String deprecated) {
        this.parent = parent;
        // A non-null name is forced into valid identifier form; a null name stays null.
        this.name = name == null ? null : Util.forceValidIdentifier(name);
        this.expr = expr;
        this.deprecated = deprecated;
    }

    @Override
    public String toString() {
        if (parent == null) {
            return Msg.format("Var[{0},{1}]", name, expr);
        }
        // Only the parent's own name is shown, so a deeper chain prints just one level of
        // qualification.
        return Msg.format("Var[{0}.{1},{2}]", parent.name, name, expr);
    }

    @Override
    public int hashCode() {
        return expr.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Var) {
            return expr.equals(((Var) obj).expr);
        } else {
            return false;
        }
    }

    boolean isDeprecated() {
        return deprecated != null;
    }

    String getDeprecation() {
        // Returns an empty string rather than null when there is no deprecation.
        return (deprecated == null ? "" : deprecated);
    }
}
