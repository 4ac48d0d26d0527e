/*
 * Fetches a crypto quote for one symbol from the IEX Cloud REST API and turns it into a tuple. The
 * schema from createSchema and the tuple from request both come from QuoteSchemaBuilder, so the
 * tuple's fields line up with the schema the base class returns from getSchema. The second
 * parameter of request is ignored here.
 */
package com.melnodor.sb.adapter.iex.rest.alternative.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.QuoteSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import pl.zankowski.iextrading4j.api.stocks.Quote;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.alternative.CryptoRequestBuilder;

/**
 * Class to handle a get request to fetch crypto quotes from
 * IEX Cloud Rest API.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class CryptoQuoteHandler extends AbstractIEXHandler {

    public CryptoQuoteHandler(final IIEXOperator operator) {
        super(operator);
    }

    @Override
    protected Schema createSchema() {
        return QuoteSchemaBuilder.getSchema();
    }

    @Override
    public Tuple request(final String symbol, final String sentimentType) throws TupleException {
        // Only null is rejected. The error goes to the operator's status port and null is
        // returned, so the caller has nothing to send. An empty string still reaches the request
        // builder.
        if (symbol == null) {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR,
                    "Request Error",
                    "Control", COMMAND_CRYPTO_QUOTE, "Error", String.format("%s must have a single symbol specified", COMMAND_CRYPTO_QUOTE));
            return null;
        }

        // request gets a client from createIEXCloudClient on every call.
        final IEXCloudClient client = createIEXCloudClient();

        final CryptoRequestBuilder requestBuilder = new CryptoRequestBuilder()
                .withSymbol(symbol);

        // The crypto request yields a stocks Quote, which must match
        // QuoteSchemaBuilder.
        final Quote quote = client.executeRequest(requestBuilder.build());
        return QuoteSchemaBuilder.getTuple(getSchema(), quote);
    }
}
