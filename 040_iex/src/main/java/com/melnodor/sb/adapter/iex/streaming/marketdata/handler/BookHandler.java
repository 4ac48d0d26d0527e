/*
 * Streams order book data for 1 to 10 symbols, turning each deep response into one tuple with the
 * shared response fields plus bid and ask fields. The bid and ask entries are shaped by the schema
 * of an inner BookEntryHandler. Subscribe checks the symbol count before it builds and starts the
 * book request.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.BookSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Book;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.BookSseRequestBuilder;

/**
 * Create an IEX asynchronous request for Market Data(book).
 * 
 */
public class BookHandler extends DeepResponseHandler<DeepAsyncResponse<Book>> {

	/**
	 * Held only for its schema, which is passed to setBidAskFields for the bid and ask entries.
	 */
	private BookEntryHandler bookEntrySchema;
	
	public BookHandler(IStreamingMarketDataOperator op) {
		super(op);
		this.bookEntrySchema = new BookEntryHandler(op);
	}
	
	@Override
	protected String getHandlerType() {
		// This is the same type as BookEntryHandler, so book tuples and status reports carry the
		// Book label.
		return AbstractIEXHandler.TYPE_BOOK;
	}

	@Override
	protected Schema createSchema() {
		return DeepResponseSchemaBuilder.getSchema("BookSchema", 
				BookSchemaBuilder.getSchema().fields());
	}
	
	@Override
	public Tuple getTuple(DeepAsyncResponse<Book> deepAsyncResponse) throws TupleException {
		Tuple newTuple = getSchema().createTuple();
		
		DeepResponseSchemaBuilder.fillDeepResponseTuple(newTuple, deepAsyncResponse);


		// Bid and ask fields are filled only when the response has data.
		if(deepAsyncResponse.getData() != null) {
			BookSchemaBuilder.setBidAskFields(bookEntrySchema.getSchema(), deepAsyncResponse.getData(), newTuple);
		}

		return newTuple;
	}
	
	@Override
	public void subscribe(List<?> symbols) {
		// Zero symbols, or more than 10, report an error and leave any current subscription in
		// place.
		if(symbols == null || symbols.size() == 0) {
			streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
					new String[] {"Control", getHandlerType(), "Error", 
							String.format("%s must have at least 1 symbol specified and a maximum of 10 symbols specified", getHandlerType()) });
		} else if(symbols.size() > 10) {
			streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
					new String[] {"Control", getHandlerType(), "Error",
							String.format("%s must have at least 1 symbol specified and a maximum of 10 symbols specified", getHandlerType()) });
		} else {
			// Runs first so any earlier request is unsubscribed before iexSseRequest is replaced.
			super.subscribe(symbols);
			
			iexSseRequest = new BookSseRequestBuilder()
					.withSymbols(symbols.toArray(new String[0]))
					.build();
			subscribeRequest();
		}
	}


}
