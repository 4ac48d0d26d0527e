/*
 * Checks whether a bound expression calls any of the given functions by looking at three kinds of
 * node. Java method calls count under the name "calljava", while CFunctionCallExpr and aggregate
 * CFunction nodes count under their own names. Each node is unwrapped before the checks. On a
 * match, found is set and descent stops, and getName returns the matched name. When nothing
 * matches, getName holds the last name checked or null.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.CallJavaMethodCallExpr;

import java.util.Set;

/**
 * This visitor walks a bound expression and finds out whether it calls any
 * of the given functions
 */
public class FunctionsSearchVisitor implements BoundExprVisitor {
    private final Set<String> functions;
    private boolean found;
    /**
     * Set for every call node checked, so it names a listed function only while found is true.
     */
    private String illegalName;

    public FunctionsSearchVisitor(Set<String> functions) {
        this.functions = functions;
        found = false;
    }

    public boolean visitEnter(SBExpr expr) throws ExprException {
        if (!found) {
            // Unwrap as early as possible (i.e. in every node),
            // since some node types might themselves be wrapped (for src loc)
            AggregateExpr boundExpr = ((AggregateExpr) expr)
                    .getUnwrappedVersion();

            if (boundExpr instanceof CallJavaMethodCallExpr) {
                illegalName = "calljava";
                if (functions.contains(illegalName)) {
                    found = true;
                    return false;
                }
            }

            if (boundExpr instanceof CFunctionCallExpr) {
                illegalName = boundExpr.getNameString();
                if (functions.contains(illegalName)) {
                    found = true;
                    return false;
                }
            }
            if (boundExpr instanceof AbstractAggregateExprs.CFunction) {
                illegalName = ((AbstractAggregateExprs.CFunction) boundExpr).getFunctionName();
                if (functions.contains(illegalName)) {
                    found = true;
                    return false;
                }
            }
            return true;
        }
        // Once a match is found, every later node is skipped.
        return false;
    }

    public boolean visitLeave(SBExpr expr) throws ExprException {
        return true;
    }

    public void visit(SBExpr expr) throws ExprException {
        // nothing to do here
    }

    public boolean found() {
        return found;
    }

    public String getName() {
        return illegalName;
    }

    /**
     * Clears both the flag and the name for the next walk; the function set is kept.
     */
    public void reset() {
        found = false;
        illegalName = null;
    }
}
