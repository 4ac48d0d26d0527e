package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

/**
 * The query scope overloads below default to ignoring the scope. Implementations that need it must
 * override them.
 */
public interface RuntimeIndex {
    /**
     * Returns the key schema of this index.
     * 
     * @return The key schema.
     */
    public Schema getKeySchema();

    public IndexType getType();

    /**
     * Returns the table this index is based off of.
     * 
     * @return The associated table.
     */
    public RuntimeTable getTable();

    /**
     * Returns a cursor that allows access to the rows equal to a given key.
     * 
     * @return a cursor iterating across the rows equal to the key it was set
     *         up with.
     */
    public RuntimeCursor createEqualityCursor();

    /**
     * Drops queryScope and delegates to the overload without a scope.
     */
    public default RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return createEqualityCursor();
    }

    /**
     * Returns a cursor that allows access to exactly those rows whose keys
     * have been selected in setup. setup must be called to set the keys that
     * the cursor iterates over.
     * 
     * @return a cursor iterating across the rows having the set of keys that
     *         setup(DataClassBase[]) was last invoked with.
     */
    public RuntimeCursor createInCursor();

    /**
     * Drops queryScope. setup must still be called to supply the keys.
     */
    public default RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return createInCursor();
    }

    /**
     * Returns a cursor over a range of rows of this index.
     * 
     * @param dir
     *            the direction of iteration
     * @return A cursor iterating across the rows of the range it was set up
     *         with.
     */
    public RuntimeCursor createRangeCursor(Direction dir);

    /**
     * Drops queryScope. The cursor's range comes from a later setup call.
     */
    public default RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return createRangeCursor(dir);
    }

    /**
     * 
     * This should return a cursor which iterates over all of the rows in the
     * index.
     * 
     * @param dir
     *            the direction of iteration
     */
    public RuntimeCursor createAllRowsCursor(Direction dir);

    /**
     * Drops queryScope and delegates to the overload without a scope.
     */
    public default RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return createAllRowsCursor(dir);
    }

    public List<String> getIndexFields();

    public int getIndexNum();

}
