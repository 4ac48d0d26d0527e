/*
 * Fetches the quote for one symbol from IEX and returns it as a tuple built from the quote schema.
 * request rejects any symbol count other than one, reporting on the operator's status port and
 * returning null before creating a client.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.QuoteSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Quote;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.stocks.QuoteRequestBuilder;

/**
 * Quote Handler
 */
public class QuoteHandler extends AbstractIEXHandler
{

    /**
     * Create a new instance of IEX handler
     * 
     * @param operator the operator this handler is associated with
     */
    public QuoteHandler(IIEXOperator operator)
    {
        super(operator);
    }

    @Override
    public Schema createSchema()
    {
        return QuoteSchemaBuilder.getSchema();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // Null, empty and multi-symbol lists all fail here; the remaining arguments are not used.
        if (symbols == null || symbols.size() != 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_QUOTE, "Error",
                            String.format("%s must specify a single symbol", AbstractIEXHandler.COMMAND_QUOTE) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        // The sole symbol is cast to String, so the list element must be a String.
        QuoteRequestBuilder quoteRequestBuilder = new QuoteRequestBuilder().withSymbol((String) symbols.get(0));
        Quote quote = client.executeRequest(quoteRequestBuilder.build());

        // QuoteSchemaBuilder builds the tuple itself from the schema and the quote, unlike the
        // handlers that create a tuple and then fill it.
        return QuoteSchemaBuilder.getTuple(getSchema(), quote);
    }
}
