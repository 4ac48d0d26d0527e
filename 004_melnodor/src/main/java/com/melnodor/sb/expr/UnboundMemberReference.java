/*
 * Represents a member access src.name with exactly one child, the source expression. Binding binds
 * that child and passes it, with the member name, to BoundMemberReference.validateAndCreate, which
 * checks the access and builds the bound node. bindSingle is overridden to take this direct path
 * for every member reference.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class UnboundMemberReference extends UnboundExpr {

    private final LocatedString name;

    public UnboundMemberReference(SBExpr src, LocatedString name) throws ExprException {
        super(name.getLocation(), Arrays.asList(src));
        this.name = name;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    public AsTarget getTarget() {
        // The plain target uses only the member name, while getQualifiedTarget uses the whole
        // rendered text: for a.b the target is "b" and the qualified target is "a.b", both at the
        // name's location.
        return name == null ? null : new NamedAsTarget(LocatedString.wrap(name.getString(), name.getLocation()));
    }

    @Override
    protected AsTarget getQualifiedTarget() {
        return name == null ? null : new NamedAsTarget(LocatedString.wrap(getStringRep(), name.getLocation()));
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        assert boundChildren.size() == 1;
        AggregateExpr bound = BoundMemberReference.validateAndCreate(boundChildren.get(0), name);
        assert bound.getStringRep() != null;
        return bound;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        // The member name goes through handleExoticIdentifier before being joined to the source's
        // rendering with a dot.
        return getChild(0).getStringRep(aliases) + "." + ExprUtil.handleExoticIdentifier(name.getString());
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        assert children.size() == 1;
        return new UnboundMemberReference(children.get(0), name);
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        return refactorCtxt.refactorMemberReference(this);
    }

    /**
     * We NEVER substitute for UnboundMemberReferenceExprs.
     */
    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        // bindList may return several expressions for one child; all are collected, and
        // constructBoundVersion then asserts there is exactly one.
        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        for (SBExpr child : getChildren()) {
            boundChildren.addAll(child.bindList(ctxt));
        }

        AggregateExpr ret = constructBoundVersion(ctxt, boundChildren);
        assert (ret.getStringRep() != null);
        return ret;
    }

}
