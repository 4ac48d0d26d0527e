/*
 * Describes the five properties shared by the Avro operators to the StreamBase property editor:
 * avro field name, namespace, pass-through switch, log level and the user Avro schema. Each
 * property name must match a getter and setter pair on the operator class that the subclass
 * returns from getOperatorClass. The subclass also supplies the field-name description, since that
 * field means different things in the two conversion directions. Subclasses may copy the returned
 * array and append further descriptors.
 */
package com.melnodor.sb.adapter.avro;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public abstract  class AvroOperatorCommonBeanInfo extends SBSimpleBeanInfo {
   //Pass through fields
   public static final String ENABLE_PASSTHROUGH_FIELDS_PROPERTY_NAME    = "enablePassThroughFields";
   public static final String ENABLE_PASSTHROUGH_FIELDS_DISPLAY_NAME     = "Enable Pass Through Fields";
   public static final String ENABLE_PASSTHROUGH_FIELDS_DESCRIPTION      = "If enabled the input tuple will be copied to the output tuple in a field named passThrough";
   
   //Log Level
   public static final String LOG_LEVEL_PROPERTY_NAME    = "logLevel";
   public static final String LOG_LEVEL_DISPLAY_NAME     = "Log Level";
   public static final String LOG_LEVEL_DESCRIPTION      = "The log level used by the operator. Operates independently of the top-level StreamBase log level value.";

   //Avro Field Name
   public static final String AVRO_FIELD_NAME_PROPERTY_NAME = "avroFieldName";
   public static final String AVRO_FIELD_NAME_DISPLAY_NAME  = "Avro Field Name";

   //Namespace
   public static final String NAMESPACE_PROPERTY_NAME = "namespace";
   public static final String NAMESPACE_DISPLAY_NAME  = "Namespace";
   public static final String NAMESPACE_DESCRIPTION = "The namespace to use during the conversion";
   
   //Avro Schema
   public static final String AVRO_SCHEMA_PROPERTY_NAME = "userAvroSchema";
   public static final String AVRO_SCHEMA_DISPLAY_NAME  = "Avro Schema";
   public static final String AVRO_SCHEMA_DESCRIPTION = "The avro schema to use.\r\n"
                                                       +"If this value is empty the adapter will generate the avro schema based on the tuple schema if required.\r\n"
                                                       +"Note the namespace property will be ignore if this value is set.";

   /**
    * The class whose getter and setter pairs the property names below are bound to.
    */
   protected abstract Class<?> getOperatorClass();
   protected abstract String getAvroFieldNameDescription();
   
   @Override
   public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
      // The size is fixed at five and must match the number of descriptors filled below: a sixth
      // assignment would throw ArrayIndexOutOfBoundsException, and one fewer would leave a null
      // slot.
      SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[5];
      
      int i = 0;

      // The field name is the only shared property not marked optional; its description comes from
      // the subclass.
      descriptors[i] = new SBPropertyDescriptor(AVRO_FIELD_NAME_PROPERTY_NAME, getOperatorClass())
                                 .displayName(AVRO_FIELD_NAME_DISPLAY_NAME)
                                 .description(getAvroFieldNameDescription());      
      
      //namespace
      i++; 
      descriptors[i] = new SBPropertyDescriptor(NAMESPACE_PROPERTY_NAME, getOperatorClass())
                              .displayName(NAMESPACE_DISPLAY_NAME)
                              .description(NAMESPACE_DESCRIPTION)
                              .optional();         
        
     //pass through fields
     i++; 
     descriptors[i] = new SBPropertyDescriptor(ENABLE_PASSTHROUGH_FIELDS_PROPERTY_NAME, getOperatorClass())
                              .displayName(ENABLE_PASSTHROUGH_FIELDS_DISPLAY_NAME)
                              .description(ENABLE_PASSTHROUGH_FIELDS_DESCRIPTION)
                              .optional();     
        
      //Log level
      i++;      
      // Uses the enum-aware descriptor bound to Operator.LogLevel, matching the type of the
      // operator's logLevel property.
      descriptors[i] = new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getOperatorClass(), Operator.LogLevel.class)
                              .displayName(LOG_LEVEL_DISPLAY_NAME)
                              .description(LOG_LEVEL_DESCRIPTION)
                              .optional();
      
      //avro schema
      i++; 
      // Placed on its own tab with a 15-line fixed-width text area, since it holds multi-line
      // schema text.
      descriptors[i] = new SBPropertyDescriptor(AVRO_SCHEMA_PROPERTY_NAME, getOperatorClass())
                              .displayName(AVRO_SCHEMA_DISPLAY_NAME)
                              .description(AVRO_SCHEMA_DESCRIPTION)
                              .optional()
                              .setUIHints( UIHints.create()
                                                  .setTab("Avro Schema")
                                                  .setNumLines(15)
                                                  .setTextFont(UIHints.TextFontHint.FIXED_WIDTH));         
      
      return descriptors;
   }
}
