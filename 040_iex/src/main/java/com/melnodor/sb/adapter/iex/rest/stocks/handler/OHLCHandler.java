/*
 * Fetches open, high, low and close data for one symbol from IEX and copies the single result into
 * one tuple built from the OHLC schema. request accepts exactly one symbol; otherwise it reports
 * the error on the operator's status port and returns null before creating a client.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.OHLCSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Ohlc;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.manager.RestRequest;
import pl.zankowski.iextrading4j.client.rest.request.stocks.OhlcRequestBuilder;

/**
 * OHLC Handler
 */
public class OHLCHandler extends AbstractIEXHandler
{

    /**
     * Create a new instance of OHLCHandler
     * 
     * @param operator the operator this handler is associated with
     */
    public OHLCHandler(IIEXOperator operator)
    {
        super(operator);
    }

    @Override
    public Schema createSchema()
    {
        return OHLCSchemaBuilder.getSchema();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // Null, empty and multi-symbol lists all fail; the news, dividend, chart and list
        // arguments are ignored.
        if (symbols == null || symbols.size() != 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_OHLC, "Error",
                            String.format("%s must specify a single symbol", AbstractIEXHandler.COMMAND_OHLC) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        // The symbol is cast to String, so a non-String element throws ClassCastException.
        OhlcRequestBuilder ohlcRequestBuilder = new OhlcRequestBuilder().withSymbol((String) symbols.get(0));
        RestRequest<Ohlc> request = ohlcRequestBuilder.build();
        Ohlc ohlc = client.executeRequest(request);

        Tuple tuple = getSchema().createTuple();

        // The single Ohlc response fills the top-level tuple directly rather than a list field.
        OHLCSchemaBuilder.setTuple(tuple, ohlc);

        return tuple;
    }
}
