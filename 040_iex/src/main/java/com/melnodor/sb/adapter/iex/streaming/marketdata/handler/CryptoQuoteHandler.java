/*
 * Turns each streamed crypto Quote into a tuple of the shared quote schema and opens the matching
 * server-sent-event stream. subscribe first runs the base subscribe, then stores the request in
 * iexSseRequest and calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.QuoteSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Quote;
import pl.zankowski.iextrading4j.client.sse.request.alternative.CryptoQuoteSseRequestBuilder;

public class CryptoQuoteHandler extends AbstractIEXHandler<Quote> {

	public CryptoQuoteHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "CryptoQuotes";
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
		super.subscribe(symbols);

		final CryptoQuoteSseRequestBuilder builder = new CryptoQuoteSseRequestBuilder();
		// A null or empty list asks for all symbols, so no count limit applies here. List elements
		// must be Strings, because toArray into a String array throws ArrayStoreException for any
		// other type.
		iexSseRequest = (symbols != null && symbols.size() > 0) ?
				builder.withSymbols(symbols.toArray(new String[0])).build() : builder.withAllSymbols().build();
		subscribeRequest();
	}
}
