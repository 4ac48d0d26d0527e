/*
 * Turns a chart command into one IEX chart request and returns the points as a list of tuples. The
 * constructor fills a lookup from each ChartRange code to its enum value. request then checks the
 * symbol count and the range, interval and last options in turn, reporting the first failure on
 * the operator's status port and returning null without calling IEX. Valid options are copied onto
 * a ChartRequestBuilder, the request runs through a client from createIEXCloudClient, and each
 * returned Chart becomes one element of the ChartPoints list field.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.ChartSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.zankowski.iextrading4j.api.stocks.Chart;
import pl.zankowski.iextrading4j.api.stocks.ChartRange;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.stocks.ChartRequestBuilder;

/**
 * Chart Handler
 */
public class ChartHandler extends AbstractIEXHandler
{

    /**
     * Keyed by each ChartRange code and filled once in the constructor; used both to validate a
     * requested range and to turn it into the enum value the builder needs.
     */
    private Map<String, ChartRange> ranges = new HashMap<>();

    /**
     * Create a new instance of Chart handler
     * 
     * @param operator the operator this handler is associated with
     */
    public ChartHandler(IIEXOperator operator)
    {
        super(operator);
        for (ChartRange dr : ChartRange.values())
        {
            ranges.put(dr.getCode(), dr);
        }
    }

    @Override
    public Schema createSchema()
    {
        return ChartSchemaBuilder.getListSchema();
    }

    /**
     * Returns the map's own key set, so the error message lists exactly the codes that validation
     * accepts.
     */
    public Set<String> getAvailableRanges()
    {
        return ranges.keySet();
    }

    @Override
    public Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions, String listType)
            throws TupleException
    {
        // Exactly one symbol is needed; null, empty and multi-symbol lists are all rejected, and
        // the news, dividend and list arguments are ignored.
        if (symbols == null || symbols.size() != 1)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_CHART, "Error",
                            String.format("%s must specify a single symbol", AbstractIEXHandler.COMMAND_CHART) });
            return null;
        }
        // A null range is allowed and means no range is sent; only a non-null code missing from
        // the map is an error.
        if (chartOptions.getRange() != null && !ranges.containsKey(chartOptions.getRange()))
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_CHART, "Error",
                            String.format("%s if chart range is specify it must be one of: %s",
                                    AbstractIEXHandler.COMMAND_CHART, String.join(",", getAvailableRanges())) });
            return null;
        }
        
        // Zero and negative values fail here; null passes and simply adds no interval to the
        // request.
        if (chartOptions.getInterval() != null && chartOptions.getInterval() <= 0)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_CHART, "Error",
                            String.format("%s if chart interval is specify it must be greater than 0",
                                    AbstractIEXHandler.COMMAND_CHART) });
            return null;
        }

        if (chartOptions.getLast() != null && chartOptions.getLast() <= 0)
        {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
                    new String[] {
                            "Control", AbstractIEXHandler.COMMAND_CHART, "Error",
                            String.format("%s if chart last is specify it must be greater than 0",
                                    AbstractIEXHandler.COMMAND_CHART) });
            return null;
        }

        // The first symbol is cast to String, so a non-String element throws ClassCastException
        // here.
        ChartRequestBuilder chartRequestBuilder = new ChartRequestBuilder().withSymbol((String) symbols.get(0));
        // a specific date takes precedence over a range
        if (chartOptions.getDate() != null)
        {
            // The timestamp becomes epoch milliseconds read in the JVM's default zone, so the
            // calendar date depends on that zone: epoch 0 gives 1970-01-01 under UTC but
            // 1969-12-31 under UTC-5.
            LocalDate localDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(chartOptions.getDate().toDate().getTime()),
                    ZoneId.systemDefault()).toLocalDate();
            chartRequestBuilder.withDate(localDate);            
        }
        else if ( chartOptions.getRange() != null && ranges.containsKey(chartOptions.getRange()))
        {
            chartRequestBuilder.withChartRange(ranges.get(chartOptions.getRange()));
        }

        // Each Boolean flag is added only when it is TRUE; null and FALSE both leave the option
        // off.
        if ( chartOptions.getReset() != null && chartOptions.getReset())
            chartRequestBuilder.withChartReset();

        if ( chartOptions.getSimplify() != null && chartOptions.getSimplify())
            chartRequestBuilder.withChartSimplify();

        if ( chartOptions.getChangeFromClose() != null && chartOptions.getChangeFromClose())
            chartRequestBuilder.withChangeFromClose();

        if ( chartOptions.getInterval() != null && chartOptions.getInterval() > 0)
            chartRequestBuilder.withChartInterval(chartOptions.getInterval());

        if ( chartOptions.getLast() != null && chartOptions.getLast() > 0)
            chartRequestBuilder.withChartLast(chartOptions.getLast());

        IEXCloudClient client = createIEXCloudClient();

        Tuple tuple = getSchema().createTuple();

        // The chart request returns one Chart entry per point.
        List<Chart> chartPointsList = client.executeRequest(chartRequestBuilder.build());
        List<Tuple> chartPointTuples = new ArrayList<Tuple>();

        for (Chart chartPoint : chartPointsList)
        {
            // Each point tuple is made from the element schema of the ChartPoints list field, so
            // it matches the list type that setList expects.
            Tuple pointTuple = getSchema().getField("ChartPoints").getElementType().getSchema().createTuple();
            ChartSchemaBuilder.setTuple(pointTuple, chartPoint);
            chartPointTuples.add(pointTuple);
        }
        // An empty response still sets ChartPoints, to an empty list.
        tuple.setList("ChartPoints", chartPointTuples);
        
        return tuple;
    }
}
