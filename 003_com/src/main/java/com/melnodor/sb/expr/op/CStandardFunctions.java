/*
 * Builds the lookup table of built-in functions for the expression language. The string
 * constructor registers each function name against a ready op, an expression class with argument
 * types, or a static Java method. One name often carries several registrations that differ only in
 * argument types. Each score method here returns 0 to accept a call's argument types and
 * Long.MAX_VALUE to reject them. The nested expression classes can compute a constant at compile
 * time in calculateCurrentValue, emit generated code in calculateImpl, and rebuild themselves from
 * new children in copyWithDifferentChildren. Static helpers at the end are the targets of several
 * method-call registrations.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.functions.BlackScholes;
import com.melnodor.sb.expr.functions.Coalesce;
import com.melnodor.sb.expr.functions.CompoundInterest;
import com.melnodor.sb.expr.functions.HashFunction;
import com.melnodor.sb.expr.functions.IndexOf;
import com.melnodor.sb.expr.functions.LastIndexOf;
import com.melnodor.sb.expr.functions.NullIF;
import com.melnodor.sb.expr.functions.QueryPlanFunction;
import com.melnodor.sb.expr.functions.Range;
import com.melnodor.sb.expr.functions.RewriteExpressionReplace;
import com.melnodor.sb.expr.functions.RewritePredicateCaseInsensitive;
import com.melnodor.sb.expr.functions.StrFTime;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CBlobType;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CIntType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.GeometricFunctions;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.dynagg.function.HasCacheOverflowed;
import com.melnodor.sb.runtime.dynagg.function.ThrowUnderflow;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * User-friendly names of the standard SB functions.
 */
public class CStandardFunctions extends COpTable<String> implements ExprTokenTypes {

	/**
	 * Read once per table instance from the compiler properties. Field initializers run after the
	 * super call and before the rest of the constructor body, so the value is already set when the
	 * final registration block checks it to decide whether BrokenOps entries are added.
	 */
	private final boolean IS_TEST_ENV = CompilerProperties.getInstance().BENCHMARK.ENABLE_ASSERTIONS;

	/**
	 * Type resolver for both strftime registrations: the result is always STRING, whatever
	 * argument expressions are passed.
	 */
	private static class StrFTimeTypeResolver implements TypeResolver {
		/**
		 * Ignores args entirely; the argument types are already fixed by the strftime
		 * registrations themselves.
		 */
		public CType resolve(AggregateExpr[] args) {
			return CType.STRING;
		}

	}

	/**
	 * The one shared table, built when the class is initialized. The string argument picks the
	 * constructor that performs every registration below.
	 */
	private static final CStandardFunctions instance = new CStandardFunctions("simple function");
	/**
	 * Every caller receives the same shared instance, so functions registered in the constructor
	 * are visible to all of them.
	 */
	public static COpTable<String> get() { return instance; }

	/**
	 * Builds a table over a parent without registering anything itself; the description
	 * constructor is the only one that fills in functions.
	 */
	protected CStandardFunctions(COpTable<String> parent) {
		super(parent);
	}

	/**
	 * Child tables are also CStandardFunctions, so overrides such as canCoerceAllArguments still
	 * apply to them.
	 */
	@Override
	protected COpTable<String> createChild() {
		// The new child receives this table as its parent through the parent constructor.
		return new CStandardFunctions(this);
	}

	/**
	 * Registers every standard function. The same name may be added many times with different
	 * argument types, so each add is an overload. The literal "argument" is handed to the base
	 * class together with the description.
	 */
	protected CStandardFunctions(String description) {
		super(description, "argument");

		// Shared zero-length argument list for functions that take no arguments, such as today,
		// nanotime and uuid.
		final CType[] EMPTY = new CType[0];

		///////////////////////////////////////////////////////
		// List wrappers for some common cases:
		///////////////////////////////////////////////////////
		UnaryAggregateHolder.HOLDER.addListWrappersToTable(this);

		///////////////////////////////////////////////////////
		// String-related functions
		///////////////////////////////////////////////////////
		addMethodCallOp("md5", CGUtil.class, "getMD5", CType.STRING, Purity.PURE, CType.STRING);

		// strlen and length share one implementation for strings. "length" is registered again
		// later for BLOB and list arguments, and those entries differ only in argument type.
		add("strlen", StringFunctions.StrLenFunction.class, CType.STRING);
		// Alias of strlen for string arguments; the BLOB and list forms of length are separate
		// registrations further down.
		add("length", StringFunctions.StrLenFunction.class, CType.STRING);

		// Takes a single string argument, like strlen.
		add("isempty", StringFunctions.IsEmptyFunction.class, CType.STRING);

		// These two are registered as ready-made ops, so the op itself decides which argument
		// types it accepts.
		add("fromCodePoint", AsciiConversions.FromCodePoint.OP);
		// Paired with fromCodePoint above and registered the same way, as a ready-made op.
		add("toCodePoint", AsciiConversions.ToCodePoint.OP);

		// Adds one function per scalar correlation type, named by that type's own getFunctionName,
		// so the set of names follows whatever getScalars returns.
		for(CorrelationType type : CorrelationType.getScalars()){
			add(type.getFunctionName(), type.getScalarOp());
		}
		// Each CType[][] lists one acceptable signature per inner array; contains accepts only the
		// two-string form.
		add("contains", StringFunctions.ContainsFunction.class, new CType[][] {{CType.STRING, CType.STRING}});
		add("startswith", StringFunctions.StartsWithFunction.class, new CType[][] {{CType.STRING, CType.STRING}});
		add("endswith", StringFunctions.EndsWithFunction.class, new CType[][] {{CType.STRING, CType.STRING}});
		// indexof and lastindexof accept two strings, or two strings followed by an int.
		add("indexof", IndexOf.class, new CType[][] {{CType.STRING, CType.STRING}, {CType.STRING, CType.STRING, CType.INT}});
		// Same two signatures as indexof: two strings, with an optional trailing int.
		add("lastindexof", LastIndexOf.class, new CType[][] {{CType.STRING, CType.STRING}, {CType.STRING, CType.STRING, CType.INT}});

		// isnull and notnull take one argument of any type, through the shared UNARY_ANY_TYPES
		// signature set.
		add("isnull", IsNull.class, UNARY_ANY_TYPES);
		// The NotNull class negates the child's null flag, as IsNull reports it directly.
		add("notnull", NotNull.class, UNARY_ANY_TYPES);

		///////////////////////////////////////////////////////
		// Numeric functions
		///////////////////////////////////////////////////////

		addMathFunc("floor", "floor", CType.DOUBLE);
		// Each addMathFunc pairs the user-facing name with the method name to call and the
		// argument type, which here doubles as the result type.
		addMathFunc("ceil", "ceil", CType.DOUBLE);

		// abs is registered three times so int, long and double calls each get their own overload.
		addMathFunc("abs", "abs", CType.INT);
		addMathFunc("abs", "abs", CType.LONG);
		// The double overload of abs, alongside the int and long forms just above.
		addMathFunc("abs", "abs", CType.DOUBLE);

		// The trigonometric functions are registered for DOUBLE only.
		addMathFunc("sin", "sin", CType.DOUBLE);
		addMathFunc("cos", "cos", CType.DOUBLE);
		addMathFunc("tan", "tan", CType.DOUBLE);

		// The inverse trigonometric functions are likewise registered for DOUBLE only.
		addMathFunc("asin", "asin", CType.DOUBLE);
		addMathFunc("acos", "acos", CType.DOUBLE);
		addMathFunc("atan", "atan", CType.DOUBLE);

		// exp is unary; pow goes through addMathFunc2, the two-argument form.
		addMathFunc("exp", "exp", CType.DOUBLE);
		addMathFunc2("pow", "pow", CType.DOUBLE);

		// factorial, choose and permute call the static helpers at the end of this class. They
		// return DOUBLE, so large results become Infinity instead of wrapping around.
		addMethodCallOp("factorial", CStandardFunctions.class, "getFactorial", CType.DOUBLE, CType.INT);
		// choose binds to getBinomialCoefficient, which returns 0 for k outside 0..n.
		addMethodCallOp("choose", CStandardFunctions.class, "getBinomialCoefficient", CType.DOUBLE, CType.INT, CType.INT);
		// permute binds to getPermutation, which multiplies the k largest factors of n.
		addMethodCallOp("permute", CStandardFunctions.class, "getPermutation", CType.DOUBLE, CType.INT, CType.INT);

		// The user-facing name ln is bound to the method named log.
		addMathFunc("ln", "log", CType.DOUBLE);
		// For double arguments, isnan calls Double.isNaN directly; the timestamp overloads of
		// isnan and notnan are registered further down.
		addMethodCallOp("isnan", Double.class, "isNaN", CType.BOOL, CType.DOUBLE);
		// notnan goes through addPureMethodCallOp, while isnan above uses addMethodCallOp.
		addPureMethodCallOp("notnan", EvalUtil.class, "isNotNaN", CType.BOOL, CType.DOUBLE);
		addMethodCallOp("log10", EvalUtil.class, "log10", CType.DOUBLE, CType.DOUBLE);
		addMethodCallOp("sign", EvalUtil.class, "sign", CType.INT, CType.DOUBLE);
		// atan2 takes two DOUBLE arguments through addMathFunc2.
		addMathFunc2("atan2", "atan2", CType.DOUBLE);
		addMathFunc("sqrt", "sqrt", CType.DOUBLE);
		// sqr and cbrt are bound to EvalUtil helpers rather than to addMathFunc entries.
		addMethodCallOp("sqr", EvalUtil.class, "sqr", CType.DOUBLE, CType.DOUBLE);
		addMethodCallOp("cbrt", EvalUtil.class, "cbrt", CType.DOUBLE, CType.DOUBLE);

		///////////////////////////////////////////////////////
		//Hidden functions, operations related to meta-ness,
		//language-wide versions of functions (i.e., untyped),
		//conversions whose behavior is not strictly reversible
		///////////////////////////////////////////////////////
		//the op table & cast operator based constructs
		add("blob", new NullOp("blob", CType.BLOB));
		// Each type name with zero arguments yields a null of that type through NullOp. The same
		// names get one-argument conversion registrations later, and NullOp's score rejects any
		// call with arguments, so the two kinds never compete.
		add("bool", new NullOp("bool", CType.BOOL));
		add("double", new NullOp("double", CType.DOUBLE));
		add("int", new NullOp("int", CType.INT));
		add("long", new NullOp("long", CType.LONG));
		add("timestamp", new NullOp("timestamp", CType.TIMESTAMP));
		// string() with no arguments becomes a null string. string(x) is handled by StringFunc,
		// registered later with a single argument of any type.
		add("string", new NullOp("string", CType.STRING));

		// The meta operations below are registered as op instances that check their own arguments.
		add("eval", new CEvalOp());
		add("_find_equality_indexes", new QueryPlanFunction.CQueryPlanOp());
		add("_rewrite_case_insensitive", new RewritePredicateCaseInsensitive.CRewritePredCaseInsOp());
		add("_rewrite_expr_replace", new RewriteExpressionReplace.CRewriteExpressionOp());
		// compile and compile_unsafe share one op class and differ only in the boolean passed to
		// it.
		add("compile", new CCompileOp(false));
		add("compile_unsafe", new CCompileOp(true));
		// increment and decrement are two preset instances of GetAndCrement.
		add("increment", GetAndCrement.INCR);
		add("decrement", GetAndCrement.DECR);
		// The hyperbolic and angle-conversion functions follow the same addMathFunc pattern,
		// DOUBLE only.
		addMathFunc("sinh", "sinh", CType.DOUBLE);
		addMathFunc("cosh", "cosh", CType.DOUBLE);
		addMathFunc("tanh", "tanh", CType.DOUBLE);
		// The user-facing to_radians and to_degrees map to the method names toRadians and
		// toDegrees.
		addMathFunc("to_radians", "toRadians", CType.DOUBLE);
		addMathFunc("to_degrees", "toDegrees", CType.DOUBLE);
		addMathFunc("expm1", "expm1", CType.DOUBLE);
		addMathFunc("log1p", "log1p", CType.DOUBLE);

		//////////////////////////////////////////////////////////
		// Rounding and random number generation
		//////////////////////////////////////////////////////////
		addMethodCallOp("round", Math.class, "round", CType.LONG, Purity.PURE, CType.DOUBLE);
		// Two-argument round keeps the number's own type (double, long or int). One-argument
		// round, bound to Math.round, always returns LONG.
		add("round", RoundToFunction.class, CType.DOUBLE, CType.INT);
		add("round", RoundToFunction.class, CType.LONG, CType.INT);
		// Rounding an int keeps the result an int, which matters for negative digit counts (see
		// roundTo below).
		add("round", RoundToFunction.class, CType.INT, CType.INT);

		// These random ops register under the names they report themselves.
		add(CRandom.RANDOM);
		add(CRandom.SECURE_RANDOM);
		add(CRandom.GAUSSIAN_RANDOM);
		add(CRandom.RANDOM_INT);

		///////////////////////////////////////////////////////
		// Type conversions
		///////////////////////////////////////////////////////

		/**
		 * Bool handlers
		 */
		addMethodCallOp("bool", EvalUtil.class, "castToBool", CType.BOOL, CType.STRING);
		// Numeric bool conversions use BoolFunc, which tests against zero. A string goes through
		// castToBool and a bool argument is passed through unchanged by IdentityFunc.
		add("bool", BoolFunc.class, CType.INT);
		add("bool", BoolFunc.class, CType.LONG);
		add("bool", BoolFunc.class, CType.DOUBLE);
		add("bool", IdentityFunc.class, CType.BOOL);
		// A NULL-typed argument also goes to BoolFunc, whose constant folding returns null when
		// the child's static value is null.
		add("bool", BoolFunc.class, CType.NULL);
		// bool on a BSON value is handled by a FromBSONOp preset.
		add("bool", FromBSONOp.FROM_BOOL);

		///////////////////////////////////////////////////////
		//Control ops (also arguably meta)
		///////////////////////////////////////////////////////

		add("coalesce", new Coalesce("coalesce", Coalesce.Type.COALESCE));
		// The three Coalesce registrations share one class and differ only in the Coalesce.Type
		// passed in.
		add("coalesce_tuples", new Coalesce("coalesce_tuples", Coalesce.Type.COALESCE_RECURSIVE));
		// catchexception is the CATCH_EXCEPTION variant of the same Coalesce class.
		add("catchexception", new Coalesce("catchexception", Coalesce.Type.CATCH_EXCEPTION));

		// NullIF is registered under whatever name it reports through getFunctionName.
		add(new NullIF());

		//Developer tool for testing compile time error handling.
		add("compile_error", CompileErrorExpr.OP);

		/**
		 * Double handlers
		 */
		addMethodCallOp("double", EvalUtil.class, "castToDouble", CType.DOUBLE, CType.STRING);

		// The double overloads mirror the bool ones: numeric and bool sources are converted by
		// DoubleFunc, and a double source is passed through by IdentityFunc.
		add("double", DoubleFunc.class, CType.INT);
		add("double", DoubleFunc.class, CType.LONG);
		add("double", IdentityFunc.class, CType.DOUBLE);
		add("double", DoubleFunc.class, CType.BOOL);
		// A NULL-typed argument to double(...) folds to null when its value is statically known.
		add("double", DoubleFunc.class, CType.NULL);

		// double on a BSON value is handled by a FromBSONOp preset.
		add("double", FromBSONOp.FROM_DOUBLE);

		// double_notnull turns a null argument into 0.0 instead of null; see NumFuncNotNull.
		add("double_notnull", DoubleFuncNotNull.class, CType.DOUBLE);
		// The NULL-typed form of double_notnull, which yields 0.0.
		add("double_notnull", DoubleFuncNotNull.class, CType.NULL);

		/**
		 * Integer handlers
		 */
		addMethodCallOp("int", EvalUtil.class, "castToInt", CType.INT, CType.STRING);
		// int keeps an INT argument unchanged and converts double, long, bool and NULL arguments
		// through IntFunc.
		add("int", IdentityFunc.class, CType.INT);
		add("int", IntFunc.class, CType.DOUBLE);
		add("int", IntFunc.class, CType.LONG);
		add("int", IntFunc.class, CType.BOOL);
		// The NULL-typed form of int(...), which folds to null when the value is statically known.
		add("int", IntFunc.class, CType.NULL);

		// int on a BSON value is handled by a FromBSONOp preset.
		add("int", FromBSONOp.FROM_INT);

		// int_notnull turns a null into 0 instead of null; see NumFuncNotNull.
		add("int_notnull", IntFuncNotNull.class, CType.INT);
		// The NULL-typed form of int_notnull, which yields 0.
		add("int_notnull", IntFuncNotNull.class, CType.NULL);

		/**
		 * Long handlers
		 */
		addMethodCallOp("long", EvalUtil.class, "castToLong", CType.LONG, CType.STRING);
		// long follows the same pattern: an identity for LONG, LongFunc for the other numeric,
		// bool and NULL sources.
		add("long", LongFunc.class, CType.INT);
		add("long", LongFunc.class, CType.DOUBLE);
		// A LONG argument passes through unchanged.
		add("long", IdentityFunc.class, CType.LONG);
		add("long", LongFunc.class, CType.BOOL);
		add("long", LongFunc.class, CType.NULL);

		// long on a BSON value is handled by a FromBSONOp preset.
		add("long", FromBSONOp.FROM_LONG);

		// long_notnull turns a null into 0 instead of null; see NumFuncNotNull.
		add("long_notnull", LongFuncNotNull.class, CType.LONG);
		// The NULL-typed form of long_notnull, which yields 0.
		add("long_notnull", LongFuncNotNull.class, CType.NULL);

		/**
		 * String handlers
		 */
		add("string", StringFunc.class, new CType[] {null});

		// The BSON-to-string conversion gets its own name, stringbson, instead of another overload
		// of string.
		add("stringbson", FromBSONOp.FROM_STRING);
		///////////////////////////////////////////////////////
		//Exceptions, and related
		///////////////////////////////////////////////////////
		add("throw", ThrowFunc.class, new CType[] {null});

		///////////////////////////////////////////////////////
		// More string-related functions
		///////////////////////////////////////////////////////
		add("replace", StringFunctions.StrReplaceFunction.class, CType.STRING, CType.STRING, CType.STRING);

		// substr accepts either a start and a length, or only a start.
		add("substr", StringFunctions.SubstrFunction.class, new CType[][] { { CType.STRING, CType.INT, CType.INT }, { CType.STRING, CType.INT }});

		// strresize and strresizetrunc take the same string-plus-int arguments but are implemented
		// by different classes.
		add("strresize", StringFunctions.StrResizeFunction.class, CType.STRING, CType.INT);
		add("strresizetrunc", StringFunctions.StrResizeTruncFunction.class, CType.STRING, CType.INT);
		// strvarlen takes a single string.
		add("strvarlen", StringFunctions.StrVarLenFunction.class, CType.STRING);

		// trim, rtrim and ltrim each accept one string, or a second string argument as well.
		add("trim", StringFunctions.TrimFunction.class, CType.STRING);
		add("trim", StringFunctions.TrimFunction.class, CType.STRING, CType.STRING);
		add("rtrim", StringFunctions.RTrimFunction.class, CType.STRING);
		add("rtrim", StringFunctions.RTrimFunction.class, CType.STRING, CType.STRING);
		add("ltrim", StringFunctions.LTrimFunction.class, CType.STRING);
		add("ltrim", StringFunctions.LTrimFunction.class, CType.STRING, CType.STRING);

		// upper and lower on strings. "lower" is also registered later for lists.
		add("upper", StringFunctions.Upper.class, CType.STRING);
		add("lower", StringFunctions.Lower.class, CType.STRING);
		// randomstring takes a single int argument.
		add("randomstring", StringFunctions.RandomStringFunction.class, CType.INT);

		// inet_aton takes a string; inet_ntoa accepts either an INT or a LONG.
		add("inet_aton", StringFunctions.InetAton.class, CType.STRING);
		add("inet_ntoa", StringFunctions.InetNtoa.class, CType.INT);
		// The LONG form of inet_ntoa, beside the INT form above.
		add("inet_ntoa", StringFunctions.InetNtoa.class, CType.LONG);

		///////////////////////////////////////////////////////
		// Min/Max for numeric values
		///////////////////////////////////////////////////////
		add("min", new CMinMaxOp.Min());
		// min and max are op instances that check their own numeric arguments.
		add("max", new CMinMaxOp.Max());

		///////////////////////////////////////////////////////
		// Tuples
		///////////////////////////////////////////////////////
		add("tuple", new CTupleOp());
		// emptytuple and nulltuple are separate ops from tuple, each registered as its own
		// instance.
		add("emptytuple", new CEmptyTupleOp());
		add("nulltuple", new CNullTupleOp());
		// _throwunderflow accepts one or two arguments of any type, each slot given as null in the
		// signature.
		add("_throwunderflow", ThrowUnderflow.class, new CType[][] {{null}, {null, null}});
		// No argument types are given here, so _hasCacheOverflowed is registered with the class
		// alone.
		add("_hasCacheOverflowed", HasCacheOverflowed.class);


		// The three new_tuple variants differ only in options: ALLOW_MISSING, ALLOW_EXTRA, or both
		// for the loose form.
		add(new CTupleUpdateOp("new_tuple", EnumSet.of(CTupleUpdateOp.Options.ALLOW_MISSING)));
		add(new CTupleUpdateOp("new_tuple_subset", EnumSet.of(CTupleUpdateOp.Options.ALLOW_EXTRA)));
		// The loose variant combines ALLOW_EXTRA and ALLOW_MISSING in a single option set.
		add(new CTupleUpdateOp("new_tuple_subset_loose",
				EnumSet.of(CTupleUpdateOp.Options.ALLOW_EXTRA, CTupleUpdateOp.Options.ALLOW_MISSING)));

		// The random-tuple op registers under the name it reports itself.
		add(new CRandomTupleOp());

		///////////////////////////////////////////////////////
		// Boolean functions
		///////////////////////////////////////////////////////
		add("andall", CAndOrOp.AND);
		// andall, orall and xorall are three preset instances of CAndOrOp.
		add("orall", CAndOrOp.OR);
		add("xorall", CAndOrOp.XOR);

		//////////////////////////////////////////////////////////
		// Blob functions
		//////////////////////////////////////////////////////////
		add("length", BlobSizeFunc.class, CType.BLOB);
		// One-argument blob converts a string. Zero-argument blob is the NullOp registered
		// earlier.
		addMethodCallOp("blob", EvalUtil.class, "toBlob", CType.BLOB, CType.STRING);

		//////////////////////////////////////////////////////////
		// List functions
		//////////////////////////////////////////////////////////
		add(ListIntersectionFunctions.INTERSECT_OP.getFunctionName(), ListIntersectionFunctions.INTERSECT_OP);
		// List intersection ops register under their own reported names, the same as INTERSECT_OP
		// just before.
		add(ListIntersectionFunctions.HAS_INTERSECTION_OP.getFunctionName(), ListIntersectionFunctions.HAS_INTERSECTION_OP);


		//////////////////////////////////////////////////////////
		// Timestamp functions
		//////////////////////////////////////////////////////////
		add("now", new CNowOp());
		// The timestamp constructors: one parses a string, and the others build from a bool
		// followed by three ints, or by five ints and a double.
		addPureMethodCallOp("timestamp", TimestampOps.class, "parse", CType.TIMESTAMP, CType.STRING);
		// This overload of timestamp takes a bool and three ints.
		addPureMethodCallOp("timestamp", TimestampOps.class, "timestamp", CType.TIMESTAMP,
		        CType.BOOL, CType.INT, CType.INT, CType.INT);
		// This overload of timestamp takes a bool, five ints and a double.
		addPureMethodCallOp("timestamp", TimestampOps.class, "timestamp", CType.TIMESTAMP,
		        CType.BOOL, CType.INT, CType.INT, CType.INT, CType.INT, CType.INT, CType.DOUBLE);
		// from_unixtime takes a DOUBLE and returns a TIMESTAMP.
		addPureMethodCallOp("from_unixtime", TimestampOps.class, "fromUnixtime",
				CType.TIMESTAMP, CType.DOUBLE);

		//Timestamp units
		addPureMethodCallOp("milliseconds", TimestampOps.class, "milliseconds", CType.TIMESTAMP, CType.INT);
		// Each unit function builds a TIMESTAMP from a number. Only the overloads registered here
		// exist, so hours has no LONG form and seconds accepts only INT and DOUBLE.
		addPureMethodCallOp("milliseconds", TimestampOps.class, "milliseconds", CType.TIMESTAMP, CType.LONG);
		addPureMethodCallOp("milliseconds", TimestampOps.class, "milliseconds", CType.TIMESTAMP, CType.DOUBLE);
		addPureMethodCallOp("seconds", TimestampOps.class, "seconds", CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("seconds", TimestampOps.class, "seconds", CType.TIMESTAMP, CType.DOUBLE);
		addPureMethodCallOp("minutes", TimestampOps.class, "minutes", CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("minutes", TimestampOps.class, "minutes", CType.TIMESTAMP, CType.DOUBLE);
		// hours is registered with DOUBLE first and INT second; each overload still only matches
		// its own argument type.
		addPureMethodCallOp("hours", TimestampOps.class, "hours", CType.TIMESTAMP, CType.DOUBLE);
		addPureMethodCallOp("hours", TimestampOps.class, "hours", CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("days", TimestampOps.class, "days", CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("days", TimestampOps.class, "days", CType.TIMESTAMP, CType.DOUBLE);
		addPureMethodCallOp("weeks", TimestampOps.class, "weeks", CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("weeks", TimestampOps.class, "weeks", CType.TIMESTAMP, CType.DOUBLE);

		// isnan and notnan also have TIMESTAMP overloads, next to the double ones registered
		// earlier.
		addPureMethodCallOp("isnan", TimestampOps.class, "isNaN", CType.BOOL, CType.TIMESTAMP);
		addPureMethodCallOp("notnan", TimestampOps.class, "isNotNaN", CType.BOOL, CType.TIMESTAMP);
		// Each getter has a single-timestamp form added through addMethodCallOp and a
		// timestamp-plus-string form added through addPureMethodCallOp.
		addMethodCallOp("get_second", TimestampOps.class, "getSecond", CType.DOUBLE, CType.TIMESTAMP);
		addPureMethodCallOp("get_second", TimestampOps.class, "getSecond", CType.DOUBLE, CType.TIMESTAMP, CType.STRING);
		addMethodCallOp("get_millisecond", TimestampOps.class, "getMilliSecond", CType.DOUBLE, CType.TIMESTAMP);
		addPureMethodCallOp("get_millisecond", TimestampOps.class, "getMilliSecond",
		        CType.DOUBLE, CType.TIMESTAMP, CType.STRING);
		addMethodCallOp("get_minute", TimestampOps.class, "getMinute", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_minute", TimestampOps.class, "getMinute", CType.INT, CType.TIMESTAMP, CType.STRING);
		addMethodCallOp("get_hour", TimestampOps.class, "getHour", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_hour", TimestampOps.class, "getHour", CType.INT, CType.TIMESTAMP, CType.STRING);
		addMethodCallOp("get_day_of_week", TimestampOps.class, "getDayOfWeek", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_day_of_week", TimestampOps.class, "getDayOfWeek", CType.INT, CType.TIMESTAMP, CType.STRING);
		// get_day_of_week also takes three ints instead of a timestamp.
		addMethodCallOp("get_day_of_week", TimestampOps.class, "getDayOfWeek", CType.INT, CType.INT, CType.INT, CType.INT);
		addMethodCallOp("get_month", TimestampOps.class, "getMonth", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_month", TimestampOps.class, "getMonth", CType.INT, CType.TIMESTAMP, CType.STRING);
		addMethodCallOp("get_day_of_month", TimestampOps.class, "getDayOfMonth", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_day_of_month", TimestampOps.class, "getDayOfMonth", CType.INT, CType.TIMESTAMP, CType.STRING);

		// get_quarter accepts a timestamp, optionally followed by a string, an int, or a string
		// then an int.
		addMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP);
		// The timestamp-plus-int form of get_quarter.
		addMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP, CType.INT);
		// The timestamp-plus-string form of get_quarter.
		addPureMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP, CType.STRING);
		// The timestamp, string and int form of get_quarter.
		addPureMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP, CType.STRING, CType.INT);
		addMethodCallOp("get_year", TimestampOps.class, "getYear", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_year", TimestampOps.class, "getYear", CType.INT, CType.TIMESTAMP, CType.STRING);
		addMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, CType.TIMESTAMP);
		addPureMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, CType.TIMESTAMP, CType.STRING);
		// get_day_of_year also takes three ints, or no arguments at all through the EMPTY
		// signature.
		addMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, CType.INT, CType.INT, CType.INT);
		// The no-argument form of get_day_of_year, registered with the EMPTY signature.
		addMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, EMPTY);
		// Each setter takes a timestamp and the new field value. Seconds take a DOUBLE and every
		// other field takes an INT.
		addPureMethodCallOp("set_second", TimestampOps.class, "setSecond", CType.TIMESTAMP, CType.TIMESTAMP, CType.DOUBLE);
		addPureMethodCallOp("set_minute", TimestampOps.class, "setMinute", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("set_hour", TimestampOps.class, "setHour", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("set_day_of_week", TimestampOps.class, "setDayOfWeek", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("set_month", TimestampOps.class, "setMonth", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("set_day_of_month", TimestampOps.class, "setDayOfMonth", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
		addPureMethodCallOp("set_year", TimestampOps.class, "setYear", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
		// to_seconds returns DOUBLE and to_milliseconds returns LONG.
		addPureMethodCallOp("to_seconds", TimestampOps.class, "toSeconds", CType.DOUBLE, CType.TIMESTAMP);
		// The user-facing name to_milliseconds is bound to the method named Timestamp_toMsecs.
		addPureMethodCallOp("to_milliseconds", TimestampOps.class, "Timestamp_toMsecs", CType.LONG, CType.TIMESTAMP);
		// today, today_utc and the zero-argument timezoneoffset take no arguments, through the
		// EMPTY signature.
		addMethodCallOp("today", TimestampOps.class, "today", CType.TIMESTAMP, EMPTY);
		addMethodCallOp("today_utc", TimestampOps.class, "todayUTC", CType.TIMESTAMP, EMPTY);
		addMethodCallOp("timezoneoffset", TimestampOps.class, "timezoneOffset", CType.TIMESTAMP, EMPTY);
		// timezoneoffset also has a one-timestamp form beside the zero-argument one.
		addMethodCallOp("timezoneoffset", TimestampOps.class, "timezoneOffset",CType.TIMESTAMP, CType.TIMESTAMP);

		addPureMethodCallOp("isinterval", TimestampOps.class, "isInterval", CType.BOOL, CType.TIMESTAMP);
		// strptime takes two strings, implemented by an expression class.
		add("strptime", StrPTimeExpr.class, CType.STRING, CType.STRING);
		add("format_time", FormatTime.class, CType.TIMESTAMP, CType.STRING);
		// format_time accepts an optional third string.
		add("format_time", FormatTime.class, CType.TIMESTAMP, CType.STRING, CType.STRING);
		add("parse_time", ParseTime.class, CType.STRING, CType.STRING);
		// parse_time takes two strings, or five strings.
		add("parse_time", ParseTime.class, CType.STRING, CType.STRING, CType.STRING, CType.STRING, CType.STRING);

		// strpinterval and interval build TIMESTAMP values from strings.
		addPureMethodCallOp("strpinterval", TimestampOps.class, "strpinterval", CType.TIMESTAMP, CType.STRING, CType.STRING);
		addPureMethodCallOp("interval", TimestampOps.class, "interval", CType.TIMESTAMP, CType.STRING);

		// Both strftime forms use the same resolver, so the result type is STRING in either case.
		addMethodCallOp("strftime", StrFTime.class, "compute", new StrFTimeTypeResolver(), CType.STRING, CType.TIMESTAMP);
		addMethodCallOp("strftime", StrFTime.class, "compute", new StrFTimeTypeResolver(),
				CType.STRING, CType.TIMESTAMP, CType.STRING);

		// date, time and sleep each take a timestamp and return a timestamp.
		addMethodCallOp("date", TimestampOps.class, "date", CType.TIMESTAMP, CType.TIMESTAMP);
		addMethodCallOp("time", TimestampOps.class, "time", CType.TIMESTAMP, CType.TIMESTAMP);
		addMethodCallOp("sleep", TimestampOps.class, "sleep", CType.TIMESTAMP, CType.TIMESTAMP);
		// nanotime takes no arguments and returns a LONG.
		addMethodCallOp("nanotime", TimestampOps.class, "nanotime", CType.LONG, EMPTY);

		// from_gmtime and from_localtime accept the argument set published by TimestampOps as
		// FROMTIME_ARGS.
		addMethodCallOp("from_gmtime", TimestampOps.class, "fromGMTime", CType.TIMESTAMP, TimestampOps.FROMTIME_ARGS);
		addMethodCallOp("from_localtime", TimestampOps.class, "fromLocalTime", CType.TIMESTAMP, TimestampOps.FROMTIME_ARGS);

		///////////////////////////////////////////////////////
		// Everything else
		///////////////////////////////////////////////////////
		addMethodCallOp("error", EvalUtil.class, "error", CType.BOOL, CType.STRING);
		// calljava is an op instance that checks its own arguments.
		add("calljava", new CallJavaOp());

		// black_scholes accepts a string, five doubles and one timestamp, or the same followed by
		// a second timestamp.
		addMethodCallOp("black_scholes", BlackScholes.class, "compute", CType.DOUBLE,
		    new CType[][] {
		        {CType.STRING, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.TIMESTAMP},
		        {CType.STRING, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.TIMESTAMP, CType.TIMESTAMP}});

		// compound_interest takes three or four doubles.
		addMethodCallOp("compound_interest", CompoundInterest.class, "compute", CType.DOUBLE,
		    new CType[][] {
		        {CType.DOUBLE, CType.DOUBLE, CType.DOUBLE},
		        {CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE}});

		///////////////////////////////////////////////////////
		// Bitwise operations
		///////////////////////////////////////////////////////
		add("bitand", CBitOp.And.class, CBitOp.INT2);
		// Each bitwise name is registered once for INT pairs and once for LONG pairs, so mixed
		// calls depend on coercion in the table.
		add("bitor", CBitOp.Or.class, CBitOp.INT2);
		add("bitxor", CBitOp.Xor.class, CBitOp.INT2);
		add("bitnot", CBitOp.Not.class, CType.INT);
		add("lshift", CBitOp.LShift.class, CBitOp.INT2);
		add("rshift", CBitOp.RShift.class, CBitOp.INT2);
		// unsignedrshift for INT pairs, the last of the int bitwise group.
		add("unsignedrshift", CBitOp.UnsignedRShift.class, CBitOp.INT2);

		// The LONG versions of the bitwise functions follow.
		add("bitand", CBitOp.And.class, CBitOp.LONG2);
		add("bitor", CBitOp.Or.class, CBitOp.LONG2);
		add("bitxor", CBitOp.Xor.class, CBitOp.LONG2);
		// bitnot on a single LONG, mirroring the INT form above.
		add("bitnot", CBitOp.Not.class, CType.LONG);
		add("lshift", CBitOp.LShift.class, CBitOp.LONG2);
		add("rshift", CBitOp.RShift.class, CBitOp.LONG2);
		add("unsignedrshift", CBitOp.UnsignedRShift.class, CBitOp.LONG2);

		///////////////////////////////////////////////////////
		// The rest of these deal with SBCEP functionality.
		///////////////////////////////////////////////////////
		add("hint_re", QueryHint.class, CType.STRING);
		// hash is an op instance that checks its own arguments.
		add("hash", new HashFunction());

		// _setDynvar takes a string name with a bool, int, double, string or long value.
		add("_setDynvar", SetDynvar.class, new CType[][] {{CType.STRING, CType.BOOL}, {CType.STRING, CType.INT},
				{CType.STRING, CType.DOUBLE}, {CType.STRING, CType.STRING}, {CType.STRING, CType.LONG}});
		// Zero-argument SBCEP helpers are registered with the EMPTY signature.
		add("getNodeName", GetNodeName.class, EMPTY);
		// getErrorType and getErrorAction each take a single string argument.
		add("getErrorType", GetErrorType.class, CType.STRING);
		add("getErrorAction", GetErrorAction.class, CType.STRING);
		// getTableSize takes the table name as a string.
		add("getTableSize", GetTableSize.class, CType.STRING);
		// getParallelRoot uses NO_ARGS where the neighbouring registrations use EMPTY.
		add("getParallelRoot", GetParallelRoot.class, NO_ARGS);
		// getPath accepts no arguments, a child name, or a child name and a bool.
		add("getPath", GetPath.class, new CType[][] { new CType[0], { CType.STRING }, { CType.STRING, CType.BOOL }});
		add("getContainer", GetContainer.class, EMPTY);
		add("getHostName", GetHostName.class, EMPTY);
		add("getAllHostIPs", GetAllHostIPs.class, EMPTY);
		add("getLeadershipStatus", GetLeadershipStatus.class, EMPTY);
		add("getServerURI", GetServerURI.class, EMPTY);
		add("getTupleId", GetTupleId.class, EMPTY);
		// Registered as getClientIP, although the class reports its name as
		// getRemoteAddressForClient.
		add("getClientIP", GetClientConnectionIpAction.class, CType.STRING);
		// getResourceAbsolutePath takes a single string, the resource name.
		add("getResourceAbsolutePath", GetResourceAbsolutePath.class, CType.STRING);
		// These two are registered with the class alone, without argument types.
		add("clearCachedExprEvaluators", ClearCachedExprEvaluators.class);
		add("getCachedExprEvaluatorsStringRep", GetCachedExprEvaluators.class);
		// advanceTimeBy takes a LONG and advanceTimeTo a TIMESTAMP; getTargetTime takes no
		// arguments.
		add("advanceTimeBy", TimeControllingFunctions.AdvanceBy.class, CType.LONG);
		add("advanceTimeTo", TimeControllingFunctions.AdvanceTo.class, CType.TIMESTAMP);
		add("getTargetTime", TimeControllingFunctions.GetTargetTime.class, EMPTY);
		// getModuleGeneratedClassName takes no arguments.
		add("getModuleGeneratedClassName", GetGeneratedNameFunctions.GetModuleClassName.class, EMPTY);

		// getStorageMethod and getTransactionIsolationLevel take no arguments.
		add("getStorageMethod", GetStorageMethod.class, EMPTY);
		add("getTransactionIsolationLevel", GetTxnIsolationLevel.class, EMPTY);
		// Both compiler-property functions take one string and are marked Purity.PURE.
		addMethodCallOp("getSetCompilerProperty", CompilerProperty.class, "getSetCompilerProperty", CType.STRING, Purity.PURE, CType.STRING);
		addMethodCallOp("getCompilerProperty", CompilerProperty.class, "getCompilerProperty", CType.STRING, Purity.PURE, CType.STRING);

		// uuid takes no arguments; see UUIDFunction.
		add("uuid", UUIDFunction.class, EMPTY);


		///////////////////////////////////////////////////////
		// Regexp functions
		///////////////////////////////////////////////////////
		add("regexmatch", StringFunctions.RegexMatch.class, CType.STRING, CType.STRING);
		// regexmatch_ignorecase takes the same two strings as regexmatch.
		add("regexmatch_ignorecase", StringFunctions.RegexMatchIgnoreCase.class, CType.STRING, CType.STRING);
		// regextuple is an op instance that checks its own arguments.
		add("regextuple", new StringFunctions.RegexTuple());

		///////////////////////////////////////////////////////
		// String formatting functions
		///////////////////////////////////////////////////////
		add("format", new StringFunctions.MsgFormatOp());

		// System property and environment lookups register under the names their ops report.
		add(SystemStringOp.PROPERTY.getFunctionName(), SystemStringOp.PROPERTY);
		// The environment lookup, registered the same way as the property lookup above.
		add(SystemStringOp.ENVIRONMENT.getFunctionName(), SystemStringOp.ENVIRONMENT);

		///////////////////////////////////////////////////////
		// Errors (as data), and related
		///////////////////////////////////////////////////////
		add("iserror", new IsErrorOp());

		///////////////////////////////////////////////////////
		// list functions
		///////////////////////////////////////////////////////
		add("maplist", new CMapListOp());
		// maplist_loose is the same op class as maplist, with its flag set to true.
		add("maplist_loose", new CMapListOp(true));
		// foldleft and foldright share one class; the boolean differs (true for left, false for
		// right).
		add("foldleft", new CFoldListOp("foldleft", true));
		// foldright passes false where foldleft passes true.
		add("foldright", new CFoldListOp("foldright", false));
		// list, nulllist and emptylist are separate ops for building lists.
		add("list", new CListOp());
		// nulllist and emptylist come from CSpecialListOp.
		add("nulllist", new CSpecialListOp.CNullListOp());
		add("emptylist", new CSpecialListOp.CEmptyListOp());

		///////////////////////////////////////////////////////
		// normal 'any'-typed list functions
		///////////////////////////////////////////////////////
		add("length", new CAnyListOp.ListLengthFunc());
		// firstelement and lastelement are CAnyListOp functions.
		add("firstelement", new CAnyListOp.FirstElemFunc());
		add("lastelement", new CAnyListOp.LastElemFunc());
		// concat and mergelist are separate CAnyListOp ops.
		add("concat", new CAnyListOp.ConcatenateOp());
		add("mergelist", new CAnyListOp.MergeOp());
		add("filterlist", new CAnyListOp.FilterListOp());
		add("sublist", new CAnyListOp.SubListOp());
		add("append", new CAnyListOp.AppendOp());
		// prepend, insertelement, removeelement and replaceelement are presets of ModifyListOp.
		add("prepend", CAnyListOp.ModifyListOp.PREPEND);
		add("insertelement", CAnyListOp.ModifyListOp.INSERT);
		add("removeelement", CAnyListOp.ModifyListOp.REMOVE);
		add("replaceelement", CAnyListOp.ModifyListOp.SET);
		// replaceelement is added a second time with a different op. Which one applies is left to
		// each op's score for the given arguments.
		add("replaceelement", ReplaceElement.INSTANCE);

		// reverse, filternull, sort and unique are presets of UnaryListOp.
		add("reverse", CAnyListOp.UnaryListOp.REVERSE);
		add("filternull", CAnyListOp.UnaryListOp.FILTER_NULL);
		add("sort", CAnyListOp.UnaryListOp.SORT);
		// sort is also registered as a separate SortOp besides the UnaryListOp preset.
		add("sort", new CAnyListOp.SortOp());
		// shuffle, zip and unzip are separate op instances.
		add("shuffle", new CShuffleListOp());
		add("unique", CAnyListOp.UnaryListOp.UNIQUE);
		add("zip", new ZipOp());
		add("unzip", new UnzipOp());
		// lower is registered for lists as well as for strings.
		add("lower", CAnyListOp.LOWER_LIST);

		// These list ops register under the names they report themselves.
		add(new ListDotProductOp());
		add(new CAnyListOp.FirstIndexFunc());
		add(new CAnyListOp.LastIndexFunc());
		add(new CAnyListOp.ContainsFunc());
		///////////////////////////////////////////////////////
		// Various threshold  or extremum literals.
		///////////////////////////////////////////////////////
		add(new LiteralOp("epoch", CValue.literal(Timestamp.msecs(0, 0))));
		add(new LiteralOp("maxint", CValue.literal(Integer.MAX_VALUE)));
		// minint and minlong are the most negative values of their types.
		add(new LiteralOp("minint", CValue.literal(Integer.MIN_VALUE)));
		add(new LiteralOp("maxlong", CValue.literal(Long.MAX_VALUE)));
		add(new LiteralOp("minlong", CValue.literal(Long.MIN_VALUE)));
		add(new LiteralOp("maxdouble", CValue.literal(Double.MAX_VALUE)));
		// Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most negative
		// one, so mindouble is greater than zero.
		add(new LiteralOp("mindouble", CValue.literal(Double.MIN_VALUE)));

		///////////////////////////////////////////////////////
		// JSON related functions
		///////////////////////////////////////////////////////
		add("jsonpath", new JsonPath());
		// tojson uses a shared preset while the other JSON ops are created fresh.
		add("tojson", ToJSONOp.TO_JSON_OP);
		add("parsejson", new ParseJSONOp());
		// parsecsv and parsejson_loose are their own op instances next to parsejson.
		add("parsecsv", new ParseCSVOp());
		add("parsejson_loose", new ParseJSONLooseOp());

		///////////////////////////////////////////////////////
		// BSON related functions
		///////////////////////////////////////////////////////
		add("tobson", new ToBSONOp());
		// frombson is a general op, separate from the FromBSONOp presets used by the typed
		// conversions earlier.
		add("frombson", new FromBSONOp());
		// listbson, tuplebson, putbson, addbson and removebson are separate BSON ops.
		add("listbson", new ListBSONOp());
		add("tuplebson", new TupleBSONOp());
		add("putbson", new PutBSONOp());
		add("addbson", new AddBSONOp());
		add("removebson", new RemoveBSONOp());

		// The remaining BSON functions bind directly to static BSONUtil methods.
		addMethodCallOp("bsontojson", BSONUtil.class, "toJSON", CType.STRING, CType.BLOB);
		addMethodCallOp("jsontobson", BSONUtil.class, "fromJSON", CType.BLOB, CType.STRING);
		// findbson looks a field up either by name (string) or by position (int), two methods
		// under one name.
		addMethodCallOp("findbson", BSONUtil.class, "indexFieldByName", CType.BLOB, CType.BLOB, CType.STRING);
		// The positional form of findbson, taking an INT.
		addMethodCallOp("findbson", BSONUtil.class, "indexFieldByPosition", CType.BLOB, CType.BLOB, CType.INT);
		addMethodCallOp("lenbson", BSONUtil.class, "length", CType.INT, CType.BLOB);
		// splitbson returns a list of blobs and joinbson takes one.
		addMethodCallOp("splitbson", BSONUtil.class, "split", CListType.forType(CType.BLOB), CType.BLOB);
		// joinbson takes the list-of-blobs type that splitbson returns.
		addMethodCallOp("joinbson", BSONUtil.class, "join", CType.BLOB, CListType.forType(CType.BLOB));
		addMethodCallOp("namebson", BSONUtil.class, "name", CType.STRING, CType.BLOB);

		// **************
		// Misc
		// **************
		add("version", new VersionFunction());
		// _sequence is registered IMPURE in both forms, so each call reaches the shared counter.
		// No argument advances it, and one int replaces it; see getSeq.
		addMethodCallOp("_sequence", CStandardFunctions.class, "getSeq", CType.INT, Purity.IMPURE);
		// The one-int form of _sequence, which replaces the counter and returns the old value.
		addMethodCallOp("_sequence", CStandardFunctions.class, "getSeq", CType.INT, Purity.IMPURE, CType.INT);
		// nan and the infinities take no arguments and return DOUBLE constants from the static
		// helpers below.
		addMethodCallOp("nan", CStandardFunctions.class, "getNan", CType.DOUBLE);
		addMethodCallOp("positive_infinity", CStandardFunctions.class, "getPositiveInfinity", CType.DOUBLE);
		addMethodCallOp("negative_infinity", CStandardFunctions.class, "getNegativeInfinity", CType.DOUBLE);

		//Ranges, iterator-like access to numeric ranges.
		add("range", Range.class, new CType[][] {
		     { CType.INT },
		     { CType.INT, CType.INT },
		     { CType.INT, CType.INT, CType.INT }});

		// **************
		// Functions to get config file parameters
		// **************
		add(new GetConfParameter());
		// The typed configuration lookups share BaseGetConfParameter and differ only in result
		// type and function name.
		add(new GetBooleanConfParameter());
		add(new GetIntConfParameter());
		add(new GetLongConfParameter());
		add(new GetDoubleConfParameter());

		// split and regexsplit share SplitOp; the boolean selects regular-expression splitting for
		// regexsplit.
		add(new StringFunctions.SplitOp("split", false));
		// regexsplit passes true where split passes false.
		add(new StringFunctions.SplitOp("regexsplit", true));
		// regexreplace registers under the name its op reports.
		add(new StringFunctions.RegexReplaceOp());
		// JoinOp is registered under its own name and again under joinlist.
		add(new JoinOp());
		add("joinlist", new JoinOp());
		// great_circle_distance takes four doubles.
		addPureMethodCallOp("great_circle_distance", GeometricFunctions.class, "greatCircleDistance", CType.DOUBLE,
				CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE);
		// Deliberately broken ops are registered only when assertions are enabled in the benchmark
		// compiler properties.
		if(IS_TEST_ENV) {
			// Each broken op registers under its own reported name.
			for (COp op : BrokenOps.INSTANCES) {
				add(op.getFunctionName(), op);
			}
		}
	}

	/**
	 * Tells the COpTable base class that every argument of a standard function may be coerced; how
	 * that flag is applied is up to the base class.
	 */
	@Override
	protected boolean canCoerceAllArguments() {
		return true;
	}

	/**
	 * Registers an op under the name it reports itself, for ops that carry their own name.
	 */
	private void add(COp op) {
		add(op.getFunctionName(), op);
	}

	/**
	 * Inner (non-static) op for a bare type name used as a call with no arguments. It never looks
	 * at args and produces the null value of its type.
	 */
	private class NullOp extends CFunctionOp {
		/**
		 * The type whose null value instantiate returns.
		 */
		private final CType type;

		public NullOp(String functionName, CType type) {
			super(functionName);
			this.type = type;
		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// Any argument rejects this op, so a call such as int(x) falls to the one-argument
			// conversions, while int() scores 0 here.
			return args.length == 0 ? 0 : Long.MAX_VALUE;
		}
		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// Returns a fresh null of the stored type on each call; args is always empty here
			// because score accepted only zero arguments.
			return type.createNullValue();
		}
	}
	/**
	 *  Compile time error: the generated code refers to a nonexistent class so that compiling it fails.
	 */
	private static class CompileErrorExpr extends AbstractAggregateExprs.CFunction {
		/**
		 * The registered name and getFunctionName both use this constant.
		 */
		public static final String NAME = "compile_error";
		/**
		 * Accepts exactly one argument whose type is already STRING: an equality check, not
		 * coercion.
		 */
		static final COp OP = new COp() {
			@Override
			protected String getFunctionName() {
				return NAME;
			}

			@Override
			public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
				// The label argument becomes the single child of the new expression.
				return new CompileErrorExpr(loc, args[0]);
			}

			@Override
			public long score(TypedExpr[] args, boolean canCoerceAll) {
				// Exactly one argument of type STRING scores 0; any other count or type is
				// rejected.
				return args.length == 1 && CType.STRING.equals(args[0].getType()) ? 0 : Long.MAX_VALUE;
			}
		};


		/**
		 * The result type is fixed at STRING, the same as the label.
		 */
		public CompileErrorExpr(Location loc, AggregateExpr label) {
			super(loc, CType.STRING, label);
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			// The label is evaluated first, so its own code is emitted before the failing
			// declaration.
			CValue ret = getChild(0).calculate(genCtxt);
			// Emits a print of the label into the generated code.
			genCtxt.add(CG.println(ret.toExternalExpression(genCtxt)));

			// Declares an int holding the length of a new two-element array of the nonexistent
			// class; this is the reference that makes the generated code fail to compile.
			CG.VarDecl arrayDecl = new CG.VarDecl(CG.Type.INT, "nullArrayLen",
					new CG.NewArray(CG.Type.forName("foobarclass"), CG.literal(2)).field("length"));
			genCtxt.add(arrayDecl);
			// Returns the label value so the expression still has a STRING result for its
			// surroundings.
			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
			// Rebuilds with the new label as the only child.
			return new CompileErrorExpr(getLocation(), children.get(0));
		}
	}

	/**
	 * Inner op that stands for a named constant. It accepts only zero arguments, and every call
	 * returns the same stored CValue object.
	 */
	private class LiteralOp extends COp {

		private final String name;
		/**
		 * The literal value handed back by every instantiate.
		 */
		private final CValue literal;
		public LiteralOp(String name, CValue literal) {
			this.literal = literal;
			this.name= name;
		}
		@Override
		protected String getFunctionName() {
			return name;
		}
		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// Any argument rejects the literal, so maxint(1) finds no match through this op.
			return args.length == 0 ? 0 : Long.MAX_VALUE;
		}
		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// The stored object itself is returned, not a copy.
			return literal;
		}
	}

	/**
	 * Converts a number, or a NULL-typed value, to bool by comparing it with zero. It also folds
	 * the result at compile time when the child's value is a known constant.
	 */
	private static class BoolFunc extends AbstractAggregateExprs.CFunction {

		public BoolFunc(Location loc, AggregateExpr gen) {
			super(loc, CType.BOOL, gen);
		}

		@Override
		public String getFunctionName() {
			return "bool";
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
			// Compile-time path: a static null gives null, and a static value of a supported
			// literal data type is coerced directly. Every other case falls back to the base
			// computation.
			AggregateExpr child = getOnlyChild();
			if(child.isStaticallyEvaluatable()) {
				Object childStaticVal;
				// Assigns and tests the static value in one step, so a constant null argument
				// folds to null without coercion.
				if((childStaticVal = child.getStaticValue()) == null) {
					return null;
				} else if(CValue.SUPPORTED_LITERALS.contains(child.getType().getDataType())) {
					// coerceDynamically converts the constant from the child's type to BOOL at
					// compile time.
					return getType().coerceDynamically(childStaticVal, child.getType(), getLocation());
				}
			}
			// Not statically evaluable, or not a supported literal type: defer to the base
			// computation.
			return super.calculateCurrentValue(env);
		}

		@Override
		protected CValue calculateImpl(final GenerationContext block) {
			// The child is calculated once, outside the anonymous value, so its code is emitted a
			// single time no matter how often componentRef is called.
			final CValue s = getOnlyChild().calculate(block);

			return new AbstractCValues.CFunctionValue(this, getLocation(), getType()) {
				@Override
				public CG.Expr componentRef(int i) {
					// Builds a nested conditional: null becomes a null bool, an external value
					// equal to 0 becomes false, and anything else becomes true. For example 5
					// gives true, and 0 or 0.0 gives false.
					return CG.Op.TERNARY(s.nullExpr(), CBoolType.NULL_EXPR,
							CG.Op.TERNARY(CG.Op.EQ(s.toExternalExpression(block), CG.literal(0)),
									CBoolType.FALSE_EXPR, CBoolType.TRUE_EXPR));
				}
			};
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new BoolFunc(getLocation(), children.get(0));
		}

	}

	/**
	 * Numeric conversion whose result is never null: a null argument becomes the target type's
	 * zero, and anything else is coerced.
	 */
	private static class NumFuncNotNull extends AbstractAggregateExprs.InstanceNamedCFunction {
		public NumFuncNotNull(String functionName, Location loc, CType type, AggregateExpr gen) {
			super(functionName, loc, type, gen);
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The child is calculated once before branching, so both branches read the same value.
			CValue child = getOnlyChild().calculate(block);
			// The result variable is declared before the branch so each branch assigns the same
			// variable.
			CVarDecl res = new CVarDecl(getType(),block);
			// startIf, addElse and endIf each return the context for the next statements, so block
			// must be reassigned each time. Assignments made through a stale context would land in
			// the wrong branch.
			block = block.startIf(child.nullExpr());
			// Null branch: assign the type's zero, for example 0 for int_notnull(null) or 0.0 for
			// double_notnull(null).
			res.assignFrom(block, getType().zero());
			block = block.addElse();
			// Non-null branch: assign the child converted to the target type.
			res.assignFrom(block, getType().coerceFrom(child));
			block = block.endIf();
			return res;
		}

		@Override
		public NumFuncNotNull copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// The copy keeps name, location and result type; only the child is replaced.
			return new NumFuncNotNull(getFunctionName(), getLocation(), getType(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional() { return true; }
	}

	/**
	 * Fixes the name to double_notnull and the result type to DOUBLE.
	 */
	public static class DoubleFuncNotNull extends NumFuncNotNull {

		public DoubleFuncNotNull(Location loc, AggregateExpr gen) {
			super("double_notnull", loc, CType.DOUBLE, gen);
		}
	}

	/**
	 * Fixes the name to int_notnull and the result type to INT.
	 */
	public static class IntFuncNotNull extends NumFuncNotNull {
		public IntFuncNotNull(Location loc, AggregateExpr gen) {
			super("int_notnull", loc, CType.INT, gen);
		}
	}

	/**
	 * Fixes the name to long_notnull and the result type to LONG.
	 */
	public static class LongFuncNotNull extends NumFuncNotNull {
		public LongFuncNotNull(Location loc, AggregateExpr gen) {
			super("long_notnull", loc, CType.LONG, gen);
		}
	}

	/**
	 * Plain numeric conversion: the generated value is the child coerced to the target type. A
	 * constant argument is folded at compile time, the same way BoolFunc does it.
	 */
	private static class NumFunc extends AbstractAggregateExprs.InstanceNamedCFunction {

		public NumFunc(String functionName, Location loc, CType type, AggregateExpr gen) {
			super(functionName, loc, type, gen);
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// No explicit null branch here, unlike NumFuncNotNull; how null is treated is left to
			// coerceFrom.
			return getType().coerceFrom(getOnlyChild().calculate(block));
		}

		@Override
		public NumFunc copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// The copy preserves name, location and result type and swaps only the child.
			return new NumFunc(getFunctionName(),  getLocation(), getType(),  children.get(0));
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
			// Same folding rule as BoolFunc: static null gives null, a static supported literal is
			// coerced directly, and anything else goes to the base computation.
			AggregateExpr child = getOnlyChild();
			if(child.isStaticallyEvaluatable()) {
				Object childStaticVal;
				if((childStaticVal = child.getStaticValue()) == null) {
					return null;
				} else if(CValue.SUPPORTED_LITERALS.contains(child.getType().getDataType())) {
					return getType().coerceDynamically(childStaticVal, child.getType(), getLocation());
				}
			}
			return super.calculateCurrentValue(env);
		}

		@Override
		public boolean isPurelyFunctional() { return true; }
	}

	/**
	 * Fixes the name to double and the result type to DOUBLE.
	 */
	public static class DoubleFunc extends NumFunc{

		public DoubleFunc(Location loc, AggregateExpr gen) {
			super("double", loc, CType.DOUBLE, gen);
		}
	}

	/**
	 * Fixes the name to int and the result type to INT.
	 */
	public static class IntFunc extends NumFunc{
		public IntFunc(Location loc, AggregateExpr gen) {
			super("int", loc, CType.INT, gen);
		}
	}
	/**
	 * Fixes the name to long and the result type to LONG.
	 */
	public static class LongFunc extends NumFunc {
		public LongFunc(Location loc, AggregateExpr gen) {
			super("long", loc, CType.LONG, gen);
		}
	}

	/**
	 * In order to properly represent the special case where we compile a string
	 *  function, as in calling string(42.51), we need to have this do a string sub expression
	 */
	private static class StringFuncBase extends AbstractAggregateExprs.InstanceNamedCFunction {

		/**
		 * The argument already converted to string. The original argument stays the registered
		 * child, and this converted form is what gets computed.
		 */
		private final AggregateExpr stringExpr;

		public StringFuncBase(String functionName, Location loc, AggregateExpr gen, AggregateExpr actual) {
			// The result type comes from the converted expression, not from the original argument.
			super(functionName, loc, actual.getType(), gen);
			this.stringExpr = actual;
		}

		@Override
		public boolean isPurelyFunctional() { return true; }

		@Override
		protected final CValue calculateImpl(GenerationContext block) {
			// Generated code is entirely the converted expression's code.
			return stringExpr.calculate(block);
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
			// Folds only when the converted expression itself is static. The assert is checked
			// only when Java assertions are enabled.
			if(stringExpr.isStaticallyEvaluatable()) {
				Object o = stringExpr.getStaticValue();
				assert(o == null || o instanceof String) : " expecting value to be of string object";
				return o;
			}
			return super.calculateCurrentValue(env);
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// The converted expression is rebuilt from the new child, so it never points at the
			// old argument.
			return new StringFuncBase(getFunctionName(), getLocation(), children.get(0), COpTable.coerceToString(children.get(0)));
		}
	}

	/**
	 * Entry point for string(x): the conversion is built once, in the constructor.
	 */
	public static class StringFunc extends StringFuncBase {

		public StringFunc(Location loc, AggregateExpr gen) {
			// Passes the original argument as the child and coerceToString of it as the computed
			// expression.
			super("string", loc, gen, COpTable.coerceToString(gen));
		}
	}

	/**
	 * Conversion of a value to its own type. The result has the child's type and simply forwards
	 * the child's components.
	 */
	@NeedsSubTupleTransform(true)
	public static class IdentityFunc extends AbstractAggregateExprs.InstanceNamedCFunction {

		public IdentityFunc(Location loc, AggregateExpr gen) {
			// The name slot is null because getFunctionName derives the name from the result type.
			super(null, loc, gen.getType(), gen);
		}

		@Override
		public String getFunctionName() {
			// Reports the result data type's name, so the same class answers to int, long, double
			// or bool depending on what it wraps.
			return getType().getDataType().getName();
		}
		/**
		 * Three-argument form whose second argument is discarded; it builds the same expression as
		 * the one-argument form.
		 */
		public IdentityFunc(Location loc, AggregateExpr gen, AggregateExpr ignore) {
			this(loc, gen);
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The child is calculated once; each component of the result refers to the matching
			// component of the child.
			final CValue value = getOnlyChild().calculate(block);
			return new AbstractCValues.CFunctionValue(this, getLocation(), getType()) {
				@Override
				public CG.Expr componentRef(int i) {
					return value.componentRef(i);
				}
			};
		}

		@Override
		public boolean isPurelyFunctional() { return true; }

		@Override
		public AggregateExpr createSubTupleExpr(Schema.Field field) {
			// For a sub-tuple field, wraps the child's own sub-tuple expression so the identity is
			// kept per field.
			return new IdentityFunc(getLocation(), getOnlyChild().createSubTupleExpr(field));
		}

		@Override
		public IdentityFunc copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Copies using the new child, whose type then becomes the result type.
			return new IdentityFunc(getLocation(), children.get(0));
		}
	}

	/**
	 * Length of a blob as an INT.
	 */
	public static class BlobSizeFunc extends AbstractAggregateExprs.CFunction {

		public BlobSizeFunc(Location loc, AggregateExpr blob) {
			super(loc, CType.INT, blob);
		}

		@Override
		public String getFunctionName() {
			return "length";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The blob is calculated once and referenced by both components below.
			final CValue array = getOnlyChild().calculate(block);
			return new AbstractCValues.CFunctionValue(this, getLocation(), getType()) {
				@Override
				public CG.Expr componentRef(int i) {
					// Component 1 is taken straight from the blob's null flag, so a null blob
					// gives a null length.
					if (i == 1) {
						return array.nullExpr();
					}
					// Component 0 is 0 when the blob is null, and otherwise the blob's length; the
					// guard keeps the length lookup off a null blob.
					return CG.Op.TERNARY(array.nullExpr(), CG.literal(0), CBlobType.getLength(array));
				}
			};
		}

		@Override
		public boolean isPurelyFunctional() { return true; }

		@Override
		public boolean isCacheable() { return true; }

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Rebuilds around the new blob argument.
			return new BlobSizeFunc(getLocation(), children.get(0));
		}
	}


	/**
	 * Tests whether its single argument is null; the result is a bool that is never null.
	 */
	public static class IsNull extends AbstractAggregateExprs.CFunction {
		public IsNull(Location loc, AggregateExpr arg) {
			super(loc, CType.BOOL, arg);
		}

		@Override
		public String getFunctionName() {
			return "isnull";
		}

		@Override
		public boolean isPurelyFunctional() { return true; }

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The child's null expression is used directly as the bool value, with no extra
			// variable.
			return CValue.simple(CType.BOOL,  getOnlyChild().calculate(block).nullExpr());
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new IsNull(getLocation(), children.get(0));
		}
	}

	/**
	 * Op for iserror. It accepts exactly one argument, and that argument must have the FUNCTION
	 * data type.
	 */
	public static class IsErrorOp extends COp {

		@Override
		protected String getFunctionName() {
			// This spelling is the op's own name. The constructor registers it explicitly as
			// iserror, so this value is not what lookup uses.
			return "isError";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// args[0] is the single FUNCTION-typed argument, guaranteed by score.
			return new IsError(loc, args[0]);

		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// Wrong argument count is rejected first, then any non-FUNCTION argument.
			if(args.length != 1 ) {
				return Long.MAX_VALUE;
			} else if(args[0].getType().getDataType() != DataType.FUNCTION) {
				return Long.MAX_VALUE;
			}
			return 0;
		}
	}

	/**
	 * Calls isError on a function value: null if the function value is null, otherwise the call's
	 * bool result.
	 */
	public static class IsError extends AbstractAggregateExprs.CFunction {

		/**
		 * Argument needs to be a lambda function to prevent premature evaluation.
		 */
		public IsError(Location loc, AggregateExpr arg) {
			super(loc, CType.BOOL, arg);
		}

		@Override
		public String getFunctionName() {
			return "iserror";
		}

		@Override
		public boolean isPurelyFunctional() { return true; }

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The child's value is stored in a variable so the null test and the isError call
			// share one evaluation.
			CVarDecl childCalc = new CVarDecl(getOnlyChild().getType(), null, block, getOnlyChild().calculate(block));
			CVarDecl result = new CVarDecl(CType.BOOL, block);
			// If and else both assign the same result variable, declared just before.
			block = block.startIf(childCalc.nullExpr());
				// Null function value: the result is a null bool.
				result.assignFrom(block, CType.BOOL.createNullValue());
			block = block.addElse();
				// Non-null: invokes isError on component 0 of the stored function value.
				result.assignFrom(block, CValue.simple(CType.BOOL,
						childCalc.componentRef(0).call("isError")));
			block = block.endIf();
			return result;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Rebuilds around the new function argument.
			return new IsError(getLocation(), children.get(0));
		}

	}

	/**
	 * Negation of the argument's null flag. Unlike IsNull, whose purity is always true, purity
	 * here is whatever the child reports.
	 */
	public static class NotNull extends AbstractAggregateExprs.CFunction {
		public NotNull(Location loc, AggregateExpr arg) {
			super(loc, CType.BOOL, arg);
		}

		@Override
		public String getFunctionName() {
			return "notnull";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Applies NOT to the child's null expression directly.
			return CValue.simple(CType.BOOL,  CG.Op.NOT(getOnlyChild().calculate(block).nullExpr()));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new NotNull(getLocation(), children.get(0));
		}

		@Override
		public boolean isPurelyFunctional() {
			// Purity is delegated to the child rather than fixed at true.
			return getOnlyChild().isPurelyFunctional();
		}
	}


	/**
	 * Rounds a number to a given count of decimal digits and keeps the number's own type.
	 */
	public static class RoundToFunction extends AbstractAggregateExprs.CFunction {
		public RoundToFunction(Location loc, AggregateExpr number, AggregateExpr numDigits) throws ExprException {
			// The result type is taken from the number, so round on an int stays an int.
			super(loc, number.getType(), number, numDigits);
		}

		@Override
		public String getFunctionName() {
			return "round";
		}

		@Override
		public boolean isPurelyFunctional() { return true; }

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			// The result variable is declared first so that both the null branches and the else
			// branch can assign it.
			CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);
			assert(getChildCount() == 2);

			CValue numberValue = getChild(0).calculate(genCtxt);
			CValue numDigitsValue = getChild(1).calculate(genCtxt);
			// Checked only when Java assertions are enabled.
			assert(numberValue.getType() instanceof CPrimitiveType
					 && numDigitsValue.getType() instanceof CIntType);

			// If either the number or the digit count is null, the result is null; only the else
			// branch computes.
			CG.If ifNull = new CG.If().addTo(genCtxt);
			// A null number sets the result to null.
			ret.setNull(ifNull.addCondition(numberValue.nullExpr()));
			// A null digit count also sets the result to null.
			ret.setNull(ifNull.addCondition(numDigitsValue.nullExpr()));

			// Java picks the roundTo overload from the static type of the number component
			// (double, int or long), so the generated call matches the result type.
			CG.Expr methodExpr = new CG.StaticMethodCall(getClass(), "roundTo", numberValue.componentRef(0),
					numDigitsValue.componentRef(0));
			// The rounded value is assigned only inside the else branch, after both null checks.
			ret.assignFrom(ifNull.elseBlock,
					((CPrimitiveType) getType()).createValue(ifNull.elseBlock, methodExpr));
			return ret;
		}

		/**
		 * Scales by 10^numDigits, rounds, and scales back. For example (3.14159, 2): offset 100,
		 * 314.159 rounds to 314, giving 3.14. For (1234, -2): offset 0.01, 12.34 rounds to 12,
		 * giving 1200.0.
		 */
		public static double roundTo(double number, int numDigits) {
		  double offset = Math.pow(10, numDigits);
		  // Math.round(double) returns a long, so the scaled value is clamped to the long range
		  // before it is divided back.
		  return (double) Math.round(number * offset) / offset;
		}

		public static int roundTo(int number, int numDigits) {
		  // Rounds through the double version and truncates back to int.
		  return (int) roundTo((double) number, numDigits);
		}

		public static long roundTo(long number, int numDigits) {
		  // Rounds through the double version, so long values beyond double precision may change.
		  return (long) roundTo((double) number, numDigits);
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Rebuilds from the new number and digit-count children.
			return new RoundToFunction(getLocation(), children.get(0), children.get(1));
		}
	}

	/**
	 * Throws an EvalException carrying its argument's string as the message. The declared type
	 * only lets the expression sit where that type is expected.
	 */
	public static class ThrowFunc extends AbstractAggregateExprs.CFunction {

		public ThrowFunc(Location loc, AggregateExpr arg) {
			// The default result type is NULL; promoteType creates copies of other types.
			this(loc, CType.NULL, arg);
		}
		public ThrowFunc(Location loc, CType ofWhatType, AggregateExpr arg, AggregateExpr arg2) {
			super(loc, ofWhatType, arg, arg2);
		}
		public ThrowFunc(Location loc, CType ofWhatType, AggregateExpr arg) {
			super(loc, ofWhatType, arg);
		}
		@Override
		public String getFunctionName() {
			return "throw";
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The message is the argument's string form.
			CG.Expr message = getOnlyChild().calculate(block).stringExpr(block);
			// The throw is wrapped in if(true), and the constant condition goes through
			// addConditionNoOptimize. Java rejects statements that follow an unconditional throw
			// as unreachable, but it exempts code that follows an if statement from that check.
			CG.If fakeIf = new CG.If();
			fakeIf.addConditionNoOptimize(CG.literal(true)).add(new CG.Throw(EvalException.class, message));
			block.add(fakeIf);
			// Supplies a null of the declared type so surrounding generated code still has a value
			// to use.
			return getType().createNullValue();
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// The copy keeps the current result type, including one set by promoteType.
			return new ThrowFunc(getLocation(), getType(), children.get(0));
		}

		/**
		 * Builds a new ThrowFunc with the requested type and the same child.
		 */
		public AggregateExpr promoteType(Location loc, CType toType, AggregateExpr child) {
			return new ThrowFunc(loc, toType, child);
		}
	}

	/**
	 * Returns the size of the named table.
	 */
	public static class GetTableSize extends AbstractAggregateExprs.CFunction{

		public GetTableSize(Location loc, AggregateExpr name) {
			super(loc, CType.INT, name);
		}

		@Override
		public String getFunctionName() {
			return "getTableSize";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls a module method with the same name as this function (getTableSize), passing
			// the table name in its external form, and reads the result as INT.
			return CType.INT
					.fromExternalExpression(
							block,
							new CG.MethodCall(block.getModule(), getFunctionName(),
									getOnlyChild().calculate(block).toExternalExpression(block)));
		}

		@Override
		public boolean isModuleInstanceRequired() {
			// The generated call goes through the module, so a module instance is needed.
			return true;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Rebuilds with the new name argument.
			return new GetTableSize(getLocation(), children.get(0));
		}
	}

	/**
	 *  Get the tables current transaction isolation level.
	 */
	public static class GetTxnIsolationLevel extends AbstractAggregateExprs.CFunction{
		/**
		 * Used both as the reported function name and as the name of the module getter that is
		 * called.
		 */
		public static final String NAME = "getTransactionIsolationLevel";

		public GetTxnIsolationLevel(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the module getter named by NAME and converts its result to a string with
			// toString.
			return CType.STRING
					.fromExternalExpression(block, callGetter(block.getModule(), NAME).call("toString"));
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		public AbstractAggregateExprs.CFunction copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// There are no children, so the expression returns itself as its copy.
			return this;
		}
	}

	/**
	 * Get the tables storage method name as a string.
	 */
	private static class GetStorageMethod extends AbstractAggregateExprs.CFunction{
		/**
		 * Also the name of the module getter called in calculateImpl.
		 */
		static final String NAME = "getStorageMethod";


		public GetStorageMethod(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the module getter named by NAME and converts its result with toString.
			return CType.STRING
					.fromExternalExpression(block, callGetter(block.getModule(), NAME).call("toString"));
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		public AbstractAggregateExprs.CFunction copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// No children, so the expression returns itself as its copy.
			return this;
		}
	}
	/**
	 * Sets a dynamic variable of the module; always returns true.
	 */
	public static class SetDynvar extends AbstractAggregateExprs.CFunction{

		public SetDynvar(Location loc, AggregateExpr name, AggregateExpr value) {
			super(loc, CType.BOOL, name, value);
		}

		@Override
		public String getFunctionName() {
			return "_setDynvar";
		}

		/**
		 * Both overrides return false, marking the call as impure and never folded at compile
		 * time.
		 */
		@Override
		public boolean isPurelyFunctional() {
			return false;
		}

		@Override
		public boolean isStaticallyEvaluatable() {
			return false;
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			CType.STRING
				.fromExternalExpression(block, block.getRuntimeEnv().call("getNodeName"));
			// The name is calculated before the value, so their generated code appears in that
			// order.
			CValue name = getChild(0).calculate(block), value = getChild(1).calculate(block);
			// The bool result is declared and added before the set call is emitted.
			CVarDecl ret = new CVarDecl(CType.BOOL);
			ret.addTo(block);

			// Calls the module's setDynamicVariable with the name and value in external form.
			CG.Expr tryTarget = block.getModule().call("setDynamicVariable",
					name.toExternalExpression(block), value.toExternalExpression(block));

			// The call is wrapped in a try/catch whose handler prints a message. A failed set
			// therefore does not end the expression.
			block.add(CG.wrapInTryCatch(tryTarget, CG.println("error setting dynvar"), false));
			// true is assigned after the try/catch, so the result is true whether or not the set
			// succeeded.
			ret.assignFrom(block, CValue.literal(true));

			return ret;
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		public SetDynvar copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Rebuilds with the new name and value children.
			return new SetDynvar(getLocation(), children.get(0), children.get(1));
		}

	}

	/**
	 * Returns the node name of the runtime environment.
	 */
	private static class GetNodeName extends AbstractAggregateExprs.CFunction{

		public GetNodeName(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "getNodeName";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Reads the node name from the runtime environment.
			return CType.STRING
					.fromExternalExpression(block, block.getRuntimeEnv().call("getNodeName"));
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		public GetNodeName copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// No children, so the expression returns itself.
			return this;
		}

	}

	/**
	 * Get the leadership status as a string.
	 */
	public static class GetLeadershipStatus extends AbstractAggregateExprs.CFunction{
		public GetLeadershipStatus(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "getLeadershipStatus";
		}

		@Override
		public boolean isModuleInstanceRequired() {
		// The result is read from the runtime environment, but the expression still declares that
		// it needs a module instance.
		return true;
	}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the runtime environment's getLeadershipStatus and converts the result with
			// toString.
			return CType.STRING
					.fromStringExpression(block, block.getRuntimeEnv().call("getLeadershipStatus")
							.call("toString"));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}

	/**
	 *  Retrieves the server's URI.
	 */
	public static class GetServerURI extends AbstractAggregateExprs.CFunction{
		public GetServerURI(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "getServerURI";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the runtime environment's getURI and converts it to a string.
			return CType.STRING
					.fromStringExpression(block, block.getRuntimeEnv().call("getURI").call("toString"));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}

	/** Returns the ErrorType for a given (Exception) class name.
	 *
	 */
	public static class GetErrorType extends AbstractAggregateExprs.CFunction{

		public GetErrorType(Location loc, AggregateExpr str) {
			super(loc, CType.STRING, str);
		}

		@Override
		public String getFunctionName() {
			return "getErrorType";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The class name argument is turned into a string expression first.
			CValue className = getOnlyChild().calculate(block);
			CG.Expr expr = className.stringExpr(block);

			// Errors.forClass maps that class name, and toString gives the result.
			return CType.STRING
					.fromStringExpression(block, new CG.StaticMethodCall(Errors.class, "forClass", expr)
							.call("toString"));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new GetErrorType(getLocation(), children.get(0));
		}

	}

	/** Returns the ErrorAction for a given ErrorType.
	 *
	 */
	public static class GetErrorAction extends AbstractAggregateExprs.CFunction{

		public GetErrorAction(Location loc, AggregateExpr str) {
			super(loc, CType.STRING, str);
		}

		@Override
		public String getFunctionName() {
			return "getErrorAction";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The error-type argument is turned into a string expression first.
			CValue errorType = getOnlyChild().calculate(block);
			CG.Expr expr = errorType.stringExpr(block);

			// Errors.getType, then getAction on its result, then toString, gives the action name
			// for that type.
			return CType.STRING
					.fromStringExpression(block,
							new CG.StaticMethodCall(Errors.class, "getType", expr)
							.call("getAction")
							.call("toString"));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new GetErrorAction(getLocation(), children.get(0));
		}

	}

	/**
	 * Shared helper that emits a no-argument call of the named method on the given module
	 * expression.
	 */
	private static CG.MethodCall callGetter(CG.Expr module, String name) {
		return new CG.MethodCall(module, name);
	}

	/**
	 * Returns the path of the parallel root of the module.
	 */
	public static class GetParallelRoot extends AbstractAggregateExprs.CFunction{

		public GetParallelRoot(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "getParallelRoot";
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException
		{
			// Any exception during compile-time evaluation is logged at debug level, and the fixed
			// text <UNKNOWN> replaces the value.
			try
			{
				return super.calculateCurrentValue(env);

			}
			catch(Exception e)
			{
				Msg.debug(e);
				return "<UNKNOWN>";
			}
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Generates module.getParallelRoot().getPath().toString().
			CG.Expr parallelRoot = new CG.MethodCall(block.getModule(), getFunctionName()).call("getPath").call("toString");
			// The string is stored in a variable through StrGen before it is returned.
			return new CVarDecl(CType.STRING, null, block, StrGen.toCV(parallelRoot));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// Rebuilds with no children, matching the zero-argument constructor.
			return new GetParallelRoot(getLocation());
		}
	}

	/**
	 * Returns the path of the module, optionally followed by a child entity name.
	 */
	public static class GetPath extends AbstractAggregateExprs.CFunction{

		/**
		 * The optional bool argument; it is null in the zero- and one-argument forms. When present
		 * it is also the second child.
		 */
		private final AggregateExpr includeContainer;

		/**
		 * Three-argument form: a child path and a bool choosing whether the container is included.
		 */
		public GetPath(Location loc, AggregateExpr childPath, AggregateExpr includeContainer) {
			super(loc, CType.STRING, childPath, includeContainer);
			this.includeContainer = includeContainer;
		}

		public GetPath(Location loc, AggregateExpr childPath) {
			super(loc, CType.STRING, childPath);
			// One-argument form: a child path only, with no container flag.
			this.includeContainer = null;
		}

		public GetPath(Location loc) {
			super(loc, CType.STRING);
			// Zero-argument form: neither child path nor container flag.
			this.includeContainer = null;
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException
		{
			// Any exception during compile-time evaluation is logged at debug level, and the fixed
			// text <UNKNOWN> replaces the value.
			try
			{
				return super.calculateCurrentValue(env);

			}
			catch(Exception e)
			{
				Msg.debug(e);
				return "<UNKNOWN>";
			}
		}

		@Override
		public String getFunctionName() {
			return "getPath";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			CG.Expr pathFieldExpr;
			// With the flag, a runtime conditional picks getPathString when it is true and
			// getPathStringNoContainer when it is false. Without it, getPathString is always used.
			if (includeContainer != null) {
				CValue includeContainerValue = includeContainer.calculate(block);
				// The conditional reads the flag as a primitive bool.
				pathFieldExpr =	new CG.Op.Ternary(
						includeContainerValue.asPrimitiveBool(),
						callGetter(block.getModule(),"getPathString"),
						callGetter(block.getModule(),"getPathStringNoContainer"));
			} else {
				pathFieldExpr = callGetter(block.getModule(), "getPathString");
			}
			// With no child, the module's path string is the whole result.
			if (getChildCount() == 0)
				return CType.STRING.fromExternalExpression(block, pathFieldExpr);
			// With a child name, the result is path, a dot and the name. For a module path P and
			// name "q" this gives "P.q".
			CValue entity = getChild(0).calculate(block);
			CG.Expr entityExpr = entity.toExternalExpression(block);
			return new CVarDecl(CType.STRING, null, block, StrGen.toCV(
								  CG.Op.SUM(pathFieldExpr, CG.literal("."), entityExpr)
								  ));
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// The switch counts this expression's children, not the new list, so it assumes the
			// copy has the same number of children.
			switch(getChildCount())
			{
			case 0: return new GetPath(getLocation());
			case 1: return new GetPath(getLocation(), children.get(0));
			case 2: return new GetPath(getLocation(), children.get(0), children.get(1));
			// Any other child count cannot come from the constructors above and raises an
			// ExprException.
			default:
				throw new ExprException(this, "Attempted to copy over a getPath call with a nonstandard number of children");
			}
		}

	}


	/**
	 * Returns the name of the container of the module.
	 */
	public static class GetContainer extends AbstractAggregateExprs.CFunction{

		public GetContainer(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "getContainer";
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException
		{
			// Any exception during compile-time evaluation is logged at debug level, and the fixed
			// text <UNKNOWN> replaces the value.
			try
			{
				return super.calculateCurrentValue(env);

			}
			catch(Exception e)
			{
				Msg.debug(e);
				return "<UNKNOWN>";
			}
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the module's getContainerString getter.
			return CType.STRING.fromExternalExpression
					(block,
					 callGetter(block.getModule(),"getContainerString"));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			// No children, so the expression returns itself.
			return this;
		}

	}

	/**
	 * Returns a string representation of the module's cached expression evaluators.
	 */
	public static class GetCachedExprEvaluators extends AbstractAggregateExprs.CFunction{
		/**
		 * Also the name of the module getter called in calculateImpl.
		 */
		public static final String NAME = "getCachedExprEvaluatorsStringRep";
		public GetCachedExprEvaluators(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}


		@Override
		public String getFunctionName() {
			return NAME;
		}



		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException
		{
			// Any exception during compile-time evaluation is logged at debug level, and the fixed
			// text <UNKNOWN> replaces the value.
			try
			{
				return super.calculateCurrentValue(env);

			}
			catch(Exception e)
			{
				Msg.debug(e);
				return "<UNKNOWN>";
			}
		}



		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the module getter named by NAME and reads the result as a string.
			return CType.STRING.fromExternalExpression
					(block,
					 callGetter(block.getModule(),NAME));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}
	/**
	 * Clears the module's cached expression evaluators.
	 */
	public static class ClearCachedExprEvaluators extends AbstractAggregateExprs.CFunction{
		/**
		 * Also the name of the module getter called in calculateImpl.
		 */
		public static final String  NAME = "clearCachedExprEvaluators";
		public ClearCachedExprEvaluators(Location loc) {
			super(loc, CType.BOOL);
		}

		@Override
		public boolean isModuleInstanceRequired() {
			return true;
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
			// A failure during compile-time evaluation is logged at debug level and reported as
			// false instead of being thrown.
			try {
				return super.calculateCurrentValue(env);
			} catch (Exception e) {
				Msg.debug(e);
				return Boolean.FALSE;
			}
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls the module getter named by NAME and reads its result as a BOOL.
			return CType.BOOL.fromExternalExpression
					(block,
					 callGetter(block.getModule(),NAME));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}

	/**
	 * returns all host ip addresses for the local host as a list of strings.
	 */
	public static class GetAllHostIPs extends AbstractAggregateExprs.CFunction {

		public GetAllHostIPs(Location loc) {
			// The result type is a list of strings, built from the STRING element type.
			super(loc, CListType.forType(CType.STRING));
		}

		@Override
		public String getFunctionName() {
			return "getAllHostIPs";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls Util.getAllHostIPs and reads the result as the list-of-strings type.
			return getType()
					.fromExternalExpression(
							block,
							new CG.StaticMethodCall(Util.class, "getAllHostIPs"));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}


	public static class GetHostName extends AbstractAggregateExprs.CFunction {

		public GetHostName(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "getHostName";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// Calls Util.getHostName and reads the result as a string.
			return CType.STRING
					.fromStringExpression(
							block,
							new CG.StaticMethodCall(Util.class, "getHostName"));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}

	/**
	 * Returns a random UUID as a string.
	 */
	public static class UUIDFunction extends AbstractAggregateExprs.CFunction {

		public UUIDFunction(Location loc) {
			super(loc, CType.STRING);
		}

		@Override
		public String getFunctionName() {
			return "uuid";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The result variable is declared and added first, then assigned from the generated
			// call.
			CVarDecl ret = new CVarDecl(getLocation(), CType.STRING);

			ret.add(block);
			// The value comes from UUID.randomUUID().toString() in the generated code, the
			// standard 36-character hyphenated form.
			ret.assignFrom(block, getType().fromExternalExpression(block,
					new CG.StaticMethodCall(UUID.class, "randomUUID").call("toString")));
			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}
	}


	public static class GetTupleId extends AbstractAggregateExprs.CFunction {

		public GetTupleId(Location loc) {
			super(loc, CType.LONG);
		}

		@Override
		public String getFunctionName() {
			return "getTupleId";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {

			// Generates module.getParallelRoot().getTupleId() and reads it as LONG.
			return CType.LONG
					.fromExternalExpression(block,
							new CG.MethodCall(block.getModule(), "getParallelRoot").call("getTupleId"));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return this;
		}

	}

	public static class GetClientConnectionIpAction extends AbstractAggregateExprs.CFunction {

		public GetClientConnectionIpAction(Location loc, AggregateExpr str) {
			super(loc, CType.STRING, str);
		}

		@Override
		public String getFunctionName() {
			// Reports getRemoteAddressForClient even though the constructor registers this class
			// as getClientIP.
			return "getRemoteAddressForClient";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The connection id argument is calculated and turned into a string expression.
			CValue connectionId = getOnlyChild().calculate(block);
			CG.Expr expr = connectionId.stringExpr(block);

			// Calls getConnectionIpAddress with that id on the module's environment, obtained
			// through getEnv.
			return CType.STRING
					.fromStringExpression(block,
							new CG.MethodCall(block.getModule(), "getEnv").
								call("getConnectionIpAddress", expr));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new GetClientConnectionIpAction(getLocation(), children.get(0));
		}

	}

	/** Expands a resource name to an absolute path in the context of the current container.
	 */
	public static class GetResourceAbsolutePath extends AbstractAggregateExprs.CFunction{

		public GetResourceAbsolutePath(Location loc, AggregateExpr str) {
			super(loc, CType.STRING, str);
		}

		@Override
		public String getFunctionName() {
			return "getResourceAbsolutePath";
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			// The resource name argument is calculated and turned into a string expression.
			CValue resourceName = getOnlyChild().calculate(block);
			CG.Expr expr = resourceName.stringExpr(block);

			// Delegates to getResourceAbsolutePath on the module's environment, obtained through
			// getEnv.
			return CType.STRING
					.fromStringExpression(block,
							new CG.MethodCall(block.getModule(), "getEnv")
							.call("getResourceAbsolutePath", expr));

		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new GetResourceAbsolutePath(getLocation(), children.get(0));
		}

	}

	/**
	 * Shared logic for the configuration lookups. The first argument is a default value of the
	 * lookup's own type, and each following string argument is one component of the path.
	 * Subclasses supply the result type, how the default is rendered, and the runtime call.
	 */
	public static abstract class BaseGetConfParameter extends COp {

		/**
		 * Subclasses supply both the result type and the exact type required of the default
		 * argument.
		 */
		protected abstract CType getType();

		@Override
		public AggregateExpr instantiate(final Location loc, ExprContext ctxt, final AggregateExpr[] args) throws ExprException {
			// The anonymous expression reads args directly, so the default is always args[0] and
			// the path components are args[1] onward.
			return new COp.CopBasedCExpr(loc, ctxt, getType(), args) {

				@Override
				protected CValue calculateImpl(GenerationContext block) {
					CG.Expr defaultValueExpr = BaseGetConfParameter.this.getDefaultValueExpr(args[0], block);
					// One path component per argument after the default. For example
					// get_int_conf_param(5, "a", "b") has default 5 and path {"a", "b"}.
					CG.Expr[] pathExpr = new CG.Expr[args.length - 1];
					for (int i = 0; i < pathExpr.length; ++i) {
						pathExpr[i] = BaseGetConfParameter.this.getStringExpr(args[i + 1], block);
					}

					// The subclass turns the rendered default and path components into the final
					// value.
					return BaseGetConfParameter.this.doCalculate(loc, block, defaultValueExpr, pathExpr );
				}


				@Override
				public boolean isModuleInstanceRequired() {
					// Asks the op whether a module instance is required; if not, falls back to the
					// base expression's answer.
					if(BaseGetConfParameter.this.requiresModuleInstance()) {
						return true;
					} else {
						return super.isModuleInstanceRequired();
					}
				}

				@Override
				public boolean isPurelyFunctional() {
					// Never treated as pure, since the result comes from a configuration file read
					// at run time.
					return false;
				}
			};
		}

		/**
		 * The base lookup needs no module instance; subclasses override this to require one.
		 */
		protected boolean requiresModuleInstance() {
			return false;
		}

		protected abstract CValue doCalculate(Location loc, GenerationContext block, CG.Expr defaultValueExpr, CG.Expr[] pathExpr);

		protected abstract CG.Expr getDefaultValueExpr(AggregateExpr arg, GenerationContext block);

		/**
		 * Renders any argument as a string expression; used for the path components and, in the
		 * string lookup, for the default as well.
		 */
		protected CG.Expr getStringExpr(AggregateExpr arg,GenerationContext block) {
			CValue confPathExpr = arg.calculate(block);
			return confPathExpr.stringExpr(block);
		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// At least a default and one path component are required, so a single argument is
			// rejected.
			if(args.length < 2) {
				return Long.MAX_VALUE;
			}
			// The default must already have exactly the lookup's type; this check uses equality
			// and does not coerce.
			if(!args[0].getType().equals(getType())) {
				return Long.MAX_VALUE;
			}
			// Every path component must be exactly STRING.
			for(int i = 1; i < args.length; ++i) {
				if(!args[i].getType().equals(CType.STRING)) {
					return Long.MAX_VALUE;
				}
			}
			// A call that passes every check scores 0.
			return 0;
		}

	}

	/** Retrieves some parameter from .conf file value given its path.
	 */
	public static class GetConfParameter extends BaseGetConfParameter {

		@Override
		protected String getFunctionName() {
			// Also the name of the EvalUtil static method called in doCalculate.
			return "get_conf_param";
		}

		@Override
		protected boolean requiresModuleInstance() {
			// The string lookup also declares that it needs a module instance.
			return true;
		}

		@Override
		protected CValue doCalculate(Location loc, GenerationContext block, CG.Expr defaultValueExpr, CG.Expr[] pathExpr) {
			// Calls the EvalUtil method with this function's name, passing the runtime
			// environment's conf file, the default and a String[] of the path components, and
			// reads the result as a string.
			return CType.STRING
					.fromStringExpression(block,
							new CG.StaticMethodCall(EvalUtil.class,
									getFunctionName(), 
									block.getRuntimeEnv().call("getConfFile"),
									defaultValueExpr,
									new CG.NewArray(String[].class, pathExpr)));
		}
		@Override
		protected CType getType() { return CType.STRING; }

		@Override
		protected CG.Expr getDefaultValueExpr(AggregateExpr arg, GenerationContext block) {
			// The default is rendered as a string, the same way as the path components.
			return getStringExpr(arg, block);
		}
	}

	public static abstract class NonStringGetConfParameter extends BaseGetConfParameter {

		@Override
		protected boolean requiresModuleInstance() {
			// Every non-string lookup requires a module instance.
			return true;
		}

		@Override
		protected CValue doCalculate(Location loc, GenerationContext block, CG.Expr defaultValueExpr, CG.Expr[] pathExpr) {
			// Same call shape as the string lookup, but the result is read through the result
			// type's fromExternalExpression.
			return getType()
					.fromExternalExpression(block,
							new CG.StaticMethodCall(EvalUtil.class,
									getFunctionName(), 
									block.getRuntimeEnv().call("getConfFile"),
									defaultValueExpr,
									new CG.NewArray(String[].class, pathExpr)));
		}

		@Override
		protected CG.Expr getDefaultValueExpr(AggregateExpr arg, GenerationContext block) {
			// The default is passed in its external form instead of as a string, so it keeps its
			// native type.
			CValue confPathExpr = arg.calculate(block);
			return confPathExpr.toExternalExpression(block);
		}
	}
	public static class GetBooleanConfParameter extends NonStringGetConfParameter {

		@Override
		protected String getFunctionName() {
			// Also the name of the EvalUtil method called at run time.
			return "get_boolean_conf_param";
		}

		@Override
		protected CType getType() { return CType.BOOL; }
	}

	public static class GetIntConfParameter extends NonStringGetConfParameter {

		@Override
		protected String getFunctionName() {
			// Also the name of the EvalUtil method called at run time.
			return "get_int_conf_param";
		}

		@Override
		protected CType getType() { return CType.INT; }
	}

	public static class GetLongConfParameter extends NonStringGetConfParameter {

		@Override
		protected String getFunctionName() {
			// Also the name of the EvalUtil method called at run time.
			return "get_long_conf_param";
		}

		@Override
		protected CType getType() { return CType.LONG; }
	}

	public static class GetDoubleConfParameter extends NonStringGetConfParameter {

		@Override
		protected String getFunctionName() {
			// Also the name of the EvalUtil method called at run time.
			return "get_double_conf_param";
		}

		@Override
		protected CType getType() { return CType.DOUBLE; }
	}

	/**
	 * One static counter shared by every _sequence call in the process, starting at 0.
	 */
	private static final AtomicInteger seed = new AtomicInteger(0);
	/**
	 * Sets the counter and returns its previous value. From a fresh start, getSeq(), getSeq(),
	 * getSeq(10), getSeq() return 0, 1, 2, 10.
	 */
	public static int getSeq(int newVal) {return seed.getAndSet(newVal);}
	/**
	 * Returns the current value, then adds one; after Integer.MAX_VALUE the counter wraps to
	 * Integer.MIN_VALUE.
	 */
	public static int getSeq() { return seed.getAndIncrement();}
	@PureFunction
	public static double getNan() { return Double.NaN; }
	@PureFunction
	public static double getPositiveInfinity() { return Double.POSITIVE_INFINITY; }
	@PureFunction
	public static double getNegativeInfinity() { return Double.NEGATIVE_INFINITY; }


	/**
	 * n! computed as a double. Negative n gives NaN and 0 gives 1.0 because the loop never runs.
	 * 170! is about 7.26e306, still finite, while 171! exceeds the double range and becomes
	 * Infinity.
	 */
	@PureFunction
	public static double getFactorial(int n) {
		if (n < 0)
			 return Double.NaN;
		double ret = 1.0;
		// Multiplies 1 through n in order; the running product is exact only while it stays within
		// double precision.
		for (int i = 1; i <= n; ++i)
			ret *= (double) i;

		return ret;
	}

	@PureFunction
	public static double getBinomialCoefficient(int n, int k) {
		// k outside 0..n gives 0, which also covers every negative n.
		if (k < 0 || k > n)
			return 0.0;
		// Both edges are exactly 1 and skip the loop.
		if (k == 0 || k == n)
			return 1.0;

		// Uses the smaller of k and n-k, since C(n,k) = C(n,n-k), so the loop runs fewer steps.
		if (k > n - k)
			k = n - k;

		double ret = 1.0;
		// Multiplying before dividing keeps the value at C(n, i+1) after each step, so every
		// division is exact while the value fits. For choose(5,2): 5/1 = 5, then 5*4/2 = 10.
		for (int i = 0; i < k; i++) {
			ret *= (n - i);
			ret /= (i + 1);
			// Once the value reaches Infinity, further steps cannot change it, so the loop stops
			// early.
			if (Double.compare(ret, Double.POSITIVE_INFINITY) == 0) { break; }
		}

		return ret;
	}

	@PureFunction
	public static double getPermutation(int n, int k) {
		// k outside 0..n gives 0; k = 0 skips the loop and gives 1.0.
		if (k < 0 || k > n)
			return 0.0;

		double ret = 1.0;
		// Multiplies the k factors n, n-1, down to n-k+1. For permute(5,2): 5, then 5*4 = 20.
		for (int i = n; i > n - k; i--) {
			ret *= (double) i;
			// Stops as soon as the product overflows to Infinity.
			if (Double.compare(ret, Double.POSITIVE_INFINITY) == 0) { break; }
		}

		return ret;
	}
}
