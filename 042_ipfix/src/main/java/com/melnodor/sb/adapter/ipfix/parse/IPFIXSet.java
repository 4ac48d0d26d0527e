/*
 * Parses one IPFIX set from a message buffer into a tuple holding the set header and either
 * template records, options template records or data records. Template and options template sets
 * are decoded into a map kept by this instance and keyed by template id. Later data sets look
 * their template up there, so a template must arrive in an earlier set or message handled by the
 * same IPFIXSet before its data can be decoded. The set body is sliced off the buffer and the
 * caller's buffer is then moved to the set's end, so parse can be called again for the next set.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPFIXSet
{
  private static final String FIELD_HEADER = "Header";
  private static final String FIELD_TEMPLATE_RECORDS = "TemplateRecords";
  private static final String FIELD_DATA_RECORDS = "DataRecords";
  private static final String FIELD_OPTIONS_TEMPLATE_RECORDS = "OptionsTemplateRecords";

  /**
   * Set ids 2 and 3 mark template and options template sets. Any other id is treated as the
   * template id of a data set.
   */
  private static final int TEMPLATE_SET_TYPE = 2;
  private static final int OPTIONS_TEMPLATE_SET_TYPE = 3;

  private Schema schema;
  /**
   * Kept across calls. Template and options template records both land here, and a later
   * definition with the same id replaces the earlier one.
   */
  private Map<Integer, Tuple> templateTuples = new HashMap<Integer, Tuple>();
  private IPFIXRecord ipfixRecord;
  private IPFIXParserOptions parserOptions;

  public IPFIXSet(IPFIXParserOptions parserOptions){
    this.parserOptions = parserOptions;
    ipfixRecord = new IPFIXRecord(this.parserOptions);
  }

  public Tuple parse(ByteBuffer byteBuffer, Tuple messageHeaderTuple) throws NullValueException, TupleException
  {
    // Returns null without reading anything when fewer than the 4 header bytes remain.
    if(byteBuffer.remaining() < IPFIXSetHeader.HEADER_BYTE_SIZE) {
      parserOptions.getStatusPort().getLogger().warn("Packet {} sets could not be parsed due not enough data to parse a set header",
          IPFIXHeader.getSequenceNumber(messageHeaderTuple));
      parserOptions.getStatusPort().onStatus("Parse Error", new String[]{
          "Error", "Packet sets could not be parsed due not enough data to parse a set header",
          "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(messageHeaderTuple)
      });
      return null;
    }
    Tuple tuple = getSchema().createTuple();
    Tuple headerTuple = tuple.getAllocatedTuple(FIELD_HEADER);

    int currentPos = byteBuffer.position();
    IPFIXSetHeader.parse(byteBuffer, headerTuple);
    int templateId = IPFIXSetHeader.getId(headerTuple);
    int length = IPFIXSetHeader.getLength(headerTuple);
    // The set length includes the 4 header bytes. A set starting at position 20 with length 48
    // ends at 68 and has a 44-byte body.
    int setEndPos = currentPos + length;

    ByteBuffer templateByteBuffer = null;
    // A length of 4 or less leaves no body. Null is returned and the buffer stays just after the
    // header.
    if(length - IPFIXSetHeader.HEADER_BYTE_SIZE <= 0) {
      parserOptions.getStatusPort().getLogger().warn("Packet {} could not be parsed due invalid length {}",
          IPFIXHeader.getSequenceNumber(messageHeaderTuple), (length - IPFIXSetHeader.HEADER_BYTE_SIZE));
      parserOptions.getStatusPort().onStatus("Parse Error", new String[]{
          "Error", "Invalid Packet Length",
          "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(messageHeaderTuple),
          "Length", "" + (length - IPFIXSetHeader.HEADER_BYTE_SIZE)
      });
      return null;
    }
    // The same outcome applies when the declared body runs past the end of the buffer.
    if(byteBuffer.remaining() < (length - IPFIXSetHeader.HEADER_BYTE_SIZE)) {
      parserOptions.getStatusPort().getLogger().warn("Packet {} could not be parsed due to not enough data with length {} and remaining {}",
          IPFIXHeader.getSequenceNumber(messageHeaderTuple), length, byteBuffer.remaining());
      parserOptions.getStatusPort().onStatus("Parse Error", new String[]{
          "Error", "Invalid Packet Length",
          "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(messageHeaderTuple),
          "Length", "" + length,
          "Remaining", "" + byteBuffer.remaining()
      });
      return null;
    }
    try {
      // The body becomes its own slice, so record parsers cannot read past the set end even if a
      // record is malformed.
      templateByteBuffer = ParseUtil.getByteBuffer(byteBuffer, length - IPFIXSetHeader.HEADER_BYTE_SIZE);
      if(templateByteBuffer.remaining() < length - IPFIXSetHeader.HEADER_BYTE_SIZE) {
        parserOptions.getStatusPort().getLogger().warn("Packet {} could not be parsed due to not enough data with length {} and remaining {}",
            IPFIXHeader.getSequenceNumber(messageHeaderTuple), length - IPFIXSetHeader.HEADER_BYTE_SIZE, templateByteBuffer.remaining());
        parserOptions.getStatusPort().onStatus("Parse Error", new String[]{
            "Error", "Invalid Packet Length",
            "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(messageHeaderTuple),
            "Length", "" + (length - IPFIXSetHeader.HEADER_BYTE_SIZE),
            "Remaining", "" + templateByteBuffer.remaining()
        });
        return null;
      }
      if (templateId == TEMPLATE_SET_TYPE) {
        tuple.setList(FIELD_TEMPLATE_RECORDS, IPFIXTemplateRecord.parse(templateByteBuffer, templateTuples, parserOptions));
      }
      else if (templateId == OPTIONS_TEMPLATE_SET_TYPE) {
        tuple.setList(FIELD_OPTIONS_TEMPLATE_RECORDS, IPFIXOptionsTemplateRecord.parse(templateByteBuffer, templateTuples, parserOptions));
      }
      else {
        Tuple templateTuple = templateTuples.get(templateId);
        if (templateTuple != null) {
          List<Tuple> dataRecordTuples = new ArrayList<Tuple>();
          // Each pass parses one record into a fresh tuple. When the trailing bytes are too short
          // for another record, the false result ends the loop.
          while(templateByteBuffer.hasRemaining()) {
            Tuple dataRecordTuple = ipfixRecord.getSchema().createTuple();
            // The list holds only the template used by this set, and it is set again on each pass.
            if (parserOptions.getOutputTemplateWithData()) {
              if (IPFIXOptionsTemplateRecord.isOptionsTemplateRecord(templateTuple)) {
                tuple.setList(FIELD_OPTIONS_TEMPLATE_RECORDS, Arrays.asList(templateTuple));
              }
              else {
                tuple.setList(FIELD_TEMPLATE_RECORDS, Arrays.asList(templateTuple));
              }
            }
            int recordStartPos = templateByteBuffer.position();
           if (!ipfixRecord.parse(templateByteBuffer, dataRecordTuple, templateTuple)) {
             break; //buffer length check failed
           }
            // Without this check, a template whose fields consume nothing would keep hasRemaining
            // true and the loop would never end.
            if (templateByteBuffer.position() == recordStartPos) {
              break; //template describes records that occupy no bytes
            }
            dataRecordTuples.add(dataRecordTuple);
          }
          tuple.setList(FIELD_DATA_RECORDS, dataRecordTuples);
        }
        else {
          // A data set whose template has not been seen yet is skipped, and the returned tuple
          // then holds only the header.
          if (parserOptions.getStatusPort().getLogger().isDebugEnabled()) {
            parserOptions.getStatusPort().getLogger().debug(
                "Packet {} could not be parsed due to missing template {}",
                IPFIXHeader.getSequenceNumber(messageHeaderTuple), templateId);
          }
        }
      }
    }
    catch(BufferUnderflowException e) {
      // An underflow while decoding is reported, but the partly filled tuple is still returned.
      parserOptions.getStatusPort().getLogger().error(
          Msg.format("Packet: {0,number} template: {1,number} length: {2,number} Remaining: {3,number} could not be parsed: {4}",
              IPFIXHeader.getSequenceNumber(messageHeaderTuple), templateId, length, 
              templateByteBuffer.remaining(), e.getMessage()), e);
      parserOptions.getStatusPort().onStatus("Parse Error", new String[] {
          "Error", e.getMessage(),
          "SequenceNumber", "" + IPFIXHeader.getSequenceNumber(messageHeaderTuple),
          "Template", "" + templateId,
          "Length", "" + length,
          "Remaining", "" + templateByteBuffer.remaining()
      });
    }
    finally {
      // Always moves the caller's buffer to the declared set end, whatever the try consumed, so
      // the next set starts in the right place.
      byteBuffer.position(setEndPos);
    }
    return tuple;
  }

  /**
   * Reads the declared length, header bytes included, from a tuple built by parse.
   */
  public static int getLength(Tuple tuple) throws NullValueException, TupleException
  {
    return IPFIXSetHeader.getLength(tuple.getTuple(FIELD_HEADER));
  }

  /**
   * Built once. The data-record element type comes from IPFIXRecord's cached dictionary schema.
   */
  public Schema getSchema()
  {
    if (schema == null) {
      List<Schema.Field> fields = new ArrayList<Schema.Field>();
      fields.add(new Schema.Field(FIELD_HEADER, CompleteDataType.forTuple(IPFIXSetHeader.getSchema())));
      fields.add(new Schema.Field(FIELD_TEMPLATE_RECORDS, CompleteDataType.forList(CompleteDataType.forTuple(IPFIXTemplateRecord.getSchema()))));
      fields.add(new Schema.Field(FIELD_DATA_RECORDS, CompleteDataType.forList(CompleteDataType.forTuple(ipfixRecord.getSchema()))));
      fields.add(new Schema.Field(FIELD_OPTIONS_TEMPLATE_RECORDS, CompleteDataType.forList(CompleteDataType.forTuple(IPFIXOptionsTemplateRecord.getSchema()))));
      schema = new Schema("", fields);
    }
    return schema;
  }
}
