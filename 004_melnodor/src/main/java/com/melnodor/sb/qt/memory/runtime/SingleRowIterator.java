/*
 * Iterates over zero or one row found by key in a unique index, and deletes that row from the
 * index through remove.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SingleRowIterator implements Iterator<DataClassBase> {
    private final UniqueRuntimeIndex index;
    private DataClassBase row;
    private boolean hasNext;

    public SingleRowIterator(UniqueRuntimeIndex index, DataClassBase row) {
        this.index = index;
        this.row = row;
        // A null row makes the iterator empty from the start.
        this.hasNext = (row != null);
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public DataClassBase next() {
        if (hasNext) {
            hasNext = false;
            return row;
        } else {
            throw new NoSuchElementException("Called next when hasNext() was false.");
        }
    }

    @Override
    public void remove() {
        // remove throws while the row is still pending; after next has returned it, remove deletes
        // by passing the row itself as the key to removeByKey.
        if (hasNext) {
            throw new IllegalStateException("Should have called next() before remove");
        }
        index.removeByKey(row);
    }
}
