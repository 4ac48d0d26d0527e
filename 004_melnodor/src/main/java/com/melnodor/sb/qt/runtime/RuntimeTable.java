/*
 * Declares what a running query table offers. Callers use the descriptive getters, the hidden and
 * visible schemas and tuple handles, and numbered indexes that cursors are created on. Rows are
 * passed around as DataClassBase instances, and can be shown as tuples through a tuple adapter.
 * Cursors register with the table for reading or modifying and later unregister. Changes go
 * through insert, update and the delete methods.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Reader;
import java.util.List;

/**
 * A query table at runtime: rows of the hidden schema kept under a primary and secondary indexes,
 * read and changed through cursors, with delta listeners told of every change.
 */
public interface RuntimeTable {

    /** Thrown when a cursor registers with a table that was shut down or replaced. */
    public static class InvalidTableException extends EvalException {
        private static final long serialVersionUID = 1L;

        /**
         * The message names the table's path, so the failing table can be told apart.
         */
        public InvalidTableException(Path path) {
            super(Msg.format("Table {0} is no longer valid", path));
        }
    }

    String getDescription();

    boolean isShared();

    boolean isDeltaStreamEnabled();

    String getDataLocation();

    StorageMethod getStorageMethod();

    boolean truncateOnStartup();

    boolean isDataDistributed();

    String getDataDistributionPolicy();

    String getDataMapperType();

    /**
     * RuntimePlannableTable uses this path both as its relation name and in its toString.
     */
    Path getPath();

    Module getContainingModule();

    /**
     * RuntimePreparedQuery hands this manager out unchanged through its own getCaptureManager.
     */
    CaptureManager getCaptureManager();

    /** True for a table holding rows, false for a placeholder that stands for another table. */
    boolean isConcrete();

    boolean isReadOnly();

    boolean isValid();

    Schema getHiddenSchema();

    /**
     * RuntimePlannableTable reports this schema as the table's schema and data schema.
     */
    Schema getVisibleSchema();

    TupleHandle getTupleHandle();

    /**
     * Paired with the visible schema to build the planner's old-row tuple item.
     */
    TupleHandle getOldTupleHandle();

    /**
     * indexNum is the number RuntimePlannableTable copies into each planner index.
     */
    RuntimeIndex getIndex(int indexNum) throws EvalException;

    List<? extends RuntimeIndex> getIndexes();

    PlannableTable getPlannableTable() throws StreamBaseException;

    /**
     * A read registration is released by unregisterReadCursor, and a modify registration by either
     * unregisterModifyCursor overload.
     */
    void registerReadCursor(RuntimeCursor rc) throws EvalException;

    void unregisterReadCursor(RuntimeCursor rc) throws EvalException;

    void registerModifyCursor(RuntimeCursor rc) throws EvalException;

    void unregisterModifyCursor(RuntimeCursor rc) throws EvalException;

    /**
     * Same as the single-argument overload, but also takes the cursor's DeadlockNode.
     */
    void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException;

    ReadTransaction openReadTransaction();

    long getTableModifyCount() throws EvalException;

    void registerTableDeltaListener(TableDeltaListener listener);

    void unregisterTableDeltaListener(TableDeltaListener listener);

    DataClassBase createRow();

    /**
     * Pairs with createRow: rows obtained there can be handed back here.
     */
    void recycleRow(DataClassBase row);

    /**
     * RuntimePreparedQuery uses this adapter as its default result tuple, through which each
     * matching row is shown.
     */
    DataClassTupleBase createTupleAdapter();

    /**
     * Looks up a row by a primary-key data class within the given query scope.
     */
    DataClassBase getPrimary(DataClassBase pkey, QueryScope queryScope) throws EvalException;

    void insert(DataClassBase oldTuple, DataClassBase newTuple) throws EvalException;

    void update(DataClassBase oldTuple, DataClassBase newTuple) throws EvalException;

    /**
     * Removes a row by primary key; unlike insert and update, it returns a row.
     */
    DataClassBase delete(DataClassBase pkey, QueryScope queryScope) throws EvalException;

    void notifyDelete(DataClassBase oldTuple) throws EvalException;

    void deleteAll(QueryScope queryScope) throws EvalException;

    /** Row count; the fast form may be approximate. */
    int size(boolean slowAndAccurate);

    /** Rows in primary-index order, read without cursor registration (for display). */
    Tuple[] unsafeGetRows(int startIndex, int count);

    void flushLogs() throws EvalException;

    void shutdown();

    /**
     * Reads initial rows from the reader using the given preload format and header handling;
     * failures surface as StreamBaseException.
     */
    void loadInitialData(Reader reader, QueryTypecheckInfo.PreloadFormat format,
            QueryTypecheckInfo.PreloadHeaderHandling headerHandling) throws StreamBaseException;

    /**
     * Every cursor factory takes an index number and a query scope. Range and all-rows cursors
     * also take a Direction, while equality and IN cursors do not.
     */
    RuntimeCursor createEqualityCursor(int indexNum, QueryScope queryScope) throws EvalException;

    RuntimeCursor createInCursor(int indexNum, QueryScope queryScope) throws EvalException;

    RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryScope queryScope) throws EvalException;

    RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryScope queryScope) throws EvalException;
}
