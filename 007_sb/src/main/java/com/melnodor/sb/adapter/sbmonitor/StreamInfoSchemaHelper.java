/*
 * Defines the stream-info port's layout of time, streamName and deltaTuples, and builds one tuple
 * per stream entry. The indices come from the static SCHEMA but are applied to the adapter's
 * runtime port schema, so the two must keep the same field order.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.StreamInfo;

public class StreamInfoSchemaHelper
{
    public static final String TIME = "time";
    public static final String NAME = "streamName";
    public static final String DELTATUPLES = "deltaTuples";
    public static final Schema.Field[] FIELDS =
    {
        new Schema.Field(TIME, CompleteDataType.forTimestamp()),
        new Schema.Field(NAME, CompleteDataType.forString()),
        new Schema.Field(DELTATUPLES, CompleteDataType.forLong()),
    };

    /**
     * Built with a null name, so the schema is unnamed.
     */
    public static Schema SCHEMA = new Schema(null, FIELDS);
    public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
    public static final int IDX_FIELD_NAME = SCHEMA.getFieldIndex(NAME);
    public static final int IDX_FIELD_DELTATUPLES = SCHEMA.getFieldIndex(DELTATUPLES);

    public static Tuple createTuple()
    {
        return SCHEMA.createTuple();
    }

    /**
     * Sets the snapshot timestamp, the stream's qualified name and its delta tuple count. For
     * example, a stream reporting 42 new tuples yields deltaTuples = 42 at the shared snapshot
     * time.
     */
    public static Tuple createStreamTuple(Schema runtimeSchema, Timestamp ts, StreamInfo st) throws TupleException
    {
        Tuple tuple = runtimeSchema.createTuple();
        tuple.setTimestamp(IDX_FIELD_TIME, ts);
        tuple.setString(IDX_FIELD_NAME, st.getStreamProperties().getQualifiedName());
        tuple.setLong(IDX_FIELD_DELTATUPLES, st.getDeltaTuples());
        return tuple;
    }
}
