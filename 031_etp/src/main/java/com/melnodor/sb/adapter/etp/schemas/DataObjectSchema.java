/*
 * Defines a data-object tuple schema that nests a full ResourceSchema tuple beside a content
 * encoding and the payload, which has both a blob field and a string field. Unlike the other
 * schema classes here, it keeps no field-index constants, so readers must look fields up by name.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class DataObjectSchema {

	public static final String FIELDNAME_DATAOBJECT_RESOURCE = "resource";
	public static final String FIELDNAME_DATAOBJECT_CONTENTENCODING = "contentEncoding";
	public static final String FIELDNAME_DATAOBJECT_DATA = "dataAsBytes";
	public static final String FIELDNAME_DATAOBJECT_DATASTR = "dataAsString";

	public static final Schema.Field[] dataObjFields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_DATAOBJECT_RESOURCE, null, CompleteDataType.forTuple(ResourceSchema.SCHEMA)),
			new Schema.Field(FIELDNAME_DATAOBJECT_CONTENTENCODING, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_DATAOBJECT_DATA, null, CompleteDataType.forBlob()),
			new Schema.Field(FIELDNAME_DATAOBJECT_DATASTR, null, CompleteDataType.forString())
	};
	public static final Schema SCHEMA = new Schema("DataObjectSchema", dataObjFields);
}
