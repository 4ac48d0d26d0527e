/*
 * An expression node for increment(x) and decrement(x) that emits a pre-increment or pre-decrement
 * on whatever generated variable or field its child evaluates to, and returns the child's value.
 * INCR and DECR are anonymous GetAndCrementOp subclasses that supply the operator through doWork;
 * every node they build forwards work to that doWork. The node keeps its op so that copies are
 * rebuilt through the same operator.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class GetAndCrement extends CExpr {
    
    public static final String INCR_NAME = "increment";
    public static final String DECR_NAME = "decrement";
    
    /**
     * increment(x) generates ++x; decrement(x) below generates --x.
     */
    public static final COp INCR = new GetAndCrementOp(INCR_NAME) {
        @Override
        protected CG.Expr doWork(CG.Expr expr) {
            return CG.Op.PREINCR(expr);
        }
    };
    public static final COp DECR = new GetAndCrementOp(DECR_NAME) {
        @Override
        protected CG.Expr doWork(CG.Expr expr) {
            return CG.Op.PREDECR(expr);
        }
    };
    
    private final String rep;
    /**
     * The op is used to name the function, to build the string representation, and to rebuild the
     * node in copyWithDifferentChildren.
     */
    private final GetAndCrementOp op;
    private static abstract class GetAndCrementOp extends COp {
        private final String name;

        private GetAndCrementOp(String name) {
            this.name = name;
        }
        
        @Override
        protected String getFunctionName() {
            return name;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            // Only the first argument is used; score returns 0 for any argument list.
            return instantiate(loc, args[0]);
        }
        
        protected abstract CG.Expr doWork(CG.Expr expr);
        
        protected AggregateExpr instantiate(Location loc, AggregateExpr arg) {
            return new GetAndCrement(loc, arg, this) {
                @Override
                protected CG.Expr work(CG.Expr arg) {
                    return GetAndCrementOp.this.doWork(arg);
                }
            };
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            return 0;
        }
    }

    public GetAndCrement(Location loc, AggregateExpr expr, GetAndCrementOp op) {
        super(loc, expr.getType(), expr);
        // The string representation is computed once, from the op's string form and the child's
        // representation.
        rep = op+"("+expr.getStringRep()+")";
        this.op = op;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue ret = getOnlyChild().calculate(genCtxt);
        
        CG.Expr val = ret.toExternalExpression(genCtxt);
        // only non-final variables and fields can be modified in place
        if((val instanceof CG.VarDecl && (! ((CG.VarDecl)val).isFinal())) || val instanceof CG.FieldRef) {
            // The operator expression is added as a statement on its own; its value is not used.
            genCtxt.add(work(val));
        } else {
            // When the target cannot be changed in place, a warning is generated into the code and
            // the value is returned unchanged.
            genCtxt.add(CG.msgWarn("The expr \""+getOnlyChild()+"\" cannot be "+op.getFunctionName()+"ed: "));
        }
        
        return ret;
    }
    
    protected abstract CG.Expr work(CG.Expr arg);

    @Override
    protected String getStringRepImpl() {
        return rep;
    }
    
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return op.instantiate(getLocation(), children.get(0));
    }

    @Override
    public final boolean isPurelyFunctional() {
        return false;
    }
    
}
