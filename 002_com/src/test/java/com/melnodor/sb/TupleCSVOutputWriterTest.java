/*
 * Checks that TupleCSVOutputWriter formats absolute timestamps with the date format it is given,
 * while intervals keep their own text form. It also checks that the writer can put the time of
 * writing before or after the row. Quoting, list text and line endings must come out the same in
 * single-byte and multi-byte charsets. The current date is masked so the expected strings stay
 * fixed.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.TupleCSVOutputWriter.StringQuoteStyle;
import com.melnodor.sb.TupleCSVOutputWriter.TimestampStyle;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Writing tuples with a date format and the time of writing as an extra field.
 */
public class TupleCSVOutputWriterTest {

    private static final Schema SCHEMA = new Schema("s",
            new Schema.Field("n", CompleteDataType.forInt()),
            new Schema.Field("at", CompleteDataType.forTimestamp()),
            new Schema.Field("wait", CompleteDataType.forTimestamp()));

    /**
     * Writes one tuple: n=1, at one day (86400000 ms) after the epoch, and wait a 1500 ms
     * interval. In UTC, at formats as 1970/01/02. The current date, formatted the same way, is
     * replaced with NOW in the output.
     */
    private static String write(String charset, TimestampStyle style) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Tuple t = SCHEMA.createTuple();
        t.setInt("n", 1);
        t.setTimestamp("at", Timestamp.msecs(Timestamp.TIMESTAMP, 86400000L));
        t.setTimestamp("wait", Timestamp.msecs(Timestamp.INTERVAL, 1500L));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The separator is ';', the quote is '"' and the line end is "\n". The date format is
        // passed as the last argument.
        TupleCSVOutputWriter w = new TupleCSVOutputWriter(bytes, ';', '"', false, null, "\n", true, charset, format);
        w.write(t, StringQuoteStyle.QUOTE_IF_NECESSARY, style);
        w.flush();
        String now = format.format(new Date());
        return bytes.toString(charset).replace(now, "NOW");
    }

    @Test
    public void absoluteTimestampsAndTheTimeOfWritingTakeTheDateFormat() throws Exception {
        // Intervals are written with Timestamp's own toString, not the date format, so the
        // expected text is built the same way.
        String interval = Timestamp.msecs(Timestamp.INTERVAL, 1500L).toString();
        String row = "1;1970/01/02;" + interval;
        assertEquals(row + "\n", write("US-ASCII", TimestampStyle.NONE));
        assertEquals("NOW;" + row + "\n", write("US-ASCII", TimestampStyle.PREPEND));
        assertEquals(row + ";NOW\n", write("US-ASCII", TimestampStyle.APPEND));
        // other charsets go through the char writer
        assertEquals(row + ";NOW\n", write("UTF-16", TimestampStyle.APPEND));
    }

    @Test
    public void listNonAsciiTextAndLoneLineSeparatorCharacters() throws Exception {
        Schema schema = new Schema("outer", new Schema.Field("s", CompleteDataType.forString()),
                new Schema.Field("l", CompleteDataType.forStringList()));
        Tuple t = schema.createTuple();
        // The embedded newline makes the writer quote the string, while the list is written in
        // brackets without quotes. The é must survive both UTF-8 and UTF-16.
        t.setString("s", "a\nb");
        t.setList("l", Arrays.asList("h\u00e9"));
        for (String charset : new String[] { "UTF-8", "UTF-16" }) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TupleCSVOutputWriter w = new TupleCSVOutputWriter(bytes, ',', '"', false, null, "\r\n", true, charset, null);
            w.write(t);
            w.flush();
            assertEquals(charset, "\"a\nb\",[h\u00e9]\r\n", bytes.toString(charset));
        }
    }
}
