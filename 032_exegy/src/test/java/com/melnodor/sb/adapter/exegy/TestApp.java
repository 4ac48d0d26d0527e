package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a test application in the embedded server: the application is a resource beside the test
 * class, with @PARAM0@, @PARAM1@ ... replaced by values the test chose (ports of this machine).
 */
final class TestApp {
    private TestApp() {
    }

    static String text(Class<?> near, String resource, Object... params) throws IOException {
        String app;
        try (InputStream in = near.getResourceAsStream(resource)) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < params.length; ++i) {
            app = app.replace("@PARAM" + i + "@", String.valueOf(params[i]));
        }
        return app;
    }

    /**
     * Starts an embedded server with the application text in its default container, and starts it.
     */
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

    static SBServerManager start(Class<?> near, String resource, Object... params) throws Exception {
        return start(text(near, resource, params));
    }

    /**
     * Loads the application and returns the message of the typecheck failure it must give.
     */
    static String typecheckError(String app) throws Exception {
        try {
            start(app).shutdownServer();
        } catch (StreamBaseException e) {
            return String.valueOf(e.getMessage());
        }
        throw new AssertionError("the application loaded: " + app);
    }
}
