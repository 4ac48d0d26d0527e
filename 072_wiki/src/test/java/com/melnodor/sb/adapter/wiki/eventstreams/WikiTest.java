/*
 * Runs Wiki.sbapp against a loopback EventServer that serves one recentchange and one page-create
 * event, then checks the decoded tuples, the connect and disconnect statuses, and the refusals of
 * bad control tuples. Helpers wrap the Status dequeuer, the Info list of name and value tuples on
 * each status, and the Ctl enqueuer. One.sbapp is loaded into extra containers with properties
 * that must fail typecheck.
 */
package com.melnodor.sb.adapter.wiki.eventstreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Wikimedia EventStreams adapter of Wiki.sbapp subscribed to a loopback Server-Sent-Events server (the base URL
 * set by the property com.melnodor.sb.adapter.wiki.url): streams connected at startup, disconnect and connect with
 * Since from the control port, bad control tuples, and its typecheck errors.
 */
public class WikiTest {
    /**
     * Nested JSON objects such as meta and length come out as sub-tuples on RecentChange.
     */
    private static final String RECENT = "{\"meta\":{\"domain\":\"en.example.org\",\"dt\":\"2024-01-02T10:00:00Z\"},"
            + "\"id\":101,\"type\":\"edit\",\"title\":\"Main Page\",\"namespace\":0,\"user\":\"Ann\",\"bot\":false,"
            + "\"length\":{\"old\":10,\"new\":12},\"timestamp\":1704189600}";
    private static final String CREATED = "{\"meta\":{\"domain\":\"en.example.org\"},\"database\":\"enwiki\","
            + "\"page_id\":7,\"page_title\":\"New_Page\",\"performer\":{\"user_text\":\"Bob\",\"user_is_bot\":true}}";
    private static EventServer events;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // Built before the app loads, because its constructor sets the URL property the adapter
        // connects to.
        events = new EventServer();
        events.events.put("recentchange", RECENT);
        events.events.put("page-create", CREATED);
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(TestApp.text(WikiTest.class, "Wiki.sbapp"), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        events.close();
    }

    static Tuple status(String status) throws Exception {
        // Takes exactly one Status tuple within 10 seconds and checks its Status text, so callers
        // must read statuses in the order they are emitted.
        List<Tuple> got = server.getDequeuer("Status").dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, got.size());
        assertEquals(status, got.get(0).getString("Status"));
        return got.get(0);
    }

    static String info(Tuple status, String name) throws Exception {
        // Info is a list of tuples with Name and Value; the first matching name wins, and null
        // means the name is absent.
        for (Object o : status.getList("Info")) {
            if (name.equals(((Tuple) o).getString("Name"))) {
                return ((Tuple) o).getString("Value");
            }
        }
        return null;
    }

    static void control(String command, String stream, Date since) throws Exception {
        Enqueuer ctl = server.getEnqueuer("Ctl");
        Tuple t = ctl.getSchema().createTuple();
        t.setString("Command", command);
        t.setString("EventStreamName", stream);
        // Since stays null unless a date is given.
        if (since != null) {
            t.setTimestamp("Since", new Timestamp(since));
        }
        ctl.enqueue(t);
    }

    @Test
    public void streamsAreSubscribedAtStartupAndControlled() throws Exception {
        Tuple rc = server.getDequeuer("RecentChange").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("Main Page", rc.getString("title"));
        assertEquals(101, rc.getInt("id"));
        assertEquals("Ann", rc.getString("user"));
        assertFalse(rc.getBoolean("bot"));
        assertEquals(12, rc.getTuple("length").getInt("new"));
        assertEquals("en.example.org", rc.getTuple("meta").getString("domain"));
        Tuple created = server.getDequeuer("PageCreate").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("New_Page", created.getString("page_title"));
        assertEquals("Bob", created.getTuple("performer").getString("user_text"));
        assertTrue(created.getTuple("performer").getBoolean("user_is_bot"));

        status("connect on startup");
        // The startup connect statuses come in port order: port 1 carries page-create, then port
        // 2.
        Tuple s = status("connect");
        assertEquals("1", info(s, "PortNumber"));
        assertEquals("page-create", info(s, "StreamName"));
        assertEquals("2", info(status("connect"), "PortNumber"));

        control("disconnect", "recentchange", null);
        s = status("disconnect");
        assertEquals("recentchange", info(s, "StreamName"));

        // 2024-01-02 15:00 UTC: the hour goes out on the 24-hour clock
        Date since = new Date(1704207600000L);
        // Formatted in the JVM's default time zone with a numeric offset, because the expected
        // since query must match the adapter's own formatting of the timestamp.
        String from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(since);
        // The capitalised command is accepted as a connect too.
        control("Connect", "recentchange", since);
        assertEquals("recentchange?since=" + from, info(status("connect"), "StreamName"));
        assertEquals("Main Page", server.getDequeuer("RecentChange").dequeue(1, 10, TimeUnit.SECONDS).get(0)
                .getString("title"));
        // The EventServer log shows that the since value reached the request URL.
        assertTrue(events.requests.toString(), events.requests.contains("/v2/stream/recentchange?since=" + from));
    }

    @Test
    public void badControlTuplesAreReported() throws Exception {
        // Drops the Status tuples already queued (count -1, waiting up to a second), so each
        // status call below sees only the error just caused.
        server.getDequeuer("Status").dequeue(-1, 1, TimeUnit.SECONDS);
        String names = "Invalid EventStreamName. Please enter Stream names like page-create | page-move | "
                + "page-properties-change | page-delete | recentchange | revision-create | page-undelete";
        // An unknown stream name is refused with the list of valid names.
        refused("connect", "nosuch", names);
        assertEquals(names, info(status("error"), "ErrorMessage"));
        // page-move is a valid stream name but is not enabled as an adapter property here.
        refused("disconnect", "page-move", "page-move is not enabled as adapter property");
        assertEquals("page-move is not enabled as adapter property", info(status("error"), "ErrorMessage"));
        refused(null, "recentchange", "Command field must not be null");
        assertEquals("Command field must not be null", info(status("error"), "ErrorMessage"));
        refused("restart", "recentchange", "Invalid command, please enter connect or disconnect");
    }

    /**
     * The adapter refuses the control tuple by throwing; where the server hands that error back to the enqueuer, it
     * carries the message.
     */
    static void refused(String command, String stream, String message) throws Exception {
        // If enqueue returns normally nothing is checked here, and the status read by the caller
        // carries the check instead.
        try {
            control(command, stream, null);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    static void assertFails(String container, String params, String message) throws Exception {
        // params replaces @PARAM0@ in One.sbapp, and each case loads into a container of its own
        // name.
        String text = TestApp.loadFails(server, container, TestApp.text(WikiTest.class, "One.sbapp", params));
        assertTrue(text, text.contains(message));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // With no parameters no stream is selected.
        assertFails("nostream", "", "Please select at least one EventStreams as input");
        assertFails("noconnect", "<param name=\"pageMove\" value=\"true\"/><param name=\"connectOnStartup\" value=\"false\"/>",
                "Please select enable control port or connect on start up");
        // A delay of 0 is refused.
        assertFails("delay", "<param name=\"pageMove\" value=\"true\"/><param name=\"delay\" value=\"0\"/>",
                "Recovering delay time(seconds) should not left empty or set to 0");
    }
}
