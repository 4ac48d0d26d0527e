package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Map;
import java.util.NavigableMap;

/**
 * Interface for HBase type mapping classes that are used with the HBase operators.
 */
public interface IHBaseSerializer {
	/**
	 * Returns true if serialize may be used on this column family.
	 * The intended use of this method is to enable or disable the use
	 * of a table method for a particular operator configuration. If this
	 * returns false, then serialize should throw an exception indicating
	 * that the use of the family used in the query is invalid with respect
	 * to the current serializer configuration.
	 * 
	 * @param family The column family for a table.
	 * @return true if the serializer supports this column family. Return false otherwise.
	 */
	public boolean canSerializeFamily(String family);

	/**
	 * Serialize the given tuple for insertion into HBase.
	 * 
	 * @param family The HBase table family. A typecheck exception should be thrown if the invalid value is specified.
	 * @param value Tuple to be serialized
	 * @return map of column names to the serialized value of the given tuple
	 * @throws StreamBaseException if an error occurs during serialization
	 */
	public Map<String, byte[]> serialize(String family, Tuple value) throws StreamBaseException;

	/**
	 * Deserialize cell values from the given table family into the given schema.
	 * 
	 * @param schema Schema to be deserialized into
	 * @param family The HBase table family
	 * @param value family/qualifier/timestamp/value map
	 * @param originUrlFieldIndex
	 *            index of the origin-url field for queryclient, -1 for
	 *            non-queryclient serializers
	 * @return Tuple containing the values specified by the given schema. Fields not found in the
	 * result should be set to NULL. Note: if a field is marked as withversions=true, then it must
	 * support a list of the same runtime type as the field.
	 * @throws StreamBaseException if an error occurs during deserialization
	 */
	public Tuple deserialize(Schema schema, String family,
			NavigableMap<byte[], NavigableMap<Long,byte[]>> value, int originUrlFieldIndex)
			throws StreamBaseException;

	/**
	 * Get the list of schemas mapped by table family. The result of this function call is determined by the
	 * particular serializer instance configuration for a particular operator instance.
	 * @param originUrlFieldIndex index of an additional origin-url field or -1 if no origin-url field has been added
	 * @return list of column family schemas mapped by family name
	 */
	public Map<String, Schema> getSchemas(int originUrlFieldIndex);
	
	/**
	 * Typecheck the given schema for serialization. Invalid family and/or schema types should throw
	 * a TypecheckException to inform the UI.
	 * @param family Column family to verify (i.e., check exists in the serializer instance)
	 * @param schema Schema to verify (i.e., check that the fields can be used for the configuration of the serializer)
	 * @throws TypecheckException if an error occurs when validating the input parameters
	 */
	public void typecheckSerialize(String family, Schema schema) throws TypecheckException;
}
