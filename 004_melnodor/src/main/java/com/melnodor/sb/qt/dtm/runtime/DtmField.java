/*
 * Describes one field as both a Data Table Model slot (name and slot number) and a data class
 * field (optional field name, optional null-indicator field name and complete type). getSignature
 * turns the data class type into a JVM type descriptor, recursing into list element types. The
 * null-indicator name is the only state that can change after construction.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;

import java.util.Optional;

public class DtmField {

  private final String m_dtmFieldName; // Name in the Data Table Model
  private final int m_dtmSlotNumber; // Slot number in the Data Table Model
  private final boolean m_isPrimaryKey; // Is this the primary key
  private final Optional<String> m_dcbFieldName; // Data class field name
  /**
   * Not final, unlike the other fields, so clearDcbNullFieldName can empty it after construction.
   */
  private Optional<String> m_dbcNullFieldName; // Data class null-indicator field name
  private final CompleteDataType m_dcbType; // Type in the Data Class Builder

  DtmField(final String dtmFieldName, final int dtmSlotNumber, final boolean isPrimaryKey, final Optional<String> dbcFieldName,
      final Optional<String> dcbNullFieldName, final CompleteDataType completeDcbDataType) {
    m_dtmFieldName = dtmFieldName;
    m_dtmSlotNumber = dtmSlotNumber;
    m_isPrimaryKey = isPrimaryKey;
    m_dcbFieldName = dbcFieldName;
    m_dbcNullFieldName = dcbNullFieldName;
    m_dcbType = completeDcbDataType;
  }

  public String getDtmFieldName() {
    return m_dtmFieldName;
  }

  public Optional<String> getDcbFieldName() {
    return m_dcbFieldName;
  }

  public Optional<String> getDcbNullFieldName() {
    return m_dbcNullFieldName;
  }

  /**
   * Afterwards getDcbNullFieldName returns empty and toString prints "<empty>" for it.
   */
  void clearDcbNullFieldName() {
    m_dbcNullFieldName = Optional.empty();
  }

  public DataType getDcbDataType() {
    return m_dcbType.getDataType();
  }

  CompleteDataType getDcbCompleteDataType() {
    return m_dcbType;
  }

  public int getDtmSlotNumber() {
    return m_dtmSlotNumber;
  }

  boolean isPrimaryKey() {
    return m_isPrimaryKey;
  }

  /** JVM type signature of the field's data class type */
  public String getSignature() {
    return getSignature(getDcbCompleteDataType());
  }

  /**
   * Maps the type with a switch; any type not listed reaches default and throws AssertionError.
   * For example, LIST of LIST of INT gives "[" + "[" + "I" = "[[I".
   */
  private String getSignature(final CompleteDataType completeDataType) {

    String value = "BOGUS";
    switch (completeDataType.getDataType()) {
      case INT:
        value = "I";
        break;
      case LONG:
      case TIMESTAMP:
        value = "J";
        break;
      case DOUBLE:
        value = "D";
        break;
      case STRING:
        value = "Ljava/lang/String;";
        break;
      case BLOB:
        value = "Lcom/melnodor/sb/ByteArrayView;";
        break;
      case CAPTURE:
      case FUNCTION:
        value = "[B";
        break;
      // BOOL maps to the byte descriptor "B", not the boolean descriptor "Z".
      case BOOL:
        value = "B";
        break;
      case TUPLE:
        value = "[B";
        break;
      case LIST:
        // A list of BLOB elements maps to a single ByteArrayView descriptor, not to an array of
        // them.
        if (completeDataType.getElementType().getDataType() == DataType.BLOB) {
          value = "Lcom/melnodor/sb/ByteArrayView;";
        } else {
          value = "[" + getSignature(completeDataType.getElementType());
        }
        break;
      default:
        throw new AssertionError(completeDataType);
    }

    return value;
  }

  @Override
  public String toString() {
    // Calls getSignature, so toString also throws AssertionError for an unsupported type.
    return "DtmField [m_dtmFieldName=" + m_dtmFieldName + ", m_dcbFieldName=" + m_dcbFieldName.orElse("<empty>") + ", m_dbcNullFieldName=" + m_dbcNullFieldName.orElse("<empty>")
    + ", m_dcbType=" + m_dcbType + ", m_dtmSlotNumber=" + m_dtmSlotNumber + ", m_isPrimaryKey=" + m_isPrimaryKey + ", signature=" + getSignature() +"]";
  }
}
