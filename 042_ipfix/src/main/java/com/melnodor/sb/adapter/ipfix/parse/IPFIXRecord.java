/*
 * Decodes one IPFIX data record into a tuple by walking the field specifiers of its template. Each
 * field's bytes are sliced off the buffer and handed to the field type that the dictionary assigns
 * to that enterprise and entity. IPFIXSet calls it repeatedly on one set's body until the bytes
 * run out.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.ipfix.fieldtype.IPFIXFieldType;
import com.melnodor.sb.adapter.ipfix.fieldtype.IPFIXFieldTypeFillTupleException;
import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;
import java.util.List;

public class IPFIXRecord
{
  /**
   * A template field length equal to this value marks a variable-length field, whose real length
   * is prefixed to the value inside the record.
   */
  private static final int VARIABLE_LENGTH = 65535;

  private Schema schema;
  private IPFIXParserOptions parserOptions;

  public IPFIXRecord(IPFIXParserOptions parserOptions)
  {
    this.parserOptions = parserOptions;
  }

  /**
   * Parses one data record described by the given template into the tuple.
   * Returns false if the buffer does not hold enough data for a field.
   */
  public boolean parse(ByteBuffer byteBuffer, Tuple tuple, Tuple templateTuple)
      throws NullValueException, TupleException
  {
    // Options templates and ordinary templates keep their specifiers under different readers, so
    // the template's kind decides which one is used.
    List<Tuple> fieldSpecifierTuples;
    if (IPFIXOptionsTemplateRecord.isOptionsTemplateRecord(templateTuple)) {
      fieldSpecifierTuples = IPFIXOptionsTemplateRecord.getFieldSpecifiers(templateTuple);
    }
    else {
      fieldSpecifierTuples = IPFIXTemplateRecord.getFieldSpecifiers(templateTuple);
    }
    for (Tuple fieldSpecifierTuple : fieldSpecifierTuples) {
      int fieldLength = IPFIXFieldSpecifier.getFieldLength(fieldSpecifierTuple);
      int entityId = IPFIXFieldSpecifier.getEntityId(fieldSpecifierTuple);
      // Specifiers without the enterprise bit are looked up under enterprise 0.
      long enterpriseId = 0L;
      if (IPFIXFieldSpecifier.getEnterprise(fieldSpecifierTuple)) {
        enterpriseId = IPFIXFieldSpecifier.getEnterpriseNumber(fieldSpecifierTuple);
      }

      ByteBuffer elementByteBuffer;
      if(fieldLength == VARIABLE_LENGTH) {
        // Reads a length prefix: 0x05 gives 5 bytes, and 0xFF 0x01 0x2C gives 300. Null means the
        // prefix promised more bytes than remain. An empty buffer makes the prefix read throw
        // BufferUnderflowException, which IPFIXSet catches.
        elementByteBuffer = ParseUtil.getVariableLengthBytes(byteBuffer);
        if (elementByteBuffer == null) {
          parserOptions.getStatusPort().getLogger().warn(
              "Not enough data for variable length field enterpriseId {} entityId fieldLength",
              enterpriseId, entityId, fieldLength);
          // False tells IPFIXSet to stop reading records from this set, and IPFIXSet discards this
          // partly filled tuple.
          return false;
        }
      }
      else {
        if (byteBuffer.remaining() < fieldLength) {
          parserOptions.getStatusPort().getLogger().warn(
              "Not enough data for variable length field enterpriseId {} entityId fieldLength",
              enterpriseId, entityId, fieldLength);
          return false;
        }
        elementByteBuffer = ParseUtil.getByteBuffer(byteBuffer, fieldLength);
      }
      // The bytes were sliced before this lookup, so an unknown enterprise or entity still moves
      // the buffer past its value and later fields stay aligned.
      IPFIXEnterprise enterprise = parserOptions.getDictionary().get(enterpriseId);
      if (enterprise == null) {
        if (parserOptions.getStatusPort().getLogger().isTraceEnabled()) {
          parserOptions.getStatusPort().getLogger().trace(
              "Missing dictionary entry for enterprise {} entity {} " +
                  "when trying to parse fields for template {}",
              enterpriseId, entityId,
              IPFIXOptionsTemplateRecord.isOptionsTemplateRecord(templateTuple)
                  ? IPFIXOptionsTemplateRecord.getTemplateId(templateTuple)
                  : IPFIXTemplateRecord.getTemplateId(templateTuple));
        }
      }
      else {
        IPFIXEntity ipfixEntity = enterprise.get(entityId);
        if (ipfixEntity != null) {
          IPFIXFieldType fieldType = IPFIXFieldType.getFieldTypeMap().get(ipfixEntity.getDataType());
          // A zero-length value, or a data type with no registered field type, leaves the tuple
          // field unset.
          if (elementByteBuffer.hasRemaining() && fieldType != null) {
            try {
              // For variable-length fields the length passed here is the 65535 marker. The slice
              // itself carries the actual byte count.
              fieldType.fillTupleField(tuple, elementByteBuffer, ipfixEntity.getName(), fieldLength);
            }
            catch (IPFIXFieldTypeFillTupleException ex) {
              // A conversion failure is logged and reported but does not end the record; the
              // remaining fields are still parsed.
              parserOptions.getStatusPort().getLogger().error(
                  Msg.format("Error parsing element: {0} enterpriseId: {1,number} entityId: {2,number} error: {3}",
                      ipfixEntity.getName(), ipfixEntity.getEnterpriseId(), ipfixEntity.getId(), ex.getMessage()),
                  ex);
              parserOptions.getStatusPort().onStatus("Field Parse Error", new String[]{
                  "Error", ex.getMessage(),
                  "Element", ipfixEntity.getName(),
                  "EnterpriseId", "" + ipfixEntity.getEnterpriseId(),
                  "EntityId", "" + ipfixEntity.getId()
              });
            }
          }
        }
        else if (parserOptions.getStatusPort().getLogger().isTraceEnabled()) {
          parserOptions.getStatusPort().getLogger().trace(Msg.format("Missing dictionary elementId: {0,number} enterpriseId: {1,number}", entityId, enterpriseId));
        }
      }
    }
    return true;
  }

  /**
   * Built once from the dictionary and cached. Every data record tuple, and IPFIXSet's data-record
   * list type, uses this same schema.
   */
  public Schema getSchema()
  {
    if (schema == null) {
      schema = parserOptions.getDictionary().getSchema(parserOptions);
    }
    return schema;
  }

}
