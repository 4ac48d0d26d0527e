/*
 * Tells the listener, through tupleAdded, that a row entered the query's result. It carries the
 * row, its key value, an optional key in the result and the query's ordering.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.Comparator;

/**
 * A row entered the query's result.
 */
public class TupleAddedEvent extends AbstractTupleEvent
{
    private static final long serialVersionUID = 1L;

    public TupleAddedEvent(Object source, Long key, Tuple tuple, KeyValue keyValue, Comparator<Tuple> comparators)
    {
        super(source, key, tuple, keyValue, comparators);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.tupleAdded(this);
    }
}
