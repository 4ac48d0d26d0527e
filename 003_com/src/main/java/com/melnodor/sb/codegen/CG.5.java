package com.melnodor.sb.codegen;
import com.melnodor.sb.util.Msg;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class CG {

	/**
	 * Null literal
	 */
	public static final Expr Null = new Null();

	/**
	 * Boolean literal
	 */
	public static final Expr BOOL_TRUE = CG.literal(true), BOOL_FALSE = CG.literal(false);
	
	/**
	 * Shared zero returned by SUM for an empty list.
	 */
	private static final Expr INT_0 = CG.literal(0);

	public static interface Assignable {
		Stmt assign(Expr expr);
	}

	public static final class Null extends Expr {
		public Null() {
			super(Type.NULL);
		}

		@Override
		protected Expr toType(Type type) {
			// null is valid for any reference type, so conversion leaves it unchanged.
			return this;
		}

		@Override
		public String toString() {
			return "null";
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			return new Java.NullLiteral(location, "null");
		}
		
		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
			// nothing to do
		}

	}

	public static abstract class Op extends Expr {

		public static final class Equal extends EqualityOp {
			public Equal(Expr left, Expr right) {
				super("==", left, right);
			}

			protected Expr negate() {
				return new NotEqual(left, right);
			}

			protected Expr calculate(String op, Literal left, Literal right) {
				// The same Literal instance on both sides is always equal, so values are not
				// inspected.
				if (left == right) {
					return BOOL_TRUE;
				}

				Object lval = left.getValue(), rval = right.getValue();

				// Numbers of different boxed types compare by their double value, so an int 1
				// equals a double 1.0.
				if (lval instanceof Number && rval instanceof Number) {
					return ((Number) lval).doubleValue() == ((Number) rval)
							.doubleValue() ? BOOL_TRUE : BOOL_FALSE;
				}

				if (lval instanceof Boolean && rval instanceof Boolean) {
					return lval == rval ? BOOL_TRUE : BOOL_FALSE;
				}

				// Any other pairing, such as a string or a null value, is not folded and fails
				// code generation.
				throw new Error("incompatible values " + lval + ' ' + rval);
			}
		}
		
		public static final class EqualNotNull extends EqualityOp {
			public EqualNotNull(Expr left, Expr right) {
				super("<=>", left, right);
			}

			protected Expr negate() {
				// There is no null-safe inequality operator, so the negation wraps this node in
				// Not instead of building a sibling class.
				return new Not(this);
			}
			
			protected Expr calculate(String op, Literal left, Literal right) {
				if (left == right) {
					return BOOL_TRUE;
				}

				Object lval = left.getValue(), rval = right.getValue();
				// Null-safe rules: null <=> null is true, and null against a non-null value is
				// false. Two non-null values fall through to the numeric and Boolean checks.
				if (lval == rval) return BOOL_TRUE;
				if ((lval == null) != (rval == null)) return BOOL_FALSE;

				if (lval instanceof Number && rval instanceof Number) {
					return ((Number) lval).doubleValue() == ((Number) rval)
							.doubleValue() ? BOOL_TRUE : BOOL_FALSE;
				}

				if (lval instanceof Boolean && rval instanceof Boolean) {
					return lval == rval ? BOOL_TRUE : BOOL_FALSE;
				}

				throw new Error("incompatible values " + lval + ' ' + rval);
			}
			
			/**
			 * The "<=>" operator string is not Java, so the emitted code uses plain "==". The
			 * null-safe meaning applies only when both operands are literals and are folded in
			 * calculate.
			 */
			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt)
					throws CompileException {
				return new Java.BinaryOperation(location, left
						.createRValue(opCtxt), "==", right.createRValue(opCtxt));
			}
		}

		public static final class NotEqual extends EqualityOp {
			public NotEqual(Expr left, Expr right) {
				super("!=", left, right);
			}

			protected Expr negate() {
				// Unlike Equal.negate, this goes through isEqualTo, which may fold or specialise
				// the comparison.
				return EQ(left, right);
			}

			protected Expr calculate(String op, Literal left, Literal right) {
				if (left == right) {
					return BOOL_FALSE;
				}

				Object lval = left.getValue(), rval = right.getValue();

				if (lval instanceof Number && rval instanceof Number) {
					return ((Number) lval).doubleValue() != ((Number) rval)
							.doubleValue() ? BOOL_TRUE : BOOL_FALSE;
				}

				if (lval instanceof Boolean && rval instanceof Boolean) {
					return lval != rval ? BOOL_TRUE : BOOL_FALSE;
				}

				throw new Error("incompatible values " + lval + ' ' + rval);
			}
		}

		public static final class InstanceOf extends Expr {
			public Expr expr;
			
			public final Type compareType;
			
			public InstanceOf(Expr expr, Class<?> compareClass) {
				this.expr = expr;
				this.compareType = Type.forClass(compareClass);
			}
			
			public InstanceOf(Expr expr, Type compareType) {
				this.expr = expr;
				this.compareType = compareType;
			}
			
			@Override
			public void refactorStatement(RefactorContext context, Type type,
					Expr ins, boolean isStatic) {
				// The node marks itself before descending. Children already marked are skipped, so
				// a subexpression shared by several parents is refactored once.
				refactored();
				if (!expr.isRefactored()) {
					expr.refactorStatement(context, type, ins, isStatic);
				}
			}

			public final Type getType() {
				return Type.BOOLEAN;
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return new Java.Instanceof(location,
						expr.createRValue(opCtxt), JaninoUtil.convertType(
								compareType, opCtxt));
			}
		}

		public static class EqualityOp extends BinaryOp {
			protected EqualityOp(String op, Expr left, Expr right) {
				super(op, left, right);
			}

			public final Type getType() {
				return Type.BOOLEAN;
			}

		}

		public static final class And extends BinaryOp {
			public And(Expr left, Expr right) {
				super("&&", left, right);
			}

			static Expr getInstance(Expr left, Expr right) {
				// false && x is folded to false and x && true to x. The test is by reference
				// against the shared constants, so a condition that is only equal to them is not
				// folded. x && false is also left unfolded.
				if (left == BOOL_FALSE || right == BOOL_TRUE) {
					return left;
				}
				return left == BOOL_TRUE ? right : new And(left, right);
			}

			public Type getType() {
				return Type.BOOLEAN;
			}

			protected Expr negate() {
				// De Morgan: !(a && b) becomes !a || !b, with each side negated recursively and
				// simplified through getInstance.
				return Or
						.getInstance(left.negate(), right.negate());
			}

			protected Expr calculate(String op, Literal left, Literal right) {
				// Three-valued logic: false wins over Null, so Null && false is false. Null &&
				// true is Null, and only true && true is true.
				return BOOL_FALSE == left || right == BOOL_FALSE ? BOOL_FALSE
						: left == Null || right == Null ? Null : BOOL_TRUE;
			}
		}

		public static final class Or extends BinaryOp {
			public Or(Expr left, Expr right) {
				super("||", left, right);
			}

			protected Expr negate() {
				return And
						.getInstance(left.negate(), right.negate());
			}

			static Expr getInstance(Expr left, Expr right) {
				// false || x gives x, true || x gives true, and x || false gives x. As in And,
				// only the shared constants are recognised.
				if (left == BOOL_FALSE) {
					return right;
				}
				return (left == BOOL_TRUE || right == BOOL_FALSE) ? left
						: new Or(left, right);
			}

			protected Expr calculate(String op, Literal left, Literal right) {
				// Three-valued logic: true wins over Null, so Null || true is true. Null || false
				// is Null.
				return left == BOOL_TRUE || right == BOOL_TRUE ? BOOL_TRUE
						: left == Null || right == Null ? Null : BOOL_FALSE;
			}

			public Type getType() {
				return Type.BOOLEAN;
			}
		}

		public static final class Not extends UnaryOp {
			public Not(Expr expr) {
				super("!", expr);
			}

			protected Expr negate() {
				return expr;
			}
			
			public void refactorStatement(RefactorContext context, Type type,
					Expr ins, boolean isStatic) {
				refactored();
				if (!expr.isRefactored()) {
					expr.refactorStatement(context, type, ins, isStatic);
				}
			}

			protected Expr calculate(String op, Literal value) {
				// With assertions disabled, any non-FALSE literal, including Null, folds to false.
				assert value == BOOL_FALSE || value == BOOL_TRUE;
				return value == BOOL_FALSE ? BOOL_TRUE : BOOL_FALSE;
			}
		}

		static abstract class RelOp extends BinaryOp {
			public RelOp(String op, Expr left, Expr right) {
				super(op, left, right);
			}

			abstract boolean calculate(double lft, double rgt);
			
			protected Expr calculate(String op, Literal left, Literal right) {
				// Both literals must hold Numbers, or the cast throws. The comparison is done in
				// double.
				Number ln = (Number) left.getValue(), rn = (Number) right.getValue();
				return CG.literal(calculate(ln.doubleValue(), rn.doubleValue())); 
			}

			public final Type getType() {
				return Type.BOOLEAN;
			}
		}

		public static final class LT extends RelOp {
			public LT(Expr left, Expr right) {
				super("<", left, right);
			}

			protected Expr negate() {
				return new Op.GTE(left, right);
			}
			
			boolean calculate(double lft, double rgt) {
				return lft < rgt;
			}
		} 

		public static final class LTE extends RelOp {
			public LTE(Expr left, Expr right) {
				super("<=", left, right);
			}

			protected Expr negate() {
				return new Op.GT(left, right);
			}
			
			boolean calculate(double lft, double rgt) {
				return lft <= rgt;
			}
		}
		
		public static Expr LTE(Expr arg1, Expr arg2) {
			return arg1.lessThanOrEqual(arg2);
		}
		
		public static Expr MATHMIN(Expr arg1, Expr arg2) {
			if (arg1 instanceof Literal && arg2 instanceof Literal) {
				Literal arg1s = (Literal) arg1;
				Literal arg2s = (Literal) arg2;
				// Folds only when both arguments are literals. The common type chooses int, long
				// or double min. Any other common type is an error, not a runtime call.
				Type type = BinaryOp.commonType(arg1s, arg2s);
				if (type.equals(Type.INT)) {
					return CG.literal(Math.min(arg1s.intValue(), arg2s.intValue()));
				}
				if (type.equals(Type.DOUBLE)) {
					return CG.literal(Math.min(arg1s.doubleValue(), arg2s.doubleValue()));
				}
				if (type.equals(Type.LONG)) {
					return CG.literal(Math.min(arg1s.longValue(), arg2s.longValue()));
				}
				throw new Error(Msg.format("MATHMIN({0}, {1}) called with non-numeric type {2}", arg1, arg2, type));
			} else {
				return new StaticMethodCall(Math.class, "min", arg1, arg2);
			}
		}
		
		
		public static Expr MATHMAX(Expr arg1, Expr arg2) {
			if (arg1 instanceof Literal && arg2 instanceof Literal) {
				Literal arg1s = (Literal) arg1;
				Literal arg2s = (Literal) arg2;
				// Same folding rules as MATHMIN, using max.
				Type type = BinaryOp.commonType(arg1s, arg2s);
				if (type.equals(Type.INT)) {
					return CG.literal(Math.max(arg1s.intValue(), arg2s.intValue()));
				}
				if (type.equals(Type.DOUBLE)) {
					return CG.literal(Math.max(arg1s.doubleValue(), arg2s.doubleValue()));
				}
				if (type.equals(Type.LONG)) {
					return CG.literal(Math.max(arg1s.longValue(), arg2s.longValue()));
				}
				throw new Error(Msg.format("MATHMAX({0}, {1}) called with non-numeric type {2}", arg1, arg2, type));
			} else {
				return new StaticMethodCall(Math.class, "max", arg1, arg2);
			}
		}

		public static final class GT extends RelOp {
			public GT(Expr left, Expr right) {
				super(">", left, right);
			}

			protected Expr negate() {
				return new Op.LTE(left, right);
			}
			
			boolean calculate(double lft, double rgt) {
				return lft > rgt;
			}
		}

		public static final class GTE extends RelOp {
			public GTE(Expr left, Expr right) {
				super(">=", left, right);
			}

			protected Expr negate() {
				return new LT(left, right);
			}
			
			boolean calculate(double lft, double rgt) {
				return lft >= rgt;
			}
		}

		public static final class BinArithOp extends BinaryOp {
			final String op;

			private BinArithOp(String op, Expr left, Expr right) {
				super(op, left, right);
				BinaryOpCalculator.getInstance(op);
				this.op = op;
			}

			public Type getType() {
				// The result type is the common type of the two operands, not of the operator.
				return commonType(left, right);
			}

			protected Expr calculate(String op, Literal left, Literal right) {
				return BinaryOpCalculator.calculate(op, left, right);
			}
		}
		
		public static final class LShift extends ShiftOp {
			public LShift(Expr left, Expr right) {
				super("<<", left, right);
			}


			@Override
			long calculate(long lft, int rgt) {
				return lft << rgt;
			}
			

			@Override
			int calculate(int lft, int rgt) {
				return lft << rgt;
			}
			
		}

		
		public static final class ArrayRef extends BinaryOp implements Assignable {
			public ArrayRef(Expr left, Expr right) {
				// The operator is null because the node emits an array access, not a binary
				// operation.
				super(null, left, right);
				assert left != null;
				assert right != null;
			}

			public VarDecl getRight() {
				// The index is expected to be a VarDecl. Callers of getRight rely on that.
				assert right instanceof VarDecl : right;
				return (VarDecl) right;
			}

			public Expr getLeft() {
				return left;
			}

			public Stmt assign(final Expr expr) {
				return new Stmt() {
					public void refactorStatement(RefactorContext context,
							Type type, Expr ins, boolean isStatic) {
						// Refactors the array reference and the assigned value. Either one is
						// skipped if another path has already processed it.
						refactored();
						if (!ArrayRef.this.isRefactored()) {
							ArrayRef.this.refactorStatement(context, type, ins, isStatic);
						}
						if (!expr.isRefactored()) {
							expr.refactorStatement(context, type, ins, isStatic);
						}
					}


					public Java.BlockStatement createBlockStatement(
							OptimizationContext opCtxt)
							throws CompileException {
						return new Java.ExpressionStatement(
								new Java.Assignment(location,
										ArrayRef.this.createLValue(opCtxt),
										"=", expr.createRValue(opCtxt)));
					}
				};
			}

			public Type getType() {
				// The type stays unknown (null) while the array's own type is unknown.
				return left.getType() == null ? null : left.getType()
						.arrayBaseType();
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt)
					throws CompileException {
				// An array access is valid both as a value and as an assignment target, so the
				// lvalue form is reused.
				return createLValue(opCtxt);
			}

			public Java.Lvalue createLValue(OptimizationContext opCtxt)
					throws CompileException {
				return new Java.ArrayAccessExpression(location, left
						.createRValue(opCtxt), right.createRValue(opCtxt));
			}
		}
		
		/**
		 * Assignment expression with the given operator, e.g. =, &=, |=
		 */
		public static class Assign extends Expr {
			private final Expr left;
			private final String op;
			private Expr right;

			public Assign(String op, Expr left, Expr right) {
				this.op = op;
				this.left = left;
				this.right = right;
			}
			
			public Assign(Expr left, Expr right) {
				this("=", left, right);
			}
			
			@Override
			public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
				refactored();
				
				if (!left.isRefactored()) {
					left.refactorStatement(context, type, ins, isStatic);
				}
				if (!right.isRefactored()) {
					right.refactorStatement(context, type, ins, isStatic);
				}
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return new Java.Assignment(location, left.createLValue(opCtxt), op, right.createRValue(opCtxt));
			}
		}
		
		public static final class BitOrAssign extends Assign {
			public BitOrAssign(Expr left, Expr right) {
				super("|=", left, right);
			}
		}
		public static final class BitAndAssign extends Assign {
			public BitAndAssign(Expr left, Expr right) {
				super("&=", left, right);
			}
		}

		public static Expr NOT(Expr expr) {
			return expr.negate();
		}

		public static Expr AND(Expr left, Expr right) {
			return Op.And.getInstance(left, right);
		}

		public static Expr OR(Expr left, Expr right) {
			return Op.Or.getInstance(left, right);
		}

		public static Expr EQ(Expr left, Expr right) {
			return left.isEqualTo(right);
		}

		public static Expr PREINCR(Expr expr) {
			return expr.preIncr();
		}

		public static Expr PREDECR(Expr expr) {
			return expr.preDecr();
		}
		

		/**
		 * Add 2 expressions without trying to fold the Literals
		 */
		public static Expr ADD_NO_FOLD(Expr left, Expr right) {
			// A node built here is still a "+" BinArithOp. A later ADD with a literal can
			// therefore fold into it.
			return new Op.BinArithOp("+", left, right);
		}

		/*
		 * Add 2 expressions
		 */
		public static Expr ADD(Expr left, Expr right) {
			boolean leftLiteral = (left instanceof Literal);
			boolean rightLiteral = (right instanceof Literal);
			if (leftLiteral && rightLiteral) {
				return BinaryOpCalculator.ADD_CALC.calculate(
						(Literal) left, (Literal) right);
			} else if (leftLiteral) {
				// A right-hand literal is also moved to the left, so ADD(x, 2) yields 2 + x.
				return foldAddExprs((Literal) left, right);
			} else if (rightLiteral) {
				return foldAddExprs((Literal) right, left);
			} else {
				return new Op.BinArithOp("+", left, right);
			}
		}

		/**
		 * left is already known to be a Literal.
		 * Try to fold the right expression into it.
		 */
		private static Expr foldAddExprs(Literal left, Expr right) {
			// Folding assumes + is associative and commutative for these operands. 1 + (2 + x)
			// becomes 3 + x, and 1 + (x + 2) also becomes 3 + x, with the literal moved to the
			// front.
			if (right instanceof Op.BinArithOp) {
				Op.BinArithOp arithRight = (Op.BinArithOp) right;
				if ("+".equals(arithRight.op)) {
					if (arithRight.left instanceof Literal) {
						// fold constants together.
						return ADD(BinaryOpCalculator.ADD_CALC.calculate(
								left, (Literal) arithRight.left), arithRight.right);
					}
			
					if (arithRight.right instanceof Literal) {
						// fold constants together.
						return ADD(BinaryOpCalculator.ADD_CALC.calculate(
								left, (Literal) arithRight.right), arithRight.left);
					}
				}
			}
			// no folding possible.
			return new Op.BinArithOp("+", left, right);		
		}        

		/*
		 * ADD(a, b, c, d) => ADD(ADD(ADD(a,b),c),d).
		 */
		public static Expr ADD(Expr arg0, Expr... rest) {
			// With no further arguments, arg0 is returned as is.
			Expr sum = arg0;
			for (Expr arg : rest) {
				sum = ADD(sum, arg);
			}
			return sum;
		}
		
		/*
		 * Return the sum of all Exprs added from left to right.
		 * SUM([a, b, c, d, e]) => ADD(ADD(ADD(ADD(a,b),c),d),e) .
		 */
		public static Expr SUM(List<Expr> exprList) {
			// An empty list sums to the shared int zero. A one-element list returns that element
			// unchanged.
			if (exprList.isEmpty()) {
				return INT_0;
			}
			Iterator<Expr> exprs = exprList.iterator();
			Expr sum = exprs.next();
			while (exprs.hasNext()) {
				sum = ADD(sum, exprs.next());
			}
			return sum;
		}
		
		public static Expr SUM(Expr... exprs) {
			return SUM(Arrays.asList(exprs));
		}
		
		public static Expr TERNARY(Expr cond, Expr t, Expr f) {
			// Parentheses are stripped first, so a wrapped constant condition still selects t or f
			// directly.
			cond = cond.removeParenthesis();
			return cond == BOOL_TRUE ? t : cond == BOOL_FALSE ? f : new Ternary(cond, t, f);
		}

		public static Expr SUBSTRACT(Expr left, Expr right) {
			return new Op.BinArithOp("-", left, right);
		}

		public static Expr DIVIDE(Expr left, Expr right) {
			return new Op.BinArithOp("/", left, right);
		}

		public static Expr MULTIPLY(Expr left, Expr right) {
			return new Op.BinArithOp("*", left, right);
		}

		public static Expr MOD(Expr left, Expr right) {
			return new Op.BinArithOp("%", left, right);
		}

		public static Expr BIT_AND(Expr left, Expr right) {
			return new Op.BinArithOp("&", left, right);
		}

		public static Expr BIT_OR(Expr left, Expr right) {
			return new Op.BinArithOp("|", left, right);
		}

		public static Expr BIT_XOR(Expr left, Expr right) {
			return new Op.BinArithOp("^", left, right);
		}

		public static Expr LSHIFT(Expr left, Expr right) {
			return new Op.BinArithOp("<<", left, right);
		}

		public static Expr RSHIFT(Expr left, Expr right) {
			return new Op.BinArithOp(">>", left, right);
		}

		public static Expr UNSIGNED_RSHIFT(Expr left, Expr right) {
			return new Op.BinArithOp(">>>", left, right);
		}

	}

}
