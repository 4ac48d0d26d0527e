/*
 * Defines the schema for status tuples, which has three fields: a string type, a string action and
 * a list of strings carrying extra information. The names, the Field array, the schema built from
 * that array and the index constants are all static finals.
 */
package com.melnodor.sb.adapter.syslog.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class StatusOutputSchema {

    // -------------------------------------------------------------------------
    // STATUS OUTPUT TUPLE FIELD DEFINITIONS

    public static final String FIELDNAME_TYPE = "type";
    public static final String FIELDNAME_ACTION = "action";
    public static final String FIELDNAME_INFO = "info";

    public static final Field fields[] = new Field[]{
        new Field(FIELDNAME_TYPE, "Describes the type of status being emitted. Currently the only value supported is 'Event'",
            CompleteDataType.forString()),
        new Field(FIELDNAME_ACTION, "The action that triggered this status tuple. One of: 'Connected', 'Disconnected'",
            CompleteDataType.forString()),
        new Field(FIELDNAME_INFO, "Contains extra information pertaining to the event. May be null or empty depending" + 
                    " on the type of event being described", CompleteDataType.forList(CompleteDataType.forString())),
    };

    public static final Schema SCHEMA = new Schema(null,fields);

    /**
     * Each index is looked up by name once the schema exists. Callers that use these constants
     * keep working if the fields array is reordered.
     */
    public static final int FIELDIDX_TYPE = SCHEMA.getFieldIndex(FIELDNAME_TYPE);
    public static final int FIELDIDX_ACTION = SCHEMA.getFieldIndex(FIELDNAME_ACTION);
    public static final int FIELDIDX_INFO = SCHEMA.getFieldIndex(FIELDNAME_INFO);
}
