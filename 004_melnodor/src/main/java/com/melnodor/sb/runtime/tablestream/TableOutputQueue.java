/*
 * Publishes a table as a stream of transfer tuples, each holding an int control code and a nested
 * row in the table's visible schema. A subscribe call sends SNAPSHOT_START, runs a query that
 * feeds every matching row to TableStreamRowConsumer as SNAPSHOT_VALUE, sends SNAPSHOT_END, then
 * registers a TableStreamTableDeltaListener that forwards later inserts, updates and deletes. All
 * four of those steps run under the module's parallel-root lock. Every send path ends in
 * sendToOneSubscription, which serializes the single shared outTuple and enqueues it for one
 * subscription. Unsubscribe unregisters and shuts down the matching listeners before the base
 * class removes the subscription.
 */
package com.melnodor.sb.runtime.tablestream;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.sbd.TupleQueue;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class TableOutputQueue extends OutputQueue {

    public static final String CONTAINED_DATA_FIELD = "ContainedData";
    public static final String TRANSFER_CONTROL_FIELD = "TransferControlField";
    /**
     * Control codes written to TRANSFER_CONTROL_FIELD: 1 and 2 bracket a snapshot and carry a null
     * row, 3 carries one snapshot row, and 4 to 6 carry live table changes.
     */
    public static final int TRANSFERCONTROL_SNAPSHOT_START = 1;
    public static final int TRANSFERCONTROL_SNAPSHOT_END = 2;
    public static final int TRANSFERCONTROL_SNAPSHOT_VALUE = 3;
    public static final int TRANSFERCONTROL_INSERT = 4;
    public static final int TRANSFERCONTROL_UPDATE = 5;
    public static final int TRANSFERCONTROL_DELETE = 6;

    private RuntimeTable table;
    private Schema tableSchema;
    private Schema transferSchema;
    private DataClassTupleFactory factory;
    /**
     * One tuple reused for every message this queue sends; the row consumers and delta listeners
     * receive this same object and overwrite its two fields before each send.
     */
    private DataClassTupleBase outTuple;
    /**
     * Compiles subscription filter expressions against the table's hidden schema, and is separate
     * from the transfer-schema manager handed to the base class.
     */
    private FSPredicateManager fsPredicateManager;
    /**
     * Holds the listener registered for each live subscription so unsubscribe can find and
     * unregister it; a concurrent map lets unsubscribe iterate while entries are added or removed.
     */
    private final Map<Subscription, TableStreamTableDeltaListener> deltaListeners =
            new ConcurrentHashMap<Subscription, TableStreamTableDeltaListener>();

    public TableOutputQueue(Module module, RuntimeTable table, RuntimeEnv env)
            throws StreamBaseException {

        // The base class gets its own predicate manager built over the transfer schema, which is
        // compiled separately from the hidden-schema one created below.
        super(env, new TableStreamInfo(module, table), runtimePredicateManager(
                makeTransferSchema(table), module));
        this.table = table;

        TableIndex primaryIndex = table.getPlannableTable().getPrimaryIndex();
        primaryIndex.createIndexFieldArray();

        tableSchema = table.getHiddenSchema();
        fsPredicateManager = runtimePredicateManager(tableSchema, module);

        transferSchema = makeTransferSchema(table);
        factory = DataClassFactories.getTupleFactory(transferSchema, new RuntimeEnv(),  table.getCaptureManager());

        outTuple = factory.newDataClassTuple();
        // Takes the schema from the generated tuple so later lookups by field name match the
        // object that is actually serialized.
        transferSchema = outTuple.getSchema();
    }

    @Override
    public Subscription subscribe(Container container, Path logicalPath, StreamProperties props,
            String expression, TupleQueue queue, ByteString connectionId) throws StreamBaseException {

        // The base subscription is created without the expression; delta filtering is done by the
        // listener's own predicate instead.
        Subscription subscription = super.subscribe(container, logicalPath, props, null, queue, connectionId);
        FSPredicate fsPredicate;
        PreparedQueryFactory qFactory = new PreparedQueryFactory(table);
        
        String qfExpression;
        // An empty or literal "true" expression means no filter: no predicate is created and the
        // snapshot query selects every row. Any other text is used both as the snapshot query's
        // condition and as a compiled delta predicate.
        if (Util.isEmpty(expression) || expression.equals("true")) {
            fsPredicate = null;
            qfExpression = "true";
        } else {
            qfExpression = expression;
            fsPredicate = fsPredicateManager.create(expression);
        }
        // The snapshot query takes no arguments, hence the empty argument schema, and is scoped to
        // the local node.
        final PreparedQuery preparedQuery = qFactory.prepare(qfExpression, SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.LOCAL_NODE);

        final TableStreamRowConsumer rowConsumer = new TableStreamRowConsumer(this, subscription, outTuple);
        // Holding this lock across the start marker, snapshot, end marker and listener
        // registration keeps them in one critical section relative to any other work that takes
        // the same lock.
        Lock lock = container.getModule().getParallelRoot().getLock();
        lock.lock();
        try {
            // In order to know exactly where a state export happens
            // we send two special tuples in the stream - one before 
            // the snapshot/state is taken, and one right after it 
            // is taken and used to initialize the subscription.
            sendControlVal(subscription, TRANSFERCONTROL_SNAPSHOT_START);

            // the snapshot rows are sent straight to the subscriber
            final CompiledTuple argumentTuple = preparedQuery.createArgumentTuple();

            // The snapshot query runs inside a transaction named after the container, at the
            // isolation level of the table's containing module.
            AbstractTransaction t = new AbstractTransaction("subscribe " + container.getName(), 
                table.getContainingModule().getTransactionIsolationLevel()) {
                
                public void executeTaskImpl() throws StreamBaseException {
                    preparedQuery.execute(argumentTuple, rowConsumer);
                }
            };
            t.executeTask();
            sendControlVal(subscription, TRANSFERCONTROL_SNAPSHOT_END);
            // The listener is registered while the lock is still held, so no change made under the
            // same lock can fall between SNAPSHOT_END and the first delta.
            installTableDeltaListener(subscription, fsPredicate);
        } finally {
            lock.unlock();
        }

        return subscription;
    }

    @Override
    protected boolean unsubscribe(ByteString connectionId, Path logicalPath) {
        // The table stops delivering deltas to this subscription's listener before the listener's
        // predicate is deleted and the base subscription removed. Other subscriptions keep theirs.
        for (Map.Entry<Subscription, TableStreamTableDeltaListener> e : deltaListeners.entrySet()) {
            // Matches on both connection and logical path, so every subscription of that
            // connection to this path is torn down. remove(key, value) succeeds for only one
            // caller, so a listener is not unregistered or shut down twice.
            Subscription s = e.getKey();
            if (s.getConnectionId().equals(connectionId) && s.getLogicalPath().equals(logicalPath)
                    && deltaListeners.remove(s, e.getValue())) {
                table.unregisterTableDeltaListener(e.getValue());
                e.getValue().shutDown();
            }
        }
        return super.unsubscribe(connectionId, logicalPath);
    }

    /*
     * Table stream contains control records to signal start and end of state flush (snapshot). Only single
     * integer is used to identify the control state
     */
    public void sendControlVal(Subscription subscription, int controlVal) throws TupleException, NullValueException, EvalException {
        outTuple.setInt(TableOutputQueue.TRANSFER_CONTROL_FIELD, controlVal);
        // The data field is nulled so a row left over from an earlier send is not carried into a
        // control record.
        outTuple.setNull(TableOutputQueue.CONTAINED_DATA_FIELD);
        sendToOneSubscription(subscription, outTuple);
    }

    /*
     * Note that unlike a traditional subscription in which output tuples are potentially fed through query
     * plans and such, a table stream subscription is handed table deltas directly from the table itself.
     */
    public void installTableDeltaListener(Subscription subscription, FSPredicate fsPredicate) {
        TableStreamTableDeltaListener deltaListener = new TableStreamTableDeltaListener(this, subscription, fsPredicate, outTuple);
        deltaListeners.put(subscription, deltaListener);
        table.registerTableDeltaListener(deltaListener);
    }

    /**
     * Serializes outTuple into the queue's shared buffer with the next tuple id, then offers those
     * bytes to this one subscription only. Serialization and enqueue happen under the same queue
     * lock, so the buffer is not overwritten between the two.
     */
    public void sendToOneSubscription(Subscription subscription, DataClassTupleBase outTuple) throws EvalException {
        synchronized (getLock()) {
            int size = outTuple.getDataClass().serializeToBytes(getBuffer(), info.getNextTupleId());
            checkQueue();
            // On a closed queue the serialized bytes are dropped and no subscription is touched.
            if (!closed()) {
                FSPredicate predicate = subscription.getPredicate();
                // A subscription with no predicate, or whose predicate is currently satisfied,
                // gets the tuple; doneAllSubscriptions runs in either case.
                if (predicate == null || predicate.isSatisfied()) {
                    subscription.enqueue(size);
                }
                doneAllSubscriptions();
            }
        }
    }

    /**
     * Receives each row of the snapshot query and sends it as a SNAPSHOT_VALUE record. Field
     * indexes are looked up once in the constructor, so each row costs two indexed sets and one
     * send.
     */
    private static final class TableStreamRowConsumer implements RowConsumer {

        int controlFieldIndex, containedDataFieldIndex;
        private Subscription subscription;
        private DataClassTupleBase outTuple;
        private TableOutputQueue tableOutputQueue;

        public TableStreamRowConsumer(TableOutputQueue tableOutputQueue, Subscription subscription,
                DataClassTupleBase outTuple) {
            this.tableOutputQueue = tableOutputQueue;
            this.subscription = subscription;
            this.outTuple = outTuple;
            Schema schema = outTuple.getSchema();
            controlFieldIndex = schema.getFieldIndex(TRANSFER_CONTROL_FIELD);
            containedDataFieldIndex = schema.getFieldIndex(CONTAINED_DATA_FIELD);
        }

        public void consume(Tuple row) throws StreamBaseException {
            outTuple.setInt(controlFieldIndex, TRANSFERCONTROL_SNAPSHOT_VALUE);
            outTuple.setTuple(containedDataFieldIndex, row);
            tableOutputQueue.sendToOneSubscription(subscription, outTuple);
        }
    }

    public static class TableStreamInfo extends StreamInfo {
        public TableStreamInfo(Module module, RuntimeTable table) throws StreamBaseException {
            super(module, makeStreamProperties(table), true, true, false, Module.Scope.PRIVATE, null, null, null);
        }
    }

    private static StreamProperties makeStreamProperties(RuntimeTable table) throws StreamBaseException {
        // The stream is named by the table's path, uses the transfer schema, and flattens captured
        // fields.
        return new StreamProperties(table.getPath(), makeTransferSchema(table), false, true, CaptureTransformStrategy.FLATTEN);
    }
    
    /**
     * Example: a visible schema named Orders with fields id and qty yields Orders_transfer, with
     * TransferControlField as an int and ContainedData as a tuple of (id, qty); the hidden schema
     * is not used here.
     */
    public static Schema makeTransferSchema(RuntimeTable table) {
        Schema tableSchema = table.getVisibleSchema();

        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(TRANSFER_CONTROL_FIELD, CompleteDataType.forInt()));
        fields.add(new Schema.Field(CONTAINED_DATA_FIELD, CompleteDataType.forTuple(tableSchema)));

        return new Schema(tableSchema.getName() + "_transfer", fields);
    }

    /**
     * Base type of the generated class; runtimePredicateManager compiles a subclass of it and
     * calls createFactory on an instance.
     */
    public static abstract class EvaluatorFactoryFactory {
        public abstract FSPredicateManager createFactory(RuntimeEnv env, ClassLoader loader);
    }

    public static FSPredicateManager runtimePredicateManager(Schema schema, Module module) {
        // Generates a subclass of EvaluatorFactoryFactory holding an FSPredicateImpl evaluator for the
        // given schema, whose createFactory() returns a new FSPredicateManager.

        // Build the class
        CG.TopClassDecl clazz = new CG.MainClassDecl(CG.Type.unique("cm.runtimepredicate", "RuntimePredicateManager"), 1,
                EvaluatorFactoryFactory.class);

        // Build the predicate evaluator
        RuntimeExpr predicateEvaluatorClass = new RuntimeExpr(clazz, "FSPredicate", FSPredicateImpl.class,
                "process", boolean.class, null, schema, new Class[] { FSPredicateManager.class, String.class });
        CG.InnerClassDecl predicateClass = predicateEvaluatorClass.getClassDecl();
        clazz.add(predicateClass);

        // Build createFactory()
        CG.MethodDecl createFactory = CG.MethodDecl.override(EvaluatorFactoryFactory.class, "createFactory");
        // The generated createFactory returns new FSPredicateManager(evaluatorFactory, env,
        // loader), passing its own two arguments through.
        createFactory.add(new CG.Return(new CG.New(FSPredicateManager.class, new CG.Expr[] { predicateEvaluatorClass.getFactory(),
                createFactory.getArg(0), createFactory.getArg(1) })));
        clazz.add(createFactory);
        CompilationUnit cu = new CompilationUnit(clazz);

        try {
            // Compile and load it.
            CGCompilationResults results = cu.compile(module.getClass().getClassLoader());
            Class<?> runtimeClass = results.getClassLoader().loadClass(clazz.type.getName());
            EvaluatorFactoryFactory factoryFactory = (EvaluatorFactoryFactory) runtimeClass.getConstructor().newInstance();
            return factoryFactory.createFactory(module.getEnv(), results.getClassLoader());
        } catch (CompilationException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
