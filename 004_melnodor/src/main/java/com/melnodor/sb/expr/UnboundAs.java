/*
 * Holds an unbound AS clause: one child expression plus a target, which validates the child at
 * construction. With an ordinary target it binds like any unbound expression, and the bound child
 * is wrapped in a targeted expression. A star target binds only as a list: bindList expands the
 * wildcard into one reference per field of a qualifier's tuple type, or into the context's default
 * wildcard expressions, binds the child once per reference and names each result from the star
 * target. bindSingle, bindWithSubstitution and constructBoundVersion reject star targets.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnboundAs extends UnboundExpr {
    private final AsTarget target;

    /**
     * The location spans both the child and the target.
     */
    public UnboundAs(SBExpr child, AsTarget target) throws ExprException {
        this(Location.superSet(child, target), child, target);
    }
    
    public UnboundAs(LocatedItem loc, SBExpr child, AsTarget target) throws ExprException {
        super(loc.getLocation(), Arrays.asList(child));
        this.target = target;
        // Checked after the superclass has stored the child, so an invalid pairing makes the
        // constructor throw ExprException.
        target.validateExpression(child);
    }   
    
    private UnboundExpr getChild() {
        // The cast requires the only child to be an UnboundExpr.
        return (UnboundExpr) getChild(0);
    }

    public SBExpr getExprStarQualifier() {
        return getChild().getStarQualifier();
    }

    @Override
    public List<AggregateExpr> bindList(ExprContext ctxt) throws ExprException {
        // A non-star target gives a one-element list from ordinary single binding.
        if (!target.isStarTarget()) {
            return Arrays.asList(bindSingle(ctxt));
        } 

        UnboundExpr child = getChild();
        // The qualifier may come from this node or from the child; if both have one, they must be
        // equal.
        SBExpr unboundQualifier = getAndVerifyQualifierForChild(child);

        List<AggregateExpr> references = new ArrayList<AggregateExpr>();

        if (unboundQualifier != null) {
            AggregateExpr boundQualifier = unboundQualifier.bindSingle(ctxt);
            // The qualifier must bind to a tuple type, because the wildcard expands into that
            // tuple's schema fields.
            if (!(boundQualifier.getType() instanceof CTupleType)) {
                throw new ExprException(unboundQualifier.getLocation(),
                        Msg.format("Illegal wildcard qualifier: {0}", boundQualifier.getName()));
            }

            CTupleType qualifierType = (CTupleType) boundQualifier.getType();

            // Builds one named sub-tuple reference per schema field, in schema order, each named
            // after its field and placed at the qualifier's location; e.g. fields a and b give two
            // references named a and b.
            for (Schema.Field field : qualifierType.getSchema().getFields()) {
                LocatedString ls = 
                    LocatedString.wrap(field.getName(), 
                            unboundQualifier.getLocation());
                AggregateExpr ref = 
                    boundQualifier.createSubTupleExpr(field).createNamedExpr(ls);                    
                references.add(ref);
            }
        } else {
            // No qualifier: use the context's default wildcard expressions.
            references.addAll(ctxt.getDefaultWildcardExprs());
        }
        
        List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
        for (AggregateExpr reference : references) {
            // Each result is named after its reference, at the target's location, and the star
            // target turns that name into a concrete target.
            LocatedString fieldName = LocatedString.wrap
                (reference.getNameString(), target.getLocation());
            // The child is bound again for each reference, with that reference substituted in, so
            // n references give n results in the same order.
            AggregateExpr bound = child.bindWithSubstitution(ctxt, reference);
            ret.add(bound.unconditionallyCreateTargetedExpr(target.bindStarTarget(fieldName)));
        }

        return ret;
    }

    private SBExpr getAndVerifyQualifierForChild(UnboundExpr child)
            throws ExprException {
        // Four cases: only this node is qualified, only the child is, neither is (null, meaning
        // use the defaults), or both are and must be equal; e.g. s on both sides gives s, while s
        // and t throw.
        if (this.hasStarQualifier() && !child.hasStarQualifier()) {
            return this.getStarQualifier();
        }
        if (!this.hasStarQualifier() && child.hasStarQualifier()) {
            return child.getStarQualifier();
        }
        if (!this.hasStarQualifier() && !child.hasStarQualifier()) {
            return null;
        }
        if (getStarQualifier().equals(child.getStarQualifier())) {
            return this.getStarQualifier();
        }
        throw new ExprException(child, "qualifiers must match!");
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        // A star target expands to several expressions and can't bind to one, so it is rejected
        // here and in bindWithSubstitution.
        if (!target.isStarTarget()) {
            return super.bindSingle(ctxt);
        }
        throw new UnsupportedOperationException("Wildcard rules do not work in non-list contexts.");
    }

    @Override
    public AggregateExpr bindWithSubstitution(ExprContext ctxt, AggregateExpr subst) throws ExprException {
        if (!target.isStarTarget()) {
            return super.bindWithSubstitution(ctxt, subst);
        }
        throw new UnsupportedOperationException("Wildcard rules do not work in non-list contexts");
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
            throws ExprException {
        if (target.isStarTarget()) {
            throw new UnsupportedOperationException("Star rules do not have bound versions; they bind to lists of named expressions");
        }
        
        // A non-star AS must bind to exactly one child; any other count is reported as a wildcard
        // mismatch between the expression and the field name.
        if (boundChildren.size() != 1) {
            throw new ExprException(this, Msg.format("Wildcard in expression {0} must have matching wildcard in field name {1}.", getChild(), target));
        }
        return boundChildren.get(0).unconditionallyCreateTargetedExpr(target);
    }        
    
    @Override
    public boolean isList() {
        // Only a star target makes this a list expression.
        return target.isStarTarget();
    }    
    
    @Override
    public boolean isStarExpr() {
        // A star target consumes the child's wildcard, so the whole is then not a star expression;
        // otherwise it follows the child.
        if (target.isStarTarget()) {
            return false;
        } else {
            return getChild().isStarExpr();
        }
    }

    @Override
    public SBExpr createTargetedExpr(AsTarget target) throws ExprException {
        // Returns this only when the new target equals both the plain and the qualified target;
        // otherwise defers to unconditionallyCreateTargetedExpr.
        if (target.equals(this.getTarget()) && target.equals(this.getQualifiedTarget())) return this;
        return unconditionallyCreateTargetedExpr(target);
    }    
    
    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return getChild().getStringRep(aliases) + " AS " + ExprUtil.createFieldAlias(target.toHumanString());
    }
    
    @Override
    public LocatedString getName() {
        return target.getLeafName();
    }

    @Override
    public AsTarget getTarget() {
        return target;
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        assert children.size() == 1;
        // The two-argument constructor recomputes the location from the new child and the target,
        // and validates again.
        return new UnboundAs(children.get(0), target);
    }   
}
