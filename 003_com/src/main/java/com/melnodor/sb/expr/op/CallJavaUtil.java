package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallJavaUtil {
    
    /**
     * @category Helper Class
     */
    public static final class UnwrapperInfo {
        private final String  unwrapMethodName;
        private final Class<?> unwrapHelperClass;
        private final CType   unwrappedType;

        public UnwrapperInfo(CType type, String methodName) {
            assert type != null;
            this.unwrapMethodName = methodName;
            this.unwrappedType    = type;
            this.unwrapHelperClass = null;
        }
        
        public UnwrapperInfo(CType type, Class<?> helperClass, String methodName) {
            assert type != null;
            this.unwrapMethodName = methodName;
            this.unwrappedType    = type;
            this.unwrapHelperClass = helperClass;
        }
        
        public CG.Expr unwrap(CG.Expr exp) {
            // With neither a helper class nor a method name, the expression is returned as is.
            if (unwrapHelperClass == null && unwrapMethodName == null) return exp;

            if (unwrapHelperClass == null) {
                // Instance form, e.g. exp.intValue() for Integer. At run time this needs exp to be
                // non-null.
                return new CG.MethodCall(exp, unwrapMethodName);
            } else {
                // Static form helper.method(exp), e.g. EvalUtil.bytesToString(exp).
                return CG.staticCall(unwrapHelperClass, unwrapMethodName, exp);
            }
        }
        
        
        public CType getUnwrappedType() { return unwrappedType; }
    }    
    
    private static final Map<Class<?>, UnwrapperInfo> UNWRAPPER_MAP;
    private static final Map<CG.Type, Class<?>[]> MATCHERS_MAP; 
    static {
        // Candidate Java classes for each expression type. doTypesMatch accepts a parameter that
        // equals one of them or is a supertype of one. STRING and BYTEARRAY both accept byte[] and
        // String. The byte[] form is converted by EvalUtil.stringToBytes when passing arguments
        // and by bytesToString when unwrapping.
        Map<CG.Type, Class<?>[]> matchers = new HashMap<CG.Type, Class<?>[]>();
        matchers.put(CG.Type.BOOLEAN,   new Class<?>[] {boolean.class, Boolean.class});
        matchers.put(CG.Type.BYTEARRAY, new Class<?>[] {byte[].class, String.class});
        matchers.put(CG.Type.STRING,    new Class<?>[] {byte[].class, String.class});
        matchers.put(CG.Type.LONG,      new Class<?>[] {long.class, Long.class});
        matchers.put(CG.Type.DOUBLE,    new Class<?>[] {double.class, Double.class});
        matchers.put(CG.Type.INT,       new Class<?>[] {int.class, Integer.class});
        matchers.put(CG.Type.TIMESTAMP, new Class<?>[] {Timestamp.class});
        matchers.put(CG.Type.BLOB,      new Class<?>[] {ByteArrayView.class});
        matchers.put(CG.Type.TUPLE,     new Class<?>[] {Tuple.class});
        matchers.put(CG.Type.LIST,      new Class<?>[] {List.class});
        MATCHERS_MAP = Collections.unmodifiableMap(matchers);


        // Maps a Java class to the way a value of it is turned back into an expression type. Boxed
        // classes are unwrapped with their xxxValue() call. Primitives, String and Timestamp pass
        // through unchanged, and byte[] becomes String. Classes without an entry are not
        // unwrapped.
        Map<Class<?>, UnwrapperInfo> unwrapper = new HashMap<Class<?>, UnwrapperInfo>();
        
        unwrapper.put(Integer.class,      new UnwrapperInfo(CType.forClass(int.class),       "intValue"));
        unwrapper.put(int.class,          new UnwrapperInfo(CType.forClass(int.class),       null));
        unwrapper.put(Long.class,         new UnwrapperInfo(CType.forClass(long.class),      "longValue"));
        unwrapper.put(long.class,         new UnwrapperInfo(CType.forClass(long.class),      null));
        unwrapper.put(Boolean.class,      new UnwrapperInfo(CType.forClass(boolean.class),   "booleanValue"));
        unwrapper.put(boolean.class,      new UnwrapperInfo(CType.forClass(boolean.class),   null));
        unwrapper.put(Double.class,       new UnwrapperInfo(CType.forClass(double.class),    "doubleValue"));
        unwrapper.put(double.class,       new UnwrapperInfo(CType.forClass(double.class),    null));
        unwrapper.put(byte[].class,       new UnwrapperInfo(CType.forClass(String.class),    EvalUtil.class, "bytesToString"));
        unwrapper.put(String.class,       new UnwrapperInfo(CType.forClass(String.class),    null));
        unwrapper.put(Timestamp.class,    new UnwrapperInfo(CType.forClass(Timestamp.class), null));

        UNWRAPPER_MAP = Collections.unmodifiableMap(unwrapper);
    }      
    
    /**
     * Wraps the value of cval into an expression of type toClass, mapping a null
     * value to a typed null.
     */
    private static CG.Expr wrapArgument(CValue cval, 
                                        Class<?> toClass, 
                                        GenerationContext genCtxt)
    {
        
        // A list passed to an array parameter is converted by its list type into an array of the
        // parameter's class.
        if (toClass.isArray() && cval.getType().isList()) {
            
            return ((CListType)cval.getType()).primitiveValueArrayRef(cval, toClass);
            
        } else {
            
            // The external expression is built once and reused by each branch below. A null value
            // always becomes a null cast to toClass, so the generated code keeps the parameter's
            // type. Any other value is either cast, for the pass-through types, or passed to a
            // one-argument toClass constructor, e.g. new Long(original).
            CG.Expr original = cval.toExternalExpression(genCtxt);

            if (toClass == byte[].class) {
                // Special case
                return new CG.StaticMethodCall(EvalUtil.class, "stringToBytes", original);
            } else if (toClass == Timestamp.class ||
                       toClass == ByteArrayView.class ||
                       toClass == Object.class)
            {
                // Special case, early exit for types that should just be passed along.
                return new CG.Op.Ternary(cval.nullExpr(),
                        CG.Null.cast(toClass),
                        original.cast(toClass));
            }

            // Otherwise construct a new toClass instance from the value
            return new CG.Op.Ternary(cval.nullExpr(),
                                     CG.Null.cast(toClass),
                                     new CG.New(toClass, new CG.Expr[] {original})); 
        }
    }
    
    /**
     * Unwraps exp with the unwrapper registered for retType, or returns exp
     * unchanged if there is none.
     * 
     * @category Helper Method
     *  
     * @param exp
     * @param retType
     * @return CG.Expr
     */
    public static CG.Expr makeArgUnwrapper(CG.Expr exp, Class<?> retType) {
        // Classes without a registered unwrapper, e.g. Tuple or List, are returned unchanged.
        UnwrapperInfo unwrapper = CallJavaUtil.getUnwrapper(retType);
        if (unwrapper != null) {
            return unwrapper.unwrap(exp);
        } else {
            return exp;
        }
    }    
    
    /**
     * This class holds static helpers only and is never instantiated.
     */
    private CallJavaUtil() {} 

    /**
     * Validate a Java method invocation by finding a Java method matching the
     * given method name and parameter types.
     * 
     * @param loc The Location of the invocation.
     * @param callee The Java Class to call the method on.
     * @param methodName The method name.
     * @param args The argument expressions passed to the Java method.
     * @return The JavaMethod descriptor from the method lookup.
     */
    static JavaMethodDescriptor resolveMethod(Location loc, Class<?> callee,
            String methodName, AggregateExpr[] args) throws ExprException {
        return resolveMethod(loc, callee, methodName, CUtil.toCTypes(args));
    }

    /**
     * Validate a Java method invocation by finding a Java method matching the
     * given method name and parameter types.
     * 
     * @param loc The Location of the invocation.
     * @param callee The Java Class to call the method on.
     * @param methodName The method name.
     * @param argTypes The CompleteDataType arguments passed to the Java method.
     * @param suppliedRetType The user supplied return type of the function.
     * @return The JavaMethod descriptor from the method lookup.
     */
    static JavaMethodDescriptor resolveMethod(Location loc, Class<?> callee,
            String methodName, CompleteDataType[] argTypes,
            CompleteDataType suppliedRetType) throws ExprException {

        JavaMethodDescriptor m = getMatchingMethod(loc, callee, methodName,
                argTypes, suppliedRetType);

        // Only public methods are accepted, even when the match is unique.
        if (Modifier.isPublic(m.getMethod().getModifiers())) {
            return m;
        } else {
            throw new ExprException(loc, Msg.format(
                    "Java method {0}({1}) is not public", methodName,
                    classListToString(Arrays.asList(m.getMethod()
                            .getParameterTypes()))));
        }
    }

    static JavaMethodDescriptor resolveMethod(Location loc, Class<?> callee,
            String methodName, CType[] argTypes) throws ExprException {
        // No return type is supplied, so it comes from the Java signature or from the resolver.
        return resolveMethod(loc, callee, methodName, CUtil
                .toCompleteDataTypes(argTypes), null);
    }

    /*
     * getMatchingMethod looks for a unique matching method in calledClass that
     * has the name methodName and that can take parameters of the given arg
     * types.
     */
    private static JavaMethodDescriptor getMatchingMethod(final Location loc,
            final Class<?> calledClass, final String methodName,
            final CompleteDataType[] argTypes,
            final CompleteDataType suppliedRetType) throws ExprException {
        List<Method> matchingMethods = getMatchingMethods(loc, calledClass,
                methodName, argTypes);

        // Only a single match can skip the loop below. A single match that has a resolver and no
        // supplied return type still falls through, so its resolver computes the type.
        if (matchingMethods.size() == 1) {
            Method matchingMethod = matchingMethods.get(0);
            // If a return type is supplied, validate the method against it
            if (suppliedRetType != null) {
                return new JavaMethodDescriptor(loc, matchingMethod,
                        suppliedRetType);
            } else if (isSimpleMethod(matchingMethod)) {
                return new JavaMethodDescriptor(loc, matchingMethod);
            }
        }

        List<JavaMethodDescriptor> matchingMethodsDescs = new ArrayList<>();
        for (Method m : matchingMethods) {
            CompleteDataType computedRetType;
            if (isSimpleMethod(m)) {
                // Simple methods take their return type from the Java signature
                computedRetType = CompleteDataType.forSimpleType(getReturnTypePrim(
                        loc, m));
            } else {
                computedRetType = CallJavaUtil.getReturnType(loc, m, argTypes);
            }

            // A candidate whose return type is computed as null is dropped, even when
            // suppliedRetType is set.
            if (computedRetType != null) {
                CompleteDataType retType = suppliedRetType == null ? computedRetType
                        : suppliedRetType;
                matchingMethodsDescs
                        .add(new JavaMethodDescriptor(loc, m, retType));
            }
        }

        // Several overloads can pass getMatchingMethods. The call is accepted only if exactly one
        // of them also yields a return type.
        if (matchingMethodsDescs.isEmpty()) {
            throw new ExprException(loc, Msg
                    .format(
                            "None of the Java methods named \"{0}\" in {1} are compatible with parameter(s): {2}",
                            methodName, calledClass, completeTypeListToString(argTypes)));
        } else if (matchingMethodsDescs.size() > 1) {
            throw new ExprException(loc, Msg
                    .format(
                            "Ambiguity error: Multiple Java methods named \"{0}\" in {1} are compatible with parameter(s): {2}",
                            methodName, calledClass, completeTypeListToString(argTypes)));

        } else {
            return matchingMethodsDescs.get(0);
        }
    }

    /*
     * getMatchingMethods looks for all methods that match the method name and a
     * set of java types Throws an ExprException if "No methods" match
     */
    static List<Method> getMatchingMethods(final Location loc,
            final Class<?> calledClass, final String methodName,
            final CompleteDataType[] argTypes) throws ExprException {

        // getMethods lists public methods, including inherited ones, so overloads from
        // superclasses are candidates as well.
        Method[] methods = calledClass.getMethods();

        List<Method> matchingMethods = new ArrayList<>();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            // The vararg tail is checked before the fixed parameters; a method must pass both
            // checks.
            if (!method.getName().equals(methodName)
                    || !matchVarargsTypes(method, argTypes)
                    || !matchNonVarargsTypes(method, argTypes)) {
                continue;
            }

            matchingMethods.add(method);
        }

        // An empty result always throws, so callers always receive a non-empty list.
        if (matchingMethods.isEmpty()) {
            throw new ExprException(loc, Msg
                    .format(
                            "None of the Java methods named \"{0}\" in {1} are compatible with parameter(s): {2}",
                            methodName, calledClass, completeTypeListToString(argTypes)));
        }
        
        return matchingMethods;
    }

    /**
     * Matches the non-vararg parameters of method against the leading argTypes.
     */
    private static boolean matchNonVarargsTypes(Method method,
            CompleteDataType[] argTypes) {

        final int parameterCount;
        final int argCount;
        if (method.isVarArgs()) {
            // For varargs, only the fixed parameters are checked here, and argCount is clamped to
            // their number. For f(int, String...) with three arguments, both counts are 1. With no
            // arguments, argCount is 0 and the method is rejected.
            parameterCount = method.getParameterCount() - 1;
            // Only the arguments before the vararg parameter are checked here
            argCount = argTypes.length > parameterCount ? parameterCount
                    : argTypes.length;
        } else {
            parameterCount = method.getParameterCount();
            argCount = argTypes.length;
        }

        final Class<?>[] methodParams = method.getParameterTypes();
        final Type[] methodGenericTypes = method.getGenericParameterTypes();

        if ((argCount != parameterCount)) {
            return false;
        } else {
            for (int argIdx = 0; argIdx < argCount; argIdx++) {
                // A null entry in argTypes stands for a null argument. It can fill any reference
                // parameter but no primitive one.
                if (argTypes[argIdx] == null
                        && !methodParams[argIdx].isPrimitive()) {
                    // null can match objects but null cannot match primitives
                    continue;
                } else if (argTypes[argIdx] != null) {
                    CType argType = CUtil.toCType(argTypes[argIdx]);
                    final boolean isList = argType.isList();

                    // List arguments are compared against the generic parameter type, so the
                    // element type counts. All other arguments go through doTypesMatch.
                    if ((isList && CListType.areSameTypes(argType,
                            methodGenericTypes[argIdx]))
                            || (!isList && doTypesMatch(argType
                                    .getExternalExpressionType(),
                                    methodParams[argIdx]))) {
                        continue;
                    }
                }

                return false;
            }
        }

        return true;
    }

    /**
     * This method considers only the vararg end of the matching. Same basic
     * rules otherwise.
     */
    private static boolean matchVarargsTypes(Method method,
            CompleteDataType[] argTypes) {

        // If not varargs return true
        if (!method.isVarArgs()) {
            return true;
        }

        final int parameterCount = method.getParameterCount();
        final int argCount = argTypes.length;
        final Class<?>[] methodParams = method.getParameterTypes();
        final Type[] methodGenericTypes = method.getGenericParameterTypes();

        final int varargParameterIdx = parameterCount - 1;
        Type lastParamGenericType = methodGenericTypes[varargParameterIdx];
        Class<?> lastParamClass = methodParams[varargParameterIdx];

        // First match is a unique case. Either match the array or a fill argument
        final boolean areSameCount = (parameterCount == argCount);
        // When the argument count equals the parameter count, the last argument may be either the
        // whole array or a single element, so matchOneVararg accepts both.
        if (areSameCount) {
            CType argType = CUtil.toCType(argTypes[varargParameterIdx]);
            return matchOneVararg(lastParamGenericType, lastParamClass, argType);
        }
        
        // Loop for all the rest
        for (int varargIdx = parameterCount - 1; varargIdx < argCount; varargIdx++) {
            CType argType = CUtil.toCType(argTypes[varargIdx]);
            final boolean isList;

            if (argType == null) {
                // Remember, null can be passed to a object parameter, but not to a primitive
                // This is assuming the last argument is the varargs array. Compare the class
                // of the component type.
                if (lastParamClass.getComponentType().isPrimitive()) {
                    return false;
                }
            } else {
                isList = argType.isList();

                // Each trailing argument must match the component type of the vararg array; a list
                // argument must match it as an element.
                if ((isList && CListType.elementTypeOf(argType,
                        lastParamGenericType)) 
                    ||(!isList && doTypesMatch(argType.getExternalExpressionType(),
                        lastParamClass.getComponentType()))) {
                    continue;
                }

                return false;
            }
        }

        // Everything checks out
        return true;
    }

    /**
     * Match a single argType with the last parameter
     */
    private static boolean matchOneVararg(final Type paramGenericType,
            final Class<?> paramClass, final CType argType) {
        // Have we been passed null?
        if (argType == null) {
            // The last parameter is taken to be the array as opposed to an element;
            // the only check is to make sure the array type is not primitive.
            return !paramClass.getComponentType().isPrimitive();

        } else if (argType.isList()
                && (CListType.areSameTypes(argType, paramGenericType) || CListType
                        .elementTypeOf(argType, paramGenericType))) {
            // passed an actual list or vararg list
            return true;

        } else if (!doTypesMatch(argType.getExternalExpressionType(),
                    paramClass)
                && !doTypesMatch(argType.getExternalExpressionType(),
                        paramClass.getComponentType())) {
            // A scalar argument fails only when it matches neither the array class itself nor its
            // component type.
            return false;

        } else {
            return true;
        }
    }

    /**
     * Computes the return type of method by invoking its custom function
     * resolver.
     * 
     * This code assumes the arguments have been determined to be compatible
     * with the method.
     * 
     * @param loc
     * @param method
     * @param argTypes
     * @return CompleteDataType
     * @throws ExprException
     */
    static CompleteDataType getReturnType(final Location loc,
            final Method method, final CompleteDataType[] argTypes)
            throws ExprException {

        try {

            // args works as an out-parameter. getResolver stores the annotation's declared
            // arguments in args[0]. A non-null value there selects the resolver form that takes
            // one String[] instead of the argument types.
            final String[][] args = new String[1][1];
            // Cleared explicitly so that the check below sees null unless getResolver found
            // declared arguments.
            args[0] = null;

            final Method resolved = getResolver(loc, method, args);

            // If this has been set then we can just share the same string[]
            // object.
            // If there are varargs provided we need to wrap them.
            final Object[] newArgs;
            if (args[0] != null) {
                // The whole String[] is passed as the resolver's single argument; invoke does not
                // spread it.
                newArgs = new Object[] { args[0]};
            } else if (method.isVarArgs()) {
                final Class<?>[] params = resolved.getParameterTypes();
                final int lastArgIndex = params.length - 1;
                newArgs = new Object[params.length];

                // copy over the non var args
                int n;
                for (n = 0; n < lastArgIndex; n++) {
                    newArgs[n] = argTypes[n];
                }
                // Now copy over the args
                CompleteDataType[] lastArg = new CompleteDataType[argTypes.length
                        - n];
                for (int lastArgPos = 0; n < argTypes.length; n++) {
                    lastArg[lastArgPos++] = argTypes[n];
                }

                newArgs[lastArgIndex] = lastArg;
            } else {
                // For fixed-arity methods the resolver takes one CompleteDataType per parameter,
                // in order, which lines up with argTypes one to one.
                newArgs = argTypes;
            }

            return (CompleteDataType) resolved.invoke(null, newArgs);
        } catch (InvocationTargetException e) {
            throw new ExprException(loc, Msg.format(
                    "Exception invoking custom function resolver for {0}: {1}",
                    method.getName(), e.getCause().getMessage()), e);
        } catch (IllegalAccessException e) {
            throw new ExprException(loc, Msg.format(
                    "Illegal access to custom function resolver for {0}: {1}",
                    method.getName(), e.getMessage()), e);
        } catch (IllegalArgumentException e) {
            throw new ExprException(loc, Msg.format(
                    "Illegal arguments to custom function resolver for {0}: {1}",
                    method.getName(), e.getMessage()), e);
        }

    }

    /**
     * Finds and validates the custom function resolver method of method.
     * 
     * @param loc
     * @param method
     * @param args receives the resolver's declared arguments, if any
     * @return the resolver method
     * @throws ExprException
     */
    private static Method getResolver(final Location loc, final Method method,
            final String[][] args) throws ExprException {
        CustomFunctionResolver cfr = getResolverPrim(method);
        if (cfr == null) {
            throw new ExprException(loc, Msg.format(
                    "The custom function \"{0}\" must have a custom function resolver",
                    method.getName()));
        }

        if (cfr.args().length > 0) {
            try {
                args[0] = cfr.args();
                // getDeclaredMethod searches only the declaring class. The resolver must therefore
                // be declared there, not inherited, and must take a single parameter of the
                // annotation's argument array class.
                return method.getDeclaringClass().getDeclaredMethod(cfr.value(),
                        cfr.args().getClass());
            } catch (NoSuchMethodException e) {
                throw new ExprException(loc,
                        "Error getting arguments to CustomFunctionResolver: "
                                + e.getMessage());
            }
        } else {
            final Class<?>[] paramTypes = method.getParameterTypes();
            final int argCount = paramTypes.length;
            // The expected resolver signature mirrors the method: one CompleteDataType per
            // parameter, with the last one widened to CompleteDataType[] for varargs. For f(int,
            // long), the resolver must be declared as r(CompleteDataType, CompleteDataType).
            final Class<?>[] resolverArgTypes = new Class[argCount];
            for (int i = 0; i < argCount; i++) {
                resolverArgTypes[i] = CompleteDataType.class;
            }

            if (method.isVarArgs()) {
                resolverArgTypes[argCount - 1] = CompleteDataType[].class;
            }

            final Method resolverMethod;
            try {
                resolverMethod = method.getDeclaringClass().getDeclaredMethod(
                        cfr.value(), resolverArgTypes);
            } catch (Exception e) {
                throw new ExprException(loc, Msg.format(
                        "The custom function resolver method \"{0}({1})\" can not be found",
                        cfr.value(), classListToString(Arrays
                                .asList(resolverArgTypes))), e);
            }

            // return type is that CompleteDataType...
            if (!resolverMethod.getReturnType().equals(
                    CompleteDataType.class)) {
                throw new ExprException(loc, Msg.format(
                        "The return type of the custom function resolver method \"{0}\" "
                                + "is not \"{1}\"", cfr.value(),
                        CompleteDataType.class.getSimpleName()));
            }

            if (!Modifier.isStatic(resolverMethod.getModifiers())) {
                throw new ExprException(loc, Msg.format(
                        "The custom function resolver method \"{0}\" " + "is not static",
                        cfr.value()));
            }

            if (!Modifier.isPublic(resolverMethod.getModifiers())) {
                throw new ExprException(loc, Msg.format(
                        "The custom function resolver method \"{0}\" " + "is not public",
                        cfr.value()));
            }

            return resolverMethod;
        }
    }

    /**
     * @param method
     * @return CustomFunctionResolver
     */
    private static CustomFunctionResolver getResolverPrim(Method method) {
        return method.getAnnotation(CustomFunctionResolver.class);
    }

    /** return whether the method has a custom function resolver 
     * @param method
     * @return boolean
     */
    private static boolean hasResolver(Method method) {
        return getResolverPrim(method) != null;
    }

    static DataType getReturnTypePrim(final Location loc, final Method method)
            throws ExprException {
        
        // void yields null rather than an error; callers treat null as having no return type.
        final Class<?> retClass = method.getReturnType();
        
        if (retClass.equals(void.class)) {
            return null;
        }
        
        // A non-void class with no DataType mapping is an error.
        final DataType type = DataType.forType(retClass);
        
        if (type != null) {
            return type;
            
        } else {
            throw new ExprException(loc, Msg
                    .format(
                            "Java method {0}({1}) has return type {2}, which cannot be converted to a StreamBase type",
                            method.getName(), Arrays.asList(method.getParameterTypes()), retClass));
        }
    }

    static class JavaMethodDescriptor implements LocatedItem {
        private final Method method;

        private final CompleteDataType returnType;

        private final Location loc;

        /**
         * Validates the given returnType against the Java return type of method.
         */
        JavaMethodDescriptor(final Location loc, final Method method,
                final CompleteDataType returnType) throws ExprException {
            
            // List return types are compared against the Java return class. Other types compare
            // DataType only, so a void method given a supplied non-list type is rejected.
            final CType cRetType = CUtil.toCType(returnType);
            if (cRetType.isList()) {
                if (!CListType.areSameTypes(cRetType, method.getReturnType())) {
                    throw new ExprException(loc, Msg.format(
                            "The Java return type of method {0} ({1}) is not compatible "
                                    + "with the specified StreamBase type ({2})",
                            method.getName(), method.getReturnType(), cRetType));
                }
            } else {
                // Determine if the return type of the java method was
                // compatible.
                DataType javaSimpleType = getReturnTypePrim(loc, method);
                if (!returnType.getDataType().equals(javaSimpleType)) {
                    throw new ExprException(loc, Msg.format(
                            "The Java return type of method {0} ({1}) is not compatible "
                                    + "with the specified StreamBase type ({2})",
                            method.getName(), method.getReturnType(), cRetType));
                }
            }

            // At this point the return type has been validated
            this.loc = loc;
            this.method = method;
            this.returnType = returnType;
        }

        JavaMethodDescriptor(final Location loc, final Method method)
                throws ExprException {
            this.loc = loc;
            this.method = method;
            this.returnType = computeReturnType(loc, method);

            // A void method cannot be described without a supplied return type.
            if (this.returnType == null) {
                throw new ExprException(loc, Msg.format(
                        "Method {0} has a return type of {1}, "
                                + "which cannot be mapped to a StreamBase type",
                        method.getName(), method.getReturnType().getName()));
            }
        }

        private static CompleteDataType computeReturnType(final Location loc,
                final Method method) throws ExprException {

            DataType retType = getReturnTypePrim(loc, method);
            if (retType == null) {
                // void methods have no return type.
                return null;
            } else {
                // Any type that forType maps here must be a simple type.
                assert CompleteDataType.isSimpleType(retType);
                return CompleteDataType.forSimpleType(retType);
            }
        }

        public Method getMethod() {
            return method;
        }

        public CompleteDataType getReturnType() {
            return returnType;
        }

        public CType getReturnCType() {
            return CUtil.toCType(returnType);
        }

        @Override
        public Location getLocation() {
            return loc;
        }
    }

    /**
     * isSimpleMethod checks that the method has no custom function resolver and
     * that its parameter and return types are all simple types.
     */
    static boolean isSimpleMethod(final Method method) {
        // A method with a resolver is never simple, whatever its signature.
        if (CallJavaUtil.hasResolver(method)) {
            return false;
        }

        Class<?>[] paramTypes = method.getParameterTypes();
        int nArgs = paramTypes.length;
        // For varargs, the component type of the last parameter is checked, not the array class.
        if (method.isVarArgs()) {
            nArgs--;
            Class<?> arg = paramTypes[nArgs].getComponentType();
            if (!Object.class.equals(arg)
                    && !CompleteDataType.isSimpleType(DataType.forType(arg))) {
                return false;
            }
        }

        for (int i = 0; i < nArgs; i++) {
            // Object parameters count as simple because any argument type matches them.
            if (!Object.class.equals(paramTypes[i])
                    && !CompleteDataType.isSimpleType(DataType
                            .forType(paramTypes[i]))) {
                return false;
            }
        }

        Class<?> retType = method.getReturnType();
        // A void return is allowed for simple methods.
        return retType.equals(void.class)
                || CompleteDataType.isSimpleType(DataType.forType(retType));
    }

    /** Return whether a given type can be converted to the matching class.
     * @param type
     * @param clazz
     * @return boolean
     */
    private static boolean doTypesMatch(final CG.Type type,
            final Class<?> clazz) {
        // A parameter of type Object accepts any argument type.
        if (Object.class.equals(clazz)) {
            return true;
        }

        // Check for simple types here
        final Class<?>[] matchers = MATCHERS_MAP.get(type);

        // Every CG.Type reaching here must have an entry in MATCHERS_MAP.
        assert matchers != null;

        for (int i = 0; i < matchers.length; i++) {
            // isAssignableFrom also admits supertypes. A LONG argument therefore matches a Number
            // or Comparable parameter through Long.
            if (matchers[i].equals(clazz) || clazz.isAssignableFrom(matchers[i])) {
                return true;
            }
        }

        return false;
    }

    /*
     * Convert arg to Java type of the corresponding parameter.
     * 
     * @param param the method parameter type
     * 
     * @param arg the aggregate expr value
     */
    static CG.Expr getConverted(final Class<?> paramClass,
            final AggregateExpr arg, final GenerationContext genCtxt) {
        final CValue cval = arg.calculate(genCtxt);

        CG.Expr expr = cval.toExternalExpression(genCtxt, paramClass);

        // Wrapping is needed only for reference parameters that accept neither the argument's
        // value class nor its Java object class. Primitives and assignable classes use the plain
        // external expression.
        if (!paramClass.isPrimitive()
                && !paramClass.isAssignableFrom(arg.getType().getValueClass())
                && !paramClass.isAssignableFrom(arg.getType().getJavaObjectClass())) {
            expr = wrapArgument(cval, paramClass, genCtxt);
        }

        return expr;
    }

   /**
    * convert the list of arguments into an array of arguments that are in the
    * same order as the parameters of the method
    * 
    * @param args a list of the argument expressions
    * @param method the java method
    * @return a list of converted expressions for calling method with the udf
    *         arguments
    */
    static CG.Expr[] convertArgs(final CValue[] args, final Method method, 
                GenerationContext genCtxt) {
        final Class<?>[] paramClasses = method.getParameterTypes();
        // The result has one entry per argument, not per parameter, so each trailing vararg
        // argument gets its own slot.
        final CG.Expr[] convertedArgs = new CG.Expr[args.length];
        int paramsCount = paramClasses.length;
        
        if (method.isVarArgs()) {

            // decrement parameter count
            paramsCount--; 
            
            // This complication should only happen if the vararg list IS explicit
            if (paramsCount == convertedArgs.length - 1) {
                try {
                    // Conversion to the array class is tried first. An AssertionError from it is
                    // taken to mean the argument is a single element, which is then converted to
                    // the component type.
                    convertedArgs[paramsCount] = args[paramsCount]
                            .toExternalExpression(genCtxt,
                                    paramClasses[paramsCount]);
                } catch (final AssertionError e) {
                    // Got an array case
                    convertedArgs[paramsCount] = args[paramsCount]
                            .toExternalExpression(genCtxt,
                                    paramClasses[paramsCount]
                                            .getComponentType());
                }
            } else {
                // Any other count, including zero, converts each trailing argument to the
                // component type on its own.
                final Class<?> lastParamClass = paramClasses[paramsCount]
                        .getComponentType();
                for (int n = paramsCount; n < convertedArgs.length; n++) {
                    convertedArgs[n] = CallJavaUtil.getConverted(
                            lastParamClass, args[n], genCtxt);
                }
            }
        }

        // Fixed parameters are converted after the vararg slots; every path fills all of
        // convertedArgs.
        for (int i = 0; i< paramsCount; i++) {
            // For normal methods JustDoIt.
            convertedArgs[i] = CallJavaUtil.getConverted(
                    paramClasses[i], args[i], genCtxt);
        }

        return convertedArgs;
    }    
    
    /**
     * Returns the appropriate unwrapper that converts between boxed types (e.g. Integer) and 
     * base types (e.g. int).  Returns null for types that have no registered unwrapper.
     */
    public static UnwrapperInfo getUnwrapper(Class<?> type) {
        return UNWRAPPER_MAP.get(type);
    }


    /**
     * @category String Utility
     */
    static String completeTypeListToString(CompleteDataType[] args) {
        String s = Util.toString(args);
        // Util.toString must bracket its output; "[int, string]" becomes "int, string".
        assert s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']';
        return s.subSequence(1, s.length() - 1).toString(); // strip the []’s
    }

    
    private static String classListToString(List<Class<?>> args) {
        StringBuffer buf = new StringBuffer();
        Iterator<Class<?>> it = args.iterator();
        // A separator goes only between elements: [int.class, String.class] gives "int, String",
        // and an empty list gives "".
        for (boolean hasNext = it.hasNext(); hasNext;) {
            Class<?> arg = it.next();
            buf.append(arg.getSimpleName());
            hasNext = it.hasNext();
            if (hasNext) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    
    /**
     * Throws an ExprException if callee is in the default package.
     * 
     * @param loc
     * @param callee
     * @throws ExprException
     */
    public static void checkForPackage(LocatedItem loc, Class<?> callee) throws ExprException {
        // Classes in the default package are rejected, with a hint to give them a package.
        if (Util.isEmpty(RuntimeUtil.getPackageName(callee))) {
            throw new ExprException(loc, Msg.format("Cannot call into Java class " +
                    "\"{0}\" in the default package. Try specifying a package " +
                    "for the class.", callee.getName()));
        }
    }    
}
