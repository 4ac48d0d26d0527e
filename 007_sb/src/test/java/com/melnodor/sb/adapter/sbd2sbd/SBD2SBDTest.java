/*
 * Exercises a pair of adapters that move tuples between two embedded servers: up runs
 * Upstream.sbapp, and server runs Downstream.sbapp, which connects to up's port. Tests put tuples
 * into one server, read them from the other, and read the connection events the adapters emit on
 * their event streams. Both servers live for the whole class and JUnit fixes no test order, so
 * tests skip tuples another test may have produced and wait on events with timeouts instead of
 * assuming a fixed state. The typecheck test loads SBD2SBDOne.sbapp with a chosen adapter class
 * and parameters and checks the error text.
 */
package com.melnodor.sb.adapter.sbd2sbd;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SBD-to-SBD input and output adapters in Downstream.sbapp against a second embedded server running
 * Upstream.sbapp: subscribing (plain, filtered, fields matched by name), enqueuing, the control port commands and
 * connection events, a schema that does not match, a refused connection; typecheck errors.
 */
public class SBD2SBDTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager up;
    private static SBServerManager server;
    private static int port;

    @BeforeClass
    public static void startServers() throws Exception {
        // The upstream server must be running before Downstream.sbapp is loaded, because its port
        // is passed in as PORT.
        up = ServerManagerFactory.getEmbeddedServer();
        up.startServer();
        TestApps.load(up, "Upstream.sbapp", dir.getRoot(), "default");
        up.startContainers();
        port = up.getURI().getPort();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // DEADPORT gets a port from TestApps.freePort, and the tests expect a connection to it to
        // be refused.
        TestApps.load(server, "Downstream.sbapp", dir.getRoot(), "default", "PORT", port, "DEADPORT",
                TestApps.freePort());
        server.startContainers();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.shutdownServer();
        up.shutdownServer();
    }

    private static String event(Tuple t) throws Exception {
        // Joins type, action and message, e.g. "Connection Up Connected".
        return t.getString("type") + " " + t.getString("action") + " " + t.getString("message");
    }

    /** Waits for the event a connection makes, so that tuples enqueued after it reach the adapter. */
    private static Tuple nextEvent(String stream) throws Exception {
        // Waits up to 20 s on the named stream; if nothing arrives, get(0) throws and the test
        // fails.
        return server.getDequeuer(stream).dequeue(1, 20, TimeUnit.SECONDS).get(0);
    }

    @Test
    public void upstreamTuplesAreReceived() throws Exception {
        // The reader's Connected event must come first, or tuples enqueued upstream could be sent
        // before the subscription exists.
        assertEquals("Connection Up Connected", event(nextEvent("ReaderEvents")));
        up.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1, "one" }, new Object[] { 2, "two" });
        // the control port test sends (0, zero) too
        List<Tuple> all = new ArrayList<Tuple>();
        while (all.size() < 2) {
            Tuple t = server.getDequeuer("FromUp").dequeue(1, 10, TimeUnit.SECONDS).get(0);
            // Tuples with a <= 0 come from the control port test, so they are skipped until two
            // tuples with a > 0 have been collected.
            if (t.getInt("a") > 0) {
                all.add(t);
            }
        }
        assertEquals("one", all.get(0).getString("s"));
        assertEquals(2, all.get(1).getInt("a"));
        Tuple filtered = server.getDequeuer("Filtered").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        // The filtered stream's schema starts with s, so fields are matched by name, not by
        // position; only the tuple with a = 2 passes the filter.
        assertEquals("s", filtered.getSchema().getField(0).getName());
        assertEquals("two", filtered.getString("s"));
        assertEquals(2, filtered.getInt("a"));
        // No second filtered tuple arrives within one second, which shows that (1, one) was
        // filtered out.
        assertEquals(0, server.getDequeuer("Filtered").dequeue(1, 1, TimeUnit.SECONDS).size());
    }

    @Test
    public void tuplesAreSentDownstream() throws Exception {
        Dequeuer received = up.getDequeuer("Received");
        // the writer connects at start; tuples before the connection are dropped
        for (int i = 0; i < 100; i++) {
            server.getEnqueuer("ToDown").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { i, "x" });
            if (received.dequeue(1, 100, TimeUnit.MILLISECONDS).size() > 0) {
                break;
            }
        }
        // Once a probe has arrived, this tuple is sent and checked field by field on the upstream
        // side.
        server.getEnqueuer("ToDown").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 7, "seven" });
        Tuple t = received.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals(7, t.getInt("a"));
        assertEquals("seven", t.getString("s"));
    }

    @Test
    public void controlPortConnectsAndDisconnects() throws Exception {
        // The controlled reader starts disconnected, so the status command reports Down.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "status", null });
        assertEquals("Status Down Not connected", event(nextEvent("ControlEvents")));
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "connect", null });
        assertEquals("Connection Up Connected", event(nextEvent("ControlEvents")));
        // While the controlled reader is connected, a tuple enqueued upstream appears on
        // ControlledOut.
        up.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 0, "zero" });
        assertEquals("zero",
                server.getDequeuer("ControlledOut").dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("s"));
        // disconnect and an unknown command are sent together, and their events are read back in
        // the same order.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "disconnect", null },
                new Object[] { "jump", null });
        assertEquals("Connection Down Disconnected", event(nextEvent("ControlEvents")));
        assertEquals("Command Unknown Unknown command: jump", event(nextEvent("ControlEvents")));
        // Connecting to a URI given in the command, here a free port, fails and is reported with
        // action Failed.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "connect", "sb://127.0.0.1:" + TestApps.freePort() });
        Tuple failed = nextEvent("ControlEvents");
        assertEquals("Failed", failed.getString("action"));
    }

    @Test
    public void mismatchedSchemaAndRefusedConnectionAreReported() throws Exception {
        // The strict reader's connection fails because its schema does not match the upstream
        // stream's.
        Tuple strict = nextEvent("StrictEvents");
        assertEquals("Failed", strict.getString("action"));
        assertThat(strict.getString("message"), containsString("does not match"));
        assertEquals("Failed", nextEvent("DeadEvents").getString("action"));
        // The dead writer has never connected, so an enqueued tuple is dropped and the drop is
        // reported.
        server.getEnqueuer("ToDead").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1, "lost" });
        assertThat(event(nextEvent("DeadEvents")), containsString("Connection Down Dropping tuple, not connected"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // The Schema value is an XML schema escaped so it can sit inside the value attribute of
        // the param element.
        String schema = "<param name=\"Schema\" value=\"&lt;schema&gt;&lt;field name=&quot;a&quot; "
                + "type=&quot;int&quot;/&gt;&lt;/schema&gt;\"/>";
        String in = "sbd2sbdinput.SBD2SBDInput";
        // Setting UpStreamStream2 without UpStreamStream1 is rejected, with the stream numbers
        // given in the message.
        assertThat(TestApps.loadFails(server, "SBD2SBDOne.sbapp", dir.getRoot(), "order", "CLASS", in, "PARAMS",
                "<param name=\"UpStreamStream\" value=\"Out\"/>" + schema
                        + "<param name=\"UpStreamStream2\" value=\"Out\"/>"),
                containsString("Stream 3 is set but stream 2 is not"));
        // UpStreamStream1 set without its own schema is rejected, and the message names it port 2.
        assertThat(TestApps.loadFails(server, "SBD2SBDOne.sbapp", dir.getRoot(), "noschema", "CLASS", in, "PARAMS",
                "<param name=\"UpStreamStream\" value=\"Out\"/>" + schema
                        + "<param name=\"UpStreamStream1\" value=\"Out\"/>"),
                containsString("Stream Out (port 2) has no schema"));
        assertThat(TestApps.loadFails(server, "SBD2SBDOne.sbapp", dir.getRoot(), "user", "CLASS", in, "PARAMS",
                "<param name=\"UpStreamStream\" value=\"Out\"/>" + schema
                        + "<param name=\"AuthnType\" value=\"Basic\"/>"),
                containsString("Basic authentication needs a user name"));
        assertThat(TestApps.loadFails(server, "SBD2SBDOne.sbapp", dir.getRoot(), "control", "CLASS", in, "PARAMS",
                "<param name=\"UpStreamStream\" value=\"Out\"/>" + schema
                        + "<param name=\"EnableControlPort\" value=\"true\"/>"),
                containsString("The control port schema needs a string field 'command'"));
        // The output adapter rejects port 0, which is outside 1 to 65535.
        assertThat(TestApps.loadFails(server, "SBD2SBDOne.sbapp", dir.getRoot(), "port", "CLASS",
                "sbd2sbdoutput.SBD2SBDOutput", "PARAMS",
                "<param name=\"DownStreamStream\" value=\"Sink\"/><param name=\"DownStreamPort\" value=\"0\"/>"),
                containsString("Downstream port (currently 0) must be an integer between 1 and 65535"));
    }
}
