/*
 * Converts between Rendezvous messages and StreamBase tuples in both directions. For incoming
 * data, convertTibrvMsgToTuple walks the message fields and matches each one to a schema field
 * through findSchemaField, by numeric ID or by name. It recurses into nested messages for tuple
 * and list-of-tuple fields, and passes leaf values to setTupleField, which converts them by
 * Rendezvous type code. Mismatches are logged once per field and type pair, using a set the caller
 * supplies, and are reported to an optional status port every time. For publishing,
 * convertTupleToTibrvMsg applies type overrides and ID naming, flattens lists into arrays or
 * repeated fields, and recurses into nested tuples.
 */
package com.melnodor.sb.adapter.tibrv;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;
import com.tibco.tibrv.TibrvDate;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only static members, so there is no per-instance state. The state that changes during a call is
 * the tuple being filled, the message being built, and the caller's mismatch warning set.
 */
public class RVUtil {

    /**
     * Fills t in place from msg and returns nothing; failures show up as warnings, never as
     * exceptions. Field lookups use schema, but the _IsCachedValue check uses t's own schema, so
     * callers pass a tuple created from that schema, as the recursive calls do. The prefix is the
     * dotted path of enclosing field names: "" at the top, then "outer." and "outer.inner.". It
     * appears in log text and in the prefix passed to recursive calls. The field lookup itself
     * uses only the schema passed in.
     */
    public static void convertTibrvMsgToTuple(TibrvMsg msg, Tuple t, boolean isCachedValue,
            String prefix, Schema schema,
            Field subjectField, boolean isTopLevelMsg, AdapterLogger adapterLogger,
            StatusPort statusPort, Set<String> mismatchWarnings, boolean findFieldsByID) {
        // A TibrvException from any field read ends the loop early. Fields already copied into t
        // stay set, so t can come back partly filled.
        try {
            int numFields = msg.getNumFields();
            // Populate top-level fields.
            if (isTopLevelMsg) {
                // Add the message subject, if field name specified in param.
                if (subjectField != null) {
                    // Only the top-level call reaches this, because every recursive call passes
                    // isTopLevelMsg as false. The subject is therefore written once, into the
                    // outer tuple, and never into nested tuples.
                    String msgSubject = msg.getSendSubject();
                    if (msgSubject != null) {
                        try {
                            // A failure is swallowed, so a schema without the subject field still
                            // converts its remaining fields.
                            t.setString(subjectField, msgSubject);
                        } catch (TupleException ex) {
                            // If field is not present, do nothing. We assume the warning has already
                            // been thrown.
                        }
                    }
                }
                // Add _IsCachedValue field value, if field name specified in param
                if (t.getSchema().hasField("_IsCachedValue")) {
                    try {
                        // Also top-level only, so nested tuples never get this flag even if their
                        // schema has a field of that name.
                        t.setBoolean("_IsCachedValue", isCachedValue);
                    } catch (TupleException ex) {
                        // If field is not present, do nothing. We assume the warning has already
                        // been thrown.
                    }
                }
            }

            // Fields are visited in index order. For a non-list field the first occurrence wins:
            // later duplicates are detected through t.isNull, logged and discarded.
            for (int i = 0; i < numFields; i++) {

                // The body of each field is read from rvField.data. Its Java class depends on
                // rvField.type, and each branch below casts it to that class.
                TibrvMsgField rvField = msg.getFieldByIndex(i);

                // Figures out the name of the Schema field corresponding to rvField, if any.
                Field sbField = findSchemaField(rvField, prefix, schema, findFieldsByID);
                // Message fields with no matching schema field are skipped silently, with no
                // warning and no status report.
                if (sbField == null) {
                    continue;
                }

                // Recursively add fields of type TIBRVMSG
                if (rvField.type == 1) {
                    // Type 1 is the nested message type this branch handles. Its data is cast
                    // straight to TibrvMsg; other types go to setTupleField.
                    TibrvMsg nestedMsg = (TibrvMsg) rvField.data;

                    if (adapterLogger.trace()) {
                        adapterLogger.trace(String.format(
                           "SBField: '%s', TibRV Field: '%s', TibRV Id: '%s', Tibrv type: '%s', Tibrv.data type: '%s', StreamBase type: '%s', Value: '%s'",
                           sbField.getName(), rvField.name, rvField.id, TibrvMsg.getTypeName(rvField.type),
                           rvField.data.getClass().getName(), sbField.getDataType().getName(), rvField.data.toString()));
                    }

                    // The nested prefix extends the current path, so "a." becomes "a.b." for a
                    // field b inside a. It is passed down only for log text and for further
                    // nesting.
                    String nestedMsgName = sbField.getName();
                    String nestedPrefix = prefix + nestedMsgName + ".";

                    // A nested message matched to a field that is neither a tuple nor a list of
                    // tuples falls through both branches and is dropped without a mismatch
                    // warning.
                    if (sbField.getDataType() == DataType.TUPLE) {
                        // Corresponding SB Field of TIBRVMSG type is a nested tuple. Iterate through fields.
                        // We also check that we haven't already set the nested tuple value
                        if (!t.isNull(sbField)) {
                            // The nested tuple is only set if the field is still null, so the
                            // first nested message for a tuple field wins and later ones are
                            // reported and skipped.
                            adapterLogger.warn(String.format(
                                    "Tibrv field '%s%s' appears multiple times for a non-list StreamBase field. All but the first instance are being discarded",
                                    prefix, sbField.getName()));
                        } else {
                            Schema nestedSchema = sbField.getSchema();
                            // Building into a fresh tuple keeps a failed recursive conversion from
                            // touching t. The nested tuple is attached to t only after it is
                            // filled.
                            Tuple nestedTuple = nestedSchema.createTuple();
                            convertTibrvMsgToTuple(nestedMsg, nestedTuple, isCachedValue,
                                    nestedPrefix, nestedSchema, subjectField, false, adapterLogger,
                                    statusPort, mismatchWarnings, findFieldsByID);

                            try {
                                // The tuple is attached after it is filled, so the field's value
                                // holds whatever the recursive call managed to set.
                                t.setTuple(sbField, nestedTuple);
                            } catch (TupleException ex) {
                                adapterLogger.warn(String.format("Error setting nested tuple field '%s': %s",
                                        sbField.getName(), ex.getMessage(), ex));
                            }
                        }
                    } else if (sbField.getDataType() == DataType.LIST
                            && sbField.getElementType().getDataType() == DataType.TUPLE) {

                        // For a list of tuples each occurrence of the field adds one element, so
                        // three repeated nested messages named x give a three-element list in
                        // field x.
                        Schema nestedSchema = sbField.getElementType().getSchema();
                        Tuple nestedTuple = nestedSchema.createTuple();
                        convertTibrvMsgToTuple(nestedMsg, nestedTuple, isCachedValue,
                                nestedPrefix, nestedSchema, subjectField, false, adapterLogger,
                                statusPort, mismatchWarnings, findFieldsByID);
                        try {
                            // The list is copied before appending and never changed in place. The
                            // new list is then set back into the field, which replaces the old
                            // value.
                            final List<Tuple> tuples = t.isNull(sbField) ? new LinkedList<Tuple>()
                                    : new LinkedList<Tuple>(t.getList(sbField));
                            tuples.add(nestedTuple);
                            t.setList(sbField, tuples);
                        } catch (Exception ex) {
                            // Errors here are printed to standard error but not logged through
                            // adapterLogger, so the element is lost without a warning.
                            ex.printStackTrace();
                            // ignoring above possible exceptions
                        }
                    }

                } else {
                    // Field is a leaf, just add to this tuple
                    if (sbField != null &&
                            !setTupleField(t, rvField, sbField, prefix, adapterLogger,
                                    statusPort, mismatchWarnings, findFieldsByID) &&
                            adapterLogger.debug()) {
                        // A false result from setTupleField has already been logged or reported
                        // there. This debug line only adds that the field was ignored.
                        adapterLogger.debug("RVUtil: invalid field: " + sbField.toString() + " ignoring field");
                    }
                }

            } // For each field in msg

        } catch (TibrvException ex) {
            // The exception is logged with its text only; processing of this message stops and the
            // method returns normally.
            adapterLogger.warn("TibrvException" + ex);
        }
    }

    // Tibco array field datatypes
    private final static String BYTE_ARRAY = new byte[0].getClass().getCanonicalName();
    /**
     * Canonical class names such as "short[]" are used as set keys, so array data can be matched
     * by comparing class name strings instead of using instanceof.
     */
    private final static String SHORT_ARRAY = new short[0].getClass().getCanonicalName();
    private final static String INT_ARRAY = new int[0].getClass().getCanonicalName();
    private final static String LONG_ARRAY = new long[0].getClass().getCanonicalName();
    private final static String FLOAT_ARRAY = new float[0].getClass().getCanonicalName();
    private final static String DOUBLE_ARRAY = new double[0].getClass().getCanonicalName();

    /**
     * Maps a StreamBase list element type to the primitive array class names that may be converted
     * into it. Integer arrays can become BOOL, INT, LONG or STRING lists, floating arrays only
     * DOUBLE or STRING, and STRING accepts every array type. Element types missing from the map,
     * such as TIMESTAMP, are rejected by the containsKey check in setTupleField. BLOB is handled
     * by a separate test there and is not listed here.
     */
    private static Map<DataType, Set<String>> validArrayConversions = new HashMap<DataType, Set<String>>(); static {
        validArrayConversions.put(DataType.BOOL, new HashSet<String>(Arrays.asList(BYTE_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY)));
        validArrayConversions.put(DataType.INT, new HashSet<String>(Arrays.asList(BYTE_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY)));
        validArrayConversions.put(DataType.LONG, new HashSet<String>(Arrays.asList(BYTE_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY)));
        validArrayConversions.put(DataType.DOUBLE, new HashSet<String>(Arrays.asList(FLOAT_ARRAY, DOUBLE_ARRAY)));
        validArrayConversions.put(DataType.STRING, new HashSet<String>(Arrays.asList(BYTE_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY)));
    }

    /**
     * Converts one leaf field into sbField of tuple. It returns true when the value was stored or
     * left as it was without error, and false for a repeated non-list field or for any mismatch.
     * Scalar values arriving for a list field are appended. Whole arrays replace the list. The
     * prefix is used only in the duplicate warning text, and findFieldsByID only matters for
     * nested message arrays.
     */
    private static boolean setTupleField(Tuple tuple, TibrvMsgField rvField, Field sbField,
            String prefix, AdapterLogger adapterLogger, StatusPort statusPort,
            Set<String> mismatchWarnings, boolean findFieldsByID) {

        // Set by the switch or the catch blocks below. Once set, it triggers the shared warning
        // and status report at the end and makes the result false.
        boolean dataTypeMismatch = false;
        // Holds a short description of the rejected value for the mismatch message. Only the
        // mismatch paths fill it, each in its own format.
        String rvFieldValueString = "";

        DataType sbType = sbField.getDataType();

        if (adapterLogger.trace()) {
            adapterLogger.trace(String.format(
                    "SBField: '%s', TibRV Field: '%s', TibRV Id: '%s', Tibrv type: '%s', Tibrv.data type: '%s', StreamBase type: '%s', Value: '%s'",
                    sbField.getName(), rvField.name, rvField.id, TibrvMsg.getTypeName(rvField.type),
                    rvField.data.getClass().getName(), sbField.getDataType().getName(), rvField.data.toString()));
        }

        // List fields skip this check because repeated occurrences are meant to add elements. Any
        // other field that already has a value rejects the new one without trying to convert it.
        if (sbType != DataType.LIST && !tuple.isNull(sbField)) {
            adapterLogger.warn(String.format(
                    "Tibrv field '%s%s' appears multiple times for a non-list StreamBase field. All but the first instance are being discarded",
                    prefix, sbField.getName()));
            return false;
        }

        try {
            // Each case checks the target type in turn and sets the field; any combination it does
            // not list falls to a mismatch. Casting rvField.data to the wrong class throws, and
            // the Throwable catch below turns that into a mismatch as well.
            switch (rvField.type) {
            case 24: // Float
            case 25: // Double
                // For scalar types the conversion is by Number, so the same code serves both float
                // and double.
                Number value = (Number) rvField.data;
                if (sbType == DataType.DOUBLE) {
                    tuple.setDouble(sbField, value.doubleValue());
                } else if (sbType == DataType.STRING) {
                    // Type 24 is formatted from floatValue so no widening digits appear. For
                    // example 0.1f gives "0.1", while its doubleValue would print as
                    // 0.10000000149011612.
                    tuple.setString(sbField, rvField.type == 24 ? ""
                            + value.floatValue() : "" + value.doubleValue());
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forDouble())) {
                    List<Double> values;
                    if (tuple.isNull(sbField)) {
                        // Arrays.asList gives a fixed-size list, so the first element is stored
                        // this way. Every later append copies the stored list into a LinkedList
                        // before adding to it.
                        values = Arrays.asList(value.doubleValue());
                    } else {
                        values = new LinkedList<>(tuple.getList(sbField));
                        values.add(value.doubleValue());
                    }
                    tuple.setList(sbField, values);
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forString())) {
                    List<String> values;
                    if (tuple.isNull(sbField)) {
                        values = Arrays.asList(rvField.type == 24 ? ""
                                + value.floatValue() : "" + value.doubleValue());
                    } else {
                        values = new LinkedList<>(tuple.getList(sbField));
                        values.add(rvField.type == 24 ? ""
                                + value.floatValue() : "" + value.doubleValue());
                    }
                    tuple.setList(sbField, values);
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "" + value;
                }
                break;
            case 7: // Opaque byte array
                if (sbType == DataType.STRING) {
                    // Bytes are decoded with the platform default charset, so the same opaque
                    // bytes can give different strings on different hosts.
                    tuple.setString(sbField, new String((byte[]) rvField.data));
                } else if (sbType == DataType.BLOB) {
                    // A blob is a view over the received bytes: the array goes to
                    // ByteArrayView.makeView without a copy in this code.
                    tuple.setBlobBuffer(sbField, ByteArrayView.makeView((byte[]) rvField.data));
                } else if (sbType == DataType.LIST) {
                    // An opaque field for a list becomes booleans, one per byte, where any nonzero
                    // byte is true. For example bytes {0, 5, 1} give [false, true, true], and this
                    // replaces any list already in the field.
                    byte[] bytes = (byte[]) rvField.data;
                    DataType listElementType =
                            sbField.getCompleteDataType().getElementType().getDataType();
                    if (listElementType == DataType.BOOL) {
                        List<Boolean> value1 = new ArrayList<>();
                        for (byte b : bytes)
                            value1.add(b != 0);
                        tuple.setList(sbField, value1);
                    }
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "Opaque data";
                }
                break;
            case 8: // String
                if (sbType == DataType.STRING) {
                    tuple.setString(sbField, (String) rvField.data);
                } else if (sbType == DataType.BLOB) {
                    // getBytes uses the platform default charset to encode the string for the
                    // blob.
                    tuple.setBlobBuffer(sbField, ByteArrayView.makeView(((String) rvField.data).getBytes()));
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forString())) {
                    List<String> values;
                    if (tuple.isNull(sbField)) {
                        // Repeated string fields for a list of strings build the list in arrival
                        // order. For example fields "a" then "b" with the same name give
                        // ["a","b"].
                        values = Arrays.asList((String) rvField.data);
                    } else {
                        values = new LinkedList<>(tuple.getList(sbField));
                        values.add((String) rvField.data);
                    }
                    tuple.setList(sbField, values);
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forBlob())) {
                    List<ByteArrayView> values;
                    if (tuple.isNull(sbField)) {
                        values = Arrays.asList(ByteArrayView.makeView(((String) rvField.data).getBytes()));
                    } else {
                        values = new LinkedList<>(tuple.getList(sbField));
                        values.add(ByteArrayView.makeView(((String) rvField.data).getBytes()));
                    }
                    tuple.setList(sbField, values);
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "Opaque data";
                }
                break;
            case 14: // Integer types
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // All eight integer type codes share this branch, since each arrives as a Number
                // and is converted by its accessor.
                Number value1 = (Number) rvField.data;
                if (sbType == DataType.BOOL) {
                    // The test goes through doubleValue, so any nonzero value, negative ones
                    // included, becomes true.
                    tuple.setBoolean(sbField, value1.doubleValue() != 0);
                } else if (sbType == DataType.INT) {
                    // intValue narrows large 64-bit values by keeping their low 32 bits. For
                    // example 4294967297 stores 1.
                    tuple.setInt(sbField, value1.intValue());
                } else if (sbType == DataType.LONG) {
                    tuple.setLong(sbField, value1.longValue());
                } else if (sbType == DataType.STRING) {
                    // Strings are always built from longValue, so every integer code prints as a
                    // plain decimal.
                    tuple.setString(sbField, "" + value1.longValue());
                } else if (sbType == DataType.LIST
                        && (sbField.getElementType().equals(CompleteDataType.forBoolean())
                        || sbField.getElementType().equals(CompleteDataType.forInt())
                        || sbField.getElementType().equals(CompleteDataType.forLong())
                        || sbField.getElementType().equals(CompleteDataType.forDouble())
                        || sbField.getElementType().equals(CompleteDataType.forString()))) {
                    // The outer condition has already limited the element type to one of these
                    // five, so exactly one of the inner branches runs.
                    if (sbField.getElementType().equals(CompleteDataType.forBoolean())) {
                        List<Boolean> values;
                        if (tuple.isNull(sbField)) {
                            values = Arrays.asList(value1.doubleValue() != 0);
                        } else {
                            values = new LinkedList<>(tuple.getList(sbField));
                            values.add(value1.doubleValue() != 0);
                        }
                        tuple.setList(sbField, values);
                    } else if (sbField.getElementType().equals(CompleteDataType.forInt())) {
                        List<Integer> values;
                        if (tuple.isNull(sbField)) {
                            values = Arrays.asList(value1.intValue());
                        } else {
                            values = new LinkedList<>(tuple.getList(sbField));
                            values.add(value1.intValue());
                        }
                        tuple.setList(sbField, values);
                    } else if (sbField.getElementType().equals(CompleteDataType.forLong())) {
                        List<Long> values;
                        if (tuple.isNull(sbField)) {
                            values = Arrays.asList(value1.longValue());
                        } else {
                            values = new LinkedList<>(tuple.getList(sbField));
                            values.add(value1.longValue());
                        }
                        tuple.setList(sbField, values);
                    } else if (sbField.getElementType().equals(CompleteDataType.forDouble())) {
                        List<Double> values;
                        if (tuple.isNull(sbField)) {
                            values = Arrays.asList(value1.doubleValue());
                        } else {
                            values
                                    = new LinkedList<>(tuple.getList(sbField));
                            values.add(value1.doubleValue());
                        }
                        tuple.setList(sbField, values);
                    } else if (sbField.getElementType().equals(CompleteDataType.forString())) {
                        List<String> values;
                        if (tuple.isNull(sbField)) {
                            values = Arrays.asList("" + value1.longValue());
                        } else {
                            values
                                    = new LinkedList<>(tuple.getList(sbField));
                            values.add("" + value1.longValue());
                        }
                        tuple.setList(sbField, values);
                    }
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "" + value1.toString();
                }
                break;
            case 9: // Boolean
                // Unboxing a non-Boolean or null body throws here, and the catch below records
                // that as a mismatch.
                boolean b = (Boolean) rvField.data;
                if (sbType == DataType.BOOL) {
                    tuple.setBoolean(sbField, b);
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forBoolean())) {
                    List<Boolean> values;
                    if (tuple.isNull(sbField)) {
                        values = Arrays.asList(b);
                    } else {
                        values = new LinkedList<>(tuple.getList(sbField));
                        values.add(b);
                    }
                    tuple.setList(sbField, values);
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "boolean data, value = " + b;
                }
                break;
            case 3: // Date
                TibrvDate sourceDateTime = (TibrvDate) rvField.data;
                // Rounds the nanoseconds to the nearest millisecond. For example 10 seconds and
                // 1,600,000 ns give 10000 + (2,100,000 / 1,000,000) = 10002 ms, and 1,400,000 ns
                // gives 10001 ms.
                long msec = sourceDateTime.getTimeSeconds() * 1000L
                        + (sourceDateTime.getTimeNanoseconds() + 500000) / 1000000;
                // The timestamp is built before the type check so the mismatch path can show it as
                // text.
                Timestamp t = Timestamp.msecs(0L, msec);
                if (sbType == DataType.TIMESTAMP) {
                    tuple.setTimestamp(sbField, t);
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forTimestamp())) {
                    List<Timestamp> value3;
                    if (tuple.isNull(sbField)) {
                        value3 = Arrays.asList(t);
                    } else {
                        value3 = new LinkedList<>(tuple.getList(sbField));
                        value3.add(t);
                    }
                    tuple.setList(sbField, value3);
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "" + t.toString();
                }
                break;
            case 34: // Numeric arrays
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
                // The class name, such as "int[]", picks the branch below and is checked against
                // validArrayConversions. The type code only decides whether BLOB is allowed.
                String rvType = rvField.data.getClass().getCanonicalName();
                // Array types may go to any list field, but only codes 34 and 35 may also go to a
                // plain blob field. For a blob target the element type is treated as BLOB.
                if (sbType == DataType.LIST || ((rvField.type == 34
                                                  || rvField.type == 35)
                                                 && sbType == DataType.BLOB)) {
                    DataType listElementType = (sbType == DataType.BLOB)
                            ? DataType.BLOB
                            : sbField.getCompleteDataType().getElementType().getDataType();
                    // BLOB passes without a table entry. Any other target needs its element type
                    // in the table and this array class in that type's allowed set; otherwise it
                    // is a mismatch.
                    if (listElementType == DataType.BLOB
                            || (validArrayConversions.containsKey(listElementType)
                                && validArrayConversions.get(listElementType).contains(rvType))) {
                        // Every array branch below builds a new list and sets it, so an array
                        // replaces any list the field already holds instead of appending.
                        if (rvType.equals(BYTE_ARRAY)) {
                            byte[] array = (byte[]) rvField.data;
                            if (listElementType == DataType.BOOL) {
                                List<Boolean> value2 = new ArrayList<>();
                                for (byte bb : array)
                                    value2.add(bb != 0);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.INT) {
                                List<Integer> value2 = new ArrayList<>();
                                for (byte bb : array)
                                    value2.add((int) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.LONG) {
                                List<Long> value2 = new ArrayList<>();
                                for (byte bb : array)
                                    value2.add((long) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.DOUBLE) {
                                List<Double> value2 = new ArrayList<>();
                                for (byte bb : array)
                                    value2.add((double) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.STRING) {
                                List<String> value2 = new ArrayList<>();
                                for (byte bb : array)
                                    value2.add("" + bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.BLOB) {
                                // The received byte array becomes the blob without any element
                                // conversion.
                                tuple.setBlobBuffer(sbField, ByteArrayView.makeView(array));
                            }
                        } else if (rvType.equals(SHORT_ARRAY)) {
                            short[] array = (short[]) rvField.data;
                            if (listElementType == DataType.BOOL) {
                                List<Boolean> value2 = new ArrayList<>();
                                for (short bb : array)
                                    value2.add(bb != 0);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.INT) {
                                List<Integer> value2 = new ArrayList<>();
                                for (short bb : array)
                                    value2.add((int) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.LONG) {
                                List<Long> value2 = new ArrayList<>();
                                for (short bb : array)
                                    value2.add((long) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.DOUBLE) {
                                List<Double> value2 = new ArrayList<>();
                                for (short bb : array)
                                    value2.add((double) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.STRING) {
                                List<String> value2 = new ArrayList<>();
                                for (short bb : array)
                                    value2.add("" + bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.BLOB) {
                                // Each short is narrowed to its low 8 bits for the blob. For
                                // example 300 becomes 44 and -1 stays -1.
                                byte[] newBytes = new byte[array.length];
                                for (int i = 0; i < newBytes.length; ++i)
                                    newBytes[i] = (byte) array[i];
                                tuple.setBlobBuffer(sbField, ByteArrayView.makeView(newBytes));
                            }
                        } else if (rvType.equals(INT_ARRAY)) {
                            int[] array = (int[]) rvField.data;
                            if (listElementType == DataType.BOOL) {
                                List<Boolean> value2 = new ArrayList<>();
                                for (int bb : array)
                                    value2.add(bb != 0);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.INT) {
                                List<Integer> value2 = new ArrayList<>();
                                for (int bb : array)
                                    value2.add(bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.LONG) {
                                List<Long> value2 = new ArrayList<>();
                                for (int bb : array)
                                    value2.add((long) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.DOUBLE) {
                                List<Double> value2 = new ArrayList<>();
                                for (int bb : array)
                                    value2.add((double) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.STRING) {
                                List<String> value2 = new ArrayList<>();
                                for (int bb : array)
                                    value2.add("" + bb);
                                tuple.setList(sbField, value2);
                            }
                        } else if (rvType.equals(LONG_ARRAY)) {
                            long[] array = (long[]) rvField.data;
                            if (listElementType == DataType.BOOL) {
                                List<Boolean> value2 = new ArrayList<>();
                                for (long bb : array)
                                    value2.add(bb != 0);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.INT) {
                                List<Integer> value2 = new ArrayList<>();
                                // Longs are narrowed to int by keeping the low 32 bits, the same
                                // rule as for scalar values.
                                for (long bb : array)
                                    value2.add((int) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.LONG) {
                                List<Long> value2 = new ArrayList<>();
                                for (long bb : array)
                                    value2.add(bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.DOUBLE) {
                                List<Double> value2 = new ArrayList<>();
                                for (long bb : array)
                                    value2.add((double) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.STRING) {
                                List<String> value2 = new ArrayList<>();
                                for (long bb : array)
                                    value2.add("" + bb);
                                tuple.setList(sbField, value2);
                            }
                        } else if (rvType.equals(FLOAT_ARRAY)) {
                            float[] array = (float[]) rvField.data;
                            if (listElementType == DataType.DOUBLE) {
                                List<Double> value2 = new ArrayList<>();
                                for (float bb : array)
                                    value2.add((double) bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.STRING) {
                                List<String> value2 = new ArrayList<>();
                                for (float bb : array)
                                    value2.add("" + bb);
                                tuple.setList(sbField, value2);
                            }
                        } else if (rvType.equals(DOUBLE_ARRAY)) {
                            double[] array = (double[]) rvField.data;
                            if (listElementType == DataType.DOUBLE) {
                                List<Double> value2 = new ArrayList<>();
                                for (double bb : array)
                                    value2.add(bb);
                                tuple.setList(sbField, value2);
                            } else if (listElementType == DataType.STRING) {
                                List<String> value2 = new ArrayList<>();
                                for (double bb : array)
                                    value2.add("" + bb);
                                tuple.setList(sbField, value2);
                            }
                        }
                    } else {
                        // arrays of rvType cannot be mapped to listElementType
                        dataTypeMismatch = true;
                        rvFieldValueString = "array data";
                    }
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "array data";
                }
                break;
            case 49: // TibrvMsg[]
                // If the data in the TibrvMsgField is an array of TibrvMsg
                if (sbType == DataType.LIST
                        && sbField.getCompleteDataType().getElementType().getDataType() == DataType.TUPLE) {

                    // Each message in the array becomes one tuple in a new list, which replaces
                    // whatever the field held.
                    TibrvMsg[] messages = (TibrvMsg[]) rvField.data;

                    List<Tuple> nestedTuples = new LinkedList<>();
                    Schema nestedSchema = sbField.getCompleteDataType().getElementType().getSchema();

                    for (TibrvMsg message : messages) {
                        Tuple nestedTuple = nestedSchema.createTuple();
                        // The recursive call gets an empty prefix, no subject field and a false
                        // cached flag. Nested tuples built from message arrays therefore never get
                        // the subject or _IsCachedValue, and log text inside shows names without
                        // the outer path.
                        convertTibrvMsgToTuple(message, nestedTuple, false, "", nestedSchema, null, false, adapterLogger,
                                statusPort, mismatchWarnings, findFieldsByID);
                        nestedTuples.add(nestedTuple);
                    }
                    tuple.setList(sbField, nestedTuples);
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "array data";
                }
                break;
            case 47: // XML
                // The XML bytes are decoded as UTF-8 for string targets, and stored unchanged for
                // blob targets.
                byte[] xmlBytes = ((TibrvXml) rvField.data).getBytes();
                String xmlString = new String(xmlBytes, "UTF-8");

                // Targets other than string, blob or list of strings leave the field untouched
                // here and set no mismatch flag, so the method returns true.
                if (sbType == DataType.STRING) {
                    tuple.setString(sbField, xmlString);
                } else if (sbType == DataType.BLOB) {
                    tuple.setBlobBuffer(sbField, ByteArrayView.makeView(xmlBytes));
                } else if (sbType == DataType.LIST
                        && sbField.getElementType().equals(CompleteDataType.forString())) {
                    List<String> values;
                    if (tuple.isNull(sbField)) {
                        values = Arrays.asList(xmlString);
                    } else {
                        values = new LinkedList<>(tuple.getList(sbField));
                        values.add(xmlString);
                    }
                    tuple.setList(sbField, values);
                }
                break;
            case 48: // String[]
                if (sbType == DataType.LIST
                        && sbField.getCompleteDataType().getElementType().getDataType() == DataType.STRING) {
                    String[] strings = (String[]) rvField.data;
                    // The received array is wrapped as a list, with no per-element conversion or
                    // null filtering.
                    tuple.setList(sbField, Arrays.asList(strings));
                } else {
                    dataTypeMismatch = true;
                    rvFieldValueString = "array data";
                }
                break;

            default:
                dataTypeMismatch = true;
                // Any type code without a case, including the nested message type that
                // convertTibrvMsgToTuple handles itself, is reported with its numeric code.
                rvFieldValueString = "unknown tibrv type "+rvField.type;
            }
        } catch (NullValueException e) {
            dataTypeMismatch = true;
            rvFieldValueString = e.toString();
        } catch (TupleException e) {
            dataTypeMismatch = true;
            rvFieldValueString = e.toString();
        } catch (Throwable t) {
            // Failures that are neither null-value nor tuple errors, such as failed casts or
            // decoding errors, are also printed to standard error before being turned into a
            // mismatch.
            t.printStackTrace();
            dataTypeMismatch = true;
            rvFieldValueString = t.toString();
        }

        if (dataTypeMismatch) {
            final String fieldName = sbField.getName();
            String sbTypeString = sbType.getName();
            // The Java class of the body is reported because it shows what the Rendezvous library
            // actually delivered, such as "java.lang.Integer".
            final String rvTypeString = rvField.data.getClass().getCanonicalName();

            /* Try and use a better string for lists */
            if (sbType == DataType.LIST) {
                DataType listElementType =
                        sbField.getCompleteDataType().getElementType().getDataType();
                // A list target is shown as its element type plus "[]", for example "string[]",
                // which reads better than the bare list type name.
                sbTypeString = listElementType.getName() + "[]";
            }

            final String message = String.format(
                    "Field '%s' has mismatched datatype. Expecting '%s', but got '%s' (derived from TibrvMsg.%s), field value = %s, field id = %d",
                    fieldName, sbTypeString, rvTypeString, TibrvMsg.getTypeName(rvField.type),
                    rvFieldValueString, rvField.id);

            // It's possible for the tuple value to match over and over at every tuple emit.
            // Only log once after each start.
            if (!isDuplicateMismatchWarning(mismatchWarnings, fieldName, sbTypeString, rvTypeString)) {
                // The log line is written only for the first mismatch of each field, target type
                // and source class combination, so a feed that repeats the same bad field does not
                // flood the log.
                adapterLogger.warn(message);
            }

            // Unlike the log line, the status port gets every mismatch, duplicates included. A
            // null port turns this reporting off.
            if (statusPort != null) {
                statusPort.onStatus(StatusPort.StatusType.ProcessTibrvMsg, fieldName,
                        StatusPort.ACTION_DATATYPE_MISMATCH, message);
            }
        }
        return !dataTypeMismatch;
    }


    /**
     * This method returns false and remembers the warning if this warning has not been seen before.
     * If the warning has been seen before it returns true.
     */
    private static boolean isDuplicateMismatchWarning(Set<String> mismatchWarnings,
            String fieldName, String sbType, String rvType) {
        // With no set supplied, nothing counts as a duplicate and every mismatch is logged.
        if (mismatchWarnings == null) {
            return false;
        }
        String key = String.format("fieldName: %s, sbType; %s, rvType: %s",
                fieldName, sbType, rvType);
        // Set.add returns false when the key is already there, so the first sighting records the
        // key and returns false. Entries are never removed here, so the set keeps growing for as
        // long as the caller keeps it.
        return !mismatchWarnings.add(key);
    }

    /**
     * Returns the schema field for a message field, or null when there is none; lookup failures
     * are swallowed. The prefix parameter is not used in the lookup.
     */
    private static Field findSchemaField(TibrvMsgField rvField, String prefix, Schema schema,
            boolean findFieldsByID) {
        Field field = null;
        // ID lookup comes first and only for positive IDs. Field ID 12 is looked up as "_12" after
        // passing through Util.forceValidIdentifier. If no such schema field exists, the name
        // lookup below is tried.
        if (findFieldsByID) {
            int id = rvField.id;
            if (id > 0) {
                String name = "_" + id;
                try {
                    field = schema.getField(Util.forceValidIdentifier(name));
                } catch (TupleException ex) {
                }
            }
        }
        if (field == null) {
            String name;
            // Names that start with a digit get a leading underscore, so "3d" is looked up as
            // "_3d". The isEmpty check avoids charAt on an empty name, which is used as it is.
            if (!rvField.name.isEmpty() && Character.isDigit(rvField.name.charAt(0))) {
                name = "_" + rvField.name;
            } else {
                name = rvField.name;
            }
            try {
                field = schema.getField(Util.forceValidIdentifier(name));
            } catch (TupleException ex) {
            }
        }
        return field;
    }

    /* Quick and dirty test for Array type tibrv field */
    private static Set<Short> tibrvArrayTypes = new HashSet<Short>(Arrays.asList(
            (short) 34,
            (short) 35,
            (short) 36,
            (short) 37,
            (short) 38,
            (short) 39,
            (short) 40,
            (short) 41,
            (short) 44,
            (short) 45,
            (short) 49,
            (short) 48
                                                           ));
    /**
     * Returns whether a publish override type code is one of the array codes listed above,
     * including 48 and 49 as well as the numeric ones.
     */
    private static boolean isTibrvArrayType(short type) {
        return tibrvArrayTypes.contains(type);
    }

    /**
     * Builds a new message from the given fields of tuple. Null fields, the subject field, and
     * empty or all-null lists are left out. Override types are looked up by dotted path, such as
     * "outer.inner", and 0 is used when the path has none. A field that fails to convert is logged
     * or printed and skipped, so the returned message may be partial. enablePublishingListOfTuples
     * is only passed down to recursive calls.
     */
    public static TibrvMsg convertTupleToTibrvMsg(Field[] fields,
            Map<String, Short> overridePublishTypes, Tuple tuple, String prefix, Field subjectField,
            AdapterLogger adapterLogger, boolean publishUsingFieldIDs,
            boolean includeFieldNameAndID, boolean enablePublishingListOfTuples,
            boolean generateUniqueTibrvFieldNames,
            boolean convertUnderscoreNumericToNumeric) throws TibrvException {
        TibrvMsg msg = new TibrvMsg();

        for (Field field : fields) {

            // The subject field is compared by identity and left out of the body. Nested tuples
            // get the same subjectField, so a nested field only matches if it is that same Field
            // object.
            if (subjectField != null && field == subjectField) {
                continue;
            }

            DataType dt = field.getDataType();

            if (tuple.isNull(field)) {
                // Don't add null values
                continue;
            }

            // The unwrapped name is used as the message field name and as the last part of the
            // override path.
            String fieldName = Util.unwrapExoticIdentifier(field.getName());
            String publishFieldName = fieldName;
            String fullFieldName = prefix + fieldName;

            // The override key is the full path, so a nested field b under a matches the key
            // "a.b", not "b".
            short tibrvType = overridePublishTypes.containsKey(fullFieldName)
                    ? overridePublishTypes.get(fullFieldName)
                    : (short) 0;

            try {
                int fid = 0;
                // With ID publishing, a name like "_12" is sent with field ID 12. Its name becomes
                // "12" when includeFieldNameAndID is set and "" otherwise. If the rest of the name
                // is not a number, such as "_abc", parseInt fails and the field keeps its name
                // with ID 0.
                if (publishUsingFieldIDs && fieldName.startsWith("_")) {
                    try {
                        fid = Integer.parseInt(fieldName.substring(1));
                        publishFieldName = includeFieldNameAndID ? "" + fid : "";
                    } catch (Exception ex) {
                        // send with field name
                    }
                }

                // This runs after the ID step and wins over it. For example "_12" is published as
                // "12" even when includeFieldNameAndID is off, though fid stays 12 if it was
                // parsed.
                if (convertUnderscoreNumericToNumeric) {
                    if (fieldName.length() > 1 && fieldName.startsWith("_")
                            && Character.isDigit(fieldName.charAt(1))) {
                        publishFieldName = fieldName.substring(1);
                    }
                }

                if (dt.equals(DataType.INT)) {
                    msg.add(publishFieldName, tuple.getInt(field), tibrvType, fid);
                } else if (dt.equals(DataType.LONG)) {
                    msg.add(publishFieldName, tuple.getLong(field), tibrvType, fid);
                } else if (dt.equals(DataType.DOUBLE)) {
                    msg.add(publishFieldName, tuple.getDouble(field), tibrvType, fid);
                } else if (dt.equals(DataType.STRING)) {
                    // A string is sent as XML built from its bytes when the override is 47, and as
                    // a plain string otherwise.
                    msg.add(publishFieldName,
                            (tibrvType == 47)
                                ? new TibrvXml(tuple.getString(field).getBytes())
                                : tuple.getString(field),
                                tibrvType, fid);
                } else if (dt.equals(DataType.BOOL)) {
                    msg.add(publishFieldName, tuple.getBoolean(field), tibrvType, fid);
                } else if (dt.equals(DataType.TIMESTAMP)) {
                    // Timestamps are converted through their millisecond value, the reverse of the
                    // millisecond rounding done on receipt.
                    msg.add(publishFieldName, new TibrvDate(tuple.getTimestamp(field).toMsecs()), tibrvType, fid);
                } else if (dt.equals(DataType.BLOB)) {
                    msg.add(publishFieldName, (tibrvType == 47)
                            ? new TibrvXml(tuple.getBlobBuffer(field).array())
                            : tuple.getBlobBuffer(field).array(),
                            tibrvType, fid);
                } else if (dt.equals(DataType.TUPLE)) {
                    Tuple nestedTuple = tuple.getTuple(field);
                    // A nested tuple is built from its own schema's fields, with the path extended
                    // to "prefix" plus the field name and a dot. The override lookups inside
                    // therefore use the nested path.
                    TibrvMsg nestedMessage = convertTupleToTibrvMsg(
                            nestedTuple.getSchema().getFields(), overridePublishTypes, nestedTuple,
                            prefix + fieldName + ".", subjectField, adapterLogger,
                            publishUsingFieldIDs, includeFieldNameAndID,
                            enablePublishingListOfTuples, generateUniqueTibrvFieldNames,
                            convertUnderscoreNumericToNumeric);
                    msg.add(publishFieldName, nestedMessage, tibrvType, fid);
                } else if (dt.equals(DataType.LIST)) {
                    DataType listElementType =
                            field.getCompleteDataType().getElementType().getDataType();
                    // The array path is used when there is no override, when the elements are
                    // tuples, or when the override is an array code. Any other override sends each
                    // element as a separate field in the else branch.
                    if (tibrvType == 0 || listElementType == DataType.TUPLE
                            || isTibrvArrayType(tibrvType)) {
                        if (listElementType == DataType.BOOL) {
                            List<Boolean> l1 = tuple.getList(field);
                            // Arrays are sized from the count of non-null elements, and nulls are
                            // skipped while filling, so [true, null, false] becomes bytes {1, 0}.
                            byte[] l2 = new byte[getNonNullCount(l1)];
                            if (l2.length == 0)
                                continue;
                            int index = 0;
                            for (Boolean b : l1) {
                                if (b != null)
                                    l2[index++] = b ? (byte) 1 : (byte) 0;
                            }
                            // Boolean lists are the only ones given a default type, 34, when no
                            // override is set; the other lists pass their override, or 0,
                            // unchanged.
                            msg.add(publishFieldName, l2,
                                    tibrvType == 0 ? (short) 34 : tibrvType,
                                    fid);
                        } else if (listElementType == DataType.INT) {
                            List<Integer> l1 = tuple.getList(field);
                            int[] l2 = new int[getNonNullCount(l1)];
                            if (l2.length == 0)
                                continue;
                            int index = 0;
                            for (Integer i : l1) {
                                if (i != null)
                                    l2[index++] = i;
                            }
                            msg.add(publishFieldName, l2, tibrvType, fid);
                        } else if (listElementType == DataType.LONG) {
                            List<Long> l1 = tuple.getList(field);
                            long[] l2 = new long[getNonNullCount(l1)];
                            if (l2.length == 0)
                                continue;
                            int index = 0;
                            for (Long l : l1) {
                                if (l != null)
                                    l2[index++] = l;
                            }
                            msg.add(publishFieldName, l2, tibrvType, fid);
                        } else if (listElementType == DataType.DOUBLE) {
                            List<Double> l1 = tuple.getList(field);
                            double[] l2 = new double[getNonNullCount(l1)];
                            if (l2.length == 0)
                                continue;
                            int index = 0;
                            for (Double d : l1) {
                                if (d != null)
                                    l2[index++] = d;
                            }
                            msg.add(publishFieldName, l2, tibrvType, fid);
                        } else if (listElementType == DataType.STRING) {
                            List<String> l1 = tuple.getList(field);
                            // With override 47 the strings become an array of TibrvXml, each made
                            // from the string's bytes; otherwise a String array is sent.
                            Object[] l2 = (tibrvType == 47)
                                    ? new TibrvXml[getNonNullCount(l1)]
                                    : new String[getNonNullCount(l1)];
                            if (l2.length == 0)
                                continue;
                            int index = 0;
                            for (String s : l1) {
                                if (s != null)
                                    l2[index++] = (tibrvType == 47)
                                            ? new TibrvXml(s.getBytes())
                                            : s;
                            }
                            msg.add(publishFieldName, l2, tibrvType, fid);
                        } else {
                            if (listElementType != DataType.TUPLE) {
                                // Element types without a branch above end here. The exception is
                                // caught below, logged as a failed field, and the field is left
                                // out.
                                throw new Exception("Unsupported list element type: " + listElementType.getName());
                            }
                            List<Tuple> l1 = tuple.getList(field);
                            TibrvMsg[] l2 = new TibrvMsg[getNonNullCount(l1)];
                            if (l2.length == 0)
                                continue;
                            int index = 0;
                            for (Tuple nestedTuple : l1) {
                                if (nestedTuple == null)
                                    continue;
                                // Each non-null element tuple is converted recursively with the
                                // same settings and the same path prefix, so overrides for fields
                                // inside list elements are keyed like those of a single nested
                                // tuple.
                                TibrvMsg nestedMessage = convertTupleToTibrvMsg(
                                        nestedTuple.getSchema().getFields(), overridePublishTypes,
                                        nestedTuple, prefix + fieldName + ".", subjectField,
                                        adapterLogger, publishUsingFieldIDs, includeFieldNameAndID,
                                        enablePublishingListOfTuples, generateUniqueTibrvFieldNames,
                                        convertUnderscoreNumericToNumeric);
                                l2[index++] = nestedMessage;
                            }
                            // Type 1 sends each nested message as its own field. With
                            // generateUniqueTibrvFieldNames the names are numbered, such as "x_0"
                            // and "x_1"; otherwise every field repeats the name "x".
                            if (tibrvType == 1) {
                                // Publish each nested message as its own field
                                int i = 0;
                                for (TibrvMsg m : l2) {
                                    String name =
                                            generateUniqueTibrvFieldNames
                                            ? String.format("%s_%d", publishFieldName, i++)
                                                    : publishFieldName;
                                    msg.add(name, m, tibrvType, fid);
                                }

                            } else {
                                // Publish the nested messages as a single array field
                                msg.add(publishFieldName, l2, tibrvType, fid);
                            }
                        }
                    } else {
                        // Using a type override, each list element is mapped to
                        // an individual field.
                        List<?> values = tuple.getList(field);
                        // The counter only advances for non-null elements, so [a, null, b] gives
                        // "x_0" and "x_1" with no gap.
                        int i = 0;
                        for (Object object : values) {
                            if (object == null)
                                continue;
                            String name =
                                    generateUniqueTibrvFieldNames
                                    ? String.format("%s_%d", publishFieldName, i++)
                                            : publishFieldName;
                            // Only string elements are wrapped as XML for override 47. Every other
                            // element is sent as its boxed value with the override type, and it is
                            // left to the message library to accept that pairing.
                            if ((tibrvType == 47)
                                    && listElementType.equals(DataType.STRING)) {
                                msg.add(name, new TibrvXml(((String) object).getBytes()),
                                        tibrvType, fid);
                            } else {
                                msg.add(name, object, tibrvType, fid);
                            }
                        }
                    }
                }

                if (adapterLogger.trace()) {
                    adapterLogger.trace(String.format("Field %s of type %s with name %s and type %s",
                            fieldName, field.getDataType().getName(), publishFieldName,
                            TibrvMsg.getTypeName(tibrvType)));
                }
            } catch (StreamBaseException ex) {
                // A StreamBaseException only prints a stack trace, with no logger warning, and the
                // loop goes on to the next field.
                ex.printStackTrace();
            } catch (Exception ex) {
                // Any other failure, including the unsupported list type exception above, is
                // logged with the field's name and types, and the field is left out.
                adapterLogger.warn(String.format(
                        "Failed to publish field %s of type %s with name %s and type %s", fieldName,
                        field.getDataType().getName(), publishFieldName,
                        TibrvMsg.getTypeName(tibrvType)));
                ex.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * Counts the non-null elements, which sets the exact array length for the list conversions
     * above. An empty list gives 0.
     */
    private static int getNonNullCount(List<?> l) {
        int ret = 0;
        for (Object o : l) {
            if (o != null) {
                ++ret;
            }
        }
        return ret;
    }

    /**
     * Delegates to TIBRVInputAdapter.main with the same arguments, so running this class runs that
     * one.
     */
    public static void main(String[] args) {
        TIBRVInputAdapter.main(args);
    }
}
