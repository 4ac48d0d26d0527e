/*
 * Passes the end of a snapshot to the listener's snapshotEnd when dispatched; the source is the
 * query that raised it.
 */
package com.melnodor.liveview.client;

/**
 * A query's snapshotEnd event.
 */
public class EndSnapshotEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public EndSnapshotEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.snapshotEnd(this);
    }
}
