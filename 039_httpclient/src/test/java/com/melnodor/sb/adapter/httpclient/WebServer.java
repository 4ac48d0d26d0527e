/*
 * Runs a loopback HTTP server with a fixed set of paths for HTTP client tests to call. Every
 * handler runs on a pool thread and records the method and URI of each request in requests, which
 * the test reads while requests still arrive. Most handlers answer through reply; /file, /events
 * and /chunks write their own responses. /events handlers block on the done latch, so close must
 * count it down to let them end. Digest checks recompute the expected response from the fields the
 * client sent and the server's fixed nonce.
 */
package com.melnodor.sb.adapter.httpclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP server on loopback the client talks to: /echo answers with what it got, /basic and /digest want the user
 * "user" with the password "secret", /file is a binary file, /events a Server-Sent-Events stream held open until
 * {@link #close()}, /chunks a chunked response of two lines, /count counts its requests; anything else is 404.
 * It keeps the request lines it got (a proxy gets absolute URIs).
 */
final class WebServer implements AutoCloseable {
    /**
     * Holds a byte with the high bit set, so a client that treats bytes as signed or as text would
     * change the file it receives.
     */
    static final byte[] FILE = { 0, 1, 2, (byte) 255 };
    final List<String> requests = new CopyOnWriteArrayList<>();
    final AtomicInteger count = new AtomicInteger();
    /**
     * Counted down only in close; until then each /events handler waits on it inside hold.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final HttpServer http;

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port, which url and port read back after binding.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With the default executor, handlers run on the dispatcher thread, and a held /events
        // handler would block every other request.
        http.setExecutor(Executors.newCachedThreadPool());
        // HttpServer picks the context with the longest matching prefix, so this one answers only
        // paths no other context claims.
        http.createContext("/", x -> reply(x, 404, "text/plain", "nothing here"));
        http.createContext("/echo", x -> {
            x.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // X-Test is printed as the header's whole value list and the others as their first
            // value, so a GET of /echo?a=1 with no headers and no body yields "GET /echo?a=1",
            // then "X-Test=null", "Cookie=null", "Content-Type=null", an empty line and "body=".
            reply(x, 200, "text/plain", x.getRequestMethod() + " " + x.getRequestURI() + "\nX-Test="
                    + x.getRequestHeaders().get("X-Test") + "\nCookie=" + x.getRequestHeaders().getFirst("Cookie")
                    + "\nContent-Type=" + x.getRequestHeaders().getFirst("Content-Type") + "\n\nbody="
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        });
        http.createContext("/basic", x -> {
            // Anything but this exact header value, an absent header included, gets the 401
            // challenge.
            if ("Basic dXNlcjpzZWNyZXQ=".equals(x.getRequestHeaders().getFirst("Authorization"))) {
                reply(x, 200, "text/plain", "welcome");
            } else {
                // Set before reply, because reply sends the headers.
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                reply(x, 401, "text/plain", "who are you");
            }
        });
        http.createContext("/digest", x -> {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // substring(7) drops the seven characters of "Digest " and leaves the comma-separated
            // fields.
            if (auth != null && auth.startsWith("Digest ") && digestOk(x.getRequestMethod(), auth.substring(7))) {
                reply(x, 200, "text/plain", "welcome");
            } else {
                // The nonce here must stay equal to the one digestOk hashes, or no client response
                // can match.
                x.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"test\", qop=\"auth\", nonce=\"n0nce\"");
                reply(x, 401, "text/plain", "who are you");
            }
        });
        http.createContext("/file", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI());
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, FILE.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(FILE);
            }
        });
        http.createContext("/events", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI());
            x.getResponseHeaders().set("Content-Type", "text/event-stream");
            // A length of 0 makes HttpExchange send a chunked body of open length.
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            // The ": first" line is an SSE comment, and the two data lines of event 2 join into
            // one value, line1 and line2 separated by a newline.
            out.write((": first\nid: 1\nevent: greeting\ndata: hello\n\nid: 2\ndata: line1\ndata: line2\n\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Flushed so the client gets both events while the handler then blocks in hold.
            out.flush();
            hold(x);
        });
        http.createContext("/chunks", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI());
            x.getResponseHeaders().set("Content-Type", "text/plain");
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write("hello\r\n".getBytes(StandardCharsets.UTF_8));
                // The flush lets the two lines go out as separate chunks; closing the stream ends
                // the chunked body.
                out.flush();
                out.write("world\r\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        // HEAD requests count too, since reply runs after the increment.
        http.createContext("/count", x -> reply(x, 200, "text/plain", "n=" + count.incrementAndGet()));
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    int port() {
        return http.getAddress().getPort();
    }

    private void reply(HttpExchange x, int code, String type, String body) throws IOException {
        requests.add(x.getRequestMethod() + " " + x.getRequestURI());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body, as a HEAD response needs; the stream is still
        // closed to finish the exchange.
        x.sendResponseHeaders(code, "HEAD".equals(x.getRequestMethod()) ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            if (!"HEAD".equals(x.getRequestMethod())) {
                out.write(bytes);
            }
        }
    }

    private void hold(HttpExchange x) {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Closing the exchange ends the event stream the client is reading.
        x.close();
    }

    /**
     * RFC 2617 digest with qop "auth": the response is MD5(MD5(user:realm:pass):nonce:nc:cnonce:qop:MD5(method:uri)).
     */
    private static boolean digestOk(String method, String header) {
        // Parses key=value pairs, quoted or bare: for `username="user", nc=00000001` group 2 gives
        // user and group 3 gives 00000001.
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String ha1 = md5("user:test:secret");
        // A missing uri field becomes the text "null" here, and the comparison below then fails.
        String ha2 = md5(method + ":" + p.get("uri"));
        // Missing nc, cnonce or qop fields likewise hash as "null"; a client that hashes another
        // nonce never matches.
        return "user".equals(p.get("username")) && md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":"
                + p.get("qop") + ":" + ha2).equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            // BigInteger drops leading zero bytes, so %032x pads the hex back to the full 32
            // digits.
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Released before stop so no handler thread stays blocked on the latch after the server
        // stops.
        done.countDown();
        http.stop(0);
    }
}
