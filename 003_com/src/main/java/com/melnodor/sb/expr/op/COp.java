package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Represents an object that knows how to instantiate an operator
 * to compute the given application to the types.
 * </p>
 * instantiate() should coerce the arguments as needed
 */
public abstract class COp
{
    /**
     * Used as the name of CopBasedCExpr nodes and in error messages.
     */
    protected abstract String getFunctionName();
    
    /**
     * Instantiate an expression using this function
     * @param loc The location of the function reference (cannot be null)
     * @param ctxt the context
     * @param args the arguments
     */
    public AggregateExpr instantiate
        (String                          typeName,
         Location                        loc,
         ExprContext                     ctxt,
         AggregateExpr                     []args)
        throws ExprException
    {
        // typeName is ignored by default. CTupleOp overrides this overload so the name reaches the
        // tuple schema.
        return instantiate(loc, ctxt, args);
    }

    /**
     * Instantiate an expression using this function
     * @param loc The location of the function reference (cannot be null)
     * @param ctxt the context
     * @param args the arguments
     */
    public abstract AggregateExpr instantiate
        (Location                        loc,
         ExprContext                     ctxt,
         AggregateExpr                     []args)
        throws ExprException;

    /**
     * Return a "score" for the combination of these arguments.
     * The lower the score, the more desirable (closer to what the programmer
     * probably intended). 0 = perfect match;  Long.MAX_VALUE = need a coercion
     * that may lose data, or cannot be done at all
     *
     * </p><em>DO NOT CHANGE ARGS</em>
     *
     */
    public abstract long score(TypedExpr []args, boolean canCoerceAll);

    /**
     * Return a "score" for the combination of these arguments.
     * The lower the score, the more desirable (closer to what the programmer
     * probably intended). 0 = perfect match;  Long.MAX_VALUE = need a coercion
     * that may lose data, or cannot be done at all
     *
     * </p><em>DO NOT CHANGE ARGS</em>
     *
     * @param failMessage if the score is Long.MAX_VALUE, and failMessage[0] is not null
     *  the implementation MAY put a better error message into it
     */
    public long score(TypedExpr []args, String []failMessage, boolean canCoerceAll) 
    {
        // The default never writes failMessage, so the caller falls back to its generic
        // incompatible-types message.
        return score(args, canCoerceAll);
    }

    /**
     * Inner, not static, so instances can reach the enclosing COp for its function name and for
     * re-instantiation.
     */
    public abstract class CopBasedCExpr
        extends AbstractAggregateExprs.InstanceNamedCFunction
    {
        /**
         * Kept only so that copyWithDifferentChildren can run instantiate again in the same
         * context.
         */
        private final ExprContext ctxt;
        
        protected CopBasedCExpr
            (Location                        loc,
             ExprContext                     ctxt,
             CType                           type,
             AggregateExpr                     ... args)
        {
            super(COp.this.getFunctionName(), loc, type, args);
            this.ctxt = ctxt;
        }
        
        @Override
        public final AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
        {
            // Copies go back through instantiate, so argument checks run again on the new
            // children. The result may be a different node than this one.
            return COp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[children.size()]));
        }

        /**
         * Redeclared abstract so every anonymous subclass must state its purity explicitly.
         */
        @Override
        public abstract boolean isPurelyFunctional();
    }
}
