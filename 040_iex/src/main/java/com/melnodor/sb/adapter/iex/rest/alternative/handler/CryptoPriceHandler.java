package com.melnodor.sb.adapter.iex.rest.alternative.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.CryptoPriceSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import pl.zankowski.iextrading4j.api.alternative.CryptoPrice;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.alternative.CryptoPriceRequestBuilder;

/**
 * Class to handle a get request to fetch crypto prices from
 * IEX Cloud Rest API.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class CryptoPriceHandler extends AbstractIEXHandler {

    public CryptoPriceHandler(final IIEXOperator operator) {
        super(operator);
    }

    @Override
    protected Schema createSchema() {
        return CryptoPriceSchemaBuilder.getSchema();
    }

    @Override
    public Tuple request(final String symbol, final String sentimentType) throws TupleException {
        // A null symbol is reported as a Control error on the status port. No request is made, and
        // null is returned, so callers must check for null before sending output.
        if (symbol == null) {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR,
                    "Request Error",
                    "Control", COMMAND_CRYPTO_PRICE, "Error", String.format("%s must have a single symbol specified", COMMAND_CRYPTO_PRICE));
            return null;
        }

        final IEXCloudClient client = createIEXCloudClient();

        final CryptoPriceRequestBuilder requestBuilder = new CryptoPriceRequestBuilder()
                .withSymbol(symbol);

        // The price request yields a CryptoPrice. The tuple is built against
        // the schema from createSchema, so both must come from the same builder.
        final CryptoPrice price = client.executeRequest(requestBuilder.build());
        return CryptoPriceSchemaBuilder.getTuple(getSchema(), price);
    }
}
