/*
 * Decides whether an expected and an actual tuple are equal, comparing either every field or only
 * a named set of fields, by dispatching each value to a compare functor chosen by its data type
 * from a registry. compare pairs up the selected fields of both schemas, rejects a count or type
 * mismatch, then calls compareValues for each pair. compareValues looks up the functor for the
 * complete data type. The list and tuple functors call back into compareValues on the same
 * comparator, so nested elements and subfields use the same registry. Static initialization builds
 * the default functor map, a registry from it, and three ready comparators: default, regex-matched
 * strings, and timestamp-insensitive. formatForErrorMessage renders only the compared fields as
 * JSON.
 */
package com.melnodor.sb.unittest;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A tuple comparator that compares a subset of fields of a tuple.
 * <p>
 * This comparator compares values of only a subset of the fields potentially
 * of the input tuple, ignoring differences in other fields. If the compared
 * fields of the two tuples have different types, the tuples are not equal.
 * @see com.melnodor.sb.Schema
 */
public class FieldBasedTupleComparator implements TupleComparator {
    /**
     * The base class for all CompareFunctors.
     */
    public static abstract class CompareFunctor implements DataType.Registry.Functor {
        // Identical or null values are decided here; only two non-null values reach compareImpl.
        public boolean compare(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) throws StreamBaseException {
            // The same reference counts as equal without reaching the subclass, and that includes
            // two nulls.
            if (expected == actual) {
                return true;
            }
            if (expected == null || actual == null) {
                return false;
            }
            return compareImpl(comparator, cdt, expected, actual);
        }

        /**
         * Subclasses may cast both values to the Java type of cdt. The comparator argument lets
         * them compare nested values through its compareValues.
         */
        public abstract boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) throws StreamBaseException;
    }

    public static class NaiveObjectCompareFunctor extends CompareFunctor {
        @Override
        public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) {
            return expected.equals(actual);
        }
    }

    public static class IgnoreTimestampCompareFunctor extends CompareFunctor {
        @Override
        public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) {
            // For a timestamp type, any two non-null values are equal. A null against a non-null
            // value was already rejected in compare.
            if ( cdt.getDataType() == DataType.TIMESTAMP ) {
                return true;
            } else {
                return expected.equals(actual);
            }
        }
    }

    public static class DoubleCompareFunctor extends CompareFunctor {
        private final double tolerance;

        public DoubleCompareFunctor() {
            // Delegates to the tolerance constructor with 1.0e-6, which is passed on to
            // Util.compareDoubles.
            this(1.0e-6);
        }

        public DoubleCompareFunctor(double tolerance) {
            this.tolerance = tolerance;
        }

        @Override
        public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) {
            assert cdt.equals(CompleteDataType.forDouble());
            // Casting through Number accepts any numeric boxed type, so both values are compared
            // as doubles.
            double d1 = ((Number)expected).doubleValue();
            double d2 = ((Number)actual).doubleValue();
            return compareDoubles(d1, d2);
        }

        private boolean compareDoubles(double d1, double d2) {
            return Util.compareDoubles(this.tolerance, d1, d2);
        }
    }

    public static class RegexCompareFunctor extends CompareFunctor {
        @Override
        public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) {
            assert cdt.equals(CompleteDataType.forString());
            // The expected string is compiled as a pattern on every call, and it must match the
            // whole actual string, not just a part of it. DOTALL lets '.' cross line breaks, so
            // expected "ab.*" matches actual "abc\nd". An invalid pattern throws
            // PatternSyntaxException.
            Pattern p = Pattern.compile(expected.toString(),
                        Pattern.MULTILINE|Pattern.MULTILINE|Pattern.DOTALL);
            return p.matcher(actual.toString()).matches();
        }
    }

    public static class ListCompareFunctor extends CompareFunctor {
        @SuppressWarnings("unchecked")
        @Override
        public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) throws StreamBaseException {
            CompleteDataType elementType = cdt.getElementType();
            assert elementType != null;
            List l1 =  (List)expected;
            List l2= (List)actual;
            // Lists of different length are unequal before any element is looked at. Lists of
            // equal size are compared pairwise by index, stopping at the first mismatch.
            if (l1.size() != l2.size()) {
                return false;
            }
            for (int i=0; i<l1.size(); i++) {
                // Elements go back through comparator.compareValues, so a list of doubles uses the
                // double tolerance and a list of lists recurses.
                if (!comparator.compareValues(elementType, l1.get(i), l2.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class TupleCompareFunctor extends CompareFunctor {
        @Override
        public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                Object expected, Object actual) throws StreamBaseException {
            // The declared schema drives the loop, and both tuple values are asserted to have the
            // same fields as it.
            Schema schema = cdt.getSchema();
            assert schema != null;
            Tuple t1 = (Tuple) expected;
            Tuple t2= (Tuple) actual;
            assert schema.sameFieldsAs(t1.getSchema());
            assert schema.sameFieldsAs(t2.getSchema());
            for (Schema.Field f : schema.getFields()) {
                Object v1 = t1.getField(f);
                Object v2 = t2.getField(f);
                // Each subfield is compared through the comparator with its own type, so nested
                // tuples and lists recurse.
                if (!comparator.compareValues(f.getCompleteDataType(), v1, v2) ) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Default map of CompareFunctors by data type.
     */
    public static final Map<DataType, CompareFunctor> DEFAULT_FUNCTOR_MAP;
    static {
        // A data type never put into this map has no functor here.
        Map<DataType, CompareFunctor> tmpMap = new EnumMap<DataType, CompareFunctor>(DataType.class);
        CompareFunctor naiveFunctor = new NaiveObjectCompareFunctor();

        // These types share one stateless instance that compares with equals.
        tmpMap.put(DataType.BOOL, naiveFunctor);
        tmpMap.put(DataType.BLOB, naiveFunctor);
        tmpMap.put(DataType.INT, naiveFunctor);
        tmpMap.put(DataType.LONG, naiveFunctor);
        tmpMap.put(DataType.STRING, naiveFunctor);
        tmpMap.put(DataType.TIMESTAMP, naiveFunctor);
        // Doubles are compared within a tolerance instead of with equals.
        tmpMap.put(DataType.DOUBLE, new DoubleCompareFunctor());
        tmpMap.put(DataType.LIST, new ListCompareFunctor());
        tmpMap.put(DataType.TUPLE, new TupleCompareFunctor());
        tmpMap.put(DataType.CAPTURE, new CompareFunctor() {
            @Override
            public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                    Object expected, Object actual) throws StreamBaseException {
                if (expected == actual) {
                    return true;
                }
                if (expected == null || actual == null) {
                    return false;
                }
                return expected.equals(actual);
            }
        });
        tmpMap.put(DataType.FUNCTION, new CompareFunctor() {
            @Override
            public boolean compareImpl(TupleComparator comparator, CompleteDataType cdt,
                    Object expected, Object actual) throws StreamBaseException {
                // Two values are equal only when both are Function instances and equals holds
                // between them.
                if (expected instanceof Function && actual instanceof Function) {
                    Function ef = (Function)expected;
                    Function af = (Function)actual;
                    return ef.equals(af);
                } else {
                    return false;
                }
            }
        });

        // The map is an unmodifiable view, so variants copy it into a new EnumMap before replacing
        // entries, as the block below does.
        DEFAULT_FUNCTOR_MAP = Collections.unmodifiableMap(tmpMap);
    }

    /**
     * The default registry, built from {@link #DEFAULT_FUNCTOR_MAP}.
     */
    @SuppressWarnings("unchecked")
    public static final DataType.Registry<CompareFunctor> DEFAULT_COMPARE_REGISTRY;
    static {
        // Static initializers run in textual order, so DEFAULT_FUNCTOR_MAP already exists here,
        // and this registry exists before the comparators below use it.
        DEFAULT_COMPARE_REGISTRY = new DataType.Registry<CompareFunctor>();
        DEFAULT_COMPARE_REGISTRY.register(DEFAULT_FUNCTOR_MAP);
        DEFAULT_COMPARE_REGISTRY.finishedRegistering();
    }

    public static final FieldBasedTupleComparator DEFAULT_COMPARATOR;
    public static final FieldBasedTupleComparator REGEX_COMPARATOR;
    public static final FieldBasedTupleComparator IGNORE_TIMESTAMP_COMPARATOR;
    static {
        // Copying into fresh EnumMaps leaves DEFAULT_FUNCTOR_MAP untouched. Each variant replaces
        // exactly one entry.
        Map<DataType, CompareFunctor> comparators = new EnumMap<DataType, CompareFunctor>(DEFAULT_FUNCTOR_MAP);
        comparators.put(DataType.STRING, new RegexCompareFunctor());

        Map<DataType, CompareFunctor> ignoreTimestampComparators = new EnumMap<DataType, CompareFunctor>(DEFAULT_FUNCTOR_MAP);
        ignoreTimestampComparators.put(DataType.TIMESTAMP, new IgnoreTimestampCompareFunctor());

        FieldBasedTupleComparator tempDefaultComparator = null;
        FieldBasedTupleComparator tempRegexComparator = null;
        FieldBasedTupleComparator tempIgnoreTimestampComparator = null;

        // No field names are passed, so verifyFieldNames is not run, and every comparator compares
        // all fields.
        try {
            tempDefaultComparator = new FieldBasedTupleComparator(DEFAULT_COMPARE_REGISTRY);
            tempRegexComparator = new FieldBasedTupleComparator(new DataType.Registry<CompareFunctor>(comparators));
            tempIgnoreTimestampComparator = new FieldBasedTupleComparator(new DataType.Registry<CompareFunctor>(ignoreTimestampComparators));
        } catch (StreamBaseException ex) {
            Msg.debug("We should never get here, because the default and regex comparators should be clean");
        } finally {
            // Assigning in finally gives each static final exactly one assignment whether or not a
            // constructor threw. If one constructor threw, that comparator and any created after
            // it stay null.
            DEFAULT_COMPARATOR = tempDefaultComparator;
            REGEX_COMPARATOR = tempRegexComparator;
            IGNORE_TIMESTAMP_COMPARATOR = tempIgnoreTimestampComparator;
        }
    }

    /**
     * Null means all fields. Otherwise it holds names checked by verifyFieldNames, which may be
     * dotted paths.
     */
    private final String[] fields;
    private final DataType.Registry<CompareFunctor> compareFieldRegistry;

    /**
     * Creates a tuple comparator for the specified field names. If the field names
     * is empty, all fields of a tuple are compared. The specified registry must contain
     * CompareFunctors for all possible data types that are part of the field names.
     * @param comparators the predefined comparators for the specified field types
     * @param fields the field names
     * @throws StreamBaseException if a field name is not valid
     */
    public FieldBasedTupleComparator(DataType.Registry<CompareFunctor> comparators, String... fields) throws StreamBaseException {
        // An empty array is stored as null, which compare and formatForErrorMessage treat as the
        // all-fields case.
        this.fields = Util.isEmpty(fields) ? null : fields;
        if (this.fields != null) {
            verifyFieldNames(this.fields);
        }
        this.compareFieldRegistry = comparators;
        this.compareFieldRegistry.finishedRegistering();
    }

    /**
     * Creates a Tuple comparator based on the specified field names by re-using
     * the compare field map from an existing TupleComparator.
     * @param baseComparator preconfigured FieldBasedTupleComparator whose data type comparators will be re-used
     * @param fields the field names
     * @throws StreamBaseException if a field name is not valid
     */
    public FieldBasedTupleComparator(FieldBasedTupleComparator baseComparator, String... fields) throws StreamBaseException {
        this.fields = Util.isEmpty(fields) ? null : fields;
        if (this.fields != null) {
            verifyFieldNames(this.fields);
        }
        // The registry reference is shared with the base comparator, so both use the same functor
        // objects.
        this.compareFieldRegistry = baseComparator.compareFieldRegistry;
    }

    private static void verifyFieldNames(String[] fields) throws StreamBaseException {
        for (String f : fields) {
            // A dotted name such as "quote.price" is checked part by part. The first name with an
            // invalid part raises the exception and stops the check.
            for (String part : Util.splitAtDots(f)) {
                if (!Util.isValidIdentifier(part)) {
                    throw new StreamBaseException(MessageFormat.format(
                            "\"{0}\" is not a valid field name", f));
                }
            }
        }
    }

    @Override
    public boolean compare(Tuple expected, Tuple actual) throws StreamBaseException {
        Schema schema1 = expected.getSchema();
        Schema schema2= actual.getSchema();
        Schema.Field[] fields1;
        Schema.Field[] fields2;
        // All-fields mode takes each schema's own field list. Named mode looks up the same names
        // in both schemas.
        if ( Util.isEmpty(fields)) {
            fields1 = schema1.getFields();
            fields2 = schema2.getFields();
        } else {
            fields1 = schema1.getFieldsByName(this.fields);
            fields2 = schema2.getFieldsByName(this.fields);
        }
        // Differing field counts mean the tuples are unequal, for example 3 fields in one tuple
        // against 4 in the other in all-fields mode.
        if (fields1.length != fields2.length) {
            return false;
        }
        // Fields are paired by position, not matched by name. In all-fields mode, two schemas with
        // the same types in the same order are therefore compared pairwise even if their field
        // names differ.
        for (int i=0; i< fields1.length; i++) {
            Schema.Field f1 = fields1[i];
            Schema.Field f2 = fields2[i];
            CompleteDataType cdt1 = f1.getCompleteDataType();
            CompleteDataType cdt2 = f2.getCompleteDataType();
            // Cheap test first.
            if (!cdt1.equalTypes(cdt2)) {
                return false;
            }
            // Each tuple is read with the Field object from its own schema, because f1 and f2
            // belong to different schemas.
            if (!compareValues(cdt1, expected.getField(f1), actual.getField(f2))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean compareValues(CompleteDataType cdt, Object expected, Object actual)
    throws StreamBaseException {
        // The functor receives this comparator, so nested list and tuple values come back through
        // this method with the same registry.
        return compareFieldRegistry.get(cdt).compare(this, cdt, expected, actual);
    }

    @Override
    public String formatForErrorMessage(Tuple t) {
        try {
            Tuple formatTuple;
            if (Util.isEmpty(this.fields)) {
                formatTuple = t;
            } else {
                // In this case we need to copy the wanted fields over to a narrower tuple.
                Schema s = t.getSchema();
                Schema.Field[] fields = s.getFieldsByName(this.fields);
                // An unnamed schema made of only the selected fields receives a copy of their
                // values, so the JSON shows just what is compared.
                Schema subSchema = new Schema(null, fields);
                formatTuple = subSchema.createTuple();
                new TupleCopier(s, subSchema, false).copyTuple(t, formatTuple);
            }
            return TupleJSONUtil.toJSONMapString(formatTuple);
        } catch (NullValueException ex) {
            return "<null tuple>";
        } catch (TupleException ex) {
            return "<invalid tuple>";
        } catch (StreamBaseException ex) {
            return "<invalid tuple>";
        }
    }
}
