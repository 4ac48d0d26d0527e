/*
 * Converts StreamBase tuples into Kudu PartialRow objects. At construction, build goes through
 * each StreamBase field once. It resolves the field's Kudu column name, from columnMapping or else
 * the field name itself, checks that the column exists and that the field type matches it, and
 * stores one copy step per field. Each convert or populate call then replays those steps in field
 * order against a tuple, so schema checks happen once rather than per tuple. A null field sets a
 * nullable column to null and leaves a non-nullable column unwritten.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.client.PartialRow;

public class Streambase2KuduConverter {
    private final org.apache.kudu.Schema kuduSchema;
    /**
     * One copy step per StreamBase field, in the order getFields returns them; fixed after
     * construction and shared by every populate call.
     */
    private final List<Convert> operations;

    public Streambase2KuduConverter(com.melnodor.sb.Schema sbSchema, org.apache.kudu.Schema kuduSchema, String[][] columnMapping) {
        this.kuduSchema = kuduSchema;
        // Any unknown column or type mismatch makes build throw IllegalArgumentException, so a bad
        // mapping fails here rather than on the first tuple.
        this.operations = build(sbSchema, kuduSchema, KuduUtils.toMap(columnMapping));
    }

    public PartialRow convert(Tuple tuple) throws StreamBaseException {
        // A fresh row is bound to kuduSchema on every call; Kudu columns that no StreamBase field
        // maps to stay unset.
        final PartialRow row = new PartialRow(kuduSchema);
        populate(tuple, row);
        return row;
    }

    /**
     * The caller supplies the row, which must be laid out by the same Kudu schema, because every
     * step writes by column index taken from kuduSchema.
     */
    public void populate(Tuple t, PartialRow r) throws StreamBaseException {
        for (final Convert convert : operations) {
            convert.copy(t, r);
        }
    }

    public static List<Convert> build(com.melnodor.sb.Schema sbSchema, org.apache.kudu.Schema kuduSchema, Map<String, String> columnMapping) {
        // Column names are collected first so a missing column gets its own message before
        // getColumn is asked for it.
        final Set<String> names = new HashSet<>();

        for (final ColumnSchema c : kuduSchema.getColumns()) {
            names.add(c.getName());
        }

        final List<Convert> operations = new LinkedList<>();

        for (final com.melnodor.sb.Schema.Field f : sbSchema.getFields()) {
            // With a mapping of "px" to "price", field px writes column price, while a field qty
            // with no entry writes column qty.
            final String n = columnMapping.getOrDefault(f.getName(), f.getName());

            if (!names.contains(n)) {
                throw new IllegalArgumentException("Column not found: " + n);
            }

            final ColumnSchema c = kuduSchema.getColumn(n);
            // Index and column are resolved once and captured by the lambda, so each copy uses
            // positional setters with no name lookup per tuple.
            final int i = kuduSchema.getColumnIndex(n);

            switch (c.getType()) {
                case BINARY: {
                    checkDataType(f.getName(), DataType.BLOB, f.getDataType());
                    operations.add((t, r) -> copyBinary(t, r, f, c, i));
                    break;
                }
                case BOOL: {
                    checkDataType(f.getName(), DataType.BOOL, f.getDataType());
                    operations.add((t, r) -> copyBoolean(t, r, f, c, i));
                    break;
                }
                case DOUBLE: {
                    checkDataType(f.getName(), DataType.DOUBLE, f.getDataType());
                    operations.add((t, r) -> copyDouble(t, r, f, c, i));
                    break;
                }
                case FLOAT: {
                    // A FLOAT column is fed by a DOUBLE field, since the check demands DOUBLE;
                    // copyFloat narrows the value.
                    checkDataType(f.getName(), DataType.DOUBLE, f.getDataType());
                    operations.add((t, r) -> copyFloat(t, r, f, c, i));
                    break;
                }
                case INT8: {
                    // INT8 and INT16 columns both take an INT field and narrow it by cast, so 300
                    // written to an INT8 column becomes 44.
                    checkDataType(f.getName(), DataType.INT, f.getDataType());
                    operations.add((t, r) -> copyByte(t, r, f, c, i));
                    break;
                }
                case INT16: {
                    checkDataType(f.getName(), DataType.INT, f.getDataType());
                    operations.add((t, r) -> copyShort(t, r, f, c, i));
                    break;
                }
                case INT32: {
                    checkDataType(f.getName(), DataType.INT, f.getDataType());
                    operations.add((t, r) -> copyInt(t, r, f, c, i));
                    break;
                }
                case INT64: {
                    checkDataType(f.getName(), DataType.LONG, f.getDataType());
                    operations.add((t, r) -> copyLong(t, r, f, c, i));
                    break;
                }
                case STRING: {
                    checkDataType(f.getName(), DataType.STRING, f.getDataType());
                    operations.add((t, r) -> copyString(t, r, f, c, i));
                    break;
                }
                case UNIXTIME_MICROS: {
                    checkDataType(f.getName(), DataType.TIMESTAMP, f.getDataType());
                    operations.add((t, r) -> copyTimestamp(t, r, f, c, i));
                    break;
                }
                // Any Kudu type not listed, such as DECIMAL, rejects the whole schema rather than
                // skipping the column.
                default:
                    throw new IllegalArgumentException("Unsupported Kudu column type: " + c.getType());
            }
        }
        return operations;
    }

    /**
     * Every copy helper follows the same null rule and returns null only to satisfy the Void
     * result of Convert.
     */
    static Void copyBinary(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            // The blob buffer's view is passed to addBinary as the column value.
            r.addBinary(index, t.getBlobBuffer(f).view());
        }
        return null;
    }

    static Void copyBoolean(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            r.addBoolean(index, t.getBoolean(f));
        }
        return null;
    }

    static Void copyDouble(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            r.addDouble(index, t.getDouble(f));
        }
        return null;
    }

    static Void copyFloat(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            // The double is cast to float, so digits beyond float precision are lost.
            r.addFloat(index, (float) t.getDouble(f));
        }
        return null;
    }

    static Void copyByte(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            // Casting keeps only the low eight bits, so out-of-range ints wrap instead of
            // throwing.
            r.addByte(index, (byte) t.getInt(f));
        }
        return null;
    }

    static Void copyShort(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            // Same narrowing as copyByte, keeping the low sixteen bits; 70000 becomes 4464.
            r.addShort(index, (short) t.getInt(f));
        }
        return null;
    }

    static Void copyInt(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            r.addInt(index, t.getInt(f));
        }
        return null;
    }

    static Void copyLong(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            r.addLong(index, t.getLong(f));
        }
        return null;
    }

    static Void copyTimestamp(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            // UNIXTIME_MICROS holds microseconds, so milliseconds are scaled by 1000; 1500 ms
            // becomes 1500000 µs, and the last three digits are always zero.
            r.addLong(index, t.getTimestamp(f).toMsecs() * 1000);
        }
        return null;
    }

    static Void copyString(Tuple t, PartialRow r, com.melnodor.sb.Schema.Field f, ColumnSchema c, int index) throws StreamBaseException {
        if (t.isNull(f)) {
            if (c.isNullable()) {
                r.setNull(index);
            }
        } else {
            r.addString(index, t.getString(f));
        }
        return null;
    }

    static void checkDataType(String path, DataType expected, DataType actual) {
        // Types must match exactly with no widening, so an INT field mapped to an INT64 column is
        // rejected.
        if (expected != actual) {
            throw new IllegalArgumentException("Invalid data type: " + actual + "; expected: " + expected);
        }
    }

    /**
     * One step per field built by build; returning Void lets each lambda return its helper's
     * result directly.
     */
    private interface Convert {
        Void copy(Tuple t, PartialRow r) throws StreamBaseException;
    }
}
