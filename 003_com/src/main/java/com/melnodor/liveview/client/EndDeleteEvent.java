/*
 * Passes the end of a delete to the listener's deleteEnd when dispatched; the source is the query
 * that raised it.
 */
package com.melnodor.liveview.client;

/**
 * A query's deleteEnd event.
 */
public class EndDeleteEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public EndDeleteEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.deleteEnd(this);
    }
}
