/*
 * Defines the tuple schema for an ETP resource description and a small key/value schema for its
 * customData list. Field indexes are resolved once from the built schemas when the class
 * initializes, so code that reads tuples can use the FIELDIDX constants instead of names. The
 * key/value schema and its indexes come first because the resource fields refer to it.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class ResourceSchema {

	public static final String FIELDNAME_MAPKEY = "key";
	public static final String FIELDNAME_MAPVAL = "value";

	/**
	 * Key and value are both strings; customData holds a list of these pairs, so one resource can
	 * carry any number of them.
	 */
	public static final Schema.Field[] mapFields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_MAPKEY, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_MAPVAL, null, CompleteDataType.forString())
	};
	public static final Schema KEYVAL_SCHEMA = new Schema("ResourceSchema_Map", mapFields);
	/**
	 * Must stay below KEYVAL_SCHEMA, because static fields initialize in textual order.
	 */
	public static final int FIELDIDX_MAPKEY = KEYVAL_SCHEMA.getFieldIndex(FIELDNAME_MAPKEY);
	public static final int FIELDIDX_MAPVAL = KEYVAL_SCHEMA.getFieldIndex(FIELDNAME_MAPVAL);

	//Resource
	public static final String FIELDNAME_URI = "uri";
	public static final String FIELDNAME_CONTENTTYPE = "contentType";
	public static final String FIELDNAME_NAME = "name";
	public static final String FIELDNAME_CHANNELSUBSCRIBABLE = "channelSubscribable";
	public static final String FIELDNAME_CUSTOMDATA = "customData";
	public static final String FIELDNAME_RESOURCETYPE = "resourceType";
	/**
	 * hasChildren is typed as int in this schema, not boolean.
	 */
	public static final String FIELDNAME_HASCHILDREN = "hasChildren";
	public static final String FIELDNAME_UUID = "uuid";
	public static final String FIELDNAME_LASTCHANGED = "lastChanged";
	public static final String FIELDNAME_OBJECTNOTIFIABLE = "objectNotifiable";

	/**
	 * The field order here sets the indexes resolved below; reordering changes the FIELDIDX values
	 * but not code that uses the constants.
	 */
	public static final Schema.Field[] fields = new Schema.Field[] {
			new Schema.Field(FIELDNAME_URI, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_CONTENTTYPE, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_NAME, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_CHANNELSUBSCRIBABLE, null, CompleteDataType.forBoolean()),
			new Schema.Field(FIELDNAME_CUSTOMDATA, null, CompleteDataType.forList(CompleteDataType.forTuple(KEYVAL_SCHEMA))),
			new Schema.Field(FIELDNAME_RESOURCETYPE, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_HASCHILDREN, null, CompleteDataType.forInt()),
			new Schema.Field(FIELDNAME_UUID, null, CompleteDataType.forString()),
			new Schema.Field(FIELDNAME_LASTCHANGED, null, CompleteDataType.forLong()),
			new Schema.Field(FIELDNAME_OBJECTNOTIFIABLE, null, CompleteDataType.forBoolean()),
	};
	public static final Schema SCHEMA = new Schema("ResourceSchema", fields);

	/**
	 * Taken from SCHEMA rather than hard-coded, so they stay correct if the fields are reordered;
	 * they apply only to resource tuples, not to the customData pairs.
	 */
	public static final int FIELDIDX_URI = SCHEMA.getFieldIndex(FIELDNAME_URI);
	public static final int FIELDIDX_CONTENTTYPE = SCHEMA.getFieldIndex(FIELDNAME_CONTENTTYPE);
	public static final int FIELDIDX_NAME = SCHEMA.getFieldIndex(FIELDNAME_NAME);
	public static final int FIELDIDX_CHANNELSUBSCRIBABLE = SCHEMA.getFieldIndex(FIELDNAME_CHANNELSUBSCRIBABLE);
	public static final int FIELDIDX_CUSTOMDATA = SCHEMA.getFieldIndex(FIELDNAME_CUSTOMDATA);
	public static final int FIELDIDX_RESOURCETYPE = SCHEMA.getFieldIndex(FIELDNAME_RESOURCETYPE);
	public static final int FIELDIDX_HASCHILDREN = SCHEMA.getFieldIndex(FIELDNAME_HASCHILDREN);
	public static final int FIELDIDX_UUID = SCHEMA.getFieldIndex(FIELDNAME_UUID);
	public static final int FIELDIDX_LASTCHANGED = SCHEMA.getFieldIndex(FIELDNAME_LASTCHANGED);
	public static final int FIELDIDX_OBJECTNOTIFIABLE = SCHEMA.getFieldIndex(FIELDNAME_OBJECTNOTIFIABLE);
}
