/*
 * Defines the fixed output schema for SNMP status tuples, with three fields: type, action and
 * info, where info is a list of strings. It also caches each field's position as an int constant
 * so tuples can be read or written by index. All members are static and are built in textual
 * order: names, then the Field array, then the Schema, then the indexes looked up from it.
 */
package com.melnodor.sb.adapter.snmp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * The schema used for the output of the SNMP Status adapter.
 */
public class StatusOutputSchema {
    /* Default output schema for SNMP status adapter */
    public static final String  FIELDNAME_TYPE          = "type";
    public static final String  FIELDNAME_ACTION        = "action";
    public static final String  FIELDNAME_INFO          = "info";

    public static final Schema.Field[]    fields        = {
        new Schema.Field(FIELDNAME_TYPE,
                         "Describes the type of status being emitted. Currently the only value supported is 'Event'",
                         CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_ACTION,
                         "The action that triggered this status tuple. One of: 'Connected', 'Disconnected'",
                         CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_INFO,
                         "Contains extra information pertaining to the event. May be null or empty depending on "
                         + "the type of event being described",
                         CompleteDataType.forList(CompleteDataType.forString())) };
    
    /**
     * This line must stay after fields and before the index constants, because Java runs static
     * initializers in textual order. Placed earlier, it would see fields as null, and the lookups
     * below would run against a null SCHEMA.
     */
    public static final Schema             SCHEMA        = new Schema(null, fields);

    /**
     *  Constants for field indexes of the status output schema.
     */
    public static final int                FIELDIDX_TYPE   = SCHEMA.getFieldIndex(FIELDNAME_TYPE);
    public static final int                FIELDIDX_ACTION = SCHEMA.getFieldIndex(FIELDNAME_ACTION);
    public static final int                FIELDIDX_INFO   = SCHEMA.getFieldIndex(FIELDNAME_INFO);
}
