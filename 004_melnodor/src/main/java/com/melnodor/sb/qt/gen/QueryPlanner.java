/*
 * Picks an execution plan for a query on a table from its WHERE predicate and required row order.
 * The predicate's top-level conjuncts are read as single-field conditions on the table's tuple.
 * From these, candidates are built per index: an equality plan on the whole key, range plans on
 * B-tree indexes in both directions, and all-rows scans. Each candidate is wrapped in a sort when
 * its order does not satisfy the request, and the highest score wins. Updates skip this choice and
 * must bind the whole primary key by equality.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses how a query on a table is executed: which index is used and how (all key fields
 * equal, a key range, or every row), in which direction, and which part of the predicate is
 * checked row by row. Each candidate plan gets a score; the best one is used. A query that must
 * return rows in an order its index does not give is sorted afterwards ({@link SortPlan}).
 */
public final class QueryPlanner {

    /** What the plan is for. */
    public enum Flag {
        /** Reading or deleting rows. */
        NONE,
        /** Updating a row: the plan must find it by equality on the whole primary key. */
        UPDATE
    }

    /** No plan satisfies the query, e.g. an update not bound to one primary key. */
    public static class NoQueryPlanException extends Exception {
        private static final long serialVersionUID = 8526651683123419051L;

        public NoQueryPlanException(String message) {
            super(message);
        }

        public NoQueryPlanException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A predicate cannot be used with an index. */
    public static class PlanFailedException extends Exception {
        private static final long serialVersionUID = -1770327815405926811L;

        public PlanFailedException(String message) {
            super(message);
        }
    }

    /**
     * Scores leave gaps so equality plans always outrank range plans, which always outrank full
     * scans. Each plan adds small adjustments within its band for key length, bounds and
     * direction.
     */
    private static final long SCORE_PRIMARY_EQUALITY = 1000;
    private static final long SCORE_EQUALITY = 500;
    private static final long SCORE_RANGE = 100;
    private static final long SCORE_ALL_ROWS = 0;

    private QueryPlanner() {
    }

    /**
     * @param where the predicate over the table's tuple, or null for every row
     * @param order the order the rows must come in; {@link OrderDefinition#NONE} for any
     */
    public static QueryPlan plan(PlannableTable qt, CExpr where, OrderDefinition order, Flag flag,
                                 QueryTypecheckInfo.QueryScope queryScope) throws NoQueryPlanException {
        // Null is treated as "any order", so the later order.isEmpty() calls never meet null.
        if (order == null) {
            order = OrderDefinition.NONE;
        }
        TupleHandle th = qt.getTupleHandle();
        List<CExpr> conjuncts = PredicateInspector.conjuncts(where);
        List<PredicateInspector.FieldCondition> conditions = new ArrayList<>();
        // Conjuncts that do not read as a single-field condition are skipped here. They still stay
        // in conjuncts, so every plan checks them row by row as part of its remaining predicate.
        for (CExpr c : conjuncts) {
            PredicateInspector.FieldCondition fc = PredicateInspector.fieldCondition(c, th);
            if (fc != null) {
                conditions.add(fc);
            }
        }

        // An update accepts only an equality plan on the primary index. If the primary index is
        // null or some key field lacks an equality conjunct, equalityPlan returns null and the
        // update fails.
        if (flag == Flag.UPDATE) {
            PrimaryEqualityPlan p = equalityPlan(qt, qt.getPrimaryIndex(), where, conjuncts, conditions, queryScope, true);
            if (p == null) {
                throw new NoQueryPlanException(Msg.format(
                    "An update of table {0} needs the whole primary key bound by equality", qt.getName()));
            }
            return p;
        }

        List<QueryPlan> candidates = new ArrayList<>();
        for (TableIndex index : indexes(qt)) {
            // Metadata indexes give no equality or range candidates.
            if (index.isMetaDataIndex()) {
                continue;
            }
            QueryPlan p = equalityPlan(qt, index, where, conjuncts, conditions, queryScope, false);
            if (p != null) {
                candidates.add(p);
            }
            if (index.getType() == IndexType.BTREE) {
                for (Direction dir : new Direction[] { Direction.ASCENDING, Direction.DESCENDING }) {
                    p = rangePlan(qt, index, where, conjuncts, conditions, dir, queryScope);
                    if (p != null) {
                        candidates.add(p);
                    }
                }
            }
        }
        // Every index from indexes() gets an ascending all-rows plan, and B-tree indexes a
        // descending one too. So candidates is empty only when the table has no index at all.
        for (TableIndex index : indexes(qt)) {
            candidates.add(new AllRowsPlan(qt, index, where, Direction.ASCENDING, queryScope));
            if (index.getType() == IndexType.BTREE) {
                candidates.add(new AllRowsPlan(qt, index, where, Direction.DESCENDING, queryScope));
            }
        }

        QueryPlan best = null;
        // Scores are compared after any sort has been added. Because the comparison is strict, a
        // tie keeps the earlier candidate: per index, equality first, then ascending and
        // descending range, with all-rows plans last.
        for (QueryPlan p : candidates) {
            QueryPlan ordered = inOrder(p, order, queryScope);
            if (best == null || ordered.score() > best.score()) {
                best = ordered;
            }
        }
        if (best == null) {
            throw new NoQueryPlanException(Msg.format("Table {0} has no index to query", qt.getName()));
        }
        return best;
    }

    /**
     * The primary index comes first, and the set drops it if getIndexes() lists it again. A null
     * primary index or null list contributes nothing.
     */
    private static List<TableIndex> indexes(PlannableTable qt) {
        Set<TableIndex> ret = new LinkedHashSet<>();
        if (qt.getPrimaryIndex() != null) {
            ret.add(qt.getPrimaryIndex());
        }
        if (qt.getIndexes() != null) {
            ret.addAll(qt.getIndexes());
        }
        return new ArrayList<>(ret);
    }

    /** The plan itself if it gives rows in the order asked for, else the plan then sorted. */
    private static QueryPlan inOrder(QueryPlan p, OrderDefinition order, QueryTypecheckInfo.QueryScope scope) {
        // No wrapping happens when no order is asked for or the plan's order is compatible with
        // the request. Otherwise a SortPlan reorders the plan's rows.
        if (order.isEmpty() || order.isCompatible(p.getOrder())) {
            return p;
        }
        return new SortPlan(p, order, scope);
    }

    private static PrimaryEqualityPlan equalityPlan(PlannableTable qt, TableIndex index, CExpr where,
                                                    List<CExpr> conjuncts,
                                                    List<PredicateInspector.FieldCondition> conditions,
                                                    QueryTypecheckInfo.QueryScope scope, boolean update) {
        if (index == null || index.isMetaDataIndex()) {
            return null;
        }
        String[] keys = index.getKeySchema().getFieldNames();
        CExpr[] values = new CExpr[keys.length];
        Set<CExpr> used = new LinkedHashSet<>();
        // Each key field, in key order, takes the first unused equality condition on it, and one
        // conjunct never serves two fields. Example: for index (a, b) and a == 1 && b == 2 && c >
        // 3, values become [1, 2] and the remaining predicate is c > 3. Any key field without an
        // equality makes the result null.
        for (int i = 0; i < keys.length; i++) {
            PredicateInspector.FieldCondition fc = find(conditions, keys[i], true, used);
            if (fc == null) {
                return null;
            }
            values[i] = fc.value;
            used.add(fc.conjunct);
        }
        return new PrimaryEqualityPlan(qt, index, where, values, remaining(conjuncts, used), update, scope);
    }

    private static PredicateInspector.FieldCondition find(List<PredicateInspector.FieldCondition> conditions,
                                                          String field, boolean equality, Set<CExpr> used) {
        // The first condition in conjunct order wins. isEquality() must match the flag exactly,
        // and conjuncts already used are skipped.
        for (PredicateInspector.FieldCondition fc : conditions) {
            if (fc.field.equals(field) && fc.isEquality() == equality && !used.contains(fc.conjunct)) {
                return fc;
            }
        }
        return null;
    }

    /**
     * Keeps the unused conjuncts in their original order. The result is null when every conjunct
     * was used by the index.
     */
    private static CExpr remaining(List<CExpr> conjuncts, Set<CExpr> used) {
        List<CExpr> rest = new ArrayList<>();
        for (CExpr c : conjuncts) {
            if (!used.contains(c)) {
                rest.add(c);
            }
        }
        return PredicateInspector.andTogether(rest);
    }

    /**
     * A range over a B-tree index: equalities on a prefix of its key, then at most a lower and
     * an upper bound on the next key field. Null if the predicate bounds no key field.
     */
    private static RangeBoundPlan rangePlan(PlannableTable qt, TableIndex index, CExpr where, List<CExpr> conjuncts,
                                            List<PredicateInspector.FieldCondition> conditions, Direction dir,
                                            QueryTypecheckInfo.QueryScope scope) {
        String[] keys = index.getKeySchema().getFieldNames();
        Location loc = where == null ? Location.NOWHERE : where.getLocation();
        RangeBoundSpec[] lower = new RangeBoundSpec[keys.length];
        RangeBoundSpec[] upper = new RangeBoundSpec[keys.length];
        Set<CExpr> used = new LinkedHashSet<>();
        int i = 0;
        // Equalities must cover a leading prefix of the key. The first key field without one ends
        // the prefix, and i is left at that field.
        for (; i < keys.length; i++) {
            PredicateInspector.FieldCondition fc = find(conditions, keys[i], true, used);
            if (fc == null) {
                break;
            }
            used.add(fc.conjunct);
            lower[i] = new RangeBoundSpec(loc, fc.value, fc.op, keys[i]);
            upper[i] = new RangeBoundSpec(loc, fc.value, fc.op, keys[i]);
        }
        int equalities = i;
        boolean bounded = false;
        // This step is skipped when equalities cover the whole key. The plan then has equalities
        // == keys.length and bounded stays false.
        if (i < keys.length) {
            PredicateInspector.FieldCondition lo = null;
            PredicateInspector.FieldCondition hi = null;
            // Only the first unused lower bound (> or >=) and the first unused upper bound (< or
            // <=) on the field are taken. Example: for a == 1 && b >= 2 && b < 9 && b > 0 on key
            // (a, b, c), lo is b >= 2 and hi is b < 9. The condition b > 0 stays in the remaining
            // predicate, and c gets BEGIN and END. The ascending score is 100 + 10 + 5 = 115.
            for (PredicateInspector.FieldCondition fc : conditions) {
                if (!fc.field.equals(keys[i]) || used.contains(fc.conjunct)) {
                    continue;
                }
                if ((fc.op == RangeBoundOp.GT || fc.op == RangeBoundOp.GE) && lo == null) {
                    lo = fc;
                } else if ((fc.op == RangeBoundOp.LT || fc.op == RangeBoundOp.LE) && hi == null) {
                    hi = fc;
                }
            }
            lower[i] = lo == null ? new RangeBoundSpec(loc, null, RangeBoundOp.BEGIN, keys[i])
                : new RangeBoundSpec(loc, lo.value, lo.op, keys[i]);
            upper[i] = hi == null ? new RangeBoundSpec(loc, null, RangeBoundOp.END, keys[i])
                : new RangeBoundSpec(loc, hi.value, hi.op, keys[i]);
            if (lo != null) {
                used.add(lo.conjunct);
            }
            if (hi != null) {
                used.add(hi.conjunct);
            }
            bounded = lo != null || hi != null;
            // Key fields after the bounded one are left open from BEGIN to END, so the scan covers
            // every value of them.
            for (int j = i + 1; j < keys.length; j++) {
                lower[j] = new RangeBoundSpec(loc, null, RangeBoundOp.BEGIN, keys[j]);
                upper[j] = new RangeBoundSpec(loc, null, RangeBoundOp.END, keys[j]);
            }
        }
        // A predicate that neither fixes a key prefix nor bounds the next field gives no range
        // plan. The all-rows plans cover that case.
        if (equalities == 0 && !bounded) {
            return null;
        }
        return new RangeBoundPlan(qt, index, where, lower, upper, equalities, bounded, remaining(conjuncts, used), dir,
                                  scope);
    }

    /** Elements of an index's order: the first {@code equalities} fields fixed, the rest in dir. */
    private static OrderDefinition order(TableIndex index, int equalities, Direction dir) {
        // Example: for an index ordered (a, b) with equalities 1 and DESCENDING, the result is (a
        // EQUAL, b reversed). An index without order elements gives NONE.
        OrderDefinition.OrderElement[] elements = index.getOrder().getElements();
        if (elements.length == 0) {
            return OrderDefinition.NONE;
        }
        OrderDefinition.OrderElement[] ret = new OrderDefinition.OrderElement[elements.length];
        for (int i = 0; i < elements.length; i++) {
            OrderDefinition.OrderElement e = elements[i];
            if (i < equalities) {
                ret[i] = new OrderDefinition.OrderElement(e.getField(), e.getOptions(), Direction.EQUAL);
            } else {
                ret[i] = dir == Direction.DESCENDING ? e.reverse() : e;
            }
        }
        return new OrderDefinition(ret);
    }

    /**
     * Yields, for example, "primary index (id)" or "index 2 (a, b)", as used by explain().
     */
    private static String keyString(TableIndex index) {
        return (index.isPrimary() ? "primary index" : "index " + index.getNumber()) + " ("
            + String.join(", ", index.getKeySchema().getFieldNames()) + ")";
    }

    /** Base of the plans here: the index used and the predicate checked on each row. */
    private abstract static class IndexPlan extends QueryPlan {
        protected final TableIndex index;
        protected final CExpr where;
        /**
         * The remaining predicate is evaluated on each row the index yields. The full where is
         * kept separately for printing.
         */
        protected final CExpr remaining;

        IndexPlan(PlannableTable qt, TableIndex index, CExpr where, CExpr remaining,
                  QueryTypecheckInfo.QueryScope scope) {
            super(qt, scope);
            this.index = index;
            this.where = where;
            this.remaining = remaining;
        }

        @Override
        protected TableIndex getIndex() {
            return index;
        }

        /** The part of the predicate the index does not take care of; null for none. */
        public CExpr getRemainingPredicate() {
            return remaining;
        }

        @Override
        public void printWhere(SQLRep rep, Operator op) {
            // This prints the full predicate, including the conjuncts the index already satisfies.
            if (where != null) {
                rep.print("WHERE ").print(where, op).println();
            }
        }

        /**
         * No ORDER BY is printed by default. Range and all-rows plans override this to print their
         * index order.
         */
        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
        }

        protected QueryCursor cursor(TableConsumerGen tc, CursorContext ctxt, TableCursorGen gen, CExpr predicate) {
            return new ObjectQueryCursor(tc, ctxt, gen, predicate);
        }
    }

    /** Every key field of an index bound by equality; a unique index gives at most one row. */
    public static class PrimaryEqualityPlan extends IndexPlan {
        /**
         * These are the values of the index's key fields, in key order, as found by equalityPlan.
         */
        private final CExpr[] keyValues;
        private final boolean update;

        PrimaryEqualityPlan(PlannableTable qt, TableIndex index, CExpr where, CExpr[] keyValues, CExpr remaining,
                            boolean update, QueryTypecheckInfo.QueryScope scope) {
            super(qt, index, where, remaining, scope);
            this.keyValues = keyValues;
            this.update = update;
        }

        /** The values of the key fields, named after the fields. */
        public NamedSimpleExprBindings getKeyExprs() {
            return new NamedSimpleExprBindings(qt, keyExprList());
        }

        private List<TargetedSimpleExpr> keyExprList() {
            String[] keys = index.getKeySchema().getFieldNames();
            List<TargetedSimpleExpr> ret = new ArrayList<>(keys.length);
            for (int i = 0; i < keys.length; i++) {
                ret.add(keyValues[i].createNamedSimpleExpr(keys[i]));
            }
            return ret;
        }

        @Override
        public boolean canUpdate() {
            // Updating also requires the index to be the primary one. Only plan() ever sets
            // update, and only with the primary index.
            return update && index.isPrimary();
        }

        @Override
        public OrderDefinition getOrder() {
            // Every key field is fixed by equality. Only order elements beyond the key's field
            // count keep an ascending direction.
            return order(index, index.getKeySchema().getFieldCount(), Direction.ASCENDING);
        }

        @Override
        public long score() {
            // Example: an equality on a primary key of two fields scores 1002, and on a secondary
            // index of three fields, 503.
            return (index.isPrimary() ? SCORE_PRIMARY_EQUALITY : SCORE_EQUALITY) + index.getKeySchema().getFieldCount();
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext ctxt) {
            RowPopulator keyPop = new RowPopulator(tc, keyExprList(), Collections.<TargetedSimpleExpr>emptyList());
            // An update hands the key values and remaining predicate to the table's primary-key
            // updater instead of opening a read cursor.
            if (update) {
                return tc.getPrimaryKeyUpdater(ctxt, keyPop, remaining);
            }
            return cursor(tc, ctxt, new FactoriedEqualsCursorGen(tc, index.getNumber(), keyPop, getQueryScope()), remaining);
        }

        @Override
        public String explain() {
            return "equality on " + keyString(index);
        }
    }

    /** A key range of a B-tree index. */
    public static class RangeBoundPlan extends IndexPlan {
        private final RangeBoundSpec[] lower;
        private final RangeBoundSpec[] upper;
        private final int equalities;
        private final boolean bounded;
        private final Direction dir;

        RangeBoundPlan(PlannableTable qt, TableIndex index, CExpr where, RangeBoundSpec[] lower,
                       RangeBoundSpec[] upper, int equalities, boolean bounded, CExpr remaining, Direction dir,
                       QueryTypecheckInfo.QueryScope scope) {
            super(qt, index, where, remaining, scope);
            this.lower = lower;
            this.upper = upper;
            this.equalities = equalities;
            this.bounded = bounded;
            this.dir = dir;
        }

        @Override
        public OrderDefinition getOrder() {
            return order(index, equalities, dir);
        }

        @Override
        public long score() {
            // Descending scans come second when they do as well.
            return SCORE_RANGE + 10L * equalities + (bounded ? 5 : 0) - (dir == Direction.DESCENDING ? 1 : 0);
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext ctxt) {
            // Each bound supplies a row populator and prefix length for the range cursor. It can
            // also supply an extra predicate for what the index range cannot express.
            RangeBound lo = new RangeBound(qt, index, lower);
            RangeBound hi = new RangeBound(qt, index, upper);
            // The remaining predicate and both extra predicates are and-ed together. Any null part
            // is dropped by andTogether, and the result is null when all three are null.
            List<CExpr> checks = new ArrayList<>();
            checks.add(remaining);
            checks.add(lo.getExtraPredicate());
            checks.add(hi.getExtraPredicate());
            TableCursorGen gen = new FactoriedRangeCursorGen(tc, index.getNumber(), lo.getRowPopulator(tc),
                lo.getPrefixLength(), hi.getRowPopulator(tc), hi.getPrefixLength(), dir, getQueryScope());
            return cursor(tc, ctxt, gen, PredicateInspector.andTogether(checks));
        }

        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
            printOrderByForIndex(rep, op, index, dir);
        }

        @Override
        public String explain() {
            StringBuilder b = new StringBuilder("range of ").append(keyString(index)).append(" from");
            for (RangeBoundSpec s : lower) {
                b.append(' ').append(s);
            }
            b.append(" to");
            for (RangeBoundSpec s : upper) {
                b.append(' ').append(s);
            }
            return b.append(dir == Direction.DESCENDING ? " descending" : "").toString();
        }
    }

    /** Every row of an index, the whole predicate checked on each. */
    public static class AllRowsPlan extends IndexPlan {
        private final Direction dir;

        AllRowsPlan(PlannableTable qt, TableIndex index, CExpr where, Direction dir,
                    QueryTypecheckInfo.QueryScope scope) {
            // Nothing is taken care of by the index, so the whole predicate is the remaining one.
            super(qt, index, where, where, scope);
            this.dir = dir;
        }

        @Override
        public OrderDefinition getOrder() {
            // Only a B-tree index yields rows in key order. Other index types promise no order.
            return index.getType() == IndexType.BTREE ? order(index, 0, dir) : OrderDefinition.NONE;
        }

        @Override
        public long score() {
            // Example: the primary index ascending scores 0, and a secondary index scanned
            // descending scores -2. Every full scan therefore ranks below any range or equality
            // plan.
            return SCORE_ALL_ROWS - (index.isPrimary() ? 0 : 1) - (dir == Direction.DESCENDING ? 1 : 0);
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext ctxt) {
            return cursor(tc, ctxt, new FactoriedAllRowsCursorGen(tc, index.getNumber(), dir, getQueryScope()), where);
        }

        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
            if (index.getType() == IndexType.BTREE) {
                printOrderByForIndex(rep, op, index, dir);
            }
        }

        @Override
        public String explain() {
            return "all rows of " + keyString(index) + (dir == Direction.DESCENDING ? " descending" : "");
        }
    }
}
