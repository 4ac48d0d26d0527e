package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;
import java.util.List;

/**
 * Index over an in-memory mutable table. Each create method returns a new cursor bound to this
 * index and its table, and the cursor later calls back into the iterator methods below.
 */
public abstract class MutableIndex extends MemoryRuntimeIndex {

    public MutableIndex(MemoryRuntimeTable<?> table, Schema keySchema, int key, IndexType type, List<String> enclosedKeyFieldNames) {
        super(table, keySchema, key, type, enclosedKeyFieldNames);
    }

    @Override
    public RuntimeCursor createEqualityCursor() {
        // The cursor builds its iterator only in createIterator, so a key supplied later through
        // setup still takes effect.
        return new MutableEqualityCursor(getTable(), this);
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir) {
        return new MutableRangeCursor(getTable(), this, dir);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir) {
        return new MutableAllRowsCursor(getTable(), this, dir);
    }

    /**
     * Return a forward iterator for this table.
     */
    @Override
    public abstract Iterator<DataClassBase> iterator();

    /**
     * Return a reverse iterator for this table.
     */
    public abstract Iterator<DataClassBase> reverseIterator();

    /**
     * Return an iterator for a range of rows based on the start and end keys and the order
     * of the table that is to be returned.
     */
    public abstract Iterator<DataClassBase> rangeIterator(DataClassBase startKey, int startFields, DataClassBase endKey, int endFields, Direction direction);

    /**
     * Return an iterator for all of the rows that match the key.
     */
    public abstract Iterator<DataClassBase> equalityIterator(DataClassBase key);
}
