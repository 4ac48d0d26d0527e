/*
 * Records whether any TupleFieldRef leaf names one of the given fields, matching names exactly
 * through Set.contains. Once a match is found, visitEnter returns false so later subtrees are
 * skipped. foundAny reads the result, and reset clears it so the visitor can be reused with the
 * same field set.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;

import java.util.Set;

/**
 * This visitor finds out whether a bound expression (SBExpr) refers to
 * any of the given fields.
 */
public class DependentExprSearchVisitor implements BoundExprVisitor {
    private final Set<String> fields;
    private boolean found;
    
    public DependentExprSearchVisitor(Set<String> fields) {
        this.fields = fields;
        found = false;
    }

    /**
     * After a match, no further subtree is entered.
     */
    public boolean visitEnter(SBExpr expr) throws ExprException {
        return !found;
    }

    public boolean visitLeave(SBExpr expr) throws ExprException {
        return true;
    }

    public void visit(SBExpr expr) throws ExprException {
        if (!found) {
            if (expr instanceof TupleFieldRef) {
                TupleFieldRef tupleRef = (TupleFieldRef) expr;
                if (fields.contains(tupleRef.getFieldName())) found = true;
            }
        }
    }

    public boolean foundAny() {
        return found;
    }

    public void reset() {
        found = false;
    }
}
