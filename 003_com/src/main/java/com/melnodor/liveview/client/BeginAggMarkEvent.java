/*
 * Passes the start of an aggregation mark to the listener's aggMarkBegin when dispatched; the
 * source is the query that raised it.
 */
package com.melnodor.liveview.client;

/**
 * A query's aggMarkBegin event.
 */
public class BeginAggMarkEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public BeginAggMarkEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.aggMarkBegin(this);
    }
}
