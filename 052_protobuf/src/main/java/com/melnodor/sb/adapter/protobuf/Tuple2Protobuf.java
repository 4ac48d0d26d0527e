package com.melnodor.sb.adapter.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Operator that encodes each input tuple, or one tuple-typed field of it, as protobuf bytes and
 * emits a copy of the input tuple with those bytes appended as a blob field.
 */
public class Tuple2Protobuf extends Operator implements Parameterizable {
	private Logger logger;
	public static final long serialVersionUID = 1534951678820L;
	private String displayName = "TIBCO Output Adapter for Google Protocol Buffers";
	private String shortDisplayName = "Protobuf Output";
	private static final int DATA_INPUT_PORT_NUMBER = 0;
	private static final int DATA_OUTPUT_PORT_NUMBER = 0;
	private int inputPorts = 1;
	private int outputPorts = 1;
	private static final String DEFAULT_TUPLE_FIELD = "";
	private static final String DEFAULT_OUTPUT_FIELD_NAME = "rawMsgBytes";
	private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
	private Tuple cachedOutputTuple = null;
	private TupleCopier tupleCopier = null;
	private Descriptors.Descriptor desc = null;

	// properties
	private String descFileName = "";
	private String tupleField = DEFAULT_TUPLE_FIELD;
	private String ProtoFieldName = DEFAULT_OUTPUT_FIELD_NAME;
	private String timestampFormat = DEFAULT_TIMESTAMP_FORMAT;
	private int msgIndex = 0;
	private LogLevel logLevel = LogLevel.INFO;

	public Tuple2Protobuf() {

		this.logger = this.getLogger();
		this.setPortHints(inputPorts, outputPorts);
		this.setDisplayName(displayName);
		this.setShortDisplayName(shortDisplayName);
	}

	public void typecheck() throws TypecheckException {
		/*
		 * Typecheck the static structure of the operator: build the output
		 * schema from the input schema plus the bytes field, and validate the
		 * descriptor file and tuple field when they are set.
		 */
		this.requireInputPortCount(inputPorts);
		// check for existing output field name
		Schema inputSchema = getInputSchema(DATA_INPUT_PORT_NUMBER);
		// The output schema is every input field plus this blob field, so a name clash would
		// produce a schema with a duplicate field.
		if (inputSchema.hasField(ProtoFieldName)) {
			throw new PropertyTypecheckException(this, "ProtoFieldName",
					"The output field name already exists in the input schema.");
		}

		List<Schema.Field> outputFields = new ArrayList<Schema.Field>(Arrays.asList(
				inputSchema.getFields()));
		outputFields.add(new Schema.Field(ProtoFieldName, CompleteDataType
				.forBlob()));

		if (!descFileName.isEmpty()) {
			try {
				// if descFileName is uploaded desc file
				if (logger.isDebugEnabled()) {
					logger.debug("Loading desc file: " + descFileName);
				}
				// The resource must be a serialized FileDescriptorSet. msgIndex counts the message
				// types of the set's files in order and must be below their total.
				DescriptorProtos.FileDescriptorSet set = DescriptorProtos.FileDescriptorSet.parseFrom(this
						.getResourceContents(descFileName));
				// The file is built with no dependencies, so a file that imports other proto files
				// fails validation and surfaces as a TypecheckException.
				desc = GenerateSchemaFromDesc.findMessage(set, getMsgIndex());

			} catch (Descriptors.DescriptorValidationException | IOException
					| StreamBaseException e) {
				throw new TypecheckException("Failed to load descriptor file "
						+ descFileName, e);
			}
		}

		// --------add output schema---------
		setOutputSchema(DATA_OUTPUT_PORT_NUMBER, new Schema("", outputFields
				.toArray(new Schema.Field[0])));

		// ----------------check tuple field and schema----------------
		try {
			if (!Util.isEmpty(this.tupleField)) {
				if (!inputSchema.hasField(this.tupleField)
						|| inputSchema.getField(this.tupleField)
								.getDataType() != DataType.TUPLE) {
					throw new PropertyTypecheckException(
							this,
							"tupleField",
							"The tuple field name specified does not exist in the input schema or is not of type tuple.");
				}
			}
			// Every top-level field name of the encoded tuple (the tuple field's, when set) must
			// exist in the descriptor. Extra descriptor fields are allowed.
			if (!descFileName.isEmpty()) {
				compareDescAndSchema(desc, Util.isEmpty(tupleField) ? inputSchema
						: inputSchema.getField(tupleField).getSchema());
			}
		} catch (TupleException e) {
			throw new PropertyTypecheckException(this, "tupleField",
					"Invalid tuple field specified");
		}
	}

	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		if (inputPort > DATA_INPUT_PORT_NUMBER) {
			// this should never happen, if the graph is correct.
			logger.warn("operator skipping tuple at input port" + inputPort);
			return;
		}
		// body of this method is entered for each input tuple produced by the
		// upstream operators.
		// check for tuple field name
		Tuple convertTuple = tuple;
		// Only the nested tuple is encoded, but all input fields are still copied to the output.
		if (!Util.isEmpty(tupleField)) {
			convertTuple = tuple.getTuple(tupleField);
		}
		// do conversion
		byte[] byteOutput = protobufConversion(convertTuple);

		// The output tuple is reused for every input, so it is cleared first to drop values left
		// from the previous tuple.
		cachedOutputTuple.clear();

		// copy input fields to the output tuple
		tupleCopier.copyTuple(tuple, cachedOutputTuple);

		// copy converted result into output tuple
		cachedOutputTuple.setBlobBuffer(ProtoFieldName,
				ByteArrayView.makeView(byteOutput));

		// send the output of the current tuple to the first output port.
		sendOutput(DATA_OUTPUT_PORT_NUMBER, cachedOutputTuple);

	}

	private byte[] protobufConversion(Tuple convertTuple)
			throws StreamBaseException {
		if (logger.isDebugEnabled()) {
			logger.debug("desc is " + (desc == null ? "null" : "not null"));
		}

		// Without a descriptor file, the descriptor is generated from the schema of the first
		// converted tuple and then cached. Later tuples are encoded against that same descriptor.
		if (desc == null) {
			// if there is no uploaded desc file
			DescriptorProtos.DescriptorProto d = GenerateDescFromSchema
					.buildDesc(convertTuple.getSchema());
			DescriptorProtos.FileDescriptorProto fileProto = DescriptorProtos.FileDescriptorProto
					.newBuilder()
					// output first message in generated desc
					.addMessageType(0, d).build();

			Descriptors.FileDescriptor fd;
			try {
				fd = Descriptors.FileDescriptor.buildFrom(fileProto,
						new Descriptors.FileDescriptor[] {});
				desc = fd.getMessageTypes().get(0);
			} catch (Descriptors.DescriptorValidationException e) {
				throw new StreamBaseException(
						"in protobuf Convertion DescriptorValidationException",
						e);
			}
		}

		// Timestamps are written as strings in timestampFormat.
		@SuppressWarnings("unchecked")
		// convert the tuple into a protobuf message
		Message msg = (Message) ProtobufConverter.converters
				.get(DataType.TUPLE).toProtobufField(convertTuple,
				CompleteDataType.forTuple(convertTuple.getSchema()), desc,
				null, timestampFormat);

		
		return msg.toByteArray();
	}



	@Override
	public void init() throws StreamBaseException {
		super.init();

		/*
		 * runtime initialization
		 */
		tupleCopier = new TupleCopier(getRuntimeInputSchema(DATA_INPUT_PORT_NUMBER),
				getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER), false);

		// Allocated once here and reused by every processTuple call.
		cachedOutputTuple = getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER).createTuple();

	}

	/**
	 * Matches by field name only. Types and nesting are not compared.
	 */
	private void compareDescAndSchema(Descriptors.Descriptor desc, Schema inputSchema)
			throws TypecheckException {
		for (Schema.Field f : inputSchema.getFields()) {
			if (desc.findFieldByName(f.getName()) == null) {
				throw new TypecheckException(
						"Mismatch found in input schema and uploaded descriptor file");
			}
		}
	}

	public void shutdown() {
	}

	public String getDescFileName() {
		return descFileName;
	}

	public void setDescFileName(String filename) {
		this.descFileName = filename;
	}

	public String getTupleField() {
		return tupleField;
	}

	public void setTupleField(String tupleField) {
		this.tupleField = tupleField;
	}

	public String getTimestampFormat() {
		return timestampFormat;
	}

	public void setTimestampFormat(String timestampFormat) {
		this.timestampFormat = timestampFormat;
	}

	public String getProtoFieldName() {
		return ProtoFieldName;
	}

	public void setProtoFieldName(String protoFieldName) {
		this.ProtoFieldName = protoFieldName;
	}

	public int getMsgIndex() {
		return msgIndex;
	}

	public void setMsgIndex(int msgIndex) {
		this.msgIndex = msgIndex;
	}

	/**
	 * The message index only applies when a descriptor file is set.
	 */
	public boolean shouldEnableMsgIndex() {
		return !descFileName.isEmpty();
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
