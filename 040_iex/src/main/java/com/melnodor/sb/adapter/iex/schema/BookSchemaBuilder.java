/*
 * Describes an order book as two lists of book-entry tuples and fills those lists from a library
 * Book. getSchema gives the bare Bids/Asks layout, getPerSymbolSchema prefixes a Symbol field, and
 * getBookListSchema wraps per-symbol books in one list field. setBidAskFields delegates to
 * setBookEntryField, which turns each BookEntry into a tuple through BookEntrySchemaBuilder. The
 * field-name constants are public so code outside this class can address the same fields.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Book;
import pl.zankowski.iextrading4j.api.marketdata.BookEntry;

public class BookSchemaBuilder {
	public static final String FIELD_ASKS = "Asks";
	public static final String FIELD_BIDS = "Bids";
	public static final String FIELD_SYMBOL = "Symbol";
	public static final String FIELD_BOOK = "Book";

	/**
	 * Both list fields share the same element type, BookEntrySchemaBuilder's three-field schema.
	 */
	public static Schema getSchema() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

		fields.add(new Schema.Field(FIELD_BIDS, CompleteDataType.forList(CompleteDataType
				.forTuple(BookEntrySchemaBuilder.getSchema()))));
		fields.add(new Schema.Field(FIELD_ASKS, CompleteDataType.forList(CompleteDataType
				.forTuple(BookEntrySchemaBuilder.getSchema()))));
        return new Schema("BookSchema", fields);
	}
	
	/**
	 * Resulting order is Symbol, Bids, Asks, because Symbol is added before the bare book fields
	 * are appended.
	 */
	public static Schema getPerSymbolSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();

		fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
		fields.addAll(getSchema().fields());

		return new Schema("BookSymbolSchema", fields);
	}
	
	/**
	 * A single field, Book, holding a list of Symbol/Bids/Asks tuples, one per symbol.
	 */
	public static Schema getBookListSchema() {
		return new Schema("SnapshotBookSchema", new Schema.Field[]{
			new Schema.Field(FIELD_BOOK, CompleteDataType.forList(CompleteDataType.forTuple(getPerSymbolSchema())))
		});
	}

	/**
	 * The bookEntrySchema must be the element schema of the target list field, since each entry
	 * tuple is created from it. An empty input list still sets the field, to an empty list; a null
	 * list would fail in the loop, which is why callers check first.
	 */
	public static void setBookEntryField(Tuple tuple, Schema bookEntrySchema, String fieldName,
			List<BookEntry> bids) throws TupleException {
		List<Tuple> bidTuples = new ArrayList<Tuple>();
		for (BookEntry bidEntry : bids) {
			bidTuples.add(BookEntrySchemaBuilder.getTuple(bookEntrySchema, bidEntry));
		}
		tuple.setList(fieldName, bidTuples);
	}

	/**
	 * A null bids or asks list leaves that field unset rather than writing an empty list. For
	 * example, a book with two bids and null asks yields Bids with two tuples and Asks untouched.
	 */
	public static void setBidAskFields(Schema bookEntrySchema, Book book, Tuple tuple)
			throws NullValueException, TupleException {
		if (book.getBids() != null) {
			setBookEntryField(tuple, bookEntrySchema, FIELD_BIDS, book.getBids());
		}
		if (book.getAsks() != null) {
			setBookEntryField(tuple, bookEntrySchema, FIELD_ASKS, book.getAsks());
		}
	}
}
