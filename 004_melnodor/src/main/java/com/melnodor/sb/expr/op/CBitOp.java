package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * Bit operations for ints and longs.
 */
public class CBitOp {

    // parameter lists of two ints and of two longs
    public static final CType[] INT2 = { CType.INT, CType.INT };

    public static final CType[] LONG2 = { CType.LONG, CType.LONG };

    /**
     * Inherits CArithOp's result typing, numeric check and null propagation; javaOp is emitted as
     * the Java operator.
     */
    private static class CBitArithOp extends CArithOp {
        protected String name;

        protected CBitArithOp(Location loc, String name, AggregateExpr left, AggregateExpr right, String javaOp) {
            // The precedence passed here is unused, because both precedence methods are overridden
            // below.
            super(loc, left, right, javaOp, 0);
            this.name = name;
        }

        @Override
        public String getStringRepImpl() {
            return Msg.formatSourceCode("{0}({1}, {2})", this.name, this.getLeftChild().getStringRep(), this
                    .getRightChild().getStringRep());
        }

        public CArithOp copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new CBitArithOp(this.getLocation(), this.name, children.get(0), children.get(1), this.javaOp);
        }

        @Override
        public boolean exprEquals(TypedExpr o) {

            if (o instanceof CBitArithOp) {
                CBitArithOp that = (CBitArithOp)o;
                return super.exprEquals(o)
                && Util.equals(this.name, that.name);
            }

            return false;
        }

        private boolean computed = false;
        private int hashVal = 0;

        @Override
        public int exprHashCode() {
            if (computed) return hashVal;
            // The name is mixed in so that ops sharing a javaOp still hash by their function name.
            hashVal = super.exprHashCode() ^ this.name.hashCode();
            computed = true;
            return hashVal;
        }

        /**
         * These ops print as function calls such as bitand(a, b), so they bind tightest. Their
         * children never need parentheses, which is why the required precedence is 0.
         */
        @Override
        public double getPrecedence() {
            return Double.MAX_VALUE;
        }

        @Override
        public double getPrecedenceRequiredForChild(int childNum) {
            return 0;
        }
    }

    /**
     * Computes the bitwise and of the two arguments.
     */
    public static class And extends CBitArithOp {
        public static final String NAME = "bitand";

        public And(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "&");
        }
    }

    /**
     * Computes the bitwise or of the two arguments.
     */
    public static class Or extends CBitArithOp {
        public static final String NAME = "bitor";

        public Or(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "|");
        }
    }

    /**
     * Computes the bitwise xor of the two arguments.
     */
    public static class Xor extends CBitArithOp {
        public static final String NAME = "bitxor";

        public Xor(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "^");
        }
    }

    /**
     * Shifts the first argument left by the number of bits given in the second argument.
     */
    public static class LShift extends CBitArithOp {
        public static final String NAME = "lshift";

        public LShift(Location loc, AggregateExpr left, AggregateExpr right) {
            // Java masks the shift count, to the low 5 bits for int and 6 for long, so lshift(1,
            // 33) on ints gives 2.
            super(loc, NAME, left, right, "<<");
        }
    }

    /**
     * Shifts the first argument right by the number of bits in the second argument. This is a signed right shift.
     */
    public static class RShift extends CBitArithOp {
        public static final String NAME = "rshift";

        public RShift(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, ">>");
        }
    }

    /**
     * Shifts the first argument right by the number of bits in the second argument. This is an unsigned shift.
     */
    public static class UnsignedRShift extends CBitArithOp {
        public static final String NAME = "unsignedrshift";

        public UnsignedRShift(Location loc, AggregateExpr left, AggregateExpr right) {
            // Zero-fills from the left, e.g. on int, -8 >> 1 is -4 but -8 >>> 1 is 2147483644.
            super(loc, NAME, left, right, ">>>");
        }
    }

    /**
     * Computes the bitwise not of the input.
     */
    public static class Not extends CUnaryOp {
        public static final String NAME = "bitnot";

        public Not(Location loc, AggregateExpr right) {
            // Emitted as the Java operator ~ but printed as bitnot(x).
            super(loc, right, "~");
        }

        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Not(this.getLocation(), children.get(0));
        }

        @Override
        public String getStringRepImpl() {
            return "bitnot(" + this.getOnlyChild().getStringRep() + ")";
        }
    }

}
