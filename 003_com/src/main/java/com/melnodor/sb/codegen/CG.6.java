package com.melnodor.sb.codegen;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class CG {
	

	/**
	 * This field shares its name with the nested class Null; in expressions such as "left2 ==
	 * Null" Java resolves the name to this field, because a variable obscures a type of the same
	 * name.
	 */
	public static final Expr Null;
	/**
	 * BOOL_TRUE, BOOL_FALSE and Null are compared by reference throughout this file, so folding
	 * only happens when these exact instances are used; an equal literal built some other way is
	 * not recognised.
	 */
	public static final Expr BOOL_TRUE;
	public static final Expr BOOL_FALSE;

	static final Map<Type, Expr> m;

	
	
	
	
	
	////////////////////////// start of classes //////////////////////////
	
	
	
	public static final class Null extends Expr {
		public Null() {
			super(Type.NULL);
		}

		@Override
		protected Expr toType(final Type type) {
			return this;
		}

		@Override
		public String toString() {
			return "null";
		}

		@Override
		public Java.Rvalue createRValue(final OptimizationContext ctx) {
			return new Java.NullLiteral(location, "null");
		}

		/**
		 * There are no sub-expressions, so there is nothing to refactor.
		 */
		@Override
		public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
		}
	}

	
	public abstract static class Op extends Expr {

		
		/**
		 * Logical AND, whose constant folding follows three-valued logic where Null stands for
		 * "unknown".
		 */
		public static final class And extends BinaryOp {
			public And(final Expr left, final Expr right) {
				super("&&", left, right);
			}

			/**
			 * Builds an AND, simplifying when a side is a shared boolean constant: false && x
			 * gives false, x && true gives x, and true && x gives x. The case x && false is left
			 * unsimplified.
			 */
			static Expr getInstance(final Expr left, final Expr right) {
				if (left == BOOL_FALSE) {
					return left;
				}
				if (right == BOOL_TRUE) {
					return left;
				}
				if (left == BOOL_TRUE) {
					return right;
				}

				return new And(left, right);
			}

			@Override
			public Type getType() {
				return Type.BOOLEAN;
			}

			@Override
			protected Expr negate() {
				// De Morgan: !(a && b) becomes !a || !b, built through Or.getInstance so that
				// constant sides fold.
				return Or.getInstance(left.negate(), right.negate());
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal left2, final Literal right2) {
				// A false operand wins over Null, so false && null gives false, while true && null
				// gives Null.
				if ((BOOL_FALSE == left2) || (right2 == BOOL_FALSE)) {
					return BOOL_FALSE;
				}
				else if ((left2 == Null) || (right2 == Null)) {
					return Null;
				}
				return BOOL_TRUE;
			}
		}

		
		public static class Assign extends Expr {
			private final Expr							left;

			private final String						op;

			private Expr								right;

			public Assign(final String op, final Expr left, final Expr right) {
				this.op = op;
				this.left = left;
				this.right = right;
			}

			public Assign(final Expr left, final Expr right) {
				this("=", left, right);

			}

			/**
			 * This node is marked before its children are visited, and a child already marked is
			 * skipped, so no node is refactored twice in one pass.
			 */
			@Override
			public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
				refactored();
				if (!left.isRefactored()) {
					left.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}

				if (!right.isRefactored()) {
					right.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				// The left side is built as an lvalue. The operator string is passed through
				// unchanged, so "=" and "+=" share this code.
				return new Java.Assignment(location, left.createLValue(ctx), op, right.createRValue(ctx));
			}

		}

		
		/**
		 * Constant folding for Java binary operators, one singleton per operator. Arithmetic
		 * follows Java semantics: int and long wrap on overflow (Integer.MAX_VALUE + 1 gives
		 * Integer.MIN_VALUE), and int or long division or remainder by zero throws
		 * ArithmeticException, while float and double give Infinity or NaN.
		 */
		public abstract static class BinaryOpCalculator {
			public static BinaryOpCalculator ADD_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left + right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left + right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left + right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left + right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "+";
				}
			};

			public static BinaryOpCalculator MINUS_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left - right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left - right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left - right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left - right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "-";
				}
			};

			public static BinaryOpCalculator TIMES_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left * right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left * right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left * right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left * right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "*";
				}
			};

			public static BinaryOpCalculator DIV_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left / right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left / right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left / right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left / right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "/";
				}
			};

			public static BinaryOpCalculator MOD_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left % right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left % right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left % right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left % right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "%";
				}
			};

			public static BinaryOpCalculator BIT_AND_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left & right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left & right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					return left & right;
				}

				@Override
				public String toString() {
					return "&";
				}
			};

			public static BinaryOpCalculator BIT_OR_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left | right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left | right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					return left | right;
				}

				@Override
				public String toString() {
					return "|";
				}
			};

			public static BinaryOpCalculator BIT_XOR_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left ^ right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left ^ right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					return left ^ right;
				}

				@Override
				public String toString() {
					return "^";
				}
			};

			public static BinaryOpCalculator LSHIFT_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					// Java uses only the low 5 bits of an int shift distance, so 1 << 33 gives 2.
					// For long the distance is cast to int and its low 6 bits are used.
					return left << right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left << (int) right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "<<";
				}
			};

			public static BinaryOpCalculator RSHIFT_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left >> right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left >> (int) right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return ">>";
				}
			};

			public static BinaryOpCalculator UNSIGNED_RSHIFT_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left >>> right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left >>> (int) right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return ">>>";
				}
			};

			/**
			 * This field must stay below the calculator fields. Static initialisers run in textual
			 * order, so moving it above them would put nulls into the map.
			 */
			private static final Map<String, BinaryOpCalculator>	calcs	= collectCalculators();

			private static Map<String, BinaryOpCalculator> collectCalculators() {
				final Map<String, BinaryOpCalculator> ret = new HashMap<String, BinaryOpCalculator>();

				ret.put("+", ADD_CALC);
				ret.put("-", MINUS_CALC);
				ret.put("*", TIMES_CALC);
				ret.put("/", DIV_CALC);
				ret.put("%", MOD_CALC);
				ret.put("&", BIT_AND_CALC);
				ret.put("|", BIT_OR_CALC);
				ret.put("^", BIT_XOR_CALC);
				ret.put("<<", LSHIFT_CALC);
				ret.put(">>", RSHIFT_CALC);
				ret.put(">>>", UNSIGNED_RSHIFT_CALC);

				return Collections.unmodifiableMap(ret);
			}

			/**
			 * Keys are Java operator spellings. An unknown operator throws
			 * IllegalArgumentException instead of returning null.
			 */
			public static BinaryOpCalculator getInstance(final String opName) {
				final BinaryOpCalculator ret = calcs.get(opName);
				if (ret == null) {
					throw new IllegalArgumentException("Unknown binary operator " + opName);
				}

				return ret;
			}

			public static Object calculate(final String op, final Object left, final Type leftType, final Object right, final Type rightType) {
				return getInstance(op).calculate(left, leftType, right, rightType);
			}

			public static Expr calculate(final String op, final Literal left, final Literal right) {
				return getInstance(op).calculate(left, right);
			}

			abstract int calculate(int left, int right);

			abstract long calculate(long left, long right);

			abstract float calculate(float left, float right);

			abstract double calculate(double left, double right);

			abstract boolean calculate(boolean left, boolean right);

			
			/**
			 * Booleans must appear on both sides or on neither; mixing them throws. Numbers are
			 * computed in the promoted type, so int and long are computed as long.
			 */
			public Object calculate(final Object left, final Type leftType, final Object right, final Type rightType) {
				final boolean isBoolType = leftType.equals(Type.BOOLEAN);

				if (isBoolType != rightType.equals(Type.BOOLEAN)) {
					throw up("boolean", rightType.toString());
				}
				if (isBoolType) {
					return calculate(((Boolean) left).booleanValue(), ((Boolean) right).booleanValue());
				}

				final Type promoType = Type.binaryNumericPromotion(leftType, rightType);

				if (promoType.equals(Type.INT)) {
					return calculate(((Number) left).intValue(), ((Number) right).intValue());
				}
				if (promoType.equals(Type.DOUBLE)) {
					return calculate(((Number) left).doubleValue(), ((Number) right).doubleValue());
				}
				if (promoType.equals(Type.LONG)) {
					return calculate(((Number) left).longValue(), ((Number) right).longValue());
				}
				if (promoType.equals(Type.FLOAT)) {
					return calculate(((Number) left).floatValue(), ((Number) right).floatValue());
				}

				throw new IllegalArgumentException("Types (" + leftType + ", " + rightType + ") is not legal for function " + toString());
			}

			
			/**
			 * Only numeric literals are handled here; a Boolean value fails the cast to Number.
			 * The result literal has the promoted type, so int 7 / long 2 gives long 3.
			 */
			public Expr calculate(final Literal left, final Literal right) {
				final Type promoType = Type.binaryNumericPromotion(left.getType(), right.getType());
				final Number ln = (Number) left.getValue();
				final Number rn = (Number) right.getValue();

				if (promoType.equals(Type.INT)) {
					return literal(calculate(ln.intValue(), rn.intValue()));
				}
				if (promoType.equals(Type.DOUBLE)) {
					return literal(calculate(ln.doubleValue(), rn.doubleValue()));
				}
				if (promoType.equals(Type.LONG)) {
					return literal(calculate(ln.longValue(), rn.longValue()));
				}
				if (promoType.equals(Type.FLOAT)) {
					return literal(calculate(ln.floatValue(), rn.floatValue()));
				}

				throw new IllegalArgumentException("Types (" + left.getType() + ", " + right.getType() + ") is not legal for function " + toString());
			}

			/**
			 * This returns the exception instead of throwing it, so callers write "throw up(...)"
			 * and the compiler sees that the branch ends.
			 */
			protected RuntimeException up(final String left, final String right) {
				return new IllegalArgumentException("Types (" + left + ", " + right + ") is not legal for function " + toString());
			}
		}

		
		public static class EqualityOp extends BinaryOp {

			protected EqualityOp(final String op, final Expr left, final Expr right) {
				super(op, left, right);
			}

			@Override
			public final Type getType() {
				return Type.BOOLEAN;
			}
		}

		
		public static final class PlusAssign extends Assign {

			public PlusAssign(final Expr left, final Expr right) {
				super("+=", left, right);
			}
		}

		
		public static final class BinArithOp extends BinaryOp {
			
			final String	op;

			/**
			 * Construction fails with IllegalArgumentException for an operator that has no
			 * calculator, so no node with an unfoldable operator can exist.
			 */
			private BinArithOp(final String op, final Expr left, final Expr right) {
				super(op, left, right);
				// validates that the operator is known
				BinaryOpCalculator.getInstance(op);
				this.op = op;
			}

			@Override
			public Type getType() {
				return commonType(left, right);
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op2, final Literal left, final Literal right) {
				return BinaryOpCalculator.calculate(op2, left, right);
			}
		}

		
		public static final class Not extends UnaryOp {
			public Not(final Expr expr) {
				super("!", expr);
			}

			/**
			 * !!x becomes x.
			 */
			@Override
			protected Expr negate() {
				return expr;
			}

			@Override
			public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
				refactored();
				if (!expr.isRefactored()) {
					expr.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal value) {
				// Only the shared boolean constants are expected here. With assertions disabled,
				// any other value, including Null, folds to BOOL_FALSE.
				assert (value == BOOL_FALSE) || (value == BOOL_TRUE);

				return (value == BOOL_FALSE) ? BOOL_TRUE : BOOL_FALSE;
			}
		}

		
		public static final class NotEqual extends EqualityOp {
			public NotEqual(final Expr left, final Expr right) {
				super("!=", left, right);
			}

			@Override
			protected Expr negate() {
				return EQ(left, right);
			}

			/**
			 * The same instance is always equal to itself. Numbers of mixed types are compared as
			 * double, so int 1 and long 1L are equal.
			 */
			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal left, final Literal right) {
				if (left == right) {
					return BOOL_FALSE;
				}

				final Object lval = left.getValue();
				final Object rval = right.getValue();

				if ((lval instanceof Number) && (rval instanceof Number)) {
					return (((Number) lval).doubleValue() != ((Number) rval).doubleValue()) ? BOOL_TRUE : BOOL_FALSE;
				}
				else if ((lval instanceof Boolean) && (rval instanceof Boolean)) {
					return lval != rval ? BOOL_TRUE : BOOL_FALSE;
				}
				// Mixed kinds, such as a number against a boolean, are treated as an internal
				// error and not as a folding failure.
				throw new Error("incompatible values " + lval + ' ' + rval);
			}
		}

		
		public static final class Or extends BinaryOp {
			public Or(final Expr left, final Expr right) {
				super("||", left, right);
			}

			@Override
			protected Expr negate() {
				// De Morgan: !(a || b) becomes !a && !b.
				return And.getInstance(left.negate(), right.negate());
			}

			/**
			 * false || x gives x, x || false gives x, and true || x gives true. The case x || true
			 * is left unsimplified.
			 */
			static Expr getInstance(final Expr left, final Expr right) {
				if (left == BOOL_FALSE) {
					return right;
				}
				if (right == BOOL_FALSE) {
					return left;
				}
				if (left == BOOL_TRUE) {
					return left;
				}

				return new Or(left, right);
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal left1, final Literal right1) {
				// A true operand wins over Null, so true || null gives true, while false || null
				// gives Null.
				if ((BOOL_TRUE == left1) || (right1 == BOOL_TRUE)) {
					return BOOL_TRUE;
				}
				else if ((left1 == Null) || (right1 == Null)) {
					return Null;
				}
				return BOOL_FALSE;
			}

			@Override
			public Type getType() {
				return Type.BOOLEAN;
			}
		}

		
		public abstract static class ShiftOp extends BinaryOp {

			public ShiftOp(final String op, final Expr left, final Expr right) {
				super(op, left, right);
			}

			abstract long calculate(long value, int shift);

			abstract int calculate(int value, int shift);

			/**
			 * As in Java, the result type comes only from the promoted left operand, and the shift
			 * distance is always taken as int. A left side that does not promote to int or long is
			 * returned unfolded.
			 */
			protected Expr calculate(final String op, final Literal left, final Literal right) {
				final Type leftPromoType = Type.unaryNumericPromotion(left.getType());
				final Number ln = (Number) left.getValue();
				final Number rn = (Number) right.getValue();

				if (leftPromoType.equals(Type.LONG)) {
					return literal(calculate(ln.longValue(), rn.intValue()));
				}
				if (leftPromoType.equals(Type.INT)) {
					return literal(calculate(ln.intValue(), rn.intValue()));
				}

				return this;
			}
		}

		
		public static final class Ternary extends Expr {
			private Expr					cond;

			private Expr					t;

			private Expr					f;

			public Ternary(final Expr cond, final Expr t, final Expr f) {
				super(cond.getType() == null ? Type.BOOLEAN : cond.getType());
				this.cond = cond;
				this.t = t;
				this.f = f;
			}

			@Override
			public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
				refactored();
				if (!cond.isRefactored()) {
					cond.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}

				if (!t.isRefactored()) {
					t.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}

				if (!f.isRefactored()) {
					f.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}
			}

			// With literal branches, comparing against a literal reduces to the condition itself
			@Override
			public Expr isEqualTo(final Expr right) {
				// For example, with c ? 1 : 2, comparing against 1 gives c, against 2 gives !c,
				// and against 3 gives false. With c ? 1 : 1, comparing against 1 gives true.
				if (((right instanceof Literal) && (t instanceof Literal)) && (f instanceof Literal)) {

					final boolean tv = right.equals(t);
					final boolean fv = right.equals(f);

					return (tv == fv) ? literal(tv) : (tv ? cond : cond.negate());
				}
				return super.isEqualTo(right);
			}

			@Override
			public String toString() {
				return "(COND (" + cond.toString() + ") ? (" + t.toString() + ") : (" + f.toString() + "))";
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				return new Java.ConditionalExpression(location, cond.createRValue(ctx), t.createRValue(ctx), f.createRValue(ctx));
			}
		}

		
		public static final class UMinus extends UnaryOp {
			public UMinus(final Expr expr) {
				super("-", expr);
			}
		}

		public static final class BitNot extends UnaryOp {
			public BitNot(final Expr expr) {
				super("~", expr);
			}
		}

		public static final class UPlus extends UnaryOp {
			public UPlus(final Expr expr) {
				super("+", expr);
			}
		}

		/**
		 * No type is fixed here; subclasses supply it through getType().
		 */
		protected Op() {
			this(null);
		}

		public Op(final Type type) {
			super(type);
		}

		
		public static final class PreIncr extends UnaryOp {
			public PreIncr(final Expr expr) {
				super("++", expr);
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				// The operand must be usable as an lvalue, because ++ writes back to it.
				return new Java.Crement(location, "++", expr.createLValue(ctx));
			}
		}

		
		public static final class PreDecr extends UnaryOp {
			public PreDecr(final Expr expr) {
				super("--", expr);
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				return new Java.Crement(location, "--", expr.createLValue(ctx));
			}
		}
	}

	
	/**
	 * A return statement that may carry a finally statement to run before it.
	 */
	public static final class Return extends Stmt {
		private final Expr	expr;
		
		private Stmt finallyStmt = null;
		private final boolean stayInP;

		public Return() {
			expr = null;
			stayInP = false;
		}

		public Return(final Expr expr) {
			this.expr = expr;
			this.stayInP = false;
		}

		public Return(final Expr expr, final boolean stayInParent) {
			this.expr = expr;
			this.stayInP = stayInParent;
		}

		@Override
		public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
			refactored();
			if ((expr != null) && (!expr.isRefactored())) {
				expr.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
			}
		}

		@Override
		public boolean	stayInParent() {
			return stayInP;
		}

		@Override
		public boolean	hasReturn() {
			return true;
		}

		@Override
		public Expr	getRetVal() {
			return expr;
		}

		@Override
		public Java.BlockStatement createBlockStatement(final OptimizationContext ctx) throws CompileException {
			// The finally statement runs before the return expression is evaluated, so anything it
			// changes is seen by the returned value. The block is wrapped in if (true) because
			// Java's reachability rules treat an if statement as able to complete normally. A bare
			// block ending in return would make any statements generated after it fail to compile
			// as unreachable.
			if(finallyStmt == null) return new Java.ReturnStatement(location, expr == null ? null : expr.createRValue(ctx));
			else {
				// run the finally statement before returning, wrapped in an always-true if
				Java.Block block = new Java.Block(location);
				block.addStatement(finallyStmt.createBlockStatement(ctx));
				block.addStatement(new Java.ReturnStatement(location, expr == null ? null : expr.createRValue(ctx)));
				Java.IfStatement fakeIf = new Java.IfStatement(location, new Java.BooleanLiteral(location, "true"), block, null );
				return fakeIf;
			}
		}
		
		/**
		 * This may be set only once; a second call trips the assertion.
		 */
		private void setFinally(Stmt stmt) {
			assert finallyStmt == null:"already set  to " + finallyStmt;
			this.finallyStmt = stmt;
		}
}

	

	
	
	
	////////////////////////// start of public API methods //////////////////////////
	
	
	
	public static StaticMethodCall staticCall(final Class<?> calleeClass, final String method, final Expr... exprs) {
		// Only the method name and parameter count are checked, among the public methods that
		// getMethods() returns, including inherited ones. The first match is enough, so overloads
		// with the same arity are not told apart.
		for (final java.lang.reflect.Method m : calleeClass.getMethods()) {
			if (m.getName().equals(method) && (m.getParameterTypes().length == exprs.length)) {
				return new StaticMethodCall(Type.forClass(calleeClass), method, exprs);
			}
		}

		// When no method matches, this fails immediately instead of producing a call that would
		// not compile later.
		throw new RuntimeException(MessageFormat.format("Could not find method {0}.{1} with arity {2} to call",
				calleeClass.getCanonicalName(), method, Integer.valueOf(exprs.length)));
	}
}
