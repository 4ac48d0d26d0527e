// Stand-in for the HTTP side of the vendors' REST servers (LogLogic Unity, Spotfire Automation Services, ActiveMatrix
// BPM): a small HTTP/1.1 server on a loopback port (one request per connection) that hands each request (method,
// path, query, headers, body) to the service, answers with its reply or refusal, and checks Basic credentials of the
// users a test adds. Paths are taken as sent ("//manifest" too, which the JDK's HttpServer cannot route).
package com.melnodor.sb.stubs.restservices;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RestStandIn implements Closeable {

    /** One request: the path without its query and with doubled slashes folded, its segments, the query. */
    protected static final class Request {
        public final String method;
        public final String path;
        public final String target;
        public final String[] segments;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;
        private final Map<String, String> headers = new LinkedHashMap<>();

        Request(InputStream in) throws IOException {
            String[] line = readLine(in).split(" ");
            if (line.length < 3) {
                throw new IOException("Bad request line");
            }
            method = line[0];
            target = line[1];
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            int q = target.indexOf('?');
            path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
            String p = path.startsWith("/") ? path.substring(1) : path;
            String[] raw = p.isEmpty() ? new String[0] : p.split("/");
            segments = new String[raw.length];
            for (int i = 0; i < raw.length; ++i) {
                segments[i] = decode(raw[i]);
            }
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String length = header("Content-Length");
            body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The path's segments from the given one on, joined by "/". */
        public String rest(int from) {
            return String.join("/", Arrays.copyOfRange(segments, Math.min(from, segments.length), segments.length));
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new EOFException();
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        private static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }

    /** A reply: status, content type, body and extra headers. */
    protected static final class Reply {
        final int code;
        final String contentType;
        final String body;
        final List<String[]> headers = new ArrayList<>();

        public Reply(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.add(new String[] { name, value });
            return this;
        }
    }

    /** A refusal: the status and the service's message. */
    protected static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> users = new ConcurrentHashMap<>();

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    protected RestStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The server's root, "http://127.0.0.1:port". */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds a user the service's Basic authentication accepts. */
    public void addUser(String user, String password) {
        users.put(user, password);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        executor.shutdownNow();
    }

    /** Answers one request, or throws Refused. */
    protected abstract Reply handle(Request request) throws Refused, Exception;

    /** The body of a refusal's reply, in the service's error format. */
    protected abstract Reply refusal(int code, String message);

    /** The user and password of a Basic Authorization header, or null without one. */
    protected static String[] basicCredentials(Request request) {
        String auth = request.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String text = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = text.indexOf(':');
        return colon < 0 ? new String[] { text, "" } : new String[] { text.substring(0, colon), text.substring(colon + 1) };
    }

    /** Refuses a request without the Basic credentials of a known user, once users have been added. */
    protected void requireUser(Request request) throws Refused {
        if (users.isEmpty()) {
            return;
        }
        String[] credentials = basicCredentials(request);
        if (credentials == null || !credentials[1].equals(users.get(credentials[0]))) {
            throw new Refused(401, "Unauthorized");
        }
    }

    protected static Reply json(Object body) {
        return new Reply(200, "application/json", com.alibaba.fastjson.JSON.toJSONString(body));
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            Reply reply;
            try {
                Request request = new Request(in);
                try {
                    reply = handle(request);
                } catch (Refused e) {
                    reply = refusal(e.code, e.getMessage());
                }
            } catch (IOException e) {
                return;
            } catch (Exception e) {
                reply = refusal(500, String.valueOf(e));
            }
            byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.code).append(reply.code < 400 ? " OK" : " Error")
                    .append("\r\nContent-Length: ").append(bytes.length).append("\r\nConnection: close\r\n");
            if (reply.contentType != null) {
                head.append("Content-Type: ").append(reply.contentType).append("; charset=utf-8\r\n");
            }
            for (String[] h : reply.headers) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            if (reply.code == 401) {
                head.append("WWW-Authenticate: Basic realm=\"stand-in\"\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }
}
