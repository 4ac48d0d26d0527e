/*
 * Builds expression nodes for addition, subtraction, multiplication, division and modulus, giving
 * each a numeric result type derived from its operand types. A node produces its value in two
 * ways: calculateImpl emits code through a GenerationContext, and calculateCurrentValue evaluates
 * it directly against a RuntimeEnv. In both, a null operand yields a null result. Division and
 * modulus extend the nested GenDiv rather than CArithOp; GenDiv adds a divisor-is-zero check that
 * throws EvalException and keeps integral operators from running on null operands. simplifyImpl
 * folds statically evaluable Plus, Minus and Times nodes into literals or into a throwing
 * expression.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CDoubleType;
import com.melnodor.sb.expr.type.CIntType;
import com.melnodor.sb.expr.type.CLongType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the various arithmetic expressions. It manages the
 * type promotion as well as the calculation itself.
 */
public class CArithOp extends CBinaryExpr {
    
    // string rep of the op for code-generation
    protected final String javaOp;

    protected CArithOp(Location loc,
                       AggregateExpr left,
                       AggregateExpr right,
                       String javaOp,
                       double precedence) {
        // The result type is the common supertype of both operand types; if that type is not
        // numeric, badTypes throws IllegalArgumentException and the node is never built.
        super(loc, Coercer.findSuperType(left.getType(), right.getType()), left, right, precedence);
        this.javaOp = javaOp;
        if (!this.getType().isNumeric()) badTypes();
    }

    @Override
    public Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // The left operand is read first, and a null there returns at once, so the right operand
        // is not evaluated at all in that case.
        Object left = getChild(0).getCurrentValue(env);
        if (left == null)
            return null;
        Object right = getChild(1).getCurrentValue(env);
        if (right == null)
            return null;

        // Each operand's own external expression type is passed, not the node's result type, so
        // the calculator sees the operands as they are before any promotion.
        return CG.Op.BinaryOpCalculator
                .calculate(this.javaOp, left, this.getChild(0).getType().getExternalExpressionType(), right, this
                        .getChild(1).getType().getExternalExpressionType());            
    }

    @Override
    protected String getStringRepImpl() {
        return printChild(0) + " " + this.javaOp + " " + printChild(1);
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    /**
     * Equally same if the same operators.
     */
    @Override
    public boolean exprEquals(TypedExpr o) {

        // Two nodes match only if the operator strings also match, so a Plus and a Minus over the
        // same children are different.
        if (o instanceof CArithOp) {
            CArithOp that = (CArithOp)o;
            return super.exprEquals(o)
            && Util.equals(this.javaOp, that.javaOp);
        }

        return false;
    }

    private boolean computed = false;
    private int hashVal = 0;

    @Override
    public int exprHashCode() {
        // The hash is computed on the first call and never reset; javaOp is final, so only the
        // children could change the value afterwards.
        if (computed) return hashVal;
        hashVal = super.exprHashCode() ^ javaOp.hashCode();
        computed = true;
        return hashVal;
    }

    /**
     * Construct a calculated value that is the result of an operation on
     * an lvalue and an rvalue. The result is a value of the given type,
     * null if either operand is null.
     * @param genCtxt the generation context
     * @param javaOp the Java operator to apply
     * @param type the result type
     * @param l the left operand
     * @param r the right operand
     * @return the calculated value
     */
    static final CValue calculate(GenerationContext genCtxt,
                                  String javaOp,
                                  CType type,
                                  CValue l,
                                  CValue r) {

        // The operator is applied to both operands without regard to null; nullness travels
        // separately as the OR of the two null flags. The type must be a CPrimitiveType, or the
        // cast below throws ClassCastException.
        CG.Expr value = CG.BinaryOp.getInstance(javaOp,
                l.toExternalExpression(genCtxt),
                r.toExternalExpression(genCtxt));

        return
        ((CPrimitiveType)type).createValue(
                genCtxt,                
                value,
                CG.Op.OR(l.nullExpr(), r.nullExpr()));        
    }

    @Override
    public CArithOp copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Rebuilding goes through the constructor, so the result type is derived from the new
        // children and checked again, while the operator and precedence are kept.
        return new CArithOp(this.getLocation(), children.get(0), children.get(1), this.javaOp, this.getPrecedence());
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The left child is calculated before the right, so its generated code comes first.
        CValue lft = this.getLeftChild().calculate(genCtxt);
        CValue rgt = this.getRightChild().calculate(genCtxt);
        return calculate(genCtxt, this.javaOp, this.getType(), lft, rgt);
    }

    /**
     * Operator to implement addition.
     */
    public static class Plus extends CArithOp {
        public Plus(Location loc, AggregateExpr left, AggregateExpr right) {
            // Plus and Minus share precedence 70, while Times, Div and Mod use 80, which makes two
            // levels.
            super(loc, left, right, "+", 70);
        }
    }

    /**
     * Operator to implement subtraction.
     */
    public static class Minus extends CArithOp {
        public Minus(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, left, right, "-", 70);
        }
    }

    /**
     * Operator to implement multiplication.
     */
    public static class Times extends CArithOp {
        public Times(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, left, right, "*", 80);
        }
    }

    /**
     * Generic error checking for modulus and division
     */
    private static abstract class GenDiv extends CBinaryExpr {

        protected GenDiv(Location loc, CType type, AggregateExpr left, AggregateExpr right, String javaOp) {
            super(loc, type, left, right, 80);
            this.javaOp = javaOp;
        }

        @Override
        protected String getStringRepImpl() {
            return printChild(0) + " " + this.javaOp + " " + printChild(1);
        }

        // mod or divide
        private final String javaOp;
        private int hashVal;

        @Override
        public boolean exprEquals(TypedExpr o) {
            if (o instanceof GenDiv) {
                GenDiv that = (GenDiv)o;
                return super.exprEquals(o)
                && Util.equals(this.javaOp, that.javaOp);
            }
            return false;
        }

        private boolean computed = false;
        
        @Override
        public int exprHashCode() {
            if (computed)
                return hashVal;
            computed = true;
            return hashVal = super.exprHashCode() ^ this.javaOp.hashCode();
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        public abstract String getDivisionByZeroMessage();

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue l = this.getLeftChild().calculate(genCtxt);
            CValue r = this.getRightChild().calculate(genCtxt);
            // For a double result, both operands are converted before the operator is applied.
            // Example: 7 / 2 with int operands has type DOUBLE through Div.makeType, so both
            // become 7.0 and 2.0 and the result is 3.5.
            if (this.getType() instanceof CDoubleType) {
                l = this.getType().coerceFrom(l);
                r = this.getType().coerceFrom(r);
            }
            CG.Expr lvalue = l.toExternalExpression(genCtxt);
            CG.Expr rvalue = r.toExternalExpression(genCtxt);
            boolean need0Checking = true;
            // A divisor known at generation time either emits the throw directly (when it is zero)
            // or removes the need for a runtime check (when it is nonzero). If static evaluation
            // fails, the exception is only logged at debug level and need0Checking stays true. A
            // static value that is not a Number, such as null, also leaves the check in place.
            if (r.isStaticallyEvaluatable()) {
                try {
                    Object num = r.getStaticValue();
                    if (num instanceof Number) {
                        if (((Number)num).doubleValue() == 0) {
                            // The throw sits inside an if on the literal true rather than standing
                            // bare, so Java does not treat the statements generated after it as
                            // unreachable; the null value returned is never reached at run time.
                            GenerationContext if0 = genCtxt.startIf(CG.literal(true));
                            if0.add(new CG.Throw(EvalException.class, CG.literal(this.getDivisionByZeroMessage())));
                            return this.getType().createNullValue();
                        } else {
                            need0Checking = false;
                        }
                    }
                } catch (ExprException ex) {
                    Msg.debug(ex);
                } catch (EvalException ex) {
                    Msg.debug(ex);
                }                
            }
            

            if (need0Checking) {
                // The runtime check throws only for a non-null divisor equal to the type's zero. A
                // null divisor skips it and yields a null result through the null flag.
                CG.Expr isZero =                
                CG.Op.AND(
                        CG.Op.NOT(r.nullExpr()),
                        CG.Op.EQ(rvalue, this.getType().zero().toExternalExpression(genCtxt)));

                CG.If zeroIfStmt = new CG.If();
                zeroIfStmt.addCondition(isZero).add(new CG.Throw(EvalException.class, CG.literal(this.getDivisionByZeroMessage())));
                genCtxt.add(zeroIfStmt);
            }

            // For int and long, the operator is only evaluated when both operands are non-null, because
            // integral division or modulus by zero throws ArithmeticException in Java.
            if (this.getType().equals(CType.INT) || this.getType() instanceof CLongType) {
                // Example: l null and r 5 give isNull true, so the value is the placeholder 0,
                // paired with a null flag. With both operands non-null, the real quotient or
                // remainder is used.
                CG.Expr isNull = CG.Op.OR(l.nullExpr(), r.nullExpr());
                CG.Expr value = new CG.Op.Ternary(isNull, this.getType().zero().toExternalExpression(genCtxt), CG.BinaryOp.getInstance(this.javaOp, lvalue,
                        rvalue));
                return ((CPrimitiveType)this.getType()).createValue(genCtxt, value, isNull);
            } else {
                // Double and other non-integral types use the shared calculate path, where the
                // operator is always evaluated; a zero divisor has already thrown above.
                return CArithOp.calculate(genCtxt, this.javaOp, this.getType(), l, r);
            }
        }

    }

    /**
     * Implentation for the Div operator.
     */
    public static class Div extends GenDiv {
        /**
         * Any mix of int and long operands gives DOUBLE, so integer division keeps its fraction;
         * any other pair uses the superset of the two types.
         */
        private static CType makeType(AggregateExpr left, AggregateExpr right) {
            final CType lt = left.getType();
            final CType rt = right.getType();
            if ((lt instanceof CIntType || lt instanceof CLongType) && (rt instanceof CIntType || rt instanceof CLongType) )
                return CType.DOUBLE;
            return lt.superset(rt);
        }

        public Div(Location loc, AggregateExpr left, AggregateExpr right) {
            // Note: we handle the case of division of two integers separately.
            super(loc, makeType(left, right), left, right, "/");
        }

        @Override
        public String getDivisionByZeroMessage() {
            return Messages.getString("CArithOp.DivisionByZeroException"); //$NON-NLS-1$
        }
        
        @Override
        public Div copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Div(this.getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * Implentation for the Mod operator.
     */
    public static class Mod extends GenDiv {
        public Mod(Location loc, AggregateExpr left, AggregateExpr right) {
            // Unlike Div, Mod keeps the superset type, so 7 % 2 with int operands stays int and
            // gives 1.
            super(loc, left.getType().superset(right.getType()), left, right, "%");
        }

        @Override
        public String getDivisionByZeroMessage() {
            return Messages.getString("CArithOp.ModuloByZeroException"); //$NON-NLS-1$
        }
        
    	@Override
        public Mod copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Mod(this.getLocation(), children.get(0), children.get(1));
        }
    }

    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
        // This applies only to CArithOp and its subclasses, since Div and Mod extend GenDiv. A
        // null static value becomes a typed null. An EvalException becomes a ThrowFunc carrying
        // its message, so the error is raised when the expression runs rather than during
        // simplification.
        if(isStaticallyEvaluatable() && allowLiteralsFolding()) {
            try {
                final Object simple = getStaticValue();
                if (simple == null) {
                    return getType().createNullValue();
                }
                return CValue.literal(getLocation(), simple, getType());
            } catch (EvalException ex) {
                return new CStandardFunctions.ThrowFunc(getLocation(), getType(), CValue.literal(ex.getMessage()));
            }
        }
        // Without folding, each child is simplified and the node is rebuilt, so the result type is
        // derived again from the simplified children.
        final List<AggregateExpr> simpleChildren = new ArrayList<AggregateExpr>();
        for (AggregateExpr child : getChildren()) {
            simpleChildren.add(child.simplify());
        }
        return copyWithDifferentChildren(simpleChildren);
    }

}
