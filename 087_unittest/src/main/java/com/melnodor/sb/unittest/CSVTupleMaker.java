package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.CSV;

import java.text.MessageFormat;

/**
 * A {@link TupleMaker} that creates tuples from CSV strings.
 */
public class CSVTupleMaker extends AbstractTupleMaker<String> {

    /**
     * Globally shared instance of <code>CSVTupleMaker</code>, with {@link CSV#DEFAULT_FORMAT} format.
     */
    public static final CSVTupleMaker MAKER = new CSVTupleMaker(CSV.DEFAULT_FORMAT);

    private final CSV.FormatInfo format;

    /**
     * Creates a tuple-mapper that converts each CSV string to a tuple, parsed using the
     * given {@link CSV.FormatInfo}.
     * @param format how to parse the CSV strings
     */
    public CSVTupleMaker(CSV.FormatInfo format) {
        // One format is both the rule for splitting each line and the rule for parsing each field
        // value. MAKER shares a single instance across all users.
        this.format = format;
    }

    @Override
    public Tuple createTuple(final Schema schema, final String str) throws StreamBaseException {
        String[] fields = CSV.readCSVLine(str, format);
        // Each CSV field must fill one non-capture schema field. A count mismatch raises
        // IllegalArgumentException before any tuple is built.
        if (fields.length != SchemaUtil.getNonCaptureFieldCount(schema)) {
            throw new IllegalArgumentException(
                    MessageFormat.format(
                            "Schema {0} requires {1} field{2}, but format {3} has {4}",
                            schema.toHumanString(), schema.getFieldCount(), (schema.getFieldCount() == 1)
                                                                            ? "" : "s", str,
                            fields.length));
        }
        // The whole field array, from index 0 to its length, fills the tuple, parsed with the same
        // format.
        return schema.createTuple(fields, 0, fields.length, format);
    }

}
