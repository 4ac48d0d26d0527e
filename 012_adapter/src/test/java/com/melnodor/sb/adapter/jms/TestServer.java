package com.melnodor.sb.adapter.jms;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test application in the embedded server, in its default container.
 */
public final class TestServer {
    private TestServer() {
    }

    /**
     * Starts an embedded server with the given server configuration text (null: none) and the application text,
     * and starts the application.
     */
    public static SBServerManager start(String conf, String app) throws Exception {
        SBServerManager server;
        if (conf == null) {
            server = ServerManagerFactory.getEmbeddedServer();
        } else {
            File f = File.createTempFile("jms", ".sbconf");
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

    /**
     * Dequeues tuples of stream until one has the value in field (waiting up to 10 seconds); fails if none has.
     */
    public static void await(SBServerManager server, String stream, String field, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        List<Object> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                Object v = t.isNull(field) ? null : t.getField(field);
                if (value.equals(v)) {
                    return;
                }
                seen.add(v);
            }
        }
        throw new AssertionError(stream + ": no " + field + " " + value + " among " + seen);
    }

    /**
     * The values of field of the next count tuples of stream (waiting up to 10 seconds).
     */
    public static List<Object> next(SBServerManager server, String stream, String field, int count) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Tuple t : server.getDequeuer(stream).dequeue(count, 10, TimeUnit.SECONDS)) {
            values.add(t.isNull(field) ? null : t.getField(field));
        }
        return values;
    }
}
