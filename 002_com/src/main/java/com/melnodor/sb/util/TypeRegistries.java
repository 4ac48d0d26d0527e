/*
 * Keeps one accessor object per data type that writes, reads, formats, converts and prints a tuple
 * field of that type, and offers static entry points that choose the accessor from the field's
 * data type. The static initializer fills one shared registry with anonymous accessors for eleven
 * types and then calls finishedRegistering, so every lookup runs after all registrations. Each
 * public method ends in the same step: accessorRegistry.get(f.getDataType()), then delegation to
 * the accessor. Writers accept several Java forms per type, coerce them, and report bad input as
 * TupleException. Readers return null for a null field instead of calling the typed getter.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.Date;
import java.util.List;

/**
 * The helper functions that work on data types and field accessors.
 */
public class TypeRegistries
{
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private TypeRegistries()
    {
    }

    /**
     * Each registered instance handles exactly one data type. The registry is typed on this class
     * so that get returns it without a cast.
     */
    private abstract static class FieldAccessor implements DataType.Registry.Functor
    {
        /**
         * Stores value into field, coercing it from any form the type accepts. The int result is
         * passed back unchanged by setTupleField; only the STRING accessor returns something other
         * than 0.
         */
        public abstract int setField(Tuple t, Schema.Field field, Object value, boolean truncateStrings)
                    throws NullValueException, TupleException;

        public abstract Object getField(Tuple t, Schema.Field field) throws NullValueException, TupleException;

        /**
         * Default used by the scalar types. It ignores every formatting argument and prints the
         * field's own toString. TUPLE, CAPTURE and LIST override it so that the options reach
         * nested values.
         */
        public String toString(Tuple t, Schema.Field field, char delimiter, char quoteChar, boolean verbose, boolean showTupleId, String nullString)
                     throws TupleException
        {
            return t.getField(field).toString();
        }

        /**
         * Passes the field value, null included, to the type-specific method of formatter.
         */
        public abstract CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                    throws TupleException;

        /**
         * Converts value to the Java class that getField returns for this type, without touching
         * any tuple. The public swizzleToType already maps null and "null" to null, so
         * implementations never see them.
         */
        public abstract Object swizzleToType(Schema.Field f, Object value) throws TupleException;
    }

    /**
     * Shared static state, filled only in the static block below. Adding a data type means
     * registering another accessor there, before finishedRegistering.
     */
    private static DataType.Registry<FieldAccessor> accessorRegistry = new DataType.Registry<FieldAccessor>();

    static
    {
        // BOOL accepts a Boolean or any object whose lowercased toString is one of four true or
        // four false words. For example "T" becomes "t" and sets true, and "2" throws
        // TupleException.
        accessorRegistry.register(DataType.BOOL,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws NullValueException, TupleException
            {
                if (value instanceof Boolean)
                {
                    t.setBoolean(field, ((Boolean) value).booleanValue());
                }
                else
                {
                    // Lowercasing makes the match case-insensitive, so "YES" and "False" are
                    // accepted. A null value fails the instanceof test and reaches this toString
                    // call, which throws NullPointerException.
                    String lowerCased = value.toString().toLowerCase();
                    if ("true".equals(lowerCased) || "yes".equals(lowerCased) || "1".equals(lowerCased) || "t".equals(lowerCased) )
                    {
                        t.setBoolean(field, true);
                    }
                    else if ("false".equals(lowerCased) || "no".equals(lowerCased) || "0".equals(lowerCased) || "f".equals(lowerCased) )
                    {
                        t.setBoolean(field, false);
                    }
                    else
                    {
                        throw new TupleException("Invalid boolean value " + Util.quote(value));
                    }
                }
                return 0;
            }

            // isNull is checked first so that a null field yields Java null rather than a value
            // from getBoolean.
            public Boolean getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getBoolean(field);
                }

            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatBool(getField(t, field));
            }

            // Matches strings through Util.isTrueString and Util.isFalseString instead of the
            // literal lists that setField uses. The two paths therefore agree only as far as those
            // helpers agree with the lists.
            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Boolean)
                {
                    return (Boolean)value;
                }

                String lowerCased = value.toString().toLowerCase();
                if (Util.isTrueString(lowerCased))
                {
                    return Boolean.TRUE;
                }
                if (Util.isFalseString(lowerCased))
                {
                    return Boolean.FALSE;
                }

                throw new TupleException("Invalid boolean value: " + Util.quote(value.toString()));
            }
        });

        // DOUBLE accepts any Number through doubleValue, for example an Integer 7 becomes 7.0, or
        // otherwise the result of Double.parseDouble on value's text.
        accessorRegistry.register(DataType.DOUBLE,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws NullValueException, TupleException
            {
                if (value instanceof Number)
                {
                    t.setDouble(field, ((Number) value).doubleValue());
                }
                else
                {
                    try
                    {
                        t.setDouble(field, Double.parseDouble(value.toString()));
                    }
                    catch (NumberFormatException e)
                    {
                        // Only the parser's message is kept; the NumberFormatException is not
                        // attached as the cause, unlike in swizzleToType below.
                        throw new TupleException("unable to convert into an double: "+e.getMessage());
                    }
                }
                return 0;
            }

            public Double getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getDouble(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatDouble(getField(t, field));
            }

            // Returns a Double for both Number and parsed text, for example "2.5" becomes 2.5.
            // Unparsable text becomes a TupleException with the parse error as its cause.
            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Number)
                {
                    return new Double(((Number) value).doubleValue());
                }
                try
                {
                    return Double.parseDouble(value.toString());
                }
                catch (NumberFormatException e)
                {
                    throw new TupleException("unable to convert into an double", e);
                }
            }
        });


        // INT narrows any Number with intValue, so a Double 3.9 is stored as 3. Text must be a
        // plain integer for Integer.parseInt: "42" works, while "42.0" throws and becomes a
        // TupleException.
        accessorRegistry.register(DataType.INT,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws NullValueException, TupleException
            {
                if (value instanceof Number)
                {
                    t.setInt(field, ((Number)value).intValue());
                }
                else
                {
                    try
                    {
                        t.setInt(field, Integer.parseInt(value.toString()));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new TupleException("unable to convert into an integer: "+e.getMessage());
                    }
                }
                return 0;
            }

            public Integer getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getInt(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatInt(getField(t, field));
            }

            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Number)
                {
                    // Same narrowing as setField: a Long 4294967301 (2^32 + 5) keeps only its low
                    // 32 bits and becomes 5.
                    return new Integer(((Number)value).intValue());
                }
                try
                {
                    return Integer.parseInt(value.toString());
                }
                catch (NumberFormatException e)
                {
                    throw new TupleException("unable to convert into an integer", e);
                }
            }
        });

        // LONG takes any Number through longValue. Text first goes through Util.stripTrailingL and
        // then Long.parseLong, so the text that is parsed is whatever that helper returns.
        accessorRegistry.register(DataType.LONG,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws NullValueException, TupleException
            {
                if (value instanceof Number)
                {
                    t.setLong(field, ((Number)value).longValue());
                }
                else
                {
                    try
                    {
                        t.setLong(field, Long.parseLong(Util.stripTrailingL(value.toString())));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new TupleException("unable to convert into a long: "+e.getMessage());
                    }
                }
                return 0;
            }

            public Long getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getLong(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatLong(getField(t, field));
            }

            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Number)
                {
                    return new Long(((Number)value).longValue());
                }
                try
                {
                    // Uses the same text path as setField so that both methods accept the same
                    // strings.
                    return Long.parseLong(Util.stripTrailingL(value.toString()));
                }
                catch (NumberFormatException e)
                {
                    throw new TupleException("unable to convert into a long: ", e);
                }
            }
        });

        // STRING passes truncateStrings on to the tuple and returns the tuple setter's result. It
        // is the only accessor that uses either one. Raw byte[] and ByteArrayView values go to
        // their own setters without being decoded here; any other object is stored as its
        // toString.
        accessorRegistry.register(DataType.STRING,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean truncateStrings) throws NullValueException, TupleException
            {
                if (value instanceof byte[])
                {
                    return t.setStringBytes(field,(byte[])value,truncateStrings);
                }
                else if (value instanceof ByteArrayView)
                {
                    return t.setStringBuffer(field,(ByteArrayView)value,truncateStrings);
                }
                else
                {
                    return t.setString(field, value.toString(),truncateStrings);
                }
            }

            public String getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getString(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatString(getField(t, field));
            }

            // Unlike setField, byte[] is decoded here through Util.bytesToString because the
            // result must be a String. A ByteArrayView falls through to its own toString.
            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof byte[])
                {
                    return Util.bytesToString((byte[])value);
                }
                return value.toString();
            }
        });

        // TIMESTAMP tries the forms in this order: Timestamp as is, Date wrapped in a new
        // Timestamp, Number passed as a double to Timestamp.secs with 1L, and finally
        // Timestamp.fromString on the text.
        accessorRegistry.register(DataType.TIMESTAMP,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws TupleException
            {
                if (value instanceof Timestamp)
                {
                    t.setTimestamp(field,(Timestamp)value);
                }
                else if (value instanceof Date)
                {
                    t.setTimestamp(field,new Timestamp((Date)value));
                }
                else if (value instanceof Number)
                {
                    t.setTimestamp(field, Timestamp.secs(1L, ((Number)value).doubleValue()));
                }
                else
                {
                    try
                    {
                        t.setTimestamp(field,Timestamp.fromString(value.toString()));
                    }
                    catch (StreamBaseException e)
                    {
                        // fromString reports bad text as StreamBaseException, and this wraps it so
                        // that the method's TupleException contract holds.
                        throw new TupleException(e);
                    }
                }
                return 0;
            }

            public Timestamp getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getTimestamp(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatTimestamp(getField(t, field));
            }

            // Accepts the same forms in the same order as setField, so a value that converts here
            // can also be set.
            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Timestamp)
                {
                    return (Timestamp)value;
                }
                if (value instanceof Date)
                {
                    return new Timestamp((Date)value);
                }
                if (value instanceof Number)
                {
                    return Timestamp.secs(1L, ((Number)value).doubleValue());
                }
                try
                {
                    return Timestamp.fromString(value.toString());
                }
                catch (StreamBaseException e)
                {
                    throw new TupleException("unable to convert into a long: ", e);
                }
            }
        });

        // BLOB accepts byte[], String and ByteArrayView. The first two are wrapped with
        // ByteArrayView.makeView, after Util.stringToBytes for a String. Any other type, or a null
        // value, throws TupleException with the value in the message.
        accessorRegistry.register(DataType.BLOB,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws TupleException
            {
                if (value instanceof byte[])
                {
                    t.setBlobBuffer(field,ByteArrayView.makeView((byte[])value));
                }
                else if (value instanceof String)
                {
                    t.setBlobBuffer(field,ByteArrayView.makeView(Util.stringToBytes((String)value)));
                }
                else if (value instanceof ByteArrayView)
                {
                    t.setBlobBuffer(field,(ByteArrayView)value);
                }
                else
                {
                    throw new TupleException("bad value for setting blob "+value);
                }
                return 0;
            }

            public ByteArrayView getField(Tuple t, Schema.Field field) throws NullValueException, TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getBlobBuffer(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws NullValueException, TupleException
            {
                return formatter.formatBlob(getField(t, field));
            }

            // Returns a ByteArrayView in all three accepted cases, matching the type that getField
            // returns.
            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof byte[])
                {
                    return ByteArrayView.makeView((byte[])value);
                }
                if (value instanceof String)
                {
                    return ByteArrayView.makeView(Util.stringToBytes((String)value));
                }
                if (value instanceof ByteArrayView)
                {
                    return (ByteArrayView)value;
                }
                throw new TupleException(Msg.format("unable to convert into blob {0} of type: {1}", value, value.getClass().getName()));
            }
        });

        // TUPLE accepts only a Tuple instance. Nothing here checks the nested tuple's schema
        // before it is handed to setTuple.
        accessorRegistry.register(DataType.TUPLE,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws TupleException
            {
                if (value instanceof Tuple)
                {
                    t.setTuple(field,(Tuple)value);
                    return 0;
                }
                else
                {
                    throw new TupleException("bad value for setting tuple "+value);
                }
            }

            public Tuple getField(Tuple t, Schema.Field field) throws TupleException
            {
                if (t.isNull(field))
                {
                    return null;
                }
                else
                {
                    return t.getTuple(field);
                }
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws TupleException
            {
                return formatter.formatTuple(getField(t, field));
            }

            // Calls getTuple without an isNull check and prints the nested tuple with the same
            // delimiter, quote, verbosity, tuple-id and null-string options as the outer tuple.
            public String toString(Tuple t, Schema.Field field, char delimChar, char quoteChar, boolean verbose, boolean showTupleId, String nullString) throws TupleException
            {
                return t.getTuple(field).toString(delimChar, quoteChar, verbose, showTupleId, nullString);
            }

            // Besides a Tuple, a String is read as one CSV line, with '"' as quote and ',' as
            // delimiter, and its values are given to createTuple on the field's getSchema(). For
            // example "1,abc" gives a two-value list that createTuple then fits to that schema.
            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Tuple)
                    return (Tuple)value;
                if (value instanceof String)
                {
                    try
                    {
                        return f.getSchema().createTuple(CSV.readCSVLine((String)value, '"', ','));
                    }
                    catch (CSVParseException e)
                    {
                        throw new TupleException(Msg.format("Unable to convert into tuple", e));
                    }
                }
                throw new TupleException(Msg.format("unable to convert into tuple {0} of type: {1}",value,value.getClass().getName()));
            }
        });

        // LIST accepts any java.util.List and stores it through setList. Element types are not
        // checked here.
        accessorRegistry.register(DataType.LIST,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws TupleException
            {
                if (value instanceof List)
                {
                    t.setList(field, (List<?>)value);
                    return 0;
                }
                throw new TupleException("bad value for setting list "+value);
            }

            public List<?> getField(Tuple t, Schema.Field field) throws TupleException
            {
                return t.isNull(field) ? null : t.getList(field);
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws TupleException
            {
                // Passes the field's element type as well, so the formatter can format each
                // element by its own type.
                return formatter.formatList(getField(t, field), field.getElementType());
            }

            public String toString(Tuple t, Schema.Field field, char delimChar, char quoteChar, boolean verbose, boolean showTupleId, String nullString) throws TupleException
            {
                // Elements are written like the fields of a tuple, with the same options.
                return new Tuple.DefaultTupleFormatter(nullString, quoteChar, delimChar)
                            .formatList(t.getList(field), field.getElementType()).toString();
            }

            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof List)
                    return (List<?>)value;
                throw new TupleException(Msg.format("unable to convert into list {0} of type: {1}",value,value.getClass().getName()));
            }
        });

        // CAPTURE also takes a Tuple but stores and reads it through the capture setters and
        // getters. It formats through formatTuple, the same method used for TUPLE fields.
        accessorRegistry.register(DataType.CAPTURE,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws TupleException
            {
                if (value instanceof Tuple)
                {
                    t.setCapture(field, (Tuple)value);
                    return 0;
                }
                throw new TupleException("bad value for setting capture "+value);
            }

            public Tuple getField(Tuple t, Schema.Field field) throws TupleException
            {
                return t.isNull(field) ? null : t.getCapture(field);
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws TupleException
            {
                return formatter.formatTuple(getField(t, field));
            }

            // Like the TUPLE override, it reads without an isNull check and keeps every formatting
            // option for the nested value.
            public String toString(Tuple t, Schema.Field field, char delimChar, char quoteChar, boolean verbose, boolean showTupleId, String nullString) throws TupleException
            {
                return t.getCapture(field).toString(delimChar, quoteChar, verbose, showTupleId, nullString);
            }

            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Tuple)
                    return (Tuple)value;
                throw new TupleException(Msg.format("unable to convert into capture {0} of type: {1}",value,value.getClass().getName()));
            }
        });

        // FUNCTION accepts only a Function instance, in both setField and swizzleToType. Any other
        // type gives a TupleException that names the value.
        accessorRegistry.register(DataType.FUNCTION,new FieldAccessor(){

            public int setField(Tuple t, Schema.Field field, Object value, boolean unusedTruncateStrings) throws TupleException
            {
                if (value instanceof Function)
                {
                    t.setFunction(field, (Function)value);
                    return 0;
                }
                throw new TupleException("bad value for setting function "+value);
            }

            public Function getField(Tuple t, Schema.Field field) throws TupleException
            {
                return t.isNull(field) ? null : t.getFunction(field);
            }

            public CharSequence formatField(Tuple t, Schema.Field field, Tuple.TupleFormatter formatter)
                        throws TupleException
            {
                return formatter.formatFunction(getField(t, field));
            }

            public Object swizzleToType(Schema.Field f, Object value) throws TupleException
            {
                if (value instanceof Function)
                    return (Function)value;
                throw new TupleException(Msg.format("unable to convert into function {0} of type: {1}",value,value.getClass().getName()));
            }
        });

        // Called once, after all eleven registrations, so that the registry is complete before the
        // static methods below can run.
        accessorRegistry.finishedRegistering();
    }

    /**
     * Writes o into f of t through the accessor for f's data type. The result is the accessor's
     * return value, which is 0 for every type except STRING.
     */
    public static int setTupleField(Tuple t, Schema.Field f, Object o, boolean truncateStrings) throws NullValueException, TupleException {
        FieldAccessor fs = accessorRegistry.get(f.getDataType());
        return fs.setField(t,f,o,truncateStrings);
    }

    /**
     * Returns a boxed value of the field's type, such as Integer, Timestamp or ByteArrayView, or
     * null when the field is null.
     */
    public static Object getTupleField(Tuple t,Schema.Field f) throws NullValueException, TupleException {
        FieldAccessor fs = accessorRegistry.get(f.getDataType());
        return fs.getField(t,f);
    }

    /**
     * Turns the checked TupleException into a RuntimeException so that callers need no throws
     * clause. Any failure therefore surfaces unchecked.
     */
    public static CharSequence formatTupleField(Tuple t, Schema.Field f, Tuple.TupleFormatter formatter) {
        try{
            FieldAccessor fs = accessorRegistry.get(f.getDataType());
            return fs.formatField(t,f,formatter);
        }catch(TupleException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value, or any value whose toString is "null", yields null before dispatch. For
     * example, for a STRING field the text "null" becomes a null value, not the four-letter
     * string.
     */
    public static Object swizzleToType(Schema.Field f, Object value) throws TupleException {
        if(value == null || "null".equals(value.toString())){
            return null;
        }
        FieldAccessor fs = accessorRegistry.get(f.getDataType());
        return fs.swizzleToType(f, value);
    }

    /**
     * Converts the value to the type, as {@link #swizzleToType(Schema.Field, Object)} does for a field of that
     * type named name.
     */
    public static Object swizzleToType(String name, CompleteDataType type, Object value) throws TupleException {
        // The Field built here is used only for the data type lookup and, for TUPLE, for its
        // getSchema; it is not attached to any schema.
        return swizzleToType(new Schema.Field(name, type), value);
    }

    /**
     * Dispatches so that TUPLE, CAPTURE and LIST fields pass the delimiter, quote, verbosity,
     * tuple-id and null-string options on to nested values, while scalar types ignore them.
     */
    public static String toString(Tuple t, Schema.Field f, char delimiter, char quoteChar, boolean verbose, boolean showTupleId, String nullString) throws TupleException {
        FieldAccessor fs = accessorRegistry.get(f.getDataType());
        return fs.toString(t,f,delimiter,quoteChar,verbose,showTupleId,nullString);
    }
}
