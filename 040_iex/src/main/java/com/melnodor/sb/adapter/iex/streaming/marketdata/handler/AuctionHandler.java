/*
 * Streams auction data for 1 to 10 symbols and converts each deep-response item into a tuple
 * holding the shared response fields plus the auction fields. Subscribe checks the symbol count,
 * then delegates to the base subscribe, builds the auction request and starts it.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.AuctionSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Auction;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.AuctionSseRequestBuilder;

/**
 * Create an IEX asynchronous request for Market Data(auction).
 * 
 */
public class AuctionHandler extends DeepResponseHandler<DeepAsyncResponse<Auction>> {

	public AuctionHandler(IStreamingMarketDataOperator op) {
		super(op);
	}
	
	@Override
	protected String getHandlerType() {
		return AbstractIEXHandler.TYPE_AUCTION;
	}
	
	@Override
	protected Schema createSchema() {
		// The tuple schema is named AuctionSchema and is built from the auction field list.
		return DeepResponseSchemaBuilder.getSchema("AuctionSchema", 
				AuctionSchemaBuilder.getSchema().fields());
	}
	
	@Override
	public Tuple getTuple(DeepAsyncResponse<Auction> deepAsyncResponse) throws TupleException {
		Tuple newTuple = getSchema().createTuple();
		
		// Response fields are always filled. Auction fields are added only when the response
		// carries data; otherwise they stay as createTuple left them.
		DeepResponseSchemaBuilder.fillDeepResponseTuple(newTuple, deepAsyncResponse);
		if(deepAsyncResponse.getData() != null) {
			AuctionSchemaBuilder.setTuple(newTuple, deepAsyncResponse.getData());
		}

		return newTuple;
	}
	
	@Override
	public void subscribe(List<?> symbols) {
		// An invalid count reports an error and returns without touching any existing
		// subscription; for example, 0 or 11 symbols fail while 10 passes.
		if(symbols == null || symbols.size() == 0) {
			streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
					new String[] {"Control", getHandlerType(), "Error", 
							String.format("%s must have at least 1 symbol specified and a maximum of 10 symbols specified", getHandlerType()) });
		} else if(symbols.size() > 10) {
			streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
					new String[] {"Control", getHandlerType(), "Error",
							String.format("%s must have at least 1 symbol specified and a maximum of 10 symbols specified", getHandlerType()) });
		} else {
			// This must run before iexSseRequest is set, because it may unsubscribe the previous
			// request held in that field.
			super.subscribe(symbols);
			
			iexSseRequest = new AuctionSseRequestBuilder()
					.withSymbols(symbols.toArray(new String[0]))
					.build();
			subscribeRequest();
		}
	}
}
