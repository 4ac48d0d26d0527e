package com.melnodor.sb;

import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SBByteOrder;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Schema contains a list of {@link Field} objects, which provides most of the
 * information required to define the composition of tuples for that Schema.
 */
@SuppressWarnings("serial")
public class Schema implements Serializable, Iterable<Schema.Field> {
    private static final String UNNAMED_SCHEMA_NAMESTRING = "";

    /**
     * The null mask starts right after the header, at this offset.
     */
    public static final int HEADER_SIZE = 4;
    /**
     * These are rejected only when a ValidateFieldList is built with allowReservedWords false.
     * Schema's own constructor passes true.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(new String[] { "true", "false",
            "if", "then", "else", "null", "and", "or", "not", "between", "as", }));

    public static final int NO_SUCH_FIELD = -1;

    /**
     * Length prefix of a variable-size field, added to the declared size in getRepSize.
     */
    public static final int STRING_HEADER_SIZE = 4;
    public static final int UUID_LENGTH = 16;

    private final Field[] fields;
    private final Map<String, Field> fieldMap;

    /**
     * Lazily built caches. intHash uses 0 to mean "not yet computed".
     */
    private byte[] hash;
    private String hashString;
    private int intHash;

    private final String name;
    private final int byteOrder;
    private String description = "";

    /**
     * The schemas this schema was derived from, and the schema of the fields it defines itself;
     * empty and null unless made by the parent-schemas constructor.
     */
    private final List<Schema> parentSchemas;
    private final Schema locallyDefinedFields;

    private int[] dataTypeSizes;

    /**
     * Scalar types share one comparator that requires equal type and size. TUPLE gets its own
     * entry in the static block below.
     */
    private static final DataType.Registry<FieldTypeComparator> fieldTypeComparator = new DataType.Registry<FieldTypeComparator>(
            new FieldTypeComparator(), DataType.BOOL, DataType.INT, DataType.LONG, DataType.DOUBLE, DataType.TIMESTAMP,
            DataType.STRING, DataType.BLOB);

    static {
        // Tuple fields always have size -1, so comparing sizes would say nothing. Their nested
        // schemas are compared field by field instead.
        fieldTypeComparator.register(DataType.TUPLE, new FieldTypeComparator() {
            @Override
            boolean sameFieldTypes(Field f1, Field f2) {
                return f2.getDataType() == DataType.TUPLE && f1.getSchema().sameFieldTypes(f2.getSchema());
            };

        });
        fieldTypeComparator.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION), new FieldTypeComparator() {
            @Override
            boolean sameFieldTypes(Field f1, Field f2) {
                return f1.getCompleteDataType().equalTypes(f2.getCompleteDataType());
            };
        });
        // No further types are registered after this call.
        fieldTypeComparator.finishedRegistering();
    }

    /**
     * A schema with no fields.
     */
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);

    /**
     * Whether a tuple field may have the name of its own schema without a warning.
     */
    public static final boolean ALLOW_TUPLE_FIELD_SAME_NAME = Util
            .getBooleanSystemProperty("streambase.schema.allow-tuple-field-same-name", false);

    /**
     * The schemas of the system error stream: version 1 keeps the tuple that caused the error as a
     * blob, version 2 as a string.
     */
    private static final Schema V1_ERROR_SCHEMA = errorSchema(DataType.BLOB);
    private static final Schema V2_ERROR_SCHEMA = errorSchema(DataType.STRING);

    /**
     * Returns a field definition of some type
     * 
     * @param type the datatype of the field
     * @param name the name of the field
     * @return the field
     */
    public static Field createField(DataType type, String name) {
        return type.createField(name);
    }

    /**
     * Returns a field definition of some type with user-specified size.
     * 
     * @param type the datatype of the field
     * @param name the name of the field
     * @param size the size in bytes of this field
     * @return the field
     */
    public static Field createField(DataType type, String name, int size) {
        return type.createField(name, size);
    }

    /**
     * Returns a field holding a nested tuple of the given schema.
     */
    public static Field createTupleField(String name, Schema schema) {
        return new Field(name, CompleteDataType.forTuple(schema));
    }

    /**
     * Returns a field holding a list of the given element type.
     */
    public static Field createListField(String name, CompleteDataType elementType) {
        return new Field(name, CompleteDataType.forList(elementType));
    }

    /**
     * Returns a field holding a function with the given arguments and return type.
     */
    public static Field createFunctionField(String name, Schema argumentSchema, CompleteDataType returnType) {
        return new Field(name, CompleteDataType.forFunction(argumentSchema, returnType));
    }

    /**
     * hasHeader is ignored, since every schema has a header.
     */
    public Schema(String name, List<Field> fields, boolean hasHeader) {
        this(name, fields.toArray(new Field[fields.size()]));
    }

    public Schema(String name, List<Field> fields) {
        this(name, fields.toArray(new Field[fields.size()]));
    }

    public Schema(String name, List<Field> fields, boolean hasHeader, ByteOrder byteOrder) {
        this(name, fields.toArray(new Field[fields.size()]), byteOrder);
    }

    public Schema(String name, List<Field> fields, ByteOrder byteOrder) {
        this(name, fields.toArray(new Field[fields.size()]), byteOrder);
    }

    /**
     * hasHeader is ignored, and the native byte order is used.
     */
    public Schema(Element element, boolean hasHeader) throws XmlInterpretationException {
        this(element, ByteOrder.nativeOrder());
    }

    public Schema(Element element) throws StreamBaseException {
        this(element, ByteOrder.nativeOrder());
    }

    public Schema(Element element, ByteOrder byteOrder) throws XmlInterpretationException {
        this(SchemaUtil.createSchema(element, byteOrder, null));
    }

    public Schema(Element element, ByteOrder byteOrder, SchemaUtil.SchemaProvider schemaProvider)
            throws XmlInterpretationException {
        this(SchemaUtil.createSchema(element, byteOrder, schemaProvider));
    }

    public Schema(String xmlSchema, boolean hasHeader) throws StreamBaseException {
        this(Xml.parseString(xmlSchema).getDocumentElement(), ByteOrder.nativeOrder());
    }

    public Schema(String xmlSchema) throws StreamBaseException {
        this(Xml.parseString(xmlSchema).getDocumentElement(), ByteOrder.nativeOrder());
    }

    public Schema(String xmlSchema, ByteOrder byteOrder) throws StreamBaseException {
        this(Xml.parseString(xmlSchema).getDocumentElement(), byteOrder);
    }

    public Schema(String name, Field[] fields, boolean hasHeader) {
        this(name, fields, ByteOrder.nativeOrder(), true);
    }

    public Schema(String name, Field... fields) {
        this(name, fields, ByteOrder.nativeOrder(), true);
    }

    public Schema(String name, String description, Field... fields) {
        this(name, fields, ByteOrder.nativeOrder(), true);
        setDescription(description);
    }

    /**
     * A schema derived from parent schemas: it has the fields of actualFields (the parents'
     * fields merged with those defined here), and remembers the parents and the schema of the
     * fields defined here, so that it can be written back as parents plus local fields.
     */
    public Schema(String name, Schema definedHere, List<Schema> parentSchemas, Schema actualFields) {
        checkSchemaName(name);
        this.name = name;
        this.byteOrder = actualFields.byteOrder;
        this.fields = actualFields.fields.clone();
        this.fieldMap = setupFields(true);
        this.parentSchemas = parentSchemas == null ? Collections.<Schema>emptyList()
                : Collections.unmodifiableList(new ArrayList<Schema>(parentSchemas));
        this.locallyDefinedFields = definedHere;
        setDescription(definedHere.getDescription());
    }

    public Schema(String name, Schema baseSchema, boolean hasHeader) {
        this(name, baseSchema);
    }

    /**
     * Name validation still applies. Byte order and hash come from the base, and every field is
     * copied and re-bound to this schema.
     */
    public Schema(String name, Schema baseSchema) {
        checkSchemaName(name);
        this.name = name;
        this.hash = baseSchema.hash;
        this.byteOrder = baseSchema.byteOrder;
        // The array is cloned because setupFields writes the new field copies back into it.
        // Without the clone, the base schema's array would end up holding fields bound to this
        // schema.
        this.fields = baseSchema.fields.clone();
        this.fieldMap = setupFields(true);
        this.parentSchemas = baseSchema.parentSchemas;
        this.locallyDefinedFields = baseSchema.locallyDefinedFields;
    }

    public Schema(Schema baseSchema) {
        this(baseSchema.getName(), baseSchema);
    }

    public Schema(String name, Field[] fields, ByteOrder byteOrder) {
        this(name, fields, byteOrder, true);
    }

    /**
     * Field names must be valid identifiers and unique. Reserved words are accepted here because
     * true is passed. The checked validation error is rethrown unchecked.
     */
    private Schema(String name, Field[] fields, ByteOrder byteOrder, boolean copyFields) {
        checkSchemaName(name);

        try {
            new ValidateFieldList<Field>(Arrays.asList(fields), true) {
                @Override
                public String getFieldName(Field field) {
                    return field.getName();
                }
            };
        } catch (StreamBaseException e) {
            throw new StreamBaseIllegalArgumentException(e);
        }

        // The passed array is kept as is, and setupFields replaces its elements with the copies
        // bound to this schema.
        this.fields = fields;
        // The order is stored as an int code and converted back in getByteOrder.
        this.byteOrder = SBByteOrder.getOrder(byteOrder);
        this.name = name;
        this.fieldMap = setupFields(copyFields);
        this.parentSchemas = Collections.emptyList();
        this.locallyDefinedFields = null;
    }

    /**
     * An empty name skips the identifier check. Any other name must be a valid identifier.
     */
    private static void checkSchemaName(String name) {
        if (!Util.isEmpty(name) && !Util.isValidIdentifier(name)) {
            throw new StreamBaseIllegalArgumentException(Msg.format("Invalid schema name \"{0}\"", name));
        }
    }

    /**
     * This is a stable partition: fields with a bounded size keep their order and come first, then
     * the unbounded ones (size -1) in their order. For A, B(-1), C, D(-1), E the result is A, C,
     * E, B, D. If no field is unbounded, this schema itself is returned.
     */
    public Schema fixedLengthToFront() {
        Field[] fields = getFields();
        final int fieldCount = fields.length;
        for (int idx = 0; idx < fieldCount; idx++) {
            if (fields[idx].isUnboundedSize()) {
                final Field[] reordered = new Field[fieldCount];
                // Fields before the first unbounded field are already in their final place.
                System.arraycopy(fields, 0, reordered, 0, idx);
                int toIdx = idx;
                for (int i = idx + 1; i < fieldCount; i++) {
                    if (!fields[i].isUnboundedSize()) {
                        reordered[toIdx++] = fields[i];
                    }
                }
                // The first unbounded field goes right after the bounded ones and ahead of the
                // later unbounded ones, which keeps their relative order.
                reordered[toIdx++] = fields[idx];
                for (int i = idx + 1; i < fieldCount; i++) {
                    if (fields[i].isUnboundedSize()) {
                        reordered[toIdx++] = fields[i];
                    }
                }
                return new Schema(getName() + "_derived", reordered, getByteOrder(), true);
            }
        }
        return this;
    }

    /**
     * Retrieve a field in a <kbd>Schema</kbd> by index, zero-based.
     * 
     * @param fieldIndex the index, zero-based.
     * @return the field for that index
     */

    public Field getField(int fieldIndex) {
        return fields[fieldIndex];
    }

    /**
     * Retrieve a field or subfield in a <kbd>Schema</kbd> by name. The names of
     * fields within subschemas may be extracted by chaining them with periods,
     * as in <kbd>{@code foo.bar.baz}</kbd>.
     * 
     * @param fieldPathName the name of the field or child field, which can use
     *            the {@code '.'} notation described above.
     * @return the {@link Field} for the schema
     * @throws TupleException if any non-final field is not a sub-schema or does
     *             not exist in the schema.
     */

    public Field getField(String fieldPathName) throws TupleException {
        // A plain name returns the stored field itself. A dotted name returns a new pathed field
        // whose name is the full dotted path.
        List<Field> fields = resolveFieldPathName(fieldPathName);
        return fields.size() == 1 ? fields.get(0) : new Field(fields);
    }

    /**
     * Returns a list of Fields which contains just one field if the input is a
     * non-dotted name, or contains at least two fields if the input is a
     * dotted-path name. The last Field in the list is the final field of the
     * path.
     */
    private List<Field> resolveFieldPathName(String fieldPathName) throws TupleException {
        // Each segment is looked up in the current schema, and the schema then becomes that
        // field's nested schema, which is null for non-tuple fields. Error messages are prefixed
        // with this schema's name when it has one.
        String[] segments = Util.splitAtDots(fieldPathName);
        Schema schema = this;
        Field field = null;
        List<Field> fieldPath = new ArrayList<Field>();

        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];

            // A segment remains, but the previous field has no nested schema.
            if (schema == null) {
                String n = (name == null) ? "" : (name + '.');
                throw new TupleException("Field " + n + Util.join(".", segments, i)
                        + " is not a tuple");
            }
            field = schema.fieldMap.get(segment);
            if (field == null) {
                String n = (name == null) ? "" : (name + '.');
                throw new TupleException(n + Util.join(".", segments, i + 1) + ": No such field");
            }
            fieldPath.add(field);
            schema = field.getSchema();
        }
        return fieldPath;
    }

    /**
     * Returns a fixed-size list view of the {@code Field}s.
     * 
     * @return list of fields
     */
    public List<Field> fields() {
        // This list writes through to the schema's own array. Like getFields, it must not be
        // modified, or fieldMap and the field indexes would stop matching the array.
        return Arrays.asList(fields);
    }

    public Field[] getFields() {
        return fields;
    }

    /**
     * The result is cached per schema. It holds each data type's size, not the field's declared
     * size.
     */
    int[] getFieldDataTypeSizes() {
        if (dataTypeSizes != null) {
            return dataTypeSizes;
        }
        Field[] fields = getFields();
        final int fieldCount = fields.length;
        final int[] result = new int[fieldCount];
        for (int i = fieldCount - 1; i >= 0; i--) {
            result[i] = fields[i].getDataType().getSize();
        }
        dataTypeSizes = result;
        return result;
    }

    /**
     * Returns the approximate size of the tuple in bytes.
     * 
     * @return the approximate size in bytes.
     */
    public int getApproximateSize() {
        // The size is the header plus the null mask plus each bounded field's representation size.
        // Unbounded fields (size -1) add nothing, which is why the result is only approximate.
        int total = getHeaderSize() + getNullMaskSize();
        for (Field field : fields) {
            if (field.getSize() != -1)
                total += field.getRepSize();
        }
        return total;
    }

    public DataType[] getFieldTypes() {
        final Field[] fields = this.fields;
        final int fieldCount = fields.length;
        final DataType[] dataTypes = new DataType[fieldCount];
        for (int i = fieldCount - 1; i >= 0; i--) {
            dataTypes[i] = fields[i].getDataType();
        }
        return dataTypes;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; ++i) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /**
     * Returns the schema's total number of toplevel fields.
     * 
     * @return the field count
     */
    public int getFieldCount() {
        return fields.length;
    }

    public int getNumFields() {
        return fields.length;
    }

    /**
     * returns the index of the specified field. NO_SUCH_FIELD is returned if no
     * such field is found.
     * 
     * @param fieldName the name of a toplevel field
     * @return the field's index, or NO_SUCH_FIELD
     */
    public int getFieldIndex(CharSequence fieldName) {
        // Only top-level names are found, because fieldMap is keyed by top-level names. A dotted
        // name gives NO_SUCH_FIELD, unlike hasField, which resolves paths.
        Field field = fieldMap.get(fieldName.toString());
        return field == null ? NO_SUCH_FIELD : field.getIndex();
    }

    public boolean hasField(CharSequence fieldPathName) {
        try {
            resolveFieldPathName(fieldPathName.toString());
            return true;
        } catch (TupleException e) {
            return false;
        }
    }

    /**
     * returns true if the field types and sizes of this schema match another
     * schema's field types and sizes.
     * 
     * @param other the schema to compare with
     * @return true if the field types match
     */
    public boolean sameFieldTypes(Schema other) {
        // The comparison is by position and ignores names and descriptions. Tuple fields are
        // compared recursively through their nested schemas.
        if (this == other) {
            return true;
        }
        if (getFieldCount() == other.getFieldCount()) {
            final Field[] ourFields = fields;
            final Field[] theirFields = other.fields;
            for (int i = ourFields.length - 1; i >= 0; i--) {
                final Field thisField = ourFields[i];
                final Field otherField = theirFields[i];
                if (!fieldTypeComparator.get(thisField.getDataType()).sameFieldTypes(thisField, otherField)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if this Schema and the parameter Schema have the
     * same number of fields, if those fields have the same order and the same
     * names, sizes, and types.
     * 
     * @param maybeMatch other Schema
     * 
     * @return {@code true} if this Schema and the parameter Schema have the
     *         same fields, {@code false} otherwise.
     */
    public boolean sameFieldsAs(Schema maybeMatch) {
        if (this == maybeMatch) {
            return true;
        }
        // Field.equals compares name, type and size. Descriptions, indexes and containing schemas
        // are ignored.
        return Arrays.equals(fields, maybeMatch.fields);
    }

    /**
     * returns true if the field <i>descriptions</i> of this schema match another
     * schema's fields.
     * 
     * @param other the schema to compare with
     * @return true if the field descriptions match
     */
    public boolean sameFieldDescriptions(Schema other) {
        if (this == other) {
            return true;
        }
        // Descriptions must match exactly, with no trimming, unlike sameSchemaDescriptions.
        if (getFieldCount() == other.getFieldCount()) {
            final Field[] ourFields = fields;
            final Field[] theirFields = other.fields;
            for (int i = ourFields.length - 1; i >= 0; i--) {
                final Field thisField = ourFields[i];
                final Field otherField = theirFields[i];
                if (!thisField.getDescription().equals(otherField.getDescription())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Compares a single schema description for equality, ignoring leading and
     * trailing whitespace.
     * 
     * @param other the schema to compare with
     * @return True if the schema descriptions are the same; false otherwise.
     */
    public boolean sameSchemaDescriptions(Schema other) {
        // Descriptions that differ only in leading or trailing whitespace count as the same.
        if ((getDescription() == null && other.getDescription() == null)
                || (getDescription() != null && other.getDescription() != null && getDescription().trim().equals(
                        other.getDescription().trim()))) {
            return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * This is always true, regardless of any hasHeader argument passed to a constructor.
     */
    public boolean hasHeader() {
        return true;
    }

    /**
     * The hash is built lazily from the fields. A schema made from a base schema starts with the
     * base's hash, which may still be null at that point.
     */
    public byte[] getHash() {
        if (hash == null)
            hash = SchemaUtil.buildHash(fields, true);
        return hash;
    }

    /**
     * A hash of the field types only: schemas whose fields have the same types in the same order,
     * whatever their names, have the same field type hash.
     */
    public byte[] getFieldTypeHash() {
        return SchemaUtil.buildHash(fields, false);
    }

    /**
     * The schemas this schema was derived from; empty if none.
     */
    public List<Schema> getParentSchemas() {
        return parentSchemas;
    }

    /**
     * The schema of the fields defined by this schema itself, leaving out those inherited from
     * parent schemas; this schema itself if it has no parents.
     */
    public Schema getLocallyDefinedFields() {
        return locallyDefinedFields != null ? locallyDefinedFields : this;
    }

    /**
     * Whether this schema has every field of the other schema, with the same name and type.
     */
    /**
     * @return true if every field of this schema is in the other one, with the same type
     */
    public boolean isSubsetOf(Schema other) {
        return other.isSupersetOf(this);
    }

    /**
     * @return true if the schemas have the same fields in the same order, where two capture
     *         fields match whatever their capture names, also inside tuple fields
     */
    public boolean equalsNoCapture(Schema other) {
        if (this == other) {
            return true;
        }
        if (other == null || getFieldCount() != other.getFieldCount()) {
            return false;
        }
        for (int i = 0; i < fields.length; i++) {
            Field a = fields[i];
            Field b = other.fields[i];
            if (!a.getName().equals(b.getName()) || a.getDataType() != b.getDataType()) {
                return false;
            }
            if (a.getDataType() == DataType.TUPLE) {
                if (!a.getSchema().equalsNoCapture(b.getSchema())) {
                    return false;
                }
            } else if (a.getDataType() != DataType.CAPTURE && !a.getCompleteDataType().equals(b.getCompleteDataType())) {
                return false;
            }
        }
        return true;
    }

    private static Schema errorSchema(DataType originalTupleType) {
        return new Schema(null, new Field[] {
                new Field("description", CompleteDataType.forString()),
                new Field("originalTuple", originalTupleType == DataType.BLOB ? CompleteDataType.forBlob() : CompleteDataType.forString()),
                new Field("operatorName", CompleteDataType.forString()),
                new Field("inputPort", CompleteDataType.forInt()),
                new Field("nodeName", CompleteDataType.forString()),
                new Field("type", CompleteDataType.forString()),
                new Field("action", CompleteDataType.forString()),
                new Field("time", CompleteDataType.forTimestamp()) });
    }

    /**
     * @return the schema of the system error stream, version 1 (the original tuple as a blob)
     */
    public static Schema getV1ErrorSchema() {
        return V1_ERROR_SCHEMA;
    }

    /**
     * @return the schema of the system error stream, version 2 (the original tuple as a string)
     */
    public static Schema getV2ErrorSchema() {
        return V2_ERROR_SCHEMA;
    }

    public boolean isSupersetOf(Schema other) {
        for (Field f : other.fields) {
            Field mine = fieldMap.get(f.getName());
            if (mine == null || !mine.getCompleteDataType().equals(f.getCompleteDataType())) {
                return false;
            }
        }
        return true;
    }

    public Iterator<Field> iterator() {
        return fields().iterator();
    }

    /**
     * The fields as a readable list, as a tuple type is written in expressions, for example
     * "(a int, b list(string), c (x double))".
     */
    public String toHumanString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fields[i].getName()).append(' ').append(fields[i].getCompleteDataType().toHumanString());
        }
        return sb.append(')').toString();
    }

    public String getHashString() {
        if (hashString == null)
            hashString = Util.toHexString(getHash());
        return hashString;
    }

    /**
     * Each field gets its position and this schema as its container. With copyFields the originals
     * are left untouched, so a field taken from another schema keeps that schema's index and
     * container.
     */
    private Map<String, Field> setupFields(boolean copyFields) {
        assert this.fields != null;
        final int numFields = fields.length;
        final Map<String, Field> fieldMap = new HashMap<String, Field>(numFields);
        for (int index = 0; index < numFields; ++index) {
            final Field origField = fields[index];
            final Field field = copyFields ? new Field(origField) : origField;
            if (copyFields && origField.getDescription() != null) {
                field.setDescription(origField.getDescription());
            }
            fieldMap.put(field.getName(), field);
            field.setIndex(index);
            field.setContainingSchema(this);
            // Writing the copy back keeps fields[i] and the fieldMap entry as the same object,
            // with the index set.
            fields[index] = field;
        }
        return fieldMap;
    }

    private final Map<Class<?>, TupleClassInfo> tupleClassInfo = new HashMap<Class<?>, TupleClassInfo>();

    void setTupleClassInfo(Class<? extends Tuple> tupleClass, TupleClassInfo info) {
        tupleClassInfo.put(tupleClass, info);
    }

    public TupleClassInfo getTupleClassInfo(Class<?> tupleClass) {
        return tupleClassInfo.get(tupleClass);
    }

    public int getHeaderSize() {
        return HEADER_SIZE;
    }

    /**
     * Return size of the null mask in bytes, aligned. This is long enough to
     * encode flag for all the fields in the tuple. Also always a multiple of 4,
     * to avoid alignment problems.
     * 
     * @return the size of the null mask in bytes
     */
    public int getNullMaskSize() {
        return getNullMaskSize(getFieldCount());
    }

    /**
     * One bit per field, rounded up to whole bytes and then to a multiple of 4. For example, 40
     * fields need 5 bytes, which becomes 8.
     */
    private int getNullMaskSize(int numFields) {
        return BitOps.roundToWord(BitOps.bytesRequiredForBits(numFields));
    }

    public int getNullMaskOffset() {
        return HEADER_SIZE;
    }

    /**
     * Only the name is returned; toStringWithFields lists the fields as well.
     */
    @Override
    public String toString() {
        if (name != null) {
            return name;
        } else {
            return UNNAMED_SCHEMA_NAMESTRING;
        }
    }

    public String toStringWithFields() {
        final Field[] fields = this.fields;
        final StringBuilder buf = new StringBuilder(256).append("Schema{name=").append(this).append("; fields={");
        final int size = fields.length;
        if (size > 0) {
            buf.append("Field{").append(fields[0].toStringWithFields()).append('}');
            for (int i = 1; i < size; ++i) {
                buf.append(", Field{").append(fields[i].toStringWithFields()).append('}');
            }
        }
        return buf.append("}}").toString();
    }

    /**
     * Retrieve the schema XML, as an {@link Element}.
     * 
     * @param document an existing {@link org.w3c.dom.Document}.
     * @return the schema element
     */
    public Element toElement(Document document) {
        return toElement(document, true);
    }

    /**
     * Retrieve the schema XML, as an {@link Element}.
     * 
     * @param document an existing {@link org.w3c.dom.Document}.
     * @param addUUID if true, add a uuid attribute
     * @return the schema element
     */
    public Element toElement(Document document, boolean addUUID) {
        // The description property, when present, is inserted ahead of the field elements.
        Element elt = document.createElement("schema");
        toXML(elt, addUUID);
        if (description != null && description.length() > 0) {
            Element commentElt = document.createElement("property");
            commentElt.setAttribute("name", "description");
            commentElt.setAttribute("value", description);
            elt.insertBefore(commentElt, elt.getFirstChild());
        }
        return elt;
    }

    /**
     * Retrieve the schema XML, as an {@link org.w3c.dom.Document}.
     * 
     * @return the schema XML
     */

    public Document as_xml() {
        return as_xml(true);
    }

    public Document as_xml(boolean addUUID) {
        Document d = Xml.newDocument();
        as_xml(d, addUUID);
        return d;
    }

    /**
     * Adds schema XML to an existing {@link org.w3c.dom.Node}.
     * 
     * @param parent the parent node
     * @return the owner document of the parent node
     */
    public Document as_xml(Node parent) {
        // Unlike toElement(Document) and as_xml(), this overload leaves out the uuid attribute.
        return as_xml(parent, false);
    }

    /**
     * Adds schema XML to an existing {@link org.w3c.dom.Node}, optionally
     * including a uuid attribute.
     * 
     * @param parent the parent node
     * @param addUUID if true, add a "uuid" attribute derived from the value
     *            returned by getHashString()
     * 
     * @return the owner document of the parent node
     */

    public Document as_xml(Node parent, boolean addUUID) {
        Element schema = Xml.addElement(parent, "schema");
        toXML(schema, addUUID);
        if (description != null && description.length() > 0) {
            // Document.getOwnerDocument() returns null for a Document node, so a Document parent
            // has to be used directly to create the property element.
            Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE) ? (Document) parent : parent.getOwnerDocument();
            Element property = doc.createElement("property");
            property.setAttribute("name", "description");
            property.setAttribute("value", description);
            schema.insertBefore(property, schema.getFirstChild());
        }
        return parent.getOwnerDocument();
    }

    /**
     * An empty name is not written. The uuid is the hex form of the hash.
     */
    private void toXML(Element schema, boolean addUUID) {
        if (name != null && name.length() > 0) {
            schema.setAttribute("name", name);
        }
        if (addUUID) {
            schema.setAttribute("uuid", getHashString());
        }
        final Field[] fields = this.fields;
        for (int i = 0; i < fields.length; i++) {
            fields[i].as_xml(schema);
        }
    }

    public Tuple createTuple() {
        return createTuple(getByteOrder());
    }

    public Tuple createTuple(ByteOrder byteOrder) {
        return new TupleRep(this, byteOrder);
    }

    /**
     * Get a tuple based on a ByteBuffer. The buffer must not be modified after
     * calling this method.
     * 
     * @param buf the buffer
     * @return a writable tuple
     */
    public Tuple createTuple(ByteBuffer buf) {
        return createReadOnlyTuple(buf).createWritableTuple();
    }

    public Tuple createTuple(ByteBuffer buf, ByteOrder order) {
        return createReadOnlyTuple(buf, order).createWritableTuple();
    }

    /**
     * Get a tuple based on an array of bytes. The array supplied must not be
     * modified after calling this method.
     * 
     * @param data one or more complete Tuples
     * @param offset the tuple's offset in {@code data}
     * @return a writable tuple
     */
    public Tuple createTuple(byte[] data, int offset) {
        return createReadOnlyTuple(data, offset).createWritableTuple();
    }

    public Tuple createTuple(byte[] data, int offset, ByteOrder order) {
        return createReadOnlyTuple(data, offset, order).createWritableTuple();
    }

    /**
     * Create a ReadOnlyTupleRep containing the next tuple in buf. Increment the
     * buffer's position past the end of that tuple.
     * 
     * @param buf the buffer
     * @return the new ReadOnlyTupleRep
     */
    public Tuple createReadOnlyTuple(ByteBuffer buf) {
        return createReadOnlyTuple(buf, getByteOrder());
    }

    /**
     * Create a ReadOnlyTupleRep containing the next tuple in buf. Increment the
     * buffer's position past the end of that tuple.
     * 
     * @param buf the buffer
     * @param order the desired ByteOrder for the new tuple
     * @return the new ReadOnlyTupleRep
     */
    public Tuple createReadOnlyTuple(ByteBuffer buf, ByteOrder order) {
        // The buffer must expose a backing array; read-only and direct buffers do not.
        // arrayOffset() is added so that slices start at the right byte. Advancing the position by
        // the tuple length lets repeated calls walk through tuples packed back to back.
        Tuple tuple = createReadOnlyTuple(buf.array(), buf.arrayOffset() + buf.position(), order);
        buf.position(buf.position() + tuple.getTupleLength());
        return tuple;
    }

    /**
     * Create a ReadOnlyTupleRep wrapping one or more Tuples stored in a byte
     * array. This ReadOnlyTupleRep wraps the supplied byte[], so that byte[]
     * must not be modified after calling this method. This method is useful for
     * wrapping data as it was input to an application, because a single,
     * contiguous byte[] can contain multiple tuples.
     * 
     * @param data a byte array containing one or more tuple bodies. A tuple
     *            body includes the header and the field data.
     * @param offset the tuple's offset in {@code data}.
     * @return a new ReadOnlyTupleRep wrapping the byte array
     */
    public Tuple createReadOnlyTuple(byte[] data, int offset) {
        return createReadOnlyTuple(data, offset, getByteOrder());
    }

    /**
     * Create a ReadOnlyTupleRep wrapping one or more Tuples stored in a byte
     * array. This ReadOnlyTupleRep wraps the supplied byte[], so that byte[]
     * must not be modified after calling this method. This method is useful for
     * wrapping data as it was input to an application, because a single,
     * contiguous byte[] can contain multiple tuples.
     * 
     * @param data a byte array containing one or more tuple bodies. A tuple
     *            body includes the header and the field data.
     * @param offset the tuple's offset in {@code data}.
     * @param order the desired ByteOrder for the new tuple
     * @return a new ReadOnlyTupleRep wrapping the byte array
     */
    public Tuple createReadOnlyTuple(byte[] data, int offset, ByteOrder order) {
        // Only the start offset is checked here. An empty array is always rejected, because no
        // offset is below its length.
        if (data == null || offset < 0 || offset >= data.length) {
            throw new IllegalArgumentException("invalid byte range for Tuple");
        }
        ReadOnlyTupleRep tuple = createReadOnlyTuple(order);
        tuple.setBuffer(data, offset);
        return tuple;
    }

    /**
     * Create an empty, uninitialized ReadOnlyTupleRep tuple capable of holding
     * one Tuple. The ReadOnlyTupleRep's buffer must be attached through
     * {@link ReadOnlyTupleRep#setBuffer} before use.
     * 
     * @return a new, empty, uninitialized ReadOnlyTupleRep for one Tuple
     */
    public ReadOnlyTupleRep createReadOnlyTuple() {
        return createReadOnlyTuple(getByteOrder());
    }

    /**
     * Create an empty, uninitialized ReadOnlyTupleRep tuple capable of holding
     * one Tuple. The ReadOnlyTupleRep's buffer must be attached through
     * {@link ReadOnlyTupleRep#setBuffer} before use.
     * 
     * @param byteOrder the desired {@link ByteOrder}.
     * @return a new, empty, uninitialized ReadOnlyTupleRep for one Tuple
     */
    public ReadOnlyTupleRep createReadOnlyTuple(ByteOrder byteOrder) {
        return new ReadOnlyTupleRep(this, byteOrder);
    }

    public Tuple createTuple(String... fieldValues) throws TupleException {
        return createTuple(fieldValues, 0, fieldValues.length, CSV.DEFAULT_FORMAT);
    }

    public Tuple createTuple(String[] fieldValues, int offset, int length) throws TupleException {
        return createTuple(fieldValues, offset, length, CSV.DEFAULT_FORMAT);
    }

    /**
     * Values map to fields by position starting at field 0, whatever the offset:
     * fieldValues[offset + k] sets field k. Fields beyond length stay unset, and a length above
     * the field count fails in getField.
     */
    public Tuple createTuple(String[] fieldValues, int offset, int length, CSV.FormatInfo csvFormat)
            throws TupleException {
        Tuple tuple = createTuple();

        int i = 0;
        for (int pos = offset; pos < offset + length; ++pos) {
            TupleUtil.setField(tuple, getField(i), fieldValues[pos], csvFormat);
            ++i;
        }
        return tuple;
    }

    public Tuple createTuple(String[] fieldValues, int offset, int length, String nullString) throws TupleException {

        // Values are quoted with '"' and separated by ','. nullString marks a null value.
        return createTuple(fieldValues, offset, length, new CSV.FormatInfo('"', ',', nullString, null));
    }

    public Tuple createTuple(List<String> fieldValues, int offset, int length) throws TupleException {
        // The literal "null" marks a null value.
        return createTuple(fieldValues, offset, length, "null");
    }

    public Tuple createTuple(List<String> fieldValues, int offset, int length, String nullString)
            throws TupleException {
        return createTuple(fieldValues.toArray(new String[0]), offset, length, new CSV.FormatInfo('"', ',', nullString,
                null));
    }

    public ByteOrder getByteOrder() {
        return SBByteOrder.getOrder(byteOrder);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Schema) {
            // Two schemas are equal exactly when their byte hashes are equal. The hash is built
            // only from the field array.
            return Arrays.equals(getHash(), ((Schema) obj).getHash());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h;
        // Zero marks "not yet computed", so a hash that folds to 0 is recomputed on every call.
        // Bytes are folded from last to first: {1, 2} gives 2, then 31*2+1 = 63.
        if ((h = intHash) != 0) {
            return h;
        }
        final byte[] byteHash = getHash();
        for (int i = byteHash.length - 1; i >= 0;) {
            h = 31 * h + byteHash[i--];
        }
        intHash = h;
        return h;
    }

    /**
     * Returns an array of {@link Field} corresponding to the fields names in
     * {@code names}.
     * 
     * @param names the array of field names
     * @return an array of fields
     */
    public Field[] getFieldsByName(String[] names) throws StreamBaseException {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = getField(names[i]);
        }
        return fields;
    }

    /**
     * The new schema keeps this schema's name and byte order. Fields appear in the order named,
     * and the copies leave the originals' indexes untouched.
     */
    public Schema subset(String[] fields) throws StreamBaseException {
        return subset(getName(), fields);
    }

    public Schema subset(String newName, String[] fields) throws StreamBaseException {
        List<Field> newFields = new ArrayList<Field>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            Field f = getField(fields[i]);
            newFields.add(f);
        }
        return new Schema(newName, newFields.toArray(new Field[fields.length]), getByteOrder());
    }

    /**
     * Returns the schema's description
     * 
     * @return the description
     */
    public String getDescription() {
        // This holds because setDescription maps null to an empty string.
        assert this.description != null;
        return this.description;
    }

    /**
     * Set the schema's description.
     * 
     * @param description the new description
     */
    public void setDescription(String description) {
        if (description == null) {
            description = "";
        }
        this.description = description;
    }

    /**
     * Representation of a field in a tuple, containing the name, type, size.
     * 
     */
    public static class Field implements Serializable, LocatedItem {
        private final String name;
        /** Where the field was declared, if known. */
        private Location location;
        private final int size;
        private final DataType dataType;
        private final CompleteDataType completeDataType;
        private String description = "";
        private Schema containingSchema = null;
        private int index = -1;
        private final List<Field> fieldPath;

        public Field(Field field) {
            this(field.name, field);
        }

        public Field(String name, Field field) {
            this(name, field, field.fieldPath);
        }

        /**
         * Creates a new Field from the specified template, changing only the
         * field name and path
         */
        private Field(String name, // a new field name
                Field field, // a template
                List<Field> fieldPath // a new pathed field's path
        ) {
            // Index and containing schema are copied from the template. setupFields overwrites
            // both when the field is attached to a schema.
            containingSchema = field.containingSchema;
            location = field.location;
            dataType = field.dataType;
            completeDataType = field.completeDataType;
            description = field.description;
            this.fieldPath = fieldPath;
            index = field.index;
            this.name = name;
            size = field.size;
        }

        /**
         * Creates a field of the given type. Tuple, list, capture and function fields carry the
         * rest of their type (schema, element type ...) in the CompleteDataType.
         *
         * @param name the name of the field as defined in the schema
         * @param type the field type
         */
        public Field(String name, CompleteDataType type) {
            this.name = name;
            this.completeDataType = type;
            this.dataType = type.getDataType();
            this.size = dataType.getSize();
            this.fieldPath = null;
        }

        /**
         * Creates a field of the given type, declared at the given location.
         */
        public Field(String name, CompleteDataType type, LocatedItem location) {
            this(name, type);
            this.location = location == null ? null : location.getLocation();
        }

        /**
         * @return where the field was declared, or null if not known
         */
        @Override
        public Location getLocation() {
            return location;
        }

        /**
         * Creates a field of the given type with a description.
         */
        public Field(String name, String description, CompleteDataType type) {
            this(name, type);
            setDescription(description);
        }

        /**
         * Creates an sb field with given name and simple type, using the type's size.
         * 
         * @param name the name of the field as defined in the schema
         * @param dataType the field type
         */
        public Field(String name, DataType dataType) {
            this(name, dataType, dataType.getSize());
        }

        /**
         * Tuple fields always get size -1, so they count as unbounded. fixedLengthToFront moves
         * them back, and getApproximateSize skips them.
         */
        public Field(String name, DataType dataType, Schema s) {
            this(name, CompleteDataType.forTuple(s));
            assert (dataType == DataType.TUPLE);
        }

        /**
         * Creates an sb field with given name, simple type, and size. USE WITH
         * CAUTION!
         * 
         * @param name the name of the field
         * @param dataType the field type
         * @param size the field size
         */
        public Field(String name, DataType dataType, int size) {
            // BLOB fields must be created with size -1.
            assert (dataType != DataType.BLOB || size == -1);
            this.name = name;
            this.completeDataType = CompleteDataType.forSimpleType(dataType);
            this.dataType = dataType;
            this.size = size;
            fieldPath = null;
        }

        /**
         * Creates a field from a list of fields. The fields in this list
         * represent a pathed field, possibly a nested field. All but the final
         * Field in the list must have a type of TUPLE. All fields must have a
         * name. Never called directly, because it is accessed only from
         * getField(), which performs all of the required error-checking.
         */
        private Field(List<Field> fieldPath) {
            // For a, b, c the name becomes "a.b.c". The index and containing schema belong to c,
            // so the index refers to c's own schema, not to this schema.
            final int numFields = fieldPath.size();

            assert numFields > 0;

            final Iterator<Field> iter = fieldPath.iterator();

            final StringBuilder strBuf = new StringBuilder().append(iter.next().name);
            while (iter.hasNext()) {
                strBuf.append(".").append(iter.next().name);
            }

            name = strBuf.toString();

            // The path holds every field but the final one.
            this.fieldPath = fieldPath.subList(0, numFields - 1);
            // subList is a view backed by the list passed in.
            final Field finalField = fieldPath.get(numFields - 1);

            // A pathed field's containing schema is the containing schema of
            // the final field of the path.
            containingSchema = finalField.containingSchema;
            index = finalField.index;

            // The remaining attributes are copied from the final field.
            description = finalField.description;
            dataType = finalField.dataType;
            completeDataType = finalField.completeDataType;
            size = finalField.size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Field) {
                Field other = (Field) obj;
                // A pathed field equals only itself. Unpathed fields compare name, type and size,
                // matching hashCode.
                if (fieldPath == null && other.fieldPath == null) {
                    if (completeDataType.equals(other.completeDataType) && name.equals(other.name) && size == other.size) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 17;
            hash = 29 * hash + ((name == null) ? 0 : name.hashCode());
            hash = 31 * hash + completeDataType.hashCode();
            return 37 * hash + size;
        }

        /**
         * Verifies the type of the field.
         * 
         * @param dataType the expected type of the field
         * @throws TupleException an exception if the field does not match the
         *             type
         */
        public void checkType(final DataType dataType) throws TupleException {
            if (dataType != this.dataType) {
                throw new TupleException(name + " Expecting type: " + dataType + " got type: " + this.dataType);
            }
        }

        /**
         * Retrieves the type of the field.
         * 
         * @return the type of the field
         */
        public DataType getDataType() {
            return dataType;
        }

        /**
         * Retrieves the full type of the field, including the nested schema, list element type,
         * capture name or function signature.
         */
        public CompleteDataType getCompleteDataType() {
            return completeDataType;
        }

        /**
         * The element type of a list field; null for other fields.
         */
        public CompleteDataType getElementType() {
            return completeDataType.getElementType();
        }

        /**
         * Retrieves the name of the field. For child fields, this also includes
         * the fully-qualified parent path. If the {@code Field} represents
         * {@code a.b.c}, then {@code getName()} returns {@code "a.b.c"}.
         * 
         * @return the field name
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieves the tail of the field name, after the last period.
         */
        public String getShortName() {
            int dotIndex = name.lastIndexOf('.');
            // A dot at position 0 does not split the name. For "a.b.c" the result is "c".
            return (dotIndex > 0) ? name.substring(dotIndex + 1) : name;
        }

        /**
         * Index within containing schema's field list, <b>starting at 0</b>.
         * Set when the containing schema is created, -1 if the field is not
         * attached to a Schema.
         */
        public int getIndex() {
            return index;
        }

        /**
         * Index within containing schema's field list, <b>starting at 0</b>.
         * 
         * @param index the index
         */
        private void setIndex(int index) {
            this.index = index;
        }

        /**
         * Retrieves the size of the field.
         * 
         * @return the field size
         */
        public int getSize() {
            return size;
        }

        /**
         * Retrieves the sub-schema that this field represents.
         * 
         * @return the nested schema, null if this field is not of type TUPLE
         */
        public Schema getSchema() {
            return completeDataType.getSchema();
        }

        /**
         * Returns a field representing a nested field of this Field, if this
         * Field is a sub-Schema (or a sub-sub-Schema). The returned value
         * represents the field at some arbitrary depth of recursion, indicated
         * by {@code fieldPathName}.
         * 
         * @param fieldPathName the name of the sub-field to retrieve
         * @return a field representing a nested field
         * @throws TupleException if this field is not of type
         *             {@link DataType#TUPLE}, or {@code fieldPathName} contains
         *             segments that are not of that type or do not exist
         */
        public Field getNestedField(String fieldPathName) throws TupleException {
            if (dataType != DataType.TUPLE) {
                throw new TupleException("Tried to get a nested field for a non-Tuple field: " + name);
            }
            List<Field> fields = new ArrayList<Field>();
            fields.add(this);
            // The path starts with this field, so for field "a" and "b.c" the result is named
            // "a.b.c".
            fields.addAll(getSchema().resolveFieldPathName(fieldPathName));
            return new Field(fields);
        }

        public Field[] getNestedFields() throws TupleException {
            if (dataType != DataType.TUPLE) {
                throw new TupleException("Tried to get nested fields for a non-Tuple field: " + name);
            }
            final Field[] fields = new Field[getSchema().getFieldCount()];
            int i = 0;

            for (Field field : getSchema().getFields()) {
                // Nested schema fields carry short names, so each one resolves directly under this
                // field.
                fields[i++] = getNestedField(field.getName());
            }
            return fields;
        }

        /**
         * Variable-size types, whose type size is -1, take a 4-byte length header plus the
         * declared size, rounded to a word. A string of size 10 takes 14 bytes, rounded to 16.
         * Fixed types use the type size.
         */
        private int getRepSize() {
            if (isUnboundedSize())
                return -1;
            final int dataTypeSize = dataType.getSize();
            if (dataTypeSize == -1) {
                return BitOps.roundToWord(STRING_HEADER_SIZE + size);
            } else {
                return dataTypeSize;
            }
        }

        private boolean isUnboundedSize() {
            if (size == -1)
                return true;
            return false;
        }

        public Element toElement(Document doc) {
            return createXML(doc);
        }

        /**
         * Produces "name TYPE(size)". The TUPLE entry shows the nested schema in place of the
         * size.
         */
        private static class FieldToString implements DataType.Registry.Functor {
            String toString(Field field) {
                return Msg.format("{0} {1}({2})", field.name, field.dataType, field.size);
            }
        }

        private final static DataType.Registry<FieldToString> fieldToString = new DataType.Registry<FieldToString>(
                new FieldToString(), DataType.BOOL, DataType.INT, DataType.LONG, DataType.DOUBLE, DataType.TIMESTAMP,
                DataType.STRING, DataType.BLOB);

        static {
            fieldToString.register(DataType.TUPLE, new FieldToString() {
                @Override
                String toString(Field field) {
                    return Msg.format("{0} {1}({2})", field.name, field.dataType, field.getSchema());
                }
            });
            fieldToString.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION), new FieldToString() {
                @Override
                String toString(Field field) {
                    return Msg.format("{0} {1}", field.name, field.completeDataType);
                }
            });
            fieldToString.finishedRegistering();
        }

        private final static DataType.Registry<FieldToString> fieldToStringWithFields = new DataType.Registry<FieldToString>(
                new FieldToString(), DataType.BOOL, DataType.INT, DataType.LONG, DataType.DOUBLE, DataType.TIMESTAMP,
                DataType.STRING, DataType.BLOB);

        static {
            fieldToStringWithFields.register(DataType.TUPLE, new FieldToString() {
                @Override
                String toString(Field field) {
                    return Msg.format("{0} {1}({2})", field.name, field.dataType, field.getSchema()
                            .toStringWithFields());
                }
            });
            fieldToStringWithFields.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION),
                    fieldToString.get(DataType.LIST));
            fieldToStringWithFields.finishedRegistering();
        }

        /**
         * Max size of a string field, in bytes.
         */
        public static final int MAX_STRING_SIZE = (1 << 27) - 1;

        @Override
        public String toString() {
            return fieldToString.get(dataType).toString(this);
        }

        private String toStringWithFields() {
            return fieldToStringWithFields.get(dataType).toString(this);
        }

        public Document as_xml() {
            Document d = Xml.newDocument();
            as_xml(d);
            return d;
        }

        public void as_xml(Node parent) {
            parent.appendChild(createXML(parent));
        }

        /**
         * The default entry adds no attributes. STRING adds its size and TUPLE nests its schema
         * element; both are registered below rather than listed here.
         */
        private static class FieldCreateXML implements DataType.Registry.Functor {
            void createXML(Element schema, Field field) {

            }
        }

        private final static DataType.Registry<FieldCreateXML> fieldCreateXML = new DataType.Registry<FieldCreateXML>(
                new FieldCreateXML(), DataType.BOOL, DataType.INT, DataType.LONG, DataType.DOUBLE, DataType.TIMESTAMP,
                DataType.BLOB);

        static {
            fieldCreateXML.register(DataType.STRING, new FieldCreateXML() {
                @Override
                void createXML(Element schema, Field field) {
                    schema.setAttribute("size", String.valueOf(field.size));
                }
            });
            fieldCreateXML.register(DataType.TUPLE, new FieldCreateXML() {
                @Override
                void createXML(Element schema, Field field) {
                    field.getSchema().as_xml(schema);
                }
            });
            // The other composite types are written as SchemaUtil writes them.
            fieldCreateXML.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION), new FieldCreateXML() {
                @Override
                void createXML(Element schema, Field field) {
                    SchemaUtil.fillInFieldDetails(schema, field);
                }
            });
            fieldCreateXML.finishedRegistering();
        }

        /**
         * The description attribute is always written, even when empty, after any type-specific
         * content.
         */
        private Element createXML(Node parent) {
            Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE) ? (Document) parent : parent.getOwnerDocument();
            Element schema = doc.createElement("field");
            schema.setAttribute("name", name);
            schema.setAttribute("type", dataType.getName());
            fieldCreateXML.get(dataType).createXML(schema, this);
            schema.setAttribute("description", description);
            return schema;
        }

        /**
         * Returns the field's description
         * 
         * @return the description
         */
        public String getDescription() {
            assert this.description != null;
            return this.description;
        }

        /**
         * Set the field's description.
         * 
         * @param description the new description
         */
        public void setDescription(String description) {
            if (description == null) {
                description = "";
            }
            this.description = description;
        }

        /**
         * The Schema containing this field.
         */
        Schema getContainingSchema() {
            return containingSchema;
        }

        /**
         * Sets the Schema containing this field.
         */
        private void setContainingSchema(Schema schema) {
            containingSchema = schema;
        }

        /**
         * @return {@code null} if this is not a (sub-sub-...) nested field.
         *         Otherwise, the fields through which this field is accessed,
         *         not including the field itself.
         */
        List<Field> getFieldPath() {
            return fieldPath;
        }

        /**
         * Returns a Field without a field path, or this Field itself if it has
         * no field path.
         */
        Field toPathlessField() {
            // The full dotted name, index and containing schema are kept; only the path is
            // dropped.
            if (fieldPath == null)
                return this;
            return new Field(name, this, null);
        }
    }

    /**
     * Names are ignored; type and size must both match.
     */
    private static class FieldTypeComparator implements DataType.Registry.Functor {
        boolean sameFieldTypes(Field f1, Field f2) {
            if (f1.getDataType() == f2.getDataType() && f1.getSize() == f2.getSize()) {
                return true;
            } else {
                return false;
            }
        }
    }

    // Per-tuple-class information attached to a schema.
    interface TupleClassInfo {
    }

    /**
     * A special class used for validating a list of fields of a Schema. Can be
     * overridden to support objects other than Schema.Field.
     * 
     */
    public abstract static class ValidateFieldList<T> {
        protected final Collection<T> fields;
        protected final boolean allowReservedWords;
        private final Set<String> fieldSet;

        /**
         * Validation runs inside this constructor, before any subclass constructor body or field
         * initializer. An overriding getFieldName must therefore not read state that the subclass
         * sets up itself.
         */
        public ValidateFieldList(Collection<T> fields, boolean allowReservedWords) throws SchemaValidationException {
            this.fields = fields;
            this.allowReservedWords = allowReservedWords;
            this.fieldSet = new HashSet<String>(fields.size());
            validate();
        }

        public abstract String getFieldName(T field);

        /**
         * @return the type of the field, named in error messages; null (the default) when not known
         */
        public DataType getFieldType(T field) {
            return null;
        }

        /**
         * @return where the field is defined, the location of its error; null (the default) when not known
         */
        public Location getFieldLocation(T field) {
            return null;
        }

        /**
         * Checks run in this order: identifier, reserved word, duplicate. The first failing field
         * throws, with its name and location attached. Duplicates are matched case-sensitively, and
         * an empty collection passes.
         */
        private final void validate() throws SchemaValidationException {
            for (T field : fields) {
                final String fieldName = getFieldName(field);
                final DataType type = getFieldType(field);
                final String what = type == null ? "" : " of type " + type;
                if (!Util.isValidIdentifier(fieldName)) {
                    throw new SchemaValidationException(getFieldLocation(field),
                            Msg.format("Invalid field name \"{0}\"{1}", fieldName, what), fieldName);
                }
                if (!allowReservedWords && RESERVED_WORDS.contains(fieldName)) {
                    throw new SchemaValidationException(getFieldLocation(field),
                            Msg.format("Field name \"{0}\"{1} is a reserved word", fieldName, what), fieldName);
                }
                if (fieldSet.contains(fieldName)) {
                    throw new SchemaValidationException(getFieldLocation(field),
                            Msg.format("Field list has multiple fields named \"{0}\"", fieldName), fieldName);
                }
                fieldSet.add(fieldName);
            }
        }
    }
}
