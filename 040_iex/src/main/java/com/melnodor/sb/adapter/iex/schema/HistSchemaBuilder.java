/*
 * Builds a three-level schema for historical data listings and fills the innermost level. An item
 * tuple holds one entry's link, date, feed, version, protocol and size. A date tuple holds a list
 * of items plus a Date. The top-level schema holds a list of date tuples. getTuple only creates
 * and fills an item tuple from a HIST object.
 */
package com.melnodor.sb.adapter.iex.schema;

import static com.melnodor.sb.adapter.iex.schema.Util.setString;
import static com.melnodor.sb.adapter.iex.schema.Util.setTimestampFromLocalDate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.HIST;

public class HistSchemaBuilder {

  private static final String FIELD_SIZE = "Size";
  private static final String FIELD_PROTOCOL = "Protocol";
  private static final String FIELD_VERSION = "Version";
  private static final String FIELD_FEED = "Feed";
  private static final String FIELD_LINK = "Link";
  public static final String FIELD_DATE = "Date";
  public static final String FIELD_HIST = "Hist";

  /**
   * Size is kept as a string, like Link, Feed, Version and Protocol, and only Date is a timestamp.
   */
  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field(FIELD_LINK, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_FEED, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_VERSION, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_PROTOCOL, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_SIZE, CompleteDataType.forString()));
    return new Schema("HistItemSchema", fields);
  }

  /**
   * The Date field appears here and also inside each item, under the same name.
   */
  public static Schema createHistoryDateSchema() {
    List<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field(FIELD_HIST, CompleteDataType.forList(CompleteDataType.forTuple(
        getSchema()))));
    fields.add(new Schema.Field(FIELD_DATE, CompleteDataType.forTimestamp()));
    return new Schema("HistDateSchema", fields);
  }

  /**
   * Each element of the top-level list is a whole date tuple, which itself contains a list of item
   * tuples.
   */
  public static Schema createHistoryListSchema() {
    List<Schema.Field> fields = new ArrayList<>();

    fields.add(new Schema.Field(FIELD_HIST, CompleteDataType.forList(CompleteDataType.forTuple(
        createHistoryDateSchema()))));

    return new Schema("HistorySchema", fields);
  }

  /**
   * The given schema must have the six item fields, as the one from getSchema does. The date and
   * history schemas lack Link, Feed, Version, Protocol and Size.
   */
  public static Tuple getTuple(Schema schema, HIST data) throws TupleException {
    Tuple tuple = schema.createTuple();
    setString(tuple, FIELD_LINK, data.getLink());
    setTimestampFromLocalDate(tuple, FIELD_DATE, data.getDate());
    setString(tuple, FIELD_FEED, data.getFeed());
    setString(tuple, FIELD_VERSION, data.getVersion());
    setString(tuple, FIELD_PROTOCOL, data.getProtocol());
    setString(tuple, FIELD_SIZE, data.getSize());
    return tuple;
  }
}
