/*
 * Generates the Java source that hosts a Java operator: an inner caretaker class extending
 * OperatorCaretakerImpl, a field that holds its instance, and hooks in the generated module's
 * init, start, resume, suspend and shutdown code that call into that instance. preGenerateSetup
 * creates the caretaker class and field, and every later step adds methods to them.
 * generateForwards fills the caretaker with schema fields, overrides, per-level init methods and
 * output dispatch, and emits per-input-port code that sets parameters and calls processDataClass.
 * generateBackwards adds the resume and start code. Most helpers, including
 * generateStartOperatorBlock, read info, which is assigned only at the start of generateForwards.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorCaretakerImpl;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.EvalPluginException;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Code generator for Java operators. Most of the Java operator behavior is
 * handled at runtime.
 */
public class JavaGenerator extends OpGenerator {
    /**
     * Typecheck information for the Java operator.
     */
    private JavaTypecheckInfo info;
    /**
     * The class for the adapter which this generator will create.
     */
    private CG.InnerClassDecl careTaker;
    /**
     * A declaration for the field which will contain the adapter at runtime.
     */
    private CG.FieldDecl careTakerDecl;
    /**
     * A method for creating the operator parameters.
     */
    private CG.MethodDecl createParamsMethod;
    /**
     * The method to call during init to perform the set up for the operator.
     */
    private final CG.MethodDecl[] initImplMethods = new CG.MethodDecl[InitLevels.Blocks.values().length];
    /**
     * Method that gets called by the actual init block.
     */
    private CG.MethodDecl initOperatorMethod;
    /**
     * The method to call to start the operator.
     */
    private CG.MethodDecl startOperatorMethod;

    /**
     * Creates the public final caretaker inner class and a field of its type on the generated
     * operator class. Nearly every other helper references careTaker or careTakerDecl, so this
     * must run before generateForwards and generateBackwards.
     */
    @Override protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
        super.preGenerateSetup(itemGenCtxt, operator, methods);
        careTaker = new CG.InnerClassDecl(getClassDecl(), createName("careTaker"), Modifier.FINAL | Modifier.PUBLIC, CG.Type.forClass(OperatorCaretakerImpl.class));
        getClassDecl().add(careTaker);
        // The modifier value 0 makes the field package-private and non-final. The init method can
        // then assign it later, and the resume, suspend, start and shutdown code can test it for
        // null.
        careTakerDecl = new CG.FieldDecl(careTaker.type, createName("caretaker"), 0);
        getClassDecl().add(careTakerDecl);
    }

    /**
     * Order matters here: generateStartOperatorBlock creates startOperatorMethod, and
     * generateStartBlock then emits a call to it. Swapping them would dereference a null
     * startOperatorMethod. generateStartOperatorBlock also reads info, so this relies on
     * generateForwards having run first.
     */
    @Override
    protected void generateBackwards() {
        generateResumeBlock();
        generateStartOperatorBlock();
        generateStartBlock();
    }

    @Override
    protected void generateForwards() {
        // The cast is stored in the field because generateStorageMethods, setupParamSchemas,
        // generateOperatorExpressions, getOutputSchema, getOutputCount and others all read it.
        info = (JavaTypecheckInfo)getTypecheckInfo();

        // Adds one final Schema field per input port to the caretaker, each initialized from a
        // literal of that port's schema. For two inputs this gives inputSchema0 and inputSchema1,
        // which generateInitOperator passes to addInputSchema.
        CG.FieldDecl[] inputSchemaDecls = new CG.FieldDecl[getInputCount()];
        for (int i = 0; i < inputSchemaDecls.length; i++) {
            inputSchemaDecls[i] = new CG.FieldDecl(Schema.class, "inputSchema" + i,
                Modifier.FINAL, CG.literal(getInputSchema(i)));
            careTaker.add(inputSchemaDecls[i]);
        }
        setupParamSchemas();

        // generateInitBlock must come before generateCreateOperatorMethod and
        // generateInitOperator. It creates initOperatorMethod and the initImplMethods array that
        // those two then fill.
        generateInitBlock();
        createCareTaker();
        generateCreateParamsBlock();
        generateCreateOperatorMethod();
        generateInitOperator(inputSchemaDecls);
        generateSuspendBlock();
        generateShutdownBlock();
        generateCheckOutputPorts();
        generateStorageMethods();
        
        // For each input port, the port's generation context first gets the parameter setters
        // bound to that port. Then the caretaker's processDataClass is called with the port number
        // and the port's data class instance. A StreamBaseException is wrapped in an
        // EvalPluginException.
        for (int inputPort = 0; inputPort < getInputCount(); inputPort++) {
            GenerationContext methodBlock = newGenerationContext(inputPort);
            generateOperatorExpressions(methodBlock, inputPort);

            CG.VarDecl sbe = new CG.VarDecl(StreamBaseException.class);
            // startTry, addCatch and endTry each return a new context. Reassigning methodBlock
            // ensures that later statements land inside the try, then inside the catch, and then
            // after the statement.
            methodBlock = methodBlock.startTry();

            methodBlock.add(careTakerDecl.ref(new CG.This(getClassDecl().type))
                    .call("processDataClass", CG.literal(inputPort),
                            getInputArgs(inputPort).getDataClassInstance(methodBlock)));

            methodBlock = methodBlock.addCatch(sbe);
            methodBlock.add(new CG.Throw(EvalPluginException.class, sbe));
            methodBlock = methodBlock.endTry();
        }
    }
    
    /**
     * Generate the "getStorageMethod", "getDataStorageMethod" and
     * "getQueueStorageMethod" methods for the caretaker.
     */
    private void generateStorageMethods() {
        // Each storage getter returns an enum constant that is fixed at generation time from the
        // typecheck info. The generated caretaker therefore answers without consulting any runtime
        // state.
        CG.MethodDecl storageMeth = CG.MethodDecl.override(OperatorCaretaker.class, "getStorageMethod");
        storageMeth.add(new CG.Return(CG.enumRef(info.getDataStorageMethod())));
        careTaker.add(storageMeth);

        CG.MethodDecl dataStorageMeth = CG.MethodDecl.override(OperatorCaretaker.class, "getDataStorageMethod");
        dataStorageMeth.add(new CG.Return(CG.enumRef(info.getDataStorageMethod())));
        careTaker.add(dataStorageMeth);

        CG.MethodDecl queueStorageMeth = CG.MethodDecl.override(OperatorCaretaker.class, "getQueueStorageMethod");
        queueStorageMeth.add(new CG.Return(CG.enumRef(info.getQueueStorageMethod())));
        careTaker.add(queueStorageMeth);
    }

    /**
     * Generate the code to raise an exception if an unconnected port
     * is used to send a tuple. Also returns an appropriate schema for
     * connected ports and Java operators.
     */
    private void generateCheckOutputPorts() {
        // Builds getGeneratedOutputSchema(int port) in the caretaker as an if/else-if chain with
        // one branch per output port. For example, with two outputs, port 0 returns schema 0, port
        // 1 returns schema 1, and port 5 falls through to the else branch.
        final CG.VarDecl portDecl = new CG.VarDecl(Integer.TYPE);
        final CG.MethodDecl getGeneratedOutputSchemaDecl = new CG.MethodDecl(
                "getGeneratedOutputSchema", Modifier.PROTECTED,
                Schema.class, new CG.VarDecl[] { portDecl });

        careTaker.add(getGeneratedOutputSchemaDecl);

        // generate an if/else that throws an exception if a tuple/signal is
        // sent to an invalid port
        CG.If ifPort = new CG.If();
        // The else branch is filled before the loop appends the conditions. The throw therefore
        // covers every port number that matches none of them, and the message names the operator
        // path and the port.
        getGeneratedOutputSchemaDecl.add(ifPort);
        ifPort.elseBlock.add(new CG.Throw(RuntimeException.class,
                new CG.MsgFormat("Operator {0}, Invalid output port: {1}", new CG.This().call("getPath"), portDecl)
        ));

        for (int i = 0; i < getOutputCount(); i++) {
            CG.Block portBlock = ifPort.addCondition(new CG.Op.Equal(portDecl, CG.literal(i)));
            portBlock.add(new CG.Return(CG.literal(getOutputSchema(i))));
        }
    }
    
    /**
     * Overrides getParamSchemas to return Arrays.asList over a Schema array literal. The array is
     * built from each schema parameter with its metadata. With no schema parameters, the generated
     * array and list are empty.
     */
    private void setupParamSchemas() {
        CG.MethodDecl getParamSchemas = CG.MethodDecl.override(OperatorCaretakerImpl.class, "getParamSchemas");
        careTaker.add(getParamSchemas);
        
        List<CG.Expr> schemas = new ArrayList<>();
        for (Schema s : info.getSchemaParameters()) {
            schemas.add(CG.literalWithMetaData(s));
        }
        
        getParamSchemas.add(new CG.Return(new CG.StaticMethodCall(Arrays.class, "asList", new CG.NewArray(Schema[].class, schemas))));
    }

    /**
     * Generate a series of method calls to set various properties in the
     * slave object.
     */
    private void generateOperatorExpressions(GenerationContext methodCtxt, int port) {
        // Inside the loop, the local info shadows the field, so the map is read through this.info.
        // Only expressions whose port equals the given port are emitted. Each one produces a
        // generated null test whose two branches both call the parameter's write method on
        // caretaker.getOperator().getParameters(), cast to that method's declaring class.
        if (this.info.getParamExpressions().size() > 0) {
            for (Map.Entry<String, JavaTypecheckInfo.ParamExpressionInfo> entry : this.info.getParamExpressions().entrySet()) {
                JavaTypecheckInfo.ParamExpressionInfo info = entry.getValue();
                if (info.port == port) {
                    CValue value = info.expr.calculate(methodCtxt);
                    CG.If ifNull = new CG.If();
                    methodCtxt.add(ifNull);
                    CG.Block ifNullBlock = ifNull.addCondition(value.nullExpr());
                    CG.Expr nullExpr = CG.Null;
                    // A primitive setter cannot take null. For a primitive parameter, a null value
                    // is therefore replaced by the zero of the value's type, for example 0 for an
                    // int parameter, instead of passing null.
                    if (info.type.isPrimitive())
                        nullExpr = value.getType().zero().toExternalExpression(methodCtxt);
                    ifNullBlock.add(new CG.Cast(info.writeMethod.getDeclaringClass(), 
                            careTakerDecl.ref(new CG.This(getClassDecl().type)).call("getOperator").call("getParameters")
                            ).call(info.writeMethod.getName(), nullExpr));
                    // The value is converted in a context pushed onto the else block. Any
                    // statements that toExternalExpression needs are then emitted there and run
                    // only when the value is not null.
                    GenerationContext elseCtxt = methodCtxt.push(ifNull.elseBlock);
                    CG.Expr valueExpression = value.toExternalExpression(elseCtxt);
                    CG.MethodCall methodCall = new CG.Cast(info.writeMethod.getDeclaringClass(), 
                            careTakerDecl.ref(new CG.This(getClassDecl().type)).call("getOperator").call("getParameters")
                            ).call(info.writeMethod.getName(), valueExpression);
                    elseCtxt.add(methodCall);
                }
            }
        }
    }

    /**
     * Creates the private reflection_initOperator_ method, with a boolean nullCheck, on the
     * operator class and calls it with true from the MODULES init block. It then creates one
     * public caretaker method per InitLevels.Blocks value. Each is indexed by ordinal, so
     * generateInitOperator can find the OPERATORS one, and each is invoked on the caretaker field
     * from the matching init block.
     */
    private void generateInitBlock() {
        initOperatorMethod = new CG.MethodDecl(JavaGenerator.genInitOperatorName(getOperatorName()), Modifier.PRIVATE, Void.TYPE,
                new CG.VarDecl[]{new CG.VarDecl(Boolean.TYPE, "nullCheck")});
        initOperatorMethod.addThrows(Exception.class);
        getClassDecl().add(initOperatorMethod);

        // Passing true enables the double-initialization guard that generateCreateOperatorMethod
        // writes into this method.
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.MODULES).add(initOperatorMethod.call(new CG.This(), CG.literal(true)));

        // One init method per init level in the caretaker, called from the matching init block.
        for (InitLevels.Blocks b : InitLevels.Blocks.values()) {
            initImplMethods[b.ordinal()] = new CG.MethodDecl(b.getInitMethod(), Modifier.PUBLIC, Void.TYPE);
            initImplMethods[b.ordinal()].addThrows(Exception.class);
            careTaker.addAndRegisterMethod(initImplMethods[b.ordinal()]);
            CG.StmtContainer initBlock = getItemGenerationContext().getInitBlock(b);
            initBlock.add(initImplMethods[b.ordinal()].call(careTakerDecl.ref(new CG.This(getClassDecl().type))));
        }
    }
    
    /**
     * Creates the private reflection_createOperatorParams_ method, which fills the passed map
     * through addOperatorParameter. String-valued parameters are added unconditionally as
     * literals. Expression-valued ones are evaluated, converted to a string and added only when
     * the value is not null, so a null expression leaves its name out of the map.
     */
    private void generateCreateParamsBlock() {
        CG.VarDecl paramsMapDecl = new CG.VarDecl(Map.class, "params");
        // The parameter is declared with the raw Map type, so this comment on the generated
        // declaration records the intended key and value types.
        paramsMapDecl.addComment("Map<String,String>");
        createParamsMethod = new CG.MethodDecl(JavaGenerator.genCreateOperatorParamsName(getOperatorName()), Modifier.PRIVATE, Void.TYPE,
                new CG.VarDecl[]{paramsMapDecl}).addThrows(StreamBaseException.class);
        getClassDecl().add(createParamsMethod);
        GenerationContext genCtxt = newGenerationContext(createParamsMethod);
        for (Map.Entry<String, JavaTypecheckInfo.PropertyValue> entry : info.getParams().entrySet()) {
            String name = entry.getKey();
            JavaTypecheckInfo.PropertyValue value = entry.getValue();
            CG.Expr valueCG = null;
            if (!value.isString()) {
                CValue cvalue = value.getCExprValue().calculate(genCtxt);
                valueCG = cvalue.stringExpr(genCtxt);
                // startIf and endIf return new contexts. Reassigning genCtxt puts the
                // addOperatorParameter call inside the not-null test and returns to method level
                // for the next entry.
                genCtxt = genCtxt.startIf(CG.Op.NOT(cvalue.nullExpr()));
                genCtxt.add(new CG.MethodCall(null, "addOperatorParameter", CG.literal(getOperatorName()), paramsMapDecl, 
                        CG.literal(name), valueCG));
                genCtxt = genCtxt.endIf();
            } else {
                valueCG = CG.literal(value.getStringValue());
                createParamsMethod.add(new CG.MethodCall(null, "addOperatorParameter", CG.literal(getOperatorName()), paramsMapDecl, 
                        CG.literal(name), valueCG));
            }
        }

    }
    
    /**
     * Fills the init operator method with a try block. The block first throws
     * IllegalStateException when nullCheck is true and the caretaker field is already set, then
     * assigns a new caretaker. The constructor receives the module, the operator path, the output
     * stream names, the Java operator class looked up from the environment, and literals for
     * startWithApp and the cluster-aware settings.
     */
    private void generateCreateOperatorMethod() {
        // This is a separate declaration that shares the init method parameter's name. It is used
        // only to refer to that parameter in the guard condition.
        CG.VarDecl nullCheck = new CG.VarDecl(Boolean.TYPE, "nullCheck");
        CG.Try trystmt = new CG.Try();
        initOperatorMethod.add(trystmt);
        CG.If ifNotNull = new CG.If();
        trystmt.block.add(ifNotNull);
        CG.Expr pathExpr = new CG.MethodCall(new CG.This(), "getPath").call("child", CG.literal(info.getName()));
        CG.Block ifNotNullBlock = ifNotNull.addCondition(new CG.Op.And(nullCheck, careTakerDecl.ref(new CG.This(getClassDecl().type)).isNotNull()));
        ifNotNullBlock.add(new CG.Throw(IllegalStateException.class, new CG.FormatExpr("Attempt to initialize operator {0} more than once", pathExpr)));
        CG.Expr[] outputNames = new CG.Expr[getOutputCount()];
        // Collects the name of the stream on each output port. For outputs connected to streams
        // out1 and out2, this yields new String[]{"out1", "out2"}.
        for (int i = 0; i < getOutputCount(); i++) {
            outputNames[i] = CG.literal(getOperator().getOutput(i).getStream().getName());
        }
        CG.Expr outputStreamNames = new CG.NewArray(String[].class, outputNames);
        CG.This module = new CG.This(getItemGenerationContext().getAppgen().getModuleClass().type);
        CG.Expr classExpr = module.call("getEnv").call("getJavaOperatorClass", CG.literal(info.getClazz().getName()));
        
        trystmt.block.add(careTakerDecl.ref(new CG.This(getClassDecl().type)).assign(new CG.New(careTaker.type,
                    module, pathExpr, outputStreamNames, classExpr, CG.literal(Loc.unwrap(info.getStartWithApp()).booleanValue()),
                    CG.literal(info.getClusterAwareType()), CG.literal(info.getClusterAwareQuorumLost()),
                    CG.literal(info.getClusterAwareActiveAvailabilityZone()),
                    CG.literal(info.getClusterAwareActiveNodes()), CG.literal(info.getClusterAwareActivePartitions()),
                    CG.Null)));
    }

    /**
     * Fills the caretaker's OPERATORS-level init method. It fetches the operator params map,
     * registers each input schema field, and calls setParameters with Location.NOWHERE, the map
     * and the metadata. A StreamBaseException becomes an EvalPluginException naming the operator.
     */
    private void generateInitOperator(CG.FieldDecl[] inputSchemaDecls) {
        CG.StmtContainer initBlock = initImplMethods[InitLevels.Blocks.OPERATORS.ordinal()];
        CG.VarDecl paramsMapDecl = new CG.VarDecl(Map.class, "params", new CG.MethodCall("getOperatorParams"));
        initBlock.add(paramsMapDecl);
        CG.Try trystmt = new CG.Try();
        initBlock.add(trystmt);
        CG.If ifNotNull = new CG.If();
        trystmt.block.add(ifNotNull);
        for (int i = 0; i < inputSchemaDecls.length; i++) {
            trystmt.block.add(new CG.This().call("addInputSchema", inputSchemaDecls[i]));
        }
        trystmt.block.add(new CG.This().call("setParameters",
                new CG.StaticVarRef(CG.Type.forClass(Location.class), "NOWHERE"),
                paramsMapDecl, new CG.MethodCall("getMetaData")));

        CG.VarDecl e = new CG.VarDecl(StreamBaseException.class);
        CG.StmtContainer catchBlock = trystmt.addCatch(e);

        catchBlock.add(new CG.Throw(EvalPluginException.class, new CG.FormatExpr(
                Messages.getString("JavaGenerator.UnableToInitializeRTException"), CG.literal(getOperator().getName())), e));

        // init is emitted after the try statement. Because the catch rethrows, it is reached only
        // when the schemas and parameters were applied without error.
        initBlock.add(new CG.This().call("init"));
    }

    /**
     * Adds code to the module's resume method. When the caretaker exists and its operator reports
     * startWithApp, the code calls setStartWithApp(true) and resume(true). The null test guards
     * the case where the caretaker field was never assigned.
     */
    private void generateResumeBlock() {
        CG.MethodDecl resumeMethod = getItemGenerationContext().getResumeMethod();
        CG.StmtContainer resumeBlock = resumeMethod;

        CG.If ifNotNull = new CG.If();
        resumeBlock.add(ifNotNull);
        CG.StmtContainer ifNotNullBlock = ifNotNull.addCondition(
                new CG.Op.NotEqual(careTakerDecl.ref(new CG.This(getClassDecl().type)), CG.Null));

        CG.VarDecl operatorDecl = new CG.VarDecl(com.melnodor.sb.operator.Operator.class, createName("operator"),
                careTakerDecl.ref(new CG.This(getClassDecl().type)).call("getOperator"));
        ifNotNullBlock.add(operatorDecl);
        CG.VarDecl startWithAppDecl = new CG.VarDecl(CG.Type.BOOLEAN, createName("startWithApp"),
                new CG.MethodCall(operatorDecl, "getStartWithApp"));
        ifNotNullBlock.add(startWithAppDecl);
        CG.If ifStartWithApp = new CG.If();
        ifNotNullBlock.add(ifStartWithApp);
        CG.StmtContainer ifStartWithAppBlock = ifStartWithApp.addCondition(startWithAppDecl);
        ifStartWithAppBlock.add(operatorDecl.call("setStartWithApp", CG.literal(true)));
        ifStartWithAppBlock.add(careTakerDecl.ref(new CG.This(getClassDecl().type)).call("resume", CG.literal(true)));
    }

    /**
     * The shutdown call is guarded by a null test on the caretaker field, so shutdown code is
     * harmless when initialization never created the caretaker.
     */
    private void generateShutdownBlock() {
        CG.Try tryShutdown = new CG.Try();
        getItemGenerationContext().getShutdownBlock().add(tryShutdown);
        CG.If ifNotNull = new CG.If();
        tryShutdown.block.add(ifNotNull);
        CG.StmtContainer ifBlock = ifNotNull.addCondition(
                careTakerDecl.ref(new CG.This(getClassDecl().type)).isNotNull());
        ifBlock.add(careTakerDecl.ref(new CG.This(getClassDecl().type)).call("shutdown"));
    }
    
    /**
     * Creates the private start method that generateStartBlock calls. The start status depends on
     * the operator type: JAVA is always true, and INPUT_ADAPTER and OUTPUT_ADAPTER require the
     * main module's enqueue or dequeue status, respectively, to be ENABLED. An unknown type fails
     * at generation time. For example, an input adapter whose enqueue status is disabled is not
     * resumed even with startWithApp set.
     */
    private void generateStartOperatorBlock() {
        startOperatorMethod = new CG.MethodDecl(createName("start"), Modifier.PRIVATE, Void.TYPE);
        getClassDecl().add(startOperatorMethod);
        CG.StmtContainer startOperatorBlock = startOperatorMethod;
        
        CG.If ifNotNull = new CG.If();
        startOperatorBlock.add(ifNotNull);
        CG.StmtContainer ifNotNullBlock = ifNotNull.addCondition(careTakerDecl.ref(new CG.This(getClassDecl().type)).isNotNull());
 
        CG.VarDecl operatorDecl = new CG.VarDecl(com.melnodor.sb.operator.Operator.class, createName("operator"), careTakerDecl.ref(new CG.This(getClassDecl().type)).call("getOperator"));
        ifNotNullBlock.add(operatorDecl);
        CG.VarDecl startWithAppDecl = new CG.VarDecl(CG.Type.BOOLEAN, createName("startWithApp"), new CG.MethodCall(operatorDecl, "getStartWithApp"));
        ifNotNullBlock.add(startWithAppDecl);

        final CG.Expr assignStmt;
        switch (info.getJavaOperatorType()) {
            case JAVA:
                assignStmt = CG.literal(true);
                break;
            case INPUT_ADAPTER:
                assignStmt = new CG.Op.Equal(new CG.EnumRef(Container.StreamStatus.ENABLED), 
                        new CG.This().call("getMainModule").call("getEnqueueStatus"));
                break;
            case OUTPUT_ADAPTER:
                assignStmt = new CG.Op.Equal(new CG.EnumRef(Container.StreamStatus.ENABLED), 
                        new CG.This().call("getMainModule").call("getDequeueStatus"));
                break;
            default:
                throw new RuntimeException(Msg.format("Unknown JavaOperatorType: {0}", info.getJavaOperatorType()));
        }
        
        CG.VarDecl startStatusDecl = new CG.VarDecl(CG.Type.BOOLEAN, createName("startStatus"), assignStmt);
        ifNotNullBlock.add(startStatusDecl);
        CG.If ifStartWithApp = new CG.If();
        ifNotNullBlock.add(ifStartWithApp);
        // The operator resumes only when the status check and startWithApp are both true; one that a
        // cluster notifier has already started (startWithApp set by Module.restartOperator) is left alone.
        CG.StmtContainer ifStartWithAppBlock = ifStartWithApp.addCondition(new CG.Op.And(startStatusDecl, startWithAppDecl));
        ifStartWithAppBlock.add(careTakerDecl.ref(new CG.This(getClassDecl().type)).call("resume", CG.literal(false)));
    }

    /**
     * Calls the start method created by generateStartOperatorBlock. That method must therefore
     * already exist when this runs.
     */
    private void generateStartBlock() {
        CG.MethodDecl startMethod = getItemGenerationContext().getStartMethod();
        CG.StmtContainer startBlock = startMethod;
        startBlock.add(startOperatorMethod.call(new CG.This()));
    }

    /**
     * Adds suspend(true) on the caretaker to the module's suspend method, guarded by a null test
     * so a caretaker that was never created is skipped.
     */
    private void generateSuspendBlock() {
        CG.MethodDecl method = getItemGenerationContext().getSuspendMethod();
        CG.StmtContainer block = method;
        CG.If ifNotNull = new CG.If();
        block.add(ifNotNull);
        CG.StmtContainer ifNotNullBlock = ifNotNull.addCondition(
                careTakerDecl.ref(new CG.This(getClassDecl().type)).isNotNull());
        ifNotNullBlock.add(
                careTakerDecl.ref(new CG.This(getClassDecl().type)).call("suspend", CG.literal(true)));
    }

    /**
     * Reuses the three arguments of the sendOutputImplOther override: async, port and data class.
     * It builds an if/else-if on the port that calls one private handleOutputs_N method per output
     * port in the caretaker. For example, a call for port 1 becomes handleOutputs_1(async, dc).
     */
    private void createHandleOutputs(CG.MethodDecl sendOutput) {
        final CG.VarDecl async = sendOutput.getArg(0);
        final CG.VarDecl port = sendOutput.getArg(1);
        final CG.VarDecl dc = sendOutput.getArg(2);

        // if/else for dispatching to output-specific sending methods
        CG.If sendOutputDispatchCond = new CG.If();
        sendOutput.add(sendOutputDispatchCond);

        for (int outputPort = 0; outputPort < getOutputCount(); outputPort++) {
            // we make a handleOutputs method for each output port and we
            // put it in the caretaker class
            CG.MethodDecl handleOutputsForPort = new CG.MethodDecl(
                    AppGenUtil.mangle("handleOutputs_" + outputPort), Modifier.PRIVATE,
                    Void.TYPE, new CG.VarDecl[] { async, dc })
                .addThrows(EvalException.class);
            careTaker.add(handleOutputsForPort);

            sendOutputDispatchCond
                .addCondition(new CG.Op.Equal(port, CG.literal(outputPort)))
                .add(handleOutputsForPort.call(new CG.This(), async, dc));

            // generation context for the body of the handleOutputs method,
            // with its capture manager ref pushed as the base
            GenerationContext ctxt = new GenerationContext(handleOutputsForPort, careTaker).pushCaptureManager(new CG.This().call("getCaptureManager"));
            
            final DataClassGen fieldValuesClass = DataClassCache.createSharedDataClass(getOutputSchema(outputPort));
            final CG.VarDecl fieldValuesInstance = new CG.VarDecl(fieldValuesClass.getType(), "fieldValues" + outputPort);
            fieldValuesInstance.setFinal();
            ctxt.add(fieldValuesInstance);

            // if we're sending async, do that.
            ctxt = ctxt.startIf(async);
            
            createShouldDrop(ctxt);
            callOutputsAsync(careTaker, ctxt, outputPort, fieldValuesClass.asMethodArgument(dc));
            
            // otherwise send synchronously under the parallel root's lock.
            ctxt = ctxt.addElse();

            // The synchronous branch holds the parallel root's lock for the drop check, the start
            // wait, the tuple id increment and the output calls.
            ctxt = ctxt.startLockSync(new CG.This(getClassDecl().type).call("getParallelRoot").call("getLock"));

            // The drop check is emitted again because the synchronous branch is a separate path
            // from the asynchronous one, which already returned or sent.
            createShouldDrop(ctxt);

            // return without sending if waiting for start fails
            ctxt = ctxt.startIf(CG.Op.NOT(new CG.This(getClassDecl().type)
                        .call("getParallelRoot").call("waitForStart")));
            ctxt.add(new CG.Return());
            ctxt = ctxt.endIf();

            createIncrementTupleId(ctxt);
            callOutputs(ctxt, outputPort, fieldValuesClass.asMethodArgument(dc));

            ctxt = ctxt.endLockSync();
            ctxt = ctxt.endIf();
        }
    }

    /**
     * Emits "if (shouldDropOutputTuple()) return;" into the given block. The return exits the
     * handler without sending anything on that port.
     */
    private void createShouldDrop(CG.StmtContainer block) {       
        CG.If ifShouldDrop = new CG.If();
        CG.StmtContainer ifShouldDropBlock = ifShouldDrop.addCondition(new CG.MethodCall("shouldDropOutputTuple"));
        ifShouldDropBlock.add(new CG.Return());
        block.add(ifShouldDrop);        
    }
    /**
     * Emits a tuple id increment guarded by !inProcessTuple(). The id therefore advances only for
     * output that is sent while no input tuple is being processed.
     */
    private void createIncrementTupleId(CG.StmtContainer block) {
        final CG.If notProcessTupleIf = new CG.If();
        block.add(notProcessTupleIf);

        final CG.StmtContainer notProcessTupleBlock = notProcessTupleIf.addCondition(
            new CG.Op.Not(new CG.MethodCall(null, "inProcessTuple"))
       );

        AppGenUtil.createIncrementTupleIdCall(null, notProcessTupleBlock);
    }

    /**
     * Builds the caretaker's constructor, which calls the super constructor and then
     * configureOperator(this). It also adds the sendOutputImplOther override with per-port
     * dispatch, the incrementOutputStats override, emitError, getResourceContents and
     * getResourceFile. Only getResourceContents additionally declares StreamBaseException.
     */
    private void createCareTaker() {
        CG.MethodDecl ctor = careTaker.addSuperConstructorCall().addThrows(StreamBaseException.class);
        ctor.add(new CG.MethodCall("configureOperator", new CG.This()));
        CG.MethodDecl sendOutput = CG.MethodDecl.override(OperatorCaretakerImpl.class, "sendOutputImplOther");
        careTaker.add(sendOutput);
        createHandleOutputs(sendOutput);
        
        CG.MethodDecl incrementOutputStats = CG.MethodDecl.override(OperatorCaretakerImpl.class, "incrementOutputStats");
        // The inherited incrementOutputStats helper writes the override's body, given the
        // override's first argument.
        incrementOutputStats(incrementOutputStats, incrementOutputStats.args[0]);
        careTaker.add(incrementOutputStats);

        createEmitError();
        
        CG.MethodDecl method = createGetResourceMethod("getResourceContents", InputStream.class);
        method.addThrows(com.melnodor.sb.StreamBaseException.class);
        createGetResourceMethod("getResourceFile", File.class);
    }
    
    /**
     * The method name serves both as the generated method's name and as the resolver method it
     * forwards to. For example, getResourceFile(resname) returns resolver.getResourceFile(resname)
     * as a File, with the resolver obtained from getOperatorResourceResolver().
     */
    private CG.MethodDecl createGetResourceMethod(String methodName, Class<?> returnType) {
        CG.VarDecl resname = new CG.VarDecl(String.class, "resname");
        CG.MethodDecl grc = new CG.MethodDecl(methodName, Modifier.PUBLIC, returnType, new CG.VarDecl[] {resname});
        grc.addThrows(ResourceNotFoundException.class);
        careTaker.add(grc);
                
        CG.VarDecl resolver = new CG.VarDecl(OperatorResourceResolver.class, "resolver",
                new CG.MethodCall(null, "getOperatorResourceResolver"));
        grc.add(resolver);
        grc.add(new CG.Return(new CG.MethodCall(resolver.ref(), methodName, resname.ref())));
        return grc;
    }

    /**
     * Builds emitError(boolean fatal, AdapterException ae). With an error port, a started parallel
     * root sends ae to the error stream's method and does not check fatal; otherwise the error is
     * reported and the caretaker shuts down if fatal. Without an error port, the report and fatal
     * check always run.
     */
    private void createEmitError() {
        CG.VarDecl fatal = new CG.VarDecl(CG.Type.BOOLEAN, "fatal");
        CG.VarDecl exception = new CG.VarDecl(AdapterException.class, "ae");
        CG.MethodDecl emitError = new CG.MethodDecl("emitError", Modifier.PUBLIC, Void.TYPE, new CG.VarDecl[] {fatal, exception});
        careTaker.add(emitError);
 
        if (getOperator().hasErrorPort()) {
            final StreamGen errorMethodStreamGenerator = (StreamGen) AppGenUtil.getGen(getOperator().getErrorStream());
            
            //generated method should only emit to errorPort if application status is STARTED
            final CG.If ifStarted = new CG.If();
            emitError.add(ifStarted);
            final CG.StmtContainer ifStartedBlock = ifStarted.addCondition(new CG.This().call("getParallelRoot").call("isStarted"));
            ifStartedBlock.add(errorMethodStreamGenerator.getErrorStreamMethod().call(null, exception));
            createEmitErrorIfFatalBlock(fatal, exception, ifStarted.elseBlock);
        } else {
            createEmitErrorIfFatalBlock(fatal, exception, emitError);
        }
    }
    
    /**
     * reportError is emitted before the fatal test, so the error is recorded even when shutdown
     * follows.
     */
    private void createEmitErrorIfFatalBlock(CG.VarDecl fatal, CG.VarDecl exception, CG.StmtContainer block) {
        block.add(new CG.MethodCall("reportError", exception));
        final CG.If ifFatalTest = new CG.If();
        block.add(ifFatalTest);
        final CG.StmtContainer ifFatalBlock = ifFatalTest.addCondition(fatal.ref());
        ifFatalBlock.add(new CG.MethodCall(new CG.This(), "shutdown"));
    }

    /**
     * Registers the operator's name together with its Java operator type, as a string, in the
     * generated metadata.
     */
    @Override
    protected void generateInitMetaDataMethod(CG.FieldRef metaDataRef, CG.MethodDecl initMetaDataMethod) {
        JavaOperatorTypes type = info.getJavaOperatorType();
        initMetaDataMethod.add(metaDataRef.call("addOperator",
                CG.literal(getOperator().getName()), CG.literal(type.toString())));
    }

    @Override
    protected CG.Expr setupSizeExpr() {
        // the size comes from the caretaker
        return careTakerDecl.ref(new CG.This(getClassDecl().type)).call("size");
    }

    /**
     * Output schema and count come from the typecheck info's caretaker rather than from the
     * operator's ports. They need info, which generateForwards assigns.
     */
    @Override
    protected Schema getOutputSchema(int port) {
        return info.getCaretaker().getOutputSchema(port);
    }

    @Override
    protected int getOutputCount() {
        return info.getCaretaker().getOutputPortCount();
    }
    
    /**
     * Builds the name that generateCreateParamsBlock uses, with the operator name passed through
     * AppGenUtil.mangle.
     */
    public static String genCreateOperatorParamsName(String operatorName) {
        return "reflection_createOperatorParams_" + AppGenUtil.mangle(operatorName);
    }
    
    /**
     * Builds the name of the init method that generateInitBlock declares and calls, also passing
     * the operator name through AppGenUtil.mangle.
     */
    public static String genInitOperatorName(String operatorName) {
        return "reflection_initOperator_" + AppGenUtil.mangle(operatorName);
    }
}
