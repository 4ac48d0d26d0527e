/*
 * Declares the three-field control message schema, two strings and a timestamp, built with null
 * descriptions and with the names kept as constants.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class ControlSchema {
	public static final String FIELDNAME_Cmd = "Command";
	public static final String FIELDNAME_EventStream_Name = "EventStreamName";
	public static final String FIELDNAME_Since = "Since";
	/**
	 * Equals the position of the Command entry in fields, so the two must change together.
	 */
	public static final int CMD_FIELDIDX = 0;
	
	public static final Schema.Field[] fields = {
				new Schema.Field(FIELDNAME_Cmd,null,CompleteDataType.forString()),
				new Schema.Field(FIELDNAME_EventStream_Name,null,CompleteDataType.forString()),
				new Schema.Field(FIELDNAME_Since,null,CompleteDataType.forTimestamp()),
				};

	public final static Schema SCHEMA = new Schema("Control_Schema", fields);
}
