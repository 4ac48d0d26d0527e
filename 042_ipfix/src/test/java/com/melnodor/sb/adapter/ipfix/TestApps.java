package com.melnodor.sb.adapter.ipfix;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Loads the test applications of src/test/resources into an embedded server: @NAME@ tokens in the
 * application text are replaced before it is loaded.
 */
final class TestApps {
    private TestApps() {
    }

    /**
     * @param tokens pairs of a token name and its value
     */
    static void load(SBServerManager server, String resource, File dir, String container, Object... tokens)
            throws Exception {
        String text;
        try (InputStream in = TestApps.class.getResourceAsStream("/" + resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < tokens.length; i += 2) {
            text = text.replace("@" + tokens[i] + "@", String.valueOf(tokens[i + 1]));
        }
        File app = new File(dir, container + "-" + resource);
        Files.write(app.toPath(), text.getBytes(StandardCharsets.UTF_8));
        server.loadApp(app.getAbsolutePath(), container);
    }

    /**
     * Loads an application that must fail to load.
     * @return the messages of the failure and its causes, one a line
     */
    static String loadFails(SBServerManager server, String resource, File dir, String container, Object... tokens)
            throws Exception {
        try {
            load(server, resource, dir, container, tokens);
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
