package com.melnodor.sb.runtime;

import com.kabira.platform.Transaction;
import com.melnodor.sb.Cancellable;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.ReadWriteTupleWrapper;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.operator.OperatorInternal;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SBByteOrder;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * A wrapper for runtime operators that calls/implements common parts of the
 * operator interfaces and adds extra methods for the convenience of the runtime
 * environment. All of the sublclass's methods should be thought of as `final',
 * unless explicitly overridden.
 */
public abstract class OperatorCaretakerImpl implements OperatorCaretaker, CallQueueTarget, InitLevels
{
    ////////////////////////////////////////////////////////////////////////////
    ///                             Members                                 ///
    ////////////////////////////////////////////////////////////////////////////
    private final com.melnodor.sb.operator.Operator operator;
    /**
     * Input port count. setInputPortCount sets it directly, while addInputSchema sets it to the
     * schema list size, so it can differ from inputSchemas.size(). init sizes the input arrays
     * from this count but fills only the slots that have a schema.
     */
    private int numInputs;

    /**
     * Environment view handed to the operator by getRuntimeEnvironment. Every call goes to the
     * module's environment or to the main module's shared-object manager, so all of them need a
     * module. The class also serves as its own SharedObjectManager.
     */
    private class RuntimeEnvImpl 
        implements com.melnodor.sb.operator.Operator.RuntimeEnvironment,
                   com.melnodor.sb.operator.Operator.SharedObjectManager
    {
        @Override
        public Object xxgetInternalServerInstance()
        {
            return module.getEnv().getStreamBaseServer();
        }

        @Override
        public StreamBaseURI getURI()
        {
            return module.getEnv().getURI();
        }

        @Override
        public Constants.LeadershipStatus getLeadershipStatus() {
            return module.getEnv().getLeadershipStatus();
        }

        @Override
        public void registerSharedObject(Object key, com.melnodor.sb.operator.Operator.SharedObject value)
                   throws AlreadyRegisteredException,StreamBaseException
        {
            // Shared objects are registered with the main module's manager, not this module's, so
            // one key is seen by every operator that reaches the same main module.
            module.getMainModule().getSharedObjectManager().registerSharedObject (key, value);
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObject removeSharedObject(Object key)
        {
            return module.getMainModule().getSharedObjectManager().removeSharedObject (key);
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObject.State getSharedObjectState(Object key) 
        {
            return module.getMainModule().getSharedObjectManager().getSharedObjectState(key);
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObject getSharedObject(Object key)
        {
            return module.getMainModule().getSharedObjectManager().getSharedObject(key);
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObjectManager getSharedObjectManager()
        {
            return this;
        }

        @Override
        public ExecutorService createExecutor(int maxNumberOfWorkerThreads)
        {
            // Passes the operator path followed by a hyphen as the first argument, next to the
            // caller's thread limit.
            return module.getEnv().createExecutor(operator.getPath() + "-", maxNumberOfWorkerThreads);
        }

        @Override
        public void registerUnmanagedThread (String name)
        {
            // Registers the calling thread under a Path built from this operator's path, its name
            // and the caller's name. registerThread further down registers the bare name instead.
            module.getEnv().registerThread(new Path(getPath().toString(), getName(), name).toString());
        }

        @Override
        public void unregisterUnmanagedThread ()
        {
            module.getEnv().unregisterThread();
        }
    
    }

    /**
     * For getting an "enhanced" Schema from dataclass operators without modifying the operator
     */
    private class OutputSchema extends Schema
    {
        /**
         * Output port this schema belongs to; it tells createTuple which port factory to use.
         */
        private int outputPort;

        private OutputSchema(int outputPort, Schema baseSchema)
        {
            // Copies the base schema through Schema's copy constructor. The runtime schema then
            // behaves like the base one except for how it creates tuples.
            super(baseSchema);
            this.outputPort = outputPort;
        }

        @Override
        public Tuple createTuple()
        {
            // With the generated-tuples compiler property on, tuples made from a runtime output
            // schema come from createOutputTuple, that is, from the port factory that
            // sendOutputTupleImpl later uses to convert them. With the property off, the plain
            // Schema tuple is made.
            return CompilerProperties.getInstance().OPERATOR.USE_GENERATED_TUPLES ?
                    createOutputTuple(outputPort) : super.createTuple();
        }
    }

    /**
     * Per-port cache of queued stream targets. Its array is sized from getOutputPortCount() when
     * the holder is constructed, and each slot is filled only on the first async send to that
     * port.
     */
    private class AsyncStreamTargetHolder
    {
        final StreamTarget[] targets = new StreamTarget[getOutputPortCount()];

        StreamTarget getTarget(final int portNum)
        {
            StreamTarget ret = targets[portNum];
            if (ret == null)
            {
                ret = createParallelStreamTarget(portNum);
                targets[portNum] = ret;
            }
            return ret;
        }
    }

    /**
     * Byte order of serialized input tuples, kept in the int form that SBByteOrder.getOrder
     * returns. processTuple(int, byte[]) turns it back into a ByteOrder when it parses bytes.
     */
    private final int byteOrder;
    private final String operatorClassName;
    private final SBIntrospector introspector;
    private final Module module;
    private final Path operatorPath;
    private final String[] outputStreamNames;
    /**
     * Thread currently inside processTupleImpl or processTuple(int, byte[]), or null.
     * inProcessTuple() compares it with the current thread to choose the stream-target holder for
     * async sends.
     */
    private Thread inProcessTuple = null;
    /**
     * One flag per output port. setOutputSchema grows the array so that an index exists for every
     * port set so far, and a flag turns true after the first inefficient-tuple note for its port.
     */
    private AtomicBoolean[] nonGeneratedTupleWarning = new AtomicBoolean[0];
    private final com.melnodor.sb.operator.Operator.RuntimeEnvironment operatorRuntimeEnvironment = new RuntimeEnvImpl();
    /**
     * Set once typecheck() succeeds. After that a second typecheck and any further setOutputSchema
     * call fail.
     */
    private boolean typechecked = false;
    /**
     * Set by init just before the operator's own init runs. It switches the schema getters to
     * runtime schemas, and checkSchema requires it before any output is sent.
     */
    private boolean initialized = false;
    /**
     * Read from the operator after its init. Passthrough operators skip the inefficient-tuple
     * check when they send.
     */
    private boolean isPassThru = false;
    /**
     * Turned true by the first failure in processTupleImpl that is not a StreamBaseException.
     */
    private boolean isErrorReported = false;
    /**
     * Created by init only for the cluster-aware types and the quorum flag tested there. It stays
     * null otherwise, and shutdown may clear it again.
     */
    private ClusterAware clusterAware;
    private final ClusterAwareIr.ClusterAwareType clusterAwareType;
    private final boolean clusterAwareQuorumLost;
    private final String clusterAwareActiveAvailabilityZone;
    private final long clusterAwareActiveNodes;
    private final String[] clusterAwareActivePartitions;
    /**
     * Cached by getDynvarsSchema on its first call with a module and never refreshed afterwards.
     */
    private Schema dynvarsSchema = null;

    // stream targets used while processing a tuple
    private AsyncStreamTargetHolder streamTargets = null;
    // stream targets used by other threads, one holder per thread
    private ThreadLocal<AsyncStreamTargetHolder> threadStreamTargets = new ThreadLocal<AsyncStreamTargetHolder> ()
    {
        @Override
        protected AsyncStreamTargetHolder initialValue ()
        {
            // Each thread gets its own holder on its first get, so targets created for one sending
            // thread are not reused by another.
            return new AsyncStreamTargetHolder();
        }
    };

    /**
     * Typecheck input schemas in port order, added by addInputSchema. init derives each port's
     * runtime schema, transformer and factory from the entry at the same index.
     */
    private final List<Schema> inputSchemas = new ArrayList<Schema>(2);
    /**
     * Runtime input state built by init and indexed by input port. This array holds the schema of
     * the data-class tuple the operator actually receives.
     */
    private Schema[] transformedInputSchemas;
    /**
     * Transformers from the module's data class to the operator's shape. A null entry means
     * processDataClass passes the data class through unchanged.
     */
    private FieldTransformer[] transformersIn;
    private DataClassTupleFactory[] tupleFactoriesIn;
    /**
     * Reusable tuple for each port. processDataClass fills it lazily, and only while the operator
     * asks for tuple reuse.
     */
    private DataClassTupleBase[] reusedTuplesIn;
    /**
     * Reusable wrapper for each port, kept under the same reuse rule as reusedTuplesIn.
     */
    private ReadWriteTupleWrapper[] reusedWrappers;

    /**
     * Typecheck output schemas, appended one port at a time by setOutputSchema. The list size is
     * the output port count.
     */
    private final List<Schema> outputSchemas = new ArrayList<Schema>(2);
    private Schema[] transformedOutputSchemas;
    /**
     * Transformers applied to outgoing data classes before they are sent. A null entry means no
     * transform.
     */
    private FieldTransformer[] transformersOut;
    private DataClassTupleFactory[] tupleFactoriesOut;
    /**
     * One list per output port, added together with that port's schema. init puts the runtime
     * schema first, and checkSchema appends other schema objects it accepts so that later sends
     * match them by identity.
     */
    private final List<ArrayList<Schema>> validatedOutputSchemas = new ArrayList<ArrayList<Schema>>(2);

    /**
     * Default constructor for a Java Operator
     * 
     * @param module
     *            The module in which the operator is defined, or null if there is no module
     * @param operatorPath
     *            the path in the module hierarchy
     * @param outputStreamNames
     *            Array of the output stream names for each output port
     * @param operatorClass
     *            Java Operator class
     * @param startWithApp
     *            true if this operator shall be started with its application, false else
     * @param clusterAwareType
     * @param clusterAwareQuorumLost
     * @param clusterAwareActiveAvailabilityZone
     * @param clusterAwareActiveNodes
     * @param clusterAwareActivePartitions
     * @param byteOrder
     * @throws StreamBaseException
     */

    @SuppressWarnings("deprecation")
    public OperatorCaretakerImpl(final Module module, final Path operatorPath, String[] outputStreamNames,
            final Class<? extends com.melnodor.sb.operator.Operator> operatorClass,
            final boolean startWithApp,
            final ClusterAwareIr.ClusterAwareType clusterAwareType,
            final boolean clusterAwareQuorumLost,
            final String clusterAwareActiveAvailabilityZone,
            final long clusterAwareActiveNodes,
            final String[] clusterAwareActivePartitions,
            ByteOrder byteOrder) throws StreamBaseException
    {
        // The configuration is stored first. The operator is then created through its accessible
        // no-argument constructor, as Class.newInstance requires, and either reflective failure
        // becomes a StreamBaseException that names the class.
        this.module = module;
        this.byteOrder = SBByteOrder.getOrder(byteOrder);
        this.operatorClassName = operatorClass.getName();
        this.operatorPath = operatorPath;
        this.outputStreamNames = outputStreamNames;
        this.clusterAwareType = clusterAwareType;
        this.clusterAwareQuorumLost = clusterAwareQuorumLost;
        this.clusterAwareActiveAvailabilityZone = clusterAwareActiveAvailabilityZone;
        this.clusterAwareActiveNodes = clusterAwareActiveNodes;
        this.clusterAwareActivePartitions = clusterAwareActivePartitions;


        try
        {
            // use operator constructor to instantiate
            this.operator = operatorClass.newInstance();
        }
        catch (java.lang.InstantiationException e)
        {
            throw new StreamBaseException("Could not instantiate class " + this.operatorClassName, e);
        }
        catch (java.lang.IllegalAccessException e)
        {
            throw new StreamBaseException("Could not instantiate class " + this.operatorClassName, e);
        }
        operator.setPath (operatorPath);
        // Only START_WITH_MODULE and TRUE keep the given startWithApp. Every other cluster-aware
        // type forces it to false, whatever was passed.
        if (clusterAwareType == ClusterAwareIr.ClusterAwareType.START_WITH_MODULE ||
                clusterAwareType == ClusterAwareIr.ClusterAwareType.TRUE) {
            operator.setStartWithApp(startWithApp);
        }
        else {
            operator.setStartWithApp(false);
        }
        // This should be sent before init, so we can for sure use it in init
        OperatorInternal.setCaretaker(operator, this);
        // The introspector works on this same instance, so parameters it sets later land on the
        // object the caretaker drives.
        introspector = new SBIntrospector(this.operator);
    }


    /**
     * Gives a short readable form of the cluster-aware type. For example, ACTIVE_MULTIPLE_NODES
     * with clusterAwareActiveNodes 3 gives "Active on 3 nodes", and partitions p1 and p2 give
     * "Active on partitions [p1, p2]" through Arrays.toString. DONT_AUTOSTART and FALSE share one
     * text, as do START_WITH_MODULE and TRUE.
     */
    public String getClusterAwareAsString() {
        switch (clusterAwareType) {
            case ACTIVE_MULTIPLE_NODES: {
                return "Active on " + clusterAwareActiveNodes + " nodes";
            }
            case ACTIVE_PARTITIONS: {
                return "Active on partitions " + Arrays.toString(clusterAwareActivePartitions);
            }
            case ACTIVE_SINGLE_NODE: {
                return "Active on single node";
            }
            case ACTIVE_ZONE: {
                return "Active on zone " + clusterAwareActiveAvailabilityZone;
            }
            case DONT_AUTOSTART:
            case FALSE: {
                return "Dont autostart";
            }
            case START_WITH_MODULE:
            case TRUE:  {
                return "Start with module";
            }
            // Any type not listed above gives an empty string.
            default: return "";
        }
    }

    /**
     * Wraps a failure to build the runtime schema of a port into an explanatory error.
     */
    private StreamBaseException createTransformError(StreamBaseException t, int port, String type) {
        // The port number and the direction word ("input" or "output") come from init's loops, so
        // the message names the failing port. The original exception survives only as text in the
        // message, not as a cause.
        String msg = t.getMessage();
        return  new StreamBaseException(MessageFormat.format(""
                + "In operator {0} at {1} port {2} cannot represent its runtime {3} schema: {4}. "
                + "Try calling setCaptureStrategy(CaptureTransformStrategy.NEST) in your typecheck method.",
                getOperatorClassName(), getOperatorPath(), port, type, msg));
    }

    /**
     * Turns the typecheck schemas into runtime ones and then starts the operator, and it may run
     * only once. Without a module, getCaptureManager throws before the try, so that case is not
     * reported through emitError. Every other failure, including one from the operator's own init,
     * is reported as fatal and rethrown.
     */
    public void init() throws StreamBaseException
    {
        if (initialized)
        {
            throw new StreamBaseException(MessageFormat.format("Attempted to initialize operator {0} twice", operatorPath));
        }

        CaptureManager cm = getCaptureManager();
        assert cm != null;

        try
        {
            // First, set up the parallel arrays.
            transformedInputSchemas = new Schema[getInputPortCount()];
            transformersIn = new FieldTransformer[getInputPortCount()];
            tupleFactoriesIn = new DataClassTupleFactory[getInputPortCount()];
            reusedTuplesIn = new DataClassTupleBase[getInputPortCount()];
            reusedWrappers = new ReadWriteTupleWrapper[getInputPortCount()];
            int i = 0;
            for (Schema s : inputSchemas)
            {
                try {
                    // Each input schema becomes the top-level schema under the operator's capture
                    // strategy. The factory built for it supplies the schema the operator actually
                    // sees, taken from a fresh data-class tuple.
                    Schema topSchema = cm.getSchemaOfTop(getCaptureStrategy(), null, s);
                    transformersIn[i] = cm.getFullTransformerFromInternal(getCaptureStrategy(), null, s);
                    DataClassTupleFactory tupleFactory = DataClassFactories.getTupleFactory(topSchema, getRuntimeEnv(), cm);
                    tupleFactoriesIn[i] = tupleFactory;
                    Schema tupleSchema = tupleFactory.newDataClassTuple().getSchema();
                    assert tupleSchema.sameFieldsAs(topSchema);
                    transformedInputSchemas[i] = tupleSchema;
                    // i advances only on success, so when the catch runs it still holds the number
                    // of the failing port.
                    i++;
                } catch (StreamBaseException t) {
                    throw createTransformError(t, i, "input");
                }
            }
            transformedOutputSchemas = new Schema[getOutputPortCount()];
            transformersOut = new FieldTransformer[getOutputPortCount()];
            tupleFactoriesOut = new DataClassTupleFactory[getOutputPortCount()];
            i = 0;
            for (Schema s : outputSchemas) {
                try {
                    // The runtime output schema is wrapped in OutputSchema so that createTuple on
                    // it can produce data-class tuples for this port.
                    Schema actualSchema = newOutputSchema(i, cm.getSchemaOfTop(getCaptureStrategy(), null, s));
                    transformedOutputSchemas[i] = actualSchema;
                    transformersOut[i] = cm.getFullTransformerToInternal(getCaptureStrategy(), null, s);
                    tupleFactoriesOut[i] = DataClassFactories.getTupleFactory(actualSchema, getRuntimeEnv(), cm);
                    DataClassTupleFactory tupleFactory = DataClassFactories.getTupleFactory(actualSchema, getRuntimeEnv(), cm);
                    tupleFactoriesOut[i] = tupleFactory;
                    assert tupleFactory.newDataClassTuple().getSchema().sameFieldsAs(actualSchema);
                    // This becomes element 0 of the port's validated list, the reference schema
                    // that checkSchema compares sends against. The list itself must already exist,
                    // created by setOutputSchema for this port.
                    validatedOutputSchemas.get(i).add(actualSchema);
                    i++;
                } catch (StreamBaseException t) {
                    throw createTransformError(t, i, "output");
                }
            }

            // Parameters are logged before the operator's init runs, so the log shows the values
            // left by typecheck.
            dumpParameters(operator);
            // The flag is set before operator.init(), so inside its init the operator sees runtime
            // schemas from getInputSchema and getOutputSchema, and its sends pass checkSchema.
            this.initialized = true;
            operator.init ();
            // Read only after the operator's init, so an operator may decide during init whether
            // it is a passthrough.
            isPassThru = operator.isPassthruOperator();
    
            /*
             * A ClusterAware is only created for the "active on ..." cluster aware types,
             * or when quorum-lost notifications are requested.
             */
            if ((clusterAwareType != ClusterAwareIr.ClusterAwareType.DONT_AUTOSTART &&
                    clusterAwareType != ClusterAwareIr.ClusterAwareType.START_WITH_MODULE &&
                    clusterAwareType != ClusterAwareIr.ClusterAwareType.FALSE &&
                    clusterAwareType != ClusterAwareIr.ClusterAwareType.TRUE) ||
                    clusterAwareQuorumLost) {
                clusterAware = new ClusterAware(
                        operator.getName(),
                        module,
                        clusterAwareType,
                        clusterAwareActiveNodes,
                        clusterAwareActiveAvailabilityZone,
                        clusterAwareActivePartitions,
                        clusterAwareQuorumLost);
            }
    
            return;
        }
        catch (Throwable t)
        {
            // The transaction wrapper is unwrapped first so the message shows the underlying
            // failure. The message goes both to a fatal emitError and into the thrown exception.
            // If reporting itself fails, that failure is attached as suppressed rather than
            // replacing the init error.
            Throwable cause = DtmUtils.checkForTransactionException (t);
            String msg = formatException ("Init", cause);
            Msg.debug(cause);
            StreamBaseException exception = new StreamBaseException(msg, cause);
            try {
                emitError(true, msg);
            } catch (Throwable tt) {
                cause = DtmUtils.checkForTransactionException (tt);
                exception.addSuppressed(cause);
            }
            throw exception;
        }
    }

    /**
     * A caretaker without a module counts as design time, and isRuntime is its exact opposite.
     */
    @Override
    public boolean isDesignTime() {
        return module == null;
    }

    @Override
    public boolean isRuntime()
    {
        return module != null;
    }


    private String formatException(String methodName, Throwable t)
    {
        // Builds "<method> exception for <operator name> : <formatted throwable>". For example, a
        // failed init in an operator whose path ends in MyOp gives "Init exception for MyOp : "
        // followed by the formatted error.
        return Msg.format("{0} exception for {1} : {2}",
                methodName,
                getName(),
                ErrorFormatter.format(t));
    }

    @Override
    public Cancellable scheduleCancellable(Timestamp msecs, final Runnable ncr)
    {
        // The Runnable is wrapped in a ModuleRunnable because the parallel root schedules those.
        // The call needs a module.
        return module.getParallelRoot().scheduleCancellable(msecs, new ModuleRunnable()
        {
            @Override
            public void run()
            {
                ncr.run();
            }
        });
    }

    @Override
    public final void setManagedState(String key, Serializable value)
    {
        // Valid only with transactional-memory storage, inside an active transaction and with a
        // module. These conditions are checked only by assertions, and the state itself is kept by
        // the module under the key.
        assert getDataStorageMethod().isTransactionalMemory() : this;
        assert Transaction.isActive() : this;
        assert module != null : this;
        module.setManagedState(key, value);
    }

    @Override
    public final Serializable getManagedState(String key)
    {
        assert getDataStorageMethod().isTransactionalMemory() : this;
        assert Transaction.isActive() : this;
        assert module != null : this;
        return module.getManagedState(key);
    }

    @Override
    public final boolean isConcurrentByDefault()
    {
        return getOperator().isConcurrentByDefault();
    }

    // module can be null.
    @Override
    public String eval(String st, Tuple t) throws StreamBaseException
    {
        // Evaluates the expression against the tuple in the module's context and returns its
        // string form. A null result stays null rather than becoming the text "null".
        if (module == null) throw new UnsupportedOperationException("Cannot evaluate an expression in an environment without a module");
        Object ret = module.evaluateExprInContext(st, t);
        if (ret == null)
        {
            return null;
        }
        else
        {
            return ret.toString();
        }
    }

    // module can be null.
    @Override
    public void setDynamicVariable(String name, Object value) throws StreamBaseException
    {
        if (module == null) throw new UnsupportedOperationException("Cannot set a dynamic variable's value in an environment without a module");
        module.setDynamicVariable(name, value);
    }

    @Override
    public Schema getNamedSchema(String name)
    {
        if (module != null)
        {
            return module.getEnv().getTypecheckEnv().getNamedSchema(name);
        }
        else
        {
            throw new UnsupportedOperationException("Cannot get a named-schema in an environment without a module");
        }
    }

    @Override
    public java.sql.Connection getDataSourceConnection(String name) throws StreamBaseException
    {
        // Unlike the neighbouring methods, a missing module gives a checked StreamBaseException
        // here. An unknown name lists every known data source in the message in List.toString
        // form, such as "known: [db1, db2]".
        if (module == null) throw new StreamBaseException("Cannot get a JDBC data source in an environment without a module");
        com.melnodor.sb.expr.TypecheckEnv env = module.getEnv().getTypecheckEnv();
        com.melnodor.sb.jdbc.DataSourceInfo ds = env.getDataSource(name);
        if (ds == null)
        {
            List<String> known = new ArrayList<String>();
            for (com.melnodor.sb.jdbc.DataSourceInfo d : env.getAllDataSources()) known.add(d.getDataSourceName());
            throw new StreamBaseException(MessageFormat.format("There is no JDBC data source named \"{0}\"; known: {1}", name, known));
        }
        return ds.getConnection();
    }

    // module can be null.
    @Override
    public Schema getDynvarsSchema()
    {
        try
        {
            if (module != null)
            {
                // Computed once and cached, including the EMPTY_SCHEMA case when the module has no
                // dynamic variables. A TupleException from the module becomes an unchecked
                // StreamBaseRuntimeException, since the method declares none.
                if (dynvarsSchema == null)
                {
                    Tuple t = module.getDynamicVariables();
                    dynvarsSchema = (t == null) ? Schema.EMPTY_SCHEMA : t.getSchema();
                }
                return dynvarsSchema;
            }
            else
            {
                throw new UnsupportedOperationException("Cannot get acess dynamic variables schema in an environment without a module");
            }
        }
        catch (TupleException e)
        {
            throw new StreamBaseRuntimeException("Error retrieving dynvars schema", e);
        }
    }

    // module can be null.
    @Override
    public Tuple getDynvars() throws TupleException
    {
        if (module != null)
        {
            Tuple ret = module.getDynamicVariables();
            // A module without dynamic variables yields Tuple.EMPTY_TUPLE instead of null.
            return (ret == null) ? Tuple.EMPTY_TUPLE : ret;
        }
        else
        {
            throw new UnsupportedOperationException("Cannot get acess dynamic " +
                    "variables in an environment without a module, that is, when the server is not running");
        }
    }

    @Override
    public Schema getSchemaForCapture(String captureName, int depth)
    {
        if (module != null)
        {
            // get the schema from the closest enclosing module that has a running CaptureManager
            Module m = getHygienicParentWithPath(module.getPath());
            return m.getCaptureManager().getSchemaOfCapture(captureName, depth);
        }
        else
        {
            throw new UnsupportedOperationException("Cannot get schema for capture in an environment without a module");
        }
    }

    @Override
    public boolean supportsTransactionalMemory()
    {
        return false;
    }

    public CaptureManager getCaptureManager()
    {
        if (module != null)
        {
            return module.getCaptureManager();
        }
        else
        {
            throw new UnsupportedOperationException("Cannot get schema for capture in an environment without a module");
        }
    }

    /**
     * Scan up the module tree until we find the module with path p
     * then climb further until we find a module with a capture manager.
     * 
     * @param p
     * @return the module found, or null if there is none
     */
    private final Module getHygienicParentWithPath(Path p)
    {
        // The first loop walks up the parents until it finds a module with path p. If none
        // matches, m becomes null, the second loop is skipped and null is returned.
        Module m = module;
        while (m != null && !m.getPath().equals(p))
        {
            m = m.getParent();
        }

        while (m != null && m.getCaptureManager() == null)
        {
            m = m.getParent();
        }
        return m;
    }

    private final void checkSchema(final int port, final Schema current, String method)
        throws StreamBaseException
    {
        // Every send path passes through here. A send before init is rejected with
        // IllegalStateException, not StreamBaseException.
        if (!initialized)
        {
            throw new IllegalStateException(MessageFormat.format("sendOutput called during typecheck of the Java Operator {0}", getOperatorClassName()));

        }
        // Valid ports run from 0 to getOutputPortCount()-1. With two output ports, port 2 fails
        // with "Port number 2 > max port number 1".
        if (port >= getOutputPortCount())
        {
            throw new StreamBaseException(Msg.format("Port number {0} > max port number {1}",
                port, getOutputPortCount()-1));
        }
        boolean found = false;
        final ArrayList<Schema> validated = validatedOutputSchemas.get(port);
        final int size = validated.size();
        // The identity scan comes first: a schema object already accepted for this port, starting
        // with the runtime schema from init, passes without any field comparison.
        for (int i=0; i < size; i++)
        {
            if (validated.get(i) == current)
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            // A schema object not yet seen is accepted when it equals the runtime schema or has
            // the same field types. It is then remembered, so the next send with the same object
            // takes the identity path.
            if (validated.get(0).equals(current) ||
                validated.get(0).sameFieldTypes(current))
            {
                validated.add(current);
            }
            else
            {
                throw new StreamBaseException(Msg.format("Illegal schema for tuple in {0} for port {1}.  Expected {2}, given {3}",
                    method, port, getOutputSchema(port).toHumanString(), current.toHumanString()));
            }
        }
    }

    @Override
    public final void sendOutput(int port, Tuple tuple) throws StreamBaseException
    {
        // The JAVA_SEND_ALL_ASYNC system property decides whether this public sendOutput is
        // asynchronous.
        sendOutput(InternalProperties.System.JAVA_SEND_ALL_ASYNC, port, tuple);
    }

    private boolean shouldAvoidDeadlock(Thread t, boolean async)
    {
        // True only for a synchronous send from an operator-owned OperatorThread, with a module
        // present, send-all-async off, deadlock avoidance on and a lock on the parallel root. In
        // that case the caller takes the lock through avoidDeadlock before sending.
        return
            !async &&
            module != null &&
            t instanceof com.melnodor.sb.operator.Operator.OperatorThread &&
            !InternalProperties.System.JAVA_SEND_ALL_ASYNC &&
            InternalProperties.System.JAVA_AVOID_DEADLOCK &&
            module.getParallelRoot().getLock() != null;
    }

    private Lock avoidDeadlock(com.melnodor.sb.operator.Operator.OperatorThread ot) throws StreamBaseException
    {
        // Polls for the parallel root lock with timed tries instead of blocking. Each try lasts a
        // fifth of the operator's state change timeout plus one millisecond, so 10000 ms gives
        // 2001 ms. An interrupt simply starts another try. The lock is returned held, and the
        // caller must unlock it.
        Lock l = module.getParallelRoot().getLock();
        boolean locked = false;
        while (!locked)
        {
            try
            {
                locked = l.tryLock(operator.getStateChangeTimeout()/5+1, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                //retry
            }
            // If the operator thread has been told to stop, give up on the lock
            // instead of blocking forever.
            if (!locked && !ot.shouldRun())
            {
                throw new StreamBaseException(Msg.format("Operator thread {0} shut down while trying to send output", ot.getName()));
            }
        }
        return l;
    }

    @Override
    public void sendOutput(int port, List<Tuple> tuples) throws StreamBaseException
    {
        sendOutput(InternalProperties.System.JAVA_SEND_ALL_ASYNC, port, tuples);
    }

    private void sendOutput(boolean async, int port, List<Tuple> tuples) throws StreamBaseException
    {
        // When Util.isEmpty reports the list empty, nothing is sent and no schema check runs.
        if (!Util.isEmpty(tuples))
        {
            // only the schema of the first tuple is checked
            checkSchema(port, tuples.get(0).getSchema(), outputFunctionName(async));
            Thread t = Thread.currentThread();
            if (shouldAvoidDeadlock(t, async))
            {
                com.melnodor.sb.operator.Operator.OperatorThread ot = (com.melnodor.sb.operator.Operator.OperatorThread)t;
                // In the deadlock-avoiding path the lock is held across the whole list. The
                // finally releases it even if one send fails partway.
                Lock l = avoidDeadlock(ot);
                try
                {
                    for (Tuple tup : tuples)
                    {
                        sendOutputTupleImpl(async, port, tup);
                    }
                }
                finally
                {
                    l.unlock();
                }
            }
            else
            {
                for (Tuple tup : tuples)
                {
                    sendOutputTupleImpl(async, port, tup);
                }
            }
        }
    }

    /**
     * Name of the output method, for use in messages
     * @param async
     * @return the method name
     */
    public String outputFunctionName(boolean async)
    {
        return async ? "sendOutputAsync" : "sendOutput";
    }

    private void sendOutput(boolean async, int port, Tuple tuple)
            throws StreamBaseException
    {
        // Same steps as the list variant, for one tuple: the schema check, then the optional lock
        // from avoidDeadlock, released in finally.
        checkSchema(port, tuple.getSchema(), outputFunctionName(async));
        Thread t = Thread.currentThread();
        if (shouldAvoidDeadlock(t, async))
        {
            com.melnodor.sb.operator.Operator.OperatorThread ot = (com.melnodor.sb.operator.Operator.OperatorThread)t;
            Lock l = avoidDeadlock(ot);
            try
            {
                sendOutputTupleImpl(async, port, tuple);
            }
            finally
            {
                l.unlock();
            }
        }
        else
        {
            sendOutputTupleImpl(async, port, tuple);
        }
    }

    protected void sendOutputTupleImpl(boolean async, int port,
        Tuple tuple) throws StreamBaseException
    {
        // Wrappers made by processDataClass are unwrapped, so the factory inspects and converts
        // the tuple underneath rather than the wrapper.
        Tuple baseTuple = tuple;
        if (tuple instanceof ReadWriteTupleWrapper)
        {
            baseTuple = ((ReadWriteTupleWrapper)tuple).getBaseTuple();
        }
        DataClassTupleFactory factory = tupleFactoriesOut[port];
        // Passthrough operators never get the inefficient-tuple note. For other operators it
        // depends on whether the port factory judges the tuple's representation efficient.
        if (!isPassThru && !factory.isEfficientRepresentation(baseTuple)) {
            warnNonGeneratedTupleUsed(port);
        }
        // The tuple becomes a data class for this port, and the port's to-internal transformer, if
        // there is one, reshapes it before it is passed on.
        DataClassBase dc = factory.fromTuple(baseTuple);
        FieldTransformer ft = transformersOut[port];
        DataClassBase transformed = (ft == null) ? dc : ft.transform(dc);
        sendOutputExecution (async, port, transformed);
    }


    @Override
    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException
    {
        sendOutput(true, port, tuple);
    }

    @Override
    public void sendOutputAsync(int port, List<Tuple> tuples) throws StreamBaseException
    {
        sendOutput(true, port, tuples);
    }

    private void sendOutputExecution(final boolean async,
                                     final int portNum,
                                     final DataClassBase tuple) throws StreamBaseException
    {
        if (async)
        {
            // An async send that would be dropped anyway returns before any transaction starts.
            // Otherwise the statistics hook and the enqueue run inside one transaction and share
            // its outcome.
            if (shouldDropOutputTuple())
            {
                return;
            }

            new AbstractTransaction ("sendOutputAsync - " + getName(), getTransactionIsolationLevel())
            {
                @Override
                public void executeTaskImpl() throws StreamBaseException
                {
                    incrementOutputStats(portNum);
                    // The queued target comes from the holder that matches the calling thread; see
                    // getParallelStreamTarget.
                    getParallelStreamTarget(portNum).enqueue(tuple);
                }
            }.executeTask();
        }
        else
        {
            // Recorded before the new transaction opens. checkPendingDeadlock then runs only when
            // this send began outside any transaction, not when it is nested in a caller's
            // transaction.
            final boolean active = AbstractTransaction.isTransactionActive();
            // The module lock the output takes is taken before the transaction, in the order the
            // module's own thread takes them (lock, then a transaction per task).
            Lock l = getParallelRoot().getLock();
            l.lock();
            try
            {
                new AbstractTransaction ("sendOutput - " + getName(), getTransactionIsolationLevel())
                {
                    @Override
                    public void executeTaskImpl() throws StreamBaseException
                    {
                        // The synchronous delivery itself is the sendOutputImplOther hook, which
                        // does nothing in this class.
                        sendOutputImplOther(async, portNum, tuple);
                        if (!active)
                        {
                            getParallelRoot().checkPendingDeadlock();
                        }
                    }

                }.executeTask();
            }
            finally
            {
                l.unlock();
            }
        }
    }

    /**
     * Hook for subclasses that deliver synchronous output. It is called inside
     * sendOutputExecution's transaction while the parallel root lock is held.
     */
    public void sendOutputImplOther (final boolean async,
                                     final int portNum,
                                     final DataClassBase tuple) throws StreamBaseException
    {
        // do nothing.
    }

    @Override
    public TransactionIsolationLevel getTransactionIsolationLevel()
    {
        // Without a module the default level is returned, with a debug note, so transactions can
        // still be created without one.
        if (module != null)
        {
            return module.getTransactionIsolationLevel();
        }
        Msg.debug("getTransactionIsolationLevel is called in a context without a module");
        return TransactionIsolationLevel.getDefaultValue();
    }

    private StreamTarget getParallelStreamTarget(int portNum)
    {
        // The thread inside processTupleImpl uses the single streamTargets holder, created when
        // first needed. Any other thread, such as one the operator started itself, gets its own
        // holder from the ThreadLocal.
        if (inProcessTuple())
        {
            if (streamTargets == null)
            {
                streamTargets = new AsyncStreamTargetHolder();
            }
            return streamTargets.getTarget(portNum);
        }
        return threadStreamTargets.get().getTarget(portNum);
    }

    private StreamTarget createParallelStreamTarget(int portNum)
    {
        // The stream name at the port is used both as the stream and as the last argument to
        // targetPath, so outputStreamNames needs an entry for every output port. The call needs a
        // module.
        String streamName = outputStreamNames[portNum];
        return module.newQueuedStreamTarget(RegisteredTargetInfo.targetPath(
                module, streamName, this, streamName));
    }

    /**
     * Called once for each async tuple, inside that tuple's transaction. This class counts
     * nothing.
     */
    protected void incrementOutputStats(int portNum)
    {
        //override to update statistics
    }

    public Tuple createOutputTuple(int outputPort)
    {
        // Makes an empty data-class tuple whose schema is the port's runtime output schema. Both
        // arrays exist only after init, so this is usable only from then on.
        return tupleFactoriesOut[outputPort].newDataClassTupleSchema(transformedOutputSchemas[outputPort]);
    }

    /**
     * Schemas the operator's parameters may refer to. setParameters looks names and hashes up here
     * before asking the caller's provider.
     */
    protected abstract List<Schema> getParamSchemas();

    /**
     * 
     * @param port
     * @return generated schema, or null if it is unknown
     */
    protected abstract Schema getGeneratedOutputSchema(int port);

    /**
     * @return true if current status guarantees that tuple will be dropped by StreamBase
     */
    public boolean shouldDropOutputTuple()
    {
        // && binds tighter than ||, so this reads: (suspended and dropping) or shut down or not
        // yet started, or the module stopped (an operator sending while it is shut down, after
        // the module's streams are gone).
        return operator.isSuspended() && operator.isDroppingTuples() || operator.isShutdown() ||
                operator.hasNotYetStarted () || module.getParallelRoot().isStopped();
    }

    /**
     * Shutdown the operator - calls the shutdown method on the Operator
     */
    public void shutdown()
    {
        operator.shutdownImpl();
        // The cluster-aware helper is cleaned up and dropped only when init created one and the
        // main module is not started; otherwise it is kept.
        if (!module.getMainModule().isStarted() && clusterAware != null) {
            clusterAware.cleanup();
            clusterAware = null;
        }
    }

    public void processDataClass(final int inputPort, DataClassBase dc) throws StreamBaseException
    {
        // A suspended operator that drops tuples, a shut-down operator or one not yet started gets
        // nothing, and no error is reported.
        if ((operator.isSuspended() && operator.isDroppingTuples()) ||
                operator.isShutdown() ||
                operator.hasNotYetStarted ())
        {
            return;
        }

        // The input transformer, when there is one, converts the module's data class into the
        // operator's shape before the tuple is built.
        FieldTransformer ft = transformersIn[inputPort];
        if (ft != null)
        {
            dc = ft.transform(dc);
        }
        DataClassTupleFactory toTuple = tupleFactoriesIn[inputPort];
        DataClassTupleBase reuse;
        // With tuple reuse, the port's tuple is reset and refilled, so the tuple the operator got
        // on the previous call for this port changes under it. Without reuse, a fresh tuple and a
        // clone of the data class are used, and the new tuple does not share the caller's data
        // class.
        if (reuseTuple())
        {
            reuse = reusedTuplesIn[inputPort];
            if (reuse == null)
            {
                reuse = toTuple.newDataClassTuple();
                reusedTuplesIn[inputPort] = reuse;
            }
            else
            {
                reuse.reset();
            }
        }
        else
        {
            reuse = toTuple.newDataClassTuple();
            try
            {
                dc = dc.clone_2();
            }
            catch (CloneNotSupportedException e)
            {
                throw new StreamBaseException(e);
            }
        }
        Tuple tup = toTuple.toTuple(dc, reuse);

        // The wrapper follows the same rule: one per port, rebound with setBaseTuple when reusing,
        // and a new wrapper otherwise.
        ReadWriteTupleWrapper wrapper = null;
        if (reuseTuple())
        {
            wrapper = reusedWrappers[inputPort];
            if (wrapper == null)
            {
                wrapper = new ReadWriteTupleWrapper(tup);
                reusedWrappers[inputPort] = wrapper;
            }
            else
            {
                wrapper.setBaseTuple(tup);
            }
        }
        else
        {
            wrapper = new ReadWriteTupleWrapper(tup);
        }

        // The operator receives the read-write wrapper, not the bare tuple.
        processTupleImpl(inputPort, wrapper);
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        // For tuples already in the operator's schema: the same drop rule applies, and otherwise
        // the tuple goes straight to processTupleImpl with no transformation.
        if ((operator.isSuspended() && operator.isDroppingTuples()) ||
                operator.isShutdown() ||
                operator.hasNotYetStarted ())
        {
            return;
        }
        processTupleImpl(inputPort, tuple);
    }

    protected void processTupleImpl(int inputPort, Tuple tuple)
    {
        try
        {
            // Marking the thread lets async sends made inside the operator's processTuple use the
            // shared streamTargets holder. The finally clears the mark even when processing fails.
            inProcessTuple = Thread.currentThread();
            operator.processTuple(inputPort, tuple);
        }
        catch (StreamBaseException e)
        {
            // Errors from the operator are reported as non-fatal together with the port and tuple,
            // and they are not rethrown, so the next tuple is still delivered.
            emitError(false, e, inputPort, tuple);
        }
        catch (Throwable throwable)
        {
            // Other throwables are first unwrapped from the transaction wrapper and then reported
            // the same way, as a StreamBaseException.
            final Throwable cause = DtmUtils.checkForTransactionException (throwable);
            if (!isErrorReported)
            {
                isErrorReported = true;
                emitError(false, new StreamBaseException(cause), inputPort, tuple);
            }
            else
            {
                emitError(false, new StreamBaseException(cause), inputPort, tuple);
            }
        }
        finally
        {
            inProcessTuple = null;
        }

    }

    /**
     * called when the operator is to be resumed. This means processTuple should be called
     * on the operator from this point on.
     */
    public void resume(final boolean throwOnInvalidState)
    {
        try
        {
            // The operator's resume runs inside a transaction, and exceptions from resumeImpl are
            // wrapped as StreamBaseException. Any failure is unwrapped, logged at debug and
            // reported as fatal; nothing is rethrown.
            new AbstractTransaction ("resume", getTransactionIsolationLevel())
            {
                @Override
                public void executeTaskImpl() throws StreamBaseException
                {
                    try {
                        operator.resumeImpl(throwOnInvalidState);
                    } catch (Exception e) {
                        throw new StreamBaseException(e);
                    }
                }
            }.executeTask ();
        }
        catch (Throwable throwable)
        {
            final Throwable cause = DtmUtils.checkForTransactionException (throwable);
            Msg.debug(cause);
            emitError(true, formatException("Resume", cause));
        }
    }

    /**
     * called when the operator is to be suspended. This means processTuple should NOT
     * be caled on the operator from this point on.
     */
    public void suspend(final boolean throwOnInvalidState)
    {
        try
        {
            // Unlike resume, suspend runs outside any transaction, and its failures are reported
            // as non-fatal.
            operator.suspendImpl(throwOnInvalidState);
        }
        catch (Throwable throwable)
        {
            final Throwable cause = DtmUtils.checkForTransactionException (throwable);
            Msg.debug(cause);
            emitError(false, formatException("Suspend", cause));
        }
    }

    public void remoteNodeActive(String remoteNodeName) {
        // These cluster notifications go straight to the operator, with no state check or error
        // handling here.
        operator.remoteNodeActive(remoteNodeName);
    }

    public void remoteNodeUnavailable(String remoteNodeName) {
        operator.remoteNodeUnavailable(remoteNodeName);
    }

    public void remoteQuorumLost(String availabilityZoneName, String reason) {
        operator.remoteQuorumLost(availabilityZoneName, reason);
    }

    public void partitionActive(String name) {
        operator.partitionActive(name);
    }

    public void partitionNotActive(String name) {
        operator.partitionNotActive(name);
    }



    /**
     * Processes an input tuple given in its serialized form.
     * 
     * @param b
     *            The byte array representing the input tuple
     * @param inputPort
     *            The input port number
     * 
     * @throws StreamBaseException
     */
    public void processTuple(final int inputPort, final byte[] b) throws StreamBaseException
    {
        // A null byte array is ignored without any report. Otherwise the bytes are parsed as a
        // read-only tuple in the port's input schema, which is the runtime schema once init has
        // run, using the stored byte order turned back into a ByteOrder.
        Tuple tuple = null;
        try
        {
            inProcessTuple = Thread.currentThread();
            if (Msg.debug2())
            {
                Msg.debug2("OperatorCaretaker.processTuple(byte[],int {0} {1}", b, String.valueOf(inputPort));
            }
            if (b != null)
            {
                tuple = getInputSchema(inputPort).createReadOnlyTuple(b, 0, SBByteOrder.getOrder(byteOrder));
                processTuple(inputPort, tuple);
            }
        }
        catch (StreamBaseException e)
        {
            // If parsing failed, tuple is still null here, so the reported error carries an empty
            // tuple string.
            emitError(false, e, inputPort, tuple);
        }
        catch (Throwable throwable)
        {
            final Throwable cause = DtmUtils.checkForTransactionException (throwable);
            emitError(false, new StreamBaseException(cause), inputPort, tuple);
        }
        finally
        {
            inProcessTuple = null;
        }
    }

    /**
     * Get the tuple count for the operator.
     * 
     * @return the current length
     */
    public int size()
    {
        return operator.size();
    }

    /** 
     * @param fatal	indicates whether the operator's environment should treat this as a fatal error 
     */
    protected abstract void emitError(boolean fatal, final AdapterException error); 

    /**
     * Emit an error for this operator
     * 
     * @param fatal indicates whether the operator's environment should treat this as a fatal error 
     * @param throwable
     *            The throwable representing the exception to be emitted
     * @param port
     *            The port number that generated the exception
     * @param tuple
     *            The StreamBase tuple to be emitted in case of exception
     */
    @Override
    public void emitError(boolean fatal, Throwable throwable, int port, Tuple tuple)
    {
        // With the stack-trace-on-warn property set, the failure is also logged as two warnings,
        // one with the formatted message and one with the throwable itself.
        if (InternalProperties.System.JAVA_OPERATOR_STACKTRACE_ON_WARN)
        {
            Msg.warn("Operator {0} reports exception: {1}", (operator != null? operator.getPath() : ""), ErrorFormatter.format(throwable));
            Msg.warn(throwable);
        }
        // The report is built and emitted under the parallel root lock, the same lock synchronous
        // output takes. The tuple is rendered as a JSON map; if that fails its toString is used,
        // and a null tuple gives an empty string.
        Lock l = getParallelRoot().getLock();
        l.lock();
        try
        {
            AdapterException ae = new AdapterException(throwable);
            String tupleString;
            try {
                tupleString = tuple == null ? "" : TupleJSONUtil.toJSONMapString(tuple);
            } catch (StreamBaseException e) {
                tupleString = String.valueOf(tuple);
            }
            ae.setTupleString(tupleString);
            ae.setInputPort(port);
            ae.setOperatorPath(operator.getPath());
            emitErrorAndGoOn(fatal, ae);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Emit an error for this operator
     * 
     * @param fatal indicates whether the operator's environment should treat this as a fatal error 
     * @param message
     *            The message representing the exception to be emitted
     */
    @Override
    public void emitError(boolean fatal, String message)
    {
        // Message-only variant: no tuple and no port are set, but the lock and the fatal handling
        // are the same.
        Lock l = getParallelRoot().getLock();
        l.lock();
        try
        {
            AdapterException ae = new AdapterException(message);
            ae.setTupleString("");
            ae.setOperatorPath(operator.getPath());
            emitErrorAndGoOn(fatal, ae);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * A non-fatal error, once reported (error port, or the error listeners and system.error when
     * the operator has none), lets the operator go on: the exception the report raises to roll a
     * transaction back does not reach the operator (or its sender) for it.
     */
    private void emitErrorAndGoOn(boolean fatal, AdapterException ae)
    {
        try
        {
            emitError(fatal, ae);
        }
        catch (Transaction.InvocationRunException e)
        {
            // Only a fatal report lets the rollback exception reach the caller. Exception types
            // other than InvocationRunException pass through in both cases.
            if (fatal)
            {
                throw e;
            }
        }
    }

    /**
     * Get the contents of a registered resource file
     * 
     * @param resourceName
     *            The string used to register the resource
     * @return An input stream for reading the resource file
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     */
    @Override
    public InputStream getResourceContents(String resourceName)
            throws ResourceNotFoundException, StreamBaseException
    {
        // This class knows no resources, so every name fails with ResourceNotFoundException.
        // dumpParameters catches that when it tries to resolve a resource file path.
        throw new ResourceNotFoundException(resourceName);
    }

    /**
     * Get the file object for a registered resource file
     * 
     * @param resourceName
     *            The string used to register the resource
     * @return The file object for the resource file
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     */
    @Override
    public File getResourceFile(String resourceName)
            throws ResourceNotFoundException, StreamBaseException
    {
        // As with getResourceContents, every lookup fails in this class.
        throw new ResourceNotFoundException(resourceName);
    }

    /**
     * Calls the typecheck method on the Operator
     * 
     * @throws TypecheckException
     */
    public void typecheck() throws TypecheckException
    {
        try
        {
            // A caretaker typechecks only once. The flag is set only after the operator's
            // typecheck returns, so a failed typecheck may be tried again. TypecheckExceptions
            // pass through unchanged, and anything else is unwrapped and turned into one.
            if (this.typechecked)
            {
                throw new TypecheckException(Msg.format("Attempted to typecheck operator {0} more than once", getName()));
            }
            operator.typecheck();
            this.typechecked = true;
        }
        catch (TypecheckException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            final Throwable cause = DtmUtils.checkForTransactionException (e);
            throw new TypecheckException(cause);
        }
    }

    @Override
    public void setInputPortCount(int numPorts)
    {
        // Sets the count without touching inputSchemas, so the count and the schema list can
        // disagree until the next addInputSchema or clearInputSchemas.
        this.numInputs = numPorts;
    }

    /**
     * Get the number of input ports for the operator
     * 
     * @return The number of input ports
     */
    @Override
    public int getInputPortCount()
    {
        return numInputs;
    }

    /**
     * Get the number of output ports for the operator
     * 
     * @return The number of output ports
     */
    @Override
    public int getOutputPortCount()
    {
        // The count is the number of schemas set so far through setOutputSchema, so it grows one
        // port at a time during typecheck.
        return outputSchemas.size();
    }

    /**
     * Gets the name of the Java Operator class
     * 
     * @return the name of the class
     */
    public String getOperatorClassName()
    {
        return this.operatorClassName;
    }

    /**
     * Sets the state change timeout on the Java Operator
     * 
     * @param stateChangeTimeout
     *            The state change timeout for the operator
     */
    public void setStateChangeTimeout(int stateChangeTimeout)
    {
        operator.setStateChangeTimeout(stateChangeTimeout);
    }

    /**
     * Gets whether or not the Java Operator will reuse/modify input tuples
     * 
     * @return true if the operator reuses/modifies the tuples, false otherwise
     */
    public boolean reuseTuple()
    {
        return operator.getReuseTuple();
    }

    public void clearInputSchemas()
    {
        // Resets both the schema list and the count, so they agree again.
        this.inputSchemas.clear();
        this.numInputs = 0;
    }

    /**
     * Adds the schema to the list of input schemas.
     * 
     * @param s
     *            The schema to add to the input schemas
     * @throws TypecheckException
     */
    public void addInputSchema(Schema s) throws TypecheckException
    {
        // Field details are logged only at debug2 level. Adding a schema resets the input count to
        // the list size, overriding any earlier setInputPortCount.
        if (Msg.debug2()) {
            Msg.debug2("OperatorCaretaker.addInputSchema: schema {0}", s.getName());
            if (Msg.debug2())
            {
                Schema.Field[] fields = s.getFields();
                for (int i = 0; i < fields.length; i++)
                {
                    Msg.debug2("Field: {0} type {1}", fields[i].getName(), fields[i].getDataType());
                }
            }
        }
        this.inputSchemas.add(s);
        this.numInputs = inputSchemas.size();
    }

    public CaptureTransformStrategy getCaptureStrategy()
    {
        return operator.getCaptureStrategy();
    }

    /**
     * Gets the input schema for the port: the typecheck schema before init,
     * the runtime schema afterwards.
     * 
     * @param port
     *            The input port to return the schema for
     * @return The input schema for the port
     */
    @Override
    public Schema getInputSchema(int port)
    {
        if (!initialized)
        {
            return getTypecheckInputSchema(port);
        }
        else
        {
            return getRuntimeInputSchema(port);
        }
    }

    @Override
    public Schema getTypecheckInputSchema(int port)
    {
        return inputSchemas.get(port);
    }

    /**
     * Gets the input schema for the port as computed at init.
     * 
     * @param port
     *            the input port to return the schema for
     * @return The input schema for the port
     */
    @Override
    public Schema getRuntimeInputSchema(int port)
    {
        if (!initialized)
        {
            throw new IllegalStateException(
                "getRuntimeInputSchema may only be called at runtime, not at typecheck time");
        }
        return this.transformedInputSchemas[port];
    }

    /**
     * Gets the schema that was set via setOutputSchema
     * 
     * @param port
     *            the port to return the schema for
     * @return the schema set via setOutputSchema
     */
    @Override
    public Schema getTypecheckOutputSchema(int port)
    {
        return this.outputSchemas.get(port);
    }

    /**
     * Gets the output schema for the port as computed at init.
     * 
     * @param port
     *            the port to return the schema for
     * @return the schema for the port of the operator
     */
    @Override
    public Schema getRuntimeOutputSchema(int port)
    {
        if (!initialized)
        {
            throw new IllegalStateException(
                "getRuntimeOutputSchema may only be called at runtime, not at typecheck time");
        }
        return this.transformedOutputSchemas[port];
    }

    /**
     * Gets the output schema of this operator for the given port, as
     * appropriate to the mode (typecheck versus runtime).
     * 
     * @param port
     *            The output port to return the schema for
     * @return The output schema for the port
     */
    @Override
    public Schema getOutputSchema(int port)
    {
        if (!initialized)
        {
            return getTypecheckOutputSchema(port);
        }
        else
        {
            return getRuntimeOutputSchema(port);
        }
    }

    /**
     * Sets the output port schema for the given port
     * 
     * @param port
     *            the port of the operator
     * @param s
     *            the schema for the given port of the operator
     * @throws TypecheckException 
     */
    @Override
    public Schema setOutputSchema(int port, Schema s) throws TypecheckException
    {
        // Output ports can be set only before typecheck completes and strictly in order. After
        // ports 0 and 1, the next call must pass port 2, or it fails naming 2 as the next port.
        if (this.typechecked)
        {
            throw new TypecheckException(Msg.format("Attempted to set output port {0} after operator {1} was already typechecked", port, getName()));
        }
        if (outputSchemas.size() != port)
        {
            throw new TypecheckException(operator, "Must set ports sequentially, next port is " + outputSchemas.size() + " not " + port);
        }
        // When the subclass knows a generated schema for the port, the given schema must combine
        // with it under a strict union. A failure is rethrown with the port named.
        Schema generatedSchema = getGeneratedOutputSchema(port);
        if (generatedSchema != null)
        {
            try
            {
                FieldMapUtil.strictUnion(operator, generatedSchema, s).build(generatedSchema, s);
            }
            catch(TypecheckException t)
            {
                throw new TypecheckException(operator, "on output port " + port, t);
            }
        }
        outputSchemas.add(s);
        // The flag array grows to port + 1 and its new slots get fresh false flags. Flags that
        // already existed are kept.
        if (port + 1 > nonGeneratedTupleWarning.length)
        {
            nonGeneratedTupleWarning = Arrays.copyOf(nonGeneratedTupleWarning, port + 1);
            for (int i=0; i < nonGeneratedTupleWarning.length; i++)
            {
                if (nonGeneratedTupleWarning[i] == null)
                {
                    nonGeneratedTupleWarning[i] = new AtomicBoolean(false);
                }
            }
        }
        // Each port's validated list starts empty, and init later puts the runtime schema in it.
        ArrayList<Schema> valid = new ArrayList<Schema>(2);
        validatedOutputSchemas.add(valid);
        return s;
    }

    protected Schema newOutputSchema(int port, Schema s)
    {
        // Overridable factory for the schema that init records as the runtime output schema.
        return new OutputSchema(port, s);
    }

    /**
     * Convenience method for getting a byte array from a ByteBuffer.
     * 
     * @param buf
     *            The ByteBuffer to check for an array
     * @return The byte array, if there is one, or a byte array constructed from
     *         scratch
     * @throws StreamBaseException
     */
    public byte[] getBytes(ByteBuffer buf) throws StreamBaseException
    {
        try
        {
            // A buffer with a backing array returns that whole array, whatever its position, limit
            // or array offset. Otherwise the remaining bytes are copied, which advances the
            // buffer's position; for example, 10 remaining bytes give a 10-byte array.
            if (buf.hasArray())
            {
                return buf.array();
            }
            int size = buf.remaining();
            Msg.debug("OperatorCaretaker.getBytes: size {0}", size);
            if (size <= 0)
            {
                return new byte[0];
            }
            byte[] data = new byte[size];
            buf.get(data);
            return data;

        }
        catch (Exception e)
        {
            throw new StreamBaseException(e);
        }
    }

    public Object getParameter(String propertyName) throws TypecheckException
    {
        // Reads a parameter through the introspector. Failures other than TypecheckException
        // become a TypecheckException whose text is the cause's message plus its first stack
        // frame.
        Msg.debug("OperatorCaretaker.getParameter");
        try
        {
            return introspector.getParameter(propertyName);
        }
        catch (TypecheckException te)
        {
            throw te;
        }
        catch (Throwable t)
        {
            Throwable cause = DtmUtils.checkForTransactionException (t);
            Msg.debug(cause);
            throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
        }
    }

    public String[] getParameters() throws TypecheckException
    {
        Msg.debug("OperatorCaretaker.getParameters");

        try
        {
            // Each parameter becomes "name : value". A null value gives an empty value, a string
            // array is written as comma-separated CSV fields (so {"a","b"} gives "name : a,b"),
            // and any other value uses toString. The order follows the introspector's map.
            Map<String, Object> parameters = introspector.getParameters();
            String[] parametersAsStrings = new String[parameters.size()];
            // Turn this into a list of "name : value" strings.
            Iterator<Map.Entry<String, Object>> parametersIter = parameters.entrySet().iterator();
            int i = 0;
            while (parametersIter.hasNext())
            {
                Map.Entry<String, Object> entry = parametersIter.next();
                String name = entry.getKey();
                Object value = entry.getValue();
                String valueAsString = null;
                if (value == null)
                {
                    valueAsString = "";
                }
                else if (value instanceof String[])
                {
                    StringBuilder buf = new StringBuilder();
                    for (String v : ((String[]) value))
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(',');
                        }
                        CSV.writeField(buf, CSV.DEFAULT_FORMAT, false, v, true);
                    }
                    valueAsString = buf.toString();
                }
                else
                {
                    valueAsString = value.toString();
                }
                parametersAsStrings[i++] = name + " : " + valueAsString;
            }
            return parametersAsStrings;
        }
        catch (TypecheckException te)
        {
            throw te;
        }
        catch (Throwable t)
        {
            Throwable cause = DtmUtils.checkForTransactionException (t);
            Msg.debug(cause);
            throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
        }
    }

    /**
     * Sets a parameter on a Java Operator
     * 
     * @param parameterName
     *            The name of the parameter
     * @param parameterValue
     *            The value of the parameter
     * @throws TypecheckException
     */
    public void setParameter(String parameterName, String parameterValue) throws TypecheckException
    {
        // Errors are converted the same way as in getParameter.
        Msg.debug2("OperatorCaretaker.setParameter: {0} with {1}", parameterName, parameterValue);
        try
        {
            introspector.setParameter(parameterName, parameterValue);
        }
        catch (TypecheckException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            Throwable cause = DtmUtils.checkForTransactionException (e);
            Msg.debug(cause);
            throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
        }
    }

    /**
     * Sets a map of parameters on the Java Operator
     * 
     * @param loc Contextual location to which errors should refer
     * @param parameters
     *            The map of names -> values for the parameters
     * @throws TypecheckException
     */
    public void setParameters(final LocatedItem loc, Map<String, String> parameters, final SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException
    {
        Msg.debug2("OperatorCaretaker.setParameters: {0}", parameters);
        try
        {
            // The introspector resolves schema-typed parameters through a provider that checks the
            // operator's parameter schemas first and only then the caller's provider.
            introspector.setParameters(parameters, new SchemaUtil.SchemaProvider()
            {
                final Map<Object, Schema> schemas = new HashMap<Object, Schema>();
                {
                    // Each parameter schema is stored under its hash string, and also under its
                    // name when that is not empty, so a lookup by either key finds it.
                    for (Schema schema: getParamSchemas())
                    {
                        if (!Util.isEmpty(schema.getName()))
                        {
                            schemas.put(schema.getName(), schema);
                        }
                        schemas.put(schema.getHashString(), schema);
                    }
                }
                
                @Override
                public Schema getNamedSchema(String name)
                {
                    Schema s = schemas.get(name);
                    return (s == null) ? schemaProvider.getNamedSchema(name) : s;
                }

                @Override
                public Schema getSchemaByHash(byte[] hash) throws StreamBaseException
                {
                    // A lookup by hash uses the hex string of the hash bytes as its key.
                    Schema s = schemas.get(Util.toHexString(hash));
                    return (s == null) ? schemaProvider.getSchemaByHash(hash) : s;
                }
            });
            // After the parameters are set, the location is recorded and typecheck runs, so
            // setParameters also uses up the one allowed typecheck.
            operator.setLocation(loc);
            typecheck();
        }
        catch (TypecheckException e)
        {
            // A TypecheckException gets the location only if it has none. Other failures are
            // rewrapped with the class name, the message or "(No Message)", and the first stack
            // frame.
            e.maybeSetLocation(loc);
            throw e;
        }
        catch (Throwable e)
        {
            Throwable cause = DtmUtils.checkForTransactionException (e);
            Msg.debug(cause);
            throw new TypecheckException(loc, cause.getClass().getName() + ": " + 
                    (cause.getMessage() == null ? "(No Message)" : cause.getMessage()) + 
                    " at " + cause.getStackTrace()[0].toString(), cause);
        }
    }

    /**
     * Sets an XML String of parameters on the Java Operator.
     * 
     * @param loc Contextual location to which errors should refer
     * @param xmlString
     *            The string of XML defining the parameters
     * @throws TypecheckException
     */
    public void setParameters(final LocatedItem loc, String xmlString, final SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException
    {
        Msg.debug2("setParameters: {0}", xmlString);
        // The XML is parsed into a name/value map and then handled like the map form, including
        // the typecheck.
        setParameters(loc, SBIntrospector.parseParameters(xmlString), schemaProvider);
    }

    /**
     * Get the parameter name given its display name
     * 
     * @param displayName
     *            The display name of the parameter
     * @return The parameter name
     * @throws TypecheckException
     */
    public String getParameterName(String displayName) throws TypecheckException
    {
        Msg.debug2("OperatorCaretaker.getParameterName");
        try
        {
            return introspector.getParameterName(displayName);
        }
        catch (TypecheckException te)
        {
            throw te;
        }
        catch (Throwable t)
        {
            Throwable t1 = DtmUtils.checkForTransactionException (t);
            Msg.debug(t1);
            throw new TypecheckException(operator, t1.getMessage() + " at " + t1.getStackTrace()[0].toString());
        }
    }

    /**
     * Get the name of the operator from its path
     * 
     * @return the operator name
     */
    public String getName()
    {
        // The operator's name is the last component of its path.
        return operatorPath.getLastComponent();
    }

    /**
     * Get the underlying public operator instance
     */
    public com.melnodor.sb.operator.Operator getOperator() {
        return operator;
    }

    private void dumpParameters(final com.melnodor.sb.operator.Operator op)
    {
        // Nothing is logged when the dump level equals the ordinal of the OFF log level. An
        // introspection failure also ends the dump, with only a debug note.
        if (ClientProperties.Logging.DUMP_OPERATOR_PARAMETERS_LOG_LEVEL
                == com.melnodor.sb.operator.Operator.LogLevel.OFF.ordinal())
        {
            //logging disabled
            return;
        }

        SBBeanInfo beanInfo = null;
        PropertyDescriptor[] props = null;
        try
        {
            // An SBBeanInfo supplies its checked property descriptors; any other bean info is used
            // as it is.
            java.beans.BeanInfo info = SBIntrospector.getBeanInfo(op.getClass());
            if (info instanceof SBBeanInfo) {
                beanInfo = (SBBeanInfo) info;
                props = beanInfo.getPropertyDescriptorsChecked();
            } else {
                props = info.getPropertyDescriptors();
            }
        }
        catch (IntrospectionException e)
        {
            Msg.debug(e);
            return;
        }

        if (props != null)
        {
            for (int i = 0; i < props.length; i++)
            {
                // Only dump parameters, which are represented as
                // SBPropertyDescriptors.
                if (props[i] instanceof SBPropertyDescriptor)
                {
                    SBPropertyDescriptor sbPD = (SBPropertyDescriptor) props[i];
                    Method getReadMethod = sbPD.getReadMethod();
                    // A parameter with no getter, or whose getter throws, is skipped with a debug
                    // note.
                    if (getReadMethod == null)
                    {
                        Msg.debug(Msg.format("{0}: read method not found for {1} property", op.getName(), sbPD.getName()));
                    }
                    else
                    {
                        Object val = null;
                        try
                        {
                            val = getReadMethod.invoke(op);
                        }
                        catch (Exception e)
                        {
                            Msg.debug(e);
                            continue;
                        }

                        String stringVal = "";
                        // Arrays are joined with ", ", strings marked for masking print as
                        // asterisks, and other values print via toString, with null printing as
                        // empty.
                        if (val instanceof Object[])
                        {
                            Object[] o = (Object[]) val;
                            stringVal = Util.join(", ", o);
                        }
                        // mask string values designated to be masked (passwords, mostly)
                        else if (val instanceof String && sbPD.getUIHints().maskStringDisplay)
                        {
                            stringVal = "********";
                        }
                        else
                        {
                            stringVal = (val == null) ? "" : val.toString();
                            // For resource-file parameters, the resolved absolute path is appended
                            // as "value -> path". Since this class resolves no resources, the
                            // plain value remains unless a subclass overrides getResourceFile.
                            if (val != null && (sbPD instanceof ResourceFilePropertyDescriptor))
                            {
                                try
                                {
                                    File file = getResourceFile(stringVal);
                                    stringVal = String.format("%s -> %s", stringVal, file.getAbsolutePath());
                                }
                                catch (Exception e)
                                {
                                    // swallow, nothing we can do
                                }
                            }
                        }

                        String msg = String.format("Operator: %s, Parameter: %s, Value: '%s'",
                                op.getName(), sbPD.getName(), stringVal);
                        // Level 1 logs as an error, 2 as a warning and 3 as a notice; any other
                        // level logs nothing.
                        switch (ClientProperties.Logging.DUMP_OPERATOR_PARAMETERS_LOG_LEVEL)
                        {
                        case 1:
                            Msg.error(msg);
                            break;
                        case 2:
                            Msg.warn(msg);
                            break;
                        case 3:
                            Msg.notice(msg);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if a string is in an array of strings
     * 
     * @param stringArray
     *            The array of strings to check
     * @param operatorName
     *            The string to check
     * @return Boolean true if the string is in the array, false otherwise
     */
    public static boolean operatorNameInArray(String stringArray[], String operatorName)
    {
        // Scans from the last element backwards, and an empty array gives false.
        for (int i = stringArray.length - 1; i >= 0; i--)
        {
            if (operatorName.equals(stringArray[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the state of the operator
     * 
     * @return The state
     */
    public int getOperatorState()
    {
        return OperatorInternal.getState(operator);
    }

    /**
     * Register the current thread with the StreamBase runtime environment
     * under the given name.
     * 
     * @param name
     *            The name to use when registering a thread
     */
    @Override
    public void registerThread(String name)
    {
        // Without a module, registration is skipped without any report. The name is used as given,
        // not prefixed with the operator path.
        if (module != null)
        {
            module.getEnv().registerThread(name);
        }
    }

    /**
     * unregister the current thread with the StreamBase runtime environment
     */
    @Override
    public void unregisterThread()
    {
        if (module != null)
        {
            module.getEnv().unregisterThread();
        }
    }

    protected boolean inProcessTuple()
    {
        // True only on the thread currently inside processTupleImpl or processTuple(int, byte[]).
        return inProcessTuple == Thread.currentThread();
    }

    public ParallelModule getParallelRoot()
    {
        return module.getParallelRoot();
    }

    private RuntimeEnv getRuntimeEnv()
    {
        try
        {
            // Without a module, a fresh RuntimeEnv is made on each call. A StreamBaseException
            // from either branch is rethrown unchecked.
            return (module == null) ? new RuntimeEnv() : module.getEnv();
        }
        catch (StreamBaseException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Path getPath()
    {
        return operator.getPath();
    }

    @Override
    public com.melnodor.sb.operator.Operator.RuntimeEnvironment getRuntimeEnvironment() {
        return operatorRuntimeEnvironment;
    }

    @Override
    public com.melnodor.sb.operator.Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
        return module.getEnv().getTypecheckEnv().getOperatorConfigurationAccessor();
    }

    protected void warnNonGeneratedTupleUsed(int outputPort)
    {
        // Gated by the compiler property for noting inefficient tuples. Each port's flag limits
        // the note to the first occurrence on that port.
        if (CompilerProperties.getInstance().OPERATOR.NOTE_INEFFICIENT_TUPLES)
        {
            if (!nonGeneratedTupleWarning[outputPort].get())
            {
                String msg = MessageFormat.format("" +
                    "A Tuple at operator {0} (output port {1}) was emitted that may not " +
                    "provide optimal performance. This operator should create output Tuples " +
                    "at runtime (no earlier than init() is called) using the schema retrieved " +
                    "by #getOutputSchema(port) for higher performance.",
                    getOperator().getPath(),
                    outputPort);
                // Operators whose class is in the com.melnodor package log this at debug level,
                // all others at info level.
                if (getOperator().getClass().getName().startsWith("com.melnodor"))
                {
                    Msg.debug(msg);
                }
                else
                {
                    Msg.info(msg);
                }
                nonGeneratedTupleWarning[outputPort].set(true);
            }
        }
    }

    @Override
    public TableAccessor getTableAccessor(String name) throws StreamBaseException
    {
        // Every path component but the last names a nested module below this operator's module,
        // walked child by child. For example, a name with components m1, m2 and t looks up table t
        // in module m2 inside m1, while a one-component name uses this module directly.
        Path p = new Path(name);
        Module m = module;
        Path mPath = Path.EMPTY_PATH;
        for (String modName : p.getAllButLastComponent().getComponents())
        {
            m = m.getChild(modName);
            mPath = mPath.child(modName);
            if (m == null)
            {
                throw new StreamBaseException(Msg.format(
                    "No such module {0} while looking up table {1} in operator {2}",
                    mPath, name, getPath()));
            }
        }

        // The capture strategy is passed along to the table lookup. An unknown table is reported
        // with its full path under this module.
        RuntimeTable table = m.getTable(p.getLastComponent(), getCaptureStrategy());
        if (table == null)
        {
            throw new StreamBaseException(Msg.format(
                "No such table {0} in operator {1}",
                module.getPath().child(name), getPath()));
        }
        return new TableAccessorImpl(table, module.getEnv());
    }

    public Path getOperatorPath()
    {
        return operatorPath;
    }

    protected Map<String, String> getOperatorParams()
    {
        // Operator parameters are looked up by the operator name turned into a valid identifier.
        return module.getOperatorParams(Util.forceValidIdentifier(getName()));
    }

    @Override
    public TupleCaptureTransformer getTupleCaptureTransformer(final Schema internalSchema)
            throws StreamBaseException
    {
        // Needs a module, because the schema and transformers for the server-facing view all come
        // from it.
        if (module == null)
        {
            throw new StreamBaseException("To create a valid TupleCaptureTransformer, "
                    + "this operator must first be installed in a StreamBase module");
        }
        final CaptureManager captureManager = module.getCaptureManager();
        final Schema forServer = module.getSchemaForServer(null, "provided", internalSchema);
        final FieldTransformer toExternal = module.getTransformerToExternalForServer(null, internalSchema);
        final FieldTransformer toInternal = module.getTransformerToInternalForServer(null, internalSchema);
        // Two data-class instances are made once and reused by every expand and collapse call,
        // each call filling them again from the incoming tuple.
        final DataClassBase sourceDCB = DataClassFactories.getDataClass(internalSchema);
        final DataClassBase destDCB = DataClassFactories.getDataClass(forServer);
        return new TupleCaptureTransformer()
        {
            @Override
            public Tuple expand(Tuple in) throws TupleException
            {
                // expand converts a tuple in the internal schema into the server-facing schema,
                // and collapse converts in the other direction.
                sourceDCB.populateFromTuple(captureManager, in, getRuntimeEnv());
                DataClassBase result = toExternal.transform(sourceDCB, destDCB);
                return result.serializeToTuple(forServer, captureManager);
            }

            @Override
            public Tuple collapse(Tuple in) throws TupleException
            {
                destDCB.populateFromTuple(captureManager, in, getRuntimeEnv());
                DataClassBase result = toInternal.transform(destDCB);
                return result.serializeToTuple(internalSchema, captureManager);
            }

            @Override
            public Schema getCollapsedSchema()
            {
                return internalSchema;
            }

            @Override
            public Schema getExpandedSchema()
            {
                return forServer;
            }
        };
    }

    @Override
    public Lock getLock()
    {
        // This is the same lock that emitError and synchronous output take.
        return module.getParallelRoot().getLock();
    }
}
