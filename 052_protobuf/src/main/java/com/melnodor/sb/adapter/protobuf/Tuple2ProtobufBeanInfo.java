/*
 * Describes Tuple2Protobuf's configurable properties to StreamBase Studio.
 * getPropertyDescriptorsChecked builds one descriptor per property, tying each name to the
 * operator's matching getter and setter and giving it a label and help text.
 */
package com.melnodor.sb.adapter.protobuf;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Describes the properties of the {@link Tuple2Protobuf} operator for
 * StreamBase Studio.
 */
public class Tuple2ProtobufBeanInfo extends SBSimpleBeanInfo {

	// property names
	public static final String OUTPUT_FIELD_NAME_PROPERTY_NAME = "outputFieldName";
	/**
	 * Each name must match a getter and setter pair on Tuple2Protobuf, for example "tupleField"
	 * with getTupleField and setTupleField.
	 */
	public static final String TUPLE_FIELD_PROPERTY_NAME = "tupleField";
	public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";
	/**
	 * msgIndex counts the message types across the descriptor set's files in order;
	 * shouldEnableMsgIndex reports true only when a descriptor file name is set.
	 */
	public static final String MESSAGE_INDEX_PROPERTY_NAME = "msgIndex";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	/**
	 * Capitalized to match getProtoFieldName and setProtoFieldName, the name typecheck rejects if
	 * it already exists in the input schema.
	 */
	public static final String PROTO_FIELD_NAME_PROPERTY_NAME = "ProtoFieldName";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Every property except the bytes output field name is optional. An empty descriptor file
		// makes the operator build a message type from the schema of the first tuple it converts.
		SBPropertyDescriptor p[] = new SBPropertyDescriptor[] {
				new ResourceFilePropertyDescriptor("descFileName",
						Tuple2Protobuf.class)
						.displayName("Descriptor File Name")
						.description(
								"when no file selected, will generate a proto based on tuple schema")
						.optional(),new SBPropertyDescriptor(MESSAGE_INDEX_PROPERTY_NAME, Tuple2Protobuf.class)
				.displayName("Message Index")
				.description("The message index inside the descriptor file, 0 if only contains 1 message type")
				.optional(),
				new SBPropertyDescriptor(TUPLE_FIELD_PROPERTY_NAME, Tuple2Protobuf.class)
						.displayName("Tuple Field")
						.description("The tuple field of the input tuple to convert, the whole input tuple when empty")
						.optional(),
				new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, Tuple2Protobuf.class)
						.displayName("Timestamp Format")
						.description(
								"The format to use when converting timestamp values to a string")
						.optional(),
				new SBPropertyDescriptor(
						PROTO_FIELD_NAME_PROPERTY_NAME,
						Tuple2Protobuf.class)
						.displayName(
								"Protobuf Bytes Output Field Name")
						.description(
								"The name of the bytes field in the output tuple which contains the protobuf byte[] converted from the input tuple."),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,
						Tuple2Protobuf.class, Operator.LogLevel.class)
						.displayName("Log Level")
						.description(
								"The log level used by the operator. Operates independently of the top-level StreamBase log level value.")
						.optional(), };
		return p;
	}

}
