/*
 * Streams security events wrapped in a DeepAsyncResponse and writes each one into a schema named
 * SecurityEventSchema. That schema combines the deep-response envelope fields with the
 * security-event fields. Subscribing needs 1 to 10 symbols. A valid list runs the base subscribe,
 * builds a symbol request into iexSseRequest and calls subscribeRequest.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.SecurityEventSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.SecurityEvent;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.SecurityEventSseRequestBuilder;

public class SecurityEventHandler extends DeepResponseHandler<DeepAsyncResponse<SecurityEvent>> {

	public SecurityEventHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "SecurityEvent";
	}

	@Override
	protected Schema createSchema() {
		return DeepResponseSchemaBuilder.getSchema("SecurityEventSchema", SecurityEventSchemaBuilder.getSchema().fields());
	}

	@Override
	public Tuple getTuple(DeepAsyncResponse<SecurityEvent> data) throws TupleException {
		final Tuple tuple = getSchema().createTuple();
		// The envelope is filled for every response. The security-event fields are set only when
		// getData is not null, so a message without a payload still produces a tuple holding the
		// envelope values alone.
		DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);
		if (data.getData() != null) {
			SecurityEventSchemaBuilder.setTuple(tuple, data.getData());
		}
		return tuple;
	}

	@Override
	public void subscribe(List<?> symbols) {
		// Lists that are null, empty or longer than 10 produce an ERROR status naming this handler
		// type and return early. The base subscribe and the request are then skipped; for example,
		// 3 symbols pass and 12 fail.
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

		final SecurityEventSseRequestBuilder builder = new SecurityEventSseRequestBuilder();
		iexSseRequest = builder.withSymbols(symbols.toArray(new String[0])).build();
		subscribeRequest();
	}


}
