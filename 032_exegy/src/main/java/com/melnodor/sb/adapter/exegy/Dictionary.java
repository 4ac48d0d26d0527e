/*
 * Holds a fixed catalogue of Exegy market-data fields and answers lookups against it by field
 * name. Each enum constant has one ExegyField entry in the static fields array, in the same order.
 * That entry carries the field's CompleteDataType and flags for which message shapes include it:
 * level-one equity, level-one commodity, price book top and price book sub-level. A static
 * initializer indexes the array into fieldMap by the constant's name, and every public lookup goes
 * through getField, which throws when the name is unknown. All state is static and built once at
 * class load, and no method here writes to it afterwards.
 */
package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.CompleteDataType;

import java.util.HashMap;
import java.util.Map;

public class Dictionary {

    /**
     * Constant names double as the external field names, because ExegyField copies name() into its
     * name and fieldMap is keyed by that string. Renaming a constant therefore changes the exact
     * text callers must pass to the lookups.
     */
    public enum ExegyFieldID {
        XC_MESSAGE_TYPE,
        XC_SYMBOL,
        XC_EXCHANGE_TIME,
        XC_SEQUENCE,
        XC_INSTRUMENT_STATUS,
        XC_MARKET_STATUS,
        XC_CLOSE_PRICE,
        XC_CLOSE_TIME,
        XC_CLOSE_EXCH,
        XC_CLOSE_SIZE,
        XC_CURRENCY,
        XC_SYMBOL_TYPE,
        XC_PRIME_EXCH,
        XC_SHORT_SALE_RESTRICTED,
        XC_BID_PRICE,
        XC_ASK_PRICE,
        XC_BID_SIZE,
        XC_ASK_SIZE,
        XC_BID_EXCHANGE,
        XC_ASK_EXCHANGE,
        XC_BID_TIME,
        XC_ASK_TIME,
        XC_LAST_PRICE,
        XC_LAST_SIZE,
        XC_TRADE_TIME,
        XC_PREV_CLOSE,
        XC_LAST_EXCH,
        XC_TRADE_TICK,
        XC_TOTAL_CHANGE,
        XC_TRADE_UNITS,
        XC_VOLUME,
        XC_VWAP_VOLUME,
        XC_TRADED_VALUE,
        XC_HIGH_PRICE,
        XC_LOW_PRICE,
        XC_OPEN_PRICE,
        XC_OPEN_INTEREST,
        XC_SETTLEMENT_PRICE,
        XC_SETTLEMENT_DATE,
        XC_LEVEL_ROW_ID,
        XC_LEVEL_PRICE,
        XC_LEVEL_VOLUME,
        XC_LEVEL_TIME,
        XC_LEVEL_EXCHANGE,
        XC_LEVEL_COUNTRY,
        XC_LEVEL_ORDER_COUNT,
        XC_LEVEL_UPDATE_TYPE,
        XC_ADAPTER_CALLBACK_NANOTIME,
        XC_TICKER_PLANT_LATENCY_NANOS,
        XC_ADAPTER_LATENCY_NANOS
    }

    /**
     * One row of the catalogue: the field's identity, its data type and one membership flag per
     * message shape. The same instances are shared between the fields array and fieldMap, so a
     * change to one entry is seen through both.
     */
    public static class ExegyField {
    	public ExegyFieldID id;
    	public String name;
    	public CompleteDataType type;
    	public boolean inLevelOneEquity;
    	public boolean inLevelOneEquityRefresh;
    	public boolean inLevelOneCommodity;
    	public boolean inPriceBoolTop;
    	public boolean inPriceBookSubLevel;

        /**
         * There is no parameter for inLevelOneEquityRefresh; it starts equal to inLevelOneEquity.
         * Arguments follow the order in the comment above the fields array, e.g.
         * (XC_OPEN_INTEREST, forInt(), false, true, false, false) marks an int field present only
         * in level-one commodity messages.
         */
        public ExegyField(ExegyFieldID id, CompleteDataType type, boolean inLevelOneEquity, boolean inLevelOneCommodity, boolean inPriceBoolTop, boolean inPriceBookSubLevel) {
            this.id = id;
            this.name = id.name();
            this.type = type;
            this.inLevelOneEquity = inLevelOneEquity;
            this.inLevelOneEquityRefresh = inLevelOneEquity;
            this.inLevelOneCommodity = inLevelOneCommodity;
            this.inPriceBoolTop = inPriceBoolTop;
            this.inPriceBookSubLevel = inPriceBookSubLevel;
        }

        /**
         * True for exactly the three timing fields, which are the last three enum constants. Each
         * is typed long and flagged for equity, commodity and price book top but not sub-level, so
         * it can be told apart from market data by id alone.
         */
        public boolean isPerformanceField() {
            return (this.id == ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME || this.id == ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS || this.id == ExegyFieldID.XC_ADAPTER_LATENCY_NANOS);
        }
    }

    // id, type, inLevelOneEquity, inLevelOneCommodity, inPriceBoolTop, inPriceBookSubLevel
    static ExegyField[] fields = { 
        new ExegyField(ExegyFieldID.XC_MESSAGE_TYPE, CompleteDataType.forInt(), true, true, true, false),
        new ExegyField(ExegyFieldID.XC_SYMBOL, CompleteDataType.forString(), true, true, true, false),
        new ExegyField(ExegyFieldID.XC_EXCHANGE_TIME, CompleteDataType.forTimestamp(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_SEQUENCE, CompleteDataType.forLong(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_INSTRUMENT_STATUS, CompleteDataType.forString(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_MARKET_STATUS, CompleteDataType.forString(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_CLOSE_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_CLOSE_TIME, CompleteDataType.forTimestamp(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_CLOSE_EXCH, CompleteDataType.forString(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_CLOSE_SIZE, CompleteDataType.forInt(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_CURRENCY, CompleteDataType.forString(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_SYMBOL_TYPE, CompleteDataType.forString(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_PRIME_EXCH, CompleteDataType.forString(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_SHORT_SALE_RESTRICTED, CompleteDataType.forBoolean(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_BID_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_ASK_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_BID_SIZE, CompleteDataType.forInt(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_ASK_SIZE, CompleteDataType.forInt(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_BID_EXCHANGE, CompleteDataType.forString(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_ASK_EXCHANGE, CompleteDataType.forString(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_BID_TIME, CompleteDataType.forTimestamp(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_ASK_TIME, CompleteDataType.forTimestamp(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_LAST_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_LAST_SIZE, CompleteDataType.forInt(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_TRADE_TIME, CompleteDataType.forTimestamp(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_PREV_CLOSE, CompleteDataType.forDouble(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_LAST_EXCH, CompleteDataType.forString(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_TRADE_TICK, CompleteDataType.forInt(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_TOTAL_CHANGE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_TRADE_UNITS, CompleteDataType.forInt(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_VOLUME, CompleteDataType.forInt(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_VWAP_VOLUME, CompleteDataType.forInt(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_TRADED_VALUE, CompleteDataType.forDouble(), true, false, false, false),
        new ExegyField(ExegyFieldID.XC_HIGH_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_LOW_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_OPEN_PRICE, CompleteDataType.forDouble(), true, true, false, false),
        new ExegyField(ExegyFieldID.XC_OPEN_INTEREST, CompleteDataType.forInt(), false, true, false, false),
        new ExegyField(ExegyFieldID.XC_SETTLEMENT_PRICE, CompleteDataType.forDouble(), false, true, false, false),
        new ExegyField(ExegyFieldID.XC_SETTLEMENT_DATE, CompleteDataType.forTimestamp(), false, true, false, false),
        new ExegyField(ExegyFieldID.XC_LEVEL_ROW_ID, CompleteDataType.forInt(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_PRICE, CompleteDataType.forDouble(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_VOLUME, CompleteDataType.forInt(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_TIME, CompleteDataType.forTimestamp(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_EXCHANGE, CompleteDataType.forString(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_COUNTRY, CompleteDataType.forString(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_ORDER_COUNT, CompleteDataType.forInt(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_LEVEL_UPDATE_TYPE, CompleteDataType.forInt(), false, false, false, true),
        new ExegyField(ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME, CompleteDataType.forLong(), true, true, true, false),
        new ExegyField(ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS, CompleteDataType.forLong(), true, true, true, false),
        new ExegyField(ExegyFieldID.XC_ADAPTER_LATENCY_NANOS, CompleteDataType.forLong(), true, true, true, false)
    };

    /**
     * Name-to-entry index over the fields array, filled by the static block below. A second entry
     * with the same name would replace the first in the map while both stayed in the array; the
     * array holds one entry per enum constant, so this does not occur.
     */
    static Map<String, ExegyField> fieldMap;

    static {
        fieldMap = new HashMap<String, ExegyField>();
        for (ExegyField field: fields) {
            fieldMap.put(field.name, field);
        }
    }


    // --------------------------------------------------------------------
    // public methods

    public static ExegyField[] getDictionary() {
        // Returns the static array itself, not a copy, so the caller sees the shared entries that
        // fieldMap also points at.
        return fields;
    }


    /**
     * Central lookup behind every accessor below. Matching is exact and case-sensitive on the
     * constant name: "XC_BID_PRICE" returns the double-typed entry flagged for equity and
     * commodity. "xc_bid_price", or a null name, finds nothing in the HashMap and leads to the
     * exception.
     */
    public static ExegyField getField(String fieldName) throws Exception {
        ExegyField field = fieldMap.get(fieldName);
        if (field == null) {
            // A checked Exception is thrown instead of returning null, so callers of any accessor
            // must handle an unknown name. The message quotes the name as given and prints null
            // for a null argument.
            throw new Exception(String.format("Invalid Exegy field name: '%s'", fieldName));
        }
        return field;
    }


    public static ExegyFieldID getID(String fieldName) throws Exception {
        // Reverses the enum's name(): getID("XC_VOLUME") gives ExegyFieldID.XC_VOLUME, and a
        // misspelt name throws rather than returning null.
        return Dictionary.getField(fieldName).id;
    }
    

    /**
     * Example: XC_PRIME_EXCH answers true here and XC_SETTLEMENT_PRICE false.
     */
    public static boolean isInLevelOneEquity(String fieldName) throws Exception {
        return Dictionary.getField(fieldName).inLevelOneEquity;
    }


    /**
     * Commodity counterpart of the check above: XC_SETTLEMENT_PRICE answers true and XC_PRIME_EXCH
     * false.
     */
    public static boolean isInLevelOneCommodit(String fieldName) throws Exception {
        return Dictionary.getField(fieldName).inLevelOneCommodity;
    }


    /**
     * Only XC_MESSAGE_TYPE, XC_SYMBOL and the three timing fields answer true.
     */
    public static boolean isInPriceBoolTop(String fieldName) throws Exception {
        return Dictionary.getField(fieldName).inPriceBoolTop;
    }


    /**
     * Only the eight XC_LEVEL_* fields answer true, and none of them is also flagged for level-one
     * or price book top.
     */
    public static boolean isInPriceBookSubLevel(String fieldName) throws Exception {
        return Dictionary.getField(fieldName).inPriceBookSubLevel;
    }

} // Dictionary
