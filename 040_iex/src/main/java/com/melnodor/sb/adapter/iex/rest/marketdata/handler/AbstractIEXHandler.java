package com.melnodor.sb.adapter.iex.rest.marketdata.handler;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.BaseAbstractIEXHandler;
import com.melnodor.sb.adapter.iex.IIEXOperator;

import java.util.List;

/**
 * IEX operator within marketdata REST API; IEX Cloud Market Data REST API
 */
public abstract class AbstractIEXHandler extends BaseAbstractIEXHandler
{

    /** operation types */

    public static final String COMMAND_HIST = "Hist";
    /**
     * These names also label the ERROR status messages that handlers send when a request is
     * rejected.
     */
    public static final String COMMAND_TOPS = "TOPS";
    public static final String COMMAND_BOOK = "Book";
    public static final String COMMAND_DEEP = "Deep";

    /* market. */

    public static final String COMMAND_MARKET_VOLUME = "MarketVolume";

    /**
     * Instantiates the handler.
     * 
     * @param operator IEX operator interface
     */
    public AbstractIEXHandler(IIEXOperator operator)
    {
        super(operator);
    }

    /**
     * Returns one tuple in this handler's schema, or null after an error has been reported on the
     * status port.
     */
    public abstract Tuple request(Timestamp tstamp, List<?> symbols) throws TupleException;

}
