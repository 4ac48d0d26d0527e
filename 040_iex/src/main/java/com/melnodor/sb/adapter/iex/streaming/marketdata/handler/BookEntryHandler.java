/*
 * Converts a single book entry into a tuple using the book entry schema. It never builds a request
 * of its own, and BookHandler keeps one of these for its schema when it builds bid and ask
 * entries.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.BookEntrySchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import pl.zankowski.iextrading4j.api.marketdata.BookEntry;

public class BookEntryHandler extends AbstractIEXHandler<BookEntry> {

	public BookEntryHandler(IStreamingMarketDataOperator op) {
		super(op);
	}
	
	@Override
	protected String getHandlerType() {
		return AbstractIEXHandler.TYPE_BOOK;
	}
	
	@Override
	protected Schema createSchema() {
		return BookEntrySchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(BookEntry data) throws TupleException {
		return BookEntrySchemaBuilder.getTuple(getSchema(), data);
	}

}
