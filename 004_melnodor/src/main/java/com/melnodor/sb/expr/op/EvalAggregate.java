/*
 * An aggregate window that evaluates an expression string over the tuples it receives. The first
 * accumulate call parses the expression against that tuple's schema, compiles it and creates an
 * evaluable. Every accumulate call then feeds the tuple's field values to that evaluable.
 * calculate passes the values of the last accumulated tuple to the evaluable and returns its
 * result. init clears all three cached fields, so the next accumulate compiles again. The nested
 * op maps the function name to this class and accepts only a string plus a tuple.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public class EvalAggregate extends AggregateWindow {
    private static final long serialVersionUID = -7862037609942698876L;
    
    /**
     * Compiled holder, its evaluable, and the field values of the latest tuple; all three stay
     * null until the first accumulate after init.
     */
    private Evaluator.Holder h = null;
    private Evaluator.Evaluable e = null;
    private Object[] lastArgs = null;

    @Override
    public void init() {
        h = null;
        e = null;
        lastArgs = null;
    }

    @CustomFunctionResolver("typecheck")
    public void accumulate(String expr, Tuple t, Object retType) throws EvalException {
        try {
            // Compilation waits for the first tuple because the expression is prepared against
            // that tuple's schema.
            if (e == null) {
                RuntimeEnv env = (RuntimeEnv)getEnv();
                ExprContext exprCtxt = new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
                AggregateContext ctxt = new AggregateContext(exprCtxt);
                h = Evaluator.prepareAggregate(expr, ctxt, t.getSchema());
                // A preparation failure is reported through the holder's throwable rather than
                // thrown, so it has to be checked and rethrown here.
                if (h.getThrowable() != null) {
                    throw new EvalException(h.getThrowable());
                }
                Evaluator.compileHolders(new Evaluator.Holder[] { h });
                h.instantiate(this.getClass().getClassLoader());
                e = h.createEvaluable(env);
                e.init();
            }

            // The expression is compiled only once per window, so a different string on a later
            // call throws instead of running the stale code.
            if (!expr.equals(h.getUnparsed())) {
                throw new EvalException("Expression to aggregate must remain unchanged over the aggregate window");
            }
            // Values are passed in the order of the tuple's map view; they are also kept so
            // calculate can reuse them.
            lastArgs = t.toMapView().values().toArray(new Object[0]);
            e.incr(lastArgs);
        } catch (StreamBaseException ex) {
            throw new EvalException(ex);
        }
    }
    
    /**
     * The result type is simply the third argument's type; the expression and tuple types do not
     * change it.
     */
    public static CompleteDataType typecheck(CompleteDataType exprType, CompleteDataType argsType, CompleteDataType retType) {
        return retType;
    }

    public Object calculate() throws EvalException {
        // No tuple has been accumulated since init, so there is nothing to evaluate.
        if (lastArgs == null) {
            return null;
        }
        try {
            e.calculate(lastArgs);
            return e.getResult();
        } catch (StreamBaseException ex) {
            throw new EvalException(ex);
        }
    }

    static class EvalAggreagateOp extends COp {
        final static String NAME = "_evalaggregate";

        @Override
        protected String getFunctionName() {
            return NAME;
        }
        
        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Each argument is cast to CExpr; a non-CExpr argument raises ClassCastException.
            CExpr[] cArgs = new CExpr[args.length];
            for (int i=0; i < args.length; ++i) {
                cArgs[i] = (CExpr)args[i];
            }
            return CallJavaAggregateCallExpr.makeAggregateCallOp(getFunctionName(), loc, EvalAggregate.class, cArgs);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // A match needs exactly three arguments, a STRING first and a TUPLE second; the third
            // may be any type; 0 is a match and Long.MAX_VALUE rejects.
            if (args.length != 3) {
                return Long.MAX_VALUE;
            }

            if (args[0].getType().getDataType() != DataType.STRING) {
                return Long.MAX_VALUE;
            }

            if (args[1].getType().getDataType() != DataType.TUPLE) {
                return Long.MAX_VALUE;
            }

            return 0;
        }
        
    }
}
