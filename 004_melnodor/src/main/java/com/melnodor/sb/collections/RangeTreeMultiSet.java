/*
 * Backs the multi-set with a ComparatorMap built from the given comparator, and adds forward,
 * reverse and bounded iteration by passing the map's value iterators to makeIterator, which
 * expands each bucket into its elements.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Tree based multi-set for non-unique indexes.
 */
public class RangeTreeMultiSet extends RangeMultiSetDecorator implements Serializable, ReversibleCollection {

    private static final long serialVersionUID = 1L;

    public RangeTreeMultiSet(Comparator<?> compare) {
        super(new ComparatorMap(compare));
    }

    /**
     * The boolean given to rangeIterator selects the direction, true here and false in the bounded
     * reverse form; low and high each come with their own comparator.
     */
    public Iterator iterator(Comparator<?> compareLow, Object low, Comparator<?> compareHigh, Object high) {
        // The cast holds because the constructor supplies a ComparatorMap.
        ComparatorMap cm = (ComparatorMap)this.map;
        return makeIterator((Iterator<Object>)cm.rangeIterator(true, compareLow, low, compareHigh, high));
    }

    public Iterator reverseIterator(Comparator<?> compareLow, Object low, Comparator<?> compareHigh, Object high) {
        ComparatorMap cm = (ComparatorMap)this.map;
        return makeIterator((Iterator<Object>)cm.rangeIterator(false, compareLow, low, compareHigh, high));
    }

    @Override
    public Iterator reverseIterator() {
        ComparatorMap cm = (ComparatorMap)this.map;
        return makeIterator((Iterator<Object>)cm.reverseValuesIterator());
    }


    @Override
    public String toString() {
        return "RangeTreeMultiSet [] -> " + super.toString();
    }
}
