package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.StringManipulator;

import java.util.List;

/**
 * Provides short string representations of tuple, list and blob values
 * for display in a debugger's variables view.
 *
 */
public class VariablesViewValueFormatter {

    /**
     * Tuples whose getTupleLength is at most this use Tuple.toString unchanged. Longer ones are
     * abbreviated field by field.
     */
    public static final int MAX_TUPLE_LENGTH = 64;
    /**
     * For example, an abbreviated tuple with 8 fields shows fields 0..4 followed by ",…".
     */
    public static final int MAX_TUPLE_FIELDS_FORMATTED = 5;

    public static final int MAX_LIST_ELEMENTS_FORMATTED = 10;
    /**
     * A 40-char string is shown as its first 32 chars plus the ellipsis, 33 chars in all.
     */
    public static final int MAX_STRING_LENGTH = 32;

    private static final String HEX_CHARS = "0123456789ABCDEF";

    private static final String ELLIPSIS = "\u2026";  // horizontal ellipsis character

    /*-------------------------------------------------------------------------
     * TUPLE values
     * Long tuples are formatted by stringifying the first few tuple fields.
     *-------------------------------------------------------------------------
     */

    /**
     * Returns the string shown for a tuple variable.
     * @param value the tuple to format
     * @return the string representation of the tuple
     */
    public static String stringForTuple(Tuple value) {
        if (value == null) {
            return "null";
        }
        int length = value.getTupleLength();
        if (length <= MAX_TUPLE_LENGTH) {  // just use the current format
            return value.toString();
        } else {
            StringBuilder out = new StringBuilder();
            try {
                Schema schema = value.getSchema();
                Schema.Field[] fields = schema.getFields();
                int fieldCount = fields.length;

                final String nullString = "null";
                CSV.FormatInfo format = new CSV.FormatInfo('"', ',', nullString, null); // quote, delim, null
                // Overrides only STRING, TUPLE, LIST, CAPTURE and BLOB fields. Every other type
                // gets null back from formatField, which hands formatting back to TupleUtil.
                TupleUtil.DebuggerFieldFormatter customFieldFormatter = new TupleUtil.DebuggerFieldFormatter() {
                    /* (non-Javadoc)
                     * @see com.melnodor.sb.TupleUtil.DebuggerFieldFormatter#formatFieldValue(com.melnodor.sb.Schema.Field, java.lang.Object, com.melnodor.sb.util.CSV.FormatInfo, boolean, boolean, java.lang.String, boolean, boolean)
                     */
                    @Override
                    public String formatFieldValue(Schema.Field field, Object fieldValue, CSV.FormatInfo format,
                            boolean verbose, boolean showTupleId, String nullString,
                            boolean hexEncodeBlobs, boolean quoteNullStrings) {
                        return formatField(field, fieldValue, format, showTupleId, nullString,
                            hexEncodeBlobs, quoteNullStrings);
                    }
                };

                int numFieldsFormatted = Math.min(fieldCount, MAX_TUPLE_FIELDS_FORMATTED);
                for (int fx = 0; fx < numFieldsFormatted; ++fx)
                    {
                    TupleUtil.appendStringForField(value, schema, fx, out,
                            customFieldFormatter, format,
                        false, false, nullString, false, true);
                    }
                if (numFieldsFormatted < fieldCount) { // add a note that we left out some fields
                    out.append(',').append(ELLIPSIS);
                }
                return out.toString();
            } catch (Exception exc) {
                // Any formatting failure returns the exception text instead of throwing, so the
                // view always receives a string.
                return exc.toString();
            }
        }
    }

    private static String formatField(Schema.Field field, Object fieldValue, CSV.FormatInfo format,
            boolean showTupleId, String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) {
        try {
            DataType type = field.getDataType();
            switch(type) {
            case STRING:
                return abbreviateIfNecessary((String)fieldValue);
            case TUPLE:
            case LIST:
            case CAPTURE:
            case BLOB:
                // Only the field name is shown for these types
                return field.getName() + "={" + ELLIPSIS + '}';
            }
        } catch (Exception exc) {
            return exc.toString();
        }
        return null; // Otherwise, fall back to the default formatting
    }

    /**
     * A null argument throws NullPointerException, so stringForList checks for null before
     * calling. Inside formatField, the exception is caught and its text returned.
     */
    private static String abbreviateIfNecessary(String stringValue) {
        int stringLen = stringValue.length();
        if (stringLen <= MAX_STRING_LENGTH) {
            // small enough; leave as is
            return stringValue;
        } else {
            // abbreviate the string
            return stringValue.substring(0, MAX_STRING_LENGTH) + ELLIPSIS;
        }
    }



    /*-------------------------------------------------------------------------
     * List value
     * We format a list by stringifying the first few elements. For strings, we truncate the value.
     *-------------------------------------------------------------------------
     */

    /**
     *
     * @param value the {@link List} to format
     * @return the string representation of the List
     */
    public static String stringForList(List<?> value) {
        if (value == null) {
            return "null";
        }
        try {
            Tuple.TupleFormatter formatter = Tuple.getTupleFormatter();
            StringBuilder out = new StringBuilder();
            out.append('[');
            int length = value.size();
            // For example, a 15-element list shows elements 0..9 then ",…" before the closing
            // bracket.
            int numElementsFormatted = Math.min(length, MAX_LIST_ELEMENTS_FORMATTED);
            for (int fx = 0; fx < numElementsFormatted; ++fx)
                {
                if (fx > 0) { // not first?
                    out.append(',');
                }
                Object element = value.get(fx);
                if (element == null) {
                    out.append("null");
                } else if (element instanceof String) {
                    out.append(abbreviateIfNecessary((String)element));
                } else if (element instanceof Integer) {
                    // Boxed scalars go through the shared tuple formatter, so they appear as they
                    // would in a tuple field.
                    out.append(formatter.formatInt ((Integer) element));
                } else if (element instanceof Long) {
                    out.append(formatter.formatLong((Long) element));
                } else if (element instanceof Boolean) {
                    out.append(formatter.formatBool((Boolean) element));
                } else if (element instanceof Double) {
                    out.append(formatter.formatDouble((Double) element));
                } else if (element instanceof Timestamp) {
                    out.append(formatter.formatTimestamp((Timestamp) element));
                } else {  // other element types show only their class name
                    out.append(element.getClass().getSimpleName());
                }
            }
            if (numElementsFormatted < length) { // add a note that we left out some elements
                out.append(',').append(ELLIPSIS);
            }
            out.append(']');
            return out.toString();
        } catch (Exception exc) {
            return exc.toString();
        }
    }


    /*-------------------------------------------------------------------------
     * Blob value
     * We format a blob as an ASCII string or as a sequence of hex bytes.
     *-------------------------------------------------------------------------
     */

    /**
     *
     * @param blob the {@link ByteArrayView} to format
     * @param asAscii if true, produce an ASCII string; if false, produce a hex string
     * @param maxCharLen limit the number of characters that can be returned.
     * @return the string representation of the Blob
     */
    public static String stringForBlob(ByteArrayView blob, boolean asAscii, int maxCharLen) {
        if (blob == null) {
            return "null";
        }
        try {
            if (asAscii) {
                // convert to ascii
                StringManipulator sms = StringManipulator.getManipulator();
                // maxCharLen caps the converted text. The ellipsis is added only when the blob
                // holds more than maxCharLen bytes.
                String res = sms.bytesToString(blob.array(), blob.offset(), blob.length(), maxCharLen);
                if (blob.length() > maxCharLen) {
                    return res + ELLIPSIS;
                }
                return res;
            } else {
                // convert to hex bytes
                StringBuilder sb = new StringBuilder();
                byte[] bytes = blob.array();
                int offset = blob.offset();
                int len = blob.length();
                sb.append("blob{len: ").append(len).append(",data: ");
                // Here maxCharLen counts bytes, not output characters. Each byte becomes two hex
                // digits plus a separating space. For example, a 6-byte blob with maxCharLen 4
                // prints four byte pairs, then "…}".
                int limit = Math.min(len, maxCharLen);
                for (int ix = 0; ix < limit; ++ix)
                    {
                    byte b = bytes[offset + ix];
                    if (ix > 0) {
                        sb.append(' ');
                    }
                    // Masking before shifting keeps both indices in 0..15 for negative bytes. Byte
                    // 0xA0 is -96 as an int, and (b & 0xF0) >> 4 gives 10, while b >> 4 alone
                    // would give -6.
                    sb.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(HEX_CHARS.charAt(b & 0x0F));
                }
                if (len > maxCharLen) {
                    sb.append(ELLIPSIS);
                }
                sb.append('}');
                return sb.toString();
            }
        } catch (Exception exc) {
            // As elsewhere in this class, a failure becomes the exception text rather than
            // propagating.
            return exc.toString();
        }
    }


}
