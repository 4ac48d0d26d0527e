/*
 * Streams Trade records wrapped in a DeepAsyncResponse, using the trade-breaks request, into a
 * schema named TradeBreakSchema. That schema joins the deep-response envelope fields with the
 * trade fields. subscribe needs 1 to 10 symbols. A valid list runs the base subscribe, builds a
 * symbol request into iexSseRequest and calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.TradeSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.Trade;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.TradeBreaksSseRequestBuilder;

public class TradeBrakeHandler extends DeepResponseHandler<DeepAsyncResponse<Trade>> {

	public TradeBrakeHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "TradeBrake";
	}

	@Override
	public void subscribe(List<?> symbols) {
		// Null, empty or over-10 lists send an ERROR status naming this handler type and return
		// before super.subscribe, so nothing changes. For example, 10 symbols proceed and 11 are
		// refused.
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

		final TradeBreaksSseRequestBuilder builder = new TradeBreaksSseRequestBuilder();
		iexSseRequest = builder.withSymbols(symbols.toArray(new String[0])).build();
		subscribeRequest();
	}

	@Override
	protected Schema createSchema() {
		return DeepResponseSchemaBuilder.getSchema("TradeBreakSchema", TradeSchemaBuilder.getSchema().fields());
	}

	@Override
	public Tuple getTuple(DeepAsyncResponse<Trade> data) throws TupleException {
		final Tuple tuple = getSchema().createTuple();
		// The envelope fields are filled first for every message. The trade fields are set only
		// when getData is not null, leaving them unset for an empty payload.
		DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);
		if (data.getData() != null) {
			TradeSchemaBuilder.setTuple(tuple, data.getData());
		}
		return tuple;
	}


}
