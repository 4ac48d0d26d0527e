/*
 * Generates the Java code that embeds a referenced module in a containing module class. It runs a
 * sub-app generator for the referenced module, declares fields for its instance or instances, and
 * emits set-up code that builds those instances and wires their streams. The constructor first
 * picks one of three declaration strategies from the multiplicity type: single, a run-time count
 * of one type, or interface with named extension-point sub-apps. It then builds one dispatcher per
 * routed input port and calls generate. That call emits module construction, then dispatcher
 * targets, then output wiring, in that order, because dispatchers read the module declaration that
 * the first step sets. Later, consumeStream emits per-tuple enqueue code for an input port and
 * routes it through the dispatchers whose inner name matches that port.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodCallSite;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements IStreamConsumer so the surrounding generator can hand it each input port's tuples
 * through consumeStream. All other code is emitted once, from the constructor, so building the
 * object has the side effect of adding fields and init statements to the containing class.
 */
class ModuleReferenceGen implements IStreamConsumer {
    /**
     * Emits both halves of one stream connection: registration into a module-init container, and
     * creation of the StreamTarget into a stream-init container. Parallel module references get a
     * queue-backed target through StreamGen.QueueInitGen; other references get a direct
     * newStreamTarget call on the destination module.
     */
    private class StreamTargetGen {
        final CharSequence destStream;
        final CG.Expr fieldMapperDecl;
        final CG.Expr callOutputsExpr;
        final StreamGen.QueueInitGen queueGen;

        StreamTargetGen(CharSequence destStream, CG.Expr fieldMapperDecl, CG.Expr callOutputsExpr, CG.Expr sourceModule,
                        CharSequence sourceStream) {
            this.destStream = destStream;
            this.fieldMapperDecl = fieldMapperDecl;
            this.callOutputsExpr = callOutputsExpr;
            // The queue's storage method comes from the system compiler properties, given the
            // app's SBDConf and the storage method named on the parallel descriptor. The queue
            // generator is built once here and shared by register and create.
            if (moduleReference.isParallel()) {
                SBDConf sbConf = itemGenCtxt.getAppgen().getApp().getTypecheckEnv().getSBDConf();
                StorageMethod sm = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueStorageMethod(sbConf,
                        moduleReference.getParallelDescriptor().getParallelRegionQueueStorageMethod());
                queueGen = new StreamGen.QueueInitGen(itemGenCtxt, CG.literal(destStream), callOutputsExpr,
                        fieldMapperDecl, sourceModule, CG.literal(sourceStream), sm);
            } else
                queueGen = null;
        }

        /**
         * Only queued targets need registering; for a non-parallel reference this adds nothing to
         * moduleBlock.
         */
        void register(CG.Expr destModule, CG.StmtContainer moduleBlock) {
            if (queueGen != null) {
                moduleBlock.add(queueGen.generateStreamRegisterExpr(destModule));
            }
        }

        /**
         * Emits an assignment of the new target to streamBlockRef and returns that same reference,
         * so the caller can pass it on to addStreamTarget or to a lookup-map put. streamBlockRef
         * must be a CG.Assignable, or the cast throws ClassCastException during generation.
         */
        CG.Expr create(CG.Expr destModule, CG.Expr sourceModule, CG.Expr streamBlockRef, CG.StmtContainer streamBlock) {
            CG.Expr target;
            if (queueGen != null) {
                target = queueGen.generateStreamTargetExpr(destModule, sourceModule, streamBlockRef);
            } else {
                // Without a queue, the target is made on destModule itself, with the RAW capture
                // strategy in every case.
                target = new CG.MethodCall(destModule, "newStreamTarget", CG.literal(destStream), callOutputsExpr,
                                           fieldMapperDecl, CG.literal(CaptureTransformStrategy.RAW));
            }
            streamBlock.add(((CG.Assignable) streamBlockRef).assign(target));
            return streamBlockRef;
        }
    }

    /**
     * Dispatch block for one fixed instance. Statements go straight into the given context, and
     * the counter is the literal 0 because no loop exists.
     */
    private static final class SingleModuleDispatchBlock extends ModuleDispatchBlock {
        private final CG.Expr moduleInstance;

        private SingleModuleDispatchBlock(GenerationContext block, CG.Expr moduleInstance) {
            super(block);
            this.moduleInstance = moduleInstance;
        }

        @Override
        CG.Expr getDispatchInstance() {
            return moduleInstance;
        }

        @Override
        CG.Expr getCounter() {
            return CG.literal(0);
        }
    }

    /**
     * Dispatch block that repeats its statements for every element of an array of modules or
     * targets. The loop element is the instance to call, and the loop counter is the index.
     */
    private static final class BroadcastModuleDispatchBlock extends ModuleDispatchBlock {
        private final CG.For loop;

        private BroadcastModuleDispatchBlock(GenerationContext block, CG.For loop) {
            super(block);
            this.loop = loop;
        }

        /**
         * Adds the loop to block first, then wraps the context pushed for that loop. Anything
         * later added to the returned block is therefore emitted inside the loop body, not after
         * it.
         */
        static private ModuleDispatchBlock create(GenerationContext block, CG.Expr moduleDecl) {
            final CG.For loop = CG.For.fromArray(block, moduleDecl);
            block.add(loop);
            return new BroadcastModuleDispatchBlock(block.push(loop), loop);
        }

        @Override
        public CG.Expr getDispatchInstance() {
            return loop.getElement();
        }

        @Override
        public CG.Expr getCounter() {
            return loop.getCounter();
        }
    }

    /**
     * Base for dispatch strategies. It forwards every StmtContainer call to the wrapped
     * GenerationContext, so a dispatch block can be handed to code that only needs somewhere to
     * add statements. Subclasses supply the instance to call and a loop counter.
     */
    private abstract static class ModuleDispatchBlock implements CG.StmtContainer {
        private final GenerationContext block;

        protected ModuleDispatchBlock(GenerationContext block) {
            this.block = block;
        }

        /**
         * Defaults to true; of the blocks here, only the name-based block can report that nothing
         * exists to dispatch to.
         */
        boolean shouldDispatch() {
            return true;
        }

        abstract CG.Expr getCounter();

        abstract CG.Expr getDispatchInstance();

        GenerationContext getGenerationContext() {
            return block;
        }

        public void add(CG.Stmt stmt) {
            block.add(stmt);
        }

        public void refactorStatement(RefactorContext context, CG.Type type, CG.Expr ins, boolean isStatic) {
            block.refactorStatement(context, type, ins, isStatic);
        }

        public void addComment(String comment) {
            block.addComment(comment);
        }

        public Collection<CG.Stmt> getStatements() {
            return block.getStatements();
        }

        public void accept(CG.StatementContainerVisitor visitor) {
            block.accept(visitor);
        }

        public void insertFirst(CG.Stmt stmt) {
            block.insertFirst(stmt);
        }

        public boolean isEmpty() {
            return block.isEmpty();
        }
    }

    /**
     * Strategy for declaring and constructing the referenced module's instances in the containing
     * class. The constructor chooses it from the multiplicity type.
     */
    private abstract class ModuleDeclGen {
        /**
         * Null until generateInitialAssignment runs, so getDispatchDecl returns null before then.
         * Dispatchers read it only in their own generateInitialAssignment, which generate calls
         * afterwards.
         */
        protected CG.FieldDecl moduleDecl;

        protected CG.Expr getDispatchDecl() {
            return moduleDecl;
        }

        abstract CG.Type getDispatchType();

        abstract CG.Expr getParallelInstanceCount();

        abstract void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock);

        abstract IStreamGen getStreamGen(String streamName);

        abstract void generateModuleReferenceOutputStream(Stream streamInThisApp, LocatedString nameInModule);

        abstract CG.StmtContainer getModuleInitBlock();

        abstract CG.StmtContainer getStreamInitBlock();
    }

    /**
     * Interface multiplicity: one generated type per extension-point sub-app. The instances are
     * held both in a Module array and in a HashMap field that maps names to stream targets.
     */
    private class InterfaceModuleDecl extends ModuleDeclGen {
        private final InterfaceGen inter;
        /**
         * Insertion-ordered, so the position of each instance name matches its index in the Module
         * array, in typedInitializationDecls, and in the name dispatcher's loop.
         */
        private final LinkedHashMap<String, CG.Type> concreteTypes = new LinkedHashMap<String, CG.Type>();
        private List<CG.VarDecl> typedInitializationDecls;
        private final CG.FieldDecl lookupMap;
        private GenerationContext moduleInitBlock;
        private GenerationContext streamInitBlock;

        InterfaceModuleDecl(TypecheckEnv typecheckEnv, AppGenResults genResults,
                            int passThroughFlags) throws AppGenerationException, TypecheckException {
            // The lookup field is named from the mangled reference name plus "_lookup". It is
            // added to the class at construction, before any generated code refers to it.
            lookupMap = new CG.FieldDecl(HashMap.class, AppGenUtil.mangle(moduleReference.getName()) + "_lookup",
                                         16, new CG.New(HashMap.class));
            containingModuleClazz.add(lookupMap);
            int i = 0;
            // Each sub-app is generated at once into its own type, suffixed with the mangled
            // reference name and its position. If the mangled name is M, the first two instances
            // get the suffixes _M_0 and _M_1.
            for (String instanceName : moduleReference.getExtensionPointSubApps().keySet()) {
                final App app = moduleReference.getExtensionPointSubApps().get(instanceName);
                CG.Type moduleType = CG.Type.forSuffix(containingModuleClazz.type,
                                                       '_' + AppGenUtil.mangle(moduleReference.getName()) + '_' + i);
                concreteTypes.put(instanceName, moduleType);
                AppGenerator subAppGenerator = new AppGenerator(app, moduleType, typecheckEnv, genResults,
                                                                moduleReference.getSchemaBindings(),
                                                                passThroughFlags, itemGenCtxt.getAppgen(),
                                                                moduleReference.getParallelDescriptor());
                subAppGenerator.generate();
                i++;
            }
            // Reuses the interface generator already stored in genResults for this file name, if
            // one exists. Otherwise it resolves the interface module through the owner app's parse
            // context and creates a generator, rethrowing any StreamBaseException as
            // AppGenerationException.
            String fileName = moduleReference.getFileName();
            InterfaceGen inter = genResults.getInterface(fileName);
            if (inter == null) {
                App owner = moduleReference.getOwnerApp();
                try {
                    App interApp =
                        owner.getAppParseContext().resolveModuleForImplement(LocatedString.wrap(fileName),
                                                                             owner.getModuleParseContext(), null);
                    inter = AppGenerator.createInterfaceGen(genResults, typecheckEnv, interApp,
                                                            LocatedString.wrap(fileName));
                } catch (StreamBaseException e) {
                    throw new AppGenerationException(e);
                }
            }
            this.inter = inter;
        }

        /**
         * Emits a run-time lookup of a name in the map, cast to StreamTarget. An unknown name
         * yields null, which NameBasedDispatchBlock turns into a thrown EvalException.
         */
        public CG.Expr getDispatch(CG.Expr stringDispatch) {
            return new CG.Cast(StreamTarget.class, lookupMap.call("get", stringDispatch));
        }

        @Override
        void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            // Both contexts are kept for the output-stream wiring that
            // generateModuleReferenceOutputs triggers later. The Module array is sized to the
            // number of instances known now.
            this.moduleInitBlock = moduleInitBlock;
            this.streamInitBlock = streamInitBlock;
            typedInitializationDecls = new ArrayList<CG.VarDecl>();
            String declName = AppGenUtil.getModuleRefFieldName(moduleReference);
            moduleDecl = new CG.FieldDecl(Module[].class, declName, 2,
                                          new CG.NewArray(Module.class, CG.literal(concreteTypes.size())));
            containingModuleClazz.add(moduleDecl);

            // One CaptureManager variable is built in the module-init block, and that same
            // variable is passed to every instance constructed in the loop below.
            CG.Expr captureManagerExpr =
                CaptureManagerGen.makeCaptureManager(new GenerationContext(moduleInitBlock,
                                                                           itemGenCtxt.getContainingModule()),
                                                     moduleReference, moduleReference.getSubApp(), new CG.This());
            CG.VarDecl captureManager = new CG.VarDecl(CaptureManager.class, null, captureManagerExpr);
            moduleInitBlock.add(captureManager);

            int i = 0;
            for (String instanceName : concreteTypes.keySet()) {
                CG.Type concreteType = concreteTypes.get(instanceName);
                // Instance names join the reference name and the instance name with a dot;
                // reference R with instance east gives "R.east".
                CG.New newModule =
                    new CG.New(concreteType, moduleInitBlock.getRuntimeEnv(),
                               CG.literal(moduleReference.getName() + "." + instanceName), new CG.This(),
                               captureManager.ref());
                // Each instance gets its own uniquely named field as well as its array slot. The
                // field is what output wiring uses later, and addModule registers the instance
                // with the containing module.
                CG.FieldDecl typedDecl =
                    new CG.FieldDecl(Module.class, AppGenUtil.mangleUnique("moduleInstance_" + i), 2);
                containingModuleClazz.add(typedDecl);
                moduleInitBlock.add(typedDecl.assign(newModule));
                typedInitializationDecls.add(typedDecl);
                moduleInitBlock.add(moduleDecl.arrayElement(CG.literal(i)).assign(typedDecl));
                moduleInitBlock.add(new CG.MethodCall(new CG.This(), "addModule", typedDecl));
                i++;
            }
        }

        @Override
        CG.Type getDispatchType() {
            // Parallel references dispatch to the interface's parallel type; all others dispatch
            // to its main type.
            return moduleReference.isParallel() ? inter.getParallelInterfaceType() : inter.getMainInterfaceType();
        }

        @Override
        CG.Expr getParallelInstanceCount() {
            // Fixed at generation time as the number of extension-point sub-apps; no run-time
            // count is involved.
            return CG.literal(moduleReference.getExtensionPointSubApps().size());
        }

        @Override
        void generateModuleReferenceOutputStream(Stream streamInThisApp, LocatedString nameInModule) {
            // Wires the named output once per instance, pairing the i-th sub-app with the i-th
            // typed field. This relies on getExtensionPointSubApps iterating in the same order it
            // did when concreteTypes was filled.
            int i = 0;
            for (App subApp : moduleReference.getExtensionPointSubApps().values()) {
                CG.Expr typedModuleInstance = typedInitializationDecls.get(i);
                Stream streamInSubApp = subApp.getStream(nameInModule);
                final ModuleDispatchBlock moduleDispatchBlock = new SingleModuleDispatchBlock(moduleInitBlock,
                                                                                              typedModuleInstance);
                final ModuleDispatchBlock streamDispatchBlock = new SingleModuleDispatchBlock(streamInitBlock,
                                                                                              typedModuleInstance);
                ModuleReferenceGen.this.generateModuleReferenceOutputStream(moduleDispatchBlock, streamDispatchBlock,
                                                                            streamInThisApp, streamInSubApp);
                i++;
            }
        }

        @Override
        IStreamGen getStreamGen(String streamName) {
            // Input ports are looked up on the shared interface, not on any one implementation.
            return inter.getInterfaceStreamGen(streamName);
        }

        @Override
        GenerationContext getModuleInitBlock() {
            return moduleInitBlock;
        }

        @Override
        public GenerationContext getStreamInitBlock() {
            return streamInitBlock;
        }
    }

    /**
     * Shared base for references whose instances all have one generated type. The sub-app is
     * generated once, in the constructor, into a type suffixed with the mangled reference name.
     */
    private abstract class OneTypeModuleDecl extends ModuleDeclGen {
        protected CG.Type moduleType;
        /**
         * Set by the subclass's generateInitialAssignment and null before that; getModuleInitBlock
         * and getStreamInitBlock return them as they are.
         */
        protected ModuleDispatchBlock moduleDispatchBlock;
        protected ModuleDispatchBlock streamDispatchBlock;

        OneTypeModuleDecl(TypecheckEnv typecheckEnv, AppGenResults genResults,
                          int passThroughFlags) throws TypecheckException, AppGenerationException {
            moduleType = CG.Type.forSuffix(containingModuleClazz.type, '_' + AppGenUtil.mangle(moduleReference.getName()));
            AppGenerator subAppGenerator = new AppGenerator(moduleReference.getSubApp(), moduleType, typecheckEnv,
                                                            genResults,
                                                            moduleReference.getSchemaBindings(), passThroughFlags,
                                                            itemGenCtxt.getAppgen(), moduleReference.getParallelDescriptor());
            subAppGenerator.generate();
        }

        @Override
        public CG.Type getDispatchType() {
            return moduleType;
        }

        /**
         * Emits construction of one instance into container, assigns it to assignTo, and registers
         * it with addModule. The capture-manager expression is built in a fresh context over
         * container, so when container is a loop body it is part of that loop's code.
         */
        protected void generateNewModule(CG.StmtContainer container, CG.Expr assignTo, CG.Expr moduleName) {
            CG.New newModule =
                new CG.New(moduleType, new CG.MethodCall(new CG.This(), "getEnv"), moduleName, new CG.This(),
                           CaptureManagerGen.makeCaptureManager(new GenerationContext(container,
                                                                                      itemGenCtxt.getContainingModule()),
                                                                moduleReference, moduleReference.getSubApp(),
                                                                new CG.This()));
            assert assignTo instanceof CG.Assignable;
            container.add(((CG.Assignable) assignTo).assign(newModule));
            container.add(new CG.MethodCall(new CG.This(), "addModule", assignTo));
        }

        @Override
        void generateModuleReferenceOutputStream(Stream streamInThisApp, LocatedString nameInModule) {
            // Only one sub-app exists, so the output is wired through the two dispatch blocks
            // once. For a concrete reference, those blocks are loops, so the wiring repeats for
            // each instance at run time.
            Stream streamInSubApp = moduleReference.getSubApp().getStream(nameInModule);
            ModuleReferenceGen.this.generateModuleReferenceOutputStream(moduleDispatchBlock, streamDispatchBlock,
                                                                        streamInThisApp, streamInSubApp);
        }

        @Override
        public IStreamGen getStreamGen(String streamName) {
            // Input stream generators come from the single sub-app's stream of that name.
            return AppGenUtil.getGen(moduleReference.getSubApp().getStream(streamName));
        }

        @Override
        public CG.StmtContainer getModuleInitBlock() {
            return moduleDispatchBlock;
        }

        @Override
        public CG.StmtContainer getStreamInitBlock() {
            return streamDispatchBlock;
        }
    }

    /**
     * Single multiplicity: one Module field, constructed directly and named exactly as the
     * reference.
     */
    private class SingleModuleDecl extends OneTypeModuleDecl {
        public SingleModuleDecl(TypecheckEnv typecheckEnv, AppGenResults genResults,
                                int passThroughFlags) throws TypecheckException, AppGenerationException {
            super(typecheckEnv, genResults, passThroughFlags);
        }

        @Override
        public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            String declName = AppGenUtil.getModuleRefFieldName(moduleReference);
            moduleDecl = new CG.FieldDecl(Module.class, declName, 2);
            containingModuleClazz.add(moduleDecl);
            moduleDispatchBlock = new SingleModuleDispatchBlock(moduleInitBlock, moduleDecl.ref());
            streamDispatchBlock = new SingleModuleDispatchBlock(streamInitBlock, moduleDecl.ref());
            generateNewModule(moduleDispatchBlock, moduleDecl, CG.literal(moduleReference.getName()));
        }

        @Override
        public CG.Expr getParallelInstanceCount() {
            // A single reference counts as one instance wherever target arrays are sized from this
            // count.
            return CG.literal(1);
        }
    }

    /**
     * Concrete multiplicity: a count of same-type instances computed at run time, held in a Module
     * array.
     */
    private class ConcreteModuleDecl extends OneTypeModuleDecl {
        /**
         * Created with the object, but added to the class only in generateInitialAssignment.
         */
        private final CG.FieldDecl count = new CG.FieldDecl(CG.Type.INT, CG.unique("InstanceCount"), 0);

        ConcreteModuleDecl(TypecheckEnv typecheckEnv, AppGenResults genResults,
                           int passThroughFlags) throws TypecheckException, AppGenerationException {
            super(typecheckEnv, genResults, passThroughFlags);
        }

        @Override
        public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            containingModuleClazz.add(count);
            // The count expression is evaluated in the module-init context, which generate has
            // already supplied with the module's constants. Its value is stored in the count field
            // before the array is sized from that field.
            CValue countVal = moduleReference.getParallelCount().calculate(moduleInitBlock);
            moduleInitBlock.add(count.assign(countVal.toExternalExpression(moduleInitBlock)));
            String declName = AppGenUtil.getModuleRefFieldName(moduleReference);
            moduleDecl = new CG.FieldDecl(Module[].class, declName, 2);
            moduleInitBlock.add(moduleDecl.assign(new CG.NewArray(Module.class, count)));
            containingModuleClazz.add(moduleDecl);
            // Each init block gets its own loop over the module array, and construction goes into
            // the module-init loop. Instance names are the reference name, a colon and the loop
            // index; a count of 3 gives R:0, R:1 and R:2.
            moduleDispatchBlock = BroadcastModuleDispatchBlock.create(moduleInitBlock, moduleDecl);
            streamDispatchBlock = BroadcastModuleDispatchBlock.create(streamInitBlock, moduleDecl);
            generateNewModule(moduleDispatchBlock, moduleDispatchBlock.getDispatchInstance(),
                              CG.Op.ADD(CG.literal(moduleReference.getName() + ":"), moduleDispatchBlock.getCounter()));
        }

        @Override
        public CG.Expr getParallelInstanceCount() {
            return count;
        }
    }

    /**
     * Per-port strategy for routing an input port's tuples to instances. Subclass constructors add
     * their target fields to the class while setupDispatchers runs, which is before generate.
     */
    private abstract class StreamDispatchGen {
        protected final ModuleDeclGen decl;
        protected final ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor;

        public StreamDispatchGen(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, ModuleDeclGen decl) {
            this.decl = decl;
            this.dispatchDescriptor = dispatchDescriptor;
        }

        public abstract void generateInitialAssignment(GenerationContext genCtxt, GenerationContext streamInitBlock);

        /**
         * Returns the block into which consumeStream adds the enqueue call; its
         * getDispatchInstance gives the target to call it on.
         */
        public abstract ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, CG.Expr module);
    }

    /**
     * Routes every tuple through one StreamTarget field.
     */
    private class SingletonDispatcher extends StreamDispatchGen {
        protected CG.FieldDecl targetField;

        public SingletonDispatcher(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, ModuleDeclGen decl) {
            super(dispatchDescriptor, decl);
            targetField =
                new CG.FieldDecl(StreamTarget.class,
                                 AppGenUtil.mangleUnique(dispatchDescriptor.getInnerName() + "StreamTarget"), 2);
            containingModuleClazz.add(targetField);
        }

        @Override
        public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, CG.Expr module) {
            // The module argument is ignored; the field is always read through this of the
            // containing class.
            return new SingleModuleDispatchBlock(genCtxt, targetField.ref(new CG.This(containingModuleClazz.type)));
        }

        @Override
        public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            // The whole dispatch declaration is used as the destination module, with no indexing,
            // for both registration and creation; the target is created straight into the field.
            StreamTargetGen targetGen =
                new StreamTargetGen(dispatchDescriptor.getInnerName(), CG.Null, CG.BOOL_FALSE, new CG.This(),
                                    dispatchDescriptor.getOuterName());
            targetGen.register(decl.getDispatchDecl(), moduleInitBlock);
            targetGen.create(decl.getDispatchDecl(), new CG.This(),
                             targetField.ref(new CG.This(containingModuleClazz.type)), streamInitBlock);
        }
    }

    /**
     * Routes every tuple to all instances through a StreamTarget array with one entry per
     * instance.
     */
    private class BroadcastDispatcher extends StreamDispatchGen {
        protected CG.FieldDecl targetField;

        public BroadcastDispatcher(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, ModuleDeclGen decl) {
            super(dispatchDescriptor, decl);
            targetField =
                new CG.FieldDecl(StreamTarget[].class,
                                 AppGenUtil.mangleUnique(dispatchDescriptor.getInnerName() + "StreamTarget"), 2);
            containingModuleClazz.add(targetField);
        }

        @Override
        public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, CG.Expr module) {
            return BroadcastModuleDispatchBlock.create(genCtxt, targetField);
        }

        @Override
        public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            // Sizes the array from the reference's instance count. A module-init loop then
            // registers each instance, indexing the module array with that loop's counter. A
            // separate stream-init loop creates each target straight into its array element.
            moduleInitBlock.add(targetField.assign(new CG.NewArray(StreamTarget.class,
                                                                   moduleDeclGen.getParallelInstanceCount())));
            final CG.For moduleLoop = CG.For.fromArray(moduleInitBlock, targetField);
            moduleInitBlock.add(moduleLoop);
            StreamTargetGen targetGen =
                new StreamTargetGen(dispatchDescriptor.getInnerName(), CG.Null, CG.BOOL_FALSE, new CG.This(),
                                    dispatchDescriptor.getOuterName());
            targetGen.register(new CG.Op.ArrayRef(decl.getDispatchDecl(), moduleLoop.getCounter()), moduleLoop);
            final CG.For streamLoop = CG.For.fromArray(streamInitBlock, targetField);
            streamInitBlock.add(streamLoop);
            targetGen.create(new CG.Op.ArrayRef(decl.getDispatchDecl(), streamLoop.getCounter()), new CG.This(),
                             streamLoop.getElement(), streamLoop);
        }
    }

    /**
     * Routes each tuple to exactly one instance, chosen by a number the subclass computes. That
     * number indexes a StreamTarget array, which is built the same way as the broadcast one.
     */
    private abstract class NumericalDispatcher extends StreamDispatchGen {
        private final class NumericalDispatchBlock extends ModuleDispatchBlock {
            private final CG.Expr module;
            private final GenerationContext genCtxt;

            private NumericalDispatchBlock(GenerationContext genCtxt, CG.Expr module) {
                super(genCtxt);
                this.genCtxt = genCtxt;
                this.module = module;
            }

            @Override
            public CG.Expr getDispatchInstance() {
                // Each call emits the subclass's number-computing statements into genCtxt again;
                // consumeStream calls it once per dispatch block.
                final CG.Expr intValue = generateDispatchNumber(genCtxt, module);
                return new CG.Op.ArrayRef(targetField.ref(module), intValue);
            }

            @Override
            public CG.Expr getCounter() {
                // Numeric dispatch has no loop, so no counter exists to offer.
                throw new UnsupportedOperationException();
            }
        }

        private final CG.FieldDecl targetField;

        public NumericalDispatcher(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, ModuleDeclGen decl) {
            super(dispatchDescriptor, decl);
            targetField =
                new CG.FieldDecl(StreamTarget[].class,
                                 AppGenUtil.mangleUnique(dispatchDescriptor.getInnerName() + "StreamTarget"), 2);
            containingModuleClazz.add(targetField);
        }

        protected abstract CG.Expr generateDispatchNumber(GenerationContext genCtxt, CG.Expr module);

        @Override
        public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, CG.Expr module) {
            return generateNumericDispatch(genCtxt, module);
        }

        private final ModuleDispatchBlock generateNumericDispatch(GenerationContext genCtxt, CG.Expr module) {
            return new NumericalDispatchBlock(genCtxt, module);
        }

        @Override
        public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            // The array has one slot per instance, from the same count that the index computations
            // reduce by.
            moduleInitBlock.add(targetField.assign(new CG.NewArray(StreamTarget.class,
                                                                   moduleDeclGen.getParallelInstanceCount())));
            StreamTargetGen targetGen =
                new StreamTargetGen(dispatchDescriptor.getInnerName(), CG.Null, CG.BOOL_FALSE, new CG.This(),
                                    dispatchDescriptor.getOuterName());
            // A given module needs to be registered exactly once with original stream->stream
            // however we will want to reference a StreamTarget[moduleinstances] to dispatch a tuple.
            final CG.For moduleLoop = CG.For.fromArray(moduleInitBlock, targetField);
            moduleInitBlock.add(moduleLoop);
            final CG.For streamLoop = CG.For.fromArray(streamInitBlock, targetField);
            streamInitBlock.add(streamLoop);
            targetGen.register(new CG.Op.ArrayRef(decl.getDispatchDecl(), moduleLoop.getCounter()), moduleLoop);
            targetGen.create(new CG.Op.ArrayRef(decl.getDispatchDecl(), streamLoop.getCounter()), new CG.This(),
                             streamLoop.getElement(), streamLoop);
        }
    }

    /**
     * Interface-only routing. A key expression is turned into a string, and the target for that
     * instance name is taken from the lookup map. The casts to InterfaceModuleDecl throw
     * ClassCastException for any other declaration strategy.
     */
    private class NameDispatcher extends StreamDispatchGen {
        private final class NameBasedDispatchBlock extends ModuleDispatchBlock {
            private final GenerationContext genCtxt;

            private NameBasedDispatchBlock(GenerationContext genCtxt) {
                super(genCtxt);
                this.genCtxt = genCtxt;
            }

            @Override
            public boolean shouldDispatch() {
                // With no extension-point sub-apps, the lookup map holds nothing to reach, so
                // consumeStream emits no call.
                return !moduleReference.getExtensionPointSubApps().isEmpty();
            }

            @Override
            public CG.Expr getDispatchInstance() {
                InterfaceModuleDecl intDecl = (InterfaceModuleDecl) decl;
                // The key is coerced to STRING and suffixed with "_" and the inner port name,
                // matching the keys put in generateInitialAssignment. A key of east on inner port
                // In looks up "east_In".
                final CValue keyValue = Coercer.coerce(key.calculate(genCtxt), CType.STRING).calculate(genCtxt);
                final CG.Expr dispatchName =
                    CG.Op.ADD(CType.STRING.stringExpr(keyValue, genCtxt),
                              CG.literal("_" + dispatchDescriptor.getInnerName()));
                final CG.VarDecl dispatchValue = new CG.VarDecl(StreamTarget.class, "dispatchInstance",
                                                                intDecl.getDispatch(dispatchName));
                genCtxt.add(dispatchValue);
                // A missing name throws EvalException at run time. Because genCtxt sits inside
                // consumeStream's try block, the catch clause there sends it on as an error.
                final CG.If errorCond = new CG.If();
                final CG.StmtContainer throwError =
                    errorCond.addCondition(new CG.Op.Equal(CG.Null, dispatchValue));
                throwError.add(new CG.Throw(EvalException.class,
                                            new CG.MsgFormat("Unable to dispatch tuple, no module instance with name \"{0}\" exists",
                                                             dispatchName)));
                genCtxt.add(errorCond);
                return dispatchValue.ref();
            }

            @Override
            public CG.Expr getCounter() {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Evaluated per tuple in the dispatch context, where consumeStream has already bound the
         * input fields.
         */
        private final CExpr key;

        public NameDispatcher(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, CExpr key,
                              ModuleDeclGen decl) {
            super(dispatchDescriptor, decl);
            this.key = key;
        }

        @Override
        public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, CG.Expr module) {
            return generateNameDispatch(genCtxt, module);
        }

        private ModuleDispatchBlock generateNameDispatch(GenerationContext genCtxt, CG.Expr module) {
            return new NameBasedDispatchBlock(genCtxt);
        }

        @Override
        public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
            dispatchDescriptor.getInnerName();
            InterfaceModuleDecl intDecl = (InterfaceModuleDecl) decl;
            int i = 0;
            // One temporary StreamTarget variable is declared once and reused. Each iteration
            // assigns a new target to it, then puts that target in the lookup map under the
            // instance name, "_" and the inner port name.
            final CG.VarDecl streamBlockTmpDecl = new CG.VarDecl(StreamTarget.class);
            streamInitBlock.add(streamBlockTmpDecl);
            for (String instanceName : intDecl.concreteTypes.keySet()) {
                // The i-th Module array element matches the i-th name because concreteTypes is
                // insertion-ordered and the array was filled in the same order.
                final CG.Expr streamTargetExpr = intDecl.moduleDecl.arrayElement(CG.literal(i));
                StreamTargetGen targetGen =
                    new StreamTargetGen(dispatchDescriptor.getInnerName(), CG.Null, CG.BOOL_FALSE, new CG.This(),
                                        dispatchDescriptor.getOuterName());
                targetGen.register(streamTargetExpr, moduleInitBlock);
                final CG.Expr targetExpr =
                    targetGen.create(streamTargetExpr, new CG.This(), streamBlockTmpDecl, streamInitBlock);
                streamInitBlock.add(intDecl.lookupMap.ref().call("put",
                                                                 CG.literal(instanceName + "_" +
                                                                            dispatchDescriptor.getInnerName()),
                                                                 targetExpr));
                i++;
            }
        }
    }

    /**
     * Sends tuples to the instances in turn, keeping the last position in an int field of the
     * module.
     */
    private class RoundRobinDispatcher extends NumericalDispatcher {
        /**
         * Starts at -1 so that the first increment selects instance 0; with 3 instances the field
         * then runs 0, 1, 2, 0 and onward.
         */
        private final CG.FieldDecl nextModule = new CG.FieldDecl(CG.Type.INT, null, 0, CG.literal(-1));

        public RoundRobinDispatcher(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor,
                                    ModuleDeclGen decl) {
            super(dispatchDescriptor, decl);
            containingModuleClazz.add(nextModule);
        }

        @Override
        protected CG.Expr generateDispatchNumber(GenerationContext genCtxt, CG.Expr module) {
            // The field is read and written through module, and the new value is stored before
            // being returned as the index.
            genCtxt.add(nextModule.assign(module, CG.Op.MOD(CG.Op.ADD(nextModule.ref(module), CG.literal(1)),
                                                                  moduleDeclGen.getParallelInstanceCount())));
            return nextModule.ref(module);
        }
    }

    /**
     * Picks the instance from an integer key expression evaluated per tuple.
     */
    private class NumericalKeyDispatcher extends NumericalDispatcher {
        private CExpr parallelKey;

        public NumericalKeyDispatcher(ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, CExpr key,
                                      ModuleDeclGen decl) throws TypecheckException {
            super(dispatchDescriptor, decl);
            this.parallelKey = key;
        }

        @Override
        public CG.Expr generateDispatchNumber(GenerationContext genCtxt, CG.Expr module) {
            // The key is coerced to INT and reduced modulo the instance count before Math.abs.
            // Java's % keeps the dividend's sign, so -7 % 3 is -1 and abs gives 1. Taking the
            // remainder first keeps the value below the count even for Integer.MIN_VALUE, whose
            // own abs is negative.
            CValue dataValue = Coercer.coerce(parallelKey, CType.INT).calculate(genCtxt);
            CG.Expr intValue = CType.INT.value(dataValue, CG.literal(0));
            intValue = CG.Op.MOD(intValue, moduleDeclGen.getParallelInstanceCount());
            return new CG.StaticMethodCall(Math.class, "abs", intValue);
        }
    }

    /**
     * One entry per routed input port, keyed by outer name, in the parallel descriptor's port
     * order. consumeStream scans it by inner name, and generate emits the dispatchers' init code
     * in this order.
     */
    private final List<Pair<LocatedString, StreamDispatchGen>> dispatchers =
        new ArrayList<Pair<LocatedString, StreamDispatchGen>>();
    /**
     * The generated class that receives every field declared by this generator and its helpers.
     */
    private final CG.ClassDecl containingModuleClazz;

    private final ItemGenerationContext itemGenCtxt;
    private final ModuleReference moduleReference;
    /**
     * Chosen once in the constructor. Dispatchers hold a reference to it and read its declaration
     * only after its generateInitialAssignment has run.
     */
    private ModuleDeclGen moduleDeclGen;

    ModuleReferenceGen(ModuleReference moduleReference, ItemGenerationContext itemGenCtxt, TypecheckEnv typecheckEnv,
                       AppGenResults genResults, int passThroughFlags) throws TypecheckException, AppGenerationException {
        this.moduleReference = moduleReference;
        this.containingModuleClazz = itemGenCtxt.getContainingModule();
        this.itemGenCtxt = itemGenCtxt;
        // The declaration strategy must exist before setupDispatchers, which passes it to each
        // dispatcher. generate runs last, so constructing this object emits all of its set-up
        // code.
        switch (moduleReference.getMultiplicityType()) {
            case CONCRETE:
                this.moduleDeclGen = new ConcreteModuleDecl(typecheckEnv, genResults, passThroughFlags);
                break;
            case SINGLE:
                this.moduleDeclGen = new SingleModuleDecl(typecheckEnv, genResults, passThroughFlags);
                break;
            case INTERFACE:
                this.moduleDeclGen = new InterfaceModuleDecl(typecheckEnv, genResults, passThroughFlags);
                break;
            default:
                throw new RuntimeException("Unknown multiplicity type");
        }
        setupDispatchers();
        generate();
    }

    /**
     * Builds dispatchers only for routed input ports; basic input tables, basic outputs and basic
     * output tables need none.
     */
    private void setupDispatchers() throws TypecheckException {
        for (ModuleDispatchDescriptor.PortDispatchDescriptor port : moduleReference.getParallelDescriptor().getPortDescriptors()) {
            port.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<TypecheckException>() {
                @Override
                public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) {
                    // No op
                }

                @Override
                public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) {
                    // No op
                }

                @Override
                public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) {
                    // No op
                }

                @Override
                public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) throws TypecheckException {
                    // A broadcast on a single instance needs no loop, so it becomes a singleton
                    // dispatcher. Concrete and interface references get the array-based broadcast.
                    switch (moduleReference.getMultiplicityType()) {
                        case CONCRETE:
                        case INTERFACE:
                            dispatchers.add(new Pair<LocatedString, StreamDispatchGen>(disp.getOuterName(),
                                                                                       new BroadcastDispatcher(disp,
                                                                                                               moduleDeclGen)));
                            break;
                        case SINGLE:
                            dispatchers.add(new Pair<LocatedString, StreamDispatchGen>(disp.getOuterName(),
                                                                                       new SingletonDispatcher(disp,
                                                                                                               moduleDeclGen)));
                            break;
                        default:
                            throw new RuntimeException("Unknown multiplicity type");
                    }
                }

                @Override
                public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) throws TypecheckException {
                    dispatchers.add(new Pair<LocatedString, StreamDispatchGen>(disp.getOuterName(),
                                                                               new NumericalKeyDispatcher(disp,
                                                                                                          disp.getKey(),
                                                                                                          moduleDeclGen)));
                }

                @Override
                public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) throws TypecheckException {
                    dispatchers.add(new Pair<LocatedString, StreamDispatchGen>(disp.getOuterName(),
                                                                               new RoundRobinDispatcher(disp,
                                                                                                        moduleDeclGen)));
                }

                @Override
                public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) throws TypecheckException {
                    dispatchers.add(new Pair<LocatedString, StreamDispatchGen>(disp.getOuterName(),
                                                                               new SingletonDispatcher(disp,
                                                                                                       moduleDeclGen)));
                }

                @Override
                public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) throws TypecheckException {
                    dispatchers.add(new Pair<LocatedString, StreamDispatchGen>(disp.getOuterName(),
                                                                               new NameDispatcher(disp, disp.getKey(),
                                                                                                  moduleDeclGen)));
                }
            });
        }
    }

    @Override
    public void consumeStream(InputPort port, GenerationContext genCtxt, CG.Expr module,
                              CMethodArguments inputArgs) {
        IStreamGen genInModule = moduleDeclGen.getStreamGen(port.getName());
        if (genInModule == null) {
            return;
        }

        // The enqueue declaration uses the inner module's schema, which is why the outer values
        // may need remapping below.
        CMethodDecl method =
            MethodFactory.newDecl("enqueue", 1, genInModule.getSchema(), containingModuleClazz);
        genCtxt = genCtxt.push(genCtxt);

        final CG.Try tryBlock = new CG.Try();
        final CG.VarDecl err = new CG.VarDecl(EvalException.class);
        // The catch context is pushed before the try body is entered, so the error-sending code
        // emitted at the end lands in the catch clause.
        final GenerationContext catchContext = genCtxt.push(tryBlock.addCatch(err));
        CGUtil.pretendToThrow(EvalException.class, tryBlock.block); // to keep Java compiler quiet, describe it to it in a way it can understand.
        genCtxt.add(tryBlock);
        genCtxt = genCtxt.push(tryBlock.block);

        // Each input value is bound to its field name on the stream's tuple handle, so name and
        // numeric key expressions can refer to input fields. The assert requires one value per
        // schema field.
        TupleHandle tupleHandle = port.getStream().getTupleHandle();
        Schema schema = port.getStream().getSchema();
        CValue[] values = inputArgs.getCValues();
        assert (values.length == schema.getFieldCount());
        for (int i = 0; i < values.length; i++) {
            genCtxt.defineField(tupleHandle, schema.getField(i).getName(), values[i]);
        }
        boolean swizzle = needsFieldMapper(port.getSchema(), genInModule.getSchema());

        CMethodCallSite outargs;
        // Arguments are remapped from the outer schema to the inner one when needsFieldMapper says
        // so, turning flat captures into raw ones on the way in (as ModuleReference typechecks
        // and binds every input port, and as outputs are mapped back raw to flat).
        if (swizzle) {
            try {
                Set<SchemaUtil.CoercionOptions> mapperOptions = EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW);
                FieldMapStrategy mapper =
                    FieldMapUtil.map(Location.NOWHERE, port.getSchema(), "outer schema", genInModule.getSchema(),
                                     "inner schema", mapperOptions, moduleReference.getSchemaBindings());
                CValue[] newVals = mapper.generateCValuesFromInput(values, genCtxt);
                outargs = method.createCallSite(genCtxt, newVals);
            } catch (TypecheckException e) {
                // A mapping failure at this point is turned into an unchecked exception, stopping
                // generation.
                throw new RuntimeException("Fatal generation error", e);
            }
        } else {
            outargs = method.createCallSite(genCtxt, inputArgs);
        }

        // Every matching dispatcher adds its own call, so a port named by more than one descriptor
        // is enqueued once per descriptor.
        for (Pair<LocatedString, StreamDispatchGen> entry : dispatchers) {
            if (entry.getValue().dispatchDescriptor.getInnerName().toString().equals(port.getName())) {
                final ModuleDispatchBlock dispatchBlock = entry.getValue().generateStreamDispatch(genCtxt, module);
                if (dispatchBlock.shouldDispatch()) {
                    dispatchBlock.add(outargs.call(dispatchBlock.getGenerationContext(),
                                                   dispatchBlock.getDispatchInstance()));
                    // Dispatchers should only fire if there is work to do.
                }
            }
        }
        // Error handling is emitted last, into the catch context, using the outer port's index and
        // schema and the original, unmapped arguments.
        OpGenerator.prepareAndSendError(itemGenCtxt, moduleReference, port.getIndex(), catchContext, err,
                                        port.getSchema(), inputArgs);
    }

    /**
     * Connects one sub-app output stream to a stream of this app, for the instances the dispatch
     * blocks name. Nothing is emitted when the outer stream is absent.
     */
    private void generateModuleReferenceOutputStream(ModuleDispatchBlock moduleDispatchBlock,
                                                     ModuleDispatchBlock streamDispatchBlock, Stream streamInThisApp,
                                                     Stream streamInSubApp) {
        if (streamInThisApp == null) {
            return;
        }
        StreamGen streamGenInSubApp = AppGenUtil.<StreamGen> getGen(streamInSubApp);
        assert (streamGenInSubApp != null);
        Schema subAppSchema = streamInSubApp.getSchema();
        DataClassGen thisAppDataClassGen = DataClassCache.createSharedDataClass(streamInThisApp.getSchema());

        CG.StmtContainer moduleInitBlock = moduleDeclGen.getModuleInitBlock();
        CG.StmtContainer streamInitBlock = moduleDeclGen.getStreamInitBlock();

        final CG.Expr fieldMapperDecl;

        // Outputs map from the sub-app schema to this app's schema with captures turned from raw
        // to flat, the reverse of the flat-to-raw mapping on inputs. When no mapping is needed, a
        // null mapper is passed.
        boolean swizzleFields = needsFieldMapper(streamInThisApp.getSchema(), streamInSubApp.getSchema());
        if (swizzleFields) {
            DataClassGen subAppDataClassGen = DataClassCache.createSharedDataClass(subAppSchema);
            FieldTransformerGen fieldMapperGen =
                thisAppDataClassGen.createFieldTransformer(subAppDataClassGen,
                                                           EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                           moduleReference.getSchemaBindings());
            fieldMapperDecl = fieldMapperGen.New();
        } else {
            fieldMapperDecl = CG.Null;
        }
        // Here the containing module is the destination and the sub-app instance is the source,
        // with callOutputs true; the dispatcher targets pass false instead.
        StreamTargetGen targetGen =
            new StreamTargetGen(streamInThisApp.getName(), fieldMapperDecl, CG.BOOL_TRUE,
                                moduleDispatchBlock.getDispatchInstance(), streamInSubApp.getName());
        targetGen.register(new CG.This(), moduleInitBlock);
        // The target lives in a local that starts null and is assigned by create. It is then added
        // to the instance's connections for the inner stream name with the RAW strategy. For a
        // concrete reference, all of this sits inside the stream-init loop, so it runs once per
        // instance.
        final CG.VarDecl targetDecl = new CG.VarDecl(StreamTarget.class, null, CG.Null);
        streamInitBlock.add(targetDecl);
        CG.Expr handlerInstance = targetGen.create(new CG.This(), streamDispatchBlock.getDispatchInstance(),
                                                   targetDecl, streamInitBlock);

        streamInitBlock.add(streamDispatchBlock.getDispatchInstance().call("getStreamConnections",
                                                                           CG.literal(streamInSubApp.getName()),
                                                                           CG.literal(CaptureTransformStrategy.RAW)).call("addStreamTarget",
                                                                                                                          handlerInstance));
    }

    /**
     * A mapper is needed when the field lists differ. It is also needed when the reference is
     * hygienic and the inner schema holds a capture field, even if the fields match.
     */
    private boolean needsFieldMapper(Schema streamInThisApp, Schema streamInSubApp) {
        boolean swizzleFields = !streamInThisApp.sameFieldsAs(streamInSubApp);
        if (moduleReference.isHygienic() && SchemaUtil.hasCapture(streamInSubApp)) {
            swizzleFields = true;
        }
        return swizzleFields;
    }

    /**
     * Visits every port descriptor: it wires basic output streams, checks basic output tables, and
     * ignores the routed input kinds. Afterwards it hooks the sub-app's error output stream to the
     * reference's error stream when one is set.
     */
    private void generateModuleReferenceOutputs(App subApp) throws TypecheckException, AppGenerationException {
        App outerApp = itemGenCtxt.getAppgen().getApp();
        for (ModuleDispatchDescriptor.PortDispatchDescriptor portDescriptor : moduleReference.getPortDescriptorMap().values()) {
            final LocatedString nameInModule = portDescriptor.getInnerName();
            final LocatedString nameInThisApp = portDescriptor.getOuterName();
            try {
                portDescriptor.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<StreamBaseException>() {
                    @Override
                    public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp)
                                                                                                                         throws StreamBaseException {
                        // no op
                    }

                    @Override
                    public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp)
                                                                                                                        throws StreamBaseException {
                        Stream streamInThisApp = outerApp.getStream(nameInThisApp);
                        moduleDeclGen.generateModuleReferenceOutputStream(streamInThisApp, nameInModule);
                    }

                    @Override
                    public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp)
                                                                                                                        throws StreamBaseException {
                        try {
                            // Only looks the table up. A lookup failure becomes an unchecked
                            // exception, and the assert expects an imported table.
                            AppQueryTable tableInThisApp = outerApp.getTable(nameInThisApp);
                            assert (tableInThisApp instanceof ImportQueryTable);
                        } catch (StreamBaseException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) {
                    }

                    @Override
                    public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) {
                    }

                    @Override
                    public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) {
                    }

                    @Override
                    public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) {
                    }

                    @Override
                    public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) {
                    }
                });
            } catch (TypecheckException e) {
                // The two declared checked types pass through unchanged; any other
                // StreamBaseException from the visitor is wrapped in an unchecked exception.
                throw e;
            } catch (AppGenerationException e) {
                throw e;
            } catch (StreamBaseException e) {
                throw new RuntimeException(e);
            }
        }

        // The inner side is the sub-app's error output stream, whose located name is passed the
        // same way a port's inner name is.
        if (moduleReference.getErrorStream() != null) {
            Stream itemInModule = subApp.getErrorOutputStream();
            LocatedString nameInModule = itemInModule.getLocatedName();
            Stream streamInThisApp = moduleReference.getErrorStream();
            moduleDeclGen.generateModuleReferenceOutputStream(streamInThisApp, nameInModule);
        }
    }

    private void generate() throws TypecheckException, AppGenerationException {
        // Module construction goes into the MODULES init block and stream wiring into the STREAMS
        // block, both tied to the containing module class.
        GenerationContext moduleInitBlock = new GenerationContext(itemGenCtxt.getInitBlock(InitLevels.Blocks.MODULES),
                                                                  itemGenCtxt.getContainingModule());
        // a concrete instance count may name the module's constants
        itemGenCtxt.getAppgen().defineConstants(moduleInitBlock);
        GenerationContext streamInitBlock = new GenerationContext(itemGenCtxt.getInitBlock(InitLevels.Blocks.STREAMS),
                                                                  itemGenCtxt.getContainingModule());
        App subApp = moduleReference.getSubApp();

        /* generate intro code for initialising module and connecting streams. */
        moduleDeclGen.generateInitialAssignment(moduleInitBlock, streamInitBlock);

        for (Pair<LocatedString, StreamDispatchGen> entry : dispatchers) {
            entry.getValue().generateInitialAssignment(moduleInitBlock, streamInitBlock);
        }

        generateModuleReferenceOutputs(subApp);
    }
}
