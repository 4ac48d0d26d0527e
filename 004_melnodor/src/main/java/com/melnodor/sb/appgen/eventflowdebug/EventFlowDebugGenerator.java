/*
 * Generates debug wrapper methods for streams in a generated module class, along with a companion
 * interceptor class. For each stream, one debug method builds a tuple from the stream's arguments
 * and records where the tuple comes from. Before the tuple goes to each downstream consumer, the
 * method calls interceptors in a fixed order: an operator-specific one, a module one guarded by a
 * flag, and the global EventFlowInterceptor. The interceptor methods are empty static methods on
 * the companion class. Each is declared once per name, however many streams call it. Two static
 * helpers evaluate debugger expressions against a tuple, inside a running module when one is
 * given.
 */
package com.melnodor.sb.appgen.eventflowdebug;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.IStreamConsumer;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.google.common.base.Throwables;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OutputPort;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.eventflowdebug.TablesDebugProxy;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance owns one generated interceptor class, and the set of intercept method names it has
 * declared persists across every stream processed through that instance.
 */
public class EventFlowDebugGenerator extends IEventFlowDebugGeneratorConstants {

    /**
     * The variables declared in each generated debug method.
     */
    private static class DebugVars {
        private final CG.VarDecl sourceTypeNameAndPort = new CG.VarDecl(String.class, SOURCE_TYPE_NAME_AND_PORT);
        private final CG.VarDecl targetNameAndPort = new CG.VarDecl(String.class, TARGET_NAME_AND_PORT);
        private final CG.VarDecl modulePath = new CG.VarDecl(String.class, MODULE_PATH);
        /**
         * Reassigned before each target's interceptors run; it holds the target's Java operator
         * class name, or null.
         */
        private final CG.VarDecl javaOpClass = new CG.VarDecl(String.class, JAVA_OPERATOR_CLASS);
    }

    /**
     * Holds the static intercept methods that every generated debug frame calls.
     */
    private final CG.TopClassDecl interceptorClassDecl;
    /**
     * Names already declared on interceptorClassDecl; it stops a second declaration when several
     * targets map to the same interceptor name.
     */
    private final Set<String> interceptorMethods = new HashSet<String>();
    final static String PORT_LITERAL = "Port";
    /**
     * Sentinel for "no target port": it suppresses the operator-specific interceptor and is
     * encoded as the port in the target variable.
     */
    final static int NO_PORT = -1;
    /**
     * Refers by name to a field of the generated module class; it is the condition that guards
     * every module-level interceptor call.
     */
    private final CG.Expr shouldCallModuleIntercept = new CG.FieldRef(MODULE_INSTANCE_BREAKPOINT_FLAG);

    public EventFlowDebugGenerator(GenerationContext genCtxt, String fname) {
        interceptorClassDecl = new CG.TopClassDecl(CG.Type.forName(fname), Modifier.PUBLIC, null,
             genCtxt.getEnclosingClass().getTopClassDecl().getMainClassDecl());

        
        // Registering the class as associated with the enclosing top class makes it part of the
        // same compilation as the module code.
        genCtxt.getEnclosingClass().getTopClassDecl().addAssociatedCompilable(interceptorClassDecl);
        // The public static init method is added here with no statements.
        CG.MethodDecl interceptMethod = new CG.MethodDecl(DEBUG_INTERCEPTOR_INIT_METHOD_NAME, Modifier.PUBLIC | Modifier.STATIC, void.class, false);
        interceptorClassDecl.add(interceptMethod);
    }

    public final void callEachTarget(CG.ClassDecl clazz, StreamGen streamGen, GenerationContext genCtxt,
        CMethodArguments values, CG.Expr callStreamOutputExpr) {

        // The cache key is the real stream method's name, stored as a class property. Whatever is
        // stored under that key is assumed to be a CMethodDecl.
        CMethodDecl debugMethod = (CMethodDecl) clazz.getProperty(streamGen.getMethodDecl().getName());

        if (null == debugMethod) {
            // The value of callStreamOutputExpr is passed on the call below, where it fills the
            // debug method's leading boolean parameter.
            debugMethod = createDebugMethod(genCtxt, clazz, streamGen, values);
            clazz.setProperty(streamGen.getMethodDecl().getName(), debugMethod);
        }

        // One debug method per stream, created on first use and cached on the class.
        genCtxt.add(debugMethod.callPassThrough(genCtxt, new CG.This(clazz.type), values, callStreamOutputExpr));
    }

    /**
     * The debug method is named DEBUG_METHOD_PREFIX plus the real method's name, for example
     * debugFrame_ plus the stream method name. It returns the real method's type and takes one
     * boolean followed by the types of the caller's input values.
     */
    private CMethodDecl createDebugMethod(GenerationContext genCtxt, CG.ClassDecl clazz, StreamGen streamGen,
        CMethodArguments inputArgs)
    {
        Stream stream = streamGen.getStream();

        CMethodDecl realMethod = streamGen.getMethodDecl();
        String debugMethodName = DEBUG_METHOD_PREFIX + realMethod.getName();

        // Create the method
        CMethodDecl debugMethod = MethodFactory.newDecl(
            realMethod.getReturnType(),
            debugMethodName,
            0,
            new CG.Type[] { CG.Type.BOOLEAN },
            CUtil.toCTypes(inputArgs.getCValues()),
            clazz, false
        );
		// Copies the real method's declared exceptions, because the body calls the stream's output
		// method and its consumers, which may throw them.
		debugMethod.addThrows(realMethod.getThrows());
        clazz.add(debugMethod);

        // The first parameter is the boolean. It later decides whether the output frame and the
        // stream output method run.
        CG.Expr callStreamOutputExpr = debugMethod.getSimpleDecl(0);

        // Downstream calls use the debug method's own input values, so consumers receive exactly
        // what this method was called with.
        CMethodArguments downStreamMethodArgs = MethodFactory.toMethodArgs(debugMethod.getInputArgs().getCValues());

        // Create the method body
        GenerationContext debugCtxt = debugMethod.getBody();

        DebugVars vars = addDebugVariables(debugCtxt);

        // We need to construct the debug tuple only once.  Then pass it to each recipient.
        Schema schema = streamGen.getSchema();
        // The schema is held in a named local so that the output-stream frame call can pass it
        // along.
        CG.VarDecl schemaExpr = new CG.VarDecl(Schema.class, EVENT_FLOW_DEBUG_SCHEMA_VARIABLE, CG.literal(schema));
        schemaExpr.addTo(debugCtxt);

        DataClassTupleGen dcg = DataClassTupleGen.createTuple(schema);
        CG.VarDecl tupleExpr = new CG.VarDecl(dcg.getType(), EVENT_FLOW_DEBUG_TUPLE_VARIABLE,
            dcg.New(genCtxt.getRuntimeEnv(), CG.literal(schema), new CG.This().call("getCaptureManager")));
        debugCtxt.add(tupleExpr);
        // Copies the debug method's input values into the single debug tuple that every
        // interceptor call below receives.
        dcg.assign(debugCtxt, debugMethod, tupleExpr, true);

        // TablesDebugProxy used in interceptors
        CG.VarDecl tablesProxy = new CG.VarDecl(TablesDebugProxy.class, EVENT_FLOW_TABLES_PROXY_VARIABLE_NAME,
            new CG.New(TablesDebugProxy.class, new CG.Expr[] { new CG.This(clazz.type) }));
        debugCtxt.add(tablesProxy);

        // Set up variables used for method calls.
        assignDebugSourceVariables(debugCtxt, stream, vars);

        // Here, we're conditionally calling each downstream operator.
        CG.Expr module = new CG.This(clazz.type);
        // The statements up to endIf are generated inside a branch taken only when the boolean
        // parameter is true. Code after endIf runs unconditionally.
        debugCtxt = debugCtxt.startIf(callStreamOutputExpr);

        // An explicit output stream gets interceptor calls with the stream's own name as target
        // and port 0. Its pseudo frame is called after them.
        if (stream.isExplicitOutputStream()) {
            CG.MethodDecl outputStreamFrame = makeOutputStreamFrame(debugCtxt, clazz, module, stream);
            addDebugInterceptorCalls(stream, stream.getName(), 0, debugCtxt, vars, tupleExpr);
       		debugCtxt.add(outputStreamFrame.call(module, tupleExpr, schemaExpr));
        }

        // Inside the branch, after any output-frame interceptors, the debug frame forwards its
        // arguments to the stream's output method.
        debugCtxt.add(streamGen.getOutputMethodDecl().callPassThrough(debugCtxt, module, downStreamMethodArgs));

        debugCtxt = debugCtxt.endIf();

        if (stream.hasDynamicVariableConsumers()) {
            // Note:  No conditional call to target operators here.
            debugCtxt.add(streamGen.getDynamicVariableSetterMethod()
                .callPassThrough(debugCtxt, module, downStreamMethodArgs));
        }

        // For each target port, in order: record the Java class name, run the interceptors, then
        // emit the consumer's code. Each interceptor therefore sees the tuple before that operator
        // consumes it.
        for (InputPort port : stream.getTargets()) {
            Box box = port.getBox();
            // Every target box's generator must implement IStreamConsumer, or this cast fails
            // while code is being generated.
            IStreamConsumer sc = (IStreamConsumer)AppGenUtil.getGen(box);

            // Assigned for every target, so a non-Java operator sets null and does not inherit the
            // previous target's class name.
            String javaClassName = null;
            if (box instanceof Operator) {
                TypecheckInfo info = ((Operator) box).getTypecheckInfo();
                if (info instanceof JavaTypecheckInfo)
                    javaClassName = ((JavaTypecheckInfo) info).getClazz().getName();
            }
            debugCtxt.add(vars.javaOpClass.assign(CG.literal(javaClassName)));

            addDebugInterceptorCalls(stream, getBoxName(box), port.getIndex(), debugCtxt, vars, tupleExpr);
            sc.consumeStream(port, debugCtxt, module, downStreamMethodArgs);
        }

        return debugMethod;
    }

    /**
     * Declares the four String locals and returns their handles. It must run before any of the
     * assign calls that use those handles.
     */
    private DebugVars addDebugVariables(GenerationContext ctxt) {
        DebugVars vars = new DebugVars();
        ctxt.add(vars.sourceTypeNameAndPort);
        ctxt.add(vars.targetNameAndPort);
        ctxt.add(vars.modulePath);
        ctxt.add(vars.javaOpClass);
        return vars;
    }

    /**
     * Picks the source description by the kind of box feeding the stream. An operator gives its
     * type, for example "T\nFilter1\n2" for port 2. A module reference gives "moduleRef". A stream
     * with no source port gives "stream\n<stream name>\n0".
     */
    private void assignDebugSourceVariables(GenerationContext ctxt, Stream source, DebugVars vars) {
        OutputPort port = source.getSource();

        if (null != port) {
            Box box = port.getBox();
            // Only operators and module references are expected as sources; any other item kind
            // aborts generation with a RuntimeException.
            box.visit(new NoopAppItemVisitor<RuntimeException, Object>() {
                @Override
                public void visitDefault(Item it, Object visitContext) {
                    throw new RuntimeException("Box was expected to be an operator or Module reference");
                }

                @Override
                public void visitOperator(Operator op, Object visitContext) {
                    String typeNameAndPort =
                        IEventFlowDebugGeneratorConstants.encodeSourceTypeNameAndPort(op.getType(),
                            getBoxName(port.getBox()), port.getIndex());
                    ctxt.add(vars.sourceTypeNameAndPort.assign(CG.literal(typeNameAndPort)));
                }

                @Override
                public void visitModuleReference(ModuleReference item, Object visitContext) {
                	String typeNameAndPort =
                        IEventFlowDebugGeneratorConstants.encodeSourceTypeNameAndPort("moduleRef",
                            getBoxName(port.getBox()), port.getIndex());
                    ctxt.add(vars.sourceTypeNameAndPort.assign(CG.literal(typeNameAndPort)));
                }
            }, null);
        }
        else {
            // No port means it's an input stream.
            String typeNameAndPort = encodeSourceTypeNameAndPort("stream", source.getName(), 0);
            ctxt.add(vars.sourceTypeNameAndPort.assign(CG.literal(typeNameAndPort)));
        }

        // The module path is assigned for every source kind, after the source type, name and port.
        ctxt.add(vars.modulePath.assign(CG.literal(getModulePath(source))));
    }

    private void assignDebugTargetVariables(GenerationContext ctxt, String name, int index, DebugVars vars) {
        String nameAndPort = encodeTargetNameAndPort(name, index);
        // A null name is encoded as an empty name, for example "\n-1" for NO_PORT.
        ctxt.add(vars.targetNameAndPort.assign(CG.literal(nameAndPort)));
    }

    private static String getBoxName(Box box) {
        // When the box has an original item, that item's name is reported instead of the box's
        // own.
        return box.getOriginalItem() == null ? box.getName() : box.getOriginalItem().getName();
    }

    // Generate the "pseudo operator frame" for an explicit output stream.
    private CG.MethodDecl makeOutputStreamFrame(GenerationContext callerCtxt, CG.ClassDecl clazz, CG.Expr module, Stream stream) {
        String name = DEBUG_METHOD_PREFIX + "_OutputFrame_" + AppGenUtil.mangle(stream.getName());
        CG.VarDecl tupleExpr = new CG.VarDecl(Tuple.class, EVENT_FLOW_DEBUG_TUPLE_VARIABLE);
        CG.VarDecl schemaExpr = new CG.VarDecl(Schema.class, EVENT_FLOW_DEBUG_SCHEMA_VARIABLE);
        CG.MethodDecl method = new CG.MethodDecl(name, Modifier.PUBLIC, void.class, false, new CG.VarDecl[] { tupleExpr, schemaExpr });
        clazz.add(method);

        // Pushing the method gives a context that emits into the frame's body rather than into the
        // caller's.
        GenerationContext methodCtxt = callerCtxt.push(method);

        // TablesDebugProxy used in interceptors
        CG.VarDecl tablesProxy = new CG.VarDecl(TablesDebugProxy.class, EVENT_FLOW_TABLES_PROXY_VARIABLE_NAME,
            new CG.New(TablesDebugProxy.class, new CG.Expr[] { module }));
        methodCtxt.add(tablesProxy);

        DebugVars vars = addDebugVariables(methodCtxt);
        assignDebugSourceVariables(methodCtxt, stream, vars);
        // A null target with NO_PORT skips the operator-specific interceptor, so the frame calls
        // only the module and global interceptors.
        addDebugInterceptorCalls(stream, null, NO_PORT, methodCtxt, vars, tupleExpr);

        return method;
    }

    private static String getModulePath(Stream stream) {
        // For example, a path whose components are a, b and S yields the path of a and b, rendered
        // by Path.toString.
        return stream.getFullyQualifiedPath().getAllButLastComponent().toString();
    }

    /**
     * Emits, in this order: assign the target variables, call the operator interceptor (only when
     * a port is given), call the module interceptor under the breakpoint flag, then call the
     * global interceptor.
     */
    private void addDebugInterceptorCalls(
        Stream stream, String targetName, int targetPort, GenerationContext genCtxt, DebugVars vars, CG.VarDecl tupleExpr
    ) {
        assignDebugTargetVariables(genCtxt, targetName, targetPort, vars);

        String canonicalModuleName = stream.getOwnerApp().getFullyQualifiedTypeName();

        // Add the operator specific interceptor.
        if (targetPort != NO_PORT) {
            // Streams owned by an .ssql file use an empty target name.
            if (stream.getOwnerApp().getFilename().endsWith(".ssql"))
            	targetName = "";

            // For example, target "Filter1" on port 0 gives "intercept" plus the Java-safe form of
            // "Filter1" plus "Port0".
            String interceptorMethodName = computeOperatorInterceptMethodName(canonicalModuleName, targetName, targetPort);
            callInterceptMethod(genCtxt, interceptorMethodName, tupleExpr);
        }

        // Add the module level interceptor, guarded by the module's breakpoint flag.
        genCtxt = genCtxt.startIf(shouldCallModuleIntercept);
        String interceptorMethodName = computeModuleInterceptMethodName(canonicalModuleName);
        callInterceptMethod(genCtxt, interceptorMethodName, tupleExpr);
        genCtxt = genCtxt.endIf();

        // Add the global interceptor.
        genCtxt.add(new CG.StaticMethodCall(CG.Type.forName(EVENT_FLOW_INTERCEPTOR), "intercept", tupleExpr, tupleExpr));
    }

    /**
     * On first use of a name, declares a public static final void method taking two Tuples, t and
     * tuple. Every use then emits a static call to it with the debug tuple in both positions.
     */
    private void callInterceptMethod(GenerationContext ctxt, String interceptorMethodName, CG.Expr tupleExpr) {
        if (!interceptorMethods.contains(interceptorMethodName)) {
            CG.MethodDecl method =
                new CG.MethodDecl(
                    interceptorMethodName,
                    Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL,
                    void.class, false,
                    new CG.VarDecl[] {
                        new CG.VarDecl(Tuple.class, "t"),
                        new CG.VarDecl(Tuple.class, "tuple")
                    }
                );
            interceptorClassDecl.add(method);

            // The only statement ever added to an interceptor method here is a throw, and only
            // when this internal test property is set.
            if (InternalProperties.Test.THROW_EXCEPTIONS_FROM_INTERCEPTORS) {
                CG.Throw throwStmt = new CG.Throw(NullPointerException.class, "Testing only");
                method.add(throwStmt);
            }

            // Recorded only after the method is added, so a later call with the same name just
            // emits the call.
            interceptorMethods.add(interceptorMethodName);
        }

        ctxt.add(new CG.StaticMethodCall(interceptorClassDecl.type, interceptorMethodName, tupleExpr, tupleExpr));
    }

    public static final String computeOperatorInterceptMethodName(String canonicalModuleName, String targetName, int targetPort) {
        return DEBUG_INTERCEPTOR_METHOD_NAME
            + Util.makeJavaSafe(targetName)
            + (targetPort == NO_PORT ? "" : PORT_LITERAL + Integer.toString(targetPort));
    }

    /**
     * Only the last component of the Java-safe module name is appended to "intercept".
     */
    public static final String computeModuleInterceptMethodName(String canonicalModuleName) {
        return DEBUG_INTERCEPTOR_METHOD_NAME + (new Path(Util.makeJavaSafe(canonicalModuleName))).getLastComponent();
    }

    /**
     * Evaluate a boolean expression in the context of the given module, if available.
     * If the module isn't available, the expression will be evaluated with only the tuple bound,
     * so dynamic variables and constants will not be usable. A null result is treated as false.
     */
    public static boolean evalDynamicBooleanExpr(String expr, Tuple t, Module mod) throws Exception {
        if (null != mod) {
            return mod.evaluateBoolExprInContext(expr, t);
        }

        Msg.warn("Reference to running module is not available. Conditional expressions will NOT be evaluated " +
            "in the module's context, which means dynamic variables and constants will not be useable in the " +
            "expressions.");

        // No module: evaluate in the builtin environment with the tuple bound as "input".
        ExprContext ctxt = new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
        // The tuple is bound under the name "input", the only non-builtin name the expression can
        // use here.
        EvalUtil.injectVariables(ctxt, "input", t);
        com.melnodor.sb.runtime.Evaluator.Result r = Evaluator.evaluate(new String[] {expr}, ctxt)[0];
        // A captured evaluation failure is propagated to the caller.
        if (r.isThrowable()) 
            Throwables.propagate(r.getThrowable());
        if (r.getValue() instanceof Boolean)
            return ((Boolean) r.getValue()).booleanValue();
        else if (r.getValue() == null)
            return false;
        else throw new EvalException(
            MessageFormat.format("Could not convert the result of the expression {0} to a boolean", expr)
        );
    }

    /**
     * Evaluate an arbitrary expression and return the result in the context of the given module. If
     * the module isn't available, the expression will be evaluated with only the tuple bound, so
     * dynamic variables and constants will not be usable.
     */
    public static Object evalDynamicExpr(String expr, Tuple t, Module mod) throws Exception {
        if (null != mod) {
            return mod.evaluateExprInContext(expr, t);
        }

        Msg.warn("Reference to running module is not available. Epressions will NOT be evaluated " +
            "in the module's context, which means dynamic variables, constants and named-schemas will not be " +
            "useable in the expressions.");

        // No module: evaluate in the builtin environment with the tuple bound as "input".
        ExprContext ctxt = new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
        // The tuple is bound as "input" in the builtin-only environment.
        EvalUtil.injectVariables(ctxt, "input", t);
        Evaluator.Result r = Evaluator.evaluate(new String[] { expr }, ctxt)[0];
        // A captured failure propagates instead of being returned as a value.
        if (r.isThrowable()) {
            Throwables.propagate(r.getThrowable());
        }
        return r.getValue();
    }

}
