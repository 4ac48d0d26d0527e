package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.BaseAbstractIEXHandler;
import com.melnodor.sb.adapter.iex.IIEXOperator;

import java.util.List;

/**
 * Abstract base class for all IEX Function handler
 */
public abstract class AbstractIEXHandler extends BaseAbstractIEXHandler
{
    /**
     * These command names are also the second field of every error status a handler sends, so
     * renaming one changes what appears on the status port. Each handler reads only the request
     * parameters its command needs and ignores the rest.
     */
    public static final String COMMAND_NEWS = "News"; //$NON-NLS-1$
    public static final String COMMAND_LOGO = "Logo"; //$NON-NLS-1$
    public static final String COMMAND_LIST = "List"; //$NON-NLS-1$
    public static final String COMMAND_DIVIDENDS = "Dividends"; //$NON-NLS-1$
    public static final String COMMAND_EARNINGS = "Earnings"; //$NON-NLS-1$
    public static final String COMMAND_QUOTE = "Quote"; //$NON-NLS-1$
    public static final String COMMAND_CHART = "Chart"; //$NON-NLS-1$
    public static final String COMMAND_OHLC = "OHLC"; //$NON-NLS-1$

    /**
     * Create a new instance of IEX handler
     * 
     * @param operator the operator this handler is associated with
     */
    public AbstractIEXHandler(IIEXOperator operator)
    {
        // Handlers keep no per-request state apart from lookup maps filled in their constructors.
        super(operator);
    }

    /**
     * Send a request to IEX
     * 
     * @param symbols the requested symbols
     * @param newsRange the number of news items
     * @param dividendRange the dividend range code
     * @param chartOptions the chart request parameters
     * @param listType the list type
     * @return the result tuple, or null if the request was rejected
     * @throws TupleException
     */
    public abstract Tuple request(List<?> symbols, Integer newsRange, String dividendRange, ChartOptions chartOptions,
            String listType) throws TupleException;

}
