package com.melnodor.sb.expr;

import com.melnodor.sb.expr.visitor.Visitable;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.List;

/**
 * A node of the parsed expression tree, carrying a source location for error messages and
 * accepting visitors. The targeting and naming methods return an expression instead of changing
 * this one; setStringRep is the one setter shown.
 */
public interface SBExpr extends LocatedItem, Visitable {
    /**
     * Returns a {@link String} representation for this expression item, useful
     * for error messages.
     * 
     * @return a {@link String} useful for error messages.
     */
    public String getNameString();

    /**
     * Returns a {@link LocatedString} name for this expression item.
     * This is used for error messages, and as the default alias value if
     * the expression element does not have a user-supplied value.
     * 
     * @return a {@link LocatedString} default alias for this expression
     *          item.
     */
    public LocatedString getName();

    /**
     * Get the user-specified target alias for this expression.  The return
     * value may be null if the user did not explicitly alias this
     * expression; a client may then invoke getName to generate some kind
     * of default name.
     * 
     * @return An {@link AsTarget} target for this expression (and possibly
     *   its children), or null if not set.
     */
    public AsTarget getTarget();
    
    /**
     * return a list of the children expressions of the current expression
     * if any.
     * 
     * @return list of the children expressions of the current expression, or
     *   an empty list if the current expression has no children expressions.
     */
    public List <? extends SBExpr> getChildren();

    /**
     * return the child expression of the current expression that has the
     * given index.
     * 
     * @return the child expression of the current expression that has the
     *   given index.
     */
    public SBExpr getChild(int whichIndex);

    /**
     * return a new expression which is this expression with a new target
     * alias set for it (note that unlike {@link #createTargetedExpr} this
     * call will always replace it.)
     * 
     * @param target new target alias for the current expression
     * @return a new expression which is this expression with a new target
     *   alias set for it.
     * @throws ExprException if the target and expression do not match.
     */
    SBExpr unconditionallyCreateTargetedExpr(AsTarget target)
        throws ExprException;
    
    /**
     * return a new expression which is this expression with a new target
     * alias set for it, unless this expression already has a target alias
     * set, in which case this is simply returned as-is.
     * 
     * @param target new target alias for the current expression
     * @return a new expression which is this expression with a new target
     *   alias set for it.
     * @throws ExprException if the target and expression do not match.
     */
    SBExpr createTargetedExpr(AsTarget target) throws ExprException;

    /**
     * return a new expression which is this expression with the given name.
     */
    SBExpr createNamedExpr(LocatedString name) throws ExprException;

    /**
     * return a new expression which is this expression with the given name.
     */
    SBExpr createNamedExpr(String name) throws ExprException;

    /**
     * Reports whether this expression has already been bound, as opposed to still being a
     * parse-tree form.
     */
    boolean isBound();

    /**
     * Binding that may yield several aggregate expressions. Compare isList, which reports whether
     * this expression stands for one entry per result of a star operator.
     */
    List <? extends AggregateExpr> bindList(ExprContext ctxt)
        throws ExprException;

    /**
     * Binding that yields exactly one aggregate expression. Sugar.constructBoundVersion calls it
     * once for each original argument, so a failure here surfaces as an ExprException from that
     * call.
     */
    AggregateExpr bindSingle(ExprContext ctxt)
        throws ExprException;
    
    /**
     * Returns the rewritten expression under the given context; failures are reported as
     * ExprException.
     */
    SBExpr refactor(RefactorContext ctxt)
        throws ExprException;

    /**
     * @return true iff this expression represents a list of expressions, one
     *         for each result produced by a {@code *} operator.
     */
    boolean isList();

    /**
     * @return true iff this expression represents a star expression, either a
     *         bare star, or one qualified with a source name
     */
    boolean isStarExpr();
    
    /**
     * Indexes passed to getChild should stay below this count.
     */
    int getChildCount();

    /**
     * Get the string representation that describes this expression.
     * This may be calculated as necessary, based on sub-expressions,
     * or may currently be the intended query text.
     * 
     * @return String representation for this expression.
     */
    String getStringRep();

    /**
     * Get the string representation that describes this expression.
     * This may be calculated as necessary, based on sub-expressions,
     * or may currently be the intended query text, mapping any symbols
     * or macros found with values from the given source map.
     * 
     * @param aliases source map to consult in the location of macro values.
     * @return String representation for this expression, with macro
     *        name substitution performed to the extent possible.
     */
    String getStringRep(final LocatedStringMap aliases);

    /**
     * Typically used by binding calls to populate the string representation;
     * may be used in other rewriting contexts to make the query text representative
     * of what is actually processed.
     * 
     * @param stringRep String representation for this expression.
     */
    void setStringRep(String stringRep);
    
    /**
     * Get the calculated precedence level for this expression element,
     * to aid in parentheses-aware output.
     * 
     * @return Precedence level for this lexical element, as an approximation
     *         of how strongly it binds to sibling subexpressions.
     */
    double getPrecedence();
    
    /**
     * Builds a copy of this expression with the given children in place of its own. ExprException
     * reports children that do not fit this expression.
     */
    SBExpr copyWithDifferentChildren2(List <SBExpr> newChildren) throws ExprException;
}
