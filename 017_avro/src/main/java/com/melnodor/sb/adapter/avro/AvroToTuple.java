/*
 * Decodes an Avro binary blob from a named input field into a tuple whose layout comes from the
 * configured schema property. typecheck validates the blob field and the schema. It then declares
 * an output with the decoded tuple in avroData and, if enabled, a copy of the input in
 * passThrough. init picks the Avro schema: the user's Avro schema text if present, else one
 * generated from the schema property and namespace. processTuple decodes each blob with that Avro
 * schema and turns the generic record into a tuple, using the converter registered for the tuple
 * data type.
 */
package com.melnodor.sb.adapter.avro;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.serialize.avro.AvroDataConverter;
import com.melnodor.sb.adapter.serialize.avro.AvroUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;

/**
 * A simple operator that takes in an avro encoded blob field and converts it to a tuple
 */
public class AvroToTuple extends AvroOperatorCommon {
   private static final long serialVersionUID = 6355470353305728896L;
   private static final String OPERATOR_SHORT_NAME = "Avro To Tuple Converter";
   private static final String OPERATOR_NAME = "TIBCO StreamBase Avro to Tuple Converter Operator";

   //Properties
   private Schema schema;
   
   public AvroToTuple() {
      super();
      setDisplayName(OPERATOR_NAME);
      setShortDisplayName(OPERATOR_SHORT_NAME);
   }
   
   /**
    * The passThrough type is the whole input schema, so any change to the input fields also
    * changes the output schema.
    */
   private Schema createOutputSchema(){
      List<Schema.Field> fields = new ArrayList<Schema.Field>();
      fields.add(new Schema.Field(FIELD_AVRO_DATA,CompleteDataType.forTuple(schema)));    
      if(this.getEnablePassThroughFields()){
         fields.add(new Schema.Field(FIELD_PASS_THROUGH,CompleteDataType.forTuple(this.getInputSchema(0))));
      }
      return new Schema("",fields);
   }
   
   @Override
   public void typecheck() throws TypecheckException  {
      requireInputPortCount(1);
      
      Schema inputSchema = getInputSchema(0);
      try {
         // The checks are ordered so an empty name or a missing field fails before getField reads
         // the field's type; the type must equal blob exactly.
         if(  Util.isEmpty(getAvroFieldName()) == true
           || inputSchema.hasField(getAvroFieldName()) == false
           || inputSchema.getField( getAvroFieldName() ).getCompleteDataType().equals( CompleteDataType.forBlob() ) == false) {
            throw new PropertyTypecheckException(this,
                                                 AvroToTupleBeanInfo.AVRO_FIELD_NAME_PROPERTY_NAME,
                                                 "The field Avro Field Name must have a value and be a valid blob field in the input tuple.");
         }
      } catch (TupleException e) {
         throw new TypecheckException( e );
      }
      
      // An unset schema and one with no fields are both rejected, since init builds the Avro
      // schema and the output data type from it.
      if( schema == null || schema.getFieldCount() <= 0){
         throw new PropertyTypecheckException(this,
               AvroToTupleBeanInfo.SCHEMA_PROPERTY_NAME,
               "A schema must be defined.");         
      }
      
      setOutputSchema(0, createOutputSchema());
   }
   
   @Override
   public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
      // Built from the output schema cached in init, which is the schema typecheck declared.
      Tuple o = outputSchema.createTuple();
         
      try {
         // The pass-through copy is set before the null check, so a null blob still yields an
         // output carrying the input copy, with avroData left null.
         if( this.getEnablePassThroughFields())
            o.setTuple(FIELD_PASS_THROUGH, tuple.clone());
         
         if( tuple.isNull( getAvroFieldName() ) ){
            sendOutput(0, o);     
            return;
         }
            
         // A new reader is created for each tuple, using the avroSchema chosen in init as the
         // schema the bytes are read with.
         DatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>(avroSchema);

         BinaryDecoder decoder = DecoderFactory.get().binaryDecoder( tuple.getBlobBuffer(getAvroFieldName()).array(),
                                                                     null ); // we don't have an existing decoder object

         // The converter is looked up by completeDataType, the tuple type of the schema property,
         // and its result is cast to Tuple; passing null to read makes Avro allocate a fresh
         // record each time.
         Tuple converted = (Tuple) AvroDataConverter.converters.get(completeDataType).fromAvroField(reader.read(null, decoder), completeDataType, avroSchema);
         o.setTuple(FIELD_AVRO_DATA, converted);
         
         sendOutput(0, o);
         
      } catch(Exception e){
         // Any failure in decoding or conversion, including a converter lookup that returns null,
         // is logged with its stack trace and rethrown as StreamBaseException.
         getAvroLogger().error("Error converting tuple to Avro: "+e.getMessage(),e);
         throw new StreamBaseException(e);
      } 
   }
   
   @Override
   public void init() throws StreamBaseException {
      super.init();
      
      //Use the user supplied avro schema, or create one based on the tuple schema.
      if( Util.isEmpty(this.userAvroSchema) == false) {
         // A user schema takes precedence, and the namespace property is not used in this branch.
         avroSchema = AvroUtil.getSchemaFromString(this.userAvroSchema);
      } else {
         // Generated from the schema property, which typecheck has already required to be set and
         // to have at least one field.
         avroSchema = AvroUtil.createAvroSchema( schema,
                                                 getNamespace());               
      }
      // Always derived from the schema property, even when a user Avro schema is supplied, so the
      // converted value matches the avroData type declared in typecheck.
      completeDataType = CompleteDataType.forTuple(schema);
   }

   public void setSchema(Schema schema) {
      this.schema = schema;
   }
   
   public Schema getSchema(){
      return this.schema;
   }
   
}
