/*
 * Wraps a single aggregate expression under a declared name, taking on its type and delegating
 * most queries to it. Evaluation forces the child's value into the cache, so code that refers to
 * the declaration reuses one computed result. Hashing uses only the name, while equality needs
 * both the name and an equal child, so equal declarations always hash alike.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class DeclareExpr extends CExpr {

    private final LocatedString name;

    public DeclareExpr(LocatedString name, AggregateExpr aggregateExpr) {
        super(aggregateExpr, aggregateExpr.getType(), aggregateExpr);
        this.name = name;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Forced caching makes the child be computed once and reused, which matches isCacheable
        // returning true.
        return genCtxt.calculateWithForcedCaching(getOnlyChild());
    }

    /**
     * A child that is already a targeted expression is returned as is, and the given name is not
     * applied; otherwise the child is wrapped with a target built from the argument name, not from
     * this declaration's own name.
     */
    @Override
    public TargetedExpr createNamedExpr(LocatedString name) {
        AggregateExpr child = getOnlyChild();
        if (child instanceof TargetedSimpleExpr) {
            return (TargetedSimpleExpr) child;
        } else if (child instanceof TargetedExpr) {
            return (TargetedExpr) child;
        } else if (child.isSimpleExpr()) {
            // The failure is rethrown unchecked because this override declares no checked
            // exceptions.
            try {
                return new TargetedSimpleExpr(getLocation(), child, new NamedAsTarget(name));
            } catch (ExprException e) {
                throw new StreamBaseRuntimeException(e);
            }
        } else {
            try {
                return new TargetedExpr(getLocation(), child, new NamedAsTarget(name));
            } catch (ExprException e) {
                throw new StreamBaseRuntimeException(e);
            }
        }
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        return getOnlyChild().createSubTupleExpr(field);
    }

    @Override
	protected String getStringRepImpl() {
		return getOnlyChild().getStringRep();
	}

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Keeps this name; only the child is replaced.
        return new DeclareExpr(name, children.get(0));
    }

    @Override
    public boolean isStaticallyEvaluatable() {
        return getOnlyChild().isStaticallyEvaluatable();
    }

    @Override
    public int exprHashCode() {
        return name.hashCode();
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        if (o instanceof DeclareExpr) {
            return name.equals(((DeclareExpr) o).name) && getOnlyChild().exprEquals(((DeclareExpr) o).getOnlyChild());
        }
        return false;
    }

    @Override
    public AggregateExpr getUnwrappedVersion() {
        return getOnlyChild().getUnwrappedVersion();
    }

    @Override
    public TupleFieldRef getInnerFieldReference() {
        return getOnlyChild().getInnerFieldReference();
    }

    @Override
    public boolean allowLiteralsFolding() {
        return getOnlyChild().allowLiteralsFolding();
    }
}
