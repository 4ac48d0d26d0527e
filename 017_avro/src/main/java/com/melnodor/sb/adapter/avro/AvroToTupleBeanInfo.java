/*
 * Extends the shared Avro property descriptors with a schema property for the Avro-to-tuple
 * operator and binds every descriptor to AvroToTuple.
 */
package com.melnodor.sb.adapter.avro;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * These property descriptors are an aggregation of all the PropertyDescriptor
 * defined in the Operator classes
 */
public class AvroToTupleBeanInfo extends AvroOperatorCommonBeanInfo {

   public static final String SCHEMA_PROPERTY_NAME = "schema";
   public static final String SCHEMA_DISPLAY_NAME  = "Schema";
   public static final String SCHEMA_DESCRIPTION  = "The schema to use when converting the Avro Record.";
   
   public AvroToTupleBeanInfo() {
      super();
   }

   @Override
   public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
      
      SBPropertyDescriptor[] parentDescriptors = super.getPropertyDescriptorsChecked();
      
      // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before the schema
      // descriptor is appended.
      List<SBPropertyDescriptor> parentProps = Arrays.asList(parentDescriptors);
      ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>( parentProps );
      
      // Not marked optional, in line with typecheck, which rejects an unset schema or one with no
      // fields.
      descriptors.add( new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, AvroToTuple.class)
                              .displayName(SCHEMA_DISPLAY_NAME)
                              .description(SCHEMA_DESCRIPTION));
      
      return descriptors.toArray(new SBPropertyDescriptor[descriptors.size()]);
   }

   @Override
   protected Class<?> getOperatorClass() {
      return AvroToTuple.class;
   }

   @Override
   protected String getAvroFieldNameDescription() {
      return "The name of the field in the input tuple which will be converted from an Avro Record, this field must be a blob.";
   }

}
