/*
 * Holds the minimal event shape as static constants: a five-field metadata schema of strings,
 * nested as the single tuple field meta of the outer SCHEMA. Static fields initialize in
 * declaration order and a forward reference by simple name does not compile, so each array stays
 * above the Schema built from it.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * Defines a basic schema that all evente schemas should contain; it starts 
 * with a tuple of meta outlining metadata about the event.
 */
public class BasicSchema {
	public static final String FIELDNAME_META = "meta";
	public static final Schema.Field[] metaFields = {
		new Schema.Field("topic","The queue topic name this message belongs to",CompleteDataType.forString()),
		new Schema.Field("uri","The unique URI identifying the event",CompleteDataType.forString()),
		new Schema.Field("id","The unique ID of the request that caused the event",CompleteDataType.forString()),
		new Schema.Field("dt","The time stamp of the event, in ISO8601 format",CompleteDataType.forString()),
		new Schema.Field("domain","The domain the event pertains to",CompleteDataType.forString())
	};
	/**
	 * Built from the five fields above only; the per-event classes each declare their own
	 * seven-field Meta_Schema under the same name.
	 */
	public final static Schema META_SCHEMA = new Schema("Meta_Schema", metaFields);

	public static final Schema.Field[] fields = {
		new Schema.Field(FIELDNAME_META,"All events schemas should have this",CompleteDataType.forTuple(META_SCHEMA))		
	};
	
	public final static Schema SCHEMA = new Schema("BasicSchema", fields);
}
