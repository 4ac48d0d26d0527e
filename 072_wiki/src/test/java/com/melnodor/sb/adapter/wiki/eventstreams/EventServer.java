package com.melnodor.sb.adapter.wiki.eventstreams;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Server-Sent-Events server on loopback in the place of the EventStreams service: /v2/stream/NAME sends a blank
 * event and then the JSON event put for NAME, and holds the stream open until closed; the first {@link #failures}
 * requests are answered 500. The adapter finds it through the property com.melnodor.sb.adapter.wiki.url.
 */
final class EventServer implements AutoCloseable {
    final Map<String, String> events = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final AtomicInteger failures = new AtomicInteger();
    private final CountDownLatch done = new CountDownLatch(1);
    private final HttpServer http;

    EventServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/v2/stream/", x -> {
            requests.add(x.getRequestURI().getPath() + (x.getRequestURI().getQuery() == null ? ""
                    : "?" + x.getRequestURI().getQuery()));
            String event = events.get(x.getRequestURI().getPath().substring("/v2/stream/".length()));
            if (event == null || failures.getAndDecrement() > 0) {
                x.sendResponseHeaders(event == null ? 404 : 500, -1);
                x.close();
                return;
            }
            x.getResponseHeaders().set("Content-Type", "text/event-stream");
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            // a blank event is skipped
            out.write(("event: message\ndata: \n\nevent: message\nid: 1\ndata: " + event + "\n\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            x.close();
        });
        http.start();
        System.setProperty("com.melnodor.sb.adapter.wiki.url",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/v2/stream/");
    }

    @Override
    public void close() {
        done.countDown();
        http.stop(0);
    }
}
