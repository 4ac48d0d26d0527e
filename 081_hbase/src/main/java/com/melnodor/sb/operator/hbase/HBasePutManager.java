/*
 * Writes one row to an HBase table for each inbound tuple, or for each element of a list-typed
 * data field. `put` picks the tuple or tuples to write, and `processPut` turns each one into a
 * single HBase `Put` keyed by the converted row id. That `Put` is filled by the first mode that
 * applies: the operator's field map, then a column-family list field, then the default where each
 * tuple-typed field is a family. Families the optional serializer claims are encoded as a batch
 * per family; all other values go through the `HBaseDataConverter` converters. Every failure is
 * logged through the operator's log/status manager and reported as a `false` return.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class HBasePutManager extends HBaseCommonManager
{
  /**
   * Cached from the first tuple seen and reused afterwards, so every later tuple must have the
   * same row id field in its schema.
   */
  private Field rowIdField = null;
  /**
   * Cached from the first column-family list element and reused afterwards, on the same terms as
   * `rowIdField`.
   */
  private Field valueField = null;

  public HBasePutManager()
  {
    super();
  }

  private HBasePutOperator getPutOperator()
  {
    return (HBasePutOperator) operator;
  }

  /**
   * Decides from the runtime schema of input port 0, not from the tuple's own values; an empty
   * data field name means the whole tuple is written.
   */
  public boolean isList(Tuple inputTuple) throws TupleException
  {
    // check if the data field is a list
    if (!Util.isEmpty(getPutOperator().getDataFieldName()))
      return getPutOperator().getRuntimeInputSchema(0).getField(getPutOperator().getDataFieldName()).getDataType() == DataType.LIST;

    return false;
  }

  /**
   * Perform the put operation on the inbound tuple to put a column value for the indicated row
   * 
   * @param inputTuple
   *          The inbound tuple
   * @return if the put operation was successful
   */
  public boolean put(Tuple inputTuple)
  {
    try
    {
      if (isList(inputTuple))
      {
        // Each list element is written as its own row, and the loop stops at the first failure, so
        // the elements before it stay written even though `false` is returned.
        List<?> tupleList = (List<?>) inputTuple.getList(getPutOperator().getDataFieldName());
        for (Object iterTuple : tupleList)
        {
          if (!processPut((Tuple) iterTuple))
            return false;
        }

        return true;
      }
      else if (!Util.isEmpty(getPutOperator().getDataFieldName()))
      {
        try
        {
          // A non-list data field is taken to hold a nested tuple, and that tuple replaces the
          // input for the rest of the put.
          inputTuple = inputTuple.getTuple(getPutOperator().getDataFieldName());
        }
        catch (Exception e)
        {
          getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Put", inputTuple.toString(), "Error getting sub tuple value from [" + getPutOperator().getDataFieldName() + "] field." , e);
          return false;
        }

        if (inputTuple == null)
        {
          getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Put", "", "The put operation requires a valid non-null tuple");
          return false;
        }
      }

      return processPut(inputTuple);
    }
    catch (Exception ex)
    {
      getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Put", inputTuple.toString(), "Error processing the input tuple: " + ex.getMessage(), ex);
    }

    return false;
  }

  private byte[] getRowIdBytes(Tuple inputTuple)
  {
    byte[] rowId = null;
    try
    {
      // get the data type of the row expression
      if (rowIdField == null)
        rowIdField = inputTuple.getSchema().getField(getPutOperator().getRowIdFieldName());

      // A null row id field gives `null` here, which the check below reports as an error instead
      // of writing a row with no key.
      rowId = inputTuple.isNull(getPutOperator().getRowIdFieldName()) ? null : HBaseDataConverter.converters.get(rowIdField).toHBaseField(inputTuple, rowIdField);
    }
    catch (Exception e)
    {
      getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Delete", inputTuple.toString(), "Error trying during put operation when getting rowId: " + e.getMessage(), e);
      return null;
    }

    if (rowId == null)
    {
      getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Get", inputTuple.toString(), "The value of rowId cannot be null or empty");
      return null;
    }

    return rowId;
  }

  private boolean processPut(Tuple inputTuple)
  {
    // Runs before any conversion, so a missing connection fails the tuple without reading it.
    if (!checkConnection("Put"))
      return false;

    // get the row id bytes
    byte[] rowId = getRowIdBytes(inputTuple);
    if (rowId == null)
      return false;

    try
    {
      // The table handle is opened for every tuple and closed in the `finally` below, even when
      // building or sending the `Put` throws.
      Table table = getConnection().getTable(TableName.valueOf(getPutOperator().getTableName()));
      IHBaseSerializer serializer = null;

      if (!Util.isEmpty(getPutOperator().getSerializerClass()))
      {
        // The serializer is created for each put when a serializer class is set; when it is
        // `null`, every value goes through the type converters.
        serializer = getPutOperator().createSerializer();
      }

      try
      {
        // add the column value
        Put put = new Put(rowId);

        // Only one mode fills the `Put`: a non-empty field map wins over the column-family list,
        // and the per-field mode is used only when neither is set.
        if (getPutOperator().getFieldMap() != null && getPutOperator().getFieldMap().length > 0)
        {
          // process the fieldMap mechanism to add data to the put operation
          processFieldMapPut(inputTuple, serializer, put);
        }
        else if (getPutOperator().isUsingColumnFamilyListData())
        {
          processColumnFamilyListDataPut(inputTuple, serializer, put);
        }
        // process the field mechanism to add data to the put operation
        else
          processFieldPut(inputTuple, serializer, put);

        table.put(put);

        return true;
      }
      finally
      {
        if (table != null)
          table.close();
      }
    }
    catch (Exception e)
    {
      getCommonOperator().getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Put", inputTuple.toString(), "Error during table put: " + e.getMessage(), e);
    }

    return false;
  }

  /**
   * Each top-level tuple field other than the row id field is a column family, and its sub-fields
   * are columns. For example, `{id string, cf1 (a int, b string)}` gives columns `cf1:a` and
   * `cf1:b`, while non-tuple fields such as a plain `double` are skipped.
   */
  private void processFieldPut(Tuple inputTuple, IHBaseSerializer serializer, Put put) throws StreamBaseException, TupleException, NullValueException
  {
    // iterate over the fields of the input tuple but ignore the row expression field
    for (Field columnField : inputTuple.getSchema().getFields())
    {
      // ensure the field is not the row expression field and the data type is a tuple
      if (columnField.getName().equals(getPutOperator().getRowIdFieldName()) || columnField.getDataType() != DataType.TUPLE)
        continue;

      // A family the serializer accepts is written as whatever qualifier/value map it returns,
      // instead of one column per sub-field.
      if (serializer != null && serializer.canSerializeFamily(columnField.getName()))
      {
        // serialize the tuple data
        Map<String, byte[]> serializedFields = serializer.serialize(columnField.getName(), inputTuple.getTuple(columnField));

        for (Entry<String, byte[]> serEntry : serializedFields.entrySet())
          put.addColumn(Bytes.toBytes(columnField.getName()), Bytes.toBytes(serEntry.getKey()), serEntry.getValue());
      }
      else
      {
        // iterate over the common columns tuple and add the column/value pairs
        Tuple columnTuple = inputTuple.getTuple(columnField);

        for (Field subField : columnTuple.getSchema().getFields())
        {
          byte[] columnValue = HBaseDataConverter.converters.get(subField).toHBaseField(columnTuple, subField);
          put.addColumn(Bytes.toBytes(columnField.getName()), Bytes.toBytes(subField.getName()), columnValue);
        }
      }
    }
  }

  /**
   * The list elements must have string fields `family` and `column` plus a `value` field. Elements
   * with a null or empty family or column are skipped.
   */
  private void processColumnFamilyListDataPut(Tuple inputTuple, IHBaseSerializer serializer, Put put) throws TupleException, NullValueException, StreamBaseException
  {
    List<?> listData = (List<?>) inputTuple.getList(getPutOperator().getColumnFamilyListField());

    // used in order to perform serialization on entire family
    Schema serializeTupleSchema = null;
    Map<String, List<Tuple>> serializeTupleMap = null;

    if (serializer != null)
    {
      // create a serialized tuple to add the column data to for batch serialization
      serializeTupleSchema = new Schema("", new Field[] { new Field("columns", CompleteDataType.forList(inputTuple.getSchema().getField(getPutOperator().getColumnFamilyListField().getName()).getElementType())) });
      serializeTupleMap = new HashMap<String, List<Tuple>>();
    }

    for (Object obj : listData)
    {
      Tuple tuple = (Tuple) obj;

      String columnFamily = tuple.isNull("family") ? "" : tuple.getString("family");
      String column = tuple.isNull("column") ? "" : tuple.getString("column");

      if (Util.isEmpty(columnFamily) || Util.isEmpty(column))
        continue;

      if (valueField == null)
        valueField = tuple.getSchema().getField("value");

      // Entries for serializable families are grouped per family rather than written at once. For
      // example, `[(cf1,a,1),(cf1,b,2),(cf2,c,3)]` with only `cf1` serializable puts two tuples
      // under `cf1` and writes `cf2:c` directly.
      if (serializer != null && serializer.canSerializeFamily(columnFamily) && serializeTupleSchema != null)
      {
        // add the serialized entry to the list for the family
        Tuple serializerTuple = serializeTupleSchema.getField("columns").getElementType().getSchema().createTuple();

        serializerTuple.setString("family", columnFamily);
        serializerTuple.setString("column", column);

        // copy the original value to the serialized tuple
        serializerTuple.setField("value", tuple.getField(valueField));

        List<Tuple> columnList = serializeTupleMap.get(columnFamily);
        if (columnList == null)
        {
          columnList = new ArrayList<Tuple>();
          serializeTupleMap.put(columnFamily, columnList);
        }

        columnList.add(serializerTuple);
      }
      else
      {
        byte[] columnValue = HBaseDataConverter.converters.get(valueField).toHBaseField(tuple, valueField);
        put.addColumn(Bytes.toBytes(columnFamily), Bytes.toBytes(column), columnValue);
      }
    }

    // Each family is serialized once, with all its entries gathered into one `columns` list, and
    // every returned qualifier is added under that family.
    if (serializer != null && serializeTupleSchema != null && serializeTupleMap != null && serializeTupleMap.size() > 0)
    {
      // iterate over each serialized tuple per column family and get the data to place in the put
      for (Entry<String, List<Tuple>> ent : serializeTupleMap.entrySet())
      {
        Tuple serializedTuple = serializeTupleSchema.createTuple();
        serializedTuple.setList("columns", ent.getValue());

        Map<String, byte[]> serializedFields = serializer.serialize(ent.getKey(), serializedTuple);
        for (Entry<String, byte[]> serEntry : serializedFields.entrySet())
          put.addColumn(Bytes.toBytes(ent.getKey()), Bytes.toBytes(serEntry.getKey()), serEntry.getValue());
      }
    }
  }

  /**
   * Each field map row is `[family:column, inputFieldName]`, and a first part without a colon
   * throws. With a serializer, the fields of each serializable family are first gathered into one
   * ad-hoc tuple and serialized; the second loop then writes the remaining families through the
   * converters.
   */
  private void processFieldMapPut(Tuple inputTuple, IHBaseSerializer serializer, Put put) throws StreamBaseException
  {
    Schema inputSchema = inputTuple.getSchema();

    if (serializer != null)
    {
      // create a map of column family (map name)
      // map of each field name in the columnfamily to value (map name/value pairs)
      Map<String, Map<Field, Object>> serializeFieldMap = new HashMap<String, Map<Field, Object>>();

      // iterate over each field in the fieldmap and build the serializer map
      for (int i = 0; i < getPutOperator().getFieldMap().length; ++i)
      {
        // For example, `cf1:price` splits into family `cf1` and column `price`.
        List<String> columnNameAndFamily = Util.split(":", getPutOperator().getFieldMap()[i][0]);

        if (columnNameAndFamily.size() < 2)
          throw new StreamBaseException("Error getting family and column from the supplied field [" + getPutOperator().getFieldMap()[i][0] + "], make sure the family and column are separated by a :");

        String columnFamily = columnNameAndFamily.get(0);
        String columnName = columnNameAndFamily.get(1);
        if (serializer.canSerializeFamily(columnFamily))
        {
          Map<Field, Object> serializeValueMap = serializeFieldMap.get(columnFamily);

          if (serializeValueMap == null)
          {
            serializeValueMap = new HashMap<Field, Object>();
            serializeFieldMap.put(columnFamily, serializeValueMap);
          }

          // generate the tuple to serialize
          serializeValueMap.put(new Field(columnName, inputSchema.getField(getPutOperator().getFieldMap()[i][1]).getCompleteDataType()), inputTuple.getField(getPutOperator().getFieldMap()[i][1]));
        }
      }

      for (Entry<String, Map<Field, Object>> mapEntry : serializeFieldMap.entrySet())
      {
        // The field order of this schema follows the `HashMap` key set, not the order of the field
        // map.
        Schema schema = new Schema("", mapEntry.getValue().keySet().toArray(new Field[0]));
        Tuple tuple = schema.createTuple();

        for (Entry<Field, Object> valueEntry : mapEntry.getValue().entrySet())
          tuple.setField(valueEntry.getKey().getName(), valueEntry.getValue());

        Map<String, byte[]> serializedFields = serializer.serialize(mapEntry.getKey(), tuple);

        // A `null` result from the serializer adds no columns for that family.
        if (serializedFields != null)
        {
          for (Entry<String, byte[]> serEntry : serializedFields.entrySet())
            put.addColumn(Bytes.toBytes(mapEntry.getKey()), Bytes.toBytes(serEntry.getKey()), serEntry.getValue());
        }
      }
    }
    for (int i = 0; i < getPutOperator().getFieldMap().length; ++i)
    {
      List<String> columnNameAndFamily = Util.split(":", getPutOperator().getFieldMap()[i][0]);
      if (columnNameAndFamily.size() < 2)
        throw new StreamBaseException("Error getting family and column from the supplied field [" + getPutOperator().getFieldMap()[i][0] + "], make sure the family and column are separated by a :");
  
      // This skip mirrors the test used in the first pass, so each mapped field is written exactly
      // once, either serialized or converted.
      if (serializer != null && serializer.canSerializeFamily(columnNameAndFamily.get(0)))
        continue;
  
      Field columnField = inputSchema.getField(getPutOperator().getFieldMap()[i][1]);
  
      put.addColumn(Bytes.toBytes(columnNameAndFamily.get(0)), Bytes.toBytes(columnNameAndFamily.get(1)), HBaseDataConverter.converters.get(columnField).toHBaseField(inputTuple, columnField));
    }
  }
}
