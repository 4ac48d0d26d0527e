/*
 * Runs HAHeartbeat.sbapp in one embedded server that holds both a heartbeat server adapter and a
 * client adapter, each driven by its own command stream and reporting on its own event stream. A
 * test sends "startServer" and then "start" with the same free port, reads connection and
 * heartbeat events from both sides, then stops the server and waits for the client to report
 * losing it. nextEvent skips the heartbeats that keep arriving between other events. Typecheck
 * cases load a one-adapter application with properties that the adapter refuses.
 */
package com.melnodor.sb.ha;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HA heartbeat adapter in HAHeartbeat.sbapp: a server and a client adapter exchanging heartbeats over
 * loopback TCP, the client noticing the server stop, an unknown command; typecheck errors.
 */
public class HAHeartbeatTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * Shared by all tests; each test uses its own command and event streams.
     */
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The application is loaded once with its default settings; the ports are given later in
        // the commands.
        TestApps.load(server, "HAHeartbeat.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    /** @return the next event other than a heartbeat */
    private static Tuple nextEvent(Dequeuer events) throws Exception {
        for (;;) {
            // Each dequeue waits up to 10 seconds for one tuple.
            Tuple t = events.dequeue(1, 10, TimeUnit.SECONDS).get(0);
            // Heartbeats keep arriving at intervals, so they are dropped until some other event
            // turns up.
            if (!t.getString("eventName").equals("heartbeat")) {
                return t;
            }
        }
    }

    @Test
    public void peersExchangeHeartbeats() throws Exception {
        // A fresh free port per run keeps the server from colliding with anything already
        // listening.
        int port = TestApps.freePort();
        Dequeuer serverEvents = server.getDequeuer("ServerEvents");
        Dequeuer clientEvents = server.getDequeuer("ClientEvents");
        // The server adapter is told to listen first, so the client's connect has a listener to
        // reach.
        server.getEnqueuer("ServerCommands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "startServer", port });
        server.getEnqueuer("ClientCommands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "start", port });

        // The client's first event is its connection, carrying the port it connected to.
        Tuple connected = clientEvents.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("connected " + port, connected.getString("eventName") + " " + connected.getInt("port"));
        Tuple beat = clientEvents.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        // The first heartbeat identifies the server endpoint as server-1 and carries its
        // leadership status, LEADER.
        assertEquals("heartbeat server-1 LEADER", beat.getString("eventName") + " " + beat.getString("endpointId")
                + " " + beat.getString("environment.leadershipStatus"));
        long seq = beat.getLong("seqnum");
        // Heartbeats are numbered: the next one must carry a higher seqnum than the first.
        assertTrue(clientEvents.dequeue(1, 10, TimeUnit.SECONDS).get(0).getLong("seqnum") > seq);

        assertEquals("connected", serverEvents.dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("eventName"));
        // On the server side, after its own connected event, the client's acknowledgement arrives
        // as a heartbeat from client-1.
        Tuple ack = serverEvents.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("heartbeat client-1", ack.getString("eventName") + " " + ack.getString("endpointId"));

        server.getEnqueuer("ServerCommands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "stop", null });
        // Heartbeats already queued before the stop are skipped to reach the loss event.
        String lost = nextEvent(clientEvents).getString("eventName");
        // The client may see the socket close or the heartbeats stop first, so either event
        // counts.
        assertTrue(lost, lost.equals("disconnected") || lost.equals("timeout"));
        // The client adapter is stopped so it does not stay running in the server shared with the
        // other tests.
        server.getEnqueuer("ClientCommands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "stop", null });
    }

    @Test
    public void unknownCommandsAreErrors() throws Exception {
        // "jump" is no command the server adapter knows; the failure is reported on the Errors
        // stream.
        server.getEnqueuer("ServerCommands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "jump", null });
        assertThat(server.getDequeuer("Errors").dequeue(1, 10, TimeUnit.SECONDS).get(0).toString(),
                containsString("Unknown command: jump"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String command = "<field name=\"command\" type=\"string\"/>";
        String port = "<param name=\"serverPort\" value=\"9999\"/>";
        // 33 characters is past the limit the message states, below 32 bytes.
        assertThat(TestApps.loadFails(server, "HAHeartbeatOne.sbapp", dir.getRoot(), "id", "FIELDS", command,
                "PARAMS", port + "<param name=\"endpointId\" value=\"123456789012345678901234567890123\"/>"),
                containsString("endpointId string is too large. Must be less than 32 bytes long"));
        // MULTICAST with no endpointId given must be refused.
        assertThat(TestApps.loadFails(server, "HAHeartbeatOne.sbapp", dir.getRoot(), "multicast", "FIELDS", command,
                "PARAMS", port + "<param name=\"type\" value=\"MULTICAST\"/>"),
                containsString("endpointId must be non-empty for MULTICAST adapters"));
        // 70000 is above the highest TCP port; only the number itself is checked in the message.
        assertThat(TestApps.loadFails(server, "HAHeartbeatOne.sbapp", dir.getRoot(), "port", "FIELDS", command,
                "PARAMS", "<param name=\"serverPort\" value=\"70000\"/>"), containsString("70000"));
        // An input field named serverPort with type string is refused, and the message names the
        // field.
        assertThat(TestApps.loadFails(server, "HAHeartbeatOne.sbapp", dir.getRoot(), "porttype", "FIELDS",
                command + "<field name=\"serverPort\" type=\"string\"/>", "PARAMS", port), containsString("serverPort"));
    }
}
