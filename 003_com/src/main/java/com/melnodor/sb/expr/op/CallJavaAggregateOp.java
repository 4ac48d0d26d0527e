/*
 * Handles calljava used as an aggregate: the first argument names a public Java class, and the
 * rest become arguments to that class's accumulate method. score checks whether a call fits this
 * form, and instantiate loads the class and builds the CallJavaAggregateCallExpr.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;

public class CallJavaAggregateOp extends COp {
    public static final COp INSTANCE = new CallJavaAggregateOp();

    @Override
    protected String getFunctionName() {
        return "calljava";
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The class name must be a string constant known at typecheck time; anything else reaches
        // the error at the end.
        if (args[0].isStaticallyEvaluatable() && CType.STRING.equals(args[0].getType())) {
            String className = null;
            try {
                className = (String) args[0].getStaticValue();
                // Loaded through the typecheck environment rather than with Class.forName as in
                // score.
                Class clazz = ctxt.getTypecheckEnv().loadClass(className);

                if (!Modifier.isPublic(clazz.getModifiers())) {
                    throw new ExprException(loc, Msg.format("Java class {0} is not public", className));
                }

                // Drops the class-name argument; calljava('C', a, b) gives cargs [a, b].
                int argCount = args.length - 1;
                CExpr[] cargs = new CExpr[argCount];

                System.arraycopy(args, 1, cargs, 0, argCount);

                return CallJavaAggregateCallExpr.makeAggregateCallOp(getFunctionName(), loc, clazz, cargs);
            } catch (ClassNotFoundException e) {
                throw new ExprException(loc, Msg.format("Unable to find Java class {0}", className));
            } catch (EvalException e) {
                throw new ExprException(loc, e);
            }
        }
        throw new ExprException(loc, Msg.format("The first argument to a calljava aggregate function must be a constant string"));
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length < 1) {
            return Long.MAX_VALUE;
        }

        if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }

        try {
            if (args[0] instanceof AggregateExpr) {
                AggregateExpr expr = (AggregateExpr) args[0];
                String className = (String) expr.getStaticValue();
                if (className != null) {
                    Class clazz = Class.forName(className);

                    // Types of the accumulate arguments only, skipping the class name.
                    CType[] types = new CType[args.length - 1];
                    for (int i = 1; i < args.length; i++)
                        types[i - 1] = args[i].getType();

                    CallJavaAggregateCallExpr.findForTypes(Location.NOWHERE, clazz, types);
                }
            }
            return 0;
        } catch (ExprException e) {
            return Long.MAX_VALUE;
        } catch (EvalException e) {
            return Long.MAX_VALUE;
        } catch (ClassNotFoundException e) {
            return 0;
        }
    }
}
