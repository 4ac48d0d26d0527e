/*
 * Checks that TupleParser turns an array of strings into a tuple of its schema, parsing each
 * string by its field's type. The FormatInfo gives the quote character, delimiter, null text and
 * timestamp format. Fields beyond the end of the array stay null, and the text "null" makes a
 * field null. A value that does not parse raises SetFieldException, whose message contains the
 * value, and leaves the target field null.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.CSV;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class TupleParserTest {

    private static final Schema SCHEMA = new Schema(null, new Schema.Field[] {
            new Schema.Field("s", CompleteDataType.forString()),
            new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("b", CompleteDataType.forBool()),
            new Schema.Field("d", CompleteDataType.forDouble()),
            new Schema.Field("t", CompleteDataType.forTimestamp()),
            new Schema.Field("l", CompleteDataType.forLong()) });

    /**
     * The arguments are the quote '"', the delimiter ',', the null text "null" and the pattern
     * used for timestamp fields.
     */
    private final TupleParser parser = new TupleParser(SCHEMA,
            new CSV.FormatInfo('"', ',', "null", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));

    @Test
    public void parsesEachFieldByItsTypeAndNullsMissingOnes() throws Exception {
        // " 42 " still parses as 42, "T" is read as true, and no string is given for l.
        Tuple t = parser.parseTuple(new String[] { "abc", " 42 ", "T", "2.5", "2020-01-02 03:04:05" });
        assertEquals("abc", t.getString("s"));
        assertEquals(42, t.getInt("i"));
        assertTrue(t.getBoolean("b"));
        assertEquals(2.5, t.getDouble("d"), 0);
        // The expected instant is parsed with the same pattern in the same default time zone, so
        // the comparison holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05"), t.getTimestamp("t").toDate());
        assertTrue(t.isNull("l"));
    }

    @Test
    public void nullStringGivesNullField() throws Exception {
        Tuple t = parser.parseTuple(new String[] { "null", "null" });
        assertTrue(t.isNull("s"));
        assertTrue(t.isNull("i"));
    }

    @Test
    public void invalidValueIsRejectedAndLeavesTheFieldNull() throws Exception {
        Tuple t = SCHEMA.createTuple();
        t.setInt("i", 7);
        try {
            parser.parseIntoTuple(new String[] { "x", "seven" }, t);
            fail("expected SetFieldException");
        } catch (TupleParser.SetFieldException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("seven"));
        }
        assertTrue(t.isNull("i"));
        try {
            // "yes" is refused for the bool field b, although "T" was accepted above.
            parser.parseTuple(new String[] { "x", "1", "yes" });
            fail("expected SetFieldException");
        } catch (TupleParser.SetFieldException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }
}
