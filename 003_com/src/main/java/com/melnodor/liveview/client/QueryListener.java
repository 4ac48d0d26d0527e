package com.melnodor.liveview.client;

/**
 * Receives the events of a registered query: the snapshot, the live changes of its rows, deletes,
 * aggregation marks, failures and its close.
 */
public interface QueryListener
{
    void tupleAdded(TupleAddedEvent tupleAdded);

    void tupleUpdated(TupleUpdatedEvent tupleUpdated);

    void tupleRemoved(TupleRemovedEvent tupleRemoved);

    void snapshotBegin(BeginSnapshotEvent snapshotBegin);

    void snapshotEnd(EndSnapshotEvent snapshotEnd);

    void deleteBegin(BeginDeleteEvent deleteBegin);

    void deleteEnd(EndDeleteEvent deleteEnd);

    void aggMarkBegin(BeginAggMarkEvent aggMarkBegin);

    void aggMarkEnd(EndAggMarkEvent aggMarkEnd);

    void exceptionRaised(QueryExceptionEvent queryException);

    void queryClosed(QueryClosedEvent queryClosed);
}
