/*
 * Maps one crypto event into a seven-field tuple: symbol, event type, timestamp, reason, price,
 * size and side. getSchema fixes the field order and getTuple writes each field from the matching
 * CryptoEvent getter. The tuple is created from the caller's schema, which must contain all seven
 * names.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.CryptoEvent;

public class CryptoEventSchemaBuilder {
    private static final String FIELD_SYMBOL = "Symbol";
	private static final String FIELD_EVENTTYPE = "EventType";
	private static final String FIELD_TIMESTAMP = "Timestamp";
	private static final String FIELD_REASON = "Reason";
	private static final String FIELD_PRICE = "Price";
	private static final String FIELD_SIZE = "Size";
	private static final String FIELD_SIDE = "Side";

	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_EVENTTYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_REASON, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_SIZE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_SIDE, CompleteDataType.forString()));
        
        return new Schema("CryptoEventSchema", fields);
    }
    
    /**
     * EventType, Reason and Side are enum values in the source and are stored as strings through
     * Util.setStringWithEnum. The timestamp arrives as a long and is turned into a timestamp field
     * by Util.setTimestampFromLong. A TupleException from any write stops the method before the
     * tuple is returned.
     */
    public static Tuple getTuple(Schema schema, CryptoEvent data) throws TupleException {
        Tuple tuple = schema.createTuple();
        Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());
        Util.setStringWithEnum(tuple, FIELD_EVENTTYPE, data.getEventType());
        Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, data.getTimestamp());
        Util.setStringWithEnum(tuple, FIELD_REASON, data.getReason());
        Util.setDouble(tuple, FIELD_PRICE, data.getPrice());
        Util.setDouble(tuple, FIELD_SIZE, data.getSize());
        Util.setStringWithEnum(tuple, FIELD_SIDE, data.getSide());
        return tuple;
    }
}
