/*
 * Encodes a tuple as Avro binary into a blob field. With an empty avro field name the whole input
 * tuple is encoded; otherwise the value of the named tuple-typed field is encoded. init fixes the
 * Avro schema (the user's text, or one generated from the chosen tuple schema and namespace) and
 * the data type used to pick a converter. processTuple turns the chosen tuple into a generic
 * record, writes it with a direct binary encoder and stores the bytes in avroData, plus a clone of
 * the input in passThrough when enabled.
 */
package com.melnodor.sb.adapter.avro;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.serialize.avro.AvroDataConverter;
import com.melnodor.sb.adapter.serialize.avro.AvroUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;

/**
 * A simple IO operator that takes in a tuple and converts to an avro object
 */
public class TupleToAvro extends AvroOperatorCommon {
   private static final String OPERATOR_SHORT_NAME = "Tuple To Avro Converter";
   private static final String OPERATOR_NAME = "TIBCO StreamBase Tuple to Avro Converter Operator";

   public static final long serialVersionUID = 1495568034470l;


   public TupleToAvro() {
      super();
      setDisplayName(OPERATOR_NAME);
      setShortDisplayName(OPERATOR_SHORT_NAME);
   }

   
   private Schema createOutputSchema(){
      List<Schema.Field> fields = new ArrayList<Schema.Field>();
      // avroData is always a blob, whichever tuple is encoded.
      fields.add(new Schema.Field(FIELD_AVRO_DATA,CompleteDataType.forBlob()));  
      if(this.getEnablePassThroughFields()){
         fields.add(new Schema.Field(FIELD_PASS_THROUGH,CompleteDataType.forTuple(this.getInputSchema(0))));
      }
      return new Schema("",fields);
   }
   
   @Override
   public void typecheck() throws TypecheckException  {
      requireInputPortCount(1);
      
      // The output schema is set before the field check and does not depend on the avro field
      // name.
      setOutputSchema(0, createOutputSchema());
      
      // An empty field name is valid here and means the whole tuple is encoded, so only a
      // non-empty name is checked.
      if(  Util.isEmpty(getAvroFieldName()) == false) {
         Schema inputSchema = getInputSchema(0);
         
         try {
            // Only the base data type is compared, so a tuple field of any nested schema passes.
            if(inputSchema.hasField(getAvroFieldName()) == false
                  || inputSchema.getField( getAvroFieldName() ).getDataType().equals( DataType.TUPLE ) == false) {
               throw new PropertyTypecheckException(this,
                                                    TupleToAvroBeanInfo.AVRO_FIELD_NAME_PROPERTY_NAME,
                                                    String.format("The field '%s' must exist in the input tuple and be of type tuple.",getAvroFieldName()));
            }
         } catch (TupleException e) {
            throw new TypecheckException( e );
         }
      }
   }
   
   @Override
   public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
      Tuple o = outputSchema.createTuple();
      
      try {
         if( getEnablePassThroughFields() )
            o.setTuple(FIELD_PASS_THROUGH, tuple.clone());
         
         // A null named field yields an output with avroData left null. With no field name this
         // check is skipped and the input tuple itself is encoded.
         if( Util.isEmpty( getAvroFieldName() ) == false && tuple.isNull(getAvroFieldName())) {
            sendOutput(0, o);
            return;
         }
         
         //Get the tuple to convert to avro
         Tuple convertTuple = Util.isEmpty( getAvroFieldName() ) ? tuple : tuple.getTuple(getAvroFieldName());
         
         //Convert the tuple into an avro record
         GenericRecord avroRecord = (GenericData.Record) AvroDataConverter.converters.get(completeDataType).toAvroField(convertTuple, completeDataType, avroSchema);

         // The writer uses the schema carried by the record the converter returned, and
         // try-with-resources closes the stream after its bytes are taken.
         try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A direct binary encoder writes straight to the stream without buffering, so
            // toByteArray sees every byte without a flush.
            Encoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
            DatumWriter<GenericRecord> writer = new GenericDatumWriter<GenericRecord>(avroRecord.getSchema());
            writer.write(avroRecord, encoder);

            o.setBlobBuffer(FIELD_AVRO_DATA, ByteArrayView.makeCopiedView(out.toByteArray()) );
         }
         
         sendOutput(0, o);
         
      } catch(Exception e){
         // Any failure in conversion or encoding is logged with its stack trace and rethrown as
         // StreamBaseException.
         getAvroLogger().error("Error converting tuple to Avro: "+e.getMessage(),e);
         throw new StreamBaseException(e);
      } 
   }
   
   @Override
   public void init() throws StreamBaseException {
      super.init();
      
      //Use the user supplied avro schema, or create one based on the tuple schema.
      if( Util.isEmpty(this.userAvroSchema) == false) {
         avroSchema = AvroUtil.getSchemaFromString(this.userAvroSchema);
      } else {
         // For a named field, getField relies on typecheck having confirmed the field exists and
         // is a tuple; getSchema gives the nested schema that the Avro schema is generated from.
         avroSchema = AvroUtil.createAvroSchema( Util.isEmpty( getAvroFieldName() ) ? getInputSchema(0) : getInputSchema(0).getField( getAvroFieldName() ).getSchema(),
                                                 getNamespace());                  
      }
                  
      // Chosen the same way as the Avro schema source, so the converter lookup in processTuple
      // sees the type of what is encoded. Example: with avro field name payload of type tuple(a
      // int), this is payload's tuple type and only that value is encoded.
      completeDataType = Util.isEmpty( getAvroFieldName() ) ? CompleteDataType.forTuple(getInputSchema(0)) : getInputSchema(0).getField( getAvroFieldName() ).getCompleteDataType();
   }      
}
