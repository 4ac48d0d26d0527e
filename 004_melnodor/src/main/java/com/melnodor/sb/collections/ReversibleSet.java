package com.melnodor.sb.collections;

import java.util.Iterator;
import java.util.Set;

/**
 * Set that can also be iterated in reverse order.
 */
public interface ReversibleSet extends Set {
    /**
     * Iterates the same elements in the opposite order to iterator().
     */
    public Iterator reverseIterator();
}
