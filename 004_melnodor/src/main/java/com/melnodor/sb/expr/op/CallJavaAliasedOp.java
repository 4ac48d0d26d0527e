/*
 * Alias ops for a named method of a Java class. An op built from a declared signature resolves its
 * method at construction. Each op from makeAllMatches covers one public method of that name whose
 * parameter and return types all map to StreamBase data types; such an op has no stored
 * descriptor, so the method is resolved from the actual argument types at instantiation. Scoring
 * and coercion live in CallJavaAliasedOpBase, which calls checkMethodResolution here.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CallJavaAliasedOp extends CallJavaAliasedOpBase {
    private final String methodName;
    /**
     * Null for ops created by makeAllMatches; instantiateExact then resolves on demand.
     */
    private final CallJavaUtil.JavaMethodDescriptor methodDesc;

    public CallJavaAliasedOp(Location loc, Class callee, String methodName,
        CompleteDataType[] types, CompleteDataType suppliedRetType, boolean isVararg)
        throws ExprException {
        super(methodName, callee, types, isVararg);
        this.methodName = methodName;
        // Any resolution failure propagates as ExprException from the constructor.
        methodDesc = CallJavaUtil.resolveMethod(loc, callee, methodName, types, suppliedRetType);
    }

    private CallJavaAliasedOp(Class callee, String methodName, DataType[] sig, boolean isVararg) {
        super(methodName, callee, sig, isVararg);
        this.methodName = methodName;
        this.methodDesc = null;
    }

    public static List<COp> makeAllMatches(Location loc, Class callee, String methodName)
        throws ExprException {
        List<COp> ret = new ArrayList<COp>();

        int found = 0;
        // Holds the name of the most recently skipped unmappable type and decides which error
        // message is thrown when nothing matches.
        String lastTypeNotFound = null;

        // getMethods returns public methods, including inherited ones, so overloads from
        // superclasses become candidates too.
        Method[] methods = callee.getMethods();
        for (Method m : methods) {
            if (!m.getName().equals(methodName)) continue;

            // convert all args to StreamBase types
            Class[] sig = m.getParameterTypes();
            DataType[] dSig = new DataType[sig.length];
            // A parameter with no data type aborts the method; the return-type check below skips a
            // method with continue instead.
            boolean abort = false;
            for (int i = 0; i < sig.length; ++i) {
                DataType type = findDataType(sig[i], m);
                if (type == null) {
                    abort = true;
                    lastTypeNotFound = sig[i].getName();
                    break;
                }
                dSig[i] = type;
            }

            if (!abort) {
                // convert the return type to a StreamBase type
                Class retType = m.getReturnType();
                // The return type only has to map; it is not stored in the signature.
                DataType type = findDataType(retType, m);
                if (type == null) {
                    lastTypeNotFound = retType.getName();
                    continue;
                }

                // add a signature of this method as it is seen in StreamBase
                ret.add(new CallJavaAliasedOp(callee, methodName, dSig, m.isVarArgs()));
                found += 1;
            }
        }
        // If methods of that name existed but every one was skipped, the message names the last
        // unmapped type; otherwise no method of that name exists on the class.
        if (found == 0) {
            if (lastTypeNotFound != null) {
                throw new ExprException(loc, Msg.format("No StreamBase type found for {0}; unable to find any matching functions to alias.", lastTypeNotFound));
            } else {
                throw new ExprException(loc, Msg.format("Could not find any functions matching {0} in {1}", methodName, callee.getName()));
            }
        }
        return ret;
    }

    /**
     * Returns null and logs a warning when the Java class has no StreamBase data type; callers
     * treat null as a reason to skip the method.
     */
    public static DataType findDataType(Class<?> clazz, Method m) {
        DataType type = DataType.forType(clazz);
        if (type == null) {
            Msg.warn("No StreamBase type found for {0}, skipping alias for [{1}]", clazz, m.toGenericString());
        }
        return type;
    }

    @Override
    protected AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // Uses the eagerly resolved descriptor when present, otherwise resolves from the argument
        // types with no supplied return type.
        return new CallJavaMethodCallExpr(loc, callee, methodName, args, methodDesc != null ? methodDesc :
                CallJavaUtil.resolveMethod(loc, callee, methodName, CUtil.toCompleteDataTypes(args), null));
    }

    @Override
    protected void checkMethodResolution(Location loc, CompleteDataType[] argTypes) throws ExprException {
        // The result is discarded; only the thrown ExprException signals that no method fits.
        CallJavaUtil.resolveMethod(loc, callee, methodName, argTypes, null);
    }
}
