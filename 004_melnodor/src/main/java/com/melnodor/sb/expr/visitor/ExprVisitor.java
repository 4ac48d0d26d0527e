package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;

/**
 * Visitor for expressions.
 * This can be be used to walk a expression tree in order to perform some op
 * visiting each expr node
 */
public interface ExprVisitor {
    /**
     * called before when a node with childs is walked into
     * @param expr the expression
     * @return false if the children of this subtree should be ignored
     * @throws ExprException if something is up with this expression
     */
    public boolean visitEnter(SBExpr expr) throws ExprException;

    /**
     * called when all children of a node with childs were walked
     * @param expr the expression
     * @return false if somehow all traversing can be canceled
     * @throws ExprException if something is up with this expression
     */
    public boolean visitLeave(SBExpr expr) throws ExprException;

    /**
     * called in the leaves of the expression
     * @param expr the expression
     * @throws ExprException if something is up with this expression
     */
    public void visit(SBExpr expr) throws ExprException;
}
