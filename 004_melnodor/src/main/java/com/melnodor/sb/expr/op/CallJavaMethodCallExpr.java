package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * Expression that generates code calling a static Java method.
 * <p>
 * Arguments are converted to the method's parameter types. If any argument
 * bound to a primitive parameter is null, a warning is reported and the
 * result is null. Any exception thrown by the method is promoted to an
 * EvalException. A null returned from a method whose return type is not
 * directly a StreamBase value class (or is a Timestamp) yields a null result.
 */
public class CallJavaMethodCallExpr extends AbstractAggregateExprs.InstanceNamedCFunction {
    private final Class callee;
    private final CallJavaUtil.JavaMethodDescriptor method;
    private final String methodName;

    public CallJavaMethodCallExpr(Location loc, Class callee, String methodName, AggregateExpr[] args)
        throws ExprException {
        // Unlike makeMethodCallOp, this path does not check that the method is static.
        this(loc, callee, methodName, args, CallJavaUtil.resolveMethod(loc, callee, methodName, args));
    }

    public CallJavaMethodCallExpr(Location loc, Class callee, String methodName, AggregateExpr[] args, CallJavaUtil.JavaMethodDescriptor methodDesc)
        throws ExprException {
        // The expression's type is the resolved method's return CType.
        super(methodName, loc, methodDesc.getReturnCType(), args);

        // do the package check
        CallJavaUtil.checkForPackage(loc, callee);
        this.callee = callee;
        this.methodName = methodName;
        this.method = methodDesc;

    }

    /**
     * Creates and returns the method call expression. Resolves the
     * JavaMethodDescriptor and checks that the method is static.
     */
    public static CallJavaMethodCallExpr makeMethodCallOp(Location loc, Class callee,
        String methodName, AggregateExpr[] args) throws ExprException {
        CallJavaUtil.JavaMethodDescriptor methodDesc =
            CallJavaUtil.resolveMethod(loc, callee, methodName, args);
        Method method = methodDesc.getMethod();

        if (Modifier.isStatic(method.getModifiers())) {
            return new CallJavaMethodCallExpr(loc, callee, methodName, args, methodDesc);
        } else {
            throw new ExprException(loc, Msg.format("Java method {0}({1}) is not static", methodName, Arrays.asList(method.getParameterTypes())));
        }
    }

    /**
     * Produces text like calljava('pkg.Cls', 'm', a, b). The null-argument warning at runtime also
     * embeds it.
     */
    protected String getStringRepImpl() {
        StringBuilder ret = new StringBuilder("calljava('" + callee.getName() + "', '" + getFunctionName() + "'");
        AggregateExpr[] args = getChildrenArray();
        for (int i = 0; i < args.length; ++i) {
            ret.append(", " + args[i].getStringRep());
        }
        ret.append(")");
        return ret.toString();
    }

    /** Convert an argument's external expression to the non-primitive parameter class */
    private CG.Expr convertArg(CG.Expr original, CValue exprValue, Class<?> paramClass) {
        // no cast needed or possible
        if (paramClass.isAssignableFrom(exprValue.getType().getValueClass())) {
            return original;
        } else if (paramClass == byte[].class) {
            // A byte[] parameter receives the value converted by EvalUtil.stringToBytes.
            return new CG.StaticMethodCall(EvalUtil.class, "stringToBytes", original);
        } else if (paramClass == Timestamp.class || paramClass == ByteArrayView.class || paramClass == Object.class) {
            // cast, keeping nulls as null
            return new CG.Op.Ternary(exprValue.nullExpr(), CG.Null.cast(paramClass), original.cast(paramClass));
        } else if (!exprValue.getType().isList()) {
            // construct the parameter class from the value, keeping nulls as null
            return new CG.Op.Ternary(exprValue.nullExpr(), CG.Null.cast(paramClass),
                new CG.New(paramClass, new CG.Expr[] {original})
            );
        } else {
            // List values are passed through without a cast or constructor.
            return original;
        }
    }

    /**
     * Returns false instead of throwing, so the caller can fall back to the array's component
     * type. Any exception during conversion counts as a mismatch.
     */
    private boolean toExternalExprHelper(final CValue[] exprs, CG.Expr[] ret, final int i, final Class<?> lastParamType, GenerationContext block) {
        try {
            // a list value is only passed as is if it is compatible with the array parameter
            if (exprs[i].getType().isList() && !CListType.plainAndCompatibleArrays(lastParamType, (CListType) exprs[i].getType())) {
                return false;
            } else {
                ret[i] = exprs[i].toExternalExpression(block, lastParamType);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // Every path below either assigns this result or sets it null.
        CVarDecl ret = new CVarDecl(getLocation(), getType()).add(block);

        int i;
        int childCount = getChildCount();
        CValue[] exprs = new CValue[childCount];
        CG.Expr[] values = new CG.Expr[childCount];

        Type[] methodTypes = method.getMethod().getGenericParameterTypes();
        Class[] methodArgs = method.getMethod().getParameterTypes();
        boolean isVararg = method.getMethod().isVarArgs();

        // Expression is null if any of the primitive values in the parameter
        // list are null.
        CG.Expr anyNullExpr = null;

        // For a non-vararg method, each child maps to the parameter at the same index.
        int methodArgsToConsider = childCount;
        // For a vararg method, only parameters before the last are fixed. For example, m(int,
        // String...) with 3 arguments walks only index 0 here.
        if (isVararg) {
            // Only walk the fixed parameters
            methodArgsToConsider = methodArgs.length - 1;
        }

        for (i = 0; i < methodArgsToConsider; i++) {
            exprs[i] = getChild(i).calculate(block);

            // generic parameter types are converted using their type arguments
            if (methodTypes[i] instanceof java.lang.reflect.ParameterizedType) {
                values[i] = exprs[i].toExternalExpression(block, (ParameterizedType) methodTypes[i]);
            } else {
                values[i] = exprs[i].toExternalExpression(block, methodArgs[i]);
            }

            // Primitive parameters cannot hold null, so their null checks are ORed into one guard.
            // Other parameters get a null-preserving conversion instead.
            if (methodArgs[i].isPrimitive()) {
                if (anyNullExpr == null) {
                    anyNullExpr = exprs[i].nullExpr();
                } else {
                    anyNullExpr = CG.Op.OR(anyNullExpr, exprs[i].nullExpr());
                }
            } else {
                values[i] = convertArg(values[i], exprs[i], methodArgs[i]);
            }
        }
        if (isVararg) {
            // A single final argument is passed as the vararg array itself when it is a
            // compatible list; otherwise it is converted to the array's component type.
            if (i == childCount - 1) {
                // Exactly one argument remains for the vararg slot. It may be passed as the array
                // itself.
                exprs[i] = getChild(i).calculate(block);
                Class<?> lastParamType = methodArgs[i];
                if (!toExternalExprHelper(exprs, values, i, lastParamType, block)) {
                    lastParamType = lastParamType.getComponentType();
                    values[i] = exprs[i].toExternalExpression(block, lastParamType);
                }

                // The null handling follows the expression's external type, since lastParamType
                // may be the array type or its component type.
                if (!exprs[i].getType().getExternalExpressionType().isPrimitive()) {
                    values[i] = convertArg(values[i], exprs[i], lastParamType);
                } else {
                    if (anyNullExpr == null) {
                        anyNullExpr = exprs[i].nullExpr();
                    } else {
                        anyNullExpr = CG.Op.OR(anyNullExpr, exprs[i].nullExpr());
                    }
                }
            } else {
                // Zero or several trailing arguments. For m(int, String...), 1 argument gives i =
                // childCount and the loop does not run. 3 arguments convert indices 1 and 2 to
                // String.
                Class lastParamType = methodArgs[i].getComponentType();
                boolean isPrimitive = lastParamType.isPrimitive();
                for (; i < childCount; i++) {
                    exprs[i] = getChild(i).calculate(block);
                    values[i] = exprs[i].toExternalExpression(block, lastParamType);

                    if (isPrimitive) {
                        if (anyNullExpr == null) {
                            anyNullExpr = exprs[i].nullExpr();
                        } else {
                            anyNullExpr = CG.Op.OR(anyNullExpr, exprs[i].nullExpr());
                        }
                    } else {
                        values[i] = convertArg(values[i], exprs[i], lastParamType);
                    }
                }
            }
        }

        // mainBlock tracks where later statements go. It moves into the null guard's else branch,
        // then into the try block.
        GenerationContext mainBlock = block;
        if (anyNullExpr != null) {
            CG.If ifstmt = new CG.If();
            block.add(ifstmt);

            // If we have any primitive values in the parameter list then
            // warn and return null if any of them are null.
            CG.StmtContainer nullBlock = ifstmt.addCondition(anyNullExpr);
            // The warning is reported at runtime, not thrown, and the result is left null.
            ret.setNull(nullBlock);
            nullBlock.add(
                block.getRuntimeEnv().call("reportWarning",
                    new CG.New(
                        EvalException.class,
                            new CG.Expr[] {
                                CG.literal(
                                    "in " + getLocation().toHumanReadableString() + ", at expression \"" + getStringRep() +
                                    "\", nulls are passed as arguments to function " + methodName +
                                    " which expects primitive types. The result of this function call will be null")}))

                );
            mainBlock = block.push(ifstmt.elseBlock);
        }

        // Any Throwable from the called method is rethrown as an EvalException.
        Class retType = method.getMethod().getReturnType();
        CG.Expr methodCall = new CG.StaticMethodCall(callee, methodName, values);

        CG.Try wrappingTry;
        wrappingTry = new CG.Try();
        wrappingTry.promoteException(Throwable.class, EvalException.class);

        // A return type with a direct CType, other than Timestamp, is assigned straight from the
        // call. Any other return type is held as its Java type, null-checked, and then unwrapped.
        if (CType.forClass(retType) != null &&
            !Timestamp.class.equals(retType)) {
            CG.VarDecl methodValue = new CG.VarDecl(getType().getExternalExpressionType(), "methodReturnValue", methodCall);

            wrappingTry.block.add(methodValue);
            mainBlock.add(wrappingTry);
            mainBlock = mainBlock.push(wrappingTry.block);
            ret.assignFrom(mainBlock, getType(), methodValue);

        } else {
            CG.VarDecl methodValue = new CG.VarDecl(retType, null, methodCall);
            wrappingTry.block.add(methodValue);
            mainBlock.add(wrappingTry);
            mainBlock = mainBlock.push(wrappingTry.block);

            CG.If retNull = new CG.If();
            mainBlock.add(retNull);
            // A null return value yields a null result instead of reaching the unwrapper.
            CG.StmtContainer retNullBlock = retNull.addCondition(new CG.Op.Equal(methodValue.ref(), CG.Null));
            ret.setNull(retNullBlock);

            mainBlock = mainBlock.push(retNull.elseBlock);

            CG.Expr valueExpr = CallJavaUtil.makeArgUnwrapper(methodValue, retType);
            ret.assignFrom(mainBlock, getType(), valueExpr);
        }
        return ret;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException {
            // Reuses the already resolved descriptor, so the copy does not re-resolve the method
            // for the new children.
            return new CallJavaMethodCallExpr(getLocation(), callee, methodName,
                                              children.toArray(new AggregateExpr[children.size()]), method);
    }
}
