/*
 * Fetches earnings for one symbol from IEX and copies the single result object into one top-level
 * tuple built from the earnings list schema. request rejects anything but exactly one symbol,
 * reporting on the operator's status port and returning null without calling IEX.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.EarningsSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Earnings;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.stocks.EarningsRequestBuilder;

/**
 * Earnings Handler
 */
public class EarningsHandler extends AbstractIEXHandler
{

    /**
     * Create a new instance of IEX handler
     * 
     * @param operator the operator this handler is associated with
     */
    public EarningsHandler(IIEXOperator operator)
    {
        super(operator);
    }

    @Override
    public Schema createSchema()
    {
        return EarningsSchemaBuilder.getListSchema();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // The other arguments are ignored; only the symbol list matters for this command.
        if (symbols == null || symbols.size() != 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_EARNINGS, "Error",
                            String.format("%s must specify a single symbol", AbstractIEXHandler.COMMAND_EARNINGS) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        // The only symbol is cast to String, so a non-String element throws ClassCastException.
        EarningsRequestBuilder earningsRequestBuilder = new EarningsRequestBuilder().withSymbol((String) symbols.get(0));
        Earnings data = client.executeRequest(earningsRequestBuilder.build());

        Tuple tuple = getSchema().createTuple();
        // Unlike the list-building handlers, the whole response fills the top-level tuple
        // directly; EarningsSchemaBuilder maps its contents onto fields.
        EarningsSchemaBuilder.setTuple(tuple, data);

        return tuple;
    }
}
