/*
 * Converts a crypto book event (symbol plus bid and ask levels) into a tuple whose bid and ask
 * fields are lists of book-entry tuples. getSchema places Symbol, Bid and Ask in that order.
 * getTuple creates the tuple from the caller's schema but takes each entry's element schema from a
 * newly built getSchema, so the two layouts must agree.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.BookEntry;
import pl.zankowski.iextrading4j.api.alternative.CryptoBookEvent;

public class CryptoBookEventSchemaBuilder {
    private static final String FIELD_BID = "Bid";
	private static final String FIELD_ASK = "Ask";
	private static final String FIELD_SYMBOL = "Symbol";

	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

		fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_BID, CompleteDataType.forList(CompleteDataType.forTuple(BookEntrySchemaBuilder.getSchema()))));
		fields.add(new Schema.Field(FIELD_ASK, CompleteDataType.forList(CompleteDataType.forTuple(BookEntrySchemaBuilder.getSchema()))));
        
        return new Schema("CryptoBookEventSchema", fields);
    }

    /**
     * Writes Symbol first, then asks before bids. A null ask or bid list leaves that field unset.
     * getSchema is rebuilt once per entry, so a side with N levels builds N schemas.
     */
    public static Tuple getTuple(Schema schema, CryptoBookEvent data) throws TupleException {
        Tuple tuple = schema.createTuple();
        Util.setString(tuple, FIELD_SYMBOL, data.getSymbol());

		if (data.getAsk() != null) {
			List<Tuple> asks = new ArrayList<Tuple>();
			for (BookEntry ask : data.getAsk()) {
				// The literal "Ask" must match FIELD_ASK or getField finds no such field.
				Tuple askTuple = BookEntrySchemaBuilder.getTuple(getSchema().getField("Ask").getElementType().getSchema(), ask);
				asks.add(askTuple);
			}
			tuple.setList(FIELD_ASK, asks);
		}
		if (data.getBid() != null) {
			List<Tuple> bids = new ArrayList<Tuple>();
			for (BookEntry bid : data.getBid()) {
				// The literal "Bid" must likewise match FIELD_BID.
				Tuple bidTuple = BookEntrySchemaBuilder.getTuple(getSchema().getField("Bid").getElementType().getSchema(), bid);
				bids.add(bidTuple);
			}
			tuple.setList(FIELD_BID, bids);
		}

        return tuple;
    }
}
