package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.Comparator;

/**
 * A row left the query's result; the tuple is the row as it was.
 */
public class TupleRemovedEvent extends AbstractTupleEvent
{
    private static final long serialVersionUID = 1L;

    public TupleRemovedEvent(Object source, Long key, Tuple tuple, KeyValue keyValue, Comparator<Tuple> comparators)
    {
        super(source, key, tuple, keyValue, comparators);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.tupleRemoved(this);
    }
}
