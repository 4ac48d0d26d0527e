/*
 * Tests the web reader adapter against a JDK HttpServer on a loopback port. The server has four
 * contexts with fixed replies, and the Web.sbapp application is loaded with that server's base URL
 * put in for its first parameter. Most tests enqueue a JSON control tuple and dequeue the single
 * data or status tuple it causes. Every handler answers through reply(), which logs method and URI
 * to a shared list; the main() test can only check its work through that list. The poll test
 * enqueues nothing, so the loaded application must request /lines by itself. Both servers start
 * once before all tests and stop once after them.
 */
package com.melnodor.sb.adapter.webreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Web Reader of Web.sbapp against a loopback HTTP server: a request per control tuple (GET with parameters and
 * headers, POST, HTTP and URL errors), a download with basic authentication, polling a gzip page a line a tuple, the
 * standalone main(), and its typecheck errors.
 */
public class WebReaderTest {
    /**
     * The last byte, 255 cast to a negative Java byte, shows whether the downloaded blob keeps
     * bytes above the ASCII range unchanged.
     */
    private static final byte[] FILE = { 0, 1, 2, (byte) 255 };
    private static HttpServer http;
    private static String base;
    /**
     * Written by the HttpServer's dispatcher thread and read by the test thread, so it needs a
     * list that is safe across threads.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer sends each request to the context with the longest matching path prefix. So
        // "/" gets only paths no other context takes, such as /missing, and answers 404 with a
        // body that the status test expects in its message.
        http.createContext("/", x -> reply(x, 404, "nothing here".getBytes(StandardCharsets.UTF_8)));
        // Puts method, URI, the X-Test header and the body into one reply, so one Data field shows
        // everything the adapter sent. getFirst gives null for a missing header, which the POST
        // case sees as "X-Test=null". The tests expect Data without the newlines written here.
        http.createContext("/echo", x -> reply(x, 200, (x.getRequestMethod() + " " + x.getRequestURI() + "\nX-Test="
                + x.getRequestHeaders().getFirst("X-Test") + "\nbody=" + new String(x.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/secret", x -> {
            // Only a header equal to this exact value gets FILE; any other value, or no header at
            // all, gets 401.
            if ("Basic dXNlcjpzZWNyZXQ=".equals(x.getRequestHeaders().getFirst("Authorization"))) {
                reply(x, 200, FILE);
            } else {
                reply(x, 401, "who are you".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.createContext("/lines", x -> {
            // The body is compressed fully in memory so its length is known before the headers go
            // out. Closing the GZIPOutputStream writes the gzip trailer before toByteArray reads
            // the bytes.
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                // For each poll the test expects three tuples: "alpha", then "beta", then one with
                // null Data.
                out.write("alpha\n\nbeta\n".getBytes(StandardCharsets.UTF_8));
            }
            // Must be set before reply() calls sendResponseHeaders, because headers set later are
            // not sent. The poll test reads it back from the tuples.
            x.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(x, 200, zipped.toByteArray());
        });
        http.start();
        // Uses the port actually bound, which is known only once the server is running.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // TestApp.text puts base in place of @PARAM0@, so the application's URLs point at this
        // loopback server. The application is loaded before the containers start.
        server.loadAppString(TestApp.text(WebReaderTest.class, "Web.sbapp", base), "default");
        server.startContainers();
    }

    /**
     * Logs the request before answering, so an entry is present once any handler has run. The
     * X-Reply header lets the first test check that response headers reach the tuple. Every body
     * here has bytes, so its exact length is sent; in HttpServer a length of 0 would instead mean
     * a chunked body.
     */
    static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        requests.add(x.getRequestMethod() + " " + x.getRequestURI());
        x.getResponseHeaders().set("X-Reply", "yes");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null if start() failed before the embedded server was created.
        if (server != null) {
            server.shutdownServer();
        }
        // A delay of 0 stops at once, without waiting for open exchanges.
        http.stop(0);
    }

    /**
     * Expects exactly one tuple on outStream within 10 seconds. If none arrives, get(0) throws and
     * the test fails.
     */
    static Tuple fetch(String json, String outStream) throws Exception {
        server.getEnqueuer("Fetch").enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
        return server.getDequeuer(outStream).dequeue(1, 10, TimeUnit.SECONDS).get(0);
    }

    /**
     * Header names are compared without regard to case, as in HTTP. Returns the Values of the
     * first match, or null when no entry matches.
     */
    static List<String> header(Tuple data, String name) throws Exception {
        for (Object h : data.getList("Headers")) {
            if (name.equalsIgnoreCase(((Tuple) h).getString("Header"))) {
                return ((Tuple) h).getList("Values");
            }
        }
        return null;
    }

    @Test
    public void eachControlTupleIsARequest() throws Exception {
        // With URLEncode true the space in 'a b' becomes '+', giving q=a+b in the echoed URI. tag
        // comes back unchanged inside PassThroughFields.
        Tuple data = fetch("{'URL':'" + base + "/echo','RequestType':'GET','URLEncode':true,"
                + "'URLParams':[{'Key':'q','Value':'a b'}],'HTTPHeaders':[{'Key':'X-Test','Value':'v1'}],'tag':'t1'}",
                "FetchData");
        assertEquals("GET /echo?q=a+bX-Test=v1body=", data.getString("Data"));
        assertEquals(List.of("yes"), header(data, "X-Reply"));
        assertEquals("t1", data.getTuple("PassThroughFields").getString("tag"));

        // No headers are given, so echo reports X-Test=null. PostData arrives as the request body,
        // and the URI has no query.
        data = fetch("{'URL':'" + base + "/echo','RequestType':'POST','PostData':'k=v&x=1','tag':'t2'}", "FetchData");
        assertEquals("POST /echoX-Test=nullbody=k=v&x=1", data.getString("Data"));
    }

    @Test
    public void failedRequestsGoToTheStatusPort() throws Exception {
        // /missing goes to the "/" context, so the message combines the 404 code with that
        // context's body.
        Tuple s = fetch("{'URL':'" + base + "/missing','RequestType':'GET','tag':'t3'}", "FetchStatus");
        assertEquals("Read", s.getString("Type"));
        assertEquals("Error", s.getString("Action"));
        assertEquals(base + "/missing", s.getString("Object"));
        assertEquals("HTTP [404] Error: nothing here", s.getString("Message"));
        assertEquals("t3", s.getTuple("InputTuple").getString("tag"));

        // A URL with no scheme fails before any connection, with the "no protocol" message from
        // java.net.URL.
        s = fetch("{'URL':'nowhere','RequestType':'GET'}", "FetchStatus");
        assertEquals("Exception reading HTTP URL nowhere: no protocol: nowhere", s.getString("Message"));

        // No URL in the tuple and none in the application's property, so the tuple is rejected as
        // UserInput instead of read.
        s = fetch("{'RequestType':'GET'}", "FetchStatus");
        assertEquals("UserInput", s.getString("Type"));
        assertEquals("Rejected", s.getString("Action"));
        assertEquals("Error processing control port tuple. Field 'URL' may not be null when the configued HTTP URL "
                + "property is null", s.getString("Message"));
    }

    @Test
    public void downloadsABlobWithBasicAuthentication() throws Exception {
        server.getEnqueuer("Get").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'URL':'" + base + "/secret'}");
        Tuple data = server.getDequeuer("DownloadData").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertArrayEquals(FILE, data.getBlobBuffer("Data").copyBytes());
    }

    @Test
    public void pollsTheURLALineATuple() throws Exception {
        // The application keeps polling, so two rounds give six tuples.
        List<Tuple> lines = server.getDequeuer("PollData").dequeue(6, 10, TimeUnit.SECONDS);
        assertEquals(6, lines.size());
        // i is 0 and then 3, the first tuple of each three-tuple round. Only that tuple's headers
        // are checked.
        for (int i = 0; i < 6; i += 3) {
            assertEquals("alpha", lines.get(i).getString("Data"));
            assertEquals(List.of("gzip"), header(lines.get(i), "Content-Encoding"));
            assertEquals("beta", lines.get(i + 1).getString("Data"));
            assertTrue(lines.get(i + 2).isNull("Data"));
        }
    }

    @Test
    public void mainReadsTheURLItIsGiven() throws Exception {
        // A daemon thread, because main may never return and must not keep the JVM running. The
        // test does not join it and judges success only by the HttpServer log.
        Thread main = new Thread(() -> WebReader.main(new String[] { base + "/echo?from=main" }));
        main.setDaemon(true);
        main.start();
        // Checks every 100 ms for up to 10 seconds. On failure the assertion message shows the
        // whole log.
        long end = System.currentTimeMillis() + 10000;
        while (!requests.contains("GET /echo?from=main") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(requests.toString(), requests.contains("GET /echo?from=main"));
    }

    static void assertFails(String container, String params, String message) throws Exception {
        String text = TestApp.loadFails(server, container, TestApp.text(WebReaderTest.class, "One.sbapp", params));
        assertTrue(text, text.contains(message));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Every case except nourl includes a valid URL, so only the property under test is wrong.
        String url = "<param name=\"Url\" value=\"" + base + "/echo\"/>";
        assertFails("nourl", "", "An HTTP URL must be specified when the control port is disabled");
        assertFails("timeout", url + "<param name=\"ConnectTimeout\" value=\"-1\"/>",
                "The connection timeout must be 0 or greater");
        assertFails("poll", url + "<param name=\"PollFrequency\" value=\"soon\"/>", "Invalid Poll Frequency value");
        assertFails("negative", url + "<param name=\"PollFrequency\" value=\"-5\"/>",
                "Poll Frequency property may not be negative");
        assertFails("proxyport", url + "<param name=\"UseProxy\" value=\"true\"/><param name=\"ProxyHost\" value=\"h\"/>"
                + "<param name=\"ProxyPort\" value=\"x\"/>", "Invalid Proxy Port");
    }
}
