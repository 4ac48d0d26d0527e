/*
 * Builds an acknowledgement tuple holding one FXall id string. It always uses the fixed default
 * schema, with the field index looked up once when the class loads.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

public class AcceptTermsAckSchemaHelper extends SchemaHelper
{
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("FXallId", CompleteDataType.forString()),
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	// cache field indices
	public static final int FIELD_INDEX_FXALL_ID = DEFAULT_SCHEMA.getFieldIndex("FXallId");

	public Tuple populateTuple(String fxallId)
	{
		Tuple tuple = DEFAULT_SCHEMA.createTuple();
		safeSetString(tuple, FIELD_INDEX_FXALL_ID, fxallId);
		return tuple;
	}
}
