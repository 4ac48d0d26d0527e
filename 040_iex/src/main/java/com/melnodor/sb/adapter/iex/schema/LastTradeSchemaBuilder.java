/*
 * Maps an iextrading4j LastTrade into a StreamBase tuple with four fields. getSchema declares the
 * symbol, size, price and time fields, and getTuple creates a tuple from the schema passed in and
 * fills it by those same field names.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.marketdata.LastTrade;

public class LastTradeSchemaBuilder {
  private static final String FIELD_TIME = "Time";

  private static final String FIELD_PRICE = "Price";

  private static final String FIELD_SIZE = "Size";

  private static final String FIELD_SYMBOL = "Symbol";
  
  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<Schema.Field>();
    fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_SIZE, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_PRICE, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_TIME, CompleteDataType.forTimestamp()));
    return new Schema("LastTradeSchema", fields);
  }

  public static Tuple getTuple(Schema schema, LastTrade value)
      throws NullValueException, TupleException {
    // The caller's schema must contain all four fields with these types, which is normally true
    // when it is getSchema's result.
    Tuple tuple = schema.createTuple();

    Util.setString(tuple, FIELD_SYMBOL, value.getSymbol());
    Util.setDouble(tuple, FIELD_SIZE, value.getSize());
    Util.setDouble(tuple, FIELD_PRICE, value.getPrice());
    // The time arrives as a long and is converted into the timestamp field by
    // setTimestampFromLong.
    Util.setTimestampFromLong(tuple, FIELD_TIME, value.getTime());

    return tuple;
  }
}
