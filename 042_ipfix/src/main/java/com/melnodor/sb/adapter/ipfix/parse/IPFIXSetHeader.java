/*
 * Reads and describes the 4-byte IPFIX set header: an unsigned 16-bit set id followed by an
 * unsigned 16-bit set length.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;

public class IPFIXSetHeader
{
  private static final String FIELD_ID = "Id";
  private static final String FIELD_LENGTH = "Length";

  public static final int LENGTH_FIELD_POS = 2;
  public static final int HEADER_BYTE_SIZE = 4;
  private static Schema schema;

  /**
   * Consumes 4 bytes. A null tuple is replaced by a new one from this schema; otherwise the given
   * tuple is filled and returned.
   */
  public static Tuple parse(ByteBuffer byteBuffer, Tuple tuple) throws NullValueException, TupleException
  {
    if (tuple == null) {
      tuple = getSchema().createTuple();
    }
    tuple.setInt(FIELD_ID, ParseUtil.getUnsignedShort(byteBuffer));
    tuple.setInt(FIELD_LENGTH, ParseUtil.getUnsignedShort(byteBuffer));
    return tuple;
  }

  /**
   * Peeks at the length at an absolute index 2 bytes past the current position, without moving the
   * buffer.
   */
  public static int getLength(ByteBuffer byteBuffer)
  {
    return ParseUtil.getUnsignedShort(byteBuffer, byteBuffer.position() + LENGTH_FIELD_POS);
  }

  public static int getLength(Tuple tuple) throws NullValueException, TupleException
  {
    return tuple.getInt(FIELD_LENGTH);
  }

  public static int getId(Tuple tuple) throws NullValueException, TupleException
  {
    return tuple.getInt(FIELD_ID);
  }

  /**
   * Created on the first call and shared by all later callers.
   */
  public static Schema getSchema()
  {
    if (schema == null) {
      schema = new Schema("",
          new Schema.Field(FIELD_ID, CompleteDataType.forInt()),
          new Schema.Field(FIELD_LENGTH, CompleteDataType.forInt()));
    }
    return schema;
  }

}
