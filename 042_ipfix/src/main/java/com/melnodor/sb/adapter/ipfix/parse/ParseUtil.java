/*
 * Unsigned integer readers and buffer-slicing helpers used by the IPFIX parsers. The readers
 * follow the buffer's byte order and advance its position unless they are given an index.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import java.nio.ByteBuffer;

public class ParseUtil
{
  public static short getUnsignedByte(ByteBuffer byteBuffer)
  {
    return (short) (byteBuffer.get() & 0x00FF);
  }

  /**
   * Masking widens the value without sign, so a raw short of -1 becomes 65535.
   */
  public static int getUnsignedShort(ByteBuffer byteBuffer, int index)
  {
    return byteBuffer.getShort(index) & 0xFFFF;
  }

  public static int getUnsignedShort(ByteBuffer byteBuffer)
  {
    return byteBuffer.getShort() & 0xFFFF;
  }

  public static long getUnsignedInt(ByteBuffer byteBuffer)
  {
    return byteBuffer.getInt() & 0xFFFFFFFFL;
  }

  public static long getUnsignedLong(ByteBuffer byteBuffer)
  {
    return byteBuffer.getLong() & 0xFFFFFFFFFFFFFFFFL;
  }
  
  /**
   * Peeks at the variable-length prefix without consuming it, by restoring the position with mark
   * and reset. This also replaces any mark set earlier.
   */
  public static int getVariableLength(ByteBuffer byteBuffer)
  {
    byteBuffer.mark();
    int length = getUnsignedByte(byteBuffer);
    if(length == 255) {
      length = getUnsignedShort(byteBuffer);
    }
    byteBuffer.reset();
    return length;
  }
  
  public static ByteBuffer getVariableLengthBytes(ByteBuffer byteBuffer)
  {
    // First byte is the length 0 - 254
    // If first byte is 0xFF then the next two bytes hold the length
    int length = getUnsignedByte(byteBuffer);
    if(length == 255) {
      length = getUnsignedShort(byteBuffer);
    }
    return ParseUtil.getByteBuffer(byteBuffer, length);
  }

  /**
   * Returns a view of the next length bytes that shares content with the source and keeps its byte
   * order, and moves the source past them. With position 10 and length 8, the slice covers bytes
   * 10 to 17 and the source ends at 18 with its limit restored. Returns null, leaving the source
   * untouched, when fewer bytes remain.
   */
  public static ByteBuffer getByteBuffer(ByteBuffer byteBuffer, int length)
  {
    if(byteBuffer.remaining() < length) {
      return null;
    }
    else {
      int newPosition = byteBuffer.position() + length;
      int limit = byteBuffer.limit();
      if(newPosition > limit) {
        newPosition = limit;
      }
      byteBuffer.limit(newPosition);
      ByteBuffer slice = byteBuffer.slice().order(byteBuffer.order());
      byteBuffer.limit(limit).position(newPosition);
      return slice;
    }
  }

}
