/*
 * Tuples are written as Parquet records through a ParquetWriter builder that hands the Parquet
 * library a TupleWriteSupport built from the builder's two schemas. For each tuple, write opens a
 * message and writeFields walks the Parquet group's fields in order, finding each one by name in
 * the tuple schema. That tuple schema is the builder's schema if one was set, otherwise the
 * tuple's own. Nested groups go through writeValue, which calls writeFields again for tuple groups
 * or writeList for list and map groups; primitives are cast to the Java type their Parquet type
 * needs. The library must call prepareForWrite, which sets the shared consumer, before any write,
 * and cast and StreamBase errors surface as ParquetEncodingException.
 */
package com.melnodor.sb.adapter.serialize.parquet;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.ParquetEncodingException;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Builds Parquet writers of tuples: each tuple is written as one record of the Parquet schema given to the builder,
 * its fields matched to the schema's fields by name (null fields and fields the Parquet schema lacks are not
 * written). See {@link ParquetUtil} for the Parquet schema made from a tuple schema.
 */
public class TupleParquetWriter {

    /**
     * No instances are made; callers only use the static builder method and the nested classes.
     */
    private TupleParquetWriter() {
    }

    /**
     * @param path the file to write
     * @param <T> the record type, a tuple
     * @return a builder of a writer of tuples to the file
     */
    public static <T> Builder<T> builder(Path path) {
        return new Builder<T>(path);
    }

    /**
     * Builder of Parquet writers of tuples; {@link #withParquetSchema(MessageType)} is required.
     *
     * @param <T> the record type, a tuple
     */
    public static class Builder<T> extends ParquetWriter.Builder<T, Builder<T>> {
        /**
         * Optional; when it stays null, each tuple is written with its own schema.
         */
        private Schema streamBaseSchema;
        /**
         * Passed unchanged to TupleWriteSupport, whose init makes it the schema of the file.
         */
        private MessageType parquetSchema;

        protected Builder(Path path) {
            super(path);
        }

        /**
         * @param schema the schema of the tuples written
         * @return this builder
         */
        public Builder<T> withStreamBaseSchema(Schema schema) {
            this.streamBaseSchema = schema;
            return this;
        }

        /**
         * @param schema the Parquet schema of the file
         * @return this builder
         */
        public Builder<T> withParquetSchema(MessageType schema) {
            this.parquetSchema = schema;
            return this;
        }

        @Override
        protected Builder<T> self() {
            // Returning this keeps the inherited ParquetWriter.Builder methods typed as this
            // Builder, so calls can be chained.
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected WriteSupport<T> getWriteSupport(Configuration conf) {
            // The library reads both schema fields when it asks for the write support while
            // building the writer, so set them before build. The unchecked cast holds only when T
            // is Tuple.
            return (WriteSupport<T>) new TupleWriteSupport(streamBaseSchema, parquetSchema);
        }
    }

    /**
     * Writes tuples as records of a Parquet schema.
     */
    static class TupleWriteSupport extends WriteSupport<Tuple> {
        private final Schema schema;
        private final MessageType parquetSchema;
        /**
         * Null until prepareForWrite runs; every write call depends on it.
         */
        private RecordConsumer consumer;

        TupleWriteSupport(Schema schema, MessageType parquetSchema) {
            this.schema = schema;
            this.parquetSchema = parquetSchema;
        }

        @Override
        public WriteContext init(Configuration configuration) {
            // The extra key-value metadata is left empty.
            return new WriteContext(parquetSchema, new HashMap<String, String>());
        }

        @Override
        public void prepareForWrite(RecordConsumer recordConsumer) {
            this.consumer = recordConsumer;
        }

        @Override
        public void write(Tuple tuple) {
            try {
                consumer.startMessage();
                // The per-tuple fallback lets one writer accept tuples whose schemas carry the
                // same field names.
                writeFields(tuple, schema == null ? tuple.getSchema() : schema, parquetSchema);
                consumer.endMessage();
            }
            catch (StreamBaseException | ClassCastException e) {
                // ClassCastException is caught here because writeValue and writeList cast values
                // to the types the Parquet schema expects, for example a non-Boolean value in a
                // BOOLEAN column.
                throw new ParquetEncodingException("Error writing tuple: " + e.getMessage(), e);
            }
        }

        /**
         * The loop index i is the Parquet field index that startField and endField need. A field
         * is skipped before it is started when the tuple schema lacks it, when its value is null,
         * or when it is repeated and holds no non-null element, because a started field must
         * receive at least one value.
         */
        private void writeFields(Tuple tuple, Schema tupleSchema, GroupType group) throws StreamBaseException {
            for (int i = 0; i < group.getFieldCount(); i++) {
                Type type = group.getType(i);
                if (!tupleSchema.hasField(type.getName())) {
                    continue;
                }
                Schema.Field field = tupleSchema.getField(type.getName());
                // Reading isNull first means null fields become a null value, which the next check
                // skips.
                Object value = tuple.isNull(field) ? null : tuple.getField(field);
                // For example, a repeated field holding [null, null] is left out entirely rather
                // than started and left empty.
                if (value == null || (type.isRepetition(Type.Repetition.REPEATED) && isEmpty(value))) {
                    continue;
                }
                consumer.startField(type.getName(), i);
                // For example, the list [1, null, 3] writes the values 1 and 3 into the one field;
                // the null element is dropped.
                if (type.isRepetition(Type.Repetition.REPEATED) && value instanceof List) {
                    // an unannotated repeated field: one value per element
                    for (Object element : (List<?>) value) {
                        if (element != null) {
                            writeValue(element, type);
                        }
                    }
                }
                else {
                    writeValue(value, type);
                }
                consumer.endField(type.getName(), i);
            }
        }

        /**
         * True for a list without non-null elements, which a repeated field cannot hold
         */
        private static boolean isEmpty(Object value) {
            // Any value that is not a List returns false; an empty list returns true because the
            // loop finds nothing.
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    if (element != null) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        private void writeValue(Object value, Type type) throws StreamBaseException {
            // A group value must be wrapped in startGroup and endGroup, with its own fields
            // written between the two calls.
            if (!type.isPrimitive()) {
                GroupType group = type.asGroupType();
                consumer.startGroup();
                if (ParquetUtil.isListOrMap(group)) {
                    writeList((List<?>) value, group);
                }
                else {
                    Tuple tuple = (Tuple) value;
                    // A nested tuple is matched against its own schema, not the top-level schema.
                    writeFields(tuple, tuple.getSchema(), group);
                }
                consumer.endGroup();
                return;
            }
            switch (type.asPrimitiveType().getPrimitiveTypeName()) {
            case BOOLEAN:
                consumer.addBoolean((Boolean) value);
                break;
            case INT32:
                consumer.addInteger(((Number) value).intValue());
                break;
            case INT64:
                // A Timestamp in an INT64 column is turned from milliseconds into the column's
                // timestamp unit; any other value must be a Number.
                consumer.addLong(value instanceof Timestamp ? fromMillis(((Timestamp) value).toMsecs(), type)
                        : ((Number) value).longValue());
                break;
            case FLOAT:
                consumer.addFloat(((Number) value).floatValue());
                break;
            case DOUBLE:
                consumer.addDouble(((Number) value).doubleValue());
                break;
            case BINARY:
            case FIXED_LEN_BYTE_ARRAY:
                if (value instanceof ByteArrayView) {
                    ByteArrayView view = (ByteArrayView) value;
                    // The view's offset and length select just its bytes from the backing array.
                    consumer.addBinary(Binary.fromConstantByteArray(view.array(), view.offset(), view.length()));
                }
                else if (value instanceof Function) {
                    // Function values are stored as JSON text, produced with the PREFER_MAP
                    // option.
                    consumer.addBinary(Binary.fromString(TupleJSONUtil.functionToJSONString((Function) value,
                            EnumSet.of(TupleJSONUtil.Options.PREFER_MAP))));
                }
                else {
                    // Every other value is written as its string form; TupleReadSupport reads such
                    // text back into a TIMESTAMP field with Timestamp.fromString.
                    consumer.addBinary(Binary.fromString(value.toString()));
                }
                break;
            default:
                // The listed cases leave only INT96 among Parquet's primitive types to reach here.
                throw new ParquetEncodingException(String.format("Parquet type %s of field %s is not supported",
                        type.asPrimitiveType().getPrimitiveTypeName(), type.getName()));
            }
        }

        /**
         * The group's only child is the repeated field. In the wrapped layout each element gets
         * its own group, and a null element becomes an empty group. In the unwrapped layout null
         * elements are dropped.
         */
        private void writeList(List<?> values, GroupType group) throws StreamBaseException {
            Type repeated = group.getType(0);
            boolean wrapped = ParquetUtil.isWrappedElement(group);
            // With nothing to write, the repeated field is not started, so the enclosing group
            // stays empty. For example, [] in either layout, or [null] in the unwrapped layout,
            // writes nothing.
            if (values.isEmpty() || (!wrapped && isEmpty(values))) {
                return;
            }
            consumer.startField(repeated.getName(), 0);
            for (Object element : values) {
                if (wrapped) {
                    // the repeated group holds the element, absent for a null element
                    Type elementType = repeated.asGroupType().getType(0);
                    consumer.startGroup();
                    if (element != null) {
                        consumer.startField(elementType.getName(), 0);
                        writeValue(element, elementType);
                        consumer.endField(elementType.getName(), 0);
                    }
                    consumer.endGroup();
                }
                else if (element != null) {
                    writeValue(element, repeated);
                }
            }
            consumer.endField(repeated.getName(), 0);
        }

        /**
         * Converts milliseconds to the unit of the column's timestamp annotation. For example,
         * 1500 ms becomes 1,500,000 for MICROS and 1,500,000,000 for NANOS; MILLIS or a missing
         * annotation leaves 1500 unchanged.
         */
        private static long fromMillis(long millis, Type type) {
            LogicalTypeAnnotation annotation = type.getLogicalTypeAnnotation();
            if (annotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) {
                switch (((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) annotation).getUnit()) {
                case MICROS:
                    return millis * 1000;
                case NANOS:
                    return millis * 1000000;
                default:
                    break;
                }
            }
            return millis;
        }
    }
}
