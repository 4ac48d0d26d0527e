/*
 * Defines the output schema for received SNMP traps as a ten-field outer tuple. It holds PDU
 * header values, SNMP v1-only trap fields, error information and a list of variable bindings. Each
 * binding is a nested tuple of oid, type and value strings. The nested schema is built first
 * because the outer variableBindings field's type wraps it. Each schema's field positions are then
 * looked up by name and cached as int constants for index-based tuple access.
 */
package com.melnodor.sb.adapter.snmp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * The schema used for the output of the SNMP Trap adapter.
 */
public class TrapsOutputSchema {
    /* nested schema information */
    public static final String FIELDNAME_VARBINDINGS_OID   = "oid";
    public static final String FIELDNAME_VARBINDINGS_TYPE  = "type";
    public static final String FIELDNAME_VARBINDINGS_VALUE = "value";

    /**
     * Each binding's value is carried as a string whatever its SNMP type, and the separate type
     * field names that type.
     */
    public static final Schema.Field[] nestedFields = {
        new Schema.Field(FIELDNAME_VARBINDINGS_OID,
                  "The binding's OID value",
                  CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_VARBINDINGS_TYPE,
                  "The binding's value's data type",
                  CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_VARBINDINGS_VALUE,
                  "The binding's value",
                  CompleteDataType.forString()) };

    /**
     * This must be initialized before the outer fields array, because the variableBindings entry
     * passes it to forTuple. Declared later, it would still be null when that array is built.
     */
    public static final Schema VARBINDINGS_SCHEMA = new Schema(null, nestedFields);
    /**
     * These indexes address fields inside each nested binding tuple, not the outer tuple.
     */
    public static final int FIELDIDX_VARBINDINGS_OID   = VARBINDINGS_SCHEMA.getFieldIndex(FIELDNAME_VARBINDINGS_OID);
    public static final int FIELDIDX_VARBINDINGS_TYPE  = VARBINDINGS_SCHEMA.getFieldIndex(FIELDNAME_VARBINDINGS_TYPE);
    public static final int FIELDIDX_VARBINDINGS_VALUE = VARBINDINGS_SCHEMA.getFieldIndex(FIELDNAME_VARBINDINGS_VALUE);

    /* fields in the outer-tuple */
    public static final String FIELDNAME_REQID         = "requestID";
    /**
     * This has the same name as the nested schema's type field, but the two live in separate
     * schemas. On outer tuples use FIELDIDX_PDUTYPE, not FIELDIDX_VARBINDINGS_TYPE.
     */
    public static final String FIELDNAME_PDUTYPE       = "type";
    public static final String FIELDNAME_ADDRESS       = "address";
    public static final String FIELDNAME_ENTOID        = "enterpriseOID";
    public static final String FIELDNAME_GENERIC       = "genericTrap";
    public static final String FIELDNAME_SPECIFIC      = "specificTrap";
    /**
     * This is typed as a timestamp, but its description says it holds an interval, the sender's
     * uptime, rather than a point in time.
     */
    public static final String FIELDNAME_UPTIME        = "uptime";
    public static final String FIELDNAME_ERROR_IDX     = "errorIndex";
    public static final String FIELDNAME_ERROR_STATUS  = "errorStatus";
    public static final String FIELDNAME_VARBINDINGS   = "variableBindings";

    /**
     * Array order fixes the outer field order in SCHEMA. The index constants below are looked up
     * by name rather than hard-coded, so they follow any reordering.
     */
    public static final Schema.Field[] fields = {
        new Schema.Field(FIELDNAME_REQID,
                         "The value of the incoming trap's PDU's request ID field",
                         CompleteDataType.forInt()),
        new Schema.Field(FIELDNAME_PDUTYPE,
                         "'V1TRAP' for SNMP v1, 'TRAP' for SNMP v2c",
                         CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_ADDRESS,
                         "The IP address of the trap's originator. Will only be non-null for SNMP v1 traps",
                         CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_ENTOID,
                         "The enterprise OID. Will only be non-null for SNMP v1 traps",
                         CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_GENERIC,
                         "The generic number of this trap. Will only be non-null for SNMP v1 traps",
                         CompleteDataType.forInt()),
        new Schema.Field(FIELDNAME_SPECIFIC,
                         "The specific number of this trap. Will only be non-null for SNMP v1 traps",
                         CompleteDataType.forInt()),
        new Schema.Field(FIELDNAME_UPTIME,
                         "An INTERVAL timestamp representing the trap sender's system uptime. Will only be non-null for SNMP v1 traps",
                         CompleteDataType.forTimestamp()),
        new Schema.Field(FIELDNAME_ERROR_IDX,
                         "The error index, if any",
                         CompleteDataType.forInt()),
        new Schema.Field(FIELDNAME_ERROR_STATUS,
                         "The error status, if any",
                         CompleteDataType.forString()),
        new Schema.Field(FIELDNAME_VARBINDINGS,
                         "The list of variable bindings for the trap. Each tuple describes one binding",
                         CompleteDataType.forList(CompleteDataType.forTuple(VARBINDINGS_SCHEMA))) };

    /**
     * This is declared after fields and before the FIELDIDX constants that read from it, since
     * static fields initialize in textual order.
     */
    public static final Schema SCHEMA = new Schema(null, fields);
    public static final int FIELDIDX_REQID         = SCHEMA.getFieldIndex(FIELDNAME_REQID);
    public static final int FIELDIDX_PDUTYPE       = SCHEMA.getFieldIndex(FIELDNAME_PDUTYPE);
    public static final int FIELDIDX_ADDRESS       = SCHEMA.getFieldIndex(FIELDNAME_ADDRESS);
    public static final int FIELDIDX_ENTOID        = SCHEMA.getFieldIndex(FIELDNAME_ENTOID);
    public static final int FIELDIDX_GENERIC       = SCHEMA.getFieldIndex(FIELDNAME_GENERIC);
    public static final int FIELDIDX_SPECIFIC      = SCHEMA.getFieldIndex(FIELDNAME_SPECIFIC);
    public static final int FIELDIDX_UPTIME        = SCHEMA.getFieldIndex(FIELDNAME_UPTIME);
    public static final int FIELDIDX_ERROR_IDX     = SCHEMA.getFieldIndex(FIELDNAME_ERROR_IDX);
    public static final int FIELDIDX_ERROR_STATUS  = SCHEMA.getFieldIndex(FIELDNAME_ERROR_STATUS);
    /**
     * This indexes the list field. Each element is a tuple whose fields are read with the
     * FIELDIDX_VARBINDINGS constants above.
     */
    public static final int FIELDIDX_VARBINDINGS   = SCHEMA.getFieldIndex(FIELDNAME_VARBINDINGS);
}
