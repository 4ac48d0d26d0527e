/*
 * Streams operational halt status wrapped in a DeepAsyncResponse and writes each message into a
 * schema named OpHaltStatusSchema. That schema joins the deep-response envelope fields with the
 * halt-status fields. subscribe accepts only 1 to 10 symbols; a valid list goes through the base
 * subscribe, then a symbol request is stored in iexSseRequest and subscribeRequest starts it.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.OpHaltStatusSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.OpHaltStatus;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.OpHaltStatusSseRequestBuilder;

public class OpHaltStatusHandler extends DeepResponseHandler<DeepAsyncResponse<OpHaltStatus>> {

	public OpHaltStatusHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "OperationalHaltStatus";
	}

	@Override
	protected Schema createSchema() {
		return DeepResponseSchemaBuilder.getSchema("OpHaltStatusSchema", OpHaltStatusSchemaBuilder.getSchema().fields());
	}

	@Override
	public Tuple getTuple(DeepAsyncResponse<OpHaltStatus> data) throws TupleException {
		final Tuple tuple = getSchema().createTuple();
		// Envelope fields are written first. The halt-status fields follow only when a payload is
		// present, so a response with null data still yields a tuple with just the envelope fields
		// set.
		DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);
		if (data.getData() != null) {
			OpHaltStatusSchemaBuilder.setTuple(tuple, data.getData());
		}
		return tuple;
	}

	@Override
	public void subscribe(List<?> symbols) {
		// A null, empty or over-10 list reports an error on the status port and returns before the
		// base subscribe runs, so nothing is subscribed. For example, 11 symbols are rejected and
		// 10 are accepted.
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

		final OpHaltStatusSseRequestBuilder builder = new OpHaltStatusSseRequestBuilder();
		iexSseRequest = builder.withSymbols(symbols.toArray(new String[0])).build();
		subscribeRequest();
	}


}
