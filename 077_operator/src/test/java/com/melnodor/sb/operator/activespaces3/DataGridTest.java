/*
 * Exercises the data grid operators of one embedded application against table people of grid grid
 * at a local realm. start creates the table, writes the configuration with the realm substituted,
 * and starts the application. It then waits for Connected from both the plain and the transacted
 * control operators. enqueue fills a box+In tuple by field name, rows builds batch rows by field
 * position, and rowsOut and next read box+Out. The tests share the table and the server, so each
 * uses its own ids.
 */
package com.melnodor.sb.operator.activespaces3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;
import com.tibco.datagrid.DataGrid;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data grid operators against table "people" (id long primary key, name string) of grid "grid", which the test
 * creates in the stand-in as an administrator would.
 */
public class DataGridTest {
    private static final String REALM = "http://127.0.0.1:8080";
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // The table exists before the server starts, so the operators can use it as soon as they
        // connect.
        DataGrid.connect(REALM, "grid", null).createSession(null)
                .executeUpdate("CREATE TABLE people (id long PRIMARY KEY, name string)", null);
        File conf = new File("DataGrid.sbconf");
        try (InputStream in = DataGridTest.class.getResourceAsStream("DataGrid.sbconf")) {
            Files.write(conf.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@REALM@", REALM)
                    .getBytes(StandardCharsets.UTF_8));
        }
        server = ServerManagerFactory.getEmbeddedServer(conf.getPath());
        server.startServer();
        try (InputStream in = DataGridTest.class.getResourceAsStream("DataGrid.sbapp")) {
            server.loadAppString(new String(in.readAllBytes(), StandardCharsets.UTF_8), "default");
        }
        server.startContainers();
        // Both control streams must report Connected before any test runs; awaitStatus fails after
        // 10 s otherwise.
        awaitStatus("CtlOut", "Connected");
        awaitStatus("CtlTxOut", "Connected");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Status tuples of the stream until one has the status (10 s at most); returns its info as name=value. */
    private static List<String> awaitStatus(String stream, String status) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            // Waits at most the time left, so the whole wait stays near 10 s.
            for (Tuple t : server.getDequeuer(stream).dequeue(1, deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                List<String> info = new ArrayList<>();
                for (Object o : t.isNull("Info") ? List.of() : t.getList("Info")) {
                    Tuple nv = (Tuple) o;
                    // Each info entry is a Name/Value tuple; a null value prints as null, so
                    // entries read like "Command=commit" or "Grid Name=grid".
                    info.add(nv.getString("Name") + "=" + (nv.isNull("Value") ? null : nv.getString("Value")));
                }
                if (status.equals(t.getString("Status"))) {
                    return info;
                }
                seen.add(t.getString("Status") + info);
            }
        }
        throw new AssertionError(stream + ": no " + status + " among " + seen);
    }

    private static void enqueue(String box, Object... namesAndValues) throws Exception {
        Tuple t = server.getEnqueuer(box + "In").getSchema().createTuple();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            t.setField((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        server.getEnqueuer(box + "In").enqueue(t);
    }

    /** Rows for a batch: PersonTTL rows from id, name, ttl, Key rows from ids. */
    private static List<Tuple> rows(String box, Object... values) throws Exception {
        // Splits the values into rows with as many values as the row schema has fields, setting
        // them by position. For BPut's three fields, the six values 3, cy, null, 4, dee, null give
        // two rows. A count that is not a multiple of the field count throws
        // ArrayIndexOutOfBoundsException.
        com.melnodor.sb.Schema rowSchema = server.getEnqueuer(box + "In").getSchema().getField("rows").getCompleteDataType()
                .getElementType().getSchema();
        List<Tuple> ret = new ArrayList<>();
        int step = rowSchema.getFieldCount();
        for (int i = 0; i < values.length; i += step) {
            Tuple r = rowSchema.createTuple();
            for (int j = 0; j < step; ++j) {
                r.setField(j, values[i + j]);
            }
            ret.add(r);
        }
        return ret;
    }

    private static String person(Tuple p) throws Exception {
        return p == null ? "-" : p.getLong("id") + ":" + p.getString("name");
    }

    /** The "row" of the next count results of the box, as id:name ("-" for none). */
    private static List<String> rowsOut(String box, int count) throws Exception {
        List<String> ret = new ArrayList<>();
        for (Tuple t : server.getDequeuer(box + "Out").dequeue(count, 10, TimeUnit.SECONDS)) {
            // A null row is shown as "-".
            ret.add(person(t.isNull("row") ? null : t.getTuple("row")));
        }
        return ret;
    }

    private static Tuple next(String box) throws Exception {
        List<Tuple> got = server.getDequeuer(box + "Out").dequeue(1, 10, TimeUnit.SECONDS);
        // Fails, naming the box, when no result arrives within 10 s.
        assertEquals(box, 1, got.size());
        return got.get(0);
    }

    @Test
    public void rowsArePutReadAndDeleted() throws Exception {
        enqueue("Put", "id", 1L, "name", "ann");
        enqueue("Put", "id", 2L, "name", "bob");
        // Waiting for both put replies makes sure the rows exist before the Get is sent.
        next("Put");
        next("Put");
        // The three results expected below trace as follows. The first Get gives ann and then its
        // end tuple. The delete follows, and the second Get gives only its end tuple.
        enqueue("Get", "id", 1L);
        enqueue("Delete", "id", 1L);
        next("Delete");
        enqueue("Get", "id", 1L);
        // each operation ends with a tuple holding only its input; a get gives the row it found before it
        assertEquals(List.of("1:ann", "-", "-"), rowsOut("Get", 3));
    }

    @Test
    public void batchesArePutReadAndDeletedAndQueriesFindRows() throws Exception {
        // The nulls leave the ttl unset on both rows.
        enqueue("BPut", "rows", rows("BPut", 3L, "cy", null, 4L, "dee", null));
        // numberOfFailures counts the batch rows that failed, so 0 means both rows were written.
        assertEquals(0, next("BPut").getInt("numberOfFailures"));
        enqueue("BGet", "rows", rows("BGet", 3L, 4L));
        Tuple got = next("BGet");
        assertEquals(0, got.getInt("numberOfFailures"));
        List<String> people = new ArrayList<>();
        for (Object o : got.getList("rows")) {
            people.add(person((Tuple) o));
        }
        assertEquals(List.of("3:cy", "4:dee"), people);
        // Only 3 is deleted, so the query over 3 to 4 finds 4 alone.
        enqueue("BDel", "rows", rows("BDel", 3L));
        assertEquals(0, next("BDel").getInt("numberOfFailures"));

        enqueue("Query", "query", "SELECT * FROM people WHERE id >= 3 AND id <= 4");
        // the rows found, then one without a row at the end
        assertEquals(List.of("4:dee", "-"), rowsOut("Query", 2));
        enqueue("Query", "query", "DROP TABLE people");
        // Statements that are not queries come back as an Error on QueryStatus.
        assertTrue(awaitStatus("QueryStatus", "Error").toString().contains("Unsupported statement"));
    }

    @Test
    public void listenersSeeChangesAndMetadataIsReported() throws Exception {
        enqueue("Listen", "action", "start", "listenerID", "L1", "table", "people", "filter", "id > 9");
        enqueue("Put", "id", 10L, "name", "kim");
        enqueue("Put", "id", 5L, "name", "not seen");
        enqueue("Delete", "id", 10L);
        // The Put and Delete replies are consumed so they do not linger on those streams for later
        // tests.
        next("Put");
        next("Put");
        next("Delete");
        Tuple put = next("Listen");
        assertEquals("PUT", put.getString("eventType"));
        // A put event carries the new row; the delete event below carries the old one.
        assertEquals("10:kim", person(put.getTuple("newrow")));
        Tuple delete = next("Listen");
        assertEquals("DELETE", delete.getString("eventType"));
        assertEquals("10:kim", person(delete.getTuple("oldrow")));
        // L2 was never started, so pausing it is refused.
        enqueue("Listen", "action", "pause", "listenerID", "L2", "table", "people");
        awaitStatus("ListenStatus", "Error");

        enqueue("Ctl", "command", "getgridmetadata");
        List<String> grid = awaitStatus("CtlOut", "Success");
        // The grid metadata lists the grid and its tables as name=value entries.
        assertTrue(grid.toString(), grid.contains("Grid Name=grid") && grid.contains("Table Name=people"));
        enqueue("Ctl", "command", "gettablemetadata", "param1", "people");
        List<String> table = awaitStatus("CtlOut", "Success");
        assertTrue(table.toString(), table.contains("Table Name=people"));
        enqueue("Ctl", "command", "jump");
        awaitStatus("CtlOut", "Error");
    }

    @Test
    public void transactedWritesWaitForCommitAndRollbackDropsThem() throws Exception {
        // PutTx writes inside a transaction, so a Get before the commit does not see row 20.
        enqueue("PutTx", "id", 20L, "name", "kept");
        next("PutTx");
        enqueue("Get", "id", 20L);
        enqueue("Tx", "command", "commit");
        assertTrue(awaitStatus("TxOut", "Success").contains("Command=commit"));
        enqueue("Get", "id", 20L);
        enqueue("PutTx", "id", 21L, "name", "dropped");
        next("PutTx");
        enqueue("Tx", "command", "rollback");
        assertTrue(awaitStatus("TxOut", "Success").contains("Command=rollback"));
        enqueue("Get", "id", 21L);
        // The four Get results trace in order. First comes the end tuple of the Get before the
        // commit. Then kept and its end tuple after the commit. Last is the end tuple for 21,
        // which the rollback dropped.
        assertEquals(List.of("-", "20:kept", "-", "-"), rowsOut("Get", 4));
    }
}
