/*
 * Fetches IEX historical data and nests it in two levels of lists. The result's "Hist" field holds
 * one tuple per date, and each of these has a "Date" timestamp and its own "Hist" list of
 * per-record tuples built by HistSchemaBuilder. With no timestamp, the request is made without a
 * date and the dates come from the response's map keys. With a timestamp, only that day is
 * requested and the given timestamp is stored as its date. The symbols argument is not read.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata.handler;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.HistSchemaBuilder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.zankowski.iextrading4j.api.marketdata.HIST;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.marketdata.HistRequestBuilder;

public class HistHandler extends AbstractIEXHandler {
  public HistHandler(IIEXOperator operator) {
    super(operator);
  }

  @Override
  protected Schema createSchema() {
    return HistSchemaBuilder.createHistoryListSchema();
  }

  @Override
  public Tuple request(Timestamp tstamp, List<?> symbols) throws NullValueException, TupleException {
    IEXCloudClient client = createIEXCloudClient();

    Tuple result = getSchema().createTuple();

    // returnsSchema is the per-date tuple schema, and rateSchema is the per-record schema nested
    // in that tuple's own "Hist" list field; both are resolved before either branch runs.
    Schema returnsSchema = getSchema().getField("Hist").getElementType().getSchema();
    Schema rateSchema = returnsSchema.getField("Hist").getElementType().getSchema();

    if(tstamp == null) {
      // Without a date, the response maps each date key to that day's records, so each key becomes
      // one outer tuple.
      Map<String, List<HIST>> data = client.executeRequest(new HistRequestBuilder().build());

      List<Tuple> tuples = new ArrayList<>();
      for(Map.Entry<String, List<HIST>> entry : data.entrySet()) {
        Tuple tuple = returnsSchema.createTuple();
        List<Tuple> rates = new ArrayList<>();
        for(HIST model : entry.getValue()) {
          rates.add(HistSchemaBuilder.getTuple(rateSchema, model));
        }
        tuple.setList("Hist", rates);

        // Each map key is parsed as uuuuMMdd, and a key in any other form throws
        // DateTimeParseException. The date is taken at the start of day in the system zone.
        tuple.setTimestamp("Date",
            new com.melnodor.sb.Timestamp(Date.from(LocalDate
                .parse(entry.getKey(),
                    new DateTimeFormatterBuilder().appendPattern("uuuuMMdd").toFormatter())
                .atStartOfDay(ZoneId.systemDefault()).toInstant())));

        tuples.add(tuple);
      }

      result.setList("Hist", tuples);
    } else {
      // The timestamp becomes a calendar date in the system default zone, so the requested day
      // depends on that zone; in a zone west of UTC, an instant just after midnight UTC falls on
      // the previous day.
      LocalDate date = LocalDateTime.ofInstant(Instant.ofEpochMilli(tstamp.toDate().getTime()),
          ZoneId.systemDefault()).toLocalDate();

      List<HIST> data = client.executeRequest(new HistRequestBuilder().withDate(date).build());

      List<Tuple> tuples = new ArrayList<>();
      List<Tuple> rates = new ArrayList<>();
      Tuple tuple = returnsSchema.createTuple();

      for(HIST model : data) {
        rates.add(HistSchemaBuilder.getTuple(rateSchema, model));
      }
      tuple.setList("Hist", rates);
      // Here the outer list always has exactly one element, and its Date is the caller's timestamp
      // as given, not moved to the start of the day.
      tuple.setTimestamp("Date", tstamp);
      tuples.add(tuple);
      result.setList("Hist", tuples);
    }

    return result;
  }
}
