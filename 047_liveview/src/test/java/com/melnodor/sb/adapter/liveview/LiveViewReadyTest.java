/*
 * Checks that LiveView Ready reports FAILED while nothing listens on its port, CONNECTED once a
 * server listens there, FAILED with Connection lost when that server closes, and CONNECTED again
 * afterwards.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.liveview.server.LiveViewServer;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;

import org.junit.Test;

/**
 * LiveView Ready reports a server that is not there, then reachable, then lost, then back.
 */
public class LiveViewReadyTest {
    private static Tuple status(Dequeuer d, String action) throws Exception {
        // Reads up to 10 tuples, skipping those of other actions.
        for (int i = 0; i < 10; ++i) {
            java.util.List<Tuple> got = d.dequeue(1);
            if (!got.isEmpty() && action.equals(got.get(0).getString("Action"))) {
                return got.get(0);
            }
        }
        throw new AssertionError("no status " + action);
    }

    /** The adapter's reconnect attempts can hold the free port for a moment (a loopback connect may meet itself). */
    private static LiveViewServer listen(int port) throws Exception {
        // Up to 101 bind attempts 100 ms apart before the BindException is thrown.
        for (int i = 0;; ++i) {
            try {
                return new LiveViewServer(port);
            } catch (java.net.BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void reachableLostAndBack() throws Exception {
        int port;
        // Opens and closes a server on port 0 to find a port free now, so the application starts
        // against it with nothing listening.
        try (LiveViewServer probe = new LiveViewServer(0)) {
            port = probe.port();
        }
        SBServerManager server = TestApp.start(LiveViewReadyTest.class, "Ready.sbapp", "lv://127.0.0.1:" + port);
        try {
            Dequeuer d = server.getDequeuer("ReadyStatus");
            assertTrue(status(d, "FAILED").getString("Object").startsWith("Connection to lv://127.0.0.1:" + port + " failed"));
            LiveViewServer lv = listen(port);
            assertEquals("lv://127.0.0.1:" + port, status(d, "CONNECTED").getString("Object"));
            lv.close();
            assertTrue(status(d, "FAILED").getString("Object").startsWith("Connection lost"));
            // try-with-resources closes the second server before the embedded server shuts down.
            try (LiveViewServer again = listen(port)) {
                status(d, "CONNECTED");
            }
        } finally {
            // Runs even when an assertion fails, so the embedded server never outlives the test.
            server.shutdownServer();
        }
    }
}
