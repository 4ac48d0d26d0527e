/*
 * Maps streamed TOPS records onto the TOPS schema and opens the TOPS event stream. subscribe runs
 * the base subscribe, puts a request for the listed symbols or for all symbols into iexSseRequest,
 * and calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.TopsSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.TOPS;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.TopsSseRequestBuilder;

public class TopsHandler extends AbstractIEXHandler<TOPS> {

	public TopsHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "TOPS";
	}

	@Override
	protected Schema createSchema() {
		return TopsSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(TOPS data) throws TupleException {
		return TopsSchemaBuilder.getTuple(getSchema(), data);
	}

	@Override
	public void subscribe(List<?> symbols) {
		super.subscribe(symbols);

		final TopsSseRequestBuilder builder = new TopsSseRequestBuilder();
		// A null or empty list becomes an all-symbols request. Any non-empty list is sent in full
		// with no count limit, and its elements must be Strings, or toArray throws
		// ArrayStoreException.
		iexSseRequest = (symbols != null && symbols.size() > 0) ?
				builder.withSymbols(symbols.toArray(new String[0])).build() : builder.withAllSymbols().build();
		subscribeRequest();
	}


}
