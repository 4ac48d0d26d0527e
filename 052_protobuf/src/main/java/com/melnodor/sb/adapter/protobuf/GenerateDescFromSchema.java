/*
 * Builds a protobuf message descriptor from a Schema so that tuples can be decoded against it.
 * Each schema field becomes a message field, numbered 1, 2, 3 in schema order. Tuple fields and
 * lists of tuples recurse into buildDesc, and each result is added as a nested type of the
 * enclosing message, referenced by its bare name. List fields get the repeated label. An unnamed
 * schema gets a generated name from a counter shared by all calls.
 */
package com.melnodor.sb.adapter.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class GenerateDescFromSchema {
    /**
     * Incremented once per unnamed schema across all buildDesc calls in the process, so two
     * unnamed nested tuples get different names such as protoName0 and protoName1.
     */
    private static int NameIndex = 0;
    
    public static DescriptorProto buildDesc(Schema schema) {
        // Protobuf field numbers must be positive, so numbering starts at 1; because numbers
        // follow field order, reordering the schema's fields changes the numbers the encoded bytes
        // must use.
        int index = 1;
        String protoName = schema.getName();
        if  ( null == protoName || protoName.isEmpty() ){
            protoName = "protoName" + NameIndex++;
        }
        DescriptorProto.Builder descBuilder = DescriptorProto.newBuilder()
                                                          .setName(protoName);

        for ( Field field : schema.getFields() ) {
            Type type = convertToProtoType(field.getCompleteDataType());
            if ( type == null ) {
                throw new IllegalArgumentException("Field " + field.getName() + " has type "
                        + field.getCompleteDataType() + " which has no protobuf mapping");
            }
            if ( type.equals( Type.TYPE_MESSAGE ) ) {
                // For a list the nested schema is taken from the element type; for a plain tuple
                // it is the field's own schema.
                Schema fieldSchema = (field.getDataType().equals(DataType.LIST)) ? field.getElementType().getSchema() : field.getSchema();
                DescriptorProto nestedDesc = buildDesc( fieldSchema );
                descBuilder.addNestedType(nestedDesc);
                FieldDescriptorProto.Builder tupleField = FieldDescriptorProto.newBuilder();
                tupleField.setName(field.getName())
                          .setNumber( index++ )
                          .setType( Type.TYPE_MESSAGE )
                          .setTypeName(nestedDesc.getName());
                // Only lists are marked repeated; for every other field the label is left unset.
                if ( field.getDataType().equals(DataType.LIST) ) {
                    tupleField.setLabel(Label.LABEL_REPEATED);
                }
                descBuilder.addField(tupleField);
            } else {
                FieldDescriptorProto.Builder fieldBuilder = FieldDescriptorProto.newBuilder()
                                   .setName(field.getName())
                                   .setNumber( index++ )
                                   .setType( type );
                if ( field.getDataType() == DataType.LIST ) {
                    fieldBuilder.setLabel(Label.LABEL_REPEATED);
                }
                descBuilder.addField(fieldBuilder);
            }
        }
        return descBuilder.build();
    }
    
    /**
     * Lists map to their element's type and leave the repeated label to the caller; timestamps are
     * carried as doubles; any type not listed yields null, which buildDesc turns into an
     * IllegalArgumentException.
     */
    private static Type convertToProtoType(CompleteDataType completeDataType) {
        switch( completeDataType.getDataType() ) {
        case BOOL:      return Type.TYPE_BOOL;
        case DOUBLE:    return Type.TYPE_DOUBLE;
        case INT:       return Type.TYPE_INT32;
        case STRING:    return Type.TYPE_STRING;
        case TIMESTAMP: return Type.TYPE_DOUBLE;
        case TUPLE:     return Type.TYPE_MESSAGE;
        case LIST:      return convertToProtoType( completeDataType.getElementType() );
        case LONG:      return Type.TYPE_INT64;
        case BLOB:      return Type.TYPE_BYTES;
        default: {
            return null;
        }
        }
    }
}
