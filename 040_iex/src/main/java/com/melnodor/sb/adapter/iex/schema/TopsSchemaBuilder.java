/*
 * Converts TOPS quote records into tuples of a thirteen-field schema and offers a list schema for
 * holding many of them. getTuple creates the tuple itself from the schema the caller passes, fills
 * each field through the Util null-skipping setters and returns it. The passed schema must be
 * getSchema() or one with the same field names and types, because each setter addresses fields by
 * name. getListSchema uses getSchema as the element type of a single TOPS list field.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.TOPS;

public class TopsSchemaBuilder {

    private static final String FIELD_SECURITY_TYPE = "SecurityType";
    private static final String FIELD_SECTOR = "Sector";
    private static final String FIELD_LAST_UPDATED = "LastUpdated";
    private static final String FIELD_LAST_SALE_TIME = "LastSaleTime";
    private static final String FIELD_LAST_SALE_SIZE = "LastSaleSize";
    private static final String FIELD_LAST_SALE_PRICE = "LastSalePrice";
    private static final String FIELD_VOLUME = "Volume";
    private static final String FIELD_ASK_PRICE = "AskPrice";
    private static final String FIELD_ASK_SIZE = "AskSize";
    private static final String FIELD_BID_PRICE = "BidPrice";
    private static final String FIELD_BID_SIZE = "BidSize";
    private static final String FIELD_MARKET_PERCENT = "MarketPercent";
    private static final String FIELD_SYMBOL = "Symbol";

    /**
     * Public, unlike the per-record field names, so other classes can address the list field of a
     * SnapshotTopsSchema tuple by this name.
     */
    public static final String FIELD_TOPS = "TOPS";


    public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
        // Every numeric quote field is a double; Util.setDouble narrows the BigDecimal source
        // values with doubleValue, so a value with more digits than a double holds is rounded.
        fields.add(new Schema.Field(FIELD_MARKET_PERCENT, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_BID_SIZE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_BID_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_ASK_SIZE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_ASK_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_VOLUME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_LAST_SALE_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_LAST_SALE_SIZE, CompleteDataType.forDouble()));
        // LastSaleTime and LastUpdated are both read as epoch milliseconds and converted through
        // java.util.Date.
        fields.add(new Schema.Field(FIELD_LAST_SALE_TIME, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_LAST_UPDATED, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_SECTOR, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SECURITY_TYPE, CompleteDataType.forString()));
        return new Schema("TopsSchema", fields);
    }

    public static Schema getListSchema() {
        return new Schema("SnapshotTopsSchema",
                new Schema.Field[] {
                        new Schema.Field(FIELD_TOPS,
                                CompleteDataType.forList(CompleteDataType.forTuple(getSchema()))) });
    }

    /**
     * The tuple comes from schema.createTuple, so the caller receives a new tuple on each call. A
     * null source value leaves its field unset rather than failing, because the Util setters skip
     * nulls.
     */
    public static Tuple getTuple(Schema schema, TOPS data) throws NullValueException, TupleException {
        Tuple tuple = schema.createTuple();
        Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());
        Util.setDouble(tuple, FIELD_MARKET_PERCENT, data.getMarketPercent());
        Util.setDouble(tuple, FIELD_BID_SIZE, data.getBidSize());
        Util.setDouble(tuple, FIELD_BID_PRICE, data.getBidPrice());
        Util.setDouble(tuple, FIELD_ASK_SIZE, data.getAskSize());
        Util.setDouble(tuple, FIELD_ASK_PRICE, data.getAskPrice());
        Util.setDouble(tuple, FIELD_VOLUME, data.getVolume());
        Util.setDouble(tuple, FIELD_LAST_SALE_PRICE, data.getLastSalePrice());
        Util.setDouble(tuple, FIELD_LAST_SALE_SIZE, data.getLastSaleSize());
        // Two separate epoch-millisecond values: the time of the last sale and the time the quote
        // was last updated.
        Util.setTimestampFromLong(tuple, FIELD_LAST_SALE_TIME, data.getLastSaleTime());
        Util.setTimestampFromLong(tuple, FIELD_LAST_UPDATED, data.getLastUpdated());
        Util.setString(tuple, FIELD_SECTOR, data.getSector());
        Util.setString(tuple, FIELD_SECURITY_TYPE, data.getSecurityType());
        return tuple;
    }
}
