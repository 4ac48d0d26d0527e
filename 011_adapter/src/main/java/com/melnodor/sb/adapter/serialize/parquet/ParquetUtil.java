package com.melnodor.sb.adapter.serialize.parquet;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Type.Repetition;
import org.apache.parquet.schema.Types;

/**
 * Converts between tuple schemas and Parquet message types.
 * <p>
 * Every schema field becomes an optional Parquet field, so null values can be written: bool, int, long and double
 * as boolean, int32, int64 and double; string and function (as JSON) as UTF-8 binary; blob as binary; timestamp as
 * int64 milliseconds (TIMESTAMP(MILLIS)); a tuple as a group; a list as a LIST group (three-level form, element field
 * "element"). Capture fields, and tuples without convertible fields, have no Parquet form and are left out.
 */
public class ParquetUtil {

    /** Name of the repeated group of a LIST group */
    public static final String LIST_REPEATED_NAME = "list";

    /** Name of the element field of a LIST group */
    public static final String LIST_ELEMENT_NAME = "element";

    /** Message name used for an unnamed schema */
    public static final String DEFAULT_MESSAGE_NAME = "record";

    /**
     * Create a Parquet message type from a tuple schema.
     *
     * @param schema StreamBase schema to convert
     * @param name message name, an empty name gives "record"
     * @return the message type, or null if no field of the schema can be converted
     */
    public static MessageType createParquetSchema(Schema schema, String name) {
        List<Type> fields = createParquetFields(schema);
        if (fields.isEmpty()) {
            return null;
        }
        return new MessageType(Util.isEmpty(name) ? DEFAULT_MESSAGE_NAME : name, fields);
    }

    private static List<Type> createParquetFields(Schema schema) {
        List<Type> fields = new ArrayList<Type>();
        for (Schema.Field field : schema.getFields()) {
            Type type = createParquetType(field.getName(), field.getCompleteDataType(), Repetition.OPTIONAL);
            if (type != null) {
                fields.add(type);
            }
        }
        return fields;
    }

    private static Type createParquetType(String name, CompleteDataType type, Repetition repetition) {
        switch (type.getDataType()) {
        case BOOL:
            return Types.primitive(PrimitiveTypeName.BOOLEAN, repetition).named(name);
        case INT:
            return Types.primitive(PrimitiveTypeName.INT32, repetition).named(name);
        case LONG:
            return Types.primitive(PrimitiveTypeName.INT64, repetition).named(name);
        case DOUBLE:
            return Types.primitive(PrimitiveTypeName.DOUBLE, repetition).named(name);
        case TIMESTAMP:
            return Types.primitive(PrimitiveTypeName.INT64, repetition)
                    .as(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS)).named(name);
        case STRING:
        case FUNCTION:
            return Types.primitive(PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType())
                    .named(name);
        case BLOB:
            return Types.primitive(PrimitiveTypeName.BINARY, repetition).named(name);
        case TUPLE:
            List<Type> fields = createParquetFields(type.getSchema());
            return fields.isEmpty() ? null : Types.buildGroup(repetition).addFields(fields.toArray(new Type[0])).named(name);
        case LIST:
            Type element = createParquetType(LIST_ELEMENT_NAME, type.getElementType(), Repetition.OPTIONAL);
            if (element == null) {
                return null;
            }
            return Types.buildGroup(repetition).as(LogicalTypeAnnotation.listType())
                    .addField(Types.repeatedGroup().addField(element).named(LIST_REPEATED_NAME)).named(name);
        default:
            return null;
        }
    }

    /**
     * Create a tuple schema from a Parquet message type (the schema of a Parquet file). Fields whose type has no
     * tuple form (INT96, intervals) are left out.
     *
     * @param messageType Parquet schema
     * @return tuple schema
     */
    public static Schema createSBSchema(MessageType messageType) {
        return new Schema("", createSBFields(messageType));
    }

    private static List<Schema.Field> createSBFields(GroupType groupType) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Type field : groupType.getFields()) {
            CompleteDataType type = getCompleteDataType(field);
            if (type != null) {
                fields.add(new Schema.Field(field.getName(), type));
            }
        }
        return fields;
    }

    /**
     * The data type of a field, a repeated field being a list of its values.
     */
    static CompleteDataType getCompleteDataType(Type field) {
        CompleteDataType type = getValueDataType(field);
        return type != null && field.isRepetition(Repetition.REPEATED) ? CompleteDataType.forList(type) : type;
    }

    /**
     * The data type of one value of a field.
     */
    private static CompleteDataType getValueDataType(Type field) {
        LogicalTypeAnnotation annotation = field.getLogicalTypeAnnotation();
        if (!field.isPrimitive()) {
            GroupType group = field.asGroupType();
            if (isListOrMap(group)) {
                Type element = getListElement(group);
                CompleteDataType elementType = element == null ? null : getValueDataType(element);
                return elementType == null ? null : CompleteDataType.forList(elementType);
            }
            List<Schema.Field> fields = createSBFields(group);
            return fields.isEmpty() ? null : CompleteDataType.forTuple(new Schema("", fields));
        }
        PrimitiveType primitive = field.asPrimitiveType();
        switch (primitive.getPrimitiveTypeName()) {
        case BOOLEAN:
            return CompleteDataType.forBoolean();
        case INT32:
            return CompleteDataType.forInt();
        case INT64:
            return annotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation
                    ? CompleteDataType.forTimestamp() : CompleteDataType.forLong();
        case FLOAT:
        case DOUBLE:
            return CompleteDataType.forDouble();
        case BINARY:
        case FIXED_LEN_BYTE_ARRAY:
            return isText(annotation) ? CompleteDataType.forString() : CompleteDataType.forBlob();
        default:
            return null;
        }
    }

    static boolean isText(LogicalTypeAnnotation annotation) {
        return annotation instanceof LogicalTypeAnnotation.StringLogicalTypeAnnotation
                || annotation instanceof LogicalTypeAnnotation.EnumLogicalTypeAnnotation
                || annotation instanceof LogicalTypeAnnotation.JsonLogicalTypeAnnotation;
    }

    /**
     * True for a group annotated LIST or MAP whose one field is repeated.
     */
    static boolean isListOrMap(GroupType group) {
        LogicalTypeAnnotation annotation = group.getLogicalTypeAnnotation();
        return (annotation instanceof LogicalTypeAnnotation.ListLogicalTypeAnnotation
                || annotation instanceof LogicalTypeAnnotation.MapLogicalTypeAnnotation
                || annotation instanceof LogicalTypeAnnotation.MapKeyValueTypeAnnotation)
                && group.getFieldCount() == 1 && group.getType(0).isRepetition(Repetition.REPEATED);
    }

    /**
     * True when the repeated field of a LIST group only wraps the element field (the three-level form); false when
     * the repeated field is the element itself (a primitive, a map's key/value group, a group of several fields).
     */
    static boolean isWrappedElement(GroupType listOrMap) {
        Type repeated = listOrMap.getType(0);
        return listOrMap.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.ListLogicalTypeAnnotation
                && !repeated.isPrimitive() && repeated.asGroupType().getFieldCount() == 1;
    }

    /**
     * The field holding one element of a LIST or MAP group; a map's element is its key/value group, a tuple.
     */
    static Type getListElement(GroupType listOrMap) {
        return isWrappedElement(listOrMap) ? listOrMap.getType(0).asGroupType().getType(0) : listOrMap.getType(0);
    }
}
