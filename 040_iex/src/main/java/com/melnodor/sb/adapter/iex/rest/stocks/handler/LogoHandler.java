/*
 * Fetches the logo record for one symbol from IEX and copies it into a single tuple built from the
 * logo schema. request requires exactly one symbol; any other count is reported on the operator's
 * status port and returns null before a client is created or a request is sent.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.LogoSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Logo;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.stocks.LogoRequestBuilder;

/**
 * Logo Handler
 */
public class LogoHandler extends AbstractIEXHandler
{

    /**
     * Create a new instance of IEX handler
     * 
     * @param operator the operator this handler is associated with
     */
    public LogoHandler(IIEXOperator operator)
    {
        super(operator);
    }

    @Override
    public Schema createSchema()
    {
        return LogoSchemaBuilder.getSchema();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // Null, empty and multi-symbol lists all fail this check; the other arguments are ignored.
        if (symbols == null || symbols.size() != 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_LOGO, "Error",
                            String.format("%s must specify a single symbol", AbstractIEXHandler.COMMAND_LOGO) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        // The symbol is cast to String, so the list must hold a String at index 0.
        LogoRequestBuilder logoRequestBuilder = new LogoRequestBuilder().withSymbol((String) symbols.get(0));
        Logo data = client.executeRequest(logoRequestBuilder.build());

        Tuple tuple = getSchema().createTuple();

        // The one Logo response fills the top-level tuple; there is no list field here.
        LogoSchemaBuilder.setTuple(tuple, data);

        return tuple;
    }
}
