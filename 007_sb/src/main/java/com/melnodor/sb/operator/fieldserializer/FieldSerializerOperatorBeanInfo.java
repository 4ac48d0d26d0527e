/*
 * Declares the three editor properties of FieldSerializerOperator: output type, serialized schema
 * and serialized field name. OutputType is an enum descriptor whose values come from
 * FieldSerializerOperator.ProcessorType, that is SERIALIZE or DESERIALIZE. Unlike the external
 * process descriptors, none of these calls optional().
 */
package com.melnodor.sb.operator.fieldserializer;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class FieldSerializerOperatorBeanInfo extends
        SBSimpleBeanInfo {

    /**
     * These names match the operator's getter and setter pairs, for example getSerializedFieldName
     * and setSerializedFieldName. The operator's typecheck errors also cite "SerializedSchema" and
     * "SerializedFieldName" as the property at fault.
     */
    static final String SERIALIZED_FIELD_NAME = "SerializedFieldName";
    static final String OUTPUT_TYPE = "OutputType";
    static final String SERIALIZED_SCHEMA = "SerializedSchema";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // A new array is built on each call, in this order: output type, schema, then field name.
        SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {

        new JavaEnumPropertyDescriptor(OUTPUT_TYPE, FieldSerializerOperator.class,
                FieldSerializerOperator.ProcessorType.class).displayName("Output type")
            .description("Is this operator a serializer or deserializer"),
        new SBPropertyDescriptor(SERIALIZED_SCHEMA, FieldSerializerOperator.class)
            .displayName("Serialized fields")
            .description("Schema for the fields that are serialized"),
        new SBPropertyDescriptor(SERIALIZED_FIELD_NAME, FieldSerializerOperator.class)
            .displayName("Serialized Field")
            .description("Field name to write serialized fields to, or input field name to deserialize fields from"),
        };

        return descriptors;
    }

}
