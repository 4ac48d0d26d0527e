/*
 * Binds a bracketed list literal: the children are bound first, their common supertype becomes the
 * element type, and the result is a CListExpr over the bound children in their original order. The
 * string form joins the children's renderings with ", " inside square brackets.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UnboundListLiteral extends UnboundExpr {

    public UnboundListLiteral(Location loc, List<? extends SBExpr> children) throws ExprException {
        super(loc, children);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // The element type is the supertype of all bound child types; a missing supertype is an
        // error.
        CType elementCType = Coercer.findSuperType(CUtil.toCTypes(boundChildren));
        if (elementCType == null) {
            throw new ExprException(getLocation(), Msg.format("Can not calculate the type of literal list {0}", getStringRep()));
        }
        // A supertype that is the null type is also rejected, so a bound list always gets a
        // non-null element type.
        if (elementCType instanceof CNullType) {
            throw new ExprException(getLocation(), Msg.format("List of type null is not supported {0}", getStringRep()));
        }
        return new CListExpr(getLocation(), CListType.forType(elementCType), boundChildren.toArray(new AggregateExpr[0]));
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        List<String> children = new ArrayList<String>();
        for (SBExpr child : getChildren()) {
            children.add(child.getStringRep(aliases));
        }
        return "[" + Util.join(", ", children) + "]";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        return new UnboundListLiteral(getLocation(), children);
    }
}
