package com.melnodor.sb.expr.visitor;

/**
 * Visitor for Bound expressions (SBExpr).
 * This can be be used to walk a expression tree in order to perform some op
 * visiting each expr node
 */
public interface BoundExprVisitor extends ExprVisitor {

}
