/*
 * Defines a one-field StreamBase schema holding a logo URL as a string, and copies that URL from
 * an iextrading4j Logo into a tuple.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.Logo;

public class LogoSchemaBuilder {
  private static final String FIELD_URL = "URL";

  
  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<Schema.Field>();
    fields.add(new Schema.Field(FIELD_URL, CompleteDataType.forString()));
    return new Schema("LogoSchema", fields);
  }

  public static void setTuple(Tuple tuple, Logo logo) throws TupleException {
    // Only the URL is copied, and the tuple must already have a URL field.
    Util.setString(tuple, FIELD_URL, logo.getUrl());
  }
  
}
