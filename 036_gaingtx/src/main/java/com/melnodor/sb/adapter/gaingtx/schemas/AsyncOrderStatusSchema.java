/*
 * Defines the tuple schema for asynchronous order status messages and builds tuples of it for four
 * status kinds. Field names, the field array, the Schema and the field indices are set up in that
 * textual order during class initialization, and each depends on the one before. Each Helper
 * method creates an empty tuple, stores one StatusType name in statusType, and fills only the
 * fields that status uses. BigDecimal amounts become doubles, null arguments leave their fields
 * null, and option properties become a nested tuple.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.forexster.api.FIXCompatibleProperties;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.gaingtx.schemas.SharedSchemas.FIXCompatiblePropsSchema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *
 * status types:
 *   type		   description						    fields
 *  -------------------------------------------------------------------------------------------------------------------
 * ACCEPTED	       when order reaches server	-        symbol, side, orderQty, cashOrderQty, limitPrice, orderID, tempOrderID, advancedProperties
 * MATCHED			when order matches with		-        symbol, side, orderQty, cashOrderQty, limitPrice, orderID, cumulativeAmount, averagePrice, cumulativeCounterAmount, advancedProperties, tradeIDs
 * FROZEN			when order is frozen		-		 symbol, side, orderQty, cashOrderQty, limitPrice, orderID, advancedProperties, text
 * UNKNOWN			when status is unknown		-        symbol, side, orderQty, cashOrderQty, limitPrice, orderID (once accepted), tempOrderID, advancedProperties
 * 
 * all other fields are null
 *
 */
public class AsyncOrderStatusSchema
{
	/**
	 * These names are used both to build the fields and to look up their indices, so renaming one
	 * changes the field name downstream consumers see.
	 */
	public static final String FIELDNAME_TYPE = "statusType";
	public static final String FIELDNAME_SYMBOL = "symbol";
	public static final String FIELDNAME_SIDE = "side";
	public static final String FIELDNAME_ORDERQTY = "orderQty";
	public static final String FIELDNAME_CASH_ORDERQTY = "cashOrderQty";
	public static final String FIELDNAME_LIMIT_PX = "limitPrice";
	public static final String FIELDNAME_TEMP_ORDERID = "tempOrderID";
	public static final String FIELDNAME_ORDER_ID = "orderID";
	public static final String FIELDNAME_CUM_AMT = "cumulativeAmount";
	public static final String FIELDNAME_CUM_COUNTER_AMT = "cumulativeCounterAmount";
	public static final String FIELDNAME_AVG_PX = "averagePrice";
	public static final String FIELDNAME_TEXT = "text";
	public static final String FIELDNAME_PROPS = "advancedProperties";
	public static final String FIELDNAME_TRADE_IDS = "tradeIDs";
	
	/**
	 * Array order fixes the field positions in SCHEMA; statusType holds the text of a StatusType
	 * value, advancedProperties is a nested FIXCompatiblePropsSchema tuple, and tradeIDs is a list
	 * of strings.
	 */
	public static final Field[] fields = {
			new Field(FIELDNAME_TYPE, CompleteDataType.forString()), // StatusType enum
			new Field(FIELDNAME_SYMBOL, CompleteDataType.forString()),
			new Field(FIELDNAME_SIDE, CompleteDataType.forString()),
			new Field(FIELDNAME_ORDERQTY, CompleteDataType.forDouble()),
			new Field(FIELDNAME_CASH_ORDERQTY, CompleteDataType.forDouble()),
			new Field(FIELDNAME_LIMIT_PX, CompleteDataType.forDouble()),
			new Field(FIELDNAME_TEMP_ORDERID, CompleteDataType.forString()),
			new Field(FIELDNAME_ORDER_ID, CompleteDataType.forString()),
			new Field(FIELDNAME_CUM_AMT, CompleteDataType.forDouble()),
			new Field(FIELDNAME_CUM_COUNTER_AMT, CompleteDataType.forDouble()),
			new Field(FIELDNAME_AVG_PX, CompleteDataType.forDouble()),
			new Field(FIELDNAME_TEXT, CompleteDataType.forString()),
			new Field(FIELDNAME_PROPS, CompleteDataType.forTuple(FIXCompatiblePropsSchema.SCHEMA)),
			new Field(FIELDNAME_TRADE_IDS, CompleteDataType.forList(CompleteDataType.forString())),
			};

	/**
	 * Must come after the field array and before the index constants, since static initializers
	 * run top to bottom; moved below them, the index lookups would run while SCHEMA is still null.
	 */
	public static Schema SCHEMA = new Schema(null, fields);
	
	/**
	 * Indices are resolved once so the helpers can set fields by position rather than by name on
	 * every tuple.
	 */
	public static final int FIELDIDX_TYPE = SCHEMA.getFieldIndex(FIELDNAME_TYPE);
	public static final int FIELDIDX_SYMBOL = SCHEMA.getFieldIndex(FIELDNAME_SYMBOL);
	public static final int FIELDIDX_SIDE = SCHEMA.getFieldIndex(FIELDNAME_SIDE);
	public static final int FIELDIDX_ORDERQTY = SCHEMA.getFieldIndex(FIELDNAME_ORDERQTY);
	public static final int FIELDIDX_CASH_ORDERQTY = SCHEMA.getFieldIndex(FIELDNAME_CASH_ORDERQTY);
	public static final int FIELDIDX_LIMIT_PX = SCHEMA.getFieldIndex(FIELDNAME_LIMIT_PX);
	public static final int FIELDIDX_TEMP_ORDERID = SCHEMA.getFieldIndex(FIELDNAME_TEMP_ORDERID);
	public static final int FIELDIDX_ORDER_ID = SCHEMA.getFieldIndex(FIELDNAME_ORDER_ID);
	public static final int FIELDIDX_CUM_AMT = SCHEMA.getFieldIndex(FIELDNAME_CUM_AMT);
	public static final int FIELDIDX_CUM_COUNTER_AMT = SCHEMA.getFieldIndex(FIELDNAME_CUM_COUNTER_AMT);
	public static final int FIELDIDX_AVG_PX = SCHEMA.getFieldIndex(FIELDNAME_AVG_PX);
	public static final int FIELDIDX_TEXT = SCHEMA.getFieldIndex(FIELDNAME_TEXT);
	public static final int FIELDIDX_PROPS = SCHEMA.getFieldIndex(FIELDNAME_PROPS);
	public static final int FIELDIDX_TRADE_IDS = SCHEMA.getFieldIndex(FIELDNAME_TRADE_IDS);
	
	/**
	 * Consumers see these values as strings via toString(), e.g. "MATCHED", so renaming a constant
	 * changes the emitted status text.
	 */
	public enum StatusType{ ACCEPTED, MATCHED, UNKNOWN, FROZEN };
	
	/**
	 * Helper class for creating a tuple based on the schema
	 * for the different order status scenarios.
	 */
	public static class Helper
	{
		/**
		 * ACCEPTED is the only status besides UNKNOWN that stores tempOrderID, letting a receiver
		 * link the client-side temporary ID to the server orderID.
		 */
		public static Tuple tupleFromOrderAccepted(
				String symbol,
				String side,
				BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props,
				String orderID, String tempOrderID) throws StreamBaseException {
			// A freshly created tuple has every field null, so any field not set below stays null.
			Tuple t = SCHEMA.createTuple();
			// String fields are set even when the argument is null, which keeps that field null.
			t.setString(FIELDIDX_TYPE, StatusType.ACCEPTED.toString());
			t.setString(FIELDIDX_SYMBOL, symbol);
			t.setString(FIELDIDX_SIDE, side);
			t.setString(FIELDIDX_ORDER_ID, orderID);
			t.setString(FIELDIDX_TEMP_ORDERID, tempOrderID);
			// The null checks are needed because doubleValue() on a null reference would throw;
			// doubleValue() rounds to the nearest double, so 1000000 becomes 1000000.0 but very
			// long decimals can lose digits.
			if( orderQty != null )
				t.setDouble(FIELDIDX_ORDERQTY, orderQty.doubleValue());
			if( cashOrderQty != null )
				t.setDouble(FIELDIDX_CASH_ORDERQTY, cashOrderQty.doubleValue());
			if( limitPx != null )
				t.setDouble(FIELDIDX_LIMIT_PX, limitPx.doubleValue());
			// The properties object is converted by the shared helper into a nested tuple of the
			// advancedProperties type.
			if( props != null )
				t.setTuple(FIELDIDX_PROPS, FIXCompatiblePropsSchema.Helper.tupleFromFIXCompatibleProperties(props));
			return t;
		}

		/**
		 * FROZEN carries a text field but no tempOrderID, unlike ACCEPTED.
		 */
		public static Tuple tupleFromOrderFrozen(
				String symbol, String side,
				BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props,
				String orderID, String text) throws StreamBaseException {
			Tuple t = SCHEMA.createTuple();
			t.setString(FIELDIDX_TYPE, StatusType.FROZEN.toString());
			t.setString(FIELDIDX_SYMBOL, symbol);
			t.setString(FIELDIDX_SIDE, side);
			t.setString(FIELDIDX_ORDER_ID, orderID);
			t.setString(FIELDIDX_TEXT, text);
			if( orderQty != null )
				t.setDouble(FIELDIDX_ORDERQTY, orderQty.doubleValue());
			if( cashOrderQty != null )
				t.setDouble(FIELDIDX_CASH_ORDERQTY, cashOrderQty.doubleValue());
			if( limitPx != null )
				t.setDouble(FIELDIDX_LIMIT_PX, limitPx.doubleValue());
			if( props != null )	
				t.setTuple(FIELDIDX_PROPS, FIXCompatiblePropsSchema.Helper.tupleFromFIXCompatibleProperties(props));
			return t;
		}

		/**
		 * UNKNOWN carries the temporary order ID, and the server order ID when the order was
		 * accepted before.
		 */
		public static Tuple tupleFromOrderStatusUnknown(
				String symbol, String side,
				BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props,
				String orderID, String tempOrderID) throws StreamBaseException{
			// Fills the same fields as the ACCEPTED case, differing only in the statusType value.
			Tuple t = SCHEMA.createTuple();
			t.setString(FIELDIDX_TYPE, StatusType.UNKNOWN.toString());
			t.setString(FIELDIDX_SYMBOL, symbol);
			t.setString(FIELDIDX_SIDE, side);
			t.setString(FIELDIDX_ORDER_ID, orderID);
			t.setString(FIELDIDX_TEMP_ORDERID, tempOrderID);
			if( orderQty != null )
				t.setDouble(FIELDIDX_ORDERQTY, orderQty.doubleValue());
			if( cashOrderQty != null )
				t.setDouble(FIELDIDX_CASH_ORDERQTY, cashOrderQty.doubleValue());
			if( limitPx != null )
				t.setDouble(FIELDIDX_LIMIT_PX, limitPx.doubleValue());
			if( props != null )
				t.setTuple(FIELDIDX_PROPS, FIXCompatiblePropsSchema.Helper.tupleFromFIXCompatibleProperties(props));
			return t;
		}

		/**
		 * MATCHED is the only status that fills the cumulative amounts, average price and trade
		 * IDs, and it never sets tempOrderID.
		 */
		public static Tuple tupleFromOrderMatched(
				String symbol, String side,
				BigDecimal orderQty, BigDecimal cashOrderQty,
				BigDecimal limitPx, FIXCompatibleProperties props,
				String orderID, Set<String> tradeIDs,
				BigDecimal cumAmt, BigDecimal cumCounterAmt,
				BigDecimal avgPx) throws StreamBaseException{
			Tuple t = SCHEMA.createTuple();
			t.setString(FIELDIDX_TYPE, StatusType.MATCHED.toString());
			t.setString(FIELDIDX_SYMBOL, symbol);
			t.setString(FIELDIDX_SIDE, side);
			t.setString(FIELDIDX_ORDER_ID, orderID);
			if( orderQty != null )
				t.setDouble(FIELDIDX_ORDERQTY, orderQty.doubleValue());
			if( cashOrderQty != null )
				t.setDouble(FIELDIDX_CASH_ORDERQTY, cashOrderQty.doubleValue());
			if( limitPx != null )
				t.setDouble(FIELDIDX_LIMIT_PX, limitPx.doubleValue());
			// Each fill amount is optional on its own; a null avgPx leaves averagePrice null while
			// cumAmt may still be set.
			if( avgPx != null )
				t.setDouble(FIELDIDX_AVG_PX, avgPx.doubleValue());
			if( cumAmt != null )
				t.setDouble(FIELDIDX_CUM_AMT, cumAmt.doubleValue());
			if( cumCounterAmt != null )
				t.setDouble(FIELDIDX_CUM_COUNTER_AMT, cumCounterAmt.doubleValue());
			if( props != null )	
				t.setTuple(FIELDIDX_PROPS, FIXCompatiblePropsSchema.Helper.tupleFromFIXCompatibleProperties(props));
			// A null or empty set leaves tradeIDs null rather than an empty list, so consumers
			// must handle null.
			if( tradeIDs != null && tradeIDs.size() > 0) {
				// The set is copied because setList takes a List; the list order follows the set's
				// iteration order, so {"T1","T2"} yields a two-element list in whatever order the
				// set returns them.
				List<String> list = new ArrayList<String>();
				list.addAll(tradeIDs);
				t.setList(FIELDIDX_TRADE_IDS, list);
			}
			return t;
		}
	}

}
