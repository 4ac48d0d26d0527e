/*
 * Writes tuples of a four-field schema (int, string, double, string) as CSV and reads lines back
 * with readCSVLine. readCSVLine fills the given tuple in the schema's field order and returns the
 * number of fields read. It throws MultiLineExpectedException when a quote is still open at the
 * end of the text, and CSVParseException when the number of values does not match the fields. The
 * tests cover quoting of delimiters and quotes, null fields, quoted values that span lines, tab
 * delimiters with an empty field, and kept whitespace.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * CSV writing and reading of tuples, as the CSV adapters and the command-line clients (enqueue and dequeue) do it.
 */
public class CSVTest {

    /**
     * Shared by every test; columns are assigned to id, name, price and note in this order.
     */
    private static final Schema SCHEMA = new Schema(null,
            new Schema.Field("id", CompleteDataType.forInt()),
            new Schema.Field("name", CompleteDataType.forString()),
            new Schema.Field("price", CompleteDataType.forDouble()),
            new Schema.Field("note", CompleteDataType.forString()));

    @Test
    public void tupleWrittenAsCsvReadsBack() throws Exception {
        Tuple t = SCHEMA.createTuple();
        t.setInt("id", 7);
        // The comma and the quotes in this value force quoting when it is written.
        t.setString("name", "a,b \"q\"");
        t.setDouble("price", 2.5);
        t.setNull("note");

        // Tuple.toString writes through the character-based CSV.writeField: the value holding the delimiter and
        // quotes is quoted and its quotes doubled.
        assertEquals("7,\"a,b \"\"q\"\"\",2.5,null", t.toString());

        // The charset-based writer; its output is read back with DEFAULT_FORMAT.
        String line = CSV.tupleToCSV(t, StandardCharsets.UTF_8);
        Tuple back = SCHEMA.createTuple();
        // 4 is the number of fields read, one for each schema field.
        assertEquals(4, CSV.readCSVLine(line, CSV.DEFAULT_FORMAT, back, SCHEMA.getFields(), false, null));
        assertEquals(7, back.getInt("id"));
        assertEquals("a,b \"q\"", back.getString("name"));
        assertEquals(2.5, back.getDouble("price"), 0.0);
        assertTrue(back.isNull("note"));
    }

    @Test
    public void quotedValueGoesOnInNextLine() throws Exception {
        Tuple t = SCHEMA.createTuple();
        try {
            // The quote opened before "first" is not closed by the end of the text.
            CSV.readCSVLine("1,\"first", CSV.DEFAULT_FORMAT, t, SCHEMA.getFields(), false, null);
            fail("an unterminated quote must ask for the next line");
        } catch (MultiLineExpectedException expected) {
            // the reader appends the next line and reads again
        }
        // The two lines are joined with "\n", which stays inside the quoted value.
        CSV.readCSVLine("1,\"first\nsecond\",3,x", CSV.DEFAULT_FORMAT, t, SCHEMA.getFields(), false, null);
        assertEquals("first\nsecond", t.getString("name"));
        assertEquals(3.0, t.getDouble("price"), 0.0);

        try {
            // Five values against four fields; the message names both counts.
            CSV.readCSVLine("1,a,2,b,extra", CSV.DEFAULT_FORMAT, t, SCHEMA.getFields(), false, null);
            fail("too many fields");
        } catch (CSVParseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("expected 4 got 5"));
        }
    }

    @Test
    public void tabSeparatedEmptyFieldAfterQuotedField() throws Exception {
        // Double quote as the quote character and tab as the delimiter; the two null options are
        // not exercised here.
        CSV.FormatInfo tabs = new CSV.FormatInfo('"', '\t', null, null);
        Tuple t = SCHEMA.createTuple();
        // Four fields are read: quoted 7, an empty name right after the quoted field, 2.5 and n.
        assertEquals(4, CSV.readCSVLine("\"7\"\t\t2.5\tn", tabs, t, SCHEMA.getFields(), false, null));
        assertEquals(7, t.getInt("id"));
        assertEquals(2.5, t.getDouble("price"), 0.0);
        assertEquals("n", t.getString("note"));
    }

    @Test
    public void preservedWhitespaceOfFieldAfterQuotedField() throws Exception {
        // With the two extra flags set, the leading space of " a" survives.
        CSV.FormatInfo keep = new CSV.FormatInfo('"', ',', null, null, true, true);
        Tuple t = SCHEMA.createTuple();
        // The field after the quoted "7" keeps its leading space.
        CSV.readCSVLine("\"7\", a,2.5,n", keep, t, SCHEMA.getFields(), false, null);
        assertEquals(" a", t.getString("name"));
    }
}
