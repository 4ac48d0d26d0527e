/*
 * Turns streamed trade events for 1 to 10 symbols into tuples. subscribe checks the symbol list
 * and reports a bad list on the operator's status port. Otherwise it passes the list to the parent
 * handler, stores a trades SSE request in the inherited iexSseRequest field and calls
 * subscribeRequest. Each response becomes a tuple of the schema from createSchema, filled with the
 * shared deep-response fields and, when present, the trade payload.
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
import pl.zankowski.iextrading4j.client.sse.request.marketdata.TradesSseRequestBuilder;

public class TradeHandler extends DeepResponseHandler<DeepAsyncResponse<Trade>> {

    public TradeHandler(IStreamingMarketDataOperator streamingMarketDataOperator) {
        super(streamingMarketDataOperator);
    }

    @Override
    protected String getHandlerType() {
        return "Trade";
    }

    @Override
    protected Schema createSchema() {
        // The schema, named TradeSchema, combines the shared deep-response fields with the trade
        // builder's fields, so getTuple can fill both groups on one tuple.
        return DeepResponseSchemaBuilder.getSchema("TradeSchema", TradeSchemaBuilder.getSchema().fields());
    }

    @Override
    public Tuple getTuple(DeepAsyncResponse<Trade> data) throws TupleException {
        Tuple tuple = getSchema().createTuple();
        DeepResponseSchemaBuilder.fillDeepResponseTuple(tuple, data);  
        
        // A response without a trade payload still yields a tuple, with only the deep-response
        // fields set.
        if (data.getData() != null) {
            TradeSchemaBuilder.setTuple(tuple, data.getData());
        }

        return tuple;
    }

    @Override
    public void subscribe(List<?> symbols) {
        // Only 1 to 10 symbols pass; a null list, an empty list or one of 11 symbols is reported
        // and returns before anything else runs.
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
        // Converting to a String array throws ArrayStoreException if any element is not a String;
        // the request field is set after super.subscribe and before subscribeRequest.
        iexSseRequest = new TradesSseRequestBuilder().withSymbols(symbols.toArray(new String[0])).build();
        subscribeRequest();
    }
}
