/*
 * Describes an order instruction as eight named, typed fields, a shared schema built from them, a
 * factory for renamed copies, and cached field positions for accessing records by index. Type and
 * side are stored as strings next to the OrderType and Side enums.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class TradingSchema {
	public static final String FIELDNAME_TYPE = "type";
	public static final String FIELDNAME_ORDER_ID = "orderID";
	public static final String FIELDNAME_SYMBOL = "symbol";
	public static final String FIELDNAME_SIDE = "side";
	public static final String FIELDNAME_QTY = "qty";
	public static final String FIELDNAME_CASH_QTY = "cashQty";
	public static final String FIELDNAME_PX = "limitPrice";
	public static final String FIELDNAME_PROPS = "advancedOrderProperties";
	
	public static enum OrderType {
		SEND_ORDER, SEND_ORDER_ASYNC, CANCEL, CANCEL_ALL;
	}

	public static enum Side {
		BUY, SELL;
	}
	
	/**
	 * Entry order fixes each field's position; the last field holds a list of tuples shaped by the
	 * shared tag-value schema.
	 */
	public static final Schema.Field[] fields = {
		new Schema.Field(FIELDNAME_TYPE, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_ORDER_ID, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_SYMBOL, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_SIDE, CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_QTY, CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_CASH_QTY, CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_PX, CompleteDataType.forDouble()),
		new Schema.Field(FIELDNAME_PROPS, CompleteDataType.forList(CompleteDataType.forTuple(SharedSchemas.TagValueSchema.SCHEMA)))
	};
	
	public static final Schema SCHEMA = new Schema("TradingSchema", fields);

	/**
	 * Reuses the same fields array under a prefixed name, e.g. "Foo" gives "FooTradingSchema", so
	 * field order matches SCHEMA.
	 */
	public static Schema getSchemaWithName( String mainName )
	{
		return new Schema( mainName + "TradingSchema", fields );
	}	
	
	/**
	 * These must stay below SCHEMA because static fields initialize in textual order; placed
	 * earlier, they would see SCHEMA as null.
	 */
	public static final int FIELDIDX_TYPE = SCHEMA.getFieldIndex(FIELDNAME_TYPE);
	public static final int FIELDIDX_ORDER_ID = SCHEMA.getFieldIndex(FIELDNAME_ORDER_ID);
	public static final int FIELDIDX_SYMBOL = SCHEMA.getFieldIndex(FIELDNAME_SYMBOL);
	public static final int FIELDIDX_SIDE = SCHEMA.getFieldIndex(FIELDNAME_SIDE);
	public static final int FIELDIDX_QTY = SCHEMA.getFieldIndex(FIELDNAME_QTY);
	public static final int FIELDIDX_CASH_QTY = SCHEMA.getFieldIndex(FIELDNAME_CASH_QTY);
	public static final int FIELDIDX_PX = SCHEMA.getFieldIndex(FIELDNAME_PX);
	public static final int FIELDIDX_PROPS = SCHEMA.getFieldIndex(FIELDNAME_PROPS);
}
