package com.melnodor.sb;

import java.io.Serializable;

/**
 * The full type of a field or value: a {@link DataType} plus, for the composite types, the schema
 * of a tuple, the element type of a list, the name of a capture, or the argument schema and return
 * type of a function. Instances are immutable.
 * <p>
 * Type rules: a type can be assigned from itself; int widens to long and double, long widens to
 * double; a list from a list whose element type it can be assigned from; a tuple from a tuple
 * whose every field exists by name in it with an assignable type (missing fields become null);
 * a function from a function with the same argument count whose arguments accept this type's
 * arguments and whose return type this type's return type can be assigned from.
 */
public class CompleteDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Coercion rating of a legal coercion that changes nothing. */
    private static final long RATE_SAME = 0;
    /** Coercion rating bits; ratings of parts of a composite type are ORed. */
    private static final long RATE_INT_TO_LONG = 1;
    private static final long RATE_TO_DOUBLE = 2;
    private static final long RATE_TUPLE_ADDS_FIELDS = 4;
    /** Coercion rating of an illegal coercion. */
    private static final long RATE_IMPOSSIBLE = Long.MAX_VALUE;

    private static final CompleteDataType BOOL_TYPE = new CompleteDataType(DataType.BOOL);
    private static final CompleteDataType INT_TYPE = new CompleteDataType(DataType.INT);
    private static final CompleteDataType LONG_TYPE = new CompleteDataType(DataType.LONG);
    private static final CompleteDataType DOUBLE_TYPE = new CompleteDataType(DataType.DOUBLE);
    private static final CompleteDataType TIMESTAMP_TYPE = new CompleteDataType(DataType.TIMESTAMP);
    private static final CompleteDataType STRING_TYPE = new CompleteDataType(DataType.STRING);
    private static final CompleteDataType BLOB_TYPE = new CompleteDataType(DataType.BLOB);

    private final DataType dataType;

    protected CompleteDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public static CompleteDataType forBool() {
        return BOOL_TYPE;
    }

    public static CompleteDataType forBoolean() {
        return BOOL_TYPE;
    }

    public static CompleteDataType forInt() {
        return INT_TYPE;
    }

    public static CompleteDataType forLong() {
        return LONG_TYPE;
    }

    public static CompleteDataType forDouble() {
        return DOUBLE_TYPE;
    }

    public static CompleteDataType forTimestamp() {
        return TIMESTAMP_TYPE;
    }

    public static CompleteDataType forString() {
        return STRING_TYPE;
    }

    public static CompleteDataType forBlob() {
        return BLOB_TYPE;
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new TupleType(schema);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new ListType(elementType);
    }

    public static CompleteDataType forBoolList() {
        return forList(BOOL_TYPE);
    }

    public static CompleteDataType forIntList() {
        return forList(INT_TYPE);
    }

    public static CompleteDataType forLongList() {
        return forList(LONG_TYPE);
    }

    public static CompleteDataType forDoubleList() {
        return forList(DOUBLE_TYPE);
    }

    public static CompleteDataType forTimestampList() {
        return forList(TIMESTAMP_TYPE);
    }

    public static CompleteDataType forStringList() {
        return forList(STRING_TYPE);
    }

    public static CompleteDataType forBlobList() {
        return forList(BLOB_TYPE);
    }

    public static CompleteDataType forCapture(String captureName) {
        return new CaptureType(captureName);
    }

    public static CompleteDataType forFunction(Schema argumentSchema, CompleteDataType returnType) {
        return new FunctionType(argumentSchema, returnType);
    }

    /**
     * True for the types that need nothing besides their DataType: bool, int, long, double,
     * timestamp, string and blob. False for null.
     */
    public static boolean isSimpleType(DataType type) {
        if (type == null) {
            return false;
        }
        switch (type) {
        case BOOL:
        case INT:
        case LONG:
        case DOUBLE:
        case TIMESTAMP:
        case STRING:
        case BLOB:
            return true;
        default:
            return false;
        }
    }

    /**
     * @throws IllegalArgumentException if the type is not a simple type
     */
    public static CompleteDataType forSimpleType(DataType type) {
        if (type != null) {
            switch (type) {
            case BOOL: return BOOL_TYPE;
            case INT: return INT_TYPE;
            case LONG: return LONG_TYPE;
            case DOUBLE: return DOUBLE_TYPE;
            case TIMESTAMP: return TIMESTAMP_TYPE;
            case STRING: return STRING_TYPE;
            case BLOB: return BLOB_TYPE;
            default: break;
            }
        }
        throw new IllegalArgumentException("Not a simple type: " + type);
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * The name of the DataType, as written in the "type" attribute of schema XML.
     */
    public String getName() {
        return dataType.getName();
    }

    /** The schema of a tuple type; null for other types. */
    public Schema getSchema() {
        return null;
    }

    /** The element type of a list type; null for other types. */
    public CompleteDataType getElementType() {
        return null;
    }

    /** The argument schema of a function type; null for other types. */
    public Schema getArgumentSchema() {
        return null;
    }

    /** The return type of a function type; null for other types. */
    public CompleteDataType getReturnType() {
        return null;
    }

    /** The capture name of a capture type; null for other types. */
    public String getCaptureName() {
        return null;
    }

    /**
     * Whether this type and the other have the same structure: the same DataType and, for
     * composite types, the same field types in the same order (field names are not compared), the
     * same element or return types, the same capture name.
     */
    public boolean equalTypes(CompleteDataType other) {
        return other != null && dataType == other.dataType;
    }

    /**
     * Whether a value of the other type can be stored in a field of this type.
     */
    public boolean canAssignFrom(CompleteDataType other) {
        if (other == null) {
            return false;
        }
        if (other.dataType == dataType) {
            return true;
        }
        switch (dataType) {
        case LONG:
            return other.dataType == DataType.INT;
        case DOUBLE:
            return other.dataType == DataType.INT || other.dataType == DataType.LONG;
        default:
            return false;
        }
    }

    /**
     * Rates coercing a value of this type to the given type: 0 for no change, a larger value for a
     * worse coercion, {@link Long#MAX_VALUE} if it is not allowed.
     */
    public long rateCoercion(CompleteDataType to) {
        return rateCoercion(this, to);
    }

    public static long rateCoercion(CompleteDataType from, CompleteDataType to) {
        if (from == null || to == null || !to.canAssignFrom(from)) {
            return RATE_IMPOSSIBLE;
        }
        return to.rateFrom(from);
    }

    /**
     * Rating of a coercion from the given type, which this type can be assigned from.
     */
    long rateFrom(CompleteDataType from) {
        if (from.dataType == dataType) {
            return RATE_SAME;
        }
        return dataType == DataType.LONG ? RATE_INT_TO_LONG : RATE_TO_DOUBLE;
    }

    /**
     * Checks that the object can be an element of a list of this type: null, or an instance of
     * the class that holds values of this type (Boolean, Integer, Long, Double, String, Timestamp,
     * ByteArrayView, a Tuple with fields of this type's field types, a List, a Function).
     *
     * @throws IllegalArgumentException if it cannot
     */
    public void conformanceCheck(Object value) {
        if (value == null) {
            return;
        }
        boolean ok;
        switch (dataType) {
        case BOOL: ok = value instanceof Boolean; break;
        case INT: ok = value instanceof Integer; break;
        case LONG: ok = value instanceof Long; break;
        case DOUBLE: ok = value instanceof Double; break;
        case STRING: ok = value instanceof String; break;
        case TIMESTAMP: ok = value instanceof Timestamp; break;
        case BLOB: ok = value instanceof ByteArrayView; break;
        case TUPLE: ok = value instanceof Tuple && getSchema().sameFieldTypes(((Tuple) value).getSchema()); break;
        case CAPTURE: ok = value instanceof Tuple; break;
        case LIST: ok = value instanceof java.util.List; break;
        case FUNCTION: ok = value instanceof Function; break;
        default: ok = false; break;
        }
        if (!ok) {
            throw new IllegalArgumentException("Value " + value + " of class " + value.getClass().getName()
                    + " is not a valid " + toHumanString());
        }
    }

    /**
     * Returns the narrowest type both given types can be assigned to, or null if there is none.
     */
    public static CompleteDataType findSuperType(CompleteDataType t1, CompleteDataType t2) {
        if (t1 == null || t2 == null) {
            return null;
        }
        if (t1.canAssignFrom(t2)) {
            return t1;
        }
        if (t2.canAssignFrom(t1)) {
            return t2;
        }
        if (t1.dataType == DataType.LIST && t2.dataType == DataType.LIST) {
            CompleteDataType element = findSuperType(t1.getElementType(), t2.getElementType());
            return element == null ? null : forList(element);
        }
        if (t1.dataType == DataType.TUPLE && t2.dataType == DataType.TUPLE) {
            Schema s1 = t1.getSchema();
            Schema s2 = t2.getSchema();
            if (s1.getFieldCount() != s2.getFieldCount()) {
                return null;
            }
            Schema.Field[] fields = new Schema.Field[s1.getFieldCount()];
            for (int i = 0; i < fields.length; i++) {
                Schema.Field f1 = s1.getField(i);
                Schema.Field f2 = s2.getField(i);
                CompleteDataType fieldType = f1.getName().equals(f2.getName())
                        ? findSuperType(f1.getCompleteDataType(), f2.getCompleteDataType()) : null;
                if (fieldType == null) {
                    return null;
                }
                fields[i] = new Schema.Field(f1.getName(), fieldType);
            }
            return forTuple(new Schema(s1.getName(), fields));
        }
        return null;
    }

    /**
     * A readable form, as types are written in expressions: for example "int", "list(string)",
     * "(a int, b double)" for a tuple, "(x int) -> string" for a function.
     */
    public String toHumanString() {
        return getName();
    }

    @Override
    public String toString() {
        return toHumanString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompleteDataType && ((CompleteDataType) obj).dataType == dataType
                && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return dataType.hashCode();
    }

    /**
     * The type of a nested tuple.
     */
    public static class TupleType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final Schema schema;

        public TupleType(Schema schema) {
            super(DataType.TUPLE);
            if (schema == null) {
                throw new IllegalArgumentException("A tuple type needs a schema");
            }
            this.schema = schema;
        }

        @Override
        public Schema getSchema() {
            return schema;
        }

        @Override
        public boolean equalTypes(CompleteDataType other) {
            return other instanceof TupleType && sameFieldTypes(schema, other.getSchema());
        }

        @Override
        public boolean canAssignFrom(CompleteDataType other) {
            if (!(other instanceof TupleType)) {
                return false;
            }
            for (Schema.Field f : other.getSchema().getFields()) {
                int idx = schema.getFieldIndex(f.getName());
                if (idx == Schema.NO_SUCH_FIELD
                        || !schema.getField(idx).getCompleteDataType().canAssignFrom(f.getCompleteDataType())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        long rateFrom(CompleteDataType from) {
            Schema fromSchema = from.getSchema();
            long rate = schema.getFieldCount() > fromSchema.getFieldCount() ? RATE_TUPLE_ADDS_FIELDS : RATE_SAME;
            for (Schema.Field f : fromSchema.getFields()) {
                rate |= schema.getField(schema.getFieldIndex(f.getName())).getCompleteDataType()
                        .rateFrom(f.getCompleteDataType());
            }
            return rate;
        }

        @Override
        public String toHumanString() {
            return schema.toHumanString();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof TupleType && schema.equals(((TupleType) obj).schema);
        }

        @Override
        public int hashCode() {
            return 31 * DataType.TUPLE.hashCode() + schema.hashCode();
        }
    }

    /**
     * The type of a list, given by its element type.
     */
    public static class ListType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final CompleteDataType elementType;

        public ListType(CompleteDataType elementType) {
            super(DataType.LIST);
            if (elementType == null) {
                throw new IllegalArgumentException("A list type needs an element type");
            }
            this.elementType = elementType;
        }

        @Override
        public CompleteDataType getElementType() {
            return elementType;
        }

        @Override
        public boolean equalTypes(CompleteDataType other) {
            return other instanceof ListType && elementType.equalTypes(other.getElementType());
        }

        @Override
        public boolean canAssignFrom(CompleteDataType other) {
            return other instanceof ListType && elementType.canAssignFrom(other.getElementType());
        }

        @Override
        long rateFrom(CompleteDataType from) {
            return elementType.rateFrom(from.getElementType());
        }

        @Override
        public String toHumanString() {
            return "list(" + elementType.toHumanString() + ")";
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ListType && elementType.equals(((ListType) obj).elementType);
        }

        @Override
        public int hashCode() {
            return 31 * DataType.LIST.hashCode() + elementType.hashCode();
        }
    }

    /**
     * The type of a capture field: a named group of fields that stands for whatever fields an
     * input carries at that place.
     */
    public static class CaptureType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final String captureName;

        public CaptureType(String captureName) {
            super(DataType.CAPTURE);
            this.captureName = captureName;
        }

        @Override
        public String getCaptureName() {
            return captureName;
        }

        @Override
        public boolean equalTypes(CompleteDataType other) {
            return equals(other);
        }

        @Override
        public boolean canAssignFrom(CompleteDataType other) {
            return equals(other);
        }

        @Override
        public String toHumanString() {
            return "capture(" + captureName + ")";
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CaptureType && captureName.equals(((CaptureType) obj).captureName);
        }

        @Override
        public int hashCode() {
            return 31 * DataType.CAPTURE.hashCode() + captureName.hashCode();
        }
    }

    /**
     * The type of a function value: the schema of its arguments and the type it returns.
     */
    public static class FunctionType extends CompleteDataType {
        private static final long serialVersionUID = 1L;
        private final Schema argumentSchema;
        private final CompleteDataType returnType;

        public FunctionType(Schema argumentSchema, CompleteDataType returnType) {
            super(DataType.FUNCTION);
            if (argumentSchema == null || returnType == null) {
                throw new IllegalArgumentException("A function type needs an argument schema and a return type");
            }
            this.argumentSchema = argumentSchema;
            this.returnType = returnType;
        }

        @Override
        public Schema getArgumentSchema() {
            return argumentSchema;
        }

        @Override
        public CompleteDataType getReturnType() {
            return returnType;
        }

        @Override
        public boolean equalTypes(CompleteDataType other) {
            return other instanceof FunctionType && sameFieldTypes(argumentSchema, other.getArgumentSchema())
                    && returnType.equalTypes(other.getReturnType());
        }

        @Override
        public boolean canAssignFrom(CompleteDataType other) {
            if (!(other instanceof FunctionType)) {
                return false;
            }
            Schema otherArgs = other.getArgumentSchema();
            if (otherArgs.getFieldCount() != argumentSchema.getFieldCount()
                    || !returnType.canAssignFrom(other.getReturnType())) {
                return false;
            }
            // the other function is called with this type's arguments
            for (int i = 0; i < argumentSchema.getFieldCount(); i++) {
                if (!otherArgs.getField(i).getCompleteDataType().canAssignFrom(
                        argumentSchema.getField(i).getCompleteDataType())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        long rateFrom(CompleteDataType from) {
            long rate = returnType.rateFrom(from.getReturnType());
            Schema fromArgs = from.getArgumentSchema();
            for (int i = 0; i < argumentSchema.getFieldCount(); i++) {
                rate |= fromArgs.getField(i).getCompleteDataType().rateFrom(argumentSchema.getField(i).getCompleteDataType());
            }
            return rate;
        }

        @Override
        public String toHumanString() {
            return argumentSchema.toHumanString() + " -> " + returnType.toHumanString();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof FunctionType && argumentSchema.equals(((FunctionType) obj).argumentSchema)
                    && returnType.equals(((FunctionType) obj).returnType);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * DataType.FUNCTION.hashCode() + argumentSchema.hashCode()) + returnType.hashCode();
        }
    }

    private static boolean sameFieldTypes(Schema s1, Schema s2) {
        if (s1.getFieldCount() != s2.getFieldCount()) {
            return false;
        }
        for (int i = 0; i < s1.getFieldCount(); i++) {
            if (!s1.getField(i).getCompleteDataType().equalTypes(s2.getField(i).getCompleteDataType())) {
                return false;
            }
        }
        return true;
    }
}
