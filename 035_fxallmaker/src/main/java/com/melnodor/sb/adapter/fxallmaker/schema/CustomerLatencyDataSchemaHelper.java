/*
 * Pairs a customer name with that customer's latency figures in one tuple, always on the default
 * schema. The latency part is nested as the tuple built by the latency helper. The method is
 * static, and field indices are resolved once at class load.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.provider.LatencyData;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

public class CustomerLatencyDataSchemaHelper extends SchemaHelper
{
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("CustomerName", CompleteDataType.forString()),
		new Schema.Field("LatencyData", CompleteDataType.forTuple(LatencyDataSchemaHelper.DEFAULT_SCHEMA)),
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	// cache field indices
	public static final int FIELD_INDEX_CUSTOMER_NAME = DEFAULT_SCHEMA.getFieldIndex("CustomerName");
	public static final int FIELD_INDEX_LATENCY_DATA = DEFAULT_SCHEMA.getFieldIndex("LatencyData");

	/**
	 * Returns null when latencyData is null, even if a name is given, so a caller building a list
	 * can receive null entries.
	 */
	public static Tuple populateTuple(String customerName, LatencyData latencyData)
	{
		if(latencyData == null) return null;

		Tuple tuple = DEFAULT_SCHEMA.createTuple();
		safeSetString(tuple, FIELD_INDEX_CUSTOMER_NAME, customerName);
		safeSetTuple(tuple, FIELD_INDEX_LATENCY_DATA, LatencyDataSchemaHelper.populateTuple(latencyData));
		return tuple;
	}
}
