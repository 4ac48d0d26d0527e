/*
 * Tests the RSS Reader adapter against a FeedServer. Class setup loads Feeds.sbapp once, with the
 * main feed URL and the server's port as parameters. Before each test, /main and /proxied are
 * reset and the containers restarted, so each test starts with the reader seeing two entries on
 * /main. Helpers read Entries and the status streams with ten-second limits, and control sends
 * single-quoted JSON commands to Ctl. badPropertiesFailTypecheck instead loads One.sbapp into new
 * containers, each of which must fail.
 */
package com.melnodor.sb.adapter.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RSS Reader of Feeds.sbapp polling feeds of a loopback HTTP server: new and updated entries, feeds added,
 * listed and removed at run time, the feed events on the status port, a proxy, and its typecheck errors.
 */
public class RSSReaderTest {
    /**
     * RSS publication dates. D2_MS is the epoch-millisecond value the reader must report for D2,
     * for the RSS item and for the Atom entry alike.
     */
    private static final String D1 = "Mon, 01 Jan 2024 10:00:00 GMT";
    private static final String D2 = "Tue, 02 Jan 2024 10:00:00 GMT";
    private static final long D2_MS = 1704189600000L;
    private static final String D3 = "Wed, 03 Jan 2024 10:00:00 GMT";

    private static FeedServer feeds;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        feeds = new FeedServer();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The second parameter is only the port. The greedy regex strips everything up to the last
        // colon of the base URL.
        server.loadAppString(TestApp.text(RSSReaderTest.class, "Feeds.sbapp", feeds.url("/main"),
                feeds.url("").replaceAll(".*:", "")), "default");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        feeds.close();
    }

    @Before
    public void startContainers() throws Exception {
        // Restores the documents that tests overwrite, so each start sees the same two entries on
        // /main.
        feeds.docs.put("/main", rss(item("One", D1), item("Two", D2)));
        feeds.docs.put("/proxied", rss(item("Far", D1)));
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        // Stops the containers but keeps the application loaded, so the next startContainers can
        // run it again.
        server.stopContainers();
    }

    static String item(String title, String date) {
        return "<item><title>" + title + "</title><link>http://example.org/" + title + "</link><description>about "
                + title + "</description><author>ann@example.org (Ann)</author><pubDate>" + date + "</pubDate></item>";
    }

    static String rss(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test</title><link>http://example.org/</link>"
                + "<description>test feed</description>" + String.join("", items) + "</channel></rss>";
    }

    /**
     * Waits up to ten seconds for n entries and fails unless exactly n come.
     */
    static List<Tuple> entries(int n) throws Exception {
        List<Tuple> got = server.getDequeuer("Entries").dequeue(n, 10, TimeUnit.SECONDS);
        assertEquals(n, got.size());
        return got;
    }

    static List<String> titles(List<Tuple> tuples) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Tuple t : tuples) {
            titles.add(t.getString("title"));
        }
        return titles;
    }

    /**
     * The JSON may use single quotes, since JSONSingleQuotesTupleMaker parses it into a Ctl tuple.
     */
    static void control(String json) throws Exception {
        server.getEnqueuer("Ctl").enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
    }

    /**
     * @return the next status tuple of the given action (and object, when not null), skipping the others
     */
    static Tuple status(String stream, String action, String object) throws Exception {
        // Each dequeue waits at most one second inside a ten-second budget. Non-matching tuples
        // are consumed here and lost to later calls.
        Dequeuer status = server.getDequeuer(stream);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : status.dequeue(1, 1, TimeUnit.SECONDS)) {
                // A null object matches a status for any object, which is how List and Failed
                // statuses are picked up.
                if (action.equals(t.getString("Action")) && (object == null || object.equals(t.getString("Object")))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + action + " " + object);
    }

    @Test
    public void newAndUpdatedEntriesAreSentOnce() throws Exception {
        // The first poll sends both entries in feed order.
        List<Tuple> first = entries(2);
        assertEquals(List.of("One", "Two"), titles(first));
        Tuple two = first.get(1);
        assertEquals("http://example.org/Two", two.getString("link"));
        assertEquals("about Two", two.getString("description"));
        assertEquals("ann@example.org (Ann)", two.getString("authors"));
        assertEquals(D2_MS, two.getTimestamp("publishedDate").toMsecs());
        assertEquals(feeds.url("/main"), two.getString("rssFeed"));

        // One updated, Three new, Two unchanged
        feeds.docs.put("/main", rss(item("One", D3), item("Two", D2), item("Three", D1)));
        // Only One, whose pubDate changed, and Three, which is new, are sent. The unchanged Two
        // must not follow within two seconds.
        assertEquals(List.of("One", "Three"), titles(entries(2)));
        assertEquals(0, server.getDequeuer("Entries").dequeue(-1, 2, TimeUnit.SECONDS).size());

        // an entry gone from the feed is forgotten: when it comes back it is new again
        feeds.docs.put("/main", rss(item("One", D3), item("Three", D1)));
        // Clears old Status tuples, then waits for two Reads of /main. The first may belong to a
        // poll already underway, so the second confirms a poll saw Two missing before Two is
        // restored.
        server.drain();
        server.getDequeuer("Status").dequeue(-1, 100, TimeUnit.MILLISECONDS);
        status("Status", "Read", feeds.url("/main"));
        status("Status", "Read", feeds.url("/main"));
        feeds.docs.put("/main", rss(item("One", D3), item("Two", D2), item("Three", D1)));
        // Two keeps its old date yet counts as new, because its earlier sighting was forgotten.
        assertEquals(List.of("Two"), titles(entries(1)));
    }

    @Test
    public void feedsAreAddedListedAndRemovedAtRunTime() throws Exception {
        String atom = feeds.url("/atom");
        feeds.docs.put("/atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
                + "<id>urn:a</id><updated>2024-01-02T10:00:00Z</updated><entry><title>Atom One</title>"
                + "<link href=\"http://example.org/atom1\"/><id>urn:a:1</id><updated>2024-01-02T10:00:00Z</updated>"
                + "<published>2024-01-02T10:00:00Z</published><author><name>Zed</name></author>"
                + "<summary>an atom entry</summary></entry></feed>");
        // Consumes the two /main entries first, so entries(1) below gets the Atom entry.
        entries(2);
        control("{'Command':'Add','Feed':'" + atom + "'}");
        Tuple added = status("Status", "Added", atom);
        assertEquals("Feed", added.getString("Type"));
        assertEquals("Feed '" + atom + "' added", added.getString("Message"));
        Tuple entry = entries(1).get(0);
        assertEquals("Atom One", entry.getString("title"));
        assertEquals("http://example.org/atom1", entry.getString("link"));
        assertEquals("an atom entry", entry.getString("description"));
        assertEquals("Zed", entry.getString("authors"));
        // The Atom published time is the same moment as D2, so the same millisecond value applies.
        assertEquals(D2_MS, entry.getTimestamp("publishedDate").toMsecs());
        assertEquals(atom, entry.getString("rssFeed"));

        // Commands are given as 'list', 'REMOVE' and 'List', so they match regardless of case.
        // List gives one status per feed, /main before the feed added later.
        control("{'Command':'list'}");
        assertEquals(feeds.url("/main"), status("Status", "List", null).getString("Object"));
        assertEquals(atom, status("Status", "List", null).getString("Object"));

        control("{'Command':'REMOVE','Feed':'" + atom + "'}");
        assertEquals("Feed '" + atom + "' removed", status("Status", "Removed", atom).getString("Message"));
        control("{'Command':'List'}");
        assertEquals(feeds.url("/main"), status("Status", "List", null).getString("Object"));
        // With only /main left, no second List status may arrive within two seconds.
        for (Tuple t : server.getDequeuer("Status").dequeue(-1, 2, TimeUnit.SECONDS)) {
            assertNotEquals("List", t.getString("Action"));
        }
    }

    @Test
    public void badCommandsAndFeedsAreReported() throws Exception {
        control("{'Command':'Stop','Feed':'x'}");
        Tuple t = status("Status", "Failed", null);
        assertEquals("User Input", t.getString("Type"));
        // The message shows the unknown command in lower case, though it was sent as 'Stop'.
        assertEquals("The command stop is unknown, allowed values are Add, Remove, and List", t.getString("Message"));
        control("{'Command':'Add'}");
        assertEquals("The feed must have a value", status("Status", "Failed", null).getString("Message"));

        String broken = feeds.url("/broken");
        feeds.docs.put("/broken", "this is no feed");
        control("{'Command':'Add','Feed':'" + broken + "'}");
        // A body that is not a feed gives an Error status of type System whose message begins with
        // the feed URL.
        t = status("Status", "Error", null);
        assertEquals("System", t.getString("Type"));
        assertTrue(t.getString("Message"), t.getString("Message").startsWith("Error in feed '" + broken + "'"));

        String empty = feeds.url("/empty");
        // A channel with no items gives an Empty status for that feed.
        feeds.docs.put("/empty", rss());
        control("{'Command':'Add','Feed':'" + empty + "'}");
        assertEquals("The feed '" + empty + "' has no entries", status("Status", "Empty", empty).getString("Message"));
    }

    @Test
    public void anUnparseableUrlOrAnUntitledEntryStopsNoFeed() throws Exception {
        // After the first two entries, a malformed URL and an untitled item must not stop polling.
        // The untitled item still arrives, and a later change to /main is still picked up.
        entries(2);
        control("{'Command':'Add','Feed':'not a url'}");
        String untitled = feeds.url("/untitled");
        feeds.docs.put("/untitled", rss("<item><description>no title</description><pubDate>" + D1 + "</pubDate></item>"));
        control("{'Command':'Add','Feed':'" + untitled + "'}");
        assertEquals("no title", entries(1).get(0).getString("description"));
        feeds.docs.put("/main", rss(item("One", D3), item("Two", D2)));
        // Only One's date changed, so Two is not resent.
        assertEquals(List.of("One"), titles(entries(1)));
    }

    @Test
    public void feedsAreReadThroughTheProxy() throws Exception {
        // ProxiedStatus and ProxiedEntries belong to a second reader that uses the FeedServer as
        // its proxy. Its Start status names that host and port.
        Tuple t = status("ProxiedStatus", "Start", null);
        assertEquals("Proxy", t.getString("Type"));
        assertEquals("Starting proxy to 127.0.0.1:" + feeds.url("").replaceAll(".*:", ""), t.getString("Message"));
        Tuple entry = server.getDequeuer("ProxiedEntries").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("Far", entry.getString("title"));
        assertEquals("http://feeds.example.invalid/proxied", entry.getString("rssFeed"));
        // The server saw the absolute URI, which only a proxy request carries. It still served
        // /proxied because docs is looked up by path.
        assertTrue(feeds.requests.contains("http://feeds.example.invalid/proxied"));
    }

    static void assertFails(String container, String params, String message) throws Exception {
        // Each case gets its own container name, and loadFails returns the messages of the whole
        // cause chain, so a message from a nested cause also matches.
        String text = TestApp.loadFails(server, container, TestApp.text(RSSReaderTest.class, "One.sbapp", params));
        assertTrue(text, text.contains(message));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // The feed and period parameters pass the earlier checks, so each later case fails only on
        // the property it targets.
        String feed = "<param name=\"RSSFeeds.0\" value=\"" + feeds.url("/main") + "\"/>";
        String period = "<param name=\"Period\" value=\"1\"/>";
        assertFails("nofeed", "<param name=\"Period\" value=\"1\"/>", "At least one RSS feed must be specified when the control port is disabled");
        assertFails("period", feed + "<param name=\"Period\" value=\"0\"/>", "Polling Frequency property must be positive");
        assertFails("pubdate", feed + period + "<param name=\"PubdateAsTimestamp\" value=\"true\"/>",
                "At most one of 'Show Publish Date (As String)' or 'Show Publish Date (As Timestamp)' can be selected");
        assertFails("proxyhost", feed + period + "<param name=\"UseProxy\" value=\"true\"/>",
                "A Proxy Host must be specified when using a proxy");
        assertFails("proxyport", feed + period + "<param name=\"UseProxy\" value=\"true\"/><param name=\"ProxyHost\" value=\"h\"/>"
                + "<param name=\"ProxyPort\" value=\"x\"/>", "Invalid Proxy Port");
    }
}
