package com.melnodor.sb.operator.fieldserializer;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyCompositeTuple;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field serializer operator is used to convert a set of fields into a blob of
 * bytes, or to expand such a blob into a set of fields.
 * 
 * <p>The serializer writes a hash of the serialized schema and the protocol version
 * ahead of the data, so the receiver must define the same serialized schema.</p>
 */
public class FieldSerializerOperator extends Operator implements
    Parameterizable {
    
    
    /**
     * Serialize mode copies the serialized schema's fields from the input into one blob field,
     * after a preamble. Every other input field passes through unchanged.
     */
    private class SerializeProcessor implements Processor {
        private final Tuple serializedTuple;
        private ReadOnlyCompositeTuple outputTuple;
        private Tuple outputBlobTuple;
        private Schema outputSchema;
        private Schema.Field serializedField;
        
        /** For moving data from actual input to serialized data */
        private TupleCopier input2serialized;
        
        SerializeProcessor () {
            // Needs serializedSchema already set. The operator's typecheck rejects a null or empty
            // schema before this is constructed.
            this.serializedTuple = serializedSchema.createTuple();
        }

        public Schema getOutputSchema () {
            return this.outputSchema;
        }

        public void init () throws TupleException {
            // The output is a view over the input tuple and the blob tuple. It is built once here
            // and re-pointed for each tuple.
            this.outputTuple = new ReadOnlyCompositeTuple(
                    getRuntimeOutputSchema(0),
                    new Schema [] { getRuntimeInputSchema(0), outputBlobTuple.getSchema() });
        }
        
        public void processTuple ( int inputPort, 
                                   Tuple inputTuple )
            throws StreamBaseException {
            // first we copy the serialized fields over 
            this.input2serialized.copyTuple( inputTuple, this.serializedTuple );
            // second, we put in the a buffer preamble into the buffer
            FieldSerializerOperator.this.generateBlobPreamble();
            
            // third we serialize those fields to bytes
            this.serializedTuple.serialize( buffer );
            // now we construct the output blob
            this.outputBlobTuple.setBlobBuffer(this.serializedField,
                    ByteArrayView.makeView(buffer.getBuffer(), 0, buffer
                            .getPosition()));
            
            // now we can fire our output tuple.  The output tuple references the output blob tuple
            this.outputTuple.reset( new Tuple [] { inputTuple, this.outputBlobTuple } );
            // The blob view points into the shared buffer, and the next call rewrites that buffer
            // from position 0. So the sent blob is only valid until the next input tuple is
            // processed.
            sendOutput( 0, this.outputTuple );
        }

        public void typecheck ()
            throws TypecheckException {
            
            // Every serialized field must exist in the input, or the copier could not fill the
            // serialized tuple.
            for ( Field outputField : serializedSchema.getFields() ) {
                try {
                    inputSchema.getField( outputField.getName() );
                } catch ( TupleException e ) {
                    throw new PropertyTypecheckException(FieldSerializerOperator.this,
                            "SerializedSchema", Msg
                                    .format(
                                            "{0}: field {1} is not contained in the input schema",
                                            getName(), outputField.getName() ));
                }
            }
            
            List<Field> preservedFieldList = new ArrayList<Field>();
            
            // An input field that is also in the serialized schema must have the identical
            // complete type, and it is left out of the output. All other fields are preserved.
            for ( Field inputField : inputSchema.getFields() ) {
                // fields that are not in the serialized schema are preserved as they are
                try {
                    Field outputSchemaField = serializedSchema.getField( inputField.getName() );
                    // if they have different types, though, we have a problem
                    if ( !inputField.getCompleteDataType().equals( outputSchemaField.getCompleteDataType() ) ) {
                        throw new PropertyTypecheckException(FieldSerializerOperator.this,
                                "SerializedSchema", Msg
                                        .format(
                                                "{0}: field {1}, expected type {2}, got {3}",
                                                getName(), inputField.getName(), 
                                                inputField.getCompleteDataType(),
                                                outputSchemaField.getCompleteDataType()
                                                )
                                        );
                    }
                    
                } catch ( TupleException e ) {
                    // this is okay, we just preserve it
                    preservedFieldList.add( inputField );
                }
            }
            
            Schema preservedSchema = new Schema( null, preservedFieldList );
            
            Schema outputBlobSchema = new Schema( null, 
                                                  Schema.createField( DataType.BLOB, serializedFieldName) );
            
            // Output layout is the preserved fields in input order, then one blob field. For input
            // (a, b, c) serializing (b), the output is (a, c, serializedFields).
            Schema combinedSchema = new Schema( null, 
                                                Util.addManyArrays( preservedSchema.getFields(), 
                                                                    outputBlobSchema.getFields() ) );
            
            // Created once at typecheck and reused for every tuple.
            this.outputBlobTuple = outputBlobSchema.createTuple();
            
            try {
                // Any failure here, including the blob field lookup, is reported against the
                // SerializedFieldName parameter.
                this.input2serialized = new TupleCopier(inputSchema,
                        serializedSchema, false);
                this.outputSchema = combinedSchema;
                this.serializedField = outputBlobSchema.getField( serializedFieldName );
            } catch ( TupleException e ) {
                throw new PropertyTypecheckException(FieldSerializerOperator.this,
                        "SerializedFieldName", e);
            }

            
        }
        
        
    }
    
    /**
     * The Field Serializer can take data and serialize it,
     * or take serialized data and deserialize it.
     */
    enum ProcessorType {
        /**
         * The constant names are the values offered by the OutputType parameter.
         */
        SERIALIZE,
        DESERIALIZE;
    }
    
    /**
     * Since this operator can do either serialization or deserialization,
     * means the actual processor (which does the processing) has different code,
     * which can be abstracted out by putting the code into a separate class, rather
     * than having condtional switches to switch between the two.
     */
    
    private interface Processor {
        /**
         * Inspects the input schemas at typecheck time and sets up the state needed by
         * the processTuple method.  Should also verify that the schemas are as correct
         * as possible.
         * @throws TypecheckException
         */
        void typecheck () throws TypecheckException;
        
        /**
         * Called from the base class to handle the input tuple.  This is what does the 
         * processing for one tuple.
         * @param inputPort port this comes in on
         * @param inputTuple the tuple to process
         * @throws StreamBaseException
         */
        void processTuple ( int inputPort, Tuple inputTuple ) throws StreamBaseException;
        
        Schema getOutputSchema ();
        
        void init () throws TupleException;
    }
    
    /**
     * Default blob field name. It is the output field when serializing and the input field read
     * when deserializing.
     */
    private String serializedFieldName = "serializedFields"; 
    
    // out of config   
    /** Used for serializing type */
    private Schema serializedSchema;
    private ProcessorType outputType;
   
    // computed at typecheck  
    /** Our input schema */
    private Schema inputSchema;
    /** Buffer the serialized blob is written into */
    private ByteOrderedDataOutput buffer;
    
    private Processor processor;
    
    /**
     * Holds Protocol.PROTOCOL_VERSION as four bytes in the serialized schema's byte order. It is
     * filled at the end of typecheck, written into every preamble and compared against it.
     */
    private final byte [] currentProtocol = new byte [4];
    private ByteArrayUtils bau;
    
    public FieldSerializerOperator() {
        setPortHints(1, 1);
        setDisplayName("Field Serializer");
        setShortDisplayName("TIBCO StreamBase Field Serializer Operator");
        setReuseTuple(true);
    }


    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);

        // Both processors need a non-empty serialized schema, so this check must come before
        // either is constructed.
        if (serializedSchema == null ||
            serializedSchema.getFieldCount() == 0) {
            throw new TypecheckException(
                getLocation(),
                Msg.format("Parameter \"{0}\" results in an empty schema or has not been set",
                           "SerializedSchema"));
        }
        
        // grab this now so we don't have to keep calling it
        inputSchema = getTypecheckInputSchema( 0 );

        // A null outputType makes this switch throw NullPointerException, so the default branch is
        // reached only by an enum constant not listed here.
        switch ( outputType ) {
            case SERIALIZE:
                processor = new SerializeProcessor();
                break;
            case DESERIALIZE:
                processor = new DeSerializeProcessor();
                break;
            default:
                throw new TypecheckException("Invalid outputType: " + outputType);
        }
        
        processor.typecheck();
        // The output schema has to be set before the capture check below, which reads it back.
        setOutputSchema( 0, processor.getOutputSchema() );
        
        if ( SchemaUtil.hasCapture(getTypecheckInputSchema(0)) 
                || SchemaUtil.hasCapture(getTypecheckOutputSchema(0))) {
            throw new TypecheckException(
                    "The FieldSerializer operator does not support capture fields");
        }
        // Byte order comes from the serialized schema, so the protocol bytes and the serialized
        // data share one order.
        this.bau = ByteArrayUtils.get(this.serializedSchema.getByteOrder());
        // The initial capacity is only an estimate of the serialized size.
        this.buffer = new ByteOrderedDataOutput(SchemaUtil
                .getApproximateSize(serializedSchema), serializedSchema
                .getByteOrder());
        
        // Until this runs, currentProtocol is all zeros. Both the preamble writer and the
        // validator rely on it holding the version.
        this.bau.putInt( this.currentProtocol, 0, Protocol.PROTOCOL_VERSION );
    }
    

    /** 
     * At runtime we have to know whether we're converting the fields out, or serializing them back
     * into blob form.  So we have different behaviors, which is easier to do if we stick them into 
     * their own structure.
     */
    private class DeSerializeProcessor implements Processor {
        /** The tuple used as the internal representation of the serialized field */
        private ReadOnlyTupleRep serializedTuple;
        /** Used based on how we're parsing the blob */
        private ReadOnlyCompositeTuple outputTuple;
        /** Remember our output schema so we can put in the proper types */
        private Schema outputSchema;
        /**
         * Remember our serialized field so we don't have to do a name lookup every time
         */
        private Field serializedField;
        
        public Schema getOutputSchema () {
            return this.outputSchema;
        }

        public void processTuple ( int inputPort, Tuple inputTuple ) throws StreamBaseException {
            
            ByteArrayView serializedBytes = inputTuple.getBlobBuffer( this.serializedField );
            // Rejects the blob before any data is read if the schema hash or protocol bytes
            // differ.
            validateBlobPreamble(serializedBytes.array(), serializedBytes.offset());
            
            // Created on the first tuple and afterwards only re-pointed at the new blob, so no
            // tuple is allocated per input.
            if ( null == this.serializedTuple ) {
                // Data starts after the preamble, which is 4 protocol bytes plus a 16-byte hash. A
                // blob view at offset 10 puts the tuple data at offset 30.
                this.serializedTuple = new ReadOnlyTupleRep( 
                        serializedSchema, 
                        serializedBytes.array(), 
                        currentProtocol.length + 16 + serializedBytes.offset(),
                        bau );
            } else {
                this.serializedTuple.reset( 
                        serializedSchema, 
                        serializedBytes.array(), 
                        currentProtocol.length + 16 + serializedBytes.offset(),
                        bau );
            }
            
            this.outputTuple.reset( new Tuple [] { inputTuple, this.serializedTuple } );
            
            sendOutput( 0, this.outputTuple );
        }

        public void init () throws TupleException {
            this.outputTuple = 
                new ReadOnlyCompositeTuple( getRuntimeOutputSchema( 0 ), 
                                            new Schema [] { getRuntimeInputSchema(0), 
                                            serializedSchema } );
            this.serializedField = getRuntimeInputSchema(0).getField(serializedFieldName);
        }
        
        
        public void typecheck () throws TypecheckException {
            // getFieldIndex returns -1 for a missing name, which is reported as a parameter error.
            int serializedFieldIndex = inputSchema.getFieldIndex( serializedFieldName );
            if ( -1 == serializedFieldIndex ) {
                throw new PropertyTypecheckException(
                        FieldSerializerOperator.this,
                        "SerializedFieldName",
                        Msg.format("{0}: Input schema does not have serialized field: {1}", getName(), serializedFieldName ) );
            }
            // normalize to a list so we can remove the serialized field
            List<Field> outputFields = new ArrayList<Field>( Arrays.asList( inputSchema.getFields() ) );
            
            // The int argument selects List.remove(int), so this removes by position rather than
            // by object.
            outputFields.remove( serializedFieldIndex );
            
            Schema schemaWithOutSerializedField = new Schema( null, outputFields );
            
            // Output layout is the input fields minus the blob field, then the serialized fields.
            // For input (a, serializedFields, c) with serialized (b), the output is (a, c, b).
            Schema combinedSchema = new Schema( null, 
                    Util.addManyArrays( schemaWithOutSerializedField.getFields(), 
                            serializedSchema.getFields() ) );
            
            this.outputSchema = combinedSchema;
        }
        
        
    }

    
    
    @Override
    public void init() throws StreamBaseException {
        this.processor.init();
    }

    /**
     * Preamble layout is the serialized schema hash, then the four protocol bytes. The serialized
     * tuple follows directly after.
     */
    private void generateBlobPreamble () {
        // first clear the buffer so we're not getting trampled on
        this.buffer.setPosition( 0 );

        // next we write out the hash so we know what kind of blob we get
        byte [] hash = serializedSchema.getHash();
        this.buffer.write( hash );

        // then the protocol version
        this.buffer.write( this.currentProtocol );
    }

    /**
     * Compares the leading bytes at offset with this operator's schema hash, then the next four
     * with the protocol bytes. Any difference throws before data is decoded.
     */
    private void validateBlobPreamble ( byte [] serializedTuple, int offset ) throws StreamBaseException {
        byte [] sourceHash = serializedSchema.getHash();
        for ( int i = 0; i < sourceHash.length; i++ ) {
            if ( sourceHash[i] != serializedTuple [offset+i] ) {
                throw new StreamBaseException( Msg.format( "{0}: serialized field schema does not match schema defined in this operator", getName() ) );
            }
        }

        for ( int i = 0; i < this.currentProtocol.length; i++ ) {
            if ( this.currentProtocol[i] != serializedTuple [offset+i+sourceHash.length] ) {
                // Decodes the mismatched bytes only to report the received version number in the
                // message.
                ByteArrayUtils bau = ByteArrayUtils.get(serializedSchema.getByteOrder());
                int badProtocol = bau.getInt( serializedTuple, offset + sourceHash.length );
                throw new StreamBaseException(
                        Msg.format("{0}: serialized field has invalid protocol.  Expected {1}, got {2}",
                                getName(), Protocol.PROTOCOL_VERSION, badProtocol ) );
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.Operator#processTuple(int,
     *      com.melnodor.sb.Tuple)
     */
    @Override
    public void processTuple(int inputPort, Tuple inputTuple)
            throws StreamBaseException {
        
        this.processor.processTuple( inputPort, inputTuple );
    }


    /**
     * Returns null for any icon kind other than the three listed.
     */
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("48x48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("16x16.png");
            default:
                return null;
        }
    }

    /**
     * @return the serializedFieldName
     */
    public String getSerializedFieldName () {
        return serializedFieldName;
    }

    /**
     * @param serializedFieldName the serializedFieldName to set
     */
    public void setSerializedFieldName ( String serializedFieldName ) {
        this.serializedFieldName = serializedFieldName;
    }


    /**
     * @return the outputType
     */
    public ProcessorType getOutputType () {
        return outputType;
    }


    /**
     * @param outputType the outputType to set
     */
    public void setOutputType ( ProcessorType outputType ) {
        this.outputType = outputType;
    }


    /**
     * @return the serializedSchema
     */
    public Schema getSerializedSchema () {
        return serializedSchema;
    }


    /**
     * @param serializedSchema the serializedSchema to set
     */
    public void setSerializedSchema ( Schema serializedSchema ) {
        this.serializedSchema = serializedSchema;
    }

}
