package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.Comparator;

/**
 * A row event of a query: the row's key in the result (assigned by the client), the row, the value of
 * the table's key fields and the ordering of the query.
 */
public abstract class AbstractTupleEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;
    private Long key;
    private final Tuple tuple;
    private final KeyValue keyValue;
    private final Comparator<Tuple> comparators;

    protected AbstractTupleEvent(Object source, Long key, Tuple tuple, KeyValue keyValue, Comparator<Tuple> comparators)
    {
        super(source);
        this.key = key;
        this.tuple = tuple;
        this.keyValue = keyValue;
        this.comparators = comparators;
    }

    public Long getKey()
    {
        return key;
    }

    public void setKey(Long key)
    {
        this.key = key;
    }

    public Tuple getTuple()
    {
        return tuple;
    }

    public KeyValue getKeyValue()
    {
        return keyValue;
    }

    public Comparator<Tuple> getComparators()
    {
        return comparators;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " key " + keyValue + ": " + tuple;
    }
}
