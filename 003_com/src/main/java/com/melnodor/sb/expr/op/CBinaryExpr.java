/*
 * Base for expressions computed from two child expressions; it stores a precedence and requires
 * children to reach it, with a higher bar for the right child. Helpers compare the children's type
 * classes or report bad types. The nested Concat operator registers string + for string operands
 * and for pairs where one side's type is given as null. It coerces both arguments to strings and
 * yields null when either side is null, both in generated code and in direct evaluation.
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
 * Base class for CExprs that are calculated as the binary operation of their children.
 * 
 */
public abstract class CBinaryExpr extends CExpr
{
    private final double precedence;
    
    protected CBinaryExpr(Location loc, CType type, AggregateExpr left, AggregateExpr right, double precedence)
    {
        super(loc, type, left, right);
        this.precedence = precedence;
    }
    
    @Override
    public double getPrecedence()
    {
        return precedence;
    }
    
    @Override
    public double getPrecedenceRequiredForChild(int childNum)
    {
        // The child number raises the bar: with precedence 5, the left child needs 5 and the right
        // child needs 6.
        return precedence + childNum;
    }
    
    private CType getLeftType()
    {
        return getLeftChild().getType();
    }
    
    private CType getRightType()
    {
        return getRightChild().getType();
    }

    /** Verify that left and right children have the same class, else throw an exception. */
    protected final void requireSameTypes()
    {
        // Compares the runtime classes of the two CType objects, not the types themselves.
        if (getLeftType().getClass() != getRightType().getClass())
            throw new IllegalArgumentException("arguments to " + getClass().getName() + " are of different types");
    }
    
    /** Report that the passed-in data types are incorrect for the operation. */
    protected final void badTypes()
    {
        throw new IllegalArgumentException(
                Msg.format("{0} cannot take arguments of type {1}/{2}",
                        getClass().getName(), getLeftType(), getRightType()));
    }
    

    
    

    
    /**
     * Typed operator used for string concatenation.
     */
    public static class Concat extends CTypedOp
    {
        public Concat(CType l, CType r)
        {
            super("+", Util.asArray(l, r));
        }
    
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException
        {
            // Both operands are coerced to string first, so the concatenation below sees only
            // strings.
            final AggregateExpr left = COpTable.coerceToString(args[0]);
            final AggregateExpr right = COpTable.coerceToString(args[1]);
            return new COp.CopBasedCExpr(loc, ctxt, CType.STRING, left, right)
            {
                @Override
                public boolean isPurelyFunctional()
                {
                    return true;
                }

                @Override
                public String getFunctionName()
                {
                    if (ExprUtil.isHandleExoticIdentifiers())
                        return "+"; // hack fix for anonymous +. Don't know why anonymous sometimes renames it.
                    else
                        return super.getFunctionName();
                }
                
                @Override
                protected CValue calculateImpl(GenerationContext block)
                {
                    CValue left = getChild(0).calculate(block);
                    CValue right = getChild(1).calculate(block);
                    
                    // The result variable is declared in the outer block before the null split, so
                    // both the null and the non-null paths share it.
                    CVarDecl res = new CVarDecl(CType.STRING);
                    res.add(block);
                    
                    // The concat is emitted only in the returned context, which holds the case
                    // where neither operand is null.
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(block, 
                            CG.Op.OR(left.nullExpr(), right.nullExpr()),
                            res);
                    
                    res.assignFrom(nonNullCtxt, StrGen.toCV(StrGen.toCG(left).call("concat", StrGen.toCG(right))));
                    return res;
                }
                
                @Override
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException
                {
                    String left = (String) getLeftChild().getCurrentValue(env);
                    String right = (String) getRightChild().getCurrentValue(env);
                    // Matches the generated code: a null on either side gives a null result
                    // instead of the text "null".
                    if (left == null || right == null)
                        return null;
                    return left + right;
                }
            };
        }

        public static <K> void addToOpTable(K key, COpTable<K> ops)
        {
            // Three entries: string with string, and string paired on either side with a null
            // type.
            ops.add(key, new Concat(CType.STRING, CType.STRING));
            ops.add(key, new Concat(null, CType.STRING));
            ops.add(key, new Concat(CType.STRING, null));
        }
    }
}
