/*
 * Typechecks the scanner's input and row schemas and derives its output and status schemas. The
 * input may carry four optional query fields (predicates, lowerBound, upperBound,
 * snapshotTimestamp), each with type rules. Failures throw TypecheckException, or the adapter's
 * PropertyTypecheckException when a configured property is at fault. The output schema is the
 * input without the query fields plus a "row" tuple, and the status schema is a message plus the
 * whole input tuple. The runtime looks up these same field names in resume.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class KuduScannerSchemas.
 *
 */
public class KuduScannerSchemas
{
    /** Field name for the snapshot timestamp. */
    public static final String IN_FLDNAME_SNAPSHOT_TIMESTAMP = "snapshotTimestamp";
    
    /** Field name for the upper predicate bound. */
    public static final String IN_FLDNAME_UPPER_BOUND = "upperBound";
    
    /** Field name for the lower predicate bound. */
    public static final String IN_FLDNAME_LOWER_BOUND = "lowerBound";
    
    /** Field name for the query predicates. */
    public static final String IN_FLDNAME_PREDICATES = "predicates";

    /**
     * @param adapter
     * @param inputSchema
     * @throws TypecheckException
     *             the typecheck exception
     */
    public static void checkInputSchema(KuduRowScanner adapter, Schema inputSchema) throws TypecheckException
    {
        // getField returns null for an absent field, so every query field is optional.
        Schema.Field predicates = getField(inputSchema, IN_FLDNAME_PREDICATES);
        if (predicates != null) {
            if (predicates.getDataType() != DataType.TUPLE)
                throw new TypecheckException("Field '" + IN_FLDNAME_PREDICATES + "' must be tuple type");
            // Each subfield of predicates is a per-column tuple of comparison operators.
            checkPredicates(adapter, predicates.getSchema());
        }

        Schema.Field lowerBound = getField(inputSchema, IN_FLDNAME_LOWER_BOUND);
        if (lowerBound != null) {
            if (lowerBound.getDataType() != DataType.TUPLE)
                throw new TypecheckException("Field '" + IN_FLDNAME_LOWER_BOUND + "' must be tuple type");
            checkPrimaryKey(adapter, IN_FLDNAME_LOWER_BOUND, lowerBound.getSchema());
        }

        Schema.Field upperBound = getField(inputSchema, IN_FLDNAME_UPPER_BOUND);
        if (upperBound != null) {
            if (upperBound.getDataType() != DataType.TUPLE)
                throw new TypecheckException("Field '" + IN_FLDNAME_UPPER_BOUND + "' must be tuple type");
            checkPrimaryKey(adapter, IN_FLDNAME_UPPER_BOUND, upperBound.getSchema());
        }

        // When both bounds are present they must share field names and types, so the same key
        // columns bound the range on both sides.
        if (lowerBound != null && upperBound != null) {
            checkPrimaryKeyMatch(adapter, lowerBound.getSchema(), upperBound.getSchema());
        }

        Schema.Field snapshotTimestamp = getField(inputSchema, IN_FLDNAME_SNAPSHOT_TIMESTAMP);
        // The field's type is checked before the read-mode rule below is applied.
        if (snapshotTimestamp != null && snapshotTimestamp.getDataType() != DataType.TIMESTAMP)
            throw new TypecheckException("Field '" + IN_FLDNAME_SNAPSHOT_TIMESTAMP + "' must be timestamp type");

        // A snapshot timestamp field and READ_AT_SNAPSHOT must appear together; either one without
        // the other is rejected.
        if (snapshotTimestamp != null) {
            if (adapter.getReadMode() != KuduRowScanner.ReadModeEnum.READ_AT_SNAPSHOT) {
                throw adapter.new PropertyTypecheckException("ReadMode", "snapshotTimestamp is only valid with READ_AT_SNAPSHOT.");
            }
        }
        else if (adapter.getReadMode() == KuduRowScanner.ReadModeEnum.READ_AT_SNAPSHOT) {
            throw adapter.new PropertyTypecheckException("ReadMode", "READ_AT_SNAPSHOT requires snapshotTimestamp.");
        }
        

        // "row" is reserved because buildOutputSchema appends a field with that name, and an input
        // field called "row" would clash with it.
        if (getField(inputSchema, "row") != null)
            throw new TypecheckException("Unexpected field '" + "row" + "'");
    }

    /**
     * @param adapter
     * @param rowSchema
     * @throws TypecheckException
     */
    public static void checkRowSchema(KuduRowScanner adapter, Schema rowSchema) throws TypecheckException
    {
        // An empty row schema is rejected, since a scan must return at least one column.
        if (rowSchema.getFieldCount() == 0)
            throw adapter.new PropertyTypecheckException("RowSchema", "Schema has no fields.");
        
        for (Field f : rowSchema.getFields()) {
            if (!isSimpleDataType(f.getDataType()))
                throw adapter.new PropertyTypecheckException("RowSchema", "Field '" + f.getName() + "' has unsupported type: " + f.getDataType());
        }
    }

    /**
     * @param adapter
     * @param predicatesSchema
     * @throws TypecheckException
     */
    public static void checkPredicates(KuduRowScanner adapter, Schema predicatesSchema) throws TypecheckException
    {
        for (Field f : predicatesSchema.getFields()) {
            if (f.getDataType() != DataType.TUPLE)
                throw new TypecheckException("Field '" + IN_FLDNAME_PREDICATES + "." + f.getName() + "' must be tuple");
            checkPredicate(adapter, f.getName(), f.getSchema());
        }
    }

    /**
     * @param adapter
     * @param predicateSchema
     * @throws TypecheckException
     */
    public static void checkPredicate(KuduRowScanner adapter, String name, Schema predicateSchema) throws TypecheckException
    {
        // commonType holds the type of the first operator, and every later operator for the same
        // column must match it.
        DataType commonType = null;
        
        for (Field f : predicateSchema.getFields()) {
            DataType type = null;
            // Names other than the six listed operators leave type null, and isSimpleDataType
            // rejects null. For example, a field named "ne" fails with "has unsupported type:
            // null".
            switch (f.getName()) {
                case "lt":
                case "le":
                case "eq":
                case "ge":
                case "gt":
                    type = f.getDataType();
                    break;
                // For "in", the list's element type is what gets compared with the other
                // operators.
                case "in":
                    if (f.getDataType() != DataType.LIST)
                        throw new TypecheckException("Field 'predicate." + name + "." + f.getName() + "' must be list");
                    type = f.getElementType().getDataType();
                    break;
            }
            
            if (!isSimpleDataType(type))
                throw new TypecheckException("Field 'predicate." + name + "." + f.getName() + "' has unsupported type: " + type);

            // For example, "lt" of type INT next to "gt" of type LONG is rejected as having a
            // different type.
            if (commonType == null)
                commonType = type;
            else if (commonType != type)
                throw new TypecheckException("Field 'predicate." + name + "." + f.getName() + "' has different type: " + type);
        }

        // A predicate tuple with no fields leaves commonType null and is rejected.
        if (commonType == null) {
            throw new TypecheckException("Field 'predicate." + name + "' has no predicates");
        }
    }

    public static void checkPrimaryKey(KuduRowScanner adapter, String name, Schema keySchema) throws TypecheckException
    {
        if (keySchema.getFieldCount() == 0)
            throw new TypecheckException("Field '" + name + "' has no fields");
            
        for (Field f : keySchema.getFields()) {
            if (!isSimpleDataType(f.getDataType()))
                throw new TypecheckException("Field '" + name + "." + f.getName() + "' has unsupported type: " + f.getDataType());
        }
    }

    public static void checkPrimaryKeyMatch(KuduRowScanner adapter, Schema lowerBoundSchema, Schema upperBoundSchema) throws TypecheckException
    {
        // Equal field counts plus every lower name being present in upper means both bounds have
        // the same set of names.
        if (lowerBoundSchema.getFieldCount() != upperBoundSchema.getFieldCount()) {
            throw new TypecheckException("lowerBound and upperBound schema field do not match");
        }

        for (Field lower : lowerBoundSchema.getFields()) {
            Field upper = getField(upperBoundSchema, lower.getName());
            if (upper == null) {
                throw new TypecheckException("lowerBound and upperBound schema field do not match");
            }
            else if (upper.getDataType() != lower.getDataType()) {
                throw new TypecheckException("lowerBound and upperBound schema field do not match");
            }
        }
    }

    /**
     * Only these scalar types are accepted; tuples, lists and every other type return false.
     */
    public static boolean isSimpleDataType(DataType type)
    {
        // Unknown predicate operators leave the type unset
        if (type == null)
            return false;
        switch (type) {
            case BLOB:
            case BOOL:
            case DOUBLE:
            case INT:
            case LONG:
            case STRING:
            case TIMESTAMP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Schemas.
     *
     * @param inputSchema
     *            the input schema
     * @return the schema
     */
    public static Schema buildOutputSchema(Schema inputSchema, Schema rowSchema)
    {
        // Input field order is kept, and only the four query fields are dropped from the output
        // schema.
        List<Field> fields = new ArrayList<>();
        for (Field f: inputSchema.getFields()) {
            if (
                IN_FLDNAME_PREDICATES.equals(f.getName()) ||
                IN_FLDNAME_LOWER_BOUND.equals(f.getName()) ||
                IN_FLDNAME_UPPER_BOUND.equals(f.getName()) ||
                IN_FLDNAME_SNAPSHOT_TIMESTAMP.equals(f.getName())
            )
                continue;
            fields.add(f);
        }
        // "row" is always appended as the last output field and holds the configured row schema.
        fields.add(new Field("row", CompleteDataType.forTuple(rowSchema)));
        return new Schema(null, fields);
    }

    /**
     * The status tuple nests the full input schema, query fields included, and the runtime's
     * status copier targets this nested schema.
     */
    public static Schema buildStatusSchema(Schema inputSchema)
    {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("message", CompleteDataType.forString()));
        fields.add(new Field("input", CompleteDataType.forTuple(inputSchema)));
        return new Schema(null, fields);
    }

    /**
     * Wrapper around {@link Schema#getField(String)} which hides the thrown
     * exception.
     *
     * @param schema
     *            the schema
     * @param fieldName
     *            the field name
     * @return the field or null if not found
     */
    protected static Field getField(Schema schema, String fieldName)
    {
        // hasField is checked first, and a TupleException is also turned into null, so callers
        // only ever need a null check.
        try {
            if (!schema.hasField(fieldName)) {
                return null;
            }

            return schema.getField(fieldName);
        }
        catch (TupleException e) {
            return null;
        }
    }
}
