/*
 * Passes the start of a snapshot to the listener's snapshotBegin when dispatched; the source is
 * the query that raised it.
 */
package com.melnodor.liveview.client;

/**
 * A query's snapshotBegin event.
 */
public class BeginSnapshotEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;

    public BeginSnapshotEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.snapshotBegin(this);
    }
}
