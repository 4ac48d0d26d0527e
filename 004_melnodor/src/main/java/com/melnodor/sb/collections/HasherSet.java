/*
 * Keeps a set whose hashing and equality come from a Hasher, storing each element in a HasherMap
 * as both key and value. Because the stored value is the element itself, get returns the stored
 * instance equal to a key, and removeThis can assert that the removed value is the very object
 * passed in.
 */
package com.melnodor.sb.collections;

import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Set implementation backed by a {@link HasherMap}, which
 * allows specification of custom behavior by the
 * {@link com.melnodor.sb.collections.Hasher} interface.</p>
 */

public final class HasherSet extends AbstractCollection implements RangeUniSet, Serializable {

    private static final long serialVersionUID = 1L;
    private final HasherMap map;

    public HasherSet(final Hasher<?> h) {
        map = new HasherMap(h);
    }

    @Override
    public boolean add(final Object o) {
        // The result of putNew is returned directly as add's result.
        return map.putNew(o, o);
    }

    @Override
    public Object removeEntry(final Object key) {
        return map.remove(key);
    }

    void removeThis(final Object o) {
        final Object ret = map.remove(o);
        assert ret == o;
    }

    @Override
    public void clear() {
        map.clear();
    }

    /**
     * Hands every stored element to the caller's free list before emptying the set, and logs the
     * count when debug2 logging is on.
     */
    public void clear(final List<?> freeList) {
        if (Msg.debug2())
            Msg.debug2("adding {0} rows to free pool", new Object[] { map.entrySet().size() });
        freeList.addAll(map.values());
        clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return map.keySet().iterator();
    }

    @Override
    public Object[] toArray() {
        return map.keySet().toArray();
    }

    @Override
    public boolean contains(final Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(final Object o) {
        return removeEntry(o) != null;
    }

    @Override
    public Object get(final Object key) {
        return map.get(key);
    }
}
