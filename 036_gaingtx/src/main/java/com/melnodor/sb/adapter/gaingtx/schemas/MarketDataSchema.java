/*
 * Converts a market data snapshot from the com.forexster.api types into one nested StreamBase
 * tuple. The outer SCHEMA holds four fields: the requested symbol, the book properties, one
 * marketParameters sub-tuple built on MKTPARAMS_SCHEMA, and a marketDataEntries list of sub-tuples
 * built on MKTENTRIES_SCHEMA. Each schema is built from its Field array, and its FIELDIDX
 * constants are then looked up by name, so tuples are filled by index. Helper.tupleFromMarketData
 * is the entry point: it calls one private builder for the parameters and another for each entry,
 * then returns the assembled tuple.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.forexster.api.MarketDataEntry;
import com.forexster.api.MarketParameters;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

public class MarketDataSchema {
	// inner schema of a MarketParameters
	public static final String FIELDNAME_MKTPARAMS_SYMBOL = "symbol";
	public static final String FIELDNAME_MKTPARAMS_DISPLAY_PREC = "displayPrecision";
	public static final String FIELDNAME_MKTPARAMS_MAX_BUY_AMT = "maxBuyAmount";
	public static final String FIELDNAME_MKTPARAMS_MAX_SELL_AMT = "maxSellAmount";
	public static final String FIELDNAME_MKTPARAMS_ONE_PIP = "onePip";
	public static final String FIELDNAME_MKTPARAMS_PX_INCREMENT = "priceIncrement";
	public static final String FIELDNAME_MKTPARAMS_TRADE_DATE = "tradeDate";
	public static final String FIELDNAME_MKTPARAMS_VALUE_DATE = "valueDate";
	public static final String FIELDNAME_MKTPARAMS_VIEWING_FIRM_NAME = "viewingFirmName";
	public static final String FIELDNAME_MKTPARAMS_VIEWING_USER_NAME = "viewingUserName";
	/**
	 * The array order sets the field positions in MKTPARAMS_SCHEMA. The FIELDIDX constants below
	 * are looked up by name, so reordering here shifts the indices without breaking code that uses
	 * the constants.
	 */
	public static final Field[] mktParamsFields = {
		new Field(FIELDNAME_MKTPARAMS_SYMBOL, CompleteDataType.forString()),
		new Field(FIELDNAME_MKTPARAMS_DISPLAY_PREC, CompleteDataType.forInt()),
		new Field(FIELDNAME_MKTPARAMS_MAX_BUY_AMT, CompleteDataType.forLong()),
		new Field(FIELDNAME_MKTPARAMS_MAX_SELL_AMT, CompleteDataType.forLong()),
		new Field(FIELDNAME_MKTPARAMS_ONE_PIP, CompleteDataType.forDouble()),
		new Field(FIELDNAME_MKTPARAMS_PX_INCREMENT, CompleteDataType.forDouble()),
		new Field(FIELDNAME_MKTPARAMS_TRADE_DATE, CompleteDataType.forTimestamp()),
		new Field(FIELDNAME_MKTPARAMS_VALUE_DATE, CompleteDataType.forTimestamp()),
		new Field(FIELDNAME_MKTPARAMS_VIEWING_FIRM_NAME, CompleteDataType.forString()),
		new Field(FIELDNAME_MKTPARAMS_VIEWING_USER_NAME, CompleteDataType.forString()) 
	};
	/**
	 * Static initializers run top to bottom. This schema must therefore stay after mktParamsFields
	 * and before the getFieldIndex lookups that read it.
	 */
	public static final Schema MKTPARAMS_SCHEMA = new Schema(null, mktParamsFields);
	public static final int FIELDIDX_MKTPARAMS_SYMBOL = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_SYMBOL);
	public static final int FIELDIDX_MKTPARAMS_DISPLAY_PREC = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_DISPLAY_PREC);
	public static final int FIELDIDX_MKTPARAMS_MAX_BUY_AMT = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_MAX_BUY_AMT);
	public static final int FIELDIDX_MKTPARAMS_MAX_SELL_AMT = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_MAX_SELL_AMT);
	public static final int FIELDIDX_MKTPARAMS_ONE_PIP = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_ONE_PIP);
	public static final int FIELDIDX_MKTPARAMS_PX_INCREMENT = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_PX_INCREMENT);
	public static final int FIELDIDX_MKTPARAMS_TRADE_DATE = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_TRADE_DATE);
	public static final int FIELDIDX_MKTPARAMS_VALUE_DATE = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_VALUE_DATE);
	public static final int FIELDIDX_MKTPARAMS_VIEWING_FIRM_NAME = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_VIEWING_FIRM_NAME);
	public static final int FIELDIDX_MKTPARAMS_VIEWING_USER_NAME = MKTPARAMS_SCHEMA.getFieldIndex(FIELDNAME_MKTPARAMS_VIEWING_USER_NAME);

	// inner schema of the MarketDataEntry list
	public static final String FIELDNAME_MKTENTRIES_ORDER_ID = "orderID";
	public static final String FIELDNAME_MKTENTRIES_PX = "price";
	public static final String FIELDNAME_MKTENTRIES_SIZE = "size";
	public static final String FIELDNAME_MKTENTRIES_FIRM_NAME = "enteringFirmName";
	public static final String FIELDNAME_MKTENTRIES_USER_NAME = "enteringUserName";
	public static final String FIELDNAME_MKTENTRIES_MATCH_INCR = "matchIncrement";
	public static final String FIELDNAME_MKTENTRIES_MIN_QTY = "minQty";
	public static final String FIELDNAME_MKTENTRIES_POSITION_NUM = "positionNum";
	public static final String FIELDNAME_MKTENTRIES_IS_AON= "isAON";
	public static final String FIELDNAME_MKTENTRIES_IS_RESTRICTED = "isRestrictedBySelfDealRule";
	public static final String FIELDNAME_MKTENTRIES_SCOPE = "scope";
	public static final String FIELDNAME_MKTENTRIES_SIDE = "side";
	/**
	 * price, size, matchIncrement and minQty are doubles here, while the API gives them as
	 * BigDecimal; the narrowing happens in tupleFromMarketDataEntry.
	 */
	public static final Field[] mktEntriesFields = {
		new Field(FIELDNAME_MKTENTRIES_ORDER_ID, CompleteDataType.forString()),
		new Field(FIELDNAME_MKTENTRIES_PX, CompleteDataType.forDouble()),
		new Field(FIELDNAME_MKTENTRIES_SIZE, CompleteDataType.forDouble()),
		new Field(FIELDNAME_MKTENTRIES_FIRM_NAME, CompleteDataType.forString()),
		new Field(FIELDNAME_MKTENTRIES_USER_NAME, CompleteDataType.forString()),
		new Field(FIELDNAME_MKTENTRIES_MATCH_INCR, CompleteDataType.forDouble()),
		new Field(FIELDNAME_MKTENTRIES_MIN_QTY, CompleteDataType.forDouble()),
		new Field(FIELDNAME_MKTENTRIES_POSITION_NUM, CompleteDataType.forInt()),
		new Field(FIELDNAME_MKTENTRIES_IS_AON, CompleteDataType.forBool()),
		new Field(FIELDNAME_MKTENTRIES_IS_RESTRICTED, CompleteDataType.forBool()),
		new Field(FIELDNAME_MKTENTRIES_SCOPE, CompleteDataType.forString()),
		new Field(FIELDNAME_MKTENTRIES_SIDE, CompleteDataType.forString())
	};
	public static final Schema MKTENTRIES_SCHEMA = new Schema(null, mktEntriesFields);
	public static final int FIELDIDX_MKTENTRIES_ORDER_ID = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_ORDER_ID);
	public static final int FIELDIDX_MKTENTRIES_PX = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_PX);
	public static final int FIELDIDX_MKTENTRIES_SIZE = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_SIZE);
	public static final int FIELDIDX_MKTENTRIES_FIRM_NAME = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_FIRM_NAME);
	public static final int FIELDIDX_MKTENTRIES_USER_NAME = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_USER_NAME);
	public static final int FIELDIDX_MKTENTRIES_MATCH_INCR = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_MATCH_INCR);
	public static final int FIELDIDX_MKTENTRIES_MIN_QTY = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_MIN_QTY);
	public static final int FIELDIDX_MKTENTRIES_POSITION_NUM = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_POSITION_NUM);
	public static final int FIELDIDX_MKTENTRIES_IS_AON = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_IS_AON);
	public static final int FIELDIDX_MKTENTRIES_IS_RESTRICTED = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_IS_RESTRICTED);
	public static final int FIELDIDX_MKTENTRIES_SCOPE = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_SCOPE);
	public static final int FIELDIDX_MKTENTRIES_SIDE = MKTENTRIES_SCHEMA.getFieldIndex(FIELDNAME_MKTENTRIES_SIDE);
	
	// the outer market data schema
	public static final String FIELDNAME_SYMBOL = "requestedSymbol";
	public static final String FIELDNAME_BOOK_PROPS = "requestedBookProperties";
	public static final String FIELDNAME_MKT_PARAMS = "marketParameters";
	public static final String FIELDNAME_MKT_ENTRIES = "marketDataEntries";
	/**
	 * The last two fields embed the inner schemas as types, so MKTPARAMS_SCHEMA and
	 * MKTENTRIES_SCHEMA must be initialized before this array. One outer tuple carries every entry
	 * passed to tupleFromMarketData.
	 */
	public static final Field[] fields = {
		new Field(FIELDNAME_SYMBOL, CompleteDataType.forString()),
		new Field(FIELDNAME_BOOK_PROPS, CompleteDataType.forString()),
		new Field(FIELDNAME_MKT_PARAMS, CompleteDataType.forTuple(MKTPARAMS_SCHEMA)),
		new Field(FIELDNAME_MKT_ENTRIES, CompleteDataType.forList(CompleteDataType.forTuple(MKTENTRIES_SCHEMA)))
	};
	public static Schema SCHEMA = new Schema(null, fields);
	public static final int FIELDIDX_SYMBOL = SCHEMA.getFieldIndex(FIELDNAME_SYMBOL);
	public static final int FIELDIDX_BOOK_PROPS = SCHEMA.getFieldIndex(FIELDNAME_BOOK_PROPS);
	public static final int FIELDIDX_MKT_PARAMS = SCHEMA.getFieldIndex(FIELDNAME_MKT_PARAMS);
	public static final int FIELDIDX_MKT_ENTRIES = SCHEMA.getFieldIndex(FIELDNAME_MKT_ENTRIES);
	
	// helper class to capture various methods for converting/extracting data
	public static class Helper {
		/**
		 * symbol and bookProps are stored as given. A null params still yields a marketParameters
		 * sub-tuple, just with nothing set. Any StreamBaseException from the builders, such as an
		 * unknown scope or side code, aborts the whole conversion and no tuple is returned.
		 */
		public static Tuple tupleFromMarketData(String symbol, String bookProps, MarketParameters params, List<MarketDataEntry> entries) throws StreamBaseException {
			Tuple t = SCHEMA.createTuple();
			t.setString(FIELDIDX_SYMBOL, symbol);
			t.setString(FIELDIDX_BOOK_PROPS, bookProps);
			t.setTuple(FIELDIDX_MKT_PARAMS, tupleFromMarketParams(params));
			// The list keeps the iteration order of the input. A null element in entries becomes
			// an entry tuple with no fields set rather than being skipped.
			List<Tuple> tupleEntries = new LinkedList<Tuple>();
			if (entries != null) {
				for (MarketDataEntry entry : entries) {
					tupleEntries.add(tupleFromMarketDataEntry(entry));
				}
			}
			// Set even when entries is null, so readers of marketDataEntries get an empty list in
			// that case.
			t.setList(FIELDIDX_MKT_ENTRIES, tupleEntries);
			return t;
		}
		/**
		 * Trade and value dates arrive as strings and are parsed with Timestamp.fromString. onePip
		 * and priceIncrement are set only when present, so a missing value leaves that field
		 * unset. doubleValue() can round a BigDecimal that has more significant digits than a
		 * double holds.
		 */
		private static Tuple tupleFromMarketParams(MarketParameters params) throws StreamBaseException {
			Tuple t = MKTPARAMS_SCHEMA.createTuple();
			// Returns a tuple of this schema rather than null, so the caller's setTuple still
			// receives a value.
			if (params == null) return t;
			t.setString(FIELDIDX_MKTPARAMS_SYMBOL, params.getSymbol());
			t.setInt(FIELDIDX_MKTPARAMS_DISPLAY_PREC, params.getDisplayPrecision());
			t.setLong(FIELDIDX_MKTPARAMS_MAX_BUY_AMT, params.getMaxBuyAmount());
			t.setLong(FIELDIDX_MKTPARAMS_MAX_SELL_AMT, params.getMaxSellAmount());
			t.setTimestamp(FIELDIDX_MKTPARAMS_TRADE_DATE, Timestamp.fromString(params.getTradeDate()));
			t.setTimestamp(FIELDIDX_MKTPARAMS_VALUE_DATE, Timestamp.fromString(params.getValueDate()));
			t.setString(FIELDIDX_MKTPARAMS_VIEWING_FIRM_NAME, params.getViewingFirmName());
			t.setString(FIELDIDX_MKTPARAMS_VIEWING_USER_NAME, params.getViewingUserName());
			BigDecimal onePip = params.getOnePip();
			if (onePip != null) t.setDouble(FIELDIDX_MKTPARAMS_ONE_PIP, onePip.doubleValue());
			BigDecimal priceIncr = params.getPriceIncrement();
			if (priceIncr != null) t.setDouble(FIELDIDX_MKTPARAMS_PX_INCREMENT, priceIncr.doubleValue());
			return t;
		}
		/**
		 * orderID and the four BigDecimal values are set only when non-null. The firm and user
		 * names, position number and both flags are copied directly.
		 */
		private static Tuple tupleFromMarketDataEntry(MarketDataEntry entry) throws StreamBaseException {
			Tuple t = MKTENTRIES_SCHEMA.createTuple();
			if (entry == null) return t;
			String orderId = entry.getOrderID();  // optional
			if (orderId != null) t.setString(FIELDIDX_MKTENTRIES_ORDER_ID, orderId);
			t.setString(FIELDIDX_MKTENTRIES_FIRM_NAME, entry.getEnteringFirmName());
			t.setString(FIELDIDX_MKTENTRIES_USER_NAME, entry.getEnteringUserName());
			t.setInt(FIELDIDX_MKTENTRIES_POSITION_NUM, entry.getPositionNum());
			t.setBoolean(FIELDIDX_MKTENTRIES_IS_AON, entry.isAON());
			t.setBoolean(FIELDIDX_MKTENTRIES_IS_RESTRICTED, entry.isRestrictedBySelfDealRule());
			BigDecimal price = entry.getPrice();
			if (price != null) t.setDouble(FIELDIDX_MKTENTRIES_PX, price.doubleValue());
			BigDecimal size = entry.getSize();
			if (size != null) t.setDouble(FIELDIDX_MKTENTRIES_SIZE, size.doubleValue());
			BigDecimal matchIncr = entry.getMatchIncrement();
			if (matchIncr != null) t.setDouble(FIELDIDX_MKTENTRIES_MATCH_INCR, matchIncr.doubleValue());
			BigDecimal minQty = entry.getMinQty();
			if (minQty != null) t.setDouble(FIELDIDX_MKTENTRIES_MIN_QTY, minQty.doubleValue());
			// Scope code 0 leaves the scope field unset, and codes 1 to 3 become named strings;
			// for example, getScope() returning 2 gives "SCOPE_NATIONAL". Any other code throws,
			// which makes tupleFromMarketData fail as well.
			switch(entry.getScope()) {
			case 0:
				break;
			case 1:
				t.setString(FIELDIDX_MKTENTRIES_SCOPE, "SCOPE_LOCAL");
				break;
			case 2:
				t.setString(FIELDIDX_MKTENTRIES_SCOPE, "SCOPE_NATIONAL");
				break;
			case 3:
				t.setString(FIELDIDX_MKTENTRIES_SCOPE, "SCOPE_GLOBAL");
				break;
			default:
				throw new StreamBaseException("Unrecognized return value from MarketDataEntry.getScope(): " + entry.getScope());
			}
			// Unlike scope, side has no unset case. 0 maps to "BID_SIDE" and 1 to "OFFER_SIDE",
			// while any other value, such as 2, throws.
			switch(entry.getSide()) {
			case 0:
				t.setString(FIELDIDX_MKTENTRIES_SIDE, "BID_SIDE");
				break;
			case 1:
				t.setString(FIELDIDX_MKTENTRIES_SIDE, "OFFER_SIDE");
				break;
			default:
				throw new StreamBaseException("Unrecognized return value from MarketDataEntry.getSide(): " + entry.getSide());
			}
			return t;
		}
	}
}
