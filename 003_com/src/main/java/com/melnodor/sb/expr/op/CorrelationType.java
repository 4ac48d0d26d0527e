package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.analytics.CAnalyticsAggregates;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.google.common.base.Function;
import com.melnodor.sb.google.common.base.Functions;
import com.melnodor.sb.google.common.collect.Lists;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * The sample Pearson's Correlation coefficient can be represented in terms of Covariance and Standard Deviation:
 * <pre>
 *                 E((X-mean(X)) (Y-mean(Y)) )
 *     cor(X,Y) =  ---------------------
 *                       stdev(X) stdev(Y)
 * </pre>
 */
public enum CorrelationType {
	CORRELATION("correlation_coefficient") {
        @Override AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2) throws ExprException {
            throw new UnsupportedOperationException("This should not have been called for " + name);
        }

        // Returns MultiCorrelationAgg.Op instead of AGGREGATE_OP; doInstantiate here throws, so
        // getScalarOp on this constant fails when instantiated.
        @Override public COp getAggregateOp() {
            return MultiCorrelationAgg.Op;
        }
    },

    /**
     * Get a correlation coefficient by name.
     * With three arguments (name, list, list) the named coefficient of the two lists is returned.
     * With four or more arguments (name, index, lists...) the coefficients of the selected list
     * against each of the lists are returned.
     */
    CORRELATION_SCALAR("correlation_coefficient") {
        // These instance fields are set while the constant is being constructed, before the static
        // CLASS_NAME_EXPR exists, so they hold their own literals instead of reading it.
        private final AggregateExpr CLASS_NAME_EXPR = CValue.literal("com.melnodor.sb.expr.op.CorrelationType");
        private final AggregateExpr THREE_ARG_METHOD_NAME_EXPR = CValue.literal("getCoefficientByName");
        private final AggregateExpr MULTI_ARG = CValue.literal("getMultiCoefficientByName");
        private final AggregateExpr LIST_ARG = CValue.literal("getMultiCoefficientByName");

        @Override AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2) throws ExprException {
            throw new UnsupportedOperationException("This should not have been called for " + name);
        }

        @Override public COp getScalarOp() {
            return new COp() {
                @Override protected String getFunctionName() {
                    return name;
                }
                private AggregateExpr instantiateVarargs(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                    AggregateExpr[] newArgs = new AggregateExpr[args.length + 2];
                    newArgs[0] = CLASS_NAME_EXPR;
                    newArgs[1] = MULTI_ARG;
                    for(int n = 0, m = 2; n < args.length; n++, m++) {
                        newArgs[m] = args[n];
                    }
                    return CallJavaOp.INSTANCE.instantiate(loc, ctxt, newArgs);
                }
                @Override public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                    // Coerce the args into a single array
                    if(args.length >= 4) {
                        AggregateExpr[] newArgs = new AggregateExpr[5];
                        newArgs[0] = CLASS_NAME_EXPR;
                        newArgs[1] = LIST_ARG;
                        newArgs[2] = args[0]; // name
                        newArgs[3] = args[1]; // selectedIndex
                        // Combine the list
                        AggregateExpr[] listArg = new AggregateExpr[args.length - 2];
                        for(int n = 0, m = 2; m < args.length; m++, n++) {
                            listArg[n] = args[m];
                        }
                        newArgs[4] = CListOp.INSTANCE.instantiate(loc, ctxt, listArg);
                        return CallJavaOp.INSTANCE.instantiate(loc, ctxt, newArgs);
                    }
                    // Any other count goes to getCoefficientByName; args[2] is read, so fewer than
                    // three arguments fail here with an array index error.
                    return CallJavaOp.INSTANCE.instantiate(loc, ctxt, new AggregateExpr[] {
                            CLASS_NAME_EXPR, THREE_ARG_METHOD_NAME_EXPR, args[0], args[1], args[2] });
                }
                // A score of 0 accepts only the exact types listed; every other shape returns
                // Long.MAX_VALUE.
                @Override public long score(TypedExpr[] args, boolean canCoerceAll) {
                    if(args.length == 3) {
                        // The scalar version must have the first arg as string and the following args as LIST<DOUBLE>
                        if(CType.STRING.equals(args[0].getType()) && CType.DOUBLE_LIST.equals(args[1].getType()) && CType.DOUBLE_LIST.equals(args[2].getType())) {
                            return 0;
                        }
                    } else if(args.length >= 4) {
                        if(CType.STRING.equals(args[0].getType()) && CType.INT.equals(args[1].getType())) {
                            // The following parameters (at least two) should all be lists of doubles
                            for(int n = 2; n < args.length; n++) {
                                if(!CType.DOUBLE_LIST.equals(args[n].getType())) {
                                    return Long.MAX_VALUE;
                                }
                            }
                            return 0;
                        }
                    }
                    return Long.MAX_VALUE;
                }
            };
        }
    },

	/** Returns the coefficient found by ranking the inputs; provides a measure of association based on the ranks of the data values */
	SPEARMANS_RANK_SCALAR("spearmans_rank") {
        private final AggregateExpr CLASS_NAME_EXPR = CValue.literal("com.melnodor.sb.expr.op.CorrelationType");
        private final AggregateExpr METHOD_NAME_EXPR = CValue.literal("getSpearmansRankCoefficient");

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            return CallJavaOp.INSTANCE.instantiate(loc, ctxt,
                    new AggregateExpr[] { CLASS_NAME_EXPR, METHOD_NAME_EXPR, set1, set2 });
        }

        @Override
        public double calculate(List<Double> x, List<Double> y) {
            return getSpearmansRankCoefficient(x, y);
        }
    },
	/**
	 * Returns the coefficient found by ranking the inputs; provides a measure of association based on the ranks of the data values
	 * <pre>
	 *    select spearmans_rank(contestantid, votes) from TextVoteStats stats group by state;
	 *    select spearmans_rank(a, b) from ABTable
     * </pre>
	 */
	SPEARMANS_RANK("spearmans_rank") {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            // Each column is passed through RankAgg and the results go to PEARSON_SCALAR, so the
            // coefficient is Pearson applied to those outputs.
            return PEARSON_SCALAR.doInstantiate(loc, ctxt,
                    RankAgg.Op.instantiate(loc, ctxt, new AggregateExpr[] { set1 }),
                    RankAgg.Op.instantiate(loc, ctxt, new AggregateExpr[] { set2 }));
        }
    },
	/**
	 * Returns the Kendall tau coefficient of the inputs.
	 * This is defined as ((num of concordant pairs) - (num of discordant pairs)) / combination(n, 2)
	 * <pre>
     *    select kendall_tau(contestantid, votes) from TextVoteStats stats group by state;
     *    select kendall_tau(a, b) from ABTable
     * </pre>
	 */
	KENDALL_TAU("kendall_tau") {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            // Each column is gathered into a list so the scalar two-list form can compute over all
            // rows at once.
            return KENDALL_TAU_SCALAR.doInstantiate(loc, ctxt,
                    ListReturningAggregateOp.AGGREGATE_LIST.instantiate(loc, ctxt, new AggregateExpr[] { set1 }),
                    ListReturningAggregateOp.AGGREGATE_LIST.instantiate(loc, ctxt, new AggregateExpr[] { set2 }));
        }
    },
	/** Returns the Kendall tau coefficient of two lists */
    KENDALL_TAU_SCALAR("kendall_tau") {
        private final AggregateExpr METHOD_NAME_EXPR = CValue.literal("getKendallTau");

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            return CallJavaOp.INSTANCE.instantiate(loc, ctxt,
                    new AggregateExpr[] { CLASS_NAME_EXPR, METHOD_NAME_EXPR, set1, set2 });
        }

        @Override
        public double calculate(List<Double> x, List<Double> y) {
            return getKendallTau(x, y);
        }
    },
    /**
	 * Returns the Goodman and Kruskal gamma of the inputs.
	 * This is defined as ((num of concordant pairs) - (num of discordant pairs)) / ((num of concordant pairs) + (num of discordant pairs))
	 * <pre>
	 *    select goodman_kruskal_gamma(contestantid, votes) from TextVoteStats stats group by state;
	 *    select goodman_kruskal_gamma(a, b) from ABTable
	 * </pre>
	 */
    GOODMAN_KRUSKAL_GAMMA("goodman_kruskal_gamma") {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            // Same pattern as KENDALL_TAU: gather both columns into lists, then call the scalar
            // form.
            return GOODMAN_KRUSKAL_GAMMA_SCALAR.doInstantiate(loc, ctxt,
                    ListReturningAggregateOp.AGGREGATE_LIST.instantiate(loc, ctxt, new AggregateExpr[] { set1 }),
                    ListReturningAggregateOp.AGGREGATE_LIST.instantiate(loc, ctxt, new AggregateExpr[] { set2 }));
        }
    },
    /** Returns the Goodman and Kruskal gamma of two lists */
    GOODMAN_KRUSKAL_GAMMA_SCALAR("goodman_kruskal_gamma") {
        private final AggregateExpr METHOD_NAME_EXPR = CValue.literal("getGoodmanKruskalGamma");

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            return CallJavaOp.INSTANCE.instantiate(loc, ctxt,
                    new AggregateExpr[] { CLASS_NAME_EXPR, METHOD_NAME_EXPR, set1, set2 });
        }

        @Override
        public double calculate(List<Double> x, List<Double> y) {
            return getGoodmanKruskalGamma(x, y);
        }
    },

    /** Returns the Pearson correlation coefficient of two lists */
    PEARSON_SCALAR("pearson") {
        private final AggregateExpr METHOD_NAME_EXPR = CValue.literal("getPearsonCoefficient");

        @Override
        public double calculate(List<Double> x, List<Double> y) {
            return getPearsonCoefficient(x, y);
        }

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            return CallJavaOp.INSTANCE.instantiate(loc, ctxt,
                    new AggregateExpr[] { CLASS_NAME_EXPR, METHOD_NAME_EXPR, set1, set2 });
        }
    },

	/**
	 * This calculates cov(X, Y) / stdev(X) / stdev(Y)
	 * <pre>
	 *    select pearson(contestantid, votes) from TextVoteStats stats group by state;
	 *    select pearson(a, b) from ABTable
	 * </pre>
	 */
	PEARSON("pearson") {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2)
                throws ExprException {
            // Children are covariance and the two stdev aggregates, in that order, which
            // calculateImpl reads by index.
            return new AbstractAggregateExprs.InstanceNamedCFunction("pearson", loc, CType.DOUBLE,
                    new CAnalyticsAggregates.CovarianceAgg(loc, set1, set2),
                    new CAnalyticsAggregates.StdevAgg(loc, set1), new CAnalyticsAggregates.StdevAgg(loc, set2)) {

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    final CValue cov = getChild(0).calculate(genCtxt);
                    final CValue stdev1 = getChild(1).calculate(genCtxt);
                    final CValue stdev2 = getChild(2).calculate(genCtxt);
                    // Division runs left to right: (cov / stdev1) / stdev2.
                    return CValue.eval(genCtxt, "{0} / {1} / {2} ", cov, stdev1, stdev2);
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    return this;
                }
            };
        }
    };

    protected final String name;
    CorrelationType(String name) {
        this.name = name;
    }
    public String getFunctionName() {
        return name;
    }
    /**
     * Instantiate this correlation.
     */
    abstract AggregateExpr doInstantiate(Location loc, ExprContext ctxt, AggregateExpr set1, AggregateExpr set2) throws ExprException;

    public COp getAggregateOp() {
        return AGGREGATE_OP;
    }

    public COp getScalarOp() {
        return SCALAR_OP;
    }

    public double calculate(List<Double> x, List<Double> y) {
        throw new UnsupportedOperationException("This method is not supported for " + name + " yet");
    }

    private final COp SCALAR_OP = new COp() {
        @Override protected String getFunctionName() { return CorrelationType.this.name; }

        @Override public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] children) throws ExprException {
            return CorrelationType.this.doInstantiate(loc, ctxt, children[0], children[1]);
        }

        // Requires exactly two list(double) arguments; instantiate reads children[0] and
        // children[1] only.
        @Override public long score(TypedExpr[] args, boolean canCoerceAll) {
            if(args.length != 2) {
                return Long.MAX_VALUE;
            }
            if(CType.DOUBLE_LIST.equals(args[0].getType()) && CType.DOUBLE_LIST.equals(args[1].getType())) {
                return 0;
            }
            return Long.MAX_VALUE;
        }
    };

    private final COp AGGREGATE_OP = new COp() {
        @Override protected String getFunctionName() { return CorrelationType.this.name; }

        @Override public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] children) throws ExprException {
            return CorrelationType.this.doInstantiate(loc, ctxt, children[0], children[1]);
        }

        // The aggregate form takes any two numeric columns rather than lists.
        @Override public long score(TypedExpr[] args, boolean canCoerceAll) {
            if(args.length != 2) {
                return Long.MAX_VALUE;
            }
            if(CType.isNumericType(args[0].getType()) && CType.isNumericType(args[1].getType())) {
                return 0;
            }
            return Long.MAX_VALUE;
        }
    };

    public static interface ReduceFunction<X,Y,Z> { Z apply(X x, Y y); }
    public static final Function<Double,Double> NoOp = new Function<Double, Double>() {
        @Override  public Double apply(Double d) { return d; }
    };
    public static final Function<Double,Double> SqrFunc = new Function<Double, Double>() {
        // Unboxing means a null element in any series throws NullPointerException.
        @Override public Double apply(Double d) { return d * d; }
    };
    public static final ReduceFunction<Double,Double,Double> prodFunc = new ReduceFunction<Double, Double, Double>() {
        @Override public Double apply(Double x, Double y) { return x * y; }
    };
    private static final Collection<CorrelationType> SCALARS = Arrays.asList(new CorrelationType[] {
            PEARSON_SCALAR, SPEARMANS_RANK_SCALAR, CORRELATION_SCALAR, KENDALL_TAU_SCALAR, GOODMAN_KRUSKAL_GAMMA_SCALAR
    });
    private static final Collection<CorrelationType> AGGREGATES = Arrays.asList(new CorrelationType[] {
            SPEARMANS_RANK, PEARSON, CORRELATION, KENDALL_TAU, GOODMAN_KRUSKAL_GAMMA
    });

    /**
     * The lookup is by edit distance, so an unknown name resolves to the closest scalar rather
     * than failing; a name matching CORRELATION_SCALAR reaches the base calculate, which throws
     * UnsupportedOperationException.
     */
    public static CorrelationType getScalarCorrelation(String name) {
        return findBestMatch(SCALARS, name);
    }

    public static CorrelationType getAggregateCorrelation(String name) {
        return findBestMatch(AGGREGATES, name);
    }

    public static Collection<CorrelationType> getAggregates() { return AGGREGATES; }

    public static Collection<CorrelationType> getScalars() { return SCALARS; }

    @CustomFunctionResolver("getFourByNameResolver")
    public static List<Double> getMultiCoefficientByName(String name, int selectedIndex, List<Double> series0, List<Double> series1) {
        // Get the list-size
        int listSize = 2;
        if(selectedIndex >= listSize) {
            throw new IllegalArgumentException("Index out of bounds: " + selectedIndex);
        }
        List<Double> selectedSeries = ((selectedIndex == 0) ? series0 : series1);
        // Calculate the result
        CorrelationType type = getScalarCorrelation(name);
        List<Double> ret = new LinkedList<>();
        // Result order is series0 then series1.
        ret.add(type.calculate(selectedSeries, series0));
        ret.add(type.calculate(selectedSeries, series1));
        return ret;
    }
    /**
     * Only the argument checks of getMultiByNameResolver are used; its return value is discarded.
     */
    public static CompleteDataType getFourByNameResolver(CompleteDataType name, CompleteDataType index, CompleteDataType series0, CompleteDataType series1) {
        getMultiByNameResolver(name, index, series0, series1);
        return CompleteDataType.forDoubleList();
    }
    public static CompleteDataType getMultiByNameWithListResolver(CompleteDataType name, CompleteDataType index, CompleteDataType list) {
        doAssert(CompleteDataType.forString(), name);
        doAssert(CompleteDataType.forInt(), index);
        // Requires list(list(double)), the shape CORRELATION_SCALAR builds for four or more
        // arguments.
        assert(list.equalTypes(CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forDouble())))) : "must be list(list(double))";
        return CompleteDataType.forDoubleList();
    }

    @CustomFunctionResolver("getMultiByNameWithListResolver")
    public static List<Double> getMultiCoefficientByName(String name, int selectedIndex, List<List<Double>> series) {
        if(selectedIndex >= series.size()) {
            throw new IllegalArgumentException("Index out of bounds: " + selectedIndex);
        }
        List<Double> selectedSeries = series.get(selectedIndex);
        // Calculate the result
        CorrelationType type = getScalarCorrelation(name);
        List<Double> ret = new ArrayList<>(series.size());
        for(int n = 0, max = series.size(); n < max; n++) {
            // One coefficient per series, in list order, including the selected series against
            // itself.
            ret.add(type.calculate(selectedSeries, series.get(n)));
        }
        return ret;
    }

    /**
     * Calculates the named coefficient of the selected series against each of the given series.
     */
    @CustomFunctionResolver("getMultiByNameResolver")
    public static List<Double> getMultiCoefficientByName(String name, int selectedIndex, List<Double> series0, List<Double> series1, List<Double>... sets) {
        // Get the list-size
        int listSize = (sets == null || sets.length == 0) ? 2 : 2 + sets.length;
        if(selectedIndex >= listSize) {
            throw new IllegalArgumentException("Index out of bounds: " + selectedIndex);
        }
        // Indexes 0 and 1 pick the fixed series, higher ones index sets; with two extra sets
        // listSize is 4 and index 3 selects sets[1].
        List<Double> selectedSeries = ((selectedIndex == 0) ? series0 : ((selectedIndex == 1) ? series1 : sets[selectedIndex - 2]));
        // Calculate the result
        CorrelationType type = getScalarCorrelation(name);
        // Results follow input order, so the entry at selectedIndex compares the selected series
        // with itself.
        List<Double> ret = new LinkedList<>();
        ret.add(type.calculate(selectedSeries, series0));
        ret.add(type.calculate(selectedSeries, series1));
        for(int n = 0; n < sets.length; n++) {
            ret.add(type.calculate(selectedSeries, sets[n]));
        }
        return ret;
    }
    public static CompleteDataType getMultiByNameResolver(CompleteDataType name, CompleteDataType index, CompleteDataType set1, CompleteDataType set2, CompleteDataType... sets) {
        doAssert(CompleteDataType.forString(), name);
        doAssert(CompleteDataType.forInt(), index);
        final CompleteDataType doubleList = CompleteDataType.forDoubleList();
        doAssert(doubleList, set1);
        doAssert(doubleList, set2);
        if(sets != null && sets.length > 0) {
            for(CompleteDataType set : sets) {
                doAssert(doubleList, set);
            }
        }
        return doubleList;
    }
    private static void doAssert(CompleteDataType exp, CompleteDataType actual) {
        // assert runs only with assertions enabled; otherwise every resolver returns its type
        // without checking.
        assert(exp.equals(actual)) : "expecting " + exp + ", but got " + actual;
    }

    /**
     * Get the coefficient by its name
     * @param name Name of the correlation coefficient
     * @param set1 First list
     * @param set2 Second list
     * @return The named coefficient of the two lists
     */
    @CustomFunctionResolver("getByNameResolver")
    public static double getCoefficientByName(String name, List<Double> set1, List<Double> set2) {
        return getScalarCorrelation(name).calculate(set1, set2);
    }
    public static CompleteDataType getByNameResolver(CompleteDataType arg0, CompleteDataType arg1, CompleteDataType arg2) {
        assert(CompleteDataType.forString().equals(arg0));
        return getTypeResolver(arg1, arg2);
    }
    /**
     * Gets the Spearman's Rank Coefficient for the two lists: the Pearson coefficient of their ranks
     * @param set1 First list
     * @param set2 Second list
     * @return The coefficient, or Double.NaN if there are no items
     */
    @CustomFunctionResolver("getTypeResolver")
    public static double getSpearmansRankCoefficient(List<Double> set1, List<Double> set2) {
        // Empty input gives NaN through getPearsonCoefficient.
        return getPearsonCoefficient(getRank(set1), getRank(set2));
    }
    @CustomFunctionResolver("getRankResolver")
    public static List<Double> getRank(List<Double> series) {
        // Count the occurrences of each value in a tree-map
        TreeMap<Double,Integer> stats = new TreeMap<>();
        for(Double num : series) {
            // put returns the previous count, so a repeated value is stored again one higher;
            // [3,1,3] gives {1:1, 3:2}, keyed in ascending Double.compareTo order.
            Integer oldVal = stats.put(num, 1);
            if(oldVal != null) {
                stats.put(num, oldVal + 1);
            }
        }
        // Ranks come back in ascending value order; map each element to its rank by the number of
        // smaller values, so the result keeps the order of the input series.
        List<Double> sortedRanks = RankAgg.calculateRank(stats);
        TreeMap<Double,Integer> offsets = new TreeMap<>();
        int offset = 0;
        for(Double key : stats.keySet()) {
            offsets.put(key, offset);
            offset += stats.get(key);
        }
        List<Double> ret = new ArrayList<>(series.size());
        for(Double num : series) {
            ret.add(sortedRanks.get(offsets.get(num)));
        }
        return ret;
    }
    public static CompleteDataType getRankResolver(CompleteDataType type) {
        final CompleteDataType doubleList = CompleteDataType.forDoubleList();
        assert(doubleList.equals(type)) : "Input must be list(double)";
        return doubleList;
    }
    /**
     * Gets the pearsons correlation coefficient for two sets
     * <pre>
     *                 cov(X,Y)
     *     cor(X,Y) =  ---------------------
     *                 stdev(X) stdev(Y)
     * </pre>
     * @param set1 First list
     * @param set2 Second list
     * @return The coefficient, or Double.NaN if there are no items
     */
    @CustomFunctionResolver("getTypeResolver")
    public static double getPearsonCoefficient(List<Double> set1, List<Double> set2) {
        // Covariance and stdev both divide by n, so the n factors cancel; x=[1,2,3], y=[2,4,6]
        // gives (4/3) / sqrt(2/3) / sqrt(8/3) = 1. An empty list yields NaN, and a constant series
        // gives a zero stdev and so NaN or infinity.
        return getCovariance(set1, set2)/getStdev(set1)/getStdev(set2);
    }
    /**
     * It is defined as ((num of concordant pairs) - (num of discordant pairs)) / ((num of concordant pairs) + (num of discordant pairs))
     * @param series1 Must have the same size as series2
     * @param series2 Must have the same size as series1
     * @return Returns NaN when the input has no elements
     */
    @CustomFunctionResolver("getTypeResolver")
    public static double getGoodmanKruskalGamma(List<Double> series1, List<Double> series2) {
        // Sizes must match; empty input returns NaN and a single element returns 0.
        final int size = series1.size();
        if(size != series2.size()) {
            throw new IllegalArgumentException("The two series must have the same size");
        } else if(size == 0) {
            return Double.NaN;
        } else if(size == 1) {
            return 0;
        }
        double nDiscordant = 0, nConcordant = 0;
        for(int n = 0; n < size; n++) {
            for(int m = 0; m < n; m++) {
                // Tied pairs match no case and are left out of both counts.
                switch((int)Math.signum((series1.get(n)-series1.get(m)) * (series2.get(n)-series2.get(m)))) {
                    case 1:
                        nConcordant++;
                        break;
                    case -1:
                        nDiscordant++;
                        break;
                }
            }
        }
        // For x=[1,1,2], y=[1,2,3] one pair is tied and two are concordant, giving (2-0)/(2+0) =
        // 1; if every pair is tied this is 0/0 and yields NaN.
        return (nConcordant - nDiscordant) / (nConcordant + nDiscordant);
    }
    /**
     * @param series1 Must have the same size as series2
     * @param series2 Must have the same size as series1
     * @return Returns NaN when the input has no elements
     */
    @CustomFunctionResolver("getTypeResolver")
    public static double getKendallTau(List<Double> series1, List<Double> series2) {
        final int size = series1.size();
        if(size != series2.size()) {
            throw new IllegalArgumentException("The two series must have the same size");
        } else if(size == 0) {
            return Double.NaN;
        } else if(size == 1) {
            // A single element has no pairs; returning here also keeps size - 1 from being a zero
            // divisor.
            return 0;
        }
        double numerator = 0; // (num of concordant pairs) - (num of discordant pairs)
        for(int n = 1; n < size; n++) {
            for(int m = 0; m < n; m++) {
                // Pairs with a tie in either series add 0; a NaN difference also adds 0, because
                // (int) of NaN is 0.
                numerator += (int)Math.signum((series1.get(n)-series1.get(m)) * (series2.get(n)-series2.get(m)));
            }
        }
        // Divides by combination(n, 2) = n(n-1)/2; for x=[1,1,2], y=[1,2,3] the numerator is 2,
        // giving 2*2/3/2 = 2/3.
        return 2.0 * numerator / size / (double)(size - 1);
    }

    public static CompleteDataType getTypeResolver(CompleteDataType arg1, CompleteDataType arg2) {
        final CompleteDataType doubleList = CompleteDataType.forDoubleList();
        assert(doubleList.equals(arg1) && doubleList.equals(arg2)) : "Arguments must be list(double)";
        return CompleteDataType.forDouble();
    }
    public static double getStdev(List<Double> x) {
        if(x.isEmpty()) {
            return Double.NaN;
        }
        // Population form, dividing by n; x=[1,3] has mean 2, squared deviations 1+1=2, 2/2=1,
        // stdev 1.
        return Math.sqrt(sum(x, Functions.compose(SqrFunc, diffFunc(getMean(x)))) / x.size());
    }
    public static double getCovariance(List<Double> x, List<Double> y) {
        // Lists.transform gives lazy views, so each deviation is computed as combine reads it;
        // both lists are expected to have the same size.
        return getMean(combine(Lists.transform(x, diffFunc(getMean(x))), Lists.transform(y, diffFunc(getMean(y))), prodFunc));
    }

    static List<Double> combine(List<Double> list1, List<Double> list2, ReduceFunction<Double,Double,Double> func) {
        // The length comes from list1 alone; list2 must be at least this long or get throws.
        final int size = list1.size();
        List<Double> ret = new ArrayList<>(size);
        for(int n = 0; n < size; n++) {
            ret.add(func.apply(list1.get(n), list2.get(n)));
        }
        return ret;
    }

    public static double getMean(List<Double> x) {
        // An empty list gives NaN rather than dividing 0 by 0 in sum.
        if(x.isEmpty()) {
            return Double.NaN;
        }
        return sum(x, NoOp) / x.size();
    }

    public static Function<Double,Double> diffFunc(final double num) {
        return new Function<Double, Double>() {
            @Override public Double apply(Double d) { return d - num; }
        };
    }

    public static double sum(Iterable<Double> series, Function<Double,Double> func) {
        double sum = 0;
        for(Double d : series) {
            sum += func.apply(d);
        }
        return sum;
    }
    /** Returns the entry whose function name has the smallest edit distance to the target */
    public static CorrelationType findBestMatch(Iterable<CorrelationType> pool, String target) {
        CorrelationType bestMatched = null;
        int minDis = Integer.MAX_VALUE;
        for(CorrelationType st : pool) {
            int newDis = StrUtil.getEditDistance(st.getFunctionName(), target);
            if(newDis == 0) {
                return st;
            }
            if(newDis < minDis) {
                bestMatched = st;
                minDis = newDis;
            }
        }
        return bestMatched;
    }
    /**
     * Enum constants are built before this static field is set, so it may be read from methods
     * called later but not from a constant's initializers, where it is still null.
     */
    private static final AggregateExpr CLASS_NAME_EXPR = CValue.literal("com.melnodor.sb.expr.op.CorrelationType");
}
