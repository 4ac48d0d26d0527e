/*
 * Lays out one chart data point as a 26-field tuple and offers a wrapper schema holding a list of
 * such points. getSchema and setTuple must stay in step: every field name written in setTuple has
 * to exist in the schema, or the write throws TupleException. Most numeric values go through
 * Util.setDouble; Minute, Label and Date are kept as strings, and SimplifyFactor is the only
 * list-valued field. Only FIELD_CHART_POINTS is public, so outside code can read the point list
 * from the wrapper tuple.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Chart;

public class ChartSchemaBuilder {
    private static final String FIELD_VWAP = "Vwap";
	private static final String FIELD_CHANGE_PERCENT = "ChangePercent";
	private static final String FIELD_CHANGE = "Change";
	private static final String FIELD_UNADJUSTED_VOLUME = "UnadjustedVolume";
	private static final String FIELD_CLOSE = "Close";
	private static final String FIELD_OPEN = "Open";
	private static final String FIELD_DATE = "Date";
	private static final String FIELD_CHANGE_OVER_TIME = "ChangeOverTime";
	private static final String FIELD_LABEL = "Label";
	private static final String FIELD_VOLUME = "Volume";
	private static final String FIELD_LOW = "Low";
	private static final String FIELD_HIGH = "High";
	private static final String FIELD_SIMPLIFY_FACTOR = "SimplifyFactor";
	private static final String FIELD_NUMBER_OF_TRADES = "NumberOfTrades";
	private static final String FIELD_NOTIONAL = "Notional";
	private static final String FIELD_AVERAGE = "Average";
	private static final String FIELD_MARKET_CLOSE = "MarketClose";
	private static final String FIELD_MARKET_OPEN = "MarketOpen";
	private static final String FIELD_MARKET_CHANGE_OVER_TIME = "MarketChangeOverTime";
	private static final String FIELD_MARKET_VOLUME = "MarketVolume";
	private static final String FIELD_MARKET_LOW = "MarketLow";
	private static final String FIELD_MARKET_HIGH = "MarketHigh";
	private static final String FIELD_MARKET_NUMBER_OF_TRADES = "MarketNumberOfTrades";
	private static final String FIELD_MARKET_NOTIONAL = "MarketNotional";
	private static final String FIELD_MARKET_AVERAGE = "MarketAverage";
	private static final String FIELD_MINUTE = "Minute";
	private static final String SCHEMA_CHART_POINT_SCHEMA = "ChartPointSchema";
	private static final String SCHEMA_CHART_POINTS_SCHEMA = "ChartPointsSchema";
	public static final String FIELD_CHART_POINTS = "ChartPoints";

	/**
	 * Builds a new schema on every call. Market-wide figures are listed first, then the symbol's
	 * own figures, ending with Vwap. Date and Minute are strings here, not timestamps, so no date
	 * parsing happens in this class.
	 */
	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_MINUTE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_MARKET_AVERAGE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_NOTIONAL, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_NUMBER_OF_TRADES, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_HIGH, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_LOW, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_VOLUME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_CHANGE_OVER_TIME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_OPEN, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_CLOSE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_AVERAGE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_NOTIONAL, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_NUMBER_OF_TRADES, CompleteDataType.forDouble()));
		// SimplifyFactor is a list of doubles rather than a single value, matching the collection
		// the Chart getter returns.
		fields.add(new Schema.Field(FIELD_SIMPLIFY_FACTOR, CompleteDataType.forList(CompleteDataType.forDouble())));
		fields.add(new Schema.Field(FIELD_HIGH, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LOW, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_VOLUME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LABEL, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_CHANGE_OVER_TIME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_DATE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_OPEN, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_CLOSE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_UNADJUSTED_VOLUME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_CHANGE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_CHANGE_PERCENT, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_VWAP, CompleteDataType.forDouble()));
        return new Schema(SCHEMA_CHART_POINT_SCHEMA, fields);
    }

	/**
	 * One field whose elements are tuples of the point schema; each call builds a fresh point
	 * schema inside it.
	 */
	public static Schema getListSchema() {
		return new Schema(SCHEMA_CHART_POINTS_SCHEMA, new Schema.Field[]{
				new Schema.Field(FIELD_CHART_POINTS, CompleteDataType.forList(CompleteDataType.forTuple(getSchema())))});
	}
    
    /**
     * Fills a tuple created from getSchema field by field in schema order; the caller creates and
     * owns the tuple, and any single failing write stops the remaining ones.
     */
    public static void setTuple(Tuple tuple, Chart data) throws TupleException {
		// Minute is written straight through tuple.setString, unlike Label and Date, which go
		// through Util.setString.
		tuple.setString(FIELD_MINUTE, data.getMinute());
		Util.setDouble(tuple, FIELD_MARKET_AVERAGE, data.getMarketAverage());
		Util.setDouble(tuple, FIELD_MARKET_NOTIONAL, data.getMarketNotional());
		Util.setDouble(tuple, FIELD_MARKET_NUMBER_OF_TRADES, data.getMarketNumberOfTrades());
		Util.setDouble(tuple, FIELD_MARKET_HIGH, data.getMarketHigh());
		Util.setDouble(tuple, FIELD_MARKET_LOW, data.getMarketLow());
		Util.setDouble(tuple, FIELD_MARKET_VOLUME, data.getMarketVolume());
		Util.setDouble(tuple, FIELD_MARKET_CHANGE_OVER_TIME, data.getMarketChangeOverTime());
		Util.setDouble(tuple, FIELD_MARKET_OPEN, data.getMarketOpen());
		Util.setDouble(tuple, FIELD_MARKET_CLOSE, data.getMarketClose());
		Util.setDouble(tuple, FIELD_AVERAGE, data.getAverage());
		Util.setDouble(tuple, FIELD_NOTIONAL, data.getNotional());
		Util.setDouble(tuple, FIELD_NUMBER_OF_TRADES, data.getNumberOfTrades());
		// When the source list is null the field is left unset; an empty source list produces an
		// empty list. For example, factors [0.5, 1.25] become a two-element list of doubles, each
		// converted from BigDecimal by Util.bigDecimalToDouble in the original order.
		if (data.getSimplifyFactor() != null) {
			List<Double> simplifyFactor = new ArrayList<Double>();
			for (BigDecimal sf : data.getSimplifyFactor()) {
				simplifyFactor.add(Util.bigDecimalToDouble(sf));
			}
			tuple.setList(FIELD_SIMPLIFY_FACTOR, simplifyFactor);
		}
		Util.setDouble(tuple, FIELD_HIGH, data.getHigh());
		Util.setDouble(tuple, FIELD_LOW, data.getLow());
		Util.setDouble(tuple, FIELD_VOLUME, data.getVolume());
		// Label and Date pass through as text, so their format is whatever the source object
		// holds.
		Util.setString(tuple, FIELD_LABEL, data.getLabel());
		Util.setDouble(tuple, FIELD_CHANGE_OVER_TIME, data.getChangeOverTime());
		Util.setString(tuple, FIELD_DATE, data.getDate());
		Util.setDouble(tuple, FIELD_OPEN, data.getOpen());
		Util.setDouble(tuple, FIELD_CLOSE, data.getClose());
		Util.setDouble(tuple, FIELD_UNADJUSTED_VOLUME, data.getUnadjustedVolume());
		Util.setDouble(tuple, FIELD_CHANGE, data.getChange());
		Util.setDouble(tuple, FIELD_CHANGE_PERCENT, data.getChangePercent());
		Util.setDouble(tuple, FIELD_VWAP, data.getVwap());
    }
}
