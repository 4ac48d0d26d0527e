/*
 * Handles the scalar calljava form: the first two arguments give a public Java class and a method
 * name, and the rest are passed on to CallJavaMethodCallExpr.makeMethodCallOp. instantiate
 * evaluates both names at typecheck time and loads the class; score only checks the argument count
 * and that the first two arguments coerce to string.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;

public class CallJavaOp extends COp {
    public static final COp INSTANCE = new CallJavaOp();

    @Override
    protected String getFunctionName() {
        return "calljava";
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        String className = null;
        String methodName = null;
        try {
            // Both names must be statically evaluatable. They are then evaluated with a
            // typecheck-time runtime environment, and a null value for either is rejected.
            if (!args[0].isStaticallyEvaluatable() || !args[1].isStaticallyEvaluatable())
                throw new ExprException(args[0].getLocation(), "class-name and method-name arguments must be known at typecheck time");

            RuntimeEnv env = RuntimeEnv.createForUseDuringTypecheck(ctxt, false);
            className = (String) args[0].getCurrentValue(env);
            methodName = (String) args[1].getCurrentValue(env);
            if (className == null || methodName == null)
                throw new ExprException(loc, Msg.format("First two arguments to calljava functions must be constant strings"));
            Class clazz = ctxt.getTypecheckEnv().loadClass(className);

            if (!Modifier.isPublic(clazz.getModifiers())) {
                throw new ExprException(loc, Msg.format("Java class {0} is not public", className));
            }

            // Copies arguments from index 2 onward; calljava('C', 'm', x) gives cargs [x], and
            // exactly two arguments give an empty array.
            AggregateExpr[] cargs = new AggregateExpr[args.length - 2];
            for (int n = 0, m = 2; n < cargs.length; n++, m++)
                cargs[n] = args[m];

            return CallJavaMethodCallExpr.makeMethodCallOp(loc, clazz, methodName, cargs);
        } catch (EvalException e) {
            throw new ExprException(loc, e);
        } catch (ClassNotFoundException e) {
            throw new ExprException(loc, Msg.format("Unable to find Java class {0}", className));
        } catch (ExprException e) {
            // An ExprException is rethrown unchanged, keeping its own location, before the broader
            // StreamBaseException clause.
            throw e;
        } catch (StreamBaseException sbEx) {
            // Other errors of this kind are wrapped using their own location rather than loc.
            throw new ExprException(sbEx.getLocation(), sbEx);
        }
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length < 2) {
            return Long.MAX_VALUE;
        }

        if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        if (!Coercer.canCoerce(args[1].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        return 1;
    }
}
