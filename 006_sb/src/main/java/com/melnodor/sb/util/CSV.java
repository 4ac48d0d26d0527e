package com.melnodor.sb.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * CSV string utility methods.
 */
public final class CSV {
    /**
     * Default quote character.
     */
    public static final char DEFAULT_QUOTE = '"';

    /**
     * Default delimiter character.
     */
    public static final char DEFAULT_DELIM = ',';

    /**
     * Default character used to open a list field of a CSV file.
     */
    public static final char DEFAULT_LIST_OPEN_CHAR = '[';

    /**
     * Default character used to close a list field of a CSV file.
     */
    public static final char DEFAULT_LIST_CLOSE_CHAR = ']';

    /**
     * Private constructor, class only has static methods.
     */
    private CSV() {
    }

    /**
     * Default string representation of null.
     */
    public static final String NULL_STRING = "null";

    public static final boolean DEFAULT_QUOTE_NULL_STRINGS = true;

    public static class FormatInfo {

        /**
         * quoteChar is used to open/close quoted strings.
         */
        protected final char quoteChar;
        /**
         * delimChar is used to separate fields following CSV conventions. This character should be
         * the character that separates different fields. It may or may not be a comma ','.
         *
         */
        protected final char delimChar;

        /**
         * nullString is used to represent null fields.</br>
         * <b>Note:</b> nullString must not contain delimChar or quoteChar.
         *
         */
        protected final String nullString;

        /** dateFormat is used to parse and format dates and timestamps. */
        protected final DateFormat dateFormat;

        /**
         * lenientTimestampParsing is used to allow otherwise invalid 24 hour intervals to be parsed
         * as the corresponding time in the following day, such as 2007-12-19T24:00:00.000, which
         * gets interpreted as 2007-12-20 00:00:00.000.
         *
         * This feature is not desirable for all uses of this class. It can be turned on or off
         * as wanted.
         *
         */
        protected final boolean lenientTimestampParsing;

        /**
         * listOpenChar is used to open lists.
         */
        protected final char listOpenChar;

        /**
         * listCloseChar is used to close lists.
         */
        protected final char listCloseChar;

        /**
         * When true, the tuple-filling readCSVLine skips schema fields of type CAPTURE, so CSV
         * columns map onto the remaining fields in order.
         */
        protected final boolean ignoreCapture;

        /**
         * preserveWhitespace is used to determine whether to strip whitespace from the beginning or
         * end of unquoted fields.
         *
         */
        protected final boolean preserveWhitespace;

        /**
         * Creates a FormatInfo for CSV files.
         *
         * @param quoteChar
         *        the character that is used to mark the beginning and end of a group of text that
         *        will be treated as a single field even if it contains whitespace. Use 0 to disable
         *        quoting.
         * @param delimChar
         *        the character that is used to delimit the columns in a list of fields.
         * @param nullValue
         *        string used to represent a SB NULL value in CSV.
         * @param dateFormat
         *        The format to use to convert string fields to timestamps, and vice versa.
         * @param listOpenChar
         *        the character that begins a group of fields.
         * @param listCloseChar
         *        the character that ends a group of fields.
         * @param ignoreCapture
         *        Whether to ignore capture-valued Fields.
         * @param lenientTimestampParsing
         *        Sets up expectations for parsing timestamps
         * @param preserveWhitespace
         *        whether to strip whitespace from the beginning and end of unquoted fields.
         */
        public FormatInfo(final char quoteChar,
                          final char delimChar,
                          final String nullValue,
                          final DateFormat dateFormat,
                          final char listOpenChar,
                          final char listCloseChar,
                          final boolean ignoreCapture,
                          final boolean lenientTimestampParsing,
                          final boolean preserveWhitespace) {
            // Every setting is assigned before validation, so the checks below test the defaulted
            // null string rather than a null argument.
            this.quoteChar = quoteChar;
            this.delimChar = delimChar;
            // A null nullValue falls back to NULL_STRING ("null").
            this.nullString = nullValue == null ? NULL_STRING : nullValue;
            // A null dateFormat gets a fresh SimpleDateFormat of this pattern, which reads and
            // writes text like 2007-12-19 14:30:00.000-0500.
            this.dateFormat = dateFormat == null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ") : dateFormat;
            this.listOpenChar = listOpenChar;
            this.listCloseChar = listCloseChar;
            this.ignoreCapture = ignoreCapture;
            this.lenientTimestampParsing = lenientTimestampParsing;
            this.preserveWhitespace = preserveWhitespace;
            // This check also means that with quoting disabled (quoteChar 0) the delimiter cannot
            // be 0.
            if (delimChar == quoteChar) {
                throw new IllegalArgumentException("The delimiter and quote characters must be different");
            }
            // The null string must not contain the delimiter or the quote character. This applies
            // to the default "null" too, so a delimiter or quote of 'n', 'u' or 'l' is rejected
            // unless a different null string is given.
            if (this.nullString.indexOf(delimChar) != -1) {
                throw new IllegalArgumentException("The null string cannot contain the delimiter character");
            }
            if (this.nullString.indexOf(quoteChar) != -1) {
                throw new IllegalArgumentException("The null string cannot contain the quote character");
            }

        }

        /**
         * Creates a FormatInfo for CSV files.
         *
         * @param quoteChar
         *        the character that is used to mark the beginning and end of a group of text that
         *        will be treated as a single field even if it contains whitespace. Use 0 to disable
         *        quoting.
         * @param delimChar
         *        the character that is used to delimit the columns in a list of fields.
         * @param nullValue
         *        string used to represent a SB NULL value in CSV.
         * @param dateFormat
         *        The format to use to convert string fields to timestamps, and vice versa.
         * @param listOpenChar
         *        the character that begins a group of fields.
         * @param listCloseChar
         *        the character that ends a group of fields.
         * @param ignoreCapture
         *        Whether to ignore capture-valued Fields.
         */
        public FormatInfo(final char quoteChar,
                          final char delimChar,
                          final String nullValue,
                          final DateFormat dateFormat,
                          final char listOpenChar,
                          final char listCloseChar,
                          final boolean ignoreCapture) {
            // Lenient timestamp parsing defaults to on and whitespace preservation to off.
            this(quoteChar, delimChar, nullValue, dateFormat, listOpenChar, listCloseChar, ignoreCapture, true,
                 false);
        }

        /**
         * Creates a FormatInfo for CSV files.
         *
         * @param quoteChar
         *        the character that is used to mark the beginning and end of a group of text that
         *        will be treated as a single field even if it contains whitespace. Use 0 to disable
         *        quoting.
         * @param delimChar
         *        the character that is used to delimit the columns in a list of fields.
         * @param nullValue
         *        string used to represent a SB NULL value in CSV.
         * @param dateFormat
         *        The format to use to convert string fields to timestamps, and vice versa.
         */
        public FormatInfo(final char quoteChar,
                          final char delimChar,
                          final String nullValue,
                          final DateFormat dateFormat) {
            // Uses the default list characters '[' and ']' with ignoreCapture off. Lenient parsing
            // stays on through the constructor this one calls.
            this(quoteChar, delimChar, nullValue, dateFormat, DEFAULT_LIST_OPEN_CHAR, DEFAULT_LIST_CLOSE_CHAR, false);
        }

        /**
         * Creates a FormatInfo for CSV files.
         *
         * @param quoteChar
         *        the character that is used to mark the beginning and end of a group of text that
         *        will be treated as a single field even if it contains whitespace. Use 0 to disable
         *        quoting.
         * @param delimChar
         *        the character that is used to delimit the columns in a list of fields.
         * @param nullValue
         *        string used to represent a SB NULL value in CSV.
         * @param dateFormat
         *        The format to use to convert timestamps to and from strings.
         * @param lenientTimestampParsing
         *        Sets up expectations for parsing timestamps
         */
        public FormatInfo(final char quoteChar,
                          final char delimChar,
                          final String nullValue,
                          final DateFormat dateFormat,
                          final boolean lenientTimestampParsing) {
            // ignoreCapture is off and the list characters are '[' and ']'.
            this(quoteChar, delimChar, nullValue, dateFormat, DEFAULT_LIST_OPEN_CHAR, DEFAULT_LIST_CLOSE_CHAR, false,
                 lenientTimestampParsing, false);
        }

        /**
         * Creates a FormatInfo for CSV files.
         *
         * @param quoteChar
         *        the character that is used to mark the beginning and end of a group of text that
         *        will be treated as a single field even if it contains whitespace. Use 0 to disable
         *        quoting.
         * @param delimChar
         *        the character that is used to delimit the columns in a list of fields.
         * @param nullValue
         *        string used to represent a SB NULL value in CSV.
         * @param dateFormat
         *        The format to use to convert string fields to timestamps, and vice versa.
         * @param lenientTimestampParsing
         *        Sets up expectations for parsing timestamps
         * @param preserveWhitespace
         *        whether to strip whitespace from the beginning and end of unquoted fields.
         */
        public FormatInfo(final char quoteChar,
                          final char delimChar,
                          final String nullValue,
                          final DateFormat dateFormat,
                          final boolean lenientTimestampParsing,
                          final boolean preserveWhitespace) {
            // ignoreCapture is off and the list characters are '[' and ']'.
            this(quoteChar, delimChar, nullValue, dateFormat, DEFAULT_LIST_OPEN_CHAR, DEFAULT_LIST_CLOSE_CHAR, false,
                 lenientTimestampParsing, preserveWhitespace);
        }

        /**
         * Creates a FormatInfo for non-quoting CSV files.
         *
         * @param delimChar
         *        the character that is used to delimit the columns in a list of fields.
         * @param nullValue
         *        string used to represent a SB NULL value in CSV.
         * @param dateFormat
         *        The format to use to convert string fields to timestamps, and vice versa.
         */
        public FormatInfo(final char delimChar,
                          final String nullValue,
                          final DateFormat dateFormat) {
            // Quote character 0 marks the format as non-quoting.
            this('\0', delimChar, nullValue, dateFormat);
        }

        /**
         * Copies fields directly without revalidating, since the source was already checked. The
         * DateFormat instance is shared with the source, not cloned.
         */
        protected FormatInfo(FormatInfo csvFormat) {
            this.quoteChar = csvFormat.quoteChar;
            this.delimChar = csvFormat.delimChar;
            this.nullString = csvFormat.nullString;
            this.dateFormat = csvFormat.dateFormat;
            this.listOpenChar = csvFormat.listOpenChar;
            this.listCloseChar = csvFormat.listCloseChar;
            this.ignoreCapture = csvFormat.ignoreCapture;
            this.lenientTimestampParsing = csvFormat.lenientTimestampParsing;
            this.preserveWhitespace = csvFormat.preserveWhitespace;
        }

        /**
         * Gets the value to use as the CSV-esque quote character.
         *
         * @return the quote character -- this is a zero char if there is no quote character set.
         *
         */
        public char getQuoteChar() {
            return quoteChar;
        }

        /**
         * Gets the value to use as the CSV-esque delimiter character.
         *
         * @return the delimiter character -- this is a zero char if there is no delimiter character
         *         set.
         *
         */
        public char getDelimChar() {
            return delimChar;
        }

        /**
         * Gets the value to use for representing the SB null value.
         *
         * @return String to use as the CSV representation of the null value.
         *
         */
        public String getNullString() {
            return nullString;
        }

        /**
         * Gets the format used to parse and format timestamps.
         *
         * @return a copy of the date format.
         *
         */
        public DateFormat getDateFormat() {
            // DateFormat is mutable and not thread-safe, so each caller gets its own clone instead
            // of the shared instance.
            return (DateFormat)dateFormat.clone();
        }

        /**
         * Gets whether lenient timestamp parsing is enabled.
         *
         * @return true if timestamps are parsed leniently.
         *
         */
        public boolean getLenientTimestampParsing() {
            return lenientTimestampParsing;
        }

        /**
         * Gets the value to use as the CSV-esque opening list character.
         *
         * @return the opening list character -- this is a zero char if there is no opening list
         *         character set.
         *
         */
        public char getListOpenChar() {
            return listOpenChar;
        }

        /**
         * Gets the value to use as the CSV-esque closing list character.
         *
         * @return the closing list character -- this is a zero char if there is no closing list
         *         character set.
         *
         */
        public char getListCloseChar() {
            return listCloseChar;
        }

        /**
         * Returns whether this format indicates that capture values should be ignored.
         *
         * @return true if capture-valued fields are ignored.
         *
         */
        public boolean ignoreCapture() {
            return ignoreCapture;
        }
    }

    /**
     * Default CSV format.
     */
    public static final FormatInfo DEFAULT_FORMAT = new FormatInfo(DEFAULT_QUOTE, DEFAULT_DELIM, null, null);

    /**
     * Default format for Tab-Separated values
     */
    public static final FormatInfo TAB_FORMAT_INFO = new FormatInfo(DEFAULT_QUOTE, '\t', null, null);

    /**
     * Receives each parsed field in order. data is the unquoted value with surrounding whitespace
     * removed. maybeDataWithWhitespace is the raw unquoted text, or null for quoted fields and
     * when preserveWhitespace is off.
     */
    private interface OutputTarget {
        void addNextValue(final CharSequence data, final CharSequence maybeDataWithWhitespace) throws CSVParseException;
    }

    /**
     * Parse a set of comma delimited fields.
     *
     * @param line
     *        a (possibly) comma delimited set of fields.
     * @param quoteChar
     *        a single character used to quote a field. Quoted fields preserve
     *        whitespace (delimiters inside are not treated as separators) and may contain a quote
     *        character if it is escaped with another quote character.
     * @param delimChar
     *        a single character used to separate fields.
     * @return un-escaped, un-quoted fields.
     * @throws CSVParseException
     *         on invalid input
     *
     */
    public static String[] readCSVLine(final CharSequence line, final char quoteChar, final char delimChar) throws CSVParseException {
        // A new FormatInfo is built per call, so equal quote and delimiter characters raise
        // IllegalArgumentException here.
        return readCSVLine(line, new FormatInfo(quoteChar, delimChar, null, null));
    }

    /**
     * Parse a set of comma delimited fields.
     *
     * @param line
     *        a (possibly) comma delimited set of fields.
     * @param csvFormat
     * @return un-escaped, un-quoted fields.
     * @throws CSVParseException
     *         on invalid input
     *
     */
    public static String[] readCSVLine(final CharSequence line, final FormatInfo csvFormat) throws CSVParseException {
        List<String> fields = new ArrayList<String>();
        readCSVLine(line, csvFormat, fields);
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Parse a set of comma delimited fields, filling the <tt>fields</tt> parameter.
     *
     * @param line
     *        a (possibly) comma delimited set of fields.
     * @param csvFormat
     * @param fields
     *        Filled with un-escaped, un-quoted fields.
     * @throws CSVParseException
     *
     */
    public static void readCSVLine(final CharSequence line, final FormatInfo csvFormat, final List<String> fields) throws CSVParseException {
        // Cleared first so a list reused across lines holds only this line's fields. If parsing
        // throws, the fields read before the error stay in the list.
        fields.clear();
        readCSVLine(line, csvFormat, new OutputTarget() {
            public void addNextValue(final CharSequence data, final CharSequence maybeDataWithWhitespace) {
                fields.add(data.toString());
            }
        });
    }

    /**
     * Parse a single line of CSV and populate a Tuple with the fields.
     *
     * @param line
     *        a (possibly) comma delimited set of fields.
     * @param csvFormat
     * @param tuple
     *        the Tuple to populate with the values in the given <tt>line</tt>.
     * @throws CSVParseException
     * @throws TupleException
     *         If the values could not be translated to the correct data types.
     *
     */
    public static void readCSVLine(final CharSequence line,
                                   final FormatInfo csvFormat,
                                   final Tuple tuple) throws CSVParseException, TupleException {
        // Values are matched to every schema field in schema order.
        readCSVLine(line, csvFormat, tuple, tuple.getSchema().getFields());
    }

    /**
     * Parse a single line of CSV and populate a Tuple with the fields.
     *
     * @param line
     *        a (possibly) comma delimited set of fields.
     * @param csvFormat
     * @param tuple
     *        the Tuple to populate with the values in the given <tt>line</tt>.
     * @param fields
     *        the fields of the input stream corresponding to the array of values
     * @throws CSVParseException
     * @throws TupleException
     *         If the values could not be translated to the correct data types.
     *
     */
    public static void readCSVLine(final CharSequence line,
                                   final FormatInfo csvFormat,
                                   final Tuple tuple,
                                   final Schema.Field[] fields) throws CSVParseException, TupleException {
        readCSVLine(line, csvFormat, tuple, fields, false, null);
    }

    /**
     * Parse a single line of CSV and populate a Tuple with the fields.
     *
     * @param line
     *        a (possibly) comma delimited set of fields.
     * @param csvFormat
     * @param tuple
     *        the Tuple to populate with the values in the given <tt>line</tt>.
     * @param fields
     *        the fields of the input stream corresponding to the array of values
     * @param ignoreErrors
     *        if true, extra fields and values that cannot be translated are logged
     *        and skipped instead of causing an exception
     * @param logger
     *        if specified, this logger will be used for logging errors when
     *        ignoreErrors is set
     * @return the number of columns read.
     * @throws CSVParseException
     * @throws TupleException
     *         If the values could not be translated to the correct data types.
     *
     */
    public static int readCSVLine(final CharSequence line,
                                  final FormatInfo csvFormat,
                                  final Tuple tuple,
                                  final Schema.Field[] fields,
                                  final boolean ignoreErrors,
                                  final Logger logger) throws CSVParseException, TupleException {
        // The returned count is the number of values in the line, including extra and discarded
        // ones. fieldIndex and extraFieldsLogged live in this per-call target, so the
        // too-many-fields message is logged at most once per line.
        return readCSVLine(line, csvFormat, new OutputTarget() {
            int fieldIndex = 0;
            boolean extraFieldsLogged = false;

            public void addNextValue(final CharSequence data, final CharSequence maybeDataWithWhitespace) throws CSVParseException {
                try {
                    // Advances past CAPTURE fields only while ignoreCapture is set, stopping at
                    // the end of fields.
                    while (!(!csvFormat.ignoreCapture
                             || fieldIndex >= fields.length
                             || fields[fieldIndex] == null
                             || fields[fieldIndex].getDataType() != DataType.CAPTURE)) {
                        ++fieldIndex;
                    }

                    if (fieldIndex >= fields.length) {
                        if (!ignoreErrors) {
                            // fieldIndex + 1 is the number of values seen so far. With 3 fields, a
                            // fourth value reports "expected 3 got 4".
                            throw new CSVParseException(Msg.format("Wrong number of fields, expected {0} got {1}",
                                                                   fields.length,
                                                                   fieldIndex + 1));
                        } else if (!extraFieldsLogged) {
                            String msg = Msg.format("Found field number {0} with value {1}, which is more than the specified "+
                                                    "number of fields {2}. Extra fields will be ignored",
                                                    fieldIndex + 1,
                                                    data,
                                                    fields.length);
                            if (logger != null)
                                logger.debug(msg);
                            else
                                Msg.debug(msg);

                            extraFieldsLogged = true;
                        }
                    } else {
                        // A null entry in fields discards that column's value while still
                        // consuming its position.
                        if (fields[fieldIndex] != null) {
                            try {

                                // The raw text is used only for STRING fields of unquoted values
                                // with preserveWhitespace on. Other types always get the trimmed
                                // value.
                                final CharSequence whiteSpacePreserved =
                                        (csvFormat.preserveWhitespace
                                         && fields[fieldIndex].getDataType() == DataType.STRING
                                         && maybeDataWithWhitespace != null ) ?
                                                maybeDataWithWhitespace :
                                                    data;
                                TupleUtil.setField(tuple,fields[fieldIndex], whiteSpacePreserved, csvFormat);
                            } catch (TupleException e) {
                                // When errors are ignored, the tuple field keeps whatever value it
                                // had before.
                                if (!ignoreErrors) {
                                    throw e;
                                } else {
                                    String msg =
                                            MessageFormat.format("Unable to translate data field \"{0}\" containing "+
                                                                 "\"{1}\" to a \"{2}\": {3}",
                                                                 fields[fieldIndex].getName(),
                                                                 data,
                                                                 fields[fieldIndex].getDataType(),
                                                                 ErrorFormatter.format(e));

                                    if (logger != null) {
                                        logger.warn(msg);
                                        // The stack trace is attached only when debug logging is
                                        // enabled.
                                        logger.debug(e.toString(), logger.isDebugEnabled() ? e : null);
                                    } else {
                                        Msg.warn(msg);
                                        Msg.debug(e.toString());
                                    }
                                }
                            }
                        }
                    }

                    // The index advances even for discarded, extra or failed values, so later
                    // values stay aligned with their columns.
                    fieldIndex++;
                } catch (TupleException e) {
                    // Wraps the conversion error with the field name, prefixed by the schema name
                    // when one is set, e.g. "Trades.price".
                    throw new CSVParseException(Msg.format("Field {0}",
                                                           getFieldName(tuple, fields[fieldIndex])),
                                                e);
                }
            }
        });
    }

    /**
     * Get tuple schema name plus field name. If tuple schema name is not specified
     * just return field name.
     *
     * @param tuple
     * @param field
     * @return EX: tuple-name . field-name
     */
    private static String getFieldName(Tuple tuple, final Schema.Field field) {
        String fieldName = getSchemaName(tuple);
        if (Util.isEmpty(fieldName)) {
            return field.getName();
        } else {
            return fieldName + "." + field.getName();
        }
    }

    /**
     * Get tuple schema name. If the schema name is null, returns empty string
     *
     * @param t
     * @return schema name
     *
     */
    private static String getSchemaName(Tuple t) {
        if (t.getSchema().getName() == null) {
            return "";
        } else {
            return t.getSchema().getName();
        }
    }

    /**
     * Leading whitespace is skipped, and a blank or all-whitespace line yields 0 fields with no
     * callbacks. Unquoted values are subSequences of line, so a LocatedString line yields values
     * that carry their own locations.
     */
    private static int readCSVLine(final CharSequence line, final FormatInfo csvFormat, final OutputTarget target)
        throws CSVParseException {
        StringBuilder out = new StringBuilder();
        int i = 0;
        // Start of the current unquoted field including whitespace, for preserveWhitespace. It
        // starts at 0, so the first field keeps the leading whitespace skipped below.
        int altStart=0;
        final int n = line.length();
        int numColumns = 0;

        // skip over leading whitespace
        while ((i != n) && Character.isWhitespace(line.charAt(i))) {
            i++;
        }

        // trivial case for empty lines
        if (i == n) {
            return 0;
        }

        // if the delim char is whitespace, then any whitespace that
        // equals the delim char after a delimiter is another delimiter
        // and must not be skipped.
        boolean isDelimWhitespace = Character.isWhitespace(csvFormat.delimChar);
        // Each pass consumes one field and the delimiter after it. The loop ends when a field
        // reaches end of line, so a trailing delimiter yields one more empty field ("a," gives "a"
        // and "").
        while (true) {
            if ((i != n) && (line.charAt(i) == csvFormat.quoteChar)) {
                // if first non-whitespace char is a quote, then we have
                // a tricky case.
                i++; // skip that quote
                out.setLength(0);
                while (true) {
                    if (i == n) {
                        // Running out of input inside quotes raises this distinct exception type
                        // rather than a plain parse error.
                        throw new MultiLineExpectedException("Unterminated quoted literal. Possibly missing next lines");
                    }
                    if (line.charAt(i) == csvFormat.quoteChar) {
                        // A doubled quote is an escaped quote ("a""b" reads as a"b). A quote at
                        // end of line or before any other character closes the field.
                        if (((i + 1) == n)
                            || (line.charAt(i + 1) != csvFormat.quoteChar)) {
                            break;
                        }
                        // skip the quote and append a quote char
                        out.append(csvFormat.quoteChar);
                        i++;
                    } else {
                        out.append(line.charAt(i));
                    }
                    ++i;
                }
                ++numColumns;
                // Quoted content is passed with no raw variant, so it is always used exactly as
                // written between the quotes.
                target.addNextValue(out.toString(), null);
                // skip past the quote character
                i++;

                // otherwise we expect to have some delimiter
                // (perhaps wrapped in whitespace), followed
                // by a non-whitespace character. Any non-whitespace
                // characters between the closing quote and
                // the delimiter are illegal
                // skip past the whitespace until we get a nonwhitespace
                // character
                while ((i != n)
                       && (line.charAt(i) != csvFormat.delimChar)
                       && Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                // if this is the end of the line, then we are done.
                if (i == n) {
                    break;
                }

                // if we got to this point, then we need a delimiter
                if (line.charAt(i) != csvFormat.delimChar) {
                    // Text after a closing quote, as in "a" x, is rejected rather than merged into
                    // the value.
                    throw new CSVParseException("Quoted literal not followed by delimiter");
                }
                // skip past the delimiter
                i++;
                altStart = i;
                // skip any whitespace that follows the delimiter, stopping at
                // a further delimiter when the delimiter is whitespace
                while ((i != n)
                       && Character.isWhitespace(line.charAt(i))
                       && (!isDelimWhitespace || line.charAt(i) != csvFormat.delimChar)) {
                    i++;
                }
            } else {
                // since we don't have quotes to force us into taking the whole
                // data field verbatim, we'll determine that each column is
                // composed of an initial run of characters that we need to
                // keep -- all the characters between the starting point i
                // and lastPosNonspace. We'll also need to detect if any
                // bad (quotation mark) characters show up in a field that
                // is not quoted but still does not immediately take us
                // to the next delimiter character

                final int start = i, altStartP = altStart;
                int lastPosNonspace = i;
                int lastPosIncludingSpace = i;
                while (true) {
                    if (i == n) {
                        break;
                    }
                    final char current = line.charAt(i);
                    if (current == csvFormat.delimChar) {
                        break;
                    }
                    if (current == csvFormat.quoteChar) {
                        // A quote character anywhere inside an unquoted field is an error, e.g.
                        // ab"c.
                        throw new CSVParseException("Quotation mark in unquoted field");
                    }
                    if (!Character.isWhitespace(current)) {
                        // Exclusive end of the trimmed value. For "ab  ," starting at 0 it ends at
                        // 2, giving "ab".
                        lastPosNonspace = i + 1;
                    }
                    lastPosIncludingSpace = i + 1;
                    i++;
                }
                ++numColumns;
                target.addNextValue(line.subSequence(start, lastPosNonspace),
                                    csvFormat.preserveWhitespace ?
                                            line.subSequence(altStartP, lastPosIncludingSpace) :
                                                null);
                // if this is the end of the line, then we are done.
                if (i == n) {
                    break;
                }
                // Set one past the delimiter so the raw value keeps any whitespace that follows
                // it.
                altStart = i + 1;
                // skip past the delimiter
                i++;

                // skip any whitespace that follows the delimiter, stopping at
                // a further delimiter when the delimiter is whitespace
                while ((i != n)
                       && Character.isWhitespace(line.charAt(i))
                       && (!isDelimWhitespace || line.charAt(i) != csvFormat.delimChar)) {
                    i++;
                }
            }
        }

        return numColumns;
    }

    /**
     * Writes a CSV-formatted value, e.g. the value is enclosed in
     * <tt>format.quoteChar</tt> characters, if needed.
     *
     * @param buf
     *        String buffer to append the formatted the output to.
     * @param format
     *        CSV formatting information.
     * @param needQuote
     *        true if the value should always be quoted -- false allows other
     *        factors to determine whether quoting is needed.
     * @param value
     *        the value to write.
     * @param hexEncodeBlobs
     *        not used by this method.
     * @return the supplied <tt>buf</tt> argument after the value has been
     *         appended.
     */
    public static StringBuilder writeField(StringBuilder buf, FormatInfo format,
                                           boolean needQuote, CharSequence value,
                                           boolean hexEncodeBlobs) {
        // An empty value is written as nothing unless needQuote was passed as true.
        final int length = value.length();

        // need to quote if field begins or ends in whitespace
        if (length > 0 && (Character.isWhitespace(value.charAt(0)) ||
                           Character.isWhitespace(value.charAt(length - 1)))) {
            needQuote = true;
        }

        int beginquotepos;

        if (needQuote) {
            buf.append(format.quoteChar);
            beginquotepos = -1;
        } else {
            // Records where an opening quote would go if a delimiter or quote turns up later, so
            // the value is scanned only once. buf may already hold earlier output, so position 0
            // would be wrong.
            beginquotepos = buf.length();
        }
        for (int i = 0; i < length; i++) {
            final char c = value.charAt(i);
            if (c == format.delimChar) {
                needQuote = true;
            } else if (c == format.quoteChar) {
                needQuote = true;
                buf.append(c);
            }
            buf.append(c);
        }
        if (needQuote) {
            if (beginquotepos != -1) {
                // Inserting here shifts everything written after the recorded position by one
                // character.
                buf.insert(beginquotepos, format.quoteChar);
            }
            buf.append(format.quoteChar);
        }

        return buf;
    }

    /**
     * Appends a value to the buffer as one CSV field, quoting it with <tt>quoteChar</tt> where it holds
     * <tt>delimChar</tt> or <tt>quoteChar</tt> or begins or ends in whitespace, and doubling embedded
     * <tt>quoteChar</tt> characters.
     *
     * @return the supplied <tt>buf</tt> argument after the value has been appended.
     */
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

    /**
     * Converts a Tuple to a CSV string, performing all the the type conversions
     * and field escaping that a {@link TupleCSVOutputWriter} would perform.
     *
     * @param t
     *        the Tuple to convert to a CSV string.
     * @param charset
     *        charset for converting Tuple fields into string bytes. Should
     *        match the charset for the Tuple fields.
     * @return the trimmed CSV string.
     *
     */
    public static String tupleToCSV(final Tuple t, final Charset charset) {
        // The tuple is written to memory with DEFAULT_FORMAT and the given charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TupleCSVOutputWriter csvWriter =
                new TupleCSVOutputWriter(out, new TupleCSVOutputWriter.FormatInfo(DEFAULT_FORMAT,
                                                                                  false,
                                                                                  null,
                                                                                  true,
                                                                                  charset.name()));

            csvWriter.write(t);
            Util.close(csvWriter);
        } catch (final IOException e) {
            // ByteArrayOutputStream does not throw an IOException, so this
            // should never happen
            assert false;
        }
        try {
            // trim removes leading and trailing whitespace. Values that begin or end with
            // whitespace are quoted by writeField, so their edges survive.
            return out.toString(charset.name()).trim();
        } catch (UnsupportedEncodingException e) {
            // The name comes from an existing Charset, so it resolves in practice. The checked
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
