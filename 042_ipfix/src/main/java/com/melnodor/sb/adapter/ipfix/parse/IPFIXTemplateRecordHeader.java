/*
 * Reads and describes the 4-byte template record header: an unsigned 16-bit template id followed
 * by an unsigned 16-bit field count.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;

public class IPFIXTemplateRecordHeader
{
  private static final String FIELD_TEMPLATE_ID = "TemplateId";
  private static final String FIELD_FIELD_COUNT = "FieldCount";

  private static Schema schema;

  /**
   * Consumes 4 bytes, and creates a tuple from this schema when null is passed.
   */
  public static Tuple parse(ByteBuffer byteBuffer, Tuple tuple) throws NullValueException, TupleException
  {
    if (tuple == null) {
      tuple = getSchema().createTuple();
    }
    tuple.setInt(FIELD_TEMPLATE_ID, ParseUtil.getUnsignedShort(byteBuffer));
    tuple.setInt(FIELD_FIELD_COUNT, ParseUtil.getUnsignedShort(byteBuffer));
    return tuple;
  }

  public static int getTemplateId(Tuple tuple) throws NullValueException, TupleException
  {
    return tuple.getInt(FIELD_TEMPLATE_ID);
  }

  /**
   * The count is as sent. IPFIXTemplateRecord may store fewer specifiers when the data ends first.
   */
  public static int getFieldCount(Tuple tuple) throws NullValueException, TupleException
  {
    return tuple.getInt(FIELD_FIELD_COUNT);
  }

  /**
   * Created on the first call and shared after that.
   */
  public static Schema getSchema()
  {
    if (schema == null) {
      schema = new Schema("",
          new Schema.Field(FIELD_TEMPLATE_ID, CompleteDataType.forInt()),
          new Schema.Field(FIELD_FIELD_COUNT, CompleteDataType.forInt()));
    }
    return schema;
  }
}
