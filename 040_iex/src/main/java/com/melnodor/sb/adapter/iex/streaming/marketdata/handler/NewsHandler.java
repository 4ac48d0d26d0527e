/*
 * Converts streamed News items into tuples of the news schema and opens the news event stream.
 * subscribe runs the base subscribe, then sets iexSseRequest to a request for the given symbols or
 * for all symbols, and then starts it with subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.NewsSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.v1.News;
import pl.zankowski.iextrading4j.client.sse.request.stocks.NewsSseRequestBuilder;

public class NewsHandler extends AbstractIEXHandler<News> {

	public NewsHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "News";
	}

	@Override
	protected Schema createSchema() {
		return NewsSchemaBuilder.getSchema();
	}

	@Override
	public Tuple getTuple(News data) throws TupleException {
		return NewsSchemaBuilder.getTuple(getSchema(), data);
	}

	@Override
	public void subscribe(List<?> symbols) {
		super.subscribe(symbols);

		final NewsSseRequestBuilder builder = new NewsSseRequestBuilder();
		// An empty or null list means all symbols. Any other list is sent whole, so no size check
		// applies, and its elements must be Strings for toArray to succeed.
		iexSseRequest = (symbols != null && symbols.size() > 0) ?
				builder.withSymbols(symbols.toArray(new String[0])).build() : builder.withAllSymbols().build();
		subscribeRequest();
	}


}
