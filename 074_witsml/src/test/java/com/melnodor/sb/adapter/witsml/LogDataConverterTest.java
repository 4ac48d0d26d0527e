/*
 * Starts one server with LogData.sbapp for the whole class, feeds it on LogsIn and reads from
 * Rows, Json, IsoRows and RowsStatus. The logs helper builds an input tuple with one well, one
 * log, four curves listed out of column order, and the given comma-separated rows as the logData
 * strings. Every row also produces a JSON tuple, and the streams are shared. For that reason each
 * test reads the JSON tuples of its own rows, and tests that read IsoRows skip tuples until they
 * reach the one they expect.
 */
package com.melnodor.sb.adapter.witsml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log-data converter: the comma-separated rows of a log's logData become tuples of the data schema (curves in
 * column order, renamed by the mapping, missing values filled in) or JSON strings one tuple per row; a row that
 * does not convert is reported on the status port.
 */
public class LogDataConverterTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestApp.start(TestApp.text("LogData.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Every nested schema is reached through the enqueuer's own schema, so the helper follows
     * whatever LogsIn declares. The fields well, logs, log, uid, logCurveInfo, columnIndex,
     * logData and data must all exist there.
     */
    private static Tuple logs(Enqueuer in, String... rows) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setString("well", "w-1");
        Tuple logs = t.getSchema().getField("logs").getSchema().createTuple();
        Tuple log = logs.getSchema().getField("log").getElementType().getSchema().createTuple();
        log.setString("uid", "l-1");
        List<Tuple> curves = new ArrayList<>();
        // listed out of column order
        String[][] info = { { "ROPA", "2" }, { "TIME", "0" }, { "DEPTH", "1" }, { "GAS", "3" } };
        for (String[] c : info) {
            Tuple curve = log.getSchema().getField("logCurveInfo").getElementType().getSchema().createTuple();
            curve.setString("mnemonic", c[0]);
            curve.setInt("columnIndex", Integer.parseInt(c[1]));
            curves.add(curve);
        }
        log.setList("logCurveInfo", curves);
        Tuple data = log.getSchema().getField("logData").getSchema().createTuple();
        // Rows stay raw strings, so the splitting and the conversion of each value are done by the
        // application.
        data.setList("data", Arrays.asList(rows));
        log.setTuple("logData", data);
        logs.setList("log", Arrays.asList(log));
        t.setTuple("logs", logs);
        return t;
    }

    @Test
    public void rowsBecomeTuplesOfTheDataSchemaAndJson() throws Exception {
        Enqueuer in = server.getEnqueuer("LogsIn");
        // The first row has an empty DEPTH and ends before GAS. The second row has seven
        // fractional digits of seconds and all four columns.
        in.enqueue(logs(in, "2024-03-01T10:00:00.000Z,,12.25", "2024-03-01T10:00:05.1234567Z,1501,7.5,C1"));

        Tuple out = TestApp.next(server.getDequeuer("Rows"));
        assertEquals("w-1", out.getString("well"));
        Tuple log = (Tuple) out.getTuple("logs").getList("log").get(0);
        assertEquals("l-1", log.getString("uid"));
        // The input listed ROPA first but the output starts with TIME, so the curve list comes out
        // ordered by column index.
        assertEquals("TIME", ((Tuple) log.getList("logCurveInfo").get(0)).getString("mnemonic"));
        List<?> rows = log.getTuple("logData").getList("data");
        assertEquals(2, rows.size());
        // an empty column, and a column the row ends before, take the missing data value
        Tuple first = (Tuple) rows.get(0);
        assertEquals(Timestamp.fromString("2024-03-01 10:00:00.000+0000"), first.getTimestamp("TIME"));
        assertEquals(-999.25, first.getDouble("DEPTH"), 0);
        // The input mnemonic ROPA comes out as field ROP, through the mapping.
        assertEquals(12.25, first.getDouble("ROP"), 0);
        // GAS is a string field here, so the missing data value arrives as the text "-999.25".
        assertEquals("-999.25", first.getString("GAS"));
        Tuple second = (Tuple) rows.get(1);
        // The fraction .1234567 is cut to milliseconds, giving .123.
        assertEquals(Timestamp.fromString("2024-03-01 10:00:05.123+0000"), second.getTimestamp("TIME"));
        assertEquals(1501, second.getDouble("DEPTH"), 0);
        assertEquals(7.5, second.getDouble("ROP"), 0);
        assertEquals("C1", second.getString("GAS"));

        Dequeuer json = server.getDequeuer("Json");
        String row1 = TestApp.next(json).getTuple("logs").getTuple("log").getTuple("logData").getString("data");
        // Unlike the tuple rows, the JSON rows leave out empty and absent columns. They also keep
        // the input mnemonic ROPA and give numbers as JSON strings.
        assertTrue(row1, row1.contains("\"ROPA\":\"12.25\"") && !row1.contains("DEPTH") && !row1.contains("GAS"));
        String row2 = TestApp.next(json).getTuple("logs").getTuple("log").getTuple("logData").getString("data");
        assertTrue(row2, row2.contains("\"DEPTH\":\"1501\"") && row2.contains("\"GAS\":\"C1\""));
    }

    @Test
    public void aColumnMissingFromALaterRowTakesTheMissingDataValue() throws Exception {
        Enqueuer in = server.getEnqueuer("LogsIn");
        // The second row stops after ROPA, so its GAS has to be filled even though the row before
        // it had one.
        in.enqueue(logs(in, "2024-03-01T10:00:10.000Z,1600,9.5,C2", "2024-03-01T10:00:15.000Z,1601,9.75"));
        Tuple log = (Tuple) TestApp.next(server.getDequeuer("Rows")).getTuple("logs").getList("log").get(0);
        List<?> rows = log.getTuple("logData").getList("data");
        assertEquals("C2", ((Tuple) rows.get(0)).getString("GAS"));
        assertEquals("-999.25", ((Tuple) rows.get(1)).getString("GAS"));
        // the rows' JSON tuples are read too, so that no other test meets them
        Dequeuer json = server.getDequeuer("Json");
        // The loop body is empty: the condition reads JSON tuples until the one of the 1601 row
        // has been consumed.
        while (!TestApp.next(json).getTuple("logs").getTuple("log").getTuple("logData").getString("data").contains("1601")) {
        }
    }

    @Test
    public void utcTimesWithSixFractionalDigitsConvert() throws Exception {
        Enqueuer in = server.getEnqueuer("LogsIn");
        in.enqueue(logs(in, "2024-03-01T10:00:07.123456Z,1502,8.5,C6"));
        Tuple log = (Tuple) TestApp.next(server.getDequeuer("Rows")).getTuple("logs").getList("log").get(0);
        Tuple row = (Tuple) log.getTuple("logData").getList("data").get(0);
        // Six fractional digits are accepted as well; .123456 is cut to .123.
        assertEquals(Timestamp.fromString("2024-03-01 10:00:07.123+0000"), row.getTimestamp("TIME"));
        // the row's JSON tuple is read too, so that no other test meets it
        Dequeuer json = server.getDequeuer("Json");
        while (!TestApp.next(json).getTuple("logs").getTuple("log").getTuple("logData").getString("data").contains("C6")) {
        }
        // with the default date format and missing data value; SPUD is not in the data
        Dequeuer iso = server.getDequeuer("IsoRows");
        do {
            log = (Tuple) TestApp.next(iso).getTuple("logs").getList("log").get(0);
            row = (Tuple) log.getTuple("logData").getList("data").get(0);
        } while (row.isNull("DEPTH") || row.getDouble("DEPTH") != 1502);
        assertEquals(Timestamp.fromString("2024-03-01 10:00:07.123+0000"), row.getTimestamp("TIME"));
        // A curve absent from the data is left null on this stream, rather than being given a
        // missing data value.
        assertTrue(row.isNull("SPUD"));
    }

    @Test
    public void aRowThatDoesNotConvertIsReported() throws Exception {
        Enqueuer in = server.getEnqueuer("LogsIn");
        // The first column is not a timestamp, so the whole row fails and the parse error is
        // reported on RowsStatus with the prefix below.
        in.enqueue(logs(in, "yesterday,1500.5,12.25,C1"));
        String message = TestApp.next(server.getDequeuer("RowsStatus")).getString("message");
        assertTrue(message, message.startsWith("Error converting data to tuple: Error parsing timestamp string 'yesterday'"));
    }
}
