package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A QualifiedAsTarget is an AsTarget prefixed by a qualifier name and a
 * ".", so <code>abc.'SB Escaped Name'.asdf</code> is an AsTarget
 * with qualifier name "abc" and target of
 * <code>'SB Escaped Name'.asdf</code>.
 */
public class QualifiedAsTarget extends AsTarget {
    private final LocatedString qualifier;
    private final AsTarget target;

    /** Constructs a qualified AsTarget, using <code>qualifier</code> as the
     * qualifier identifier, and <code>target</code> as the normal AsTarget.
     * @param qualifier What qualifies the top-level identifier being mapped
     * onto. 
     * @param target The non-qualified AsTarget
     */
    public QualifiedAsTarget(LocatedString qualifier, AsTarget target) {
        super(Location.superSet(qualifier, target));
        // The assert only runs when assertions are enabled.
        assert qualifier != null && target != null;
        this.qualifier = qualifier;
        this.target = target;
    }
    
    /**
     * {@inheritDoc}
     * Delegates validation to the unqualified target; the qualifier
     * itself is not checked.
     */
    @Override
    protected void validateExpressionImpl(SBExpr child, AsTarget rootTarget) throws ExprException {
        // The qualifier is not validated; only the inner target is.
        target.validateExpressionImpl(child, rootTarget);
    }


    public LocatedString getQualifier() {
        return qualifier;
    }


    public AsTarget getTarget() {
        return target;
    }

    @Override
    public String toHumanString() {
        return qualifier.getString() + "." + target.toHumanString();
    }

    @Override 
    public boolean isStarTarget() {
        return target.isStarTarget();
    }

    @Override
    public void removeFromBinding(TargetListBindingQualifierTracker state) throws ExprException {
        // The four binding operations hand the qualifier and inner target to the tracker
        // separately, rather than this object as a whole.
        state.removeQualifiedAsTarget(qualifier, target);
    }

    @Override
    public void includeForBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException {
        state.includeQualifiedAsTarget(qualifier, target, expr);
    }

    @Override
    public void replaceInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException {
        state.replaceQualifiedAsTarget(qualifier, target, expr);
    }

    @Override
    public void setInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException {
        state.setQualifiedAsTarget(qualifier, target, expr);
    }

    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix) {
        // Prefix and suffix are applied to the qualifier only; the inner target is reused
        // unchanged.
        return new QualifiedAsTarget(LocatedString.concat(prefix, qualifier, suffix), target);
    }
    
    @Override
    public AsTarget bindStarTarget(LocatedString nameForStar) throws ExprException {
        // Star binding is delegated to the inner target, and the same qualifier is kept.
        return new QualifiedAsTarget(qualifier, target.bindStarTarget(nameForStar));
    }

    @Override
    public LocatedString getLeafName() {
        // The leaf name comes from the inner target and never from the qualifier.
        return target.getLeafName();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof QualifiedAsTarget) {
            QualifiedAsTarget other = (QualifiedAsTarget) o;
            // Equal only to another QualifiedAsTarget with an equal qualifier and target. An
            // unqualified AsTarget never matches.
            return other.qualifier.equals(this.qualifier) && other.target.equals(this.target);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps hashCode consistent with it.
        return qualifier.hashCode() + 97 * target.hashCode();
    }

    @Override
    public boolean isQualifiedTarget() {
        return true;
    }
}
