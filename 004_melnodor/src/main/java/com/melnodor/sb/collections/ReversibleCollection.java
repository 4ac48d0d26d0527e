package com.melnodor.sb.collections;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection that can also be iterated in reverse order.
 */
public interface ReversibleCollection extends Collection {
    /**
     * Iterates the same elements in the opposite order to iterator().
     */
    public Iterator reverseIterator();
}
