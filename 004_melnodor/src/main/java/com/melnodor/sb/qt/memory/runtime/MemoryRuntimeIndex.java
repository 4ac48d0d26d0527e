package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.InRuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;
import java.util.List;

/**
 * Index of a MemoryRuntimeTable. insertImpl adds each row to every index, so each index holds all
 * rows.
 */
public abstract class MemoryRuntimeIndex extends RuntimeIndexImpl {
    public MemoryRuntimeIndex(MemoryRuntimeTable<?> table, Schema keySchema, int indexNum,
            IndexType type, List<String> indexFields) {
        super(table, type, keySchema, indexNum, indexFields);
    }

    @Override
    public RuntimeCursor createInCursor() {
        return new InRuntimeCursor(this);
    }

    @Override
    public MemoryRuntimeTable<?> getTable() {
        return (MemoryRuntimeTable<?>) super.getTable();
    }

    public abstract void add(DataClassBase row);
    
    /**
     * Default answer is false. Subclasses that can test membership override this.
     */
    public boolean contains(DataClassBase row) {
        return false;
    }

    public abstract int size();

    public abstract void clear();
    
    /** Implementations should override this in order to delete elements efficiently if
     *  we need to delete a large number of them via a cursor.
     */
    public abstract void removeThis(DataClassBase row);
    
    /** Implementations are required to call the super class's deleteOtherIndexes() method
     *  to keep the indexes in sync.
     */
    public void deleteOtherIndexes(DataClassBase row) throws EvalException {
        // Removes the row from every index except the one whose number matches this index. The
        // cursor's iterator has already removed it from this one.
        getTable().deleteOtherIndexes(getIndexNum(), row);
    }

    /** Implementations override this to return the Iterator for traversal or deletion by cursors.
     */
    public abstract Iterator<DataClassBase> iterator();
}
