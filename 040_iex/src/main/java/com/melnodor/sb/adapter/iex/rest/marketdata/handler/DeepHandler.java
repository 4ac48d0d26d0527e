/*
 * Requests DEEP market data for a single symbol from IEX Cloud and converts the response into a
 * tuple with DeepSchemaBuilder, using the handler's schema. A request that does not give exactly
 * one symbol is reported on the operator's status port and yields null.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.DeepSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.DEEP;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.marketdata.DeepRequestBuilder;

public class DeepHandler extends AbstractIEXHandler {
  public DeepHandler(IIEXOperator operator) {
    super(operator);
  }

  @Override
  protected Schema createSchema() {
    return DeepSchemaBuilder.getSchema();
  }

  @Override
  public Tuple request(Timestamp tstamp, List<?> symbols) throws TupleException {
    // Only a list of exactly one symbol passes; a null list, an empty list or a list of two or
    // more logs an ERROR status and returns null.
    if(symbols == null || symbols.size() != 1) {
      operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
          new String[] { "Control", COMMAND_DEEP, "Error",
              String.format("%s must have at least %d symbol specified", COMMAND_DEEP, 1) });
      return null;
    }

    IEXCloudClient client = createIEXCloudClient();

    // The single element is cast to String, so a symbol of another type fails with
    // ClassCastException.
    DEEP model =
        client.executeRequest(new DeepRequestBuilder().withSymbol((String) symbols.get(0)).build());

    return DeepSchemaBuilder.getTuple(getSchema(), model);
  }
}
