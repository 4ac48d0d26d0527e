package com.melnodor.sb.qt.gen;

import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

/**
 * A plan for executing a query against a table.  A plan decides which index is used,
 * the order of the returned rows and how the query is executed, and is given a score
 * so that plans can be compared.
 *
 */
public abstract class QueryPlan {

    /**
     * The table whose query is being represented by this plan.
     */
    protected final PlannableTable qt;
    private final QueryTypecheckInfo.QueryScope queryScope;

    /**
     * Starts with a comma so it can be appended after a preceding clause of a warning message.
     */
    protected final static String ORDER_WARNING_EXPLANATION =
            ", which is likely to be slow; an order specification on this query may be preventing StreamBase from optimizing the query using the predicate.";

    protected QueryPlan(PlannableTable qt, QueryTypecheckInfo.QueryScope queryScope) {
        this.qt = qt;
        this.queryScope = queryScope;
    }

    /**
     * @return The order for any row returned by this plan.
     */
    public abstract OrderDefinition getOrder();

    /**
     * @return A score for this execution plan.
     */
    public abstract long score();

    /**
     * @return true if this plan is able to update the underlying table.
     */
    public boolean canUpdate() {
        // Plans are read-only unless a subclass overrides this.
        return false;
    }

    protected QueryTypecheckInfo.QueryScope getQueryScope() {
        return queryScope;
    }

    public abstract void printWhere(SQLRep rep, Operator op);
    public abstract void printOrderBy(SQLRep rep, Operator op);
    public abstract QueryCursor execute(final TableConsumerGen tc, final CursorContext ctxt);
    public abstract String explain();

    @Override
    public String toString() {
        // Calls the abstract explain() and score(), so a subclass must be able to answer both
        // whenever it is printed.
        return explain() + " (score=" + score() + " query-scope=" + queryScope + getAttributes() + ")";
    }

    protected String getAttributes() {
        return "";
    }

    protected abstract TableIndex getIndex();

    protected void printOrderByForIndex(SQLRep rep, Operator op, TableIndex index, Direction dir) {
        IndexType type;

        if(qt instanceof AppQueryTable) {
            AppQueryTable aqt = (AppQueryTable) qt;
            // For the primary index of a materialized window, no ORDER BY is printed.
            if(aqt.getOriginalItem() != null && aqt.getOriginalItem() instanceof AppMaterializedWindow && index == aqt.getPrimaryIndex()) {
                return;
            }
        }

        type = index.getType();
        // Only BTREE indexes print an ORDER BY. For example, key fields a and b with DESCENDING
        // print "ORDER BY a, b DESC", with each field prefixed by "metadata." for a metadata
        // index.
        if(type == IndexType.BTREE) {
            rep.print("ORDER BY ");
            for(int i = 0; i < index.getKeySchema().getFieldCount(); i++) {
                if(i != 0) {
                    rep.print(", ");
                }
                if(index.isMetaDataIndex()) {
                    rep.printIdentifier(QueryMetaData.QUALIFIER).print(".");
                }
                rep.printIdentifier(index.getKeySchema().getField(i).getName());
            }
            if(dir == Direction.DESCENDING) {
                rep.print(" DESC");
            }
            rep.println();
        }
    }
}
