/*
 * Maps a SystemEvent record onto a two-field tuple. getSchema declares a string field and a
 * timestamp field, and setTuple fills a tuple of that schema: the event enum is stored as its
 * toString text and the epoch-millisecond timestamp as a Timestamp. Null values leave their fields
 * unset.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.SystemEvent;

public class SystemEventSchemaBuilder {

    private static final String FIELD_TIMESTAMP = "Timestamp";
    private static final String FIELD_SYSTEM_EVENT = "SystemEvent";


    public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field(FIELD_SYSTEM_EVENT, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));
        return new Schema("SystemEventSchema", fields);
    }

    public static void setTuple(Tuple tuple, SystemEvent data) throws TupleException {
        Util.setStringWithEnum(tuple, FIELD_SYSTEM_EVENT, data.getSystemEvent());
        Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
    }
}
