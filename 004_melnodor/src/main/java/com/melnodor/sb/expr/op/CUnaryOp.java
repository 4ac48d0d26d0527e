/*
 * Expressions for the prefix operators +, - and !, each with one child, and each taking the
 * child's type as its own type. Code generation computes the child once and yields a value whose
 * first component applies the operator to the parenthesized operand. Not replaces this with a
 * null-aware boolean negation. Equality and hashing extend the base versions with the operator
 * string, and the hash is computed once and then cached.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

public abstract class CUnaryOp extends CExpr {

    /**
     * The operator text, used both in the generated code and in the string form.
     */
    private final String javaOp;

    CUnaryOp(Location loc, AggregateExpr arg, String javaOp) {
        super(loc, arg.getType(), arg);
        this.javaOp = javaOp;
    }

    @Override
    protected String getStringRepImpl() {
        return javaOp + printChild(0);
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Two expressions are equal only when both are unary ops with the same operator text and
        // are also equal as base expressions. So Plus and Minus of the same child are not equal.
        if (o instanceof CUnaryOp) {
            CUnaryOp that = (CUnaryOp) o;
            return super.exprEquals(o) && Util.equals(this.javaOp, that.javaOp);
        }
        return false;
    }

    private int hashVal = 0;
    private boolean computed = false;

    @Override
    public int exprHashCode() {
        // The hash is computed on the first call and reused afterwards. It combines the base hash
        // with the operator's hash by XOR.
        if (computed) {
            return hashVal;
        }
        computed = true;
        return hashVal = super.exprHashCode() ^ javaOp.hashCode();
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public double getPrecedence() {
        return 100.0;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
        // A child is required to have the same precedence as this operator itself.
        return 100.0;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        final CValue expr = getOnlyChild().calculate(block);
        // The operand of a unary op must be primitive:
        assert expr.getType() instanceof CPrimitiveType;

        return new CValue(getLocation(), getType()) {
            @Override
            public String getStringRepImpl() {
                return CUnaryOp.this.getStringRep();
            }
            
            @Override
            public CG.Expr componentRef(int i) {
                if (i == 0) {
                    return CG.UnaryOp.getInstance(javaOp,
                            new CG.Parens(expr.toExternalExpression(block)));
                } else {
                    return expr.componentRef(i);
                }
            }
        };
    }

    public static class Plus extends CUnaryOp {
        public Plus(Location loc, AggregateExpr op) {
            super(loc, op, "+");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Plus(getLocation(), children.get(0));
        }
    }

    public static class Minus extends CUnaryOp {
        public Minus(Location loc, AggregateExpr op) {
            super(loc, op, "-");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Minus(getLocation(), children.get(0));
        }
    }

    /**
     * Works on booleans that can be null, so it replaces the base code generation instead of
     * applying ! directly.
     */
    public static class Not extends CUnaryOp {
        public Not(Location loc, AggregateExpr op) {
            super(loc, op, "!");
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            final CValue expr = getOnlyChild().calculate(block);

            return new CValue(getLocation(), getType()) {

                @Override
                public String getStringRepImpl() {
                    return Not.this.getStringRep();
                }

                @Override
                public CG.Expr componentRef(int i) {
                    // Negates by XOR with TRUE, so a true operand gives false and a false one
                    // gives true. When the operand's null test holds, the ternary yields NULL_EXPR
                    // instead. The same expression is returned for every component index.
                    CG.Expr ret = CG.Op.BIT_XOR(CBoolType.TRUE_EXPR, CType.BOOL.value(expr));
                    ret = new CG.Op.Ternary(expr.nullExpr(), CBoolType.NULL_EXPR, ret);
                    // The cast puts the result in the same type as the TRUE_EXPR constant.
                    return ret.cast(CBoolType.TRUE_EXPR.getType());
                }
            };
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Not(getLocation(), children.get(0));
        }
    }

}
