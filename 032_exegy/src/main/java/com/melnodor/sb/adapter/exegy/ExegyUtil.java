/*
 * Static helpers for an adapter that moves data between feed-library events and tuples. At class
 * load, reflection over the library's constant classes fills paired name-to-value and
 * value-to-name maps for symbol types, price types, instrument status, market status, auction
 * types, line identifiers and line states. The lookup methods read those maps and throw on an
 * unknown key, except the line-identifier lookup, which falls back to the number itself. Other
 * helpers scale double prices to integers, write prices and nanosecond times into tuple fields
 * while skipping sentinel values, reject null or disallowed tuple fields, and read event keys. The
 * maps are filled once and only read afterwards; the set of unrecognized line identifiers is the
 * one structure that grows at run time.
 */
package com.melnodor.sb.adapter.exegy;

import com.exegy.xcapi.XCConvert;
import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventBasketListRefresh;
import com.exegy.xcapi.XCEventOrderImbalance;
import com.exegy.xcapi.XCEventSessionStatus;
import com.exegy.xcapi.XCInstrumentStatus;
import com.exegy.xcapi.XCLineID;
import com.exegy.xcapi.XCLineState;
import com.exegy.xcapi.XCMarketStatus;
import com.exegy.xcapi.XCPriceTypes;
import com.exegy.xcapi.XCSymbolTypes;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the static initializer blocks run in textual order at class load, so
 * all maps are filled before any lookup method can be called.
 */
public class ExegyUtil 
{
	/**
	 * Used by the one-argument convertDoubleToPrice; type 4 maps to factor 10000, so 12.5 becomes
	 * 125000.
	 */
	public static final short DEFAULT_PRICE_TYPE = 4;
	
	/**
	 * Divisor that turns the feed's nanosecond times into the milliseconds passed to
	 * Timestamp.msecs.
	 */
	public static final int NANOSECONDS_PER_MS = 1000000;

	public static final String CONTAINER_TYPE_EQUITY = "equity";

	public static final String CONTAINER_TYPE_COMMODITY = "commodity";

    /**
     * Each constant carries a fixed integer code returned by value(); codes 0 to 9 follow
     * declaration order and Unknown is 99.
     */
    public enum EventType
    {
    	Refresh(0),
    	Snapshot(1),
    	Quote(2),
    	Trade(3),
    	BookUpdate(4),
    	TradingAction(5),
    	BasketDeleted(6),
    	Cancel(7),
    	Correction(8),
    	OrderImbalance(9),
    	Unknown(99);
    	
    	private int value;
    	
    	private EventType(int value)
    	{
    		this.value = value;
    	}
    	
    	public int value()
    	{
    		return value;
    	}
    }
    
    /**
     * Each constant's code is a 4-bit number built from its four flags, e.g. LEVEL_ONE_EQUITY is
     * 8|4 = 12 and PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED is 2|1 = 3; only eight of the sixteen
     * combinations have a constant.
     */
    public enum ContainerType
    {
    	LEVEL_ONE_EQUITY(true, true, false, false),
    	LEVEL_ONE_COMMODITY(true, false, false, false),
    	PRICE_BOOK_EQUITY(false, true, false, false),
    	PRICE_BOOK_EQUITY_AGGREGATED(false, true, true, false),
    	PRICE_BOOK_COMMODITY(false, false, false, false),
    	PRICE_BOOK_COMMODITY_AGGREGATED(false, false, true, false),
    	PRICE_BOOK_COMMODITY_IMPLIED(false, false, false, true),
    	PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED(false, false, true, true);

    	private int value;

    	/**
    	 * Maps each constant's 4-bit code to the constant, so get() can find a constant from the
    	 * four flags.
    	 */
    	private static final Map<Integer, ContainerType> valueMap;
    	
    	/**
    	 * Enum constants are constructed before this block runs, so values() is complete here; the
    	 * LinkedHashMap keeps declaration order.
    	 */
    	static
    	{
    	    valueMap = new LinkedHashMap<Integer, ContainerType>();
    	 
    	    for (ContainerType index : ContainerType.values()) 
    	    {
    	        valueMap.put(index.value, index);
    	    }
    	}

    	public int value()
    	{
    		return value;
    	}
    	
    	/**
    	 * Bit weights are level one 8, equity 4, aggregated 2, implied 1; for example (false,
    	 * true, true, false) gives 4|2 = 6.
    	 */
    	public static int value(boolean isLevelOne, boolean isEquity,
    			boolean isAggregated, boolean includeImplied)
    	{
    		return  (isLevelOne ? 1 : 0) << 3 |
					(isEquity ? 1 : 0) << 2 |
					(isAggregated ? 1 : 0) << 1 |
    				(includeImplied ? 1 : 0) << 0;
    	}
    	
    	private ContainerType(boolean isLevelOne, boolean isEquity,
    			boolean isAggregated, boolean includeImplied)
    	{
    		// The constructor may call this static method because it uses no static state;
    		// valueMap is still null while constructors run and must not be touched here.
    		this.value = ExegyUtil.ContainerType.value(isLevelOne, isEquity,
					isAggregated, includeImplied);
    	}
    	
    	/**
    	 * Returns null for a flag combination with no constant, e.g. level one plus aggregated
    	 * gives 8|2 = 10, which no constant has; callers must handle that null.
    	 */
    	public static ContainerType get(boolean isLevelOne, boolean isEquity,
    			boolean isAggregated, boolean includeImplied)
    	{
    		return valueMap.get(value(isLevelOne, isEquity, isAggregated, includeImplied));
    	}
    	
    	/**
    	 * Describes any flag combination in words, whether or not a constant exists for it.
    	 */
    	public static String toString(boolean isLevelOne, boolean isEquity,
    			boolean isAggregated, boolean includeImplied)
    	{
    		return String.format("%s, %s, %s, %s",
    				isLevelOne ? "level one" : "price book",
    				isEquity ? "equity" : "commodity",
    				isAggregated ? "aggregated" : "non-aggregated",
    				includeImplied ? "implied" : "non-implied");
    	}
    	
    	/**
    	 * These predicates compare against named constants rather than decoding the code bits, so
    	 * a new constant must also be added to them to stay consistent with its constructor flags.
    	 */
    	public boolean isLevelOne()
    	{
    		return this == LEVEL_ONE_EQUITY || this == LEVEL_ONE_COMMODITY;
    	}
    	
    	public boolean isEquity()
    	{
    		return this == LEVEL_ONE_EQUITY ||
    				this == PRICE_BOOK_EQUITY ||
    				this == PRICE_BOOK_EQUITY_AGGREGATED;
    	}
    	
    	public boolean isAggregated()
    	{
    		return this == PRICE_BOOK_EQUITY_AGGREGATED ||
    				this == PRICE_BOOK_COMMODITY_AGGREGATED ||
    				this == PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED;
    	}
    	
    	public boolean includeImplied()
    	{
    		return this == PRICE_BOOK_COMMODITY_IMPLIED ||
    				this == PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED;
    	}
    }

	/**
	 * Produced by getTradeTick from the library's text form of the tick flags.
	 */
	public enum TickFlags
    {
    	TRADE_TICK_SAME(0),
    	TRADE_TICK_UP(1),
    	TRADE_TICK_DOWN(2);
    	
    	private int value;
    	
    	private TickFlags(int value)
    	{
    		this.value = value;
    	}
    	
    	public int value()
    	{
    		return value;
    	}
    }
    	 

	/**
	 * Filled by the static block below; the value-to-name map is a TreeMap, so the dump methods
	 * list entries in ascending order.
	 */
	static Map<String, Integer> symbolTypesNameToValueMap = new TreeMap<String, Integer>();
	static Map<Integer, String> symbolTypesValueToNameMap = new TreeMap<Integer, String>();

	/**
	 * Must stay declared above the static blocks, since they run in textual order and their catch
	 * clauses log through it.
	 */
	private static Logger logger = LoggerFactory.getLogger(ExegyUtil.class);

	static
	{
		try
		{
			// Every static field is read with getInt(null); a field that cannot be read as int
			// throws, and because the catch is outside the loop, that stops the scan with only the
			// earlier entries loaded. If two names share a value, the value-to-name map keeps
			// whichever name comes last.
			for (Field field: XCSymbolTypes.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					int value = field.getInt(null);
					symbolTypesNameToValueMap.put(name, value);
					symbolTypesValueToNameMap.put(value, name);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving symbol types fields: %s", e.getMessage()), e);
		}
	}

	static Map<String, Integer> priceTypesNameToValueMap = new TreeMap<String, Integer>();
	static Map<Integer, String> priceTypesValueToNameMap = new TreeMap<Integer, String>();

	static
	{
		try
		{
			for (Field field: XCPriceTypes.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					int value = field.getInt(null);
					priceTypesNameToValueMap.put(name, value);
					priceTypesValueToNameMap.put(value, name);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving price types fields: %s", e.getMessage()), e);
		}
	}

	static Map<String, Integer> instrumentStatusNameToValueMap = new TreeMap<String, Integer>();
	static Map<Integer, String> instrumentStatusValueToNameMap = new TreeMap<Integer, String>();

	static
	{
		try
		{
			for (Field field: XCInstrumentStatus.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					int value = field.getInt(null);
					instrumentStatusNameToValueMap.put(name, value);
					instrumentStatusValueToNameMap.put(value, name);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving instrument status fields: %s", e.getMessage()), e);
		}
	}

	static Map<String, Integer> marketStatusNameToValueMap = new TreeMap<String, Integer>();
	static Map<Integer, String> marketStatusValueToNameMap = new TreeMap<Integer, String>();

	static
	{
		try
		{
			for (Field field: XCMarketStatus.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					int value = field.getInt(null);
					marketStatusNameToValueMap.put(name, value);
					marketStatusValueToNameMap.put(value, name);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving market status fields: %s", e.getMessage()), e);
		}
	}

	static Map<String, Long> orderImbalanceAuctionTypesNameToValueMap = new TreeMap<String, Long>();
	static Map<Long, String> orderImbalanceAuctionTypesValueToNameMap = new TreeMap<Long, String>();

	static
	{
		try
		{
			for (Field field: XCEventOrderImbalance.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					long value = field.getLong(null);
					
					// getLong(null) runs before this name filter, so any static field of the class
					// must be readable as a long; only names containing _AUCTION_ end up in the
					// maps.
					if (name.contains("_AUCTION_"))
					{
						orderImbalanceAuctionTypesNameToValueMap.put(name, value);
						orderImbalanceAuctionTypesValueToNameMap.put(value, name);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving order imbalance auction types fields: %s", e.getMessage()), e);
		}
	}

	static Map<String, Integer> lineIdentifierNameToValueMap = new TreeMap<String, Integer>();
	static Map<Integer, String> lineIdentifierValueToNameMap = new TreeMap<Integer, String>();
	/**
	 * Records each line identifier that had no name so its warning is logged once; it is never
	 * cleared here and grows with each new unknown identifier.
	 */
	public static final Set<Integer> unrecognizedLineIdentifiers = new TreeSet<Integer>();

	static
	{
		try
		{
			for (Field field: XCLineID.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					int value = field.getInt(null);
					lineIdentifierNameToValueMap.put(name, value);
					lineIdentifierValueToNameMap.put(value, name);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving market status fields: %s", e.getMessage()), e);
		}
	}

	static Map<String, Integer> lineStateNameToValueMap = new TreeMap<String, Integer>();
	static Map<Integer, String> lineStateValueToNameMap = new TreeMap<Integer, String>();

	static
	{
		try
		{
			for (Field field: XCLineState.class.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					String name = field.getName();
					int value = field.getInt(null);
					lineStateNameToValueMap.put(name, value);
					lineStateValueToNameMap.put(value, name);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Error retrieving market status fields: %s", e.getMessage()), e);
		}
	}
	
	/**
	 * The lookups from here on share one pattern: a miss in the map throws a plain Exception
	 * naming the bad code or name, rather than returning null.
	 */
	public static String getSymbolTypesString(int type_code) throws Exception
	{
		String ret = symbolTypesValueToNameMap.get(type_code);

		if (ret == null) throw new Exception(
				String.format("Invalid symbol type code: %d", type_code));

		return ret;
	}

	public static int getSymbolTypesValue(String type_name) throws Exception
	{
		Integer ret = symbolTypesNameToValueMap.get(type_name);

		if (ret == null) throw new Exception(
				String.format("Invalid symbol type name: %s", type_name));

		return ret.intValue();
	}

	public static String getPriceTypesString(int type_code) throws Exception
	{
		String ret = priceTypesValueToNameMap.get(type_code);

		if (ret == null) throw new Exception(
				String.format("Invalid price type code: %d", type_code));

		return ret;
	}

	public static int getPriceTypesValue(String type_name) throws Exception
	{
		Integer ret = priceTypesNameToValueMap.get(type_name);

		if (ret == null) throw new Exception(
				String.format("Invalid price type name: %s", type_name));

		return ret.intValue();
	}
	
	/**
	 * Despite the parameter name, this reads the instrument status map, not the market status map.
	 */
	public static String getInstrumentStatusString(int marketStatusCode) throws Exception
	{
		String ret = instrumentStatusValueToNameMap.get(marketStatusCode);

		if (ret == null) throw new Exception(
				String.format("Invalid instrument status code: %d", marketStatusCode));

		return ret;
	}

	public static int getInstrumentStatusValue(String marketStatusString) throws Exception
	{
		Integer ret = instrumentStatusNameToValueMap.get(marketStatusString);

		if (ret == null) throw new Exception(
				String.format("Invalid instrument status name: %s", marketStatusString));

		return ret.intValue();
	}

	
	public static String getMarketStatusString(int marketStatusCode) throws Exception
	{
		String ret = marketStatusValueToNameMap.get(marketStatusCode);

		if (ret == null) throw new Exception(
				String.format("Invalid market status code: %d", marketStatusCode));

		return ret;
	}

	public static int getMarketStatusValue(String marketStatusString) throws Exception
	{
		Integer ret = marketStatusNameToValueMap.get(marketStatusString);

		if (ret == null) throw new Exception(
				String.format("Invalid market status name: %s", marketStatusString));

		return ret.intValue();
	}

	/**
	 * Logs every auction type in both directions at info level, values in ascending order and then
	 * names alphabetically; any exception is printed and ends the dump early.
	 */
	public static void dumpOrderImbalanceTypes()
	{
		try
		{
			for (Long value: orderImbalanceAuctionTypesValueToNameMap.keySet())
			{
				logger.info(String.format("%d -> %s", value, getorderImbalanceAuctionTypeString(value)));
			}

			for (String name: orderImbalanceAuctionTypesNameToValueMap.keySet())
			{
				logger.info(String.format("%s -> %d", name, getorderImbalanceAuctionTypeValue(name)));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getorderImbalanceAuctionTypeString(long orderImbalanceAuctionType) throws Exception
	{
		String ret = orderImbalanceAuctionTypesValueToNameMap.get(orderImbalanceAuctionType);

		if (ret == null) throw new Exception(
				String.format("Invalid order imbalance auction type code: %d", orderImbalanceAuctionType));

		return ret;
	}

	public static long getorderImbalanceAuctionTypeValue(String orderImbalanceAuctionType) throws Exception
	{
		Long ret = orderImbalanceAuctionTypesNameToValueMap.get(orderImbalanceAuctionType);

		if (ret == null) throw new Exception(
				String.format("Invalid order imbalance auction type name: %s", orderImbalanceAuctionType));

		return ret.longValue();
	}

	/**
	 * Unlike the other lookups, an unmapped identifier does not throw: it comes back as its
	 * decimal text, so 12345 with no name yields "12345".
	 */
	public static String getLineIdentifierString(int lineIdentifier, Logger logger) throws Exception
	{
		String ret = lineIdentifierValueToNameMap.get(lineIdentifier);

		if (ret == null)
		{
			ret = "" + lineIdentifier;
			
			// Warn only once per unknown identifier
			if (!unrecognizedLineIdentifiers.contains(lineIdentifier))
			{
				// The identifier is recorded even when logger is null, so a later call that does
				// pass a logger will not warn about it again.
				unrecognizedLineIdentifiers.add(lineIdentifier);
				
				if (logger != null)
				{
					logger.warn(String.format("Unrecognized line identifier: %d", lineIdentifier));
				}
			}
		}

		return ret;
	}

	public static int getLineIdentifierValue(String lineIdentifier) throws Exception
	{
		Integer ret = lineIdentifierNameToValueMap.get(lineIdentifier);

		if (ret == null) throw new Exception(
				String.format("Invalid line identifier name: %s", lineIdentifier));

		return ret.intValue();
	}

	/**
	 * Passes a null logger to getLineIdentifierString; every value it iterates comes from the map,
	 * so the fallback path is not reached here.
	 */
	public static void dumpLineIdentifiers()
	{
		try
		{
			for (int value: lineIdentifierValueToNameMap.keySet())
			{
				logger.info(String.format("%d -> %s", value, getLineIdentifierString(value, null)));
			}

			for (String name: lineIdentifierNameToValueMap.keySet())
			{
				logger.info(String.format("%s -> %d", name, getLineIdentifierValue(name)));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Throws on an unmapped state, unlike the line-identifier lookup.
	 */
	public static String getLineStateString(int lineState) throws Exception
	{
		String ret = lineStateValueToNameMap.get(lineState);

		if (ret == null) throw new Exception(
				String.format("Invalid market status code: %d", lineState));

		return ret;
	}

	public static int getLineStateValue(String lineState) throws Exception
	{
		Integer ret = lineStateNameToValueMap.get(lineState);

		if (ret == null) throw new Exception(
				String.format("Invalid market status name: %s", lineState));

		return ret.intValue();
	}

	/**
	 * Same two-way dump as the other dump methods, for line states.
	 */
	public static void dumpLineStates()
	{
		try
		{
			for (int value: lineStateValueToNameMap.keySet())
			{
				logger.info(String.format("%d -> %s", value, getLineStateString(value)));
			}

			for (String name: lineStateNameToValueMap.keySet())
			{
				logger.info(String.format("%s -> %d", name, getLineStateValue(name)));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/* Returns the key of an event passed to a listener callback.
	 * 
	 * Returns null for session status events, for XCEventSubscribe events on a
	 * BasketListListener, and when getKey() throws; never throws itself.  A null or empty
	 * key on any event other than XCEventBasketListRefresh is logged as a warning.
	 * 
	 * Callers of this method are obliged to handle return values of null.  
	 */
	public static String getEventKey(Object listener, XCEvent xcEvent, Logger logger)
	{
		// Skip session events so that no warning is logged for them.
		if (xcEvent.getClass() == XCEventSessionStatus.class)
		{
			return null;
		}
		
		// Skip the subscribe event on the basket list listener.
		if (listener.getClass().getSimpleName().equals("BasketListListener")
				&& xcEvent.getClass().getSimpleName().equals("XCEventSubscribe"))
		{
			// The match is on simple class names, so a listener class with that name in any
			// package matches, while a subclass with a different name does not.
			return null;
		}

		// Stays null if getKey() throws, which is how the catch path returns null.
		String key = null;
		try
		{
			key = xcEvent.getKey();
			
			// The exemption uses exact class equality, so a subclass of XCEventBasketListRefresh
			// with an empty key would still be warned about.
			if ((key == null || key.length() == 0) && xcEvent.getClass() != XCEventBasketListRefresh.class)
			{
				logger.warn(String.format(
						"In %s, %s.getKey() returned %s", getCallbackName(listener, xcEvent),
						xcEvent.getClass().getSimpleName(), key == null ? "null" : "an empty string", key));
			}
		}
		catch(Exception e)
		{
			// The exception is logged and swallowed, never rethrown.
			logger.warn(String.format(
					"In %s, %s.getKey() threw %s %s", getCallbackName(listener, xcEvent),
					xcEvent.getClass().getSimpleName(),	e.getClass().getSimpleName(), e.getMessage()));
		}
		
		return key;
	}
	
	/**
	 * Joins the two simple class names, e.g. "BasketListListener.XCEventSubscribe", for use in log
	 * messages.
	 */
	public static String getCallbackName(Object listener, XCEvent xcEvent)
	{
		return String.format("%s.%s", listener.getClass().getSimpleName(),
				xcEvent.getClass().getSimpleName());
	}
	
    public static final byte XBF_MATCH_EITHER = 0x00;
    public static final byte XBF_MATCH_FALSE  = 0x01;
    public static final byte XBF_MATCH_TRUE   = 0x02;

	/**
	 * Price type n maps to 10 to the power n for n from 0 to 9; 10^9 is the largest power of ten
	 * that fits in an int.
	 */
	private static Map<Integer, Integer> priceTypeToFactorMap = new HashMap<Integer, Integer>();

	static
	{
		priceTypeToFactorMap.put(0, 1);
		priceTypeToFactorMap.put(1, 10);
		priceTypeToFactorMap.put(2, 100);
		priceTypeToFactorMap.put(3, 1000);
		priceTypeToFactorMap.put(4, 10000);
		priceTypeToFactorMap.put(5, 100000);
		priceTypeToFactorMap.put(6, 1000000);
		priceTypeToFactorMap.put(7, 10000000);
		priceTypeToFactorMap.put(8, 100000000);
		priceTypeToFactorMap.put(9, 1000000000);
	}
	
	public static int convertDoubleToPrice(double d) throws Exception
	{
		return convertDoubleToPrice(d, DEFAULT_PRICE_TYPE);
	}

	/**
	 * Multiplies by the type's factor and truncates toward zero: 12.3456 with type 4 gives
	 * 123456.0 and then 123456, while 1.23459 gives 12345.9 and then 12345. The same 12.3456 with
	 * type 9 yields 12345600000, which exceeds Integer.MAX_VALUE and throws. A type outside 0 to 9
	 * throws before any arithmetic.
	 */
	public static int convertDoubleToPrice(double d, int priceType) throws Exception
	{
		Integer factor = priceTypeToFactorMap.get(priceType);
		
		if (factor == null) throw new Exception(String.format("Error" +
				" converting double %f to a price: invalid price type: %d", d, priceType));
		
		double dPrice = d * factor.intValue();
		
		if (dPrice > Integer.MAX_VALUE) throw new Exception(String.format("Error" +
				" converting double %f to a price: value is too large for price type %d", d, priceType));

		return (int) dPrice;
	}

	// Integer.MIN_VALUE and Integer.MAX_VALUE mark an absent price; the field is left unset.
	public static void setTuplePriceField(Tuple tuple, Schema.Field field,
			int price, int priceType) throws TupleException
	{
		// For any other value the integer is turned back into a double by the library with the
		// given price type; for a sentinel the tuple is not written at all.
		if (!(price==Integer.MIN_VALUE) && !(price==Integer.MAX_VALUE))
		{
			tuple.setDouble(field, XCConvert.priceToDouble(price, priceType));
		}
	}

	/**
	 * Same sentinel rule as the overload above, addressing the field by index instead of by
	 * Schema.Field.
	 */
	public static void setTuplePriceField(Tuple tuple, int fieldIndex,
			int price, int priceType) throws TupleException
	{
		if (!(price==Integer.MIN_VALUE) && !(price==Integer.MAX_VALUE))
		{
			tuple.setDouble(fieldIndex, XCConvert.priceToDouble(price, priceType));
		}
	}

	// The time is in nanoseconds; zero leaves the field unset.
	public static void setTupleTimestampField(Tuple tuple, Schema.Field field,
			long time) throws TupleException
	{
		// Integer division drops the sub-millisecond part: 1,500,000,000 ns becomes 1500 ms, and
		// 1,999,999 ns becomes 1 ms.
		if (time != 0)
		{
			tuple.setTimestamp(field, Timestamp.msecs(0, time / NANOSECONDS_PER_MS));
		}
	}

	/**
	 * Same zero rule and conversion as the overload above, addressing the field by index.
	 */
	public static void setTupleTimestampField(Tuple tuple, int fieldIndex,
			long time) throws TupleException
	{
		if (time != 0)
		{
			tuple.setTimestamp(fieldIndex, Timestamp.msecs(0, time / NANOSECONDS_PER_MS));
		}
	}

	/**
	 * With no allowed values, the only check is that the field is not null.
	 */
	static String validateStringField(Tuple tuple, String name) throws Exception
	{
		return validateStringField(tuple, name, null);
	}
	
	/**
	 * Matching ignores case but returns the value as stored: with allowed values {"equity",
	 * "commodity"}, "Equity" is returned unchanged, while "bond" or a null field throws a message
	 * listing the valid values. An empty allowed array rejects every value.
	 */
	static String validateStringField(Tuple tuple, String name, String[] allowedValues) throws Exception
	{
		String value = tuple.isNull(name) ? null : tuple.getString(name);
		
		if (value != null)
		{
			if (allowedValues == null) return value;
			
			String valueLc = value.toLowerCase();
			
			for (String anAllowedValue: allowedValues)
			{
				if (valueLc.equals(anAllowedValue.toLowerCase())) return value;
			}
		}
		
		throw new Exception(
				allowedValues != null ?
				String.format("Invalid '%s' field value: '%s', valid values are: %s", name, value,
						Util.join(", ", allowedValues))
				:
				String.format("Field '%s' may not be null", name));
	}

	/**
	 * Checking isNull first gives a clear error naming the field, instead of relying on what
	 * getBoolean does with a null field; the int, double and list validators below follow the same
	 * pattern.
	 */
	static boolean validateBooleanField(Tuple tuple, String name) throws Exception
	{
		if (tuple.isNull(name))
		{
			throw new Exception(String.format("Field '%s' may not be null", name));
		}
		
		return tuple.getBoolean(name);
	}
	
	static int validateIntField(Tuple tuple, String name) throws Exception
	{
		if (tuple.isNull(name))
		{
			throw new Exception(String.format("Field '%s' may not be null", name));
		}
		
		return tuple.getInt(name);
	}

	static double validateDoubleField(Tuple tuple, String name) throws Exception
	{
		if (tuple.isNull(name))
		{
			throw new Exception(String.format("Field '%s' may not be null", name));
		}
		
		return tuple.getDouble(name);
	}
	
	static List<?> validateListField(Tuple tuple, String name) throws Exception
	{
		if (tuple.isNull(name))
		{
			throw new Exception(String.format("Field '%s' may not be null", name));
		}
		
		return tuple.getList(name);
	}

	/**
	 * The direction is found by searching the library's text for the flags; "TICK UP" is tested
	 * first, so it wins if both phrases appear, and text containing neither maps to
	 * TRADE_TICK_SAME.
	 */
	public static TickFlags getTradeTick(int tradeTickFlags)
	{
		String tickFlagsString = XCConvert.tickFlagsToString(tradeTickFlags);
		
		return tickFlagsString.contains("TICK UP") ? TickFlags.TRADE_TICK_UP :
			tickFlagsString.contains("TICK DOWN") ? TickFlags.TRADE_TICK_DOWN :
			TickFlags.TRADE_TICK_SAME;
	}
}
