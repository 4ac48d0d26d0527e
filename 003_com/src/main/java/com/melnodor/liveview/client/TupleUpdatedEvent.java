package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Comparator;
import java.util.List;

/**
 * A row of the query's result changed: the new row, the old one (when known) and the fields that changed.
 */
public class TupleUpdatedEvent extends AbstractTupleEvent
{
    private static final long serialVersionUID = 1L;
    private final Tuple oldTuple;
    private final List<Schema.Field> changedFields;

    public TupleUpdatedEvent(Object source, Long key, Tuple oldTuple, Tuple newTuple, KeyValue keyValue,
            List<Schema.Field> changedFields, Comparator<Tuple> comparators)
    {
        super(source, key, newTuple, keyValue, comparators);
        this.oldTuple = oldTuple;
        this.changedFields = changedFields;
    }

    public Tuple getOldTuple()
    {
        return oldTuple;
    }

    public List<Schema.Field> getChangedFields()
    {
        return changedFields;
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.tupleUpdated(this);
    }
}
