/*
 * Static factories for the StreamBase schemas used with Kinesis: the input schema of a record to
 * publish, a list wrapper around it, plain and producer status schemas, and data and control
 * schemas for consuming. Each call builds a new Schema from the field-name constants. The producer
 * adapter's hasField checks compare against these same names.
 */
package com.melnodor.sb.adapter.kinesis;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.Util;

/**
 * Contains various helper methods to create schema.
 */
public class SchemaHelper {

	public static final String	FIELD_INPUT_TUPLE						= "inputTuple";
	public static final String	FIELD_STATUS							= "status";
	public static final String	FIELD_MESSAGE							= "message";
	
	public static final String  FIELD_KINESIS_DATA                      = "kinesisData";
	// data schema related
	public final static String	FIELD_DATA								= "data";
	public final static String	FIELD_PARTITION_KEY						= "partitionKey";
	public final static String	FIELD_EXPLICIT_HASH_KEY					= "explictHashKey";
	public final static String  FIELD_SEQUENCE_NUMBER_FOR_ORDERING      = "sequenceNumberForOrdering";

	
	/**
	 * Field names and status values used by the consumer-side schemas.
	 */
	public static String	FIELD_SEQUENCE_NUMBER                       = "sequenceNumber";
	public static String	FIELD_SUB_SEQUENCE_NUMBER                   = "subSequenceNumber";
	public static String	FIELD_COMMAND                               = "command";
	public static String	FIELD_DATA_RETRIEVAL_POLICY                 = "dataRetrievalpolicy";
	public static String	STATUS_ERROR                                = "Error";
	public static String	STATUS_INFO                                 = "Info";
	
	/**
	 * Wraps the single data schema as a list of tuples under kinesisData, so one input tuple can
	 * carry many records. The schema is named mainName plus DataInputSchema, or gets an empty name
	 * when mainName is empty.
	 */
	static Schema createDataSchema(String mainName) {
		return new Schema( //
				Util.isEmpty(mainName) ? "" : mainName + "DataInputSchema", //
				new Field( //
						FIELD_KINESIS_DATA,//
						CompleteDataType.forList(CompleteDataType.forTuple(createSingleDataSchema()))));
	}
	
	/**
	 * data is a blob and the three key fields are strings. The adapter's typecheck validates its
	 * input against this schema, and getProposedInputSchemas offers it.
	 */
	public final static Schema createSingleDataSchema() {
		final Field	data = new Field(FIELD_DATA, null, CompleteDataType.forBlob());
		final Field sequenceNumberForOrder = new Field(FIELD_SEQUENCE_NUMBER_FOR_ORDERING, null, CompleteDataType.forString());
		final Field	partitionKey = new Field(FIELD_PARTITION_KEY, null, CompleteDataType.forString());
		final Field	hashKey = new Field( FIELD_EXPLICIT_HASH_KEY, null, CompleteDataType.forString());
		final Field [] fields = {data, sequenceNumberForOrder, partitionKey,	hashKey};
		return new Schema("singleDataSchema",  fields);
	}

	/*
	 * Returns StreamBase schema for the output.
	 */
	public final static Schema createStatusSchema() {
		final Field[]	fields = { //
				new Field(FIELD_STATUS, null, CompleteDataType.forString()),
				new Field(FIELD_MESSAGE, null, CompleteDataType.forString()),
				};
		return new Schema("StatusSchema", fields);
	}
	/**
	 * Has the same two fields as createStatusSchema plus inputTuple, whose type is the given input
	 * schema, so a status tuple can hold the failing input tuple.
	 */
	public final static Schema createProducerStatusSchema(final Schema inSch) {
		final Field[]	fields = { //
				new Field(FIELD_STATUS, null, CompleteDataType.forString()),
				new Field(FIELD_MESSAGE, null, CompleteDataType.forString()),
				new Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
				};
		return new Schema("StatusSchema", fields);
	}

	/**
	 * Mirrors the publish schema for received records, adding a string sequence number and a long
	 * sub-sequence number, and drops sequenceNumberForOrdering.
	 */
	public final static Schema createConsumerDataSchema() {
		final Field	FIELD_SEQUENCE = new Field( FIELD_SEQUENCE_NUMBER, null, //
		            		CompleteDataType.forString());
		final Field	FIELD_SUB_SEQUENCE = new Field( FIELD_SUB_SEQUENCE_NUMBER, null, //
		            		CompleteDataType.forLong());
		final Field	data = new Field(FIELD_DATA, null, //
					CompleteDataType.forBlob());
		
		final Field	FIELD_PARTITIONKEY = new Field( FIELD_PARTITION_KEY, null, //
                    CompleteDataType.forString());

		final Field	FIELD_EXPLICITHASHKEY = new Field( FIELD_EXPLICIT_HASH_KEY, null, //
								CompleteDataType.forString());
		final Field [] fields = {FIELD_SEQUENCE, FIELD_SUB_SEQUENCE, data, FIELD_PARTITIONKEY, FIELD_EXPLICITHASHKEY};
		return new Schema("consumerDataSchema",  fields);
	
	}
	
	/**
	 * command is a string and dataRetrievalpolicy is a long. The schema is named mainName plus
	 * consumerControlSchema, or gets an empty name when mainName is empty.
	 */
	public final static Schema createConsumerControlSchema(String mainName) {
		final Field	FIELD_COMMAND = new Field(SchemaHelper.FIELD_COMMAND, null, CompleteDataType.forString());
		final Field	FIELD_DATA_RETRIEVAL_POLICY = new Field( SchemaHelper.FIELD_DATA_RETRIEVAL_POLICY, null, CompleteDataType.forLong());

		final Field []  commandSchemaFields = new Field [] {
				FIELD_COMMAND,
				FIELD_DATA_RETRIEVAL_POLICY,
				};
		return new Schema( //
		                Util.isEmpty(mainName) ? "" : mainName + "consumerControlSchema",
						commandSchemaFields);

	}
}
