/*
 * Stores a table's rows in a hash multiset compared through the given Hasher, so several rows may
 * share a key. Inserts, removals and membership checks go straight to the set, and equality
 * lookups return the rows for a key. Reverse and range iteration throw
 * UnsupportedOperationException, so a descending all-rows cursor or any range cursor over this
 * index fails as soon as its iterator is built.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.collections.HasherMultiSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HasherMultiSetIndex extends MutableIndex {

    private final HasherMultiSet collection;

    public HasherMultiSetIndex(MemoryRuntimeTable<?> table,
                               Schema keySchema,
                               int key,
                               Hasher<?> eq,
                               List<String> indexFields) {
        super(table, keySchema, key, IndexType.HASH, indexFields);
        // The Hasher passed in decides which rows count as having equal keys, and it stays fixed
        // because the collection field is final.
        this.collection = new HasherMultiSet(eq);
    }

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
    public void removeThis(DataClassBase row) {
        collection.removeThis(row);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> iterator() {
        return collection.iterator();
    }

    @Override
    public Iterator<DataClassBase> reverseIterator() {
        throw new UnsupportedOperationException("No reserveIterators on hash indexes");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<DataClassBase> equalityIterator(DataClassBase key) {
        // The multiset's getRange answers the lookup, so with repeated keys the iterator can yield
        // more than one row, unlike the unique hash index.
        return collection.getRange(key);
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
    public String toString() {
        return "HasherMultiSetIndex [collection=" + collection + "]";
    }

    @Override
    public boolean contains(DataClassBase row) {
        return collection.contains(row);
    }
}
