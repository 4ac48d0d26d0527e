package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * An event of a query; the source is the query (or the result) that raised it.
 */
public abstract class AbstractQueryEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    protected AbstractQueryEvent(Object source)
    {
        super(source);
    }

    /**
     * Hands this event to the listener's method for its kind.
     */
    public abstract void dispatch(QueryListener listener);
}
