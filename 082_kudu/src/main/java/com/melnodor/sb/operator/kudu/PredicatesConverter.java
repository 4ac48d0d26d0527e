/*
 * Turns each incoming StreamBase tuple into a list of Kudu predicates. Construction walks the
 * StreamBase schema once: every top-level field whose name, or its mapped name, is a Kudu column
 * has a nested schema whose sub-field names are the operators lt, le, eq, ge, gt or in. For each
 * operator, build checks the StreamBase type against the Kudu column type and stores a lambda
 * bound to the matching builder. convert later runs those lambdas in order on a tuple. A builder
 * returns null when the outer field or the operator sub-field is null, and those nulls are
 * dropped, so an unset operator adds no constraint.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduPredicate.ComparisonOp;

public class PredicatesConverter {
    /**
     * One stored step per column and operator pair. generate returns the predicate for that pair,
     * or null when the tuple carries no value for it.
     */
    private interface Convert {
        KuduPredicate generate(Tuple tuple) throws StreamBaseException;
    }

    /**
     * Built once by the constructor and only read afterwards. Its order is the StreamBase field
     * order, then the sub-field order within each field, which is also the order of the predicates
     * that convert returns.
     */
    private final List<Convert> operations;

    /**
     * All schema and type checking happens here through build. A mismatch therefore throws
     * IllegalArgumentException when the converter is created, not when a tuple is converted.
     */
    public PredicatesConverter(Schema sbSchema, org.apache.kudu.Schema kuduSchema,
            String[][] columnMapping) {
        this.operations = build(sbSchema, kuduSchema, KuduUtils.toMap(columnMapping));
    }

    /**
     * Returns a new list on every call, holding one predicate for each stored step that produced
     * one. It is empty when every operator field in the tuple is null. A StreamBaseException from
     * any builder stops the loop and propagates, so no partial list is returned.
     */
    public List<KuduPredicate> convert(Tuple tuple) throws StreamBaseException {
        List<KuduPredicate> predicates = new LinkedList<>();
        for (Convert convert: operations) {
            KuduPredicate predicate = convert.generate(tuple);
            if (predicate != null) {
                predicates.add(predicate);
            }
        }
        return predicates;
    }

    /**
     * Produces the step list used by the constructor. Each operator sub-field becomes exactly one
     * lambda. The lambda captures the StreamBase field, the operator field and the Kudu column
     * now, and reads values only when the tuple arrives.
     */
    public static List<Convert> build(Schema sbSchema, org.apache.kudu.Schema kuduSchema,
            Map<String, String> columnMapping) {
        // Column names go into a set so each StreamBase field can be tested for a matching Kudu
        // column in one lookup.
        Set<String> kuduColumnNames = new HashSet<>();
        for (ColumnSchema c: kuduSchema.getColumns()) {
            kuduColumnNames.add(c.getName());
        }
        List<Convert> operations = new LinkedList<>();
        for (Schema.Field columnField: sbSchema.getFields()) {
            // The mapping is keyed by the StreamBase field name and yields the Kudu column name.
            // When a field has no entry its own name is used, so a field "price" without a mapping
            // must match a Kudu column named "price".
            final String sbColumnName = columnMapping.getOrDefault(columnField.getName(),
                    columnField.getName());
            // Fields with no matching Kudu column are skipped without error, so the tuple may
            // carry extra fields that play no part in filtering.
            if (!kuduColumnNames.contains(sbColumnName)) {
                continue;
            }
            // Safe to look up because the name was just confirmed to be in the column set.
            final ColumnSchema kuduCol = kuduSchema.getColumn(sbColumnName);
            // The nested schema of the top-level field holds the operators. For example, a field
            // "age" with sub-fields ge and lt yields two predicates, age >= x and age < y.
            final Schema opListSchema = columnField.getSchema();
            for (Schema.Field operation: opListSchema.getFields()) {
                final String op = operation.getName();
                // Operator names are matched exactly and are case-sensitive. Any other sub-field
                // name reaches the default branch and makes construction fail.
                switch (op) {
                    case "lt":
                    case "le":
                    case "eq":
                    case "ge":
                    case "gt":
                        // Expected StreamBase types per Kudu type: FLOAT takes DOUBLE, and INT8,
                        // INT16 and INT32 all take INT. The narrower columns are handled in the
                        // builders.
                        switch (kuduCol.getType()) {
                            // Each case checks that the operator field's StreamBase type matches
                            // the Kudu type before storing its builder. resolve runs inside the
                            // lambda, on each tuple, but it cannot fail there because only the
                            // five comparison names reach this switch.
                            case BINARY:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.BLOB, operation.getDataType());
                                operations.add((tuple) -> buildBinaryPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case BOOL:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.BOOL, operation.getDataType());
                                operations.add((tuple) -> buildBooleanPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case DOUBLE:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.DOUBLE, operation.getDataType());
                                operations.add((tuple) -> buildDoublePredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case FLOAT:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.DOUBLE, operation.getDataType());
                                operations.add((tuple) -> buildFloatPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case INT8:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.INT, operation.getDataType());
                                operations.add((tuple) -> buildBytePredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case INT16:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.INT, operation.getDataType());
                                operations.add((tuple) -> buildShortPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case INT32:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.INT, operation.getDataType());
                                operations.add((tuple) -> buildIntPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case INT64:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.LONG, operation.getDataType());
                                operations.add((tuple) -> buildLongPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case STRING:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.STRING, operation.getDataType());
                                operations.add((tuple) -> buildStringPredicate(tuple, columnField,
                                        operation, kuduCol, resolve(operation.getName())));
                                break;
                            case UNIXTIME_MICROS:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.TIMESTAMP, operation.getDataType());
                                operations
                                        .add((tuple) -> buildTimestampPredicate(tuple, columnField,
                                                operation, kuduCol,
                                                resolve(operation.getName())));
                                break;
                            // Kudu column types not listed above are rejected at construction,
                            // even if the tuple never sets that operator.
                            default:
                                throw new IllegalArgumentException(
                                        "Unsupported Kudu type: " + kuduCol.getType());
                        }
                        break;
                    // An in operator is checked twice: the field itself must be a LIST, and then
                    // its element type must fit the column type. For example, an INT64 column
                    // needs a list of LONG.
                    case "in":
                        checkDataType(columnField.getName() + "." + operation.getName(),
                                DataType.LIST, operation.getDataType());
                        // The element type rules match the comparison branch above. FLOAT columns
                        // take DOUBLE elements, and INT8, INT16 and INT32 columns take INT
                        // elements, which are narrowed by the subset builders.
                        switch (kuduCol.getType()) {
                            case BINARY:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.BLOB, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildBinarySubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case BOOL:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.BOOL, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildBooleanSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case DOUBLE:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.DOUBLE, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildDoubleSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case FLOAT:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.DOUBLE, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildFloatSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case INT8:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.INT, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildByteSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case INT16:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.INT, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildShortSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case INT32:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.INT, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildIntSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case INT64:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.LONG, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildLongSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case STRING:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.STRING, operation.getElementType().getDataType());
                                operations.add((tuple) -> buildStringSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            case UNIXTIME_MICROS:
                                checkDataType(columnField.getName() + "." + operation.getName(),
                                        DataType.TIMESTAMP,
                                        operation.getElementType().getDataType());
                                operations.add((tuple) -> buildTimestampSubset(tuple, columnField,
                                        operation, kuduCol));
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Unsupported Kudu type: " + kuduCol.getType());
                        }
                        break;
                    // Rejecting an unknown operator here stops the converter from being created at
                    // all, rather than silently ignoring part of the filter.
                    default:
                        throw new IllegalArgumentException("Invalid predicate type: " + op);
                }
            }
        }
        return operations;
    }

    /**
     * Maps the five comparison names to Kudu operators. The in operator never comes here, because
     * build gives it dedicated subset builders instead.
     */
    static KuduPredicate.ComparisonOp resolve(String name) {
        switch (name) {
            case "lt":
                return KuduPredicate.ComparisonOp.LESS;
            case "le":
                return KuduPredicate.ComparisonOp.LESS_EQUAL;
            case "eq":
                return KuduPredicate.ComparisonOp.EQUAL;
            case "ge":
                return KuduPredicate.ComparisonOp.GREATER_EQUAL;
            case "gt":
                return KuduPredicate.ComparisonOp.GREATER;
            default:
                throw new IllegalArgumentException("Illegal predicate: " + name);
        }
    }

    /**
     * Every comparison builder follows the same two-step null check before reading the value. This
     * one turns the blob into a byte array for a BINARY column.
     */
    static KuduPredicate buildBinaryPredicate(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column, KuduPredicate.ComparisonOp comparison)
            throws StreamBaseException {
        // A null outer tuple means no operators were given for this column, so no predicate is
        // produced.
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        // Reading a value from a null field would fail. A null operator is treated as not set, so
        // only the operators that carry values constrain the scan.
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getBlobBuffer(field).copyBytes());
    }

    /**
     * Boolean comparison on a BOOL column. The value is passed as read, with no conversion.
     */
    static KuduPredicate buildBooleanPredicate(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column, ComparisonOp comparison)
            throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getBoolean(field));
    }

    /**
     * DOUBLE column comparison, with the StreamBase double passed directly.
     */
    static KuduPredicate buildDoublePredicate(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column, KuduPredicate.ComparisonOp comparison)
            throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getDouble(field));
    }

    /**
     * A FLOAT column gets the StreamBase double cast to float. The value is rounded to the nearest
     * float, so for example 0.1 becomes 0.1f.
     */
    static KuduPredicate buildFloatPredicate(Tuple tuple, Field outerField, Field field,
            ColumnSchema column, ComparisonOp comparison) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                (float) innerTuple.getDouble(field));
    }

    /**
     * INT8 column comparison. The StreamBase int may lie outside the byte range, so it goes
     * through buildNarrowPredicate rather than straight to Kudu.
     */
    static KuduPredicate buildBytePredicate(Tuple tuple, Field outerField, Field field,
            ColumnSchema column, ComparisonOp comparison) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        // For example, "ge -5" stays GREATER_EQUAL -5, while "ge 300" becomes GREATER 127 and
        // matches no row.
        return buildNarrowPredicate(column, comparison, innerTuple.getInt(field), Byte.MIN_VALUE,
                Byte.MAX_VALUE);
    }

    /**
     * INT16 column comparison, bounded the same way as INT8 but with the short range.
     */
    static KuduPredicate buildShortPredicate(Tuple tuple, Field outerField, Field field,
            ColumnSchema column, ComparisonOp comparison) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        // For example, "le 40000" becomes LESS_EQUAL 32767, which keeps every row, and "eq 40000"
        // becomes GREATER 32767, which keeps none.
        return buildNarrowPredicate(column, comparison, innerTuple.getInt(field), Short.MIN_VALUE,
                Short.MAX_VALUE);
    }

    /**
     * Kudu refuses a value outside the column's range, so such a value becomes the nearest end of
     * the range with the comparison that selects the same rows. For example, "lt 200" on an INT8
     * column becomes "le 127" and "eq 200" becomes "gt 127", which matches no row.
     */
    static KuduPredicate buildNarrowPredicate(ColumnSchema column, ComparisonOp comparison,
            int value, int min, int max) {
        // Only the five resolved operators reach here. LESS and LESS_EQUAL above max include every
        // value, so they become LESS_EQUAL max. EQUAL, GREATER and GREATER_EQUAL include none, so
        // they become GREATER max.
        if (value > max) {
            return KuduPredicate.newComparisonPredicate(column, comparison == ComparisonOp.LESS
                    || comparison == ComparisonOp.LESS_EQUAL ? ComparisonOp.LESS_EQUAL
                            : ComparisonOp.GREATER, max);
        }
        // This is the mirror of the case above. For example, on INT8, "gt -200" becomes
        // GREATER_EQUAL -128, which keeps every row, while "lt -200" and "eq -200" become LESS
        // -128, which keeps none.
        if (value < min) {
            return KuduPredicate.newComparisonPredicate(column, comparison == ComparisonOp.GREATER
                    || comparison == ComparisonOp.GREATER_EQUAL ? ComparisonOp.GREATER_EQUAL
                            : ComparisonOp.LESS, min);
        }
        // Values inside the range pass unchanged along with their comparison.
        return KuduPredicate.newComparisonPredicate(column, comparison, value);
    }

    /**
     * INT32 column comparison. A StreamBase INT is already 32-bit, so no range adjustment is
     * needed.
     */
    static KuduPredicate buildIntPredicate(Tuple tuple, Field outerField, Field field,
            ColumnSchema column, ComparisonOp comparison) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getInt(field));
    }

    /**
     * INT64 column comparison, with the StreamBase long passed directly.
     */
    static KuduPredicate buildLongPredicate(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column, KuduPredicate.ComparisonOp comparison)
            throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getLong(field));
    }

    /**
     * STRING column comparison, with the string passed as read.
     */
    static KuduPredicate buildStringPredicate(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column, KuduPredicate.ComparisonOp comparison)
            throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getString(field));
    }

    /**
     * UNIXTIME_MICROS column comparison from a StreamBase timestamp.
     */
    static KuduPredicate buildTimestampPredicate(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column, KuduPredicate.ComparisonOp comparison)
            throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        // Kudu expects microseconds since the epoch
        return KuduPredicate.newComparisonPredicate(column, comparison,
                innerTuple.getTimestamp(field).toMsecs() * 1000L);
    }

    /**
     * Builds an in-list for a BINARY column. The list field holds blob views, which are turned
     * into byte arrays one by one.
     */
    static KuduPredicate buildBinarySubset(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        // The element type was checked as BLOB in build, so the list elements are byte array
        // views.
        final List<ByteArrayView> list = innerTuple.getList(field);
        final List<byte[]> values = new ArrayList<>();
        for (ByteArrayView element: list) {
            values.add(element.copyBytes());
        }
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * Boolean in-list. The list from the tuple is handed to Kudu as is, with no per-element
     * conversion.
     */
    static KuduPredicate buildBooleanSubset(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Boolean> list = innerTuple.getList(field);
        return KuduPredicate.newInListPredicate(column, list);
    }

    /**
     * Double in-list for a DOUBLE column, passed without conversion.
     */
    static KuduPredicate buildDoubleSubset(Tuple tuple, Schema.Field outerField,
            Schema.Field field, ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Double> list = innerTuple.getList(field);
        return KuduPredicate.newInListPredicate(column, list);
    }

    /**
     * FLOAT in-list, with each double element rounded to float in list order.
     */
    static KuduPredicate buildFloatSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Double> list = innerTuple.getList(field);
        final List<Float> values = new ArrayList<>();
        for (Double element: list) {
            // Unboxing the element would fail on a null list element. Non-null values are rounded
            // as in buildFloatPredicate.
            values.add(element.floatValue());
        }
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * INT8 in-list. Unlike the comparison builder, out-of-range values are not clamped. They are
     * dropped, because leaving one out of an in-list cannot change which rows match.
     */
    static KuduPredicate buildByteSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Integer> list = innerTuple.getList(field);
        // For example, the list [5, 300, -1] yields [5, -1]. If every element is out of range, the
        // list passed to Kudu is empty.
        final List<Byte> values = new ArrayList<>();
        for (Integer element: list) {
            // Elements outside the byte range can never match a row, so they are left out.
            if (element >= Byte.MIN_VALUE && element <= Byte.MAX_VALUE) {
                values.add(element.byteValue());
            }
        }
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * INT16 in-list, filtered the same way as INT8 but with the short range.
     */
    static KuduPredicate buildShortSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Integer> list = innerTuple.getList(field);
        // For example, the list [70000, 12] yields [12]. The values kept are converted to short
        // without any change in value.
        final List<Short> values = new ArrayList<>();
        for (Integer element: list) {
            // Elements outside the short range can never match a row, so they are left out.
            if (element >= Short.MIN_VALUE && element <= Short.MAX_VALUE) {
                values.add(element.shortValue());
            }
        }
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * INT32 in-list. StreamBase INT elements already fit, so the list is passed as read.
     */
    static KuduPredicate buildIntSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Integer> values = innerTuple.getList(field);
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * INT64 in-list of StreamBase longs, passed directly.
     */
    static KuduPredicate buildLongSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }
        final List<Long> values = innerTuple.getList(field);
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * STRING in-list, passed directly as the list of strings from the tuple.
     */
    static KuduPredicate buildStringSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }

        final List<String> values = innerTuple.getList(field);
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * UNIXTIME_MICROS in-list. Every timestamp is scaled from milliseconds to microseconds into a
     * new list of longs.
     */
    static KuduPredicate buildTimestampSubset(Tuple tuple, Field outerField, Field field,
            ColumnSchema column) throws StreamBaseException {
        if (tuple.isNull(outerField)) {
            return null;
        }
        final Tuple innerTuple = tuple.getTuple(outerField);
        if (innerTuple.isNull(field)) {
            return null;
        }

        final List<Timestamp> list = innerTuple.getList(field);
        final List<Long> values = new ArrayList<>();
        // Kudu expects microseconds since the epoch
        for (Timestamp element: list) {
            // For example, the elements 0 ms and 2 ms become 0 and 2000 µs, and their order is
            // kept.
            values.add(element.toMsecs() * 1000L);
        }
        return KuduPredicate.newInListPredicate(column, values);
    }

    /**
     * Requires an exact match of DataType values, with no widening. For example, a LONG operator
     * field on an INT32 column throws, and so does an INT field on an INT64 column. The message
     * names the type found and the type expected.
     */
    private static void checkDataType(String path, DataType expected, DataType actual) {
        if (expected != actual) {
            throw new IllegalArgumentException(
                    "Invalid data type: " + actual + "; expected: " + expected);
        }
    }
}
