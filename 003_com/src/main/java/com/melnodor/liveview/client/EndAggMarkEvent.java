/*
 * Passes the end of an aggregation mark to the listener's aggMarkEnd when dispatched; the source
 * is the query that raised it.
 */
package com.melnodor.liveview.client;

/**
 * A query's aggMarkEnd event.
 */
public class EndAggMarkEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public EndAggMarkEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.aggMarkEnd(this);
    }
}
