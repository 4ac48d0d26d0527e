package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for every IPFIX field decoder. Each subclass fixes a type name and the StreamBase type that
 * its decoded value is stored as.
 */
public abstract class IPFIXFieldType {
	
	private String name;
	private CompleteDataType completeDataType;
	/**
	 * Registry keyed by type name. It stays null until the first call to getFieldTypeMap builds
	 * it.
	 */
	private static Map<String, IPFIXFieldType> fieldTypeMap;

	/**
	 * Create an IPFIX field type, this holds the base information for an IPFIX field type
	 * 
	 * @param name which is a read-only name for the field type
	 * @param completeDataType which is a CompleteDataType, this tells what type the field should map to in the output schema
	 */	
	public IPFIXFieldType(String name, CompleteDataType completeDataType) {
		this.name = name;
		this.completeDataType = completeDataType;
	}
	
	/**
	 * getName will return the read-only string name for the IPFIX field type, this represents the IPFIX name 
	 * 
	 * @return
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * getCompleteDataType returns the complete data type for this output field type. This represents the StreamBase field type to put into the schema
	 * @return
	 */
	public CompleteDataType getCompleteDataType() {
		return completeDataType;
	}
	
	/**
	 * fillTupleField is used to extract the field from the Byte buffer and fill in the tuple
	 * 
	 * @param tuple which is the tuple to fill in
	 * @param bb which is the byteBuffer to read the field data from
	 * @param fieldName which is the field name to put into the tuple
	 * @param fieldLength which is the field length to read from the byte buffer
	 * @throws IPFIXFieldTypeFillTupleException
	 */
	public abstract void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName, int fieldLength) throws IPFIXFieldTypeFillTupleException;
	
	//The static Map that associates the field type with it's object
	
	/**
	 * getFieldTypeMap returns a Map of field type names to IPFIXFieldType classes. This is to provide the significance between the field type name and the class that handle
	 * the type
	 * 
	 * @return
	 */
	public static Map<String, IPFIXFieldType> getFieldTypeMap() {
		// Built lazily, so the built-in decoders exist only after the first lookup.
		if(fieldTypeMap == null) {
			createFieldTypeMap();
		}
		return fieldTypeMap;
	}
	
	protected static void createFieldTypeMap()  {
		// Replaces any existing map, so types added earlier through addFieldType are dropped
		// whenever this runs.
		fieldTypeMap = new HashMap<String, IPFIXFieldType>();
		addFieldType(new IPFIXFieldTypeBoolean());
		addFieldType(new IPFIXFieldTypeDateTimeMicroseconds());
		addFieldType(new IPFIXFieldTypeDateTimeMilliseconds());
		addFieldType(new IPFIXFieldTypeDateTimeNanoseconds());
		addFieldType(new IPFIXFieldTypeDateTimeSeconds());
		addFieldType(new IPFIXFieldTypeFloat32());
		addFieldType(new IPFIXFieldTypeFloat64());
		addFieldType(new IPFIXFieldTypeIPv4Address());
		addFieldType(new IPFIXFieldTypeIPv6Address());
		addFieldType(new IPFIXFieldTypeMacAddress());
		addFieldType(new IPFIXFieldTypeOctetArray());
		addFieldType(new IPFIXFieldTypeSigned16());
		addFieldType(new IPFIXFieldTypeSigned32());
		addFieldType(new IPFIXFieldTypeSigned64());
		addFieldType(new IPFIXFieldTypeSigned8());
		addFieldType(new IPFIXFieldTypeString());
		addFieldType(new IPFIXFieldTypeUnsigned16());
		addFieldType(new IPFIXFieldTypeUnsigned32());
		addFieldType(new IPFIXFieldTypeUnsigned64());
		addFieldType(new IPFIXFieldTypeUnsigned8());
	}
	
	/**
	 * addFieldType is needed to put any user created type to the field type map
	 * @param fieldType
	 */
	protected static void addFieldType(IPFIXFieldType fieldType) {
		// Keyed by name, so a type whose name is already present replaces the earlier entry. The
		// map is built first if it does not exist yet.
		getFieldTypeMap().put(fieldType.name, fieldType);
	}
}
