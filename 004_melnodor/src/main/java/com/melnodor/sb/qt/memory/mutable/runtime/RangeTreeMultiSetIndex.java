/*
 * Stores a table's rows in an ordered range-tree multiset that admits equal keys, serving forward
 * and reverse scans, equality lookups and bounded ranges. The constructor takes one comparator for
 * each bound length from 0 to the key's field count. The last comparator orders the tree, and
 * rangeIterator picks a comparator for each bound by that bound's length.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.RangeTreeMultiSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RangeTreeMultiSetIndex extends MutableIndex {

    private final RangeTreeMultiSet collection;
    /**
     * Indexed by bound length; the entry at the key's field count is also the tree's own ordering.
     */
    private final Comparator<DataClassBase>[] comparators;

    @SuppressWarnings("unchecked")
    public RangeTreeMultiSetIndex(MemoryRuntimeTable<?> table,
                                  Schema schema,
                                  int key,
                                  Comparator<DataClassBase>comparators[],
                                  List<String> indexFields) {
        super(table, schema, key, IndexType.BTREE, indexFields);
        // Checked only when assertions are enabled. A key schema of 2 fields needs 3 comparators
        // at indexes 0, 1 and 2, and index 2 orders the collection.
        assert schema.getFieldCount()+1 == comparators.length;
        collection = new RangeTreeMultiSet(comparators[comparators.length-1]);
        this.comparators = comparators;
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

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> reverseIterator() {
        return collection.reverseIterator();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> equalityIterator(DataClassBase key) {
        // The tree's getRange answers the lookup, so rows sharing the key can all be returned.
        return collection.getRange(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataClassBase> rangeIterator(DataClassBase start,
                                                 int startLength,
                                                 DataClassBase end,
                                                 int endLength,
                                                 Direction dir) {
        // Each bound gets the comparator chosen by its own length. With 2 key fields, startLength
        // 1 and endLength 2 compare start by comparators[1] and end by comparators[2]. Lengths
        // outside 0 to 2 throw ArrayIndexOutOfBoundsException. Only DESCENDING reverses; any other
        // direction goes forwards.
        if (dir == Direction.DESCENDING) {
            return collection.reverseIterator(comparators[startLength], start, comparators[endLength], end);
        }
        return collection.iterator(comparators[startLength], start, comparators[endLength], end);
    }

    @Override
    public String toString() {
        return "RangeTreeMultiSetIndex [collection=" + collection
                + ", comparators=" + Arrays.toString(comparators) + "] -> " + super.toString();
    }

    @Override
    public boolean contains(DataClassBase row) {
        return collection.contains(row);
    }
}
