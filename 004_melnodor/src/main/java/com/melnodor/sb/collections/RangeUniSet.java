package com.melnodor.sb.collections;

/**
 * Range set holding unique values.
 */
public interface RangeUniSet extends RangeSet {

    /**
     * Remove the entry for the key.
     * @param key The key to search with
     * @return The object removed
     */
    public Object removeEntry(Object key);

    /**
     * Lookup by key; RangeTreeSet answers with its tree's get.
     */
    public Object get(Object key);
}
