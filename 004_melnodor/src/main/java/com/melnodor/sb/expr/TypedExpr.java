package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.util.LocatedString;

public abstract class TypedExpr
{
    protected TypedExpr(CType type) {
        this.type = type;
    }

    private final CType type;

    final public CType getType() {
        return type;
    }

    /** 
     * Return the name associated with this expression, if it has a name.
     *
     * @return The name of this expression, if it has one; <tt>null</tt> if it doesn't.
     */
    public LocatedString getName() {
        // Null means the expression is unnamed, and callers must check for it.
        return null;
    }

    /* Return {@literal true} if the user explicitly named this expression. */
    public boolean isExplicitlyNamed() {
        return false;
    }

    /**
     * Returns if two expressions are equivalent, ignoring top-level expression aliases.
     * 
     * @param rhs the other expression to compare to.
     */
    public boolean isExprEquivalent(TypedExpr rhs) {
        // This identity shortcut skips unwrapping.
        if (this == rhs) {
            return true;
        }
        
        // Both sides are replaced by their equivalent expressions, so an aliased expression can
        // match its unaliased form.
        TypedExpr unwrapLhs = getEquivalentExpr();
        TypedExpr unwrapRhs = rhs.getEquivalentExpr();
        
        // The left side's exprEquals decides the result.
        return unwrapLhs.exprEquals(unwrapRhs);
    }
    
    /**
     * Returns the underlying expression if it is wrapped,
     * otherwise this.
     */
    protected TypedExpr getUnwrappedVersion() {
        return this;
    }
    
    /**
     * Returns the equivalent expression for logical comparison.
     * By default this is the unwrapped version of the expression.
     */
    protected TypedExpr getEquivalentExpr() {
        return getUnwrappedVersion();
    }
    
    /**
     * Returns true iff this expression is "equal" to expr, where this 
     * notion of equality is taken from individual subclasses of {@link TypedExpr}.
     * The base implementation compares types only.
     * 
     * <p>To compare expressions while ignoring top-level aliases, use
     * {@link #isExprEquivalent(TypedExpr)}.
     */
    protected boolean exprEquals(TypedExpr expr) {
        // The Guava Objects.equal used here treats two null types as equal.
        return Objects.equal(this.type, expr.type);
    }
}
