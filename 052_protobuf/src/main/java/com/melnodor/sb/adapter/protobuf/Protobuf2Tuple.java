/*
 * Operator that decodes a protobuf-encoded blob field of each input tuple into an output tuple.
 * typecheck chooses the message descriptor and stores it in desc: it builds one from a non-empty
 * user output schema, or else loads it from a descriptor set file at msgIndex. It then declares
 * the output schema, optionally with an extra tuple field that carries the whole input tuple.
 * processTuple relies on that desc and on the output port's runtime schema to decode each blob
 * with the TUPLE converter, so typecheck must have succeeded before tuples arrive.
 */
package com.melnodor.sb.adapter.protobuf;

import static com.melnodor.sb.adapter.protobuf.ProtobufConverter.converters;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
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

public class Protobuf2Tuple extends Operator implements Parameterizable {
    public static final long serialVersionUID = 1534951004373L;

    private static final int DATA_INPUT_PORT_NUMBER = 0;
    private static final int DATA_OUTPUT_PORT_NUMBER = 0;
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private static final String DEFAULT_PROTO_FIELD_NAME = "rawMsgBytes";
    private static final boolean DEFAULT_ENABLE_PASS_THROUGH_FIELDS = true;
    private static final String DEFAULT_PASS_THROUGH_FIELDS_FIELD_NAME = "PassThroughFields";
    private Logger logger;


    /**
     * One input and one output port are hinted; nextOutputPort stays 0, so every decoded tuple is
     * sent to port 0.
     */
    private int inputPorts = 1;
    private int outputPorts = 1;
    private int nextOutputPort = 0;
    /**
     * Used only when no non-empty output schema is given; findMessage shows how it counts across
     * files.
     */
    private int msgIndex = 0;
    
    /**
     * outputSchema holds the user's property value; completeOutputSchema is what typecheck
     * declares on the port, which is the decoded fields plus any pass-through field.
     */
    private Schema outputSchema;
    private Schema completeOutputSchema;
    /**
     * Set by typecheck and read by processTuple for every tuple; it stays null until a typecheck
     * has succeeded.
     */
    private Descriptor desc = null;
        
    private String displayName = "TIBCO StreamBase Input Adapter for Google Protocol Buffers";
    private String shortDisplayName = "Protobuf Input";
    
    private String ProtoFieldName = DEFAULT_PROTO_FIELD_NAME;
    private String timestampFormat = DEFAULT_TIMESTAMP_FORMAT;
    private String descFileName = "";
    private boolean enablePassThroughFields = DEFAULT_ENABLE_PASS_THROUGH_FIELDS;
    private String passThroughFieldsFieldName = DEFAULT_PASS_THROUGH_FIELDS_FIELD_NAME;
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;


    /**
     * Declares one input and one output port and sets the names shown for the operator.
     */
    public Protobuf2Tuple() {
        logger = getLogger();
        setPortHints(inputPorts, outputPorts);
        setDisplayName(this.displayName);
        setShortDisplayName(this.shortDisplayName);
    }

    @Override
    public void typecheck() throws TypecheckException {

        requireInputPortCount(this.inputPorts);

        final List<Field> outputFields = new ArrayList<Field>();
        // Starts as the user schema and is replaced by the file-derived schema when the descriptor
        // file is used; either way, the pass-through field name is checked against it.
        Schema decodedSchema = outputSchema;

        // A non-empty user schema takes precedence over the descriptor file, and msgIndex is then
        // ignored.
        if( (outputSchema != null) && (outputSchema.getFieldCount() > 0)) {

            if (logger.isDebugEnabled()){
                logger.debug("User specified output schema");
            }

            final DescriptorProto d = GenerateDescFromSchema.buildDesc( outputSchema );
            // The message is wrapped in a one-message file with no dependencies, so nested types
            // built by buildDesc must resolve inside it; a descriptor that fails validation
            // surfaces as a TypecheckException.
            final  FileDescriptorProto fileProto = FileDescriptorProto.newBuilder()
                                                                      .addMessageType(0, d)
                                                                      .build();
            try {
                final FileDescriptor fd = FileDescriptor.buildFrom(fileProto, new FileDescriptor[0]);
                desc = fd.getMessageTypes().get(0);
            } catch ( final DescriptorValidationException e ) {
                throw new TypecheckException( "An error occured while trying to build the protobuf descriptor: " + e.getMessage() );
            }

            // Output fields keep the user schema's order, which is also the order of the field
            // numbers buildDesc assigned.
            outputFields.addAll( Arrays.asList( outputSchema.getFields() ) );
        } else {
            if (descFileName.isEmpty()){
                throw new TypecheckException("A schema or descriptor file is required");
            }

            if (logger.isDebugEnabled()){
                logger.debug("User did not specify output schema, use provided descriptor file instead: " + " " + descFileName);
            }

            try {
                FileDescriptorSet descSet = FileDescriptorSet.parseFrom(getResourceContents(descFileName));
                // msgIndex counts the message types of the set's files in order. No dependency
                // descriptors are passed, so the selected file must not rely on types from other files.
                desc = GenerateSchemaFromDesc.findMessage(descSet, getMsgIndex());
                // The derived schema is kept local so later typechecks still read the
                // descriptor file.
                decodedSchema = GenerateSchemaFromDesc.buildSchema(desc);
                outputFields.addAll( Arrays.asList( decodedSchema.getFields() ) );
            } catch (DescriptorValidationException | IOException | StreamBaseException e) {
                throw new TypecheckException("Failed to load descriptor file " + descFileName, e);
            }
        }

        // The pass-through field holds the input tuple as a whole, typed from the input port's
        // schema; its name must be non-empty and must not clash with a decoded field.
        if ( true == this.enablePassThroughFields ) {
            if ( Util.isEmpty(this.getPassThroughFieldsFieldName()) 
              || decodedSchema.hasField( this.getPassThroughFieldsFieldName()) ) {
                throw new PropertyTypecheckException( this, "passThroughFieldsFieldName",
                                                            "The pass through field name must have a value and the field name must not exists in the output schema");
            }
            outputFields.add(new Field(this.getPassThroughFieldsFieldName(), CompleteDataType.forTuple(getInputSchema(DATA_INPUT_PORT_NUMBER))));
        }
             
        completeOutputSchema = new Schema("", outputFields.toArray(new Field[0]));

        final Schema inputSchema = getInputSchema(DATA_INPUT_PORT_NUMBER);
        /**
         * Check if user-specified field name exists in the input schema if field name is not empty
         */
        try {
            // The blob source field must exist in the input schema with the blob type; an empty
            // name, a missing field or any other type is a property error, and a TupleException
            // from the lookup is reported the same way.
            if ( Util.isEmpty(this.ProtoFieldName)
                 || (!Util.isEmpty(this.ProtoFieldName) && (!inputSchema.hasField(this.ProtoFieldName) || inputSchema.getField(this.ProtoFieldName).getCompleteDataType() != CompleteDataType.forBlob()) )) {
                throw new PropertyTypecheckException( this, "ProtoFieldName",
                                                            "The proto field name must have a value and the field name must exist in the input schema as type " + DataType.BLOB);
            }
        } catch ( final TupleException e ) {
            throw new PropertyTypecheckException( this, "ProtoFieldName", "Invalid proto field name specified" );
        }

        // This two-argument setOutputSchema is the port setter inherited from Operator, distinct
        // from the one-argument property setter further down.
        setOutputSchema(DATA_OUTPUT_PORT_NUMBER, completeOutputSchema);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Only port 0 carries data; tuples on any higher port are logged and dropped.
        if(inputPort > DATA_INPUT_PORT_NUMBER) {
            logger.warn("operator skipping tuple at input port" + inputPort);
            return;
        }

        // The bytes come from the backing array of the blob's buffer.
        final byte[] bytes = tuple.getBlobBuffer(ProtoFieldName).array();

        // The TUPLE converter decodes the bytes against desc into a tuple of the port's runtime
        // output schema, which already includes any pass-through field; timestampFormat is handed
        // to the converter along with them.
        final Tuple out = (Tuple) converters.get(DataType.TUPLE).fromProtobufField( bytes,
                                                                                                       CompleteDataType.forTuple( getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER) ),
                                                                                                       this.desc, null,
                                                                                                       this.timestampFormat);

        // The original input tuple is stored under the pass-through field, so downstream operators
        // see both the decoded fields and the raw input.
        if ( true == this.enablePassThroughFields) {
            out.setTuple( this.getPassThroughFieldsFieldName(), tuple );
        }

        sendOutput(nextOutputPort, out );
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
    }

    @Override
    public void shutdown() {
        // nothing to shutdown
    }

    public boolean getEnablePassThroughFields() {
        return enablePassThroughFields;
    }

    public void setEnablePassThroughFields(boolean enablePassThroughFields) {
        this.enablePassThroughFields = enablePassThroughFields;
    }

    /**
     * @return the timestampFormat
     */
    public String getTimestampFormat() {
        return timestampFormat;
    }

    /**
     * @param timestampFormat the timestampFormat to set
     */
    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    /**
     * @return the descFileName
     */
    public String getDescFileName() {
        return descFileName;
    }

    /**
     * @param descFileName the descFileName to set
     */
    public void setDescFileName(String descFileName) {
        this.descFileName = descFileName;
    }

    /**
     * @return the outputSchema
     */
    public Schema getOutputSchema() {
        return outputSchema;
    }

    /**
     * @param outputSchema the outputSchema to set
     */
    public void setOutputSchema(Schema outputSchema) {
        this.outputSchema = outputSchema;
    }


    public String getProtoFieldName() {
        return ProtoFieldName;
    }

    public void setProtoFieldName(String ProtoFieldName) {
        this.ProtoFieldName = ProtoFieldName;
    }

    public String getPassThroughFieldsFieldName() {
        return passThroughFieldsFieldName;
    }

    public void setPassThroughFieldsFieldName(String passThroughFieldsFieldName) {
        this.passThroughFieldsFieldName = passThroughFieldsFieldName;
    }

    /**
     * @return the msgIndex
     */
    public int getMsgIndex() {
        return msgIndex;
    }

    /**
     * @param msgIndex the msgIndex to set
     */
    public void setMsgIndex(int msgIndex) {
        this.msgIndex = msgIndex;
    }

    /**
     * True once a descriptor file name is set; msgIndex only takes effect then, and only if no
     * non-empty output schema is given.
     */
    public boolean shouldEnableMsgIndex ()
    {
        return !(descFileName.isEmpty());
    }
 
    /**
     * @return the logLevel
     */
    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * @param level the logLevel to set
     */
    public void setLogLevel( final Operator.LogLevel level ) {
        this.logLevel = level;
    }

}
