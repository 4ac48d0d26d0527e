/*
 * Builds the schema for the header shared by DEEP streaming responses and fills that header into
 * tuples. getSchema puts Symbol, MessageType and Seq first, in that order, ahead of any fields the
 * caller supplies. fillDeepResponseTuple writes only those three fields, so the caller's extra
 * fields are filled separately on the same tuple.
 */
package com.melnodor.sb.adapter.iex.schema;

import static com.melnodor.sb.adapter.iex.schema.Util.setLong;
import static com.melnodor.sb.adapter.iex.schema.Util.setString;
import static com.melnodor.sb.adapter.iex.schema.Util.setStringWithEnum;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.client.socket.request.marketdata.deep.DeepAsyncResponse;

/**
 * Schema builder for DEEP streaming responses: symbol, message type and sequence number,
 * followed by any additional fields.
 */
public class DeepResponseSchemaBuilder {

  private static final String FIELD_SEQ = "Seq";
  private static final String FIELD_MESSAGE_TYPE = "MessageType";
  private static final String FIELD_SYMBOL = "Symbol";

  public static Schema getSchema(String name, List<Schema.Field> addFields) {
    List<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_MESSAGE_TYPE, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_SEQ, CompleteDataType.forLong()));
    // A null addFields list is accepted and yields a schema with only the three header fields, the
    // same result as an empty list.
    if (addFields != null) {
      fields.addAll(addFields);
    }
    return new Schema(name, fields);
  }

  /**
   * The tuple must come from a schema that has the Symbol, MessageType and Seq fields, such as one
   * returned by getSchema. The message type goes through setStringWithEnum rather than setString.
   */
  public static void fillDeepResponseTuple(Tuple tuple, DeepAsyncResponse<?> data)
      throws NullValueException, TupleException {
    setString(tuple, FIELD_SYMBOL, data.getSymbol());
    setStringWithEnum(tuple, FIELD_MESSAGE_TYPE, data.getMessageType());
    setLong(tuple, FIELD_SEQ, data.getSeq());
  }


}
