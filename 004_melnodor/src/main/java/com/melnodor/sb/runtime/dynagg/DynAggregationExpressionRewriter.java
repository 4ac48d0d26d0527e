/*
 * Rewrites a bound aggregate expression tree bottom-up. count_distinct is always replaced. When an
 * order id is supplied, firstval, lastval, unique and unique-with-count are replaced by ordered
 * dyn-agg variants. visitEnter pushes a child list and a changed flag for each node with children.
 * visitLeave pops them, builds the node's replacement, appends it to the parent's list and ORs its
 * changed state into the parent's flag, so a parent is copied only when something below it
 * changed. After the root is left, getResult returns the rewritten root, and reset prepares the
 * instance for reuse.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.op.CUniqueAggregates;
import com.melnodor.sb.expr.visitor.BoundExprVisitor;
import com.melnodor.sb.runtime.dynagg.function.CountDistinctDynAgg;
import com.melnodor.sb.runtime.dynagg.function.FirstValOrdered;
import com.melnodor.sb.runtime.dynagg.function.LastValOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueWithCountOrdered;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class replaces "standard" aggregate functions with dynAgg equivalents.
 * 
 */
class DynAggregationExpressionRewriter implements BoundExprVisitor {
    private static final Logger _LOGGER = LoggerFactory.getLogger(DynAggregationExpressionRewriter.class);

    /**
     * When present, this expression becomes the ordering argument of the ordered variants. When
     * empty, firstval, lastval and the unique functions keep their node type.
     */
    private final Optional<AggregateExpr> orderId;

    /**
     * A simple transparent wrapper over a boolean value
     */
    private static class BoolWrapper {
        /**
         * Mutable so the flag on top of changedFlags can be updated in place through
         * peek().or(...).
         */
        private boolean val;

        BoolWrapper(boolean val) {
            this.val = val;
        }

        void or(boolean rightChild) {
            val = (val || rightChild);
        }

        @Override
        public String toString() {
            return Boolean.toString(val);
        }
    }


    /**
     * Holds the last node entered or left. After the root's visitLeave this is the rewritten root.
     */
    private AggregateExpr currentParent = null;

    /** a stack entry per ancestor level that we're in */
    private final Stack<List<AggregateExpr>> childrenStack = new Stack<>();

    /** a stack entry per ancestor level that we're in */
    private final Stack<BoolWrapper> changedFlags = new Stack<>();

    DynAggregationExpressionRewriter(Optional<AggregateExpr> orderId) {
        this.orderId = orderId;
    }

    /* (non-Javadoc)
     * 
     * @see com.melnodor.sb.expr.visitor.BoundExprVisitor#visitEnter(com.melnodor.sb.expr.SBExpr) */
    @Override
    public boolean visitEnter(SBExpr expr) throws ExprException {
        assert (expr instanceof AggregateExpr) : expr;
        AggregateExpr boundExpr = (AggregateExpr) expr;

        currentParent = boundExpr;
        // Leaf nodes push nothing, so each visitLeave branch that pops unconditionally relies on
        // its function having at least one child.
        if (boundExpr.getChildCount() > 0) {
            List<AggregateExpr> curChildren = new ArrayList<>(expr.getChildCount());
            childrenStack.push(curChildren);
            changedFlags.push(new BoolWrapper(false));
        }
        return true;
    }

    /* (non-Javadoc)
     * 
     * @see com.melnodor.sb.expr.visitor.BoundExprVisitor#visitLeave(com.melnodor.sb.expr.SBExpr) */
    @Override
    public boolean visitLeave(SBExpr expression) throws ExprException {
        assert (expression instanceof AggregateExpr) : expression;
        AggregateExpr boundExpr = (AggregateExpr) expression;
        AggregateExpr newNode = boundExpr;
        boolean changed = false;

        String functionName = boundExpr.getNameString();
        // Example with an order id, sum(lastval(x)): x is left first and joins lastval's list
        // unchanged. lastval becomes LastValOrdered(x, orderId) with changed true, which joins
        // sum's list and sets sum's flag. sum is then copied with the new child, and that copy is
        // the result.
        if ("lastval".equals(functionName)) {

            if (orderId.isPresent()) {
                List<AggregateExpr> curChildren = childrenStack.pop();
                changedFlags.pop();
                assert (curChildren.size() == 1) : "expected 1 child, found " + curChildren.size();
                // The lone child becomes the value argument. The popped flag is ignored because
                // the node is replaced anyway.
                newNode = new LastValOrdered(expression.getLocation(), curChildren.get(0), orderId.get());
                changed = true;
            } else {
                // Without an order id the node keeps its type, but it is still copied if a child
                // below it was replaced.
                BoolWrapper childrenChanged = changedFlags.pop();
                List<AggregateExpr> curChildren = childrenStack.pop();
                changed = childrenChanged.val;
                if (changed) {
                    newNode = boundExpr.copyWithDifferentChildren(curChildren);
                }
                _LOGGER.debug("Not rewriting {} FIX THIS - QRT: SB-46605", functionName);
            }
        } else if ("firstval".equals(functionName)) {
            if (orderId.isPresent()) {
                List<AggregateExpr> curChildren = childrenStack.pop();
                changedFlags.pop();
                assert (curChildren.size() == 1) : "expected 1 child, found " + curChildren.size();
                newNode = new FirstValOrdered(expression.getLocation(), curChildren.get(0), orderId.get());
                changed = true;
            } else {
                BoolWrapper childrenChanged = changedFlags.pop();
                List<AggregateExpr> curChildren = childrenStack.pop();
                changed = childrenChanged.val;
                if (changed) {
                    newNode = boundExpr.copyWithDifferentChildren(curChildren);
                }
                _LOGGER.debug("Not rewriting {} FIX THIS - QRT: SB-46605", functionName);
            }
        } else if ("count_distinct".equals(functionName)) {

            // This rewrite does not depend on the order id.
            List<AggregateExpr> curChildren = childrenStack.pop();
            changedFlags.pop();
            assert (curChildren.size() == 1) : curChildren;
            newNode = new CountDistinctDynAgg(expression.getLocation(), curChildren.get(0));
            changed = true;

        } else if (!CUniqueAggregates.UniqueAgg.NAME.equals(functionName)
                && !CUniqueAggregates.UniqueWithCountAgg.NAME.equals(functionName)) {
            // Leaves pushed no stack entries in visitEnter, so they pop nothing here and report no
            // change.
            if (boundExpr.getChildCount() > 0) {

                BoolWrapper childrenChanged = changedFlags.pop();
                List<AggregateExpr> curChildren = childrenStack.pop();
                changed = childrenChanged.val;
                if (changed) {
                    newNode = boundExpr.copyWithDifferentChildren(curChildren);
                }
            } else {
                // new node initialized as boundExpr above
                changed = false;
            }
        } else {
            if (orderId.isPresent()) {
                String rewrittenName = CUniqueAggregates.UniqueAgg.NAME.equals(functionName)
                        ? UniqueOrdered.NAME : UniqueWithCountOrdered.NAME;

                List<AggregateExpr> curChildren = childrenStack.pop();
                assert (curChildren.size() == 2) : "expected 2 children, found " + curChildren.size();

                BoolWrapper childrenChanged = changedFlags.pop();

                // With two children, toArray fills slots 0 and 1 of the size-3 array and nulls
                // slot 2. Slot 2 is then overwritten, giving (arg0, arg1, orderId).
                AggregateExpr[] newChildren = curChildren.toArray(new AggregateExpr[3]);
                newChildren[2] = orderId.get();

                // If no operator matches the ordered name with three arguments, the original
                // function is kept and copied only when its children changed.
                try {
                    newNode = (AggregateExpr) CStandardAggregates.get().findOp(expression.getLocation(), rewrittenName,
                            null, newChildren);
                    changed = true;
                } catch (ExprException e) {
                    Msg.debug("Rewriting unique() failed. Functions may not work properly in multi-shards case");

                    changed = childrenChanged.val;
                    if (changed) {
                        newNode = boundExpr.copyWithDifferentChildren(curChildren);
                    }
                }
            } else {
                BoolWrapper childrenChanged = changedFlags.pop();
                List<AggregateExpr> curChildren = childrenStack.pop();
                changed = childrenChanged.val;
                if (changed) {
                    newNode = boundExpr.copyWithDifferentChildren(curChildren);
                }
                _LOGGER.debug("Not rewriting {} FIX THIS - QRT: SB-46605", functionName);
            }
        }

        // Set before updating the parent, so that after the root is left getResult sees the
        // replacement.
        currentParent = newNode;
        // The stack is empty only after leaving the root, which has no parent list to join.
        if (!childrenStack.isEmpty()) {
            childrenStack.peek().add(newNode);
            changedFlags.peek().or(changed);
        }
        return true;
    }

    /* (non-Javadoc)
     * 
     * @see com.melnodor.sb.expr.visitor.BoundExprVisitor#visit(com.melnodor.sb.expr.SBExpr) */
    @Override
    public void visit(SBExpr expr) throws ExprException {
        Msg.debug("do nothing while visiting ");
    }

    AggregateExpr getResult() {
        return currentParent;
    }

    /**
     * An exception in mid-traversal would leave entries on the stacks; this clears them before the
     * next rewrite.
     */
    void reset() {
        childrenStack.clear();
        changedFlags.clear();
        currentParent = null;
    }
}
