package com.melnodor.sb.expr;

import com.melnodor.sb.expr.visitor.ExprVisitor;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all "unbound expressions".  An <i>unbound</i> expression is a
 * piece of syntactic structure in something like EventFlow or StreamSQL.  That is,
 * it knows the names of things, but has no concept of <i>types</i>, so it deals
 * with things like field names, rather than index references.
 *
 */
public abstract class UnboundExpr implements SBExpr {

    private String stringRep;

    private List<SBExpr> children = new ArrayList<SBExpr>();

    /** Used to determine if this expression was created by the parser for a dotstar expansion */
    private boolean starExpr;

    /** If not null, then this is a dotstar expression that originated in the parser. */
    private SBExpr starQualifier;

    private final Location loc;

    /**
     * Default constructor from a Location and a list of typed Expr Children.
     * @param loc Location to use for error reporting on this expression.
     * @param children Children of this expression.
     * @throws ExprException
     */
    public UnboundExpr(Location loc, List<? extends SBExpr> children) throws ExprException {
        // The children are copied into this expression's own list before checkStarQualifier reads
        // them. loc must also be set before that call, because the exceptions it throws use loc.
        this.children.addAll(children);
        assert loc != null;
        this.loc = loc;
        starExpr = false;
        checkStarQualifier();
    }

    /**
     * {@inheritDoc}
     */
    public void accept(ExprVisitor v) throws ExprException {
        // visitLeave runs even when visitEnter returns false. Only visit and the children are
        // skipped in that case.
        if (v.visitEnter(this)) {
            v.visit(this);

            for (SBExpr expr : children) {
                expr.accept(v);
            }
        }
        v.visitLeave(this);
    }

    /**
     * Marks this expression as a star expression when any unbound child is one. All such children
     * must share one qualifier (both null, or equal by equals), otherwise an ExprException is
     * thrown. Bound children are ignored.
     */
    private void checkStarQualifier() throws ExprException {
        for (SBExpr child : children) {
            if (!child.isBound()) {
                // This cast relies on every SBExpr whose isBound() is false being an UnboundExpr.
                UnboundExpr unboundChild = (UnboundExpr)child;
                if (unboundChild.isStarExpr()) {
                    SBExpr childQualifier = unboundChild.getStarQualifier();
                    if (!starExpr) {
                        starExpr = true;
                        starQualifier = childQualifier;
                    } else {
                        // since we've seen a star qualifier before, the qualifier must
                        // match that seen previously
                        if (starQualifier == null) {
                            if (childQualifier != null) {
                                throw new ExprException(loc, "Qualifiers in wildcard " +
                                        "expansion expressions must match");
                            }
                        } else {
                            if (!starQualifier.equals(childQualifier)) {
                                throw new ExprException(loc, "Qualifiers in wildcard " +
                                        "expansion expressions must match");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the starQualifier for this expression.
     * @param qualifier The qualifier to set.
     * @throws ExprException
     */
    public void setStarQualifier(SBExpr qualifier) throws ExprException {
        // Sets the qualifier here and recursively on every unbound star child, so the whole star
        // subtree holds the same qualifier.
        starExpr = true;
        starQualifier = qualifier;
        // give all the children the qualifier as well
        for (SBExpr child : children) {
            if (!child.isBound()) {
                UnboundExpr unboundChild = (UnboundExpr)child;
                if (unboundChild.isStarExpr()) {
                    unboundChild.setStarQualifier(qualifier);
                }
            }
        }
        // Every star child now holds this qualifier, so the re-check compares each child against
        // the value just set.
        checkStarQualifier();
    }

    /**
     * Returns whether this star expression has a qualifier.
     * @return True if this expression as a star qualifier.
     */
    public boolean hasStarQualifier() {
        return starQualifier != null;
    }

    public SBExpr getStarQualifier() {
        return starQualifier;
    }

    public int getChildCount() {
        return children.size();
    }

    public SBExpr getChild(int index) {
        return children.get(index);
    }

    /**
     * Returns the internal list itself, so changes made through it change this expression's
     * children.
     */
    public List<? extends SBExpr> getChildren() {
        return children;
    }

    /**
     * null by default, and getTarget then returns null. Subclasses that carry a name override
     * this.
     */
    public LocatedString getName() {
        return null;
    }

    public String getNameString() {
        return LocatedString.unwrap(getName());
    }

    public AsTarget getTarget() {
        LocatedString name = getName();

        return name == null ? null : new NamedAsTarget(name);
    }

    public boolean isBound() {
        return false;
    }

    public boolean isStarExpr() {
        return starExpr;
    }

    public boolean isList() {
        return false;
    }

    /**
     * A child may bind to several expressions through bindList. All of them are appended in order,
     * so boundChildren can hold more entries than there are children.
     */
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        for (SBExpr child : getChildren()) {
            boundChildren.addAll(child.bindList(ctxt));
        }
        AggregateExpr ret = constructBoundVersion(ctxt, boundChildren);
        assert ret.getStringRep() != null;

        return ret;
    }

    public List<AggregateExpr> bindList(ExprContext ctxt) throws ExprException {
        return Arrays.asList(bindSingle(ctxt));
    }

    /**
     * Unbound star children are bound with the substitution and give one result each. Other
     * unbound children may expand through bindList. Bound children are passed through unchanged.
     */
    public AggregateExpr bindWithSubstitution(ExprContext ctxt,
            AggregateExpr subst) throws ExprException {
        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        for (SBExpr child : getChildren()) {
            if (child.isBound()) {
                boundChildren.add((AggregateExpr)child);
            } else {
                UnboundExpr unboundChild = (UnboundExpr)child;
                if (unboundChild.isStarExpr()) {
                    boundChildren.add(unboundChild.bindWithSubstitution(ctxt, subst));
                } else {
                    boundChildren.addAll(unboundChild.bindList(ctxt));
                }
            }
        }
        return constructBoundVersion(ctxt, boundChildren);
    }

    /**
     * Builds the bound version of this expression, given the bound version of all
     * children.
     *
     * For example, a unary operator builds the bound version of itself by
     * combining the bound version of the unary operator and its one operand.
     *
     * @param ctxt An {@link ExprContext} to use for resolving variables, functions,
     * or special handling.
     * @param boundChildren The bound forms of the children expressions of this
     * expression.
     * @return The bound form of this expression.
     * @throws ExprException
     */
    protected abstract AggregateExpr constructBoundVersion(ExprContext ctxt,
            List<AggregateExpr> boundChildren)
    throws ExprException;

    /**
     * {@inheritDoc}
     */
    public Location getLocation() {
        return loc;
    }

    /**
     * A convenience function that returns <code>getStringRep()</code>.
     *
     * @return a String.
     */
    @Override
    public String toString() {
        return getStringRep();
    }

    /**
     * {@inheritDoc}
     */
    public final void setStringRep(String s) {
        stringRep = s;
    }

    /**
     * {@inheritDoc}
     */
    public final String getStringRep() {
        return getStringRep(null);
    }

    /**
     * {@inheritDoc}
     */
    public final String getStringRep(LocatedStringMap aliases) {
        // A rep stored by setStringRep is bypassed while exotic identifiers are handled, so
        // identifier quoting is recomputed each time.
        if (ExprUtil.isHandleExoticIdentifiers() || stringRep == null) {
            return getStringRepImpl(aliases);
        }
        return stringRep;
    }

    /*
     * Builds the string representation of this expression; used when no string rep
     * has been set or when exotic identifiers are being handled.
     */
    protected abstract String getStringRepImpl(LocatedStringMap aliases);

    /**
     * {@inheritDoc}
     */
    public SBExpr createNamedExpr(String name) throws ExprException {
        return createNamedExpr(LocatedString.wrap(name, this));
    }

    /**
     * {@inheritDoc}
     */
    public SBExpr createNamedExpr(LocatedString name) throws ExprException {
        return createTargetedExpr(new NamedAsTarget(name));
    }

    /**
     * {@inheritDoc}
     */
    public SBExpr createTargetedExpr(AsTarget target) throws ExprException {
        return unconditionallyCreateTargetedExpr(target);
    }

    /**
     * {@inheritDoc}
     */
    public UnboundAs unconditionallyCreateTargetedExpr(AsTarget target) throws ExprException {
        // The new expression's location covers both this expression and the target.
        return new UnboundAs(Location.superSet(this, target), this, target);
    }

    /**
     * In an UnboundExpr, the default implementation just calls getTarget.
     * Subclasses to override.
     */
    protected AsTarget getQualifiedTarget() { return getTarget(); }

    // --- Refactoring Related Functions ---  ////////////////////////

    @Deprecated
    protected void setChild(int i, SBExpr setTo) {
        children.set(i, setTo);
    }

    /**
     * Copies this expression, replacing the children
     * @param children
     * @return A copy of this expression with the given children.
     * @throws ExprException
     */
    public abstract SBExpr copyWithDifferentChildren(List<SBExpr> children)
        throws ExprException;

    /**
     * {@inheritDoc}
     */
    public SBExpr copyWithDifferentChildren2(List<SBExpr> children) throws ExprException {
        return copyWithDifferentChildren(children);
    }

    /**
     * Children are refactored first, in order, and the node is then rebuilt from the results.
     * Subclasses that override refactor skip this path.
     */
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        List<SBExpr> refactored = new ArrayList<SBExpr>(children.size());
        for (SBExpr c : children)
            refactored.add(c.refactor(refactorCtxt));
        return copyWithDifferentChildren(refactored);
    }

    public double getPrecedence() {
        return Double.MAX_VALUE;
    }

}
