/*
 * Runs Client.sbapp in one embedded server for the whole class and drives its HTTP client with
 * control tuples, written as single-quoted JSON, against the loopback WebServer. Most tests send
 * to Control and read the shared Data and Status streams through response() and status(). These
 * helpers discard tuples that do not match, so each test uses its own URL or query string to pick
 * out its replies. Results are checked from the data field, the header and cookie lists, and the
 * name/value info lists of status tuples. A few tests also read the web server's own record of
 * requests, or its file bytes and counter.
 */
package com.melnodor.sb.adapter.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HTTP Client of Client.sbapp against a loopback HTTP server: a request per control tuple (every method, sync
 * and async, headers, cookies, query parameters, the authentication modes, a proxy), multipart upload, download to a
 * file, Server-Sent Events, a chunked response, polling, the errors it reports, and its typecheck error.
 */
public class HTTPClientTest {
    /**
     * Set up before start() and removed after the class by JUnit; holds the source and target
     * files of the upload and download tests.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static WebServer web;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        web = new WebServer();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // No parameters are substituted; every URL reaches the client inside a control tuple,
        // built from web.url(...).
        server.loadAppString(TestApp.text(HTTPClientTest.class, "Client.sbapp"), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        // the open event streams end first, so that the client can close them
        web.close();
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * JSONSingleQuotesTupleMaker lets the tests write JSON with single quotes inside Java strings;
     * the fields must fit the Control schema.
     */
    static void send(String json) throws Exception {
        server.getEnqueuer("Control").enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
    }

    /**
     * @return the next response to a request for url (skipping the others)
     */
    static Tuple response(String url) throws Exception {
        // Reads Data tuples one at a time, each read waiting up to a second, for about ten
        // seconds. It matches on the url of the echoed input tuple, and tuples without one, or
        // with another url, are consumed and dropped.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer("Data").dequeue(1, 1, TimeUnit.SECONDS)) {
                if (!t.isNull("inputTuple") && url.equals(t.getTuple("inputTuple").getString("url"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no response for " + url);
    }

    /**
     * @return the next status tuple of the given status (skipping the others)
     */
    static Tuple status(String status) throws Exception {
        // Uses the same deadline and skipping as response(), matching the status field exactly;
        // tuples read before the match are lost to later calls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer("Status").dequeue(1, 1, TimeUnit.SECONDS)) {
                if (status.equals(t.getString("status"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + status);
    }

    /**
     * Status details are a list of name/value tuples; this returns the first value with exactly
     * this name, or null when no entry has it.
     */
    static String info(Tuple status, String name) throws Exception {
        for (Object o : status.getList("info")) {
            if (name.equals(((Tuple) o).getString("name"))) {
                return ((Tuple) o).getString("value");
            }
        }
        return null;
    }

    /**
     * Header names are compared without regard to case, and several values are joined with commas,
     * e.g. ['v1','v2'] gives 'v1,v2'. Returns null when the header is absent.
     */
    static String header(Tuple data, String name) throws Exception {
        for (Object o : data.getList("headers")) {
            if (name.equalsIgnoreCase(((Tuple) o).getString("name"))) {
                return String.join(",", ((Tuple) o).<String>getList("values"));
            }
        }
        return null;
    }

    @Test
    public void eachControlTupleIsARequest() throws Exception {
        // The echo endpoint answers with the request line, the X-Test, Cookie and Content-Type
        // headers, a blank line and the body; a header that was not sent prints as null.
        String echo = web.url("/echo");
        send("{'url':'" + echo + "','queryParameters':[{'name':'q','value':'a b'}],"
                + "'headers':[{'name':'X-Test','values':['v1']}],'cookies':[{'name':'c','value':'1'}]}");
        Tuple data = response(echo);
        // The query value 'a b' is sent as a%20b, and the cookie goes out with a $Version=1
        // prefix; the response sets cookie sid=abc with path /.
        assertEquals("GET /echo?q=a%20b\nX-Test=[v1]\nCookie=$Version=1;c=1\nContent-Type=null\n\nbody=",
                data.getString("data"));
        assertEquals(200, data.getInt("statusCode"));
        assertEquals("text/plain", data.getString("mediaType"));
        assertEquals("text/plain", header(data, "Content-Type"));
        Tuple cookie = (Tuple) data.getList("cookies").get(0);
        assertEquals("sid", cookie.getString("name"));
        assertEquals("abc", cookie.getString("value"));
        assertEquals("/", cookie.getString("path"));
        // This status was queued while the first request ran; status() returns the first
        // Connecting tuple still in the stream.
        assertEquals("Connecting", status("Connecting").getString("status"));

        // The lower-case 'post' is accepted as the method, and the part's mediaType becomes the
        // request's Content-Type.
        send("{'url':'" + echo + "','settings':{'requestMethod':'post','asynchronous':false},"
                + "'data':[{'text':'<a>1</a>','mediaType':'application/xml'}]}");
        assertEquals("POST /echo\nX-Test=null\nCookie=null\nContent-Type=application/xml\n\nbody=<a>1</a>",
                response(echo).getString("data"));

        // Built through the schemas: the settings tuple and the data list's element tuple each
        // take the schema of their field. The part carries binary bytes with no mediaType, and
        // they arrive as application/octet-stream.
        Enqueuer control = server.getEnqueuer("Control");
        Tuple put = control.getSchema().createTuple();
        put.setString("url", echo);
        Tuple settings = put.getSchema().getField("settings").getSchema().createTuple();
        settings.setString("requestMethod", "PUT");
        put.setTuple("settings", settings);
        Tuple part = put.getSchema().getField("data").getElementType().getSchema().createTuple();
        part.setBlobBuffer("binary", ByteArrayView.makeView("bytes"));
        put.setList("data", List.of(part));
        control.enqueue(put);
        assertEquals("PUT /echo\nX-Test=null\nCookie=null\nContent-Type=application/octet-stream\n\nbody=bytes",
                response(echo).getString("data"));

        send("{'url':'" + echo + "','settings':{'requestMethod':'DELETE'}}");
        assertTrue(response(echo).getString("data").startsWith("DELETE /echo\n"));
        send("{'url':'" + echo + "','settings':{'requestMethod':'OPTIONS'}}");
        assertTrue(response(echo).getString("data").startsWith("OPTIONS /echo\n"));
        // A HEAD response has no body, so data is empty; web.requests shows that the request still
        // reached the server.
        send("{'url':'" + echo + "','settings':{'requestMethod':'HEAD'}}");
        data = response(echo);
        assertEquals("", data.getString("data"));
        assertTrue(web.requests.contains("HEAD /echo"));
    }

    @Test
    public void aHeaderWithTwoValuesSendsEachValue() throws Exception {
        // The query string makes this url differ from the plain /echo of other tests, so
        // response() cannot pick up their replies.
        String echo = web.url("/echo?headers");
        send("{'url':'" + echo + "','headers':[{'name':'X-Test','values':['v1','v2']}]}");
        String data = response(echo).getString("data");
        assertTrue(data, data.contains("\nX-Test=[v1,v2]\n"));
    }

    @Test
    public void authenticationModes() throws Exception {
        String basic = web.url("/basic");
        // Basic, Basic Non-Preemptive and Digest each reach 'welcome' with the right password. The
        // wrong password below gives a Response Error whose info carries the status code, the
        // reason and the body.
        send("{'url':'" + basic + "','settings':{'auth':{'authType':'Basic','user':'user','pass':'secret'}}}");
        assertEquals("welcome", response(basic).getString("data"));
        send("{'url':'" + basic + "','settings':{'auth':{'authType':'Basic Non-Preemptive','user':'user','pass':'secret'}}}");
        assertEquals("welcome", response(basic).getString("data"));
        String digest = web.url("/digest");
        send("{'url':'" + digest + "','settings':{'auth':{'authType':'Digest','user':'user','pass':'secret'}}}");
        assertEquals("welcome", response(digest).getString("data"));

        send("{'url':'" + basic + "','settings':{'auth':{'authType':'Basic','user':'user','pass':'wrong'}}}");
        Tuple s = status("Response Error");
        assertEquals("401", info(s, "Status Code"));
        assertEquals("Unauthorized", info(s, "Message"));
        assertEquals("who are you", info(s, "Response"));
    }

    @Test
    public void multipartUpload() throws Exception {
        File file = dir.newFile("part.txt");
        Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
        String echo = web.url("/echo?upload");
        // Sends three parts: inline text, a file, and a path that does not exist. The missing file
        // is reported as File Not Found, and the request still goes out as multipart/mixed with
        // the other two parts, the file part named by its file name.
        send("{'url':'" + echo + "','settings':{'requestMethod':'POST'},'data':[{'text':'plain part','name':'t',"
                + "'mediaType':'text/plain'},{'filePath':'" + file.getPath() + "','mediaType':'text/plain'},"
                + "{'filePath':'" + file.getPath() + ".missing'}]}");
        Tuple missing = status("File Not Found");
        assertEquals(file.getPath() + ".missing", info(missing, "File"));
        String body = response(echo).getString("data");
        assertTrue(body, body.contains("Content-Type=multipart/mixed;boundary="));
        assertTrue(body, body.contains("plain part"));
        assertTrue(body, body.contains("from a file"));
        assertTrue(body, body.contains("filename=\"" + file.getName() + "\""));
    }

    @Test
    public void downloadsToAFileOrABlob() throws Exception {
        String url = web.url("/file");
        File target = new File(dir.getRoot(), "download.bin");
        // With downloadPath set, the data field holds the absolute path of the written file;
        // without it, as in the request below, the bytes arrive in the binary field.
        send("{'url':'" + url + "','settings':{'requestType':'File Download','downloadPath':'" + target.getPath() + "'}}");
        assertEquals(target.getAbsolutePath(), response(url).getString("data"));
        assertArrayEquals(WebServer.FILE, Files.readAllBytes(target.toPath()));

        send("{'url':'" + url + "','settings':{'requestType':'File Download'}}");
        assertArrayEquals(WebServer.FILE, response(url).getBlobBuffer("binary").copyBytes());
    }

    @Test
    public void serverSentEventsUntilDisconnect() throws Exception {
        String url = web.url("/events");
        // The stream gives one Data tuple per event until a disconnect command with the same url
        // and request type; the Connected and Disconnected statuses both name the url.
        send("{'url':'" + url + "','settings':{'requestType':'Server-Sent Events'}}");
        assertEquals(url, info(status("Connected"), "URL"));
        Tuple first = response(url);
        assertEquals("1", first.getString("id"));
        assertEquals("greeting", first.getString("type"));
        assertEquals("hello", first.getString("data"));
        assertEquals("first", first.getString("comment"));
        Tuple second = response(url);
        assertEquals("2", second.getString("id"));
        // The lines of a multi-line event's data are joined with a newline.
        assertEquals("line1\nline2", second.getString("data"));

        send("{'command':'disconnect','url':'" + url + "','settings':{'requestType':'Server-Sent Events'}}");
        assertEquals(url, info(status("Disconnected"), "URL"));
    }

    @Test
    public void chunkedResponseAChunkATuple() throws Exception {
        String url = web.url("/chunks");
        // Each chunk of the response arrives as its own tuple, and the end of the response brings
        // Disconnected without any command.
        send("{'url':'" + url + "','settings':{'requestType':'Chunked Response'}}");
        assertEquals(url, info(status("Connected"), "URL"));
        assertEquals("hello", response(url).getString("data"));
        assertEquals("world", response(url).getString("data"));
        assertEquals(url, info(status("Disconnected"), "URL"));
    }

    @Test
    public void pollsUntilDisconnect() throws Exception {
        String url = web.url("/count");
        // pollFrequency 200 makes the client repeat the request; the /count replies number the
        // polls n=1, n=2 and n=3.
        send("{'url':'" + url + "','settings':{'advanced':{'pollFrequency':200}}}");
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 3; ++i) {
            got.add(response(url).getString("data"));
        }
        assertEquals(List.of("n=1", "n=2", "n=3"), got);
        send("{'command':'disconnect','url':'" + url + "'}");
        assertEquals(url, info(status("Disconnected"), "URL"));
        // The first sleep lets a poll already under way finish. The second lasts 600, three poll
        // periods of 200, and must see no new request on the server's counter.
        Thread.sleep(500);
        int polls = web.count.get();
        Thread.sleep(600);
        assertEquals(polls, web.count.get());
    }

    @Test
    public void outputATupleALine() throws Exception {
        String url = web.url("/echo?lines");
        // One tuple per line of the echo, with blank lines left out: the blank line between
        // headers and body gives no tuple, and the sixth tuple expected has null data.
        send("{'url':'" + url + "','settings':{'output':{'outputTuplePerLine':true,'outputBlankLines':false}}}");
        List<String> lines = new ArrayList<>();
        // Waits for six tuples or ten seconds; the list comparison also fails if fewer arrive.
        for (Tuple t : server.getDequeuer("Data").dequeue(6, 10, TimeUnit.SECONDS)) {
            lines.add(t.isNull("data") ? null : t.getString("data"));
        }
        assertEquals(java.util.Arrays.asList("GET /echo?lines", "X-Test=null", "Cookie=null", "Content-Type=null",
                "body=", null), lines);
    }

    @Test
    public void requestsGoThroughTheProxy() throws Exception {
        String far = "http://far.example.invalid/echo";
        send("{'url':'" + far + "','settings':{'proxy':{'useProxy':true,'host':'http://127.0.0.1','port':" + web.port()
                + ",'user':'','pass':''}}}");
        assertTrue(response(far).getString("data").startsWith("GET " + far + "\n"));
    }

    @Test
    public void badRequestsAreReported() throws Exception {
        String missing = web.url("/missing");
        send("{'url':'" + missing + "'}");
        Tuple s = status("Response Error");
        assertEquals(missing, info(s, "URL"));
        assertEquals("404", info(s, "Status Code"));
        assertEquals("Not Found", info(s, "Message"));
        assertEquals("nothing here", info(s, "Response"));

        // Binds a free port and releases it, so that a connection to it right after is expected to
        // be refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        send("{'url':'http://127.0.0.1:" + closed + "/'}");
        assertTrue(info(status("Connect Failed"), "Message").contains("Connection refused"));

        // A connect command without a url, an unknown method 'FETCH' and an unknown request type
        // 'Pigeon' each give an Input Error whose message says the value is missing.
        send("{'command':'connect'}");
        assertEquals("Missing url", info(status("Input Error"), "Message"));
        send("{'url':'" + missing + "','settings':{'requestMethod':'FETCH'}}");
        assertEquals("Missing requestMethod", info(status("Input Error"), "Message"));
        send("{'url':'" + missing + "','settings':{'requestType':'Pigeon'}}");
        assertEquals("Missing requestType", info(status("Input Error"), "Message"));
    }

    @Test
    public void theControlSchemaNeedsAURL() throws Exception {
        // One.sbapp, loaded into the running server, must fail because its control schema has no
        // url field, and the message must name that field.
        String text = TestApp.loadFails(server, "nourl", TestApp.text(getClass(), "One.sbapp"));
        assertTrue(text, text.contains("field 'url (string)' is missing"));
    }
}
