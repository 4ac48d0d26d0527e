/*
 * Gives every QueryListener method an empty body, so a subclass overrides only the events it
 * wants. Events it does not override, failures and closes included, are dropped without notice.
 */
package com.melnodor.liveview.client;

/**
 * A query listener that ignores every event; subclasses override the events they handle.
 */
public abstract class AbstractQueryListener implements QueryListener
{
    public void tupleAdded(TupleAddedEvent tupleAdded) { }

    public void tupleUpdated(TupleUpdatedEvent tupleUpdated) { }

    public void tupleRemoved(TupleRemovedEvent tupleRemoved) { }

    public void snapshotBegin(BeginSnapshotEvent snapshotBegin) { }

    public void snapshotEnd(EndSnapshotEvent snapshotEnd) { }

    public void deleteBegin(BeginDeleteEvent deleteBegin) { }

    public void deleteEnd(EndDeleteEvent deleteEnd) { }

    public void aggMarkBegin(BeginAggMarkEvent aggMarkBegin) { }

    public void aggMarkEnd(EndAggMarkEvent aggMarkEnd) { }

    /**
     * A subclass that does not override this never learns that its query failed or that its
     * connection was lost.
     */
    public void exceptionRaised(QueryExceptionEvent queryException) { }

    public void queryClosed(QueryClosedEvent queryClosed) { }
}
