/*
 * Fetches market-wide volume figures from IEX Cloud and returns one tuple whose "MarketVolumes"
 * field lists one tuple per MarketVolume record. The request ignores both the timestamp and the
 * symbols. getTuple converts a single record with the element schema of that list field, which is
 * the same schema request uses for each entry.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.MarketVolumeSchemaBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.zankowski.iextrading4j.api.market.MarketVolume;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.market.MarketRequestBuilder;

public class MarketVolumeHandler extends AbstractIEXHandler {
  public MarketVolumeHandler(IIEXOperator operator) {
    super(operator);
  }

  @Override
  protected Schema createSchema() {
    return MarketVolumeSchemaBuilder.getListSchema();
  }

  public Tuple getTuple(MarketVolume data) throws TupleException {
    // The element schema is read from the handler schema's list field, so the tuple fits as an
    // entry of "MarketVolumes".
    return MarketVolumeSchemaBuilder.getTuple(getSchema().getField("MarketVolumes").getElementType().getSchema(), data);
  }

  @Override
  public Tuple request(Timestamp tstamp, List<?> symbols) throws TupleException {
    IEXCloudClient client = createIEXCloudClient();
    // No symbols or time go into this request, and an empty response gives an empty
    // "MarketVolumes" list.
    List<MarketVolume> data =  client.executeRequest(new MarketRequestBuilder().build());

    Tuple result = getSchema().createTuple();
    List<Tuple> marketVolumes = new ArrayList<>();
    Iterator<MarketVolume> iter = data.iterator();
    while (iter.hasNext()) {
      MarketVolume marketVolume = iter.next();
      // The schema is resolved from the result tuple on each pass and is the same element schema
      // that getTuple uses.
      marketVolumes.add(MarketVolumeSchemaBuilder.getTuple(result.getSchema().getField("MarketVolumes").getElementType().getSchema(), marketVolume));
    }
      
    result.setList("MarketVolumes", marketVolumes);

    return result;
  }

}
