package com.melnodor.sb.adapter.serialize.avro;

import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.hdfs.common.FileUtil;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Utility for converting to/from Avro
 */
public class AvroUtil {

	/** File extension used for avro data files */
	public static final String  AVRO_DATA_FILE_EXTENSION = "avro";

	/**
	 * The field name for the key in the tuple representation of an Avro map schema
	 */
	public static final String FIELD_MAP_KEY = "key";

	/**
	 * The field name for the value in the tuple representation of an Avro map schema
	 */
	public static final String FIELD_MAP_VALUE = "value";


	/**
	 * Get an Avro schema from data (if it is binary) or schema file (if it is text schema definition)
	 * 
	 * @param resourceReader Resource reader
	 * @param fileURI Data file to use to generate the schema
	 * @param user User to run as
	 * @param configurationFiles Hadoop configuration files
	 * @param asResource True if the file is to be read as a resource
	 * 
	 * @return Avro schema
	 * 
	 * @throws Exception on error
	 */
	public static Schema getSchemaFromFile(IResourceReader resourceReader, String fileURI, String user, String[] configurationFiles, boolean asResource)
			throws Exception {
		Path path = FileUtil.getPathFromFile(resourceReader, fileURI, asResource);
		FileSystem file = FileUtil.getFileSystem(path, user, configurationFiles);
		String extension = FilenameUtils.getExtension(path.getName().toString());
		// The extension check is exact and case-sensitive: "events.avro" is read as an Avro data
		// file with its embedded schema, while "events.AVRO" or "events.avsc" is parsed as a JSON
		// schema definition.
		try (InputStream inputStream = file.open(path)) {
			return getSchemaFromInputStream(inputStream, extension.equals(AVRO_DATA_FILE_EXTENSION));
		}
	}

	/**
	 * Get an Avro schema from data (if it is binary) or schema file (if it is text schema definition)
	 * 
	 * @param inputstream Stream forming data file
	 * @param filename Filename for extension calculation (used for avro data file)
	 * 
	 * @return Avro schema
	 * 
	 * @throws IOException on error
	 */
	public static Schema getSchemaFromFile(InputStream inputstream, String filename)
			throws IOException {
		String extension = FilenameUtils.getExtension(filename);
		// The filename is only used for its extension. A name without one gives an empty
		// extension, so the stream is parsed as a text schema.
		return getSchemaFromInputStream(inputstream, extension.equals(AVRO_DATA_FILE_EXTENSION));		
	}

	/**
	 * Get an Avro schema from data (if it is binary) or schema file (if it is text schema definition)
	 * 
	 * @param inputstream Data file to use to generate the schema
	 * @param datafile True if this is a data file with schema, false if it is a text schema file
	 * 
	 * @return Avro schema
	 * 
	 * @throws IOException on error
	 */
	public static Schema getSchemaFromInputStream(InputStream inputstream, boolean datafile)
			throws IOException {

		Schema schema = null;

		// data file has schema in it, schema file is ready for parsing
		if (datafile) {
			DataFileStream<Object> fileStream = null;
			try {
				// The DataFileStream constructor reads the file header, so the schema is available
				// without reading any records. If the header is not valid Avro, the constructor
				// throws, fileStream stays null and the finally block has nothing to close.
				fileStream = new DataFileStream<Object>(inputstream, new GenericDatumReader<Object>());
				schema = fileStream.getSchema();
			}
			finally {
				if (fileStream != null) {
					// Closing the DataFileStream also closes the stream that was passed in, so the
					// caller must not reuse it.
					fileStream.close();
				}
			}			
		}
		else {
			// The whole stream is parsed as one JSON schema definition. Any text that is not a
			// valid schema throws from the parser.
			schema = new Schema.Parser().parse(inputstream);
		}

		return schema;
	}

	/**
	 * Get a schema from a string representation of the schema
	 * 
	 * @param stringSchema Avro schema as a string
	 * @return Avro schema object
	 */
	public static Schema getSchemaFromString(String stringSchema) {
		return new Schema.Parser().parse(stringSchema);		
	}

	/**
	 * Avro map keys are always strings, so the key field is always string and only the value type
	 * is converted.
	 */
	public static com.melnodor.sb.Schema createMapSchema(Schema fieldSchema, boolean includeSchemaName) {
		return new com.melnodor.sb.Schema("",
				new com.melnodor.sb.Schema.Field[] {
				new com.melnodor.sb.Schema.Field(FIELD_MAP_KEY, CompleteDataType.forString()),
				new com.melnodor.sb.Schema.Field(FIELD_MAP_VALUE, getCompletedDataType(fieldSchema.getValueType(), includeSchemaName))});
	}

	/**
	 * Get the StreamBase complete data type for the Avro schema
	 * 
	 * @param fieldSchema Avro schema to convert
	 * @param includeSchemaName Should schema names be included in names
	 * 
	 * @return Complete data type for the Avro schema or null if there is no type
	 * conversion for the Avro schema
	 */
	private static CompleteDataType getCompletedDataType(Schema fieldSchema, boolean includeSchemaName) {
		Type type = fieldSchema.getType();
		switch(type) {
		case ARRAY:
			if (getCompletedDataType(fieldSchema.getElementType(), includeSchemaName) == null) {
				return null;
			}
			return CompleteDataType.forList(getCompletedDataType(fieldSchema.getElementType(), includeSchemaName));			
		case BOOLEAN:
			return CompleteDataType.forBoolean();
		case BYTES:
		case FIXED:
			return CompleteDataType.forBlob();
		case DOUBLE:
		case FLOAT:
			// Float is widened to double, so writing the schema back out produces a double and not
			// a float.
			return CompleteDataType.forDouble();
		case INT:
			return CompleteDataType.forInt();
		case LONG:
			return CompleteDataType.forLong();
		case MAP:			
			// An Avro map becomes a list of key/value tuples, one per entry. createAvroSchema
			// turns a list of two-field tuples named "key" and "value" back into a map.
			if (getCompletedDataType(fieldSchema.getValueType(), includeSchemaName) == null) {
				return null;
			}
			return CompleteDataType.forList(CompleteDataType.forTuple(createMapSchema(fieldSchema, includeSchemaName)));
		case RECORD:
			return CompleteDataType.forTuple(createSBSchema(fieldSchema, includeSchemaName));
		case STRING:
		// Enum values are carried as their symbol strings, so the set of allowed symbols is lost.
		case ENUM:
			return CompleteDataType.forString();
		case NULL:
			// A null type has no StreamBase equivalent, so callers drop the field.
			return null;
		case UNION:
			// Only a single-type union or a union of null with one type converts. Any other union
			// falls through to default and returns null.
			Schema unionSchema = getUnionDataType(fieldSchema);
			if (unionSchema != null) {
				return getCompletedDataType(unionSchema, includeSchemaName);
			}
		default:
			break;
		}

		return null;
	}

	/**
	 * If this schema is a union that effectively only supports a single type, return
	 * the type object.  This will return null but can also return the "null" type.
	 * Restriction on the types allows is at the moment, this can be removed and more
	 * generic types allowed.
	 * 
	 * @param fieldSchema Avro schema
	 * @return Single type that the union of types forms (a value of union type will have
	 * this type when it is not null)
	 */
	public static Schema getUnionDataType(Schema fieldSchema) {
		// if it is not a union, this is easy
		if (!fieldSchema.getType().equals(Type.UNION)) {
			return null;
		}

		// if no types in a union, we can't do anything with it
		List<Schema> types = fieldSchema.getTypes();
		if (types.size() == 0) {
			return null;
		}
		// if a single type, use that type
		else if (types.size() == 1) {
			// A one-member union returns that member even when it is itself the null type.
			return types.get(0);
		}

		// for more than two types, too complex at the moment 
		if (types.size() != 2) {
			return null;
		}
		// if one of them is a null type, we can deal with it if it is with 
		// another type
		else {
			// Examples: ["null","string"] gives string; ["int","string"] gives null;
			// ["null","null"] gives null through realItem = -1.
			if (types.get(0).getType().equals(Type.NULL) || types.get(1).getType().equals(Type.NULL)) {
				int realItem = !types.get(0).getType().equals(Type.NULL)?0:
					!types.get(1).getType().equals(Type.NULL)?1:-1;
					if (realItem >= 0) {
						return types.get(realItem);
					}
					else {
						return null;
					}
			}
			else {
				return null;
			}
		}		
	}

	/**
	 * Create a tuple schema in StreamBase from an Avro schema.  Errors are likely to be found
	 * converting basic data types from one schema to another, which will cause problems when
	 * reading or generating tuples using this schema.
	 * 
	 * @param schema Avro schema
	 * @param includeSchemaName True to include the schema name as a description of the tuple
	 * 
	 * @return StreamBase tuple schema
	 */
	public static com.melnodor.sb.Schema createSBSchema(Schema schema, boolean includeSchemaName) {

		if (!schema.getType().equals(Type.RECORD)) {
			throw new IllegalArgumentException("Avro schema must be a record.");
		}

		List<com.melnodor.sb.Schema.Field> fields = new ArrayList<com.melnodor.sb.Schema.Field>();

		for (Field field : schema.getFields()) {
			CompleteDataType completeDataType = getCompletedDataType(field.schema(), includeSchemaName);
			if (completeDataType != null) {
				// Fields whose type cannot be converted are left out, so the tuple schema can have
				// fewer fields than the Avro record.
				fields.add(new com.melnodor.sb.Schema.Field(field.name(), completeDataType));
			}
		}

		com.melnodor.sb.Schema sbSchema = new com.melnodor.sb.Schema(includeSchemaName?schema.getName():"", fields);

		// add extra information about schema
		if (includeSchemaName) {
			String description = "";			
			if (!Util.isEmpty(schema.getNamespace())) {
				description += "Namespace: " + schema.getNamespace() + System.lineSeparator();
			}			
			// Each present part ends with a line separator except Doc, which comes last. Namespace
			// "a.b" and name "R" with no doc give "Namespace: a.b", then "Full Name: a.b.R", each
			// on its own line.
			if (!Util.isEmpty(schema.getFullName())) {
				description += "Full Name: " + schema.getFullName() + System.lineSeparator();
			}			
			if (!Util.isEmpty(schema.getDoc())) {
				description += "Doc: " + schema.getDoc();
			}		
			sbSchema.setDescription(description);
		}

		return sbSchema;
	}

	/**
	 * Every converted type is wrapped in a union with null, at every nesting level, so null tuple
	 * values can be written. FUNCTION is stored as a string and TIMESTAMP as a long.
	 */
	private static Schema createAvroSchema(String fieldName, CompleteDataType completeDataType, String namespace) {
		switch(completeDataType.getDataType()) {		
		case STRING:
		case FUNCTION:
			return SchemaBuilder.builder().unionOf().nullType().and().stringType().endUnion();
		case BLOB:
			return SchemaBuilder.builder().unionOf().nullType().and().bytesType().endUnion();
		case BOOL:
			return SchemaBuilder.builder().unionOf().nullType().and().booleanType().endUnion();
		case INT:
			return SchemaBuilder.builder().unionOf().nullType().and().intType().endUnion();
		case TIMESTAMP:
		case LONG:
			return SchemaBuilder.builder().unionOf().nullType().and().longType().endUnion();
		case DOUBLE:
			return SchemaBuilder.builder().unionOf().nullType().and().doubleType().endUnion();
		case LIST:
			if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
				com.melnodor.sb.Schema tupleSchema = completeDataType.getElementType().getSchema();
				try {
					// A list of tuples with exactly the fields "key" and "value" becomes a
					// nullable map. The key type is not checked. A TupleException here is ignored
					// and the list is written as an array instead.
					if (tupleSchema.getFieldCount() == 2 && (tupleSchema.getField(FIELD_MAP_KEY) != null) && (tupleSchema.getField(FIELD_MAP_VALUE) != null)) {
						CompleteDataType valueCompleteDataType = tupleSchema.getField(FIELD_MAP_VALUE).getCompleteDataType();
						return SchemaBuilder.builder().unionOf().nullType().and().map().values(
								createAvroSchema(fieldName, valueCompleteDataType, namespace)).endUnion();
					}
				}
				catch (TupleException e) {
				}
			}
			return SchemaBuilder.builder().unionOf().nullType().and().array().items(
					createAvroSchema(fieldName, completeDataType.getElementType(), namespace)).endUnion();
		case TUPLE:
			com.melnodor.sb.Schema fieldSchema = completeDataType.getSchema();
			// A nested tuple becomes a record named after its field, in the namespace it is given:
			// the top-level record's for its own fields, and the full name of the enclosing record
			// for the records within, so two tuples of one name at different places differ.
			SchemaBuilder.FieldAssembler<Schema> recordSchema = SchemaBuilder.builder().record(fieldName).namespace(namespace).fields();
			for (com.melnodor.sb.Schema.Field subField : fieldSchema.getFields()) {
				Schema recordFieldSchema = createAvroSchema(subField.getName(), subField.getCompleteDataType(), Util.isEmpty(namespace) ? fieldName : namespace + "." + fieldName);
				if (recordFieldSchema != null) {
					recordSchema = recordSchema.name(subField.getName()).type(recordFieldSchema).noDefault();
				}
			}
			Schema schema = recordSchema.endRecord();			 
			return SchemaBuilder.builder().unionOf().nullType().and().type(schema).endUnion();
		default:
			// Types with no mapping return null, and both callers then leave the field out.
			return null;
		}		
	}

	/**
	 * Create Avro schema from a StreamBase schema.  Errors are likely to be found converting
	 * basic data types from one schema to another, which will cause problems when
	 * reading or generating tuples using this schema.
	 * 
	 * @param schema StreamBase schema to convert
	 * @param namespace Namespace for the schema
	 * 
	 * @return Avro schema
	 */
	public static Schema createAvroSchema(com.melnodor.sb.Schema schema, String namespace) {
		// An Avro record needs a name, so an unnamed StreamBase schema is written as a record
		// called "record".
		return createAvroSchema(schema, Util.isEmpty(schema.getName())?"record":schema.getName(), namespace);
	}

	/**
	 * Create Avro schema from a StreamBase schema.  Errors are likely to be found converting
	 * basic data types from one schema to another, which will cause problems when
	 * reading or generating tuples using this schema.
	 * 
	 * @param schema StreamBase schema to convert
	 * @param recordName Record name for the schema
	 * @param namespace Namespace for the schema
	 * 
	 * @return Avro schema
	 */
	public static Schema createAvroSchema(com.melnodor.sb.Schema schema, String recordName, String namespace) {

		// The top-level record itself is not wrapped in a null union; only its fields are.
		SchemaBuilder.FieldAssembler<org.apache.avro.Schema> avroSchema = SchemaBuilder.record(recordName).namespace(namespace).fields();
		for (com.melnodor.sb.Schema.Field field : schema.getFields()) {
			Schema fieldSchema = createAvroSchema(field.getName(), field.getCompleteDataType(), namespace);
			if (fieldSchema != null) {
				avroSchema = avroSchema.name(field.getName()).type(fieldSchema).noDefault();
			}
		}

		return avroSchema.endRecord();
	}
}
