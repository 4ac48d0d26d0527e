/*
 * Streams crypto book events and converts each one into a tuple. Unlike the deep handlers,
 * subscribe accepts any number of symbols and requests all symbols when given none.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.CryptoBookEventSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.CryptoBookEvent;
import pl.zankowski.iextrading4j.client.sse.request.alternative.CryptoBookSseRequestBuilder;

public class CryptoBookEventHandler extends AbstractIEXHandler<CryptoBookEvent> {

	public CryptoBookEventHandler(IStreamingMarketDataOperator op) {
		super(op);
	}
	
	@Override
	protected String getHandlerType() {
		return AbstractIEXHandler.TYPE_CRYPTOBOOK_EVENT;
	}
	
	@Override
	protected Schema createSchema() {
		return CryptoBookEventSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(CryptoBookEvent data)  throws TupleException {
		return CryptoBookEventSchemaBuilder.getTuple(getSchema(), data);
	}
	
	@Override
	public void subscribe(List<?> symbols) {
		// Called before the request is built, so the previous request is unsubscribed first.
		super.subscribe(symbols);
		
		// Null or empty input subscribes to every symbol. Null also leaves currentSymbols null, so
		// the status report lists no symbols; an empty list gives an empty symbol list.
		if(symbols != null && symbols.size() > 0) {
			iexSseRequest = new CryptoBookSseRequestBuilder()
					.withSymbols(symbols.toArray(new String[0]))
					.build();
		} else {
			iexSseRequest = new CryptoBookSseRequestBuilder()
					.withAllSymbols()
					.build();
		}
		
		subscribeRequest();
	}
}
