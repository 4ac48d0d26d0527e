/*
 * Converts streamed SentimentEvent records into tuples of the sentiment schema and opens the
 * sentiment event stream. subscribe calls the base subscribe, assigns iexSseRequest a request for
 * the listed symbols or for all symbols, and then calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.SentimentEventSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.SentimentEvent;
import pl.zankowski.iextrading4j.client.sse.request.alternative.SentimentSseRequestBuilder;

public class SentimentHandler extends AbstractIEXHandler<SentimentEvent> {

	public SentimentHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "SentimentEvent";
	}

	@Override
	protected Schema createSchema() {
		return SentimentEventSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(SentimentEvent data) throws TupleException {
		return SentimentEventSchemaBuilder.getTuple(getSchema(), data);
	}

	@Override
	public void subscribe(List<?> symbols) {
		super.subscribe(symbols);

		final SentimentSseRequestBuilder builder = new SentimentSseRequestBuilder();
		// Null or empty input selects all symbols. A non-empty list is passed through with no
		// limit on its length, and every element must be a String for toArray to succeed.
		iexSseRequest = (symbols != null && symbols.size() > 0) ?
				builder.withSymbols(symbols.toArray(new String[0])).build() : builder.withAllSymbols().build();
		subscribeRequest();
	}


}
