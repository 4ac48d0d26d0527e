/*
 * An output target given by one name, applied to a target list binding tracker. Each binding
 * operation passes the name to the matching tracker method, and star expressions are included
 * differently from plain ones. Equality and hashing depend on the name alone.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

public class NamedAsTarget extends AsTarget
{
    private final LocatedString name;

    public NamedAsTarget(LocatedString name) {
        super(name);
        assert (name != null);
        this.name = name;
    }
    public LocatedString getName() {
        return name;
    }
    /**
     * A plain name places no limits on the expression it targets, so nothing is checked.
     */
    @Override
    protected void validateExpressionImpl(SBExpr child, AsTarget rootTarget) throws ExprException
    {
    }
    public String toHumanString() {
        return name.getString();
    }
    @Override
    public boolean isStarTarget() {
        return false;
    }
    @Override
    public void removeFromBinding(TargetListBindingQualifierTracker state) throws ExprException
    {
        state.removeNamedAsTarget(name);
    }
    @Override
    public void includeForBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException
    {
        // Star expressions go through includeNamedAsTarget with the flag set; any other expression
        // is included together with a declaration.
        if (expr.isStarExpr()) {
            state.includeNamedAsTarget(name, expr, true);

        } else {
            state.includeNamedAsTargetWithDeclare(name, expr);
        }
    }
    @Override
    public void replaceInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException
    {
        state.replaceNamedAsTarget(name, expr);
    }
    @Override
    public void setInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException
    {
        state.setNamedAsTarget(name, expr);
    }
    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix)
    {
        // Builds a new target from prefix, name and suffix; this target is left unchanged.
        return new NamedAsTarget(LocatedString.concat(prefix, name, suffix));
    }
    @Override
    public AsTarget bindStarTarget(LocatedString nameForStar) throws ExprException
    {
        // A single name cannot stand for the many fields a star expands to, so this always throws.
        throw new ExprException(getLocation(), Msg.format(
                        "Simple target {0} cannot target a star expression",
                        name));
    }
    @Override
    public LocatedString getLeafName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NamedAsTarget) {
            NamedAsTarget other = (NamedAsTarget)o;
            // Two targets are equal when their names are equal, matching hashCode below.
            return other.name.equals(this.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
