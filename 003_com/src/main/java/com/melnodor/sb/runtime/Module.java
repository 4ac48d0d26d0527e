/*
 * Base class for one node in a tree of runtime modules. Each node finds its parent, main module,
 * parallel root and shared profile state when it is built. Each node keeps a MetaData registry of
 * its streams, schemas, operators, window specs and lazily built XML descriptions. It also keeps
 * per-stream connection records, output queues, tables, and the caretakers of its Java operators.
 * Most multi-component paths are resolved through getModule or getContainingModule, which walk
 * child maps from the module the call starts on. Capture-transform helpers walk the other way,
 * from a module up to the root, and map schemas and item names through each level's capture
 * manager. The class also keeps per-thread deadlock and error state, transactional-memory state,
 * and high-availability partition data derived from a data distribution policy.
 */
package com.melnodor.sb.runtime;

import com.kabira.ktvm.transaction.DeadlockError;
import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.melnodor.org.apache.commons.io.IOUtils;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.TimeService;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.TupleStringGen;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.collections.OrderedHashSet;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operators.JavaGenerator;
import com.melnodor.sb.qt.gen.SimpleExprsCalculatorGen;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.SECFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.dtm.DtmDataMapper;
import com.melnodor.sb.runtime.dtm.OperatorState;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.runtime.tablestream.TableOutputQueue;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Converter;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Compiler generated module object implements interface to direct queues and
 * objects that might be called inside this module. Instances of Java classes
 * should be created from modules so that they may are wired up initially to
 * their downstream call targets such as the call-queue for the code they are
 * implementing.
 */
public abstract class Module implements ErrorReporter, Serializable, StreamTargetProvider, CallQueueTarget, InitLevels
{

    private static final long serialVersionUID = -3943759353923992180L;

    /**
     * Placeholder module built with the private no-argument constructor, so it has no parent, no
     * main module, no parallel root and no error listener. Every abstract accessor returns null.
     * getEnv is overridden because the base version asserts that a main module exists.
     */
    public final static Module DUMMY_MODULE = new Module()
    {
        private static final long serialVersionUID = -2791015135894395649L;

        @Override
        public Tuple getDynamicVariables()
            throws TupleException
        {
            return null;
        }

        @Override
        public Tuple getConstants()
            throws TupleException
        {
            return null;
        }

        @Override
        protected void createStatSnapshotImpl(StatSnapshot snapshot)
            throws TupleException 
        {
        }

        @Override
        public Schema getDynvarsSchema()
        {
            return null;
        }

        @Override
        public Schema getConstantsSchema()
        {
            return null;
        }
        
        @Override
        public DataClassBase getConstantsAsDCB()
        {
            return null;
        }

        /**
         * @return DEFAULT_STATIC
         */
        @Override
        public RuntimeEnv getEnv()
        {
            return RuntimeEnv.DEFAULT_STATIC;
        }

        @Override
        public TransactionIsolationLevel getTransactionIsolationLevel()
        {
            return null;
        }

        @Override
        public StorageMethod getStorageMethod()
        {
            return null;
        }

        // Overridden because the base getDtmTimer dereferences the parallel root, which is null
        // for this instance.
        @Override
        public InternalTimer getDtmTimer()
        {
            return null;
        }

    };

    /**
     * Scope filters what outer callers see: the non-deep getStreams, createStatSnapshot and
     * getOutputQueueNames (when intermediate dequeue is off) keep only PUBLIC streams of modules
     * other than the main module.
     */
    public enum Scope {
        PUBLIC, // accessible from container level
        PRIVATE // only accessable from the parent module and its parent
                // modules, recursively
    };

    /**
     * The generated subclass will have a static getter called {@value} that
     * returns the proper transaction isolation level.
     */
    public static final String CLASS_TXN_GETTER_NAME = "getClassTransactionIsolationLevel";
    
    /**
     * 
     * @return The transaction isolation level appropriate to this module.
     */
    public static TransactionIsolationLevel getClassTransactionIsolationLevel()
    {
        // A static method cannot be overridden, only hidden by a subclass method of the same name.
        // This base version therefore always yields the default level, whatever the subclass
        // declares.
        return TransactionIsolationLevel.getDefaultValue();
    }

    /**
     * Connection record for one (stream name, capture strategy) pair, created by
     * MetaData.addStream and stored in the module's streamConnections map. It builds fresh stream
     * targets reflectively from streamTargetClass and keeps a set of extra listeners. Once
     * newOutputStreamProcessor has given the stream a queue, the processor's target can stand in
     * for a freshly built one.
     */
    public class StreamConnections {

        final StreamInfo streamInfo;
        private final Class<?> streamTargetClass;
        /**
         * A set, so adding the same target twice keeps one entry.
         */
        private final OrderedHashSet<StreamTarget> streamTargets = new OrderedHashSet<StreamTarget>();
        /**
         * Set only by newOutputStreamProcessor, and only when the stream is dequeueable and so
         * received an OutputQueue; it stays null for all other streams.
         */
        private OutputStreamProcessor outputStreamProcessor;
        /**
         * Non-static inner classes need to have a reference to the
         * enclosing class as their hidden generated first argument to
         * their constructor.  This flags whether that argument is needed.
         */
        private final boolean needImplicitArg;
        /**
         * Explicit constructor parameter types used only for non-static inner target classes: the
         * enclosing class, Path and primitive boolean. It is null otherwise, and the instance is
         * then built from the two arguments alone.
         */
        private final Class<?> argType[];

      
        public StreamConnections(StreamInfo streamInfo, Class<?> streamTargetClass)
        {
            this.streamInfo = streamInfo;
            this.streamTargetClass = streamTargetClass;
            // True only for a class that is nested and not static. For example, a target declared
            // as a non-static inner class of a module subclass has a hidden first constructor
            // parameter of that module's type; a top-level or static nested class has none.
            this.needImplicitArg = (streamTargetClass.getEnclosingClass() != null && !Modifier.isStatic(streamTargetClass.getModifiers()));
            if (needImplicitArg) {
                argType = new Class<?>[]{streamTargetClass.getEnclosingClass(), Path.class, Boolean.TYPE};
            } else {
                argType = null;
            }
        }

        public Schema getSchema()
        {
            return streamInfo.getProps().getSchema();
        }

        public StreamInfo getStreamInfo() {
            return streamInfo;
        }

        /**
         * Builds a target for this stream's path, passing the owning module as the enclosing
         * instance when the class needs one. Module.this must then be an instance of argType[0].
         * StreamBaseException is rethrown unchecked, so callers need no throws clause.
         */
        private StreamTarget newBaseTarget(boolean callStreamOutputs) {
            try {
                return needImplicitArg ?
                        (StreamTarget)Util.newInstanceForClass(streamTargetClass, argType, Module.this, streamInfo.getProps().getPath(), callStreamOutputs) :
                            (StreamTarget)Util.newInstanceForClass(streamTargetClass, streamInfo.getProps().getPath(), callStreamOutputs);
            } catch (StreamBaseException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Constructs a new stream target with an instance specified by the
         * sub-class. The sub-class must have a constructor that accepts a path
         * object and boolean.
         */
        public StreamTarget newCCStreamTarget() {
            // Uses the processor's target whenever a processor exists, whether the stream is input
            // or not; otherwise it builds a base target with callStreamOutputs false.
            if (outputStreamProcessor != null) {
                return outputStreamProcessor.asStreamTarget();
            }

            return newBaseTarget(false);
        }
       
        public StreamTarget newStreamTarget(boolean callStreamOutputs) {
            // Unlike newCCStreamTarget, the processor's target is used only for input streams. For
            // every other stream a new base target is built with the caller's flag, even if a
            // processor exists.
            if (outputStreamProcessor != null && streamInfo.isInputStream()) {
                return outputStreamProcessor.asStreamTarget();
            }

            return newBaseTarget(callStreamOutputs);
        }

        // Add an independent target that gets notified from the generated code
        //  when a stream receives a tuple.
        public void addStreamTarget(StreamTarget st) {
            // Targets added here are extra listeners kept in streamTargets; they are separate from
            // the targets returned by newStreamTarget.
            assert st != null;
            Msg.debug("Adding target: {0} -> {1}: {2}",
                    Module.this.getPath(), st.getPath(), st.getClass().getName());
            streamTargets.add(st);
        }

        public void removeStreamTarget(StreamTarget st) {
            // The result is checked only by the assertion, so with assertions off, removing a
            // target that is not present does nothing.
            boolean result = streamTargets.remove(st);
            assert result : Msg.format(
                    "Could not remove target {0} it was not in the list for stream {1}",
                            st.getClass().getName() ,streamInfo.getProps().getPath());
        }

        public OrderedHashSet<StreamTarget> getStreamTargets() {
            return streamTargets;
        }

        /**
         * Builds a processor for one strategy of this stream. A queue is created only for
         * dequeueable streams, and only a processor that got a queue becomes this stream's
         * outputStreamProcessor and is registered in the module's queues map.
         */
        public OutputStreamProcessor newOutputStreamProcessor(
                CaptureTransformStrategy cts,
                Module hostModule, 
                Class<?> outputStreamProcessorClass, 
                FSPredicateManager fspm, 
                OutputStreamProcessor[] allProcs) throws StreamBaseException {
            OutputQueue oq = null;

            // For a stream that is not dequeueable, oq stays null and the processor is built
            // without a queue.
            if (streamInfo.isDequeueable()) {
                oq = new OutputQueue(
                        Module.this.getEnv(), streamInfo, fspm);
            }

            // The first constructor parameter type is the host module's runtime class, and the
            // host module is passed as its value. That value also serves as the enclosing instance
            // for processors declared as inner classes of that module.
            // The arguments are matched by assignability, so a processor declared as an inner
            // class of the host module (whose hidden first parameter is the module's own class)
            // and the base processor (whose first parameter is Module) are both found; a null
            // queue fits either.
            OutputStreamProcessor osp = (OutputStreamProcessor)Util.newInstanceForClass(
                    outputStreamProcessorClass,
                            hostModule,
                            cts,
                            newBaseTarget(false),
                            this,
                            oq,
                            allProcs);

            // Every processor is recorded, with or without a queue, so that Module.shutdown closes
            // all of them.
            Module.this.outputStreamProcessors.add(osp);

            // The queue is keyed by its own path together with the strategy; getOutputQueue later
            // looks it up with the same (stream path, strategy) pair in the containing module.
            if (oq != null) {
                outputStreamProcessor = osp; 
                queues.put(Pair.create(oq.getPath(),cts), oq);
            }

            return osp;
        }

        @Override
        public String toString() {
            return streamInfo.getProps().getPath().toString();
        }

    }

    /** Describes an operator. */
    public static class OperatorInfo implements Serializable {
        private static final long serialVersionUID = 1170950866451661418L;

        private final Path path;
        private final String type;

        private static final String TYPE_JAVA = "java";
        private static final String TYPE_INPUT_ADAPTER = "input-adapter";
        private static final String TYPE_OUTPUT_ADAPTER = "output-adapter";

        /**
         * Creates an OperatorInfo instance.
         * @param path an operator path
         * @param type a StreamBase operator type
         */
        public OperatorInfo(Path path, String type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only the path, so two infos with the same path but different
            // types count as equal.
            return obj instanceof OperatorInfo && path.equals(((OperatorInfo) obj).path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
        
        @Override
        public String toString() {
            return path.toString();
        }

        /**
         * Returns the path for this operator.
         * @return the operator's path
         */
        public Path getPath() {
            return path;
        }

        /**
         * Returns this operator's StreamBase type.
         * @return this operator's StreamBase type
         */
        public String getType() {
            return type;
        }

        /**
         * Returns a flag indicating whether this operator is a java operator.
         * @return flag indicating whether this operator is a java operator
         */
        public boolean isJava() {
            // This is a substring test, while isCustomJavaOperatorType needs exact equality. A
            // type that merely contains the text counts here but not there.
            return type.contains(TYPE_JAVA);
        }

        public boolean isAdapter() {
            // Only the two exact adapter type strings match; this is the instance form of
            // isAdapterType.
            return type.equals(TYPE_INPUT_ADAPTER) || type.equals(TYPE_OUTPUT_ADAPTER);
        }

        /**
         * Returns a flag indicating whether the given StreamBase operator type 
         * represents a java operator.
         * @param type a StreamBase operator type
         * @return flag indicating whether the given type represents a java operator
         */
        public static boolean isCustomJavaOperatorType(String type) {
            return type.equals(TYPE_JAVA);
        }

        /**
         * Returns a flag indicating whether the given StreamBase operator type 
         * represents an adapter
         * @param type a StreamBase operator type
         * @return flag indicating whether the given type represents any adapter operator
         */
        public static boolean isAdapterType(String type) {
            return type.equals(TYPE_INPUT_ADAPTER) || type.equals(TYPE_OUTPUT_ADAPTER);
        }

    }

    /**
     * Default processor class. Because it is a non-static inner class, Module.this here is the
     * module passed as the enclosing instance, which newOutputStreamProcessor supplies as
     * hostModule. It is not necessarily the module that owns the StreamConnections.
     */
    public class ModuleOutputStreamProcessor extends OutputStreamProcessor {

        public ModuleOutputStreamProcessor(CaptureTransformStrategy cts, StreamTarget proxyTarget,
                                       StreamConnections streamConnections, OutputQueue oq, OutputStreamProcessor[] allProcs)
                                       throws StreamBaseException
        {
            super(Module.this, cts, proxyTarget, streamConnections, oq, allProcs);
        }

    }

    /**
     * Computes a possibly expensive string once, on the first call to
     * toString, and caches the result.
     */
    private static abstract class DeferredToString {
        /**
         * Cache filled on the first toString call. A null result from asString is not cached, so
         * asString would run again on the next call.
         */
        private String description = null;
        public abstract String asString();

        @Override
        public String toString() {
            if (description == null) {
                description = asString();
            }
            return description;
        }
    }

    /**
     * Without a capture manager the schema is returned as given. With one, the schema is first
     * renamed to schemaName and then mapped to its flattened external form for itemName.
     */
    private Schema getSchemaForParent(String itemName, String schemaName, Schema s) throws StreamBaseException {

        if (captureManager != null) {
            return captureManager.findExternalSchema(CaptureTransformStrategy.FLATTEN, itemName, new Schema(schemaName, s));
        } else {
            return s;
        }
    }

    /**
     * Precondition: this module has a capture manager, as the assertion requires. The step
     * transformer depends only on the strategy and the internal schema.
     */
    private FieldTransformer getTransformerToExternalForParent(
            String name, Schema internal) throws StreamBaseException {
        assert captureManager != null;
        return captureManager.getStepTransformerFromInternal(
                CaptureTransformStrategy.FLATTEN, internal);
    }

    /**
     * Collects one step transformer per level, walking from this module to the root, so the list
     * runs innermost first. For child, parent and root the order is [child step, parent step, root
     * step]. After each step, the schema and item name move on to the parent's external view; at a
     * level with no capture manager, the name becomes null.
     */
    protected FieldTransformer getTransformerToExternalForServer(
            String name, Schema internal) throws StreamBaseException {
        List<FieldTransformer> transformers = new ArrayList<FieldTransformer>();
        Schema scm = internal;
        
        // Each module in the chain must have a capture manager, because
        // getTransformerToExternalForParent asserts one.
        for (Module mod = this; mod != null; mod = mod.getParent()) {
            transformers.add(mod.getTransformerToExternalForParent(name, scm));
            if (mod.getCaptureManager() != null) {
                scm = mod.getCaptureManager().findExternalSchema(CaptureTransformStrategy.FLATTEN, name, scm);
                name = mod.getCaptureManager().getOutsideName(name);
            } else {
                name = null;
            }
        }
        
        return IDataClassBase.combineTransformers(transformers);
    }

    /**
     * Mirror of getTransformerToExternalForParent: one level's flattening step, taken from the
     * external form back to the internal schema.
     */
    private FieldTransformer getTransformerToInternalForParent(Schema internal) throws StreamBaseException {
        assert captureManager != null;
        return captureManager.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, internal);
    }

    /**
     * Same upward walk as getTransformerToExternalForServer, but each step is inserted at the head
     * of the list. For child, parent and root the combined order is [root step, parent step, child
     * step], so the outermost form is converted inward first. A LinkedList keeps these head
     * inserts cheap.
     */
    protected FieldTransformer getTransformerToInternalForServer(
            String name, Schema internal) throws StreamBaseException {
        List<FieldTransformer> transformers = new LinkedList<FieldTransformer>();

        Schema scm = internal;
        for (Module mod = this; mod != null; mod = mod.getParent()) {
            transformers.add(0, mod.getTransformerToInternalForParent(scm));
            if (mod.getCaptureManager() != null) {
                scm = mod.getCaptureManager().findExternalSchema(CaptureTransformStrategy.FLATTEN, name, scm);
                name = mod.getCaptureManager().getOutsideName(name);
            } else {
                name = null;
            }
        }
        
        return IDataClassBase.combineTransformers(transformers);
    }
    
    /**
     * Provides access to the managed state stored under the given key
     * through <code>setManagedState()</code>.
     * 
     * @return previously persisted state, or null if there is none.
     * 
     * @see #setManagedState(String, Serializable)
     */
    public final Serializable getManagedState(String itemName)
    {
        // Reads under a read lock; when no OperatorState exists for the key, null is returned and
        // nothing is created.
        Optional<OperatorState> os = TransactionalMemory.getMemory(OperatorState.class, itemName, LockMode.READLOCK);
        if (os.isPresent()) {
            return os.get().getValue();
        }
        return null;
    }

    /**
     * Persists a small amount of serializable state in transactional memory
     * under the given key.
     * 
     * @param itemName the key to store the state under
     * @param state to persist
     * 
     * @see #getManagedState(String)
     */
    public final void setManagedState(
        String itemName, Serializable state)
    {
        // Creates the state object if it is missing. It is placed in this module's partition when
        // one was found by updateBackupInformation, otherwise under a fixed fallback name. An
        // existing object is updated in place.
        OperatorState os = TransactionalMemory.getOrCreateMemory(OperatorState.class,
            itemName, getPartition().orElse("__none_"));
        os.setValue(state);
    }

    /**
     * Sets the time service implementation of the container manager.
     * 
     * @param timeService implementation
     */
    public final void setTimeService(TimeService timeService)
    {
        // The service is stored on the container manager reached through the main module, so it
        // applies to the whole container. The argument must also implement TimeServiceInternal, or
        // the cast throws ClassCastException.
        getMainModule().getContainer().getContainerManager().setTimeService((TimeServiceInternal)timeService);
    }
   
    // Walks up the module hierarchy, mapping the schema to each parent's
    //   external form and updating the item name as it goes.
    public Schema getSchemaForServer(String itemName,
            String schemaName, Schema s) throws StreamBaseException {
        Schema ret = s;
        // Example: an item in a child with a capture manager is mapped there and renamed to its
        // outside name before the parent maps it. Once a level lacks a capture manager, the name
        // passed upward is null; that level returns the schema unchanged.
        for (Module mod = this; mod != null; mod = mod.getParent()) {
            ret = mod.getSchemaForParent(itemName, schemaName, ret);
            if (mod.getCaptureManager() != null) {
                itemName = mod.getCaptureManager().getOutsideName(itemName);
            } else {
                itemName = null;
            }
        }
        return ret;
    }
    
    /**
     * Per-module registry of named entities. Every map is synchronized. Lookups of multi-component
     * names are resolved from this module through getContainingModule and then handed to the
     * metadata of the module found.
     */
    public class MetaData implements SchemaUtil.SchemaProvider {

        /**
         * Named schemas only; schemas registered with an empty name are reachable just through
         * schemasByHash.
         */
        protected final Map<String, Schema> schemas =  Collections.synchronizedMap(new HashMap<String, Schema>());
        private static final String MINIMUM_DESCRIPTION = "<{0} name=\"{1}\"/>";
        /**
         * Keyed by stream name and strategy, so one stream has up to one StreamInfo per capture
         * strategy.
         */
        private final Map<Pair<String, CaptureTransformStrategy>, StreamInfo> streams =
            Collections.synchronizedMap(new HashMap<Pair<String, CaptureTransformStrategy>, StreamInfo>());
        /**
         * A TreeMap with a content comparator, so a freshly built byte array with the same bytes
         * finds the entry; a HashMap would compare arrays by identity.
         */
        private final Map<byte[], StreamInfo> streamsByHash =
                Collections.synchronizedMap(new TreeMap<byte[], StreamInfo>(new Util.ByteArrayComparator()));
        private final Map<byte[], Schema> schemasByHash =
                Collections.synchronizedMap(SchemaUtil.newSchemaMap());
        private final Map<String, OperatorInfo> operators = Collections.synchronizedMap(new TreeMap<String, OperatorInfo>());
        private final Set<String> windowSpecs = Collections.synchronizedSet(new TreeSet<String>());
        /**
         * One description object may be stored under several keys (plain name and hex hash).
         * dumpMetaData therefore removes duplicates by their text.
         */
        private final Map<String, DeferredToString> descriptions = Collections.synchronizedMap(
                new HashMap<String, DeferredToString>());
        private final Map<String, String> moduleScopeParameters = 
            Collections.synchronizedMap(new HashMap<String, String>());
        private final Map<String, String> containerScopeParameters = 
            Collections.synchronizedMap(new HashMap<String, String>());
        private String appName;

        private void addDescription(String name, DeferredToString description) {
            descriptions.put(name, description);
        }

        /**
         * Registers the stream once per capture strategy. A strategy whose inflateSchema throws is
         * skipped completely and gets no connections, info or descriptions. Connections are
         * recorded for every other strategy, but metadata only for streams that pass the
         * visibility test below.
         */
        public void addStream(
            String name, String schemaName, Schema baseSchema, boolean isInputStream, boolean isOutputStream,
            boolean isDequeueable, boolean isInternallyGenerated, boolean hasMultipleTargets, Scope scope,
            Class<? extends Enqueuer> enqueuerClass, String connection,
            String connectionWhere, Class<? extends StreamTarget> targetClass) throws StreamBaseException
        {
            for(CaptureTransformStrategy cts: CaptureTransformStrategy.values()) {
                String qualifiedStreamName = getPath().child(name).toString();
                baseSchema = new Schema(schemaName, baseSchema);
                Schema inflatedSchema = null;
                try
                {
                    inflatedSchema = CaptureManager.findCaptureManager(Module.this).inflateSchema(cts, baseSchema, name);
                }
                catch (StreamBaseException sbEx)
                {
                    continue;
                }
                // The enqueuer is built reflectively from (module, name, strategy) with no
                // enclosing instance, so a non-static inner class could not be constructed.
                assert enqueuerClass == null ||
                       enqueuerClass.getEnclosingClass() == null 
                       || Modifier.isStatic(enqueuerClass.getModifiers()) :
                        "sub-class of Enqueuer MUST NOT be a non-static inner class";
    
                // An enqueuer is built for every strategy that inflates, but init is called on it
                // only when the stream is also registered in the metadata below.
                Enqueuer enqueuer = enqueuerClass != null ? 
                        Util.newInstanceForClass(enqueuerClass, Module.this, name, cts) : null;
    
                StreamProperties props = new StreamProperties(
                        new Path(qualifiedStreamName),
                        inflatedSchema,
                        isInputStream, 
                        isOutputStream,
                        cts
                        );
    
                StreamInfo streamInfo =
                    new StreamInfo(
                            Module.this, 
                            props,
                            isDequeueable,
                            isInternallyGenerated,
                            hasMultipleTargets,
                            scope,
                            enqueuer, connection, connectionWhere
                            );
    
                StreamConnections streamConnections =
                    new StreamConnections(streamInfo, targetClass);
    
                Pair<String, CaptureTransformStrategy> p = Pair.create(name, cts);
    
                // Connections are stored for every stream, including internal ones that the
                // condition below leaves out of the metadata maps.
                Module.this.streamConnections.put(p, streamConnections);
    
                // Only dequeueable, input or output streams are entered in the lookup maps, unless
                // trace generation is on, in which case every stream is.
                if(isDequeueable || isInputStream || isOutputStream ||
                  TraceOptions.shouldGenerate()) {
                    streams.put(p, streamInfo);
                    // The hash array is cloned so that the map key cannot change if the array held
                    // by props is later modified.
                    streamsByHash.put(props.getHash().clone(), streamInfo);
                    // Passing a null name registers the inflated schema by hash only and leaves
                    // the named map and the type-check environment untouched.
                    addSchema(null, inflatedSchema);
    
                    final StreamProperties theProps = props;
                    DeferredToString description = new DeferredToString() {
                        public String asString() {
                            return Xml.serialize(theProps.as_xml(true), true);
                        }
                    };
    
                    // Register under the plain stream name only for the first non-RAW strategy
                    if(cts != CaptureTransformStrategy.RAW &&
                        !descriptions.containsKey(Util.forceValidIdentifier(name))) {
                        addDescription(Util.forceValidIdentifier(name), description);
                    }
                    // The hex-hash key is added for every registered strategy, so each strategy's
                    // variant has its own description by hash.
                    addDescription(Util.toHexString(theProps.getHash()), description);
    
                    if(enqueuer != null) {
                        enqueuer.init();
                    }
                }
            }
        }

        /**
         * Wraps baseSchema under the given name. A non-empty name also enters the named map and
         * the shared type-check environment, where updateEnv keeps the first schema registered
         * under a name. Every schema is indexed by a cloned hash.
         */
        public void addSchema(String name, Schema baseSchema) {
            final Schema s = new Schema(name, baseSchema);

            if (!Util.isEmpty(name)) {
                schemas.put(name, s);
                updateEnv(name, s);
            }

            schemasByHash.put(s.getHash().clone(), s);

            DeferredToString description = new DeferredToString() {
                public String asString() {
                    return Xml.serialize(s.as_xml(true), true);
                }
            };

            if (!Util.isEmpty(s.getName())) {
                addDescription(Util.forceValidIdentifier(name), description);
            }
            addDescription(Util.toHexString(s.getHash()), description);
        }

        /**
         * Registers a lazily built description. A caller-supplied description wins; otherwise the
         * first toString builds a data element holding the table's visible schema and its
         * primary-key schema.
         */
        public void addTable(final String name, final String description) {
            addDescription(name, new DeferredToString() {
                @Override
                public String asString() {
                    if (description != null) {
                        return description;
                    }

                    String str = null;
                    try {
                        // The FLATTEN view is used, so a table whose schema has captures is
                        // described through its mapped proxy table.
                        RuntimeTable table = getTable(name, CaptureTransformStrategy.FLATTEN);
                        Document doc = Xml.newDocument();
                        Element dataElement = doc.createElement("data");
                        dataElement.setAttribute("name", name);

                        // add the schemas
                        Schema schema = table.getVisibleSchema();
                        schema.setDescription("table-schema");
                        schema.as_xml(dataElement);
                        TableIndex primaryIndex = table.getPlannableTable().getPrimaryIndex();
                        Schema keySchema = primaryIndex.getKeySchema();
                        keySchema.setDescription("primary-key");
                        keySchema.as_xml(dataElement);

                        str = Xml.serialize(dataElement, true);
                    } catch (StreamBaseException e) {
                        Msg.debug(e);
                    }
                    if (str == null) { // If there was an exception then we set it to something simple
                        str = Msg.format(MINIMUM_DESCRIPTION,
                                "data", name);
                    }
                    return str;
                }
            });
        }

        /**
         * Window specs get only the minimal element, for example <window name="w1"/> for a window
         * named w1.
         */
        public void addWindow(String name) {
            windowSpecs.add(name);
            addDescription("window", name, null);
        }

        public void addOperator(String name, String type) {
            addOperator(name, type, "");
        }

        /**
         * The operator map keeps the raw name, while the description key uses the escaped and
         * identifier-forced name. An explanation that already parses as XML is embedded as markup;
         * any other text is escaped first.
         */
        public void addOperator(String name, String type, String explanation) {
            Path p = getPath().child(name);
            operators.put(name, new OperatorInfo(p, type));

            name = Xml.xmlEscape(name);
            // IOUtils.toInputStream turns the explanation into a stream so that it can be tested
            // for being well-formed XML.
            if (!Xml.isXml(IOUtils.toInputStream(explanation))) {
                explanation = Xml.xmlEscape(explanation);
            }
            addDescription(
                    "operator",
                    Util.forceValidIdentifier(name),
                    Msg.format(
                            "<operator name=\"{0}\" type=\"{1}\">{2}</operator>",
                            name, type, explanation)
                    );
        }

        /**
         * A null description yields the minimal element built from type and name. For example,
         * type operator and name op1 give <operator name="op1"/>.
         */
        public void addDescription(final String type, final String name, final String description) {
            addDescription(name, new DeferredToString() {
                @Override
                public String asString() {
                    return description == null ? Msg.format(MINIMUM_DESCRIPTION,
                            type, name) : description;
                }
            });
        }
        
        public void addModuleScopeParameter(String name, String value)
        {
            moduleScopeParameters.put(name, value);
        }
        
        public void addContainerScopeParameter(String name, String value)
        {
            containerScopeParameters.put(name, value);
        }

        /**
         * A single-component name is checked in this module only. A longer name such as sub.op
         * resolves module sub from this module and then checks op there; an unresolvable module
         * gives false.
         */
        public boolean containsOperator(String name) {
            if (Path.isSingleComponent(name)) {
                return operators.containsKey(name);
            } else {
                Path p = new Path(name);
                Module m = getContainingModule(p);
                return m == null ? false : m.getMetaData().containsOperator(Util.forceValidIdentifier(p.getLastComponent()));
            }
        }

        public StreamInfo getStream(String streamName, CaptureTransformStrategy strategy) {
            return getStream(new Path(Util.forceValidIdentifier(streamName)), strategy);
        }

        /**
         * Looks up metadata by path. Returns null if it can't be found.
         */
        public StreamInfo getStream(Path streamPath, CaptureTransformStrategy strategy) {
            // A one-component path is looked up locally; a longer path is resolved to its
            // containing module, and the last component is looked up there.
            if (streamPath.getNumComponents() == 1) {
                String streamPathStr = streamPath.toString();
                return getStreamInternal(streamPathStr, strategy);
            } else {
                Module m = getContainingModule(streamPath);
                return m == null ? null : m.getMetaData().getStreamInternal(streamPath.getLastComponent(), strategy);

            }
        }

        /**
         * Falls back to a table of the same name when no stream matches. A new TableStreamInfo
         * wrapper is built on every such lookup. A lookup error is printed and the result stays
         * null.
         */
        private StreamInfo getStreamInternal(String streamPathStr, CaptureTransformStrategy strategy) {
            StreamInfo streamInfo = streams.get(Pair.create(Util.forceValidIdentifier(streamPathStr), strategy));
            if (streamInfo == null) {
                try {
                    RuntimeTable table = getTable(streamPathStr, strategy);
                    if (table != null) {
                        // Return the table's stream info wrapper
                        streamInfo = new TableOutputQueue.TableStreamInfo(Module.this, table);
                    }
                } catch (StreamBaseException e) {
                    e.printStackTrace();
                }
            }
            return streamInfo;
        }


        /**
         * Searches this module first, then each child in insertion order, each child searching its
         * own subtree the same way. The first match wins.
         */
        public StreamInfo getStreamByHash(byte[] hash) {
            StreamInfo info = streamsByHash.get(hash);
            if (info == null) {
                for (Module m : modules.values()) {
                    info = m.getMetaData().getStreamByHash(hash);
                    if (info != null) {
                        break;
                    }
                }
            }
            return info;
        }

        /**
         * A null name yields null. A dotted name is resolved through the containing module, as in
         * containsOperator.
         */
        public Schema getSchema(String name) {
            if (name == null) return null;
            Schema schema;
            if (Path.isSingleComponent(name)) {
                schema = schemas.get(name);
            } else {
                Path p = new Path(name);
                Module m = getContainingModule(p);
                schema = m == null ? null : m.getMetaData().getSchema(Util.forceValidIdentifier(p.getLastComponent()));
            }

            return schema;
        }

        public Schema getNamedSchema(String name) {
            return getSchema(name);
        }

        public Schema getSchemaByHash(byte[] hash) {
            Schema s = schemasByHash.get(hash);
            if (s == null) {
                for (Module m : modules.values()) {
                    s = m.getMetaData().getSchemaByHash(hash);
                    if(s != null) {
                        break;
                    }
                }
            }
            return s;
        }

        /**
         * The deep form gathers the non-deep result of every module returned by getAllModules,
         * including this one and parallel subtrees.
         */
        public Collection<Path> getSchemaPaths(boolean deep) {
            synchronized (schemas) {
                if (deep) {
                    ArrayList<Path> ret = new ArrayList<Path>();
                    for (Module m : getAllModules()) {
                        ret.addAll(m.getMetaData().getSchemaPaths(false));
                    }
                    return ret;
                } else {
                    return Util.transform(schemas.values(), new Converter<Path, Schema>() {
                        public Path convert(Schema input) {
                            return getPath().child(input.getName());
                        }
                    });
                }
            }
        }

        /**
         * Returns StreamInfo objects with no capture transform strategy restriction.
         */
        public Collection<StreamInfo> getStreams(boolean deep) {
            return getStreams(deep, null);
        }
        /**
         * Both branches walk every module from getAllModules. deep keeps streams of any scope,
         * while the shallow form keeps only PUBLIC ones. A null strategy matches every strategy.
         */
        public Collection<StreamInfo> getStreams(boolean deep, CaptureTransformStrategy transformStrategy) {
            synchronized (streams) {
                ArrayList<StreamInfo> ret = new ArrayList<StreamInfo>();
                Module[] modules = getAllModules();

                if (deep) {
                    for (Module m : modules) {
                        for (StreamInfo s : m.getMetaData().streams.values()) {
                            if (transformStrategy == null || transformStrategy == s.getProps().getCaptureTransformStrategy()) {
                                ret.add(s);
                            }
                        }
                    }
                } else {
                    for (Module m : modules) {
                        for (StreamInfo s : m.getMetaData().streams.values()) {
                            if (s.getScope() == Scope.PUBLIC &&
                                (transformStrategy == null || transformStrategy == s.getProps().getCaptureTransformStrategy())) {
                                ret.add(s);
                            }
                        }
                    }
                }
                return ret;
            }
        }

        /**
         * A null or empty type matches every operator; otherwise the type must match exactly.
         */
        public Collection<OperatorInfo> getOperatorInfoForType(
                String type, boolean deep) {
            synchronized (operators) {
                if (deep) {
                    ArrayList<OperatorInfo> ret = new ArrayList<OperatorInfo>();
                    for (Module m : getAllModules()) {
                        ret.addAll(m.getMetaData().getOperatorInfoForType(type,
                                false));
                    }
                    return ret;
                } else {
                    Collection<OperatorInfo> ret = new ArrayList<OperatorInfo>();
                    for (OperatorInfo opInfo : operators.values()) {
                        if (Util.isEmpty(type)
                                || type.equals(opInfo.getType())) {
                            ret.add(opInfo);
                        }
                    }
                    return ret;
                }
            }
        }
        
        public Collection<Path> getWindowSpecPaths(boolean deep) {
            synchronized (windowSpecs) {
                if (deep) {
                    ArrayList<Path> ret = new ArrayList<Path>();
                    for (Module m : getAllModules()) {
                        ret.addAll(m.getMetaData().getWindowSpecPaths(false));
                    }
                    return ret;
                } else {
                    return Util.transform(windowSpecs, new Converter<Path, String>() {
                        public Path convert(String input) {
                            return getPath().child(input);
                        }
                    });
                }
            }
        }

        /**
         * concreteOnly is passed to getTableNames, which keeps only tables whose isConcrete is
         * true.
         */
        public Collection<Path> getTablePaths(boolean deep, boolean concreteOnly) {
            ArrayList<Path> ret = new ArrayList<Path>();
            if (deep) {
                for (Module m : getAllModules()) {
                    ret.addAll(m.getMetaData().getTablePaths(false, concreteOnly));
                }
            } else {
                String[] names = getTableNames(concreteOnly);
                for (String name : names) {
                    ret.add(getPath().child(name));
                }
            }
            return ret;
        }

        public Collection<Path> getTablePaths(boolean deep) {
            return getTablePaths(deep, false);
        }

        /**
         * Returns the description of the named entity, or null if there is none.
         */
        public String getDescription(String name) {
            // A direct key lookup comes first. If it misses and the name, once unwrapped from its
            // exotic-identifier form, is hex, the unwrapped form is tried, so a quoted hash still
            // finds its description.
            if (Path.isSingleComponent(name)) {
                DeferredToString d = descriptions.get(name);
                if (d == null && Util.isHexString(Util.unwrapExoticIdentifier(name))) {
                    d = descriptions.get(Util.unwrapExoticIdentifier(name));
                }
                return d == null ? null : d.toString();
            } else {
                Path p = new Path(name);
                Module m = getContainingModule(p);
                return m == null ? null : m.getMetaData().getDescription(Util.forceValidIdentifier(p.getLastComponent()));
            }
        }
        
        public Map<String, String> getModuleScopeParameters()
        {
            return moduleScopeParameters;
        }
        
        public Map<String, String> getContainerScopeParameters()
        {
            return containerScopeParameters;
        }
        
        /**
         * Gets the type of the named operator.  The operator must exist.
         * @param operatorName
         */
        public String getOperatorType(String operatorName)
        {
            // Precondition: the operator is registered. With assertions off, an unknown name
            // throws NullPointerException instead.
            OperatorInfo info = operators.get(operatorName);
            assert info != null :  Msg.format("cannot find operator info for operator {0}", operatorName);
            return info.getType();
        }

        /**
         * Returns the EntityType of the named entity in this module, or null if it is not found.
         */
        public EntityType contains(String name) {
            // Checks run in a fixed order, so a name used by both a stream and a schema reports
            // STREAM. Only the RAW-strategy stream key is consulted. A name that is not valid hex
            // ends the hash lookup with null.
            if (streams.containsKey(Pair.create(name, CaptureTransformStrategy.RAW))) {
                return EntityType.STREAM;
            } else if (schemas.containsKey(name)) {
                return EntityType.SCHEMA;
            } else if (operators.containsKey(name)) {
                return EntityType.OPERATOR;
            } else if (windowSpecs.contains(name)) {
                return EntityType.WINDOW_SPEC;
            } else {
                try {
                    byte[] hex = Util.fromHexString(name);
                    if (streamsByHash.containsKey(hex)) {
                        return EntityType.STREAM;
                    } else if (schemasByHash.containsKey(hex)) {
                        return EntityType.SCHEMA;
                    } else {
                        return null;
                    }
                } catch (IllegalArgumentException e) {
                    Msg.debug(e);
                    return null;
                }
            }
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        /**
         * Checks if operator is of java type. Requires that the operator actually exists
         */
        public boolean isJava(String operatorName) {
            // Throws NullPointerException for an unknown operator; getCaretaker checks
            // containsOperator before calling this or isAdapter.
            return operators.get(operatorName).isJava();
        }

        public boolean isAdapter(String operatorName) {
            return operators.get(operatorName).isAdapter();
        }

    }

    /**
     * One pending deadlock per thread id. The map is concurrent because stash and check calls come
     * from different threads.
     */
    private final Map<Long,DeadlockError> pendingDeadlocks =
		new ConcurrentHashMap<Long,DeadlockError>();
    private final Map<String, DynvarSetter> dynamicVariableSetters =
        new HashMap<String, DynvarSetter>();
    private final Module parent;
    private final ParallelModule parallelRoot;
    private final MainModule main;
    final String name;
    /**
     * Shared with the parent unless this module is a ParallelModule or has no parent; see the
     * constructor.
     */
    public final ProfileState profileState;
    private final List<OutputStreamProcessor> outputStreamProcessors =
        Collections.synchronizedList(new ArrayList<OutputStreamProcessor>());
    /**
     * Insertion order fixes the order in which closeQueues and notifyOutputQueues visit queues.
     */
    private final LinkedHashMap<Pair<Path, CaptureTransformStrategy>, OutputQueue> queues =
        new LinkedHashMap<Pair<Path, CaptureTransformStrategy>, OutputQueue>();
    private final Map<Pair<String, CaptureTransformStrategy>, StreamConnections> streamConnections =
        Collections.synchronizedMap(new HashMap<Pair<String, CaptureTransformStrategy>, StreamConnections>());
    /**
     * Single reused buffer; getTupleStringBuilder clears it, so a caller must finish with it
     * before the next call.
     */
    private final StringBuilder tupleStringBuilder = new StringBuilder();
    private final Path path;
    /**
     * Children keyed by name. Insertion order fixes the order of getChildren, start, stop,
     * statistics and getAllModules.
     */
    private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    private final CaptureManager captureManager;
    /**
     * These HA fields are filled by updateBackupInformation; they stay empty when no policy
     * applies or a step fails.
     */
    private Optional<String> dataDistributionPolicy = Optional.empty();
    private Optional<String> availabilityZone = Optional.empty();
    private Optional<String> partition = Optional.empty();
    private final List<String> backupNode = new ArrayList<String>();

    public final MetaData metaData = new MetaData();
    private final Map<String, OperatorCaretakerImpl> javaOperators =
        Collections.synchronizedMap(new LinkedHashMap<String, OperatorCaretakerImpl>());
    private final Map<String, Map<String, String>> javaOperatorParams =
        Collections.synchronizedMap(new HashMap<String, Map<String,String>>());
    private final List<StreamTarget> callQueues = new ArrayList<StreamTarget>();
    private final Map<String, SimpleExprsCalculator> exprEvaluators =
        new HashMap<String, SimpleExprsCalculator>();
    private Map<String, RuntimeTable> tables = Collections.synchronizedMap(new HashMap<String, RuntimeTable>());
    /**
     * Memoized capture-mapping proxies for getTable, keyed by table name and strategy.
     */
    private Map<Pair<String, CaptureTransformStrategy>, RuntimeTable> cachedMappedTables =
            Collections.synchronizedMap(new HashMap<Pair<String, CaptureTransformStrategy>, RuntimeTable>());
    private final String fullyQualifiedTypeName;
    /**
     * Set by getTransactionalMemory when an existing object was found.
     */
    private boolean recovered = false;
    protected final HasErrorListener hasErr;

    /**
     * Used only for DUMMY_MODULE. It gives a single-component path, a capture manager built from
     * nulls, and null main, root, profile and error listener.
     */
    private Module() {
        name = "<UNKNOWN>";
        fullyQualifiedTypeName = "<UNKNOWN>";
        parent = null;
        captureManager = new CaptureManager(null, null);
        path = new Path(name);
        parallelRoot = null;
        profileState = null;
        main = null;
        hasErr = null;
    }

    /**
     * Derives all structural links from the parent, so the parent must be fully built first. Only
     * a MainModule may have no parent; any other module without one is rejected.
     */
    protected Module(
        String name,
        String fullyQualifiedTypeName,
        Module parent,
        CaptureManager captureManager)
    {
        this.name = name;
        this.fullyQualifiedTypeName = fullyQualifiedTypeName;
        this.parent = parent;
        this.captureManager = captureManager;
        if (parent == null) {
            this.path = new Path(name);
        } else {
            this.path = parent.getPath().childPath(name);
        }

        Msg.debug("module: path: {0}", path);

        // The instanceof tests see the runtime class even though subclass constructors have not
        // yet run. A ParallelModule is therefore its own root with its own profile state, and
        // other modules inherit both from the parent.
        if (this instanceof ParallelModule) {
            this.parallelRoot = (ParallelModule) this;
            this.profileState = new ProfileState(path);
        } else if (parent != null) {
            this.parallelRoot = parent.getParallelRoot();
            this.profileState = parent.profileState;
        } else {
            this.profileState = new ProfileState(path);
            this.parallelRoot = null;
        }

        if (this instanceof MainModule) {
            this.main = (MainModule) this;
        } else {
            if (parent == null) {
                throw new IllegalArgumentException("No parent specified for non-MainModule");
            }
            this.main = parent.getMainModule();
        }
        // Every module built through this constructor gets its own listener; only the dummy module
        // leaves it null.
        hasErr = new HasErrorListener();
    }

    public String getPathString() {
        return path.toString();
    }

    /**
     * Records the last reported error and throws it on request.
     */
    static class HasErrorListener implements RuntimeEnv.ErrorListener {
        private EvalException lastSeen = null;

        public void error(EvalException e) {
            lastSeen = e;
        }

        /**
         * @param e the EvalException of interest.
         * @return the action based on order of priority : action, type, class
         *         specified by.
         */

        private static Errors.Action getAction(EvalException e) {
            // The precedence is: an explicit action name first, then the action of the error type,
            // then the action configured for the exception class.
            Errors.Action action;
            if (e.getAction() != null) {
                action = Errors.getAction(e.getAction());
            } else if (e.getType() != null) {
                action = Errors.getType(e.getType()).getAction();
            } else {
                action = Errors.forClass(e.getClass()).getAction();
            }
            return action;
        }

        /**
         * Throw an InvocationRunException if seen.
         */
        private void checkExceptions() throws Transaction.InvocationRunException {
            // The field is cleared before throwing, so each recorded error is thrown once.
            if (lastSeen != null) {
                assert(! Errors.Action.IGNORE.equals(getAction(lastSeen))) : " did not expect IGNORE as action";
                Msg.debug("throw InvocationRunException: {0}", lastSeen.getLocalizedMessage());
                Transaction.InvocationRunException toThrow = new Transaction.InvocationRunException(lastSeen.getLocalizedMessage(), lastSeen);
                lastSeen = null;
                throw toThrow;
            }
        }
    }

    /**
     * Throws a pending deadlock or the last reported error, if any.
     */
    public void checkExceptions() throws EvalException {
        // A stashed deadlock is thrown before any recorded error, and in that case the recorded
        // error stays for a later call.
        checkPendingDeadlock();
        if (hasErr != null) {
            hasErr.checkExceptions();
        }
    }

	/**
	 * Takes the current thread's entry and removes it before throwing, so each stashed deadlock is
	 * thrown only once.
	 */
	public void checkPendingDeadlock() {
		Long threadId = Thread.currentThread().getId();
        if(pendingDeadlocks.containsKey(threadId)) {
            DeadlockError toThrow = pendingDeadlocks.get(threadId);
            pendingDeadlocks.remove(threadId);
            throw toThrow;

        }

	}

	public boolean pendingDeadlock() {
        return pendingDeadlocks.containsKey(Thread.currentThread().getId());
	}

    /**
     * Returns the fully qualified name of this module inside the container.
     */
    public String getPathStringNoContainer() {
        // Drops the container component. For example, a path with components [c, a, b] yields the
        // text of [a, b], and a one-component path yields the empty string.
        String value;
        if (path.getNumComponents() == 1) {
            value = "";
        } else {
            value = path.getAllButFirstComponent().toString();
        }
        return value;
    }

    public String getContainerString() {
        return path.getFirstComponent().toString();
    }

    public MainModule getMainModule() {
        return main;
    }

    public ParallelModule getParallelRoot() {
        return parallelRoot;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public StreamConnections getStreamConnections(String streamName, CaptureTransformStrategy cts) {
        return streamConnections.get(Pair.<String, CaptureTransformStrategy>create(Util.forceValidIdentifier(streamName), cts));
    }

    public StreamConnections getStreamConnections(Path streamPath, CaptureTransformStrategy cts) {
        if (streamPath.getNumComponents() == 1) {
            return getStreamConnections(streamPath.toString(), cts);
        } else {
            Module m = getContainingModule(streamPath);
            return m == null ? null : m.getStreamConnections(Util.forceValidIdentifier(streamPath.getLastComponent()), cts);
        }
    }

    public String getName() {
        return name;
    }

    public RuntimeEnv getEnv() {
        assert(main != null) : this;
        return main.getEnv();
    }

    /**
     * Convenience method for retrieving the {@link OperatorResourceResolver} for this
     * module.
     *
     * @return operator resource resolver for this module
     */
    public OperatorResourceResolver getOperatorResourceResolver() {
        return main.getOperatorResourceResolver();
    }

    /**
     * Adds the given schema to the global compilation env if no schema of that name is there yet.
     */
    void updateEnv(String name, Schema scm) {
        // The environment is the main module's, so the first schema registered under a name wins
        // for the whole application.
        assert scm.getName() != null : "expected " + scm.toHumanString() + " to have name " + name + " but got none";
        TypecheckEnv typecheckEnv = getEnv().getTypecheckEnv();
        if (! typecheckEnv.hasNamedSchema(name)) {
            typecheckEnv.addNamedSchema(name, scm);
        }
    }

    public Module getParent() {
        return parent;
    }

    protected void addDynamicVariableSetter(String dynVarName, DynvarSetter setter) {
        dynamicVariableSetters.put(dynVarName, setter);
    }

    /** Returns the dynvar setter for the specified variable. */
    protected DynvarSetter getDynamicVariableSetter(String name) {
        return dynamicVariableSetters.get(name);
    }

    /**
     * Sets the specified variable.
     */
    public final void setDynamicVariable(final String dynvarName, Object dynvarValue) throws StreamBaseException
    {
        // If storage is transactional memory and no transaction is active, the setter runs inside
        // a new transaction. Otherwise it runs directly, either on heap storage or within the
        // caller's transaction. An unknown name is an error.
        final DynvarSetter setter = getDynamicVariableSetter(dynvarName);

        if (setter != null) {
            if (getStorageMethod().isTransactionalMemory() && !Transaction.isActive()) {
                new SetDynamicVariablesTransaction(setter, dynvarValue).executeTask();
            } else {
                setter.setVariable(dynvarValue);
            }
        } else {
            throw new EvalException(MessageFormat.format("Could not find module-scoped dynamic variable {0}", dynvarName));
        }

    }

    abstract public StorageMethod getStorageMethod();
    abstract public TransactionIsolationLevel getTransactionIsolationLevel();

    /**
     * Transaction that sets the dynvar
     */
    private class SetDynamicVariablesTransaction extends AbstractTransaction {
        /**
         * Runs the setter as one task, named after the module path and using the module's
         * isolation level.
         */
        final DynvarSetter setter;
        final Object obj;
        public SetDynamicVariablesTransaction(DynvarSetter setter, Object obj) {
            super("Dynvar setter from module: " + Module.this.getPathString(), Module.this.getTransactionIsolationLevel());
            this.setter = setter;
            this.obj = obj;
        }

        @Override
        public void executeTaskImpl() throws StreamBaseException {
            setter.setVariable(obj);
        }
    }

    public InternalTimer getDefaultTimer() {
        // Chooses the timer that matches the storage method.
        if (getStorageMethod().isTransactionalMemory()) {
            return getDtmTimer();
        } else {
            return getHeapTimer();
        }
    }

    public InternalTimer getHeapTimer() {
        return getParallelRoot().getHeapTimer();
    }

    /**
     * The assertion stops a ParallelModule from reaching this base version, which would call
     * itself through getParallelRoot and never return; the root must supply its own.
     */
    public InternalTimer getDtmTimer() {
        assert (! getParallelRoot().equals(this)) : this;
        return getParallelRoot().getDtmTimer();
    }

    /**
     * @return Returns a tuple containing the current value of the dynamic
     * variables registered for this module.
     */
    public abstract Tuple getDynamicVariables() throws TupleException;

    public abstract Tuple getConstants() throws TupleException;

    public abstract Schema getDynvarsSchema();

    public abstract Schema getConstantsSchema();

    public abstract DataClassBase getConstantsAsDCB();

    private DataClassBase dynvarDCB;

    /**
     * Provides a bit of memoization because DCB<->Tuple is expensive and we
     * don't know when they change. Use with caution.
     */
    public final DataClassBase getDynvarsAsDCB() throws StreamBaseException {
        // The data-class object is created once per module. Each call refills it from the current
        // dynamic-variable tuple inside a transaction and returns the same object, so callers
        // share it and see later refills. A null schema yields null.
        Schema dynvarScm = getDynvarsSchema();
        if (dynvarScm == null) {
            return null;
        }
        if (dynvarDCB == null) {
            dynvarDCB = DataClassFactories.getDataClass(dynvarScm);
        }
        new AbstractTransaction(getPathString() + "_getDynvarsAsDCB", getTransactionIsolationLevel())
        {
            public void executeTaskImpl() throws StreamBaseException {
                dynvarDCB.populateFromTuple(
                        null, getDynamicVariables(), getEnv());
            }
        }.executeTask();
        return dynvarDCB;
    }

    /**
     * Returns path of named entity taking into account module container nesting structure
     * Throws NoSuchComponentException if the name is not present.
     */
    public Path getPath(String entity) throws NoSuchComponentException {
        // Accepts only names that MetaData.contains recognizes: a RAW stream, schema, operator,
        // window spec, or a hex hash of a stream or schema.
        if (metaData.contains(entity) != null) {
            return path.child(entity);
        } else {
            throw new NoSuchComponentException(entity);
        }
    }

    public Path getPathUnchecked(String entity) {
        return path.child(entity);
    }

    public String getPathUncheckedString(String entity) {
        return path.child(entity).toString();
    }

    public Path getPath() {
        return path;
    }

    public String getSBMonitorPath(String operator) {
        return path.childString(operator);
    }

    @Override
    public String toString() {
        return getPath().toString();
    }

    public void addModule(Module subModule) {
        // A child with the same name as an existing one replaces it.
        modules.put(subModule.getName(), subModule);
    }

    public Module[] getChildren() {
        return modules.values().toArray(new Module[modules.size()]);
    }

    public Module getChild(String name) {
        return modules.get(name);
    }

    public Module[] getAllModules() {
        return getAllModules(true);
    }

    public Module[] getAllModules(boolean traverseParallel) {
        ArrayList<Module> ret = new ArrayList<Module>();
        addAllModules(ret, traverseParallel);
        return ret.toArray(new Module[ret.size()]);
    }

    CallQueueTarget getCallQueueTarget(Path path) {
        // Tries three lookups in order: a module at the full path, then a Java operator in this
        // module named by the last component, then the module containing the path. At least one
        // must succeed, as the assertion requires.
        CallQueueTarget result = null;
        result = getMainModule().getModule(path);
        if (result == null) {
            result = getJavaOperator(path.getLastComponent());
        }
        if (result == null) {
            result = getMainModule().getContainingModule(path);
        }
        assert (result != null) : Msg.format("Couldn''t find callqueuetarget: {0} in module {1}", path, getPath());
        return result;
    }

    public Module getModule(String name) {
        return getModule(new Path(name));
    }

    public Module getModule(Path p) {
        // Walks child maps from this module. A leading container component is skipped, then a
        // component equal to this module's name. If a component has no child, it is joined with
        // the next one by a dot and tried as a single child name. Example: from main module c, [c,
        // sub, x] descends sub then x; if sub is missing but a child named sub.x exists, that
        // child is used and both components are consumed.
        if (p == null || p.isEmpty() || p.equals(getPath())) {
            return this;
        } else {
            List<String> components = p.getComponents();
            int i;
            Module module = this;
            i = p.getFirstComponent().equals(getContainerString()) ? 1 : 0;
            i = module.getName().equals(components.get(i)) ? i + 1 : i;
            for (; i < components.size(); i++) {
                Module child = module.modules.get(components.get(i));
                if (child == null) {
                    if (i < components.size() - 1) {
                        child = module.modules.get(Util.join(".", Arrays.asList(components.get(i), components.get(i + 1))));
                        i++;
                    }
                    if (child == null) {
                        return null;
                    }
                }
                module = child;
            }

            return module;
        }
    }

    /**
     * Gets the module that directly contains the specified entity.
     * The full path of the entity (including parent modules) must
     * be specified.
     */
    public Module getContainingModule(Path entity) {
        // Drops the last component, so for a.b.t the module at a.b is returned, or null if that
        // module cannot be found.
        return getModule(entity.getAllButLastComponent());
    }

    public final String getFullyQualifiedTypeName() {
        return fullyQualifiedTypeName;
    }

    /**
     * Guarantees depth-first ordering of Module array.
     */
    private void addAllModules(List<Module> mods, boolean traverseParallel) {
        // Pre-order: each module comes before its descendants. When traverseParallel is false, a
        // ParallelModule child and its whole subtree are left out.
        mods.add(this);
        for (Module m : modules.values()) {
            if (!traverseParallel && (m instanceof ParallelModule)) {
                continue;
            }
            m.addAllModules(mods, traverseParallel);
        }
    }

    public void configureOperator(OperatorCaretakerImpl caretaker) throws StreamBaseException {
        // default state change timeout in milliseconds
        int stateChangeTimeout = 10000;
        // The timeout is 10000 ms unless the configuration file sets
        // server/operator-state-change-timeout-ms. The caretaker is stored under its name,
        // replacing any earlier one of that name.
        ConfFile confFile = getEnv().getConfFile();
        if (confFile != null) {
            stateChangeTimeout = confFile.getIntParameter(10000, 
                new String[] {"server", "operator-state-change-timeout-ms"});
        }
        caretaker.setStateChangeTimeout(stateChangeTimeout);

        javaOperators.put(caretaker.getName(), caretaker);
    }

    protected OperatorCaretakerImpl getJavaOperator(String name) {
        return javaOperators.get(name);
    }

    public final StatSnapshot createStatSnapshot(long time, StatsThread.StatTupleManager stm, int cycle) throws TupleException {
        // Builds one snapshot for this module, and the recursive overload fills it with this
        // module's and all descendants' statistics.
        StatSnapshot snapshot = StatSnapshot.createStatSnapshot(getName(), time, stm, cycle);
        createStatSnapshot(snapshot);
        return snapshot;
    }

    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        createStatSnapshotImpl(snapshot);

        for(StreamInfo info: metaData.streams.values()) {
            // Streams are counted only if dequeueable and in the main module, public, or visible
            // because intermediate dequeue is on. The value recorded is the last issued tuple id;
            // for example, a next id of 101 records 100.
            if(info.isDequeueable() && (this == getMainModule()
                    || info.getScope() == Scope.PUBLIC
                    || getEnv().intermediateStreamDequeueEnabled())) {
                snapshot.addStreamStat("stup", info.getProps().getHashObject().toString(), info.getNextTupleId() - 1);
            }
        }
        for (Module m : modules.values()) {
            m.createStatSnapshot(snapshot);
        }
    }

    protected abstract void createStatSnapshotImpl(StatSnapshot snapshot) throws TupleException;

    /**
     * Called when the container is shut down to clean up resources.
     */
    protected void shutdownImpl() {}

    // All levels do nothing by default.
    public void initImpl0() throws Exception {}
    public void initImpl1() throws Exception {}
    public void initImpl2() throws Exception {}
    public void initImpl3() throws Exception {}

    private Optional<OperatorCaretakerImpl> getCaretaker(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        // Returns the registered caretaker if there is one. An unknown operator raises
        // NoSuchComponentException. A known operator that is neither Java nor adapter is skipped
        // (empty result) when skipInvalidOperator is set. All remaining cases log and throw, with
        // a message that depends on the operator type.
        OperatorCaretakerImpl caretaker = javaOperators.get(operatorName);
        if (caretaker != null) {
            return Optional.of(caretaker);
        }

        Msg.debug("Can''t find operator {0} in module {1} in javaops {2}",
                operatorName, getPath(), javaOperators.keySet());

        // Reached only when no caretaker is registered. A name the operator metadata lacks is no
        // operator of this module at all (isJava and isAdapter require a known name).
        if (!metaData.containsOperator(operatorName)) {
            throw new NoSuchComponentException(NoSuchComponentException.OPERATOR, getPath().child(operatorName));
        }
        boolean isJavaOrAdapter = metaData.isJava(operatorName) || metaData.isAdapter(operatorName);
        if (!isJavaOrAdapter && skipInvalidOperator) {
            String type = metaData.getOperatorType(operatorName);
            Msg.debug("Skipping operator {0} of type {1} in module {2} in javaops {3}",
                    operatorName, type, getPath(), javaOperators.keySet());
            return Optional.<OperatorCaretakerImpl>empty();
        }

        String diagnostic = isJavaOrAdapter ?
                Msg.format("Operator {0} was not found.", getPath().child(operatorName)) :
                Msg.format(EXPECT_JAVA_OR_ADAPTER_OPERATOR, getPath().child(operatorName));
        Msg.error(diagnostic);
        throw new StreamBaseException(diagnostic);
    }

    private static final String EXPECT_JAVA_OR_ADAPTER_OPERATOR = "Operator {0} should be a java operator or embedded adapter.";
    public static final String STATE_CHANGE_SUCCESS = "state change success";
    private static final String COMMAND_DOES_NOTHING = "Operator {0} already in state {1}, state unchanged";

    // ================================================================================
    //  Direct method wrappers for use by commands
    // ================================================================================

    /**
     * Returns the named operator's parameters, or an empty array if the operator is skipped.
     */
    public String[] getOperatorProperties(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        Optional<OperatorCaretakerImpl> caretaker = getCaretaker(operatorName, skipInvalidOperator);
        // A skipped operator reports no parameters.
        return caretaker.isPresent() ? caretaker.get().getParameters() : new String[0];
    }

    public String getOperatorProperty(String operatorName, String propertyName, boolean skipInvalidOperator) throws StreamBaseException {
        Optional<OperatorCaretakerImpl> caretaker = getCaretaker(operatorName, skipInvalidOperator);
        // A missing caretaker or a missing value gives the empty string. A String[] value is
        // joined with commas, each element written by CSV.writeField.
        Object value =  caretaker.isPresent() ? caretaker.get().getParameter(propertyName) : null;
        if (value == null) {
            return "";
        } else if (value instanceof String[]) {
            StringBuilder buf = new StringBuilder();
            for (String v: (String[]) value) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                CSV.writeField(buf, CSV.DEFAULT_FORMAT, false, v, true);
            }
            return buf.toString();
        } else {
            return value.toString();
        }
    }

    public void setOperatorProperty(
        String operatorName, String displayName, String value, boolean skipInvalidOperator) throws StreamBaseException
    {
        // A skipped operator leaves everything unchanged. Otherwise the display name is mapped to
        // the parameter name, the cached parameter map is updated, and the new value is applied to
        // the caretaker.
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return;
        }

        OperatorCaretakerImpl caretaker = caretakerOption.get();

        Map<String, String> opParams = getOperatorParams(operatorName);
        String paramName = caretaker.getParameterName(displayName);
        opParams.put(paramName, value);
        caretaker.setParameter(paramName, value);
    }

    Map<String, String> getOperatorParams(String operatorName) {
        // The map is created and filled once per operator, under the lock of javaOperatorParams.
        // It is filled by calling the public method whose name
        // JavaGenerator.genCreateOperatorParamsName gives, reflectively with the map as its single
        // argument. Every reflective failure becomes a RuntimeException.
        synchronized (javaOperatorParams) {
            Map<String, String> opParams = javaOperatorParams.get(operatorName);
            if (opParams == null) {
                opParams = new LinkedHashMap<String, String>();
                javaOperatorParams.put(operatorName, opParams);
                try {
                    Method opParamsMethod = getClass().getMethod(JavaGenerator.genCreateOperatorParamsName(operatorName),
                            new Class<?>[] { Map.class });
                    opParamsMethod.invoke(this, new Object[] {opParams});
                } catch (SecurityException e) {
                    throw new RuntimeException("Unable to invoke operator params method",e);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException("Unable to invoke operator params method",e);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Unable to invoke operator params method",e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unable to invoke operator params method",e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Unable to invoke operator params method",e);
                }
            }
            return opParams;
        }
    }

    /**
     * @return string message indicating the result, else empty.
     */
    public Optional<String> shutdownOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException
    {
        // A skipped operator counts as success. An operator already shut down returns the
        // no-change message and is not shut down again.
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        final OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (null != caretaker) {
            if (caretaker.getOperator().isShutdown()) {
                return Optional.of(Msg.format(COMMAND_DOES_NOTHING, operatorName, 
                        caretaker.getOperator().getStateAsString()));
            }
            caretaker.shutdown();
            return Optional.of(STATE_CHANGE_SUCCESS);
        }
        return Optional.empty();
    }

    /**
     * @return string message indicating the result of the restart.
     */
    public Optional<String> restartOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException
    {
        // Restart is allowed only from the shutdown or not-yet-started state. A running operator
        // returns the no-change message, and any other state throws.
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        final OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (!caretaker.getOperator().isShutdown() && !caretaker.getOperator().hasNotYetStarted()) {
            if (caretaker.getOperator().isRunning()) {
                return Optional.of(Msg.format(COMMAND_DOES_NOTHING, operatorName,
                        caretaker.getOperator().getStateAsString()));
            }

            throw new StreamBaseException(Msg.format("Operator {0} cannot be started because it is not initialized or shutdown. Current state is {1}.",
                    caretaker.getOperatorPath(), caretaker.getOperator().getStateAsString()));
        }
        
        try {
            // Calls the public method named by JavaGenerator.genInitOperatorName, passing false.
            // Every reflective failure becomes a RuntimeException naming the operator path.
            Method initMethod = getClass().getMethod(JavaGenerator.genInitOperatorName(operatorName),
                    new Class<?>[] { Boolean.TYPE });
            initMethod.invoke(this, new Object[] { Boolean.FALSE });
        } catch (SecurityException e) {
            throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
        }
        
        // The caretaker is looked up again rather than reused, so a caretaker registered under the
        // same name during the init call is the one started.
        OperatorCaretakerImpl operator = javaOperators.get(operatorName);
        try {
            // Runs the operator through each init-level method in the order of InitLevels.Blocks,
            // then resumes it and marks it to start with the application.
            for (InitLevels.Blocks b : InitLevels.Blocks.values()) {
                Util.invokeMethod(operator, b.getInitMethod());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
        }

        operator.resume(true);
        operator.getOperator().setStartWithApp(true);
        return Optional.of(STATE_CHANGE_SUCCESS);
    }

    public Optional<String> suspendOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException
    {
        // Only a running operator can be suspended. An already suspended one returns the no-change
        // message, and every other state throws.
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        final OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (null != caretaker) {
            if (caretaker.getOperator().isSuspended()) {
                return Optional.of(Msg.format(COMMAND_DOES_NOTHING, operatorName, 
                        caretaker.getOperator().getStateAsString()));
            }
            if (caretaker.getOperator().isRunning()) {
                caretaker.suspend(true);
                return Optional.of(STATE_CHANGE_SUCCESS);
            }

            throw new StreamBaseException(Msg.format("Operator {0} cannot be suspended because it is not running. Current state is {1}.",
                    caretaker.getOperatorPath(), caretaker.getOperator().getStateAsString()));
        }
        return Optional.empty();
    }

    public Optional<String> resumeOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException
    {
        // Only a suspended operator is resumed, and it is marked to start with the application. A
        // running one returns the no-change message, and every other state throws.
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        final OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (null != caretaker) {
            if (caretaker.getOperator().isRunning()) {
                return Optional.of(Msg.format(COMMAND_DOES_NOTHING, operatorName, 
                        caretaker.getOperator().getStateAsString()));
            }
            if (caretaker.getOperator().isSuspended()) {
                com.melnodor.sb.operator.Operator operator =  caretaker.getOperator();
                caretaker.resume(true);
                operator.setStartWithApp(true);
                return Optional.of(STATE_CHANGE_SUCCESS);
            }

            throw new StreamBaseException(Msg.format("Operator {0} cannot be resumed because it is not suspended. Current state is {1}.",
                    caretaker.getOperatorPath(), caretaker.getOperator().getStateAsString()));
        }
        return Optional.empty();
    }

    protected void shutdown() {
        // Processors are closed first, outside the lock. shutdownImpl then runs while holding the
        // parallel root's lock, which finally releases even if shutdownImpl throws.
        for(OutputStreamProcessor osp: outputStreamProcessors) {
            osp.close();
        }
        getParallelRoot().getLock().lock();
        try {
            shutdownImpl();
        } finally {
            getParallelRoot().getLock().unlock();
        }
    }

    /**
     * Reports operator states.
     * @param opStatuses to add states to
     */
    public void operatorStatus(List<String> opStatuses) {
        // Children report before this module's own operators, so descendants' entries come first.
        // Each entry has the form path=state.
        Msg.debug("{0}: operatorStatus", getPath());
        Module[] m = getChildren();
        for (Module mm : m) {
            mm.operatorStatus(opStatuses);
        }
        for (OperatorCaretakerImpl caretaker : javaOperators.values()) {
            opStatuses.add(Msg.format("{0}={1}",
                caretaker.getOperatorPath(), caretaker.getOperator().getStateAsString()));
        }
    }

    /**
     * Reports operator cluster aware states.
     * @param opClusterAware to add cluster aware states to
     */
    public void operatorClusterAware(List<String> opClusterAware) {
        // Same traversal as operatorStatus, but each entry holds the caretaker's cluster-aware
        // text.
        Msg.debug("{0}: operatorClusterAware", getPath());
        Module[] m = getChildren();
        for (Module mm : m) {
            mm.operatorClusterAware(opClusterAware);
        }
        for (OperatorCaretakerImpl caretaker : javaOperators.values()) {
            opClusterAware.add(Msg.format("{0}={1}",
                caretaker.getOperatorPath(), caretaker.getClusterAwareAsString()));
        }
    }

    /**
     * Reports operator display names.
     * @param opDisplayName to add display names to
     */
    public void operatorDisplayName(List<String> opDisplayName) {
        // Same traversal as operatorStatus, but each entry holds the operator's display name.
        Msg.debug("{0}: opDisplayName", getPath());
        Module[] m = getChildren();
        for (Module mm : m) {
            mm.operatorDisplayName(opDisplayName);
        }
        for (OperatorCaretakerImpl caretaker : javaOperators.values()) {
            opDisplayName.add(Msg.format("{0}={1}",
                caretaker.getOperatorPath(), caretaker.getOperator().getDisplayName()));
        }
    }

    /**
     * Starts processing data by the module structure. By default,
     * just notifies children to start.
     * <p>
     * This should take no parameters to indicate that this method can
     * be called repeatedly to start or restart processing.
     */
    protected void start() {
        try {
            // Children are started in insertion order from within one transaction. A failure to
            // run it is rethrown unchecked.
            new AbstractTransaction(getPathString() + "starting", getTransactionIsolationLevel())
            {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    Module[] modules = getChildren();
                    for (int i=0; i<modules.length; i++) {
                        modules[i].start();
                    }
                }
            }.executeTask();
        } catch (StreamBaseException e) {
            throw new StreamBaseRuntimeException("error starting modules", e);
        }
    }

    /**
     * Stops processing data by the module structure. Closes the output
     * queues, notifies children to stop, and clears the call queues and
     * stream connections.
     */
    protected void stop() {
        // Own queues close before the children stop. The call queues and connections are cleared
        // afterwards, so getStreamConnections returns null for every stream until addStream runs
        // again.
        closeQueues();
        Module[] modules = getChildren();
        for (int i=0; i<modules.length; i++) {
            modules[i].stop();
        }

        callQueues.clear();
        streamConnections.clear();
    }

    protected void suspend() {
        Module[] modules = getChildren();
        for (int i=0; i<modules.length; i++) {
            modules[i].suspend();
        }
    }

    protected void resume() {
        Module[] modules = getChildren();
        for (int i=0; i<modules.length; i++) {
            modules[i].resume();
        }
    }

    void remoteNodeActive(String remoteNodeName) {
        // These HA notifications reach only this module's own operators; they are not passed on to
        // child modules.
        for (OperatorCaretakerImpl caretaker : javaOperators.values()) {
            caretaker.remoteNodeActive(remoteNodeName);
        }
    }

    void remoteNodeUnavailable(String remoteNodeName) {
        for (OperatorCaretakerImpl caretaker : javaOperators.values()) {
            caretaker.remoteNodeUnavailable(remoteNodeName);
        }
    }

    void remoteQuorumLost(String availabilityZoneName, String reason) {
    	javaOperators.values().forEach(careTaker -> careTaker.remoteQuorumLost(availabilityZoneName, reason)); 
    }

    public void partitionActive(String name) {
        javaOperators.values().forEach(careTaker -> careTaker.partitionActive(name)); 
    }

    public void partitionNotActive(String name) {
        javaOperators.values().forEach(careTaker -> careTaker.partitionNotActive(name)); 
    }

    /**
     * Gets the output queue for the indicated stream or table.
     * 
     * @param stream
     *            queue or table
     * @return the output queue, or null if none is found
     */
    public final OutputQueue getOutputQueue(Path stream, CaptureTransformStrategy strategy) throws StreamBaseException {
        // The module containing the stream is resolved from this module. A stream queue is tried
        // first; if none exists, a table of the same last name is wrapped in a new
        // TableOutputQueue on each call. The result is null when neither exists.
        Module module = getContainingModule(stream);
        OutputQueue result = null;
        if (module != null) {
            result = module.queues.get(Pair.create(stream, strategy));
            if (result == null) {
                // Check on the table if none found for streams.
                RuntimeTable table = module.getTable(stream.getLastComponent(), strategy);
                if (table != null) {
                    result = new TableOutputQueue(module, table, getEnv());
                }
            }
        }
        return result;
    }

    /**
     * Returns paths to all queues of this module and its children.
     */
    public final Set<Path> getOutputQueueNames() {
        // Sorted set of queue paths. With intermediate dequeue on, every module's queues are
        // listed. Otherwise all main-module queues are listed, and elsewhere only queues of PUBLIC
        // streams.
        TreeSet<Path> ret = new TreeSet<Path>();
        Module[] modules = getAllModules();
        if (getEnv().intermediateStreamDequeueEnabled()) {
            // if intermediate stream dequeue is enabled, we iterate
            // over all modules, and list all queues
            for (Module m : modules) {
                for (Pair<Path, CaptureTransformStrategy> p: m.queues.keySet()) {
                    ret.add(p.getFirst());
                }
            }
        } else {
            // otherwise, we iterate over all modules, but
            // only list top-level and public streams
            for (Module m : modules) {
                if (m == getMainModule()) {
                    for (Pair<Path, CaptureTransformStrategy> p: m.queues.keySet()) {
                        ret.add(p.getFirst());
                    }
                } else {
                    for (OutputQueue q : m.queues.values()) {
                        if (q.getStreamInfo().getScope() == Scope.PUBLIC) {
                            ret.add(q.getPath());
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns all output queues of this module and its children.
     */
    public final Collection<OutputQueue> getOutputQueues() {
        // Collects the queues of this module and all descendants into one sorted map; a later
        // module's entry with the same key replaces an earlier one.
        Map<Pair<Path, CaptureTransformStrategy>, OutputQueue> allQueues = new TreeMap<Pair<Path, CaptureTransformStrategy>, OutputQueue>();

        // Retrieves ALL output queues, even ones that are not in modules with
        // Scope.PUBLIC
        Module[] modules = getAllModules();
        for (Module m : modules) {
            allQueues.putAll(m.queues);
        }

        return allQueues.values();
    }

    /**
     * Creates an output stream processor for each capture transform strategy of the named stream.
     */
    public OutputStreamProcessor[] registerOutputStreamProcessor(
                 String name, Class<?> spClass, FSPredicateManager fspm) throws StreamBaseException {
        // Slots are filled from index 0, only for strategies that have connections, so later slots
        // stay null. For example, if two strategies have connections, slots 0 and 1 hold their
        // processors. The same array is given to each processor as allProcs and fills in as the
        // loop goes.
        OutputStreamProcessor[] ret = new OutputStreamProcessor[CaptureTransformStrategy.values().length];
        int i = 0;

        for(CaptureTransformStrategy cts: CaptureTransformStrategy.values()) {

            StreamConnections sc = getStreamConnections(name, cts);
            if(sc != null) {
                OutputStreamProcessor proc = sc.newOutputStreamProcessor(cts, this, spClass, fspm, ret);
                ret[i] = proc;
                i++;
            }
        }
        return ret;
    }

    /**
     * Closes output queues.
     */
    private void closeQueues() {
        // Iterates a copy of the queues so that a close which alters the map does not break the
        // loop.
        List<OutputQueue> qs = new ArrayList<OutputQueue>(queues.values());
        for (OutputQueue q : qs) {
            q.close();
        }
    }

    public final void reportError(
        EvalException e,
        Path operator,
        int inputPort,
        String tupleString)
    {
        // Attaches operator, port and tuple text to the exception before handing it to the
        // lock-dependent reportError.
        e.setOperatorPath(operator);
        e.setInputPort(inputPort);
        e.setTupleString(tupleString);
        reportError(e);
    }

    /**
     * Stashes a deadlock detected on the current thread so that it is thrown
     * later by {@link #checkPendingDeadlock()}.
     */
	public final void stashDeadlock(DeadlockError deadlockError) {
		// Keeps one deadlock per thread for checkPendingDeadlock to throw later. The assertion
		// rejects a second deadlock stashed before the first was thrown.
		Long threadId = Thread.currentThread().getId();
		assert(!pendingDeadlocks.containsKey(threadId)): "nested deadlocks seen, " +
    		"original: " +pendingDeadlocks.get(threadId) +
    		". nested: "+deadlockError;

		pendingDeadlocks.put(threadId, deadlockError);
	}

    @Override
    public final void reportError(EvalException e) {
        // Reports at once only when the current thread holds the parallel root's lock; otherwise
        // reporting is scheduled on that root.
        if(getParallelRoot().getLock().isHeldByCurrentThread()) {
            reportErrorImpl(e);
        } else {
            reportErrorAsync(e);
        }
    }

    protected void reportErrorImpl(EvalException e) {
        // Precondition: the parallel root's lock is held. The base behaviour passes the error to
        // the parent.
        assert getParallelRoot().getLock().isHeldByCurrentThread();
        reportErrorToParent(e);
    }

    /**
     * Use this method if you do not know if the lock is held, or you simply want to
     * request reporting it later. The scheduled job reports the error only once.
     * @param e
     */
    protected void reportErrorAsync(final EvalException e) {
        // The scheduled job calls reportError again. If it runs holding the lock the error is
        // reported directly; if not, it is scheduled again. The flag stops the same job instance
        // from reporting twice.
        getParallelRoot().schedule(new ModuleRunnable() {
            private volatile boolean reported = false;
            public void run() throws EvalException {
                if (reported) {
                    // Ensure that we do not do any work if we have enqueued
                    // the error multiple times.
                    return;
                }
                Module.this.reportError(e);
                reported = true;
            }
        });
    }

    public void reportErrorToParent(EvalException e) {
        // A module with no parent fails this assertion, so the top of the tree must handle errors
        // without reaching this method.
        assert getParent() != null;
        getParent().reportError(e);
    }

    /**
     * Ensures all output queues notify their subscriptions that there is work
     * to be done. Call this after certain operations that generate things to be
     * enqueued (e.g. timer boundary).
     */
    protected void notifyOutputQueues() {
        // Only this module's own queues are notified; child modules' queues are not.
        for (OutputQueue q : queues.values()) {
            q.notifyAllSubscriptions();
        }
    }

    /** operator parameters are populated once at startup, and are otherwise static
     * thereafter.  Populate them into the parameter map as follows:
     * <ul>
     * <li> If the parameter is of the form <span style="font-family: courier;">{operatorName}.{key}</span> and it is specified in
     * the runtime configuration file, the supplied runtime configuration file parameter takes precedent.
     * This allows runtime configuration file to override an already compiled sbapp file.
     * <li> Else, if the parameter is specified in the runtime configuration file in the form <span style="font-family: courier;">{key}</span>,
     * populate the parameter with this value.
     * <li> Else, populate this parameter with the content of the sbapp file.
     * </ul>
     *
     * @param opParameters
     *            has the desired keys.
     * @param defaultValue
     *            - used if no other parameter is specified.
     */
    public void addOperatorParameter(String operatorName, Map<String, String> opParameters,
            String paramKey, String defaultValue)
    {
        // Precedence: the full key path.operator.key in the configuration, then the bare key, then
        // the generated default. For example, with default 1, a full-path entry of 2 gives 2, and
        // no entry at all gives 1. A configured null keeps the default.
        LocatedStringMap confParamValues =
            getEnv().getTypecheckEnv().getOperatorParameters();
        LocatedString value;
        String toOverlay;
        LocatedString fullPathKey = LocatedString.wrap(getPath().child(operatorName, paramKey));
        if (confParamValues.containsKey(fullPathKey)) {
            value = confParamValues.get(fullPathKey);
            toOverlay = LocatedString.unwrap(value);
        } else if (confParamValues.containsKey(LocatedString.wrap(paramKey))) {
            value = confParamValues.get(LocatedString.wrap(paramKey));
            toOverlay = LocatedString.unwrap(value);
        } else {
            opParameters.put(paramKey, defaultValue);
            return;
        }
        if ((toOverlay != null) && (!toOverlay.equals(defaultValue))) {
            Msg.debug("Operator {0}: The parameter: {1} was generated with a value of: {2}.  "
                    + "The runtime config file has: {3}.  " + "The runtime config file is being used",
                    operatorName, paramKey, defaultValue, toOverlay);
            opParameters.put(paramKey, toOverlay);
        } else {
            opParameters.put(paramKey, defaultValue);
        }
    }

    protected StringBuilder getTupleStringBuilder()
    {
        // Clears and returns the shared buffer.
        tupleStringBuilder.setLength(0);
        return tupleStringBuilder;
    }

    public Container.StreamStatus getEnqueueStatus()
    {
        return getMainModule().getEnqueueStatus();
    }

    public Container.StreamStatus getDequeueStatus()
    {
        return getMainModule().getDequeueStatus();
    }

    public Map<String, RuntimeTable> getTables(boolean concreteOnly) 
    {
        // Returns a fresh copy, so changes to the result do not alter the registered tables.
        Map<String, RuntimeTable> values = new HashMap<String, RuntimeTable>(tables.size());
        if (!concreteOnly) {
            values.putAll(tables);
            return values;
        }
        for (Map.Entry<String, RuntimeTable> t : tables.entrySet()) {
            if (!t.getValue().isConcrete())
                continue;
            values.put(t.getKey(), t.getValue());
        }
        return values;
    }

    public String[] getTableNames(boolean concreteOnly)
    {
        // With concreteOnly false, the array holds every registered name.
        Set<String> keySet;
        if (concreteOnly) {
            keySet = new HashSet<String>();
            for (Map.Entry<String, RuntimeTable> entry : tables.entrySet()) {
                RuntimeTable table = entry.getValue();
                if (table.isConcrete()) {
                    keySet.add(entry.getKey());
                }
            }
        } else {
            keySet = tables.keySet();
        }
        return keySet.toArray(new String[keySet.size()]);
    }

    public String[] getFullyQualifiedTableNames() {
        List<String> results = new ArrayList<String>();
        for (RuntimeTable table : tables.values()) {
            results.add(table.getPath().toString());
        }

        return results.toArray(new String[results.size()]);
    }

    public RuntimeTable getTable(String name, CaptureTransformStrategy strategy) throws SemanticValidationException
    {
        // Returns null for an unknown name and the table itself for RAW. For NEST or FLATTEN, a
        // table whose visible schema has no capture is returned as is; otherwise a mapping proxy
        // is built once per (name, strategy) and cached. The proxy uses this module's capture
        // manager to map both the visible and hidden schemas.
        RuntimeTable t = tables.get(name);
        if (t == null) {
            return t;
        } else {
            switch (strategy) {
                case RAW:
                    return t;
                case NEST:
                case FLATTEN:
                    if (!SchemaUtil.hasCapture(t.getVisibleSchema())) {
                        // only other option, return the table
                        return t;
                    } else {
                        Pair<String, CaptureTransformStrategy> lookup = new Pair<>(name, strategy);
                        if (cachedMappedTables.containsKey(lookup)) {
                            return cachedMappedTables.get(lookup);
                        } else {
                            Schema visible = captureManager.getSchemaOfTop(strategy, null, t.getVisibleSchema());
                            Schema hidden = captureManager.getSchemaOfTop(strategy, null, t.getHiddenSchema());
                            // The proxy is attached to the main module of the module that holds
                            // the table and points back at the table's own path.
                            Module mainModule = t.getContainingModule().getMainModule();
                            Path generatedPath = uniqueTablePath(t.getPath());
                            RuntimeTable tt =
                                    new MappingProxyRuntimeTable(
                                            generatedPath,
                                            hidden, visible, mainModule,
                                            t.getPath(), strategy);
                            cachedMappedTables.put(lookup, tt);
                            return tt;
                        }
                    }
                default:
                    throw new RuntimeException("Invalid capture transform strategy " + strategy);
            }
        }
    }

    private Path uniqueTablePath(Path tablePath) {
            // Builds a two-component path: the table path's first component, then a unique name
            // made from the table's last component.
            return new Path(tablePath.getFirstComponent(), CG.unique("ExternalMap_" + tablePath.getLastComponent()));
    }

    public void registerTable(String tableName, RuntimeTable table) {
        assert (table != null);
        tables.put(tableName, table);
    }

    /**
     * Finds the table with the given full path in any container.
     */
    public RuntimeTable getTableByFullPath(Path tablePath) throws StreamBaseException {
        // For a path in this container, [c, t] resolves to the main module and [c, m, t] to module
        // m. Paths in other containers go through the container manager. Only the RAW table is
        // returned, and a missing table raises an exception.
        Container thisContainer = getMainModule().getContainer();
        Module source;
        if (thisContainer.getName().equals(tablePath.getFirstComponent())) {
            Path inThisContainer = tablePath.getAllButFirstComponent();
            if (inThisContainer.isSingleComponent()) {
                source = thisContainer.getModule();
            } else {
                source = thisContainer.getModule().getModule(inThisContainer.getAllButLastComponent());
            }
        } else {
            source = thisContainer.getContainerManager().getModule(tablePath.getAllButLastComponent());
        }
        RuntimeTable table = null;
        if (source != null) {
            table = source.getTable(tablePath.getLastComponent(), CaptureTransformStrategy.RAW);
        }

        if (table == null) {
            throw new StreamBaseException(Msg.format("No table available at path {0}", Util.quote(tablePath)));
        }
        return table;
    }

    /**
     * Dumps the runtime's meta data to the specified file. The file
     * format is implementation specific and may change from release to
     * release.
     *
     * For debugging and development purposes only.
     */
	public void dumpMetaData(String filename, boolean traverseParallel) throws StreamBaseException {
		// Writes one metadata element wrapping a module element for each module in pre-order. Both
		// writers are closed in finally, the buffered one first, and an IO failure becomes a
		// StreamBaseException naming the file.
		Module[] allModules = getAllModules(traverseParallel);
        FileWriter dumpOut = null;
        BufferedWriter bufferOut = null;

        try {
            dumpOut = new FileWriter(filename);
            bufferOut = new BufferedWriter(dumpOut);

            bufferOut.write("<?xml version=\"1.0\"?>");
            bufferOut.write(Util.LINE_SEPARATOR);
            bufferOut.write("<!-- This file is for internal StreamBase use only -->");
            bufferOut.write(Util.LINE_SEPARATOR);
            bufferOut.write("<!-- The format of this file will change between releases -->");
            bufferOut.write(Util.LINE_SEPARATOR);

            bufferOut.write(Msg.format("<metadata path=\"{0}\">{1}",getPath(), Util.LINE_SEPARATOR));
            for (Module m: allModules) {
                m.dumpMetaData(bufferOut);
            }
            bufferOut.write("</metadata>");
            bufferOut.write(Util.LINE_SEPARATOR);

        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to create meta data dump file: {0}", filename), e);

        } finally {
            Util.close(bufferOut);
            Util.close(dumpOut);
        }
	}

	private void dumpMetaData (BufferedWriter bufferOut) throws IOException {
        bufferOut.write(Msg.format("<module path=\"{0}\">{1}", getPath(), Util.LINE_SEPARATOR));

        // Write the descriptions, skipping duplicates
        Set<String> dumpedDescriptions = new HashSet<String>();
        // Skips descriptions whose text was already written, because the same object is stored
        // under both a name key and a hash key.
        for (DeferredToString description : metaData.descriptions.values()) {
            if (!dumpedDescriptions.contains(description.toString())) {
                bufferOut.write(description.toString());
                bufferOut.write(Util.LINE_SEPARATOR);
                dumpedDescriptions.add(description.toString());
            }
        }

        bufferOut.write("</module>");
        bufferOut.write(Util.LINE_SEPARATOR);
    }

	public void registerStatsReporter(final StatsReporter rep) {
		getParallelRoot().registerStatsReporter(rep);
	}

    /**
     * Creates a tuple string for the given data, transformed to the nested capture form.
     */
    public String createTupleString(DataClassBase dc,
            Schema schema, TupleStringGen.Format format)
    {
        // Converts the data and schema to their NEST capture form before formatting through the
        // parallel root. A null transformer leaves the data as is, but the schema is still
        // replaced. Capture errors are rethrown unchecked.
        CaptureManager cm = getCaptureManager();
        try {
            FieldTransformer ft = cm.getFullTransformerFromInternal(
                    CaptureTransformStrategy.NEST,
                    null,
                    schema
                    );
            schema = cm.getSchemaOfTop(
                    CaptureTransformStrategy.NEST,
                    null,
                    schema);
            if (ft != null) {
                dc = ft.transform(dc);
            }

        } catch (StreamBaseException ex) {
            throw new RuntimeException(ex);
        }
        return getParallelRoot().createTupleStringImpl(
                dc, schema, format);
    }
    
    /**
     * Returns a tuple string and catches any exceptions. Use only when exceptions
     * should be ignored
     */
    public String createTupleStringSafe(DataClassBase dc, Schema schema, TupleStringGen.Format format)
    {
        // Any Throwable is logged as a warning and replaced by the fixed text <UNKNOWN>.
        try {
            return createTupleString(dc, schema, format);
        }
        catch (Throwable t)
        {
            Msg.warn("error while creating tuple string: ", t);
            return "<UNKNOWN>";
        }
    }

    // StreamTargetProvider interface implementation
    @Override
    public StreamTarget newStreamTarget(String streamName,
            boolean recordErrorInfo,
            FieldTransformer fieldTransformer,
            CaptureTransformStrategy strategy) {
        // The connection must exist for this stream and strategy, as the assertion states. A
        // non-null transformer wraps the target so that field transformation is applied first.
        StreamConnections sc = getStreamConnections(streamName, strategy);
        assert (sc != null) : Msg.format("Cannot find stream {0} on module {1} in {2}",
                streamName, getPath(), streamConnections.keySet());
        StreamTarget target = sc.newStreamTarget(recordErrorInfo);
        if (fieldTransformer == null) {
            return target;
        } else {
            return new FieldTransformerStreamTarget(fieldTransformer, target);
        }
    }

    @Override
    public Path registerQueuedStreamTarget(String destStream,
            boolean callOutputs,
            FieldTransformer fieldTransformer,
            CallQueueTarget sourceModule, String sourceStream) {
        // Queued targets are handled by the main module's handler for the whole container.
        return getMainModule().getQueuedTargetHandler().registerQueuedStreamTarget(this,
                destStream, callOutputs, fieldTransformer, sourceModule, sourceStream);
    }

    @Override
    public StreamTarget newQueuedStreamTarget(Path targetPath) {
        return getMainModule().getQueuedTargetHandler().newQueuedStreamTarget(targetPath);
    }

    @Override
    public StreamTarget newQueuedStreamTarget(Path targetPath,
                              StorageMethod storageMethod)
    {
	    return getMainModule().getQueuedTargetHandler()
            .newQueuedStreamTarget(targetPath, storageMethod);
    }

    void addCallQueue(StreamTarget callQueue) {
        callQueues.add(callQueue);
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }

    /**
     * Returns this module followed by its parents up to the parallel root.
     *
     * @return an array of modules that should be used to build a debugger call stack.
     */
    public Module[] getModuleInstancesForDebuggerStep() {
        // Example: for a child under a parent under the root, this returns [child, parent, root].
        // The walk stops at the parallel root or at a module with no parent.
        List<Module>  modules = new ArrayList<Module>();
        ParallelModule root = getParallelRoot();
        Module current = this;
        while (true) {
            modules.add(current);
            if (current != root) {
                current = current.getParent();
                if (current != null) {
                    continue;
                }
            }
            break;
        }
        return modules.toArray(new Module[modules.size()]);
    }

	public boolean evaluateBoolExprInContext(String expr, Tuple t) throws EvalException {
		// A null result counts as false; any non-Boolean result raises EvalException.
		Object value = evaluateExprInContext(expr, t);
		if(value instanceof Boolean) {
			return (Boolean) value;
		} else if (value == null) {
			return false;
		}
		throw new EvalException(MessageFormat.format("Could not convert the result of the expression {0} to a boolean", expr));
	}

    public int getTableSize(String name) throws EvalException {
        // Uses the FLATTEN view of the table, so a capture-mapped proxy is counted. EvalException
        // passes through unchanged, and every other exception is wrapped.
        try {
            RuntimeTable t = getTable(name, CaptureTransformStrategy.FLATTEN);
            if (t == null) {
                throw new EvalException("A table with name \"" + name + "\" does not exist.");
            }
            return t.size(true);
        } catch (EvalException e) {
            throw e;
        } catch (Exception e) {
            throw new EvalException("Error retrieving size for table " + name, e);
        }
    }

    /**
     * Built by a field initializer, which runs during Module construction before any subclass
     * constructor body. getDynvarsSchema and getConstantsSchema must therefore give their schemas
     * without relying on state set in a subclass constructor.
     */
    private final SimpleExprsCalculatorGen.ContextPopulator pop = new SimpleExprsCalculatorGen.ContextPopulator() {

		final DataClassGen dynvarArgsDC;
		final TupleHandle dynvarArgsTH;
		final DataClassGen constArgsDC;
        final TupleHandle constArgsTH;
        final String md5Hash;
        {
            Schema dynvar = getDynvarsSchema(); //This is only powerful enough to allow dynvar references
        	StringBuilder bd = new StringBuilder();
			if (dynvar != null) {
				dynvarArgsDC = DataClassCache.createSharedDataClass(dynvar);
                dynvarArgsTH = new TupleHandle("dynvars_ " + dynvar.toHumanString());
				bd.append(dynvar.getHashString()).append('_');
			} else {
				dynvarArgsDC = null;
				dynvarArgsTH = null;
				bd.append("EMPTY_");
			}
			Schema consts = getConstantsSchema(); // This is only powerful enough to allow const references
			if (consts != null) {
				constArgsDC = DataClassCache.createSharedDataClass(consts);
                constArgsTH = new TupleHandle("consts_"+ consts.toHumanString());
                bd.append(consts.getHashString()).append('_');
            } else {
                constArgsDC = null;
                constArgsTH = null;
                bd.append("EMPTY_");
            }
            // The key joins each schema's hash string, or EMPTY_ when the schema is absent, each
            // followed by an underscore. For example, no dynamic variables and constants with hash
            // H give EMPTY_H_.
            md5Hash = bd.toString();
        }

        private void doDefine(GenerationContext genCtxt, TupleHandle argTH,
                DataClassGen argDC, CG.Expr in) {
            // Declares a uniquely named local of the row type, casts the input expression to it,
            // and binds the schema's fields to that local under the handle.
            if (argTH != null) {
                CG.Type rowType = argDC.getType();
                CG.VarDecl row = rowType.VarDecl(
                        CG.unique("inputRow"),
                        in.cast(rowType)).addTo(genCtxt);
                genCtxt.defineFields(argTH, argDC, row);
            }
        }

        public String getMD5Hash() {
            return md5Hash;
        }

        public void defineValues(GenerationContext genCtxt, CG.Expr dynvarIns,
                CG.Expr consIns) {
			if (dynvarArgsTH != null) {
				doDefine(genCtxt, dynvarArgsTH, dynvarArgsDC, dynvarIns);
			}
			if (constArgsTH != null) {
				doDefine(genCtxt, constArgsTH, constArgsDC, consIns);
			}
        }

		public void populate(ExprContext ctxt) throws StreamBaseException {
            // Functions from named schemas are created for every module except the main module.
            // Fields are then made available under dynvars and consts when those schemas exist.
            if (getMainModule() != Module.this) {
                ctxt.createFunctionsFromNamedSchema();
            }
        	if (dynvarArgsTH != null) {
        		ctxt.addFieldReferences(dynvarArgsTH, getDynvarsSchema(), "dynvars");
        	}
        	if (constArgsTH != null) {
        		ctxt.addFieldReferences(constArgsTH, getConstantsSchema(), "consts");
        	}
        }

		public TypecheckEnv getTypecheckEnv() {
			return getEnv().getTypecheckEnv();
		}

    };

	private SimpleExprsCalculator getEvaluator(String expr, Tuple t) throws EvalException, TupleException {
		// The cache key is the expression text followed by the tuple schema's hash string, so the
		// same expression on different schemas gets a separate calculator. The cache is a plain
		// HashMap and stays filled until clearCachedExprEvaluators.
		String key = expr + t.getSchema().getHashString();
		SimpleExprsCalculator ret = exprEvaluators.get(key);
		if (ret == null) {
			// the text is one expression: the calculator's projection names its one result
			exprEvaluators.put(key, ret = SECFactory.createCacheCalculator("(" + expr + ") AS value", t.getSchema(), t.getSchema().getFieldCount(), pop, true, null));
		}
		return ret;
	}
	
	public Object evaluateExprInContext(String expr, Tuple t) throws EvalException {
		try {
            // Field 0 is the single value column. The dynamic-variable object is refilled through
            // getDynvarsAsDCB on every evaluation. Any failure other than EvalException is wrapped
            // in one.
            return getEvaluator(expr, t).calculateWithTuple(t, null, this, getDynvarsAsDCB(), getConstantsAsDCB()).getField(0);
		} catch (EvalException e) {
			throw e;
		} catch (Exception e) {
			throw new EvalException(Msg.format("Unexpected error evaluating expression {0}: {1}", expr, e.getMessage()), e);
		}
	}

    /**
     * Returns the main module's time service.
     * @return the main module's time service
     */
    public TimeServiceInternal getTimeService()
    {
        return getMainModule().getTimeService();
    }

    public final long getTimeServiceTargetTime()
    {
        return getMainModule().getTimeService().getTargetTime();
    }

    public final Timestamp getTimeServiceTargetTimeAsTimestamp() {
        // Treats the target time as milliseconds.
        return Timestamp.msecs(0, getTimeServiceTargetTime());
    }

    public final long getTimeServiceTargetTimeAsTimestampLong() {
        return TimestampOps.Timestamp_msecs(0, getTimeServiceTargetTime());
    }

    public final boolean clearCachedExprEvaluators() {
        // Always returns true after removing every cached calculator.
        exprEvaluators.clear();
        return true;
    }

    public final String getCachedExprEvaluatorsStringRep() {
        return exprEvaluators.keySet().toString();
    }

    /**
     * Retrieve an object from the transactional memory for this module instance,
     * creating it if needed. Marks the module as recovered if the object already existed.
     *
     * @param klass the class to retrieve
     * @return the existing or newly created object
     */
    protected <T extends TransactionalMemory> T getTransactionalMemory(Class<T> klass)
    {
        // The key is the module path text, a dot, and the type name. An existing object is taken
        // under a write lock and marks the module recovered. A missing one is created in this
        // module's partition, or under the empty name when there is none.
        String modulePath = getPath().toString() + "." + getFullyQualifiedTypeName();
        Optional<T> value =
            TransactionalMemory.getMemory(klass, modulePath, LockMode.WRITELOCK);
        if (value.isPresent()) {
            recovered = true;
            return value.get();
        } else {
            return TransactionalMemory.getOrCreateMemory(klass, modulePath,
                getPartition().orElse(""));
        }
    }

    /**
     * Allows code to determine whether state was recovered after
     * application restart.
     *
     * @return true if state was recovered after application restart.
     */
    protected boolean wasRecovered()
    {
        return recovered;
    }

    /** Interface used to set module-scoped dynamic variables. */
    public interface DynvarSetter
    {
        /**
         * Sets the Module's dynamic variable.
         */
        void setVariable(Object value) throws TupleException, EvalException;
    }
    
    // Uses this module's data distribution policy if it is set and non-empty,
    // otherwise the policy of the parent module.
    public Optional<String> getDataDistributionPolicy() {
        // An empty Optional and an empty string both count as unset, so the parent's policy is
        // inherited; a root with nothing set returns its own value.
        if (!dataDistributionPolicy.orElse("").isEmpty()) {
            return dataDistributionPolicy;
        }
        else if (getParent() != null) {
            return getParent().getDataDistributionPolicy();
        }
        else {
            return dataDistributionPolicy;
        }
    }
    
    public void setDataDistributionPolicy(Optional<String> value) {
        // Setting the policy recomputes the availability zone, partition and backup nodes at once.
        dataDistributionPolicy = value;
        updateBackupInformation();
    }

    public Optional<String> getAvailabilityZone() {
        return availabilityZone;
    }
    
    public Optional<String> getPartition() {
        return partition;
    }
    
    public String getPartitionString() {
        return getPartition().orElse("");
    }

    public List<String> getBackupNodes() {
        return backupNode;
    };
    
    // Finds this node's availability zone and an active partition with replicas
    // for the data distribution policy, recording the partition's backup nodes.
    private void updateBackupInformation() {
        // With no usable policy the method returns early and leaves earlier HA values unchanged;
        // the same holds for each warning exit below.
        if (!getDataDistributionPolicy().isPresent() || getDataDistributionPolicy().get().isEmpty()) {
            return;
        }
        else {
            DataDistributionPolicy policy;
            try {
                policy = DataDistributionPolicy.get(getDataDistributionPolicy().get());
            }
            catch (HighAvailabilityException e) {
                Msg.warn(_NO_DATA_DISTRIBUTION_POLICY, getDataDistributionPolicy().get(), getName());
                return;
            }
            boolean found = false;
            // The local node name comes from a system property and must be set, as the assertion
            // requires.
            String node = System.getProperty("com.kabira.platform.node.name");
            assert node != null: "com.kabira.platform.node.name";
            // The break ends only the inner loop. Later zones are still scanned, so if the node
            // appears in several zones the last one is kept.
            for(AvailabilityZone a: policy.getAvailabilityZones()) {
                for(String n: a.getNodes()) {
                    if (n.equals(node)) {
                        found = true;
                        availabilityZone = Optional.of(a.getName());
                        break;
                    }
                }
            }
            if (!found) {
                Msg.warn(_NO_AVAILABILITY_ZONE, node, getName());
                return;
            }
            if (policy.getPartitions().isEmpty()) {
                Msg.warn(_NO_PARTITIONS, getDataDistributionPolicy().get(), getName());
                return;
            }
            found = false;
            // The first partition in policy order that is active on this node and has at least one
            // replica is chosen. The backup list is replaced by that partition's replica nodes.
            for(String s: policy.getPartitions()) {
                Partition p = PartitionManager.getPartition(s);
                if (p.getActiveNode().equals(node)) {
                    // ignore partitions with no replicas
                    if (p.getReplicaNodes().length == 0) {
                        continue;
                    }
                    else {
                        found = true;
                        partition = Optional.of(s);
                        backupNode.clear();
                        for (String r:p.getReplicaNodes()) {
                            backupNode.add(r);
                        }
                        break;
                    }
                }
            }
            if (!found) {
                Msg.warn(_NO_ACTIVE_PARTITIONS, getDataDistributionPolicy().get(), node, getName());
                return;
            }
            // The data mapper is installed only after a zone and a replicated partition have both
            // been found.
            DtmDataMapper.install();
            Msg.debug(_BACKUP_SUMMARY, getName(), getDataDistributionPolicy().get(),
                getAvailabilityZone().get(), getPartition().get(),
                Arrays.toString(getBackupNodes().toArray()));
        }
        
    }
    
    /**
     * Warning templates: {0} and {1} (and {2} where present) receive the policy or node name and
     * the module name, in the order passed at each warn call.
     */
    private static final String _NO_DATA_DISTRIBUTION_POLICY =
        "Data distribution policy {0} not configured.  No backup for {1} will be enabled.";
    private static final String _NO_AVAILABILITY_ZONE = 
        "Node {0} not found in any configured availability zones.  No backup for {1} will be enabled.";
    private static final String _NO_PARTITIONS = 
        "{0} data distribution policy has no partitions defined. No backup for {1} will be enabled.";
    private static final String _NO_ACTIVE_PARTITIONS = 
        "{0} data distribution policy has no partitions active on node {1}, or they have no replicas.  No backup for {2} will be enabled.";
    private static final String _BACKUP_SUMMARY =
        "{0} using data distribution policy {1}, availability zone {2}, partition {3}, backup node {4}";
}
