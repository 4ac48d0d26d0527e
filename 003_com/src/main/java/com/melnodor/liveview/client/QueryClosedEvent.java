/*
 * Passes the end of a query to the listener's queryClosed when dispatched; the source is the query
 * that closed.
 */
package com.melnodor.liveview.client;

/**
 * A query's queryClosed event.
 */
public class QueryClosedEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public QueryClosedEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.queryClosed(this);
    }
}
