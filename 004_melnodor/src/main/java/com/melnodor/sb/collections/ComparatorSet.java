/*
 * Implements a Set whose membership and order come from a comparator, storing each element in a
 * RangeTreeMap as both key and value. Lookups treat a null result from the tree as absence, so
 * contains, containsAll, add, remove and removeAll depend on stored values being non-null.
 * Iteration, and with it both toArray forms, follows the tree's key set.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

public class ComparatorSet implements Set, Serializable
{

    private static final long serialVersionUID = -8919538212469481417L;
    protected final RangeTreeMap tree;

    public ComparatorSet(final Comparator<?> compare)
    {
        tree = new RangeTreeMap(compare);
    }

    public Comparator<?> getComparator()
    {
        return tree.comparator();
    }

    @Override
    public int size()
    {
        return tree.size();
    }

    @Override
    public boolean isEmpty()
    {
        return tree.isEmpty();
    }

    @Override
    public boolean contains(final Object o)
    {
        return tree.get(o) != null;
    }

    @Override
    public Iterator iterator()
    {
        return tree.keySet().iterator();
    }

    @Override
    public Object[] toArray()
    {
        final Object[] result = new Object[size()];
        Iterator<?> iter = iterator();

        for (int pos = 0; iter.hasNext();) {
            result[pos++] = iter.next();
        }

        return result;
    }

    @Override
    public Object[] toArray(Object[] a)
    {
        final int size = size();

        // A too-small array is replaced by a new one of the same component type and exact size;
        // otherwise the given array is filled from index 0.
        if (a.length < size) {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        }

        Iterator<?> iter = iterator();

        for (int pos = 0; iter.hasNext();) {
            a[pos++] = iter.next();
        }

        return a;
    }

    @Override
    public boolean add(final Object entry)
    {
        // Returns true only when the tree reported no earlier value for an element equal under the
        // comparator.
        return tree.put(entry, entry) == null;
    }

    @Override
    public boolean remove(final Object o)
    {
        return tree.remove(o) != null;
    }

    @Override
    public boolean containsAll(final Collection collection)
    {
        for (final Iterator<?> iter = collection.iterator();
             iter.hasNext();)
        {
            if (tree.get(iter.next()) == null)
                return false;
        }

        return true;
    }

    @Override
    public boolean addAll(final Collection collection)
    {
        boolean setChanged = false;

        for (final Iterator<?> iter = collection.iterator();
             iter.hasNext();)
        {
            if (add(iter.next())) {
                setChanged = true;
            }
        }

        return setChanged;
    }

    @Override
    public boolean retainAll(final Collection collection)
    {
        // Not supported; it always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final Collection collection)
    {
        boolean setChanged = false;

        for (final Iterator<?> iter = collection.iterator();
             iter.hasNext();)
        {
            // Reports a change if at least one element of the collection was found and removed.
            if (tree.remove(iter.next()) != null) {
                setChanged = true;
            }
        }

        return setChanged;
    }

    @Override
    public void clear()
    {
        tree.clear();
    }

}
