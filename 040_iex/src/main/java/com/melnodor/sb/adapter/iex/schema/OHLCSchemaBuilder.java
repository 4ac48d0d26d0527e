/*
 * Maps an Ohlc bar into a tuple in which Open and Close are nested point tuples of price and time,
 * while High and Low are plain doubles. getPointSchema builds the nested point schema, getSchema
 * embeds it twice, and setTuple fills a tuple of that schema in place.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Ohlc;

public class OHLCSchemaBuilder {

	private static final String SCHEMA_OHLC_SCHEMA = "OHLCSchema";

	private static final String FIELD_LOW = "Low";
	private static final String FIELD_HIGH = "High";
	private static final String FIELD_CLOSE = "Close";
	private static final String FIELD_OPEN = "Open";

	private static final String SCHEMA_OHLC_POINT_SCHEMA = "OHLCPointSchema";

	private static final String FIELD_TIME = "Time";
	private static final String FIELD_PRICE = "Price";

	public static Schema getPointSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_TIME, CompleteDataType.forTimestamp()));
		return new Schema(SCHEMA_OHLC_POINT_SCHEMA, fields);
	}

	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		// Each call to getPointSchema builds a new point schema, so Open and Close get separate
		// but identical nested schemas.
		fields.add(new Schema.Field(FIELD_OPEN, CompleteDataType.forTuple(getPointSchema())));
		fields.add(new Schema.Field(FIELD_CLOSE, CompleteDataType.forTuple(getPointSchema())));
		fields.add(new Schema.Field(FIELD_HIGH, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LOW, CompleteDataType.forDouble()));
		return new Schema(SCHEMA_OHLC_SCHEMA, fields);
	}

	public static void setTuple(Tuple tuple, Ohlc data) throws TupleException {
		// The nested point tuple is fetched from the parent only when the source has that point.
		// An absent open or close leaves its nested field untouched, while High and Low are still
		// written.
		if (data.getOpen() != null) {
			Tuple openTuple = tuple.getAllocatedTuple(FIELD_OPEN);
			Util.setDouble(openTuple, FIELD_PRICE, data.getOpen().getPrice());
			Util.setTimestampFromLong(openTuple, FIELD_TIME, data.getOpen().getTime());
		}
		if (data.getClose() != null) {
			Tuple openTuple = tuple.getAllocatedTuple(FIELD_CLOSE);
			Util.setDouble(openTuple, FIELD_PRICE, data.getClose().getPrice());
			Util.setTimestampFromLong(openTuple, FIELD_TIME, data.getClose().getTime());
		}
		Util.setDouble(tuple, FIELD_HIGH, data.getHigh());
		Util.setDouble(tuple, FIELD_LOW, data.getLow());
	}
}
