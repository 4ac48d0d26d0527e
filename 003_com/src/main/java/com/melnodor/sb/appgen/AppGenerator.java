/*
 * Builds the Java class that runs one App as a module, using the CG code model, and registers it
 * in a shared AppGenResults. When the module stores state in transactional memory, it also builds
 * a companion class for that memory. The constructor lays out the class skeleton: the constructor,
 * the metadata method, one init method per level, the lifecycle methods and the output-stream
 * registration method. generate() then fills that skeleton in a fixed order: storage integration,
 * snapshot method, lifecycle bodies, lazy stream generators, items, dynamic variables, constants,
 * metadata and error routing. Item generators are attached to their items under GEN_KEY, and their
 * final work is queued as runnables that run after every item has been visited. Generation
 * contexts handed out here come with the module's dynamic variables and constants already bound,
 * so expressions can read them.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.ConstantsGen;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.op.CStandardOps;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.gen.DTMQueryTableGen;
import com.melnodor.sb.qt.gen.ActiveVoiceQueryTableGen;
import com.melnodor.sb.qt.gen.ImportQueryTableGen;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.qt.memory.mutable.gen.MutableQueryTableGen;
import com.melnodor.sb.qt.memory.shadowing.gen.ShadowingQueryTableGen;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.ProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppItemVisitor;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.DynamicVariable;
import com.melnodor.sb.runtime.ImplementsItem;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedIndexItem;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.OutputStreamProcessor;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SchemaItem;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTargetProvider;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.dtm.DtmTimer;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Generates the module class (and its helper classes) for an App.
 */
public class AppGenerator {
    
    /**
     * Instances are used only as the marker object that generate() stores on the App under GEN_KEY
     * before any other generation step.
     */
    private class ModuleGen {
        
    }
    
    /**
     * Property key under which generator objects are attached to model objects: a ModuleGen on the
     * App, and a LockSetGen, ModuleReferenceGen, OperatorGen, TableConsumerGen or
     * DynamicVariableGen on the matching item. The same key is read back with getProperty. The
     * name is built from this class's name.
     */
    public static final Key GEN_KEY = new Key(AppGenerator.class.getName()
            + ".GEN_KEY");
    /**
     * Property key under which each Stream holds an IGenCreator that builds its StreamGen on
     * demand. generateStreams sets it for every stream of the app before the item pass begins.
     */
    public static final Key GEN_CREATOR_KEY = new Key(AppGenerator.class.getName()
            + ".GEN_CREATOR_KEY");
    
    /**
     * Flags form a bitmask tested with &, as isCheckLocksEnabled does; zero turns every option
     * off.
     */
    public static final int NO_FLAGS = 0;
    /**
     * {@link #generate(App, com.melnodor.sb.codegen.CG.Type, TypecheckEnv, int)}
     * flag indicating whether generated class should check whether calling
     * thread holds the module lock.
     */
    public static final int CHECK_LOCKS = 16;
    
    /**
     * The App being generated; the constructor calls reset() on it before any code is built.
     */
    private final App app;
    /**
     * Queue settings for a parallel region. The top-level entry passes null here, and while it is
     * null generateParallelModuleMethods emits nothing.
     */
    private final ModuleDispatchDescriptor parallelDescriptor;
    /**
     * The module class being built. It is a MainClassDecl for the main module; otherwise it is a
     * TopClassDecl created under the results' main class.
     */
    private final CG.TopClassDecl modClazz;
    
    /** 
     * Generate things for testing purposes
     */
    public static AppGenResults generateForTest(App app, CG.Type type) 
    throws TypecheckException, AppGenerationException { 
        // Uses a test typecheck environment and flags 0 (NO_FLAGS), so whether lock checks are
        // generated depends only on the CHECK_LOCKS compiler property.
        return generate(app, type, TypecheckEnv.createTestTypecheckEnv(), 0);
    }
    
    /**
     * Generate code for the given app.
     */
    public static AppGenResults generate(App app, CG.Type type, 
                    TypecheckEnv typecheckEnv,
                    int flags) 
    throws TypecheckException, AppGenerationException {

        // One results object is shared by everything generated below this call: the main class,
        // interfaces and compilable artifacts. It is returned once generate() finishes.
        final AppGenResults ctxt = new AppGenResults();
        
        // Top-level generator: no parent generator and no parallel descriptor. Its type bindings
        // come from capturing the app's stream and table schemas. The constructor lays out the
        // skeleton and generate() fills it; both write into ctxt.
        new AppGenerator(app,type,typecheckEnv,ctxt, 
                         CapturedSchemas.makeForTopLevel(AppGenUtil.getStreamAndTableSchemas(app)),
                         flags,null,null).generate();

        return ctxt;
    }

    /**
     * Transactional-memory class. It is created only when this module's own storage method is
     * transactional memory and stays null otherwise; sub-modules reach an ancestor's class through
     * getTransactionalMemoryClass.
     */
    private CG.TopClassDecl tMKlass = null;
    /**
     * Public final field m_tm holding the transactional memory instance. It is set only when this
     * module or one of its ancestor generators uses transactional memory.
     */
    private CG.FieldDecl tMField = null;
    /**
     * DtmTimer field, declared only for parallel modules whose storage is transactional memory.
     */
    private CG.FieldDecl timerDecl = null;
    /**
     * Reference to this.m_dtmTimer, shared by the constructor assignment and the getDtmTimer
     * override.
     */
    private CG.FieldRef timerFieldRef = null;
    
    /**
     * The generator above me, if I'm a sub-module-generator. {@code null} at
     * top-level.
     */
    private final AppGenerator parentGenerator;
    
    /**
     * Results shared by all generators of one generate call; the main class must be registered in
     * it before sub-module classes or interfaces are created under it.
     */
    private final AppGenResults ctxt;
    /**
     * Option bits passed at creation; they are forwarded unchanged to module reference generators.
     */
    private final int flags;
    /**
     * Module reference generators in the order their items were visited; appended in
     * generateModuleReference and read only by toString.
     */
    private final List<ModuleReferenceGen> moduleRefs = new ArrayList<ModuleReferenceGen>();
    /**
     * Lifecycle method skeletons created empty in the constructor and also handed to
     * ItemGenerationContext. generateLifeCycleMethods adds the super call to each of them.
     */
    private final CG.MethodDecl startMethod;
    /**
     * One init method per InitLevels.Blocks value, created in enum order, so the list index equals
     * the enum ordinal that getInitBlock relies on.
     */
    private final List<CG.MethodDecl> initImpls = new ArrayList<CG.MethodDecl>();
    private final CG.MethodDecl shutdownImpl;
    private final CG.MethodDecl resumeMethod;
    private final CG.MethodDecl suspendMethod;
    /**
     * Expression this.metaData; every call emitted into initMetaData targets it.
     */
    private final CG.FieldRef metaRef;
    /**
     * Not final because generateSnapshotMethod creates it inside generate(). It is null until
     * then, so operator generation and the addCreate*SnapshotCall methods, which add to it, must
     * run after that step.
     */
    private CG.MethodDecl snapshotMethod;
    /**
     * Invoked from the generated constructor; receives one assignment for each stream that
     * requires a call queue.
     */
    private final CG.MethodDecl registerOutputStreamProcessorDecl;
    /**
     * registerTables() is invoked from the METADATA init block, not directly from the constructor.
     */
    private final CG.MethodDecl registerTablesDecl;
    /**
     * Deferred steps run after all forward steps, last-added first.
     */
    private final LinkedList<Runnable> onCompletionBackwards = new LinkedList<Runnable>();
    /**
     * Deferred steps run in insertion order after the item pass. They cover operator final
     * generation, output stream processors, dynamic variable update sends, and anything added
     * through addForwardRunnable.
     */
    private final ArrayList<Runnable> onCompletionForwards = new ArrayList<Runnable>();
    /**
     * Context handed to item and table generators, giving them the class, the profile holder, the
     * lifecycle methods and the type bindings.
     */
    private final ItemGenerationContext itemGenCtxt;
    private final TypecheckEnv typecheckEnv;
    /**
     * initMetaData() method, called from the generated constructor; generateMetaData and operator
     * generators append calls on metaRef to it.
     */
    private final CG.MethodDecl initMetaData;
    /**
     * Built in generateItems and null before that. defineConstants, and therefore every
     * newGenerationContext call, needs it, so none of them may run earlier in generate().
     */
    private ConstantsGen constGen;
    private CG.FieldDecl constants;
    private CG.FieldDecl constantsTuple;
    /**
     * Schema with one field per module dynamic variable. generateDynvarGetterMethod sets it and
     * generateGetDynVarsSchemaMethod reads it; it stays null when the module has no dynamic
     * variables.
     */
    private Schema allDynvarSchema;
    
    // Force loading of the standard operators and functions
    static { CStandardOps.class.toString(); CStandardFunctions.class.toString(); }

    /**
     * Lays out the module class skeleton before generate() fills it, and order matters here.
     * modClazz must exist before methods are added, and the constructor must exist before calls to
     * initMetaData and registerOutputStreamProcessors are appended to it. initImpls must also be
     * filled before getInitBlock(METADATA) receives the registerTables call. Throws
     * AppGenerationException from generateDebugInformation when debugging meets refactoring.
     */
    AppGenerator(App app, CG.Type type, TypecheckEnv typecheckEnv,
                 AppGenResults ctxt, 
                 Map<String, Schema> typeBindings,
                 int flags,
                 AppGenerator parentGenerator,
                 ModuleDispatchDescriptor parallelDescriptor) throws AppGenerationException {
        
        // Start with empty slate     
        app.reset();

        this.parentGenerator = parentGenerator;
        this.app = app;
        this.typecheckEnv = typecheckEnv;
        this.ctxt = ctxt;
        this.flags = flags;
        this.parallelDescriptor = parallelDescriptor;
        
        // The superclass depends on the module kind, checked in the order system, main, parallel,
        // plain. A system module that is also main therefore extends SystemModule.
        CG.Type parentType = CG.Type.forClass(getParentClass());
        
        // Parameters common to both constructor shapes. env is argument 0, which generateItems
        // relies on when it reads the runtime environment from the constructor.
        CG.VarDecl env = new CG.VarDecl(RuntimeEnv.class, "env");
        CG.VarDecl name = new CG.VarDecl(CG.Type.STRING, "name");
        CG.Expr fullyQualifiedTypeName = CG.literal(app.getFullyQualifiedTypeName());
        
        CG.MethodDecl constructor;
        // The main module's constructor also takes the container and the enqueue and dequeue
        // stream statuses. It passes them to super together with the result of a static
        // capture-manager helper.
        if (isMainModule()) {
            modClazz = new CG.MainClassDecl(type, Modifier.PUBLIC | Modifier.FINAL, parentType);
            // The main class is registered before anything else is generated, because sub-module
            // classes, the transactional memory class and interfaces are all created under
            // ctxt.getMainClass().
            ctxt.setMainClass((CG.MainClassDecl) modClazz);
            CG.VarDecl container = new CG.VarDecl(Container.class, "container");
            CG.VarDecl enqueueStatus = new CG.VarDecl(Container.StreamStatus.class, "enqueueStatus");
            CG.VarDecl dequeueStatus = new CG.VarDecl(Container.StreamStatus.class, "dequeueStatus");
            constructor = new CG.CtorMethodDecl(modClazz, Modifier.PUBLIC, env, name, container, enqueueStatus, dequeueStatus);
            // The helper has to be in modClazz before the super call refers to it by name.
            CG.MethodDecl helper = makeCaptureManagerHelper(app);
            constructor.add(new CG.CallSuper(env.ref(), name.ref(), fullyQualifiedTypeName, container.ref(), enqueueStatus.ref(), dequeueStatus.ref(), 
                                            new CG.StaticMethodCall(modClazz.getTopClassDecl().type, helper.name)));
            // Only the main module gets a getVersion method.
            generateVersionMethod();
        } else {
            // Sub-modules receive their parent module and capture manager and forward both to
            // super along with the name and type name; env is accepted but not passed on.
            modClazz = new CG.TopClassDecl(type, Modifier.PUBLIC | Modifier.FINAL, parentType, ctxt.getMainClass());
            CG.VarDecl parent = new CG.VarDecl(Module.class, "parent");
            CG.VarDecl captureManager = new CG.VarDecl(CaptureManager.class, "captureManager");
            constructor = new CG.CtorMethodDecl(modClazz, Modifier.PUBLIC, env, name, parent, captureManager);
            constructor.add(new CG.CallSuper(name.ref(), fullyQualifiedTypeName, parent.ref(), captureManager.ref()));
        }

        // Header comments describing the module go on the class before any members are added.
        addModuleComments();

        // System modules also get createStatsTuple, which builds a tuple of SystemApp.STAT_SCHEMA
        // from getEnv() and the capture manager.
        if (isSystemModule()) {
            CG.MethodDecl createStatsTupleDecl = new CG.MethodDecl("createStatsTuple", Modifier.PUBLIC, Tuple.class);
            modClazz.add(createStatsTupleDecl);
            final DataClassTupleGen statsTuple = DataClassTupleGen.createTuple(SystemApp.STAT_SCHEMA); 
            createStatsTupleDecl.add(new CG.Return(statsTuple.New(new CG.MethodCall("getEnv"), new CG.This().call("getCaptureManager"))));
        }

        // The generated constructor declares Exception, because it calls initMetaData, which
        // declares Exception itself.
        constructor.addThrows(Exception.class);
        modClazz.add(constructor);
        
        // Field reference to this.metaData used by every metadata call.
        metaRef = new CG.FieldRef(new CG.This(), "metaData");
        initMetaData = new CG.MethodDecl("initMetaData", 
                                    Modifier.PUBLIC,
                                    void.class /* return */,
                                    CG.VarDecl.NO_ARGS).addThrows(Exception.class);
        modClazz.add(initMetaData);
        // The initMetaData call is the first statement appended after super, so metadata is filled
        // before registerOutputStreamProcessors runs.
        constructor.add(initMetaData.call(new CG.This()));
        
        registerOutputStreamProcessorDecl = new CG.MethodDecl("registerOutputStreamProcessors", 
                                                              Modifier.PUBLIC,
                                                              void.class /* return */);
        registerOutputStreamProcessorDecl.addThrows(StreamBaseException.class);
        modClazz.add(registerOutputStreamProcessorDecl);
        // Output stream processors are registered from the constructor, right after metadata
        // initialisation.
        constructor.add(registerOutputStreamProcessorDecl.call(new CG.This()));
        
        // Creates one init method per block. Each first calls the superclass version, so
        // base-class initialisation runs before any generated statement in that block.
        for (InitLevels.Blocks b : InitLevels.Blocks.values()) {
            CG.MethodDecl initImpl = new CG.MethodDecl(b.getInitMethod(), 
                    Modifier.PUBLIC,
                    void.class /* return */,
                    CG.VarDecl.NO_ARGS).addThrows(Exception.class);
            modClazz.addAndRegisterMethod(initImpl);
            
            // Call out to super class implementation first.
            initImpl.add(new CG.SuperMethodCall(b.getInitMethod()));
            // Appended in enum order so that index equals ordinal.
            initImpls.add(initImpl);
        }
        
        registerTablesDecl = new CG.MethodDecl("registerTables",
                                               Modifier.PUBLIC,
                                               void.class);
        modClazz.add(registerTablesDecl);
        // registerTables is invoked from the METADATA init block; it relies on initImpls already
        // holding that block.
        getInitBlock(InitLevels.Blocks.METADATA).add(registerTablesDecl.call(new CG.This()));
                
        // Lifecycle methods are created empty here. generateLifeCycleMethods later adds super
        // calls, and ItemGenerationContext receives these same method objects.
        resumeMethod = new CG.MethodDecl("resume", 
                                    Modifier.PUBLIC, 
                                    void.class /*return*/, 
                                    CG.VarDecl.NO_ARGS);
        modClazz.add(resumeMethod);
        
        shutdownImpl = new CG.MethodDecl("shutdownImpl", 
                                    Modifier.PUBLIC,
                                    void.class /*return*/, 
                                    CG.VarDecl.NO_ARGS);
        modClazz.add(shutdownImpl);
        
        startMethod = new CG.MethodDecl("start", 
                                    Modifier.PUBLIC, 
                                    void.class /*return*/, 
                                    CG.VarDecl.NO_ARGS);
        modClazz.add(startMethod);
        
        suspendMethod = new CG.MethodDecl("suspend", 
                                    Modifier.PUBLIC, 
                                    void.class /*return*/, 
                                    CG.VarDecl.NO_ARGS);
        modClazz.add(suspendMethod);
        
        // Holder for profile state
        CG.InnerClassDecl profileStateHolderClazz = new CG.InnerClassDecl(modClazz, AppGenUtil.mangle("ProfileState"), Modifier.PUBLIC );
        // Adds an inner ProfileState class and a public field profileStateHolder initialised with
        // a new instance. Both are passed to ItemGenerationContext for profile data.
        modClazz.add(profileStateHolderClazz);
        CG.FieldDecl profileStateHolderField = new CG.FieldDecl(profileStateHolderClazz.type, 
                                                                "profileStateHolder", 
                                                                Modifier.PUBLIC, 
                                                                new CG.New(profileStateHolderClazz.type));
        modClazz.add(profileStateHolderField);
        
        // Needs modClazz to exist; this is where the debugging/refactoring conflict surfaces as an
        // exception.
        generateDebugInformation();
        
        // The item context receives this generator, the class, the profile holder pair,
        // shutdownImpl, start, resume, suspend and the captured type bindings, in that order.
        itemGenCtxt = new ItemGenerationContext(
                                       this,
                                       modClazz,
                                       // Profile metadata holder                        
                                       profileStateHolderClazz, profileStateHolderField,
                                       
                                       shutdownImpl,
                                       
                                       startMethod,
                                       
                                       resumeMethod,
                                       
                                       suspendMethod, typeBindings);
        
        // A traceEnabled method returning true is added only to the main module, and only when
        // TraceOptions says tracing code should be generated.
        if(isMainModule() && TraceOptions.shouldGenerate()) {
            CG.MethodDecl traceEnabled = new CG.MethodDecl("traceEnabled", Modifier.PUBLIC, boolean.class);
            modClazz.add(traceEnabled);
            traceEnabled.add(new CG.Return(CG.literal(true)));
        }
    }
    
    /**
     * Writes header comments into the generated class: source file, type name and storage method,
     * refactoring details when the global flag is on, and the app description when it is non-null.
     */
    private void addModuleComments() {
        modClazz.addComment("Module File: " + app.getFilename());
        modClazz.addComment("Module Type: " + app.getFullyQualifiedTypeName());
        
        modClazz.addComment("Module Storage Method: " + app.getModuleStorageMethod());
        
        // Only cares about global refactoring flag.
        boolean refactoring = CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING;
        // Refactoring details come from the global compiler properties, not from this app.
        if(refactoring) {
            modClazz.addComment("Refactoring: enabled");
            modClazz.addComment("Refactoring: maximum statement limit is " + CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT);
            // Reads the system property streambase.codegen.broken-method-names, falling back to
            // the text "no explicit methods" when it is unset.
            modClazz.addComment("Refactoring: " + System.getProperty("streambase.codegen.broken-method-names", "no explicit methods"));
        }
        
        String description = app.getDescription();
        if (description != null) {
            modClazz.addComment(description);
        }
    }

    /**
     * Adds debugger fields only when event-flow debugging is on. With ALLOW_REFACTORING true and
     * ALLOW_DEBUG_WITH_REFACTORING false it throws AppGenerationException. With both true, or
     * refactoring off, it continues.
     */
    private void generateDebugInformation() throws AppGenerationException {
        if (!isEventFlowDebuggerEnabled()) {
            return;
        }
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING
                && !CompilerProperties.getInstance().CODEGEN.ALLOW_DEBUG_WITH_REFACTORING) {
            throw new AppGenerationException("Debugging apps with refactoring flag set is not supported.");
        }
        
        // Instance flag shouldCallModuleIntercept starts false. The static final
        // moduleScopedNameForDebugger holds the module's fully qualified type name.
        CG.FieldDecl breakpointFlag = new CG.FieldDecl(boolean.class, "shouldCallModuleIntercept", Modifier.PUBLIC, CG.literal(false));
        modClazz.add(breakpointFlag);
        CG.FieldDecl fileNameString = new CG.FieldDecl(String.class,
            "moduleScopedNameForDebugger", Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, CG.literal(app.getFullyQualifiedTypeName()));
        modClazz.add(fileNameString);
    }

    /**
     * For a module whose own storage is transactional memory, this sets the distribution policy,
     * creates the companion class, adds m_tm, and adds a DtmTimer for parallel modules. Otherwise
     * only the field is attempted, and addTransactionalMemoryField returns early unless an
     * ancestor generator uses transactional memory.
     */
    private void generateTransactionalMemoryIntegration() {
        // Not a transactional memory module itself; it may still use a parent's.
        if (!getApp().getModuleStorageMethod().isTransactionalMemory()) {
            addTransactionalMemoryField();
            return;
        }
        // The class must exist before addTransactionalMemoryField, whose field type is that class.
        generateDataDistributionPolicyUpdate();
        generateTransactionalMemoryClass();
        addTransactionalMemoryField();
        generateDtmTimer();
    }

    /**
     * Creates a TransactionalMemory subclass named after the module class with the suffix
     * TransactionalMemory, under the main class. Its private constructor forwards node, engine,
     * path and partition to super. addCompilableArtifacts later registers it for compilation.
     */
    private void generateTransactionalMemoryClass() {
        assert getApp().getModuleStorageMethod().isTransactionalMemory() : getApp();
        
        CG.Type tmType = CG.Type.forName(modClazz.type.getName() + "TransactionalMemory");
        tMKlass = new CG.TopClassDecl(CG.Type.forNameNonCached(tmType.getName()), 
                                    Modifier.PUBLIC | Modifier.FINAL, 
                                    CG.Type.forClass(TransactionalMemory.class), 
                                    ctxt.getMainClass());
        
        CG.VarDecl node = new CG.VarDecl(CG.Type.STRING, "node", CG.Null);
        CG.VarDecl engine = new CG.VarDecl(CG.Type.STRING, "engine", CG.Null);
        CG.VarDecl path = new CG.VarDecl(CG.Type.STRING, "path");
        CG.VarDecl partition = new CG.VarDecl(CG.Type.STRING, "partition");
        
        // Private constructor; only node and engine carry a null initializer in the declaration.
        final CG.CtorMethodDecl tMCtor = new CG.CtorMethodDecl(tMKlass, Modifier.PRIVATE, node, engine, path, partition);
        tMCtor.add(new CG.CallSuper(node.ref(), engine.ref(), path.ref(), partition.ref()));
        tMKlass.add(tMCtor);
    }

    /**
     * Adds public final m_tm, typed as the owning transactional memory class (this module's or an
     * ancestor's). The constructor assigns it by casting getTransactionalMemory(thatClass.class).
     * TransactionalMemory.delete(this.m_tm) is appended to shutdownImpl.
     */
    private void addTransactionalMemoryField() {
        if(!isUsingTransactionalMemory())
            return;
        CG.TopClassDecl tm = getTransactionalMemoryClass();
        
        tMField = new CG.FieldDecl(tm.type, "m_tm", Modifier.PUBLIC | Modifier.FINAL);
        modClazz.add(tMField);
        CG.Expr[] parameters = {
                new CG.ClassLiteralRef(tm.type)
        };
        // add to the ctor method decl
        CG.Expr initializer = new CG.Cast(tm.type, new CG.MethodCall("getTransactionalMemory", parameters));
        // Constructor statements run in append order, so m_tm is assigned after super,
        // initMetaData, registerOutputStreamProcessors and, for an owning module,
        // setDataDistributionPolicy.
        modClazz.getCtorMethodDecl().add(tMField.assign(initializer));
        
        // with shutdown, delete the instance
        CG.Expr[] deleteParameters = {
                new CG.FieldRef(new CG.This(itemGenCtxt.getContainingModule().type), tMField.getNameIfDefined())
        };
        final CG.StaticMethodCall operation = new CG.StaticMethodCall(TransactionalMemory.class, "delete", deleteParameters);
        // Appended to shutdownImpl before generateShutdownImplMethod adds its debug message and
        // super call, so the deletion comes first in the generated method.
        shutdownImpl.add(operation);
        
    }
    
    /**
     * Parallel modules only. Adds private final m_dtmTimer, assigned in the constructor from
     * DtmTimer.getOrCreate(path + ".DtmTimer", partition, lock); for a path a.b the timer name is
     * a.b.DtmTimer. getDtmTimer is overridden to return the field, and DtmTimer.delete is appended
     * to shutdownImpl. Runs after addTransactionalMemoryField, so the timer is assigned after
     * m_tm.
     */
    private void generateDtmTimer() {
        
        assert getApp().getModuleStorageMethod().isTransactionalMemory() : getApp();
        if(!isParallelModule())
            return;
        
        timerDecl = new CG.FieldDecl(DtmTimer.class, "m_dtmTimer", Modifier.PRIVATE | Modifier.FINAL);
        timerFieldRef = new CG.FieldRef(new CG.This(), timerDecl.getNameIfDefined());
        modClazz.add(timerDecl);
        CG.Expr initializer = new CG.StaticMethodCall(DtmTimer.class, "getOrCreate", 
                new CG.MethodCall("getPathString").call("concat", CG.literal(".")).call("concat", CG.literal("DtmTimer")), 
                new CG.MethodCall("getPartitionString"), new CG.MethodCall("getLock"));
        
        // The timer is created in the constructor using the module's own path, partition and lock
        // accessors.
        modClazz.getCtorMethodDecl().add(timerFieldRef.assign(initializer));
        // method getDtmTimer
        CG.MethodDecl getDtmTimer = CG.MethodDecl.override(Module.class, "getDtmTimer");
        getDtmTimer.add(new CG.Return(timerFieldRef));
        modClazz.add(getDtmTimer);
        
        // with shutdown, delete the instance
        CG.Expr[] deleteParameters = {
                new CG.FieldRef(new CG.This(itemGenCtxt.getContainingModule().type), timerDecl.getNameIfDefined())
        };
        final CG.StaticMethodCall operation = new CG.StaticMethodCall(DtmTimer.class, "delete", deleteParameters);
        shutdownImpl.add(operation);
    }

    /**
     * Emits setDataDistributionPolicy(Optional.ofNullable(policy)) into the constructor, so a null
     * policy reaches the runtime as an empty Optional.
     */
    private void generateDataDistributionPolicyUpdate() {
        assert getApp().getModuleStorageMethod().isTransactionalMemory() : getApp();
        final CG.Expr parameters = new CG.StaticMethodCall(Optional.class, "ofNullable", 
                CG.literal(getApp().getDataDistributionPolicy()) );
        modClazz.getCtorMethodDecl().add(new CG.MethodCall("setDataDistributionPolicy", parameters));
    }

    /**
     * Picks the runtime base class; the order matters because a module may answer true to more
     * than one kind check.
     */
    private Class<?> getParentClass() {
        Class<?> mainClass = null;
        if ( isSystemModule() ) {
            mainClass = SystemModule.class;
        } else if (isMainModule()) {
            mainClass = MainModule.class;
        } else if (isParallelModule()) {
            mainClass = ParallelModule.class;
        } else {
            mainClass = Module.class;
        }
        return mainClass;
    }

    /**
     * Adds a public static topLevelCaptureManagerHelper returning the capture manager built by
     * CaptureManagerGen for this app, with null passed for the parent arguments. It must be static
     * because it is called inside the super(...) argument list, where Java forbids calls on the
     * instance being constructed.
     */
    private CG.MethodDecl makeCaptureManagerHelper(App app) {
        CG.MethodDecl helper = new CG.MethodDecl("topLevelCaptureManagerHelper", 
                                                 Modifier.PUBLIC | Modifier.STATIC, 
                                                 CaptureManager.class);
        CG.Expr captureManager = CaptureManagerGen.makeCaptureManager(new GenerationContext(helper, modClazz), null, app, CG.Null);
        helper.add(new CG.Return(captureManager));
        modClazz.add(helper);
        return helper;
    }

    /**
     * Makes the module class implement the main interface generated for the implemented interface
     * app, creating that interface on first use.
     */
    private void generateInterface(ImplementsItem item) {
        final InterfaceGen inter = createInterfaceGen(ctxt, typecheckEnv, item.getInterfaceApp(), item.getFileName());
        modClazz.addImplements(inter.getMainInterfaceType());
    }

    /**
     * Returns the InterfaceGen cached in ctxt under the unwrapped file name, creating it if
     * absent. Each interface app yields two interfaces under the main class, a main one and a
     * parallel one, and both extend StreamTargetProvider. Only the main one gets an abstract
     * method per explicit input stream. Interfaces that the interface app implements are built
     * recursively and become super-interfaces of the matching kind.
     */
    public static InterfaceGen createInterfaceGen(final AppGenResults ctxt, TypecheckEnv env, App interfaceApp, LocatedString fileName) {
        InterfaceGen inter = ctxt.getInterface(Loc.unwrap(fileName));
        if (inter == null) {
            // Type names are the main class type plus the mangled file name and the suffix
            // _interface or _parallel_interface.
            CG.Type mainInterfaceType = CG.Type.forSuffix(ctxt.getMainClass().type, AppGenUtil.mangle(fileName) + "_interface");
            CG.Type parallelInterfaceType = CG.Type.forSuffix(ctxt.getMainClass().type, AppGenUtil.mangle(fileName) + "_parallel_interface");
            CG.TopClassDecl mainInterface = new CG.TopClassDecl(mainInterfaceType, Modifier.PUBLIC | Modifier.INTERFACE, null, ctxt.getMainClass());
            mainInterface.addImplements(StreamTargetProvider.class);
            CG.TopClassDecl parallelInterface = new CG.TopClassDecl(parallelInterfaceType, Modifier.PUBLIC | Modifier.INTERFACE, null, ctxt.getMainClass());
            parallelInterface.addImplements(StreamTargetProvider.class);
            Map<String, InterfaceStreamGen> streamMap = new HashMap<String, InterfaceStreamGen>();
            for (Stream stream : interfaceApp.getInputStreams()) {
                // Only explicit input streams get methods, each declaring EvalException. The map,
                // keyed by stream name, pairs each method with its stream schema.
                if (stream.isExplicitInputStream()) {
                    CMethodDecl methodDecl = MethodFactory.newDecl(AppGenUtil.getStreamMethodName(stream), Modifier.PUBLIC|Modifier.ABSTRACT, stream.getSchema(), mainInterface);
                    methodDecl.addThrows(EvalException.class);
                    mainInterface.add(methodDecl);
                    streamMap.put(stream.getName(), new InterfaceStreamGen(methodDecl, stream.getSchema()));
                }
            }
            List<InterfaceGen> superInterfaces = new ArrayList<InterfaceGen>();
            // Nested implements: the inner main interface is extended by the main interface, and
            // the inner parallel interface by the parallel one.
            for (ImplementsItem it : interfaceApp.getImplements()) {
                InterfaceGen innerInter = createInterfaceGen(ctxt, env, it.getInterfaceApp(), it.getFileName());
                superInterfaces.add(innerInter);
                mainInterface.addImplements(innerInter.getMainInterfaceType());
                parallelInterface.addImplements(innerInter.getParallelInterfaceType());
            }
            // Registered after its super-interfaces, so later calls for the same file name reuse
            // this object.
            inter = new InterfaceGen(Loc.unwrap(fileName), mainInterface, parallelInterface, streamMap, superInterfaces);
            ctxt.registerInterface(inter);
        }
        return inter;
    }

    /**
     * True when this module, or any generator above it up to the top level (whose parent is null),
     * stores state in transactional memory.
     */
    private boolean isUsingTransactionalMemory() {
        // module uses TX storage manager 
        if(getApp().getModuleStorageMethod().isTransactionalMemory())
            return true;
        // a parent uses it (which then has a field)
        boolean found = false;
        for (AppGenerator parent = getParentGenerator(); parent != null; parent = parent.getParentGenerator()) {
            if(parent.getApp().getModuleStorageMethod().isTransactionalMemory()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Gets the transactional memory associated with this generator.
     * @return the transactional memory to use for this generator. 
     */
    public CG.TopClassDecl getTransactionalMemoryClass() {
        // A module with its own transactional memory returns its own class, which
        // generateTransactionalMemoryClass must already have created. Otherwise the nearest
        // ancestor generator that owns one supplies it. When none is found the assertion fails,
        // and with assertions disabled the method returns null.
        if (getApp().getModuleStorageMethod().isTransactionalMemory()) {
            assert tMKlass != null : modClazz + ":" + getApp().getModuleStorageMethod();
            
            return tMKlass;
        }
        
        assert getApp().isSubModule() : getApp();

        AppGenerator parent = getParentGenerator();
        assert parent != null : getApp();
        
        // Find the parent module that uses transactional memory.
        for (; parent != null; parent = parent.getParentGenerator()) {
            if (parent.getApp().getModuleStorageMethod()
                          .isTransactionalMemory()) {
                assert parent.tMKlass != null : parent.modClazz + ":" + parent.getApp().getModuleStorageMethod();
                
                return parent.tMKlass;

            }
        }
        
        assert false : modClazz + ":" + getApp().getModuleStorageMethod();
        return null;
    }
    
    /**
     * Returns the m_tm field declaration as an expression. It is only valid after
     * addTransactionalMemoryField ran, which is why generate() performs the transactional memory
     * step first.
     */
    public CG.Expr getTransactionalMemoryFieldRef() {
        assert tMField != null : modClazz + ":" + getApp().getModuleStorageMethod();
        
        return tMField;
    }

    /**
     * getVersion returns the compiler's Version.VERSION as a literal fixed at generation time.
     */
    private void generateVersionMethod() {
        final CG.MethodDecl versionMethod = new CG.MethodDecl("getVersion", Modifier.PUBLIC, String.class);
        modClazz.add(versionMethod);
        CG.Return ret = new CG.Return(CG.literal(Version.VERSION));
        versionMethod.add(ret);
    }
    
    /**
     * Add the given class to the
     * set that need to be generated.
     */
    public void declareDependentClass(CG.TopClassDecl clz) {
        // Registers an extra class built by an item generator, so it is compiled along with the
        // module class.
        ctxt.addCompilableArtifact(clz);
    }
    
    /**
     * Generate a class implementation for the given context.
     */
    public void generate() throws TypecheckException, AppGenerationException {

        // Stores a ModuleGen marker on the app under GEN_KEY before any other step.
        final ModuleGen moduleGen = new ModuleGen();
        app.setProperty(GEN_KEY, moduleGen);
        // Order matters. Transactional memory comes first because the item pass needs m_tm, and
        // the snapshot method second because generateOperator adds to it. Streams precede items so
        // every stream has its creator. Dynamic variables and constants follow items, because
        // their generators and constGen are created there.
        generateTransactionalMemoryIntegration();
        generateSnapshotMethod();
        generateLifeCycleMethods();
        generateStreams();
        generateItems();
        generateDynVars();

        generateMemoryModelSettingsMethods();
        generateConstants();
        generateMainModuleMethods();
        generateParallelModuleMethods();
        // Metadata and error routing run after the item pass, once stream and item generators
        // exist.
        generateMetaData();
        generateReportError();

        // Deferred operator and stream work runs only after every item has been visited, so it
        // sees all generators.
        runCompletionRunables();

        // Only prints evaluator cache statistics when the compiler property asks for them.
        generateFinsh();
        
        // Registers the module class and, if one was created, the transactional memory class.
        addCompilableArtifacts();
    }

    private void addCompilableArtifacts() {
        // Add self.
        ctxt.addCompilableArtifact(modClazz);
        if(tMKlass != null)
            ctxt.addCompilableArtifact(tMKlass);

    }

    /**
     * Runs the forward runnables in insertion order, then the backward ones from last to first.
     * Example: if operators A then B register forward fA, fB and backward bA, bB, the run order is
     * fA, fB, bB, bA.
     */
    private void runCompletionRunables() {
        Iterator<Runnable> i = onCompletionForwards.iterator();
        while (i.hasNext()) {            
            i.next().run();
        }
        
        ListIterator<Runnable> listIter = onCompletionBackwards.listIterator(onCompletionBackwards.size());
        while (listIter.hasPrevious()) {
            listIter.previous().run();
        }
    }

    /**
     * Main module only: adds isEventFlowDebuggerEnabled and a setupSystemModule() call. That call
     * is appended after everything already in the constructor, including constants, time service
     * and dynamic variable initialisation.
     */
    private void generateMainModuleMethods() {
        if (!isMainModule()) {
            return;
        }
        
        modClazz.add(generateIsEventFlowDebuggerEnabledMethod());
        
        modClazz.getCtorMethodDecl().add(new CG.MethodCall(new CG.This(), "setupSystemModule"));
    }

    /**
     * Parallel modules with a descriptor get overrides of six ParallelModule getters. Each returns
     * a constant copied from the descriptor at generation time, so changing the descriptor later
     * has no effect on the class.
     */
    private void generateParallelModuleMethods() {
        if (!isParallelModule() ||  parallelDescriptor == null){
            return;
        }
        
        CG.MethodDecl getParallelRegionQueueDataDistributionPolicy =  CG.MethodDecl.override(ParallelModule.class, "getParallelRegionQueueDataDistributionPolicy");
        modClazz.add(getParallelRegionQueueDataDistributionPolicy);
        getParallelRegionQueueDataDistributionPolicy.add(new CG.Return(CG.literal(parallelDescriptor.getParallelRegionQueueDataDistributionPolicy())));
        
        CG.MethodDecl getParallelRegionQueueInitialBufferSize = CG.MethodDecl.override(ParallelModule.class, "getParallelRegionQueueInitialBufferSize");
        modClazz.add(getParallelRegionQueueInitialBufferSize);
        getParallelRegionQueueInitialBufferSize.add(new CG.Return(CG.literal(parallelDescriptor.getParallelRegionQueueInitialBufferSize())));
        
        CG.MethodDecl getParallelRegionQueueMaxBufferSize =  CG.MethodDecl.override(ParallelModule.class, "getParallelRegionQueueMaxBufferSize");
        modClazz.add(getParallelRegionQueueMaxBufferSize);
        getParallelRegionQueueMaxBufferSize.add(new CG.Return(CG.literal(parallelDescriptor.getParallelRegionQueueMaxBufferSize())));
        
        CG.MethodDecl getParallelRegionQueueMaxOutstandingTuples =  CG.MethodDecl.override(ParallelModule.class, "getParallelRegionQueueMaxOutstandingTuples");
        modClazz.add(getParallelRegionQueueMaxOutstandingTuples);
        getParallelRegionQueueMaxOutstandingTuples.add(new CG.Return(CG.literal(parallelDescriptor.getParallelRegionQueueMaxOutstandingTuples())));
        
        CG.MethodDecl getParallelRegionQueueMaxProcessingBatchSize =  CG.MethodDecl.override(ParallelModule.class, "getParallelRegionQueueMaxProcessingBatchSize");
        modClazz.add(getParallelRegionQueueMaxProcessingBatchSize);
        getParallelRegionQueueMaxProcessingBatchSize.add(new CG.Return(CG.literal(parallelDescriptor.getParallelRegionQueueMaxProcessingBatchSize())));
        
        CG.MethodDecl getParallelRegionQueueWaitStrategy =  CG.MethodDecl.override(ParallelModule.class, "getParallelRegionQueueWaitStrategy");
        modClazz.add(getParallelRegionQueueWaitStrategy);
        getParallelRegionQueueWaitStrategy.add(new CG.Return(CG.literal(parallelDescriptor.getParallelRegionQueueWaitStrategy())));
        
    }

    /**
     * The cache figures come from static AggregateExpr counters, so they reflect all generation
     * done so far, not only this module.
     */
    private void generateFinsh() {
        if(CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT) {
            Msg.notice("Evaluators cache hit: {0}\nBreakdowns:\n{1}",
                       AggregateExpr.getCacheHit(),
                       AggregateExpr.getCacheHitBreakdown());
        }
    }
    
    private void generateStreams() {
        // Register a lazy StreamGen creator for each stream in the app.
        // Stream methods are added to the class by the item pass.
        for (final Stream stream : app.streams()) {
            // The creator captures this generator, so every StreamGen built for this app's streams
            // belongs to this module.
            stream.setProperty(GEN_CREATOR_KEY, new IGenCreator() {
                @Override
                public Object create() {
                    return new StreamGen(AppGenerator.this,stream);
                }
            });
        }
    }

    /**
     * If the app has an error input stream, reportErrorImpl is overridden to pass the exception to
     * that stream's error method. If it has an error output stream, a separate reportErrorToParent
     * method does the same for that stream. Both can be generated for one module.
     */
    private void generateReportError() {
        if(app.getErrorInputStream() != null) {
            CG.MethodDecl reportError = CG.MethodDecl.override(Module.class, "reportErrorImpl");
            // The overridden method's first argument is the exception to forward.
            CG.VarDecl e = reportError.args[0];
            StreamGen gen = (StreamGen)AppGenUtil.getGen(app.getErrorInputStream());
            reportError.add(gen.getErrorStreamMethod().call(null, e));
            
            modClazz.add(reportError);
        }
        
        if(app.getErrorOutputStream() != null) {
            // This is not an override, but jump up to the parent module reportError method
            CG.VarDecl e = new CG.VarDecl(EvalException.class);
            CG.MethodDecl reportError = new CG.MethodDecl("reportErrorToParent", Modifier.PUBLIC, void.class, new CG.VarDecl[]{e});
            StreamGen gen = (StreamGen)AppGenUtil.getGen(app.getErrorOutputStream());
            reportError.add(gen.getErrorStreamMethod().call(null, e));
            
            modClazz.add(reportError);
        }
    }

    /**
     * The getter must run first, because it sets allDynvarSchema, which the schema method then
     * reads.
     */
    private void generateDynVars() {
        generateDynvarGetterMethod();
        generateDynvarSetterMethods();
        generateGetDynVarsSchemaMethod();
    }

    /**
     * getConstants returns constantsTuple, which stays null unless the debugger branch in
     * generateItems assigned it in the constructor.
     */
    private void generateConstants() {
        generateConstantsGetterMethod();
        generateGetConstsSchemaMethod();
        generateGetConstantsAsDCBMethod();
    }

    /**
     * Each lifecycle method gets a super call; shutdownImpl may already hold storage cleanup
     * statements added earlier.
     */
    private void generateLifeCycleMethods() {
        generateResumeMethod();
        generateStartMethod();
        generateSuspendMethod();
        generateShutdownImplMethod();
    }

    /**
     * Throws StreamBaseRuntimeException when the storage is transactional memory but the isolation
     * level is NONE. Then it emits getStorageMethod, a static getClassTransactionIsolationLevel
     * and an instance getTransactionIsolationLevel. Each returns an enum constant fixed at
     * generation time, and the two isolation getters return the same value.
     */
    private void generateMemoryModelSettingsMethods() {
        // Verify memory model settings
        if (app.getModuleTransactionIsolationLevel() == TransactionIsolationLevel.NONE 
                && app.getModuleStorageMethod().isTransactionalMemory()) {
            throw new StreamBaseRuntimeException("Transaction isolation level not set when using transactional memory");
        }
        
        // Storage Method
        final CG.MethodDecl getStorageMethod = 
            new CG.MethodDecl("getStorageMethod", Modifier.PUBLIC, StorageMethod.class);
        modClazz.add(getStorageMethod);
        getStorageMethod.add(new CG.Return(CG.enumRef(app.getModuleStorageMethod())));
        
        // Class Isolation Level
        final CG.MethodDecl getClassIsolationLevel = new CG.MethodDecl(
                "getClassTransactionIsolationLevel", Modifier.PUBLIC | Modifier.STATIC, TransactionIsolationLevel.class);
        modClazz.add(getClassIsolationLevel);
        getClassIsolationLevel.add(new CG.Return(CG.enumRef(app.getModuleTransactionIsolationLevel())));
        
        
        // Get Transaction Isolation Level
        final CG.MethodDecl getTxnIsolationLevel = new CG.MethodDecl(
                                    "getTransactionIsolationLevel", Modifier.PUBLIC, TransactionIsolationLevel.class);
        modClazz.add(getTxnIsolationLevel);
        getTxnIsolationLevel.add(new CG.Return(CG.enumRef(app.getModuleTransactionIsolationLevel())));
    }
    
    /**
     * Added to the containing module taken from the item context rather than to modClazz directly.
     */
    private void generateConstantsGetterMethod() {
        final CG.MethodDecl constantsGetter = new CG.MethodDecl("getConstants",
                                                                Modifier.PUBLIC,
                                                                Tuple.class);
        constantsGetter.add(new CG.Return(constantsTuple));
        getItemGenCtxt().getContainingModule().add(constantsGetter);
    }

    /**
     * Returns the combined dynamic variable schema as a literal, or null when the module has none.
     */
    private void generateGetDynVarsSchemaMethod() {
        final CG.MethodDecl meth = new CG.MethodDecl("getDynvarsSchema",
                                                                Modifier.PUBLIC, Schema.class);
        // Schema being null is okay
        meth.add(new CG.Return(allDynvarSchema == null ? CG.Null : CG.literal(allDynvarSchema)));
        getItemGenCtxt().getContainingModule().add(meth);
    }

    /**
     * A module with zero constants returns null rather than an empty schema.
     */
    private void generateGetConstsSchemaMethod() {
        final CG.MethodDecl meth = new CG.MethodDecl("getConstantsSchema",
                                                     Modifier.PUBLIC, Schema.class);
        meth.add(new CG.Return(constGen.getConstantsCount() == 0 ? CG.Null : CG.literal(constGen.getSchema())));
        getItemGenCtxt().getContainingModule().add(meth);
    }
    
    /**
     * Returns m_constants typed as DataClassBase; defineConstantsAsParent casts this result back
     * to the constants data class.
     */
    private void generateGetConstantsAsDCBMethod() {
        final CG.MethodDecl meth = new CG.MethodDecl("getConstantsAsDCB",
                Modifier.PUBLIC,
                DataClassBase.class);
        // If there are no constants, simply return null (as opposed to return the empty constants object)
        meth.add(new CG.Return(
                constGen.getConstantsCount() == 0 ? 
                CG.Null :
                    constants));
        getItemGenCtxt().getContainingModule().add(meth);
    }

    /**
     * Creates createStatSnapshotImpl(snapshot argument), declaring TupleException. Operators add
     * to it through generateSnapshotMethod, and other generators through the
     * addCreate*SnapshotCall methods.
     */
    private void generateSnapshotMethod() {
        snapshotMethod = new CG.MethodDecl("createStatSnapshotImpl",
                                           Modifier.PUBLIC,
                                           void.class,
                                           new CG.VarDecl[] { AppGenUtil.SNAPSHOT_ARG_DECL } );
        snapshotMethod.addThrows(TupleException.class);
        modClazz.add(snapshotMethod);
    }
    
    /**
     * Emits the time-service setup and the constants into the constructor, then visits a copy of
     * app.items() twice. The first pass creates fields for module dynamic variables; the second
     * generates each item. Because of the first pass, any item's code can refer to any module
     * dynamic variable regardless of declaration order.
     */
    private void generateItems() throws TypecheckException, AppGenerationException {
        // Set the time service if the runtime environment provides one
        GenerationContext genCtxt = new GenerationContext(modClazz.getCtorMethodDecl(), modClazz);
        // Argument 0 of the generated constructor is the RuntimeEnv in both constructor shapes.
        CG.Expr runtimeEnv = modClazz.getCtorMethodDecl().getArg(0);
        CG.Expr tsType = runtimeEnv.call("getTimeServiceType");
        // Generated code: when env.getTimeServiceType() is non-null, call setTimeService with
        // getTimeService() if env.getTargetTime() is null, else with getTimeService(targetTime).
        genCtxt = genCtxt.startIf(tsType.isNotNull());
        genCtxt.add(new CG.MethodCall("setTimeService",
                                      CG.Op.TERNARY( runtimeEnv.call("getTargetTime").isNull(), 
                                                     tsType.call("getTimeService"),
                                                     tsType.call("getTimeService", 
                                                                 runtimeEnv.call("getTargetTime"))
                                     )));
        genCtxt = genCtxt.endIf();
        
        // We need to create constants data class.
        constGen = new ConstantsGen(this, app.items(ConstantNamedSchemaItem.class));
        // m_constants is assigned in the constructor from the runtime env and this module, after
        // the time-service setup.
        constants = constGen.getConstantDataClassGen().newFieldDecl("m_constants", Modifier.PUBLIC);
        modClazz.add(constants);
        modClazz.getCtorMethodDecl().add(constants.assign(constGen.getConstants(runtimeEnv, new CG.This(modClazz.type))));
        // The field name includes the constants data class key. It starts as null and is filled
        // only on the debugger path below.
        constantsTuple = new CG.FieldDecl(Tuple.class, 
                                          "constantsTuple_" + constGen.getConstantDataClassGen().getKey(), 
                                          Modifier.PUBLIC,
                                          CG.Null);
        modClazz.add(constantsTuple);
        // Only with the debugger enabled and at least one constant, the constructor serialises the
        // constants to a tuple. A failure there only logs a warning and leaves the tuple null.
        if(isEventFlowDebuggerEnabled() && constGen.getConstantsCount() > 0) {
            CG.VarDecl exc = new CG.VarDecl(Exception.class);
            genCtxt = genCtxt.startTry();
            genCtxt.add(constantsTuple.assign(constants.call("serializeToTuple", CG.literal(constGen.getSchema()), CG.Null)));
            genCtxt = genCtxt.addCatch(exc);
            genCtxt.add(new CG.StaticMethodCall(Msg.class, "warn", 
                        CG.literal("Unable to create constants tuple. This will affect using constants in conditional breakpoints : {0}"), exc));
            genCtxt = genCtxt.endTry();
        }
        
        // Pre-pass to generate module dynamic variables before the other
        // items. Iterates over a copy of the app's items.
        Set<Item> itemsCopy = new LinkedHashSet<Item>(app.items());
        // First pass: only ModuleDynamicVariable items do anything; the no-op visitor ignores
        // every other kind.
        for (Item maybeDynvar : itemsCopy) {
            try {
                maybeDynvar.visit(new NoopAppItemVisitor<TypecheckException, Object>() {
                    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object visitContext)
                    throws TypecheckException {
                        preGenerateDynamicVariable(item);
                    }
                }, null);
            } catch (TypecheckException e) {
                throw e;
            }
        }
        
        // Second pass: each item kind dispatches to its generator. TypecheckException and
        // AppGenerationException propagate unchanged; any other StreamBaseException is wrapped in
        // a RuntimeException.
        for (Item item : itemsCopy) {
            try { 
                AppItemVisitor<StreamBaseException, Object> v = new AppItemVisitor<StreamBaseException, Object>() {
                    public void visitApp(App item, Object visitContext) throws StreamBaseException {
                    }

                    // Adds the stream's methods to the class; the StreamGen itself comes from the
                    // stream's creator.
                    public void visitStream(Stream item, Object visitContext) {
                        generateStream(item);
                    }

                    public void visitWindow(Window item, Object visitContext) {
                    }

                    // Operators also create their own dynamic variables before their code is
                    // generated.
                    public void visitOperator(Operator item, Object visitContext) throws TypecheckException {
                        generateOperator(item);
                    }

                    // A table that is neither an import nor a concrete table stops generation with
                    // a RuntimeException naming its class.
                    public void visitQueryTable(AppQueryTable table, Object visitContext) {
                        throw new RuntimeException(Msg.format("Unknown table {0} of type {1}",
                                                              table,
                                                              table.getClass()));
                    }

                    // Import tables become proxy tables built by a connection, input or submodule
                    // generator. A mapping proxy is chosen when the relevant hidden schema has
                    // captures: this table's own for input sources, or for submodule sources the
                    // named table in the sub-app. Connection sources always use the plain proxy.
                    public void visitImportTable(ImportQueryTable table, Object visitContext) throws StreamBaseException {
                        final TableSourceDefinition source = table.getTableSource();
                        boolean mappingProxyRequired = false;
                        ImportQueryTableGen queryTableGen;
                        
                        switch(source.getType()) {
                            case CONNECTION:
                                queryTableGen = new ImportQueryTableGen.ConnectionTableGen(itemGenCtxt, table, app);
                                break;
                                
                            case INPUT:
                                // Input sources have a one-component path.
                                assert source.getPath().getNumComponents() == 1;
                                queryTableGen = new ImportQueryTableGen.InputTableGen(itemGenCtxt, table, app);
                                mappingProxyRequired = SchemaUtil.hasCapture(table.getHiddenSchema());
                                break;
                                
                            case SUBMODULE:
                                // Submodule paths have two components: the first names the module
                                // reference and the last names the table inside its sub-app.
                                assert source.getPath().getNumComponents() == 2;
                                queryTableGen = new ImportQueryTableGen.SubmoduleTableGen(itemGenCtxt, table, app);
                                final App subApp = app.getModuleReference(source.getPath().getFirstComponent()).getSubApp();
                                // Flag for mapping proxy if the actual table capture needs it
                                AppQueryTable subAppTable = subApp.getTable(source.getPath().getLastComponent());
                                mappingProxyRequired = SchemaUtil.hasCapture(subAppTable.getHiddenSchema());
                                break;
                                
                            default:
                                throw new IllegalArgumentException(Msg.format(
                                        "Cannot have an ImportTable with source type {0}",
                                        source.getType()));
                        }
                        
                        final Class<? extends RuntimeTable> tableClass = 
                            mappingProxyRequired ? MappingProxyRuntimeTable.class : ProxyRuntimeTable.class;
                            
                        // The runtime class has to be set before generate() runs.
                        queryTableGen.setImplClass(tableClass);
                        queryTableGen.generate();
                        // Consumers of the table find this generator wrapped in a TableConsumerGen
                        // under GEN_KEY.
                        table.setProperty(GEN_KEY, new TableConsumerGen(queryTableGen));
                    }
                    
                    // Concrete tables pick a generator from the non-deprecated storage method.
                    // HEAP is first replaced by the configured default; for example, a table
                    // declared HEAP with default SHADOWING gets a ShadowingQueryTableGen.
                    public void visitConcreteTable(AppQueryTable table, Object visitContext) throws StreamBaseException {
                        // Select the storage method.
                        StorageMethod method = table.getStorageMethod().getNonDeprecated();
                        if(method == StorageMethod.HEAP) {
                            method = CompilerProperties.getInstance().APPGEN.DEFAULT_MEMORY_TABLES;
                        }
                        
                        // if this table has a schema, we make this QueryTableGen use the schema relation directly
                        Relation rel = table;
                        // When the table comes from another relation item, the generator works
                        // from that original relation.
                        if (table.getOriginalItem() instanceof Relation)
                            rel = (Relation)table.getOriginalItem();
                        
                        QueryTableGen qt;
                        switch(method) {
                            
                            case NONE:
                            case HEAP:
                                qt = new MutableQueryTableGen(itemGenCtxt, rel);
                                break;
                                
                            case TRANSACTIONAL_MEMORY:
                            // TRANSACTIONAL_MEMORY, DTM and DISK all use DTMQueryTableGen; NONE
                            // and HEAP use the mutable generator.
                            case DTM: 
                                qt = new DTMQueryTableGen(itemGenCtxt, rel);
                                break;
                                
                            case DISK:
                                qt = new DTMQueryTableGen(itemGenCtxt, rel);
                                break;                              
                                
                            case SHADOWING:
                                qt = new ShadowingQueryTableGen(itemGenCtxt, rel);
                                break;
                                
                            case ACTIVEVOICE:
                                qt = new ActiveVoiceQueryTableGen(itemGenCtxt, rel);
                                break;
                                
                            default:
                                throw new IllegalArgumentException(Msg.format(
                                        "Unexpected query table storage method {0}",
                                        method));
                        }
                        
                        // The truncate-on-shutdown setting must be applied before generate() runs.
                        if(table.truncateOnShutdown()) {
                            qt.setTruncateOnShutdown();
                        }
                     
                        qt.generate();
                        table.setProperty(GEN_KEY, new TableConsumerGen(qt));
                    }

                    public void visitLockSet(LockSet item, Object visitContext) {
                        // Lock sets only get a LockSetGen recorded on the item; no code is emitted
                        // here.
                        generateLockSet(item);
                    }

                    // Module references are generated through ModuleReferenceGen, which receives
                    // this generator's flags unchanged.
                    public void visitModuleReference(ModuleReference item, Object visitContext) throws TypecheckException, AppGenerationException {
                        generateModuleReference(item);
                    }

                    public void visitMaterializedWindow(AppMaterializedWindow item, Object visitContext) throws TypecheckException {
                        generateMaterializedWindow(item); 
                    }
                    
                    // Second stage for module dynamic variables: the fields already exist from the
                    // first pass, and this step wires the setter and update streams.
                    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object visitContext) throws TypecheckException {
                        generateDynamicVariable(item, null);
                    }
                    
                    public void visitNamedSchema(NamedSchemaItem item, Object visitContext) {
                    }
                    
                    public void visitUnnamedSchema(SchemaItem item, Object visitContext) {
                    }
                    
                    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, Object visitContext) throws StreamBaseException {
                        // these are generated as part of the owner operator generator
                    }

                    public void visitTableSchema(TableSchemaItem item, Object visitContext) {
                    }

                    public void visitJDBC(AppJDBCTable item, Object visitContext) {
                    }

                    public void visitNamedIndex(NamedIndexItem item, Object visitContext) {
                    }

                    public void visitConstant(ConstantItem item, Object visitContext) {
                    }

                    public void visitImplements(ImplementsItem item, Object visitContext) throws StreamBaseException {
                        // Adds the implemented interface to the module class's implements list.
                        AppGenerator.this.generateInterface(item);
                    }
                };
                item.visit(v, null);
                
            } catch (TypecheckException e) {
                throw e;
            } catch (AppGenerationException e) {
                throw e;
            } catch (StreamBaseException e) {
                throw new RuntimeException("Not expecting this type of exception", e);
            }
        }
    }

    /**
     * Binds every constant in genCtxt to this module's m_constants field, so expressions computed
     * in that context read it.
     */
    void defineConstants(GenerationContext genCtxt) {
        // First add constants
        constGen.defineConstants(genCtxt,
                                 constants.ref(new CG.This(modClazz.type)));
    }

    /**
     * A special version for when executing "from inside" a submodule that has
     * been lifted to the top level (to correct capture behavior). Here we need
     * an expression (e.g. "module.module") that represents how we'd get to the
     * thing we're generating methods for.
     */
    public void defineConstantsAsParent(GenerationContext genCtxt, CG.Expr mod) {
        // First add constants
        constGen.defineConstants(genCtxt,
                                 mod.call("getParent")
                                    .call("getConstantsAsDCB")
                                    .cast(constGen.getConstantDataClassGen().getType()));
        
        // and recurse to parents  
        if (parentGenerator != null && parentGenerator.app.hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
            // Walks upward only while the parent app has the PUBLIC_STATE annotation, adding one
            // getParent() at each step. For example, starting from mod, this module's constants
            // come from mod.getParent(), and the next generator's from
            // mod.getParent().getParent().
            parentGenerator.defineConstantsAsParent(genCtxt, mod.call("getParent"));
        }
    }
    
    private void generateMaterializedWindow(final AppMaterializedWindow matwin) throws TypecheckException {
        
    }
    
    /**
     * Binds each module dynamic variable name in genCtxt to its field and returns the same
     * context. Variables whose generator is not set yet are skipped, so a context made during the
     * first pass sees only the variables prepared before it.
     */
    public GenerationContext defineModuleDynamicVariables(GenerationContext genCtxt) {
        for (Iterator<ModuleDynamicVariable> i = app.moduleDynamicVariables().iterator(); i.hasNext();) {
            ModuleDynamicVariable dynvar = i.next();
            addDynamicVariableToGenCtxt(genCtxt, dynvar);
        }
        return genCtxt;
    }
    
    /** 
     * A special version for when executing "from inside" a submodule that has
     * been lifted to the top level (to correct capture behavior). Here we need
     * an expression (e.g. "module.module") that represents how we'd get to the
     * thing we're generating methods for.
     */
    void defineModuleDynamicVariablesAsParent(GenerationContext genCtxt, CG.Expr mod)  {
        for (Iterator<ModuleDynamicVariable> i = app.moduleDynamicVariables().iterator(); i.hasNext();) {
            ModuleDynamicVariable dynvar = i.next();
            // Same binding as defineModuleDynamicVariables, but each field is reached through
            // mod.getParent() cast to this module's class.
            addDynamicVariableToGenCtxt(genCtxt, dynvar, mod.call("getParent").cast(modClazz.type));
        }

        // and recurse to parents  
        if (parentGenerator != null && parentGenerator.app.hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
            // Stops at the first parent without PUBLIC_STATE, so variables above it are not bound.
            parentGenerator.defineModuleDynamicVariablesAsParent(genCtxt, mod.call("getParent"));
        }
    }
    
    /**
     * Binds the dynamic variables owned by op, skipping any without a generator.
     */
    void defineOperatorDynamicVariables(GenerationContext genCtxt, Operator op) {
        for (OperatorDynamicVariable dynvar : op.getDynamicVariables())
            addDynamicVariableToGenCtxt(genCtxt, dynvar);
    }
    
    List<ModuleDynamicVariable> getModuleDynamicVariables() {
        return app.moduleDynamicVariables();
    }
    
    private void addDynamicVariableToGenCtxt(GenerationContext genCtxt, DynamicVariable dynvar) {
        // Fields are defined under each variable's tuple handle and name, so expressions refer to
        // them like tuple fields.
        DynamicVariableGen gen = (DynamicVariableGen) dynvar.getProperty(GEN_KEY);
        if (gen == null) // variables without a gen are skipped
            return;
        genCtxt.defineField(dynvar.getTupleFieldRef().getTupleHandle(), 
                            dynvar.getName(),         
                            gen.fieldRef());
    }

    private void addDynamicVariableToGenCtxt(GenerationContext genCtxt, DynamicVariable dynvar, CG.Expr containingObj) {
        // Same as the overload above, except the field is read from the given containing object
        // instead of the generator's default.
        final DynamicVariableGen gen = (DynamicVariableGen) dynvar.getProperty(GEN_KEY);
        if (gen == null) // variables without a gen are skipped
            return;
        genCtxt.defineField(dynvar.getTupleFieldRef().getTupleHandle(), 
                            dynvar.getName(),         
                            gen.fieldRef(containingObj));
    }

    /**
     * Generate the actual field for storing a dynvar value. This is required of all dynvars
     * because other items may need to access them. Defines it in the proper class
     * i.e. regular classDecl or transactional memory class, and initializes it
     * in the constructor unless the module was recovered.
     */
    private void preGenerateDynamicVariable(DynamicVariable dynvar)
    throws TypecheckException {
        // Variables in transactional memory live in the memory class and are reached through m_tm;
        // all others live in the module class and are reached through this.
        CG.TopClassDecl containingClazz = modClazz;
        CG.MethodDecl constructor = modClazz.getCtorMethodDecl();

        CG.Expr obj = new CG.This(itemGenCtxt.getContainingModule().type);
        
        if (dynvar.getStorageMethod().isTransactionalMemory()) {
            containingClazz = getTransactionalMemoryClass();
            // The field lives in the transactional memory object.
            obj = getTransactionalMemoryFieldRef();
        }
        
        // Field named dynamicVariable_ plus the variable name, private, without an initializer;
        // the CFieldDecl can consist of several Java fields.
        final CFieldDecl decl = 
                CFieldDecl.makeWithoutInitializer(dynvar.getLocation(), 
                                                  dynvar.getType(),
                                                  "dynamicVariable_" + dynvar.getName(),
                                                  Modifier.PRIVATE);
        // If any of those names already exists in the target class, nothing is added, so a
        // repeated call for the same variable does not declare it twice.
        boolean fieldDefined = false;
        for(CG.FieldDecl d: decl.getFieldDecls()) {
            if(containingClazz.hasField(d.getNameIfDefined())) {
                fieldDefined = true;
                break;
            }
        }
        if(!fieldDefined) {
            decl.addTo(containingClazz);
        }
        
        // Initialize the variable
        final GenerationContext dynvarsConstInitgenCtxt = newGenerationContext(constructor, containingClazz, getCaptureManager());
        defineConstants(dynvarsConstInitgenCtxt);
        defineModuleDynamicVariables(dynvarsConstInitgenCtxt);
        // The initial value is computed and stored only when wasRecovered() is false, so a
        // recovered module keeps its restored value.
        final CG.If ifNotRecovered = new CG.If();
        final CG.Block ifBlock = ifNotRecovered.addCondition(CG.Op.EQ(new CG.MethodCall(new CG.This(), "wasRecovered"), CG.BOOL_FALSE));
        final GenerationContext ifContext = newGenerationContext(ifBlock, containingClazz, getCaptureManager());
        dynvarsConstInitgenCtxt.add(ifNotRecovered);
        
        decl.select(obj).assignFrom(ifBlock, dynvar.getInitialExpr().calculate(ifContext));
        
        
        // Finally, create the DynamicVariableGen object that records
        // how to access the variable.  Stream updaters use them.
        final DynamicVariableGen dvgen = new DynamicVariableGen(decl, obj);
        // Other items reach this variable's field through the generator stored here.
        dynvar.setProperty(GEN_KEY, dvgen);
    }
    
    /**
     * For each setter stream, assigns the variable inside that stream's dynamic variable setter
     * method. With no update expression the value is the method's single argument; otherwise it is
     * the expression evaluated with the stream's fields defined. If an update stream exists, a
     * forward runnable later sends the new value to it.
     */
    private void generateDynamicVariable(DynamicVariable dynvar, Operator op)
            throws TypecheckException {
        // The context binds constants and module variables; for operator variables it also binds
        // that operator's own.
        final GenerationContext genCtxt = newGenerationContext(modClazz.getCtorMethodDecl(), modClazz, getCaptureManager());
        defineConstants(genCtxt);
        defineModuleDynamicVariables(genCtxt);
        if (op != null) {
            defineOperatorDynamicVariables(genCtxt, op);
        }
        if(CompilerProperties.getInstance().APPGEN.PRINT_METHOD_NAMES) {
            Msg.notice("Adding dynamic variable {0}.{1}", app.getName(), dynvar.getFullyQualifiedPath());
        }
        DynamicVariableGen dvgen = (DynamicVariableGen) dynvar.getProperty(GEN_KEY);

        // Hook up the update streams for the variable.
        final List<Stream> streams = dynvar.getSetterStreams();
        final List<CExpr> updaters = dynvar.getSetterExprs();
        
        // Setter streams and update expressions are paired by index, so both lists must have the
        // same length.
        assert streams.size() == updaters.size();
        for (int i=0; i<streams.size(); i++) {
            // Setter stream describes where to get it from
            // updater tells us how to get the value
            final Stream setterStream = streams.get(i);
            final CExpr updateExpr = updaters.get(i);
            
            // Hook up to a stream, whose setter method 
            // will update the dynvar
            
            final StreamGen setterGen = (StreamGen) AppGenUtil.getGen(setterStream);
            final CMethodDecl setterMethod = setterGen.getDynamicVariableSetterMethod();
            final GenerationContext block = setterMethod.getBody();
                        
            final CValue updateValue;
            // With no expression, the setter method must take exactly one argument, which becomes
            // the new value.
            if (updateExpr == null) {
                assert(setterMethod.getCArgs().length == 1) : setterMethod;
                updateValue = setterMethod.getCArgs()[0]; 
            } else {
                final GenerationContext setterCtxt = genCtxt.push(block);
                setterMethod.defineFields(setterCtxt, setterStream);
                updateValue = updateExpr.calculate(setterCtxt);
            }

            // The assignment goes into the setter method body, after any statements the expression
            // evaluation added there.
            dvgen.fieldRef().assignFrom(block, updateValue);

            final Stream updateStream = dynvar.getUpdateStream();
            if(updateStream != null) {
                final GenerationContext updateCtxt = genCtxt.push(block);
                // The send is deferred to the forward runnables, which run after every item has
                // been visited; it reuses the setter body context and the computed value.
                onCompletionForwards.add(new Runnable() {
                    public void run() {
                        // send updated value to the update stream
                        StreamGen.getGen(updateStream).callCopyArgs(updateCtxt, new CValue[] {updateValue}, 
                                                                    updateStream.getSchema(), CG.BOOL_TRUE, null);
                    }
                });
            }
        }
    }
    
    /**
     * Two loops, so that all of the operator's variable fields exist before any setter code is
     * generated.
     */
    private void generateOperatorDynamicVariables(Operator op) throws TypecheckException {

        // Create fields
        for (OperatorDynamicVariable dynvar : op.getDynamicVariables()) {
            preGenerateDynamicVariable(dynvar);
        }
        
        // Then initialize them
        for (OperatorDynamicVariable dynvar : op.getDynamicVariables()) {
            generateDynamicVariable(dynvar, op);
        }
    }
    
    /**
     * Fill the {@code initMetaData()} method, called from the generated
     * constructor, with descriptions of the module's items, schemas and
     * parameters.
     */
    private void generateMetaData() throws TypecheckException, AppGenerationException {
        // Schemas from named and unnamed schema items are collected during the visit and emitted
        // after all item descriptions.
        final List<Schema> schemas = new ArrayList<Schema>();
        
        // The app name is the first metadata call.
        initMetaData.add(metaRef.call("setAppName", CG.literal(app.getFilename())));
        
        for (Item item : app.items()) {
            try {
                item.visit(new NoopAppItemVisitor<StreamBaseException, Object>() {
                    public void visitJDBC(AppJDBCTable item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription",
                                                  CG.literal("jdbc-table"),
                                                  CG.literal(item.getName()),
                                                  CG.Null));
                    }

                    public void visitLockSet(LockSet item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription",
                                                  CG.literal("data"),
                                                  CG.literal(item.getName()),
                                                  CG.Null));
                    }

                    // Materialized windows are described in the METADATA init block, not in
                    // initMetaData.
                    public void visitMaterializedWindow(AppMaterializedWindow item, Object visitContext) throws StreamBaseException {
                        getInitBlock(InitLevels.Blocks.METADATA).add(metaRef.call("addDescription",
                                                  CG.literal("materialized-window"),
                                                  CG.literal(item.getName()),
                                                  CG.Null));
                    }
                    
                    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription",
                                                  CG.literal("dynamic-variable"),
                                                  CG.literal(item.getName()),
                                                  CG.Null));
                    }

                    public void visitModuleReference(ModuleReference item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addDescription",
                                                  CG.literal("module-reference"),
                                                  CG.literal(item.getName()),
                                                  CG.literal(item.describe())));
                    }

                    public void visitNamedSchema(NamedSchemaItem item, Object visitContext) throws StreamBaseException {
                        schemas.add(item.getSchema());
                    }

                    // Operators add their metadata in their own forward runnable through
                    // generateInitMetaDataMethod.
                    public void visitOperator(Operator item, Object visitContext) {
                    }

                    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, Object visitContext) throws StreamBaseException {
                        throw new AppGenerationException("OperatorDynamicVariables don't exist any more");
                    }

                    public void visitQueryTable(AppQueryTable item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addTable",
                                                  CG.literal(item.getName()),
                                                  CG.Null));
                    }

                    public void visitUnnamedSchema(SchemaItem item, Object visitContext) {
                        schemas.add(item.getSchema());
                    }

                    public void visitWindow(Window item, Object visitContext) throws StreamBaseException {
                        initMetaData.add(metaRef.call("addWindow",
                                                  CG.literal(item.getName())));
                    }
                }, null);
            } catch (TypecheckException e) {
                throw e;
            } catch (AppGenerationException e) {
                throw e;
            } catch (StreamBaseException e) {
                throw new RuntimeException("Unexpected exception type", e);
            }
        }
             
        // Final order in initMetaData: item descriptions, schemas, then module-scope and
        // container-scope parameters as key/value literals.
        for (Schema s : schemas) {
            initMetaData.add(metaRef.call("addSchema",
                                          CG.literal(s.getName()),
                                          CG.literal(s)));
        }

        for (Map.Entry<LocatedString, LocatedString> entry : app.getModuleScopeParams().getMapReference().entrySet()) {
            initMetaData.add(metaRef.call("addModuleScopeParameter", 
                    CG.literal(entry.getKey()),
                    CG.literal(entry.getValue())));
        }
        
        for (Map.Entry<LocatedString, LocatedString> entry : app.getContainerScopeParams().getMapReference().entrySet()) {
            initMetaData.add(metaRef.call("addContainerScopeParameter", 
                    CG.literal(entry.getKey()),
                    CG.literal(entry.getValue())));
        }        
    }
    
    
    private CG.ClassPart generateIsEventFlowDebuggerEnabledMethod() {
        final CG.MethodDecl method = new CG.MethodDecl("isEventFlowDebuggerEnabled",
                                                       Modifier.PUBLIC,
                                                       boolean.class, 
                                                       CG.VarDecl.NO_ARGS);
        // The returned value is fixed at generation time from the parse context and compiler
        // property.
        method.add(new CG.Return(CG.literal(isEventFlowDebuggerEnabled())));
        return method;
    }

    private void generateLockSet(LockSet lockset) {
        LockSetGen gen = new LockSetGen(lockset,modClazz);
        lockset.setProperty(GEN_KEY, gen);
    }
    
 
    /**
     * Code the module reference and register its generator.
     */
    private void generateModuleReference(ModuleReference ref) throws TypecheckException, AppGenerationException {

        // The generator gets the item context, typecheck environment, shared results and this
        // generator's flags.
        final ModuleReferenceGen gen = new ModuleReferenceGen(ref, 
                                                              itemGenCtxt, 
                                                              typecheckEnv,
                                                              ctxt,
                                                              getPassThroughFlags());
        ref.setProperty(GEN_KEY, gen);
        moduleRefs.add(gen);
    }

    /**
     * Generates an operator in stages. First come its dynamic variables, then an OpGenerator from
     * its typecheck info, using the app's typecheck environment. Next an OperatorGen is stored
     * under GEN_KEY, pre-generation fills gen.methods, and the generator adds to the snapshot
     * method. doGenerate, adding the methods and the metadata are deferred to a forward runnable;
     * a backward runnable calls doGenerate again after all forward runnables.
     */
    private void generateOperator(Operator op) throws TypecheckException {
        generateOperatorDynamicVariables(op);
        
        final OpGenerator generator = op.getTypecheckInfo().createGenerator();
        generator.setTypecheckEnv(app.getTypecheckEnv());
        final OperatorGen gen = new OperatorGen(this,op,generator);
        op.setProperty(GEN_KEY, gen);

        // First phase of generation -- preGenerate
        generator.preGenerateSetup(itemGenCtxt, op, gen.methods);
        generator.generateSnapshotMethod(snapshotMethod);
        
        onCompletionForwards.add(new Runnable() {
            public void run() {

                // Final phase of generation -- generate
                generator.doGenerate();
                
                // Operator methods are added to the class only after doGenerate, in array order.
                for (int j = 0; j < gen.methods.length; j++) {
                    // Add the operator's methods to the class
                    modClazz.add(gen.methods[j]);
                }
                
                generator.generateInitMetaDataMethod(metaRef, initMetaData);
                
            }
        });

        // Run after all forward runnables, in reverse order of registration
        onCompletionBackwards.add(new Runnable() {
            public void run() {
                generator.doGenerate();                

            }
        });
    }
    
    /**
     * Emits a Java assert that the parallel root's lock is held by the current thread, with a
     * message built from the description. Being an assert, it only acts when assertions are
     * enabled in the running JVM.
     */
    void addLockCheck(CG.StmtContainer block, String description) {
        final CG.Expr nonLockHolder = new CG.This(modClazz.type)
                .call("getParallelRoot")
                .call("getLock")
                .call("isHeldByCurrentThread");
        block.add(new CG.Assert(nonLockHolder, CG.literal(
                description + " invoked without holding module lock")));
    }
    
    /**
     * Returns null when there are no module dynamic variables. Otherwise it builds a schema with
     * one field per variable, in declaration order, and returns a tuple of their current field
     * values. For example, variables count (int) and name (string) give schema (count, name) and a
     * two-field tuple.
     */
    private void generateDynvarGetterMethod() {
        final CG.MethodDecl dynvarGetterMethod = new CG.MethodDecl("getDynamicVariables",
                                                                   Modifier.PUBLIC,
                                                                   Tuple.class);
        dynvarGetterMethod.addThrows(TupleException.class);
        List<ModuleDynamicVariable> vars = app.getModuleDynamicVariables();
        if (Util.isEmpty(vars)) {
            dynvarGetterMethod.add(new CG.Return(CG.Null));
            allDynvarSchema = null;
        } else {
            List<Schema.Field> allDynvarFields = new ArrayList<Schema.Field>();
            for (ModuleDynamicVariable var : vars) {
                allDynvarFields.add(new Schema.Field(var.getName(), var.getType().createCompleteDataType()));
            }
            // The combined schema has no name.
            allDynvarSchema = new Schema(null, allDynvarFields);

            final List<CValue> dynvarValues = new ArrayList<CValue>();
            CTupleType retType = CTupleType.forSchema(allDynvarSchema);
            for (ModuleDynamicVariable var : vars) {
                DynamicVariableGen dvgen = (DynamicVariableGen) var.getProperty(GEN_KEY);
                // Each variable's generator must already exist, which holds because the first item
                // pass prepared every module dynamic variable.
                dynvarValues.add(dvgen.fieldRef());
            }
            CTupleValue retTuple = new CTupleValue(Location.NOWHERE, retType, dynvarValues.toArray(new CValue[dynvarValues.size()]));
            dynvarGetterMethod.add(new CG.Return(retTuple.toExternalExpression(newGenerationContext(dynvarGetterMethod, getItemGenCtxt().getContainingModule(), getCaptureManager()))));
        }
        getItemGenCtxt().getContainingModule().add(dynvarGetterMethod);
    }

    /**
     * For each module dynamic variable, adds an inner class DynamicVariableSetter_<name>
     * implementing Module.DynvarSetter and registers an instance in the constructor under the
     * variable name. setVariable stores the type's null value for null input. It throws
     * EvalException naming the expected and actual classes when the object is not of the
     * variable's Java class, and otherwise converts and assigns the value.
     */
    private void generateDynvarSetterMethods() {
        for (Iterator<ModuleDynamicVariable> i = app.getModuleDynamicVariables().iterator(); i.hasNext();) {
            ModuleDynamicVariable var = i.next();

            CG.InnerClassDecl dynvarSetter = new CG.InnerClassDecl(getItemGenCtxt().getContainingModule(),
                                                                   "DynamicVariableSetter_" + var.getName(), 
                                                                   0);
            dynvarSetter.addImplements(Module.DynvarSetter.class);
            final CG.VarDecl val = new CG.VarDecl(Object.class, "val");
            final CG.MethodDecl innerSetterMethod = new CG.MethodDecl("setVariable",
                                                         Modifier.PUBLIC,
                                                         void.class,
                                                         false, new CG.VarDecl[] { val });
            innerSetterMethod.addThrows(EvalException.class);
            innerSetterMethod.addThrows(TupleException.class);
            final GenerationContext innerContext = newGenerationContext(innerSetterMethod, dynvarSetter, getCaptureManager());
            final DynamicVariableGen dvgen = (DynamicVariableGen) var.getProperty(GEN_KEY);
            
            // Conditions are chained: the null check first, then the type check; the final false
            // block handles a correctly typed value.
            final CG.If typeGuard = new CG.If();
            final GenerationContext nullBlock = innerContext.push(typeGuard.addCondition(val.ref().isNull()));
            
            dvgen.fieldRef().assignFrom(nullBlock, var.getType().createNullValue());
            final CG.Block typeGuardBlock = typeGuard.addCondition(new CG.Op.Not(new CG.Op.InstanceOf(val.ref(), var.getType().getJavaObjectClass())));
            typeGuardBlock.add(new CG.Throw(EvalException.class, 
                                            "Bad type of object for setting dynamic variable {0} expected {1} got {2}", 
                                            CG.literal(var.getName()), 
                                            CG.literal(var.getType().getJavaObjectClass().getName()), 
                                            val.ref().call("getClass").call("getName")));
            final GenerationContext normallySettableBlock = innerContext.push(typeGuard.getFalseBlock());
            final CValue setValue = var.getType().fromJavaObject(normallySettableBlock, val.ref());
            dvgen.fieldRef().assignFrom(normallySettableBlock, setValue);
            innerContext.add(typeGuard);
            
            dynvarSetter.add(innerSetterMethod);
            getItemGenCtxt().getContainingModule().add(dynvarSetter);
            
            // Registration is appended to the constructor, so setters exist once construction
            // finishes.
            modClazz.getCtorMethodDecl().add(new CG.This().call("addDynamicVariableSetter", CG.literal(var.getName()), new CG.New(dynvarSetter.type)));
        }
    }
    
    
    /**
     * Emitted as an unqualified call, so it resolves against the class in which the generated code
     * appears.
     */
    private CG.MethodCall getCaptureManager() {
        return new CG.MethodCall("getCaptureManager");
    }

    private void generateStartMethod() {
        startMethod.callSuper();
    }

    private void generateSuspendMethod() {
        suspendMethod.callSuper();
    }

    /**
     * Logs the module path at debug level, then calls super; any storage cleanup added earlier
     * precedes both.
     */
    private void generateShutdownImplMethod() {
        
        shutdownImpl.add(new CG.MsgDebug(CG.Op.ADD(new CG.This().call("getPath"),
                CG.literal(": shutdownImpl"))));
        shutdownImpl.callSuper();
    }

    /**
     * Adds the stream's input, output and optional dynamic variable setter methods. Streams that
     * require a call queue also get an output stream processor, deferred to the forward runnables.
     */
    private void generateStream(final Stream stream) {
        final StreamGen gen = (StreamGen) AppGenUtil.getGen(stream);
        modClazz.add(gen.getMethodDecl());
        modClazz.add(gen.getOutputMethodDecl());
        if (gen.getDynamicVariableSetterMethod() != null)
            modClazz.add(gen.getDynamicVariableSetterMethod());
        
        
        if (stream.requiresCallQueue()) {
            onCompletionForwards.add(new Runnable() {
                public void run() {
                    generateOutputStreamProcessor(gen);
                }
            });
        }
        
        gen.addStreamInfoCall(stream);
    }

    @SkipForCodeGenComments
    public void addCreateSnapshotCall(CG.Expr snapshotItem, CG.Expr... additionalArguments) {
        // The module's createStatSnapshotImpl is the target block.
        addCreateSnapshotCall(snapshotMethod, snapshotItem, additionalArguments);
    }
    
    @SkipForCodeGenComments
    public void addCreateArraySnapshotCall(CG.Expr snapshotItemArray, CG.Type elementType, CG.Expr... additionalArguments) {
        // Loops over the array and snapshots each element inside the loop body.
        CG.For forEachElement = CG.For.fromArray(snapshotMethod, snapshotItemArray);
        snapshotMethod.add(forEachElement);
        addCreateSnapshotCall(forEachElement, forEachElement.getElement(), additionalArguments);
    }

    @SkipForCodeGenComments
    public void addCreateSnapshotCall(CG.StmtContainer block, CG.Expr snapshotItem, CG.Expr... additionalArguments) {
        // The snapshot argument comes first, followed by any extra arguments.
        CG.Expr[] exprs = Util.concat(AppGenUtil.SNAPSHOT_ARG_DECL, additionalArguments);
        block.add(snapshotItem.call("createStatSnapshot", exprs));
    }
    
    /**
     * Adds a public OutputStreamProcessor[] field for the stream, assigned in
     * registerOutputStreamProcessors from registerOutputStreamProcessor(name, processor class,
     * predicate factory). The stream's input and output methods then forward to the array entry at
     * the RAW strategy ordinal, when it is non-null.
     */
    private void generateOutputStreamProcessor(StreamGen gen) {
        final Stream stream = gen.getStream();
        final Schema schema = stream.getSchema();
        
        // A null expression for streams that are not dequeueable.
        CG.Expr predicateFactoryInstance = createPredicateFactory(stream, modClazz);
       
        CG.Type outputStreamProcessorType = createOutputStreamProcessorClass(gen);
        
        CG.FieldDecl outputStreamProcessorDecl = new CG.FieldDecl(OutputStreamProcessor[].class,
                                                                  "s_" + AppGenUtil.mangle(stream.getName() + "OutputStreamProcessor"),
                                                                  Modifier.PUBLIC);
        modClazz.add(outputStreamProcessorDecl);
        registerOutputStreamProcessorDecl.add(outputStreamProcessorDecl.assign(new CG.This().call("registerOutputStreamProcessor",
                                                                                                 CG.literal(stream.getName()),
                                                                                                 outputStreamProcessorType.toClassExpr(),
                                                                                                 predicateFactoryInstance)));
        
        final CMethodDecl sendInputDecl = MethodFactory.newDecl("sendInput", Modifier.PUBLIC, schema, modClazz);
        GenerationContext ctxt = gen.getMethodDecl().getBody();
        // Only the RAW slot is consulted; it is checked for null at runtime before each call.
        CG.Expr rawOSP = new CG.Op.ArrayRef(outputStreamProcessorDecl,
                                            CG.literal(CaptureTransformStrategy.RAW.ordinal()));
        
        ctxt = ctxt.startIf(rawOSP.isNotNull());
        ctxt.add(sendInputDecl.callPassThrough(ctxt, rawOSP, gen.getMethodDecl().getInputArgs()));
        ctxt = ctxt.endIf();
        
        final CMethodDecl sendOutputDecl = MethodFactory.newDecl("sendAllOutputs", Modifier.PUBLIC, schema, modClazz);
        GenerationContext ctxt1 = gen.getOutputMethodDecl().getBody();
        CG.Expr rawOSP1 = new CG.Op.ArrayRef(outputStreamProcessorDecl,
                                             CG.literal(CaptureTransformStrategy.RAW.ordinal()));
        
        ctxt1 = ctxt1.startIf(rawOSP1.isNotNull());
        ctxt1.add(sendOutputDecl.callPassThrough(ctxt1, rawOSP1, gen.getOutputMethodDecl().getInputArgs()));
        ctxt1 = ctxt1.endIf();

    }
    
    /**
     * Creates class that implements the module specific OutputStreamProcessor interface with a per-subscriber filtering method, if the stream requires it. Otherwise
     * it just points the generic OutputStreamProcessor interface impl. Meaning users that don't define output stream filters don't have to add or deploy another
     * class file.
     * 
     * @param gen the stream gen to create the class for
     * @return the type of the output stream processor class to use
     */
    private CG.Type createOutputStreamProcessorClass(StreamGen gen) {

        // Only streams with a predicate get their own class. Its predicate method takes the
        // subscription, an int and a string, followed by the stream fields.
        if (gen.getStream().getStreamPredicate() != null) {

            final Stream stream = gen.getStream();
            final Schema schema = stream.getSchema();

            CG.InnerClassDecl outputStreamProcessorClassDecl = new CG.InnerClassDecl(modClazz, 
                                                                                     AppGenUtil.mangle(stream.getName()) + "_OutputStreamProcessor",
                                                                                     Modifier.PUBLIC,
                                                                                     Module.ModuleOutputStreamProcessor.class);
            modClazz.add(outputStreamProcessorClassDecl);

            outputStreamProcessorClassDecl.addSuperConstructorCall();

            final CG.Type[] simpleTypes = new CG.Type[] { CG.Type.forClass(OutputQueue.Subscription.class), CG.Type.INT, CG.Type.STRING };
            final CMethodDecl processPredicateDecl = MethodFactory.newDecl(boolean.class /* returnType */,
                                                                           "processOutputStreamPredicate",
                                                                           Modifier.PUBLIC,
                                                                           simpleTypes,
                                                                           schema,
                                                                           outputStreamProcessorClassDecl);
            processPredicateDecl.addThrows(EvalException.class);
            CGUtil.pretendToThrow(EvalException.class, processPredicateDecl.getBody());

            outputStreamProcessorClassDecl.add(processPredicateDecl);
            // The predicate can refer to module dynamic variables, stream fields and constants.
            GenerationContext genCtxt = defineModuleDynamicVariables(processPredicateDecl.getBody());
            processPredicateDecl.defineFields(genCtxt, gen.getStream());
            defineConstants(genCtxt);
            
            // Inject the tuple ID
            CVarDecl tupleId = gen.getStream().getStreamPredicate().tupleIdDecl;
            // Simple argument 1 becomes the tuple ID as a long, bound under the
            // OutputMetadata_<stream> handle.
            tupleId.add(genCtxt);
            tupleId.assignFrom(genCtxt, CType.LONG, processPredicateDecl.getSimpleDecl(1));
            TupleHandle handle = new TupleHandle("OutputMetadata_" + gen.getStream().getName());
            genCtxt.defineField(handle, tupleId.getVariableName(), tupleId);
            
            // Inject the path
            CVarDecl path = gen.getStream().getStreamPredicate().pathDecl;
            path.add(genCtxt);
            // Simple argument 2 becomes the path string.
            path.assignFrom(genCtxt, CType.STRING, processPredicateDecl.getSimpleDecl(2));
            genCtxt.defineField(handle, path.getVariableName(), path);
            
            // Inject the connection name
            CVarDecl connectionId = gen.getStream().getStreamPredicate().connectionDecl;
            connectionId.add(genCtxt);            
            // The connection name comes from argument 0's connection ID, converted with toString.
            connectionId.assignFrom(genCtxt, CType.STRING.fromExternalExpression(genCtxt, processPredicateDecl.getSimpleDecl(0).call("getConnectionId").call("toString")));
            genCtxt.defineField(handle, connectionId.getVariableName(), connectionId);
            
            // Actually evaluate the predicate
            CValue value3 = gen.getStream()
                    .getStreamPredicate()
                    .getPredicate()
                    .calculate(genCtxt);
            // Returns the predicate result converted to a Java boolean.
            genCtxt.add(new CG.Return(value3.toExternalExpression(genCtxt)));
            return outputStreamProcessorClassDecl.type;

        } else {
            // Don't make a new class, just return the module default
            return CG.Type.forClass(OutputStreamProcessor.class);
        }
    }
    
    /**
     * Creates an inner class of the FSPredicateImpl in clazz, with a name like
     * "FSPredicate_" + AppGenUtil.mangle(stream.getName())
     * This class has a single method called process. If the input for process() matches the filter for stream, this
     * method returns true.  Otherwise, it returns false. This is only done for dequeueable streams; for other
     * streams this method returns a null expression and creates no class.
     * @param stream the stream that for which this predicate will be used to determine if we should send it through an OutputStreamProcessor
     * @param clazz the class that this inner class will be created under (an inner class of this class)
     * @return An expression which evaluates to a predicate factory object, which can be used (via parameter) in the module's constructor 
     */
    public static CG.Expr createPredicateFactory(Stream stream, CG.ClassDecl clazz) {

        // Only dequeueable streams get an FSPredicate_ inner class. The result expression is new
        // FSPredicateManager(factory, this).
        if (stream.isDequeueable()) {

            RuntimeExpr predicateEvaluatorClass = new RuntimeExpr(clazz,
                                                                  "FSPredicate_" + AppGenUtil.mangle(stream.getName()),
                                                                  FSPredicateImpl.class,
                                                                  "process",
                                                                  boolean.class,
                                                                  null,
                                                                  stream.getSchema(),
                                                                  new Class[] { FSPredicateManager.class, String.class });
            
            final CG.InnerClassDecl predicateClass = predicateEvaluatorClass.getClassDecl();

            clazz.add(predicateClass);

            // Pass 'this' (the generated Module subclass) along with the predicate factory
            return new CG.New(FSPredicateManager.class, new CG.Expr[] { predicateEvaluatorClass.getFactory(), new CG.This() });
        } else {
            return CG.Null;
        }
    }

    private void generateResumeMethod() {
        resumeMethod.callSuper();
    }
    
    boolean isMainModule() {
        return app.isMainModule();
    }
    
    private boolean isSystemModule() {
        return app.isSystemModule();
    }
    
    private boolean isParallelModule() {
        return app.isParallelModule();
    }
    
    public boolean isEventFlowDebuggerEnabled() {
        // Enabled when the parse context asks for app debugging or the APPDEBUG compiler property
        // is set.
        return app.getAppParseContext().isAppDebuggingEnabled() || CompilerProperties.getInstance().APPGEN.APPDEBUG;
    }
    
    public boolean isCheckLocksEnabled() {
        // Either the CHECK_LOCKS compiler property or the CHECK_LOCKS bit in flags turns lock
        // checks on. Flags 16 enables them; flags 0 leaves the decision to the property.
        return CompilerProperties.getInstance().APPGEN.CHECK_LOCKS 
            || (flags & CHECK_LOCKS) != 0;
    }
    
    private int getPassThroughFlags() {
        return flags;
    }

    public ItemGenerationContext getItemGenCtxt() {
        return itemGenCtxt;
    }

    public CG.TopClassDecl getClassDecl() {
        return modClazz;
    }
    
    public CG.ClassDecl getModuleClass() {
        return modClazz;
    }

    public App getApp() {
        return app;
    }
    
    public GenerationContext newGenerationContext(CG.StmtContainer block, CG.ClassDecl enclosingClass) {
        // A context without a capture manager.
        return newGenerationContext(block, enclosingClass, null);
    }

    public GenerationContext newGenerationContext(CG.StmtContainer block, CG.ClassDecl enclosingClass, CG.Expr captureManager) {
        // Every context made here has module dynamic variables and constants bound, so constGen
        // must already exist when this is called.
        final GenerationContext ret = new GenerationContext(null, block, null, enclosingClass, null, captureManager);
        defineModuleDynamicVariables(ret);
        defineConstants(ret);
        return ret;
    }

    public GenerationContext newGenerationContext(CG.StmtContainer block, CG.Expr windowObj, CG.ClassDecl enclosingClass) {
        // Pushes the window object before binding variables and constants.
        final GenerationContext ret = new GenerationContext(block, enclosingClass).pushWindow(windowObj);
        defineModuleDynamicVariables(ret);
        defineConstants(ret);
        return ret;
    }

    public GenerationContext newGenerationContext(CG.StmtContainer block) {
        // Uses the module class as the enclosing class.
        return newGenerationContext(block, getClassDecl());
    }
    
    void addForwardRunnable(Runnable newRunnable) {
        // Queued behind earlier forward runnables and run by runCompletionRunables.
        onCompletionForwards.add(newRunnable);
    }

    CG.MethodDecl getInitMetaDataMethod() {
        return initMetaData;
    }
    
    CG.Expr getInitMetaDataField() {
        return metaRef;
    }

    public CG.StmtContainer getInitBlock(final InitLevels.Blocks blockid) {
        // Indexing by ordinal matches the enum order in which the constructor created initImpls.
        return (CG.StmtContainer) initImpls.get(blockid.ordinal());
    }

    /**
     * The generator above me, if I'm a sub-module-generator. {@code null} at
     * top-level.
     */
    public AppGenerator getParentGenerator() {
        return parentGenerator;
    }
    
    @Override
    public String toString() {
        // Lists the generator's fields for diagnostics; moduleRefs and the runnable lists print
        // through their own toString.
        return "AppGenerator [app=" + app + ", clazz=" + modClazz
                + ", externalStateClazz=" + tMKlass + ", externalStateField="
                + tMField + ", parentGenerator=" + parentGenerator + ", ctxt="
                + ctxt + ", flags=" + flags + ", moduleRefs=" + moduleRefs
                + ", startMethod=" + startMethod + ", initImpls=" + initImpls
                + ", shutdownImpl=" + shutdownImpl + ", resumeMethod="
                + resumeMethod + ", suspendMethod=" + suspendMethod
                + ", metaRef=" + metaRef + ", snapshotMethod="
                + snapshotMethod + ", registerOutputStreamProcessorDecl="
                + registerOutputStreamProcessorDecl
                + ", registerTablesDecl=" + registerTablesDecl
                + ", onCompletionBackwards=" + onCompletionBackwards
                + ", onCompletionForwards=" + onCompletionForwards
                + ", itemGenCtxt=" + itemGenCtxt + ", typecheckEnv="
                + typecheckEnv + ", initMetaData=" + initMetaData
                + ", constGen=" + constGen + ", constants=" + constants
                + ", constantsTuple=" + constantsTuple
                + ", allDynvarSchema=" + allDynvarSchema + "]->"
                + super.toString();
    }
  
}
