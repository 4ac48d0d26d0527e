/*
 * Holds a sequence of statement expressions as an unbound function body. Binding wraps the bound
 * statements in a CFunctionBodyExpr, and the text form joins the statements with semicolons.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * An Unbound form of the {@link CFunctionBodyExpr}.
 */
public class UnboundFunctionBody extends UnboundExpr {

    public UnboundFunctionBody(Location loc, List<? extends SBExpr> exprs) throws ExprException {
        super(loc, exprs);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt,
            List<AggregateExpr> boundChildren) throws ExprException {
        return new CFunctionBodyExpr(getLocation(), boundChildren);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {

        StringBuilder b = new StringBuilder();

        for (SBExpr kid : getChildren()) {
            // toString applies no aliases, so any aliases passed in do not reach the statements.
            b.append(kid.toString()).append(';');
        }
        // Removes the trailing separator, turning "a;b;" into "a;b". This assumes at least one
        // statement.
        b.deleteCharAt(b.length() - 1);

        return b.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children)
            throws ExprException {
        return new UnboundFunctionBody(getLocation(), children);
    }

}
