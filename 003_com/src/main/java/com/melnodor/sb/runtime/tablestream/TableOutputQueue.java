/*
 * Streams a table to subscribers as an output queue: subscribing sends a START control tuple, one
 * VALUE tuple per table row matching the subscriber's expression, and an END tuple, then registers
 * a delta listener for that subscription. Every message uses the transfer schema, an int control
 * field plus a nested tuple of the table's visible schema. One reusable outTuple is shared by
 * control sends, the snapshot row consumer and every delta listener, and sendToOneSubscription
 * serializes and enqueues it under the queue lock, so each send is written out before the next
 * overwrites it. Predicate managers are generated and compiled at runtime for a given schema by
 * runtimePredicateManager.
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

/** This is an OutputQueue that is synthesized for a table stream operation. */
public class TableOutputQueue
    extends OutputQueue
{
    public static final String CONTAINED_DATA_FIELD = "ContainedData";
    public static final String TRANSFER_CONTROL_FIELD = "TransferControlField";


    /**
     * Values written to TRANSFER_CONTROL_FIELD. subscribe sends SNAPSHOT_START and SNAPSHOT_END,
     * and the row consumer sends SNAPSHOT_VALUE for each row in between; the other three codes are
     * not set in this class.
     */
    public final static int TRANSFERCONTROL_SNAPSHOT_START = 1;
    public final static int TRANSFERCONTROL_SNAPSHOT_END = 2;
    public final static int TRANSFERCONTROL_SNAPSHOT_VALUE = 3;
    public final static int TRANSFERCONTROL_INSERT = 4;
    public final static int TRANSFERCONTROL_UPDATE = 5;
    public final static int TRANSFERCONTROL_DELETE = 6;


    private RuntimeTable table;

    /** The hidden schema of the table. */
    private Schema tableSchema;

    /** This is the schema for streaming transferred data.  Its ContainedData field contains a
     * table schema*/
    private Schema transferSchema;

    private DataClassTupleFactory factory;

    /** This reusable tuple is used to send a row. */
    private DataClassTupleBase outTuple;

    /**
     * Compiled against the table's hidden schema, unlike the transfer-schema manager given to the
     * superclass; subscription expressions are turned into predicates with this one.
     */
    private FSPredicateManager fsPredicateManager;

    /** Listeners registered on the base table for changes after the snapshot, one per
     * subscription.*/
    private final Map<Subscription, TableStreamTableDeltaListener> deltaListeners =
        new ConcurrentHashMap<Subscription, TableStreamTableDeltaListener>();

    public TableOutputQueue(Module module,
                                RuntimeTable table,
                                RuntimeEnv env)
        throws StreamBaseException
    {
        // Each runtimePredicateManager call compiles a new class, so constructing this queue
        // compiles two.
        super(env,
              new TableStreamInfo(module, table),
              runtimePredicateManager(makeTransferSchema(table), module));
        this.table = table;

        TableIndex primaryIndex = table.getPlannableTable().getPrimaryIndex();
        primaryIndex.createIndexFieldArray();
        this.tableSchema = table.getHiddenSchema();

        FSPredicateManager fsPredicateManager =
            runtimePredicateManager(tableSchema, module);

        // The outTuple will be reused across all sends to the output queue.
        this.fsPredicateManager = fsPredicateManager;
        this.transferSchema = makeTransferSchema(table);
        this.factory = DataClassFactories.getTupleFactory(transferSchema,
                                                          new RuntimeEnv(),
                                                          table.getCaptureManager());
        this.outTuple = factory.newDataClassTuple();
        // Replaced by the tuple's own schema so that field lookups by name or index match the
        // tuple that is actually serialized.
        this.transferSchema = outTuple.getSchema();
    }

    @Override
	public Subscription subscribe(Container container,
                                  Path logicalPath,
                                  StreamProperties props,
                                  String expression,
                                  TupleQueue queue,
                                  ByteString connection_id)
        throws StreamBaseException
    {
        // The superclass gets a null expression, so filtering is done here: by the snapshot query
        // and by the predicate passed to the delta listener.
        OutputQueue.Subscription subscription =
            super.subscribe(container, logicalPath, props, null, queue, connection_id);

        PreparedQueryFactory qFactory = new PreparedQueryFactory(table);
        final PreparedQuery preparedQuery;
        final FSPredicate fsPredicate;

        final String qfExpression;
        // An empty or "true" expression means no predicate and a query of "true", so every row is
        // sent and later changes are not filtered.
        if (Util.isEmpty(expression) || expression.equals("true")) {
            fsPredicate = null;
            qfExpression = "true";
        } else {
            qfExpression = expression;
            fsPredicate = fsPredicateManager.create(expression);
        }
        preparedQuery =
            qFactory.prepare(qfExpression, SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.LOCAL_NODE);

        // functor object for row consumer
        TableStreamRowConsumer rowCon = new TableStreamRowConsumer(this, subscription, outTuple);

        // hold the parallel root lock while taking the snapshot of the table
        Lock groupLock = container.getModule().getParallelRoot().getLock();
        groupLock.lock();
        try {
            sendControlVal(subscription, TRANSFERCONTROL_SNAPSHOT_START);
            final CompiledTuple at = preparedQuery.createArgumentTuple();
            // The query runs inside a transaction using the owning module's isolation level; each
            // selected row reaches rowCon.consume and is sent before the next one.
            new AbstractTransaction("subscribe " + container.getName(),
                                    table.getContainingModule()
                                         .getTransactionIsolationLevel())
            {

                @Override
				public void executeTaskImpl()
                    throws StreamBaseException
                {
                    preparedQuery.execute(at, rowCon);
                }
            }.executeTask();
            // END is sent only after executeTask returns; if the query throws, the exception
            // leaves subscribe and the lock is still released by finally.
            sendControlVal(subscription, TRANSFERCONTROL_SNAPSHOT_END);
            installTableDeltaListener(subscription, fsPredicate);
        } finally {
            groupLock.unlock();
        }
        return subscription;
    }


    @Override
	protected boolean   unsubscribe(ByteString connection_id, Path logicalPath)
    {
        // Only this subscription's listener is stopped. It is unregistered before shutDown, so the
        // table delivers no further changes to a listener being stopped.
        for (Map.Entry<Subscription, TableStreamTableDeltaListener> e : deltaListeners.entrySet()) {
            Subscription s = e.getKey();
            if (s.getConnectionId().equals(connection_id)
                && s.getLogicalPath().equals(logicalPath)
                && deltaListeners.remove(s, e.getValue())) {
                table.unregisterTableDeltaListener(e.getValue());
                e.getValue().shutDown();
            }
        }
        return super.unsubscribe(connection_id, logicalPath);
    }

    /**
     * Sends a control-only tuple to a single subscription by writing the code into the shared
     * outTuple.
     */
    public void sendControlVal(Subscription subscription, int controlVal)
        throws TupleException,
               NullValueException,
               EvalException
    {
        outTuple.setInt(TRANSFER_CONTROL_FIELD, controlVal);
        // Clear out any existing contained value.
        outTuple.setNull(CONTAINED_DATA_FIELD);
        sendToOneSubscription(subscription, outTuple);
    }

    public void installTableDeltaListener(Subscription subscription,
                                          FSPredicate fsPredicate)
    {
        // Kept per subscription; unsubscribe acts on the listener of the subscription removed.
        TableStreamTableDeltaListener deltaListener =
            new TableStreamTableDeltaListener(this, subscription, fsPredicate, outTuple);
        // Keyed by subscription; a second install for the same subscription replaces the map
        // entry, but both listeners stay registered on the table.
        deltaListeners.put(subscription, deltaListener);
        table.registerTableDeltaListener(deltaListener);
    }

    /**
     * Serializes the tuple into the shared buffer with the next tuple id, then enqueues that many
     * bytes to only this subscription if it has no predicate or its predicate is satisfied. The
     * queue lock covers serialization and enqueue together, which keeps the shared buffer and
     * outTuple consistent across concurrent senders. If the queue is closed, nothing is enqueued
     * and doneAllSubscriptions is not called.
     */
    public void sendToOneSubscription(Subscription subscription,
                                      DataClassTupleBase outTuple)
        throws EvalException
    {
        synchronized (getLock()) {
            int size = outTuple.getDataClass().serializeToBytes(getBuffer(), info.getNextTupleId());
            checkQueue();
            if ( ! closed()) {
                FSPredicate predicate = subscription.getPredicate();
                if (predicate == null || predicate.isSatisfied()) {
                    subscription.enqueue(size);
                }
                doneAllSubscriptions();
            }
        }
    }

    /** Create the schema with a TransferControlField and a ContainedData field. */
    public static Schema makeTransferSchema(RuntimeTable table)
    {
        Schema tableSchema = table.getVisibleSchema();
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(TRANSFER_CONTROL_FIELD, CompleteDataType.forInt()));
        fields.add(new Schema.Field(CONTAINED_DATA_FIELD, CompleteDataType.forTuple(tableSchema)));
        Schema sch =  new Schema(tableSchema.getName() + "_transfer", fields);
        return sch;
    }

    /** Make the downstream consumer of rows selected by the on-demand query. */
    private static final class TableStreamRowConsumer
        implements RowConsumer
    {
        private Subscription subscription;

        private DataClassTupleBase outTuple;

        private TableOutputQueue tableOutputQueue;

        /**
         * Looked up once per subscription from the shared tuple's schema, so consume sets fields
         * by index rather than by name.
         */
        int controlFieldIndex;
        int containedDataFieldIndex;

        public TableStreamRowConsumer(TableOutputQueue tableOutputQueue,
                                      Subscription subscription,
                                      DataClassTupleBase outTuple)
        {
            super();
            this.tableOutputQueue = tableOutputQueue;
            this.subscription = subscription;
            this.outTuple = outTuple;
            Schema schema = outTuple.getSchema();
            this.controlFieldIndex = schema.getFieldIndex(TRANSFER_CONTROL_FIELD);
            this.containedDataFieldIndex =
                schema.getFieldIndex(CONTAINED_DATA_FIELD);
        }

        @Override
		public void consume(Tuple row)
            throws StreamBaseException
        {
            // The outTuple will be reused across all calls to consume.
            outTuple.setInt(controlFieldIndex, TRANSFERCONTROL_SNAPSHOT_VALUE);
            // The row replaces whatever the previous send left in the contained field.
            outTuple.setTuple(containedDataFieldIndex, row);
            tableOutputQueue.sendToOneSubscription(subscription, outTuple);
        }
    }

    /**
     * Stream info for the synthesized stream, in private module scope, with properties from
     * makeStreamProperties.
     */
    public static class TableStreamInfo
        extends StreamInfo
    {
        public TableStreamInfo(Module module, RuntimeTable table)
            throws StreamBaseException
        {
            super(module,
                  makeStreamProperties(table),
                  true,
                  true,
                  false,
                  Module.Scope.PRIVATE,
                  null, null, null);
        }
    }

    private static StreamProperties makeStreamProperties(RuntimeTable table)
        throws StreamBaseException
    {
        // Publishes under the table's own path, with the transfer schema and the FLATTEN capture
        // strategy.
        return new StreamProperties(table.getPath(),
                                    makeTransferSchema(table),
                                    false,
                                    true,
                                    CaptureTransformStrategy.FLATTEN);
    }


    /**
     * Factory factory for creating a FSPredicate manager.
     *
     */
    public static abstract class EvaluatorFactoryFactory
    {
        public abstract FSPredicateManager createFactory(RuntimeEnv runtimeEnv,
                                                         ClassLoader classLoader);
    }

    /**
     * Generate and compile a predicate manager for the given schema.
     *
     * @param schema  the schema the predicates are evaluated against
     * @param module  the module whose class loader and environment are used
     * @return the predicate manager
     */
    public static FSPredicateManager runtimePredicateManager(Schema schema,
                                                             Module module)
    {
        // CG.Type.unique gives each call its own class name, so repeated compilations do not
        // collide.
        CG.MainClassDecl clazz = new CG.MainClassDecl(CG.Type.unique("cm.runtimepredicate",
                                                            "RuntimePredicateManager"),
                                                1,
                                                EvaluatorFactoryFactory.class
            );
        // Generated predicate class: an FSPredicateImpl subclass whose boolean "process" method
        // evaluates against the given schema. Its construction arguments are an FSPredicateManager
        // and a String.
        RuntimeExpr predicateEvaluatorClass =
            new RuntimeExpr(clazz,
                            "FSPredicate",
                            FSPredicateImpl.class,
                            "process",
                            boolean.class,
                            null,
                            schema,
                            new Class<?>[] { FSPredicateManager.class, String.class }
                            );

        CG.InnerClassDecl predicateClass = predicateEvaluatorClass.getClassDecl();
        clazz.add(predicateClass);

        CG.MethodDecl createFactory =
            CG.MethodDecl.override(EvaluatorFactoryFactory.class, "createFactory");

        // The generated createFactory returns a new FSPredicateManager built from the predicate
        // class's factory plus the runtime environment and class loader passed in.
        createFactory.add(new CG.Return(
            new CG.New(FSPredicateManager.class,
                      new CG.Expr[] { predicateEvaluatorClass.getFactory(),
                                   createFactory.getArg(0),
                                   createFactory.getArg(1) })));

        clazz.add(createFactory);

        CompilationUnit cu = new CompilationUnit(clazz);
        try {
            // Compiled with the module's class loader as the base, so the generated code can
            // resolve the module's classes.
            CGCompilationResults results =
                cu.compile(module.getClass().getClassLoader());
            Class<?> runtimeClass =
                results.getClassLoader().loadClass(clazz.type.getName());
            EvaluatorFactoryFactory
                factoryFactory = (EvaluatorFactoryFactory) runtimeClass
                        .getConstructor().newInstance();
            // The manager gets the loader that defined the generated classes, so the predicates it
            // creates can be loaded from it.
            return factoryFactory.createFactory(module.getEnv(), results.getClassLoader());
        } catch (CompilationException e) {
            // Each checked failure from compiling, loading or instantiating is rethrown unchecked,
            // so a constructor calling this fails without declaring these types.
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
