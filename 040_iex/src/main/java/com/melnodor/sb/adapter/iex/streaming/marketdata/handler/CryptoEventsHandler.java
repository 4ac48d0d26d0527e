/*
 * Streams crypto events, one tuple per event, with no limit on the number of symbols. Subscribe
 * builds a request for the given symbols, or for all symbols when none are given, and then starts
 * it.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.CryptoEventSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.TopsSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.CryptoEvent;
import pl.zankowski.iextrading4j.client.sse.request.alternative.CryptoEventSseRequestBuilder;

public class CryptoEventsHandler extends AbstractIEXHandler<CryptoEvent> {

	public CryptoEventsHandler(IStreamingMarketDataOperator op) {
		super(op);
	}
	
	@Override
	protected String getHandlerType() {
		return AbstractIEXHandler.TYPE_CRYPTO_EVENTS;
	}
	
	@Override
	protected Schema createSchema() {
		return CryptoEventSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(CryptoEvent data)  throws TupleException {
		return CryptoEventSchemaBuilder.getTuple(getSchema(), data);
	}
	
	@Override
	public void subscribe(List<?> symbols) {
		// Resets the client and stored symbols and drops any earlier request before the new one is
		// assigned.
		super.subscribe(symbols);
		
		// For example, an empty list or null yields an all-symbols request, while X and Y yield a
		// request for just those two.
		if(symbols != null && symbols.size() > 0) {
			iexSseRequest = new CryptoEventSseRequestBuilder()
					.withSymbols(symbols.toArray(new String[0]))
					.build();
		} else {
			iexSseRequest = new CryptoEventSseRequestBuilder()
					.withAllSymbols()
					.build();
		}
		
		subscribeRequest();
	}
}
