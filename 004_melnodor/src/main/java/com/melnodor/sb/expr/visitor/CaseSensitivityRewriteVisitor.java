/*
 * Rebuilds a bound expression tree so that its string leaves evaluate in lowercase. Literal
 * strings are replaced by lowercased literals, other string leaves are wrapped in Lower, and list
 * leaves are wrapped in LOWER_LIST. Nodes with children are not changed in place. visitEnter
 * pushes a list for the node's children, and visitLeave pops that list, copies the node with the
 * rewritten children, and adds the copy to its parent's list. After a walk, getResult returns the
 * new root, and reset clears leftover state before the visitor is reused.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.StringFunctions;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Expr rewriting visitor which rewrites all static and dynamic string values as
 * lowercase (so that their evaluation ignores case).
 */
public class CaseSensitivityRewriteVisitor implements BoundExprVisitor {
    /**
     * The node most recently entered or rebuilt; once the walk is over it holds the rewritten
     * root.
     */
    private AggregateExpr currentParent = null;    

    /**
     * One list per open node with children; the top list collects the rewritten children of the
     * innermost one.
     */
    private final Stack<List<AggregateExpr>> childrenStack = new Stack<List<AggregateExpr>>();

    public boolean visitEnter(SBExpr expr) throws ExprException {
        AggregateExpr boundExpr = (AggregateExpr) expr;
        currentParent = boundExpr;        
        if (expr.getChildCount() > 0) {
            // the rewritten children of this node are collected here, since
            // the node itself is not changed but copied with new children
            final List<AggregateExpr> curChildren = new ArrayList<AggregateExpr>(
                    expr.getChildCount());
            // Pushed before the children are walked, so each child's visitLeave adds its result to
            // this list through peek().
            childrenStack.push(curChildren);
            
            // For an 'if', only the condition is rewritten
            if (expr instanceof CLogicalOp.If) {
                // First handle the condition
                expr.getChild(0).accept(this);
                
                // The then and else children are kept as they are
                curChildren.add(boundExpr.getChild(1));
                // The condition is walked first so its rewritten node lands in slot 0 ahead of the
                // two branches, preserving child order for copyWithDifferentChildren.
                curChildren.add(boundExpr.getChild(2));
                // Returning false keeps the walker from descending into the children again, since
                // curChildren is already complete.
                return false;
            }
        }

        return true;
    }

    public boolean visitLeave(SBExpr expr) throws ExprException {
        AggregateExpr boundExpr = (AggregateExpr) expr;
        AggregateExpr newNode = null;

        if (expr.getChildCount() == 0) {
            assert(expr == currentParent);
            
            if (boundExpr.getType() == CType.STRING) {
                // A constant string is folded into a lowercased literal now; an EvalException from
                // reading it is rethrown as an ExprException at the node's location.
                if (boundExpr.isStaticallyEvaluatable()) {
                    try {
                        newNode = CValue.literal(((String) boundExpr.getStaticValue())
                                .toLowerCase());
                    } catch (EvalException e) {
                        throw new ExprException(expr.getLocation(), "Error rewriting expr " + expr, e);
                    }
                } else {
                    newNode = new StringFunctions.Lower(boundExpr.getLocation(), boundExpr);
                }
            } else if (boundExpr.getType() == CType.LIST) {
                // List leaves are wrapped with LOWER_LIST, typechecked in the builtin environment.
                newNode= CAnyListOp.LOWER_LIST.instantiate(expr.getLocation(), new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv()), new AggregateExpr[] { boundExpr});
            } else {
                // Leaves of any other type are kept unchanged.
                newNode = boundExpr;
            }
        } else {
            List<AggregateExpr> curChildren = childrenStack.pop();

            // The popped list is the one pushed for this node in visitEnter, holding the rewritten
            // children in order.
            newNode = boundExpr.copyWithDifferentChildren(curChildren);
        }
        currentParent = newNode;
        // At the root the stack is empty, so the new node is left only in currentParent for
        // getResult.
        if (!childrenStack.isEmpty()) {
            childrenStack.peek().add(newNode);
        }

        return true;
    }

    public void visit(SBExpr expr) {
        Msg.debug("do nothing");
    }

    public AggregateExpr getResult() {
        assert childrenStack.isEmpty() : "expected children stack to be emtpy";
        return currentParent;
    }

    public void reset() {
        childrenStack.clear();
        currentParent = null;
    }
}
