/*
 * Runs XMLOverHTTP.sbapp in an embedded server against a JDK HttpServer on loopback that records
 * each request as "method path body" in a shared queue. The receiver is started first because its
 * ephemeral port is handed to the application when it loads. Each test enqueues tuples onto a
 * named input stream and then takes the matching request with post(), which puts requests for
 * other paths back so that tests sharing the one server and receiver do not steal each other's
 * posts.
 */
package com.melnodor.sb.adapter.xmloverhttp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML over HTTP adapter in XMLOverHTTP.sbapp, posting to a loopback HTTP receiver: one post a tuple, batched
 * posts with a bounded cache; a post the receiver refuses; typecheck errors.
 */
public class XMLOverHTTPTest {
    /**
     * Class-wide folder, so the application is written out once for all tests.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * One embedded server is shared by every test in the class.
     */
    private static SBServerManager server;
    private static HttpServer receiver;
    /** "path body" of each post received */
    private static final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
    /** whether the next post to /refused is answered with an error */
    private static final AtomicBoolean refuse = new AtomicBoolean(true);
    /**
     * The adapter ends each XML line with the platform separator, so the expected strings are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the system for a free port, and backlog 0 takes the system default; the
        // chosen port is read back when the application loads.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The one handler at "/" receives every path, so a single receiver serves the /now, /batch
        // and /refused outputs.
        receiver.createContext("/", (HttpExchange e) -> {
            // The body is read in full before anything is answered, so each recorded post is
            // complete.
            String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(e.getRequestMethod() + " " + e.getRequestURI().getPath() + " " + body);
            // The && evaluates getAndSet only for /refused, so just the first /refused post gets
            // 500 and every later one gets 200; posts to other paths never touch the flag. A
            // length of -1 sends no response body.
            e.sendResponseHeaders(e.getRequestURI().getPath().equals("/refused") && refuse.getAndSet(false) ? 500 : 200,
                    -1);
            e.close();
        });
        receiver.start();
        // The receiver must already be listening, because the application is loaded with its port.
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The receiver's actual port is passed under the name PORT, so the adapter URLs point at
        // this loopback receiver.
        TestApps.load(server, "XMLOverHTTP.sbapp", dir.getRoot(), "default", "PORT", receiver.getAddress().getPort());
        // Containers start only after the application is loaded, so the adapters begin posting at
        // this point.
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
        // Delay 0 stops the receiver at once, after the server that posts to it has shut down.
        receiver.stop(0);
    }

    /** @return the next post to path, its body URL-decoded */
    private static String post(String path) throws Exception {
        for (;;) {
            // Waits up to 10 seconds for each post, so a post that never comes fails the test
            // instead of hanging it.
            String p = posts.poll(10, TimeUnit.SECONDS);
            assertTrue("no post to " + path, p != null);
            if (p.startsWith("POST " + path + " ")) {
                // The body is a form field named tuples; decoding gives back the XML text, with
                // its own entities such as &amp; intact.
                return URLDecoder.decode(p.substring(("POST " + path + " ").length()), "UTF-8");
            }
            // A post for another path goes to the tail of the queue, so the test that wants it can
            // still find it.
            posts.add(p);
        }
    }

    @Test
    public void eachTupleIsPostedAsXML() throws Exception {
        // "A&B" checks XML escaping: the ampersand must come through as &amp; inside the symbol
        // element.
        server.getEnqueuer("Now").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "A&B", 10.5 });
        assertEquals("tuples=<tuple>" + NL + "<symbol>A&amp;B</symbol>" + NL + "<price>10.5</price>" + NL + "</tuple>"
                + NL, post("/now"));
    }

    @Test
    public void batchesArePostedEachFlushInterval() throws Exception {
        server.getEnqueuer("Batched").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1 }, new Object[] { 2 },
                new Object[] { 3 });
        // the cache holds 2: the third tuple is dropped
        String batch = post("/batch");
        // Both cached tuples come in a single post, in the order they were enqueued.
        assertEquals("tuples=<tuple>" + NL + "<n>1</n>" + NL + "</tuple>" + NL + "<tuple>" + NL + "<n>2</n>" + NL
                + "</tuple>" + NL, batch);
        // Once the batch is flushed the cache has room again, so tuple 4 goes out in a later post.
        server.getEnqueuer("Batched").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 4 });
        assertThat(post("/batch"), containsString("<n>4</n>"));
    }

    @Test
    public void aBatchTheServerRefusesIsPostedAgain() throws Exception {
        // This first /refused post meets the armed flag and is answered with 500.
        server.getEnqueuer("Refused").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1 });
        // answered with an error
        assertThat(post("/refused"), containsString("<n>1</n>"));
        server.getEnqueuer("Refused").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 2 });
        // The batch the receiver refused is kept and sent again together with tuple 2, so the
        // second post holds both tuples in order.
        assertEquals("tuples=<tuple>" + NL + "<n>1</n>" + NL + "</tuple>" + NL + "<tuple>" + NL + "<n>2</n>" + NL
                + "</tuple>" + NL, post("/refused"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String s = "<field name=\"s\" type=\"string\"/>";
        // A valid URL is shared by the first two cases, so each load fails only on the property
        // under test.
        String url = "<param name=\"URL\" value=\"http://127.0.0.1:8080/x\"/>";
        assertThat(TestApps.loadFails(server, "XMLOverHTTPOne.sbapp", dir.getRoot(), "cache", "FIELDS", s, "PARAMS",
                url + "<param name=\"MaxMessageCache\" value=\"-1\"/>"),
                containsString("Max Message Cache cannot be negative"));
        // A positive cache with no flush interval set is rejected.
        assertThat(TestApps.loadFails(server, "XMLOverHTTPOne.sbapp", dir.getRoot(), "flush", "FIELDS", s, "PARAMS",
                url + "<param name=\"MaxMessageCache\" value=\"5\"/>"),
                containsString("Flush Interval must be positive when caching messages"));
        // A value with no scheme fails URL parsing.
        assertThat(TestApps.loadFails(server, "XMLOverHTTPOne.sbapp", dir.getRoot(), "url", "FIELDS", s, "PARAMS",
                "<param name=\"URL\" value=\"nowhere\"/>"), containsString("Malformed URL"));
        // 70000 lies above the highest TCP port, 65535.
        assertThat(TestApps.loadFails(server, "XMLOverHTTPOne.sbapp", dir.getRoot(), "port", "FIELDS", s, "PARAMS",
                "<param name=\"URL\" value=\"http://127.0.0.1:70000\"/>"),
                containsString("Invalid port number: 70000"));
        // A list field cannot be written as XML here; only the word "list" in the message is
        // checked.
        assertThat(TestApps.loadFails(server, "XMLOverHTTPOne.sbapp", dir.getRoot(), "list", "FIELDS",
                "<field name=\"l\" type=\"list\"><element-type type=\"int\"/></field>", "PARAMS", url),
                containsString("list"));
    }
}
