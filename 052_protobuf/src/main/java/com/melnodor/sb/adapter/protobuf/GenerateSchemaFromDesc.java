/*
 * Turns a protobuf message descriptor back into a Schema, the reverse of GenerateDescFromSchema.
 * Each field is mapped by its Java type, message-typed fields recurse into nested tuples, and
 * repeated fields are wrapped as lists. findMessage first picks the descriptor out of a parsed
 * descriptor set by a flat message index.
 */
package com.melnodor.sb.adapter.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

import java.util.ArrayList;
import java.util.List;

public class GenerateSchemaFromDesc {

    /**
     * The message a msgIndex names: it counts the message types of the set's files in order. The
     * file is built with no dependency descriptors, so it must not rely on types from other files.
     */
    public static Descriptor findMessage(FileDescriptorSet set, int msgIndex) throws DescriptorValidationException {
        // Example: with files holding 2 and 3 message types, msgIndex 3 gives 3 >= 2, so index
        // becomes 1 in file 1, the second message of the second file; an index at or past the
        // total runs past the last file.
        int file = 0, index = msgIndex;
        while (index >= set.getFile(file).getMessageTypeCount()) {
            index -= set.getFile(file++).getMessageTypeCount();
        }
        return FileDescriptor.buildFrom(set.getFile(file), new FileDescriptor[0]).getMessageTypes().get(index);
    }
    
    public static Schema buildSchema(Descriptor desc) {
        List<Field> fieldsList = new ArrayList<Field>();
        for (FieldDescriptor fdesc : desc.getFields()){
            CompleteDataType dataType = convertToCompleteDataType(fdesc);
            String name = fdesc.getName();

            // A repeated field becomes a list whose element type is the single-value mapping
            // computed above.
            if (fdesc.isRepeated()){
                fieldsList.add(new Field(name, CompleteDataType.forList(dataType)));
            } else{
                fieldsList.add(new Field(name, dataType));
            }   
        }
        return new Schema(desc.getName(), fieldsList);
    }
    
    /**
     * FLOAT is widened to a double field and ENUM is carried as an int; for an unmatched type a
     * message goes to standard error and null is returned.
     */
    private static CompleteDataType convertToCompleteDataType(FieldDescriptor fdesc){
        JavaType descType = fdesc.getJavaType();
        switch( descType ) {
        case BOOLEAN:    return CompleteDataType.forBoolean();
        case DOUBLE:     return CompleteDataType.forDouble();
        case FLOAT:      return CompleteDataType.forDouble(); 
        case INT:        return CompleteDataType.forInt();
        case ENUM:       return CompleteDataType.forInt(); 
        case STRING:     return CompleteDataType.forString();
        case BYTE_STRING: return CompleteDataType.forBlob();
        case MESSAGE:    return CompleteDataType.forTuple( buildSchema(fdesc.getMessageType()) );
        case LONG:       return CompleteDataType.forLong();
        default: {
            System.err.printf("unrecognized %s in convertToCompleteDataType", descType);
            return null;
        }
                
        }
    }

}
