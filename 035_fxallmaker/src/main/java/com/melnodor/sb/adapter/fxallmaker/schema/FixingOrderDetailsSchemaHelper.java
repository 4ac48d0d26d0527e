/*
 * Converts a FixingOrderDetails object into a Tuple of seven string fields. A helper is built
 * against a schema, DEFAULT_SCHEMA unless a caller passes another one. The constructor resolves
 * each field by name once, and populateTuple copies each getter's value into the matching field of
 * a new tuple. A parent helper that passes its own nested schema gets tuples shaped by that schema
 * instead.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.FixingOrderDetails;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

public class FixingOrderDetailsSchemaHelper extends SchemaHelper {

	/**
	 * Names here must match the names initFields looks up. Every type is a string, so dates, times
	 * and zones pass through as text without parsing.
	 */
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("FixingDate", CompleteDataType.forString()),
		new Schema.Field("FixingSeries", CompleteDataType.forString()),
		new Schema.Field("FixingTime", CompleteDataType.forString()),
		new Schema.Field("FixingTimeZone", CompleteDataType.forString()),
		new Schema.Field("GMTFixingDate", CompleteDataType.forString()),
		new Schema.Field("GMTFixingTime", CompleteDataType.forString()),
		new Schema.Field("MakerFixingKey", CompleteDataType.forString())
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	/**
	 * Resolves the named fields against the active schema, so it must run after the schema is
	 * chosen; the constructor calls it only after the null check.
	 */
	private void initFields() {
		FIELD_FIXING_DATE = getField(schema, "FixingDate");
		FIELD_FIXING_SERIES = getField(schema, "FixingSeries");
		FIELD_FIXING_TIME = getField(schema, "FixingTime");
		FIELD_FIXING_TIME_ZONE = getField(schema, "FixingTimeZone");
		FIELD_GMT_FIXING_DATE = getField(schema, "GMTFixingDate");
		FIELD_GMT_FIXING_TIME = getField(schema, "GMTFixingTime");
		FIELD_MAKER_FIXING_KEY = getField(schema, "MakerFixingKey");
	}

	private Schema.Field FIELD_FIXING_DATE;
	private Schema.Field FIELD_FIXING_SERIES;
	private Schema.Field FIELD_FIXING_TIME;
	private Schema.Field FIELD_FIXING_TIME_ZONE;
	private Schema.Field FIELD_GMT_FIXING_DATE;
	private Schema.Field FIELD_GMT_FIXING_TIME;
	private Schema.Field FIELD_MAKER_FIXING_KEY;

	public Schema getSchema() {
		return schema;
	}

	/**
	 * This initializer runs before the constructor body, so a null constructor argument leaves the
	 * default schema in place.
	 */
	private Schema schema = DEFAULT_SCHEMA;

	public FixingOrderDetailsSchemaHelper(Schema schema) {
		if (schema != null) {
			this.schema = schema;
		}
		initFields();
	}

	/**
	 *  Construct a Tuple representing this message.  Uses this.getSchema().
	 *
	 *  @param fixingOrderDetails The object to translate into a Tuple.
	 */
	public Tuple populateTuple(FixingOrderDetails fixingOrderDetails) {
		// A null input gives a null tuple rather than an empty one, so a parent helper receives
		// null for a missing nested object.
		if (fixingOrderDetails == null)
			return null;

		Tuple tuple = schema.createTuple();

		safeSetString(tuple, FIELD_FIXING_DATE, fixingOrderDetails.FixingDate());
		safeSetString(tuple, FIELD_FIXING_SERIES, fixingOrderDetails.FixingSeries());
		safeSetString(tuple, FIELD_FIXING_TIME, fixingOrderDetails.FixingTime());
		safeSetString(tuple, FIELD_FIXING_TIME_ZONE, fixingOrderDetails.FixingTimeZone());
		safeSetString(tuple, FIELD_GMT_FIXING_DATE, fixingOrderDetails.GMTFixingDate());
		safeSetString(tuple, FIELD_GMT_FIXING_TIME, fixingOrderDetails.GMTFixingTime());
		safeSetString(tuple, FIELD_MAKER_FIXING_KEY, fixingOrderDetails.MakerFixingKey());
		return tuple;
	}
}
