/*
 * Fetches the dividend history of one symbol from IEX and returns it as a tuple holding a
 * Dividends list. The constructor builds a lookup from DividendRange codes to enum values. request
 * validates the symbol count and the optional range against that lookup, reporting a failure on
 * the operator's status port and returning null before any client is created. A valid call sends
 * one request and converts each returned Dividends record into an element tuple.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.DividendsSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.zankowski.iextrading4j.api.stocks.v1.Dividends;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.stocks.DividendRange;
import pl.zankowski.iextrading4j.client.rest.request.stocks.v1.DividendsRequestBuilder;

/**
 * Dividends Handler
 */
public class DividendsHandler extends AbstractIEXHandler
{

    /**
     * Maps each DividendRange code to its enum value; filled once in the constructor and read both
     * by validation and by request building.
     */
    private Map<String, DividendRange> ranges = new HashMap<>();

    /**
     * Create a new instance of dividends handler
     * 
     * @param operator the operator this handler is associated with
     */
    public DividendsHandler(IIEXOperator operator)
    {
        super(operator);
        for (DividendRange dr : DividendRange.values())
        {
            ranges.put(dr.getCode(), dr);
        }
    }

    @Override
    public Schema createSchema()
    {
        return DividendsSchemaBuilder.getSnapshotSchema();
    }

    public Set<String> getAvailableRanges()
    {
        return ranges.keySet();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // Only a list of exactly one symbol passes; null, empty or longer lists are reported and
        // yield null.
        if (symbols == null || symbols.size() != 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_DIVIDENDS, "Error",
                            String.format("%s must specify a single symbol",
                                    AbstractIEXHandler.COMMAND_DIVIDENDS) });
            return null;
        }
        // A null range is accepted and leaves the builder without a range; a non-null one must be
        // a known code, and the message lists all of them.
        if (dividendRange != null && !ranges.containsKey(dividendRange))
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_DIVIDENDS, "Error",
                            String.format("%s if dividend range is specify it must be one of: %s",
                                    AbstractIEXHandler.COMMAND_DIVIDENDS, String.join(",", getAvailableRanges())) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        DividendsRequestBuilder dividendsRequestBuilder = new DividendsRequestBuilder().withSymbol((String) symbols.get(0));
        // By this point any non-null range is known to be in the map, so get cannot return null
        // here.
        if (dividendRange != null)
        {
            dividendsRequestBuilder.withDividendRange(ranges.get(dividendRange));
        }
        List<Dividends> dividendsList = client.executeRequest(dividendsRequestBuilder.build());

        Tuple tuple = getSchema().createTuple();

        List<Tuple> dividendsTuples = new ArrayList<Tuple>();

        for (Dividends dividends : dividendsList)
        {
            // Element tuples come from the Dividends field's element schema so each one fits the
            // list set below; an empty response gives an empty list.
            Tuple dividendsTuple = getSchema().getField("Dividends").getElementType().getSchema().createTuple();
            DividendsSchemaBuilder.setTuple(dividendsTuple, dividends);

            dividendsTuples.add(dividendsTuple);
        }
        tuple.setList("Dividends", dividendsTuples);

        return tuple;
    }
}
