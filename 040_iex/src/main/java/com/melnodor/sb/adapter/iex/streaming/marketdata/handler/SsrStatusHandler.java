/*
 * Streams short-sale-restriction status wrapped in a DeepAsyncResponse into a schema named
 * SsrStatusSchema. That schema joins the deep-response envelope fields with the SsrStatus fields.
 * subscribe rejects lists outside 1 to 10 symbols. Otherwise it runs the base subscribe, stores a
 * symbol request in iexSseRequest and calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.SsrStatusSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.SsrStatus;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.SsrStatusSseRequestBuilder;

public class SsrStatusHandler extends DeepResponseHandler<DeepAsyncResponse<SsrStatus>> {

	public SsrStatusHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "SsrStatus";
	}

	@Override
	protected Schema createSchema() {
		return DeepResponseSchemaBuilder.getSchema("SsrStatusSchema", SsrStatusSchemaBuilder.getSchema().fields());
	}

	@Override
	public Tuple getTuple(DeepAsyncResponse<SsrStatus> data) throws TupleException {
		final Tuple tuple = getSchema().createTuple();
		// The envelope fields are copied in every case. The SsrStatus fields are added only for a
		// non-null payload, so a tuple built from an empty response keeps those fields unset.
		DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);
		if (data.getData() != null) {
			SsrStatusSchemaBuilder.setTuple(tuple, data.getData());
		}
		return tuple;
	}

	@Override
	public void subscribe(List<?> symbols) {
		// The check runs before super.subscribe, so an invalid list (null, empty, or 11 or more
		// symbols) only emits an ERROR status and leaves the subscription as it was.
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

		final SsrStatusSseRequestBuilder builder = new SsrStatusSseRequestBuilder();
		iexSseRequest = builder.withSymbols(symbols.toArray(new String[0])).build();
		subscribeRequest();
	}


}
