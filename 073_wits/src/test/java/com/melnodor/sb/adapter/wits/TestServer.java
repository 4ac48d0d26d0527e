package com.melnodor.sb.adapter.wits;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test application in the embedded server with a server configuration; both are resources beside the
 * tests, with @NAME@ replaced by values the test chose, @CLASSES@ by the folder of the shipped dictionary
 * (WITSDictionary.json) and @RESOURCES@ by the folder of the test resources.
 */
final class TestServer {
    static final String CLASSES = new File(TestServer.class.getResource("/WITSDictionary.json").getPath()).getParent();
    static final String RESOURCES = new File(TestServer.class.getResource("/wits/Invalid-Dictionary.json").getPath())
            .getParentFile().getParent();

    private TestServer() {
    }

    static String text(String resource, Object... namesAndValues) throws IOException {
        String text;
        try (InputStream in = TestServer.class.getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        text = text.replace("@CLASSES@", CLASSES).replace("@RESOURCES@", RESOURCES);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            text = text.replace("@" + namesAndValues[i] + "@", String.valueOf(namesAndValues[i + 1]));
        }
        return text;
    }

    /**
     * Starts an embedded server with the configuration text and the application text in its default container.
     */
    static SBServerManager start(String conf, String app) throws Exception {
        File f = File.createTempFile("wits", ".sbconf");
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

    /** The next tuple of the stream, waiting up to 10 seconds. */
    static Tuple next(SBServerManager server, String stream) throws Exception {
        List<Tuple> tuples = server.getDequeuer(stream).dequeue(1, 10, TimeUnit.SECONDS);
        assertTrue("no tuple on " + stream, tuples.size() == 1);
        return tuples.get(0);
    }
}
