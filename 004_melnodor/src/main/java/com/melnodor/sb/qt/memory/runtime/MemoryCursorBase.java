/*
 * Walks the rows of one in-memory index, pulling them lazily from an iterator that subclasses
 * supply through createIterator. next remembers the last row it returned, so deleteCurrent can
 * remove that row from this index through the iterator and then from the table's other indexes.
 * reset discards both the iterator and the remembered row, so the next call starts a fresh pass.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;

public abstract class MemoryCursorBase <IndexT extends MemoryRuntimeIndex> extends RuntimeCursor {
    protected final RuntimeTableImpl table;
    protected final IndexT index;
    private Iterator<DataClassBase> iter;
    private DataClassBase row;

    public MemoryCursorBase (RuntimeTableImpl table, IndexT index) {
        this.table = table;
        this.index = index;
    }

    @Override
    public RuntimeTableImpl getConcreteRuntimeTable() {
        return table;
    }

    @Override
    public final boolean hasTransientResults() {
        return false;
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        iter = null;
        row = null;
    }

    protected abstract Iterator<DataClassBase> createIterator();

    @Override
    public final DataClassBase next() throws EvalException {
        if (iter == null) {
            iter = createIterator();
        }
        if (iter.hasNext()) {
            row = iter.next();
            return row;
        }
        return null;
    }

    @Override
    public final void deleteCurrent() throws EvalException {
        if (iter == null) {
            iter = createIterator();
        }
        iter.remove();
        // Removal goes through this index's iterator first, then deleteOtherIndexes drops the same
        // row from every other index of the table.
        deleteOtherIndexes(row);
    }

    protected final void deleteOtherIndexes(DataClassBase row) throws EvalException {
        index.deleteOtherIndexes(row);
    }
}
