/*
 * Helpers for the Slack tests: start turns an application resource, with @NAME@ placeholders
 * replaced, into a running embedded server; await and waitFor poll under a deadline.
 */
package com.melnodor.sb.adapter.slack;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test application (a resource beside the tests, @NAME@ replaced by the values the test gives) in the
 * embedded server.
 */
final class TestServer {
    private TestServer() {
    }

    static SBServerManager start(String resource, Object... namesAndValues) throws Exception {
        String app;
        try (InputStream in = TestServer.class.getResourceAsStream(resource)) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            app = app.replace("@" + namesAndValues[i] + "@", String.valueOf(namesAndValues[i + 1]));
        }
        SBServerManager server = ServerManagerFactory.getEmbeddedServer();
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

    /**
     * Dequeues tuples of stream until one has the value in field (waiting up to 15 seconds) and returns it; fails if
     * none has.
     */
    static Tuple await(SBServerManager server, String stream, String field, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        List<Object> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            // Each dequeue waits only for the time left until the deadline.
            for (Tuple t : server.getDequeuer(stream).dequeue(1, deadline - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS)) {
                // A null field is compared as null, and value itself must not be null.
                Object v = t.isNull(field) ? null : t.getField(field);
                if (value.equals(v)) {
                    return t;
                }
                // Values that did not match are collected for the failure message.
                seen.add(v);
            }
        }
        throw new AssertionError(stream + ": no " + field + " " + value + " among " + seen);
    }

    /** Waits up to 10 seconds for the condition. */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws IOException {
        long deadline = System.currentTimeMillis() + 10000;
        // Checked every 50 ms; an interrupt is rethrown as IOException.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
