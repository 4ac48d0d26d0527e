/*
 * Resolves the calljava aggregate function. At instantiation, the first argument must be a
 * constant string naming a class. That class is loaded through the type-check environment, checked
 * to be public, and passed with the remaining arguments to CallJavaAggregateCallExpr to build the
 * call. score is used when matching overloads: 0 accepts and Long.MAX_VALUE rejects. When the
 * class name is known, score also tries to find an accumulate signature for the remaining argument
 * types.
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

/**
 * The calljava aggregate op calls a Java class that implements an aggregate
 * from an expression. The first argument to the function is a constant string
 * naming the public Java class that implements the aggregate; the remaining
 * arguments are passed to its accumulate method.
 */
public class CallJavaAggregateOp extends COp {
    public static final COp INSTANCE = new CallJavaAggregateOp();

    @Override
    protected String getFunctionName() {
        return "calljava";
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt,
        AggregateExpr[] args) throws ExprException {
        // Both tests must hold: the class name has to be known without evaluation and typed as a
        // string, otherwise the call fails in the else branch.
        if (args[0].isStaticallyEvaluatable() && CType.STRING.equals(args[0].getType())) {
            String className = null;
            try {
                // className is assigned before loadClass, so the not-found message can name the
                // class.
                className = (String) args[0].getStaticValue();
                Class clazz = ctxt.getTypecheckEnv().loadClass(className);
                if (!(Modifier.isPublic(clazz.getModifiers())))
                    throw new ExprException(loc, Msg.format("Java class {0} is not public", className));
                // The class-name argument is dropped and the rest become accumulate arguments; for
                // calljava('C', a, b), argCount is 2 and cargs is [a, b].
                int argCount = args.length - 1;
                CExpr[] cargs = new CExpr[argCount];
                System.arraycopy(args, 1, cargs, 0, argCount);
                return CallJavaAggregateCallExpr.makeAggregateCallOp(getFunctionName(), loc, clazz, cargs);
            } catch (ClassNotFoundException e) {
                throw new ExprException(loc, Msg.format("Unable to find Java class {0}", className));
            } catch (EvalException e) {
                throw new ExprException(loc, e);
            }
        } else {
            throw new ExprException(loc,
                    Msg.format("The first argument to a calljava aggregate function must be a constant string"));
        }
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // With no arguments there is no class name, so the op is rejected.
        if (args.length < 1) return Long.MAX_VALUE;
        if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) return Long.MAX_VALUE;
        try {
            // Only an aggregate expression is probed for its static class name; any other first
            // argument falls through and scores 0.
            if (args[0] instanceof AggregateExpr) {
                AggregateExpr expr = (AggregateExpr) args[0];
                String className = (String) expr.getStaticValue();
                if (className != null) {
                    Class clazz = Class.forName(className);
                    CType[] types = new CType[args.length - 1];
                    for (int i = 1; i < args.length; ++i) {
                        types[i - 1] = args[i].getType();
                    }
                    // The result is discarded; the call only serves to throw ExprException when no
                    // accumulate signature fits the types, which is scored Long.MAX_VALUE.
                    CallJavaAggregateCallExpr.findForTypes(Location.NOWHERE, clazz, types);
                }
            }
        } catch (ExprException e) {
            return Long.MAX_VALUE;
        } catch (EvalException e) {
            return Long.MAX_VALUE;
        } catch (ClassNotFoundException e) {
            return 0; // can't look it up; assume it's okay
        }
        return 0;
    }
}
