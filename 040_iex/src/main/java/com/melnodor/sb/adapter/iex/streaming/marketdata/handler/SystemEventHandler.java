/*
 * Streams system events wrapped in a DeepAsyncResponse into a schema named SystemEventSchema. That
 * schema combines the deep-response envelope fields with the system-event fields. Unlike the other
 * deep handlers, subscribe checks no symbol count and builds a request that names no symbols.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.SystemEventSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.SystemEvent;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.SystemEventSseRequestBuilder;

public class SystemEventHandler extends DeepResponseHandler<DeepAsyncResponse<SystemEvent>> {

	public SystemEventHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
		super(streamingMarketDataOperator);
	}

	@Override
	protected String getHandlerType() {
		return "SystemEvent";
	}

	@Override
	protected Schema createSchema() {
		return DeepResponseSchemaBuilder.getSchema("SystemEventSchema", SystemEventSchemaBuilder.getSchema().fields());
	}

	@Override
	public Tuple getTuple(DeepAsyncResponse<SystemEvent> data) throws TupleException {
		final Tuple tuple = getSchema().createTuple();
		DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);
		// The envelope is written for every response. The system-event fields are added only when
		// the payload is not null.
		if (data.getData() != null) {
			SystemEventSchemaBuilder.setTuple(tuple, data.getData());
		}
		return tuple;
	}

	@Override
	public void subscribe(List<?> symbols) {
		// The symbols list goes only to the base subscribe. The request below is built without it,
		// so a null, empty or long list is accepted here.
		super.subscribe(symbols);

		final SystemEventSseRequestBuilder builder = new SystemEventSseRequestBuilder();
		iexSseRequest = builder.build();
		subscribeRequest();
	}


}
