/*
 * Maps streamed LastTrade records onto the last-trade schema and opens the matching event stream.
 * subscribe runs the base subscribe, builds either a per-symbol or an all-symbols request into
 * iexSseRequest, and then calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.LastTradeSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.LastTrade;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.LastSseRequestBuilder;

public class LastTradeHandler extends AbstractIEXHandler<LastTrade> {

	public LastTradeHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "Last";
	}

	@Override
	protected Schema createSchema() {
		return LastTradeSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(LastTrade data) throws TupleException {
		return LastTradeSchemaBuilder.getTuple(getSchema(), data);
	}

	@Override
	public void subscribe(List<?> symbols) {
		super.subscribe(symbols);

		final LastSseRequestBuilder builder = new LastSseRequestBuilder();
		// With symbols null or empty, the request covers all symbols; otherwise it names every
		// given symbol with no upper bound. The elements must be Strings, or toArray throws
		// ArrayStoreException.
		iexSseRequest = (symbols != null && symbols.size() > 0) ?
				builder.withSymbols(symbols.toArray(new String[0])).build() : builder.withAllSymbols().build();
		subscribeRequest();
	}


}
