/*
 * Fetches one of the IEX stock lists, selected by name, and returns the quotes as a list tuple.
 * The constructor indexes every ListType by its lowercased enum name, and request lowercases the
 * requested name before the lookup, so matching ignores case. A null or unknown list type is
 * reported on the operator's status port and yields null. The symbols and the other options are
 * not used.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.QuoteSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.zankowski.iextrading4j.api.stocks.Quote;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.stocks.ListRequestBuilder;
import pl.zankowski.iextrading4j.client.rest.request.stocks.ListType;

/**
 * List Handler
 */
public class ListHandler extends AbstractIEXHandler
{

    /**
     * Keys are the enum names in lower case, which is also the form shown to users in the error
     * message.
     */
    private Map<String, ListType> listTypes = new HashMap<>();

    /**
     * Create a new instance of handler
     * 
     * @param operator the operator this handler is associated with
     */
    public ListHandler(IIEXOperator operator)
    {
        super(operator);
        for (ListType listType : ListType.values())
        {
            listTypes.put(listType.name().toLowerCase(), listType);
        }
    }

    public Set<String> getAvailableListTypes()
    {
        return listTypes.keySet();
    }

    @Override
    public Schema createSchema()
    {
        return QuoteSchemaBuilder.getListSchema();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // The input is lowercased before the lookup, so for example "ABC", "Abc" and "abc" all
        // resolve to the same entry.
        if (listType == null || !listTypes.containsKey(listType.toLowerCase()))
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_LIST, "Error",
                            String.format("%s must specify a list type and must be one of: %s", AbstractIEXHandler.COMMAND_LIST,
                                    String.join(",", getAvailableListTypes())) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        List<Quote> data = client
                .executeRequest(new ListRequestBuilder().withListType(listTypes.get(listType.toLowerCase())).build());

        // QuoteSchemaBuilder builds the result tuple from this handler's schema and the returned
        // quotes.
        return QuoteSchemaBuilder.getListTuple(getSchema(), data);
    }
}
