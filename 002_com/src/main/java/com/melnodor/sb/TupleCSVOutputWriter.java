package com.melnodor.sb;

import com.melnodor.sb.util.CSV;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;

/**
 * Writer for Tuples in CSV or verbose format.
 * <p>
 * In CSV mode (verbose = false), Tuples are written as field values
 * separated by the fieldSeparator.  In verbose mode the values are
 * surrounded by parentheses and preceded by the tuple id and the field
 * names.
 * <p>
 * For ASCII-compatible charsets tuples are written through an internal
 * byte buffer; otherwise output goes through a character writer.
 * Primitive values are quoted only if the configured fieldSeparator,
 * fieldQuote or lineSeparator could be confused with their text.
 */

public class TupleCSVOutputWriter extends Writer {

    /**
     * Specify the output format for a string value.
     */
    public enum StringQuoteStyle {
        /**
         * Only quote the string value if it contains a quote
         * character, field separator character, or a line delimiter
         * character.
         */
        QUOTE_IF_NECESSARY,

        /**
         * Always quote the string value.
         */
        FORCE_QUOTES,

        /**
         * Do not quote the string value.
         */
        DO_NOT_QUOTE
    }

    /**
     * Where {@link #write(Tuple, StringQuoteStyle, TimestampStyle)} adds the time of writing as
     * an extra field.
     */
    public enum TimestampStyle {
        /** As the first field. */
        PREPEND,
        /** As the last field. */
        APPEND,
        /** Not at all. */
        NONE
    }

    private char openParen = '(';
    private byte openParenB[];
    private char closeParen = ')';
    private byte closeParenB[];
    private char eq = '=';
    private byte eqB[];
    private String tupleidEQ = "tupleid=";
    private byte tupleidEQB[];
    private char fieldSeparator = ',';
    private byte fieldSeparatorB[];
    private char fieldQuote = '"';
    private byte fieldQuoteB[];
    private boolean verbose = false;
    private String nullString = "null";
    private byte[] nullStringB;
    /**
     * Defaults to the platform line separator; it ends each tuple when appendLineSeparator is set.
     */
    private String lineSeparator = System.getProperty("line.separator");
    private byte lineSeparatorB[];

    private boolean appendLineSeparator = true;
    /**
     * Can be overridden through the streambase.tuple-charset property; init canonicalizes the name
     * before comparing it.
     */
    private String charsetName = System.getProperty("streambase.tuple-charset", "US-ASCII");

    private boolean ascii = false;
    private boolean asciiCompatible = false;
    private boolean quotePrimitives = false;
    /**
     * When set, absolute timestamps (fields and the time of writing) are written in this format.
     */
    private DateFormat dateFormat;
    /**
     * In char mode, pending text is drained to writer once it exceeds 15*1024 chars, which bounds
     * memory.
     */
    private int maxCharSize = 15*1024;
    private byte[] bufferB = new byte[16*1024];
    private int byteCount = 0;
    private OutputStream out;
    private OutputStreamWriter writer;
    private TupleCSVCharWriter charWriter;
    private Tuple.TupleFormatter tupleFormatter;
    public void setBlobFormatter(Tuple.TupleFormatter f) {
        // ignore for this class
    }

    public TupleCSVOutputWriter(OutputStream out) {
        this.out = out;
        init();
    }

    /**
     * The settings of a writer: separator, quote and null string from a CSV format, and the
     * verbose, line separator and charset options.
     */
    public static class FormatInfo {
        private final CSV.FormatInfo csvFormat;
        private final boolean verbose;
        private final String lineSeparator;
        private final boolean appendLineSeparator;
        private final String charsetName;

        /**
         * @param lineSeparator null for the platform line separator
         * @param charsetName null for the default tuple charset
         */
        public FormatInfo(CSV.FormatInfo csvFormat, boolean verbose, String lineSeparator,
                boolean appendLineSeparator, String charsetName) {
            this.csvFormat = csvFormat;
            this.verbose = verbose;
            this.lineSeparator = lineSeparator;
            this.appendLineSeparator = appendLineSeparator;
            this.charsetName = charsetName;
        }
    }

    public TupleCSVOutputWriter(OutputStream out, FormatInfo format) {
        this(out, format.csvFormat.getDelimChar(), format.csvFormat.getQuoteChar(), format.verbose,
                format.csvFormat.getNullString(), format.lineSeparator, format.appendLineSeparator,
                format.charsetName);
    }

    public TupleCSVOutputWriter(
        final OutputStream out,
        final char         fieldSeparator,
        final char         fieldQuote,
        final boolean      verbose,
        final String       nullString,
        final String       lineSeparator,
        final boolean      appendLineSeparator,
        final String       charsetName)
    {
        this(out, fieldSeparator, fieldQuote, verbose, nullString, lineSeparator, appendLineSeparator,
                charsetName, null);
    }

    /**
     * @param dateFormat the format of absolute timestamps, or null to write them as
     *            {@link Timestamp#toString()} does
     */
    public TupleCSVOutputWriter(
        final OutputStream out,
        final char         fieldSeparator,
        final char         fieldQuote,
        final boolean      verbose,
        final String       nullString,
        final String       lineSeparator,
        final boolean      appendLineSeparator,
        final String       charsetName,
        final DateFormat   dateFormat)
    {
        this.out = out;
        this.dateFormat = dateFormat;

        this.fieldSeparator = fieldSeparator;
        this.fieldQuote = fieldQuote;
        this.verbose = verbose;
        // A null nullString, lineSeparator or charsetName keeps the default instead of failing in
        // init.
        if (nullString != null) this.nullString = nullString;
        if (lineSeparator != null) this.lineSeparator = lineSeparator;
        this.appendLineSeparator = appendLineSeparator;
        if (charsetName != null) this.charsetName = charsetName;

        this.init();
    }


    /**
     * The checks reject settings whose output could not be split apart again: a quote inside the
     * line separator, or a quote equal to the separator. nullString is always written unquoted, so
     * it must not contain the separator, the quote or the whole line separator.
     */
    private void init() {
        // Check parameters.  These are all fatal errors.
        if (-1 != lineSeparator.indexOf(fieldQuote)) {
            throw new IllegalArgumentException("lineSeparator cannot contain fieldQuote");
        }
        if (fieldSeparator == fieldQuote) {
            throw new IllegalArgumentException("fieldQuote cannot match fieldSeparator");
        }
        if (-1 != nullString.indexOf(lineSeparator)) {
            throw new IllegalArgumentException("nullString cannot contain lineSeparator");
        }
        if (-1 != nullString.indexOf(fieldSeparator)) {
            throw new IllegalArgumentException("null string cannot contain fieldSeparator");
        }
        if (-1 != nullString.indexOf(fieldQuote)) {
            throw new IllegalArgumentException("null string cannot contain fieldQuote");
        }

        // This runs before any charset work, since it depends only on the configured chars.
        this.testIfPrimitivesRequireQuoting();

        try {
            // Charset.forName resolves aliases, so the equals tests below see the canonical name;
            // for example "utf8" becomes "UTF-8". An unknown name throws an unchecked exception,
            // which the catch below does not handle.
            this.charsetName = Charset.forName(this.charsetName).name();

            // Only pure US-ASCII sends raw write calls down the byte path, because those calls
            // copy the low 8 bits of each char as a byte.
            if (this.charsetName.equals("US-ASCII")) this.ascii = true;
            // Tuple writes also take the byte path for these three charsets; ASCII text encodes to
            // the same bytes in each of them.
            if (this.charsetName.equals("US-ASCII") ||
                this.charsetName.equals("UTF-8") ||
                this.charsetName.equals("ISO-8859-1"))
            {
                this.asciiCompatible = true;
            }
            this.charWriter = new TupleCSVCharWriter(1024,
                    this.fieldSeparator, this.fieldQuote,
                    this.verbose, this.nullString, this.lineSeparator);
            this.writer = new OutputStreamWriter(out, this.charsetName);
            // Delimiters are encoded once so per-field output only copies bytes. In UTF-8 a
            // non-ASCII separator encodes to several bytes, and indexOf matches the whole
            // sequence.
            this.fieldSeparatorB = (""+this.fieldSeparator).getBytes(this.charsetName);
            this.fieldQuoteB = (""+this.fieldQuote).getBytes(this.charsetName);
            this.nullStringB = this.nullString.getBytes(this.charsetName);
            this.lineSeparatorB = this.lineSeparator.getBytes(this.charsetName);
            this.openParenB = (""+this.openParen).getBytes(this.charsetName);
            this.closeParenB = (""+this.closeParen).getBytes(this.charsetName);
            this.eqB = (""+this.eq).getBytes(this.charsetName);
            this.tupleidEQB = this.tupleidEQ.getBytes(this.charsetName);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }

        // Primitive and nested-tuple text comes from this formatter, which uses the same null
        // string, quote and separator.
        if (dateFormat == null) {
            tupleFormatter =
                new Tuple.DefaultTupleFormatter(nullString, fieldQuote, fieldSeparator);
        }
        else {
            tupleFormatter = new Tuple.DefaultTupleFormatter(nullString, fieldQuote, fieldSeparator) {
                @Override
                public CharSequence formatTimestamp(Timestamp ts) {
                    return ts == null || ts.isInterval() ? super.formatTimestamp(ts) : dateFormat.format(ts.toDate());
                }
            };
            this.charWriter.tupleFormatter = tupleFormatter;
        }
    }


    public void setTupleFormatter(Tuple.TupleFormatter tupleFormatter) {
        this.tupleFormatter = tupleFormatter;
        this.charWriter.tupleFormatter = tupleFormatter;
    }


    /**
     * Tests if the configured fieldQuote, fieldSeparator, or
     * lineSeparator characters could appear in the unquoted text of
     * primitive values (numbers, booleans, timestamps), in which case
     * primitive fields are written quoted.
     */
    private void testIfPrimitivesRequireQuoting() {
        // Build a string that contains as many format/lexical
        // details as possible.
        StringBuilder strb = new StringBuilder();
        // The sample covers digits, sign and exponent letters, special double names, date and time
        // punctuation, both cases of the booleans, and the text of a current timestamp. A
        // separator such as ':', '-' or '.' occurs in it, so choosing one sends primitives through
        // the quoting check.
        strb.append("0.0123456789+-eE");
        strb.append(" Infinity");
        strb.append(" NaN");
        strb.append(" 2006-05-16");
        strb.append(" 02:05:43.563-0400");
        strb.append(" true false");
        strb.append(" TRUE FALSE");
        strb.append(Double.MAX_VALUE);
        strb.append(Double.MIN_VALUE);
        strb.append(Double.NaN);
        strb.append(Double.NEGATIVE_INFINITY);
        strb.append(Double.POSITIVE_INFINITY);
        Timestamp ts = Timestamp.now();
        strb.append(ts.toString(true));
        if (dateFormat != null) {
            strb.append(dateFormat.format(ts.toDate()));
        }
        final String testString = strb.toString();

        // primitive values must always be quoted
        if (testString.indexOf(fieldSeparator) != -1 || testString.indexOf(fieldQuote) != -1) {
            this.quotePrimitives = true;
            return;
        }

        // Each character of the line separator is checked on its own.
        for (int ii = 0; ii < this.lineSeparator.length(); ++ii) {
            // Could this character be confused with primitive values?
            if (testString.indexOf(this.lineSeparator.charAt(ii)) != -1) {
                this.quotePrimitives = true;
                break;
            }
        }
    }


    /**
     * At most one of the byte buffer and charWriter holds pending data. Switching drains the other
     * side first, so output stays in call order.
     */
    private void switchToChars()
    throws IOException
    {
        if (this.byteCount > 0) {
            assert this.charWriter.size() == 0;
            this.out.write(this.bufferB, 0, this.byteCount);
            this.byteCount = 0;
        }
        else if (this.charWriter.size() > this.maxCharSize) {
            this.charWriter.writeTo(this.writer);
            this.charWriter.reset();
        }
    }

    private void switchToBytes()
    throws IOException
    {
        if (this.charWriter.size() > 0) {
            assert this.byteCount == 0;
            this.charWriter.writeTo(this.writer);
            this.charWriter.reset();
            // This pushes the encoder's own buffer into out before later byte writes go to out
            // directly. Without it, those bytes would land ahead of this text.
            this.writer.flush();
        }
    }

    @Override
    public void flush()
    throws IOException
    {
        // Draining chars first leaves the byte buffer as the only pending data, and switchToChars
        // then writes it out.
        this.switchToBytes();
        this.switchToChars();
        this.out.flush();
    }

    @Override
    public void close()
    throws IOException
    {
        this.flush();
        this.writer.close();
        this.out.close();
    }


    /**
     * Output a line separator.
     */
    public void println() throws IOException {
        // The separator goes to whichever side currently holds data. When both are empty it goes
        // to charWriter, which the next byte-mode call drains first.
        if (this.byteCount > 0) {
            this.outputBytes(this.lineSeparatorB);
        }
        else {
            this.charWriter.println();
        }
    }

    /**
     * Output a string exactly as it is given without any
     * string quoting, null substitution, or conversion.
     * @param str The string to output
     */
    public void write(final String str) throws IOException {
        this.write(str, 0, str.length());
    }

    /**
     * Output a string exactly as it is given without any
     * string quoting, null substitution, or conversion.
     * @param str The string to output
     * @param off The starting offset in the string to start outputting
     * @param lth The length of data from the given offset to output
     */
    public void write(final String str, final int off, final int lth) throws IOException {
        // Raw text never gets quoting or null substitution; it is copied into whichever mode the
        // charset allows.
        if (this.ascii) {
            this.switchToBytes();
            this.outputBytes(str, off, lth);
        }
        else {
            this.switchToChars();
            this.charWriter.write(str, off, lth);
        }
    }

    /**
     * Output a character array exactly as it is given
     * @param chars The characters to output
     */
    public void write(final char chars[]) throws IOException {
        this.write(chars, 0, chars.length);
    }

    /**
     * Output a character array exactly as it is given
     * @param chars The characters to output
     * @param off The starting offset in the character array to start outputting
     * @param lth The length of data from the given offset to output
     */
    public void write(final char chars[], final int off, final int lth) throws IOException {
        if (this.ascii) {
            this.switchToBytes();
            this.outputBytes(chars, off, lth);
        }
        else {
            this.switchToChars();
            this.charWriter.write(chars, off, lth);
        }
    }

    /**
     * Output a character exactly as it is given
     * @param ch The character to output
     */
    public void write(final char ch) throws IOException {
        if (this.ascii) {
            this.switchToBytes();
            this.outputBytes(ch);
         }
        else {
            this.switchToChars();
            this.charWriter.write(ch);
        }
    }

    /**
     * Output a string with quote escaping appropriate for the
     * current fieldSeparator, etc.
     * @param value       The string to output
     * @param forceQuotes Explicitly force the quotes to be output
     */
    public void writeQuotedValue(final String value, final boolean forceQuotes)
    throws IOException
    {
        if (this.ascii) {
            this.switchToBytes();
            this.outputQuotedValue(value, forceQuotes);
         }
        else {
            this.switchToChars();
            this.charWriter.writeQuotedValue(value, forceQuotes);
        }
    }

    /**
     * Same as {@link #writeQuotedValue(String, boolean)}.
     *
     * @param value       The string to output
     * @param forceQuotes Explicitly force the quotes to be output
     */
    public void writeDelimitedValue(final String value, final boolean forceQuotes)
    throws IOException
    {
        this.writeQuotedValue(value, forceQuotes);
    }

    /**
     * Output a tuple in CSV format, quoting string values only
     * when necessary
     * @param tuple The Tuple to output
     */
    public void write(final Tuple tuple)
    throws IOException
    {
        this.write(tuple, StringQuoteStyle.QUOTE_IF_NECESSARY);
    }


    /**
     * Writes a single field value of a Tuple; the default handles
     * primitive types.
     */
    private static class FieldWriter implements DataType.Registry.Functor
    {
        void fieldWriter(
            final TupleCSVOutputWriter out,
            final Tuple tuple,
            final Schema.Field field,
            final StringQuoteStyle stringQuoteStyle)
        throws IOException, NullValueException, TupleException
        {
            // Even when quotePrimitives is set, forceQuotes is false, so only values that actually
            // hold the quote, the separator or the line separator get quotes.
            final String str = tuple.getFieldAsString(field, out.tupleFormatter);
            if (out.quotePrimitives) {
                out.outputQuotedValue(str, false);
            }
            else {
                out.outputBytes(str);
            }
        }
    }

    /**
     * Field writers by data type.
     */
    private static final DataType.Registry<FieldWriter> typeWriter =
        new DataType.Registry<FieldWriter>(new FieldWriter(),
                                           DataType.BOOL,
                                           DataType.INT,
                                           DataType.LONG,
                                           DataType.DOUBLE,
                                           DataType.TIMESTAMP,
                                           DataType.BLOB);
    static {
        typeWriter.register(DataType.STRING, new FieldWriter() {
            @Override
            void fieldWriter(
                final TupleCSVOutputWriter out,
                final Tuple tuple,
                final Schema.Field field,
                final StringQuoteStyle stringQuoteStyle)
            throws IOException, NullValueException, TupleException
            {
                // Strings are copied as the raw bytes from getStringBuffer without building a
                // String. Only string fields honour stringQuoteStyle.
                final ByteArrayView bytes = tuple.getStringBuffer(field);
                switch (stringQuoteStyle) {
                case QUOTE_IF_NECESSARY:
                    out.outputQuotedValue(bytes.array(), bytes.offset(), bytes.length(), false);
                    break;
                case FORCE_QUOTES:
                    out.outputQuotedValue(bytes.array(), bytes.offset(), bytes.length(), true);
                    break;
                case DO_NOT_QUOTE:
                    out.outputBytes(bytes.array(), bytes.offset(), bytes.length());
                    break;
                default:
                    throw new Error("Internal error: unhandled quote style: " + stringQuoteStyle);
                }
            }
            });

        typeWriter.register(DataType.TUPLE, new FieldWriter() {
            @Override
            void fieldWriter(
                final TupleCSVOutputWriter out,
                final Tuple tuple,
                final Schema.Field field,
                final StringQuoteStyle stringQuoteStyle)
            throws IOException
            {
                // Nested tuple text always goes through the quoting check, since its formatted
                // text may contain the separator.
                final byte[] text = tuple.getFieldAsString(field, out.tupleFormatter).getBytes(out.charsetName);
                out.outputQuotedValue(text, 0, text.length, false);
            }
            });

        // Lists, captures and functions are written as their formatted text, quoted if needed.
        typeWriter.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION),
                typeWriter.get(DataType.TUPLE));

        typeWriter.finishedRegistering();
    }


    /**
     * Output a tuple in CSV format using the given quoting mode
     * for string values.
     * @param tuple The Tuple to output
     * @param stringQuoteStyle Whether string fields are force-quoted or not
     */
    public void write(
        final Tuple              tuple,
        final StringQuoteStyle   stringQuoteStyle)
        throws IOException
    {
        // Example with ',' and verbose on: a tuple with id 7 and fields a=1 and b=x is written as
        // (tupleid=7,a=1,b=x). Without verbose it is 1,x. Either form is followed by lineSeparator
        // when appendLineSeparator is set.
        if (this.asciiCompatible) {
            this.switchToBytes();

            try {
                final Schema schema = tuple.getSchema();

                if (this.verbose) {
                    this.outputBytes(this.openParenB);
                    this.outputBytes(this.tupleidEQB);
                    this.outputBytes(Integer.toString(tuple.getTupleId()));
                    this.outputBytes(this.fieldSeparatorB);
                }
                int fcount = schema.getFieldCount();
                for (int ii = 0; ii < fcount; ++ii) {
                    final Schema.Field field = schema.getField(ii);
                    if (ii > 0) {
                        this.outputBytes(this.fieldSeparatorB);
                    }
                    if (this.verbose) {
                        this.outputBytes(field.getName());
                        this.outputBytes(this.eqB);
                    }
                    // Null fields get nullString unquoted; init has already rejected a nullString
                    // that holds a separator or quote.
                    if (tuple.isNull(field)) {
                        this.outputBytes(this.nullStringB);
                    }
                    else {
                        typeWriter.get(field.getDataType()).fieldWriter(this, tuple, field, stringQuoteStyle);
                    }
                }
                if (this.verbose) {
                    this.outputBytes(this.closeParenB);
                }
                if (this.appendLineSeparator) {
                    this.outputBytes(this.lineSeparatorB);
                }
            }
            catch (Exception e) {
                // Any failure, checked or not, surfaces as an unchecked exception. Bytes already
                // buffered for this tuple stay in the buffer.
                throw new RuntimeException("tuple CSV conversion error", e);
            }
        }
        else { // !this.asciiCompatible
            // Other charsets format the tuple as chars and let writer encode them.
            this.switchToChars();
            this.charWriter.write(tuple, stringQuoteStyle);
        }
    }


    /**
     * Output a tuple in CSV format with the time of writing as an
     * extra first or last field (formatted with the date format if
     * there is one).
     * @param tuple The Tuple to output
     * @param stringQuoteStyle Whether string fields are force-quoted or not
     * @param timestampStyle Where the time goes; NONE writes the tuple alone
     */
    public void write(
        final Tuple              tuple,
        final StringQuoteStyle   stringQuoteStyle,
        final TimestampStyle     timestampStyle)
        throws IOException
    {
        if (timestampStyle == TimestampStyle.NONE) {
            this.write(tuple, stringQuoteStyle);
            return;
        }
        final String now = this.dateFormat == null ? Timestamp.now().toString() : this.dateFormat.format(new Date());
        if (timestampStyle == TimestampStyle.PREPEND) {
            this.writeQuotedValue(now, false);
            this.write(this.fieldSeparator);
            this.write(tuple, stringQuoteStyle);
            return;
        }
        // APPEND: the tuple without its line end, then the time and the line end. The char path
        // always ends its tuples with the line separator.
        boolean lineEnd = this.appendLineSeparator;
        if (this.asciiCompatible) {
            this.appendLineSeparator = false;
            try {
                this.write(tuple, stringQuoteStyle);
            }
            finally {
                this.appendLineSeparator = lineEnd;
            }
        }
        else {
            this.switchToChars();
            this.charWriter.write(tuple, stringQuoteStyle, false);
            lineEnd = true;
        }
        this.write(this.fieldSeparator);
        this.writeQuotedValue(now, false);
        if (lineEnd) {
            this.write(this.lineSeparator);
        }
    }


    /**
     * Output a string with quote escaping appropriate for the
     * current fieldSeparator, etc.
     * @param value The bytes to output
     * @param forceQuotes Explicitly force the quotes to be output
     */
    private void outputQuotedValue(
        final byte      value[],
        final int       offset,
        final int       length,
        final boolean   forceQuotes)
    throws IOException
    {
        // A value containing a quote is always quoted, with each quote doubled, so a"b becomes
        // "a""b". A value without quotes is quoted only when forced, or when it contains the
        // separator or any byte of the line separator.
        int removePosition;
        int currentLength = length;
        int currentPosition = offset;
        int quotePosition = this.indexOf(value, currentPosition, currentLength, this.fieldQuoteB);
        if (quotePosition == -1) {
            if (forceQuotes ||
                this.indexOf(value, currentPosition, currentLength, this.fieldSeparatorB) != -1 ||
                this.containsLineSeparatorByte(value, currentPosition, currentLength))
            {
                this.outputBytes(this.fieldQuoteB);
                this.outputBytes(value, currentPosition, currentLength);
                this.outputBytes(this.fieldQuoteB);
            }
            else {
                this.outputBytes(value, currentPosition, currentLength);
            }
        }
        else {
            this.outputBytes(this.fieldQuoteB); // start quoting
            while (true) {
                // output up to and including this quote
                quotePosition++;
                // indexOf returns an absolute index into value, so this is the count of bytes up
                // to and including the quote. For a"b at offset 0, quotePosition becomes 2, the
                // count is 2, and 1 byte remains.
                removePosition = quotePosition - currentPosition;
                this.outputBytes(value, currentPosition, removePosition);
                this.outputBytes(this.fieldQuoteB); // double the quote
                currentLength -= removePosition;
                currentPosition = quotePosition;
                quotePosition = this.indexOf(value, currentPosition, currentLength, this.fieldQuoteB);
                if (quotePosition == -1) {
                    // no more quotes
                    this.outputBytes(value, currentPosition, currentLength);
                    break;
                }
            }
            this.outputBytes(this.fieldQuoteB); // end quoting
        }
    }

    private boolean containsLineSeparatorByte(final byte value[], final int offset, final int length) {
        for (int ii = offset; ii < offset + length; ++ii) {
            for (final byte b : this.lineSeparatorB) {
                if (value[ii] == b) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Output a string with quote escaping appropriate for the
     * current fieldSeparator, etc.
     * @param value The string to output
     * @param forceQuotes Explicitly force the quotes to be output
     */
    private void outputQuotedValue(
        final String  value,
        final boolean forceQuotes)
    throws IOException
    {
        // Same rules as the byte version, applied to chars; any char of the line separator counts.
        int valueLength = value.length();
        int removePosition = 0;
        int quotePosition = value.indexOf(this.fieldQuote);
        if (quotePosition == -1) {
            if (forceQuotes ||
                value.indexOf(this.fieldSeparator) != -1 ||
                TupleCSVCharWriter.containsAnyChar(value, this.lineSeparator))
            {
                this.outputBytes(this.fieldQuoteB);
                this.outputBytes(value);
                this.outputBytes(this.fieldQuoteB);
            }
            else {
                this.outputBytes(value);
            }
        }
        else {
            this.outputBytes(this.fieldQuoteB); // start quoting
            while (true) {
                // output up to and including this quote
                quotePosition++;
                this.outputBytes(value, removePosition, quotePosition - removePosition);
                this.outputBytes(this.fieldQuoteB);  // double the quote
                removePosition = quotePosition;
                quotePosition = value.indexOf(this.fieldQuote, removePosition);
                if (quotePosition == -1) {
                    // no more quotes
                    this.outputBytes(value, removePosition, valueLength - removePosition);
                    break;
                }
            }
            this.outputBytes(this.fieldQuoteB); // end quoting
        }
    }


    /*
     * Byte-level internal output buffering routines
     */

    private void outputBytes(final String str) throws IOException {
        this.outputBytes(str, 0, str.length());
    }

    private void outputBytes(
        final String str,
        final int offset,
        final int length)
    throws IOException
    {
        // When the text will not fit, pending bytes are written out first. A text longer than the
        // buffer gets a new buffer twice its length, so 20000 chars give a 40000-byte buffer.
        if (this.byteCount + length > this.bufferB.length) {
            this.out.write(this.bufferB, 0, this.byteCount);
            this.byteCount = 0;
            if (length > this.bufferB.length) {
                this.bufferB = new byte[length * 2];
            }
        }
        for (int ii=0; ii<length; ++ii) {
            // The cast keeps only the low 8 bits of each char, so only ASCII text comes out
            // unchanged.
            this.bufferB[this.byteCount++] = (byte)str.charAt(offset + ii);
        }
    }


    private void outputBytes(
        final char       chars[],
        final int        offset,
        final int        length)
        throws IOException
    {
        if (this.byteCount + length > this.bufferB.length) {
            this.out.write(this.bufferB, 0, this.byteCount);
            this.byteCount = 0;
            if (length > this.bufferB.length) {
                this.bufferB = new byte[length * 2];
            }
        }
        for (int ii=0; ii<length; ++ii) {
            this.bufferB[this.byteCount++] = (byte)chars[offset + ii];
        }
    }


    private void outputBytes(final char ch) throws IOException {
        if (this.byteCount >= this.bufferB.length) {
            this.out.write(this.bufferB, 0, this.byteCount);
            this.byteCount = 0;
        }
        this.bufferB[this.byteCount++] = (byte)ch;
    }


    private void outputBytes(final byte value[]) throws IOException {
        this.outputBytes(value, 0, value.length);
    }

    private void outputBytes(
        final byte value[],
        final int offset,
        final int length)
    throws IOException
    {
        // A chunk larger than the buffer goes straight to out after the pending bytes. This keeps
        // the order without growing the buffer.
        if (this.byteCount + length > this.bufferB.length) {
            this.out.write(this.bufferB, 0, this.byteCount);
            this.byteCount = 0;
            if (length > this.bufferB.length) {
                this.out.write(value, offset, length);
                return;
            }
        }
        System.arraycopy(value, offset, this.bufferB, this.byteCount, length);
        this.byteCount += length;
    }


    /**
     * Returns how much data (if any) has accumulated in the
     * byte-level output buffer.
     * @return The number of bytes pending flush
     */
    public int getBufferedByteCount() {
        // Counts only the byte buffer; text pending in charWriter is not included.
        return this.byteCount;
    }


    /**
     * Simplistic version of String.indexOf() for combined use with byte arrays.
     * @param whole      The whole byte array buffer
     * @param offset     The offset of valid data within whole
     * @param length     The length of valid data within whole
     * @param fragment   Byte fragment to search for
     * @return -1 if fragment not found, otherwise offset of fragment.
     */
    private int indexOf(
        final byte whole[],
        final int  offset,
        final int  length,
        final byte fragment[])
    {
        // Example: whole "xa,b", offset 1, length 3 and fragment "," give 2, not 1. A fragment
        // longer than length yields -1.
        final int fragLen = fragment.length;
        int test;
        // This bound keeps every candidate match inside offset..offset+length.
        for (int ii=0;  ii + fragLen <= length;  ii++) {
            for (test=0;  true;  test++) {
                if (whole[offset + ii + test] != fragment[test]) {
                    break;
                }
                if (test + 1 >= fragLen) return offset + ii;
            }
        }
        return -1;
    }

}
