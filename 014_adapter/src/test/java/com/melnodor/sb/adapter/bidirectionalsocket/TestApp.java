package com.melnodor.sb.adapter.bidirectionalsocket;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Runs a test application in the embedded server: the application is a resource beside the test
 * class, with @PORT0@, @PORT1@ ... replaced by ports of this machine the test chose.
 */
public final class TestApp {
    private TestApp() {
    }

    public static int freeTcpPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String text(Class<?> near, String resource, int... ports) throws IOException {
        String app;
        try (InputStream in = near.getResourceAsStream(resource)) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < ports.length; ++i) {
            app = app.replace("@PORT" + i + "@", Integer.toString(ports[i]));
        }
        return app;
    }

    /**
     * Starts an embedded server with the application in its default container, and starts it.
     */
    public static SBServerManager start(Class<?> near, String resource, int... ports) throws Exception {
        SBServerManager server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        try {
            server.loadAppString(text(near, resource, ports), "default");
            server.startContainers();
        } catch (StreamBaseException e) {
            server.shutdownServer();
            throw e;
        }
        return server;
    }
}
