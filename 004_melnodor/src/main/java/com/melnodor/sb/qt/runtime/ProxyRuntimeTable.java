/*
 * Stands in for a placeholder table by forwarding reads, writes, cursor registration and delta
 * notifications to a target RuntimeTable, which is looked up lazily by sourcePath in the
 * containing module. Resolution follows chains of proxies and keeps a set of proxies already
 * visited to detect reference loops, and it checks the visible and hidden schemas before a target
 * is installed. While no target is installed, metadata getters return neutral defaults such as
 * empty strings, false or NONE, whereas data operations either resolve first or assert that a
 * target exists. Delta listeners registered on the proxy are kept in its own list and fed from a
 * single listener placed on the current target, which is moved whenever the target changes. Rows,
 * tuple adapters and schemas come from the proxy's own row factory, so they work before any target
 * exists.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An implementation of RuntimeTable that delegates all of its functionality to
 * another RuntimeTable.<br>
 * 
 * <p>This table is used to implement placeholder tables.</p>
 * 
 */
public class ProxyRuntimeTable implements RuntimeTable {
    /**
     * Path of the placeholder itself, used in messages and tuple handle names. It is not the path
     * that gets looked up.
     */
    private final Path path;
    private final Schema hiddenSchema;
    private final Schema visibleSchema;
    private final Module containingModule;
    /**
     * Built from both schemas, so rows and tuple adapters can be made without a resolved target.
     */
    private final DataClassTupleFactory rowFactory;
    /**
     * Handle names combine the proxy path and sourcePath, and the old-row handle adds an ":old"
     * suffix to tell the two apart.
     */
    private final TupleHandle tupleHandle, oldTupleHandle;

    /**
     * Stays null until first resolved, and is set back to null after a reference loop or after
     * cursor registration finds the target invalid.
     */
    private RuntimeTable target = null;
    /**
     * Set true only in installTarget, and set false by shutdown or by a failed safe resolution.
     */
    private boolean isValid;

    /**
     * Copy-on-write, so the fan-out listener iterates over a snapshot that register and unregister
     * calls made meanwhile do not disturb.
     */
    private final List<TableDeltaListener> listeners = new CopyOnWriteArrayList<TableDeltaListener>();
    /**
     * The one listener placed on the target on behalf of all entries in listeners. It is non-null
     * only while a target is set and at least one listener has registered.
     */
    private TableDeltaListener myListener = null;
    /**
     * May be null, in which case every resolution attempt throws an EvalException.
     */
    private final Path sourcePath;

    /**
     * Creates a proxy table with the given path and column layout.
     * 
     * @param path
     *            The path to the table. For a proxy table, this should describe
     *            the placeholder table's path.
     * @param hiddenSchema
     *            The hidden schema for columns <em>in</em> the table.
     * @param visibleSchema
     *            The schema describing the visible columns of the table.
     * @param containingModule
     *            The module that contains the placeholder table that this proxy
     *            will stand in for.
     * @param sourcePath
     *            The full path of the table this proxy connects to.
     * 
     */
    public ProxyRuntimeTable(Path path, Schema hiddenSchema,
            Schema visibleSchema, Module containingModule, Path sourcePath) {
        this.path = path;
        this.hiddenSchema = hiddenSchema;
        this.containingModule = containingModule;
        // getCaptureManager reads containingModule, so that field must be assigned before this
        // call.
        this.rowFactory = DataClassFactories.getTupleFactory(visibleSchema, hiddenSchema,
                containingModule.getEnv(), this.getCaptureManager());
        // use the schema as reconstituted by the row factory
        this.visibleSchema = this.rowFactory.newDataClassTuple().getSchema();
        // The handle names are derived values, so no handle depends on the target.
        this.tupleHandle = new TupleHandle("ProxyRuntimeTable:" + path + "->" + sourcePath);
        this.oldTupleHandle = new TupleHandle("ProxyRuntimeTable:" + path + "->" + sourcePath + ":old");
        this.sourcePath = sourcePath;
    }

    protected List<TableDeltaListener> getListeners() {
        return listeners;
    }

    /**
     * This and the other metadata getters below never trigger resolution; they report defaults
     * until something else has installed a target.
     */
    public String getDescription() {
        if (this.target == null) {
            return "";
        }
        return this.target.getDescription();
    }

    public boolean isShared() {
        if (this.target == null) {
            return false;
        }
        return this.target.isShared();
    }

    public boolean isDeltaStreamEnabled() {
        if (this.target == null) {
            return false;
        }
        return this.target.isDeltaStreamEnabled();
    }

    public String getDataLocation() {
        if (this.target == null) {
            return "";
        }
        return this.target.getDataLocation();
    }

    public StorageMethod getStorageMethod() {
        if (this.target == null) {
            return StorageMethod.NONE;
        }
        return this.target.getStorageMethod();
    }

    public boolean truncateOnStartup() {
        if (this.target == null) {
            return false;
        }
        return this.target.truncateOnStartup();
    }

    @Override
    public boolean isDataDistributed() {
        if (this.target == null) {
            return false;
        }
        return this.target.isDataDistributed();
    }

    @Override
    public String getDataDistributionPolicy() {
        if (this.target == null) {
            return "";
        }
        return this.target.getDataDistributionPolicy();
    }

    @Override
    public String getDataMapperType() {
        if (this.target == null) {
            return "";
        }
        return this.target.getDataMapperType();
    }

    /**
     * A table targeting itself is a loop, and referenceLoopDetected always throws, so the schema
     * checks are skipped in that case. The visible fields are compared first, then the hidden
     * fields, and either mismatch throws.
     */
    protected void checkValidTarget(RuntimeTable t) throws EvalException {
        if (t == this) {
            this.referenceLoopDetected();
        }
        if (!t.getVisibleSchema().sameFieldsAs(this.getVisibleSchema())) {
            throw new EvalException(Msg.format(
                    "Proxy table {0} with schema {1} could not connect to " +
                            "table {2} with schema {3} because of a schema mismatch.", this.path,
                    this.getVisibleSchema()
                            .toHumanString(), t.getPath(), t.getVisibleSchema()
                            .toHumanString()));
        }
        if (!t.getHiddenSchema().sameFieldsAs(this.getHiddenSchema())) {
            throw new EvalException(Msg.format(
                    "Proxy table {0} with schema {1} could not connect to " +
                            "table {2} with schema {3} because of a schema mismatch.", this.path,
                    this.getHiddenSchema()
                            .toHumanString(), t.getPath(), t.getHiddenSchema()
                            .toHumanString()));
        }
    }

    /**
     * A new visited set is used on each call. Resolution runs only when there is no target or the
     * chain behind it is no longer valid.
     */
    private void checkAndResolveTable() throws EvalException {
        if (!this.isTargetValid()) {
            this.safelyResolveTable(new HashSet<ProxyRuntimeTable>());
        }
    }

    /**
     * Swallows the resolution failure and only marks the proxy invalid. Callers then fall back on
     * their own checks of whether target is null.
     */
    private void safeCheckAndResolve() {
        try {
            checkAndResolveTable();
        } catch (EvalException e) {
            this.isValid = false;
        }
    }

    /**
     * Resolves this proxy, then recurses into the target if it is also a proxy, so the whole chain
     * gets resolved. For example, with A→B→A, A is added and resolves to B, B is added and
     * resolves to A, and the recursion into A finds it already in the chain and throws.
     */
    private synchronized void safelyResolveTable(Set<ProxyRuntimeTable> chain) throws EvalException {
        if (!chain.add(this)) {
            // chain contained this proxy table
            referenceLoopDetected();
        }
        this.resolveAndInstall();
        if (this.target instanceof ProxyRuntimeTable) {
            ((ProxyRuntimeTable) target).safelyResolveTable(chain);
        }
    }

    /**
     * Only asserts and never resolves, so the data methods that call it need a target installed
     * beforehand, for example by cursor registration.
     */
    private void checkTable() throws EvalException {
        assert (this.isTargetValid()) : "Target is " + this.target;
    }

    /**
     * Returns early when the current chain is still valid. Otherwise it looks up sourcePath, wraps
     * a failed lookup in an EvalException, validates the schemas and installs the target.
     */
    private synchronized void resolveAndInstall() throws EvalException {
        if (this.isTargetValid()) {
            return;
        }
        if (this.sourcePath == null) {
            throw new EvalException(Msg.format(
                    "Placeholder table at {0} is not configured with concrete table path.", this.path));
        }
        RuntimeTable t;
        try {
            t = this.containingModule.getTableByFullPath(this.sourcePath);
        } catch (StreamBaseException e) {
            throw new EvalException(Msg.format(
                    "Placeholder table {0} points to {1} which cannot be found", this.path,
                    this.sourcePath), e);
        }

        checkValidTarget(t);
        installTarget(t);
    }

    /**
     * The data methods from here to delete forward to the target unchanged once checkTable has
     * passed.
     */
    public DataClassBase getPrimary(DataClassBase pkey,
            com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();
        return this.target.getPrimary(pkey, queryScope);
    }

    public void deleteAll(com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();
        this.target.deleteAll(queryScope);
    }

    public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        checkTable();
        this.target.update(oldValue, newValue);
    }

    public void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        checkTable();
        this.target.insert(oldValue, newValue);
    }

    public void notifyDelete(DataClassBase oldValue) throws EvalException {
        checkTable();
        this.target.notifyDelete(oldValue);
    }

    public DataClassBase delete(DataClassBase pkey, com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        checkTable();
        return this.target.delete(pkey, queryScope);
    }

    /**
     * Uses the proxy's own factory, so no target is needed.
     */
    public DataClassTupleBase createTupleAdapter() {
        return this.rowFactory.newDataClassTuple();
    }

    /**
     * Resolves first, and any resolution failure reaches the caller as an EvalException.
     */
    public long getTableModifyCount() throws EvalException {
        checkAndResolveTable();
        return this.target.getTableModifyCount();
    }

    /**
     * The signature cannot throw checked exceptions, so a resolution failure is wrapped in a
     * RuntimeException.
     */
    public Tuple[] unsafeGetRows(int startIndex, int count) {
        try {
            checkAndResolveTable();
        } catch (EvalException e) {
            throw new RuntimeException(e);
        }
        return this.target.unsafeGetRows(startIndex, count);
    }

    /**
     * Without a valid target this only logs a warning and does not throw.
     */
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        if (isTargetValid()) {
            this.target.unregisterModifyCursor(rc);
        } else {
            Msg.warn("Table {0} unregistered a modify cursor without a valid target", this);
        }
    }

    public void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException {
        if (isTargetValid()) {
            this.target.unregisterModifyCursor(rc, dn);
        } else {
            Msg.warn("Table {0} unregistered a modify cursor without a valid target", this);
        }
    }

    /**
     * Makes at most two attempts. If registration raises InvalidTableException, the fan-out
     * listener is taken off the dead target and target is cleared under the lock, so the next
     * checkAndResolveTable looks the table up again. If the first attempt fails and the second
     * succeeds, the cursor ends up on the new table. If both fail, the last exception is rethrown.
     * Any other exception escapes at once without a retry.
     */
    private void resolveAndRegister(RuntimeCursor rc, boolean write) throws EvalException {
        // if the table dies after checking but before registering, check again
        // (and only one more time)
        InvalidTableException toThrow = null;
        for (int times = 0; times < 2; times++) {
            try {
                checkAndResolveTable();
                if (write) {
                    this.target.registerModifyCursor(rc);
                } else {
                    this.target.registerReadCursor(rc);
                }
            } catch (InvalidTableException e) {
                synchronized (this) {
                    if (this.myListener != null) {
                        if (this.target != null) {
                            this.target.unregisterTableDeltaListener(myListener);
                        }
                        this.myListener = null;
                    }
                    this.target = null;
                }
                toThrow = e;
                continue;
            }
            // Reached only on success; it clears the earlier failure so nothing is thrown.
            toThrow = null;
            break;
        }

        if (toThrow != null) {
            assert (this.target == null);
            throw toThrow;
        }
    }

    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        this.resolveAndRegister(rc, true);
    }

    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        if (isTargetValid()) {
            this.target.unregisterReadCursor(rc);
        } else {
            Msg.warn("Table {0} unregistered a read cursor without a valid target", this);
        }
    }

    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        this.resolveAndRegister(rc, false);
    }

    public Schema getVisibleSchema() {
        return this.visibleSchema;
    }

    public Schema getHiddenSchema() {
        return this.hiddenSchema;
    }

    public boolean isConcrete() {
        return false;
    }

    public Path getPath() {
        return this.path;
    }

    public Module getContainingModule() {
        return this.containingModule;
    }

    public CaptureManager getCaptureManager() {
        return this.getContainingModule()
                .getCaptureManager();

    }

    /**
     * Resolves quietly and reports read-only when no target could be found.
     */
    public boolean isReadOnly() {
        this.safeCheckAndResolve();
        if (this.target == null) {
            return true;
        }
        return this.target.isReadOnly();
    }

    public RuntimeIndex getIndex(int indexNum) throws EvalException {
        checkAndResolveTable();
        return this.target.getIndex(indexNum);
    }

    /**
     * Returns null rather than throwing when no target exists, so callers must handle null.
     */
    public List<? extends RuntimeIndex> getIndexes() {
        this.safeCheckAndResolve();
        if (this.target == null) {
            return null;
        }
        return this.target.getIndexes();
    }

    public DataClassBase createRow() {
        return this.rowFactory.newDataClass();
    }

    /**
     * Only the accurate path tries to resolve. The fast path returns 0 unless a valid target is
     * already installed.
     */
    public int size(boolean slowAndAccurate) {
        if (slowAndAccurate) {
            this.safeCheckAndResolve();
        }
        if (this.target == null || !this.target.isValid()) {
            return 0;
        }
        return this.target.size(slowAndAccurate);
    }

    /**
     * Both this method and recycleRow do nothing when no target can be resolved.
     */
    public void flushLogs() throws EvalException {
        this.safeCheckAndResolve();
        if (this.target != null) {
            this.target.flushLogs();
        }
    }

    public void recycleRow(DataClassBase row) {
        this.safeCheckAndResolve();
        if (this.target != null) {
            this.target.recycleRow(row);
        }
    }

    /**
     * The target stays referenced after shutdown. myListener is non-null only while target is
     * non-null, because it is created only with a target and every place that clears target clears
     * myListener first, so the dereference has a target.
     */
    public void shutdown() {
        this.isValid = false;
        if (myListener != null) {
            target.unregisterTableDeltaListener(myListener);
            myListener = null;
        }
    }

    /**
     * The listener is stored even when resolution fails. installTarget later calls
     * updateTableDeltaListener, which attaches the fan-out listener once a target appears.
     */
    public synchronized void registerTableDeltaListener(TableDeltaListener listener) {
        this.safeCheckAndResolve();
        this.listeners.add(listener);
        this.updateTableDeltaListener();
    }

    /**
     * Keeps at most one listener on the target, created only when there are subscribers and a
     * target exists.
     */
    private void updateTableDeltaListener() {
        if (myListener == null && listeners.size() > 0 && target != null) {
            myListener = this.createTableDeltaListener();
            target.registerTableDeltaListener(myListener);
        }
    }

    /**
     * Passes each delta, including the table argument supplied by the target, unchanged to every
     * listener in list order.
     */
    protected TableDeltaListener createTableDeltaListener() {
        return new TableDeltaListener() {
            @Override
            public void notifyTableDelta(RuntimeTable table,
                    DeltaStreamOperation operation, DataClassBase oldValue,
                    DataClassBase newValue) throws EvalException {
                for (TableDeltaListener tdl : listeners) {
                    tdl.notifyTableDelta(table, operation, oldValue, newValue);
                }
            }
        };
    }

    /**
     * Removing the last listener detaches the fan-out listener from the target. Removing a
     * listener that is not in the list changes nothing.
     */
    public synchronized void unregisterTableDeltaListener(
            TableDeltaListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0 && myListener != null) {
            this.target.unregisterTableDeltaListener(myListener);
            myListener = null;
        }
    }

    public String toString() {
        return Msg.format("proxy: {0} to {1}", this.getPath(), Util.toString(this.target));
    }

    /**
     * Detaches the fan-out listener from the old target before switching, so the old table no
     * longer feeds this proxy. Then it installs the new target, marks the proxy valid and
     * reattaches the listener if any listeners exist.
     */
    protected synchronized void installTarget(RuntimeTable target) throws EvalException {
        assert target != null;
        Msg.debug("installing {0} in {1}", target.getPath(), this.getPath());
        if (this.myListener != null) {
            if (this.target != null) {
                this.target.unregisterTableDeltaListener(myListener);
            }
            this.myListener = null;
        }

        this.assertCompatibleSchemas(target);

        this.target = target;
        this.isValid = true;
        this.updateTableDeltaListener();
    }

    /**
     * Uses equals, which is stricter than the sameFieldsAs check in checkValidTarget, and runs
     * only when assertions are enabled.
     */
    public void assertCompatibleSchemas(RuntimeTable target) {
        assert (this.getVisibleSchema()
                .equals(target.getVisibleSchema()));
    }

    public RuntimeTable getTarget() {
        return this.target;
    }

    /**
     * Wraps the proxy rather than the target, so planned queries keep going through this proxy.
     */
    public PlannableTable getPlannableTable() throws StreamBaseException {

        this.safeCheckAndResolve();
        if (this.isValid()) {
            return new RuntimePlannableTable(this);
        }
        throw new StreamBaseException(Msg.format(
                "Table {0} is not connected to a concrete table and cannot plan queries.",
                this.getPath()));
    }

    public TupleHandle getTupleHandle() {
        return this.tupleHandle;
    }

    public TupleHandle getOldTupleHandle() {
        return (this.oldTupleHandle);
    }

    /**
     * Always throws an unchecked UnsupportedOperationException, whatever the arguments are.
     */
    public void loadInitialData(Reader reader,
            com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadFormat format,
            com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadHeaderHandling headerHandling)
            throws StreamBaseException {
        throw new UnsupportedOperationException(
                "Initial data loading not supported by proxy tables");
    }

    /**
     * Unlike isValid, this lets a reference loop surface as an EvalException.
     */
    private boolean isTargetValid() throws EvalException {
        if (this.target == null) {
            return false;
        }
        return loopDetectingIsValid(new HashSet<ProxyRuntimeTable>());
    }

    /**
     * Returns false both when no target is installed and when a reference loop is detected.
     */
    @Override
    public boolean isValid() {
        if (this.isValid && this.target != null) {
            // catch Reference Loop problems
            try {
                return loopDetectingIsValid(new HashSet<ProxyRuntimeTable>());
            } catch (EvalException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the validity of the table, following chains of proxy tables.
     * 
     * @param set
     *            used to keep track of infinite loops in the case of
     *            placeholder-proxy-proxy-placeholder
     * @return true if this table and the table it finally points to are valid
     * @throws EvalException
     *             in the case of reference loops
     */
    private boolean loopDetectingIsValid(HashSet<ProxyRuntimeTable> set) throws EvalException {
        // For A→B→C with C concrete, the result is true only when A and B are each valid with a
        // target and C.isValid() returns true.
        if (!set.add(this)) {
            referenceLoopDetected();
        }
        if (!this.isValid || this.target == null) {
            return false;
        }
        if (target instanceof ProxyRuntimeTable) {
            return ((ProxyRuntimeTable) target).loopDetectingIsValid(set);
        } else {
            // base case, target is not a Proxy
            return target.isValid();
        }
    }

    /**
     * Handles a reference loop. This method invalidates this table and throws
     * an EvalException regarding the loop to the user.
     * 
     * @throws EvalException
     */
    private void referenceLoopDetected() throws EvalException {
        // shutdown runs while target is still set, because it dereferences target to unregister
        // the fan-out listener.
        this.shutdown();
        target = null;
        throw new EvalException(Msg.format("ProxyTable {0} attempting to create a reference loop.",
                this.getPath()));
    }

    /**
     * Only asserts validity and does not resolve.
     */
    public ReadTransaction openReadTransaction() {
        assert this.isValid();
        return this.target.openReadTransaction();
    }

    /**
     * @see RuntimeIndex#createEqualityCursor()
     */

    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        // getIndex resolves the target first, so these cursor factories work on an unresolved
        // proxy.
        return this.getIndex(indexNum)
                .createEqualityCursor(queryScope);
    }

    /**
     * @see RuntimeIndex#createInCursor()
     */
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return this.getIndex(indexNum)
                .createInCursor(queryScope);
    }

    /**
     * @see RuntimeIndex#createRangeCursor(Direction)
     */

    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        return this.getIndex(indexNum)
                .createRangeCursor(dir, queryScope);
    }

    /**
     * @see RuntimeIndex#createAllRowsCursor(Direction)
     */

    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        return this.getIndex(indexNum)
                .createAllRowsCursor(dir, queryScope);
    }
}
