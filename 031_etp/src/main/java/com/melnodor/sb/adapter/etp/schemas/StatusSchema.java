/*
 * Builds the status output schema from status, message and exception strings, a timestamp, a
 * nested server-info tuple and a tuple typed by the operator's input schema. The server-info part
 * is one fixed static schema with its own field indexes. createSchema builds a new status schema
 * for each input schema passed in, so operators with different inputs get different status schemas
 * that share the same server-info part.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class StatusSchema {

	public static final String FIELDNAME_STATUS = "status";
	public static final String FIELDNAME_MESSAGE = "message";
	public static final String FIELDNAME_EXCEPTION = "exception";
	public static final String FIELDNAME_TIME = "time";
	public static final String FIELDNAME_SERVERINFO = "serverInfo";
	public static final String FIELDNAME_INPUT = "inputTuple";

	public static final String FIELDNAME_SERVER_ID = "serverID";
	public static final String FIELDNAME_SERVER_URL = "serverURL";
	public static final String FIELDNAME_SESSION_ID = "sessionID";
	public static final String FIELDNAME_APPNAME = "applicationName";
	public static final String FIELDNAME_APPVER = "applicationVersion";
	public static final String FIELDNAME_CONNECTIONSTATUS = "connectionStatus";
	public static final String FIELDNAME_SUPPORTEDPROTOS = "supportedProtocols";
	public static final String FIELDNAME_SUPPORTEDOBJECTS = "supportedObjects";

	/**
	 * All server-info fields are strings except the two lists of supported protocols and supported
	 * objects.
	 */
	public static final Schema.Field[] mapFields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_SERVER_ID, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_SERVER_URL, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_SESSION_ID, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_APPNAME, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_APPVER, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_CONNECTIONSTATUS, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_SUPPORTEDPROTOS, null, CompleteDataType.forList(CompleteDataType.forString())),
			new Schema.Field(FIELDNAME_SUPPORTEDOBJECTS, null, CompleteDataType.forList(CompleteDataType.forString())),
	};
	public static final Schema SERVERINFO_SCHEMA = new Schema("StatusSchema_ServerInfo", mapFields);
	/**
	 * These indexes apply to server-info tuples, not to the outer status tuple.
	 */
	public static final int FIELDIDX_SERVER_ID = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_SERVER_ID);
	public static final int FIELDIDX_SERVER_URL = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_SERVER_URL);
	public static final int FIELDIDX_SESSION_ID = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_SESSION_ID);
	public static final int FIELDIDX_APPNAME = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_APPNAME);
	public static final int FIELDIDX_APPVER = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_APPVER);
	public static final int FIELDIDX_CONNECTIONSTATUS = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_CONNECTIONSTATUS);
	public static final int FIELDIDX_SUPPORTEDPROTOS = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_SUPPORTEDPROTOS);
	public static final int FIELDIDX_SUPPORTEDOBJECTS = SERVERINFO_SCHEMA.getFieldIndex(FIELDNAME_SUPPORTEDOBJECTS);

	/**
	 * The outer fields have no index constants because this schema is rebuilt for each input;
	 * inSch becomes the type of the inputTuple field.
	 */
	public static final Schema createSchema(final Schema inSch) {
		final Schema.Field[] fields = new Schema.Field[] {
				new Schema.Field(FIELDNAME_STATUS, null, CompleteDataType.forString()),
				new Schema.Field(FIELDNAME_MESSAGE, null, CompleteDataType.forString()),
				new Schema.Field(FIELDNAME_EXCEPTION, null, CompleteDataType.forString()),
				new Schema.Field(FIELDNAME_TIME, null, CompleteDataType.forTimestamp()),
				new Schema.Field(FIELDNAME_SERVERINFO, null, CompleteDataType.forTuple(SERVERINFO_SCHEMA)),
				new Schema.Field(FIELDNAME_INPUT, null, CompleteDataType.forTuple(inSch))
		};
		// Each call returns a new Schema named StatusSchema.
		return new Schema("StatusSchema", fields);

	}
}
