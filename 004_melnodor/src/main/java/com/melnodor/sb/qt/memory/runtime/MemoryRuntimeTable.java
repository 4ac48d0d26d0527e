/*
 * Holds a heap-stored table whose rows live in a list of MemoryRuntimeIndex objects, each of which
 * holds every row. An insert adds the row to each index in turn. A delete by key goes through the
 * primary index and then removes the row from the remaining indexes with deleteOtherIndexes, which
 * index cursors also call after deleting through their own iterator. Paged reads walk index 0, and
 * size also comes from index 0.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MemoryRuntimeTable <T extends MemoryRuntimeIndex> extends RuntimeTableImpl<T> {
    public MemoryRuntimeTable(Module containingModule, Path path, Schema hiddenSchema,
            Schema visibleSchema, 
            boolean truncateOnStartUp, String description, boolean isShared,
            String dataLocation, boolean readOnly) {
        super(containingModule, path, StorageMethod.HEAP, hiddenSchema, visibleSchema,
                truncateOnStartUp, description, isShared, dataLocation, false,
                "", "", readOnly);
    }

    /**
     * Indexes must be registered in order of their numbers. The assertion checks that index n is
     * added when exactly n indexes are already held, so a list position equals the index number
     * that deleteOtherIndexes compares against.
     */
    protected final void registerIndex(int indexNum, T index) {
        assert getIndexes().size() == indexNum;
        indexes.add(index);
    }

    @Override
    public List<? extends RuntimeIndex> getIndexes() {
        return indexes;
    }

    // ===== Reading a table's content =====
    @Override
    public final Tuple[] unsafeGetRows(int startIndex, int count) {
        MemoryRuntimeIndex index = (MemoryRuntimeIndex) getIndex(0);
        Iterator<DataClassBase> i = index.iterator();
        int tableIndex = 0;
        // Skips startIndex rows. With startIndex 10, count 5 and 12 rows, this loop advances to
        // position 10, then the second loop collects positions 10 and 11 and returns two tuples.
        for(; i.hasNext() && tableIndex < startIndex; tableIndex++) {
            i.next();
        }
        if(!i.hasNext()) {
            return new Tuple[0];
        } else {
            ArrayList<Tuple> list = new ArrayList<Tuple>(count);
            for(; i.hasNext() && tableIndex < startIndex + count; tableIndex++) {
                DataClassTupleBase t = createTupleAdapter();
                t.setDataClass(i.next());
                list.add(t);
            }
            return list.toArray(new Tuple[list.size()]);
        }
    }

    // ===== Persistence details =====
    @Override
    public final void flushLogs() {
        // for non persistent tables there is nothing to flush.
    }
    
    // ===== Managing a table's content =====
    @Override
    public int size(boolean slowAndAccurate) {
        // Since the stored rows for memory-based tables are fully controlled by the table and
        // rows are always stored in every index, the size is the same for every index
        return indexes.get(0).size();
    }

    @Override
    public final DataClassBase getPrimaryImpl(DataClassBase pkey,
            QueryScope queryScope) {
        assert pkey.getClass().equals(createRow().getClass());
        return getPrimaryIndex().getByKey(pkey);
    }

    @Override
    public final void insertImpl(DataClassBase insertValue) throws EvalException {
        // Hidden fields are filled before the row reaches any index, so every index receives the
        // same completed row.
        fillHiddenFields(insertValue);
        
        for (MemoryRuntimeIndex index : indexes) {
            index.add(insertValue);
        }
    }
        
    @Override
    public final DataClassBase deleteImpl(DataClassBase pkey, QueryScope queryScope) {
        DataClassBase row = getPrimaryIndex().removeByKey(pkey);
        // A key with no match returns null and leaves the other indexes untouched.
        if (row == null) { return row; }

        // only need to remove from the secondary indexes, the primary has been removed already.
        deleteOtherIndexes(0, row);
        return row;
    }

    @Override
    public final void deleteAllImpl(QueryScope queryScope) throws EvalException {
        for (MemoryRuntimeIndex index : indexes) {
            index.clear();
        }
    }

    /**
     * Calls removeThis on every index whose number differs from indexToSkip; the skipped index is
     * the one the row was already removed from.
     */
    public final void deleteOtherIndexes(int indexToSkip, DataClassBase row) {
        int count = indexes.size();
        for(int i = 0; i < count; i++) {
            if(i != indexToSkip) {
                indexes.get(i).removeThis(row);
            }
        }
    }

    @Override
    public void shutdownCleanup() throws EvalException {
        // Shutdown clears all indexes through the same path as a delete-all.
        deleteAllImpl(QueryScope.CLUSTER_WIDE);
    }
}
