/*
 * Runs the Cassandra operators of one embedded application against a Cassandra node that the test
 * starts. start writes the node's port into the configuration and waits for Connected on
 * ControlStatus. It then creates keyspace shop with table items, keyed by category with id as the
 * clustering column. run enqueues one tuple filled by a Filler and collects rows from stream+Out
 * until a tuple with a null row ends the results. status waits for one status and passes over the
 * others. The tests share the table, so each uses its own category.
 */
package com.melnodor.sb.operator.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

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
 * Cassandra Control, Query, Insert, Update, Delete and Select against a Cassandra node embedded in the test.
 */
public class CassandraOperatorsTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // The node comes first because its port goes into @PORT@ of the configuration.
        EmbeddedCassandra cassandra = new EmbeddedCassandra();
        // Each run writes its configuration to a new temporary file in the working directory.
        File conf = File.createTempFile("cassandra", ".sbconf", new File("."));
        Files.write(conf.toPath(), text("cassandra.sbconf").replace("@PORT@", String.valueOf(cassandra.port))
                .getBytes(StandardCharsets.UTF_8));
        server = ServerManagerFactory.getEmbeddedServer(conf.getPath());
        server.startServer();
        server.loadAppString(text("Cassandra.sbapp"), "default");
        server.startContainers();
        // The keyspace and table can be created only once the connection is up.
        status("ControlStatus", "Connected");
        query("CREATE KEYSPACE shop WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        query("CREATE TABLE shop.items (category text, id int, name text, price double, PRIMARY KEY (category, id))");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    private static String text(String resource) throws Exception {
        try (InputStream in = CassandraOperatorsTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Dequeues status tuples of the stream until one has the status (others are passed over); returns its info. */
    private static List<?> status(String stream, String status) throws Exception {
        List<String> seen = new ArrayList<>();
        // Gives up after 30 s; each dequeue waits 1 s, so the deadline is checked at least once a
        // second.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 1, TimeUnit.SECONDS)) {
                if (t.getString("status").equals(status)) {
                    return t.getList("info");
                }
                seen.add(t.getString("status") + " " + t.getList("info"));
            }
        }
        throw new AssertionError(stream + ": no " + status + " among " + seen);
    }

    /** Sends the tuple made by the filler to the stream and returns the rows of the results (up to the end marker). */
    private static List<Tuple> run(String stream, Filler filler) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        filler.fill(t);
        in.enqueue(t);
        List<Tuple> rows = new ArrayList<>();
        while (true) {
            // Each result waits up to 30 s, so a missing end marker fails the test instead of
            // blocking it.
            List<Tuple> out = server.getDequeuer(stream + "Out").dequeue(1, 30, TimeUnit.SECONDS);
            assertEquals(stream + ": no end of results", 1, out.size());
            if (out.get(0).isNull("row")) {
                return rows;
            }
            rows.add(out.get(0).getTuple("row"));
        }
    }

    /**
     * A functional interface of its own, because Consumer cannot throw the checked exceptions that
     * tuple setters declare.
     */
    private interface Filler {
        void fill(Tuple t) throws Exception;
    }

    private static List<Tuple> query(String cql) throws Exception {
        return run("Query", t -> t.setString("query", cql));
    }

    /**
     * Creates the nested tuple from the field's schema, sets the named fields, attaches it to t
     * and returns it; fields left unnamed stay null.
     */
    private static Tuple sub(Tuple t, String field, Object... namesAndValues) throws Exception {
        Tuple s = t.getSchema().getField(field).getSchema().createTuple();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            s.setField((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        t.setTuple(field, s);
        return s;
    }

    private static void insert(String category, int id, String name, double price) throws Exception {
        run("Insert", t -> sub(t, "values", "category", category, "id", id, "name", name, "price", price));
    }

    /**
     * Formats each row as id, then name if not null, then price if the row schema has it, ending
     * with ';'. For example, the row 2, saw, 25.0 becomes "2 saw 25.0;".
     */
    private static String ids(List<Tuple> rows) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Tuple r : rows) {
            sb.append(r.getInt("id")).append(r.isNull("name") ? "" : " " + r.getString("name"))
                    .append(r.getSchema().hasField("price") ? " " + r.getDouble("price") : "").append(';');
        }
        return sb.toString();
    }

    @Test
    public void rowsAreInsertedUpdatedDeletedAndSelected() throws Exception {
        insert("tools", 1, "hammer", 10.0);
        insert("tools", 2, "saw", 20.0);
        insert("tools", 3, "drill", 30.0);
        insert("toys", 1, "ball", 5.0);
        // Sets the price of tools 2 to 25.0, which the first Select below shows; the delete then
        // removes tools 3.
        run("Update", t -> {
            sub(t, "SET", "price", 25.0);
            sub(t, "WHERE", "category", "tools", "id", 2);
        });
        run("Delete", t -> sub(t, "where", "category", "tools", "id", 3));

        // order by id descending, limit 2
        assertEquals("2 saw 25.0;1 hammer 10.0;", ids(run("Select", t -> sub(t, "WHERE", "category", "tools"))));
        assertEquals("1 ball 5.0;", ids(run("Select", t -> sub(t, "WHERE", "category", "toys"))));
        // The query selects no price, so its rows have no price field and ids prints only the id
        // and name.
        assertEquals("1 ball;", ids(query("SELECT category, id, name FROM shop.items WHERE category = 'toys'")));
    }

    @Test
    public void anUpdateWithATimestampApplies() throws Exception {
        insert("garden", 1, "rake", 8.0);
        insert("garden", 2, "hose", 15.0);
        run("Update", t -> {
            sub(t, "SET", "price", 9.0);
            sub(t, "WHERE", "category", "garden", "id", 1);
            // A timestamp of now is later than the insert's write time, so the update takes
            // effect: rake moves from 8.0 to 9.0.
            t.setTimestamp("TIMESTAMP", Timestamp.now());
        });
        assertEquals("2 hose 15.0;1 rake 9.0;", ids(run("Select", t -> sub(t, "WHERE", "category", "garden"))));
    }

    @Test
    public void aDeleteWithATimestampApplies() throws Exception {
        insert("kitchen", 1, "pan", 30.0);
        insert("kitchen", 2, "pot", 40.0);
        run("Delete", t -> {
            sub(t, "where", "category", "kitchen", "id", 2);
            // With a timestamp of now the delete outranks the insert, so only pan remains.
            t.setTimestamp("TIMESTAMP", Timestamp.now());
        });
        assertEquals("1 pan 30.0;", ids(run("Select", t -> sub(t, "WHERE", "category", "kitchen"))));
    }

    @Test
    public void theConnectionIsControlled() throws Exception {
        Enqueuer control = server.getEnqueuer("Control");
        Tuple t = control.getSchema().createTuple();
        t.setString("command", "getConnectionState");
        control.enqueue(t);
        // The Success info holds the single state string, so the list prints as [Connected].
        assertEquals("[Connected]", status("ControlStatus", "Success").toString());
        // The same tuple is reused, with only its command changed before each enqueue.
        t.setString("command", "jump");
        control.enqueue(t);
        assertTrue(status("ControlStatus", "Error").get(0).toString().startsWith("Unrecognized commmand"));
        t.setString("command", "disconnect");
        control.enqueue(t);
        status("ControlStatus", "Disonnected");
        t.setString("command", "getConnectionState");
        control.enqueue(t);
        assertEquals("[Disconnected]", status("ControlStatus", "Success").toString());
        // Reconnecting leaves the shared connection up for the other tests.
        t.setString("command", "connect");
        control.enqueue(t);
        status("ControlStatus", "Connected");
    }

    @Test
    public void queryErrorsAreReported() throws Exception {
        Enqueuer in = server.getEnqueuer("Query");
        Tuple t = in.getSchema().createTuple();
        t.setString("query", "SELECT nothing FROM shop.nowhere");
        in.enqueue(t);
        List<?> info = status("QueryStatus", "Error");
        // The first info entry is the general message; the second holds the detail, which names
        // the missing table.
        assertEquals("Could not execute query", info.get(0));
        assertTrue(String.valueOf(info.get(1)), String.valueOf(info.get(1)).contains("nowhere"));
        // An empty query is refused with its own message.
        t.setString("query", "");
        in.enqueue(t);
        assertEquals("Query must not be empty", status("QueryStatus", "Error").get(0));
    }
}
