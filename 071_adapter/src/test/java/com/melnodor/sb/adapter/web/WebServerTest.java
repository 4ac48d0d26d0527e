/*
 * Tests the web server request and response adapters, with WebServer.sbapp loaded once into an
 * embedded server configured by web.sbconf. The configuration gets free loopback ports for the
 * main web server, for STREAMS and for a server named threads, and the application gets a
 * temporary folder for uploads. A test sends an HTTP or WebSocket request asynchronously, dequeues
 * the tuple it produced, and then enqueues a reply tuple with that tuple's RequestId. That reply
 * completes the waiting response, so the future must exist before the reply is sent. All tests
 * share one server and its streams, and the control test leaves the web server started again.
 */
package com.melnodor.sb.adapter.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.JSONTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server request and response adapters: HTTP requests with path variables, parameters and JSON bodies,
 * WebSocket messages and file uploads become tuples, and reply tuples answer them; the control port stops and starts
 * the server; bad configurations are refused.
 */
public class WebServerTest {
    /**
     * A single client serves all tests; the JDK HttpClient can be shared across requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static SBServerManager server;
    private static String conf;
    private static File dir;
    private static String base;
    private static int threadsPort;

    @BeforeClass
    public static void start() throws Exception {
        // base is built from the same port that the configuration receives as PORT.
        int port = TestServer.freePort();
        base = "http://127.0.0.1:" + port;
        // Upload tests compare each stored LocalFileName with paths under this folder.
        dir = Files.createTempDirectory("uploads").toFile();
        threadsPort = TestServer.freePort();
        // Arguments alternate name and value, so @PORT@, @STREAMS@ and @THREADS@ in web.sbconf
        // each get a free port. threadsPort is kept for the test that sends to that server.
        conf = TestServer.text("web.sbconf", "PORT", port, "STREAMS", TestServer.freePort(), "THREADS", threadsPort);
        // the first of the three adapters to resume starts the shared server (and gets its status)
        server = TestServer.start(conf, TestServer.text("WebServer.sbapp", "DIR", dir.getAbsolutePath()));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Does not wait for the response. The test gets the request tuple and replies while this
     * future is still pending.
     */
    static CompletableFuture<HttpResponse<String>> send(HttpRequest.Builder request) {
        return HTTP.sendAsync(request.build(), BodyHandlers.ofString());
    }

    /**
     * Replies take the single-quoted JSON form and go to one Replies stream, whether they answer
     * HTTP, WebSocket or upload requests.
     */
    static void reply(String json) throws Exception {
        server.getEnqueuer("Replies").enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
    }

    /**
     * Returns the Value of the first entry whose Key matches without regard to case, or null when
     * none matches.
     */
    static String value(List<?> keyValues, String key) throws Exception {
        for (Object o : keyValues) {
            Tuple kv = (Tuple) o;
            if (kv.getString("Key").equalsIgnoreCase(key)) {
                return kv.getString("Value");
            }
        }
        return null;
    }

    @Test
    public void httpRequestsBecomeTuplesAndRepliesAnswerThem() throws Exception {
        // The response completes only after the reply tuple is enqueued below.
        CompletableFuture<HttpResponse<String>> get = send(HttpRequest.newBuilder(URI.create(base + "/api/widget?color=red"))
                .header("X-Test", "yes"));
        Tuple req = TestServer.next(server, "Requests");
        assertEquals("GET", req.getString("Method"));
        assertEquals("/api/widget", req.getString("URI"));
        // The URI field excludes the query string, and the last path segment is bound to the path
        // variable item.
        assertEquals("widget", req.getTuple("PathVariables").getString("item"));
        assertEquals("red", value(req.getList("ParametersList"), "color"));
        assertEquals("yes", value(req.getList("HttpHeaders"), "X-Test"));
        // Uses the double-quoted maker because Data holds JSON text with its own quotes. The Java
        // text \\\"ok\\\" becomes \"ok\" in the JSON, which gives the string {"ok":true}. Code 201
        // sets the status. No Type is given, and the test expects application/json.
        server.getEnqueuer("Replies").enqueue(JSONTupleMaker.MAKER, "{\"RequestId\":\"" + req.getString("RequestId")
                + "\",\"Data\":\"{\\\"ok\\\":true}\",\"Code\":201}");
        HttpResponse<String> r = get.get(10, TimeUnit.SECONDS);
        assertEquals(201, r.statusCode());
        assertEquals("{\"ok\":true}", r.body());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));

        // A JSON body sent with Content-Type application/json arrives parsed into the Data tuple,
        // with qty as the int 3.
        CompletableFuture<HttpResponse<String>> post = send(HttpRequest.newBuilder(URI.create(base + "/api/bolts"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"bolt\",\"qty\":3}")));
        req = TestServer.next(server, "Requests");
        assertEquals("POST", req.getString("Method"));
        assertEquals("bolt", req.getTuple("Data").getString("name"));
        assertEquals(3, req.getTuple("Data").getInt("qty"));
        // With no Code the status is 200, and Type sets the Content-Type of the response.
        reply("{'RequestId':'" + req.getString("RequestId") + "','Data':'stored','Type':'text/plain'}");
        r = post.get(10, TimeUnit.SECONDS);
        assertEquals(200, r.statusCode());
        assertEquals("stored", r.body());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    }

    @Test
    public void webSocketMessagesBecomeTuplesAndRepliesGoBack() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Replacing "http" with "ws" gives the WebSocket URL of the same port. request(1) after
        // each message asks for the next one; without it no further text would be delivered.
        WebSocket ws = HTTP.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws") + "/ws"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        received.add(data.toString());
                        w.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket w, int statusCode, String reason) {
                        // The close goes into the same queue as the messages, so the test can
                        // check that "bye" comes before it.
                        received.add("closed " + statusCode);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // last=true sends "hello" as one whole message, which becomes one tuple.
        ws.sendText("hello", true).get(10, TimeUnit.SECONDS);
        Tuple req = TestServer.next(server, "WsRequests");
        assertEquals("hello", req.getString("Data"));
        String id = req.getString("RequestId");
        // Replies with the same RequestId go to the same socket; without a Code the socket stays
        // open for more.
        reply("{'RequestId':'" + id + "','Data':'hi back'}");
        assertEquals("hi back", received.poll(10, TimeUnit.SECONDS));
        // a status code sends the last message and closes the socket with it
        reply("{'RequestId':'" + id + "','Data':'bye','Code':1000}");
        assertEquals("bye", received.poll(10, TimeUnit.SECONDS));
        assertEquals("closed 1000", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void uploadedFilesAreStoredAndListed() throws Exception {
        // A hand-built multipart body with a plain field note and a file part doc named a.txt.
        // Parts start with --boundary, the body ends with --boundary--, and lines end with CRLF.
        String boundary = "----sbtest";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nabc\r\n--" + boundary + "--\r\n";
        CompletableFuture<HttpResponse<String>> post = send(HttpRequest.newBuilder(URI.create(base + "/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        Tuple req = TestServer.next(server, "Uploads");
        Tuple file = (Tuple) req.getList("Files").get(0);
        assertEquals("a.txt", file.getString("Name"));
        assertEquals("doc", file.getString("FieldName"));
        // Three bytes, "abc": the CRLF before the next boundary belongs to the delimiter, not the
        // content.
        assertEquals(3L, file.getLong("Size"));
        assertEquals("abc", new String(Files.readAllBytes(new File(file.getString("LocalFileName")).toPath()),
                StandardCharsets.UTF_8));
        // The file is stored in the upload folder under the name the client gave.
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), file.getString("LocalFileName"));
        assertEquals("hi", value(req.getList("ParametersList"), "note"));
        reply("{'RequestId':'" + req.getString("RequestId") + "','Data':'got it'}");
        assertEquals("got it", post.get(10, TimeUnit.SECONDS).body());
    }

    @Test
    public void uploadedFilesOfOneNameAreEachKept() throws Exception {
        String boundary = "----sbtest";
        // Both parts carry filename b.txt. Neither has a Content-Type, so the parts differ only in
        // content.
        String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"b.txt\"\r\n\r\n";
        CompletableFuture<HttpResponse<String>> post = send(HttpRequest.newBuilder(URI.create(base + "/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(part + "one\r\n" + part + "two\r\n--" + boundary + "--\r\n")));
        Tuple req = TestServer.next(server, "Uploads");
        Tuple first = (Tuple) req.getList("Files").get(0);
        Tuple second = (Tuple) req.getList("Files").get(1);
        assertEquals("b.txt", second.getString("Name"));
        // The second file of the same name is stored as b-1.txt, with the number before the
        // extension. Reading both paths shows that neither file overwrote the other.
        assertEquals(new File(dir, "b-1.txt").getAbsolutePath(), second.getString("LocalFileName"));
        assertEquals("one", new String(Files.readAllBytes(new File(first.getString("LocalFileName")).toPath()),
                StandardCharsets.UTF_8));
        assertEquals("two", new String(Files.readAllBytes(new File(second.getString("LocalFileName")).toPath()),
                StandardCharsets.UTF_8));
        reply("{'RequestId':'" + req.getString("RequestId") + "','Data':'got both'}");
        assertEquals("got both", post.get(10, TimeUnit.SECONDS).body());
    }

    @Test
    public void controlPortStopsAndStartsTheServer() throws Exception {
        server.getEnqueuer("ReqCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'Command':'stop'}");
        TestServer.await(server, "ReqStatus", "message", "Web server stopped on port " + base.substring(base.lastIndexOf(':') + 1));
        // While the server is stopped the request is refused, which shows up as an
        // ExecutionException whose cause is ConnectException.
        try {
            send(HttpRequest.newBuilder(URI.create(base + "/api/x"))).get(10, TimeUnit.SECONDS);
            fail("the server answered while stopped");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ConnectException);
        }
        // The command in capitals is accepted here, as the lower-case stop was.
        server.getEnqueuer("ReqCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'Command':'START'}");
        TestServer.await(server, "ReqStatus", "message", "Web server started on port " + base.substring(base.lastIndexOf(':') + 1));
        CompletableFuture<HttpResponse<String>> get = send(HttpRequest.newBuilder(URI.create(base + "/api/x")));
        // The reply needs the RequestId of the /api/x request, so the request tuple is dequeued
        // first.
        reply("{'RequestId':'" + TestServer.next(server, "Requests").getString("RequestId") + "','Data':'up'}");
        assertEquals("up", get.get(10, TimeUnit.SECONDS).body());

        // An unknown command produces a status with action Error, and its message quotes the
        // command.
        server.getEnqueuer("ReqCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'Command':'jump'}");
        assertTrue(TestServer.await(server, "ReqStatus", "action", "Error").getString("message")
                .startsWith("Invalid command sent on the control port 'jump'"));
    }

    @Test
    public void aServerWithItsOwnThreadCountsServesRequests() throws Exception {
        // BadRequest.sbapp with SERVER set to threads uses the server of that name in web.sbconf.
        // Loading it into container threads gives its streams the prefix "threads.".
        server.loadAppString(TestServer.text("BadRequest.sbapp", "SERVER", "threads"), "threads");
        server.startContainers();
        // The dequeuer is obtained before the request goes out, so the stream is already being
        // dequeued when the tuple is emitted.
        server.getDequeuer("threads.Requests");
        // No reply is sent and the response future is dropped; only the request tuple is checked.
        send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + threadsPort + "/counted")));
        assertEquals("/counted", TestServer.next(server, "threads.Requests").getString("URI"));
    }

    @Test
    public void badServerConfigurationsAreRefused() throws Exception {
        // Per the expected messages, the nowhere case names no configured server, and noPort names
        // one without a port above 0.
        assertLoadFails(TestServer.text("BadRequest.sbapp", "SERVER", "nowhere"), "could not find nowhere");
        assertLoadFails(TestServer.text("BadRequest.sbapp", "SERVER", "noPort"),
                "Port setting must be a number greater than 0");
    }

    /**
     * Walks the cause chain, so the expected text can come from a nested cause as well as the top
     * exception.
     */
    static void assertLoadFails(String app, String expected) throws Exception {
        try {
            server.loadAppString(app, "bad");
            fail("the application loaded");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains(expected));
        }
    }
}
