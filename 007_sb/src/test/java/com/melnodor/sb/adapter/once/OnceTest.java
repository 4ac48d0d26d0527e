/*
 * Checks Once.sbapp, which emits a single tuple carrying a timestamp when its containers start, on
 * an embedded server that both tests share. The app is loaded inside the test, not before the
 * class, so the time read just before loading bounds the timestamp from below.
 */
package com.melnodor.sb.adapter.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Once in Once.sbapp: one timestamp tuple at start-up; a bad field name fails typecheck.
 */
public class OnceTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void oneTuplePerPortAtStartup() throws Exception {
        long before = System.currentTimeMillis();
        // FIELD names the output field that receives the timestamp, here "at".
        TestApps.load(server, "Once.sbapp", dir.getRoot(), "default", "FIELD", "at");
        server.startContainers();
        try {
            Tuple t = server.getDequeuer("First").dequeue(1).get(0);
            Timestamp at = t.getTimestamp("at");
            // The timestamp must fall between the moment before loading and now.
            assertTrue(at.toMsecs() >= before && at.toMsecs() <= System.currentTimeMillis());
            assertEquals(0, server.getDequeuer("First").dequeue(0).size());
        } finally {
            // Stopping the containers in finally leaves the server usable by the typecheck test,
            // however this test ends.
            server.stopContainers();
        }
    }

    @Test
    public void badFieldNameFailsTypecheck() throws Exception {
        // A name containing a space and starting with a digit is rejected while loading.
        assertTrue(TestApps.loadFails(server, "Once.sbapp", dir.getRoot(), "bad", "FIELD", "1 x")
                .contains("\"1 x\" is not a valid output field name"));
    }
}
