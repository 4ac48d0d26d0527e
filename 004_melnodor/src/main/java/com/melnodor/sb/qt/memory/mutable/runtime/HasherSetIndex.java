/*
 * Stores a table's rows in a HasherSet compared through the given Hasher and serves them as a
 * UniqueRuntimeIndex. getByKey and removeByKey fetch or take out the row for a key, and an
 * equality scan is just one getByKey wrapped in a SingleRowIterator. Rows are added and removed
 * directly on the set, while reverse and range iteration throw UnsupportedOperationException, so
 * descending all-rows cursors and range cursors fail on this index.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.collections.HasherSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.memory.runtime.SingleRowIterator;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HasherSetIndex extends MutableIndex implements UniqueRuntimeIndex {

    private final HasherSet collection;

    public HasherSetIndex(MemoryRuntimeTable<?> table,
                          Schema keySchema,
                          int key,
                          Hasher<?> eq,
                          List<String> indexFields) {
        super(table, keySchema, key, IndexType.HASH, indexFields);
        this.collection = new HasherSet(eq);
    }

    @SuppressWarnings("unchecked")
    public Collection<DataClassBase> getCollection() {
        return collection;
    }

    @Override
    public void add(DataClassBase row) {
        collection.add(row);
    }

    @Override
    public void clear() {
        collection.clear();
    }

    @Override
    public int size() {
        return collection.size();
    }

    @Override
    public DataClassBase getByKey(DataClassBase keyByPosition) {
        // The key is a row-shaped value matched through the Hasher; the raw collection's result is
        // cast back to DataClassBase.
        return (DataClassBase) collection.get(keyByPosition);
    }

    @Override
    public DataClassBase removeByKey(DataClassBase keyByPosition) {
        // Returns whatever removeEntry yields for the key, cast the same way as in getByKey.
        return (DataClassBase) collection.removeEntry(keyByPosition);
    }

    @Override
    public void removeThis(DataClassBase row) {
        collection.remove(row);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> iterator() {
        return (Iterator<DataClassBase>) collection.iterator();
    }

    @Override
    public Iterator<DataClassBase> reverseIterator() {
        throw new UnsupportedOperationException("No reverseIterators on hash indexes");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<DataClassBase> equalityIterator(DataClassBase key) {
        // Equality here needs no scan: one getByKey lookup is made and its result, whatever it is,
        // is handed to SingleRowIterator together with this index.
        return new SingleRowIterator(this, getByKey(key));
    }

    @Override
    public Iterator<DataClassBase> rangeIterator(DataClassBase start,
                                                 int startPrefix,
                                                 DataClassBase end,
                                                 int endPrefix,
                                                 Direction dir) {
        throw new UnsupportedOperationException("No rangeIterators on hash indexes");
     }

    @Override
    public boolean contains(DataClassBase row) {
        return collection.contains(row);
    }
}
