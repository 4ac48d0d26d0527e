package com.melnodor.sb.adapter.diameter;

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
import java.util.function.Predicate;

/**
 * Runs a test application in the embedded server with a server configuration; both are resources beside the
 * tests, with @NAME@ replaced by values the test chose (ports of this machine), @RESOURCES@ by the folder of the
 * test resources and @SCHEMAS@ by the named schemas of the Gx test dictionary.
 */
final class TestServer {
    /** The folder of the test resources (the dictionaries under diameter/). */
    static final String RESOURCES = new File(TestServer.class.getResource("/diameter/Gx-Dictionary.json").getPath())
            .getParentFile().getParent();

    private TestServer() {
    }

    static String text(String resource, Object... namesAndValues) throws IOException {
        String text;
        try (InputStream in = TestServer.class.getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (text.contains("@SCHEMAS@")) {
            text = text.replace("@SCHEMAS@", text("GxSchemas.xml"));
        }
        text = text.replace("@RESOURCES@", RESOURCES);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            text = text.replace("@" + namesAndValues[i] + "@", String.valueOf(namesAndValues[i + 1]));
        }
        return text;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts an embedded server with the configuration text and the application text in its default container.
     */
    static SBServerManager start(String conf, String app) throws Exception {
        File f = File.createTempFile("diameter", ".sbconf");
        f.deleteOnExit();
        Files.write(f.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        SBServerManager server = ServerManagerFactory.getEmbeddedServer(f.getPath());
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
     * Loads the application, which must fail, and checks that the messages of the failure contain expected.
     */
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
     * Dequeues tuples of stream until one matches (waiting up to 15 seconds) and returns it; fails if none does.
     */
    static Tuple await(SBServerManager server, String stream, Predicate<Tuple> match) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, Math.max(1, deadline - System.currentTimeMillis()),
                    TimeUnit.MILLISECONDS)) {
                if (match.test(t)) {
                    return t;
                }
                seen.add(t.toString());
            }
        }
        throw new AssertionError(stream + ": none matched among " + seen);
    }

    /**
     * Waits for a status tuple of the controller with this status and returns it.
     */
    static Tuple awaitStatus(SBServerManager server, String stream, String status) throws Exception {
        return await(server, stream, t -> {
            try {
                return status.equals(t.getString("status"));
            } catch (StreamBaseException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The value of a name in the info list of a status tuple, or null.
     */
    static String info(Tuple status, String name) throws StreamBaseException {
        for (Object o : status.getList("info")) {
            Tuple nv = (Tuple) o;
            if (name.equals(nv.getString("name"))) {
                return nv.isNull("value") ? null : nv.getString("value");
            }
        }
        return null;
    }
}
