package com.melnodor.sb.adapter.httpclient;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test applications: a resource beside the test class, with @PARAM0@, @PARAM1@ ... replaced by values the test chose
 * (addresses of this machine), loaded into a container of the embedded server.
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
     * Loads an application that must fail to load.
     * @return the messages of the failure and its causes, one a line
     */
    static String loadFails(SBServerManager server, String container, String app) throws Exception {
        try {
            server.loadAppString(app, container);
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            return messages.toString();
        }
        throw new AssertionError(container + " loaded");
    }
}
