/*
 * Wraps another query plan so that its cursor is sorted by an order definition, while index lookup
 * and WHERE and ORDER BY printing pass through to the wrapped plan.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public class SortPlan extends QueryPlan {

    private final QueryPlan origPlan;
    private final OrderDefinition order;
    
    /**
     * Sorts the results of {@code origPlan}
     */
    public SortPlan(QueryPlan origPlan, OrderDefinition order, QueryTypecheckInfo.QueryScope queryScope) {
        super(origPlan.qt, queryScope);
        this.origPlan = origPlan;
        this.order = order;
    }
    
    @Override
    public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
        QueryCursor orig = origPlan.execute(tc, cursorCtxt);
        // The wrapped plan's cursor is reused with sorting added rather than replaced.
        orig.addSorting(order);
        return orig;
    }

    @Override
    public String explain() {
        return origPlan.explain() + " then sorted by " + order;
    }

    @Override
    protected TableIndex getIndex() {
        return origPlan.getIndex();
    }

    @Override
    public void printOrderBy(SQLRep rep, Operator op) {
        origPlan.printOrderBy(rep, op);
    }

    @Override
    public void printWhere(SQLRep rep, Operator op) {
        origPlan.printWhere(rep, op);
    }

    @Override
    public long score() {
        // The score is 7 below the wrapped plan's, so adding a sort always lowers it by that fixed
        // amount.
        return origPlan.score() - 7;
    }

    @Override
    public OrderDefinition getOrder() {
        // Reports this plan's sort order rather than the wrapped plan's.
        return order;
    }
    
}
