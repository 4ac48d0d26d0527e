/*
 * Checks a monitoring adapter in SBMonitor.sbapp that reports statistics of the embedded server it
 * runs in, on one server that all tests share. Each monitor first emits connection status tuples,
 * then System, Operators and Streams statistics. A second monitor, pointed at the free port given
 * as DEADPORT, reports its failed connection on RemoteStatus.
 */
package com.melnodor.sb.adapter.sbmonitor;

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
 * The SB Monitor adapter in SBMonitor.sbapp: the statistics of the server it runs in as operator, stream and
 * system tuples after the connection status; a refused remote connection; typecheck errors.
 */
public class SBMonitorTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "SBMonitor.sbapp", dir.getRoot(), "default", "DEADPORT", TestApps.freePort());
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    private static String status(Tuple t) throws Exception {
        return t.getString("Type") + " " + t.getString("Action");
    }

    @Test
    public void serverStatisticsBecomeTuples() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        // Status arrives in this order: initializing, connecting, connected.
        assertEquals("CONNECTION INITIALIZING", status(status.dequeue(1, 10, TimeUnit.SECONDS).get(0)));
        assertEquals("CONNECTION CONNECTING", status(status.dequeue(1, 10, TimeUnit.SECONDS).get(0)));
        assertEquals("CONNECTION CONNECTED", status(status.dequeue(1, 10, TimeUnit.SECONDS).get(0)));
        for (int i = 0; i < 10; i++) {
            // Ten tuples on Work give the Double operator and the Work stream activity to report.
            server.getEnqueuer("Work").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { i });
        }
        Tuple system = server.getDequeuer("System").dequeue(1, 30, TimeUnit.SECONDS).get(0);
        // Basic bounds on the memory figures.
        assertTrue(system.getLong("maxMemory") >= system.getLong("totalMemory"));
        assertTrue(system.getLong("usedMemory") > 0);
        boolean sawDouble = false;
        // Statistics for other operators may come first, so up to 200 tuples are read, each waited
        // for up to 30 s, until one names an operator ending in Double.
        for (int i = 0; i < 200 && !sawDouble; i++) {
            Tuple op = server.getDequeuer("Operators").dequeue(1, 30, TimeUnit.SECONDS).get(0);
            sawDouble = op.getString("operatorName").endsWith("Double");
        }
        assertTrue(sawDouble);
        boolean sawWork = false;
        for (int i = 0; i < 200 && !sawWork; i++) {
            Tuple stream = server.getDequeuer("Streams").dequeue(1, 30, TimeUnit.SECONDS).get(0);
            sawWork = stream.getString("streamName").endsWith("Work");
        }
        assertTrue(sawWork);
    }

    @Test
    public void aRefusedConnectionIsReported() throws Exception {
        Dequeuer status = server.getDequeuer("RemoteStatus");
        // the monitor connects when it runs
        status.dequeue(3, 10, TimeUnit.SECONDS);
        Tuple down = status.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("CONNECTION DISCONNECTED", status(down));
        assertThat(down.getString("Message"), containsString("sb://127.0.0.1:"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        assertThat(TestApps.loadFails(server, "SBMonitorOne.sbapp", dir.getRoot(), "nouri", "PARAMS",
                "<param name=\"RemoteConnect\" value=\"true\"/>"),
                containsString("You must supply a URI for remote connections"));
        // An http URI is rejected; the test checks only that the message mentions URI.
        assertThat(TestApps.loadFails(server, "SBMonitorOne.sbapp", dir.getRoot(), "baduri", "PARAMS",
                "<param name=\"URI\" value=\"http://x\"/>"), containsString("URI"));
    }
}
