/*
 * Builds, once, the list of unary aggregate functions and hands it to aggregate lookup tables in
 * two forms. The private constructor fills bindings through the add overloads. Class-based entries
 * become one CClassOp per single-type signature, so a name such as sum has one binding for each
 * accepted type. addDirectlyToTable registers every binding under its direct name.
 * addListWrappersToTable registers only bindings with a non-null wrapped name, each adapted by
 * CAggregateOpToListOpAdapter so that it aggregates a list.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.functions.MedianWindow;
import com.melnodor.sb.expr.op.analytics.CAnalyticsAggregates;
import com.melnodor.sb.expr.op.analytics.SimpleWindowAgg;
import com.melnodor.sb.expr.type.CDoubleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UnaryAggregateHolder {

    /**
     * Pairs one operator with the name it is registered under directly and the optional name of
     * its list-aggregating wrapper; a null wrappedName means no wrapper is made.
     */
    private static class OpHolder {
        private final String directName;
        private final String wrappedName;
        private final COp op;
        private final boolean isPurelyFunctional;

        private OpHolder(String direct, String wrapped, COp cop, boolean isPure) {
            this.directName = direct;
            this.wrappedName = wrapped;
            this.op =cop;
            this.isPurelyFunctional = isPure;
        }
    }

    /**
     * Filled only by the constructor, with one entry per operator, so a name with several type
     * signatures has several entries.
     */
    private final List<OpHolder> bindings = new ArrayList<OpHolder>();

    private UnaryAggregateHolder() {
        // A null wrapped name keeps these position- and count-based aggregates out of the
        // list-wrapper table, so they are registered only directly.
        add("firstval", null, CStandardAggregates.FirstVal.class, COpTable.UNARY_ANY_TYPES);
        add("firstnonnullval", null, CStandardAggregates.FirstNonNullVal.class, COpTable.UNARY_ANY_TYPES);
        add("lastval", null, CStandardAggregates.LastVal.class, COpTable.UNARY_ANY_TYPES);
        add("lastnonnullval", null, CStandardAggregates.LastNonNullVal.class, COpTable.UNARY_ANY_TYPES);
        add("lag", null, CStandardAggregates.LagVal.class, COpTable.UNARY_ANY_TYPES);
        add("count", null, CStandardAggregates.Count.class, COpTable.UNARY_ANY_TYPES);
        add("countlong", null, CStandardAggregates.CountLong.class, COpTable.UNARY_ANY_TYPES);

        // The direct name comes from the operator itself, while the list wrapper gets its own
        // separate name.
        add(CAggAndOrOp.AND.getFunctionName(), "andallelements", CAggAndOrOp.AND);
        add(CAggAndOrOp.OR.getFunctionName(), "orallelements", CAggAndOrOp.OR);

        add("count_distinct", "count_distinct_elements", CStandardAggregates.CountDistinct.COUNT_DISTINCT_OPS);

        add(CAggMinMaxOp.MAX.getFunctionName(), "maxelement", CAggMinMaxOp.MAX);
        add(CAggMinMaxOp.MIN.getFunctionName(), "minelement", CAggMinMaxOp.MIN);

        // The three-argument class form reuses the direct name as the wrapped name, so product,
        // variance and the entries below can also be applied to a list under that same name.
        add("product", CStandardAggregates.Product.class, COpTable.UNARY_NUMERIC_TYPES);
        add("variancep", CAnalyticsAggregates.VariancePAgg.class, COpTable.UNARY_NUMERIC_TYPES);
        add("variance", CAnalyticsAggregates.VarianceAgg.class, COpTable.UNARY_NUMERIC_TYPES);

        add("sum", CStandardAggregates.Sum.class, COpTable.UNARY_STDDEV_TYPES);
        add("sum_list", CStandardAggregates.SumList.class, COpTable.UNARY_LIST_TYPES);
        add("avg", CStandardAggregates.Avg.class, COpTable.UNARY_STDDEV_TYPES);
        add("avg_list", CStandardAggregates.AvgList.class, COpTable.UNARY_LIST_TYPES);
        add("count_list", CStandardAggregates.CountList.class, COpTable.UNARY_ANY_LIST_TYPES);

        add("stdev", CAnalyticsAggregates.StdevAgg.class, COpTable.UNARY_STDDEV_TYPES);
        add("stdevp", CAnalyticsAggregates.StdevPAgg.class, COpTable.UNARY_STDDEV_TYPES);

        // Registered as a ready-made operator over a double, so median gets one binding and,
        // through the two-argument add, a list wrapper also named median.
        add("median", new SimpleWindowAgg("median", MedianWindow.class, Util.asArray(new CDoubleType[]{CType.DOUBLE})));
    }

    /** Singleton */
    static final UnaryAggregateHolder HOLDER = new UnaryAggregateHolder();

    /** Register the aggregate functions directly under their own names. */
    void addDirectlyToTable(COpTable<String> aggTable) {
        for (OpHolder h : bindings) {
            aggTable.add(h.directName, h.op);
        }
    }

    /** Register the aggregate functions as wrappers for aggregating a list. */
    void addListWrappersToTable(COpTable<String> aggTable) {
        for (OpHolder h : bindings) {
            if (h.wrappedName != null) {
                // Every binding carries a purity flag of true, because OpHolder is only built in
                // the three-argument add.
                aggTable.add(h.wrappedName,
                        new CAggregateOpToListOpAdapter(h.wrappedName, h.op, h.isPurelyFunctional));
            }
        }
    }

    private void add(String direct, COp op) {
        add(direct, direct, op);
    }

    private void add(String direct, String wrapped, COp op) {
        bindings.add(new OpHolder(direct, wrapped, op, true));
    }

    private void add(String direct, Class<? extends AggregateExpr> clazz, CType[][] allTypes) {
      add(direct, direct, clazz, allTypes);
    }

    private void add(String direct, String wrapped, Class<? extends AggregateExpr> clazz, CType[][] allTypes) {
        // Each row of allTypes is one argument signature and must hold exactly one type, since
        // these aggregates are unary; a table of three rows yields three bindings under the same
        // names.
        for (CType[] types : allTypes) {
            assert types.length == 1;
            COp op = new CClassOp(direct, clazz, types);

            add(direct, wrapped, op);
        }
    }
}
