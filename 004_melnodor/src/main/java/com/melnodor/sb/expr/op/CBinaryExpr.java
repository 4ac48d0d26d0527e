/*
 * Serves as the base for two-child expressions: it stores a fixed precedence and supplies
 * type-check helpers that throw IllegalArgumentException. Concat is an op-table entry for string
 * "+". It coerces both arguments to strings and builds an anonymous expression node. That node
 * either generates concatenation code that is skipped when either side is null, or evaluates the
 * concatenation directly, giving null when either side is null.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * A representation of a binary expression is a CExpr.
 */
public abstract class CBinaryExpr extends CExpr {

    private final double precedence;

    protected CBinaryExpr(Location loc, CType type, AggregateExpr left, AggregateExpr right, double precedence) {
        super(loc, type, left, right);
        this.precedence = precedence;
    }

    @Override
    public double getPrecedence() {
        return this.precedence;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
        // The right child is asked for one more than the left. With precedence 70, the left needs
        // 70 and the right 71, so a right operand at the same level is treated differently from a
        // left one.
        return this.precedence + childNum;
    }

    private CType getLeftType() {
        return getLeftChild().getType();
    }

    private CType getRightType() {
        return getRightChild().getType();
    }

    protected final void requireSameTypes() {
        // This compares the classes of the two type objects, not their equality, so any two types
        // of the same class pass.
        if (this.getLeftType().getClass() != this.getRightType().getClass()) {
            throw new IllegalArgumentException("arguments to " + this.getClass().getName()
                    + " are of different types");
        }
    }

    protected final void badTypes() {
        throw new IllegalArgumentException(Msg.format("{0} cannot take arguments of type {1}/{2}",
                this.getClass().getName(), this.getLeftType(), this.getRightType()));
    }

    public static class Concat extends CTypedOp {

        public Concat(CType l, CType r) {
            super("+", Util.asArray(l, r));
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException {

            // Both sides are coerced, so a non-string argument accepted by one of the entries with
            // a null slot is turned into a string before concatenation.
            AggregateExpr left = COpTable.coerceToString(args[0]);
            AggregateExpr right = COpTable.coerceToString(args[1]);

            return new COp.CopBasedCExpr(loc, ctxt, CType.STRING, left, right) {
                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public String getFunctionName() {
                    // When exotic identifiers are handled, the node reports "+" as its name
                    // instead of the inherited name.
                    if (ExprUtil.isHandleExoticIdentifiers()) return "+";
                    return super.getFunctionName();
                }

                @Override
                protected CValue calculateImpl(GenerationContext block) {
                    final CValue left = this.getChild(0).calculate(block);
                    final CValue right = this.getChild(1).calculate(block);
                    CVarDecl res = new CVarDecl(CType.STRING);
                    res.add(block);
                    // The concatenation is generated only in the context returned for the case
                    // where neither side is null.
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(
                                    block,
                                    CG.Op.OR(left.nullExpr(), right.nullExpr()),
                                    res
                           );

                    res.assignFrom(nonNullCtxt,                                                    
                            StrGen.toCV(StrGen.toCG(left).call("concat", StrGen.toCG(right))));
                    return res;
                }

                @Override
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                    // The casts expect each child to give a String or null. A null on either side
                    // gives null here, not the text "null" that Java's + would produce.
                    final String left = (String)this.getLeftChild().getCurrentValue(env);
                    final String right = (String)this.getRightChild().getCurrentValue(env);
                    if (left == null || right == null)
                        return null;
                    return left + right;

                }
            };
        }

        @SuppressWarnings("unchecked")
        public static <K> void addToOpTable(K key, COpTable<K> ops) {
            // Three entries are registered under the same key: string with string, and string with
            // null in the first or in the second slot of the parameter list.
            ops.add(key, new Concat(CType.STRING, CType.STRING));
            ops.add(key, new Concat(null, CType.STRING));
            ops.add(key, new Concat(CType.STRING, null));
        }

    }

}
