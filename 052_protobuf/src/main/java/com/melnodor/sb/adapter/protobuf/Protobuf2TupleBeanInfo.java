/*
 * Describes the configurable properties of Protobuf2Tuple. Each descriptor ties a property name to
 * the operator's matching getter and setter, and adds a display name, a description and whether
 * the property may be left unset. The constants hold those property names, so each string must
 * match an accessor pair on Protobuf2Tuple.
 */
package com.melnodor.sb.adapter.protobuf;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class Protobuf2TupleBeanInfo extends SBSimpleBeanInfo  {

    /**
     * Protobuf2Tuple defaults this to yyyy-MM-dd HH:mm:ss.SSSZ and hands it to the converter for
     * each decoded tuple.
     */
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";
    public static final String INPUT_FIELD_NAME = "inputFieldName";
    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";
    /**
     * Capitalized to match getProtoFieldName and setProtoFieldName on Protobuf2Tuple.
     */
    public static final String PROTO_FIELD_NAME_PROPERTY_NAME = "ProtoFieldName";
    /**
     * Defaults to true in Protobuf2Tuple, so the pass-through field is added unless switched off.
     */
    public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "enablePassThroughFields";
    /**
     * Defaults to PassThroughFields; typecheck rejects an empty value or one that names a decoded
     * field.
     */
    public static final String PASS_THROUGH_FIELDS_FIELD_NAME_PROPERTY_NAME = "passThroughFieldsFieldName";
    /**
     * Protobuf2Tuple uses this value as an index into the message types of the descriptor set's
     * files, counted in file order.
     */
    public static final String MESSAGE_INDEX_PROPERTY_NAME = "msgIndex";
    /**
     * Backed by Operator.LogLevel values; Protobuf2Tuple starts at INFO.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // descFileName is a resource-file property named by a literal rather than a constant. It
        // is optional because a non-empty output schema can stand in for it, and typecheck fails
        // when neither is given. The message index, 0 for a single-message file, keeps counting
        // across the files of the set. outputSchema and the proto field name are not marked
        // optional, though typecheck accepts an empty output schema when a descriptor file is set.
        SBPropertyDescriptor[] descriptors =  { new ResourceFilePropertyDescriptor( "descFileName", Protobuf2Tuple.class )
                                                    .displayName( "Descriptor File Name" )
                                                    .optional(),
                                                new SBPropertyDescriptor( MESSAGE_INDEX_PROPERTY_NAME, Protobuf2Tuple.class )
                                                    .displayName( "Message Index" )
                                                    .description( "The message index inside the descriptor file, 0 if only contains 1 message type" )
                                                    .optional(),
                                                new SBPropertyDescriptor( PROTO_FIELD_NAME_PROPERTY_NAME, Protobuf2Tuple.class )
                                                    .displayName( "Protobuf Field Name" )
                                                    .description( "The name of the field in the inbound tuple which contains the protobuf byte[] to convert to a tuple." ),
                                                new SBPropertyDescriptor( TIMESTAMP_FORMAT_PROPERTY_NAME, Protobuf2Tuple.class )
                                                    .displayName( "Timestamp Format" )
                                                    .description( "The format to use when converting string to timestamp values.")
                                                    .optional(),
                                                new SBPropertyDescriptor( OUTPUT_SCHEMA_PROPERTY_NAME, Protobuf2Tuple.class )
                                                    .displayName( "Proto Output Schema" )
                                                    .description( "The output schema to convert the byte[]" ),
                                                new SBPropertyDescriptor( ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME, Protobuf2Tuple.class )
                                                    .displayName( "Enable Pass Through Fields" )
                                                    .description( "If enabled the inbound tuples will be copied to the outbound tuple" )
                                                    .optional(),
                                                new SBPropertyDescriptor( PASS_THROUGH_FIELDS_FIELD_NAME_PROPERTY_NAME, Protobuf2Tuple.class )
                                                    .displayName( "Pass Through Fields Field Name" )
                                                    .description( "The name of the field in the output tuple which will contains a tuple of all the inbound data" )
                                                    .optional(),
                                                new JavaEnumPropertyDescriptor( LOG_LEVEL_PROPERTY_NAME, Protobuf2Tuple.class, Operator.LogLevel.class )
                                                    .displayName( "Log Level" )
                                                    .description( "The log level used by the operator. Operates independently of the top-level StreamBase log level value." )
                                                    .optional()
                                              };

        return descriptors;
    }

}
