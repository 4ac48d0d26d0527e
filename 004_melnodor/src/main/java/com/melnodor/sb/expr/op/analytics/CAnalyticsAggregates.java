/*
 * Defines analytic aggregates as strings in the expression language, which are handed to the
 * CStandardAggregates.BasicAgg superclass together with an initial state tuple. Each aggregate
 * supplies expressions for adding a row, removing a row, building the state from a whole set of
 * rows, merging two states and deriving the result. These expressions name the state and arguments
 * _state, _arg and _arg1, or _state1 and _state2 when merging. The two-argument regression
 * aggregates share SlopeBaseAgg's running sums and differ only in their result formula and
 * specialCase prefix. The variance and standard deviation aggregates share VarianceBaseAgg's
 * count, mean, s2 and m2 state and convert timestamps to seconds. Percentile keeps every value in
 * a list capped at MAX_STATE_SIZE.
 */
package com.melnodor.sb.expr.op.analytics;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Additional analytic aggregate implementations.
 *
 * @see com.melnodor.sb.expr.op.CStandardAggregates
 */
public class CAnalyticsAggregates {

    /**
     * Percentile aggregate. Every value seen is kept in a list in the state
     * and the list is sorted when the result is computed.
     */
    public static class PercentileAgg extends CStandardAggregates.BasicAgg {

        /**
         * Function name passed to the superclass; the constructor's type error message also uses
         * it.
         */
        public static final String NAME = "percentile";
        /**
         * The generated expressions refer to the first (value) argument as _arg and to the second
         * (percent) argument as _arg1.
         */
        private static final String FIELD_VAL = "_arg";
        private static final String PERCENT_VAL = "_arg1";
        /**
         * Leading test in the increment and decrement expressions, so a row where either argument
         * is null leaves every state field unchanged.
         */
        private static final String CHECK_NULL = "(isnull(" + FIELD_VAL
                + ") OR isnull(" + PERCENT_VAL + "))";

        /**
         * Both bounds are allowed. In the increment, an out-of-range percent leaves count and list
         * unchanged, but the percentile field throws.
         */
        private static final String CHECK_INVALID_RANGE = "(" + PERCENT_VAL
                + "<0 OR " + PERCENT_VAL + ">100)"; // Range is 0..100

        /**
         * Zero-based position in the sorted list. For count 10 and percentile 50 it is int(5.0)-1
         * = 4, the fifth smallest value. A product below 1 that int maps to 0 gives -1, which the
         * result expression turns into null.
         */
        private static final String INDEX_OF_RESULT = "(int(_state.count * _state.percentile/100)-1)";

        /**
         * Already wrapped in quotes so it can be spliced directly into a _throwunderflow call as a
         * string literal.
         */
        private static final String UNDERFLOW_MSG = "\"no state for percentile\"";

        // Message for when the list has reached the maximum state size.
        private static final String getOutOfMemMsg() {
            // Built on each call, so the message always shows the MAX_STATE_SIZE that
            // CompilerProperties holds at generation time.
            return "\"The function has reached it maximum state size of "
                    + CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE
                    + " elements\"";
        }

        private static final String INVALID_ARG_MSG = "\"value for percentile must be between 0 and 100\"";

        /**
         * State tuple: count is an int, percentile has the second argument's type, and
         * elementsList is a list of the first argument's type.
         */
        private static CTupleType makeStateType(AggregateExpr fieldArg,
                AggregateExpr percentileArg) {
            Schema.Field count = new Schema.Field("count", CompleteDataType.forInt());
            Schema.Field percentile = new Schema.Field("percentile", percentileArg.getType()
                    .createCompleteDataType());
            Schema.Field elementsList = new Schema.Field("elementsList", CompleteDataType
                    .forList(fieldArg.getType().createCompleteDataType()));

            return CTupleType.forSchema(new Schema(null, new Schema.Field[] { count,
                    percentile, elementsList }));
        }

        public PercentileAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2)
                throws ExprException {
            // The result has the first argument's type, because the result is one of the collected
            // values.
            super(NAME, loc, new AggregateExpr[] { arg1, arg2 },
                    arg1.getType(), true);
            // Checked only when the percent is known at compile time. A percent computed per row
            // is range-checked by the throw in the increment expression.
            if (arg2.isStaticallyEvaluatable()) {
                Object staticVal = null;
                // Both kinds of evaluation failure are rewrapped as ExprException at this
                // aggregate's location.
                try {
                    staticVal = args[1].getStaticValue();
                } catch (EvalException e) {
                    throw new ExprException(getLocation(), e);
                } catch (ExprException e) {
                    throw new ExprException(getLocation(), e);
                }
                // A constant null percent can never produce a result, so it is rejected at
                // construction.
                if (staticVal == null) {
                    throw new ExprException(getLocation(),
                            "second argument for percentile must be non-null");
                }

                // A non-numeric constant is reported with an IllegalArgumentException rather than
                // an ExprException.
                if (!(staticVal instanceof Number)) {
                    throw new IllegalArgumentException(
                            "aggregate function \"" + NAME
                                    + "\" requires an int or double as its second argument");
                }

                // The comparison is done on a double, so an int percent such as 100 passes the
                // inclusive bound check the same way as 100.0.
                double val = ((Number) staticVal).doubleValue();
                if (val < 0 || val > 100)
                    throw new IllegalArgumentException(
                            "second argument for percentile must be between 0 and 100");
            }
        }

        @Override
        protected CValue getInitialStateImpl() {

            // Count starts at 0, but percentile and list start as typed nulls. The result
            // expression maps a null list to null, and the increment's isnull(list) branch creates
            // the first list with list(_arg).
            return new CTupleValue(getLocation(), makeStateType(args[0],
                    args[1]), new CValue[] { CValue.literal(0),
                    args[1].getType().createNullValue(),
                    CListType.forType(args[0].getType()).createNullValue() });

        }

        @Override
        protected String getIncrExprImpl() {
            // Count grows only for rows whose value and percent are both non-null and whose
            // percent is in range.
            String ifBlock = CHECK_NULL + " then {0}.count else if "
                    + CHECK_INVALID_RANGE + " then {0}.count else {0}.count+1";

            // Each valid row replaces the stored percent, so the latest row's percent is the one
            // used. An out-of-range percent aborts with INVALID_ARG_MSG.
            String ifPercentile = CHECK_NULL + " then {0}.percentile else if "
                    + CHECK_INVALID_RANGE + " then throw("
                    + INVALID_ARG_MSG + ") else " + PERCENT_VAL;

            // Once the list length equals MAX_STATE_SIZE the expression throws instead of
            // appending, so the list never holds more than that many elements.
            String ifList = CHECK_NULL + " then {0}.elementsList else if "
                    + CHECK_INVALID_RANGE + " then {0}.elementsList else if isnull({0}.elementsList) then list("
                    + FIELD_VAL + ") else if length({0}.elementsList) == "
                    + CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE +
                    " then throw(" + getOutOfMemMsg() + ")"
                    + " else append({0}.elementsList, " + FIELD_VAL + ")";

            // The three field expressions become one tuple expression. Msg.format replaces {0}
            // with _state; the argument names are already inlined through the constants.
            return Msg.format(
                    "tuple( (if " + ifBlock + ") as count, " +
                    "(if " + ifPercentile + ") as percentile, " +
                    "(if " + ifList + ") as elementsList)",
                    new Object[] { "_state", FIELD_VAL, PERCENT_VAL });
        }

        @Override
        protected String getDecrExprImpl() {

            // Removing while count is 1 raises an underflow through _throwunderflow instead of
            // reaching 0. The range check here throws, unlike in the list branch.
            String ifBlock = CHECK_NULL + " then {0}.count else if ({0}.count==1) then "
                    + "_throwunderflow(" + UNDERFLOW_MSG + ", {0}.count) else if "
                    + CHECK_INVALID_RANGE + " then throw("
                    + INVALID_ARG_MSG + ") else {0}.count-1";

            // Removes the last occurrence of the departing value, found with lastindexof. A null
            // list or a single-element list raises an underflow, mirroring the count branch.
            String ifList = CHECK_NULL + " then {0}.elementsList else if "
                    + CHECK_INVALID_RANGE + " then {0}.elementsList else if isnull({0}.elementsList) then _throwunderflow("
                    + UNDERFLOW_MSG + ", {0}.elementsList) else if length({0}.elementsList)==1 then _throwunderflow("
                    + UNDERFLOW_MSG + ", {0}.elementsList) else removeelement({0}.elementsList, "
                    + "lastindexof({0}.elementsList, " + FIELD_VAL + "))";

            // The stored percent is carried over unchanged when a row leaves.
            return Msg.format(
                    "tuple( (if " + ifBlock + ") as count, " +
                    "({0}.percentile) as percentile, " +
                    "(if " + ifList + ") as elementsList)",
                    new Object[] { "_state", FIELD_VAL, PERCENT_VAL });
        }

        @Override
        protected String getResultExprImpl() {
            // Yields null for a null field, a zero count, a stored percent outside 0..100, an
            // empty list or a negative index. Otherwise it calls sort with the flag true and picks
            // INDEX_OF_RESULT: ten values at percentile 50 give element 4.
            return Msg.format("if (" +
                    "isnull({0}.count) OR " +
                    "isnull({0}.elementsList) OR " +
                    "isnull({0}.percentile)" +
                    ") then null else " +
                    "if ({0}.count==0 OR " +
                    "{0}.percentile<0 OR " +
                    "{0}.percentile>100 OR " +
                    "length({0}.elementsList)==0" +
                    ") then null else " +
                    "if " + INDEX_OF_RESULT + " < 0 then null else " +
                    "sort({0}.elementsList, true)[" + INDEX_OF_RESULT + "]",
                    new Object[] { "_state" });
        }
        
        @Override
        protected String getAggStateExprImpl() {
            // Builds the state from a whole set: the non-null values are counted, the last
            // non-null percent is kept and the values are gathered with aggregatelist.
            return Msg.format("tuple(" +
                "int_notnull(count(" + FIELD_VAL +")) as {0}.count, " +
                "lastnonnullval(" + PERCENT_VAL + ") as {0}.percentile, " +
                "aggregatelist(" + FIELD_VAL + ") as {0}.elementsList" +
                ")", new Object[] { "_state", FIELD_VAL, PERCENT_VAL});
        }

        @Override
        protected String getMergeExprImpl() {

            // Counts add, the first state's percent is preferred when non-null, and the lists are
            // concatenated. Their order does not matter because the result sorts them.
            String ifCount = "{0}.count + {1}.count";
            String ifPercentile = "if notnull({0}.percentile) "
                    + "then {0}.percentile else {1}.percentile";
            String ifElement = "concat({0}.elementsList, {1}.elementsList)";

            return Msg.format("tuple((" + ifCount + ") as count, (" + ifPercentile
                    + ") as percentile, (" + ifElement + ") as elementsList)",
                    "_state1", "_state2");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // Exactly two children are expected. The copy goes through the constructor, so the
            // static percent check runs again on the new children.
            assert children.size() == 2 : children;
            return new PercentileAgg(getLocation(), children.get(0), children.get(1));
        }

    }

    /**
     * Correlation over SlopeBaseAgg's sums. COVARIANCE, STDEV1 and STDEV2 all omit the division by
     * n, and those factors cancel in the ratio. For points (1,2),(2,4):
     * (2*10-3*6)/(sqrt(2*5-9)*sqrt(2*20-36)) = 2/(1*2) = 1.
     */
    private static abstract class CorrelationCoefficientAggBase extends SlopeBaseAgg {
        private static final String COVARIANCE = "(({0}.count*{0}.sumOfProducts - "
                + "{0}.sum1*{0}.sum2))";
        private static final String STDEV1 = "sqrt(({0}.count*{0}.sumOfSquares1 - "
                + "{0}.sum1*{0}.sum1))";
        private static final String STDEV2 = "sqrt(({0}.count*{0}.sumOfSquares2 - "
                + "{0}.sum2*{0}.sum2))";
        
        /**
         * Fragments that begin after an "if": a zero spread term gives 1.0, a negative one gives
         * null, and the chain continues in specialCase.
         */
        private static final String STDEV1_LE_ZERO = STDEV1 +" == 0 then 1.0 else if "+STDEV1+" < 0 then null";
        private static final String STDEV2_LE_ZERO = STDEV2 +" == 0 then 1.0 else if "+STDEV2+" < 0 then null";        

        public CorrelationCoefficientAggBase(String functionName, Location loc,
                AggregateExpr arg1, AggregateExpr arg2) {
            super(functionName, loc, arg1, arg2);
        }

        @Override
        protected String getResultExprImpl() {
            // The same null guard as SlopeBaseAgg, followed by this class's specialCase chain,
            // then " else " and the ratio.
            return Msg.format("if isnull({0}.count) or isnull({0}"
                    + ".sum1) or isnull({0}.sum2) or isnull({0}"
                    + ".sumOfSquares1) or isnull({0}"
                    + ".sumOfSquares2) or isnull({0}"
                    + ".sumOfProducts) then null else "+specialCase() + " else "+getResExpr()
                    , new Object[] { "_state" });
        }

        @Override
        protected String getResExpr() {        
            // The covariance term divided by the product of the two spread terms, each evaluated
            // in full inside the expression.
            return COVARIANCE +"/("+STDEV1 +"*"+STDEV2+")";
        }

        @Override
        protected String specialCase() {
            // A count of 0 gives null, a count of 1 or -1 gives 1.0, and then a zero or negative
            // spread on either series is handled. The chain ends on a then-branch so that " else "
            // plus the ratio can follow.
            return "if {0}.count == 0 then null else if {0}.count == 1 then 1.0 "
                 + "else if {0}.count == -1 then 1.0 else if " +STDEV1_LE_ZERO +" else if "+ STDEV2_LE_ZERO;
        }

    }
    
    /**
     * Registers the shared correlation result under correlation_coefficient; every expression
     * comes from the base classes.
     */
    public static class CorrelationCoefficientAgg extends CorrelationCoefficientAggBase{
        
        public static final String NAME = "correlation_coefficient";

        public CorrelationCoefficientAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super(NAME, loc, arg1, arg2);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            assert children.size()==2: children;
            
            return new CorrelationCoefficientAgg(getLocation(), children.get(0), 
                    children.get(1));
        }
    }
    
    /**
     * Registers the same correlation formula as the class above under correlation_coefficientp;
     * only the name differs.
     */
    public static class CorrelationCoefficientPAgg extends CorrelationCoefficientAggBase {
        public static final String NAME = "correlation_coefficientp";

        public CorrelationCoefficientPAgg(Location loc, AggregateExpr arg1, 
                AggregateExpr arg2) {
            super(NAME, loc, arg1, arg2);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            assert children.size()==2: children;
            
            return new CorrelationCoefficientPAgg(getLocation(), children.get(0), 
                    children.get(1));
        }
    }
    
    
    /**
     * Sample covariance from SlopeBaseAgg's sums: (n*Sxy - Sx*Sy)/(n*(n-1)). For points
     * (1,2),(2,4) this is (20-18)/(2*1) = 1.
     */
    public static class CovarianceAgg extends SlopeBaseAgg {

        private final static String COVARIANCE_EXPR = "(({0}.count*{0}.sumOfProducts - "
            + "{0}.sum1*{0}.sum2)/({0}.count*({0}.count - 1)))"; 
        
        public CovarianceAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super("covariance", loc, arg1, arg2);
        }

        @Override
        protected String getResExpr() {
            return COVARIANCE_EXPR;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new CovarianceAgg(getLocation(), children.get(0), children.get(1));
        }

        @Override
        protected String specialCase() {
            // A count of 0 or 1 would make n*(n-1) zero, so these counts, and -1, give null before
            // the formula is reached.
            return "if {0}.count == 0 or {0}.count == 1 or {0}.count == -1 then null";
        }

    }
    
    public static class CovariancePAgg extends SlopeBaseAgg {

        /**
         * Population covariance, dividing by n*n. For points (1,2),(2,4) this is (20-18)/4 = 0.5.
         */
        private final static String COVARIANCEP_EXPR ="(({0}.count*{0}.sumOfProducts - "
            + "{0}.sum1*{0}.sum2)/({0}.count*{0}.count))";
        
        public CovariancePAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super("covariancep", loc, arg1, arg2);
        }

        @Override
        protected String getResExpr() {
            return COVARIANCEP_EXPR;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new CovariancePAgg(getLocation(), children.get(0), children.get(1));
        }

        @Override
        protected String specialCase() {
            // A count of 0 gives null. A count of 1 or -1 gives 0.0, the covariance of a single
            // point, without evaluating the formula.
            return "if do_print(\"count\", {0}.count) == 0 then null else "
            + "if {0}.count == 1 or {0}.count == -1 then 0.0";
        }
    }

    public static class InterceptAgg extends SlopeBaseAgg {

        /**
         * Least-squares intercept (Sy*Sxx - Sx*Sxy)/(n*Sxx - Sx^2). For points (1,2),(2,4) this is
         * (6*5-3*10)/(10-9) = 0.
         */
        private static final String INTERCEPT_EXPR = "(({0}.sum2*"
            + "{0}.sumOfSquares1 - "
            + "{0}.sum1*{0}.sumOfProducts)/({0}.count*"
            + "{0}.sumOfSquares1 - {0}.sum1*{0}.sum1) )";
        
        public InterceptAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super("intercept", loc, arg1, arg2);
        }

        @Override
        protected String getResExpr() {
            return INTERCEPT_EXPR;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new InterceptAgg(getLocation(), children.get(0), children.get(1));
        }

        @Override
        protected String specialCase() {
            // An empty state gives null. A zero denominator, which happens when every
            // first-argument value is equal, gives 0.0 instead of a division by zero.
            return "if {0}.count == 0 then null else if ({0}.sumOfSquares1*"
                    + "{0}.count - {0}.sum1*{0}.sum1) == 0 then 0.0";
        }
    }
        
    /**
     * Base for the two-argument regression aggregates. The state keeps the count, the sums of each
     * series, the sums of their squares and the sum of products; sum1 and sumOfSquares1 follow
     * _arg, and sum2 and sumOfSquares2 follow _arg1.
     */
    public static abstract class SlopeBaseAgg extends CStandardAggregates.BasicAgg {

        /**
         * Ready-made specialCase prefixes. Each ends on a then-branch so that getResultExprImpl
         * can append " else " and the formula.
         */
        protected static final String IF_0_OR_1_THEN_NULL = "if {0}.count == 0 " +
                "or {0}.count == 1 or {0}.count == -1 then null";
        protected static final String IF_0_THEN_NULL_ELSE_0  = "if do_print(\"count\", {0}.count) == 0 "
                + "then null else if {0}.count == 1 or {0}.count == -1 then 0.0";

        protected static final String IF_0_THEN_NULL_ELSE_1 = "if {0}.count == 0 then null "
                + "else if {0}.count == 1 then 1.0 else if {0}.count == -1 then 1.0";

        /**
         * Six-field state: an int count and five double running sums.
         */
        private static CTupleType makeStateType() {
            return CTupleType.forSchema(new Schema(null, new Schema.Field[] { 
                    new Schema.Field("count", CompleteDataType.forInt()),
                    new Schema.Field("sum1", CompleteDataType.forDouble()),
                    new Schema.Field("sum2", CompleteDataType.forDouble()),
                    new Schema.Field("sumOfSquares1", CompleteDataType.forDouble()),
                    new Schema.Field("sumOfSquares2", CompleteDataType.forDouble()),
                    new Schema.Field("sumOfProducts", CompleteDataType.forDouble())
            }));
        }

        protected SlopeBaseAgg(String functionName, Location loc, 
                AggregateExpr arg1, AggregateExpr arg2) {
            // The result is always DOUBLE, whatever the argument types.
            super(functionName, loc, 
                    new AggregateExpr[] { arg1, arg2 }, 
                    CType.DOUBLE, false);
        }

        @Override
        protected CValue getInitialStateImpl() {
            return getInitialState(getLocation());
        }
        
        /**
         * Static so it needs no instance; every sum starts at 0.0 and the count at 0.
         */
        private static CValue getInitialState(Location loc) {
            return new CTupleValue(loc, makeStateType(), 
                new CValue[] {CValue.literal(0), CValue.literal(0.0), CValue.literal(0.0), 
                        CValue.literal(0.0), CValue.literal(0.0), CValue.literal(0.0)});
        } 

        @Override
        protected String getIncrExprImpl() {
            // A row counts only when both arguments are non-null, so all six fields always cover
            // the same rows. Adding (2,4) to the sums of (1,2) gives count 2, sum1 3, sum2 6,
            // sumOfSquares1 5, sumOfSquares2 20, sumOfProducts 10.
            return Msg.format("if isnull({1}) or isnull({2})" +
            		"then tuple( {0}.count AS count, " +
            		"{0}.sum1 AS sum1, " +
            		"{0}.sum2 AS sum2, " +
            		"{0}.sumOfSquares1 AS sumOfSquares1, " +
            		"{0}.sumOfSquares2 AS sumOfSquares2, " + 
            		"{0}.sumOfProducts AS sumOfProducts)" +
            		"else tuple(( {0}.count + 1) AS count," +
            		"( {0}.sum1 + {1}) AS sum1," +
            		"( {0}.sum2 + {2}) AS sum2," +
            		"( {0}.sumOfSquares1 + sqr({1}) )" +
            		" AS sumOfSquares1," +
            		"( {0}.sumOfSquares2 + sqr({2}) )" +
            		" AS sumOfSquares2," +
            		"( {0}.sumOfProducts + ({1} * {2}) )" +
            		" AS sumOfProducts)",
            		new Object[] {"_state", "_arg", "_arg1"});
        }

        @Override
        protected String getDecrExprImpl() {
            // Mirrors the increment. Removing the last counted row resets every sum to exact zero,
            // so an emptied state equals the initial state rather than whatever the subtractions
            // leave behind.
            return Msg.format("if isnull({1}) or isnull({2})" +
                    "then tuple( {0}.count AS count, " +
                    "{0}.sum1 AS sum1, " +
                    "{0}.sum2 AS sum2, " +
                    "{0}.sumOfSquares1 AS sumOfSquares1, " +
                    "{0}.sumOfSquares2 AS sumOfSquares2, " + 
                    "{0}.sumOfProducts AS sumOfProducts) "+
                    "else if {0}.count == 1 then "+
                    "tuple( 0 AS count, " +
                    "0.0 AS sum1, " +
                    "0.0 AS sum2, " +
                    "0.0 AS sumOfSquares1, " +
                    "0.0 AS sumOfSquares2, " +
                    "0.0 AS sumOfProducts)" +
                    "else tuple(( {0}.count - 1) AS count," +
                    "( {0}.sum1 - {1}) AS sum1," +
                    "( {0}.sum2 - {2}) AS sum2," +
                    "( {0}.sumOfSquares1 - sqr({1}) )" +
                    " AS sumOfSquares1," +
                    "( {0}.sumOfSquares2 - sqr({2}) )" +
                    " AS sumOfSquares2," +
                    "( {0}.sumOfProducts - ({1} * {2}) )" +
                    " AS sumOfProducts)",
                    new Object[] {"_state", "_arg", "_arg1"});
        }

        @Override
        protected String getAggStateExprImpl() {
            // Builds the same six fields from a whole set of rows with the count, sum,
            // sum_of_squares and sum_of_products aggregates.
            return Msg.format("tuple( " +
            		"int_notnull(count({1})) AS {0}.count," +
            		"double_notnull(sum({1}))  AS {0}.sum1," +
            		"double_notnull(sum({2}))  AS {0}.sum2," +
            		"double_notnull(sum_of_squares({1})) AS sumOfSquares1," +
            		"double_notnull(sum_of_squares({2})) AS sumOfSquares2," +
            		"double_notnull(sum_of_products({1},{2})) AS {0}.sumOfProducts )",
            		new Object[] {"_state", "_arg", "_arg1"});
        }

        @Override
        protected String getMergeExprImpl() {
            // When both counts are zero the result is a zeroed state; otherwise the two states are
            // added field by field.
            return Msg.format("if {0}.count + {1}.count == 0 then tuple ( 0   AS count, 0.0 AS sum1, 0.0 AS sum2, 0.0 AS sumOfSquares1, 0.0 AS sumOfSquares2, 0.0 AS sumOfProducts) else " +
                    "tuple(( {0}.count + {1}.count) AS count," +
                    "( {0}.sum1  + {1}.sum1 ) AS sum1," +
                    "( {0}.sum2  + {1}.sum2 ) AS sum2," +
                    "( {0}.sumOfSquares1 + {1}.sumOfSquares1) AS sumOfSquares1," +
                    "( {0}.sumOfSquares2 + {1}.sumOfSquares2) AS sumOfSquares2," +
                    "( {0}.sumOfProducts + {1}.sumOfProducts) AS sumOfProducts)",
                    "_state1", "_state2");
        }

        /**
         * Formula over the {0} state fields, evaluated only after the null guard and specialCase
         * chain have not matched.
         */
        protected abstract String getResExpr();
        
        /**
         * Must be an if-chain that ends on a then-branch with no trailing else, because
         * getResultExprImpl appends " else " plus getResExpr().
         */
        protected abstract String specialCase();

        @Override
        protected String getResultExprImpl() {
            // For SlopeAgg this yields: if any field is null then null, else if count is 0 then
            // null, else if the denominator is 0 then 0.0, else SLOPE_EXPR.
            return Msg.format("if isnull({0}.count) or isnull({0}"
                    + ".sum1) or isnull({0}.sum2) or isnull({0}"
                    + ".sumOfSquares1) or isnull({0}"
                    + ".sumOfSquares2) or isnull({0}"
                    + ".sumOfProducts) then null else "+specialCase() + " else "+getResExpr()
                    , new Object[] { "_state" });
        }
    }

    
    /**
     * Least-squares slope with _arg as the independent series: (n*Sxy - Sx*Sy)/(n*Sxx - Sx^2). For
     * points (1,2),(2,4) this is (20-18)/(10-9) = 2.
     */
    public static class SlopeAgg extends SlopeBaseAgg {
        private static final String SLOPE_EXPR = "(( {0}.sumOfProducts*{0}.count - {0}.sum1*{0}.sum2)/(" +
                "{0}.sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1))";
        
        public SlopeAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super("slope", loc, arg1, arg2);
        }

        @Override
        protected String getResExpr() {
            return SLOPE_EXPR;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new SlopeAgg(getLocation(), children.get(0), children.get(1));
        }
        
        @Override
        protected String specialCase() {
            // An empty state gives null, and a zero denominator, when all first-argument values
            // are equal, gives 0.0.
            return "if {0}.count == 0 then null else if ({0}"
                + ".sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1) == 0 then 0.0";
        }

    }
    
    
    /**
     * Sample standard deviation from VarianceBaseAgg's state.
     */
    public static class StdevAgg extends VarianceBaseAgg {

        /**
         * For values 2 and 4, m2 is 2 and count is 2, giving sqrt(2/1), about 1.414.
         */
        private static String RESULT_STR = "sqrt({0}.m2 / ({0}.count - 1))";

        public StdevAgg(Location loc, AggregateExpr arg) {
            // This string is stored in the base's expr field and only handed on when the aggregate
            // is copied.
            super("stdev", loc, arg, "sqrt(m2/(count - 1))");
        }

        @Override
        protected void setSpecialValue(CG.StmtContainer container, CVarDecl var) {
            var.setNull(container);
        }

        @Override
        protected String getResultExprImpl() {
            // A single value would divide by count-1 = 0, so a count of 1 yields 0.0 directly.
            return Msg.format("if {0}.count == 0  then null else " + 
                    "if {0}.count == 1 then 0.0 " +
                    "else " + RESULT_STR, new Object[] { "_state" });
        }

    }
    
    public static class StdevPAgg extends VarianceBaseAgg {

        /**
         * For values 2 and 4 this gives sqrt(2/2) = 1.
         */
        private static String RESULT_STR = "sqrt({0}.m2 / {0}.count)";

        public StdevPAgg(Location loc, AggregateExpr arg) {
            super("stdevp", loc, arg, "sqrt(m2/count)");
        }

        @Override
        protected void setSpecialValue(CG.StmtContainer container, CVarDecl var) {
            var.assignFrom(container, CValue.literal(0.0));
        }

        @Override
        protected String getResultExprImpl() {
            // No count-1 check is needed, because a single value gives sqrt(0/1) = 0.
            return Msg.format("if {0}.count == 0  then null else " + RESULT_STR, 
                    new Object[] { "_state" });
        }
    }
    
    /**
     * Running sum of the product of two arguments, returned as DOUBLE.
     */
    public static class SumOfProducts extends CStandardAggregates.BasicAgg{

        public SumOfProducts(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super("sum_of_products", loc, new AggregateExpr[] { arg1, arg2 }, 
                    CType.DOUBLE, false);
        }

        @Override
        protected CValue getInitialStateImpl() {
            // The state starts at the zero value of the first argument's type.
            return args[0].getType().zero();
        }

        @Override
        protected String getIncrExprImpl() {
            // A row with either argument null leaves the sum unchanged; otherwise the product is
            // added.
            return Msg.format("if isnull({0}) or isnull({1})"
                    + " then {2} else {2} + {0}*{1}", new Object[] {
                    "_arg", "_arg1", "_state" });
        }

        @Override
        protected String getDecrExprImpl() {    
            // Subtracts the same product the increment added, skipping rows with a null argument
            // in the same way.
            return Msg.format("if isnull({0}) or isnull({1})"
                    + " then {2} else {2} - {0}*{1}",
                    "_arg", "_arg1", "_state");
        }

        @Override
        protected String getResultExprImpl() {
            return "_state";
        }

        @Override
        protected String getAggStateExprImpl() {
            // The whole-set state is computed by calling this same aggregate.
            return "sum_of_products(_arg,_arg1)";
        }

        @Override
        protected String getMergeExprImpl() {
            // A null partial state is ignored, so merging it with any state returns the other one.
            return Msg.format(
                    "if isnull({0}) then {1} else if isnull({1}) then {0} else {0} + {1}",
                    "_state1", "_state2");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new SumOfProducts(getLocation(), children.get(0),children.get(1));
        }

    }
    
    
    /**
     * Running sum of squares. The result and state have the argument's own type.
     */
    public static class SumOfSquares extends CStandardAggregates.BasicAgg{

        public SumOfSquares(Location loc, AggregateExpr arg) {
            super("sum_of_squares", loc, arg, arg.getType(), false);
        }

        @Override
        protected CValue getInitialStateImpl() {
            return args[0].getType().zero();
        }

        @Override
        protected String getIncrExprImpl() {
            // A null argument leaves the sum unchanged; otherwise its square is added.
            return Msg.format("if isnull({0})"
                    + " then {1} else {1} + {0}*{0}",
                    "_arg", "_state");
        }

        @Override
        protected String getDecrExprImpl() {    
            // Subtracts the square the increment added, skipping nulls in the same way.
            return Msg.format("if isnull({0})"
                    + " then {1} else {1} - {0}*{0}",
                    "_arg", "_state");
        }

        @Override
        protected String getResultExprImpl() {
            return "_state";
        }

        @Override
        protected String getAggStateExprImpl() {
            return "sum_of_squares(_arg)";
        }

        @Override
        protected String getMergeExprImpl() {
            // A null partial state is ignored, so the other one is returned.
            return Msg.format(
                    "if isnull({0}) then {1} else if isnull({1}) then {0} else {0} + {1}",
                    "_state1", "_state2");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new SumOfSquares(getLocation(), children.get(0));
        }

    }
    
    
    /**
     * Sample variance. EXPR, using bare field names, is stored for copies; EXPR_STRING, using {0}
     * fields, forms the result.
     */
    public static class VarianceAgg extends VarianceBaseAgg {

        public final static String EXPR = "m2/(count - 1)"; 
        public final static String EXPR_STRING = "{0}.m2 / ({0}.count - 1)"; 

        public VarianceAgg(Location loc, AggregateExpr arg) {
            super("variance", loc, arg, EXPR);
        }

        @Override
        protected void setSpecialValue(CG.StmtContainer container, CVarDecl var) {
            var.setNull(container);
        }

        @Override
        protected String getResultExprImpl() {
            // For values 2 and 4: m2 2 over count-1 = 1 gives 2. A single value returns 0.0
            // instead of dividing by zero.
            return Msg.format(
                    "if {0}.count == 0  then null else if {0}.count == 1 then 0.0 else " + EXPR_STRING, 
                    new Object[] { "_state" } );
        }
    }

    /**
     * implementation of population variance
     */
    public static class VariancePAgg extends VarianceBaseAgg {
        
        /**
         * EXPR is stored for copies; EXPR_STRING is the result formula over {0} fields.
         */
        public final static String EXPR = "m2/count"; 
        public final static String EXPR_STRING = "{0}.m2 / {0}.count"; 
        
        public VariancePAgg(Location loc, AggregateExpr arg) {
            super("variancep", loc, arg, VariancePAgg.EXPR);
        }

        @Override
        protected void setSpecialValue(CG.StmtContainer container, CVarDecl var) {
            var.assignFrom(container, CValue.literal(0.0));
        }

        @Override
        protected String getResultExprImpl() {
            // For values 2 and 4 this gives 2/2 = 1. A single value gives 0/1 = 0 with no special
            // case.
            return Msg.format(
                    "if {0}.count == 0  then null else " +EXPR_STRING,
                    new Object[] { "_state" });
        }
    }
    
    /**
     * Base for the variance and standard deviation aggregates. The state holds
     * the count, the running mean, the sum of squares (s2) and the sum of
     * squared deviations from the mean (m2).
     */
    public static abstract class VarianceBaseAgg extends CStandardAggregates.BasicAgg {
        
        /**
         * Kept so isOverTimestamp() can test the argument type after construction.
         */
        private final AggregateExpr originalArg;
        private final String expr;

        /**
         * Int and long arguments produce a DOUBLE result. Any other type, timestamp included, is
         * passed through unchanged.
         */
        private static CType makeType(AggregateExpr arg){
            CType type = arg.getType();
            
            if(type.equals(CType.INT) || type.equals(CType.LONG)){
                type = CType.DOUBLE;
            }
            
            return type;
        }
        
        boolean isOverTimestamp() {
            return originalArg.getType() == CType.TIMESTAMP;
        }
        
        /**
         * Static twin of isOverTimestamp() for the constructor, which runs before originalArg is
         * assigned.
         */
        private static boolean isOverTimestamp(AggregateExpr arg) {
            return arg.getType() == CType.TIMESTAMP;
        }

        /**
         * Subclasses choose a value for a variable: the sample variants set it to null, the
         * population variants assign 0.0.
         */
        protected abstract void setSpecialValue(CG.StmtContainer container, CVarDecl var);

        protected VarianceBaseAgg(String functionName, Location loc, AggregateExpr arg, String expr) {

            // The initial state and the increment, decrement and whole-set expressions are built
            // by static helpers. The instance forms read originalArg, which is only assigned after
            // super returns.
            super(functionName, loc, new AggregateExpr[] { arg }, makeType(arg), 
                    getInitialState(loc), 
                    getIncrExprImpl(isOverTimestamp(arg)), 
                    getDecrExprImpl(isOverTimestamp(arg)), 
                    getAggStateExprImpl(isOverTimestamp(arg)),
                    false);

            this.originalArg = arg;
            this.expr = expr;
        }

        @Override
        public boolean isPurelyFunctional() {
            // Reports the aggregate as purely functional: always true for this family.
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {

            // The copy is an anonymous subclass that forwards setSpecialValue and
            // getResultExprImpl to this instance. The copy therefore keeps the concrete variant's
            // result and special value, while its state expressions are rebuilt for the new child.
            return new VarianceBaseAgg(getFunctionName(), getLocation(), children.get(0), this.expr) {

                @Override
                protected void setSpecialValue(CG.StmtContainer container, CVarDecl var) {
                    VarianceBaseAgg.this.setSpecialValue(container, var);
                }

                @Override
                protected String getResultExprImpl() {
                    return VarianceBaseAgg.this.getResultExprImpl();
                }
            };
        }

        // Generates code that evaluates the result expression against the
        // current state once it has been initialised, and against the initial
        // state otherwise.
        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            comment(genCtxt, "calculate " + getStringRep());
            // Declared before the branch so that both the initialised and default paths assign the
            // same variable.
            CVarDecl ret = new CVarDecl(getLocation(), getType());
            ret.add(genCtxt);

            try {
                // The first branch runs only when the window's initted flag is set.
                genCtxt = genCtxt.startIf(initted.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt));
                final ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
                // _state is bound to the live state of the current window object.
                ctxt.addVariable("_state", state.ref(genCtxt.getWindowObj()));
                ret.assignFrom(genCtxt, processResult(genCtxt, ctxt.parse(getResultExpr())));
                AppGenUtil.debugMessage(genCtxt, "Evaluated {0} to get {1}", getStringRep(), ret);

                genCtxt = genCtxt.addElse();
                final ExprContext initialCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
                // Before initialisation the result expression is evaluated against the literal
                // initial state, so it sees count 0 and yields null.
                initialCtxt.addVariable("_state", getInitialState());
                ret.assignFrom(genCtxt, processResult(genCtxt, initialCtxt.parse(getResultExpr())));
                AppGenUtil.debugMessage(genCtxt, "Evaluated {0} against default state to get {1}", getStringRep(), ret);

                genCtxt = genCtxt.endIf();
                return ret;
            } catch (ExprException e) {
                // ExprException is checked and this override cannot throw it, so it is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * Over timestamps the computed result is passed through seconds(); other types are
         * returned as calculated.
         */
        private CValue processResult(GenerationContext genCtxt, AggregateExpr resultCExpr) {
            if (isOverTimestamp()) {
                return CValue.eval(genCtxt, "seconds({0})", resultCExpr.calculate(genCtxt));
            } else {
                return resultCExpr.calculate(genCtxt);
            }
        }


        @Override
        public AggregateExpr getExpr() {
            // The aggregate is its own expression.
            return this;
        }

        /**
         * State: count, running mean, s2 (sum of squares) and m2 (sum of squared deviations from
         * the mean).
         */
        private static CTupleType makeStateType() {
            return CTupleType.forSchema(new Schema(null, new Schema.Field[] {
                    new Schema.Field("count", CompleteDataType.forInt()),
                    new Schema.Field("mean", CompleteDataType.forDouble()),
                    new Schema.Field("s2", CompleteDataType.forDouble()),
                    new Schema.Field("m2", CompleteDataType.forDouble()) }));
        }

        @Override
        protected CValue getInitialStateImpl() {
            return getInitialState(getLocation());
        }

        /**
         * Builds the initial state; static so the constructor can pass it on
         * to the superclass.
         */
        private static CValue getInitialState(Location loc) {
            
            // All fields start at zero, which the result expressions map to null through their
            // count == 0 test.
            return new CTupleValue(loc, makeStateType(), new CValue[] {
                    CValue.literal(0), CValue.literal(0.0),
                    CValue.literal(0.0), CValue.literal(0.0) });
        }

        @Override
        protected String getIncrExprImpl() {
            // Uses the instance's timestamp flag. By now originalArg is set, so this matches what
            // the constructor built.
            return getIncrExprImpl(isOverTimestamp());
        }

        /**
         * Builds the increment expression; static so the constructor can pass
         * it on to the superclass. A null argument leaves the state unchanged.
         * 
         * @param isOverTs Whether the data is over Timestamp
         * @return the increment expression
         */
        private static String getIncrExprImpl(boolean isOverTs) {
            // Updates the mean and m2 in one pass. From count 1, mean 2, m2 0, adding 4 gives mean
            // 2+(4-2)/2 = 3 and m2 0+(4-2)^2*1/2 = 2.
            return Msg.format("if isnull({1})"
                    + "then tuple({0}.count AS count,"
                    + "{0}.mean  AS mean,"
                    + "{0}.s2    AS s2,"
                    + "{0}.m2    AS m2)"
                    + "else tuple"
                    + "(( {0}.count + 1 ) AS count,"
                    + "( {0}.mean + ({1} - {0}.mean) / ({0}.count + 1) ) AS mean,"
                    + "( {0}.s2 + sqr({1}) ) AS s2,"
                    + "( {0}.m2 + sqr({1} - {0}.mean) * {0}.count / ({0}.count + 1) ) AS m2)", 
                    new Object[]{"_state", to_seconds(isOverTs)});
        }

        @Override
        protected String getDecrExprImpl() {
            return getDecrExprImpl(isOverTimestamp());
        }

        /**
         * Builds the decrement expression; static so the constructor can pass
         * it on to the superclass. A null argument leaves the state unchanged
         * and removing the last value resets it.
         * 
         * @param isOverTs Whether the data is over Timestamp
         * @return the decrement expression
         */
        private static String getDecrExprImpl(boolean isOverTs) {
            // Backs a value out by rebuilding m2 from s2. From count 2, mean 3, s2 20, removing 4
            // gives mean (6-4)/1 = 2, s2 4 and m2 4 - 2^2*1 = 0. Removing the only value resets to
            // zero.
            return Msg.format("if isnull({1})"
                    + " then tuple({0}.count AS count,{0}.mean  AS mean,{0}.s2    AS s2,{0}.m2    AS m2)"
                    + " else if {0}.count == 1 then"
                    + " tuple( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2)"
                    + " else tuple(( {0}.count - 1 ) AS count,"
                    + " ( ({0}.mean * {0}.count - {1} ) / ({0}.count - 1) ) AS mean,"
                    + " ( {0}.s2 - sqr({1}) ) AS s2,"
                    + " ( {0}.s2 - sqr({1}) - sqr(({0}.mean * {0}.count - {1} ) / ({0}.count - 1)) * ({0}.count - 1)) AS m2)",
                    new Object[] { "_state", to_seconds(isOverTs) } );
        }

        @Override
        protected String getAggStateExprImpl() {
            return getAggStateExprImpl(isOverTimestamp());
        }

        /**
         * Builds the expression that computes the state from a whole set of
         * values; static so the constructor can pass it on to the superclass.
         * 
         * @param isOverTs Whether the data is over Timestamp
         * @return the aggregate state expression
         */
        private static String getAggStateExprImpl(boolean isOverTs) {

            // For values 2 and 4: count 2, mean 3, s2 20 and m2 20 - 3^2*2 = 2, the same state the
            // increment reaches.
            return Msg.format("tuple( int_notnull(count({1})) AS {0}.count,"
                    + "double_notnull(avg({1}))  AS {0}.mean,"
                    + "double_notnull(sum_of_squares({1})) AS s2,"
                    + "double_notnull((sum_of_squares({1}) - sqr( avg({1}) )* count({1}) )) AS {0}.m2 )", "_state", to_seconds(isOverTs));
        }

        @Override
        protected String getMergeExprImpl() {
            // When both counts are zero the result is a zeroed state, which avoids dividing by
            // zero. Otherwise the mean is the count-weighted average of the two means and s2 is
            // the sum of both.
            return Msg.format("if {0}.count + {1}.count == 0 then tuple ( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2) " +
                    "else tuple( (( {0}.count + {1}.count)) AS count, " +
                    " ( ({0}.mean * {0}.count + {1}.mean * {1}.count) / ({0}.count + {1}.count) ) AS mean, " +
                    " ( {0}.s2 + {1}.s2 ) AS s2, " +
                    " (" + combineM2() + ") AS m2 )", "_state1", "_state2");
        }
        
        private static String seconds(boolean isOverTs) {
            // Converts with seconds(); the whole-set and per-tuple state expressions use
            // to_seconds().
            return isOverTs ? "seconds(_arg)" : "_arg";
        }

        /**
         * Substituted for {1} in the increment, decrement and whole-set expressions, so timestamps
         * are fed in as seconds.
         */
        private static String to_seconds(boolean isOverTs) {
            return isOverTs ? "to_seconds(_arg)" : "_arg";
        }
        
        private static String combineM2 () {
            // m2 equals s2 minus (total sum)^2/n, where the total sum is rebuilt as mean*count of
            // each side. Merging {n 1, mean 2, s2 4} with {n 1, mean 4, s2 16} gives 20 - 36/2 =
            // 2.
            return "{0}.s2 + {1}.s2 - sqr ( {0}.mean * {0}.count + {1}.mean * {1}.count ) / ( {0}.count + {1}.count )";
        }

    }

    /**
     * Not instantiable.
     */
    private CAnalyticsAggregates() {}

}
