/*
 * Defines the tuple layout for firm-feed API requests: a string type and symbol, an integer key,
 * lists of double sizes and prices, an item number, a value date, and a list of
 * SharedSchemas.TagValueSchema tuples as feed properties. One field array backs both the shared
 * SCHEMA and any name-prefixed copy, and positions are resolved by name once, at class load.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class FirmFeedAPISchema {
	public static final String FIELDNAME_TYPE="type";
	public static final String FIELDNAME_SYMBOL="symbol";
	public static final String FIELDNAME_KEY="key";
	public static final String FIELDNAME_SIZES="sizes";
	public static final String FIELDNAME_PRICES="prices";
	public static final String FIELDNAME_FEED_ITEM_NUM="feedItemNum";
	public static final String FIELDNAME_FEED_VALUE_DATE="feedValueDate";
	public static final String FIELDNAME_PROPS="feedProperties";
	public enum OrderType {SET_SPOT_TIERS, CLEAR_SPOT_TIERS, PUT_FEED_PROPERTIES};

	public static final Schema.Field[] fields= new Schema.Field[] {
		new Schema.Field(FIELDNAME_TYPE, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_SYMBOL, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_KEY, CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_SIZES, CompleteDataType.forList(CompleteDataType.forDouble())),
		new Schema.Field(FIELDNAME_PRICES, CompleteDataType.forList(CompleteDataType.forDouble())),
		new Schema.Field(FIELDNAME_FEED_ITEM_NUM, CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_FEED_VALUE_DATE, CompleteDataType.forTimestamp()),
		new Schema.Field(FIELDNAME_PROPS, CompleteDataType.forList(CompleteDataType.forTuple(SharedSchemas.TagValueSchema.SCHEMA)))
	};

	public static final Schema SCHEMA = new Schema("FirmFeedAPISchema", fields);

	/**
	 * Returns a new schema over the same fields with a prefixed name, e.g. "Main" gives
	 * "MainFirmFeedAPISchema". The field order matches SCHEMA, so the FIELDIDX constants apply to
	 * its tuples as well.
	 */
	public static Schema getSchemaWithName(String mainName) {
		return new Schema(mainName + "FirmFeedAPISchema", fields);
	}

	/**
	 * Positions come from name lookups, so the order of these constants does not matter. For
	 * instance, FIELDIDX_KEY is declared last but still resolves to the key field, which is third
	 * in the array.
	 */
	public static final int FIELDIDX_TYPE=SCHEMA.getFieldIndex(FIELDNAME_TYPE);
	public static final int FIELDIDX_SYMBOL=SCHEMA.getFieldIndex(FIELDNAME_SYMBOL);
	public static final int FIELDIDX_SIZES=SCHEMA.getFieldIndex(FIELDNAME_SIZES);
	public static final int FIELDIDX_PRICES=SCHEMA.getFieldIndex(FIELDNAME_PRICES);
	public static final int FIELDIDX_FEED_ITEM_NUM=SCHEMA.getFieldIndex(FIELDNAME_FEED_ITEM_NUM);
	public static final int FIELDIDX_FEED_VALUE_DATE=SCHEMA.getFieldIndex(FIELDNAME_FEED_VALUE_DATE);
	public static final int FIELDIDX_PROPS=SCHEMA.getFieldIndex(FIELDNAME_PROPS);
	public static final int FIELDIDX_KEY=SCHEMA.getFieldIndex(FIELDNAME_KEY);
}
