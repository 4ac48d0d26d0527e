/*
 * Binding a parenthesized expression returns the bound inner expression itself, with its string
 * rep replaced by the parenthesized text, so no separate node for the parentheses remains after
 * binding.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

public class UnboundParens extends UnboundExpr {

    public UnboundParens(Location loc, SBExpr child) throws ExprException {
        super(loc, Arrays.asList(child));
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        boundChildren.get(0).setStringRep(getStringRep());
        return boundChildren.get(0);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return "(" + getChild(0).getStringRep(aliases) + ")";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        assert children.size() == 1;
        return new UnboundParens(getLocation(), children.get(0));
    }
}
