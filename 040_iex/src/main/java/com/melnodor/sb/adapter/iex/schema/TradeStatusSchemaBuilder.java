/*
 * Maps a TradingStatus record onto a three-field tuple. Status and reason are both enums stored as
 * their text through setStringWithEnum, and the timestamp is epoch milliseconds turned into a
 * Timestamp. setTuple expects a tuple built from getSchema, and null values leave their fields
 * unset.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.TradingStatus;

public class TradeStatusSchemaBuilder {

    private static final String FIELD_TIMESTAMP = "Timestamp";
    private static final String FIELD_REASON = "Reason";
    private static final String FIELD_STATUS = "Status";


    public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field(FIELD_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_REASON, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));
        return new Schema("TradeStatusSchema", fields);
    }

    public static void setTuple(Tuple tuple, TradingStatus data) throws TupleException {
        Util.setStringWithEnum(tuple, FIELD_STATUS, data.getStatus());
        Util.setStringWithEnum(tuple, FIELD_REASON, data.getReason());
        Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
    }
}
