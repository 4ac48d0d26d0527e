/*
 * Supplies statistical aggregates (percentile, correlation coefficient, covariance, intercept,
 * slope, standard deviation, variance, sum of products, sum of squares) by writing their logic as
 * source text in the expression language. Each aggregate overrides BasicAgg hooks that return an
 * initial state value and expression strings for adding a row, removing a row, building a state
 * from a whole group at once, merging two states and deriving the result from a state. Msg.format
 * fills the placeholders in those strings with the variable names _state, _arg, _arg1, _state1 and
 * _state2. SlopeBaseAgg and VarianceBaseAgg hold the running-sum state and the mean/deviation
 * state shared by their subclasses, which add only a final formula and its edge cases.
 * VarianceBaseAgg also generates the result code itself, choosing between the window's state and
 * the initial state.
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
 * Holds every aggregate as a nested static class; the private constructor at the end keeps it from
 * being instantiated.
 */
public class CAnalyticsAggregates {

	/**
	 * Keeps every accepted value in a list and answers by sorting it at result time. The state
	 * tuple holds count, the latest percentile and elementsList, so memory grows with the number
	 * of rows up to MAX_STATE_SIZE.
	 */
	public static class PercentileAgg extends CStandardAggregates.BasicAgg{

		public static final String NAME = "percentile";

		/**
		 * Variable names the generated expressions use for the value and the percentile; every
		 * string below reads its arguments through these two constants.
		 */
		private static final String FIELD_VAL = "_arg";
		private static final String PERCENT_VAL = "_arg1";
		/**
		 * A row with a null value or a null percentile leaves all three state fields as they were.
		 */
		private static final String CHECK_NULL =
			"(isnull("+FIELD_VAL+") OR isnull("+PERCENT_VAL+"))";
		/**
		 * The bounds are inclusive, so exactly 0 and exactly 100 pass as valid percentiles.
		 */
		private static final String CHECK_INVALID_RANGE =
			"("+PERCENT_VAL+"<0 OR "+PERCENT_VAL+">100)";
		/**
		 * One-based rank turned into a zero-based index. For example, count 10 and percentile 50
		 * give 10*50/100 = 5, minus 1 = 4, the fifth smallest value. Percentile 0 gives -1, which
		 * the result expression maps to null.
		 */
		private static final String INDEX_OF_RESULT =
			"(int(_state.count * _state.percentile/100)-1)";

		/**
		 * Quoted as a string literal because it is spliced into expression source as the argument
		 * of throw or _throwunderflow.
		 */
		private static final String UNDERFLOW_MSG = "\"no state for percentile\"";
		private static final String INVALID_ARG_MSG =
			"\"value for percentile must be between 0 and 100\"";
		/**
		 * Built on each call from the current CompilerProperties value, so the message reports the
		 * same limit the increment expression enforces.
		 */
		private static final String getOutOfMemMsg() {
			return "\"The function has reached it maximum state size of "+
					CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE+
					" elements\"";
		}
		/**
		 * The field order (count, percentile, elementsList) must match the three values given in
		 * getInitialStateImpl. The percentile field takes the second argument's type, and the list
		 * holds elements of the first argument's type.
		 */
		private static CTupleType makeStateType(
				final AggregateExpr fieldArg, final AggregateExpr percentileArg){
			final Schema.Field countField = new Schema.Field("count", CompleteDataType.forInt());
			final Schema.Field percentileField = new Schema.Field("percentile",
					percentileArg.getType().createCompleteDataType());
			final Schema.Field elementsListField = new Schema.Field("elementsList",
					CompleteDataType.forList(fieldArg.getType().createCompleteDataType()));
			return CTupleType.forSchema(new Schema(null, countField, percentileField,
												   elementsListField));
		}

		/**
		 * The result has the type of the first argument. The range check runs here only when the
		 * percentile is a compile-time constant; otherwise it happens per row in the increment and
		 * decrement expressions.
		 */
		public PercentileAgg(final Location loc, final AggregateExpr arg1,
							 final AggregateExpr arg2) throws ExprException {
			super(NAME, loc, new AggregateExpr[] {arg1, arg2}, arg1.getType(), true);
			// if arg2 is a static value check its value: must be between 0 and 100 inclusive
			if (arg2.isStaticallyEvaluatable()){
				// A null constant percentile becomes an ExprException, while a non-numeric or
				// out-of-range constant becomes an IllegalArgumentException instead.
				Object staticVal = null;
				// Both evaluation failures are rewrapped with this aggregate's location, so the
				// reported position points at the percentile call.
				try {
					staticVal = args[1].getStaticValue();
				} catch(final EvalException e) {
					throw new ExprException(getLocation(), e);
				} catch(final ExprException e) {
					throw new ExprException(getLocation(), e);
				}
				if(staticVal == null){
					throw new ExprException(getLocation(),
												"second argument for percentile must be non-null");
				}else if(!(staticVal instanceof Number)){
					throw new IllegalArgumentException("aggregate function \""+NAME+"\" requires "+
													   "an int or double as its second argument");
				}else{
					// Converting through Number lets int and double constants share one range
					// test; for example, 100 passes and 100.5 is rejected.
					final double val = ((Number) staticVal).doubleValue();
					if(val<0 || val > 100){
						throw new IllegalArgumentException("second argument for percentile must "+
														   "be between 0 and 100");
					}
				}
			}

		}
		@Override
		protected CValue getInitialStateImpl() {
			return new CTupleValue(getLocation(), makeStateType(args[0], args[1]),
					new CValue[] {CValue.literal(0), args[1].getType().createNullValue(),
								  CListType.forType(args[0].getType()).createNullValue() }
			);
		}
		@Override
		protected String getIncrExprImpl() {
			return Msg.format(// if the field is null, then do nothing
					"tuple( (if ("+CHECK_NULL+") then {0}.count "+
								 // if the percentile is not valid, leave the count unchanged
								 "else if ("+CHECK_INVALID_RANGE+") then {0}.count "+
								 // increment count
								 "else {0}.count+1) as count, "+
							// similarly with percentile
							"(if ("+CHECK_NULL+") then {0}.percentile "+
								 "else if ("+CHECK_INVALID_RANGE+") then throw("+INVALID_ARG_MSG+") "+
								 // otherwise store the new percentile
								 "else {2}) as percentile, "+
							 // working on elementsList
							"(if ("+CHECK_NULL+") then {0}.elementsList "+
								 "else if ("+CHECK_INVALID_RANGE+") then {0}.elementsList "+
								 "else if isnull({0}.elementsList) then list({1}) "+
								 // prevent the state from growing too large
								 "else if length({0}.elementsList) == "+
								 		CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE+
								 		" then throw("+getOutOfMemMsg()+") "+
								 // otherwise proceed to build the new list
								 "else append({0}.elementsList, {1})) as elementsList)",
								 "_state", FIELD_VAL, PERCENT_VAL);
		}
		@Override
		protected String getDecrExprImpl() {
			return Msg.format(
							// number of elements
							"tuple( (if ("+CHECK_NULL+") then {0}.count "+
								//if the count is 0 and FIELD_VAL is not null, then trying to
								//decrement below 0, so throw an error
								"else if ({0}.count==0) then _throwunderflow("+UNDERFLOW_MSG+", {0}.count) "+
								// throw an exception if the percentile is invalid
								"else if ("+PERCENT_VAL+"<0 OR "+PERCENT_VAL+">100) "+
								 "then throw("+INVALID_ARG_MSG+") "+
								// decrement normally
								"else {0}.count-1) as count, "+
							// the percentile is left unchanged
							"({0}.percentile) as percentile, "+
							// if either value is null, do nothing
							"(if ("+CHECK_NULL+") then {0}.elementsList "+
								// an invalid percentile leaves the list unchanged
								"else if ("+CHECK_INVALID_RANGE+") then {0}.elementsList "+
								// if the list is null, throw an error to show that the user is
								// retracting more state than s/he added
								"else if isnull({0}.elementsList) then _throwunderflow("+
									UNDERFLOW_MSG+", {0}.elementsList) "+
								// if the list is empty, throw an underflow error
								"else if length({0}.elementsList)==0 "+
									"then _throwunderflow("+UNDERFLOW_MSG+", {0}.elementsList) "+
								// otherwise remove the last occurrence of the field value
								"else removeelement({0}.elementsList, lastindexof({0}.elementsList, "+
									FIELD_VAL+"))) as elementsList)",
					"_state", FIELD_VAL, PERCENT_VAL);
		}
		@Override
		protected String getResultExprImpl() {
			// build an if-stmt in case _state is invalid
			return Msg.format(
					// if any part of the state is null, return null
					"if (isnull({0}.count) OR isnull({0}.elementsList) OR isnull({0}.percentile)) "+
						"then null "+
					// if there is no data or the percentile is out of range, return null
					"else if ({0}.count==0 OR {0}.percentile<0 OR {0}.percentile>100 "+
					        "OR length({0}.elementsList)==0) "+
						"then null "+
					// compute the zero-based index of the element to return
					"else if "+INDEX_OF_RESULT+" < 0 then null "+
					// sort the list and grab the value at the desired index
					"else sort({0}.elementsList, true)["+INDEX_OF_RESULT+"]", "_state");
		}
		@Override
		protected String getAggStateExprImpl() {
			// state looks like: tuple("count"="count({element})",
			//                         "percentile"="lastnonnullval({percentile})",
			//                         "elementsList"=aggregatelist({element}));
			return Msg.format("tuple(int_notnull(count({1})) as {0}.count, "+
									 "lastnonnullval({2}) as {0}.percentile, "+
									 "aggregatelist({1}) as {0}.elementsList)", "_state",
									 FIELD_VAL, PERCENT_VAL);
		}
		@Override
		protected String getMergeExprImpl() {
			// the new state tuple is two parts:
			//   the new count is a sum of the counts
			//   the new elementsList is the concat of the old elementsLists
			//     (which will itself be sorted, when it's time to get the percentile)
			return Msg.format("tuple(({0}.count + {1}.count) as count, "+
							// assume percentile does not change within an aggregate
							   "(if notnull({0}.percentile) then {0}.percentile else "+
							"{1}.percentile) as percentile, "+
							"(concat({0}.elementsList, {1}.elementsList)) as elementsList)",
							"_state1", "_state2");
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			assert children.size() == 2 : children;
			return new PercentileAgg( getLocation(), children.get(0), children.get(1) );
		}
	}


	/**
	 * Pearson correlation from the six running sums of SlopeBaseAgg. The count factors cancel in
	 * the ratio, so one formula serves both the sample and the population subclass.
	 */
	private static abstract class CorrelationCoefficientAggBase extends SlopeBaseAgg{
		/**
		 * n*Σxy - Σx*Σy, which is n squared times the population covariance of the two columns.
		 */
		private static final String COVARIANCE = "(({0}.count*{0}.sumOfProducts - {0}.sum1*{0}.sum2))";
		/**
		 * sqrt(n*Σx² - (Σx)²), which is n times the population standard deviation of the first
		 * column; for example, x = 1, 2, 3 gives sqrt(3*14 - 36) = sqrt(6).
		 */
		private static final String STDEV1 = "sqrt(({0}.count*{0}.sumOfSquares1 - {0}.sum1*{0}.sum1))";
		private static final String STDEV2 = "sqrt(({0}.count*{0}.sumOfSquares2 - {0}.sum2*{0}.sum2))";
		// a negative Stdev1 or Stdev2 gives a NULL result
		private static final String STDEV1_LE_ZERO = STDEV1 + " == 0 then 1.0 else if " + STDEV1 + " < 0 then null";
		/**
		 * Like the fragment above, this begins inside an if and ends on an open then-branch, so it
		 * must be preceded by "if" and followed by " else". A zero spread in either column yields
		 * 1.0 instead of dividing by zero.
		 */
		private static final String STDEV2_LE_ZERO = STDEV2 + " == 0 then 1.0 else if " + STDEV2 + " < 0 then null";
		
		public CorrelationCoefficientAggBase(final String funcName, final Location loc,
				final AggregateExpr arg1, final AggregateExpr arg2){
			super(funcName, loc, arg1, arg2);
		}
		@Override
		protected String getResultExprImpl() {
			return Msg.format(
					"if isnull({0}.count) or isnull({0}.sum1) or isnull({0}.sum2) or "+
					"isnull({0}.sumOfSquares1) or isnull({0}.sumOfSquares2) or "+
					"isnull({0}.sumOfProducts) "+
					"then null else " + specialCase() + " else " + getResExpr(),"_state");
		}
		@Override
		protected String getResExpr() {
			return "(({0}.count*{0}.sumOfProducts - {0}.sum1*{0}.sum2))/" +
			"(" + STDEV1 + "*" +STDEV2 + ")";
		}
		@Override
		protected String specialCase(){
			return "if {0}.count == 0 then null else if {0}.count == 1 then 1.0 else " +
				   "if {0}.count == -1 then 1.0 else if " + STDEV1_LE_ZERO +
				   " else if " + STDEV2_LE_ZERO;
		}
	}

	/**
	 * Correlation coefficient of two columns; rows where either value is null are ignored.
	 */
	public static class CorrelationCoefficientAgg extends CorrelationCoefficientAggBase{
		/**
		 * Registered function name; it differs from correlation_coefficientp only by name, as both
		 * inherit the same formula.
		 */
		public static final String NAME = "correlation_coefficient";
		public CorrelationCoefficientAgg(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super(NAME, loc, arg1, arg2);
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			assert children.size() == 2 : children;
			return new CorrelationCoefficientAgg( getLocation(), children.get(0), children.get(1) );
		}
	}
	/**
	 * Population variant of the correlation coefficient.
	 *
	 * @see CorrelationCoefficientAgg
	 */
	public  static class CorrelationCoefficientPAgg extends CorrelationCoefficientAggBase{
		/**
		 * Uses the shared formula unchanged; the count factors cancel, so population and sample
		 * coefficients are equal.
		 */
		public static final String NAME = "correlation_coefficientp";
		public CorrelationCoefficientPAgg(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super(NAME, loc, arg1, arg2);
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			assert children.size() == 2 : children;
			return new CorrelationCoefficientPAgg( getLocation(), children.get(0), children.get(1) );
		}
	}

	/**
	 * Sample covariance (n*Σxy - Σx*Σy)/(n*(n-1)). For example, x = 1, 2, 3 and y = 2, 4, 6 give
	 * 12/(3*2) = 2.
	 */
	public  static class CovarianceAgg  extends SlopeBaseAgg{
		private static final String COVARIANCE_EXPR =
					"(({0}.count*{0}.sumOfProducts - {0}.sum1*{0}.sum2)" +
                    "/({0}.count*({0}.count - 1)))";
		public CovarianceAgg(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super("covariance", loc, arg1, arg2);
		}
		@Override
		protected String getResExpr() {
			return COVARIANCE_EXPR;
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new CovarianceAgg(getLocation(), children.get(0), children.get(1));
		}
		@Override
		protected String specialCase() {
			// Fewer than two rows gives null, which keeps the n-1 divisor away from zero when the
			// count is 1.
			return "if {0}.count == 0 or {0}.count == 1 or {0}.count == -1 then null";
		}
	}

	/**
	 * Population covariance, dividing by n² instead; the same data as above gives 12/9, about
	 * 1.333.
	 */
	public  static class CovariancePAgg  extends SlopeBaseAgg{
		private static final String COVARIANCEP_EXPR =
					"(({0}.count*{0}.sumOfProducts - {0}.sum1*{0}.sum2)" +
                    "/({0}.count*{0}.count))";
		public CovariancePAgg(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super("covariancep", loc, arg1, arg2);
		}
		@Override
		protected String getResExpr() {
			return COVARIANCEP_EXPR;
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new CovariancePAgg(getLocation(), children.get(0), children.get(1));
		}
		@Override
		protected String specialCase() {
			// An empty state gives null, and a single row (count 1 or -1) gives 0.0, since one
			// point has no joint spread.
			return "if do_print(\"count\", {0}.count) == 0 then null else " +
				   "if {0}.count == 1 or {0}.count == -1 then 0.0";
		}
	}

	/**
	 * Least-squares intercept with the first argument as x and the second as y: (Σy*Σx² -
	 * Σx*Σxy)/(n*Σx² - (Σx)²). For example, x = 1, 2, 3 and y = 3, 5, 7 give (15*14 - 6*34)/6 = 1.
	 */
	public  static class InterceptAgg  extends SlopeBaseAgg{
		private static final String INTERCEPT_EXPR =
			"(({0}.sum2*{0}.sumOfSquares1 - {0}.sum1*{0}.sumOfProducts)" +
			 "/({0}.count*{0}.sumOfSquares1 - {0}.sum1*{0}.sum1) )";
		public InterceptAgg(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super("intercept", loc, arg1, arg2);
		}
		@Override
		protected String getResExpr() {
			return INTERCEPT_EXPR;
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new InterceptAgg(getLocation(), children.get(0), children.get(1));
		}
		@Override
		protected String specialCase() {
			return "if {0}.count == 0 then null else if " +
			 "({0}.sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1) == 0 then 0.0";
		}
	}

	// Common state and expressions for the two-column statistics functions
	public abstract static class SlopeBaseAgg extends CStandardAggregates.BasicAgg {
		/**
		 * Ready-made specialCase fragments. Each ends on a then-branch so getResultExprImpl can
		 * append " else " and the formula.
		 */
		protected static final String IF_0_OR_1_THEN_NULL = "if {0}.count == 0 or {0}.count == 1 or {0}.count == -1 then null";
		protected static final String IF_0_THEN_NULL_ELSE_0 = "if do_print(\"count\", {0}.count) == 0 then null else if {0}.count == 1 or {0}.count == -1 then 0.0";
		protected static final String IF_0_THEN_NULL_ELSE_1 = "if {0}.count == 0 then null else if {0}.count == 1 then 1.0 else if {0}.count == -1 then 1.0";

		/**
		 * The six fields are the count and the running sums Σx, Σy, Σx², Σy², Σxy; every literal
		 * tuple in this class lists them in this same order.
		 */
		private static CTupleType makeStateType(){
			return CTupleType.forSchema(new Schema(null,
					new Schema.Field("count", CompleteDataType.forInt()),
					new Schema.Field("sum1", CompleteDataType.forDouble()),
					new Schema.Field("sum2", CompleteDataType.forDouble()),
					new Schema.Field("sumOfSquares1", CompleteDataType.forDouble()),
					new Schema.Field("sumOfSquares2", CompleteDataType.forDouble()),
					new Schema.Field("sumOfProducts", CompleteDataType.forDouble())
			)
			);
		}
		protected SlopeBaseAgg(final String functionName, final Location loc,
				final AggregateExpr arg1, final AggregateExpr arg2) {
			// The result is always DOUBLE, whatever the input types are.
			super(functionName, loc, new AggregateExpr[]{arg1, arg2}, CType.DOUBLE, false);
		}
		@Override
		protected CValue getInitialStateImpl() {
			return getInitialState(getLocation());
		}
		/**
		 * Every field starts at zero rather than null, so the null guard in getResultExprImpl does
		 * not fire for a fresh state; an empty state reaches specialCase through count == 0.
		 */
		private static CValue getInitialState(final Location loc) {
			return new CTupleValue(loc, makeStateType(),
					new CValue[] {
							CValue.literal(0),
							CValue.literal( 0.0 ),
							CValue.literal( 0.0 ),
							CValue.literal( 0.0 ),
							CValue.literal( 0.0 ),
							CValue.literal( 0.0 )
					});
		}
		@Override
		protected String getIncrExprImpl() {
			return Msg.format(
					// protect against either field being null
					"if isnull({1}) or isnull({2})"+
					"then tuple( {0}.count AS count, {0}.sum1 AS sum1, {0}.sum2 AS sum2, "+
								"{0}.sumOfSquares1 AS sumOfSquares1, {0}.sumOfSquares2 AS sumOfSquares2, "+
								"{0}.sumOfProducts AS sumOfProducts)"+
					"else tuple(( {0}.count + 1) AS count,"+
							"( {0}.sum1 + {1}) AS sum1,"+
							"( {0}.sum2 + {2}) AS sum2,"+
							"( {0}.sumOfSquares1 + sqr({1}) ) AS sumOfSquares1,"+
							"( {0}.sumOfSquares2 + sqr({2}) ) AS sumOfSquares2,"+
							"( {0}.sumOfProducts + ({1} * {2}) ) AS sumOfProducts)",
					"_state", "_arg", "_arg1");
		}
		@Override
		protected String getDecrExprImpl(){
			return Msg.format(
					// protect against either field being null
					"if isnull({1}) or isnull({2})"+
					"then tuple( {0}.count AS count, {0}.sum1 AS sum1, {0}.sum2 AS sum2, "+
								"{0}.sumOfSquares1 AS sumOfSquares1, {0}.sumOfSquares2 AS sumOfSquares2, "+
								"{0}.sumOfProducts AS sumOfProducts) "+
					// If there is 1 count and we're decrementing that 1, then
					// all the state is retracted, and we can clear _state
					"else if {0}.count == 1 "+
							"then tuple( 0 AS count, 0.0 AS sum1, 0.0 AS sum2, "+
										"0.0 AS sumOfSquares1, 0.0 AS sumOfSquares2, "+
										"0.0 AS sumOfProducts)"+
					// if count is more than 1, then we just decrement the values
					"else tuple(( {0}.count - 1) AS count,"+
							"( {0}.sum1 - {1}) AS sum1,"+
							"( {0}.sum2 - {2}) AS sum2,"+
							"( {0}.sumOfSquares1 - sqr({1}) ) AS sumOfSquares1,"+
							"( {0}.sumOfSquares2 - sqr({2}) ) AS sumOfSquares2,"+
							"( {0}.sumOfProducts - ({1} * {2}) ) AS sumOfProducts)",
							"_state", "_arg", "_arg1");
		}
		@Override
		protected String getAggStateExprImpl() {
			return Msg.format("tuple( "+
					"int_notnull(count({1})) AS {0}.count,"+
					"double_notnull(sum({1}))  AS {0}.sum1,"+
					"double_notnull(sum({2}))  AS {0}.sum2,"+
					"double_notnull(sum_of_squares({1})) AS sumOfSquares1,"+
					"double_notnull(sum_of_squares({2})) AS sumOfSquares2,"+
					"double_notnull(sum_of_products({1},{2})) AS {0}.sumOfProducts )", "_state", "_arg", "_arg1");
		}
		@Override
		protected String getMergeExprImpl() {
			return Msg.format(// protect against 0 values of both
					"if {0}.count + {1}.count == 0 then "+
						"tuple ( 0   AS count, 0.0 AS sum1, 0.0 AS sum2, "+
								"0.0 AS sumOfSquares1, 0.0 AS sumOfSquares2, "+
								"0.0 AS sumOfProducts) "+
					"else tuple(( {0}.count + {1}.count) AS count,"+
							"( {0}.sum1  + {1}.sum1 ) AS sum1,"+
							"( {0}.sum2  + {1}.sum2 ) AS sum2,"+
							"( {0}.sumOfSquares1 + {1}.sumOfSquares1) AS sumOfSquares1,"+
							"( {0}.sumOfSquares2 + {1}.sumOfSquares2) AS sumOfSquares2,"+
							"( {0}.sumOfProducts + {1}.sumOfProducts) AS sumOfProducts)",
							"_state1", "_state2");
		}
		/**
		 * Final formula written against the state as {0}; getResultExprImpl only reaches it after
		 * specialCase has handled the degenerate counts.
		 */
		protected abstract String getResExpr();
		/**
		 * Must return an if-chain that starts at "if" and ends on an open then-branch, because it
		 * is joined to the formula with " else ".
		 */
		protected abstract String specialCase();
		@Override
		protected String getResultExprImpl() {
			return Msg.format(
					// if any of the 6 parts are null, return null
					"if isnull({0}.count) or isnull({0}.sum1) or isnull({0}.sum2) or "+
							"isnull({0}.sumOfSquares1) or isnull({0}.sumOfSquares2) or "+
							"isnull({0}.sumOfProducts) "+
					  // if enough data, calculate the final answer
					  "then null else " + specialCase() + " else " + getResExpr(),
					"_state");
		}
	}

	/**
	 * Least-squares slope (n*Σxy - Σx*Σy)/(n*Σx² - (Σx)²). For example, x = 1, 2, 3 and y = 3, 5,
	 * 7 give (102 - 90)/(42 - 36) = 2.
	 */
	public  static class SlopeAgg  extends SlopeBaseAgg{
		private static final String SLOPE_EXPR =
					"(( {0}.sumOfProducts*{0}.count - {0}.sum1*{0}.sum2)" +
                    "/({0}.sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1))";
		public SlopeAgg(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super("slope", loc, arg1, arg2);
		}
		@Override
		protected String getResExpr() {
			return SLOPE_EXPR;
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new SlopeAgg(getLocation(), children.get(0), children.get(1));
		}
		@Override
		protected String specialCase() {
			return "if {0}.count == 0 then null else if " +
			"({0}.sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1) == 0 then 0.0";
		}
	}

	/**
	 * Sample standard deviation sqrt(m2/(n-1)), where m2 is the sum of squared deviations from the
	 * mean. For example, 2, 4, 6 give m2 8, then 8/2 = 4, and a result of 2.
	 */
	public  static class StdevAgg extends VarianceBaseAgg{
		private static String RESULT_STR = "sqrt({0}.m2 / ({0}.count - 1))";

		public StdevAgg(final Location loc, final AggregateExpr arg) {
			// This string becomes the base class's expr field, which is only carried into copies;
			// the computed result comes from getResultExprImpl.
			super("stdev", loc, arg, "sqrt(m2/(count - 1))");
		}
		@Override
		protected void setSpecialValue(final CG.StmtContainer container, final CVarDecl var) {
			var.setNull(container);
		}
		@Override
		protected String getResultExprImpl() {
			return Msg.format(
					// if all values are null, return null
					"if {0}.count == 0  then null "+
					"else if {0}.count == 1 then 0.0 "+
				    "else " + RESULT_STR, "_state");
		}
	}

	/**
	 * Population standard deviation sqrt(m2/n); 2, 4, 6 give sqrt(8/3), about 1.633.
	 */
	public  static class StdevPAgg extends VarianceBaseAgg{
		private static String RESULT_STR = "sqrt({0}.m2 / {0}.count)";

		public StdevPAgg(final Location loc, final AggregateExpr arg) {
			super("stdevp", loc, arg, "sqrt(m2/count)");
		}
		@Override
		protected void setSpecialValue(final CG.StmtContainer container, final CVarDecl var) {
			var.assignFrom(container, CValue.literal(0.0));
		}
		@Override
		protected String getResultExprImpl() {
			return Msg.format(
					// if all values are null, return null
					"if {0}.count == 0  then null "+
				    "else " + RESULT_STR, "_state");
		}
	}

	/**
	 * Sum of the products of two columns; rows where either value is null are skipped.
	 */
	public static class SumOfProducts extends CStandardAggregates.BasicAgg{
		/**
		 * Declares a DOUBLE result while the state starts from the first argument's own zero.
		 */
		public SumOfProducts(final Location loc, final AggregateExpr arg1, final AggregateExpr arg2) {
			super("sum_of_products", loc, new AggregateExpr[] {arg1, arg2}, CType.DOUBLE, false);
		}

		@Override
		protected CValue getInitialStateImpl() {
			return args[0].getType().zero();
		}

		@Override
		protected String getIncrExprImpl() {
			return Msg.format(
					"if isnull({0}) or isnull({1}) then {2} else {2} + {0}*{1}", // increment value
					"_arg", "_arg1", "_state");
		}

		@Override
		protected String getDecrExprImpl() {
			return Msg.format(
					"if isnull({0}) or isnull({1}) then {2} else {2} - {0}*{1}", // decrement value
					"_arg", "_arg1", "_state");
		}

		@Override
		protected String getResultExprImpl() {
			return "_state";
		}

		@Override
		protected String getAggStateExprImpl() {
			return "sum_of_products(_arg,_arg1)";
		}

		@Override
		protected String getMergeExprImpl() {
			return Msg.format("if isnull({0}) then {1} else if isnull({1}) then {0} else {0} + {1}", "_state1", "_state2");
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new SumOfProducts( getLocation(), children.get(0), children.get(1) );
		}
	}

	/**
	 * Sum of the squares of a column; null values are skipped.
	*/
	public static class SumOfSquares extends CStandardAggregates.BasicAgg {
		/**
		 * Unlike SumOfProducts, the result keeps the argument's type.
		 */
		public SumOfSquares(final Location loc, final AggregateExpr arg) {
			super("sum_of_squares", loc, arg, arg.getType(), false);
		}

		@Override
		protected CValue getInitialStateImpl() {
			return args[0].getType().zero();
		}

		@Override
		protected String getIncrExprImpl() {
			return Msg.format("if isnull({0}) then {1} else {1} + {0}*{0}", // increment value
					"_arg", "_state");
		}

		@Override
		protected String getDecrExprImpl() {
			return Msg.format("if isnull({0}) then {1} else {1} - {0}*{0}", // decrement when changing window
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
			return Msg.format("if isnull({0}) then {1} else if isnull({1}) then {0} else {0} + {1}", "_state1", "_state2");
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new SumOfSquares( getLocation(), children.get(0));
		}
	}

	/**
	 * Sample variance of a column.
	 */
	public static class VarianceAgg extends VarianceBaseAgg {
		/**
		 * Passed to the base class as its expr string, which travels with copies.
		 */
		public static final String EXPR = "m2/(count - 1)";
		public static final String EXPR_STRING = "{0}.m2 / ({0}.count - 1)";

		public VarianceAgg(final Location loc, final AggregateExpr arg) {
			super("variance", loc, arg, EXPR);
		}
		@Override
		protected void setSpecialValue(final CG.StmtContainer container, final CVarDecl var) {
			var.setNull(container);
		}
		@Override
		protected String getResultExprImpl() {
			return Msg.format( // if all values are null, the count will be 0 and this will be null
					"if {0}.count == 0  then null "+
					"else if {0}.count == 1 then 0.0 "+
				    "else {0}.m2 / ({0}.count - 1)", "_state");
		}
	}

	// Common state and expressions for the variance and standard deviation functions
	public static abstract class VarianceBaseAgg extends CStandardAggregates.BasicAgg{
		/**
		 * Kept so instance methods can test for a timestamp argument after construction.
		 */
		private final AggregateExpr originalArg;
		private final String expr;

		/**
		 * Int and long inputs are widened to double so the division results are not truncated;
		 * every other type, timestamp included, passes through as it is.
		 */
		private static CType makeType(final AggregateExpr arg) {
			CType type = arg.getType();
			// Change long or int input into a double,
			// otherwise type is the same as the input
			if(type.equals(CType.INT) | type.equals(CType.LONG)){
				type = CType.DOUBLE;
			}
			return type;
		}
		// return true if the list of element(s) is over a Timestamp field
		boolean isOverTimestamp(){
			return this.originalArg.getType() == CType.TIMESTAMP;
		}
		// return true if the list of element(s) is over a Timestamp field
		private static boolean isOverTimestamp(final AggregateExpr arg){
			return arg.getType() == CType.TIMESTAMP;
		}
		protected abstract void setSpecialValue(final CG.StmtContainer container, final CVarDecl var);
		protected VarianceBaseAgg(final String functionName, final Location loc, final AggregateExpr arg,
								  final String expr) {

			// The increment, decrement and aggregate-state strings are built by the static
			// overloads and passed up, since Java forbids calling instance methods inside the
			// super argument list, and originalArg is only set afterwards.
			super(functionName, loc, new AggregateExpr[] {arg}, makeType(arg), getInitialState(loc),
				getIncrExprImpl(isOverTimestamp(arg)), getDecrExprImpl(isOverTimestamp(arg)),
				getAggStateExprImpl(isOverTimestamp(arg)), false);
			this.originalArg = arg;
			this.expr = expr;
		}
		@Override
		public boolean isPurelyFunctional() {
			return true;
		}
		@Override
		public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
			return new VarianceBaseAgg(getFunctionName(), getLocation(), children.get(0), this.expr) {
				@Override
				protected void setSpecialValue(final CG.StmtContainer container, final CVarDecl var) {
					VarianceBaseAgg.this.setSpecialValue(container, var);
				}
				@Override
				protected String getResultExprImpl() {
					return VarianceBaseAgg.this.getResultExprImpl();
				}
			};
		}
		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			comment(genCtxt, "calculate " + getStringRep());
			CVarDecl ret = new CVarDecl(this.getLocation(), getType());
			ret.add(genCtxt);
			try {
				// only calculate the real thing if the window is "initted"
				// (otherwise evaluate against the initial state)
				genCtxt = genCtxt.startIf(initted.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt));
				// Each branch parses the result expression in a fresh builtin environment where
				// only _state is bound.
				ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
				ctxt.addVariable("_state", state.ref(genCtxt.getWindowObj()));
				final AggregateExpr resultCExpr = ctxt.parse(getResultExpr());
				ret.assignFrom(genCtxt, processResult(genCtxt, resultCExpr));
				AppGenUtil.debugMessage(genCtxt, "Evaluated {0} to get {1}", getStringRep(), ret);
				genCtxt = genCtxt.addElse();
				ExprContext ctxt1 = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
				ctxt1.addVariable("_state", getInitialState());
				final AggregateExpr resultCExprDefault = ctxt1.parse(getResultExpr());
				ret.assignFrom(genCtxt, processResult(genCtxt, resultCExprDefault));
				AppGenUtil.debugMessage(genCtxt, "Evaluated {0} against default state to get {1}", getStringRep(), ret);
				genCtxt = genCtxt.endIf();
				return ret;
			} catch (final ExprException e) {
				// ExprException is checked, and this override declares none, so it is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
		// results over a Timestamp field are wrapped in seconds()
		private CValue processResult(GenerationContext genCtxt, final AggregateExpr resultCExpr) {
			if(isOverTimestamp()){
				return CValue.eval(genCtxt,
						"seconds({0})", resultCExpr.calculate(genCtxt));
			}else{
				return resultCExpr.calculate(genCtxt);
			}
		}
		@Override
		public AggregateExpr getExpr() {
			return this;
		}

		/**
		 * Count, running mean, s2 = sum of squared values and m2 = sum of squared deviations from
		 * the mean; the literal tuples in this class keep this field order.
		 */
		private static CTupleType makeStateType(){
			return CTupleType.forSchema(new Schema(null,
					new Schema.Field("count", CompleteDataType.forInt()),
					new Schema.Field("mean", CompleteDataType.forDouble()),
					new Schema.Field("s2", CompleteDataType.forDouble()),
					new Schema.Field("m2", CompleteDataType.forDouble())
				)
			);
		}
		@Override
		protected CValue getInitialStateImpl() {
			return getInitialState(getLocation());
		}
		private static CValue getInitialState(final Location loc) {
			return new CTupleValue(loc, makeStateType(),
					new CValue[] {
							CValue.literal(0),
							CValue.literal( 0.0 ),
							CValue.literal( 0.0 ),
							CValue.literal( 0.0 )
					});
		}
		@Override
		protected String getIncrExprImpl() {
			return getIncrExprImpl(isOverTimestamp());
		}
		private static String getIncrExprImpl(final boolean isOverTs) {
			// Welford-style update using the old mean: mean grows by (x - mean)/(n + 1), and m2
			// grows by (x - mean)² * n/(n + 1). For example, the state for 2 and 4 (count 2, mean
			// 3, m2 2) plus 6 gives count 3, mean 4, m2 2 + 9*2/3 = 8.
			return Msg.format(
					"if isnull({1})"+
					"then tuple({0}.count AS count,"+
							"{0}.mean  AS mean,"+
							"{0}.s2    AS s2,"+
							"{0}.m2    AS m2)"+
					"else tuple(( {0}.count + 1 ) AS count,"+
							"( {0}.mean + ({1} - {0}.mean) / ({0}.count + 1) ) AS mean,"+
							"( {0}.s2 + sqr({1}) ) AS s2,"+
							"( {0}.m2 + sqr({1} - {0}.mean) * {0}.count / ({0}.count + 1) ) AS m2)",
					"_state", to_seconds(isOverTs));
		}
		@Override
		protected String getDecrExprImpl() {
			return getDecrExprImpl(isOverTimestamp());
		}
		private static String getDecrExprImpl(final boolean isOverTs) {
			// Undoes a value by rebuilding the mean from mean*n - x and recomputing m2 as s2 -
			// newMean² * (n - 1). For example, count 3, mean 4, s2 56 minus 6 gives count 2, mean
			// 3, s2 20, m2 20 - 9*2 = 2. Removing the only value returns exact zeros.
			return (Msg.format(
					"if isnull({1}) "+
						"then tuple({0}.count AS count,"+
								"{0}.mean  AS mean,"+
								"{0}.s2    AS s2,"+
								"{0}.m2    AS m2) "+
						"else if {0}.count == 1 "+
							"then tuple( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2) "+
						"else tuple(( {0}.count - 1 ) AS count, "+
								"( ({0}.mean * {0}.count - {1} "+
									")"+
									" / ({0}.count - 1) ) AS mean, "+
								"( {0}.s2 - sqr({1}) ) AS s2, "+
								"( {0}.s2 - sqr({1}) - sqr((" +
												"{0}.mean * {0}.count - {1} )"+
												" / ({0}.count - 1))" +
												" * ({0}.count - 1)"+
										") AS m2)",
					"_state", to_seconds(isOverTs)));
		}
		@Override
		protected String getAggStateExprImpl() {
			return getAggStateExprImpl(isOverTimestamp());
		}
		private static String getAggStateExprImpl(final boolean isOverTs) {
			// For example, 2, 4, 6 give count 3, mean 4, s2 56 and m2 56 - 16*3 = 8. Every use of
			// the argument goes through to_seconds, so timestamps are converted the same way as in
			// the increment.
			return Msg.format("tuple( "+
						"int_notnull(count({1})) AS {0}.count,"+
						"double_notnull(avg({1}))  AS {0}.mean,"+
						"double_notnull(sum_of_squares({1})) AS s2,"+
						// sum_of_squares - sqr(avg) * count is the sum of the
						// squared deviations from the mean
						"double_notnull((sum_of_squares({1}) - "+
							"sqr( avg({1}) )* count({1}) )) AS {0}.m2 )",
					"_state", to_seconds(isOverTs));
		}

		@Override
		protected String getMergeExprImpl() {
			return Msg.format(// protect against a total count of 0
					"if {0}.count + {1}.count == 0 then "+
						"tuple ( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2) "+
					"else tuple( (( {0}.count + {1}.count)) AS count,  "+
							"( ({0}.mean * {0}.count + {1}.mean * {1}.count) /"
							+ " ({0}.count + {1}.count) ) AS mean,  "+
							 "( {0}.s2 + {1}.s2 ) AS s2,  ("+
							combineM2() + ") AS m2 )",
					"_state1", "_state2");
		}

		/**
		 * Returns "seconds(_arg)" if isOverTs is true and "_arg" otherwise.
		 */
		private static String seconds(final boolean isOverTs){
			return isOverTs?"seconds(_arg)":"_arg";
		}
		/**
		 * Returns "to_seconds(_arg)" if isOverTs is true and "_arg" otherwise.
		 */
		private static String to_seconds(final boolean isOverTs){
			// Substituted as {1} in the increment, decrement and aggregate-state strings, so each
			// reference to the argument is converted when the input is a timestamp.
			return isOverTs?"to_seconds(_arg)":"_arg";
		}
		/**
		 * Expression combining the m2 of two states from their s2, mean and count.
		 */
		private static String combineM2() {
			// Total s2 minus (total sum)²/total count, with each sum rebuilt as mean*count. For
			// example, states for 2, 4 (count 2, mean 3, s2 20) and 6 (count 1, mean 6, s2 36)
			// give 56 - 12²/3 = 8.
			return "{0}.s2 + {1}.s2 - sqr ( " +
					"{0}.mean * {0}.count + {1}.mean * {1}.count " +
					") / ( {0}.count + {1}.count )";
		}
	}

	/**
	 * Population variance m2/n; 2, 4, 6 give 8/3, about 2.667.
	 */
	public static class VariancePAgg extends VarianceBaseAgg {
		public static final String EXPR = "m2/count";
		public static final String EXPR_STRING = "{0}.m2 / {0}.count";
		public VariancePAgg(final Location loc, final AggregateExpr arg) {
			super("variancep", loc, arg, EXPR);
		}
		@Override
		protected void setSpecialValue(final CG.StmtContainer container, final CVarDecl var) {
			var.assignFrom(container, CValue.literal(0.0));
		}
		@Override
		protected String getResultExprImpl() {
			return Msg.format( // if all values are null, the count will be 0 and this will be null
					"if {0}.count == 0  then null "+
				    "else {0}.m2 / {0}.count", "_state");
		}
	}
	private CAnalyticsAggregates() {} // not instantiable
}
