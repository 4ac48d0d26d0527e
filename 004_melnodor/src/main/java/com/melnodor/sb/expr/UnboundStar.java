/*
 * Represents the wildcard "*" or a qualified "q.*". The qualifier is stored with setStarQualifier
 * rather than as a child, so the node is built with an empty child list. A wildcard has no bound
 * form of its own: bindSingle reports it as out of place, and bindWithSubstitution returns a clone
 * of the supplied substitute at the wildcard's location. refactor returns the node unchanged.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class UnboundStar extends UnboundExpr {

    public UnboundStar(SBExpr qualifier, Location loc) throws ExprException {
        super(loc, new ArrayList<SBExpr>());
        setStarQualifier(qualifier);
    }

    @Override
    public boolean isStarExpr() {
        return true;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // Reached only if the inherited binding path is used, since both bindSingle and
        // bindWithSubstitution are overridden.
        throw new UnsupportedOperationException("There is no bound version of a wildcard.");
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        throw new ExprException(getLocation(), "Wildcard expressions are not appropriate for this context.");
    }

    @Override
    public AggregateExpr bindWithSubstitution(ExprContext ctxt, AggregateExpr subst) {
        return subst.cloneAggregate(getLocation());
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        if (hasStarQualifier()) {
            return getStarQualifier().getStringRep(aliases) + ".*";
        }
        return "*";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        assert children.size() == 1;
        return new UnboundStar(children.get(0), getLocation());
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        return this;
    }

}
