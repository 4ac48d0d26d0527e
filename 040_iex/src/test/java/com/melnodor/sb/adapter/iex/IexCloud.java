package com.melnodor.sb.adapter.iex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IEX Cloud's REST and SSE endpoints on a loopback port, with JSON the test gives per path. The iextrading4j client is
 * pointed at it by an iextrading.properties resource (API_REST_V2, API_SSE_V2) written to the test classpath before the
 * client first loads.
 */
final class IexCloud implements Closeable {
    private final HttpServer server;
    private final Map<String, String> responses = new ConcurrentHashMap<String, String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<OutputStream>();

    IexCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1", this::rest);
        server.createContext("/sse/v1", this::sse);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "IEX stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File props = new File(IexCloud.class.getResource("/").getFile(), "iextrading.properties");
        try (Writer w = new FileWriter(props)) {
            w.write("API_REST_V2=" + base + "/v1\nAPI_REST_V2_SANDBOX=" + base + "/v1\nAPI_SSE_V2=" + base + "/sse/v1\nAPI_SSE_V2_SANDBOX="
                + base + "/sse/v1\n");
        }
    }

    /** The JSON answer of a REST path such as /stock/AAPL/quote. */
    void respond(String path, String json) {
        responses.put(path, json);
    }

    /** The paths and queries asked for so far. */
    List<String> requests() {
        return requests;
    }

    private void rest(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/v1".length());
        requests.add(path + "?" + x.getRequestURI().getQuery());
        String json = responses.get(path);
        byte[] body = (json == null ? "Unknown symbol" : json).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", json == null ? "text/plain" : "application/json");
        x.sendResponseHeaders(json == null ? 404 : 200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private void sse(HttpExchange x) throws IOException {
        requests.add("sse:" + x.getRequestURI().getPath().substring("/sse/v1".length()) + "?" + x.getRequestURI().getQuery());
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        streams.add(x.getResponseBody());
    }

    /** Number of SSE streams open. */
    int streamCount() {
        return streams.size();
    }

    /** Sends one event (a JSON array) to every open stream. */
    void push(String jsonArray) {
        for (OutputStream out : streams) {
            try {
                out.write(("data: " + jsonArray + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                streams.remove(out);
            }
        }
    }

    @Override
    public void close() {
        for (OutputStream out : streams) {
            try {
                out.close();
            } catch (IOException e) {
                // gone
            }
        }
        server.stop(0);
    }
}
