/*
 * Passes the start of a delete to the listener's deleteBegin when dispatched; the source is the
 * query that raised it.
 */
package com.melnodor.liveview.client;

/**
 * A query's deleteBegin event.
 */
public class BeginDeleteEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public BeginDeleteEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.deleteBegin(this);
    }
}
