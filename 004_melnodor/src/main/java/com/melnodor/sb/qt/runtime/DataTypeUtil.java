/*
 * Infers a CompleteDataType from the runtime class of a Java value, for building named schema
 * fields from sample values. A tuple keeps its own schema, and a list takes its element type from
 * its first element.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.util.List;

public class DataTypeUtil {

  private DataTypeUtil() {
  }

  public static Schema.Field createField(String name, Object o) {
    return new Schema.Field(name, getCompleteDataType(o));
  }

  /**
   * A null value matches none of the instanceof checks and fails in the final branch when its
   * class is read.
   */
  public static CompleteDataType getCompleteDataType(Object o) {
    if (o instanceof Boolean) {
      return CompleteDataType.forBool();
    } else if (o instanceof Integer) {
      return CompleteDataType.forInt();
    } else if (o instanceof Long) {
      return CompleteDataType.forLong();
    } else if (o instanceof Double) {
      return CompleteDataType.forDouble();
    } else if (o instanceof Timestamp) {
      return CompleteDataType.forTimestamp();
    } else if (o instanceof String) {
      return CompleteDataType.forString();
    } else if (o instanceof ByteArrayView) {
      return CompleteDataType.forBlob();
    } else if (o instanceof Tuple) {
      Tuple t = (Tuple) o;
      return CompleteDataType.forTuple(t.getSchema());
    } else if (o instanceof List) {
      // Only the first element is inspected, so [1, 2L] is typed as a list of int and later
      // elements are never checked.
      List<?> l = (List) o;
      if (l.isEmpty()) {
        // An empty list has no element from which to infer a type.
        throw new RuntimeException("Cannot infer the type of an empty list");
      } else {
        CompleteDataType elemType = getCompleteDataType(l.get(0));
        return CompleteDataType.forList(elemType);
      }
    } else {
      throw new RuntimeException(Msg.format(
        "Object of type {0} not implemented in DataTypeUtil", new Object[]{o.getClass()}));
    }
  }
}
