/*
 * Fetches sentiment data for one symbol from IEX Cloud and folds the returned list into a single
 * tuple. The request may carry a sentiment type parsed from the caller's string. Both the schema
 * and the tuple come from SentimentSchemaBuilder, so they stay in step.
 */
package com.melnodor.sb.adapter.iex.rest.alternative.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.SentimentSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.alternative.Sentiment;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.alternative.SentimentRequestBuilder;
import pl.zankowski.iextrading4j.client.rest.request.alternative.SentimentType;

/**
 * Class to handle a get request to fetch sentiment data from
 * IEX Cloud Rest API.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class SentimentHandler extends AbstractIEXHandler {

    public SentimentHandler(final IIEXOperator operator) {
        super(operator);
    }

    @Override
    protected Schema createSchema() {
        return SentimentSchemaBuilder.getSchema();
    }

    @Override
    public Tuple request(final String symbol, final String sentimentType) throws TupleException {
        // A null symbol is reported on the status port and yields null, so nothing is emitted. The
        // sentiment type is not looked at before this check.
        if (symbol == null) {
            operator.getStatusPort().onStatus(Operator.LogLevel.ERROR,
                    "Request Error",
                    "Control", COMMAND_SENTIMENT, "Error", String.format("%s must have a single symbol specified", COMMAND_SENTIMENT));
            return null;
        }

        final IEXCloudClient client = createIEXCloudClient();

        final SentimentRequestBuilder requestBuilder = new SentimentRequestBuilder()
                .withSymbol(symbol);
        if (sentimentType != null) {
            // Matching ignores case, so "Daily" or "MINUTE" both select a type. A null type, or
            // any other text such as "hourly", sets no type, and the request goes out with
            // whatever the builder holds by default.
            switch (sentimentType.toLowerCase()) {
                case "minute" : 
                    requestBuilder.withSentimentType(SentimentType.MINUTE);
                    break;
                case "daily" :
                    requestBuilder.withSentimentType(SentimentType.DAILY);
                    break;
                default :
                    break;
            }
        }

        // The whole response list, which may hold several entries, goes to getTuple, which returns
        // one tuple for all of it.
        final List<Sentiment> sentiments = client.executeRequest(requestBuilder.build());
        return SentimentSchemaBuilder.getTuple(getSchema(), sentiments);
    }
}
