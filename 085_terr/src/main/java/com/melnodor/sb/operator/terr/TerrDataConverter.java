package com.melnodor.sb.operator.terr;

import com.melnodor.org.apache.commons.lang3.ArrayUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;
import com.tibco.terr.TerrByte;
import com.tibco.terr.TerrData;
import com.tibco.terr.TerrDataFrame;
import com.tibco.terr.TerrDouble;
import com.tibco.terr.TerrFactor;
import com.tibco.terr.TerrInteger;
import com.tibco.terr.TerrList;
import com.tibco.terr.TerrLogical;
import com.tibco.terr.TerrString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static members. The registry below is filled in the static initializer, so every
 * converter exists once the class is loaded, and any method that looks up a converter depends on
 * that registration having finished.
 */
public class TerrDataConverter {
    /**
     * Messages for the exceptions thrown by the FUNCTION and CAPTURE converters, which refuse
     * every conversion in both directions.
     */
    private static final String CAPTURE_DATA_TYPES_NOT_SUPPORTED_BY_TERR = "Capture data types not supported by Terr";

    private static final String FUNCTION_DATA_TYPES_NOT_SUPPORTED_BY_TERR = "Function data types not supported by Terr";

    /**
     * Field names that the schema builders below write and that convertDataToTuple and the tuple
     * converter's toTerr look up when recognizing generic tuples. The builder and the reader use
     * the same constant, so changing a value changes the schema shape and its recognition
     * together.
     */
    public static String GENERIC_FIELD_NAMES = "names";

    public static String GENERIC_FIELD_VALUES = "values";

    public static String GENERIC_FIELD_INDEXES = "indexes";

    public static String GENERIC_FIELD_LEVELS = "levels";

    public static String GENERIC_FIELD_DOUBLES = "doubles";

    /**
     * The capitalized constants are not field names. They are type labels inserted into generated
     * schema names, for example mainName "M" with "Double" gives "MGenericDoubleFieldSchema".
     */
    public static String GENERIC_FIELD_DOUBLE = "Double";

    public static String GENERIC_FIELD_INTEGERS = "integers";

    public static String GENERIC_FIELD_INTEGER = "Integer";

    public static String GENERIC_FIELD_FACTORS = "factors";

    public static String GENERIC_FIELD_STRINGS = "strings";

    public static String GENERIC_FIELD_STRING = "String";

    public static String GENERIC_FIELD_LOGICALS = "logicals";

    public static String GENERIC_FIELD_BOOLEAN = "Boolean";

    public static String GENERIC_FIELD_DATAFRAMES = "dataframes";

    /**
     * Names the list field that holds byte vectors as field tuples whose values are ints, because
     * genericFieldsSchema pairs this name with an int element type.
     */
    public static String GENERIC_FIELD_BYTES = "bytes";

    public static String GENERIC_FIELD_BYTE = "Byte";

    /**
     * Returns seven schemas in a fixed order: the factor schema, five single-type field schemas
     * (double, int, string, boolean, and byte stored as int), and the composite schema with its
     * nested frames. The entries are built independently, so the nested copies inside the
     * composite are separate Schema objects from the standalone ones.
     */
    public static Schema[] genericSchemas(String mainName) {
        return new Schema[] { 
                genericFactorSchema(mainName), 
                genericFieldSchema(mainName, GENERIC_FIELD_DOUBLE, CompleteDataType.forDouble()),
                genericFieldSchema(mainName, GENERIC_FIELD_INTEGER, CompleteDataType.forInt()),
                genericFieldSchema(mainName, GENERIC_FIELD_STRING, CompleteDataType.forString()),
                genericFieldSchema(mainName, GENERIC_FIELD_BOOLEAN, CompleteDataType.forBoolean()),
                genericFieldSchema(mainName, GENERIC_FIELD_BYTE, CompleteDataType.forInt()),
                genericFieldsSchema(mainName) };
    }

    /**
     * A factor schema has string-list names, int-list indexes for the per-element level codes, and
     * string-list levels for the labels. The toTerr and convertFactorToGeneric paths read and
     * write exactly these three fields. A null or empty mainName yields an empty schema name, and
     * "Model" yields "ModelGenericFactorSchema".
     */
    public static Schema genericFactorSchema(String mainName) {
        return new Schema((mainName != null && mainName.length() > 0 ? mainName + "GenericFactorSchema" : ""),
                new Schema.Field[] {
                        new Schema.Field(GENERIC_FIELD_NAMES, CompleteDataType.forStringList()),
                        new Schema.Field(GENERIC_FIELD_INDEXES, CompleteDataType.forIntList()),
                        new Schema.Field(GENERIC_FIELD_LEVELS, CompleteDataType.forStringList()) });
    }

    /**
     * Public entry point that starts the recursive build at depth 0, so the returned schema
     * supports two levels of nested data frames.
     */
    public static Schema genericFieldsSchema(String mainName) {
        return genericFieldsSchema(mainName, 0);
    }

    /**
     * Builds the composite schema: a names list plus one list-of-tuple field for each Terr vector
     * kind, whose element schemas are the single-type field schemas (or the factor schema for
     * factors). convertDataFrameToGeneric routes each data frame column into the field that
     * matches its Terr type. Nested levels are built with a null mainName, so only the top-level
     * schema and its direct element schemas get non-empty names.
     */
    private static Schema genericFieldsSchema(String mainName, int level) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(GENERIC_FIELD_NAMES, CompleteDataType.forStringList()));
        fields.add(new Schema.Field(GENERIC_FIELD_DOUBLES, CompleteDataType.forList(CompleteDataType
                .forTuple(genericFieldSchema(mainName, GENERIC_FIELD_DOUBLE, CompleteDataType.forDouble())))));
        fields.add(new Schema.Field(GENERIC_FIELD_INTEGERS, CompleteDataType.forList(CompleteDataType
                .forTuple(genericFieldSchema(mainName, GENERIC_FIELD_INTEGER, CompleteDataType.forInt())))));
        fields.add(new Schema.Field(GENERIC_FIELD_FACTORS, CompleteDataType.forList(CompleteDataType
                .forTuple(genericFactorSchema(mainName)))));
        fields.add(new Schema.Field(GENERIC_FIELD_STRINGS, CompleteDataType.forList(CompleteDataType
                .forTuple(genericFieldSchema(mainName, GENERIC_FIELD_STRING, CompleteDataType.forString())))));
        fields.add(new Schema.Field(GENERIC_FIELD_LOGICALS, CompleteDataType.forList(CompleteDataType
                .forTuple(genericFieldSchema(mainName, GENERIC_FIELD_BOOLEAN, CompleteDataType.forBoolean())))));
        fields.add(new Schema.Field(GENERIC_FIELD_BYTES, CompleteDataType.forList(CompleteDataType
                .forTuple(genericFieldSchema(mainName, GENERIC_FIELD_BYTE, CompleteDataType.forInt())))));
        // The depth counter bounds the recursion. Levels 0 and 1 add a dataframes field whose
        // element schema is built at level + 1, and level 2 omits it. A frame nested three deep
        // therefore has no field to land in and is dropped during conversion.
        if (level < 2) {
            // Add recursive dataframe field
            fields.add(new Schema.Field(GENERIC_FIELD_DATAFRAMES, CompleteDataType.forList(CompleteDataType
                    .forTuple(genericFieldsSchema(null, level + 1)))));
        }
        // The schema name is mainName plus "GenericSchema", or empty when mainName is null or
        // empty. Nested levels always get the empty name because they are built with null.
        return new Schema((mainName != null && mainName.length() > 0 ? mainName + "GenericSchema" : ""), fields);
    }

    /**
     * Builds the two-field schema for one named Terr vector: a names string list for element names
     * and a values list whose element type is the given CompleteDataType. For example, ("M",
     * "Integer", forInt()) gives "MGenericIntegerFieldSchema" with a values field of type
     * list(int). convertTerrDataToGeneric fills the values field, and the tuple converter's toTerr
     * reads it back.
     */
    public static Schema genericFieldSchema(String mainName, String typeName, CompleteDataType completeDataType) {
        return new Schema((mainName != null && mainName.length() > 0 ? mainName + "Generic" + typeName + "FieldSchema"
                : ""), new Schema.Field[] { 
                        new Schema.Field(GENERIC_FIELD_NAMES, CompleteDataType.forStringList()),
                        new Schema.Field(GENERIC_FIELD_VALUES, CompleteDataType.forList(completeDataType)) });
    }

    /**
     * Conversion contract for one DataType. The public three-argument fromTerr converts a whole
     * Terr object (the scalar converters read element 0 of it). The protected indexed fromTerr
     * reads one position, which list and tuple conversion use to walk vectors element by element.
     * The three-argument toTerr passes null names to the four-argument form, and the names array
     * attaches element names to the produced Terr vector.
     */
    public static abstract class TerrFieldConverter implements DataType.Registry.Functor {
        public abstract Object fromTerr(TerrData terrData, CompleteDataType completeDataType,
                SimpleDateFormat simpleDateFormat) throws StreamBaseException;

        protected abstract Object fromTerr(TerrData terrData, CompleteDataType completeDataType, int index,
                SimpleDateFormat simpleDateFormat) throws StreamBaseException;

        public abstract TerrData toTerr(Object value, CompleteDataType completeDataType,
                SimpleDateFormat simpleDateFormat) throws StreamBaseException;

        protected abstract TerrData toTerr(Object value, CompleteDataType completeDataType,
                SimpleDateFormat simpleDateFormat, String[] names) throws StreamBaseException;
    }

    /**
     * Shared, static registry of converters keyed by DataType. Lookups pass a full
     * CompleteDataType, so each nested element, field or column picks its converter from its own
     * declared type. All conversion methods here depend on this object being fully registered.
     */
    public static final DataType.Registry<TerrFieldConverter> converters = new DataType.Registry<TerrDataConverter.TerrFieldConverter>();

    static {

        // BLOB fields map to TerrByte. A whole-object read takes element 0, which fromTerrToBlob
        // treats as the entire byte vector.
        converters.register(DataType.BLOB, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToBlob(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // copyBytes gives the TerrByte its own array, so later changes to the view's
                // backing array do not reach the Terr value.
                return new TerrByte(((ByteArrayView) value).copyBytes());
            }

        });

        // BOOL fields map to single-element TerrLogical vectors, and reads go through
        // fromTerrToBoolean at the given index.
        converters.register(DataType.BOOL, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToBoolean(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // Encoding is 1 for true, 0 for false and -1 for null. convertTerrLogical decodes
                // the same three bytes, so a boolean, including null, comes back unchanged after a
                // round trip.
                return new TerrLogical(
                        new byte[] { 
                                (Boolean) value == null ? 
                                        (byte) -1 : 
                                            (Boolean) value ? (byte) 1 : (byte) 0 });
            }

        });

        // DOUBLE fields map to single-element TerrDouble vectors.
        converters.register(DataType.DOUBLE, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToDouble(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // A null field becomes TerrDouble.NA. Reads test elements with TerrDouble.isNaN
                // and return null for them, so null comes back as null.
                return new TerrDouble(
                        new double[] { value == null ? TerrDouble.NA : (Double) value });
            }

        });

        // INT fields map to single-element TerrInteger vectors.
        converters.register(DataType.INT, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToInt(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // Integer.MIN_VALUE is the missing-integer marker. Every fromTerr path turns that
                // value back into null, so a real field value of Integer.MIN_VALUE also reads back
                // as null.
                return new TerrInteger(new int[] { value == null ? Integer.MIN_VALUE : (Integer) value });
            }

        });

        // LIST fields convert between a Java List and either a Terr vector (one element per
        // position) or a TerrList (one element per nested object), depending on the Terr type and
        // the declared element type.
        converters.register(DataType.LIST, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                // Index -1 tells the indexed form to convert terrData itself rather than pick an
                // element out of an enclosing TerrList.
                return fromTerr(terrData, completeDataType, -1, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData original, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                // A missing Terr object yields a null list, not an empty one.
                if (original == null) {
                    return null;
                }
                TerrData terrData = original;
                // A non-negative index selects element index of an enclosing TerrList. Callers
                // must pass a TerrList here, or the cast fails.
                if (index >= 0) {
                    terrData = ((TerrList) terrData).data[index];
                }

                // For atomic vectors there are two outcomes. If the element type is a tuple, the
                // whole vector becomes one generic tuple wrapped in a one-element list, for
                // example a named TerrDouble read into list(tuple(names, values)) gives one tuple.
                // Otherwise each position is converted separately.
                switch (terrData.getType()) {
                case DOUBLE:
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        return Arrays.asList((Tuple) convertDataToTuple(completeDataType.getElementType(), terrData,
                                simpleDateFormat));
                    } else {
                        return convertListToRequiredType(completeDataType, terrData, simpleDateFormat);
                    }
                case INTEGER:
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        return Arrays.asList((Tuple) convertDataToTuple(completeDataType.getElementType(), terrData,
                                simpleDateFormat));
                    } else {
                        return convertListToRequiredType(completeDataType, terrData, simpleDateFormat);
                    }
                case FACTOR:
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        return Arrays.asList((Tuple) convertDataToTuple(completeDataType.getElementType(), terrData,
                                simpleDateFormat));
                    } else {
                        return convertListToRequiredType(completeDataType, terrData, simpleDateFormat);
                    }
                // A TerrList yields one Java element per Terr element. Each is converted whole
                // with the element type's converter, so a TerrList of three TerrDouble vectors
                // read as list(double) gives the first value of each vector.
                case LIST: {
                    final ArrayList<Object> values = new ArrayList<Object>();
                    for (int x = 0; x < ((TerrList) terrData).data.length; x++) {
                        values.add(converters.get(completeDataType.getElementType()).fromTerr(
                                ((TerrList) terrData).data[x], completeDataType.getElementType(), simpleDateFormat));
                    }
                    return values;
                }
                case STRING:
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        return Arrays.asList((Tuple) convertDataToTuple(completeDataType.getElementType(), terrData,
                                simpleDateFormat));
                    } else {
                        return convertListToRequiredType(completeDataType, terrData, simpleDateFormat);
                    }
                case LOGICAL:
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        return Arrays.asList((Tuple) convertDataToTuple(completeDataType.getElementType(), terrData,
                                simpleDateFormat));
                    } else {
                        return convertListToRequiredType(completeDataType, terrData, simpleDateFormat);
                    }
                case BYTE:
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        return Arrays.asList((Tuple) convertDataToTuple(completeDataType.getElementType(), terrData,
                                simpleDateFormat));
                    } else {
                        return convertListToRequiredType(completeDataType, terrData, simpleDateFormat);
                    }
                // A data frame fits only a list of tuples, where the whole frame becomes a single
                // tuple in a one-element list. Any other element type gives null.
                case DATAFRAME:
                    if (completeDataType.getElementType().getDataType().equals(DataType.TUPLE)) {
                        return Arrays.asList((Tuple) converters.get(completeDataType.getElementType()).fromTerr(
                                terrData, completeDataType.getElementType(), simpleDateFormat));
                    } else {
                        return null;
                    }
                // Terr types not listed above give null rather than an exception.
                default:
                    return null;
                }
            }

            // Walks every position of an atomic vector and reads it with the element converter's
            // indexed fromTerr, so missing markers become null entries. For example, TerrInteger
            // {4, MIN_VALUE, 7} read as list(int) gives [4, null, 7].
            private List<Object> convertListToRequiredType(final CompleteDataType completeDataType,
                    final TerrData terrData, final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                final List<Object> result = new ArrayList<Object>();
                for (int x = 0; x < terrData.getDataArrayLength(); x++) {
                    result.add(converters.get(completeDataType.getElementType()).fromTerr(terrData,
                            completeDataType.getElementType(), x, simpleDateFormat));
                }
                return result;
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // The element type alone picks the Terr class, and no names are attached at this
                // level. Elements are cast to the Java type that matches the declared element
                // type.
                final List<?> values = (List<?>) value;
                switch (completeDataType.getElementType().getDataType()) {
                case BLOB:
                    return convertBlobListToTerrByte(null, values);
                case BOOL:
                    return convertBooleanListToTerrLogical(null, values);
                case DOUBLE:
                    // ArrayUtils.toPrimitive replaces null entries with the supplied default, so
                    // [1.5, null] becomes {1.5, NA}. The integer case below does the same with
                    // Integer.MIN_VALUE.
                    return new TerrDouble(
                            ArrayUtils.toPrimitive(values.toArray(new Double[] {}), TerrDouble.NA));
                case INT:
                    return new TerrInteger(
                            ArrayUtils.toPrimitive(values.toArray(new Integer[] {}), Integer.MIN_VALUE));
                case LONG:
                    return convertLongToTerrDouble(null, values);
                case STRING:
                    // String elements are copied as they are, so null entries stay null in the
                    // TerrString.
                    return new TerrString(values.toArray(new String[] {}));
                case TIMESTAMP:
                    // Timestamps are sent as text, formatted with simpleDateFormat when one is
                    // given.
                    return convertTimestampListToTerrLogical(null, values, simpleDateFormat);
                // Tuple and nested list elements each become their own Terr object, and the
                // results are collected in a TerrList.
                case TUPLE:
                case LIST:
                    return convertListToTerrStructure(completeDataType.getElementType(), null, values,
                            simpleDateFormat);
                default:
                    break;
                }
                // Element types without a case here, such as function or capture, yield null
                // rather than an exception.
                return null;
            }

        });

        // LONG fields are stored as TerrDouble because no long vector type is used. Magnitudes
        // above 2^53 are rounded by the long-to-double conversion.
        converters.register(DataType.LONG, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToLong(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // A null value becomes NA. Otherwise the unboxed long is widened to double.
                return new TerrDouble(
                        new double[] { 
                                value == null ? 
                                        TerrDouble.NA : 
                                            (Long) value });
            }

        });

        // STRING fields map to single-element TerrString vectors, and reads go through
        // fromTerrToString.
        converters.register(DataType.STRING, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToString(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // A null field is stored as a null element, which fromTerrToString turns back into
                // null.
                return new TerrString(new String[] { value == null ? null : (String) value });
            }

        });

        // TIMESTAMP fields travel as text in a TerrString, so the same format setting must be used
        // both ways for a value to survive a round trip.
        converters.register(DataType.TIMESTAMP, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerr(terrData, completeDataType, 0, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return fromTerrToTimestamp(terrData, completeDataType, index, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                // With a format, the value is turned into a Date and formatted. Without one,
                // Timestamp.toString(true) is used, and fromTerrToTimestamp then parses with
                // Timestamp.fromString.
                return new TerrString(new String[] { value == null ? null 
                        : simpleDateFormat == null ? ((Timestamp) value).toString(true) : simpleDateFormat.format(((Timestamp) value).toDate()) });
            }

        });

        // TUPLE fields convert to and from either generic tuples (schemas with a names field) or
        // plain tuples whose fields become named data frame columns.
        converters.register(DataType.TUPLE, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                // Whole-object reads go straight to convertDataToTuple, which picks generic or
                // name-matched mapping from the schema.
                return convertDataToTuple(completeDataType, terrData, simpleDateFormat);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                // When the container is a data frame or list, the index picks a column or element
                // and only that part is converted, and an index past the end yields null. For any
                // other Terr type the index is ignored and the whole object is converted.
                if (terrData != null && (terrData.getType() == TerrData.Type.DATAFRAME || terrData.getType() == TerrData.Type.LIST)) {
                    final TerrData[] data = terrData.getType() == TerrData.Type.DATAFRAME ? ((TerrDataFrame) terrData).data : ((TerrList) terrData).data;
                    return data == null || data.length - 1 < index ? null : convertDataToTuple(completeDataType, data[index], simpleDateFormat);
                }
                return convertDataToTuple(completeDataType, terrData, simpleDateFormat);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] namesIn) throws StreamBaseException {
                // The value must be a Tuple. Its own schema, not completeDataType, decides how it
                // is converted.
                final Tuple tuple = (Tuple) value;
                Schema schema = tuple.getSchema();
                // A names field marks a generic tuple, which becomes a single named Terr vector or
                // factor rather than a data frame.
                if (schema.hasField(GENERIC_FIELD_NAMES)) {
                    // A names field of any type other than list(string) cannot be used, and the
                    // whole conversion yields null.
                    if (!schema.getField(GENERIC_FIELD_NAMES).getCompleteDataType().equals(CompleteDataType.forStringList())) {
                        return null;
                    }
                    // Names stored in the tuple take priority, and namesIn from the caller is used
                    // only when the tuple's names field is null.
                    final String[] names = tuple.isNull(GENERIC_FIELD_NAMES) ? namesIn : tuple.getList(GENERIC_FIELD_NAMES).toArray(new String[] {});

                    // The values branch is taken only when the values field exists and is
                    // non-null. A tuple with a null values field falls through to the factor
                    // checks.
                    if (schema.hasField(GENERIC_FIELD_VALUES) && !tuple.isNull(GENERIC_FIELD_VALUES)) {
                        Schema.Field valuesField = schema.getField(GENERIC_FIELD_VALUES);
                        // Only list or tuple values can be converted. Any other field type yields
                        // null.
                        if (!valuesField.getDataType().equals(DataType.LIST) && !valuesField.getDataType().equals(DataType.TUPLE)) {
                            return null;
                        }
                        List<?> values = null;
                        DataType dataType = null;
                        CompleteDataType subCompleteDataType;
                        // A single tuple value is wrapped as a one-element list so it goes through
                        // the same switch as a list value, with the tuple type itself as the
                        // element type.
                        if (valuesField.getDataType().equals(DataType.TUPLE)) {
                            dataType = valuesField.getDataType();
                            values = Arrays.asList(tuple.getTuple(GENERIC_FIELD_VALUES));
                            subCompleteDataType = valuesField.getCompleteDataType();
                        } else {
                            values = tuple.getList(GENERIC_FIELD_VALUES);
                            dataType = valuesField.getElementType().getDataType();
                            subCompleteDataType = valuesField.getElementType();
                        }
                        // Builds one named Terr vector whose class follows the element type, using
                        // the same null-to-marker rules as the LIST converter. Element types
                        // without a case break out and reach the final null return.
                        switch (dataType) {
                        case BLOB:
                            return convertBlobListToTerrByte(names, values);
                        case BOOL:
                            return convertBooleanListToTerrLogical(names, values);
                        case DOUBLE:
                            return new TerrDouble(names,
                                    ArrayUtils.toPrimitive(values.toArray(new Double[] {}), TerrDouble.NA));
                        case INT:
                            return new TerrInteger(names,
                                    ArrayUtils.toPrimitive(values.toArray(new Integer[] {}), Integer.MIN_VALUE));
                        case LONG:
                            return convertLongToTerrDouble(names, values);
                        case STRING:
                            return new TerrString(names, values.toArray(new String[] {}));
                        case TIMESTAMP:
                            return convertTimestampListToTerrLogical(names, values, simpleDateFormat);
                        case TUPLE:
                        case LIST:
                            return convertListToTerrStructure(subCompleteDataType, names, values, simpleDateFormat);
                        default:
                            break;
                        }
                    } else if (schema.hasField(GENERIC_FIELD_LEVELS) || schema.hasField(GENERIC_FIELD_INDEXES)) {
                        if (schema.hasField(GENERIC_FIELD_LEVELS)) {
                            if (!schema.getField(GENERIC_FIELD_LEVELS).getCompleteDataType().equals(CompleteDataType.forStringList())) {
                                return null;
                            }
                        }
                        if (schema.hasField(GENERIC_FIELD_INDEXES)) {
                            if (!schema.getField(GENERIC_FIELD_INDEXES).getCompleteDataType().equals(CompleteDataType.forIntList())) {
                                return null;
                            }
                        }
                        // A field that is absent or null gives a null array, so a factor may be
                        // built with codes but no labels, or the reverse.
                        final List<?> levelsList = schema.hasField(GENERIC_FIELD_LEVELS) && !tuple.isNull(GENERIC_FIELD_LEVELS) ?
                                tuple.getList(GENERIC_FIELD_LEVELS) : null;
                        final List<?> indexesList = schema.hasField(GENERIC_FIELD_INDEXES) && !tuple.isNull(GENERIC_FIELD_INDEXES) ?
                                tuple.getList(GENERIC_FIELD_INDEXES) : null;
                        final String[] levels = levelsList == null ? null : levelsList.toArray(new String[] {});
                        // Null index entries become Integer.MIN_VALUE, which the readers treat as
                        // a missing code.
                        final int[] index = indexesList == null ? null : ArrayUtils.toPrimitive(indexesList.toArray(new Integer[] {}), Integer.MIN_VALUE);
                        // The factor carries element names, integer codes, and its levels wrapped
                        // as a TerrString. Reading it back through convertFactorToGeneric restores
                        // the indexes and levels fields.
                        return new TerrFactor(names, index, new TerrString(levels));
                    }
                    // A generic tuple with neither usable values nor factor fields yields null.
                    return null;
                }
                // A plain tuple becomes a data frame with one column per schema field, in schema
                // order. Null fields leave a null slot in the column array.
                final TerrData[] terrData = new TerrData[schema.getFieldCount()];
                final String[] names = new String[schema.getFieldCount()];
                for (int x = 0; x < schema.getFieldCount(); x++) {
                    Schema.Field field = schema.getField(x);
                    // Column names are the schema field names passed through
                    // Util.unwrapExoticIdentifier. On the way back, convertDataToTuple matches
                    // names through Util.forceValidIdentifier.
                    names[x] = Util.unwrapExoticIdentifier(field.getName());
                    if (!tuple.isNull(field)) {
                        // namesIn is passed down unchanged, so nested generic tuples with a null
                        // names field inherit the caller's names.
                        terrData[x] = converters.get(field.getCompleteDataType()).toTerr(tuple.getField(field), field.getCompleteDataType(), simpleDateFormat,
                                namesIn);
                    }
                }
                // Names supplied by the caller replace the field-derived column names entirely.
                return new TerrDataFrame((namesIn == null ? names : namesIn), terrData);
            }

        });

        // FUNCTION values cannot be converted. Both reads and writes throw, so any tuple or list
        // containing such a field fails as a whole.
        converters.register(DataType.FUNCTION, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                throw new StreamBaseException(FUNCTION_DATA_TYPES_NOT_SUPPORTED_BY_TERR);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                throw new StreamBaseException(FUNCTION_DATA_TYPES_NOT_SUPPORTED_BY_TERR);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                throw new StreamBaseException(FUNCTION_DATA_TYPES_NOT_SUPPORTED_BY_TERR);
            }
        });

        // CAPTURE values are refused in the same way as functions, with their own message.
        converters.register(DataType.CAPTURE, new TerrFieldConverter() {

            @Override
            public Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                throw new StreamBaseException(CAPTURE_DATA_TYPES_NOT_SUPPORTED_BY_TERR);
            }

            @Override
            protected Object fromTerr(final TerrData terrData, final CompleteDataType completeDataType, final int index,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                throw new StreamBaseException(CAPTURE_DATA_TYPES_NOT_SUPPORTED_BY_TERR);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
                return toTerr(value, completeDataType, simpleDateFormat, null);
            }

            @Override
            public TerrData toTerr(final Object value, final CompleteDataType completeDataType,
                    final SimpleDateFormat simpleDateFormat, final String[] names) throws StreamBaseException {
                throw new StreamBaseException(CAPTURE_DATA_TYPES_NOT_SUPPORTED_BY_TERR);
            }
        });

        // Closes registration. It runs after every register call above, and the converters must be
        // complete before any lookup happens.
        converters.finishedRegistering();
    }

    /**
     * Decodes the three-state logical byte written by the BOOL converter: 1 gives true, 0 gives
     * false, and any other byte (including the -1 used for null) gives null.
     */
    private static Boolean convertTerrLogical(final byte terrLogicalByte) {
        if (terrLogicalByte == 1) {
            return true;
        } else if (terrLogicalByte == 0) {
            return false;
        } else {
            return null;
        }
    }

    /**
     * Maps a logical element to 1, 0 or null. The numeric readers use this so true reads as 1 and
     * false as 0.
     */
    private static Integer logicalToIntValue(final TerrLogical terrLogicalByte, final int index) {
        final Boolean value = convertTerrLogical(terrLogicalByte.data[index]);
        return value == null ? null : value ? 1 : 0;
    }

    /**
     * Reads one element as a Double. The fromTerrTo* readers below share one pattern: null input,
     * a null data array, an index past the end (length - 1 < index), or a missing marker all give
     * null, and otherwise the element is converted to the target type. Container types recurse
     * through the registry.
     */
    private static Object fromTerrToDouble(final TerrData terrData, final CompleteDataType completeDataType, final int index, final SimpleDateFormat simpleDateFormat)
            throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
            // TerrDouble.isNaN is the missing test for doubles, so NA elements read as null.
            return ((TerrDouble) terrData).data == null || ((TerrDouble) terrData).data.length - 1 < index || TerrDouble.isNaN(((TerrDouble) terrData).data[index]) == true ? null
                    : ((TerrDouble) terrData).data[index];
        case INTEGER:
            return ((TerrInteger) terrData).data == null || ((TerrInteger) terrData).data.length - 1 < index || ((TerrInteger) terrData).data[index] == Integer.MIN_VALUE ? null
                    : (double) ((TerrInteger) terrData).data[index];
        case FACTOR:
            // Factor elements are read as their integer codes, not their level labels. A code of 2
            // gives 2.0.
            return ((TerrFactor) terrData).data == null || ((TerrFactor) terrData).data.length - 1 < index || ((TerrFactor) terrData).data[index] == Integer.MIN_VALUE ? null
                    : (double) ((TerrFactor) terrData).data[index];
        case LIST:
            // For a TerrList, the element at index is converted whole with the converter for this
            // same type, which normally means its first position.
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case STRING:
            // Text is parsed with Double.parseDouble, so text that is not a number throws
            // NumberFormatException to the caller.
            return ((TerrString) terrData).data == null || ((TerrString) terrData).data.length - 1 < index || ((TerrString) terrData).data[index] == null ? null : Double
                    .parseDouble(((TerrString) terrData).data[index]);
        case LOGICAL:
            // Logical true becomes 1.0, false becomes 0.0, and the -1 null marker becomes null.
            final Integer logicalValue = ((TerrLogical) terrData).data == null || ((TerrLogical) terrData).data.length - 1 < index ? null : logicalToIntValue((TerrLogical) terrData, index);
            return logicalValue == null ? null : logicalValue.doubleValue();
        case BYTE:
            // Bytes are signed, so 0xFF reads as -1.0.
            return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length - 1 < index ? null : (double) ((TerrByte) terrData).data[index];
        case DATAFRAME:
            // For a data frame, the index selects a column and element 0 of that column is read.
            // For example, index 1 of a frame gives the first row of its second column.
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        default:
            return null;
        }
    }

    /**
     * Reads one element as a Boolean, using the same null and range rules as fromTerrToDouble.
     */
    private static Object fromTerrToBoolean(final TerrData terrData, final CompleteDataType completeDataType, final int index,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
            // Numbers count as true only when exactly 1, so 2.0 and -1.0 both read as false.
            return ((TerrDouble) terrData).data == null || ((TerrDouble) terrData).data.length - 1 < index || TerrDouble.isNaN(((TerrDouble) terrData).data[index]) == true ? null
                    : ((TerrDouble) terrData).data[index] == 1d;
        case INTEGER:
            return ((TerrInteger) terrData).data == null || ((TerrInteger) terrData).data.length - 1 < index || ((TerrInteger) terrData).data[index] == Integer.MIN_VALUE ? null
                    : ((TerrInteger) terrData).data[index] == 1;
        case FACTOR:
            return ((TerrFactor) terrData).data == null || ((TerrFactor) terrData).data.length - 1 < index || ((TerrFactor) terrData).data[index] == Integer.MIN_VALUE ? null
                    : ((TerrFactor) terrData).data[index] == 1;
        case LIST:
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case STRING:
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other
            // non-null text, "1" included, gives false.
            return ((TerrString) terrData).data == null || ((TerrString) terrData).data.length - 1 < index || ((TerrString) terrData).data[index] == null ? null
                    : Boolean.parseBoolean(((TerrString) terrData).data[index]);
        case LOGICAL:
            return ((TerrLogical) terrData).data == null || ((TerrLogical) terrData).data.length - 1 < index ? null : convertTerrLogical(((TerrLogical) terrData).data[index]);
        case BYTE:
            // Bytes are decoded with the logical rules, so 1 is true, 0 is false, and any other
            // byte is null.
            return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length - 1 < index ? null : convertTerrLogical(((TerrByte) terrData).data[index]);
        case DATAFRAME:
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        default:
            return null;
        }
    }

    /**
     * Reads a blob. Only byte vectors and containers of them produce data, and the other atomic
     * types give null.
     */
    private static Object fromTerrToBlob(final TerrData terrData, final CompleteDataType completeDataType, final int index,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
        case INTEGER:
        case FACTOR:
        case STRING:
        case LOGICAL:
            return null;
        case DATAFRAME:
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        case LIST:
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case BYTE:
            // The whole byte array becomes one blob view, with no per-element slicing. A TerrByte
            // therefore always maps to a single blob holding all of its bytes.
            return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length < index ? null : ByteArrayView.makeView(((TerrByte) terrData).data);
        default:
            return null;
        }
    }

    /**
     * Reads one element as an Integer, using the same null and range rules as fromTerrToDouble.
     */
    private static Object fromTerrToInt(final TerrData terrData, final CompleteDataType completeDataType, final int index,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
            // The (int) cast truncates toward zero and clamps at the int range, so 2.9 gives 2,
            // -2.9 gives -2 and 1e12 gives Integer.MAX_VALUE.
            return ((TerrDouble) terrData).data == null || ((TerrDouble) terrData).data.length - 1 < index || TerrDouble.isNaN(((TerrDouble) terrData).data[index]) == true ? null
                    : (int) ((TerrDouble) terrData).data[index];
        case INTEGER:
            return ((TerrInteger) terrData).data == null || ((TerrInteger) terrData).data.length - 1 < index || ((TerrInteger) terrData).data[index] == Integer.MIN_VALUE ? null
                    : ((TerrInteger) terrData).data[index];
        case FACTOR:
            return ((TerrFactor) terrData).data == null || ((TerrFactor) terrData).data.length - 1 < index || ((TerrFactor) terrData).data[index] == Integer.MIN_VALUE ? null
                    : ((TerrFactor) terrData).data[index];
        case LIST:
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case STRING:
            // Integer.parseInt accepts only plain integer text. "3.0" throws
            // NumberFormatException.
            return ((TerrString) terrData).data == null || ((TerrString) terrData).data.length - 1 < index || ((TerrString) terrData).data[index] == null ? null : Integer
                    .parseInt(((TerrString) terrData).data[index]);
        case LOGICAL:
            // Logical elements give 1, 0 or null through logicalToIntValue.
            return ((TerrLogical) terrData).data == null || ((TerrLogical) terrData).data.length - 1 < index ? null : logicalToIntValue((TerrLogical) terrData, index);
        case BYTE:
            return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length - 1 < index ? null : (int) ((TerrByte) terrData).data[index];
        case DATAFRAME:
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        default:
            return null;
        }
    }

    /**
     * Reads one element as a Long, using the same null and range rules as fromTerrToDouble.
     */
    private static Object fromTerrToLong(final TerrData terrData, final CompleteDataType completeDataType, final int index,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
            // The (long) cast truncates toward zero, so 1.9 gives 1.
            return ((TerrDouble) terrData).data == null || ((TerrDouble) terrData).data.length - 1 < index || TerrDouble.isNaN(((TerrDouble) terrData).data[index]) == true ? null
                    : (long) ((TerrDouble) terrData).data[index];
        case INTEGER:
            return ((TerrInteger) terrData).data == null || ((TerrInteger) terrData).data.length - 1 < index || ((TerrInteger) terrData).data[index] == Integer.MIN_VALUE ? null
                    : (long) ((TerrInteger) terrData).data[index];
        case FACTOR:
            return ((TerrFactor) terrData).data == null || ((TerrFactor) terrData).data.length - 1 < index || ((TerrFactor) terrData).data[index] == Integer.MIN_VALUE ? null
                    : (long) ((TerrFactor) terrData).data[index];
        case LIST:
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case STRING:
            // Long.parseLong rejects decimal text, so "1.5" throws NumberFormatException.
            return ((TerrString) terrData).data == null || ((TerrString) terrData).data.length - 1 < index || ((TerrString) terrData).data[index] == null ? null : Long
                    .parseLong(((TerrString) terrData).data[index]);
        case LOGICAL:
            final Integer logicalValue = ((TerrLogical) terrData).data == null || ((TerrLogical) terrData).data.length - 1 < index ? null : logicalToIntValue((TerrLogical) terrData, index);
            return logicalValue == null ? null : logicalValue.longValue();
        case BYTE:
            return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length - 1 < index ? null : (long) ((TerrByte) terrData).data[index];
        case DATAFRAME:
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        default:
            return null;
        }
    }

    /**
     * Reads one element as a String, using the same null and range rules as fromTerrToDouble.
     */
    private static Object fromTerrToString(final TerrData terrData, final CompleteDataType completeDataType, final int index,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
            // Double.toString always includes a decimal part, so 3.0 gives "3.0", not "3".
            return ((TerrDouble) terrData).data == null || ((TerrDouble) terrData).data.length - 1 < index || TerrDouble.isNaN(((TerrDouble) terrData).data[index]) == true ? null
                    : Double.toString(((TerrDouble) terrData).data[index]);
        case INTEGER:
            return ((TerrInteger) terrData).data == null || ((TerrInteger) terrData).data.length - 1 < index || ((TerrInteger) terrData).data[index] == Integer.MIN_VALUE ? null
                    : Integer.toString(((TerrInteger) terrData).data[index]);
        case FACTOR:
            // Factor elements give their numeric codes as text, not their level labels.
            return ((TerrFactor) terrData).data == null || ((TerrFactor) terrData).data.length - 1 < index || ((TerrFactor) terrData).data[index] == Integer.MIN_VALUE ? null
                    : Integer.toString(((TerrFactor) terrData).data[index]);
        case LIST:
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case STRING:
            return ((TerrString) terrData).data == null || ((TerrString) terrData).data.length - 1 < index || ((TerrString) terrData).data[index] == null ? null : new String(
                    ((TerrString) terrData).data[index]);
        case LOGICAL:
            final Boolean value = ((TerrLogical) terrData).data == null || ((TerrLogical) terrData).data.length - 1 < index ? null : convertTerrLogical(((TerrLogical) terrData).data[index]);
            // Logicals give "true" or "false", and the null marker gives null.
            return value == null ? null : Boolean.toString(value);
        case BYTE:
            // The whole byte array is decoded into one string with the platform default charset,
            // so the result can differ between machines for non-ASCII bytes.
            return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length < index ? null : new String(((TerrByte) terrData).data);
        case DATAFRAME:
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        default:
            return null;
        }
    }

    /**
     * Reads one element as a Timestamp. Numbers are passed to Timestamp.msecs and text is parsed,
     * using the same null and range rules as fromTerrToDouble.
     */
    private static Object fromTerrToTimestamp(final TerrData terrData, final CompleteDataType completeDataType, final int index,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        switch (terrData.getType()) {
        case DOUBLE:
            // A double value is truncated to a long before it is passed to Timestamp.msecs.
            return ((TerrDouble) terrData).data == null || ((TerrDouble) terrData).data.length - 1 < index || TerrDouble.isNaN(((TerrDouble) terrData).data[index]) == true ? null
                    : Timestamp.msecs(0, (long) ((TerrDouble) terrData).data[index]);
        case INTEGER:
            return ((TerrInteger) terrData).data == null || ((TerrInteger) terrData).data.length - 1 < index || ((TerrInteger) terrData).data[index] == Integer.MIN_VALUE ? null
                    : Timestamp.msecs(0, ((TerrInteger) terrData).data[index]);
        case FACTOR:
            return ((TerrFactor) terrData).data == null || ((TerrFactor) terrData).data.length - 1 < index || ((TerrFactor) terrData).data[index] == Integer.MIN_VALUE ? null
                    : Timestamp.msecs(0, ((TerrFactor) terrData).data[index]);
        case LIST:
            return ((TerrList) terrData).data == null || ((TerrList) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrList) terrData).data[index], completeDataType, simpleDateFormat);
        case STRING:
            try {
                // With a format, the text is parsed by SimpleDateFormat.parse and wrapped in a
                // Timestamp. Without one, Timestamp.fromString is used. This matches how the
                // TIMESTAMP converter writes values.
                return ((TerrString) terrData).data == null || ((TerrString) terrData).data.length - 1 < index || ((TerrString) terrData).data[index] == null ? null : ( simpleDateFormat == null ? Timestamp.fromString(((TerrString) terrData).data[index]) : new Timestamp(simpleDateFormat.parse(((TerrString) terrData).data[index])));
            } catch (final ParseException e) {
                // Parse failures surface as a StreamBaseException that keeps the original
                // exception as its cause, instead of giving null.
                throw new StreamBaseException("Error parsing date: " + e.getMessage(), e);
            }
        case BYTE:
            try {
                // A byte vector is decoded as a whole into one string and then parsed in the same
                // way as text.
                return ((TerrByte) terrData).data == null || ((TerrByte) terrData).data.length < index ? null : ( simpleDateFormat == null ? Timestamp.fromString(new String(((TerrByte) terrData).data)) : new Timestamp(simpleDateFormat.parse(new String(((TerrByte) terrData).data))));
            } catch (final ParseException e) {
                throw new StreamBaseException("Error parsing date: " + e.getMessage(), e);
            }
        case DATAFRAME:
            return ((TerrDataFrame) terrData).data == null || ((TerrDataFrame) terrData).data.length - 1 < index ? null : converters.get(completeDataType).fromTerr(
                    ((TerrDataFrame) terrData).data[index], completeDataType, 0, simpleDateFormat);
        // Logical vectors have no case here and give null.
        default:
            return null;
        }
    }

    /**
     * Builds a tuple of the given schema from a Terr object in one of two modes. A schema with a
     * names field receives generic content (factor, composite frame, or single named vector). Any
     * other schema is filled field by field, matching the Terr element names against field names.
     */
    private static Object convertDataToTuple(final CompleteDataType completeDataType, final TerrData terrData, final SimpleDateFormat simpleDateFormat)
            throws StreamBaseException {
        if (terrData == null) {
            return null;
        }
        Schema schema = completeDataType.getSchema();
        // The tuple is created first, so any field no branch sets stays null in the result.
        final Tuple tuple = schema.createTuple();
        // This is for generics.
        if (schema.hasField(GENERIC_FIELD_NAMES)) {
            CompleteDataType namesCompleteDataType = schema.hasField(GENERIC_FIELD_NAMES) ? schema.getField(GENERIC_FIELD_NAMES).getCompleteDataType() : null;
            switch (terrData.getType()) {
            // For a factor, names are copied only when the schema's names field is list(string),
            // and then codes and levels are filled by convertFactorToGeneric.
            case FACTOR:
                if (terrData.names != null && namesCompleteDataType != null && namesCompleteDataType.equals(CompleteDataType.forStringList())) {
                    tuple.setList(GENERIC_FIELD_NAMES, Arrays.asList(terrData.names));
                }
                convertFactorToGeneric(terrData, tuple, schema, simpleDateFormat);
                break;
            case LIST:
            // Lists and data frames fill the composite schema, with columns routed by Terr type.
            case DATAFRAME:
                if (terrData.names != null && namesCompleteDataType != null && namesCompleteDataType.equals(CompleteDataType.forStringList())) {
                    tuple.setList(GENERIC_FIELD_NAMES, Arrays.asList(terrData.names));
                }
                convertDataFrameToGeneric(terrData, tuple, schema, simpleDateFormat);
                break;
            default:
                // Picks the composite field that matches the vector's type, for example doubles
                // for TerrDouble. Types with no mapping keep "values", which makes the composite
                // branch below find nothing unless the schema has that field.
                String checkGenericField = GENERIC_FIELD_VALUES;
                if (terrData.getType().equals(TerrData.Type.DOUBLE)) {
                    checkGenericField = GENERIC_FIELD_DOUBLES;
                } else if (terrData.getType().equals(TerrData.Type.BYTE)) {
                    checkGenericField = GENERIC_FIELD_BYTES;
                } else if (terrData.getType().equals(TerrData.Type.STRING)) {
                    checkGenericField = GENERIC_FIELD_STRINGS;
                } else if (terrData.getType().equals(TerrData.Type.LOGICAL)) {
                    checkGenericField = GENERIC_FIELD_LOGICALS;
                } else if (terrData.getType().equals(TerrData.Type.INTEGER)) {
                    checkGenericField = GENERIC_FIELD_INTEGERS;
                }
                // A single-type field schema (one with a values field) is filled directly with the
                // vector's names and values.
                if (schema.hasField(GENERIC_FIELD_VALUES)) {
                    if (terrData.names != null && namesCompleteDataType != null && namesCompleteDataType.equals(CompleteDataType.forStringList())) {
                        tuple.setList(GENERIC_FIELD_NAMES, Arrays.asList(terrData.names));
                    }
                    convertTerrDataToGeneric(terrData, tuple, schema, simpleDateFormat);
                } else if (schema.hasField(checkGenericField) && schema.getField(checkGenericField).getDataType().equals(DataType.LIST)) {
                    schema = schema.getField(checkGenericField).getElementType().getSchema();
                    Tuple subTuple = schema.createTuple();
                    namesCompleteDataType = schema.hasField(GENERIC_FIELD_NAMES) ? schema.getField(GENERIC_FIELD_NAMES).getCompleteDataType() : null;
                    if (terrData.names != null && namesCompleteDataType != null && namesCompleteDataType.equals(CompleteDataType.forStringList())) {
                        subTuple.setList(GENERIC_FIELD_NAMES, Arrays.asList(terrData.names));
                    }
                    convertTerrDataToGeneric(terrData, subTuple, schema, simpleDateFormat);
                    tuple.setList(checkGenericField, Arrays.asList(subTuple));
                }
                break;
            }
        } else {
            // Without element names nothing can be matched to fields, so unnamed Terr data gives a
            // null tuple, not an empty one.
            if (terrData.names == null) {
                return null;
            }
            // Each name is made a valid identifier and looked up in the schema, and its position x
            // is passed as the index. For example, a frame named [a, b] read into a schema with
            // field b sets b from column 1, row 0, through the field's converter. Names with no
            // matching field are skipped.
            for (int x = 0; x < terrData.names.length; x++) {
                final String name = terrData.names[x] == null ? null : Util.forceValidIdentifier(terrData.names[x]);
                if (name != null && schema.hasField(name)) {
                    final CompleteDataType subCompleteDataType = schema.getField(name).getCompleteDataType();
                    tuple.setField(name, converters.get(subCompleteDataType).fromTerr(terrData, subCompleteDataType, x, simpleDateFormat));
                }
            }
        }
        return tuple;
    }

    /**
     * Fills the values field with one entry per position of the vector, read through the element
     * type's indexed converter, so missing markers become null entries. Nothing is set unless
     * values is declared as a list.
     */
    private static <T> void convertTerrDataToGeneric(final TerrData terrData, final Tuple tuple, final Schema schema, final SimpleDateFormat simpleDateFormat)
            throws StreamBaseException {
        final CompleteDataType valuesCompleteDataType = schema.hasField(GENERIC_FIELD_VALUES) ? schema.getField(GENERIC_FIELD_VALUES).getCompleteDataType() : null;
        if (valuesCompleteDataType != null && valuesCompleteDataType.getDataType().equals(DataType.LIST)) {
            final List<Object> values = new ArrayList<Object>();
            for (int x = 0; x < terrData.getDataArrayLength(); x++) {
                values.add(converters.get(valuesCompleteDataType.getElementType()).fromTerr(terrData, valuesCompleteDataType.getElementType(), x, simpleDateFormat));
            }
            tuple.setList(GENERIC_FIELD_VALUES, values);
        }
    }

    /**
     * Copies the factor's level labels into levels when that field is list(string). It then reads
     * each code into indexes through the element converter, where Integer.MIN_VALUE codes become
     * null.
     */
    private static void convertFactorToGeneric(final TerrData terrData, final Tuple tuple, final Schema schema, final SimpleDateFormat simpleDateFormat)
            throws StreamBaseException {
        final CompleteDataType levelsCompleteDataType = schema.hasField(GENERIC_FIELD_LEVELS) ? schema.getField(GENERIC_FIELD_LEVELS).getCompleteDataType() : null;
        if (levelsCompleteDataType != null && levelsCompleteDataType.equals(CompleteDataType.forStringList())) {
            if (((TerrFactor) terrData).levels != null && ((TerrFactor) terrData).levels.data != null) {
                tuple.setList(GENERIC_FIELD_LEVELS, Arrays.asList(((TerrFactor) terrData).levels.data));
            }
        }
        final CompleteDataType valuesCompleteDataType = schema.hasField(GENERIC_FIELD_INDEXES) ? schema.getField(GENERIC_FIELD_INDEXES).getCompleteDataType() : null;
        if (valuesCompleteDataType != null && valuesCompleteDataType.getDataType().equals(DataType.LIST)) {
            final List<Object> values = new ArrayList<Object>();
            for (int x = 0; x < terrData.getDataArrayLength(); x++) {
                values.add(converters.get(valuesCompleteDataType.getElementType()).fromTerr(terrData, valuesCompleteDataType.getElementType(), x, simpleDateFormat));
            }
            tuple.setList(GENERIC_FIELD_INDEXES, values);
        }
    }

    /**
     * Sorts the columns of a data frame or list into the composite schema's per-type fields.
     * Columns keep their relative order within each type, but their overall position is not
     * recorded.
     */
    @SuppressWarnings("unchecked")
    private static void convertDataFrameToGeneric(final TerrData terrDataIn, final Tuple tuple, final Schema schema,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        // Each field type is kept only when the schema declares it as a list of tuples. Otherwise
        // it stays null, and columns of that Terr type are dropped.
        final CompleteDataType doublesCompleteDataType = schema.hasField(GENERIC_FIELD_DOUBLES) && schema.getField(GENERIC_FIELD_DOUBLES).getDataType().equals(DataType.LIST) 
                && schema.getField(GENERIC_FIELD_DOUBLES).getElementType().getDataType().equals(DataType.TUPLE) 
                ? schema.getField(GENERIC_FIELD_DOUBLES).getCompleteDataType() : null;
        final CompleteDataType integersCompleteDataType = schema.hasField(GENERIC_FIELD_INTEGERS) && schema.getField(GENERIC_FIELD_INTEGERS).getDataType().equals(DataType.LIST)
                && schema.getField(GENERIC_FIELD_INTEGERS).getElementType().getDataType().equals(DataType.TUPLE)
                ? schema.getField(GENERIC_FIELD_INTEGERS).getCompleteDataType() : null;
        final CompleteDataType factorsCompleteDataType = schema.hasField(GENERIC_FIELD_FACTORS) && schema.getField(GENERIC_FIELD_FACTORS).getDataType().equals(DataType.LIST)
                && schema.getField(GENERIC_FIELD_FACTORS).getElementType().getDataType().equals(DataType.TUPLE)
                ? schema.getField(GENERIC_FIELD_FACTORS).getCompleteDataType() : null;
        final CompleteDataType logicalsCompleteDataType = schema.hasField(GENERIC_FIELD_LOGICALS) && schema.getField(GENERIC_FIELD_LOGICALS).getDataType().equals(DataType.LIST)
                && schema.getField(GENERIC_FIELD_LOGICALS).getElementType().getDataType().equals(DataType.TUPLE)
                ? schema.getField(GENERIC_FIELD_LOGICALS).getCompleteDataType() : null;
        final CompleteDataType stringsCompleteDataType = schema.hasField(GENERIC_FIELD_STRINGS) && schema.getField(GENERIC_FIELD_STRINGS).getDataType().equals(DataType.LIST)
                && schema.getField(GENERIC_FIELD_STRINGS).getElementType().getDataType().equals(DataType.TUPLE)
                ? schema.getField(GENERIC_FIELD_STRINGS).getCompleteDataType() : null;
        final CompleteDataType bytesCompleteDataType = schema.hasField(GENERIC_FIELD_BYTES) && schema.getField(GENERIC_FIELD_BYTES).getDataType().equals(DataType.LIST)
                && schema.getField(GENERIC_FIELD_BYTES).getElementType().getDataType().equals(DataType.TUPLE)
                ? schema.getField(GENERIC_FIELD_BYTES).getCompleteDataType() : null;
        final CompleteDataType dataFramesCompleteDataType = schema.hasField(GENERIC_FIELD_DATAFRAMES) && schema.getField(GENERIC_FIELD_DATAFRAMES).getDataType().equals(DataType.LIST)
                && schema.getField(GENERIC_FIELD_DATAFRAMES).getElementType().getDataType().equals(DataType.TUPLE)
                ? schema.getField(GENERIC_FIELD_DATAFRAMES).getCompleteDataType() : null;
        List<Tuple> doubles = null, integers = null, factors = null, logicals = null, strings = null, bytes = null, dataFrames = null;
        // Anything that is not a TerrDataFrame is treated as a TerrList. convertDataToTuple calls
        // this only for those two types.
        final TerrData[] data = terrDataIn instanceof TerrDataFrame ? ((TerrDataFrame) terrDataIn).data : ((TerrList) terrDataIn).data;
        if (data == null) {
            return;
        }
        TerrData tData;
        for (int x = 0; x < data.length; x++) {
            tData = data[x];
            switch (tData.getType()) {
            case DOUBLE:
                if (doublesCompleteDataType != null) {
                    doubles = checkCreateList(doubles);
                    doubles.add((Tuple) converters.get(doublesCompleteDataType.getElementType()).fromTerr(tData, doublesCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            case INTEGER:
                if (integersCompleteDataType != null) {
                    integers = checkCreateList(integers);
                    integers.add((Tuple) converters.get(integersCompleteDataType.getElementType()).fromTerr(tData, integersCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            case FACTOR:
                if (factorsCompleteDataType != null) {
                    factors = checkCreateList(factors);
                    factors.add((Tuple) converters.get(factorsCompleteDataType.getElementType()).fromTerr(tData, factorsCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            case STRING:
                if (stringsCompleteDataType != null) {
                    strings = checkCreateList(strings);
                    strings.add((Tuple) converters.get(stringsCompleteDataType.getElementType()).fromTerr(tData, stringsCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            case LOGICAL:
                if (logicalsCompleteDataType != null) {
                    logicals = checkCreateList(logicals);
                    logicals.add((Tuple) converters.get(logicalsCompleteDataType.getElementType()).fromTerr(tData, logicalsCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            case BYTE:
                if (bytesCompleteDataType != null) {
                    bytes = checkCreateList(bytes);
                    bytes.add((Tuple) converters.get(bytesCompleteDataType.getElementType()).fromTerr(tData, bytesCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            // Nested frames go back through the tuple converter, which reads its generic schema
            // again. With schemas from genericFieldsSchema, frames below the second level have no
            // dataframes field and are skipped.
            case DATAFRAME:
                if (dataFramesCompleteDataType != null) {
                    dataFrames = checkCreateList(dataFrames);
                    dataFrames.add((Tuple) converters.get(dataFramesCompleteDataType.getElementType()).fromTerr(tData, dataFramesCompleteDataType.getElementType(), simpleDateFormat));
                }
                break;
            // Nested TerrList columns have no target field and are always dropped.
            case LIST:
            default:
                break;
            }
        }

        // A type field is set only when at least one column of that type was found, so absent
        // types stay null rather than becoming empty lists.
        if (doubles != null) {
            tuple.setList(GENERIC_FIELD_DOUBLES, doubles);
        }
        if (integers != null) {
            tuple.setList(GENERIC_FIELD_INTEGERS, integers);
        }
        if (factors != null) {
            tuple.setList(GENERIC_FIELD_FACTORS, factors);
        }
        if (logicals != null) {
            tuple.setList(GENERIC_FIELD_LOGICALS, logicals);
        }
        if (strings != null) {
            tuple.setList(GENERIC_FIELD_STRINGS, strings);
        }
        if (bytes != null) {
            tuple.setList(GENERIC_FIELD_BYTES, bytes);
        }
        if (dataFrames != null) {
            tuple.setList(GENERIC_FIELD_DATAFRAMES, dataFrames);
        }
    }

    /**
     * Creates a list lazily on first use, so untouched type groups stay null for the checks above.
     */
    private static List<Tuple> checkCreateList(final List<Tuple> list) {
        return list == null ? new ArrayList<Tuple>() : list;
    }

    /**
     * Joins all blobs into a single byte vector, skipping null entries. For example, blobs of 3
     * bytes, null and 2 bytes give one 5-byte TerrByte, and the boundaries between them are not
     * kept.
     */
    private static TerrData convertBlobListToTerrByte(final String[] names, final List<?> values) {
        int bytesTotal = 0;
        for (final Object valueObject : values) {
            // The first pass only totals lengths, so the output array is sized exactly before any
            // bytes are copied.
            bytesTotal = bytesTotal + ((valueObject == null) ? 0 : ((ByteArrayView) valueObject).length());
        }
        final byte[] data = new byte[bytesTotal];
        int dataPos = 0;
        for (final Object valueObject : values) {
            if (valueObject == null) {
                continue;
            }
            final ByteArrayView view = (ByteArrayView) valueObject;
            // The copy starts at the view's offset in its backing array, so a view over part of a
            // larger array contributes only its own slice.
            System.arraycopy(view.array(), view.offset(), data, dataPos, view.length());
            dataPos = dataPos + view.length();
        }
        return new TerrByte(names, data);
    }

    /**
     * Encodes each Boolean as 1, 0 or -1 (for null), the same encoding the BOOL converter uses for
     * single values.
     */
    private static TerrData convertBooleanListToTerrLogical(final String[] names, final List<?> values) {
        final byte[] logicals = new byte[values.size()];
        for (int x = 0; x < values.size(); x++) {
            logicals[x] = (Boolean) values.get(x) == null ? (byte) -1 : (Boolean) values.get(x) ? (byte) 1 : (byte) 0;
        }
        return new TerrLogical(names, logicals);
    }

    /**
     * Produces a TerrString of formatted dates, one per element, with null elements left null.
     * With no format, Timestamp.toString(true) is used.
     */
    private static TerrData convertTimestampListToTerrLogical(final String[] names, final List<?> values, final SimpleDateFormat simpleDateFormat) {
        final String[] dates = new String[values.size()];
        for (int x = 0; x < values.size(); x++) {
            dates[x] = values.get(x) == null ? null : 
                simpleDateFormat == null ? ((Timestamp) values.get(x)).toString(true) : simpleDateFormat.format(((Timestamp) values.get(x)).toDate());
        }
        return new TerrString(names, dates);
    }

    /**
     * Converts each element separately with the element type's converter and collects the results
     * in an unnamed TerrList. The names array is passed to every element rather than attached to
     * the list.
     */
    private static TerrData convertListToTerrStructure(final CompleteDataType elementType, final String[] names, final List<?> values,
            final SimpleDateFormat simpleDateFormat) throws StreamBaseException {
        final TerrData[] tupleData = new TerrData[values.size()];
        for (int x = 0; x < values.size(); x++) {
            tupleData[x] = converters.get(elementType).toTerr(values.get(x), elementType, simpleDateFormat, names);
        }
        return new TerrList(tupleData);
    }

    /**
     * Widens each long to a double, with null entries written as TerrDouble.NA, the same mapping
     * the LONG converter applies to single values.
     */
    private static TerrData convertLongToTerrDouble(final String[] names, final List<?> values) throws StreamBaseException {
        final double[] doubles = new double[values.size()];
        for (int x = 0; x < values.size(); x++) {
            doubles[x] = values.get(x) == null ? TerrDouble.NA : (Long) values.get(x);
        }
        return new TerrDouble(names, doubles);
    }

}
