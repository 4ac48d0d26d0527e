/*
 * Serves one revision-create event from a loopback EventServer whose first request fails, and
 * checks that the adapter still delivers the event and reports the lost connection before opening
 * it again. The status sequence and the EventServer request log are the evidence.
 */
package com.melnodor.sb.adapter.wiki.eventstreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stream whose connection fails (Reconnect.sbapp, the first request answered 500): the adapter's thread finds it
 * closed, reports it and opens it again.
 */
public class WikiReconnectTest {
    private static EventServer events;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // Built before the app loads, because its constructor sets the base URL property the
        // adapter reads.
        events = new EventServer();
        events.events.put("revision-create", "{\"database\":\"enwiki\",\"page_title\":\"Edited\",\"rev_id\":42}");
        // With failures at 1, the first request sees getAndDecrement return 1 and gets 500; the
        // next one sees 0 and gets the stream.
        events.failures.set(1);
        // the adapter's thread checks the streams every 300 ms
        System.setProperty("com.tibco.adapter.wiki.sleep", "300");
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(TestApp.text(WikiReconnectTest.class, "Reconnect.sbapp"), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        events.close();
    }

    @Test
    public void aFailedStreamIsReportedAndOpenedAgain() throws Exception {
        // The long wait allows for the failed try and the retry before the event arrives.
        Tuple revision = server.getDequeuer("Revisions").dequeue(1, 20, TimeUnit.SECONDS).get(0);
        assertEquals("Edited", revision.getString("page_title"));
        assertEquals(42, revision.getInt("rev_id"));

        List<String> statuses = new ArrayList<>();
        for (Tuple t : server.getDequeuer("Status").dequeue(-1, 1, TimeUnit.SECONDS)) {
            statuses.add(t.getString("Status"));
        }
        assertEquals(statuses.toString(), List.of("connect on startup", "connect", "connection closed", "connect",
                "reconnectted"), statuses);
        // The log holds at least the failed request and the one that succeeded.
        assertTrue(events.requests.toString(), events.requests.size() >= 2);
    }
}
