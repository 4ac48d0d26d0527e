/*
 * Defines a four-field tuple layout for one per-thread CPU sample (timestamp, thread name, user
 * time, system time) and copies a ThreadInfo into it; the schema and field indexes are fixed at
 * class load.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.ThreadInfo;

public class ThreadInfoSchemaHelper {
	
    public static final String TIME = "time";
    public static final String NAME = "threadName";
    public static final String USERTIME = "userTime";
    public static final String SYSTEMTIME = "systemTime";
	
    
    public static final Schema.Field[] FIELDS =
    {
        new Schema.Field(TIME, CompleteDataType.forTimestamp()),
        new Schema.Field(NAME, CompleteDataType.forString()),
        new Schema.Field(USERTIME, CompleteDataType.forLong()), 
        new Schema.Field(SYSTEMTIME, CompleteDataType.forLong()) 	
    };
    public static Schema SCHEMA = new Schema(null, FIELDS);
    
    /**
     * Resolved by name from SCHEMA after it is built; reordering FIELDS needs no change here.
     */
    public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
    public static final int IDX_FIELD_NAME = SCHEMA.getFieldIndex(NAME);
    public static final int IDX_FIELD_USERTIME = SCHEMA.getFieldIndex(USERTIME);
    public static final int IDX_FIELD_SYSTEMTIME = SCHEMA.getFieldIndex(SYSTEMTIME);
	
    public static Tuple createTuple ()
    {
            return SCHEMA.createTuple();
    }

    
    /**
     * Indexes come from SCHEMA, so runtimeSchema must hold these fields at the same positions; the
     * times stored are the deltas ThreadInfo reports, not running totals.
     */
    public static Tuple createThreadTuple (Schema runtimeSchema, Timestamp ts, ThreadInfo th ) throws TupleException
    {
        Tuple tuple = runtimeSchema.createTuple();
        tuple.setTimestamp(IDX_FIELD_TIME, ts);
        tuple.setString( IDX_FIELD_NAME, th.getName());
        tuple.setLong( IDX_FIELD_USERTIME, th.getUserTimeDelta());
        tuple.setLong( IDX_FIELD_SYSTEMTIME, th.getSystemTimeDelta());
        return tuple;
    }

}
