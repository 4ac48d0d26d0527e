/*
 * A node type that takes a visitor of type V through accept.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.ExprException;

public interface Visitable<V extends ExprVisitor> {
    public void accept(V v) throws ExprException;
}
