package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a test application in the embedded server; it is a resource beside the tests, with @NAME@ replaced by the
 * values the test chose.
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

    static SBServerManager start(String app) throws Exception {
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

    /** Loads the application, which must fail, and checks that the messages of the failure contain expected. */
    static void assertRefused(String app, String expected) throws Exception {
        try {
            start(app).shutdownServer();
            fail("the application loaded");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains(expected));
        }
    }
}
