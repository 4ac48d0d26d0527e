/*
 * Maps a library Book into a tuple holding Bids and Asks lists of book-entry tuples, without a
 * symbol field. getTuple fills a tuple built from the caller's schema, but each entry is created
 * from the element type of a fresh getSchema. The caller's schema must therefore use the same
 * Bids/Asks layout.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Book;
import pl.zankowski.iextrading4j.api.marketdata.BookEntry;

public class CryptoBookSchemaBuilder {
    private static final String FIELD_BIDS = "Bids";
	private static final String FIELD_ASKS = "Asks";

	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_BIDS, CompleteDataType.forList(CompleteDataType.forTuple(BookEntrySchemaBuilder.getSchema()))));
		fields.add(new Schema.Field(FIELD_ASKS, CompleteDataType.forList(CompleteDataType.forTuple(BookEntrySchemaBuilder.getSchema()))));
        return new Schema("CryptoBookSchema", fields);
    }
    
    /**
     * Asks are filled before bids; a null list on either side leaves that field unset, while an
     * empty list sets an empty list. getSchema is called again for every entry, so a book with 3
     * asks and 2 bids builds 5 extra schemas.
     */
    public static Tuple getTuple(Schema schema, Book data) throws TupleException {
        Tuple tuple = schema.createTuple();
        if (data.getAsks() != null) {
			List<Tuple> asks = new ArrayList<Tuple>();
			for (BookEntry ask : data.getAsks()) {
				Tuple askTuple = BookEntrySchemaBuilder.getTuple(getSchema().getField(FIELD_ASKS).getElementType().getSchema(), ask);
				asks.add(askTuple);
			}
			tuple.setList(FIELD_ASKS, asks);
		}
		if (data.getBids() != null) {
			List<Tuple> bids = new ArrayList<Tuple>();
			for (BookEntry bid : data.getBids()) {
				Tuple bidTuple = BookEntrySchemaBuilder.getTuple(getSchema().getField(FIELD_BIDS).getElementType().getSchema(), bid);
				bids.add(bidTuple);
			}
			tuple.setList(FIELD_BIDS, bids);
		}
        return tuple;
    }
}
