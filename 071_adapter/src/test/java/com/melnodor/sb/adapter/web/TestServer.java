package com.melnodor.sb.adapter.web;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test application in the embedded server with a server configuration; both are resources beside the
 * tests, with @NAME@ replaced by values the test chose (ports of this machine, folders).
 */
final class TestServer {
    private TestServer() {
    }

    static String text(String resource, Object... namesAndValues) throws IOException {
        String text;
        try (InputStream in = TestServer.class.getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            text = text.replace("@" + namesAndValues[i] + "@", String.valueOf(namesAndValues[i + 1]));
        }
        return text;
    }

    /** Starts an embedded server with the configuration text (or none) and the application text. */
    static SBServerManager start(String conf, String app) throws Exception {
        SBServerManager server;
        if (conf == null) {
            server = ServerManagerFactory.getEmbeddedServer();
        } else {
            File f = File.createTempFile("web", ".sbconf");
            f.deleteOnExit();
            Files.write(f.toPath(), conf.getBytes(StandardCharsets.UTF_8));
            server = ServerManagerFactory.getEmbeddedServer(f.getPath());
        }
        server.startServer();
        try {
            server.loadAppString(app, "default");
            server.startContainers();
        } catch (StreamBaseException e) {
            server.shutdownServer();
            throw e;
        }
        return server;
    }

    /** Loads the application, which must fail, and checks that the messages of the failure contain expected. */
    static void assertRefused(String conf, String app, String expected) throws Exception {
        try {
            start(conf, app).shutdownServer();
            fail("the application loaded");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains(expected));
        }
    }

    /**
     * Dequeues tuples of stream until one has the value in field (waiting up to 15 seconds) and returns it; fails if
     * none has.
     */
    static Tuple await(SBServerManager server, String stream, String field, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        List<Object> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, deadline - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS)) {
                Object v = t.isNull(field) ? null : t.getField(field);
                if (value.equals(v)) {
                    return t;
                }
                seen.add(v);
            }
        }
        throw new AssertionError(stream + ": no " + field + " " + value + " among " + seen);
    }

    /** The next tuple of the stream (waiting up to 10 seconds). */
    static Tuple next(SBServerManager server, String stream) throws Exception {
        List<Tuple> tuples = server.getDequeuer(stream).dequeue(1, 10, TimeUnit.SECONDS);
        if (tuples.isEmpty()) {
            throw new AssertionError("no tuple on " + stream);
        }
        return tuples.get(0);
    }

    /** @return a TCP port no one listens on now */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
