/*
 * Maps one order-book price level (price, size, timestamp) to a three-field tuple. Other builders
 * in this package reuse both the schema and getTuple as the element type of their bid and ask
 * lists.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.BookEntry;

public class BookEntrySchemaBuilder {
    private static final String FIELD_TIMESTAMP = "Timestamp";
	private static final String FIELD_SIZE = "Size";
	private static final String FIELD_PRICE = "Price";

	/**
	 * Field order is Price, Size, Timestamp; a new Schema is built on every call.
	 */
	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_SIZE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_TIMESTAMP, CompleteDataType.forTimestamp()));
        return new Schema("BookEntrySchema", fields);
    }
    
    /**
     * Creates a fresh tuple from the given schema, which must contain Price, Size and Timestamp,
     * then fills it; a TupleException from any field write aborts and no tuple is returned.
     */
    public static Tuple getTuple(Schema schema, BookEntry bookEntry) throws TupleException {
        Tuple tuple = schema.createTuple();
        Util.setDouble(tuple, FIELD_PRICE, bookEntry.getPrice());
        Util.setDouble(tuple, FIELD_SIZE, bookEntry.getSize());
        Util.setTimestampFromLong(tuple, FIELD_TIMESTAMP, bookEntry.getTimestamp());
        return tuple;
    }

	/**
	 * Same mapping as the BookEntry overload, so crypto entries produce tuples identical in shape.
	 */}
