/*
 * Runs a small HTTP server on a loopback port for the realm tests, along with static helpers that
 * build servlet requests and responses and load security configurations. serve() registers a body
 * for a path and issue() registers a one-time ID token for a code. One handler answers every
 * request from those two maps, with 200 and the body or with 404 and no body. request() and
 * response() return dynamic proxies whose methods are answered by name from a map. close() stops
 * the server.
 */
package com.tibco.ep.security.realm;

import com.kabira.platform.switchconfig.Version;
import com.sun.net.httpserver.HttpServer;
import com.tibco.ep.testing.framework.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An identity provider on loopback for the realm tests: serves documents (discovery, keys, key
 * stores) by path, and at /token swaps an authorization code for the ID token the test gave it.
 * Also makes the HTTP requests and responses a realm's filter sees, and loads security
 * configurations.
 */
public class IdentityProviderStandIn implements AutoCloseable {
    private final HttpServer server;
    /**
     * Maps a path to its body. The server thread reads these maps while the test thread writes
     * them, so both are concurrent maps.
     */
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    /**
     * Maps an authorization code to its ID token; the handler removes an entry on first use, so a
     * second exchange of the same code gets 404.
     */
    private final Map<String, String> idTokens = new ConcurrentHashMap<>();

    public IdentityProviderStandIn() throws IOException {
        // Port 0 lets the system choose a free port, which base() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is looked up for every path, including /token, but the token branch below
            // always replaces it.
            byte[] body = documents.get(exchange.getRequestURI().getPath());
            if ("/token".equals(exchange.getRequestURI().getPath())) {
                String code = null;
                // A form body such as code=c1&state=x is split on &, and the value of the last
                // code= pair is URL-decoded.
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    if (pair.startsWith("code=")) {
                        code = URLDecoder.decode(pair.substring(5), "UTF-8");
                    }
                }
                // String.valueOf turns a missing code into the text "null", so the lookup never
                // passes a null key, which ConcurrentHashMap rejects.
                String idToken = idTokens.remove(String.valueOf(code));
                body = idToken == null ? null : ("{\"id_token\":\"" + idToken + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer that the response has no body, which matches the 404
            // case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String base() {
        // Tests build the discovery, key and key store URLs from this base.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void serve(String path, byte[] document) {
        documents.put(path, document);
    }

    /** The token endpoint gives idToken once, for code. */
    public void issue(String code, String idToken) {
        idTokens.put(code, idToken);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Loads a security configuration holding the given objects. */
    public static Version loadSecurityConfiguration(File folder, String configuration) throws Exception {
        // Each call creates a new temporary file, so its name is unique and also serves as the
        // configuration's name.
        File f = File.createTempFile("security", ".conf", folder);
        Files.write(f.toPath(), ("name = \"" + f.getName() + "\"\nversion = \"1.0.0\"\n"
            + "type = \"com.tibco.ep.dtm.configuration.security\"\nconfiguration = { " + configuration + " }\n")
            .getBytes(StandardCharsets.UTF_8));
        // Callers keep the returned Version and pass it to Configuration.remove when they are
        // done.
        return Configuration.load(f.getPath());
    }

    /** A request from this host with the headers and parameters. */
    public static HttpServletRequest request(Map<String, String> headers, Map<String, String[]> parameters) {
        // Attributes live in this map for the proxy's lifetime, so a value set through
        // setAttribute is returned by later getAttribute calls.
        Map<String, Object> attributes = new HashMap<>();
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        answers.put("getHeader", a -> headers.get(a[0]));
        answers.put("getParameterMap", a -> parameters);
        answers.put("getRemoteAddr", a -> "127.0.0.1");
        answers.put("getRemoteHost", a -> "127.0.0.1");
        answers.put("getServerName", a -> "localhost");
        // The request URL and URI always name the same callback path, whatever the parameters are.
        answers.put("getRequestURL", a -> new StringBuffer("http://localhost:10080/lv/oidc/callback"));
        answers.put("getRequestURI", a -> "/lv/oidc/callback");
        answers.put("getAttribute", a -> attributes.get(a[0]));
        answers.put("setAttribute", a -> attributes.put((String) a[0], a[1]));
        return fake(HttpServletRequest.class, answers);
    }

    /** A response that keeps its status. */
    public static HttpServletResponse response() {
        // A one-element array lets the lambdas change the status. It starts at 200, so a response
        // nobody touches reads as success.
        int[] status = { 200 };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        answers.put("setStatus", a -> status[0] = (Integer) a[0]);
        answers.put("getStatus", a -> status[0]);
        // The writer and the output stream both write into the same buffer.
        answers.put("getWriter", a -> new PrintWriter(body));
        answers.put("getOutputStream", a -> new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }
        });
        return fake(HttpServletResponse.class, answers);
    }

    /**
     * Builds a JDK proxy for the interface. Answers are looked up by method name alone, so all
     * overloads of a name share one answer and get the raw argument array.
     */
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args);
            }
            // Without an answer, the Object methods use identity, so a proxy equals only itself.
            // Any other method returns false for boolean, 0 for int and null for everything else.
            switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return type.getSimpleName();
            default:
                return method.getReturnType() == boolean.class ? Boolean.FALSE
                    : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
            }
        }));
    }
}
