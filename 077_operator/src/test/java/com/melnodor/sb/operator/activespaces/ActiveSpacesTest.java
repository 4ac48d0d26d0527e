/*
 * Exercises the ActiveSpaces operators of one embedded application against space people of
 * metaspace ms. start defines the space, copies the configuration into the working directory, and
 * loads and starts the application. It then polls GetSpaceState until the space is READY. Each
 * operator is addressed by a box prefix: person and command enqueue on box+In, results reads
 * box+Out, and awaitStatus waits for one status and passes over the rest. Both tests share the
 * space, so they use different ids (1 to 3, and 5, 11 and 20) and their rows do not meet each
 * other's filters.
 */
package com.melnodor.sb.operator.activespaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.SpaceDef;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ActiveSpaces 2.x operators against space "people" (id, name; key id) of metaspace "ms", which the test defines
 * in the stand-in as an administrator would.
 */
public class ActiveSpacesTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // The space is defined before the server starts, so the operators find it when they
        // connect.
        Metaspace ms = Metaspace.connect("ms", MemberDef.create());
        ms.defineSpace(SpaceDef.create("people").putFieldDef(FieldDef.create("id", FieldDef.FieldType.INTEGER))
                .putFieldDef(FieldDef.create("name", FieldDef.FieldType.STRING)).setKey("id"));
        // The configuration resource is written to a file because getEmbeddedServer takes a path.
        File conf = new File("ActiveSpaces.sbconf");
        try (InputStream in = ActiveSpacesTest.class.getResourceAsStream("ActiveSpaces.sbconf")) {
            Files.write(conf.toPath(), in.readAllBytes());
        }
        server = ServerManagerFactory.getEmbeddedServer(conf.getPath());
        server.startServer();
        try (InputStream in = ActiveSpacesTest.class.getResourceAsStream("ActiveSpaces.sbapp")) {
            server.loadAppString(new String(in.readAllBytes(), "UTF-8"), "default");
        }
        server.startContainers();
        // the operators share one connection to the space, made by whichever connects first
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            command("Ctl", "command", "GetSpaceState");
            Tuple t = server.getDequeuer("CtlOut").dequeue(1, 10, TimeUnit.SECONDS).get(0);
            if ("SpaceState".equals(t.getString("status")) && List.of("READY").equals(t.getList("info"))) {
                break;
            }
            assertTrue("the space is not ready: " + t, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Status tuples of the box (Ctl: its results) until one has the status (10 s at most); returns its info. */
    private static List<?> awaitStatus(String box, String status) throws Exception {
        // Each dequeue waits at most the time left, so the whole wait stays near 10 s. Statuses
        // passed over are kept for the failure message.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            // Ctl answers on CtlOut; every other box reports on its own Status stream.
            for (Tuple t : server.getDequeuer(box + (box.equals("Ctl") ? "Out" : "Status")).dequeue(1, deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                // A null info counts as an empty list, so such tuples can still be matched and
                // recorded.
                List<?> info = t.isNull("info") ? List.of() : t.getList("info");
                if (status.equals(t.getString("status"))) {
                    return info;
                }
                seen.add(t.getString("status") + info);
            }
        }
        throw new AssertionError(box + ": no " + status + " among " + seen);
    }

    /**
     * A null name leaves that field null; Get, Take, Lock and Unlock pass only the id.
     */
    private static void person(String box, Integer id, String name) throws Exception {
        Tuple t = server.getEnqueuer(box + "In").getSchema().createTuple();
        Tuple p = t.getSchema().getField("asTuple").getSchema().createTuple();
        p.setInt("id", id);
        if (name != null) {
            p.setString("name", name);
        }
        t.setTuple("asTuple", p);
        server.getEnqueuer(box + "In").enqueue(t);
    }

    /**
     * Sets string fields from name/value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void command(String box, String... namesAndValues) throws Exception {
        Tuple t = server.getEnqueuer(box + "In").getSchema().createTuple();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            t.setString(namesAndValues[i], namesAndValues[i + 1]);
        }
        server.getEnqueuer(box + "In").enqueue(t);
    }

    /** The persons of the next count result tuples of the box as id:name, "-" for none. */
    private static List<String> results(String box, int count) throws Exception {
        List<String> ret = new ArrayList<>();
        for (Tuple t : server.getDequeuer(box + "Out").dequeue(count, 10, TimeUnit.SECONDS)) {
            Tuple p = t.isNull("asTuple") ? null : t.getTuple("asTuple");
            String s = p == null ? "-" : p.getInt("id") + ":" + p.getString("name");
            // Listener results carry an eventType, which goes before the person, e.g. "PutEvent
            // 11:kim"; other boxes give the person alone.
            ret.add(t.getSchema().hasField("eventType") ? t.getString("eventType") + " " + s : s);
        }
        return ret;
    }

    @Test
    public void tuplesArePutReadTakenAndBrowsed() throws Exception {
        person("Put", 1, "ann");
        person("Put", 2, "bob");
        person("Put", 1, "amy");
        // a put gives the tuple it replaced
        assertEquals(List.of("-", "-", "1:ann"), results("Put", 3));
        person("Get", 1, null);
        person("Take", 2, null);
        person("Get", 2, null);
        // Id 1 now holds amy. The Take of 2 was enqueued before the Get of 2, so the Get finds
        // nothing.
        assertEquals(List.of("1:amy", "-"), results("Get", 2));
        assertEquals(List.of("2:bob"), results("Take", 1));
        command("Ctl", "command", "GetSpaceSize", "filter", "id < 3");
        // After the take only id 1 is below 3, so the size is 1.
        assertEquals(List.of("1"), awaitStatus("Ctl", "SpaceSize"));
        command("Ctl", "command", "GetSpaceState");
        assertEquals(List.of("READY"), awaitStatus("Ctl", "SpaceState"));

        person("Put", 3, "cy");
        // Consumes the put's reply so later Put reads begin after it.
        results("Put", 1);
        command("Browse", "filter", "id >= 2 and id < 4");
        // the browsed tuples, then one without a tuple at the end
        assertEquals(List.of("3:cy", "-"), results("Browse", 2));
        command("Ctl", "command", "Jump");
        // Unknown commands come back as an Error status that names the command.
        assertEquals(List.of("Unrecognized command: Jump"), awaitStatus("Ctl", "Error"));
    }

    @Test
    public void listenersSeeChangesAndLocksAndTransactionsHold() throws Exception {
        command("Listen", "listenerID", "L1", "timeScope", "NEW", "filter", "id > 10");
        person("Put", 11, "kim");
        person("Put", 5, "not seen");
        person("Take", 11, null);
        // The put of 5 fails the filter id > 10, so only the put and take of 11 reach the
        // listener.
        assertEquals(List.of("PutEvent 11:kim", "TakeEvent 11:kim"), results("Listen", 2));
        // Consumes the Take reply; the Put replies stay queued until they are read below.
        results("Take", 1);
        command("Listen", "listenerID", "L2", "timeScope", "EVER");
        // An unknown timeScope is refused on the Listen status stream.
        assertTrue(awaitStatus("Listen", "Error").get(0).toString().contains("'EVER' is not a valid value"));

        person("Lock", 5, null);
        assertEquals(List.of("5:not seen"), results("Lock", 1));
        person("Lock", 5, null);
        // Locking a key that is already locked is refused, and unlocking a key that is not locked
        // is refused the same way.
        assertTrue(awaitStatus("Lock", "Error").toString().contains("is locked"));
        person("Unlock", 5, null);
        results("Unlock", 1);
        person("Unlock", 5, null);
        assertTrue(awaitStatus("Unlock", "Error").toString().contains("is not locked"));

        // a put inside a transaction that is rolled back is undone
        command("Begin", "note", "t1");
        person("Put", 20, "temp");
        command("Rollback", "note", "t1");
        person("Get", 20, null);
        // Three Put replies are pending, for 11, 5 and 20; they are consumed here so that only
        // Get's result is read next.
        results("Put", 3);
        assertEquals(List.of("-"), results("Get", 1));
    }
}
