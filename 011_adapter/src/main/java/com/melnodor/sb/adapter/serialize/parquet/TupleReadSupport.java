/*
 * Parquet records are read back as tuples through the library's read-support protocol. In init,
 * the file schema is narrowed to the top-level columns the tuple schema names. prepareForRead then
 * builds a tree of converters that mirrors that requested schema, each chosen by converterFor from
 * the Parquet type and the tuple field's type. Parquet drives the tree with start, end and add
 * calls. Each converter passes its finished value to its parent through a ValueSink lambda, and
 * the root's sink stores the finished tuple where getCurrentRecord returns it. Each group
 * converter resets its per-record state in start, so one converter tree serves every record in
 * turn.
 */
package com.melnodor.sb.adapter.serialize.parquet;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.ParquetDecodingException;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * Reads the records of a Parquet file as tuples of a schema. Columns are matched to fields by name:
 * only the file's columns named in the schema are read, schema fields the file lacks stay null, and values are
 * converted to the field's type (see {@link ParquetUtil} for the types written).
 */
public class TupleReadSupport extends ReadSupport<Tuple> {

    /**
     * Decides which columns are requested and is the schema every root tuple is created from.
     */
    private final Schema schema;

    /**
     * @param schema the schema of the tuples to read
     */
    public TupleReadSupport(Schema schema) {
        this.schema = schema;
    }

    @Override
    public ReadContext init(InitContext context) {
        MessageType fileSchema = context.getFileSchema();
        List<Type> requested = new ArrayList<Type>();
        // Only top-level columns are filtered here. For example, file columns a, b and c with
        // schema fields a and c request a and c. A nested group is requested whole, and its
        // unmatched members are skipped later by SkipConverter.
        for (Type field : fileSchema.getFields()) {
            if (schema.hasField(field.getName())) {
                requested.add(field);
            }
        }
        return new ReadContext(new MessageType(fileSchema.getName(), requested));
    }

    @Override
    public RecordMaterializer<Tuple> prepareForRead(Configuration configuration, Map<String, String> keyValueMetaData,
            MessageType fileSchema, ReadContext readContext) {
        // A one-element array lets the lambda assign the result. It holds the most recently
        // finished tuple, which getCurrentRecord returns once the record has ended.
        final Tuple[] current = new Tuple[1];
        // The root is built over the requested schema, not the file schema, so its converter
        // indices match the columns actually read.
        final GroupConverter root = new TupleConverter(readContext.getRequestedSchema(), schema, v -> current[0] = (Tuple) v);
        return new RecordMaterializer<Tuple>() {
            @Override
            public Tuple getCurrentRecord() {
                return current[0];
            }

            @Override
            public GroupConverter getRootConverter() {
                return root;
            }
        };
    }

    /** Receives a converted value */
    private interface ValueSink {
        void set(Object value);
    }

    /**
     * Chooses how a Parquet type is read. With no field type, the value or group is skipped; a
     * primitive gets a ValueConverter; a list or map group read into a LIST field gets a
     * ListConverter; a group read into a TUPLE field gets a TupleConverter. Any other pairing,
     * such as a plain group read into a STRING field, throws.
     */
    private static Converter converterFor(Type type, CompleteDataType sbType, ValueSink sink) {
        if (sbType == null) {
            return type.isPrimitive() ? new SkipValueConverter() : new SkipConverter(type.asGroupType());
        }
        if (type.isPrimitive()) {
            return new ValueConverter(type.asPrimitiveType(), sbType, sink);
        }
        GroupType group = type.asGroupType();
        if (sbType.getDataType() == DataType.LIST && ParquetUtil.isListOrMap(group)) {
            return new ListConverter(group, sbType, sink);
        }
        if (sbType.getDataType() == DataType.TUPLE) {
            return new TupleConverter(group, sbType.getSchema(), sink);
        }
        throw new ParquetDecodingException(
                String.format("Cannot read Parquet field %s into a %s", type.getName(), sbType.toHumanString()));
    }

    /** Builds one tuple from a group; fields of the group the schema lacks are skipped */
    private static class TupleConverter extends GroupConverter {
        private final Schema schema;
        private final ValueSink sink;
        /**
         * Indexed by Parquet field index, the index that getConverter receives.
         */
        private final Converter[] converters;
        /**
         * Non-null only at indices of unannotated repeated Parquet fields read into LIST fields;
         * repeatedValues uses the same indices.
         */
        private final Schema.Field[] repeatedFields;
        /**
         * Holds the per-record lists that the repeated fields' values are gathered into.
         */
        private final List<List<Object>> repeatedValues = new ArrayList<List<Object>>();
        private Tuple tuple;

        TupleConverter(GroupType group, Schema schema, ValueSink sink) {
            this.schema = schema;
            this.sink = sink;
            converters = new Converter[group.getFieldCount()];
            repeatedFields = new Schema.Field[group.getFieldCount()];
            for (int i = 0; i < converters.length; i++) {
                Type type = group.getType(i);
                // Checking hasField first keeps getField's exception for real errors only.
                final Schema.Field field = schema.hasField(type.getName()) ? getField(schema, type.getName()) : null;
                // A copy of i is needed because the lambda below cannot capture the changing loop
                // variable.
                final int index = i;
                // A placeholder at each index keeps the list as long as the field count, so start
                // can call set(i) at any index.
                repeatedValues.add(null);
                if (field == null) {
                    converters[i] = converterFor(type, null, null);
                }
                else if (type.isRepetition(Type.Repetition.REPEATED) && field.getDataType() == DataType.LIST) {
                    // an unannotated repeated field: a list of its values
                    repeatedFields[i] = field;
                    // The Parquet field is converted as the list's element type, and each value it
                    // delivers is added to this record's list.
                    converters[i] = converterFor(type, field.getCompleteDataType().getElementType(),
                            v -> repeatedValues.get(index).add(v));
                }
                else {
                    converters[i] = converterFor(type, field.getCompleteDataType(), v -> setField(field, v));
                }
            }
        }

        /**
         * Sets a field on the tuple created in start; the checked exception is wrapped because
         * converter callbacks cannot throw it.
         */
        private void setField(Schema.Field field, Object value) {
            try {
                tuple.setField(field, value);
            }
            catch (StreamBaseException e) {
                throw new ParquetDecodingException("Error setting field " + field.getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            // Parquet asks for a child converter by the index of that field in the requested
            // group.
            return converters[fieldIndex];
        }

        @Override
        public void start() {
            // A new tuple for each record means tuples already handed to the sink are not changed
            // by later records.
            tuple = schema.createTuple();
            for (int i = 0; i < repeatedFields.length; i++) {
                // Fresh lists for each record keep one record's repeated values out of the next.
                repeatedValues.set(i, repeatedFields[i] == null ? null : new ArrayList<Object>());
            }
        }

        @Override
        public void end() {
            for (int i = 0; i < repeatedFields.length; i++) {
                if (repeatedFields[i] != null) {
                    // The list is set even when it is empty, so a record with no values for the
                    // field reads back as an empty list, not null.
                    setField(repeatedFields[i], repeatedValues.get(i));
                }
            }
            // For the root this stores the finished record; for a nested tuple it sets the
            // parent's field or adds a list element.
            sink.set(tuple);
        }
    }

    /**
     * Wraps the checked lookup exception so it can be thrown from converter constructors.
     */
    private static Schema.Field getField(Schema schema, String name) {
        try {
            return schema.getField(name);
        }
        catch (StreamBaseException e) {
            throw new ParquetDecodingException(e.getMessage(), e);
        }
    }

    /** Builds a list from a LIST or MAP group */
    private static class ListConverter extends GroupConverter {
        private final ValueSink sink;
        private final Converter converter;
        /**
         * Replaced in start for each list group; the element converter's sink appends to it.
         */
        private List<Object> values;

        ListConverter(GroupType group, CompleteDataType listType, ValueSink sink) {
            this.sink = sink;
            CompleteDataType elementType = listType.getElementType();
            // In the wrapped layout, each repeated group holds one element and ElementConverter
            // unwraps it. Otherwise the repeated field's values are the elements themselves.
            if (ParquetUtil.isWrappedElement(group)) {
                converter = new ElementConverter(group.getType(0).asGroupType(), elementType, v -> values.add(v));
            }
            else {
                converter = converterFor(group.getType(0), elementType, v -> values.add(v));
            }
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            // The group has a single child, so every index maps to the one converter.
            return converter;
        }

        @Override
        public void start() {
            values = new ArrayList<Object>();
        }

        @Override
        public void end() {
            // An empty group, which the writer produces for an empty or all-null list, yields an
            // empty list.
            sink.set(values);
        }
    }

    /** The repeated group wrapping one list element: an absent element is a null element */
    private static class ElementConverter extends GroupConverter {
        private final ValueSink sink;
        private final Converter converter;
        private Object value;

        ElementConverter(GroupType repeated, CompleteDataType elementType, ValueSink sink) {
            this.sink = sink;
            converter = converterFor(repeated.getType(0), elementType, v -> value = v);
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            return converter;
        }

        @Override
        public void start() {
            // Resetting before each element group means a group without its field delivers null.
            // For example, wrapped groups for [a, null] read back as a list of a and null.
            value = null;
        }

        @Override
        public void end() {
            sink.set(value);
        }
    }

    /** Reads over a group the schema has no field for */
    private static class SkipConverter extends GroupConverter {
        /**
         * Mirrors the group's structure so Parquet can descend into it, but every child converter
         * discards its values.
         */
        private final Converter[] converters;

        SkipConverter(GroupType group) {
            converters = new Converter[group.getFieldCount()];
            for (int i = 0; i < converters.length; i++) {
                converters[i] = converterFor(group.getType(i), null, null);
            }
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            return converters[fieldIndex];
        }

        @Override
        public void start() {
        }

        @Override
        public void end() {
        }
    }

    /** Reads over a value the schema has no field for */
    private static class SkipValueConverter extends PrimitiveConverter {
        @Override
        public void addBinary(Binary value) {
        }

        @Override
        public void addBoolean(boolean value) {
        }

        @Override
        public void addDouble(double value) {
        }

        @Override
        public void addFloat(float value) {
        }

        @Override
        public void addInt(int value) {
        }

        @Override
        public void addLong(long value) {
        }
    }

    /** Converts a primitive value to the field's type */
    private static class ValueConverter extends PrimitiveConverter {
        private final PrimitiveType type;
        private final CompleteDataType sbType;
        private final ValueSink sink;

        ValueConverter(PrimitiveType type, CompleteDataType sbType, ValueSink sink) {
            this.type = type;
            this.sbType = sbType;
            this.sink = sink;
        }

        private ParquetDecodingException mismatch() {
            return new ParquetDecodingException(String.format("Cannot read Parquet %s field %s into a %s",
                    type.getPrimitiveTypeName(), type.getName(), sbType.toHumanString()));
        }

        @Override
        public void addBoolean(boolean value) {
            // A STRING field receives "true" or "false".
            if (sbType.getDataType() == DataType.BOOL) {
                sink.set(value);
            }
            else if (sbType.getDataType() == DataType.STRING) {
                sink.set(String.valueOf(value));
            }
            else {
                throw mismatch();
            }
        }

        @Override
        public void addInt(int value) {
            // The int is widened to a Number and converted by the field type in addNumber.
            addNumber(value);
        }

        @Override
        public void addLong(long value) {
            if (sbType.getDataType() == DataType.TIMESTAMP) {
                // Longs read into a TIMESTAMP field are first scaled to milliseconds from the
                // column's timestamp unit.
                sink.set(Timestamp.msecs(0, toMillis(value)));
            }
            else {
                addNumber(value);
            }
        }

        @Override
        public void addFloat(float value) {
            addNumber(value);
        }

        @Override
        public void addDouble(double value) {
            addNumber(value);
        }

        /**
         * The inverse of the writer's fromMillis, using integer division. For example, 1,500,999
         * MICROS gives 1500 ms, with the sub-millisecond part dropped; a value without a timestamp
         * annotation is taken as milliseconds.
         */
        private long toMillis(long value) {
            LogicalTypeAnnotation annotation = type.getLogicalTypeAnnotation();
            if (annotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) {
                switch (((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) annotation).getUnit()) {
                case MICROS:
                    return value / 1000;
                case NANOS:
                    return value / 1000000;
                default:
                    break;
                }
            }
            return value;
        }

        /**
         * Converts by the field's type, not the column's. For example, 2.9 from a DOUBLE column
         * read into an INT field gives 2, and 42 read into a STRING field gives "42". The
         * TIMESTAMP case is reached only from the int, float and double paths, which take the
         * value as milliseconds without unit scaling.
         */
        private void addNumber(Number value) {
            switch (sbType.getDataType()) {
            case INT:
                sink.set(value.intValue());
                break;
            case LONG:
                sink.set(value.longValue());
                break;
            case DOUBLE:
                sink.set(value.doubleValue());
                break;
            case TIMESTAMP:
                sink.set(Timestamp.msecs(0, value.longValue()));
                break;
            case STRING:
                sink.set(value.toString());
                break;
            default:
                throw mismatch();
            }
        }

        @Override
        public void addBinary(Binary value) {
            try {
                switch (sbType.getDataType()) {
                case STRING:
                    // The column bytes are decoded as UTF-8 text.
                    sink.set(value.toStringUsingUTF8());
                    break;
                case BLOB:
                    // A BLOB field receives the column's bytes as a ByteArrayView.
                    sink.set(ByteArrayView.makeCopiedView(value.getBytes()));
                    break;
                case FUNCTION:
                    // Parses the JSON text that the writer stores for Function values, using this
                    // field's complete type.
                    sink.set(TupleJSONUtil.jsonToFieldObject(sbType, type.getName(), value.toStringUsingUTF8()));
                    break;
                case TIMESTAMP:
                    // Parses the text form that the writer stores for values in BINARY columns.
                    sink.set(Timestamp.fromString(value.toStringUsingUTF8()));
                    break;
                default:
                    throw mismatch();
                }
            }
            catch (StreamBaseException e) {
                throw new ParquetDecodingException(
                        String.format("Error reading Parquet field %s: %s", type.getName(), e.getMessage()), e);
            }
        }
    }
}
