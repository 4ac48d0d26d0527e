/*
 * Fetches news for one symbol or, when no symbol is given, world news, optionally capped to the
 * last N items. request checks the item count first and the symbol count second, reporting the
 * first failure on the operator's status port and returning null without calling IEX. The response
 * list is converted item by item into element tuples of the News list field.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.NewsSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.v1.News;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.manager.RestRequest;
import pl.zankowski.iextrading4j.client.rest.request.stocks.v1.NewsRequestBuilder;

/**
 * News Handler
 */
public class NewsHandler extends AbstractIEXHandler
{

    /**
     * Create a new instance of news handler
     * 
     * @param stocksOperator the operator this handler is associated with
     */
    public NewsHandler(IIEXOperator stocksOperator)
    {
        super(stocksOperator);
    }

    @Override
    public Schema createSchema()
    {
        return NewsSchemaBuilder.getSnapshotSchema();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // The count must be null or in 1..50: for example 0 and 51 are rejected, while 1 and 50
        // pass.
        if (newsRange != null && (newsRange <= 0 || newsRange > 50))
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_NEWS, "Error",
                            String.format("%s %s must be null or between 1 and 50", "NewsRange",
                                    AbstractIEXHandler.COMMAND_NEWS) });
            return null;
        }
        // Unlike the other single-symbol handlers, a null or empty list is allowed here; only two
        // or more symbols are an error.
        if (symbols != null && symbols.size() > 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_NEWS, "Error",
                            String.format("%s can only specify a single symbol or no symbol for world news",
                                    AbstractIEXHandler.COMMAND_NEWS) });
            return null;
        }

        IEXCloudClient client = createIEXCloudClient();

        NewsRequestBuilder newsRequestBuilder = new NewsRequestBuilder();
        // Null and empty lists both fall through to the world news request.
        if (symbols != null && symbols.size() > 0)
        {
            newsRequestBuilder.withSymbol((String) symbols.get(0));
        }
        else
        {
            newsRequestBuilder.withWorldNews();
        }

        // A null count adds no limit, leaving the item count to the builder's default.
        if (newsRange != null)
        {
            newsRequestBuilder.withLast(newsRange);
        }
        RestRequest<java.util.List<News>> request = newsRequestBuilder.build();
        List<News> newsList = client.executeRequest(request);

        Tuple tuple = getSchema().createTuple();

        List<Tuple> newsTuples = new ArrayList<Tuple>();

        for (News news : newsList)
        {
            // Each item tuple is created from the News field's element schema so it fits the list
            // set afterwards; no items gives an empty list.
            Tuple newsTuple = getSchema().getField("News").getElementType().getSchema().createTuple();
            NewsSchemaBuilder.setTuple(newsTuple, news);

            newsTuples.add(newsTuple);
        }
        tuple.setList("News", newsTuples);

        return tuple;
    }
}
