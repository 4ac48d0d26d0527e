/*
 * Generates the code that delivers tuples for one stream: a stream method and an output method for
 * the stream's schema, a dynamic-variable setter when the stream has dynamic variable consumers,
 * an enqueuer inner class when it is enqueueable, an error-stream method when it is an error
 * stream, and a handler inner class. The constructor only creates these declarations; the bodies
 * that deliver tuples to targets are filled in later through forward runnables registered with the
 * AppGenerator. Producers call callCopyArgs or callPassThrough, and both end in one delivery path.
 * That path calls the stream method, the dynamic-variable setter and each target's consumer, or
 * hands delivery to the event flow debug generator when that is enabled. QueueGen and QueueInitGen
 * emit code that registers a queued stream target during the metadata init step and creates it
 * during the operators init step.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.eventflowdebug.EventFlowDebugGenerator;
import com.melnodor.sb.appgen.eventflowdebug.IEventFlowDebugGeneratorConstants;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RegisteredTargetInfo;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.EnumSet;

/**
 * Generates the code for a stream: its methods, enqueuer and handler classes,
 * queues and the calls that pass tuples on to the stream's targets.
 * 
 */
public class StreamGen implements IStreamGen {

    /**
     * Owning generator; supplies the class declaration, generation contexts, init blocks and the
     * forward-runnable queue that every generated piece is added to.
     */
    private final AppGenerator appGen;
    private final Stream stream; // the stream this StreamGen is for

    // Generated Methods
    private final CMethodDecl methodDecl;
    /**
     * Created with the name of the stream plus "_outputMethod" and the stream's schema; within
     * this class it is only exposed through getOutputMethodDecl.
     */
    private final CMethodDecl outputMethodDecl;
    private final CMethodDecl dynvarSetterMethod; // Method to set dynamic
                                                  // variables
    
    private final CG.InnerClassDecl streamTargetClass;

    /**
     * Stays null unless the stream is enqueueable; addStreamInfoCall then passes a null class
     * expression instead of the enqueuer class.
     */
    private CG.InnerClassDecl streamEnqueueClass; // class used for
                                                  // enqueue(DataClass, ...)
    private CG.MethodDecl errorStreamMethodDecl; // Method to enqueue all
                                                 // values to an error
                                                 // stream

    /**
     * Helper class that generates the expressions registering a queued
     * stream target and creating it.
     * 
     */
    public static class QueueInitGen {

        private final CG.Expr destStream; // destination stream
        private final CG.Expr callOutputs; // callOutputs
        private final CG.Expr fieldTransformer; // FieldTransformer
        private final CG.Expr sourceModule; // Source module
        private final CG.Expr sourceStream; // Source stream
        /**
         * Passed as a literal to newQueuedStreamTarget, so the storage choice is fixed in the
         * generated code rather than read at run time.
         */
        private final StorageMethod queueStorageMethod;


        /**
         * Only stores the expressions; nothing is generated until one of the generate methods is
         * called with a destination module.
         */
        public QueueInitGen(ItemGenerationContext itemCtxt,
                            CG.Expr destStream,
                            CG.Expr callOutputs,
                            CG.Expr fieldTransformer,
                            CG.Expr sourceModule,
                            CG.Expr sourceStream,
                            StorageMethod queueStorageMethod) {
            this.destStream = destStream;
            this.callOutputs = callOutputs;
            this.fieldTransformer = fieldTransformer;
            this.sourceModule = sourceModule;
            this.sourceStream = sourceStream;
            this.queueStorageMethod = queueStorageMethod;
        }


        /**
         * The callOutputs and fieldTransformer expressions are used only here, when the target is
         * registered, and not when the target is created.
         */
        public CG.Expr generateStreamRegisterExpr(CG.Expr destModule) {
            return new CG.MethodCall(destModule,
                                     "registerQueuedStreamTarget",
                                     destStream,
                                     callOutputs,
                                     fieldTransformer,
                                     sourceModule,
                                     sourceStream);
        }

        /**
         * The targetPath call receives the sourceModule parameter rather than the field of the
         * same name, together with the stored destStream and sourceStream fields.
         */
        public CG.Expr generateStreamTargetExpr(CG.Expr destModule,
                                                CG.Expr sourceModule,
                                                CG.Expr queueTargetPath) {
        	return new CG.MethodCall(destModule,
                    "newQueuedStreamTarget",
                    new CG.StaticMethodCall(RegisteredTargetInfo.class,
                            "targetPath",
                            destModule,
                            destStream,
                            sourceModule,
                            sourceStream),
                    CG.literal(queueStorageMethod));
        }

    }


    /**
     * Helper class that encapsulates generation of enqueue method calls
     * 
     */
    public class QueueGen {

        private final CMethodDecl enqueueMethod;
        private final CG.FieldDecl queueFieldDecl;


        /**
         * Private, so instances come only from generateQueue; each instance adds its own new
         * StreamTarget field to containingClass.
         */
        private QueueGen(CG.ClassDecl containingClass,
                         CG.Expr destModule,
                         CG.Expr callTargetsExpr,
                         CG.Expr sourceModule,
                         CG.Expr sourceStream,
                         StorageMethod queueStorageMethod) {
            // The destination stream is always this generator's stream name, and no field
            // transformer is passed for queued enqueues.
            final QueueInitGen gen = new QueueInitGen(appGen.getItemGenCtxt(),
                                                      CG.literal(stream.getName()),
                                                      callTargetsExpr,
                                                      CG.Null, // fieldTransformer
                                                      sourceModule,
                                                      sourceStream,
                                                      queueStorageMethod);

            // Generate the field declaration of the queue or virtual queue
            queueFieldDecl = new CG.FieldDecl(StreamTarget.class, null, 2);
            // The field must be declared on the class before the operators init code assigns the
            // created target to it.
            containingClass.add(queueFieldDecl);

            // Blocks part of registerQueuedStreamTarget()
            containingClass.getRegisteredMethod(InitLevels.Blocks.METADATA.getInitMethod())
                           .add(gen.generateStreamRegisterExpr(null));

            // Blocks part of newQueuedStreamTarget()
            containingClass.getRegisteredMethod(InitLevels.Blocks.OPERATORS.getInitMethod())
                           .add(queueFieldDecl.assign(gen.generateStreamTargetExpr(destModule, sourceModule, sourceStream)));

            // Built on this stream's schema, so enqueueCopyArgs and enqueuePassThrough expect
            // values laid out in the stream's field order.
            enqueueMethod = MethodFactory.newDecl("enqueue",
                                                  1,
                                                  stream.getSchema(),
                                                  appGen.getClassDecl());
        }


        /**
         * Emits a call to the enqueue method with the queue field, which is set only once the
         * operators init step has run; args are copied into the enqueue method's parameters.
         */
        public void enqueueCopyArgs(GenerationContext block, CValue[] args, CG.Expr... simpleArgs) {
            block.add(enqueueMethod.callCopyArgs(block, queueFieldDecl, args, simpleArgs));
        }

        /**
         * Like enqueueCopyArgs, but hands inputArgs on as they are instead of copying individual
         * values.
         */
        public void enqueuePassThrough(GenerationContext block, CMethodArguments inputArgs, CG.Expr... simpleArgs) {
            block.add(enqueueMethod.callPassThrough(block, queueFieldDecl, inputArgs, simpleArgs));
        }

    }


    /**
     * The order matters: methodDecl must exist before the enqueuer and handler bodies reference
     * it, and streamEnqueueClass must be set before addStreamInfoCall runs.
     */
    StreamGen(AppGenerator appGenerator, Stream stream) {
        super();
        this.appGen = appGenerator;
        this.stream = stream;

        // Every method created below is derived from the schema, so a schema-less stream would
        // fail during construction.
        assert stream.getSchema() != null : "Stream " + stream.getName() + " lacks schema";
        // Both methods are created with refactoring allowed and declare EvalException.
        this.methodDecl = createMethodDecl(AppGenUtil.getStreamMethodName(stream),
                                           appGen.getClassDecl(), true);
        this.outputMethodDecl = createMethodDecl(AppGenUtil.getStreamMethodName(stream.getName() + "_outputMethod"),
                                                 appGen.getClassDecl(), true);

        // When this stays null, callEachTargetPassThrough never touches it, because that code
        // checks the same hasDynamicVariableConsumers condition.
        if (stream.hasDynamicVariableConsumers()) // we only create a
                                                  // dynamic variable
                                                  // setter method for
                                                  // streams that are
                                                  // used to send data
                                                  // to dynamic
                                                  // variables
            this.dynvarSetterMethod = createMethodDecl(AppGenUtil.getDynamicVariableSetterMethodName(stream),
                                                       appGen.getClassDecl(), false);
        else
            this.dynvarSetterMethod = null;

        // Sets streamEnqueueClass as a side effect; for streams that are not enqueueable it stays
        // null.
        if (stream.isEnqueueable()) {
            generateEnqueueTuplesClass();
        }

        // Sets errorStreamMethodDecl as a side effect.
        if (stream.isErrorStream()) {
            createErrorStreamMethod(stream);
        }

        // The name passed already ends in "Handler", and generateStreamTarget adds its own
        // "Handler_" prefix.
        this.streamTargetClass = generateStreamTarget(stream.getName() + "Handler", stream.getSchema());
    }


    /**
     * Null unless the stream is an error stream.
     */
    public CG.MethodDecl getErrorStreamMethod() {
        return errorStreamMethodDecl;
    }


    /**
     * Null unless the stream has dynamic variable consumers.
     */
    public CMethodDecl getDynamicVariableSetterMethod() {
        return dynvarSetterMethod;
    }


    public Stream getStream() {
        return stream;
    }


    /**
     * Throws ClassCastException if the generator registered for the stream is not a StreamGen.
     */
    public static StreamGen getGen(Stream stream) {
        return (StreamGen) AppGenUtil.getGen(stream);
    }

    /**
     * Must run after construction, since it reads streamEnqueueClass and streamTargetClass. The
     * emitted addStream call goes into the init-metadata method of the app class.
     */
    void addStreamInfoCall(Stream stream) {
        final GenerationContext genCtxt = appGen.newGenerationContext(appGen.getInitMetaDataMethod(),
                                                                      appGen.getClassDecl());
        // Constants are defined in this context first so the connection expressions calculated
        // below can refer to them.
        appGen.defineConstants(genCtxt);

        CG.Expr connectionExpression;
        CG.Expr connectionWhereExpression;

        // A stream without a connection gets empty-string literals for both the connection and its
        // where clause; a connection without a where clause gets an empty where string.
        if (stream.getConnection() != null) {
            connectionExpression = stream.getConnection().getExpression().calculate(genCtxt).stringExpr(genCtxt);
            if (stream.getConnection().getWhereExpression() == null) {
                connectionWhereExpression = CG.literal("");
            } else {
                connectionWhereExpression = stream.getConnection().getWhereExpression().calculate(genCtxt).stringExpr(genCtxt);
            }
        } else {
            connectionExpression = CG.literal("");
            connectionWhereExpression = CG.literal("");
        }

        // The stream name is forced into a valid identifier, while the schema is embedded both by
        // name and as a literal.
        final CG.MethodCall addStreamCall = appGen.getInitMetaDataField()
                .call("addStream",
                        CG.literal(Util.forceValidIdentifier(stream.getName())),
                        CG.literal(stream.getSchema().getName()), CG.literal(stream.getSchema()),
                        CG.literal(stream.isInputStream()), CG.literal(stream.isOutputStream()),
                        CG.literal(stream.isDequeueable()), CG.literal(stream.isInternallyGenerated()),
                        CG.literal(stream.hasMultipleTargets()), new CG.EnumRef(getScope()),
                        streamEnqueueClass == null ? CG.Null : streamEnqueueClass.type.toClassExpr(),
                        connectionExpression, connectionWhereExpression,
                        streamTargetClass.type.toClassExpr());
        genCtxt.add(addStreamCall);
    }


    /**
     * Declares EvalException on every method created here, so generated callers must allow for it.
     */
    private CMethodDecl createMethodDecl(String methodName, CG.ClassDecl destClass, boolean allowRefactoring) {
        final CMethodDecl methodDecl = MethodFactory.newDecl(methodName,
                                                             1,
                                                             allowRefactoring,
                                                             stream.getSchema(),
                                                             destClass);
        methodDecl.addThrows(EvalException.class);
        return methodDecl;
    }


    /**
     * Create the method that enqueues the details of an EvalException onto this error stream
     */
    private void createErrorStreamMethod(Stream stream) {

        // The exception parameter of the generated method; every value written to the error tuple
        // below is read from it.
        final CG.VarDecl exprExceptionDecl = new CG.VarDecl(EvalException.class); 
        errorStreamMethodDecl = new CG.MethodDecl(AppGenUtil.mangle("error_stream_" + stream.getName() ),
                                                  2,
                                                  Void.TYPE,
                                                  new CG.VarDecl[]{exprExceptionDecl });
        appGen.getClassDecl().add(errorStreamMethodDecl);

        // Put all the body in a try/catch
        final CG.Try s = new CG.Try();
        // Java rejects a catch clause for a checked exception the try body cannot throw, and the
        // enqueue call that can throw it is only added later by a forward runnable.
        CGUtil.pretendToThrow(EvalException.class, s.block);
        errorStreamMethodDecl.add(s);
        // All the statements emitted through genCtxt land inside the try block, not directly in
        // the method.
        final GenerationContext genCtxt = appGen.newGenerationContext(s.block, appGen.getClassDecl());

        // Each value is first stored in a plain Java temporary and then converted into a CVarDecl
        final CVarDecl detailsDecl = convertToCVarDecl(genCtxt, CType.STRING, new CG.StaticMethodCall(ErrorFormatter.class,
                                                                                 "format",
                                                                                 exprExceptionDecl,
                                                                                 CG.literal(2)
                                                                                 ));
        final CVarDecl originalTupleDecl;

        // The version property selects the type of the original-tuple field: version 1 stores the
        // tuple string as a blob view of its bytes, version 2 as a plain string, and any other
        // value stops generation with a RuntimeException.
        switch (CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION) {
        case 1:
            originalTupleDecl = convertToCVarDecl(genCtxt, CType.BLOB, new CG.StaticMethodCall(EvalUtil.class,
                                                                                               "stringToByteArrayView",
                                                                                               exprExceptionDecl.call("getTupleString")));
            break;
        case 2:
            originalTupleDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getTupleString"));
            break;
        default:
            throw new RuntimeException("Unknown error schema version: " + CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION);
        }

        final CVarDecl operatorPathDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getOperatorPath"));
        final CVarDecl inputPortDecl = convertToCVarDecl(genCtxt, CType.INT, exprExceptionDecl.call("getInputPort"));
        // The node name and the time are evaluated as expressions in the generated code rather
        // than read from the exception.
        final CVarDecl nodeNameDecl = new CVarDecl(CType.STRING, null, genCtxt, CValue.eval(genCtxt, "getNodeName()"));
        final CVarDecl errorTypeDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getType"));
        final CVarDecl actionDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getActionOrDefault"));
        final CVarDecl timeDecl = new CVarDecl(CType.TIMESTAMP, null, genCtxt, CValue.eval(genCtxt, "now()"));
        // The order is fixed: details, original tuple, operator path, input port, node name, error
        // type, action, time. It must match the field order of the error stream's schema, because
        // the values are later passed with no schema to reorder them.
        final CValue[] newArgs = new CValue[8];

        newArgs[0] = detailsDecl;
        newArgs[1] = originalTupleDecl;
        newArgs[2] = operatorPathDecl;
        newArgs[3] = inputPortDecl;
        newArgs[4] = nodeNameDecl;
        newArgs[5] = errorTypeDecl;
        newArgs[6] = actionDecl;
        newArgs[7] = timeDecl;

        final Schema s0 = stream.getSchema();
        // Checks only the field count, not the types or names.
        assert(s0.getFieldCount() == newArgs.length);
        final CValue[] newArgs0 = newArgs; // finalref for inner class
        // Deferred so that all targets are known when the enqueue code is generated. A null value
        // schema skips reordering, and the literal true makes the stream method call
        // unconditional.
        appGen.addForwardRunnable(new Runnable() {
                        public void run() {
                            StreamGen.this.callCopyArgs(genCtxt, newArgs0, null,
                                                        CG.BOOL_TRUE, null);
                        }
                    });

        // If that code throws an exception, both exceptions are reported to the parent
        // instead of being enqueued again
        final CG.VarDecl caughtExceptionDecl = new CG.VarDecl(EvalException.class);
        final CG.StmtContainer catchBlock = s.addCatch(caughtExceptionDecl);

        catchBlock.add(new CG.Comment("If we catch an exception 1st report the original exception"));
        catchBlock.add(new CG.MethodCall(null, "reportErrorToParent", exprExceptionDecl));

        catchBlock.add(new CG.Comment("then report the new exception"));
        // The new exception gets the tuple string, operator path and input port of the original,
        // so its report points at the same tuple.
        catchBlock.add(caughtExceptionDecl.call("setTupleString",             exprExceptionDecl.call("getTupleString")));
        catchBlock.add(caughtExceptionDecl.call("setOperatorPath",            exprExceptionDecl.call("getOperatorPath")));
        catchBlock.add(caughtExceptionDecl.call("setInputPort",               exprExceptionDecl.call("getInputPort")));
        catchBlock.add(new CG.MethodCall(null, "reportErrorToParent", caughtExceptionDecl));
    }


    /**
     * Builds the value in two steps: a plain Java temporary of the type's method-call form, then a
     * CVarDecl assigned through fromMethodCallOpType. For example, CType.INT with getInputPort
     * yields a temporary holding the port number, and the CVarDecl is assigned from that
     * temporary.
     */
    private CVarDecl convertToCVarDecl(GenerationContext genCtxt, CType type, CG.Expr expression) {
        final CG.VarDecl tmpDecl = new CG.VarDecl(type.getMethodCallOpType(), null, expression);
        genCtxt.add(tmpDecl);

        final CVarDecl decl = new CVarDecl(type);
        decl.add(genCtxt);
        decl.assignFrom(genCtxt, type.fromMethodCallOpType(genCtxt, tmpDecl));

        return decl;
    }


    public AppGenerator getAppGenerator() {
        return appGen;
    }


    /**
     * An explicit stream scope wins. Otherwise a stream in the main module defaults to PUBLIC and
     * a stream in any other module to PRIVATE.
     */
    public Module.Scope getScope() {
        Module.Scope scope = stream.getScope();
        if (scope == null) {
            scope = appGen.isMainModule() ? Module.Scope.PUBLIC : Module.Scope.PRIVATE;
        }
        return scope;
    }


    // =========================== Enqueue Tuples class =======================
    private void generateEnqueueTuplesClass() {
        // The class name is the mangled stream name plus "Enqueuer", and the class extends
        // Enqueuer.
        streamEnqueueClass = new CG.InnerClassDecl(appGen.getClassDecl(),
                AppGenUtil.mangle(stream.getName() + "Enqueuer"),
                9,
                CG.Type.forClass(Enqueuer.class));

        appGen.getClassDecl().add(this.streamEnqueueClass);
        // The call to the superclass constructor is added before the enqueueImpl override is
        // generated.
        this.streamEnqueueClass.addSuperConstructorCall();
        generateStreamEnqueueDataClassMethod(this.streamEnqueueClass);
    }


    /**
     * The override receives the tuple before transformation, an optional transformer and a
     * template, and forwards the result to this stream's method.
     */
    private void generateStreamEnqueueDataClassMethod(CG.ClassDecl streamEnqueueClass) {
        final CG.MethodDecl enqueueMethod = CG.MethodDecl.override(Enqueuer.class, "enqueueImpl",
                                                                   DataClassBase.class,
                                                                   FieldTransformer.class,
                                                                   DataClassBase.class);
        enqueueMethod.addThrows(StreamBaseException.class);
        final CG.Expr preTransform = enqueueMethod.getArg(0);
        final CG.Expr transformer = enqueueMethod.getArg(1);
        final CG.Expr templateDC = enqueueMethod.getArg(2);
        streamEnqueueClass.add(enqueueMethod);

        // The shared data class for the schema supplies the method-argument form of the tuple
        // passed on below.
        final DataClassGen dataClass = DataClassCache.createSharedDataClass(stream.getSchema());

        final GenerationContext genCtxt = appGen.newGenerationContext(enqueueMethod, appGen.getClassDecl());
        // The module comes from getModule() cast to the app class. The tuple passed is the
        // untransformed one when the transformer is null; otherwise it is
        // transformer.transform(preTransform, templateDC).
        genCtxt.add(methodDecl.callPassThrough(genCtxt, new CG.MethodCall("getModule").cast(appGen.getClassDecl().type), dataClass.asMethodArgument(CG.Op.TERNARY(transformer.isNull(),
                                                                                                                                                              preTransform,
                                                                                                                                                              transformer.call("transform",
                                                                                                                                                                               preTransform,
                                                                                                                                                                               templateDC)))));
    }



    /**
     * Generates a StreamTargetImpl subclass whose constructor takes a Path and a boolean. The
     * boolean is stored in a callOutputStreams field, and newDataClass returns a new instance of
     * the shared data class for the schema.
     */
    private CG.InnerClassDecl generateStreamTarget(String name, final Schema schema) {
        CG.InnerClassDecl handlerClass = new CG.InnerClassDecl(appGen.getClassDecl(),
                "Handler_" + AppGenUtil.mangle(name),
                1,
                StreamTargetImpl.class);
        
        appGen.getClassDecl().add(handlerClass);

        CG.FieldDecl callOutputStreamsFieldDecl = new CG.FieldDecl(Boolean.TYPE,
                "callOutputStreams",
                18);
        handlerClass.add(callOutputStreamsFieldDecl);
        
        CG.VarDecl pathDecl = new CG.VarDecl(Path.class, "path");
        CG.VarDecl callOutputStreamsDecl = new CG.VarDecl(Boolean.TYPE, "callOutputStreams");

        CG.MethodDecl handlerCtorDecl = new CG.CtorMethodDecl(handlerClass,
                1,
                pathDecl, callOutputStreamsDecl);
            // The path goes to the superclass constructor; the flag is stored on this instance and
            // later decides whether the stream method is called.
            handlerCtorDecl.add(new CG.CallSuper(pathDecl));
            handlerClass.add(handlerCtorDecl);
            handlerCtorDecl.add(callOutputStreamsFieldDecl.assign(new CG.This(),callOutputStreamsDecl));
            
            CG.MethodDecl newDataClassDecl = CG.MethodDecl.override(StreamTarget.class, "newDataClass");
            handlerClass.add(newDataClassDecl);
            DataClassGen dataClassGen = DataClassCache.createSharedDataClass(schema);
            newDataClassDecl.add(new CG.Return(dataClassGen.New()));
            
        // The handler's enqueue method takes the schema's fields as arguments and returns nothing;
        // its body is empty until the forward runnable below fills it.
        final CMethodDecl handlerMethod = MethodFactory.newDecl(Void.TYPE, "enqueue",
                                                                1,
                                                                CG.Type.NO_TYPES,
                                                                schema,
                                                                handlerClass);
        
        
        handlerMethod.addThrows(EvalException.class);
        

        handlerClass.add(handlerMethod);

        //--------------------------------------

        appGen.addForwardRunnable(new Runnable() {
            public void run() {
                StreamGen.this.callPassThrough(handlerMethod.getBody(),
                                               handlerMethod.getInputArgs(),
                                               schema,
                                               callOutputStreamsFieldDecl,
                                               null);
            }
        });

        //--------------------------------------

        return handlerClass;
    }


    // ================== Pass data added directly to a stream ================

    @Override
    public CMethodDecl getMethodDecl() {
        return methodDecl;
    }


    public CMethodDecl getOutputMethodDecl() {
        return outputMethodDecl;
    }


    @Override
    public Schema getSchema() {
        return stream.getSchema();
    }


    // ********* QUEUE GEN ****************

    public QueueGen generateQueue(CG.ClassDecl containingClass,
                                  CG.Expr destModule,
                                  CG.Expr callTargetsExpr,
                                  CG.Expr sourceModule,
                                  CG.Expr sourceStream,
                                  StorageMethod queueStorageMethod) {
        // Each call creates a new QueueGen and, with it, a new queue field plus its registration
        // and creation code in containingClass.
        return new QueueGen(containingClass,
                            destModule,
                            callTargetsExpr,
                            sourceModule,
                            sourceStream,
                            queueStorageMethod);
    }


    // ***** ENQUEUE *******
    //

    public void callCopyArgs(GenerationContext genCtxt, CValue[] values, Schema valueSchema,
    		CG.Expr callStreamOutputExpr,
    		CG.Block postGenerationBlock) {
        // Values are first reordered or mapped to the stream's schema, so the pass-through below
        // is given the stream's own schema.
        final CValue[] correctedValues = correctValuesOrder(values, genCtxt, valueSchema);
        callPassThrough(genCtxt, 
                        MethodFactory.toMethodArgs(correctedValues),
                        stream.getSchema(),
                        callStreamOutputExpr,
                        postGenerationBlock);
    }


    /**
     * valueSchema may be null, which means the values are already in the stream's layout.
     * postGenerationBlock, when present, is emitted after tracing and before any target is called.
     */
    public void callPassThrough(GenerationContext genCtxt,
                                CMethodArguments values,
                                Schema valueSchema,
                                CG.Expr callStreamOutputExpr, CG.Block postGenerationBlock) {
        final Schema s0 = stream.getSchema();
        // A schema whose fields differ is sent through callCopyArgs, which maps the values and
        // calls back here with the stream's own schema.
        if (valueSchema != null && !valueSchema.sameFieldsAs(s0)) {
            Msg.debug2("On stream: {0}, attempt to callPassThrough denegrated to callCopyArgs since the schemas are different", stream.getName());
            callCopyArgs(genCtxt, values.getCValues(), valueSchema, callStreamOutputExpr, postGenerationBlock);
            return;
        }
        
        // If tracing is enabled, generate tracing code for the output tuples
        if (TraceOptions.shouldGenerate()) {
            generateTupleTrace(genCtxt, values);
        }

        if (postGenerationBlock != null) {
            genCtxt.add(postGenerationBlock);
        }

        AppGenerator appGenerator = getAppGenerator();

        // One EventFlowDebugGenerator is kept per main class as a property keyed by the
        // interceptor class name. It is created on first use, and only then is the static init()
        // call added to the STREAMS init block.
        if (appGenerator.isEventFlowDebuggerEnabled()) {
            CG.TopClassDecl mtcd = appGenerator.getClassDecl().getMainClassDecl();
            String className = IEventFlowDebugGeneratorConstants.getCanonicalNameForEventFlowInterceptor(appGenerator.getApp().getFullyQualifiedTypeName());
            EventFlowDebugGenerator efdg = (EventFlowDebugGenerator)mtcd.getProperty(className);
            if (efdg == null) {
            	appGenerator.getItemGenCtxt().getInitBlock(InitLevels.Blocks.STREAMS).add(new CG.StaticMethodCall(CG.Type.forName(className), "init"));
                efdg = new EventFlowDebugGenerator(genCtxt,className);
                mtcd.setProperty(className, efdg);
            }
            efdg.callEachTarget(appGen.getClassDecl(),this, genCtxt, values, callStreamOutputExpr);
        } else {
            callEachTargetPassThrough(genCtxt, values, callStreamOutputExpr);    
        }
    }

    
    /**
     * The stream method is wrapped in an if on callStreamOutputExpr. The dynamic-variable setter
     * and the target consumers that follow sit outside that if and are always emitted.
     */
    private void callEachTargetPassThrough(GenerationContext genCtxt, 
	    						CMethodArguments values,
	    						CG.Expr callStreamOutputExpr) {
    	
        final CG.If ifCallStreamOutput = new CG.If();
        genCtxt.add(ifCallStreamOutput);
        final GenerationContext callStreamOutBlock = genCtxt.push(ifCallStreamOutput.addCondition(callStreamOutputExpr));
        callStreamOutBlock.add(getMethodDecl().callPassThrough(callStreamOutBlock,
        		new CG.This(getAppGenerator().getClassDecl().type),
        		values));



        if (stream.hasDynamicVariableConsumers()) {
        	genCtxt.add(dynvarSetterMethod.callPassThrough(genCtxt,
                    new CG.This(getAppGenerator().getClassDecl().type),
                    values));
        }

        // Every target input port's box generator is cast to IStreamConsumer; a generator of any
        // other kind raises ClassCastException at generation time.
        final CG.Expr module = new CG.This(appGen.getClassDecl().type);
        for (InputPort port : stream.getTargets()) {
            final Box item = port.getBox();
            IStreamConsumer sc = (IStreamConsumer) AppGenUtil.getGen(item);
            sc.consumeStream(port, genCtxt, module, values);
        }
    }

    
    /**
     * Returns the input array itself when valueSchema is null or equal to the stream schema.
     * Otherwise a strict-schema stream maps the fields with no coercion options, and any other
     * stream builds a loose union of the two schemas.
     */
    public CValue[] correctValuesOrder(CValue[] values, GenerationContext genCtxt, Schema valueSchema) {
        if (valueSchema != null && !stream.getSchema().equals(valueSchema)) {
            try {
                FieldMapStrategy mapper;
                if (stream.isStrictSchema()) {
                    mapper = FieldMapUtil.map(Location.NOWHERE,
                                              valueSchema, "value",
                                              stream.getSchema(), "stream",
                                              EnumSet.noneOf(SchemaUtil.CoercionOptions.class),
                                              null);
                } else {
                    mapper = FieldMapUtil
                            .looseUnion(Location.NOWHERE, stream.getSchema(), valueSchema).build(valueSchema, "value", 0);
                }
                // The mapper produces values in the stream's field order from values laid out by
                // valueSchema.
                return mapper.generateCValuesFromInput(values, genCtxt);
            } catch (TypecheckException ex) {
                // Shouldn't happen
                throw new RuntimeException("Trying to shove incompatible schemas together at codegen time", ex);
            }
        }
        return values;
    }


    

    /**
     * Each call adds another path field to the app class. That field is initialised once per
     * instance, so the trace check does not rebuild the path for every tuple.
     */
    private void generateTupleTrace(GenerationContext genCtxt, CMethodArguments inputArgs) {

        // Generates:
        //
        //    if (getParallelRoot().shouldTrace({streamPath}))
        //        getParallelRoot().traceTuple({streamPath}, {tupleString}.toString());
        //
        // where {streamPath} is a field holding getPath().childString({outputStream}) and
        // {tupleString} is the CSV tuple string of the output tuple

        final CG.FieldDecl streamPathDecl = new CG.FieldDecl(String.class,
                null, 2,
                new CG.MethodCall(null, "getPath").call(
                        "childString", CG.literal(stream.getName())));
        appGen.getClassDecl().add(streamPathDecl);

        // The tuple-string method is looked up for the stream's schema and called in CSV format
        // only inside the trace branch, so tuples are formatted only when tracing is on.
        final CMethodDecl tupleStringMethod = TupleStringGen.getTupleStringMethod(getAppGenerator(), stream.getSchema());
        final CG.If ifTraceOn = new CG.If();
        genCtxt.add(ifTraceOn);
        final CG.Block traceOnBlock = ifTraceOn.addCondition(new CG.MethodCall(null,
                "getParallelRoot").call("shouldTrace",
                streamPathDecl.ref(new CG.This(appGen.getClassDecl().type))));
        final GenerationContext traceOnCtxt = genCtxt.push(traceOnBlock);
        final CG.Expr tupleString = tupleStringMethod.callPassThrough(traceOnCtxt,
                new CG.This(tupleStringMethod.getEnclosingClass().type), 
                inputArgs, CG.literal(stream.getSchema()), CG.enumRef(TupleStringGen.Format.CSV));

        final CG.MethodCall traceTuple = new CG.MethodCall(null, "getParallelRoot").call("traceTuple", 
        		streamPathDecl.ref(new CG.This(appGen.getClassDecl().type)), tupleString.call("toString"));
        traceOnCtxt.add(traceTuple);

    }


}
