package com.melnodor.sb.adapter.iex.rest.alternative.handler;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.BaseAbstractIEXHandler;
import com.melnodor.sb.adapter.iex.IIEXOperator;

/**
 * Abstract class to group together related methods to
 * make intermediate hierarchy layer in abstract class
 * structure for handler of REST calls in the alternative domain.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public abstract class AbstractIEXHandler extends BaseAbstractIEXHandler {

    public static final String COMMAND_CRYPTO_QUOTE = "CryptoQuote";
    public static final String COMMAND_CRYPTO_PRICE = "CryptoPrice";
    public static final String COMMAND_CRYPTO_BOOK = "CryptoBook";
    public static final String COMMAND_SENTIMENT = "Sentiment";

    public AbstractIEXHandler(IIEXOperator operator) {
        super(operator);
    }

    /**
     * Only SentimentHandler reads sentimentType; the crypto handlers ignore it. Every
     * implementation reports a null symbol on the status port and returns null instead of a tuple.
     */
    public abstract Tuple request(final String symbol, final String sentimentType) throws TupleException;
}
