/*
 * Decodes the template records in a template set body and stores each one in the caller's map by
 * template id, so IPFIXRecord can later read its field specifiers. Each specifier's enterprise and
 * entity are checked against the dictionary. A pair that is absent is logged and reported once,
 * and is then noted through the dictionary's missing-entity methods.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IPFIXTemplateRecord
{
  private static final String FIELD_HEADER = "Header";
  private static final String FIELD_FIELD_SPECIFIERS = "FieldSpecifiers";

  private static Schema schema;

  public static List<Tuple> parse(ByteBuffer byteBuffer, Map<Integer, Tuple> templateTuples,
                                  IPFIXParserOptions parserOptions)
      throws NullValueException, TupleException
  {
    List<Tuple> tuples = new ArrayList<Tuple>();
    // Loops until the body slice is exhausted. Each pass reads a 4-byte record header and then
    // that record's specifiers.
    while(byteBuffer.hasRemaining()) {
      Tuple tuple = getSchema().createTuple();
      Tuple headerTuple = tuple.getAllocatedTuple(FIELD_HEADER);
      IPFIXTemplateRecordHeader.parse(byteBuffer, headerTuple);
      int fieldCount  = IPFIXTemplateRecordHeader.getFieldCount(headerTuple);
      List<Tuple> fieldSpecifierTuples = new ArrayList<Tuple>();
      // Counts from 1 to the header's field count but stops early when the buffer runs out, so a
      // stored template can hold fewer specifiers than its count states.
      for (int i = 1; byteBuffer.hasRemaining() && i <= fieldCount; i++) {
        Tuple fieldSpecifierTuple = IPFIXFieldSpecifier.parse(byteBuffer);
        long enterpriseNumber = IPFIXFieldSpecifier.getEnterpriseNumber(fieldSpecifierTuple);
        int entityId = IPFIXFieldSpecifier.getEntityId(fieldSpecifierTuple);
        boolean existing = parserOptions.getDictionary().fieldExists(enterpriseNumber, entityId);
        // Because the pair is noted as missing, the warning and status event fire only the first
        // time each pair is seen.
        if(!existing && !parserOptions.getDictionary().isEntityAlreadyMissing(enterpriseNumber, entityId)) {
          parserOptions.getDictionary().addMissingEntity(enterpriseNumber, entityId);
          parserOptions.getStatusPort().getLogger().warn("Field with Enterprise Number {} and Entity Id {} not found in dictionary", enterpriseNumber, entityId);
          parserOptions.getStatusPort().onStatus("Missing Dictionary Field", new String[]{
              "EnterpriseId", "" + enterpriseNumber,
              "EntityId", "" + entityId}
          );
        }
        fieldSpecifierTuples.add(fieldSpecifierTuple);
      }
      tuple.setList(FIELD_FIELD_SPECIFIERS, fieldSpecifierTuples);
      // A template id seen again replaces the earlier definition in the shared map.
      templateTuples.put(IPFIXTemplateRecordHeader.getTemplateId(headerTuple), tuple);
      tuples.add(tuple);
    }
    return tuples;
  }

  /**
   * Returns the specifiers in wire order, which is the order in which IPFIXRecord reads the field
   * values.
   */
  public static List<Tuple> getFieldSpecifiers(Tuple templateTuple) throws NullValueException, TupleException
  {
    return templateTuple.getList(FIELD_FIELD_SPECIFIERS);
  }

  public static int getTemplateId(Tuple tuple) throws NullValueException, TupleException
  {
    return IPFIXTemplateRecordHeader.getTemplateId(tuple.getTuple(FIELD_HEADER));
  }

  public static Schema getSchema()
  {
    if (schema == null) {
      schema = new Schema("",
          new Schema.Field(FIELD_HEADER, CompleteDataType.forTuple(IPFIXTemplateRecordHeader.getSchema())),
          new Schema.Field(FIELD_FIELD_SPECIFIERS, CompleteDataType.forList(CompleteDataType.forTuple(IPFIXFieldSpecifier.getSchema()))));
    }
    return schema;
  }
}
