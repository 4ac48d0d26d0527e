/*
 * Flattens a Quote into a tuple of 40 fields and also builds a list-of-quotes wrapper around it.
 * getSchema defines the fields in the same order in which getTuple fills them: strings for
 * identity text, doubles for prices, volumes and ratios, and timestamps for times given as longs.
 * getListSchema nests that schema as the element type of the single Quotes list field.
 * getListTuple builds one element tuple per quote through getTuple, then sets the whole list in
 * one step.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Quote;

public class QuoteSchemaBuilder {
	/**
	 * The per-quote schema is named QuoteSchema and the list wrapper QuotesSchema; the two names
	 * differ by one letter.
	 */
	private static final String SCHEMA_QUOTE_SCHEMA = "QuoteSchema";
	private static final String SCHEMA_QUOTES_SCHEMA = "QuotesSchema";
	private static final String FIELD_QUOTES = "Quotes";
	private static final String FIELD_YTD_CHANGE = "YtdChange";
	private static final String FIELD_WEEK52_LOW = "Week52Low";
	private static final String FIELD_WEEK52_HIGH = "Week52High";
	private static final String FIELD_PE_RATIO = "PeRatio";
	private static final String FIELD_MARKET_CAP = "MarketCap";
	private static final String FIELD_IEX_ASK_SIZE = "IexAskSize";
	private static final String FIELD_IEX_ASK_PRICE = "IexAskPrice";
	private static final String FIELD_IEX_BID_SIZE = "IexBidSize";
	private static final String FIELD_IEX_BID_PRICE = "IexBidPrice";
	private static final String FIELD_AVG_TOTAL_VOLUME = "AvgTotalVolume";
	private static final String FIELD_IEX_VOLUME = "IexVolume";
	private static final String FIELD_IEX_MARKET_PERCENT = "IexMarketPercent";
	private static final String FIELD_CHANGE_PERCENT = "ChangePercent";
	private static final String FIELD_CHANGE = "Change";
	private static final String FIELD_PREVIOUS_CLOSE = "PreviousClose";
	private static final String FIELD_EXTENDED_PRICE_TIME = "ExtendedPriceTime";
	private static final String FIELD_EXTENDED_CHANGE_PERCENT = "ExtendedChangePercent";
	private static final String FIELD_EXTENDED_CHANGE = "ExtendedChange";
	private static final String FIELD_EXTENDED_PRICE = "ExtendedPrice";
	private static final String FIELD_DELAYED_PRICE_TIME = "DelayedPriceTime";
	private static final String FIELD_DELAYED_PRICE = "DelayedPrice";
	private static final String FIELD_IEX_LAST_UPDATED = "IexLastUpdated";
	private static final String FIELD_IEX_REALTIME_SIZE = "IexRealtimeSize";
	private static final String FIELD_IEX_REALTIME_PRICE = "IexRealtimePrice";
	private static final String FIELD_LATEST_VOLUME = "LatestVolume";
	private static final String FIELD_LATEST_UPDATE = "LatestUpdate";
	private static final String FIELD_LATEST_TIME = "LatestTime";
	private static final String FIELD_LATEST_SOURCE = "LatestSource";
	private static final String FIELD_LATEST_PRICE = "LatestPrice";
	private static final String FIELD_LOW = "Low";
	private static final String FIELD_HIGH = "High";
	private static final String FIELD_CLOSE_TIME = "CloseTime";
	private static final String FIELD_CLOSE = "Close";
	private static final String FIELD_OPEN_TIME = "OpenTime";
	private static final String FIELD_OPEN = "Open";
	private static final String FIELD_CALCULATION_PRICE = "CalculationPrice";
	private static final String FIELD_SECTOR = "Sector";
	private static final String FIELD_PRIMARY_EXCHANGE = "PrimaryExchange";
	private static final String FIELD_COMPANY_NAME = "CompanyName";
	private static final String FIELD_SYMBOL = "Symbol";

	/**
	 * Adding a field needs three edits: a constant, an entry here with its type, and a setter call
	 * in getTuple that uses the Util method matching that type.
	 */
	public static Schema getSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_COMPANY_NAME, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_PRIMARY_EXCHANGE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_SECTOR, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_CALCULATION_PRICE, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_OPEN, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_OPEN_TIME, CompleteDataType.forTimestamp()));
		fields.add(new Schema.Field(FIELD_CLOSE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_CLOSE_TIME, CompleteDataType.forTimestamp()));
		fields.add(new Schema.Field(FIELD_HIGH, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LOW, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LATEST_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_LATEST_SOURCE, CompleteDataType.forString()));
		// LatestTime is kept as text, while LatestUpdate next to it is a timestamp, so getTuple
		// fills them with setString and setTimestampFromLong respectively.
		fields.add(new Schema.Field(FIELD_LATEST_TIME, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_LATEST_UPDATE, CompleteDataType.forTimestamp()));
		// Volumes and sizes are declared as doubles like the prices, so getTuple writes them with
		// setDouble.
		fields.add(new Schema.Field(FIELD_LATEST_VOLUME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_REALTIME_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_REALTIME_SIZE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_LAST_UPDATED, CompleteDataType.forTimestamp()));
		fields.add(new Schema.Field(FIELD_DELAYED_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_DELAYED_PRICE_TIME, CompleteDataType.forTimestamp()));
		fields.add(new Schema.Field(FIELD_EXTENDED_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_EXTENDED_CHANGE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_EXTENDED_CHANGE_PERCENT, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_EXTENDED_PRICE_TIME, CompleteDataType.forTimestamp()));
		fields.add(new Schema.Field(FIELD_PREVIOUS_CLOSE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_CHANGE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_CHANGE_PERCENT, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_MARKET_PERCENT, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_VOLUME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_AVG_TOTAL_VOLUME, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_BID_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_BID_SIZE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_ASK_PRICE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_IEX_ASK_SIZE, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_MARKET_CAP, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_PE_RATIO, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_WEEK52_HIGH, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_WEEK52_LOW, CompleteDataType.forDouble()));
		fields.add(new Schema.Field(FIELD_YTD_CHANGE, CompleteDataType.forDouble()));
		return new Schema(SCHEMA_QUOTE_SCHEMA, fields);
	}

	public static Schema getListSchema() {
		// The outer schema has one field, Quotes, a list whose elements are tuples of getSchema().
		// getListTuple reads that element schema back out of whatever schema it is given.
		return new Schema(SCHEMA_QUOTES_SCHEMA, new Schema.Field(FIELD_QUOTES, CompleteDataType.forList(CompleteDataType.forTuple(getSchema()))));
	}

	/**
	 * schema must be a list schema from getListSchema. An empty data list yields an outer tuple
	 * whose Quotes field is an empty list.
	 */
	public static Tuple getListTuple(Schema schema, List<Quote> data) throws NullValueException, TupleException {
		Tuple tuple = schema.createTuple();
		List<Tuple> tuples = new ArrayList<Tuple>();
		// The element schema is looked up from the Quotes field on each pass, so every element
		// tuple is created against the list's own element type rather than a fresh getSchema().
		// For example, three quotes give three element tuples in input order.
		for(Quote quote: data) tuples.add(getTuple(schema.getField(FIELD_QUOTES).getElementType().getSchema(), quote));
		// The list is set once, after all elements are built. A TupleException from any quote
		// therefore propagates before this line, and no tuple is returned.
		tuple.setList(FIELD_QUOTES, tuples);
		return tuple;
	}

	/**
	 * schema must carry all 40 field names with the types from getSchema, because every field is
	 * written by name with the setter that matches its declared type. Each call creates a fresh
	 * tuple and passes each getter's value straight to Util, with no null checks of its own.
	 */
	public static Tuple getTuple(Schema schema, Quote data) throws NullValueException, TupleException {
		Tuple tuple= schema.createTuple();
		Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());
		Util.setString(tuple, FIELD_COMPANY_NAME, data.getCompanyName());
		Util.setString(tuple, FIELD_PRIMARY_EXCHANGE, data.getPrimaryExchange());
		Util.setString(tuple, FIELD_SECTOR, data.getSector());
		Util.setString(tuple, FIELD_CALCULATION_PRICE, data.getCalculationPrice());
		Util.setDouble(tuple, FIELD_OPEN, data.getOpen());
		// Times that arrive as longs, such as OpenTime and CloseTime, go through
		// setTimestampFromLong to match their timestamp fields.
		Util.setTimestampFromLong(tuple, FIELD_OPEN_TIME, data.getOpenTime());
		Util.setDouble(tuple, FIELD_CLOSE, data.getClose());
		Util.setTimestampFromLong(tuple, FIELD_CLOSE_TIME, data.getCloseTime());
		Util.setDouble(tuple, FIELD_HIGH, data.getHigh());
		Util.setDouble(tuple, FIELD_LOW, data.getLow());
		Util.setDouble(tuple, FIELD_LATEST_PRICE, data.getLatestPrice());
		Util.setString(tuple, FIELD_LATEST_SOURCE, data.getLatestSource());
		// LatestTime is the one time-like value written as a string, matching its string field.
		Util.setString(tuple, FIELD_LATEST_TIME, data.getLatestTime());
		Util.setTimestampFromLong(tuple, FIELD_LATEST_UPDATE, data.getLatestUpdate());
		Util.setDouble(tuple, FIELD_LATEST_VOLUME, data.getLatestVolume());
		Util.setDouble(tuple, FIELD_IEX_REALTIME_PRICE, data.getIexRealtimePrice());
		Util.setDouble(tuple, FIELD_IEX_REALTIME_SIZE, data.getIexRealtimeSize());
		Util.setTimestampFromLong(tuple, FIELD_IEX_LAST_UPDATED, data.getIexLastUpdated());
		Util.setDouble(tuple, FIELD_DELAYED_PRICE, data.getDelayedPrice());
		Util.setTimestampFromLong(tuple, FIELD_DELAYED_PRICE_TIME, data.getDelayedPriceTime());
		Util.setDouble(tuple, FIELD_EXTENDED_PRICE, data.getExtendedPrice());
		Util.setDouble(tuple, FIELD_EXTENDED_CHANGE, data.getExtendedChange());
		Util.setDouble(tuple, FIELD_EXTENDED_CHANGE_PERCENT, data.getExtendedChangePercent());
		Util.setTimestampFromLong(tuple, FIELD_EXTENDED_PRICE_TIME, data.getExtendedPriceTime());
		Util.setDouble(tuple, FIELD_PREVIOUS_CLOSE, data.getPreviousClose());
		Util.setDouble(tuple, FIELD_CHANGE, data.getChange());
		Util.setDouble(tuple, FIELD_CHANGE_PERCENT, data.getChangePercent());
		Util.setDouble(tuple, FIELD_IEX_MARKET_PERCENT, data.getIexMarketPercent());
		Util.setDouble(tuple, FIELD_IEX_VOLUME, data.getIexVolume());
		Util.setDouble(tuple, FIELD_AVG_TOTAL_VOLUME, data.getAvgTotalVolume());
		Util.setDouble(tuple, FIELD_IEX_BID_PRICE, data.getIexBidPrice());
		Util.setDouble(tuple, FIELD_IEX_BID_SIZE, data.getIexBidSize());
		Util.setDouble(tuple, FIELD_IEX_ASK_PRICE, data.getIexAskPrice());
		Util.setDouble(tuple, FIELD_IEX_ASK_SIZE, data.getIexAskSize());
		Util.setDouble(tuple, FIELD_MARKET_CAP, data.getMarketCap());
		Util.setDouble(tuple, FIELD_PE_RATIO, data.getPeRatio());
		Util.setDouble(tuple, FIELD_WEEK52_HIGH, data.getWeek52High());
		Util.setDouble(tuple, FIELD_WEEK52_LOW, data.getWeek52Low());
		Util.setDouble(tuple, FIELD_YTD_CHANGE, data.getYtdChange());
		return tuple;
	}
}
