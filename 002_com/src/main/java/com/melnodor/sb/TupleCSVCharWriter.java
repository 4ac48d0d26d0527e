/*
 * Accumulates characters in a growable in-memory buffer and turns Tuple rows into CSV text within
 * it. Construction checks the separator, quote, null string and line separator settings against
 * each other, then tests sample number, boolean and timestamp text to decide whether non-string
 * values need quoting. write(Tuple) walks the schema fields and writes each value raw, as
 * nullString, or through writeQuotedValue; every write shares bufferC and charCount. The text is
 * read back with toString, toCharArray or writeTo, and reset rewinds it for reuse while keeping
 * the capacity.
 */
package com.melnodor.sb;

import java.io.IOException;
import java.io.Writer;

public class TupleCSVCharWriter extends Writer {

    /**
     * The parentheses, eq and tupleidEQ are written only in verbose mode.
     */
    private char openParen = '(';

    private char closeParen = ')';
    private char eq = '=';

    private String tupleidEQ = "tupleid=";

    private char fieldSeparator = ',';
    private char fieldQuote = '\"';

    private boolean verbose = false;

    private String nullString = "null";
    private String lineSeparator = System.getProperty("line.separator");

    /**
     * Set by testIfPrimitivesRequireQuoting; when true, every non-null, non-string value goes
     * through writeQuotedValue.
     */
    private boolean quotePrimitives = false;

    /** Formats the non-string field values. */
    Tuple.TupleFormatter tupleFormatter = Tuple.DEFAULT_FORMATTER;

    /**
     * Initial buffer capacity, which the sized constructor overrides.
     */
    private int bufSize = 1024;
    private char[] bufferC;
    /**
     * Count of valid chars at the front of bufferC, which is also the next write position.
     */
    private int charCount;

    public TupleCSVCharWriter() {
        init();
    }

    /**
     * The separator, quote and verbose flag are taken as given, while a null nullString or
     * lineSeparator keeps the default. init runs after all the assignments, so its checks see the
     * final values.
     */
    public TupleCSVCharWriter(int size, char fieldSeparator, char fieldQuote, boolean verbose,
            String nullString, String lineSeparator) {
        bufSize = size;

        this.fieldSeparator = fieldSeparator;
        this.fieldQuote = fieldQuote;

        this.verbose = verbose;

        if (null != nullString) {
            this.nullString = nullString;
        }

        if (null != lineSeparator) {
            this.lineSeparator = lineSeparator;
        }

        init();
    }

    /**
     * Each check throws IllegalArgumentException so that a null value or a line ending cannot
     * collide with the CSV syntax. nullString is checked against the whole lineSeparator sequence,
     * but against single separator and quote chars.
     */
    private void init() {

        // XXX exception, rather than IllegalArgumentException?
        if (lineSeparator.indexOf(fieldQuote) != -1) {
            throw new IllegalArgumentException("lineSeparator cannot contain fieldQuote");
        }

        // XXX exception, rather than IllegalArgumentException?
        if (fieldSeparator == fieldQuote) {
            throw new IllegalArgumentException("fieldQuote cannot match fieldSeparator");
        }

        // XXX exception, rather than IllegalArgumentException?
        if (nullString.indexOf(lineSeparator) != -1) {
            throw new IllegalArgumentException("nullString cannot contain lineSeparator");
        }

        // XXX exception, rather than IllegalArgumentException?
        if (nullString.indexOf(fieldSeparator) != -1) {
            throw new IllegalArgumentException("null string cannot contain fieldSeparator");
        }

        // XXX exception, rather than IllegalArgumentException?
        if (nullString.indexOf(fieldQuote) != -1) {
            throw new IllegalArgumentException("null string cannot contain fieldQuote");
        }

        testIfPrimitivesRequireQuoting();

        bufferC = new char[this.bufSize]; // may get replaced at runtime
    }

    /**
     * The sample holds text that non-string values may format to: digits, sign and exponent
     * characters, special double values, boolean words and timestamps. For example, a
     * fieldSeparator of '.' or ' ' matches "0.0123" or a space, so quotePrimitives becomes true.
     */
    private void testIfPrimitivesRequireQuoting() {

        StringBuilder strb = new StringBuilder(
                "0.0123456789+-eE Infinity NaN 2006-05-16 02:05:43.563-0400 true false TRUE FALSE");

        strb.append(Double.MAX_VALUE);
        strb.append(Double.MIN_VALUE);
        strb.append(Double.NaN);
        strb.append(Double.NEGATIVE_INFINITY);
        strb.append(Double.POSITIVE_INFINITY);

        strb.append(Timestamp.now().toString(true));

        String str = strb.toString();

        if (str.indexOf(fieldSeparator) != -1) {
            quotePrimitives = true;
            return;
        }

        if (str.indexOf(fieldQuote) != -1) {
            quotePrimitives = true;
            return;
        }

        // Each line separator char is tested on its own, so with "\r\n" either '\r' or '\n' in the
        // sample would count.
        for (int i = 0; i < lineSeparator.length(); i++) {
            if (str.indexOf(lineSeparator.charAt(i)) != -1) {
                quotePrimitives = true;
                return;
            }
        }

    }

    //////////////////////////////////////////////////////////////////////////
    //
    // some of this deliberately mimics the API of
    // java.io.ByteArrayOutputStream

    public void close() {
        // no system resource management required
    }

    public void flush() throws IOException {
        // no buffered data to push out
    }

    public int size() {
        return charCount;
    }

    public String toString() {
        return new String(bufferC, 0, charCount);
    }

    /**
     * The returned array is a copy sized to charCount, so later writes do not change it.
     */
    public char[] toCharArray() {
        char[] chars = new char[charCount];
        System.arraycopy(this.bufferC, 0, chars, 0, charCount);
        return chars;
    }

    /**
     * Only the count is rewound; the buffer keeps its grown capacity, and later writes overwrite
     * the old chars.
     */
    public void reset() {
        charCount = 0;
    }

    public void writeTo(Writer out) throws IOException {
        out.write(bufferC, 0, charCount);
    }

    //
    //
    //////////////////////////////////////////////////////////////////////////

    // XXX local 'optimization', rather than allocating objects, just
    // make the assumption that we can use the same buffer that this
    // class knows and loves.

    public void println() throws IOException {
        write(lineSeparator);
    }

    public void write(String str) throws IOException {
        write(str, 0, str.length());
    }

    public void write(String str, int off, int lth) throws IOException {
        // The new capacity 2*max(lth, length) always holds charCount+lth because charCount ≤
        // length. For example, a capacity of 1024 holding 1000 chars plus a 50-char write grows to
        // 2048, while a 5000-char write grows to 10000.
        if ((charCount + lth) > bufferC.length) {
            char buf[] = new char[2 * Math.max(lth, bufferC.length)];
            System.arraycopy(bufferC, 0, buf, 0, charCount);
            bufferC = buf;
        }

        str.getChars(off, off + lth, bufferC, charCount);
        charCount += lth;
    }

    public void write(char chars[]) throws IOException {
        write(chars, 0, chars.length);
    }

    public void write(char chars[], int off, int lth) throws IOException {
        int length = bufferC.length;
        // This local copy of the count shadows the field, and the field itself is updated at the
        // end.
        int charCount = this.charCount;

        if (charCount + lth > length) {
            char newC[] = new char[2 * Math.max(lth, length)];
            System.arraycopy(bufferC, 0, newC, 0, charCount);
            bufferC = newC;
        }

        System.arraycopy(chars, off, bufferC, charCount, lth);
        this.charCount += lth;
    }

    public void write(char ch) throws IOException {
        // A single char only needs one free slot, so the capacity simply doubles once the buffer
        // is full.
        if (charCount >= bufferC.length) {
            char newC[] = new char[2 * bufferC.length];
            System.arraycopy(bufferC, 0, newC, 0, charCount);
            bufferC = newC;
        }
        bufferC[charCount++] = ch;
    }

    public void write(Tuple tuple) throws IOException {
        write(tuple, TupleCSVOutputWriter.StringQuoteStyle.QUOTE_IF_NECESSARY);
    }

    public void write(Tuple tuple, TupleCSVOutputWriter.StringQuoteStyle stringQuoteStyle) throws IOException {
        write(tuple, stringQuoteStyle, true);
    }

    /**
     * @param lineEnd whether the line separator follows the tuple
     */
    public void write(Tuple tuple, TupleCSVOutputWriter.StringQuoteStyle stringQuoteStyle, boolean lineEnd)
            throws IOException {

        try {

            Schema schema = tuple.getSchema();

            // Verbose output looks like (tupleid=7,a=1,b=x), with fieldSeparator also following
            // the id. The id and field names are never quoted.
            if (verbose) {
                write(openParen);
                write(tupleidEQ);
                write(Integer.toString(tuple.getTupleId()));
                write(fieldSeparator);
            }

            for (int i = 0; i < schema.getFieldCount(); i++) {
                Schema.Field field = schema.getField(i);

                if (i > 0) {
                    write(fieldSeparator);
                }

                if (verbose) {
                    write(field.getName());
                    write(eq);
                }

                // nullString is written unquoted, because init has ensured it holds no separator,
                // quote or line separator.
                if (tuple.isNull(field)) {
                    write(nullString);
                } else {
                    String s = tuple.getFieldAsString(field, tupleFormatter);
                    // Only STRING fields follow stringQuoteStyle, and DO_NOT_QUOTE writes the text
                    // raw even if it holds separators. Other types depend on quotePrimitives.
                    if (DataType.STRING.equals(field.getDataType())) {
                        switch (stringQuoteStyle) {
                            case QUOTE_IF_NECESSARY:
                                writeQuotedValue(s, false);
                                break;
                            case FORCE_QUOTES:
                                writeQuotedValue(s, true);
                                break;
                            case DO_NOT_QUOTE:
                                write(s);
                                break;
                            default:
                                // Error is not an Exception, so this escapes the catch below
                                // without being wrapped.
                                throw new Error("Internal error: unhandled quote style: "
                                        + stringQuoteStyle);
                        }
                    } else if (quotePrimitives) {
                        writeQuotedValue(s, false);
                    } else {
                        write(s);
                    }
                }
            }

            if (verbose) {
                write(closeParen);
            }

            if (lineEnd) {
                write(lineSeparator);
            }

        } catch (Exception e) {
            // Any Exception, including an IOException from write, is rethrown unchecked, and chars
            // already written for this tuple stay in the buffer.
            throw new RuntimeException("tuple CSV conversion error", e);
        }

    }

    /**
     * Writes the value, doubling any embedded field quotes; the value is
     * enclosed in quotes when it contains a quote, separator or line
     * separator, or when forced.
     */

    public void writeQuotedValue(String s, boolean force) throws IOException {

        // A value that contains a quote is always enclosed, whatever force says. Tracing a"b with
        // quote '"': an opening quote, then the chunk a" followed by one extra quote, then the
        // rest b and a closing quote, giving "a""b".
        int lth = s.length();
        int pos = s.indexOf(fieldQuote), posFrom;
        if (pos != -1) {
            int prev = posFrom = 0;
            write(fieldQuote);
            while (true) {
                // Moving past the found quote makes each chunk end with that quote, and the write
                // that follows doubles it.
                pos++;
                write(s, posFrom, pos - posFrom);
                write(fieldQuote);
                prev = pos;
                pos = s.indexOf(fieldQuote, prev);
                if (pos == -1) {
                    break;
                }
                posFrom = prev;
            }
            write(s, prev, lth - prev);
            write(fieldQuote);
        } else {
            // Each character of lineSeparator is searched for here, not only the whole sequence.
            if (force || (s.indexOf(fieldSeparator) != -1) || containsAnyChar(s, lineSeparator)) {
                write(fieldQuote);
                write(s);
                write(fieldQuote);
            } else {
                write(s);
            }
        }
    }

    /**
     * Returns true as soon as any single char of chars occurs in s, and false when chars is empty.
     */
    static boolean containsAnyChar(String s, String chars) {
        for (int i = 0; i < chars.length(); i++) {
            if (s.indexOf(chars.charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to writeQuotedValue, so the same quoting and doubling rules apply.
     */
    public void writeDelimitedValue(String s, boolean force) throws IOException {
        writeQuotedValue(s, force);
    }

}
