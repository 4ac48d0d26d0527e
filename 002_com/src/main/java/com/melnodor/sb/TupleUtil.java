package com.melnodor.sb;

import com.melnodor.org.json.simple.JSONObject;
import com.melnodor.org.json.simple.JSONValue;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSV.FormatInfo;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility routines for use with the Tuple class.
 *
 * @see Tuple
 */
public final class TupleUtil {

    private TupleUtil() { /* nothing */ } // Class only provides static functions

    /**
     * Given a string, interpret it as one or more tuples, separated by semicolons.
     * Each tuple's field values are separated by a comma.
     * String values should be enclosed in double or
     * single quotes, and inner quotes preceded by a backslash. For example,
     * consider a 3-attribute tuple
     * <code>( int i, string s, blob b )</code>. Then
     * "1234,"ABCDef",0;5678,'abcdEF',0" describes two tuples.
     *
     * @param source - a string with tuple field values separated by commas, and tuples separated by semicolons
     * @return an array of tuples, each entry an array representing the field values
     * @throws TupleException if the string does not represent legitimate tuples
     */
    public static String[][] splitTupleString(String source) throws TupleException {
        /*
         * Goal: split the source string into tuples and fields.  Respect quotes
         * so that neither "," nor ";" inside them end a field or tuple, but (of
         * course) the closing quote isn't included in the field.
         */
        ArrayList<String[]> ret = new ArrayList<String[]>();
        // Fields collect here until a ';' or the end of input closes the tuple. Tuples need not
        // have the same number of fields.
        ArrayList<String> currentTuple = new ArrayList<String>();
        StringBuilder currentField = new StringBuilder(64);

        // Example: "1,'x;y';2" yields {{"1","x;y"},{"2"}}. Whitespace stays part of the field, and
        // an empty source yields one tuple holding one empty field.
        for (int pos = 0; pos < source.length(); pos++) {
            char c = source.charAt(pos);
            switch (c) {
            case ',':
                currentTuple.add(currentField.toString());
                currentField.setLength(0);
                break;  // loop will continue
            case ';':
                currentTuple.add(currentField.toString());
                currentField.setLength(0);
                ret.add(currentTuple.toArray(new String[currentTuple.size()]));
                currentTuple.clear();
                break;  // loop will continue
            // A quote may open anywhere in a field, and its contents join the text around it, so
            // ab"c,d"e gives the single field abc,de. The quote characters themselves are dropped,
            // and a quote of the other kind inside is plain text.
            case '"':
            case '\'':
                pos++;
                while (pos < source.length() && source.charAt(pos) != c) {
                    // A backslash makes the next character literal, including the closing quote or
                    // another backslash. The backslash itself is dropped.
                    if (source.charAt(pos) == '\\') {
                        pos++;
                        if (pos >= source.length()) {
                            throw new TupleException("Backslash character at the end of the string");
                        } // else fall through
                    }
                    currentField.append(source.charAt(pos));
                    pos++;
                } // loop will continue in outer loop
                // The inner loop stops on the closing quote, which the outer loop's increment then
                // skips. Reaching the end instead means no closing quote was found.
                if (pos == source.length()) {
                    throw new TupleException("Unterminated quoted string");
                }
                break;
            default:
                currentField.append(c);
            }
        }

        // Grab the last field and the last tuple
        currentTuple.add(currentField.toString());
        // Input ending in ';' still adds a final tuple with one empty field, so "a;" gives
        // {{"a"},{""}}.
        ret.add(currentTuple.toArray(new String[currentTuple.size()]));
        return ret.toArray(new String[ret.size()][]);
    }

    /**
     * Split a string into fields separated by the delimiter character.
     * Shortcut for a fast split, without respect for quoting.
     *
     * @param c delimiting character
     * @param str string to split
     * @return an Array of substrings, without delimiters.
     */
    public static String[] split(char c, String str) {
        // An empty string yields an empty array, while "," yields two empty strings.
        if (str.length() > 0) {
            ArrayList<String> list = new ArrayList<String>();
            int index;
            int nextIndex;
            // Empty fields are kept, including a trailing one: split(',', "a,,b,") gives {"a", "",
            // "b", ""}.
            for (index = 0; (nextIndex = str.indexOf(c, index)) != -1; index = nextIndex + 1) {
                list.add(str.substring(index, nextIndex));
            }
            // This adds the text after the last delimiter, or the whole string when there is none.
            list.add(str.substring(index));
            return list.toArray(new String[list.size()]);
        }

        return new String[0];
    }

    /**
     * Compares two tuples using the given list of field names (or all fields if
     * the list is null or empty), using direct equality for string comparison.
     */
    public static boolean tuplesEqual(Tuple a, Tuple b, String[] compareFieldNames) throws StreamBaseException {
        // A delta of 0.0 means double fields must be numerically equal.
        return tuplesEqual(a, b, 0.0, compareFieldNames);
    }

    /** Compares two tuples, using the given list of field names (or all fields if the list is null or empty),
     *  with the given double field delta value for double fields,
     *  using direct equality for string comparison.
     */
    public static boolean tuplesEqual(Tuple a, Tuple b, double deltaDoubles, String[] compareFieldNames) throws StreamBaseException {
        return tuplesCompare(a,b,deltaDoubles, false, compareFieldNames);
    }
    
    /** Compares two tuples, using the given list of field names (or all fields if the list is null or empty),
     *  with the given double field delta value for double fields,
     *  using direct equality for string comparison, unless useRegexCompare is true, in which case the
     *  string values of a are used as patterns (DOTALL, MULTILINE) that must be found in the values of b.
     */
    public static boolean tuplesCompare(Tuple a, Tuple b, double deltaDoubles, boolean useRegexCompare,
            String[] compareFieldNames) throws StreamBaseException {

        Schema.Field[] afields;
        Schema.Field[] bfields;

        // Fields of a and b are paired by index below, so both arrays must list corresponding
        // fields in the same order.
        if (compareFieldNames == null || compareFieldNames.length == 0) {
            afields = a.getSchema().getFields();
            bfields = b.getSchema().getFields();
        } else {
            afields = a.getSchema().getFieldsByName(compareFieldNames);
            bfields = b.getSchema().getFieldsByName(compareFieldNames);
        }

        int aFieldCount = afields.length;
        // Tuples with differing field counts never match, and no field is compared.
        if (afields.length != bfields.length) {
            return false;
        }

        for (int i = 0; i < aFieldCount; i++) {
            Schema.Field afield = afields[i];
            Schema.Field bfield = bfields[i];
            
            Object aval = a.getField(afield);
            Object bval = b.getField(bfield);

            // A field that is null in both tuples counts as equal and falls through all three
            // branches.
            if (aval == null && bval != null) {
                //test for null value in a, but not in b
                return false;
            } else if (aval != null && bval == null) {
                //test for null value in b, but not in a
                return false;
            } else if (aval != null && bval != null) {
                DataType aDataType = afield.getDataType();
                DataType bDataType = bfield.getDataType();
                // The delta applies only when both fields are DOUBLE; a DOUBLE paired with another
                // type falls to equals below. Example: with delta 0.01, 1.005 and 1.01 match, but
                // 1.0 and 1.02 do not.
                if (aDataType == DataType.DOUBLE && bDataType == DataType.DOUBLE) {
                    /* Test for double values in range */
                    if (Math.abs(((Double)aval).doubleValue() - ((Double)bval).doubleValue()) > deltaDoubles) {
                        return false;
                    }
                } else if (aDataType == DataType.STRING && bDataType == DataType.STRING) {
                    //test for string value if either string value fails to match
                    if (useRegexCompare){
                        // The pattern comes from a and is searched for in b, so the comparison is
                        // not symmetric. find() accepts a match anywhere, so pattern ab matches
                        // xaby. A malformed pattern throws the unchecked PatternSyntaxException.
                        Pattern p = Pattern.compile((String)aval, Pattern.DOTALL | Pattern.MULTILINE);
                        Matcher match = p.matcher((String)bval);
                        if (!match.find()){
                            return false;
                        }
                    } else if (!aval.equals(bval)){
                        return false;
                    }
                } else {
                    /* Test for value/reference equality */
                    if (!aval.equals(bval)) {
                        //test for value in a, but not same as in b
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Compare the list of tuples alist with the list blist for equality.  The sets are equal if every tuple
     * in alist has a one-to-one match to a tuple in blist and vice versa.
     */
    public static boolean tupleListsEqual(List<Tuple> alist, List<Tuple> blist) {
        // Sizes must agree first, because the loop below only proves that every tuple in a found a
        // distinct partner in b.
        if(alist.size() != blist.size()) {
            return false;
        }

        // toArray gives fresh arrays, so nulling matched entries in b leaves blist itself
        // untouched.
        Object[] a = alist.toArray();
        Object[] b = blist.toArray();

        for(int i = 0; i < a.length; ++i) {
            Tuple ai = (Tuple)a[i];
            boolean match = false;
            for(int j = 0; j < b.length; ++j) {
                // Stopping at the first partner means one tuple from a consumes at most one tuple
                // from b.
                if (match) break;

                Tuple bj = (Tuple)b[j];
                // A StreamBaseException from the comparison counts as no match rather than failing
                // the whole call.
                try {
                    if(bj != null && TupleUtil.tuplesEqual(ai, bj, null)) {
                        match = true;
                        // Consuming the matched tuple means duplicates must occur equally often in
                        // both lists: {x,x} against {x,y} fails.
                        b[j] = null;
                    }
                } catch(StreamBaseException e) {
                    // ignore
                }
            }
            if(!match) {
                return false;
            }
        }
        return true;
    }


    /**
     * One action per data type fills a single field, and randomTuple dispatches on the field's
     * type.
     */
    private static abstract class RandomTupleAction
    implements Registry.Functor {
        public abstract void setRandom(Schema.Field f, Tuple tuple,
                boolean randomStringSizes, int blobFieldSize,
                Random random) throws TupleException, StreamBaseException;
    }

    private static final Registry<RandomTupleAction> randomTupleActions =
        new Registry<RandomTupleAction>();

    static {
        randomTupleActions.register(DataType.BOOL, new RandomTupleAction() {
                @Override
                public void setRandom(Field f, Tuple tuple,
                        boolean randomStringSizes, int blobFieldSize,
                        Random random)
                throws TupleException {
                    tuple.setField(f, Boolean.valueOf(random.nextBoolean()));
                }
        });
        randomTupleActions.register(DataType.DOUBLE, new RandomTupleAction() {
            @Override
            public void setRandom(Field f, Tuple tuple,
                    boolean randomStringSizes, int blobFieldSize,
                    Random random)
            throws TupleException {
                tuple.setField(f, Double.valueOf(random.nextDouble()));
            }
        });
        randomTupleActions.register(DataType.INT, new RandomTupleAction() {
            @Override
            public void setRandom(Field f, Tuple tuple,
                    boolean randomStringSizes, int blobFieldSize,
                    Random random)
            throws TupleException {
                tuple.setField(f, Integer.valueOf(random.nextInt()));
            }
        });
        randomTupleActions.register(DataType.LONG, new RandomTupleAction() {
            @Override
            public void setRandom(Field f, Tuple tuple,
                    boolean randomStringSizes, int blobFieldSize,
                    Random random)
            throws TupleException {
                tuple.setField(f, Long.valueOf(random.nextLong()));
            }
        });
        randomTupleActions.register(DataType.STRING, new RandomTupleAction() {
            @Override
            public void setRandom(Field f, Tuple tuple,
                    boolean randomStringSizes, int blobFieldSize,
                    Random random)
            throws TupleException {
                int size;
                // Unbounded string fields (size -1) get up to blobFieldSize characters.
                final int maxSize = f.getSize() >= 0 ? f.getSize() : blobFieldSize;
                if (randomStringSizes) {
                    // The bound of nextInt is exclusive, so the +1 allows the full schema size: a
                    // size-10 field gets 0 to 10 characters.
                    size = random.nextInt(maxSize + 1);
                } else {
                    size = maxSize;
                }
                tuple.setField(f, Util.randomString(size, random));
            }
        });
        randomTupleActions.register(
            DataType.TIMESTAMP, new RandomTupleAction() {
                @Override
                public void setRandom(Field f, Tuple tuple,
                        boolean randomStringSizes, int blobFieldSize,
                        Random random)
                throws TupleException {
                    // Timestamps are filled from a random long through the generic setField, the
                    // same draw as LONG.
                    tuple.setField(f, Long.valueOf(random.nextLong()));
                }
        });
        randomTupleActions.register(DataType.BLOB, new RandomTupleAction() {
            @Override
            public void setRandom(Field f, Tuple tuple,
                    boolean randomStringSizes, int blobFieldSize,
                    Random random)
            throws TupleException {
                // Every blob gets exactly blobFieldSize bytes regardless of schema. A negative
                // value throws NegativeArraySizeException.
                byte[] bytes = new byte[blobFieldSize];
                random.nextBytes(bytes);
                tuple.setField(f, bytes);
            }
        });
        randomTupleActions.register(DataType.TUPLE, new RandomTupleAction() {
            @Override
            public void setRandom(Field f, Tuple tuple,
                    boolean randomStringSizes, int blobFieldSize,
                    Random random)
            throws StreamBaseException {
                // A nested tuple is created from the field's own schema and filled recursively
                // with the same settings.
                Tuple nestedTuple = f.getSchema().createTuple();
                tuple.setField(f, randomTuple(random, nestedTuple,
                    randomStringSizes, blobFieldSize));
            }
        });
        randomTupleActions.finishedRegistering();
    }

    /**
     * Fills in a tuple's fields with random values according to its schema.
     *
     * @param random    is the random generator
     * @param tuple     is the tuple to fill in
     * @param randomStringSizes is true to generate strings with random sizes
     *                  (up to the full schema size)
     * @param blobFieldSize is the number of random bytes to use for blobs
     * @return the supplied tuple, with each field randomly populated
     * @throws StreamBaseException
     */
    public static Tuple randomTuple(Random random, Tuple tuple,
            boolean randomStringSizes, int blobFieldSize)
    throws StreamBaseException {
        // Every field gets a value and none is left null. Values are drawn from random in schema
        // field order.
        Schema.Field[] fields = tuple.getSchema().getFields();
        for (Field f : fields) {
            randomTupleActions.get(f.getDataType())
                .setRandom(f, tuple, randomStringSizes, blobFieldSize, random);
        }
        return tuple;
    }


    /**
     * Functor class to allow setTuple to work.
     * DataType must match the subclass type.
     */
    private abstract static class SetField
    implements Registry.Functor {
        /**
         * To be implemented by subclasses to call the Tuple's suitably typed
         * setter.
         */
        abstract void setField(Tuple tuple, Schema.Field field, JSONObject jo)
            throws NullValueException, TupleException, StreamBaseException;
    }

    /** Registry object for the subclasses of setField. */
    private static DataType.Registry<SetField> setField;

    static {
        setField = new Registry<SetField>();
        setField.register(DataType.BLOB, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws NullValueException, TupleException {
                // BLOB values travel in JSON as strings, which toJSONObject writes with asString.
                tuple.setBlobBuffer(field, ByteArrayView.makeView(
                    Util.stringToBytes((String) jo.get(field.getName()))));
            }
        });
        setField.register(DataType.BOOL, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws NullValueException, TupleException {
                // Each setter casts the raw JSON value, so a value of the wrong JSON type, such as
                // a string for a BOOL field, throws ClassCastException.
                tuple.setBoolean(field,
                    ((Boolean) jo.get(field.getName())).booleanValue());
            }
        });
        setField.register(DataType.DOUBLE, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws NullValueException, TupleException {
                // The value must have parsed as Double. A literal without a fraction or exponent,
                // such as 3, parses as Long and fails this cast.
                tuple.setDouble(field,
                    ((Double) jo.get(field.getName())).doubleValue());
            }
        });
        // Values outside the int range wrap in the narrowing cast: 4294967297 becomes 1.
        setField.register(DataType.INT, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws NullValueException, TupleException {
                // JSON integers are parsed as Long
                tuple.setInt(field,
                    (int) ((Long) jo.get(field.getName())).longValue());
            }
        });
        setField.register(DataType.LONG, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws NullValueException, TupleException {
                tuple.setLong(field,
                    ((Long) jo.get(field.getName())).longValue());
            }
        });
        setField.register(DataType.STRING, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws NullValueException, TupleException {
                tuple.setString(field, (String) jo.get(field.getName()));
            }
        });
        setField.register(DataType.TIMESTAMP, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws StreamBaseException {
                // Timestamps arrive as strings, the same form toJSONObject produces with
                // Timestamp.toString.
                tuple.setTimestamp(field,
                    Timestamp.fromString((String) jo.get(field.getName())));
            }
        });
        setField.register(DataType.TUPLE, new SetField() {
            @Override
            void setField(Tuple tuple, Field field, JSONObject jo)
            throws StreamBaseException {
                // The nested value must be a JSON object. It fills a fresh tuple of the field's
                // schema, which is then stored.
                Tuple nestedTuple = field.getSchema().createTuple();
                setTuple(nestedTuple, (JSONObject) jo.get(field.getName()));
                tuple.setTuple(field, nestedTuple);
            }
        });
        setField.finishedRegistering();
    }

    /**
     * Sets values from JSONObject to the tuples.
     * The name key for each field and the field type is used to get the
     * <code>JSONObject</code>, which is used to set the corresponding field
     * in the tuple.
     *
     * @param tuple the Tuple to build
     * @param object to retrieve field values from
     * @throws StreamBaseException if something is wrong
     */
    public static void setTuple(Tuple tuple, JSONObject object)
    throws StreamBaseException {
        // Keys that are missing or hold JSON null leave the field as it was instead of setting it
        // to null. Keys with no matching field are ignored.
        for (Field field : tuple.getSchema().getFields()) {
            Object obj = object.get(field.getName());
            if (obj != null) {
                setField.get(field.getDataType())
                    .setField(tuple, field, object);
            }
        }
    }

    /**
     * Parse a JSON formatted String and set Tuple fields accordingly.
     * Fields with no value in <code>JSONString</code> are left unchanged.
     *
     * @param tuple the Tuple to populate with values from <code>JSONString</code>
     * @param JSONString to a JSON formatted Object text
     * @throws StreamBaseException if something is wrong
     */
    public static void setTupleFromJSON(Tuple tuple, String JSONString) throws StreamBaseException {
        // The text must hold a JSON object at top level; an array or bare value fails the cast.
        setTuple(tuple, (JSONObject)JSONValue.parse(JSONString));
    }

    /**
     * Functor class to allow toJSONObject to work.
     */
    private static class ToJSONCompatibleObject
    implements Registry.Functor {
        /**
         * To be implemented by subclasses to call the Tuple's suitably typed
         * getter.
         */
        Object toJSONCompatibleObject(Tuple tuple, Schema.Field field)
            throws NullValueException, TupleException, StreamBaseException {
            return tuple.getField(field);
        }
    }

    /** Registry for the subclasses of ToJSONCompatibleObject. */
    private static Registry<ToJSONCompatibleObject> toJSONCompatibleObject;

    static {
        // BOOL, LONG, DOUBLE and STRING values are used as they are
        toJSONCompatibleObject = new Registry<ToJSONCompatibleObject>(
                new ToJSONCompatibleObject(), DataType.BOOL, DataType.LONG,
                DataType.DOUBLE, DataType.STRING);
        toJSONCompatibleObject.register(DataType.BLOB, new ToJSONCompatibleObject() {
            @Override
            Object toJSONCompatibleObject(Tuple tuple, Field field)
            throws NullValueException, TupleException {
                return tuple.getBlobBuffer(field).asString();
            }
        });
        toJSONCompatibleObject.register(DataType.INT, new ToJSONCompatibleObject() {
            @Override
            Object toJSONCompatibleObject(Tuple tuple, Field field)
            throws NullValueException, TupleException {
                // INT is widened to Long so the value has the type that the INT setter in setTuple
                // casts to after parsing.
                return Long.valueOf(tuple.getInt(field));
            }
        });
        toJSONCompatibleObject.register(DataType.TIMESTAMP, new ToJSONCompatibleObject() {
            @Override
            Object toJSONCompatibleObject(Tuple tuple, Field field)
            throws NullValueException, TupleException {
                // The timestamp is written as a string so setTuple can read it back through
                // Timestamp.fromString.
                return tuple.getTimestamp(field).toString();
            }
        });
        toJSONCompatibleObject.register(DataType.TUPLE, new ToJSONCompatibleObject() {
            @Override
            Object toJSONCompatibleObject(Tuple tuple, Field field)
            throws NullValueException, TupleException, StreamBaseException {
                // Nested tuples become nested JSONObjects, recursively.
                return toJSONObject(tuple.getTuple(field));
            }
        });
        toJSONCompatibleObject.finishedRegistering();
    }

    /**
     * Returns a representation of the tuple as a JSONObject.
     * Limited to schemas containing BLOB, BOOL,
     * DOUBLE, INT, LONG, STRING TIMESTAMP or TUPLE fields.
     * Fields whose value is null get no key in the JSONObject.
     *
     * @param tuple to return an JSONObject representation for
     * @return a JSONObject representing the tuple.
     * @throws StreamBaseException if something went wrong
     */
    public static JSONObject toJSONObject(Tuple tuple)
    throws NullValueException, TupleException, StreamBaseException {
        JSONObject jo = new JSONObject();

        for (Field field: tuple.getSchema().getFields()) {
            // Null fields are skipped, so reading the result back with setTuple leaves those
            // fields unchanged instead of nulling them.
            if (!tuple.isNull(field)) {
                jo.put(field.getName(),
                    toJSONCompatibleObject.get(field.getDataType())
                        .toJSONCompatibleObject(tuple, field));
            }
        }
        return jo;
    }

    /**
     * Returns a representation of the tuple as a JSON formatted String.
     *
     * @param tuple to return an JSON string representation for
     * @return a string JSON representation of the tuple
     * @throws StreamBaseException if something went wrong
     */
    public static String toJSONString(Tuple tuple)
    throws NullValueException, TupleException, StreamBaseException {
        return toJSONObject(tuple).toString();
    }

    /**
     * Functor class to allow setField to work.
     */
    private static class FieldSetter
    implements Registry.Functor {
        /**
         * To be implemented by subclasses to call the Tuple's suitably typed
         * setter.
         */
        void setField(Tuple tuple, Schema.Field field, String value,
            CSV.FormatInfo csvFormat)
        throws TupleException {
            // By default the tuple converts the string itself according to the field's type.
            tuple.setField(field, value);
        }
    }

    /** Registry for the subclasses of FieldSetter. */
    private static final Registry<FieldSetter> fieldSetter;

    static {
        fieldSetter = new Registry<FieldSetter>(
                new FieldSetter(), DataType.BOOL, DataType.INT,
                DataType.LONG, DataType.DOUBLE, DataType.STRING,
                DataType.BLOB);
        fieldSetter.register(DataType.TIMESTAMP, new FieldSetter() {
            @Override
            void setField(Tuple t, Field f, String s, FormatInfo csvFormat)
            throws TupleException {
                try {
                    // When the CSV date format cannot parse the text, it goes to the generic
                    // string setter as a second attempt rather than failing on the ParseException.
                    t.setTimestamp(f, new Timestamp(
                        csvFormat.getDateFormat().parse(s)));
                } catch (ParseException pe) {
                    t.setField(f, s);
                }
            }
        });
        fieldSetter.register(DataType.TUPLE, new FieldSetter() {
            @Override
            void setField(Tuple t, Field f, String s, FormatInfo csvFormat)
            throws TupleException {
                try {
                    Tuple inner = f.getSchema().createTuple();
                    // A nested tuple is itself one CSV line in the same format, parsed into a
                    // fresh tuple of the field's schema. Parse errors are wrapped, so callers see
                    // only TupleException.
                    CSV.readCSVLine(s, csvFormat, inner);
                    t.setTuple(f, inner);
                } catch (CSVParseException e) {
                    throw new TupleException(e);
                }
            }
        });
        fieldSetter.register(DataType.LIST, new FieldSetter() {
            @Override
            void setField(Tuple t, Field f, String s, FormatInfo csvFormat)
            throws TupleException {
                t.setList(f, parseList(f.getElementType(), s, csvFormat));
            }
        });
        fieldSetter.register(DataType.FUNCTION, new FieldSetter() {
            @Override
            void setField(Tuple t, Field f, String s, FormatInfo csvFormat)
            throws TupleException {
                // Function values are written as their JSON form.
                try {
                    t.setFunction(f, TupleJSONUtil.readFunctionFromJSON(f.getCompleteDataType(), s, true));
                } catch (TupleException e) {
                    throw e;
                } catch (StreamBaseException e) {
                    throw new TupleException(e);
                }
            }
        });
        fieldSetter.register(DataType.CAPTURE, new FieldSetter() {
            @Override
            void setField(Tuple t, Field f, String s, FormatInfo csvFormat)
            throws TupleException {
                throw new TupleException(Msg.format("Capture field {0} cannot be set from text", f.getName()));
            }
        });
        fieldSetter.finishedRegistering();
    }

    /**
     * Parses the text of a list, as {@link Tuple.DefaultTupleFormatter#formatList} writes it:
     * the list open character, the elements as a CSV line, the list close character. Elements
     * equal to the null string are null; tuple and list elements are parsed the same way.
     */
    private static List<Object> parseList(CompleteDataType elementType, String s, FormatInfo csvFormat)
    throws TupleException {
        String text = s.trim();
        if (text.length() < 2 || text.charAt(0) != csvFormat.getListOpenChar()
                || text.charAt(text.length() - 1) != csvFormat.getListCloseChar()) {
            throw new TupleException(Msg.format("List value must be enclosed in {0} and {1}: {2}",
                    csvFormat.getListOpenChar(), csvFormat.getListCloseChar(), s));
        }
        List<Object> ret = new ArrayList<Object>();
        String inner = text.substring(1, text.length() - 1);
        if (inner.trim().length() == 0) {
            return ret;
        }
        String[] elements;
        try {
            elements = CSV.readCSVLine(inner, csvFormat.getQuoteChar(), csvFormat.getDelimChar());
        } catch (CSVParseException e) {
            throw new TupleException(e);
        }
        String nullString = csvFormat.getNullString() != null ? csvFormat.getNullString() : Tuple.NULL_STRING;
        Schema elementSchema = new Schema(null, new Field("e", elementType));
        for (String e : elements) {
            if (e.equals(nullString)) {
                ret.add(null);
            } else {
                // Each element is read as the single field of a one-field tuple of the element
                // type, so elements convert exactly like fields.
                Tuple holder = elementSchema.createTuple();
                setField(holder, elementSchema.getField(0), e, csvFormat);
                ret.add(holder.getField(0));
            }
        }
        return ret;
    }
    
    /**
     * Set the given field in the tuple to value, converting it if necessary
     * using the field's data type. No need to clear the tuple.
     *
     * @param tuple is the tuple to update
     * @param field is the Field in the tuple to set
     * @param value is the value to set in the field, as a String
     * @param csvFormat The format info containing the null string
     * @throws TupleException if the tuple cannot be updated
     */
    public static void setField(Tuple tuple, Schema.Field field, CharSequence value,
            CSV.FormatInfo csvFormat)
    throws TupleException {
        // The null string is checked before any type conversion, so it wins even for STRING
        // fields: with null string "null", the text null becomes a null field, not the word. value
        // must not be null.
        final String text = value.toString();
        if (text.equals(csvFormat.getNullString())) {
            tuple.setNull(field);
        } else {
            fieldSetter.get(field.getDataType())
                .setField(tuple, field, text, csvFormat);
        }
    }

    /**
     * Set the given field in the tuple to value, converting it if necessary
     * using the field's data type. No need to clear the tuple.
     *
     * @param tuple is the tuple to update
     * @param field is the Field in the tuple to set
     * @param value is the value to set in the field, as a String
     * @param nullString is the string representation of the null value
     * @throws TupleException if the tuple cannot be updated
     */
    public static void setField(Tuple tuple, Schema.Field field, String value,
            String nullString)
    throws TupleException {
        // This wraps nullString in a FormatInfo built with '"' and ',', for callers that have only
        // a null string.
        setField(tuple, field, value,
            new FormatInfo('"', ',', nullString, null));
    }

    /**
     * Sets a timestamp field from the raw value of a {@link Timestamp} ({@link Timestamp#getValue()});
     * {@link Tuple#NULL_TIMESTAMP} sets the field to null.
     */
    public static void setTimestamp(Tuple tuple, Schema.Field field, long rawValue) throws TupleException {
        if (rawValue == Tuple.NULL_TIMESTAMP) {
            tuple.setNull(field);
        } else {
            tuple.setTimestamp(field, rawValue);
        }
    }

    /**
     * Formats some field values its own way, for a debugger view.
     */
    public interface DebuggerFieldFormatter {
        /**
         * @return the text for the value, or null to format it the default way
         */
        String formatFieldValue(Schema.Field field, Object fieldValue, FormatInfo format, boolean verbose,
                boolean showTupleId, String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings);
    }

    /**
     * Appends the tuple's fields as one CSV line, or with verbose as "(name=value,...)".
     *
     * @param quoteNullStrings whether a string equal to the null string is quoted, to tell it
     *        from a null field
     */
    public static void appendString(Tuple tuple, StringBuilder out, FormatInfo format, boolean verbose,
            boolean showTupleId, String nullString, boolean quoteNullStrings) throws TupleException {
        if (verbose) {
            out.append('(');
        }
        if (showTupleId) {
            out.append("tupleid=").append(tuple.getTupleId());
        }
        Schema schema = tuple.getSchema();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            if (showTupleId && i == 0) {
                out.append(format.getDelimChar());
            }
            appendStringForField(tuple, schema, i, out, null, format, verbose, showTupleId, nullString, false,
                    quoteNullStrings);
        }
        if (verbose) {
            out.append(')');
        }
    }

    /**
     * Appends one field of the tuple, preceded by the delimiter unless it is the first field, and
     * with verbose by its name and '='.
     *
     * @param formatter formats the value if it returns text for it; may be null
     * @param hexEncodeBlobs whether blobs are written as hex digits
     */
    public static void appendStringForField(Tuple tuple, Schema schema, int fieldIndex, StringBuilder out,
            DebuggerFieldFormatter formatter, FormatInfo format, boolean verbose, boolean showTupleId,
            String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) throws TupleException {
        Schema.Field f = schema.getField(fieldIndex);
        char delim = format.getDelimChar();
        char quote = format.getQuoteChar();
        if (fieldIndex > 0) {
            out.append(delim);
        }
        if (verbose) {
            CSV.writeField(out, delim, quote, false, f.getName());
            out.append('=');
        }
        Object value = tuple.getField(f);
        String custom = formatter == null ? null
                : formatter.formatFieldValue(f, value, format, verbose, showTupleId, nullString, hexEncodeBlobs,
                        quoteNullStrings);
        if (custom != null) {
            CSV.writeField(out, delim, quote, false, custom);
        } else if (value == null) {
            CSV.writeField(out, delim, quote, false, nullString);
        } else if (f.getDataType() == DataType.STRING) {
            String text = (String) value;
            boolean needQuote = verbose || (quoteNullStrings && text.equals(nullString));
            CSV.writeField(out, delim, quote, needQuote, text);
        } else if (hexEncodeBlobs && f.getDataType() == DataType.BLOB) {
            ByteArrayView b = (ByteArrayView) value;
            out.append(Util.toHexString(b.array(), b.offset(), b.length()));
        } else {
            CSV.writeField(out, delim, quote, false,
                    TypeRegistries.toString(tuple, f, delim, quote, verbose, showTupleId, nullString));
        }
    }
}
