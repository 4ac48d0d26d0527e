package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Set;

/**
 * This is the base class for all cursors.
 */
public abstract class RuntimeCursor {
    /**
     * Set only by materialize and cleared by reset.
     */
    private boolean materialized = false;

    /**
     * prev and next are used by RuntimeTable to track read cursors on the
     * table. 'null' is used to indicate that the cursor does not point to any
     * list.
     */
    public RuntimeCursor readCursorNext, readCursorPrev;

    /**
     * Reset a cursor so that further calls to next() start over as though the
     * cursor was just created.
     */
    public void reset() throws EvalException {
        materialized = false;
    }

    /**
     * Return the next row this cursor is pointed to, moving the cursor
     * forward.
     * 
     * @return the next row this cursor is pointed to.
     * @throws EvalException
     */

    abstract public DataClassBase next() throws EvalException;

    /**
     * Delete an object from the underlying table indicated by the key given
     * 
     * @param key
     *            the key to delete
     * @param queryScope
     *            the scope of the query
     * @throws EvalException
     */
    public void deleteByKeyFromTable(DataClassBase key, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        // Deletes through the concrete table, never through a proxy.
        this.getConcreteRuntimeTable()
                .delete(key, queryScope);
    }

    /**
     * Delete the last row returned by next().
     * 
     * @throws EvalException
     */
    abstract public void deleteCurrent() throws EvalException;

    /**
     * Returns the DeadlockNode of this cursor, or null if it has none.
     * 
     * @return DeadlockNode
     */
    public DeadlockNode getDeadlockNode() {
        return null;
    }

    /**
     * Returns the concrete table this cursor iterates over.
     */
    public abstract RuntimeTableImpl<?> getConcreteRuntimeTable();

    /**
     * Materializes this cursor through materializeImpl(), which must succeed,
     * and marks the cursor as materialized.
     */
    public final void materialize() {
        // Called outside the assert so materialization still happens when assertions are disabled.
        // The default materializeImpl returns false, so a subclass must override it for
        // materialize to pass with assertions enabled.
        boolean didMaterialize = materializeImpl();
        assert didMaterialize;
        materialized = true;
    }

    /**
     * Subclasses that can materialize override this and return true on success.
     */
    protected boolean materializeImpl() {
        return false;
    }

    public boolean isMaterialized() {
        return materialized;
    }

    /**
     * properly discards the cursor if you cannot/are not going to consume its
     * remaining rows.
     */
    public void clearCursor() throws EvalException {
        // This only makes sense for cursored tables
    }

    @Override
    public String toString() {
        return super.toString() + "(materialized=" + materialized + ")";
    }

    /**
     * Called as each transaction accesses each table.
     */
    public abstract void register(ReadTransaction transaction);

    /**
     * @return Returns true if this cursor contains rows that should go away
     *         after being used once and cannot be revisited again.
     */
    abstract public boolean hasTransientResults();

    /**
     * Sets up the range bounds of this cursor. Unsupported by default.
     * 
     * @param lower
     *            The lower bound for the setup of this cursor
     * @param lowerPrefixSize
     * @param upper
     *            the upper bound for the setup of this cursor
     * @param upperPrefixSize
     * @throws UnsupportedOperationException
     */
    public void setup(DataClassBase lower,
            int lowerPrefixSize,
            DataClassBase upper,
            int upperPrefixSize) {
        // Subclasses that support range lookups override this. The prefix sizes accompany each
        // bound.
        throw new UnsupportedOperationException(getClass().getName()
                + " does not support range bound queries");
    }

    /**
     * Equality setup likewise throws unless a subclass overrides it.
     */
    public void setup(DataClassBase dcb) {
        throw new UnsupportedOperationException(getClass().getName()
                + " does not support equality bound queries");
    }

    /**
     * IN-list setup likewise throws unless a subclass overrides it.
     */
    public void setup(DataClassBase[] keys) {
        throw new UnsupportedOperationException(getClass().getName()
                + " does not support in queries");
    }

    /**
     * Checks that the given row does not need to be refreshed.
     */
    public void refreshRow(DataClassBase row) {
        // Checked only when assertions are enabled. A non-null temp object means the row is stale.
        assert (row.getTempObj() == null) : "looks like row needs to be refreshed " + row;
    }

    /**
     * The default ignores slotIndices and returns the full row.
     */
    public DataClassBase next(int[] slotIndices) throws EvalException {
        return next();
    }

    /**
     * Adds to requiredFields all fields that must be collected from every row
     * in the cursor.
     */
    public void collectNeededFields(Set<Integer> requiredFields) {
        // no-op by default
    }

    /**
     * Returns the field indices for the given field names.
     * 
     * @return slot indices for all fields or null if all fields required
     */
    public int[] translateToIndices(Set<String> requiredFields) {
        // The default asks for every field.
        return ALL_INDICES;
    }

    /**
     * This is null, so callers must test for it with == or a null check, never by reading its
     * length.
     */
    public static final int[] ALL_INDICES = null;
}
