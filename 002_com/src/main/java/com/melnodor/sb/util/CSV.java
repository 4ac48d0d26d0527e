package com.melnodor.sb.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for managing the high-level conditions of the CSV
 * class.  This defines the semantics of a quoting character, delimiter character,
 * the null-string, etc.  Utility functions that consume or
 * produce these semantically augmented CSV records require these structures.
 */
public final class CSV {
	private CSV() {}
    public static final char DEFAULT_QUOTE = '"';
    public static final char DEFAULT_DELIM = ',';
    public static final FormatInfo DEFAULT_FORMAT = new FormatInfo(DEFAULT_QUOTE, DEFAULT_DELIM, null, null);
    public static final String NULL_STRING = "null";

    public static final class FieldCount {
        public final int minFields;
        public final int maxFields;

        public FieldCount(int minFields, int maxFields) {
            this.minFields = minFields;
            this.maxFields = maxFields;
        }

        @Override
        public String toString() {
            return "FieldCount[" +
                    "minFields=" + minFields +
                    ", maxFields=" + maxFields +
                    ']';
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof FieldCount) {
                FieldCount fc = (FieldCount)other;

                return minFields == fc.minFields && maxFields == fc.maxFields;
            } else
                return false;
        }

        @Override
        public int hashCode() {
            return (minFields*maxFields) % Integer.MAX_VALUE;
        }
    }

    public static class FormatInfo {
        private final char quoteChar;
        private final char delimChar;
        private final String nullString;
        private final DateFormat dateFormat;

        public FormatInfo(char quoteChar, char delimChar, String nullString, DateFormat dateFormat) {
            this.quoteChar = quoteChar;
            this.delimChar = delimChar;
            this.nullString = nullString != null ? nullString : NULL_STRING;
            this.dateFormat = dateFormat != null ? dateFormat : new SimpleDateFormat(); 
        }

        public char getQuoteChar() {
            return quoteChar;
        }

        public char getDelimChar() {
            return delimChar;
        }

        public String getNullString() {
            return nullString;
        }

        public DateFormat getDateFormat() {
            return dateFormat;
        }
    }

    private static interface OutputTarget {
         void addNextValue(String value) throws CSVParseException;
    }

    public static FieldCount countFields(Reader reader, char quoteChar, char delimChar)
            throws IOException, CSVParseException {
        BufferedReader br = new BufferedReader(reader);

        int min = Integer.MAX_VALUE;
        int max = 0;
        String line;
        int lineCount = 0;
        while ((line = br.readLine()) != null) {
            ++lineCount;
            try {
                int fields = readCSVLine(line, new FormatInfo(quoteChar, delimChar, null, null)).length;
                min = Math.min(fields, min);
                max = Math.max(fields, max);
            } catch (CSVParseException e) {
                throw e.line(lineCount);
            }
        }
        if (min == Integer.MAX_VALUE) {
            // no lines at all
            max = min = 0;
        }
        return new FieldCount(min, max);
    }

    public static String[] readCSVLine(String input, char quoteChar, char delimChar) throws CSVParseException {
        return readCSVLine(input, new FormatInfo(quoteChar, delimChar, null, null));
    }

    /**
     * Parse a string according to the CSV rules into an array of Strings.
     * 
     * @param input The string to parse.
     * @param csvFormat the CSV format for the parse
     * @return The fields.
     * @throws CSVParseException
     */
    public static String[] readCSVLine(String input, FormatInfo csvFormat) throws CSVParseException {
        List<String> fields = new ArrayList<String>();
        readCSVLine(input, csvFormat, fields);
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Parse a string according to the CSV rules into an array of Strings. The list is cleared before it is used.
     * 
     * @param input The string to parse.
     * @param csvFormat the CSV format for the parse
     * @param fields The list to write the fields into.
     * @throws CSVParseException
     */
    public static void readCSVLine(String input, FormatInfo csvFormat, final List<String> fields)
            throws CSVParseException {
        fields.clear();
        readCSVLine(input, csvFormat, new OutputTarget() {
            @Override
            public void addNextValue(String value) {
                fields.add(value);
            }
        });

    }

    /**
     * Parse a string according to the CSV rules into a Tuple
     * @param input The string to parse.
     * @param csvFormat the CSV Format for the parse
     * @param tuple The tuple to write the fields into.
     * @throws CSVParseException
     */
    public static void readCSVLine(String input, FormatInfo csvFormat, final Tuple tuple)
            throws CSVParseException, TupleException {
        readCSVLine(input, csvFormat, tuple, tuple.getSchema().getFields());
    }

    /**
     * Parse a string according to the CSV rules into a Tuple
     * @param input The string to parse.
     * @param fields The fields of the tuple that are to be filled in by the given input
     * @param tuple The tuple to write the fields into.
     * @throws CSVParseException
     */
    public static void readCSVLine(String input, FormatInfo csvFormat, final Tuple tuple, final Schema.Field[] fields)
            throws CSVParseException, TupleException {
        readCSVLine(input, csvFormat, new OutputTarget() {
            int fieldIndex = 0;

            @Override
            public void addNextValue(String value) throws CSVParseException {
                if (fieldIndex >= fields.length) {
                    throw new CSVParseException("Too many fields for schema " + tuple.getSchema().getName()
                            + ": expected at most " + fields.length);
                }
                try {
                    TupleUtil.setField(tuple, fields[fieldIndex++], value, csvFormat);
                } catch (TupleException e) {
                    throw new CSVParseException(Msg.format("Exception caught on field: {0}.{1}",
                            tuple.getSchema().getName(), fields[fieldIndex - 1]), e);
                }
            }
        });
    }

    private static void readCSVLine(String input, FormatInfo csvFormat, CSV.OutputTarget output)
            throws CSVParseException {
        StringBuilder out = new StringBuilder();
        int p = 0; // input pos
        int length = input.length();
        // skip leading whitespace
        while (p != length && Character.isWhitespace(input.charAt(p))) {
            ++p;
        }
        if (p == length) {
            // String was nothing but whitespace
            return;
        }
        for (;;) {
            if (p != length && input.charAt(p) == csvFormat.quoteChar) {
                // quoted field
                ++p;
                out.setLength(0); // reset output buffer
                for (;;) {
                    if (p == length) {
                        throw new CSVParseException("Unterminated quoted literal");
                    }
                    final char charAtP = input.charAt(p);
                    if (charAtP == csvFormat.quoteChar) {
                        ++p;
                        if (p != length && input.charAt(p) == csvFormat.quoteChar) {
                            // emit a quote char
                            out.append(csvFormat.quoteChar);
                            ++p;
                        } else {
                            // write out terminal quoted sequence
                            output.addNextValue(out.toString());
                            // skip whitespace
                            while (p != length && Character.isWhitespace(input.charAt(p))) {
                                ++p;
                            }
                            if (p == length) {
                                return; // last field in line
                            }
                            if (input.charAt(p) != csvFormat.delimChar) {
                                throw new CSVParseException("Quoted literal not followed by delimiter");
                            }
                            ++p;
                            // skip whitespace
                            while (p != length && Character.isWhitespace(input.charAt(p))) {
                                ++p;
                            }
                            // get next literal
                            break;
                        }
                    } else {
                        // every other character goes right in
                        out.append(input.charAt(p++));
                    }
                }
            } else { // unquoted field
                int start = p;
                int lastNonspace = p;
                while (p != length) {
                    final char charAtP = input.charAt(p);
                    if (charAtP == csvFormat.delimChar) {
                        // end of field
                        break;
                    } else if (charAtP == csvFormat.quoteChar) {
                        throw new CSVParseException("Quotation mark in unquoted field");
                    } else if (!Character.isWhitespace(charAtP)) {
                        // keep track of last non-space so we can strip trailing spaces
                        lastNonspace = p + 1;
                    }
                    ++p;
                }
                output.addNextValue(input.substring(start, lastNonspace));
                if (p == length) {
                    return; // last field in line
                }
                ++p; // skip delim
                // skip whitespace
                while (p != length && Character.isWhitespace(input.charAt(p))) {
                    ++p;
                }
                // get next field
            }
        }
    }

    public static StringBuilder writeField(StringBuilder buf, char delimChar, char quoteChar, boolean needQuote,
            String value) {
        final int length = value.length();
        if (length > 0 && (Character.isWhitespace(value.charAt(0)) || Character.isWhitespace(value.charAt(length - 1)))) {
            needQuote = true;
        }
        final int beginquotepos = buf.length();
        for (int i = 0; i < length; ++i) {
            final char c = value.charAt(i);
            if (c == delimChar) {
                needQuote = true;
            } else if (c == quoteChar) {
                needQuote = true;
                buf.append(c);
            }
            buf.append(c);
        }
        if (needQuote) {
            buf.insert(beginquotepos, quoteChar);
            buf.append(quoteChar);
        }
        return buf;
    }
}
