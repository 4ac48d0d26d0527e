/*
 * Defines three nested schemas for parsed syslog messages. The innermost is a name/value
 * parameter. The middle one is a structured-data element with an id and a list of parameter
 * tuples. The outer one is the message itself, holding the raw text, receipt time, priority parts,
 * header fields, a list of element tuples and the body. Each schema is built from its Field array
 * and then queried by name for its field indices. The declaration order is required because each
 * nested tuple type refers to a schema declared above it.
 */
package com.melnodor.sb.adapter.syslog.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class SyslogOutputSchema {

    public static final String SDPARAM_FIELDNAME_NAME = "name";
    public static final String SDPARAM_FIELDNAME_VAL = "value";

    /**
     * Both parameter fields are strings. This is the innermost level, carried as tuples inside
     * each element's params list.
     */
    public static final Field sdparamfields[] = new Field[]{
        new Field(SDPARAM_FIELDNAME_NAME, "The name of this stuctured data param",
            CompleteDataType.forString()),
        new Field(SDPARAM_FIELDNAME_VAL, "The value of this stuctured data param",
            CompleteDataType.forString()),
    };

    public static final Schema SDPARAM_SCHEMA = new Schema(null,sdparamfields);

    /**
     * The indices come from the built schema by name rather than being hard-coded, so they follow
     * the order of the Field array.
     */
    public static final int SDPARAM_FIELDIDX_NAME = SDPARAM_SCHEMA.getFieldIndex(SDPARAM_FIELDNAME_NAME);
    public static final int SDPARAM_FIELDIDX_VAL = SDPARAM_SCHEMA.getFieldIndex(SDPARAM_FIELDNAME_VAL);

    // -------------------------------------------------------------------------
    // STRUCTURED DATA ELEMENT FIELD DEFINITIONS

    public static final String SDELEM_FIELDNAME_ID = "id";
    public static final String SDELEM_FIELDNAME_PARAMS = "params";

    /**
     * The params field is a list of SDPARAM_SCHEMA tuples, so one element can carry any number of
     * name/value pairs.
     */
    public static final Field sdElementFields[] = new Field[]{
        new Field(SDELEM_FIELDNAME_ID, "The id of this stuctured data element",
            CompleteDataType.forString()),
        new Field(SDELEM_FIELDNAME_PARAMS, "The param values of this stuctured data element",
            CompleteDataType.forList(CompleteDataType.forTuple(SDPARAM_SCHEMA))),
    };

    /**
     * This schema must be built before the top-level fields array, whose structuredData field
     * embeds it as a tuple type.
     */
    public static final Schema SDELEM_SCHEMA = new Schema(null,sdElementFields);

    public static final int SDELEM_FIELDIDX_ID = SDELEM_SCHEMA.getFieldIndex(SDELEM_FIELDNAME_ID);
    public static final int SDELEM_FIELDIDX_PARAMS = SDELEM_SCHEMA.getFieldIndex(SDELEM_FIELDNAME_PARAMS);

    // -------------------------------------------------------------------------
    // SYSLOG OUTPUT TUPLE FIELD DEFINITIONS

    public static final String FIELDNAME_RAW = "rawMessage";
    /**
     * receiptTime records when the adapter received the message, which is separate from the
     * timestamp carried inside the message itself.
     */
    public static final String FIELDNAME_RECEIPTTIME = "receiptTime";
    public static final String FIELDNAME_PRIO = "priority";
    /**
     * Under the syslog standard the priority encodes facility times eight plus severity, so
     * priority 165 splits into facility 20 and severity 5. This schema only declares the three int
     * fields and does not compute them.
     */
    public static final String FIELDNAME_FACILITY = "facility";
    public static final String FIELDNAME_SEVERITY = "severity";
    public static final String FIELDNAME_TS = "timestamp";
    public static final String FIELDNAME_HOSTNAME = "hostname";
    public static final String FIELDNAME_APPNAME = "appName";
    public static final String FIELDNAME_PROCID = "procID";
    public static final String FIELDNAME_MSGID = "msgID";
    /**
     * structuredData gives three levels of nesting: message, then element tuples, then parameter
     * tuples.
     */
    public static final String FIELDNAME_SD = "structuredData";
    public static final String FIELDNAME_MSG = "msg";

    /**
     * Priority, facility and severity are declared as ints, the two time fields as timestamps, and
     * the rest as strings apart from the structured-data list.
     */
    public static final Field fields[] = new Field[]{
        new Field(FIELDNAME_RAW, "The entire, verbatim content of the incoming syslog message", CompleteDataType.forString()),
        new Field(FIELDNAME_RECEIPTTIME, "The time this syslog message was received by the adapter", CompleteDataType.forTimestamp()),
        new Field(FIELDNAME_PRIO, "The priority value of the message", CompleteDataType.forInt()),
        new Field(FIELDNAME_FACILITY, "The facility value of the message (derived from the priority value)", CompleteDataType.forInt()),
        new Field(FIELDNAME_SEVERITY, "The severity value of the message (derived from the priority value)", CompleteDataType.forInt()),
        new Field(FIELDNAME_TS, "The timestamp value of the message", CompleteDataType.forTimestamp()),
        new Field(FIELDNAME_HOSTNAME, "The hostname value of the message", CompleteDataType.forString()),
        new Field(FIELDNAME_APPNAME, "The app name value of the message", CompleteDataType.forString()),
        new Field(FIELDNAME_PROCID, "The process ID value of the message", CompleteDataType.forString()),
        new Field(FIELDNAME_MSGID, "The message ID value of the message", CompleteDataType.forString()),
        new Field(FIELDNAME_SD, "The structured data elements of the message", CompleteDataType.forList(CompleteDataType.forTuple(SDELEM_SCHEMA))),
        new Field(FIELDNAME_MSG, "The message value of the message", CompleteDataType.forString()),
    };

    /**
     * This schema is built last because its fields refer to SDELEM_SCHEMA, which in turn refers to
     * SDPARAM_SCHEMA.
     */
    public static final Schema SCHEMA = new Schema(null,fields);

    /**
     * Reading message tuples through these constants rather than literal positions keeps callers
     * correct if the fields array is reordered.
     */
    public static final int FIELDIDX_RAW = SCHEMA.getFieldIndex(FIELDNAME_RAW);
    public static final int FIELDIDX_RECEIPTTIME = SCHEMA.getFieldIndex(FIELDNAME_RECEIPTTIME);
    public static final int FIELDIDX_PRIO = SCHEMA.getFieldIndex(FIELDNAME_PRIO);
    public static final int FIELDIDX_FACILITY = SCHEMA.getFieldIndex(FIELDNAME_FACILITY);
    public static final int FIELDIDX_SEVERITY = SCHEMA.getFieldIndex(FIELDNAME_SEVERITY);
    public static final int FIELDIDX_TS = SCHEMA.getFieldIndex(FIELDNAME_TS);
    public static final int FIELDIDX_HOSTNAME = SCHEMA.getFieldIndex(FIELDNAME_HOSTNAME);
    public static final int FIELDIDX_APPNAME = SCHEMA.getFieldIndex(FIELDNAME_APPNAME);
    public static final int FIELDIDX_PROCID = SCHEMA.getFieldIndex(FIELDNAME_PROCID);
    public static final int FIELDIDX_MSGID = SCHEMA.getFieldIndex(FIELDNAME_MSGID);
    /**
     * This index reaches the list of element tuples. Within each element, SDELEM_FIELDIDX_PARAMS
     * reaches its parameters, and the SDPARAM indices reach each name and value.
     */
    public static final int FIELDIDX_SD = SCHEMA.getFieldIndex(FIELDNAME_SD);
    public static final int FIELDIDX_MSG = SCHEMA.getFieldIndex(FIELDNAME_MSG);
}
