/*
 * Converts a LatencyData object into a Tuple of three ints using only the fixed DEFAULT_SCHEMA.
 * Unlike the other helpers it keeps no instance state, and it sets fields by precomputed index
 * rather than by field object.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.provider.LatencyData;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

public class LatencyDataSchemaHelper extends SchemaHelper {

	public static final Schema.Field[] FIELDS = {
		new Schema.Field("LongTerm", CompleteDataType.forInt()),
		new Schema.Field("MediumTerm", CompleteDataType.forInt()),
		new Schema.Field("ShortTerm", CompleteDataType.forInt())
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);
	/**
	 * Static initializers run in textual order, so these lookups must stay below DEFAULT_SCHEMA or
	 * they would see it as null.
	 */
	public static final int FIELD_INDEX_LONG_TERM = LatencyDataSchemaHelper.DEFAULT_SCHEMA.getFieldIndex("LongTerm");
	public static final int FIELD_INDEX_MEDIUM_TERM = LatencyDataSchemaHelper.DEFAULT_SCHEMA.getFieldIndex("MediumTerm");
	public static final int FIELD_INDEX_SHORT_TERM = LatencyDataSchemaHelper.DEFAULT_SCHEMA.getFieldIndex("ShortTerm");

	/**
	 * Construct a Tuple representing this message. Uses DEFAULT_SCHEMA.
	 * 
	 * @param latencyData The object to translate into a Tuple.
	 */
	public static Tuple populateTuple(LatencyData latencyData) {
		if (latencyData == null)
			return null;

		Tuple tuple = DEFAULT_SCHEMA.createTuple();

		safeSetInt(tuple, FIELD_INDEX_LONG_TERM, latencyData.getLongTerm());
		// The getter is getMedTerm while the field is MediumTerm; the pairing comes from this
		// call, not from matching names.
		safeSetInt(tuple, FIELD_INDEX_MEDIUM_TERM, latencyData.getMedTerm());
		safeSetInt(tuple, FIELD_INDEX_SHORT_TERM, latencyData.getShortTerm());
		return tuple;
	}
}
