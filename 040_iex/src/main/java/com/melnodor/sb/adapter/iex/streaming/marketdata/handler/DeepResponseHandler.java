/*
 * Common base for handlers whose payload is wrapped in a DeepAsyncResponse. It adds no behaviour
 * and only narrows the type parameter.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;

public abstract class DeepResponseHandler<T extends DeepAsyncResponse<?>> extends AbstractIEXHandler<T> {
	
	public DeepResponseHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}
}
