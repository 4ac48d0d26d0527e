/*
 * Models an indexing expression written as src[idx] before types are known, with the source and
 * the index as its only two children. The base class binds each child first. Then
 * BoundElementReference validates the pair and builds the typed form. The text form is rebuilt as
 * source[index], and the aliases are passed down to both sides.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * An unbound element reference (list[index] expression).  See {@link
 * BoundElementReference}.
 * @see BoundElementReference
 */
public class UnboundElementReference extends UnboundExpr {

    public UnboundElementReference(SBExpr src, SBExpr idx) throws ExprException {
        // The location is the span covering both the source and the index.
        super (Location.superSet(src.getLocation(), idx.getLocation()),
                Arrays.asList(new SBExpr [] { src, idx }));
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt,
            List<AggregateExpr> boundChildren) throws ExprException {
        // The base class gathers each child's bindList output, so this checks that exactly one
        // source and one index came back.
        assert boundChildren.size() == 2;
        AggregateExpr bound = BoundElementReference.validateAndCreate(getLocation(),
                boundChildren.get(0), boundChildren.get(1));
        assert bound.getStringRep() != null;
        return bound;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder sb = new StringBuilder();
        sb.append(getChild(0).getStringRep(aliases));
        sb.append('[');
        sb.append(getChild(1).getStringRep(aliases));
        sb.append(']');
        return sb.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children)
    throws ExprException {
        assert children.size() == 2;
        // Child order is source then index, matching the constructor.
        return new UnboundElementReference(children.get(0), children.get(1));
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        // Refactoring goes through the context's element-reference hook instead of the base
        // class's per-child rebuild.
        return refactorCtxt.refactorElementReference(this);
    }

}
