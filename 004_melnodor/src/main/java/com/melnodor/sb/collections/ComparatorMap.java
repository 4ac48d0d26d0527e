package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are ordered by a single comparator, backed by a
 * {@link RangeTreeMap}. Besides the usual map operations it supports
 * range iteration and reverse iteration over its values.
 */
public class ComparatorMap implements MutableEntryMap, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Keys are ordered by the comparator passed to the constructor.
     */
    private final RangeTreeMap _tree;

    public ComparatorMap(final Comparator<?> compare)
    {
        _tree = new RangeTreeMap(compare);
    }

    @Override
    public int size()
    {
        return _tree.size();
    }

    @Override
    public boolean isEmpty()
    {
        return _tree.isEmpty();
    }

    /**
     * Uses get, so a key mapped to a null value reports as absent.
     */
    @Override
    public boolean containsKey(final Object key)
    {
        return _tree.get(key) != null;
    }

    /**
     * Linear scan over all entries, compared with Util.equals.
     */
    @Override
    public boolean containsValue(final Object value)
    {
        for (Iterator<?> iter = _tree.entrySet().iterator();
             iter.hasNext(); )
        {
            final Map.Entry entry = (Map.Entry) iter.next();

            if ( com.melnodor.sb.util.Util.equals(entry.getValue(), value) )
                return true;
        }

        return false;
    }

    @Override
    public Object get(final Object key)
    {
        return _tree.get(key);
    }

    /**
     * Returns the {@link MutableEntryMap.Entry} corresponding to the
     * given {@code key}
     */
    @Override
    public MutableEntryMap.Entry getEntry(final Object key)
    {
        return _tree.getEntry(key);
    }

    @Override
    public Object put(final Object key, final Object value)
    {
        return _tree.put(key, value);
    }

    @Override
    public Object remove(final Object key)
    {
        return _tree.remove(key);
    }

    /**
     * Puts each entry straight into the tree, one by one, in the source map's iteration order.
     */
    @Override
    public void putAll(final Map map)
    {
        for (Iterator entries = map.entrySet().iterator(); entries.hasNext(); )
        {
            final Map.Entry entry = (Map.Entry) entries.next();
            _tree.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear()
    {
        _tree.clear();
    }

    @Override
    public Set<?> keySet()
    {
        return _tree.keySet();
    }

    public ReversibleCollection reversibleValues()
    {
        return _tree.reversibleValues();
    }

    @Override
    public Collection<?> values()
    {
        return _tree.values();
    }

    @Override
    public Set<?> entrySet()
    {
        return _tree.entrySet();
    }

    /**
     * Returns an iterator over the range between {@code min} and {@code max},
     * in ascending order if {@code forward} is {@code true}, otherwise in
     * descending order.
     */
    public Iterator rangeIterator(final boolean forward,
                                     final Comparator<?> minComparator,
                                     final Object min,
                                     final Comparator<?> maxComparator,
                                     final Object max)
    {
        return _tree.rangeIterator(forward, minComparator, min, maxComparator, max);
    }

    /**
     * Returns an iterator over all the values in reverse.  This is
     * just an alias for {@code reversibleValues().reverseIterator()}
     */
    public Iterator reverseValuesIterator()
    {
        return reversibleValues().reverseIterator();
    }

    @Override
    public String toString()
    {
        return "ComparatorMap [_tree=" + _tree + "]";
    }

}
