/*
 * Marker interface: an ExprVisitor type that adds no methods.
 */
package com.melnodor.sb.expr.visitor;

public interface UnboundExprVisitor extends ExprVisitor {

}
