/*
 * Defines a five-field status schema of four strings and a timestamp, resolves each field's index
 * once, and fills a tuple with a status record stamped with the current time. The two enums list
 * the status types and actions available for the string arguments.
 */
package com.melnodor.sb.adapter.sbfeedsim;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class StatusSchemaHelper {
    public static enum StatusType {
        CONTROL,
        INFO,
        ERROR;
    }

    public static enum StatusAction {
        INITIALIZING,
        STARTING,
        STOPING,
        CONTINUING,
        LASTNUMTUPLES,
        SUSPEND,
        RESUME,
        COMPLETE;
    }

    public final static Field[] FIELDS = new Field[] {
            new Field("Type", CompleteDataType.forString()),
            new Field("Object", CompleteDataType.forString()),
            new Field("Action", CompleteDataType.forString()),
            new Field("Message", CompleteDataType.forString()),
            new Field("Time", CompleteDataType.forTimestamp()),
    };

    /**
     * Static fields initialize in textual order, so FIELDS must come before SCHEMA, and SCHEMA
     * before the index lookups below.
     */
    public static Schema SCHEMA = new Schema(null, FIELDS);
    public final static int IDX_FIELD_TYPE = SCHEMA.getFieldIndex("Type");
    public final static int IDX_FIELD_OBJECT = SCHEMA.getFieldIndex("Object");
    public final static int IDX_FIELD_ACTION = SCHEMA.getFieldIndex("Action");
    public final static int IDX_FIELD_MESSAGE = SCHEMA.getFieldIndex("Message");
    public final static int IDX_FIELD_TIME = SCHEMA.getFieldIndex("Time");

    /**
     * The tuple must follow SCHEMA, because the stored indices were computed against it.
     */
    public static void populateTuple(Tuple tup, String type, String object, String action, String message) throws TupleException {
        tup.clear();
        tup.setString(IDX_FIELD_TYPE, type);
        tup.setString(IDX_FIELD_OBJECT, object);
        tup.setString(IDX_FIELD_ACTION, action);
        tup.setString(IDX_FIELD_MESSAGE, message);
        // Time always comes from the clock when the tuple is filled, not from the caller.
        tup.setTimestamp(IDX_FIELD_TIME, Timestamp.now());
    }
}
