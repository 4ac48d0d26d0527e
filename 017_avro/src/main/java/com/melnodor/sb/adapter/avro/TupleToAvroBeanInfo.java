package com.melnodor.sb.adapter.avro;

/**
 * These property descriptors are an aggregation of all the PropertyDescriptor
 * defined in the Operator classes
 */
public class TupleToAvroBeanInfo extends AvroOperatorCommonBeanInfo {

   public TupleToAvroBeanInfo() {
      super();
   }
   
   @Override
   protected Class<?> getOperatorClass() {
      // Binds the common descriptors to TupleToAvro, which adds no properties of its own.
      return TupleToAvro.class;
   }

   @Override
   protected String getAvroFieldNameDescription() {
      // A blank name is valid here and matches typecheck and init, which then convert the whole
      // input tuple.
      return "The name of the field in the input tuple which will be converted to an Avro Record.  If blank the entire tuple is converted.";
   }
}
