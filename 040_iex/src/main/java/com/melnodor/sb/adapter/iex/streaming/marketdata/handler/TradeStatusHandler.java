/*
 * Turns streamed trading-status events for 1 to 10 symbols into tuples. The flow matches the other
 * handler: subscribe validates the list and reports an invalid one on the status port. A valid
 * list goes to the parent handler, a trading-status SSE request is stored in iexSseRequest, and
 * then subscribeRequest is called. getTuple builds a TradeStatusSchema tuple from the shared
 * deep-response fields plus the status payload when one is present.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.schema.DeepResponseSchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.TradeStatusSchemaBuilder;
import com.melnodor.sb.adapter.iex.streaming.marketdata.IStreamingMarketDataOperator;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.TradingStatus;
import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;
import pl.zankowski.iextrading4j.client.sse.request.marketdata.TradingStatusSseRequestBuilder;

public class TradeStatusHandler extends DeepResponseHandler<DeepAsyncResponse<TradingStatus>> {

    public TradeStatusHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
        super(streamingMarketDataOperator);
    }

    @Override
    protected String getHandlerType() {
        return "TradeStatus";
    }

    @Override
    protected Schema createSchema() {
        // Joins the deep-response fields with the trading-status fields under the name
        // TradeStatusSchema; the tuple getTuple creates has both groups.
        return DeepResponseSchemaBuilder.getSchema("TradeStatusSchema", TradeStatusSchemaBuilder.getSchema().fields());
    }

    @Override
    public Tuple getTuple(DeepAsyncResponse<TradingStatus> data) throws TupleException {
        Tuple tuple = getSchema().createTuple();

        DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);

        // With a null status payload, the returned tuple carries only the deep-response fields.
        if (data.getData() != null) {
            TradeStatusSchemaBuilder.setTuple(tuple, data.getData());
        }

        return tuple;
    }

    @Override
    public void subscribe(List<?> symbols) {
        // For example, 11 symbols fail the size check: an ERROR status naming TradeStatus is sent,
        // and neither the parent nor the request is touched.
        if (symbols == null || symbols.size() == 0 || symbols.size() > 10) {
            streamingMarketDataOperator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error", new String[] {
                "Control", 
                getHandlerType(), 
                "Error", 
                String.format("%s must have at least 1 symbol specified and a maximum of 10 symbols specified",
                    getHandlerType())
            });
            return;
        }
        super.subscribe(symbols);
        // Every list element must be a String, or toArray throws ArrayStoreException; the request
        // is stored before subscribeRequest runs.
        iexSseRequest = new TradingStatusSseRequestBuilder().withSymbols(symbols.toArray(new String[0])).build();
        subscribeRequest();
    }
    
}
