/*
 * Serves the reader tests over HTTP on a loopback port chosen at startup. Tests write documents by
 * path into docs, the handler serves them and records every request target in requests, and url
 * builds the addresses passed to the application. Both collections are concurrent because the
 * server's handler thread and the test thread both use them.
 */
package com.melnodor.sb.adapter.rssreader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on loopback serving the documents the test puts at its paths (404 for the others); it keeps the
 * request targets it got (a proxy gets absolute ones).
 */
final class FeedServer implements AutoCloseable {
    /**
     * Keyed by URI path only, so a proxied request with an absolute target still finds the
     * document stored under its path.
     */
    final Map<String, String> docs = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    FeedServer() throws IOException {
        // Port 0 makes the system pick a free port, which url reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            requests.add(x.getRequestURI().toString());
            String doc = docs.get(x.getRequestURI().getPath());
            byte[] body = doc == null ? new byte[0] : doc.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            // A length of -1 tells HttpServer that no body follows. Every 404 and every empty
            // document takes this branch.
            x.sendResponseHeaders(doc == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
