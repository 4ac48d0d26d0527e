/*
 * Defines a flat tuple schema for a response header: protocol, message type and flags as ints, and
 * correlation and message ids as longs. The index constants are resolved from the built schema
 * when the class initializes, so they follow the field array's order.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class ResponseHeaderSchema {
	public static final String FIELDNAME_PROTOCOL = "protocol";
	public static final String FIELDNAME_MSGTYPE = "messageType";
	public static final String FIELDNAME_CORRID = "correlationId";
	public static final String FIELDNAME_MSGID = "messageId";
	public static final String FIELDNAME_MSGFLAGS = "messageFlags";
	public static final Schema.Field[] fields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_PROTOCOL, null, CompleteDataType.forInt()),
			new Schema.Field(FIELDNAME_MSGTYPE, null, CompleteDataType.forInt()),
			new Schema.Field(FIELDNAME_CORRID, null, CompleteDataType.forLong()),
			new Schema.Field(FIELDNAME_MSGID, null, CompleteDataType.forLong()),
			new Schema.Field(FIELDNAME_MSGFLAGS, null, CompleteDataType.forInt()),
	};

	public static final Schema SCHEMA = new Schema("ResponseHeaderSchema", fields);
	/**
	 * Declared after SCHEMA, because static fields initialize in textual order and SCHEMA must
	 * exist before getFieldIndex is called.
	 */
	public static final int FIELDIDX_PROTOCOL = SCHEMA.getFieldIndex(FIELDNAME_PROTOCOL);
	public static final int FIELDIDX_MSGTYPE = SCHEMA.getFieldIndex(FIELDNAME_MSGTYPE);
	public static final int FIELDIDX_CORRID = SCHEMA.getFieldIndex(FIELDNAME_CORRID);
	public static final int FIELDIDX_MSGID = SCHEMA.getFieldIndex(FIELDNAME_MSGID);
	public static final int FIELDIDX_MSGFLAGS = SCHEMA.getFieldIndex(FIELDNAME_MSGFLAGS);
}
