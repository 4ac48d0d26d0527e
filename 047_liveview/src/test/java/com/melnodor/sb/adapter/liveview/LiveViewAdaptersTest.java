/*
 * Starts a LiveViewServer with an Orders table keyed by Id, loads LiveView.sbapp with its adapters
 * pointed at that server, and drives the adapters through their input streams. Helpers enqueue
 * tuples from name and value pairs, read status and row streams, and poll the server's tables;
 * each test then checks output rows, status tuples and table contents. All tests share one server
 * and one application, so rows left by one test remain for the next, and status reads skip past
 * tuples that don't match.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.liveview.server.LiveViewServer;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.internal.embedded.EmbeddedServerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LiveView adapters against the LiveView server stand-in: tables created, started and dropped, rows
 * published (plain, delete by key, ad-hoc JSON with the table name from the input, reliable with sequence
 * numbers), deleted by predicate, queried live; readiness; then the errors they report.
 */
public class LiveViewAdaptersTest {
    private static LiveViewServer lv;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server choose; port() gives the chosen one for the URI.
        lv = new LiveViewServer(0);
        lv.createTable("Orders", new Schema("Orders", Arrays.asList(new Schema.Field("Id", CompleteDataType.forInt()),
                new Schema.Field("Sym", CompleteDataType.forString()), new Schema.Field("Qty", CompleteDataType.forInt()))), "Id");
        // The URI replaces @PARAM0@ in the application text.
        server = TestApp.start(LiveViewAdaptersTest.class, "LiveView.sbapp", "lv://127.0.0.1:" + lv.port());
        // the shared connection of the adapters, and the own ones of AdHocPub and Ready
        await(x -> lv.rows("LVSessions").size() == 3);
        // Waits for the query with ID "big" to finish its snapshot before any test publishes.
        status("QueryStatus", "big", "QUERY", "SNAPSHOT_END"); // the query adapter has taken up the connection
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        lv.close();
    }

    /** Status tuples of the stream until one of the type and action (and, when given, object). */
    private static Tuple status(String stream, String object, String type, String action) throws Exception {
        // Reads one tuple at a time up to 40 times, discarding any that don't match; a null object
        // matches any Object.
        Dequeuer d = server.getDequeuer(stream);
        for (int i = 0; i < 40; ++i) {
            List<Tuple> got = d.dequeue(1);
            if (got.isEmpty()) {
                continue;
            }
            Tuple t = got.get(0);
            if (type.equals(t.getString("Type")) && action.equals(t.getString("Action"))
                    && (object == null || object.equals(t.getString("Object")))) {
                return t;
            }
        }
        throw new AssertionError("no status " + type + " " + action + " on " + stream);
    }

    private static Tuple tuple(String stream, Object... nameValues) throws Exception {
        // Fills a tuple of the stream's schema from alternating names and values: ("Id", 1, "Sym",
        // "IBM") sets two fields.
        Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
        for (int i = 0; i < nameValues.length; i += 2) {
            t.setField((String) nameValues[i], nameValues[i + 1]);
        }
        return t;
    }

    private static Tuple send(String stream, Object... nameValues) throws Exception {
        Tuple t = tuple(stream, nameValues);
        server.getEnqueuer(stream).enqueue(t);
        return t;
    }

    private static Tuple order(int id) {
        // Scans the LiveView table for the row with that Id, returning null when none has it.
        for (Tuple t : lv.rows("Orders")) {
            try {
                if (t.getInt("Id") == id) {
                    return t;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private static void await(Predicate<Void> condition) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about five seconds, then asserts the condition once
        // more so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.test(null); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.test(null));
    }

    private static Tuple row(String action) throws Exception {
        // Takes the next tuple from the Rows stream and checks its Action.
        Tuple t = server.getDequeuer("Rows").dequeue(1).get(0);
        assertEquals(action, t.getString("Action"));
        return t;
    }

    @Test
    public void tablesAreCreatedStartedAndDropped() throws Exception {
        // With Synchronous set, create, start and drop each lead to a COMPLETED status.
        send("TableCtl", "Command", "create", "TableName", "Trades", "Schema", "Id int, Px double",
                "Indices", Arrays.asList(Arrays.asList("Id")), "Synchronous", true, "Description", "trades");
        status("TableStatus", null, "TABLE_CREATE", "COMPLETED");
        send("TableCtl", "Command", "start", "TableName", "Trades", "Synchronous", true);
        status("TableStatus", null, "TABLE_START", "COMPLETED");
        send("TableCtl", "Command", "drop", "TableName", "Trades", "Synchronous", true);
        assertTrue(status("TableStatus", null, "TABLE_DROP", "COMPLETED").getString("Object").contains("REMOVED"));
        // TableThrough passes each control tuple on; its third is the drop.
        assertEquals("drop", server.getDequeuer("TableThrough").dequeue(3).get(2).getString("Command"));

        // Then the failures: create without a schema, an unknown command, and start of a missing
        // table.
        send("TableCtl", "Command", "create", "TableName", "NoSchema", "Synchronous", true);
        status("TableStatus", null, "TABLE_CREATE", "ERROR");
        send("TableCtl", "Command", "rename", "TableName", "Orders");
        assertTrue(status("TableStatus", null, "TABLE", "FAILED").getString("Object").startsWith("Unknown command: rename"));
        send("TableCtl", "Command", "start", "TableName", "Missing");
        status("TableStatus", null, "TABLE_START", "ERROR");
    }

    @Test
    public void publishedRowsAreQueriedLiveAndDeleted() throws Exception {
        send("Orders", "Id", 1, "Sym", "IBM", "Qty", 50);
        send("Orders", "Id", 2, "Sym", "MSFT", "Qty", 5); // not in the query: Qty > 10
        // Only Id 1 reaches Rows as ADD; Id 2 is stored, as awaited below, but not matched.
        assertEquals("IBM", row("ADD").getTuple("Row").getString("Sym"));
        await(x -> order(2) != null);

        send("Orders", "Id", 1, "Sym", "IBM", "Qty", 60);
        // The update of Id 1 comes with the previous row in OldRow, 50 before 60.
        Tuple u = row("UPDATE");
        assertEquals(60, u.getTuple("Row").getInt("Qty"));
        assertEquals(50, u.getTuple("OldRow").getInt("Qty"));

        // A predicate query from the Queries port; its snapshot holds Id 2 as an ADD tagged msft.
        send("Queries", "QueryID", "msft", "Query", "Sym == 'MSFT'");
        Tuple m = row("ADD");
        assertEquals("msft", m.getString("QueryID"));
        assertEquals(2, m.getTuple("Row").getInt("Id"));
        // Closing it yields CLOSED with the ID as Object.
        send("Queries", "QueryID", "msft", "Command", "close");
        status("QueryStatus", "msft", "QUERY", "CLOSED");

        // Remove set deletes the row by key, seen on Rows as REMOVE.
        send("Orders", "Id", 1, "Remove", true);
        assertEquals(1, row("REMOVE").getTuple("Row").getInt("Id"));
        await(x -> order(1) == null);

        // Delete by predicate: status brackets the delete and Id 2 is gone afterwards; an unknown
        // table gives an ERROR naming it.
        send("Deletes", "TableName", "Orders", "Predicate", "Sym == 'MSFT'", "QueryID", "d1");
        status("DeleteStatus", "d1", "QUERY", "DELETE_BEGIN");
        status("DeleteStatus", "d1", "QUERY", "DELETE_END");
        assertEquals(null, order(2));
        send("Deletes", "TableName", "Nowhere", "Predicate", "Sym == 'X'", "QueryID", "d2");
        assertTrue(status("DeleteStatus", null, "QUERY", "ERROR").getString("Object").contains("No table Nowhere"));
    }

    @Test
    public void queryRequestAndSynchronousCreateInOneBatch() throws Exception {
        send("Orders", "Id", 30, "Sym", "HPQ", "Qty", 5);
        await(x -> order(30) != null);
        // one client batch, under the module's lock: the query's snapshot row comes while the create waits for its table
        Tuple query = tuple("Queries", "QueryID", "hpq", "Query", "Sym == 'HPQ'"), create = tuple("TableCtl", "Command",
                "create", "TableName", "Quotes", "Schema", "Id int", "Indices", Arrays.asList(Arrays.asList("Id")), "Synchronous", true);
        // Connects a client to the embedded server's port so both tuples go through one client.
        try (StreamBaseClient c = new StreamBaseClient("sb://127.0.0.1:" + ((EmbeddedServerManager) server).getPort())) {
            StreamProperties queries = c.getStreamProperties("Queries"), tables = c.getStreamProperties("TableCtl");
            c.ensureIsConnected(queries);
            c.ensureIsConnected(tables);
            c.enqueue(queries, query);
            c.enqueue(tables, create);
        }
        // Id 31 matches the new query live, while its snapshot gave Id 30.
        send("Orders", "Id", 31, "Sym", "HPQ", "Qty", 6);
        List<Tuple> rows = server.getDequeuer("Rows").dequeue(2, 60, TimeUnit.SECONDS);
        assertEquals(2, rows.size());
        assertEquals("hpq", rows.get(1).getString("QueryID"));
        // Summing the two Ids, 30 + 31 = 61, checks both rows whatever their order.
        assertEquals(61, rows.get(0).getTuple("Row").getInt("Id") + rows.get(1).getTuple("Row").getInt("Id"));
        status("TableStatus", null, "TABLE_CREATE", "COMPLETED");
        assertEquals("Quotes", server.getDequeuer("TableThrough").dequeue(1).get(0).getString("TableName"));
    }

    @Test
    public void adHocAndReliablePublishing() throws Exception {
        // AdHoc writes JSON into the table named by the tuple's TableName.
        send("AdHoc", "TableName", "Orders", "JSON", "{\"Id\":7,\"Sym\":\"VOD\",\"Qty\":3}");
        await(x -> order(7) != null);
        send("AdHoc", "TableName", "Nowhere", "JSON", "{\"Id\":8}");
        assertTrue(status("AdHocStatus", null, "PUBLISH", "ERROR").getString("Object").contains("No table Nowhere"));

        send("Reliable", "Id", 20, "Sym", "A", "Qty", 1, "Seq", 1L);
        send("Reliable", "Id", 21, "Sym", "B", "Qty", 1, "Seq", 2L);
        // After sequence 2 the status reports an ACK with Object feed-1:2.
        assertEquals("feed-1:2", status("ReliableStatus", null, "PUBLISH", "ACK").getString("Object"));
        await(x -> order(21) != null);
        // a resend of sequence number 2 is dropped by the server
        send("Reliable", "Id", 22, "Sym", "C", "Qty", 1, "Seq", 2L);
        send("Reliable", "Id", 23, "Sym", "D", "Qty", 1, "Seq", 2L);
        // A dropped row gives no event to wait for, so the test sleeps 500 ms before checking.
        Thread.sleep(500);
        assertEquals(null, order(22));
        // Sequence 3 follows and is stored.
        send("Reliable", "Id", 24, "Sym", "E", "Qty", 1, "Seq", 3L);
        await(x -> order(24) != null);
    }

    @Test
    public void propertiesAreChecked() throws Exception {
        // Both variants of this text are expected to fail typecheck when loaded.
        String app = TestApp.text(LiveViewAdaptersTest.class, "LiveView.sbapp", "lv://127.0.0.1:1");
        // Removes the lvTableName parameter that sits just before deleteField; loading must then
        // fail over the missing table name.
        String noTable = app.replace("<param name=\"lvTableName\" value=\"Orders\"/>\n      <param name=\"deleteField\"",
                "<param name=\"deleteField\"");
        // The error text is also the assertion message, so a failure shows what was reported.
        assertTrue(TestApp.typecheckError(noTable), TestApp.typecheckError(noTable).contains("Must specify the target table name"));
        // Pointing deleteField at Sym must make the error mention that field.
        String badDelete = app.replace("<param name=\"deleteField\" value=\"Remove\"/>", "<param name=\"deleteField\" value=\"Sym\"/>");
        assertTrue(TestApp.typecheckError(badDelete), TestApp.typecheckError(badDelete).contains("field Sym"));
    }
}
