package com.melnodor.sb.functions;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CFunctionExpr;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CTailCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.WrappedCExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The front API for creating and compiling functions.
 */
public class FunctionGen {

    /** {@link CompileOptions} options typically used to compile input-ports functions */
    public static final Set<CompileOptions> OPTIONS_FOR_ENQUEUE =
        CompilerProperties.getInstance().APPGEN.ALLOW_ALL_FUNCTION_INPUT
        ? EnumSet.of(CompileOptions.ALLOW_IMPURE) : EnumSet.noneOf(CompileOptions.class);

    /** {@link CompileOptions} options typically used to compile functions */
    public static final Set<CompileOptions> OPTIONS_FOR_COMPILE_FUNCTION =
        CompilerProperties.getInstance().APPGEN.ALLOW_ALL_FUNCTION_INPUT
        ? EnumSet.of(CompileOptions.ALLOW_IMPURE, CompileOptions.THROW_ERROR)
        : EnumSet.of(CompileOptions.THROW_ERROR);

    /**
     * {@link CompileOptions} options used to compile functions where impure statements are always allowed
     */
    public static final Set<CompileOptions> OPTIONS_FOR_COMPILE_UNSAFE =
        EnumSet.of(CompileOptions.ALLOW_IMPURE, CompileOptions.THROW_ERROR);

    /**
     * Various options to control the compilation of a function
     */
    public enum CompileOptions {
        /**
         * Throws an exception instead of compiling a continuation function (i.e a function that throws a message when
         * called) if there is any typecheck exception. This option does not throw for functions that return
         * non-continuation compilation exceptions
         */
        THROW_ERROR,

        /**
         * If this is true this allows expression for which
         * {@link CExpr#getFunctionalInputs()} returns <code>null</code> even if the current global configuration
         * disallows it
         */
        ALLOW_IMPURE
    };

    /**
     * An object that builds the class of this function for the {@link BinDirManager}
     */
    public class Builder implements BinDirManager.ArtifactBuilder<FunctionGen> {

        @Override
        public CG.TopClassDecl buildArtifact() {
            CG.TopClassDecl clazz =
                new CG.TopClassDecl(CG.Type.forNameNonCached(getType().getName()), Modifier.PUBLIC, CG.Type
                        .forClass(FunctionBase.class), null);
            clazz.addSuperConstructorCall();
            generateApplyMethod(clazz);
            generateIsCacheableMethod(clazz);
            generateBodyTextMethod(clazz);
            generateStringRepMethod(clazz);
            generateGetEnvironmentSchemaMethod(clazz);
            generateIsErrorMethod(clazz);
            return clazz;
        }

        public boolean hasMultipleArtifacts() {
            return false;
        }

        /**
         * Returns null because hasMultipleArtifacts is false and only buildArtifact is used.
         */
        public List<CG.TopClassDecl> buildArtifacts() {
            return null;
        }

        @Override
        public String getHash() {
            return FunctionGen.this.getHash();
        }

        @Override
        public FunctionGen getHeader(Future<?> buildPromise) {
            // The build future is stored on the type, so code that holds this header can wait for
            // the class to be built.
            FunctionGen.this.type.setTypePromise(buildPromise);
            return FunctionGen.this;
        }

        private void generateIsCacheableMethod(CG.TopClassDecl clazz) {
            CG.MethodDecl isCacheableMethod = CG.MethodDecl.override(FunctionBase.class, "isCacheable");
            isCacheableMethod.add(new CG.Return(CG.literal(FunctionGen.this.isCacheable)));
            clazz.add(isCacheableMethod);
        }

        private void generateIsErrorMethod(CG.TopClassDecl clazz) {
            CG.MethodDecl isError = CG.MethodDecl.override(FunctionBase.class, "isError");
            // The error flag is fixed at generation time. It is true only when the unwrapped body
            // is a ThrowFunc, as compile substitutes on a failed compilation when THROW_ERROR is
            // absent.
            boolean result = FunctionGen.this.expr.getUnwrappedVersion() instanceof CStandardFunctions.ThrowFunc;
            isError.add(new CG.Return(CG.literal(result)));
            clazz.add(isError);
        }

        /**
         * Generates the apply method the base class must call to get the result of the function
         * 
         * @param clazz
         */
        private void generateApplyMethod(CG.TopClassDecl clazz) {
            CG.MethodDecl apply = CG.MethodDecl.override(FunctionBase.class, "apply");
            GenerationContext ctxt = new GenerationContext(apply, clazz);

            DataClassGen argDC = DataClassCache.createSharedDataClass(in);
            DataClassGen envDC = DataClassCache.createSharedDataClass(environment);
            // The result holder has a single slot, index 0, which the apply method fills with the
            // coerced body value.
            DataClassGen resultDC = DataClassCache.createSharedDataClass(new CType[] { out });

            // In apply, argument 0 holds the call arguments, argument 1 holds the result, and
            // argument 2 holds the argument count exposed as metadata "argc".
            CG.VarDecl castArgs = argDC.cast(ctxt, apply.getArg(0).ref());
            CG.VarDecl castResult = resultDC.cast(ctxt, apply.getArg(1).ref());
            ctxt.defineFields(argHandle, argDC, castArgs);
            // The environment is read from the instance through getEnvironment rather than passed
            // to apply. Its layout must match the schema returned by getEnvironmentSchema.
            ctxt.defineFields(envHandle, envDC, envDC.cast(ctxt, new CG.This().call("getEnvironment")));
            ctxt
                    .defineField(
                        metadataHandle,
                        "argc",
                        CType.INT.fromExternalExpression(ctxt, apply.getArg(2).ref()));
            CG.VarDecl nextCallArgs = null;
            // if the body supports the tailcall optimization and has recursion, add special code for it
            if (tailcalls) {
                // The flag starts true so the loop body always runs at least once. Each iteration
                // clears it, and the next pass happens only if a tail call sets it again.
                CG.VarDecl doTailcall = new CG.VarDecl(boolean.class, CG.unique("doTailcall"), CG.literal(true));
                ctxt.add(doTailcall);
                // The next-call arguments start as a clone of the incoming ones. A tail call can
                // then write new argument values into it without overwriting fields the current
                // iteration is still reading.
                nextCallArgs =
                    argDC.varDecl(
                        CG.unique("nextCallArgs"),
                        new CG.Cast(argDC.getType(), new CG.StaticMethodCall(Util.class, "clone", castArgs)));
                ctxt.add(nextCallArgs);
                ctxt = ctxt.startWhile(doTailcall.ref());
                ctxt.add(doTailcall.assign(CG.literal(false)));
                // The flag, the spare argument holder and the result holder are published under
                // these keys so that tail-call code generated inside the body can reach them.
                ctxt.setProperty(DO_TAILCALL_KEY, doTailcall);
                ctxt.setProperty(INPUT_DC_KEY, nextCallArgs);
                ctxt.setProperty(OUTPUT_DC_KEY, castResult);
            }
            // if the body supports recursion create a function type and
            // define a fake field that returns 'this' when accessing the apply method
            // with one of the intra-compilation TupleHandles
            if (name != null) {
                // Recursive calls through the recursion handle resolve to this same instance,
                // because every component reference yields 'this'. The field exists only when the
                // function has a name.
                ctxt.defineField(recursionHandle, name, new CValue(Location.NOWHERE,
                    new CFunctionType(in, out)) {
                    @Override
                    public CG.Expr componentRef(int i) {
                        return new CG.This();
                    }

                    @Override
                    protected String getStringRepImpl() {
                        return FunctionGen.this.name;
                    }
                });
            }
            // grab code for the body of the function and make into Continuation
            CValue result = Coercer.coerce(expr, out).calculate(ctxt);
            // assign the result of the Continuation
            resultDC.assignValue(ctxt, 0, castResult, result);
            // endwhile if the body supports the tailcall optimization and has recursion
            if (tailcalls) {
                // After each iteration the two argument holders are swapped. The next iteration
                // then reads the arguments the tail call wrote, and the old holder is reused for
                // the call after that. The three steps must stay in this order, or one holder is
                // lost.
                CG.VarDecl swapArgs = argDC.varDecl(CG.unique("swapArgs"), castArgs);
                ctxt.add(swapArgs);
                ctxt.add(castArgs.assign(nextCallArgs));
                ctxt.add(nextCallArgs.assign(swapArgs));
                ctxt = ctxt.endWhile();
            }
            ctxt.add(new CG.Return(castResult));
            clazz.add(apply);
        }

        /**
         * Generates a method that tells the caller the <code>environment</code> schema of this function. The caller must
         * then provide that schema when creating the {@link FunctionBase} object so that it can be bound to the correct
         * values
         * 
         * @param clazz
         */
        private void generateGetEnvironmentSchemaMethod(CG.TopClassDecl clazz) {
            CG.MethodDecl getEnvironmentSchema = CG.MethodDecl.override(FunctionBase.class, "getEnvironmentSchema");
            getEnvironmentSchema.add(new CG.Return(CG.literal(environment)));
            clazz.add(getEnvironmentSchema);
        }

        private void generateBodyTextMethod(CG.TopClassDecl clazz) {
            CG.MethodDecl bodyText = CG.MethodDecl.override(FunctionBase.class, "getBodyText");
            bodyText.add(new CG.Return(CG.literal(expr.getUnwrappedVersion().getStringRep())));
            clazz.add(bodyText);
        }

        private void generateStringRepMethod(CG.TopClassDecl clazz) {
            CG.MethodDecl stringRep = CG.MethodDecl.override(FunctionBase.class, "getStringRep");
            // When the name is null, both the name and its trailing space are left out of the
            // text.
            stringRep.add(new CG.Return(CG.literal("function " + (name == null ? "" : name + " ") + in.toHumanString()
                    + "-> " + out + " { " + expr.getUnwrappedVersion().getStringRep() + " }")));
            clazz.add(stringRep);
        }
    }

    private final Schema in, environment;
    private final CType out;
    private final CExpr expr;
    private final TupleHandle envHandle, argHandle, recursionHandle, metadataHandle;
    private final String name;
    private final boolean tailcalls, isCacheable;
    private final String hash;
    private final CG.Type type;
    private final Builder builder;

    /**
     * Creates a function that can be compiled into a class
     * 
     * @param in
     *            the {@link Schema} of the arguments to this compilation
     * @param out
     *            the {@link CType} of the results of this compilation
     * @param environment
     *            the {@link Schema} of the environment this compilation requires
     * @param expr
     *            the type-checked expression actually containing the body of the function
     * @param envHandle
     *            the {@link TupleHandle} used to reference the environment
     * @param argHandle
     *            the {@link TupleHandle} used to reference the arguments
     * @param recursionHandle
     *            the {@link TupleHandle} used by recursive calls
     * @param metadataHandle
     *            the {@link TupleHandle} used to reference the call metadata
     * @param name
     *            the name of this function
     * @param isCacheable
     *            Is this function cacheable
     */
    public FunctionGen(Schema in, CType out, Schema environment, CExpr expr, TupleHandle envHandle,
            TupleHandle argHandle, TupleHandle recursionHandle,
            TupleHandle metadataHandle, String name, boolean isCacheable) {
        this.in = in;
        this.out = out;
        this.environment = environment;
        // The stored body is the version with recursive tail calls replaced by CTailCallExpr. The
        // original body is compared against it below.
        this.expr = (CExpr)markTailCalls(expr, recursionHandle);
        this.envHandle = envHandle;
        this.argHandle = argHandle;
        this.recursionHandle = recursionHandle;
        this.metadataHandle = metadataHandle;
        this.name = name;
        // Tail-call support is switched on only when markTailCalls changed the tree, that is, when
        // it found at least one recursive call in tail position. A body with no such call compiles
        // to a straight-line apply method with no loop.
        this.tailcalls = !this.expr.exprEquals(expr);
        this.isCacheable = isCacheable;
        MessageDigest md = Util.newMD5Digest();
        md.update(in.getHash());
        // The output type is wrapped in a one-field schema so the same schema hashing can be used.
        // The field name is fixed, so only the type affects the hash.
        md.update(SchemaUtil.buildHash(new Schema(null, new Schema.Field("dummy", out.createCompleteDataType())), false));
        md.update(environment.getHash());
        md.update((byte)(isCacheable ? 1 : 0));
        md.update((byte)(name == null ? 0 : 1));
        if (name != null) {
            md.update(Integer.toString(name.length()).getBytes());
            md.update((byte)':');
            md.update(name.getBytes());
        }
        if (expr != null) {
            md.update(expr.getUnwrappedVersion().getStringRep().getBytes());
        }
        // The hash covers the argument, output and environment schemas, the cacheable flag, the
        // name and the body text.
        // Functions that match on all of these get the same class name, for example
        // "com.melnodor.cache.function_" followed by the hex form of the 16-byte digest.
        this.hash = "function_" + Util.toHexString(md.digest());
        this.type = CG.Type.forNameNonCached("com.melnodor.cache." + getHash());
        this.builder = new Builder();
    }

    /**
     * Returns the hash of this compiled function. Each compiled function is identified by a hash generated from its
     * argument, result and environment schemas, its cacheable flag, its name and its body
     * 
     * @return the hash of the compiled function
     */
    public String getHash() {
        return this.hash;
    }

    /**
     * Gets the type of the artifact that this {@link FunctionGen} will generate
     * 
     * @return the type of the artifact that this {@link FunctionGen} will generate
     */
    public CG.Type getType() {
        return this.type;
    }

    /**
     * Gets a runtime expression that will build a function understood thing at runtime
     * 
     * @param runtimeEnvExpr
     *            the expr returning the {@link RuntimeEnv}
     * @param environmentDataClassExpr
     *            expr that returns a {@link DataClassBase} that will describe the environment schema for this function
     * @param stringRep
     *            the name passed to the constructor of the function
     * @return an expr that returns a {@link FunctionBase}
     */
    public CG.Expr New(CG.Expr runtimeEnvExpr, CG.Expr environmentDataClassExpr, String stringRep) {
        // register the builder with the compiler
        BinDirManager.getManager().getHeader(builder);
        return this.type.New(runtimeEnvExpr, environmentDataClassExpr, CG.literal(stringRep));
    }

    /**
     * Builds an instance of this {@link FunctionGen}. This may need to compile the function
     * 
     * @param runtimeEnv
     *            the {@link RuntimeEnv} that supplies the utility objects
     * @param environmentDataClass
     *            a {@link DataClassBase} that holds the environment of this function
     * @param stringRep
     *            the name passed to the constructor of the function
     * @param loader
     *            used to load the function class args are [{@link RuntimeEnv} , {@link DataClassBase}, {@link String}]
     *            where the {@link DataClassBase} is the read only environment data class
     * @return a {@link FunctionBase}
     */
    public FunctionBase newImmediate(RuntimeEnv runtimeEnv, DataClassBase environmentDataClass, String stringRep,
            ClassLoader loader) {
        try {
            // When compileImmediately returns null, the class is loaded through the loader that
            // was passed in.
            CGCompilationResults result =
                BinDirManager.getManager().compileImmediately(loader, builder, false);
            if (result != null) {
                loader = result.getClassLoader();
            }
            // The generated class must have a (RuntimeEnv, DataClassBase, String) constructor.
            // Every reflective or compilation failure is rethrown unchecked.
            return (FunctionBase)loader
                    .loadClass(getType().getName())
                    .getConstructor(RuntimeEnv.class, DataClassBase.class, String.class)
                    .newInstance(runtimeEnv, environmentDataClass, stringRep);
        } catch (CompilationException e) {
            throw new RuntimeException(e);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Marks all recursive calls in tail-call position as tail calls
     * 
     * @param body
     * @param recursionHandle
     * @return the aggregateExpr
     */
    private static AggregateExpr markTailCalls(AggregateExpr body, TupleHandle recursionHandle) {
        // Only tail positions are followed: through wrappers and into both branches of an If. The
        // If condition, child 0, is kept unchanged because it is not in tail position. Any other
        // node is returned as it is.
        try {
            if (body instanceof WrappedCExpr) {
                return body.copyWithDifferentChildren(Arrays.asList(markTailCalls(body.getOnlyChild(),
                    recursionHandle)));
            } else if (body instanceof CLogicalOp.If) {
                CLogicalOp.If ifBody = (CLogicalOp.If)body;
                return ifBody.copyWithDifferentChildren(Arrays.asList(body.getChild(0), markTailCalls(ifBody
                        .getTrueValue(), recursionHandle), markTailCalls(ifBody.getFalseValue(), recursionHandle)));
            } else if (body instanceof CFunctionCallExpr) {
                CFunctionCallExpr funCall = (CFunctionCallExpr)body;
                CExpr function = (CExpr)funCall.getChild(0).getUnwrappedVersion();
                // A call is marked as a tail call only when its callee, after unwrapping, is a
                // field on the recursion handle. Calls to other functions are left alone.
                if (function instanceof TupleFieldRef
                        && ((TupleFieldRef)function).getTupleHandle().equals(recursionHandle)) {
                    return new CTailCallExpr(funCall);
                }
            }
            return body;
        } catch (ExprException ex) {
            // If copying fails, the subtree is returned unmarked. Its recursive calls then run as
            // ordinary calls.
            return body;
        }
    }

    /**
     * Compiles a single function returning an instance of the function
     * 
     * @param name
     *            the name of the function
     * @param exprStr
     *            a string containing the body of the function
     * @param args
     *            the argument {@link Schema} of the body
     * @param result
     *            the result {@link CompleteDataType} of the body
     * @param environment
     *            the environment {@link Tuple} of the body
     * @param loader
     *            the {@link ClassLoader} where this expression should be compiled into.
     * 
     * @param captureManager
     *            the capture manager
     * @param runtimeEnv
     *            the runtime environment
     * @param options
     *            {@link CompileOptions} sets the way the compilation behaves
     * @param isWholeExpr
     *            whether exprStr is the whole function expression including the prototype or just the body of the
     *            expression
     * @return an instance of the compiled function
     * @throws ExprException
     * @see CompilerProperties.APPGEN#ALLOW_ALL_FUNCTION_INPUT
     */
    public static FunctionBase compile(String name, String exprStr, Schema args, CompleteDataType result,
            Tuple environment, ClassLoader loader, CaptureManager captureManager, RuntimeEnv runtimeEnv,
            Set<CompileOptions> options, boolean isWholeExpr) throws ExprException {
        ExprContext ctxt = new ExprContext(runtimeEnv.getTypecheckEnv());
        try {
            ctxt.createFunctionsFromNamedSchema();
        } catch (StreamBaseException e) {
            throw new ExprException(e.getLocation(), e);
        }
        // add internal fields for the arguments
        TupleHandle argHandle = new TupleHandle("arguments");
        ctxt.addHandle("arguments", argHandle);
        ctxt.addFieldReferences(argHandle, args, "__arguments");

        // add internal fields for the metadata
        TupleHandle metadataHandle = new TupleHandle("metadata");
        ctxt.addHandle("metadata", metadataHandle);
        ctxt.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, "metadata");

        // add internal fields for the environment
        TupleHandle envHandle = new TupleHandle("environment");
        ctxt.addHandle("environment", envHandle);
        // A null environment yields an empty schema and no environment fields. An environment data
        // class is still created below, but it is populated only when a tuple is given.
        Schema envSchema = SchemaUtil.EMPTY_SCHEMA;
        if (environment != null) {
            envSchema = environment.getSchema();
            ctxt.addFieldReferences(envHandle, envSchema, "__environment");
        }
        // add the internal field used for recursion
        TupleHandle recursionHandle = new TupleHandle("recursion");
        ctxt.addHandle("recursion", recursionHandle);
        // if the expression is somehow named, add the name so that recursion can be used
        if (!Util.isEmpty(name)) {
            ctxt.addFieldReferences(recursionHandle,
                new Schema(null, new Schema.Field(name, CompleteDataType.forFunction(args, result))),
                "__recursion");
        }
        // check whether we can parse the expression
        CExpr bodyExpr = null;
        boolean isAnnotatedAsCacheable = false;
        try {
            if (isWholeExpr) {
                CExpr parsedFuncExpr = (CExpr)ctxt.parse(exprStr).getUnwrappedVersion();
                assert parsedFuncExpr instanceof CFunctionExpr : "expression " + exprStr + " is NOT a function expr";
                // check that the schemas are compatible
                Schema actual = ((CFunctionType)parsedFuncExpr.getType()).getArgumentSchema();
                // In whole-expression mode the parsed prototype must declare the same argument
                // fields as args, or compilation fails.
                if (!args.sameFieldsAs(actual)) {
                    throw new ExprException(Location.NOWHERE, Msg.format(
                        "Expecting function with argument schema \"{0}\" but got \"{1}\".", args.toHumanString(),
                        actual.toHumanString()));
                }
                CFunctionExpr funcExpr = (CFunctionExpr)parsedFuncExpr;
                isAnnotatedAsCacheable = funcExpr.isAnnotatedAsCacheable();
                bodyExpr = funcExpr.getBody();
                // A name declared in the parsed expression replaces the name that was passed in.
                // With assertions enabled, the two must match when both are present.
                if (parsedFuncExpr.getName() != null) {
                    assert name == null || name.equals(parsedFuncExpr.getName().getString()) : "defined name and actual name are not the same:"
                            + name + " != " + parsedFuncExpr.getName();
                    name = parsedFuncExpr.getName().getString();
                }
            } else {
                bodyExpr = ctxt.parse(exprStr);
            }

            // check if the actual result of this function is OK
            if (!Coercer.canCoerce(bodyExpr.getType(), CUtil.toCType(result))) {
                throw new ExprException(Location.NOWHERE, Msg.format(
                    "Cannot coerce function body of type {0} to return type {1}", bodyExpr.getType(), result));
            }

            // if no impure ops are allowed, make sure the CExpr has a non null list of functional inputs, and if it is not
            // ALLOW_RECURSION_AS_PURE make sure that recursion is not used
            if (!options.contains(CompileOptions.ALLOW_IMPURE)) {
                if (bodyExpr.getFunctionalInputs() == null) {
                    throw new ExprException(
                        Location.NOWHERE,
                        "current security options prevent calling any operation that is not purely functional from enqueued or compiled functions");
                }
                if (!CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE) {
                    for (TupleFieldRef ref : bodyExpr.getFunctionalInputs()) {
                        if (ref.getTupleHandle().equals(recursionHandle)) {
                            throw new ExprException(
                                Location.NOWHERE,
                                "current security options prevent calling any operation that recurses from enqueued or compiled functions");
                        }
                    }
                }
            }
        } catch (ExprException ex) {
            // if any kind of compilation error prevents us from compiling this
            // return a Continuation function that throws an exception with these messages
            if (options.contains(CompileOptions.THROW_ERROR)) {
                throw ex;
            }
            String message =
                Msg.format("Compilation error preparing function \"{0}\" : {1}", exprStr, ex.getMessage());
            bodyExpr = new CStandardFunctions.ThrowFunc(Location.NOWHERE, new CStringValue(message));
        }

        // The data class follows envSchema, which is the empty schema when no environment tuple is
        // given.
        DataClassBase environmentDC = DataClassFactories.getDataClass(envSchema);

        if (environment != null) {
            try {
                environmentDC.populateFromTuple(captureManager, environment, runtimeEnv);
            } catch (TupleException e) {
                throw new RuntimeException(e);
            }
        }
        // create a FunctionGen and create the actual instance of the result
        FunctionGen gen =
            new FunctionGen(args, CUtil.toCType(result), envSchema, bodyExpr, envHandle, argHandle, recursionHandle,
                metadataHandle, name, isAnnotatedAsCacheable);
        // The name, which may be null, is passed as the string-rep argument of the constructor.
        return gen.newImmediate(runtimeEnv, environmentDC, name, loader);
    }

    /**
     * Compiles a single function returning an instance of the function
     * 
     * @param name
     *            the name of the function
     * @param body
     *            a string containing the body of the function
     * @param args
     *            the argument {@link Schema} of the body
     * @param result
     *            the result {@link CompleteDataType} of the body
     * @param environment
     *            the environment {@link Tuple} of the body
     * @param loader
     * @param captureManager
     * @param runtimeEnv
     * @param options
     *            {@link CompileOptions} sets the way the compilation behaves
     * @return an instance of the compiled function
     * @throws ExprException
     * @see CompilerProperties.APPGEN#ALLOW_ALL_FUNCTION_INPUT
     */
    public static FunctionBase compile(String name, String body, Schema args, CompleteDataType result,
            Tuple environment, ClassLoader loader, CaptureManager captureManager, RuntimeEnv runtimeEnv,
            Set<CompileOptions> options) throws ExprException {
        return compile(name, body, args, result, environment, loader, captureManager, runtimeEnv, options, false);
    }

    public static CG.Expr readFromJSON(CG.Expr type, CG.Expr object) {
        return new CG.StaticMethodCall(TupleJSONUtil.class, "readFunctionFromJSONCatchException", type, object);
    }

    public static CG.Expr readFromString(CG.Expr type, CG.Expr string) {
        return readFromJSON(type, new CG.StaticMethodCall(JSON.class, "parse", string));
    }

    public static CG.Expr readFromBuffer(CG.Expr type, CG.Expr buf, CG.Expr offset, CG.Expr len) {
        // The generated code builds a String from buf, offset and len, parses it with JSON.parse,
        // and reads the function from the parsed object.
        return readFromString(type, new CG.New(String.class, new CG.Expr[] { buf, offset, len }));
    }

    /**
     * Property keys under which generateApplyMethod publishes the tail-call variables on the
     * generation context.
     */
    public static final String INPUT_DC_KEY = "INPUT_DC_KEY";

    public static final String OUTPUT_DC_KEY = "OUTPUT_DC_KEY";

    public static final String DO_TAILCALL_KEY = "DO_TAILCALL_KEY";

}
