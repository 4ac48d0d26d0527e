/*
 * Builds the relational comparison expressions (==, !=, <, <=, >, >=) and the null-safe equality
 * <=>. CRelOp scores candidate argument types and creates the concrete subclass through a
 * reflected constructor. Before creating it, processArgs converts the string side of a
 * timestamp/string pair to a timestamp. calculateImpl emits Java that coerces both sides to a
 * common supertype, gets a comparison value from compareToExpr, and tests that value against 0
 * with the stored operator text. A null operand yields a null result unless booleanIdentity is
 * set, and CNulSafeEqual instead treats two nulls as equal.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class CRelExpr extends CBinaryExpr {

	public static class CRelOp extends CFunctionOp {

		/**
		 * Constructor taking numArgs children, looked up once here and used by every instantiate
		 * call.
		 */
		final Constructor<? extends AggregateExpr> ctor;
		final int argCount;
		final Class<? extends AggregateExpr> opClass;

		public CRelOp(String functionName, Class<? extends AggregateExpr> opClass, int numArgs) {
			super(functionName);
			ctor = CClassOp.getConstructorForClass(opClass, numArgs);
			argCount = numArgs;
			this.opClass = opClass;
		}

		/**
		 * True only when the expression folds at compile time to null; a StreamBaseException
		 * during static evaluation counts as "not known null", so no warning is raised.
		 */
		private static boolean isAlwaysNull(AggregateExpr expr) {
			try {
				return expr.isStaticallyEvaluatable() && expr.getStaticValue() == null;
			} catch (StreamBaseException e) {
				return false;
			}
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			if (isAlwaysNull(args[0]) || isAlwaysNull(args[1])) {
				// The warning is advisory only; instantiation still proceeds and the comparison
				// will produce null at runtime.
				ctxt.addWarning(Warning.WarningKind.NULL_EXPR, loc, "Comparison to null will always return null. Consider isnull().");
			}
			// processArgs runs first so a string compared with a timestamp is wrapped in a
			// timestamp conversion before the constructor sees it.
			return CClassOp.instantiateExact(loc, ctor, processArgs(args));
		}

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			return doScore(args, canCoerceAll, argCount);
		}

	}

	/**
	 * Lower scores are better, and Long.MAX_VALUE means no match. For example, (timestamp, string)
	 * scores 0x100000000 (2^32), while any pair with a common supertype scores 0. A wrong argument
	 * count or a pair with no common supertype is rejected.
	 */
	private static long doScore(TypedExpr[] args, boolean canCoerceAll, int argCount) {
		if (args.length != argCount) {
			return Long.MAX_VALUE;
		}
		// Timestamp/string mixes get their own fixed score
		if (onlyTimestampAndString(args)) {
			return 0x100000000L;
		}
		// The fold starts from the first argument's type, so the first iteration pairs that type
		// with itself; a null supertype at any step ends the search.
		CType superType = args[0].getType();
		for (TypedExpr expr: args) {
			superType = Coercer.findSuperType(superType, expr.getType());
			if (superType == null) {
				return Long.MAX_VALUE;
			}
		}
		return 0;
	}

	/**
	 * Returns a new array only in the timestamp/string case, replacing every STRING argument with
	 * a forced timestamp conversion; otherwise the same array is returned unchanged.
	 */
	protected static AggregateExpr[] processArgs(AggregateExpr[] args) throws ExprException {
		// If only timestamp and string, return execution path
		// that converts string to timestamp
		if (onlyTimestampAndString(args)) {
			AggregateExpr[] newArgs = new AggregateExpr[args.length];
			// Find the string
			for (int i = 0; i < newArgs.length; i++) {
				if (args[i].getType().getDataType() == DataType.STRING) {
					newArgs[i] = ExprUtil.forceTimestampConversion(args[i]);
				} else {
					newArgs[i] = args[i];
				}
			}
			return newArgs;
		}
		return args;
	}

	/**
	 * True only when every argument is STRING or TIMESTAMP and at least one of each appears; any
	 * other type returns false at once, and an empty array also gives false.
	 */
	private static boolean onlyTimestampAndString(TypedExpr[] args) {
		boolean timestamp = false;
		boolean string = false;
		for (TypedExpr arg: args) {
			if (arg.getType().getDataType() == DataType.STRING) {
				string = true;
			} else if (arg.getType().getDataType() == DataType.TIMESTAMP) {
				timestamp = true;
			} else {
				return false;
			}
		}
		return string && timestamp;
	}
	/**
	 * Operator text used both in the generated Java test against 0 and in the string form and
	 * equality checks.
	 */
	protected final String javaOp;
	/**
	 * Class whose (Location, AggregateExpr, AggregateExpr) constructor flip() calls: LT and GT map
	 * to each other, as do LE and GE, while Equal and NotEqual map to themselves.
	 */
	private final Class<? extends CRelExpr> flipped;
	/**
	 * When true, calculateImpl assigns a plain boolean without consulting either operand's null
	 * flag.
	 */
	protected final boolean booleanIdentity;

	protected CRelExpr(Location loc, AggregateExpr left, AggregateExpr right, String javaOp,
			Class<? extends CRelExpr> flipped, double precedence)
	{
		this(loc, left, right, javaOp, flipped, precedence, false);
	}
	protected CRelExpr(Location loc, AggregateExpr left, AggregateExpr right, String javaOp,
			Class<? extends CRelExpr> flipped, double precedence, boolean boolNullAware)
	{
		super(loc, CType.BOOL, left, right, precedence);
		this.javaOp = javaOp;
		this.flipped = flipped;
		this.booleanIdentity = boolNullAware;
	}

	@Override
	public boolean isPurelyFunctional() {
		return getLeftChild().isPurelyFunctional() && getRightChild().isPurelyFunctional();
	}

	@Override
	protected String getStringRepImpl() {
		return printChild(0) + " " + javaOp + " " + printChild(1);
	}

	@Override
	public boolean exprEquals(TypedExpr o) {
		if (o instanceof CRelExpr) {
			CRelExpr that = (CRelExpr) o;
			// Comparing javaOp keeps, for example, a == b and a != b over the same children from
			// being treated as equal; flipped and booleanIdentity are not compared.
			return super.exprEquals(o) && Util.equals(javaOp, that.javaOp);
		} else {
			return false;
		}
	}

	/**
	 * The separate computed flag lets a hash of 0 still be cached; without it a 0 result would be
	 * recomputed each time.
	 */
	private int hashVal = 0;
	private boolean computed = false;
	@Override
	public int exprHashCode() {
		if (computed) {
			return hashVal;
		} else {
			computed = true;
			return hashVal = super.exprHashCode() ^ javaOp.hashCode();
		}
	}

	@Override
	protected CValue calculateImpl(GenerationContext block) {
		CValue l = getLeftChild().calculate(block);
		CValue r = getRightChild().calculate(block);
		CType superType = Coercer.findSuperType(l.getType(), r.getType());
		// If either side is statically typed NULL, no comparison code is emitted and the result is
		// a null boolean.
		if (l.getType().equals(CType.NULL) || r.getType().equals(CType.NULL)) {
			return getType().createNullValue();
		}
		CValue superL = superType.coerceFrom(l);
		CValue superR = superType.coerceFrom(r);
		CG.Expr compareRes = superType.compareToExpr(superL, superR, block);
		// For "<", this produces compare(l, r) < 0, so the sign of the comparison value decides
		// the result.
		CG.Expr boolRes = CG.BinaryOp.getInstance(javaOp, compareRes, CG.literal(0));
		CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(block);
		// The identity version maps the comparison straight to TRUE_EXPR or FALSE_EXPR, ignoring
		// operand nulls.
		if (booleanIdentity) {
			block.add(ret.assign(0, CG.Op.TERNARY(boolRes, CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR)));
		} else {
			// Otherwise ret becomes null when either operand is null at runtime, and boolRes when
			// both are present.
			CType.BOOL.assignNullOrValue(block, ret, CG.Op.OR(l.nullExpr(), r.nullExpr()),
					boolRes);
		}
		return ret;
	}

	/**
	 * Builds the mirrored expression with children swapped, e.g. a < b becomes GT(b, a). The
	 * flipped class needs a public three-argument constructor, and every reflection failure is
	 * rethrown unchecked.
	 */
	public CRelExpr flip() {
		try {
			Constructor<? extends CRelExpr> c = flipped.getConstructor(Location.class, AggregateExpr.class, AggregateExpr.class);
			return c.newInstance(getLocation(), getRightChild(), getLeftChild());
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public static class CNulSafeEqual extends CRelExpr {

		/**
		 * Registered without the null-comparison warning that CRelOp gives, since comparing to
		 * null is meaningful here.
		 */
		public final static CFunctionOp OP = new CFunctionOp("<=>") {

			@Override
			public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
				args = processArgs(args);
				return new CNulSafeEqual(loc, args[0], args[1]);
			}

			@Override
			public long score(TypedExpr[] args, boolean canCoerceAll) {
				return doScore(args, canCoerceAll, 2);
			}

		};

		public CNulSafeEqual(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, "<=>", CNulSafeEqual.class, 55);
		}

		@Override
		public CRelExpr flip() {
			// Equality is symmetric, so swapping children needs no reflection.
			return new CNulSafeEqual(getLocation(), getRightChild(), getLeftChild());
		}

		@Override
		protected CValue calculateImpl(GenerationContext block) {
			CValue l = getLeftChild().calculate(block);
			CValue r = getRightChild().calculate(block);
			CType superType = Coercer.findSuperType(l.getType(), r.getType());
			// Two statically null operands are equal, so the result is the literal true and no
			// code is generated.
			if (l.getType().equals(CType.NULL) && r.getType().equals(CType.NULL)) {
				return CValue.literal(true);
			}
			CValue superL = superType.coerceFrom(l);
			CValue superR = superType.coerceFrom(r);
			CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(block);
			// now, we do null checks
			CG.VarDecl leftNull = new CG.VarDecl(CG.Type.BOOLEAN, null, superL.nullExpr()).setFinal();
			CG.VarDecl rightNull = new CG.VarDecl(CG.Type.BOOLEAN, null, superR.nullExpr()).setFinal();
			block.add(leftNull);
			block.add(rightNull);
			// Truth table: exactly one null gives false, both null gives true, neither null
			// compares the values and gives true when the comparison value is 0.
			block = block.startIf(CG.Op.NOT(CG.Op.EQ(leftNull, rightNull)));
			ret.assignFrom(block, CValue.literal(false));
			block = block.addElseIf(CG.Op.AND(leftNull, rightNull));
			ret.assignFrom(block, CValue.literal(true));
			block = block.addElse();
			block.add(
					ret.assign(0, CG.Op.TERNARY(CG.Op.EQ_0(superType.compareToExpr(superL, superR, block)),
							CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR)));
			// endIf returns the enclosing block; ret was declared before the if so it stays
			// visible afterward.
			block = block.endIf();
			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new CNulSafeEqual(getLocation(), children.get(0), children.get(1));
		}
	}

	public static class Equal extends CRelExpr {
		public Equal(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, "==", Equal.class, 55);
		}
	}

	public static class NotEqual extends CRelExpr {
		public NotEqual(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, "!=", NotEqual.class, 50);
		}
	}

	/**
	 * LT and GT, and likewise LE and GE, name each other as flipped so flip() keeps the meaning of
	 * a comparison when operands swap.
	 */
	public static class LT extends CRelExpr {
		public LT(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, "<", GT.class, 60);
		}
	}

	public static class LE extends CRelExpr {
		public LE(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, "<=", GE.class, 60);
		}
	}

	public static class GT extends CRelExpr {
		public GT(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, ">", LT.class, 60);
		}
	}

	public static class GE extends CRelExpr {
		public GE(Location loc, AggregateExpr left, AggregateExpr right) {
			super(loc, left, right, ">=", LE.class, 60);
		}
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// The copy is a plain CRelExpr, carrying over javaOp, flipped, precedence and
		// booleanIdentity rather than the subclass.
		return new CRelExpr(getLocation(), children.get(0), children.get(1), javaOp, flipped, getPrecedence(), booleanIdentity);
	}

	/**
	 * Same children and operator, but with booleanIdentity set so nulls no longer make the result
	 * null.
	 */
	public AggregateExpr createIdentityVersion() throws ExprException {
		return new CRelExpr(getLocation(), getLeftChild(), getRightChild(), javaOp, flipped, getPrecedence(), true);
	}

}
