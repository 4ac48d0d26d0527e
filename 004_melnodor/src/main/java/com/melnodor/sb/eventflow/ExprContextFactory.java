/*
 * Hides how an ExprContext is created behind a single factory method.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.ExprContext;

public interface ExprContextFactory {

    public ExprContext newExprContext();
}
