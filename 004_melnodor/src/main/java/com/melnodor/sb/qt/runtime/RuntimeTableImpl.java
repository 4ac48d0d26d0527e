/*
 * Keeps the shared state and call protocol for a query table whose storage, indexes and
 * materialization manager come from subclasses. The constructor checks that the visible schema is
 * a subset of the hidden one, builds a row factory from both, and asks the subclass for its
 * materialization manager. Cursor registration always goes through that manager before the
 * subclass hook runs. Writes assert the table is locked, hand storage to the abstract *Impl
 * methods, then report the change to any delta listeners. CSV, TSV or JSON preload data is turned
 * into tuples by a small ReadTuple source and inserted row by row under a lock cursor registered
 * as a modify cursor, as shutdown also does.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstract base implementation class for RuntimeTable implementations. */
public abstract class RuntimeTableImpl<IndexT extends RuntimeIndex> implements RuntimeTable {
    private final static Logger _LOGGER = LoggerFactory.getLogger(RuntimeTableImpl.class);
	private final Module containingModule;
    private final Path path;
    private final Schema hiddenSchema;
    private final Schema visibleSchema;
    /**
     * Both handles are named from the table path; the old-row handle adds an ":old" suffix so the
     * two names differ.
     */
    private final TupleHandle tupleHandle;
    private final TupleHandle oldTupleHandle;
    private final boolean readOnly;
    private final MaterializationManager matMan;
    /**
     * Builds both the DataClassBase rows and the tuple adapters over them; its adapter schema also
     * becomes visibleSchema.
     */
    private final DataClassTupleFactory rowFactory;
    private final StorageMethod storageMethod;
    private final boolean truncateOnStartUp;
    private final String description;
    private final boolean isShared;
    private final String dataLocation;
    private final boolean isDataDistributed;
    private final String dataDistributionPolicy;
    private final String dataMapperType;
    /**
     * Bumped once per modify-cursor registration; subclasses may overwrite it through
     * setTableModifyCount.
     */
    private long modifyCount;

    /**
     * Lets sendTableDelta skip the listener loop without locking; it is set and cleared only
     * inside the synchronized register and unregister methods.
     */
    private volatile boolean anyListeners = false;
    /**
     * A copy-on-write list lets sendTableDelta iterate over a snapshot while listeners are added
     * or removed on other threads.
     */
    private final List<TableDeltaListener> listeners = new CopyOnWriteArrayList<TableDeltaListener>();
    /**
     * Filled by subclasses; getPrimaryIndex treats entry 0 as the unique primary index.
     */
    protected ArrayList<IndexT> indexes = new ArrayList<IndexT>();

    public RuntimeTableImpl(Module containingModule,
                              Path path,
                              StorageMethod storageMethod,
                              Schema hiddenSchema,
                              Schema visibleSchema,
                              boolean truncateOnStartUp,
                              String description,
                              boolean isShared,
                              String dataLocation,
                              boolean isDataDistributed,
                              String dataDistributionPolicy,
                              String dataMapperType,
                              boolean readOnly) {
        // These checks run only when the JVM has assertions enabled; without them a null path
        // still fails at the toString call below.
        assert containingModule != null;
        assert path != null;
        assert description != null;
        assert dataLocation != null;
        assert dataDistributionPolicy != null;
        assert dataMapperType != null;

        this.containingModule = containingModule;
        this.path = path;
        this.storageMethod = storageMethod;
        this.truncateOnStartUp = truncateOnStartUp;
        this.description = description;
        this.isShared = isShared;
        this.dataLocation = dataLocation;
        this.isDataDistributed = isDataDistributed;
        this.dataDistributionPolicy = dataDistributionPolicy;
        this.dataMapperType = dataMapperType;
        
        this.hiddenSchema = hiddenSchema;
        this.tupleHandle = new TupleHandle("RuntimeTable:" + path.toString());
        this.oldTupleHandle = new TupleHandle("RuntimeTable:" + path.toString() + ":old");
        // The check runs before the row factory is built, so a mismatched schema pair never
        // reaches DataClassFactories.
        if (!visibleSchema.isSubsetOf(hiddenSchema)) {
            throw new IllegalArgumentException(
                    Msg.format("Visible Schema {0} must be a subset of hidden schema {1}",
                            visibleSchema.toHumanString(), hiddenSchema.toHumanString()));
        }
        this.readOnly = readOnly;
        
        this.modifyCount = 0;
        // getCaptureManager is overridable and reads containingModule, so it must run after that
        // field is assigned above.
        this.rowFactory = DataClassFactories.getTupleFactory(visibleSchema, hiddenSchema, containingModule.getEnv(), getCaptureManager());
        // Taken from the factory's adapter rather than the argument, so getVisibleSchema matches
        // the schema of every tuple from createTupleAdapter, which readData relies on when
        // copying.
        this.visibleSchema =  rowFactory.newDataClassTuple().getSchema();
        // Called last from the constructor, so a subclass implementation sees every field of this
        // class set but runs before the subclass's own field initializers.
        this.matMan = matManImpl();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isShared() {
        return isShared;
    }

    @Override
    public boolean isDeltaStreamEnabled() {
        // True while at least one delta listener is registered.
        return anyListeners;
    }

    @Override
    public String getDataLocation() {
        return dataLocation;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    @Override
    public boolean truncateOnStartup() {
        return truncateOnStartUp;
    }

    @Override
    public boolean isDataDistributed() {
        return isDataDistributed;
    }

    @Override
    public String getDataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    @Override
    public String getDataMapperType() {
        return dataMapperType;
    }

    /**
     * Called once, from the constructor; the result backs isValid, cursor registration, isLocked,
     * toString and shutdown.
     */
    protected abstract MaterializationManager matManImpl();
    
    @Override
    public RuntimeIndex getIndex(int indexNum) {
        // A number outside the list throws IndexOutOfBoundsException.
        return indexes.get(indexNum);
    }

    protected UniqueRuntimeIndex getPrimaryIndex() {
        // The cast throws ClassCastException if a subclass puts a non-unique index first.
        return (UniqueRuntimeIndex) getIndex(0);
    }

    @Override
    public List<? extends RuntimeIndex> getIndexes() {
        // Returns the live list, not a copy.
        return indexes;
    }
    
    @Override
    public PlannableTable getPlannableTable() {
        // Builds a new wrapper on each call.
        return new RuntimePlannableTable(this);
    }

    @Override
    public final boolean isValid() {
        return matMan.isValid();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    @Override
    public TupleHandle getOldTupleHandle() {
        return oldTupleHandle;
    }

	@Override
    public final Module getContainingModule() {
        return containingModule;
    }

    @Override
    public CaptureManager getCaptureManager() {
        return getContainingModule().getCaptureManager();
    }

    @Override
    public final Path getPath() {
        return path;
    }

    @Override
    public boolean isConcrete() {
        return true;
    }

    @Override
    public final boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public final Schema getHiddenSchema() {
        return hiddenSchema;
    }

    @Override
    public final Schema getVisibleSchema() {
        return visibleSchema;
    }

    // Cursor operations

    @Override
    public final void registerReadCursor(RuntimeCursor rc) throws EvalException {
        // Order: reset the cursor, let the manager record it, run the subclass hook, then bind the
        // cursor to a new read transaction.
        rc.reset();
        matMan.registerReadCursor(rc);
        registerReadCursorImpl(rc);
        rc.register(openReadTransaction());
    }

    protected void registerReadCursorImpl(RuntimeCursor rc) {
        //do nothing by default
    }

    @Override
    public final void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        // Unregistration reverses the order: the subclass hook runs before the manager releases
        // the cursor.
        unregisterReadCursorImpl(rc);
        matMan.unregisterReadCursor(rc);
    }

    protected void unregisterReadCursorImpl(RuntimeCursor rc) {
        // do nothing by default
    }

    @Override
    public final void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        // The count rises before the manager is called, so it rises even if registration then
        // throws.
        incrementTableModifyCount();
        rc.reset();
        matMan.registerModifyCursor(rc);
        registerModifyCursorImpl(rc);
        rc.register(null);  // modify cursors are registered without a transaction
    }

    protected void registerModifyCursorImpl(RuntimeCursor rc) {
        // do nothing by default
    }

    @Override
    public final void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        // Uses the deadlock node of the calling thread.
        unregisterModifyCursor(rc, DeadlockNode.getCurrentNode());
    }
    
    @Override
    public final void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException {
        unregisterModifyCursorImpl(rc, dn);
        matMan.unregisterModifyCursor(rc);
    }
    
    protected void unregisterModifyCursorImpl(RuntimeCursor rc, DeadlockNode dn) {
        // do nothing by default
    }

    @Override
    public final long getTableModifyCount() {
        return this.modifyCount;
    }

    protected final void setTableModifyCount(long modCount) {
        this.modifyCount = modCount;
    }
    
    protected final void incrementTableModifyCount() {
        this.modifyCount += 1;
    }
    
    // Data access methods implemented by subclasses.

    public abstract DataClassBase getPrimaryImpl(DataClassBase pkey, QueryScope queryScope) throws EvalException;

    public abstract void insertImpl(DataClassBase row) throws EvalException;

    public abstract DataClassBase deleteImpl(DataClassBase pkey, QueryScope queryScope) throws EvalException;

    public abstract void deleteAllImpl(QueryScope queryScope) throws EvalException;

    /**
     * A listener that throws stops delivery to the listeners after it, and the exception reaches
     * the writer.
     */
    protected void sendTableDelta(DeltaStreamOperation opType, DataClassBase oldTuple, DataClassBase newTuple) throws EvalException {
        if (anyListeners) {
            for(TableDeltaListener l : listeners) {
                l.notifyTableDelta(this, opType, oldTuple, newTuple);
            }
        }
    }

    @Override
    public synchronized void registerTableDeltaListener(TableDeltaListener listener) {
        // The flag is set before the add; a concurrent sendTableDelta that sees it early just
        // iterates an empty list.
        anyListeners = true;
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterTableDeltaListener(TableDeltaListener listener) {
        listeners.remove(listener);
        // Removing a listener that was never registered leaves the list, and so the flag,
        // unchanged.
        if(listeners.size() == 0) {
            anyListeners = false;
        }
    }

    
    // Row allocation / recycling calls
    //
    @Override
    public final DataClassBase createRow() {
        // Each call returns a new row; recycleRow is a no-op unless a subclass overrides it.
        return rowFactory.newDataClass();
    }

    public abstract void fillHiddenFields(DataClassBase row) throws EvalException;
    
    @Override
    public void recycleRow(DataClassBase row) {
        // default is to do nothing
    }

    @Override
    public final DataClassTupleBase createTupleAdapter() {
        // Each call returns a new adapter; readData binds one adapter to a new row each time.
        return rowFactory.newDataClassTuple();
    }

    // Table operations
    //
    @Override
    public final DataClassBase delete(DataClassBase pkey, QueryScope queryScope) throws EvalException {
        // The lock check runs only with assertions enabled.
        assert isLocked() : this;
        DataClassBase row = deleteImpl(pkey, queryScope);
        // A null result means no row had the key, so no DELETE delta is sent.
        if (row != null) {
            notifyDelete(row);
        }
        return row;
    }

    @Override
    public final void notifyDelete(DataClassBase oldTuple) throws EvalException {
       // deleteAll calls this with a null old tuple, so listeners get a DELETE with no row for a
       // whole-table clear.
       sendTableDelta(DeltaStreamOperation.DELETE, oldTuple, null);
    }

    private void notifyInsert(DataClassBase newTuple) throws EvalException {
        sendTableDelta(DeltaStreamOperation.INSERT, null, newTuple);
    }

    protected void notifyUpdate(DataClassBase oldTuple, DataClassBase newTuple) throws EvalException {
        sendTableDelta(DeltaStreamOperation.UPDATE, oldTuple, newTuple);
    }


    @Override
    public final void insert(DataClassBase oldTuple, DataClassBase newTuple) throws EvalException {
        assert isLocked() : this;
        // A non-null old tuple turns the insert into an update, which sends UPDATE instead of
        // INSERT.
        if (oldTuple != null) {
            update(oldTuple, newTuple);
            return;
        }

        insertImpl(newTuple);
        notifyInsert(newTuple);
    }

    @Override
    public void update(DataClassBase oldTuple, DataClassBase newTuple) throws EvalException {
        assert isLocked() : this;
        deleteImpl(oldTuple, QueryScope.LOCAL_NODE);
        insertImpl(newTuple);
        notifyUpdate(oldTuple, newTuple);
    }

    @Override
    public abstract void flushLogs() throws EvalException;

	@Override
    public final void deleteAll(QueryScope queryScope) throws EvalException {
        assert isLocked() : this;
        // Listeners hear the null-row DELETE before the rows are actually removed.
        notifyDelete(null);
        deleteAllImpl(queryScope);
    }

    @Override
    public final DataClassBase getPrimary(DataClassBase pkey, QueryScope queryScope) throws EvalException  {
        // We don't need to lock to read the primary value
        return getPrimaryImpl(pkey, queryScope);
    }

    @Override
    public String toString() {
        return Msg.format("{0}({1})", path, matMan);
    }

    @Override
    public final void shutdown() {
        // Takes a lock cursor as a modify cursor (which also bumps the modify count), shuts the
        // manager down, then runs subclass cleanup; lock and cleanup EvalExceptions are only
        // logged, and the finally always unregisters the cursor.
        RuntimeCursor lock = SynchronizedMaterializationManager.createLockCursor();
        try {
            try {
                registerModifyCursor(lock);
            } catch (EvalException e) {
                // We're shutting down anyhow, don't panic.
                _LOGGER.warn("Exception on shutdown lock for table {}: {}", path, e);
            }
            // Runs even if taking the lock failed above.
            matMan.shutdown();

            try {
                shutdownCleanup();
            } catch (EvalException e) {
                _LOGGER.warn("Exception during shutdown cleanup for table {}: {}", path, e);
            }
        } finally {
            try{
                unregisterModifyCursor(lock);
            } catch (EvalException e) {
                _LOGGER.warn("Exception on shutdown lock for table {}: {}", path, e);
            }
        }
    }

    public abstract void shutdownCleanup() throws EvalException;

    @Override
    public void loadInitialData(Reader reader, QueryTypecheckInfo.PreloadFormat format,
                                QueryTypecheckInfo.PreloadHeaderHandling headerHandling)
                                throws StreamBaseException {
        // There is no default case; any format without a case here loads nothing.
        switch (format) {
        case CSV:
            readDelimitedInitialData(reader, CSV.DEFAULT_FORMAT, headerHandling);
            break;

        case TSV:
            readDelimitedInitialData(reader, CSV.TAB_FORMAT_INFO, headerHandling);
            break;

        case JSON:
            readJsonInitialData(reader);
            break;
        }
    }

    protected boolean isLocked() {
        // True if this thread holds the parallel root's lock, or if the manager reports a write
        // cursor; the second test does not check which thread registered it.
        return containingModule.getParallelRoot().getLock().isHeldByCurrentThread()
                || (matMan.getWriteCursor() != null);
    }

    private void readDelimitedInitialData(Reader reader, final CSV.FormatInfo formatInfo,
            QueryTypecheckInfo.PreloadHeaderHandling headerHandling)
            throws StreamBaseException {

        final BufferedReader r = new BufferedReader(reader);

        // With IGNORE the first line is read and dropped; in every other case it is parsed as
        // data.
        if (QueryTypecheckInfo.PreloadHeaderHandling.IGNORE == headerHandling) {
            try {
                r.readLine();
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        }

        ReadTuple readTuple = new ReadTuple() {
            @Override
            public Tuple getNextTuple() throws IOException, StreamBaseException {
                Tuple ret = null;

                String line;
                // Lines that split into zero tokens are skipped; null is returned once the reader
                // is exhausted.
                while (ret == null && (line = r.readLine()) != null) {
                    String[] tok = CSV.readCSVLine(line, formatInfo);
                    if (tok.length > 0) {
                        // Field text is converted with the same format info used to split the
                        // line.
                        ret = RuntimeTableImpl.this.getVisibleSchema().createTuple(
                                tok, 0, tok.length, formatInfo);
                    }
                }

                return ret;
            }
        };

        readData(readTuple);
    }

    private void readJsonInitialData(Reader reader) throws StreamBaseException {
        try {
            // The whole input is buffered in memory before parsing.
            StringBuilder reloadStr = Util.readStream(reader);
            String data = ConcreteQueryTable.fixupInitJson(reloadStr.toString());

            List<?> tuples = TupleJSONUtil.getTuplesFromJSON(this.getVisibleSchema(), data);
            final Iterator<?> tupleIter = tuples.iterator();
            ReadTuple readTuple = new ReadTuple() {
                @Override
                public Tuple getNextTuple() {
                    if (tupleIter.hasNext()) {
                        // Each element is cast to Tuple; the JSON utility builds them against the
                        // visible schema.
                        return (Tuple) tupleIter.next();
                    }
                    return null;
                }            
            };

            readData(readTuple);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    private void readData(ReadTuple readTuple) throws StreamBaseException {
        // One adapter and one copier serve every row, since both read and row schemas are the
        // visible schema.
        DataClassTupleBase rowAdapter = createTupleAdapter();
        TupleCopier tc = new TupleCopier(this.getVisibleSchema(), rowAdapter.getSchema(),
                true);

        RuntimeCursor lockCursor = SynchronizedMaterializationManager.createLockCursor();
        // Registered before the try, so the finally only unregisters a cursor that was actually
        // registered.
        registerModifyCursor(lockCursor);
        try {
            Tuple tuple;
            while ((tuple = readTuple.getNextTuple()) != null) {
                // For each tuple: make a new row, point the adapter at it, copy the fields in,
                // insert it with no old tuple (so INSERT deltas go out), then reset the adapter.
                DataClassBase row = createRow();
                rowAdapter.setDataClass(row); 
                tc.copyTuple(tuple, rowAdapter);
                insert(null, row);
                rowAdapter.reset();
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        } finally {
            unregisterModifyCursor(lockCursor);
        }
    }

    protected RuntimeEnv getEnv() {
        return containingModule.getEnv();
    }

    /**
     * getNextTuple returns null to end the load.
     */
    private interface ReadTuple {
        Tuple getNextTuple() throws IOException, StreamBaseException;
    }

    @Override
    public RuntimeCursor createEqualityCursor(int indexNum, QueryScope queryScope) {
        // All four cursor factories delegate to the numbered index, with the same bounds rule as
        // getIndex.
        return getIndex(indexNum).createEqualityCursor(queryScope);
    }

    @Override
    public RuntimeCursor createInCursor(int indexNum, QueryScope queryScope) {
        return getIndex(indexNum).createInCursor(queryScope);
    }

    @Override
    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryScope queryScope) {
        return getIndex(indexNum).createRangeCursor(dir, queryScope);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryScope queryScope) {
        return getIndex(indexNum).createAllRowsCursor(dir, queryScope);
    }
}
