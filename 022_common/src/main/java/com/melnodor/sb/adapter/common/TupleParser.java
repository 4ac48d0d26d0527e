package com.melnodor.sb.adapter.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Util;

import java.text.ParseException;
import java.util.EnumSet;

/**
 * A class for setting tuple fields from an array of strings, translating alphanumerics to the
 * appropriate types.
 */
public class TupleParser {
    /**
     * An exception class which is generated when a string cannot be parsed into a value for the
     * specified field type. Note that TupleException will still be thrown when a parsed string
     * cannot be inserted successfully into the tuple.
     */
    public static class SetFieldException extends Exception {
        /**
         * Creates an instance containing the provided message and exception instance. Used when the
         * exception was caused by another exception.
         * 
         * @param msg - the exception message
         * @param e - another exception
         */
        public SetFieldException(String msg, Throwable e) {
            super(msg, e);
        }

        /**
         * Creates an instance containing the provided message. Used when the exception was _not_
         * caused by another exception.
         * 
         * @param msg - the exception message
         */
        public SetFieldException(String msg) {
            super(msg);
        }
    }

    private Schema _schema;
    private CSV.FormatInfo _csvFormat;
    private boolean _displayAllTruncationWarnings = true;

    /**
     * Taken from the schema once at construction. Its order defines which record index feeds which
     * field.
     */
    private Schema.Field[] _fields;

    public TupleParser(Schema schema, CSV.FormatInfo csvFormat) {
        _schema = schema;
        _csvFormat = csvFormat;
        _fields = _schema.getFields();
    }

    /**
     * Creates a new Tuple from the provided string array using the specified schema.
     * 
     * @param record
     * @return
     * @throws TupleException internal tuple exception
     * @throws SetFieldException fields were not set
     */
    public Tuple parseTuple(String[] record) throws TupleException, SetFieldException {
        Tuple tup = _schema.createTuple();
        parseIntoTuple(record, tup);
        return tup;
    }

    /**
     * Sets the fields in the provided tuple from the provided string array.
     * 
     * @param record
     * @param tup
     * @throws TupleException internal tuple exception
     * @throws SetFieldException fields were not set
     */
    public void parseIntoTuple(String[] record, Tuple tup) throws TupleException, SetFieldException {
        // Fields map to record entries by position. Entries beyond the schema's field count are
        // ignored. The first entry that fails to parse aborts the loop, so earlier fields stay set
        // and later ones stay as they were.
        for (int i = 0; i < _fields.length && i < record.length; i++) {
            setFieldByType(record[i], tup, _fields[i]);
        }
        // Schema fields with no matching record entry are set to null. When the record is as long
        // as the schema or longer, this loop does not run.
        for (int i = record.length; i < _fields.length; i++) {
            tup.setNull(_fields[i]);
        }
    }

    /**
     * Used to perform the appropriate operation to translate an alphanumeric into the appropriate
     * value for the field's data type.
     */
    private static abstract class SetField implements DataType.Registry.Functor {
        public abstract void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                throws TupleException, SetFieldException;
    }

    /**
     * Each field type gets one parser, looked up by the field's data type. Every register call
     * must come before finishedRegistering at the end of this block.
     */
    private static final DataType.Registry<SetField> setField = new DataType.Registry<SetField>();
    static {
        setField.register(DataType.STRING, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException {
                tup.setString(field, s);
            }
        });

        setField.register(DataType.BLOB, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException {
                // Uses the platform default charset, so the stored bytes depend on the JVM's
                // locale settings.
                byte[] bytes = s.getBytes();
                tup.setBlobBuffer(field, ByteArrayView.makeView(bytes));
            }
        });

        setField.register(DataType.BOOL, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException, SetFieldException {
                // Trimmed and case-insensitive: "true", "T", "False" and "f" are accepted. Any
                // other text, including "1", "0" or an empty string, is rejected.
                if (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("t")) {
                    tup.setBoolean(field, true);
                } else if (s.trim().equalsIgnoreCase("false") || s.trim().equalsIgnoreCase("f")) {
                    tup.setBoolean(field, false);
                } else {
                    throw new SetFieldException("Invalid boolean value: " + s);
                }
            }
        });

        setField.register(DataType.DOUBLE, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException, SetFieldException {
                try {
                    tup.setDouble(field, Double.parseDouble(s.trim()));
                } catch (NumberFormatException e) {
                    throw new SetFieldException("Invalid double value: " + s, e);
                }
            }
        });

        setField.register(DataType.INT, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException, SetFieldException {
                try {
                    // Values outside the int range, such as "2147483648", also throw
                    // NumberFormatException and are reported as invalid.
                    tup.setInt(field, Integer.parseInt(s.trim()));
                } catch (NumberFormatException e) {
                    throw new SetFieldException("Invalid integer value: " + s, e);
                }
            }
        });

        setField.register(DataType.LONG, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException, SetFieldException {
                try {
                    tup.setLong(field, Long.parseLong(s.trim()));
                } catch (NumberFormatException e) {
                    throw new SetFieldException("Invalid long value: " + s, e);
                }
            }
        });

        setField.register(DataType.TIMESTAMP, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws TupleException, SetFieldException {
                try {
                    // DateFormat.parse(String) may stop before the end of the text, so trailing
                    // characters after a valid date can be accepted silently.
                    tup.setTimestamp(field, new Timestamp(tp._csvFormat.getDateFormat().parse(
                            s.trim())));
                } catch (ParseException e) {
                    // When lenient parsing is on, the untrimmed raw string goes to the tuple's
                    // generic setter. Any failure there surfaces as TupleException rather than
                    // SetFieldException.
                    if (!tp._csvFormat.getLenientTimestampParsing())
                        throw new SetFieldException("Invalid timestamp value: " + s, e);
                    else
                        tup.setField(field, s);
                }
            }
        });

        setField.register(EnumSet.of(DataType.TUPLE, DataType.LIST), new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws SetFieldException {
                try {
                    // TupleException is rewrapped so that setFieldByType nulls the field for
                    // nested tuples and lists, just as for other types.
                    TupleUtil.setField(tup, field, s, tp._csvFormat);
                } catch (TupleException e) {
                    throw new SetFieldException("Invalid " + field.getDataType().toString()
                            + " value: " + s, e);
                }
            }
        });
        
        setField.register(DataType.CAPTURE, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws SetFieldException {
                try {
                    Tuple captureTup = (Tuple) TupleJSONUtil.jsonToFieldObject(field,s);
                    tup.setCapture(field, captureTup);
                } catch (StreamBaseException e) {
                    throw new SetFieldException("Invalid capture field: " + s, e);
                }
            }
        });
        
        setField.register(DataType.FUNCTION, new SetField() {
            public void setField(TupleParser tp, String s, Tuple tup, Schema.Field field)
                    throws SetFieldException {
                try {
                    Function f = (Function) TupleJSONUtil.jsonToFieldObject(field,s);
                    tup.setFunction(field, f);
                } catch (StreamBaseException e) {
                    throw new SetFieldException("Invalid function: " + s, e);
                }
            }
        });

        setField.finishedRegistering();
    }

    /**
     * Sets the field on the provided tuple. If {@code value} is {@code null}, or is equal to the
     * "null string" as defined in the format info, the field is set to null.
     * 
     * @param value
     * @param tup
     * @param field
     * @throws SetFieldException
     * @throws TupleException
     */
    public void setFieldByType(String value, Tuple tup, Schema.Field field) throws SetFieldException,
            TupleException {

        // The null-string comparison uses the raw, untrimmed value. A padded form of the null
        // string is therefore parsed as data.
        if (value == null || Util.equals(value, _csvFormat.getNullString())) {
            tup.setNull(field);
            return;
        }

        try {
            setField.get(field).setField(this, value, tup, field);
        } catch (SetFieldException e) {
            // The field is cleared before rethrowing, so a reused tuple never keeps a value from
            // an earlier record in a field that failed. TupleException is not caught, so the field
            // is not cleared in that case.
            tup.setNull(field);
            throw e;
        }
    }

    public boolean isDisplayAllTruncationWarnings() {
        return _displayAllTruncationWarnings;
    }

    public void setDisplayAllTruncationWarnings(boolean truncationWarnings) {
        _displayAllTruncationWarnings = truncationWarnings;
    }
}
