package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * An {@link AsTarget} which represents either
 * an unqualified (bare) star notation, as in <code>"* AS foo"</code>,
 * or a qualified star with optional character prefix and/ suffix values,
 * as in <code>"alias.*X AS bar"</code>.
 * 
 */
public class StarTarget extends AsTarget {
    private final LocatedString prefix;
    private final LocatedString suffix;
    
    /**
     * Construct a bare-star target, with no prefix and no suffix.
     * 
     * @param loc the tree node representing this child.
     * @throws ExprException
     */
    public StarTarget(final LocatedItem loc) throws ExprException {
        this(loc, null, null);
    }
    
    /**
     * Request the construction of a star-target, where the star has a prefix
     * and/ or suffix specified.
     * 
     * @param loc the location of the complete target node.
     * @param prefix prefix before the star, within the query text,
     *        like {@code abc_} for <code>t.abc_*def</code> or
     *        <code>abc_</code> for <code>t.abc_*</code>.
     *        If null, an empty prefix will be assumed.
     * @param suffix suffix after the star, within the query text,
     *        like {@code def} for <code>t.abc_*def</code> or
     *        <code>def</code> for <code>t.*def</code>.
     *        If null, an empty suffix will be assumed.
     */
    public StarTarget(final LocatedItem loc, final LocatedString prefix, final LocatedString suffix)
      throws ExprException {
        
        // The location spans loc plus whichever of prefix and suffix are present.
        super(Location.superSet(loc, prefix, suffix));
        // A null prefix or suffix becomes an empty string located at loc, so the getters,
        // toHumanString, equals and hashCode never see null.
        this.prefix = (prefix == null) ? LocatedString.wrap("", loc) : prefix;
        this.suffix = (suffix == null) ? LocatedString.wrap("", loc) : suffix;
    }

    public LocatedString getPrefix() {
        return this.prefix;
    }

    public LocatedString getSuffix() {
        return this.suffix;
    }
    
    @Override
    protected void validateExpressionImpl(final SBExpr child, final AsTarget rootTarget)
      throws ExprException {
        
        // A star target only fits a star expression. For example, "a AS x*" is rejected here.
        if (!child.isStarExpr()) {
            throw new ExprException(this, Msg.format(
                "Wildcard in field name must have matching wildcard in expression. "
                    + "Given: {0} AS {1}",
                    child.getStringRep(), rootTarget.toHumanString()));
        }
    }
    
    @Override
    public String toHumanString() {
        // For example, prefix "abc_" and suffix "def" give "abc_*def".
        return this.prefix.getString() + "*" + this.suffix.getString();
    }
    
    @Override
    public boolean isStarTarget() {
        return true;
    }

    @Override
    public LocatedString getLeafName() {
        return LocatedString.wrap(this.toHumanString(), this.getLocation());
    }
    
    @Override
    public AsTarget adjustWithPrefixAndSuffix(final LocatedString newPrefix, final LocatedString newSuffix)
      throws ExprException {
        
        // The new prefix goes before the existing one and the new suffix after it. For example,
        // adjusting "a_*_b" with "p_" and "_s" gives "p_a_*_b_s".
        return new StarTarget(this,
                              LocatedString.concat(newPrefix, this.prefix),
                              LocatedString.concat(this.suffix, newSuffix));
    }

    @Override
    public void removeFromBinding(final TargetListBindingQualifierTracker state)
      throws ExprException {
        
        state.removeStarTarget(this.prefix, this.suffix);
    }
    
    @Override
    public void includeForBinding(final TargetListBindingQualifierTracker state, final SBExpr value)
      throws ExprException {
        
        state.includeStarTarget(this.prefix, this.suffix, value);
    }

    @Override
    public void replaceInBinding(final TargetListBindingQualifierTracker state, final SBExpr value)
      throws ExprException {
        
        state.replaceStarTarget(this.prefix, this.suffix, value);
    }

    @Override
    public void setInBinding(final TargetListBindingQualifierTracker state, final SBExpr value)
      throws ExprException {
        
        state.setStarTarget(this.prefix, this.suffix, value);
    }

    @Override
    public AsTarget bindStarTarget(final LocatedString nameForStar)
      throws ExprException {
        
        // Identifier rules are checked only when the star is bound, not at construction.
        if (!Util.isValidIdentifier(this.prefix, true)) {
            throw new ExprException(this.prefix, Msg.format(
                "Prefix \"{0}\" is not a valid identifier", this.prefix));
        }
        if (!Util.isValidIdentifier(this.suffix, true)) {
            throw new ExprException(this.suffix, Msg.format(
                "Suffix \"{0}\" is not a valid identifier", this.suffix));
        }

        // The star is replaced by the given name. For example, prefix "abc_", name "x" and suffix
        // "_def" give "abc_x_def".
        return new NamedAsTarget(LocatedString.concat(this.prefix, nameForStar, this.suffix));
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof StarTarget) {
            final StarTarget other = (StarTarget) o;
            // Equality uses only the prefix and suffix. hashCode below combines the same two
            // values, so equal targets hash alike.
            return other.prefix.equals(this.prefix) && other.suffix.equals(this.suffix);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.prefix.hashCode() + 37 * this.suffix.hashCode();
    }
}
