/*
 * Holds unique elements in the tree inherited from ComparatorSet and exposes it as a RangeUniSet
 * and ReversibleCollection. Key lookups and removals go straight to the tree, and iteration in
 * either direction, whole or bounded by low and high values with their own comparators, comes from
 * the tree's key set or its rangeIterator.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Structure to hold a set of unique objects in a tree, ordered by the
 * given comparator, with range iteration in both directions.
 */
public class RangeTreeSet extends ComparatorSet implements RangeUniSet, Serializable, ReversibleCollection {
    private static final long serialVersionUID = 1453158329928209758L;

    public RangeTreeSet(Comparator<?> compare) {
        super(compare);
    }

    @Override
    public Object removeEntry(Object key) {
        // Returns whatever the tree's remove gives back for the key.
        return tree.remove(key);
    }

    @Override
    public Iterator iterator() {
        return tree.keySet().iterator();
    }

    @Override
    public Iterator reverseIterator() {
        return tree.reversibleKeySet().reverseIterator();
    }

    public Iterator iterator(Comparator<?> compareLow, Object low, Comparator<?> compareHigh, Object high) {
        // true requests ascending order; the bounded reverseIterator below passes false.
        return tree.rangeIterator(true, compareLow, low, compareHigh, high);
    }

    public Iterator reverseIterator(Comparator<?> compareLow, Object low, Comparator<?> compareHigh, Object high) {
        return tree.rangeIterator(false, compareLow, low, compareHigh, high);
    }

    @Override
    public Object get(Object key) {
        return tree.get(key);
    }

    @Override
    public String toString() {
        return "RangeTreeSet [] -> " + super.toString();
    }
}
