/*
 * Starts the app with its web streams server on a free loopback port and drives it through the JDK
 * HTTP client. REST requests go out asynchronously, because an order request is answered only
 * after the test enqueues a tuple on Answers carrying the SB_ResponseId from the matching
 * OrdersOut tuple. WebSocket clients collect text frames in queues, and the catalogue endpoints
 * are read back as JSON with fastjson. All tests share the one server started in start.
 */
package com.melnodor.sb.adapter.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web streams operators on the web streams server: REST input answered through a linked response, REST input
 * acknowledged at once, WebSocket broadcast of tuples, and the endpoint catalogue.
 */
public class WebStreamsTest {
    /**
     * One client serves both the HTTP calls and the WebSocket connections.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static SBServerManager server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // This port carries the REST and WebSocket endpoints and goes into STREAMS, while PORT
        // gets a second free port of its own.
        int port = TestServer.freePort();
        base = "http://127.0.0.1:" + port;
        server = TestServer.start(TestServer.text("web.sbconf", "PORT", TestServer.freePort(), "STREAMS", port),
                TestServer.text("WebStreams.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Returns at once; callers that must act before the reply arrives keep the future and only
     * later get it with a timeout.
     */
    static CompletableFuture<HttpResponse<String>> send(HttpRequest.Builder request) {
        return HTTP.sendAsync(request.build(), BodyHandlers.ofString());
    }

    static HttpRequest.Builder post(String path, String json) {
        return HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    @Test
    public void restRequestsAreAnsweredThroughTheLinkedResponse() throws Exception {
        // Blocking here would stall the test, since the reply comes only after the Answers tuple
        // below is enqueued.
        CompletableFuture<HttpResponse<String>> order = send(post("/shop/orders", "{\"item\":\"pen\",\"qty\":2}"));
        Tuple t = TestServer.next(server, "OrdersOut");
        assertEquals("pen", t.getString("item"));
        assertEquals(2, t.getInt("qty"));
        // The SB_ResponseId copied from the emitted tuple ties this answer to the pending POST.
        server.getEnqueuer("Answers").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'SB_ResponseId':'" + t.getString("SB_ResponseId") + "','item':'pen','total':3.5}");
        HttpResponse<String> r = order.get(10, TimeUnit.SECONDS);
        assertEquals(200, r.statusCode());
        JSONObject body = JSON.parseObject(r.body());
        assertEquals("pen", body.getString("item"));
        assertEquals(3.5, body.getDoubleValue("total"), 0);
        // The linking field is not part of the body returned to the client.
        assertFalse(body.containsKey("SB_ResponseId"));

        // A GET carries the fields in the query string, and qty=1 arrives on OrdersOut as the int
        // 1.
        CompletableFuture<HttpResponse<String>> get = send(HttpRequest.newBuilder(
                URI.create(base + "/shop/orders?item=cap&qty=1")));
        t = TestServer.next(server, "OrdersOut");
        assertEquals("cap", t.getString("item"));
        assertEquals(1, t.getInt("qty"));
        server.getEnqueuer("Answers").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'SB_ResponseId':'" + t.getString("SB_ResponseId") + "','item':'cap','total':1.0}");
        assertEquals("cap", JSON.parseObject(get.get(10, TimeUnit.SECONDS).body()).getString("item"));
    }

    @Test
    public void restInputWithoutResponseAcknowledgesAndRefusesBadJson() throws Exception {
        // No answer tuple is needed for this endpoint, so waiting on the response directly is
        // fine; the body is the acknowledgement.
        HttpResponse<String> r = send(post("/WebNote", "{\"text\":\"hi\"}")).get(10, TimeUnit.SECONDS);
        assertEquals(200, r.statusCode());
        assertEquals("OK", JSON.parseObject(r.body()).getString("Status"));
        assertEquals("hi", TestServer.next(server, "NotesOut").getString("text"));

        // Truncated JSON is refused with status 500 and an Error field of Parsing.
        r = send(post("/WebNote", "{\"text\":")).get(10, TimeUnit.SECONDS);
        assertEquals(500, r.statusCode());
        assertEquals("Parsing", JSON.parseObject(r.body()).getString("Error"));
    }

    @Test
    public void tuplesAreBroadcastToTheWebSocketClients() throws Exception {
        LinkedBlockingQueue<String> first = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<String> second = new LinkedBlockingQueue<>();
        // connect waits for each handshake, so both clients are registered before the Prices tuple
        // is enqueued.
        connect(first);
        connect(second);
        server.getEnqueuer("Prices").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'symbol':'X','price':1.5}");
        for (LinkedBlockingQueue<String> received : new LinkedBlockingQueue[] { first, second }) {
            JSONObject price = JSON.parseObject(received.poll(10, TimeUnit.SECONDS));
            assertEquals("X", price.getString("symbol"));
            assertEquals(1.5, price.getDoubleValue("price"), 0);
        }
        // The same tuple also reaches PricesOut.
        assertEquals("X", TestServer.next(server, "PricesOut").getString("symbol"));
    }

    static void connect(LinkedBlockingQueue<String> received) throws Exception {
        HTTP.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws") + "/prices"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // The JDK WebSocket delivers no further message until request is called,
                        // and returning null tells it this text was handled at once.
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theCatalogueListsTheEndpoints() throws Exception {
        JSONArray rest = JSON.parseArray(send(HttpRequest.newBuilder(URI.create(base + "/StreamData")))
                .get(10, TimeUnit.SECONDS).body());
        Map<String, JSONObject> byUrl = new HashMap<>();
        for (int i = 0; i < rest.size(); ++i) {
            // Keyed by URL so the checks below do not depend on the order in which the catalogue
            // lists endpoints.
            byUrl.put(rest.getJSONObject(i).getString("URL"), rest.getJSONObject(i));
        }
        assertEquals(byUrl.keySet(), java.util.Set.of("/shop/orders", "/WebNote"));
        JSONObject orders = byUrl.get("/shop/orders");
        assertTrue(orders.getString("Schema"), orders.getString("Schema").contains("item string"));
        // The GET example gives each field an empty default: an empty string for item and 0 for
        // qty.
        assertEquals("item=&qty=0", orders.getString("RestGetExample"));
        assertTrue(JSON.parseObject(orders.getString("RestExample")).containsKey("qty"));

        JSONArray ws = JSON.parseArray(send(HttpRequest.newBuilder(URI.create(base + "/WebSocketData")))
                .get(10, TimeUnit.SECONDS).body());
        assertEquals(1, ws.size());
        assertEquals("/prices", ws.getJSONObject(0).getString("URL"));

        // The root serves an HTML page that refers to the catalogue, while an unknown file such as
        // nothing.js gives 404.
        HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create(base + "/"))).get(10, TimeUnit.SECONDS);
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").get().startsWith("text/html"));
        assertTrue(page.body().contains("/StreamData"));
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/nothing.js"))).get(10, TimeUnit.SECONDS)
                .statusCode());
    }
}
