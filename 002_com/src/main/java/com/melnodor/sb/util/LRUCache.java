package com.melnodor.sb.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its capacity of entries, dropping the least recently used one when a
 * new one would exceed it.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private int capacity;

    public LRUCache(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * A smaller capacity takes effect as entries are added.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
