/*
 * Maps streamed stock Quote records onto the shared quote schema and subscribes to quotes for an
 * explicit symbol list. Unlike the handlers that fall back to all symbols, it needs between 1 and
 * 10 symbols. A valid list runs the base subscribe, stores the request in iexSseRequest and calls
 * subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.QuoteSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Quote;
import pl.zankowski.iextrading4j.client.sse.request.stocks.QuoteSseRequestBuilder;

public class QuoteHandler extends AbstractIEXHandler<Quote> {

	public QuoteHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "Quote";
	}

	@Override
	protected Schema createSchema() {
		return QuoteSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(Quote data) throws TupleException {
		return QuoteSchemaBuilder.getTuple(getSchema(), data);
	}

	@Override
	public void subscribe(List<?> symbols) {
		// The size check comes before super.subscribe, so a rejected list (null, 0 symbols, or 11
		// or more) only sends an ERROR status with the handler type and leaves the base state
		// untouched.
		if (symbols == null || symbols.size() == 0 || symbols.size() > 10) {
			streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error", new String[] {
					"Control",
					getHandlerType(),
					"Error",
					String.format("%s must have at least 1 symbol specified and a maximum of 10 symbols specified", getHandlerType())
			});
			return;
		}

		super.subscribe(symbols);

		final QuoteSseRequestBuilder builder = new QuoteSseRequestBuilder();
		// The list is already known to hold 1 to 10 entries. Each entry must be a String, or
		// toArray throws ArrayStoreException.
		iexSseRequest = builder.withSymbols(symbols.toArray(new String[0])).build();
		subscribeRequest();
	}


}
