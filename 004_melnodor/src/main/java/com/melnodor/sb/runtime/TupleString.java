package com.melnodor.sb.runtime;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.CSV;

/**
 * <p>
 * An efficient and extensible tuple-to-string converter. The tuple-to-string
 * translation is written blindly onto super-fast mutable strings, so unlike
 * Tuple.toString(), very few bytes are allocated. The object model is also
 * slightly less block-box than Tuple.toString and allows you to make
 * modifications and adjustments to the details of each field.
 * <p>
 * The conversion will use the same conventions as normal StreamBase tuple
 * translation, employing CSV rules for contained commas
 * </p>
 * 
 */
public final class TupleString {
    private Schema schema;
    private boolean verbose;
    /**
     * Reused for every tuple; reset() clears the length but keeps the grown capacity, so rendering
     * many tuples allocates little beyond the final String.
     */
    private final StringBuilder buffer = new StringBuilder(64);

    /**
     * Create a TupleString for non-verbose format without a schema. A schema
     * must be specified via {@link #reset(Schema, boolean)} prior to using this
     * object to render a tuple.
     */
    public TupleString() {
        this(null);
    }

    /**
     * Create a TupleString for non-verbose format.
     * 
     * @param schema
     *            The schema of the tuple to convert. Implicitly resets this
     *            object. Never null.
     */
    public TupleString(Schema schema) {
        this(schema, false);
    }

    /**
     * Create a TupleString for optionally verbose rendering.
     * 
     * @param schema
     *            The schema of the tuple to convert. Implicitly resets this
     *            object. Never null.
     * @param verbose
     *            If true, output will resemble {@link Tuple#toString()}.
     *            Otherwise, values will be concatenated in comma-separated
     *            fashion and never including field names.
     */
    public TupleString(Schema schema, boolean verbose) {
        this.schema = schema;
        this.verbose = verbose;
        reset();
    }

    /**
     * Reset for a new schema and verbosity level.
     */
    public void reset(Schema schema, boolean verbose) {
        this.schema = schema;
        this.verbose = verbose;
        reset();
    }

    /**
     * Reset for a new tuple of the same schema.
     */
    public void reset() {
        // Verbose output opens with "(" here, and toString() closes it, so every tuple must start
        // with a reset.
        buffer.setLength(0);
        if (verbose) {
            buffer.append('(');
        }
    }

    /**
     * Output the complete tuple string.
     */
    @Override
    public String toString() {
        // In verbose mode the ")" is appended to the buffer itself, so call reset() before
        // rendering the next tuple.
        return (verbose ? buffer.append(')').toString() : buffer.toString());
    }

    /**
     * Append a field and CSV separators (commas).
     * <p>
     * String fields will be quoted and escaped per StreamBase CSV rules if
     * contained commas, double-quotes or line-breaks.
     * 
     * @param value
     *            The value from the field. A null pointer will be considered a
     *            null tuple or a missing tuple field.
     * 
     * @return this object (allowing for chained calls)
     */
    public TupleString appendField(int index, CharSequence value, boolean isNull)
    {
        // The separator goes before every field except index 0, so fields must be appended in
        // order starting at 0, e.g. "1,2" or, verbose, "(a=1, b=2)".
        if (index != 0) {
            buffer.append(',');
            if (verbose) {
                buffer.append(' ');
            }
        }
        // Needs a schema; a TupleString built without one fails here until reset(Schema, boolean)
        // supplies it.
        Schema.Field f = schema.getField(index);
        if (verbose) {
            buffer.append(f.getName()).append('=');
        }
        // Quoting is requested only for STRING fields and only in verbose output.
        final boolean needQuote = verbose
                && DataType.STRING.equals(f.getDataType());
        // A null flag and a null value both render as the literal text null.
        final CharSequence valueRep = (isNull || value == null) ? "null" : value;
        TupleString.appendField(buffer, valueRep, needQuote);

        return this;
    }

    /** Appends a single value to the buffer using the default CSV format. */
    @SuppressWarnings("deprecation")
    public static void appendField(StringBuilder buffer, CharSequence value,
            boolean needQuote) {
        // Callers must map null to text first; the instance method does this.
        assert value != null;
        CSV.writeField(buffer, CSV.DEFAULT_FORMAT, needQuote, value, false);
    }
}
