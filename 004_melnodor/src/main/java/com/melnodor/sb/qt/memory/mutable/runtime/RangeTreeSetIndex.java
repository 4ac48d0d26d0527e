/*
 * Stores a table's rows in an ordered range-tree set and offers them as a UniqueRuntimeIndex.
 * getByKey and removeByKey act on the row for a key, and an equality scan wraps that single
 * lookup. Like the multiset variant, it takes one comparator for each bound length from 0 to the
 * key's field count, orders the tree by the last one, and picks per-bound comparators for range
 * scans in either direction.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.RangeTreeSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.memory.runtime.SingleRowIterator;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RangeTreeSetIndex extends MutableIndex implements UniqueRuntimeIndex {

    private final RangeTreeSet collection;
    private final Comparator<DataClassBase>[] comparators;

    @SuppressWarnings("unchecked")
    public RangeTreeSetIndex(MemoryRuntimeTable<?> table,
                             Schema schema,
                             int key,
                             Comparator<DataClassBase>comparators[],
                             List<String> indexFields) {
        super(table, schema, key, IndexType.BTREE, indexFields);
        // Checked only when assertions are enabled. Three key fields need four comparators, and
        // comparators[3] orders the set.
        assert schema.getFieldCount()+1 == comparators.length;
        collection = new RangeTreeSet(comparators[comparators.length-1]);
        this.comparators = comparators;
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
        // The key is a row-shaped value; the raw collection's result is cast back to
        // DataClassBase.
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

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> reverseIterator() {
        return (Iterator<DataClassBase>) collection.reverseIterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<DataClassBase> equalityIterator(DataClassBase key) {
        // One lookup stands in for a tree scan: its result goes to SingleRowIterator together with
        // this index.
        return new SingleRowIterator(this, getByKey(key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> rangeIterator(DataClassBase start,
                                                 int startLength,
                                                 DataClassBase end,
                                                 int endLength,
                                                 Direction dir) {
        // Same bound rule as the multiset index: each length picks its comparator, so a length
        // above the field count throws ArrayIndexOutOfBoundsException. Only DESCENDING runs
        // backwards.
        if (dir == Direction.DESCENDING) {
            return collection.reverseIterator(comparators[startLength], start, comparators[endLength], end);
        }
        return collection.iterator(comparators[startLength], start, comparators[endLength], end);
    }

    @Override
    public boolean contains(DataClassBase row) {
        return collection.contains(row);
    }
}
