/*
 * Fetches top-of-book quotes (TOPS) for the requested symbols and returns one tuple whose "TOPS"
 * field lists one tuple per quote returned. The request method rejects a null or empty symbol
 * list. Otherwise it builds a client, runs the request and converts each quote through the public
 * getTuple, which uses the element schema of the "TOPS" list field.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.TopsSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.TOPS;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.marketdata.TopsRequestBuilder;

public class TopsHandler extends AbstractIEXHandler {
  public TopsHandler(IIEXOperator operator) {
    super(operator);
  }

  @Override
  protected Schema createSchema() {
    return TopsSchemaBuilder.getListSchema();
  }

  public Tuple getTuple(TOPS data) throws TupleException {
    return TopsSchemaBuilder.getTuple(getSchema().getField("TOPS").getElementType().getSchema(), data);
  }

  @Override
  public Tuple request(Timestamp tstamp, List<?> symbols) throws TupleException {
    // A null or empty list logs an ERROR status on the operator's status port and returns null
    // instead of a tuple.
    if(symbols == null || symbols.size() == 0) {
      operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
          new String[] { "Control", COMMAND_TOPS, "Error",
              String.format("%s must have at least %d symbol specified", COMMAND_TOPS, 1) });
      return null;
    }

    IEXCloudClient client = createIEXCloudClient();

    Tuple result = getSchema().createTuple();
    // The symbols are copied into a String array, so an element of another type throws
    // ArrayStoreException; each returned quote later becomes one tuple, in response order.
    List<TOPS> data =
        client.executeRequest((symbols != null && symbols.size() > 0) ? new TopsRequestBuilder()
            .withSymbols(symbols.toArray(new String[0])).build() : new TopsRequestBuilder().withAllSymbols().build());

    List<Tuple> tuples = new ArrayList<>();
    Iterator<TOPS> iter = data.iterator();
    while (iter.hasNext()) {
      TOPS tops = iter.next();
      tuples.add(getTuple(tops));
    }
      
    result.setList("TOPS", tuples);

    return result;
  }
}
