/*
 * Defines a three-field schema of price type, price and timestamp, and copies an OfficialPrice
 * into a tuple of it.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.OfficialPrice;

public class OfficialPriceSchemaBuilder {
	private static final String FIELD_TIMESTAMP = "Timestamp";
	private static final String FIELD_PRICE = "Price";
	private static final String FIELD_PRICE_TYPE = "PriceType";

	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_PRICE_TYPE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));		
		return new Schema("OfficialPriceSchema", fields);
	}
	
	public static void setTuple(Tuple tuple, OfficialPrice data) throws TupleException {		
		// The price type is stored as its toString() text, so getPriceType() must be non-null.
		// Otherwise a NullPointerException stops the copy before Price and Timestamp are written.
		Util.setString(tuple, FIELD_PRICE_TYPE, data.getPriceType().toString());
		Util.setDouble(tuple, FIELD_PRICE, data.getPrice());
		Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
	}
}
