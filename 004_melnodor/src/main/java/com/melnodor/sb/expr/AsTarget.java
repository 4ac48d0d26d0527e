package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * Alias target of an output expression that keeps only the source location of the item it came
 * from, not the item itself.
 */
public abstract class AsTarget implements LocatedItem
{

    public AsTarget(LocatedItem loc)
    {
        // The location must come from a non-null item; the assert checks this only when assertions
        // are enabled.
        assert loc != null;
        this.loc = loc.getLocation();
    }

    @Override
    public Location getLocation()
    {
        return loc;
    }

    @Override
    public String toString()
    {
        return toHumanString();
    }

    public LocatedString toLocatedString()
    {
        return LocatedString.wrap(toHumanString(), getLocation());
    }

    // this is intended to be the name of this thing for debugging
    // purposes if added to a binding
    public abstract LocatedString getLeafName();

    /**
     * Final so every validation passes this target as the second argument to the subclass hook.
     */
    public final void validateExpression(SBExpr child) throws ExprException
    {
        validateExpressionImpl(child, this);
    }

    /** @param child SBExpr to validate
     * @param val AsTarget representing this SBExpr
     * @throws ExprException if the expression is not valid for this target
     * */
    protected abstract void validateExpressionImpl(SBExpr child, AsTarget val) throws ExprException;

    public abstract String toHumanString();
    public abstract boolean isStarTarget();

    // removes every field that is represented in this AsTarget from the binding
    public abstract void removeFromBinding(TargetListBindingQualifierTracker binding) throws ExprException;

    // adds every field that is in the expression to the binding, with the given AsTarget
    public abstract void includeForBinding(TargetListBindingQualifierTracker binding, SBExpr exprToBind) throws ExprException;

    public abstract void replaceInBinding(TargetListBindingQualifierTracker binding, SBExpr exprToBind) throws ExprException;

    public abstract void setInBinding(TargetListBindingQualifierTracker binding, SBExpr exprToBind) throws ExprException;

    // given the arguments to something like:
    // select x, y, * as (prefix.*suffix) from input;
    // this should change the aliasing for output fields of this to "prefix.x" or "prefix.*suffix" depending on if 'this' is a star target.
    public abstract AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix) throws ExprException;

    public abstract AsTarget bindStarTarget(LocatedString name) throws ExprException;

    /**
     * Abstract so every subclass must define its own equality and hash.
     */
    public abstract boolean equals(Object obj);
    public abstract int hashCode();
    
    private final Location loc;
    
    public boolean isQualifiedTarget()
    {
        return false;
    }
    
    /**
     * Subclasses return false when the name is not given explicitly.
     */
    public boolean isExplicitlyNamed()
    {
        return true; // default behavior
    }

}
