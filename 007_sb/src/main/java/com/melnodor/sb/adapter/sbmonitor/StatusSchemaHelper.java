/*
 * Defines the status port's schema, with Type, Object, Action, Message and Time fields, and the
 * enums whose names fill Type and Action. Field indices are resolved once when the class loads,
 * and populateTuple reuses them to fill a caller's tuple, stamping it with the current time.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class StatusSchemaHelper
{
    public static enum StatusType
    {
        CONNECTION, ERROR
    };

    public static enum StatusAction
    {
        CONNECTED, CONNECTING, DISCONNECTED, INITIALIZING, RESUMING, UNAVAILABLE, WARNING, FAILED, INFORMATION
    };

    public static final Schema.Field[] FIELDS =
    {
        new Schema.Field("Type", CompleteDataType.forString()),
        new Schema.Field("Object", CompleteDataType.forString()),
        new Schema.Field("Action", CompleteDataType.forString()),
        new Schema.Field("Message", CompleteDataType.forString()),
        new Schema.Field("Time", CompleteDataType.forTimestamp()) };

    public static Schema SCHEMA = new Schema("StatusSchema", FIELDS);
    /**
     * These initializers must follow SCHEMA, because static fields initialize in textual order and
     * an earlier lookup would see SCHEMA as null.
     */
    public static final int IDX_FIELD_TYPE = SCHEMA.getFieldIndex("Type");
    public static final int IDX_FIELD_OBJECT = SCHEMA.getFieldIndex("Object");
    public static final int IDX_FIELD_ACTION = SCHEMA.getFieldIndex("Action");
    public static final int IDX_FIELD_MESSAGE = SCHEMA.getFieldIndex("Message");
    public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex("Time");

    /**
     * The caller's tuple must share SCHEMA's field layout, because the indices come from SCHEMA.
     * It is cleared first so no earlier values remain, and the same instance is returned. For
     * example, CONNECTION and FAILED are stored as the strings "CONNECTION" and "FAILED".
     */
    public static Tuple populateTuple(Tuple tuple, StatusType type, String object, StatusAction action, String message) throws TupleException
    {
        tuple.clear();
        tuple.setString(IDX_FIELD_TYPE, type.toString());
        tuple.setString(IDX_FIELD_OBJECT, object);
        tuple.setString(IDX_FIELD_ACTION, action.toString());
        tuple.setString(IDX_FIELD_MESSAGE, message);
        tuple.setTimestamp(IDX_FIELD_TIME, Timestamp.now());
        return tuple;
    }
}
