/*
 * Builds the single table of aggregate functions that expressions can call, mapping each name to
 * the class or operator that builds it; some names are registered more than once with different
 * argument types. Most aggregates extend BasicAgg, which describes an aggregate as short
 * expression-language strings for its starting state, increment, decrement, merge and result.
 * During code generation these strings are parsed with _state, _arg and _state1/_state2 bound to
 * per-window state fields. JoinAgg and CountDistinct emit generated Java directly over
 * StringBuilder and HashSet fields. The pseudo aggregates keep no state and read window facts from
 * the generation context.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.functions.AlphaBetaWindow;
import com.melnodor.sb.expr.functions.EWMAWindow;
import com.melnodor.sb.expr.op.analytics.CAnalyticsAggregates;
import com.melnodor.sb.expr.op.analytics.SimpleWindowAgg;
import com.melnodor.sb.expr.op.analytics.VWAPFunction;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.dynagg.IDynamicAggregation;
import com.melnodor.sb.runtime.dynagg.function.CountDistinctDynAgg;
import com.melnodor.sb.runtime.dynagg.function.FirstValOrdered;
import com.melnodor.sb.runtime.dynagg.function.LastValOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueWithCountOrdered;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.HashSet;
import java.util.List;

public class CStandardAggregates extends CStandardFunctions {
	/**
	 * Argument signatures shared by the two-argument and three-argument double registrations
	 * below.
	 */
	private static final CType[] TWO_DOUBLES = { CType.DOUBLE, CType.DOUBLE };
	private static final CType[] THREE_DOUBLES = { CType.DOUBLE, CType.DOUBLE,
			CType.DOUBLE };
	/**
	 * Built eagerly when the class loads; get() hands out this one root table.
	 */
	private static final CStandardAggregates instance = new CStandardAggregates();

	/**
	 * Constructor for child tables made by createChild: it only passes the parent up, so none of
	 * the registrations in the root constructor run for a child.
	 */
	private CStandardAggregates(COpTable<String> parent) {
		super(parent);
	}

	@Override
	protected COpTable<String> createChild() {
		return new CStandardAggregates(this);
	}

	/**
	 * Root constructor: the label passed to super names the kind of function this table holds, and
	 * each add below binds a function name to an implementation.
	 */
	private CStandardAggregates() {
		super("aggregate function");

		// Unary aggregates are added by UnaryAggregateHolder itself, before the named entries that
		// follow.
		UnaryAggregateHolder.HOLDER.addDirectlyToTable(this);

		// The type list after the class gives the argument signature for that entry; NO_ARGS gives
		// count and countlong a signature with no arguments.
		add("count", Count.class, CStandardFunctions.NO_ARGS);
		add("countlong", CountLong.class, CStandardFunctions.NO_ARGS);
		add("withmax", CAggMinMaxOp.WITH_MAX);
		add("withmin", CAggMinMaxOp.WITH_MIN);
		add(CUniqueAggregates.UniqueAgg.NAME, CUniqueAggregates.UniqueAgg.class,
				null, CType.INT);
		add(CUniqueAggregates.UniqueWithCountAgg.NAME,
				CUniqueAggregates.UniqueWithCountAgg.class, null, CType.INT);
		add(UniqueOrdered.NAME, UniqueOrdered.class, null, CType.INT, CType.LONG);
		add(UniqueWithCountOrdered.NAME, UniqueWithCountOrdered.class, null,
				CType.INT, CType.LONG);
		add("rank", RankAgg.Op);
		add("percentile", CAnalyticsAggregates.PercentileAgg.class, null, CType.DOUBLE);
		// Each correlation aggregate supplies its own name and operator, so an entry returned by
		// CorrelationType.getAggregates() is registered without a change here.
		for (CorrelationType type : CorrelationType.getAggregates()) {
			add(type.getFunctionName(), type.getAggregateOp());
		}
		add(LastValOrdered.NAME, LastValOrdered.LASTVAL_ORDERED_OP);
		add(FirstValOrdered.NAME, FirstValOrdered.FIRSTVAL_ORDERED_OP);
		add("_count_distinct", CountDistinctDynAgg.COUNT_DISTINCT_OPS);
		add("slope", CAnalyticsAggregates.SlopeAgg.class, TWO_DOUBLES);
		add("intercept", CAnalyticsAggregates.InterceptAgg.class, TWO_DOUBLES);
		add("covariance", CAnalyticsAggregates.CovarianceAgg.class, TWO_DOUBLES);
		add("covariancep", CAnalyticsAggregates.CovariancePAgg.class, TWO_DOUBLES);
		add("correlation_coefficient", CAnalyticsAggregates.CorrelationCoefficientAgg.class,
				TWO_DOUBLES);
		add("correlation_coefficientp", CAnalyticsAggregates.CorrelationCoefficientPAgg.class,
				TWO_DOUBLES);
		add("sum_of_products", CAnalyticsAggregates.SumOfProducts.class, TWO_DOUBLES);
		add("sum_of_squares", CAnalyticsAggregates.SumOfSquares.class, CType.DOUBLE);

		add("join", JoinAgg.JoinAggOp);
		add("emittedByDim", EmittedByAgg.OP);
		add("getWindowID", GetWindowID.OP);
		add("isOldestWindow", IsOldestWindow.OP);
		add("getOldestWindowID", GetOldestWindowID.OP);

		// exp_moving_avg is added twice with the same window class, once for (double, int) and
		// once for (double, int, double), so both argument shapes have an entry.
		add("exp_moving_avg", new SimpleWindowAgg("exp_moving_avg",
				EWMAWindow.class, Util.asArray(new CPrimitiveType[] {
						CType.DOUBLE, CType.INT })));
		add("exp_moving_avg", new SimpleWindowAgg("exp_moving_avg",
				EWMAWindow.class, Util.asArray(new CPrimitiveType[] {
						CType.DOUBLE, CType.INT, CType.DOUBLE })));
		// alpha and beta follow the same pattern: one entry for two doubles and one for three
		// doubles, sharing the window class.
		add("alpha", new SimpleWindowAgg("alpha", AlphaBetaWindow.Alpha.class,
				TWO_DOUBLES));
		add("alpha", new SimpleWindowAgg("alpha", AlphaBetaWindow.Alpha.class,
				THREE_DOUBLES));
		add("beta", new SimpleWindowAgg("beta", AlphaBetaWindow.Beta.class,
				TWO_DOUBLES));
		add("beta", new SimpleWindowAgg("beta", AlphaBetaWindow.Beta.class,
				THREE_DOUBLES));

		add("vwap", VWAPFunction.class, TWO_DOUBLES);
		add("openval", new PseudoAggregate.OpenvalOp());
		add("closeval", new PseudoAggregate.ClosevalOp());

		// These list-returning and top-N aggregates are plain operator constants defined with
		// their own classes.
		add("aggregatelist", ListReturningAggregateOp.AGGREGATE_LIST);
		add("aggregatelistnonnull", ListReturningAggregateOp.AGGREGATE_LIST_NON_NULL);
		add("concat", ListReturningAggregateOp.CONCATENATE_LISTS);
        add("maxn", AggListNOp.MAX_N_LIST);
        add("minn", AggListNOp.MIN_N_LIST);
        add("withmaxn", WithMinMaxNOp.WITHMAX_N_LIST);
        add("withminn", WithMinMaxNOp.WITHMIN_N_LIST);
        add("firstn", AggListNOp.FIRST_N_LIST);
        add("lastn", AggListNOp.LAST_N_LIST);
		add("calljava", new CallJavaAggregateOp());
		add("_evalaggregate", new EvalAggregate.EvalAggreagateOp());
		// The conditional forms rewrite their call into the plain aggregate over an if-expression;
		// see COUNT_IF, SUM_IF and AVG_IF below.
		add("countif", Count.COUNT_IF);
		add("sumif", Sum.SUM_IF);
		add("avgif", Avg.AVG_IF);
	}

	public static COpTable<String> get() {
		return instance;
	}
	
	/**
	 * Operator for the argument-less pseudo aggregates. Like the other score methods in this file
	 * it returns 0 to accept a call and Long.MAX_VALUE to reject it; subclasses only add
	 * instantiate.
	 */
	private static abstract class PseudoOpBase extends COp
	{
		final String name;
		PseudoOpBase(String name){
			this.name = name;
		}
		@Override
		protected String getFunctionName() {
			
			return name;
		}

		public long score(TypedExpr[] args, boolean canCoerceAll)
		{
			
			// Example: getWindowID() scores 0, while getWindowID(x) scores Long.MAX_VALUE and is
			// not matched to this operator.
			return args.length == 0 ? 0 : Long.MAX_VALUE;
		}
		
	}
	
	/**
	 * Stateless aggregate whose init and increment emit nothing; its value comes only from the
	 * generation context at calculate time, through unknownCond, defaultValue and getResult.
	 */
	private static abstract class PseudoAggBase extends AggregateFunctionBase
	{
		protected abstract boolean unknownCond(GenerationContext block);
		protected abstract CG.Expr getResult(GenerationContext block);
		
		
		public PseudoAggBase(Location loc, CType ret, String name )
		{
			super(name, loc, ret, false);
		}
		@Override
		protected final void initImpl(GenerationContext block)
		{}
		
		@Override
		protected final void incrImpl(GenerationContext genCtxt)
		{}
		
		/**
		 * Fallback when the context lacks the needed window fact; the INT and BOOL subclasses
		 * override it with -1 and false, while EmittedByAgg keeps this string literal.
		 */
		protected CValue defaultValue()
		{
			return CValue.literal("(UNKNOWN>");
		}
		
		@Override
		protected final CValue calculateImpl(GenerationContext block)
		{
			// getResult is reached only when unknownCond is false, so subclasses can build
			// expressions from the window value that unknownCond just checked.
			if(unknownCond(block)) return defaultValue();
			return getType().fromExternalExpression(block, getResult(block));
		}


		/**
		 * There are no children and no per-instance state, so the same object serves as its own
		 * copy.
		 */
		@Override
		public final AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return this;
		}
		
		
	}
	
	/**
	 * Yields the id of the oldest window known to the generation context, or -1 when the context
	 * has no oldest window.
	 */
	private static class GetOldestWindowID extends PseudoAggBase
	{
		static final String NAME = "getOldestWindowID";
		public static final COp OP = new PseudoOpBase(NAME)
		{

			@Override
			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException
			{
				
				return new GetOldestWindowID(loc);
			}
		};
		
		public GetOldestWindowID(Location loc) {
			super(loc, CType.INT, NAME);
			
		}
		@Override
		protected CValue defaultValue()
		{
			return CValue.literal(-1);
		}
		@Override
		protected boolean unknownCond(GenerationContext block) {
			
			return block.getOldestWindow() == null;
		}

		@Override
		protected CG.Expr getResult(GenerationContext block) {
			
			// The id expression is produced by AggregateGenerator from the oldest window object,
			// then converted by the base class into an INT value.
			return AggregateGenerator.getWindowIdExpr(block.getOldestWindow());
		}
		
	}
	
	/**
	 * Yields true when the current window's id equals the oldest window's id, and false when no
	 * oldest window is known.
	 */
	private static class IsOldestWindow extends PseudoAggBase
	{
		static final String NAME = "isOldestWindow";
		public static final COp OP = new PseudoOpBase(NAME)
		{

			@Override
			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException
			{
				
				return new IsOldestWindow(loc);
			}
		};
		
		public IsOldestWindow(Location loc) {
			super(loc, CType.BOOL, NAME);
			
		}
		@Override
		protected CValue defaultValue()
		{
			return CValue.literal(false);
		}
		@Override
		protected boolean unknownCond(GenerationContext block) {
			
			return block.getOldestWindow() == null;
		}

		@Override
		protected CG.Expr getResult(GenerationContext block) {
			
			// Compares the two generated id expressions with equality rather than comparing the
			// window objects themselves.
			return CG.Op.EQ(AggregateGenerator.getWindowIdExpr(block.getOldestWindow()),
					AggregateGenerator.getWindowIdExpr(block.getWindowObj()));
		}
		
	}
	
	/**
	 * Yields the id of the current window, or -1 when the context has no window object.
	 */
	private static class GetWindowID extends PseudoAggBase
	{
		static final String NAME = "getWindowID";
		public static final COp OP = new PseudoOpBase(NAME)
		{

			@Override
			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException
			{
				
				return new GetWindowID(loc);
			}
		};
		
		public GetWindowID(Location loc) {
			super(loc, CType.INT, NAME);
			
		}
		@Override
		protected CValue defaultValue()
		{
			return CValue.literal(-1);
		}
		@Override
		protected boolean unknownCond(GenerationContext block) {
			
			return block.getWindowObj() == null;
		}

		@Override
		protected CG.Expr getResult(GenerationContext block) {
			
			return AggregateGenerator.getWindowIdExpr(block.getWindowObj());
		}
		
	}
	
	/**
	 * Returns the context's emitted-by expression as a STRING; when the context has none, the base
	 * class literal default is used.
	 */
	private static class EmittedByAgg extends PseudoAggBase
	{
		static final String NAME = "emittedByDim";
		public static final COp OP = new PseudoOpBase(NAME)
		{

			@Override
			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException
			{
				
				return new EmittedByAgg(loc);
			}
		};
		
		public EmittedByAgg(Location loc) {
			super(loc, CType.STRING, NAME);
			
		}

		@Override
		protected boolean unknownCond(GenerationContext block) {
			
			return block.getEmittedBy() == null;
		}

		@Override
		protected CG.Expr getResult(GenerationContext block) {
			
			return block.getEmittedBy();
		}
		
	}

	/**
	 * Concatenates the non-null string values of a window, appending the delimiter after each one
	 * and trimming the last delimiter when calculating. Example: values "a", null, "b" with
	 * delimiter "," build "a,b," with delimLength 1, giving "a,b".
	 */
	private static class JoinAgg extends AggregateFunctionBase
	{
		/**
		 * Used as the delimiter when join is called with one argument, so every JoinAgg has
		 * exactly two children.
		 */
		private static final AggregateExpr EMPTY_DELIM = CValue.literal("");
		/**
		 * Per-window StringBuilder field; it is registered as state in the constructor and
		 * reassigned in initImpl.
		 */
		private CG.FieldDecl retStr = new CG.FieldDecl(StringBuilder.class, CG
				.unique("retStr"), 2);
		private CG.FieldDecl delimLength;

		public JoinAgg(Location loc, AggregateExpr strField, AggregateExpr delim)
		{
			super("join", loc, CType.STRING, true, strField, delim);
			addState(retStr);
			// Holds the length of the delimiter most recently appended, starting at 0, so
			// calculateImpl knows how many trailing characters to cut.
			delimLength = new CG.FieldDecl(CG.Type.INT, CG
					.unique("delimLength"), 2,
					CG.literal(0));
			addState(delimLength);
		}

		/**
		 * Registers this instance under a hash of the key and its string form, so a later
		 * setInnerDataClass call with the same key can find it.
		 */
		@Override
		public void setupInnerDataClass(DataClassWrapperGen dataClass, String key)
		{
			super.setupInnerDataClass(dataClass, key);
			int hash = prepareHash(key, getStringRepImpl());
			dataClass.putRef(hash, this);
		}

		/**
		 * Looks up the instance registered by setupInnerDataClass under the same hash and adopts
		 * its field declarations, so generated code for this copy reads and writes the same
		 * per-window fields; setup must have run first for a matching key.
		 */
		@Override
		public void setInnerDataClass(DataClassWrapperGen dataClass, String key)
		{
			super.setInnerDataClass(dataClass, key);
			int hash = prepareHash(key, getStringRepImpl());
			JoinAgg agg = dataClass.getIns(hash, this);

			// copy the aggregate state
			retStr = agg.retStr;
			delimLength = agg.delimLength;
		}

		@Override
		protected void initImpl(GenerationContext block)
		{
			// Each window gets a fresh StringBuilder and a zero delimiter length, so nothing
			// carries over between windows.
			block.addComment("init retStr, delimLength");
			block.add(retStr.assign(block.getWindowObj(),
					new CG.New(StringBuilder.class)));
			block.add(delimLength.assign(block.getWindowObj(), CG.literal(0)));
		}

		@Override
		protected void incrImpl(GenerationContext genCtxt)
		{
			// if the value is not null, append it and the delimiter,
			// and remember the delimiter length for trimming later

			int childCount = getChildCount();
			// Both children are coerced to STRING before evaluation; the operator's score has
			// already checked that both types can be coerced.
			CValue[] vals = new CValue[childCount];
			for (int i = 0; i < childCount; i++)
			{
				vals[i] = Coercer.coerce(getChild(i), CType.STRING)
						.calculate(genCtxt);
			}

			CG.Expr strExpr = vals[0].toExternalExpression(genCtxt);
			// A null value appends neither itself nor a delimiter, so rows with null values leave
			// no trace in the result.
			GenerationContext ifNotNull = genCtxt.startIf(strExpr.isNotNull());
			CG.Expr retStr = this.retStr.ref(genCtxt.getWindowObj());
			CG.VarDecl delimLength = this.delimLength.ref(genCtxt
					.getWindowObj());
			ifNotNull.add(new CG.MethodCall(retStr, "append", strExpr));

			// The delimiter is evaluated inside the if block, so it is computed only for rows
			// whose value is non-null.
			CG.Expr delimExpr = vals[1].toExternalExpression(ifNotNull);
			ifNotNull
					.add(new CG.MethodCall(retStr, "append", delimExpr));
			// Only the latest delimiter length is kept. Example: values "a" with "," then "b" with
			// "--" build "a,b--" and delimLength 2, so calculate yields "a,b".
			ifNotNull.add(delimLength.assign(new CG.MethodCall(delimExpr,
					"length")));
		}

		@Override
		protected CValue calculateImpl(GenerationContext block)
		{
			// The result starts as null and is assigned only when the builder exists and has at
			// least one character, so a window with no non-null values yields null.
			CG.Expr retStr = this.retStr.ref(block.getWindowObj());
			CVarDecl ret = new CVarDecl(getLocation(), getType());
			ret.add(block);
			ret.assignFrom(block, CValue.NULL);
			GenerationContext ifNotEmpty = block.startIf(CG.Op.AND(
					retStr.isNotNull(), CG.Op.NOT(CG.Op.EQ(
							new CG.MethodCall(retStr, "length"), CG
									.literal(0)))));

			CG.Expr delimLength = this.delimLength.ref(block.getWindowObj());
			// Cuts the builder to its length minus delimLength, removing only the trailing
			// delimiter. Example: "x;y;" with delimLength 1 becomes "x;y".
			ret.assignFrom(ifNotEmpty, getType(), new CG.MethodCall(
					new CG.MethodCall(retStr, "substring", CG.literal(0), CG.Op
							.SUBSTRACT(
									new CG.MethodCall(retStr, "length"),
									delimLength)), "toString"));
			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			// A one-child list is filled out with EMPTY_DELIM, keeping the two-child shape that
			// the constructor expects.
			return new JoinAgg(getLocation(), children.get(0), children.size() == 2 ? children.get(1) : EMPTY_DELIM);
		}

		/**
		 * Accepts join(value) and join(value, delimiter) when each given argument can be coerced
		 * to STRING; any other argument count scores Long.MAX_VALUE.
		 */
		public static final COp JoinAggOp = new COp()
		{

			protected String getFunctionName() {
				return "join";
			}

			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException {

				return new JoinAgg(loc, args[0], args.length == 2 ? args[1] : EMPTY_DELIM);
			}

			@Override
			public long score(TypedExpr[] args, boolean canCoerceAll) {
				switch(args.length){
				
				case 1:
					break;
				case 2:
					if(!Coercer.canCoerce(args[1].getType(), CType.STRING)){
						return Long.MAX_VALUE;
					}
					break;
				default:
					return Long.MAX_VALUE;
				}
				
				if(!Coercer.canCoerce(args[0].getType(), CType.STRING)){
					return Long.MAX_VALUE;
				}
				return 0;
			}
		};
	}

	/**
	 * Base for aggregates described by expression strings. The constructor fetches each string
	 * once, and the generated code keeps two per-window fields: initted, which shows whether any
	 * update ran, and state, which holds the running value.
	 */
	static public abstract class BasicAgg extends AggregateFunctionBase
			implements IDynamicAggregation
	{
		/**
		 * Holds no elements for argument-less aggregates such as count(), since the
		 * single-argument constructor maps a null argument to an empty array.
		 */
		protected final AggregateExpr[] args;
		/**
		 * Set to false by initImpl and to true by every increment, decrement and merge;
		 * calculateImpl branches on it.
		 */
		protected final CState initted;
		protected final CState state;
		private final CValue startingState;
		private final String incrExpr;
		private final String decrExpr;
		private final String resultExpr;
		private final String aggExpr;
		private final String mergeExpr;

		/**
		 * Only used in the generated comment text that labels each increment or decrement.
		 */
		private enum Action
		{
			INCR, DECR
		};

		/**
		 * The *Impl getters are called from the BasicAgg constructor, before subclass field
		 * initializers run. SumList, AvgList and CountList therefore set their element-type field
		 * inside getInitialStateImpl, which runs first, and declare that field without an
		 * initializer so the value survives.
		 */
		protected abstract CValue getInitialStateImpl();

		protected abstract String getIncrExprImpl();

		protected abstract String getDecrExprImpl();

		protected abstract String getResultExprImpl();

		protected abstract String getAggStateExprImpl();
		
		protected abstract String getMergeExprImpl();

		/**
		 * Emits a generated-code comment prefixed with the concrete class name, so generated
		 * output shows which aggregate produced it.
		 */
		protected void comment(CG.StmtContainer block, String comment)
		{
			block.add(new CG.Comment(getClass().getName() + ": " + comment));
		}

		protected static CValue createNull(AggregateExpr arg)
		{
			return CValue.createNullValue(arg.getType());
		}

		/**
		 * Convenience form for one argument: a null argument gives an empty argument array, which
		 * the count aggregates use for their no-argument form.
		 */
		protected BasicAgg(String functionName, Location loc,
				AggregateExpr arg, CType resultType, boolean canUnderflow)
		{
			this(functionName, loc, (arg == null ? new AggregateExpr[] {}
					: new AggregateExpr[] { arg }), resultType, canUnderflow);
		}

		protected BasicAgg(String functionName, Location loc,
				AggregateExpr[] args, CType resultType, boolean canUnderflow)
		{
			// The order matters: getInitialStateImpl runs before the other getters, and the state
			// field's type is taken from the starting state's type.
			super(functionName, loc, resultType, canUnderflow, args);
			this.args = args;
			startingState = getInitialStateImpl();
			incrExpr = getIncrExprImpl();
			decrExpr = getDecrExprImpl();
			resultExpr = getResultExprImpl();
			aggExpr = getAggStateExprImpl();
			mergeExpr = getMergeExprImpl();

			initted = addCState(CType.BOOL, functionName + " - initted? ");
			state = addCState(getInitialState().getType(), functionName
					+ " - initial state ");

		}

		/**
		 * Form that takes the starting state, increment, decrement and aggregate-state strings
		 * from the caller; only the result and merge strings still come from the subclass.
		 */
		protected BasicAgg(String functionName, Location loc,
				AggregateExpr[] args, CType resultType,
				CValue initialStateImpl, String incrExpr, String decrExpr,
				String aggExpr, boolean canUnderflow)
		{
			super(functionName, loc, resultType, canUnderflow, args);

			this.args = args;
			startingState = initialStateImpl;
			this.incrExpr = incrExpr;
			this.decrExpr = decrExpr;
			this.aggExpr = aggExpr;
			this.resultExpr = getResultExprImpl();
			this.mergeExpr = getMergeExprImpl();

			initted = addCState(CType.BOOL, functionName + " - initted? ");
			state = addCState(getInitialState().getType(), functionName
					+ " - initialState ");
		}

		@Override
		public String getIncrExpr()
		{
			return incrExpr;
		}

		@Override
		public String getDecrExpr()
		{
			return decrExpr;
		}

		@Override
		public String getResultExpr()
		{
			return resultExpr;
		}

		@Override
		public String getAggStateExpr()
		{
			return aggExpr;
		}

		public String getMergeExpr() {
			return mergeExpr;
		}
		
		public CValue getInitialState()
		{
			return startingState;
		}

		public AggregateExpr getExpr()
		{
			return this;
		}

		/**
		 * Resets both per-window fields, so a window starts unmarked and holds the starting state.
		 */
		protected void initImpl(GenerationContext genCtxt)
		{
			initted.assign(genCtxt, genCtxt.getWindowObj(), CValue
					.literal(false));
			state.assign(genCtxt, genCtxt.getWindowObj(), getInitialState());
		}

		protected void incrImpl(GenerationContext genCtxt)
		{
			genIncrOrDecrImpl(genCtxt, Action.INCR, getIncrExpr());
		}

		@Override
		protected void decrImpl(GenerationContext genCtxt)
		{
			genIncrOrDecrImpl(genCtxt, Action.DECR, getDecrExpr());
		}

		/**
		 * Binds _state to the window's state field and each argument to its computed value,
		 * evaluates the given string, stores the result and marks the window. Example for Sum:
		 * _state null and _arg 5 give 5, then _arg 3 gives 8.
		 */
		private void genIncrOrDecrImpl(GenerationContext genCtxt,
				Action action, String expr)
		{
			CG.Expr obj = genCtxt.getWindowObj();
			ExprContext ctxt = new ExprContext(TypecheckEnv
					.getBuiltinTypecheckEnv());

			ctxt.addVariable("_state", state.ref(obj));

			if (args != null)
			{
				for (int i = 0; i < args.length; i++)
				{
					// The first argument is bound as _arg and later ones as _arg1, _arg2 and so
					// on, matching the names used in the expression strings.
					ctxt.addVariable("_arg" + (i == 0 ? "" : i),
							args[i].calculate(genCtxt));
				}
			}

			genCtxt.addComment(action + ": " + expr);
			// Each call builds a fresh ExprContext over the builtin typecheck environment, so the
			// only variables visible to the string are the ones bound just above.
			CValue newValue = CValue.eval(genCtxt, expr, ctxt);
			state.assign(genCtxt, obj, newValue);
			// initted becomes true after a decrement too, so calculateImpl reads the stored state
			// from then on.
			initted.assign(genCtxt, obj, CValue.literal(true));
		}

		public int getStateIndex()
		{
			return state.getDataClassIndex();
		}

		/**
		 * Combines another state value into this window: _state1 is this window's state field and
		 * _state2 is the incoming value. The merged result replaces the state and marks the window
		 * as initted.
		 */
		protected void mergeImpl(GenerationContext genCtxt, CValue state2)
		{
			CG.Expr obj = genCtxt.getWindowObj();
			ExprContext ctxt = new ExprContext(TypecheckEnv
					.getBuiltinTypecheckEnv());

			ctxt.addVariable("_state1", state.ref(obj));

			ctxt.addVariable("_state2", state2);

			CValue newValue = CValue.eval(genCtxt, getMergeExpr(), ctxt);
			state.assign(genCtxt, obj, newValue);
			initted.assign(genCtxt, genCtxt.getWindowObj(), CValue
					.literal(true));
		}

		/**
		 * Declares a result variable, then emits an if on initted. When set, the result expression
		 * is evaluated over the state field; otherwise it is evaluated over the starting state
		 * constant, so a window with no updates gets the result of the starting state.
		 */
		protected CValue calculateImpl(GenerationContext genCtxt)
		{
			comment(genCtxt, "calculate " + getStringRep());
			CVarDecl ret = new CVarDecl(getLocation(), getType());
			ret.add(genCtxt);

			try
			{
				genCtxt = genCtxt.startIf(initted.ref(genCtxt.getWindowObj())
						.toExternalExpression(genCtxt));
				ExprContext ctxt = new ExprContext(TypecheckEnv
						.getBuiltinTypecheckEnv());
				ctxt.addVariable("_state", state.ref(genCtxt.getWindowObj()));
				AggregateExpr resultCExpr = ctxt.parse(getResultExpr());
				ret.assignFrom(genCtxt, resultCExpr.calculate(genCtxt));
				AppGenUtil.debugMessage(genCtxt, "Evaluated {0} to get {1}",
						getStringRep(), ret);

				genCtxt = genCtxt.addElse();

				// we want a null value.

				ExprContext ctxt1 = new ExprContext(TypecheckEnv
						.getBuiltinTypecheckEnv());
				// In the else branch _state is bound to the starting state value itself rather
				// than to the field, since the field has not been updated for this window.
				ctxt1.addVariable("_state", getInitialState());
				AggregateExpr resultCExpr1 = ctxt1.parse(getResultExpr());
				ret.assignFrom(genCtxt, resultCExpr1.calculate(genCtxt));

				AppGenUtil
						.debugMessage(
								genCtxt,
								"Evaluated {0} against default state to get {1}",
								getStringRep(), ret);
				genCtxt = genCtxt.endIf();
			}
			catch (ExprException e)
			{
				// should not happen.
				throw new RuntimeException(e);
			}
			return ret;
		}

	}

	/**
	 * Keeps a (val, first) tuple where first stays true until the first increment records its
	 * value. Example: rows 3 then 7 give (3,false) and then stay there, so the result is 3; a null
	 * first row is kept as the value.
	 */
	@NeedsSubTupleTransform(true)
	public static class FirstVal extends BasicAgg
	{

		public final static String NAME = "firstval";

		public FirstVal(Location loc, AggregateExpr arg)
		{
			super("firstval", loc, arg, arg.getType(), true);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return new CTupleValue(getLocation(), makeStateType(args[0]),
					new CValue[] {
							args[0].getType()
									.createNullValue(), CValue.literal(true) });
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg
					.format(
							"if {0}.first then tuple({1} as val, false as first) else {0}",
							"_state", "_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			// Removing rows is not supported: the generated code throws an underflow error naming
			// the function.
			return "_throwunderflow (\"no state remained for "
					+ getFunctionName() + "\")";
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state.val";
		}

		@Override
		protected String getAggStateExprImpl()
		{
			// Aggregate-state form of the same tuple: first is true only when no rows were
			// counted.
			return "tuple(firstval(_arg) as val, count()==0 as first)";
		}

		@Override
		protected String getMergeExprImpl() {
			// A left side that has seen no row defers entirely to the right side; otherwise the
			// left value wins.
			return "if _state1.first then _state2 else _state1";
		}
		
		/**
		 * Names the tuple fields val and first, which the increment, result and merge strings
		 * refer to.
		 */
		private static CTupleType makeStateType(AggregateExpr arg)
		{
			Schema.Field valField = new Schema.Field("val", arg.getType()
					.createCompleteDataType());
			Schema.Field firstField = new Schema.Field("first",
					CompleteDataType.forBoolean());
			return CTupleType
					.forSchema(new Schema(null, valField, firstField));
		}

		/**
		 * Builds the same aggregate over the child's sub-tuple expression for the given field.
		 */
		@Override
		public AggregateExpr createSubTupleExpr(Schema.Field field)
		{
			AggregateExpr child = getOnlyChild();
			return new FirstVal(getLocation(), child.createSubTupleExpr(field));
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new FirstVal(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}

		public boolean canOverflow()
		{
			return true;
		}

		@Override
		public int getCacheSize()
		{
			return DEFAULT_CACHE_SIZE;
		}

		/**
		 * Valid as an aggregate argument exactly when its only child is.
		 */
		@Override
		public boolean isValidAggregateArgument()
		{
			return getOnlyChild().isValidAggregateArgument();
		}

	}

	/**
	 * Starts from null and keeps the first non-null argument. Example: null, 4, 9 give 4.
	 */
	@NeedsSubTupleTransform(true)
	public static class FirstNonNullVal extends BasicAgg
	{

		public FirstNonNullVal(Location loc, AggregateExpr arg)
		{
			super("firstnonnullval", loc, arg, arg.getType(), true);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return createNull(args[0]);
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format("if isnull({0}) then {1} else {0}", "_state",
					"_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			// decrementing is not supported; signal underflow
			return "_throwunderflow (\"no state remained for "
					+ getFunctionName() + "\")";
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state";
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "firstnonnullval(_arg)";
		}

		@Override
		protected String getMergeExprImpl() {
			// Keeps the left state if it is non-null, otherwise takes the right one.
			return "if notnull(_state1) then _state1 else _state2";
		}
		@Override
		public AggregateExpr createSubTupleExpr(Schema.Field field)
		{
			AggregateExpr child = getOnlyChild();
			return new FirstNonNullVal(getLocation(), child
					.createSubTupleExpr(field));
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new FirstNonNullVal(getLocation(), children.get(0));
		}

	}

	/**
	 * Each increment replaces the state with the argument, null included. Example: 4 then null
	 * give null.
	 */
	@NeedsSubTupleTransform(true)
	public static class LastVal extends BasicAgg
	{

		public LastVal(Location loc, AggregateExpr arg)
		{
			super("lastval", loc, arg, arg.getType(), true);
		}

		public final static String NAME = "lastval";

		@Override
		protected CValue getInitialStateImpl()
		{
			return createNull(args[0]);
		}

		@Override
		protected String getIncrExprImpl()
		{
			return "_arg";
		}

		@Override
		protected String getDecrExprImpl()
		{
			return "_throwunderflow (\"no state remained for "
					+ getFunctionName() + "\")";
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state";
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "lastval(_arg)";
		}

		@Override
		protected String getMergeExprImpl() {
			// The right side is newer, so merge takes it as it is, even when it is null.
			return "_state2";
		}
		
		@Override
		public AggregateExpr createSubTupleExpr(Schema.Field field)
		{
			AggregateExpr child = getOnlyChild();
			return new LastVal(getLocation(), child.createSubTupleExpr(field));
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new LastVal(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}

		public boolean canOverflow()
		{
			return true;
		}

		@Override
		public int getCacheSize()
		{
			return DEFAULT_CACHE_SIZE;
		}

	}

	/**
	 * Keeps a pair (f0 previous, f1 latest); each increment shifts f1 into f0. Example: rows 1, 2,
	 * 3 give (null,1), (1,2), (2,3), so the result is 2, and it stays null until two rows arrive.
	 */
	@NeedsSubTupleTransform(true)
	public static class LagVal extends BasicAgg
	{

		/**
		 * The tuple uses the field names f0 and f1, which the expression strings below rely on.
		 */
		private static CType stateType(AggregateExpr arg)
		{
			return CTupleType.forTypes(new CType[] { arg.getType(),
					arg.getType() }, false);
		}

		public LagVal(Location loc, AggregateExpr arg)
		{
			super("lag", loc, arg, arg.getType(), true);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return stateType(args[0]).createNullValue();
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format("tuple({0}.f1 as f0, {1} as f1)", "_state",
					"_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			return "_throwunderflow (\"no state remained for "
					+ getFunctionName() + "\")";
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state.f0";
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "tuple(lag(_arg) as f0, lastval(_arg) as f1)";
		}

		/**
		 * Example: left (1,2) merged with right (null,5) gives (2,5); merged with right
		 * (null,null) it stays (1,2).
		 */
		@Override
		protected String getMergeExprImpl() {
			// The right pair wins when it has a previous value. When it only has a latest value,
			// the left latest becomes the previous one. An empty right pair keeps the left pair.
			return "if isnull(_state2.f0) then (if isnull(_state2.f1) then _state1 else tuple(_state1.f1 as f0, _state2.f1 as f1)) else _state2";
		}
		@Override
		public AggregateExpr createSubTupleExpr(Schema.Field field)
		{
			AggregateExpr child = getOnlyChild();
			return new LagVal(getLocation(), child.createSubTupleExpr(field));
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new LagVal(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}
	}

	/**
	 * Null arguments leave the state unchanged, so the latest non-null value is kept. Example: 4
	 * then null give 4.
	 */
	@NeedsSubTupleTransform(true)
	public static class LastNonNullVal extends BasicAgg
	{

		public LastNonNullVal(Location loc, AggregateExpr arg)
		{
			super("lastnonnullval", loc, arg, arg.getType(), true);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return createNull(args[0]);
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format("if notnull({0}) then {0} else {1}", "_arg",
					"_state");
		}

		@Override
		protected String getDecrExprImpl()
		{
			return "_throwunderflow (\"no state remained for "
					+ getFunctionName() + "\")";
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state";
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "lastnonnullval(_arg)";
		}

		@Override
		protected String getMergeExprImpl() {
			// Prefers the right state when it is non-null, otherwise keeps the left one.
			return "if notnull(_state2) then _state2 else _state1";
		}
		
		@Override
		public AggregateExpr createSubTupleExpr(Schema.Field field)
		{
			AggregateExpr child = getOnlyChild();
			return new LastNonNullVal(getLocation(), child
					.createSubTupleExpr(field));
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new LastNonNullVal(getLocation(), children.get(0));
		}
	}

	/**
	 * Element-wise sum of list arguments. In each position a null state element counts as 0 and a
	 * null argument element leaves the state element as it is. Example: state [1,null] plus
	 * argument [2,3] gives [3,3].
	 */
	public static class SumList extends BasicAgg
	{
		private static final String INCR = "+";
		private static final String DECR = "-";
		
		
		/**
		 * Assigned during the super constructor, from getInitialStateImpl; the increment,
		 * decrement and merge getters called right after need it.
		 */
		private CType elementType;

		public SumList(Location loc, AggregateExpr arg)
		{
			super("sum_list", loc, arg, arg.getType(), false);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			if (elementType == null)
			{
				elementType = ((CListType) getType()).getElementType();
			}
			return getType().createNullValue();
		}

		/**
		 * Placeholders: {0} state list, {1} argument list, {2} element type name, {3} operator;
		 * the quoted '{' and '}' stand for the braces of the lambda body.
		 */
		private static final String SUM_LIST_EXPR_TMPL = "maplist_loose(    function(n1 {2}, n2 {2}) -> {2} '{'         if isnull(n1) then             0 {3} n2        else if isnull(n2) then            n1        else            n1 {3} n2    '}',     {0},    {1} )";
		
		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format(SUM_LIST_EXPR_TMPL, 
					"_state",
					"_arg", 
					elementType,
					INCR);
		}

		@Override
		protected String getDecrExprImpl()
		{
			return Msg.format(SUM_LIST_EXPR_TMPL, 
					"_state",
					"_arg", 
					elementType,
					DECR);
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "sum_list(_arg)";
		}

		/**
		 * Merge reuses the increment template with the two states, adding them position by
		 * position.
		 */
		@Override
		protected String getMergeExprImpl() {
			return Msg.format(SUM_LIST_EXPR_TMPL, 
					"_state1",
					"_state2", 
					elementType,
					INCR);
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state";
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new SumList(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}
	}

	/**
	 * Sums non-null arguments; the state starts null, so a window with only null arguments sums to
	 * null. Example: 2, null, 5 give 7.
	 */
	public static class Sum extends BasicAgg
	{
		public Sum(Location loc, AggregateExpr arg)
		{
			super("sum", loc, arg, arg.getType(), false);
		}

		/**
		 * Rewrites sumif(x, cond) as sum(if cond then x else null), so rows whose condition is
		 * false contribute null and are skipped.
		 */
		public final static COp SUM_IF = new COp()
		{

			protected String getFunctionName() {
				return "sumif";
			}

			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException {
			
				AggregateExpr arg = new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
				
				Sum sum = new Sum(loc, arg);
								
				return sum;
			}

			public long score(TypedExpr[] args, boolean canCoerceAll) {
				// Only two arguments are accepted: a first argument whose type passes isStdDevable
				// and a BOOL condition; failing that check falls through to Long.MAX_VALUE.
				switch(args.length)
				{
				
				case 2:
					if(args[0].getType().isStdDevable() && args[1].getType().equals(CType.BOOL))
						return 0;
				}
				return Long.MAX_VALUE;
			}

		};

		
		@Override
		protected CValue getInitialStateImpl()
		{
			return createNull(args[0]);
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg
					.format(
							"if isnull({1}) then {0} else if isnull({0}) then {1} else {0} + {1}",
							"_state", "_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			// Removing a value from a null state yields its negation. Example: state null minus 4
			// gives -4.
			return Msg
					.format(
							"if isnull({1}) then {0} else if isnull({0}) then -{1} else {0} - {1}",
							"_state", "_arg");
		}

		@Override
		protected String getMergeExprImpl() {
			return Msg
					.format(
							"if isnull({0}) then {1} else if isnull({1}) then {0} else {0} + {1}",
							"_state1", "_state2");
		}

		
		
		@Override
		protected String getResultExprImpl()
		{
			return "_state";
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "sum(_arg)";
		}

		/**
		 * The result string is just _state and the starting state is null, which is already the
		 * answer for an empty window, so the state field is returned directly without BasicAgg's
		 * initted branch.
		 */
		@Override
		protected CValue calculateImpl(GenerationContext genCtxt)
		{
			comment(genCtxt, "calculate " + getStringRep());
			return state.ref(genCtxt.getWindowObj());
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new Sum(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}

	}

	/**
	 * Multiplies non-null arguments into a DOUBLE state whatever the argument type, and converts
	 * back to the argument type in the result expression. Example: 2, 3, 4 give 24, and
	 * decrementing 4 divides back to 6.
	 */
	public static class Product extends BasicAgg
	{
		public Product(Location loc, AggregateExpr arg)
		{
			super("product", loc, arg, arg.getType(), true);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return CValue.createNullValue(CType.DOUBLE);
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format(
					"if isnull({0}) then {1} else if isnull({1}) then {0} else {0} * {1}",
					"_state", "_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			// a factor of 0 cannot be divided out again, so that case throws
			return Msg
					.format(
							"if isnull({0}) then {1} else if {0} == 0 then throw(\"div 0\") else if isnull({1}) then throw(\"no state to decrement\") else {1}/{0}",
							"_arg", "_state");
		}

		@Override
		protected String getResultExprImpl()
		{
			// Wraps _state in a call named by the argument type's string form, converting the
			// double state back to that type.
			return new StringBuilder().append(args[0].getType().toString()).append("(").append("_state").append(")").toString();
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return "double(product(_arg))";
		}

		@Override
		protected String getMergeExprImpl() {
			return Msg
			.format(
					"if isnull({0}) then {1} else if isnull({1}) then {0} else {0} * {1}",
					"_state1","_state2");
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new Product(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}

	}

	/**
	 * Counts rows when there is no argument, or rows whose argument is non-null. The state is the
	 * count itself, and merge adds the two counts.
	 */
	abstract private static class AbstractCount extends BasicAgg
	{
		final protected CValue ONE = CValue.literal(1);

		protected AbstractCount(String opName, Location loc, CType returnType)
		{
			// The cast selects the single-argument constructor, which turns null into an empty
			// argument array.
			super(opName, loc, (AggregateExpr) null, returnType, false);
		}

		protected AbstractCount(String opName, Location loc, AggregateExpr arg,
				CType returnType)
		{
			super(opName, loc, arg, returnType, false);
		}

		@Override
		protected String getIncrExprImpl()
		{
			// The no-argument form counts every row; the one-argument form skips rows whose
			// argument is null.
			return (args == null || args.length == 0) ? "_state + 1" : Msg
					.format("if isnull({1}) then {0} else  {0} + 1 ",
							"_state", "_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			return (args == null || args.length == 0) ? "_state -1" : Msg
					.format("if isnull({1}) then {0} else {0} - 1", "_state",
							"_arg");
		}

		@Override
		protected String getResultExprImpl()
		{
			return "_state";
		}
		
		@Override
		protected String getMergeExprImpl() {
			return "_state1 + _state2";
		}

		
		/**
		 * The starting state is 0 and the result string is _state, so the field is returned
		 * directly without an initted branch.
		 */
		@Override
		protected CValue calculateImpl(GenerationContext genCtxt)
		{
			comment(genCtxt, "calculate " + getStringRep());
			return state.ref(genCtxt.getWindowObj());
		}

		/**
		 * Lets copyWithDifferentChildren rebuild the concrete subclass.
		 */
		protected abstract AggregateExpr createInstance(Location loc,
				AggregateExpr expr);

		/**
		 * Zero children rebuild the no-argument form and one child the argument form; more
		 * children throw at runtime.
		 */
		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			if (children.isEmpty())
				return createInstance(getLocation(), (AggregateExpr) null);
			else if (children.size() == 1)
				return createInstance(getLocation(), children.get(0));
			else
				throw new RuntimeException(
						"wrong number of children to copy countlong");
		}

		public boolean isPurelyFunctional()
		{
			return true;
		}

	}

	/**
	 * Count with a LONG result, starting from 0L.
	 */
	public static class CountLong extends AbstractCount
	{
		public CountLong(Location loc)
		{
			super("countlong", loc, CType.LONG);
		}

		public CountLong(Location loc, AggregateExpr arg)
		{
			super("countlong", loc, arg, CType.LONG);
		}

		@Override
		protected AggregateExpr createInstance(Location loc, AggregateExpr expr)
		{
			return new CountLong(loc, expr);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return CValue.literal(0l);
		}

		/**
		 * Aggregate-state strings chosen by whether this instance was built with an argument.
		 */
		private static final String noArgExpr = "countlong()";
		private static final String withArgsExpr = "countlong(_arg)";

		@Override
		protected String getAggStateExprImpl()
		{
			return (args == null || args.length == 0) ? noArgExpr
					: withArgsExpr;
		}
	}

	/**
	 * Count with an INT result, starting from 0.
	 */
	public static class Count extends AbstractCount
	{
		/**
		 * Rewrites countif(cond) as count(if cond then true else null), counting rows where cond
		 * is true, and countif(x, cond) as count(if cond then x else null), counting rows where
		 * cond is true and x is non-null.
		 */
		public final static COp COUNT_IF = new COp()
		{

			protected String getFunctionName() {
				return "countif";
			}

			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException {
				
				AggregateExpr arg; 
				if(args.length == 1)
				{
					
					arg = new CLogicalOp.If(loc, args[0], CValue.literal(true), CValue.nullValue(CType.BOOL));
				}
				else
				{
				
					arg = new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
				}
				
				Count count = new Count(loc, arg);
								
				return count;
			}

			public long score(TypedExpr[] args, boolean canCoerceAll) {
				// Accepts one BOOL argument, or two arguments whose second is BOOL; every other
				// shape scores Long.MAX_VALUE.
				switch(args.length)
				{
				case 1:
					if(args[0].getType().equals(CType.BOOL)) {
						return 0;
					}
					break;
				case 2:
					if(args[1].getType().equals(CType.BOOL)) {
						return 0;
					}
				}
				return Long.MAX_VALUE;
			}

		};

		public Count(Location loc)
		{
			super("count", loc, CType.INT);
		}

		public Count(Location loc, AggregateExpr arg)
		{
			super("count", loc, arg, CType.INT);
		}

		@Override
		protected AggregateExpr createInstance(Location loc, AggregateExpr expr)
		{
			return new Count(loc, expr);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return CValue.literal(0);
		}

		private static final String noArgExpr = "count()";
		private static final String withArgsExpr = "count(_arg)";

		@Override
		protected String getAggStateExprImpl()
		{
			return (args == null || args.length == 0) ? noArgExpr
					: withArgsExpr;
		}

	}

	/**
	 * Counts distinct combinations of all child values in a window. Each row builds a key object
	 * from the values, and the counter grows only when HashSet.add reports the key as new.
	 * Example: rows (1,"a"), (1,"a"), (2,"a") give 2.
	 */
	public static class CountDistinct extends AggregateFunctionBase
	{
		public static final String NAME = "count_distinct";

		public static final COp COUNT_DISTINCT_OPS = new COp()
		{

			protected String getFunctionName() {
				return NAME;
			}

			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException {
				
				return new CountDistinct(loc, args);
			}

			// Any call with at least one argument is accepted.
			public long score(TypedExpr[] args, boolean canCoerceAll) {
				return args.length == 0 ? Long.MAX_VALUE : 0;
			}

		};
		
		
		private CG.FieldDecl counter = new CG.FieldDecl(CG.Type.INT, null,
				1);

		/**
		 * keyClass stays null until setupInnerDataClass or setInnerDataClass assigns it, and
		 * incrImpl needs it to build keys.
		 */
		private CG.FieldDecl seen;
		private DataClassGen keyClass;

		public CountDistinct(Location loc, AggregateExpr[] args)
		{
			super(NAME, loc, CType.INT, true, args);
			addState(counter);
			seen = new CG.FieldDecl(HashSet.class, null,
					1, new CG.New(HashSet.class));
			addState(seen);

		}

		/**
		 * Resets the counter and clears the existing set rather than allocating a new one.
		 */
		protected void initImpl(GenerationContext genCtxt)
		{
			genCtxt.add(counter.assign(genCtxt.getWindowObj(), CG.literal(0)));
			genCtxt.add(seen.ref(genCtxt.getWindowObj()).call("clear"));
		}

		public boolean isPurelyFunctional()
		{
			return true;
		}

		@Override
		protected void incrImpl(GenerationContext genCtxt)
		{
			// A new key instance is declared for each row, and its fields are set from the child
			// values in child order.
			CG.VarDecl key = keyClass.newVarDecl(null);
			genCtxt.add(key);
			int childCount = getChildCount();
			CValue[] vals = new CValue[childCount];
			for (int i = 0; i < childCount; i++)
			{
				vals[i] = getChild(i).calculate(genCtxt);
			}
			keyClass.callSetFields(genCtxt, key, new CExprList(vals));
			CG.If i = new CG.If();
			genCtxt.add(i);
			// count the key only the first time it is added to the set
			CG.Block notSeen = i.addCondition(seen.ref(genCtxt.getWindowObj())
					.call("add", key));
			notSeen.add(new CG.Op.PreIncr(counter.ref(genCtxt.getWindowObj())));
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt)
		{
			return CValue.simple(CType.INT, counter.ref(genCtxt.getWindowObj()));
		}

		/**
		 * Builds the shared key class from the children's types, then registers this instance so
		 * copies can find it by hash.
		 */
		public void setupInnerDataClass(DataClassWrapperGen dataClass,
				String key)
		{
			super.setupInnerDataClass(dataClass, key);
			int hash = prepareHash(key, getStringRepImpl());
			CType[] types = CUtil.toCTypes(getChildren());
			keyClass = DataClassCache.createSharedDataClass(types);
			dataClass.putRef(hash, this);
		}

		/**
		 * Adopts the registered instance's key class and field declarations, so every copy reads
		 * and writes the same counter and set.
		 */
		public void setInnerDataClass(DataClassWrapperGen dataClass, String key)
		{
			super.setInnerDataClass(dataClass, key);
			int hash = prepareHash(key, getStringRepImpl());
			CountDistinct ins = dataClass.getIns(hash, this);
			keyClass = ins.keyClass;
			counter = ins.counter;
			seen = ins.seen;
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new CountDistinct(getLocation(), children
					.toArray(new AggregateExpr[0]));
		}
	}

	/**
	 * Keeps a (sum, count) tuple over non-null arguments; int and long inputs give a double
	 * result. Example: 1, 2, null, 4 give sum 7 and count 3, so about 2.333. The result is null
	 * when the sum is null or the count is 0.
	 */
	static class Avg extends BasicAgg
	{
		static final String NAME = "avg";
		/**
		 * Same rewrite and scoring as SUM_IF: avgif(x, cond) becomes avg(if cond then x else
		 * null).
		 */
		final static COp AVG_IF = new COp()
		{


			public long score(TypedExpr[] args, boolean canCoerceAll) {
				switch(args.length)
				{
				
				case 2:
					if(args[0].getType().isStdDevable() && args[1].getType().equals(CType.BOOL))
						return 0;
				}
				return Long.MAX_VALUE;
			}
			public AggregateExpr instantiate(Location loc, ExprContext ctxt,
					AggregateExpr[] args) throws ExprException {
				
				AggregateExpr arg = new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
				
				Avg avg = new Avg(loc, arg);
								
				return avg;

			}

			protected String getFunctionName() {
				return "avgif";
			}

		};
		/**
		 * Widens INT and LONG to DOUBLE so the division in the result is not integer division;
		 * other types are kept.
		 */
		private static CType makeType(AggregateExpr arg)
		{
			CType type = arg.getType();
			if (type.equals(CType.INT) || type.equals(CType.LONG))
			{
				type = CType.DOUBLE;
			}
			return type;
		}

		private static CTupleType makeStateType(AggregateExpr arg)
		{
			CompleteDataType sumType = makeType(arg).createCompleteDataType();
			Schema.Field sumField = new Schema.Field("sum", sumType);
			Schema.Field countField = new Schema.Field("count", CompleteDataType
					.forInt());
			return CTupleType.forSchema(new Schema(null, sumField, countField));
		}

		public Avg(Location loc, AggregateExpr arg)
		{
			super(NAME, loc, arg, makeType(arg), false);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			return new CTupleValue(getLocation(), makeStateType(args[0]),
					new CValue[] {
							makeType(args[0]).createNullValue(),
							new CIntValue(getLocation(), 0) });
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg
					.format(
							"tuple( (if isnull({0}.sum) then {1} else if isnull({1}) then {0}.sum else {0}.sum + {1}) as sum, if isnull({1}) then {0}.count else {0}.count + 1 as count)",
							"_state", "_arg");
		}

		@Override
		protected String getDecrExprImpl()
		{
			// Removing a null argument leaves both parts unchanged; otherwise the value is
			// subtracted and the count drops by one.
			return Msg
					.format(
							"tuple( (if isnull({0}.sum) then -{1} else if isnull({1}) then {0}.sum else {0}.sum - {1}) as sum, if isnull({1}) then {0}.count else {0}.count - 1 as count)",
							"_state", "_arg");
		}

		@Override
		protected String getResultExprImpl()
		{
			return Msg
					.format(
							"if isnull({0}.sum) then null else if {0}.count==0 then null else {0}.sum/{0}.count",
							"_state");
		}

		@Override
		protected String getAggStateExprImpl()
		{

			return Msg.format("tuple(sum({1}) as {0}.sum, count({1}) as {0}.count)", "_state", "_arg");
		}
		@Override
		protected String getMergeExprImpl() {
			// Adds the sums, treating a null sum as absent, and adds the counts.
			return Msg.format("tuple(if isnull({0}.sum) then {1}.sum else if isnull({1}.sum) then {0}.sum else {0}.sum + {1}.sum as sum, {0}.count + {1}.count as count)",
					"_state1","_state2");
		}

		public boolean isPurelyFunctional()
		{
			return true;
		}

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new Avg(getLocation(), children.get(0));
		}
	}

	/**
	 * Element-wise average of list arguments, keeping a per-position sum list and non-null count
	 * list. Example: [1,2] and [3,null] give sum [4,2] and count [2,1], so [2.0,2.0].
	 */
	static class AvgList extends BasicAgg
	{
		static final String NAME = "avg_list";

		/**
		 * sum : the element-wise sum of the aggregated lists
		 * count : a list with the same number of elements as the sum list,
		 * whose elements correspond to the number of non-null values that have
		 * been aggregated into the corresponding position of the sum list
		 * result : if the count is null then null, otherwise the sum divided by
		 * the count
		 */

		private static final String AVG_LIST_EXPR_TMPL = "tuple(     (     maplist_loose(         function(n1 {2}, n2 {2}) -> {2} '{'             if isnull(n1) then                 0 {3} n2             else if isnull(n2) then                 n1             else                 n1 {3} n2         '}',         {0}.sum,         {1}     )    ) as sum,    (     maplist_loose(         function(s1 int, n {2}) -> int '{'             if isnull(n) then                 s1             else if isnull(s1) then                 0 {3} 1             else                 s1 {3} 1         '}',         {0}.count,         {1}     )    ) as count)";

		private static final String INCR = "+";
		private static final String DECR = "-";
		/**
		 * Assigned from getInitialStateImpl during the super constructor; the increment,
		 * decrement, result and merge getters use its element type.
		 */
		private CListType stateSumType;

		public AvgList(Location loc, AggregateExpr arg)
		{
			super(NAME, loc, arg, makeType(arg), false);
		}

		/**
		 * Builds the result list type, widening INT and LONG elements to DOUBLE.
		 */
		private static CListType makeType(AggregateExpr arg)
		{
			CType type = getRetElementType(arg);
			if (type.equals(CType.INT) || type.equals(CType.LONG))
			{
				type = CType.DOUBLE;
			}
			return CListType.forType(type);
		}

		private static CType getRetElementType(AggregateExpr arg)
		{
			CListType lType = (CListType) arg.getType();
			return lType.getElementType();
		}

		private static CTupleType makeStateType(CType stateSumType)
		{
			CompleteDataType sumType = stateSumType.createCompleteDataType();
			Schema.Field sumField = new Schema.Field("sum", sumType);
			Schema.Field countField = new Schema.Field("count",
					CListType.forType(CType.INT).createCompleteDataType());
			return CTupleType.forSchema(new Schema(null, sumField, countField));
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			if (stateSumType == null)
			{
				stateSumType = makeType(args[0]);
			}
			return new CTupleValue(getLocation(), makeStateType(stateSumType),
					new CValue[] { stateSumType.createNullValue(),
							CListType.forType(CType.INT).createNullValue() });
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format(AVG_LIST_EXPR_TMPL, "_state", "_arg",
					stateSumType.getElementType(), INCR);
		}

		@Override
		protected String getDecrExprImpl()
		{
			return Msg.format(AVG_LIST_EXPR_TMPL, "_state", "_arg",
					stateSumType.getElementType(), DECR);
		}

		@Override
		protected String getResultExprImpl()
		{
			// Divides position by position; a position whose count is 0 yields null, and a null
			// sum or count list yields null overall.
			return Msg.format("if isnull({0}.sum) then     null else if isnull({0}.count) then    null else     maplist(        function(n1 {1}, n2 int) '{'            if n2 == 0 then                null            else                n1 / n2        '}',        {0}.sum,        {0}.count    )",
					"_state",
					stateSumType.getElementType());
		}

		@Override
		protected String getAggStateExprImpl()
		{
			String aggStateTmpl = "tuple(sum_list({1}) as {0}.sum, count_list({1}) as {0}.count) ";
			return Msg.format(aggStateTmpl, "_state", "_arg", INCR);
		}
		
		@Override
		protected String getMergeExprImpl() {
			// Adds sum lists and count lists position by position, taking the other side where one
			// element is null.
			String mergeTmpl = "tuple(    (maplist_loose(        function(s1 {2}, s2 {2}) '{'            if isnull(s1) then                 s2             else if isnull(s2) then                s1             else                 s1 + s2        '}',         {0}.sum,        {1}.sum)) as sum,     (maplist_loose(        function(c1 int, c2 int) '{'            if isnull(c1) then                 c2             else if isnull(c2) then                 c1             else                 c1 + c2         '}',        {0}.count,        {1}.count)) as count)";
			return Msg.format(mergeTmpl, "_state1","_state2",stateSumType.getElementType());
		}

		

		public AggregateExpr copyWithDifferentChildren(
				List<AggregateExpr> children) throws ExprException
		{
			return new AvgList(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;
		}
	}
	
	/**
	 * Per-position count of non-null elements across list arguments. Example: [1,null] then [2,3]
	 * give [2,1].
	 */
	static class CountList extends AbstractCount
	{
		private CType elementType;
		static final String NAME = "count_list";
		private static final String INCR = "+";
		private static final String DECR = "-";
		
		/**
		 * Placeholders: {0} count list, {1} argument list, {2} element type, {3} operator; a null
		 * argument element leaves its count unchanged.
		 */
		private static final String EXPR_TMPL = "maplist_loose(    function(c int, v {2}) -> int '{'        if isnull(v) then             c         else if isnull(c) then            0 {3} 1         else             c {3} 1     '}',    {0},    {1})";
		
		public CountList(Location loc, AggregateExpr arg) {
			super(NAME, loc, arg, CListType.forType(CType.INT));
			
		}

		@Override
		protected AggregateExpr createInstance(Location loc, AggregateExpr expr)
		{
			
			return new CountList(loc, expr);
		}

		@Override
		protected CValue getInitialStateImpl()
		{
			// Requires exactly one argument, and records its element type here during construction
			// so the template getters called next can use it.
			assert(args.length == 1);
			elementType = ((CListType)(args[0].getType())).getElementType();
			return CListType.forType(CType.INT).createNullValue(); 
		}

		@Override
		protected String getIncrExprImpl()
		{
			return Msg.format(EXPR_TMPL, "_state","_arg", elementType,INCR);
		}

		@Override
		protected String getDecrExprImpl()
		{
			return Msg.format(EXPR_TMPL, "_state","_arg", elementType,DECR);
		}

		@Override
		protected String getMergeExprImpl() {
			// Merge adds the counts position by position, taking the other side where one is null.
			String mergeExprTmpl = "maplist_loose(    function(s1 int, s2 int) -> int '{'        if isnull(s1) then             s2         else if isnull(s2) then             s1         else             s1 + s2     '}',    {0},    {1})";
			return Msg.format(mergeExprTmpl, "_state1","_state2");
		}

		@Override
		protected String getAggStateExprImpl()
		{
			return Msg.format("count_list({0})", "_arg");
		}
		
	}
}
