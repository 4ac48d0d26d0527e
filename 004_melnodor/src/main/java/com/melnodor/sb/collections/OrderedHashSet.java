/*
 * Keeps a set that remembers insertion order and allows access by index. A HashSet answers
 * membership, while a parallel array holds the elements in the order added, with free serving as
 * both the count and the next empty slot. add, remove and clear update both structures together,
 * so they stay in step.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that supports indexing into it because it's implemented via an array.
 */
public final class OrderedHashSet<T> implements Set<T>, Serializable {

    static final int DEFAULT_INITIAL_CAPACITY = 8;

    private final Set<T> set;
    private Object[] elements;
    private int free;

    public OrderedHashSet() {
        set = new HashSet<T>(DEFAULT_INITIAL_CAPACITY);
        elements = new Object[DEFAULT_INITIAL_CAPACITY];
    }

    @Override
    public int size() {
        return free;
    }

    @Override
    public boolean isEmpty() {
        return free == 0;
    }

    @Override
    public boolean contains(final Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // The bound is fixed when the iterator is made, so elements added later are not visited.
        final int limit = free;

        return new Iterator<T>() {

            private int index;

            public boolean hasNext() {
                return index < limit;
            }

            @SuppressWarnings("unchecked")
            public T next() {
                return (T) elements[index++];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Object[] toArray() {
        return Arrays.copyOf(elements, free);
    }

    @Override
    public boolean add(final T o) {
        assert o != null; // null entries are not supported
        if (set.add(o)) {
            if (free == elements.length) {
                // Capacity doubles when the array is full; for example, 8 slots become 16 on the
                // ninth add.
                elements = Arrays.copyOf(elements, free << 1);
            }
            elements[free++] = o;

            return true;
        }

        return false;
    }

    /**
     * Removes the element and shifts the later elements down to keep their order.
     */
    @Override
    public boolean remove(final Object o) {
        if (set.remove(o)) {
            int i = 0;
            
            // No bounds check needed: the element is known to be in the array
            while (!elements[i++].equals(o));
            if (i != free) {
                System.arraycopy(elements, i, elements, i - 1, free - i);
            }
            elements[--free] = null;
            
            return true;
        }

        return false;
    }

    @Override
    public boolean addAll(final Collection<? extends T> c) {
        boolean changed = false;

        for (T t : c) {
            changed |= add(t);
        }

        return changed;
    }

    @Override
    public void clear() {
        set.clear();
        // Every slot is cleared, but the array keeps its grown capacity.
        for (int i = elements.length-1; i >= 0; --i) {
            elements[i] = null;
        }
        free = 0;
    }

    /**
     * Not supported.
     */
    @Override
    public boolean removeAll(final Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    public boolean retainAll(final Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(final Collection c) {
        return set.containsAll(c);
    }

    @Override
    public <S> S[] toArray(final S[] a) {
        // Delegates to the hash set, so this form follows that set's iteration order rather than
        // insertion order.
        return set.toArray(a);
    }

    /**
     * The index must be below size(); slots from free up to capacity hold null.
     */
    public T get(final int i) {
        return (T) elements[i];
    }
}
