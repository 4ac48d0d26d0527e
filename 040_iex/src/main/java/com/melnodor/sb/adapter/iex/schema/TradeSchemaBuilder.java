/*
 * Maps a Trade record onto a nine-field tuple: price and size as doubles, the trade id as a long,
 * five boolean flags and a timestamp. getSchema defines the layout, and setTuple writes into a
 * tuple the caller has already built from that schema, matching fields by name through the Util
 * setters. Each setter skips null, so a missing value leaves its field unset rather than failing.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Trade;

public class TradeSchemaBuilder {

    private static final String FIELD_TIMESTAMP = "Timestamp";
    private static final String FIELD_IS_TRADE_THROUGH_EXEMPT = "IsTradeThroughExempt";
    private static final String FIELD_IS_SINGLE_PRICE_CROSS = "IsSinglePriceCross";
    private static final String FIELD_IS_OUTSIDE_REGULAR_HOURS = "IsOutsideRegularHours";
    private static final String FIELD_IS_ODD_LOT = "IsOddLot";
    private static final String FIELD_IS_ISO = "IsISO";
    private static final String FIELD_TRADE_ID = "TradeId";
    private static final String FIELD_SIZE = "Size";
    private static final String FIELD_PRICE = "Price";

    public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
        // Size is a double like price because both arrive as BigDecimal and pass through
        // Util.setDouble.
        fields.add(new Schema.Field(FIELD_SIZE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_TRADE_ID, CompleteDataType.forLong()));
        fields.add(new Schema.Field(FIELD_IS_ISO, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_IS_ODD_LOT, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_IS_OUTSIDE_REGULAR_HOURS, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_IS_SINGLE_PRICE_CROSS, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_IS_TRADE_THROUGH_EXEMPT, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));
        return new Schema("TradeSchema", fields);
    }

    /**
     * The tuple must come from getSchema or from a schema with the same field names and types,
     * because every value is set by field name.
     */
    public static void setTuple(Tuple tuple, Trade data) throws TupleException {
        Util.setDouble(tuple, FIELD_PRICE, data.getPrice());
        Util.setDouble(tuple, FIELD_SIZE, data.getSize());
        Util.setLong(tuple, FIELD_TRADE_ID, data.getTradeId());
        // The flags are set by name, so the order of these calls does not matter; a null flag
        // stays unset.
        Util.setBoolean(tuple, FIELD_IS_ISO, data.isISO());
        Util.setBoolean(tuple, FIELD_IS_ODD_LOT, data.isOddLot());
        Util.setBoolean(tuple, FIELD_IS_OUTSIDE_REGULAR_HOURS, data.isOutsideRegularHours());
        Util.setBoolean(tuple, FIELD_IS_SINGLE_PRICE_CROSS, data.isSinglePriceCross());
        Util.setBoolean(tuple, FIELD_IS_TRADE_THROUGH_EXEMPT, data.isTradeThroughExempt());
        // The timestamp is epoch milliseconds, so 1000 is stored as one second after the Unix
        // epoch.
        Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
    }
}
