/*
 * Starts HeartbeatServer and HeartbeatClient as separate Java processes with the test's own JVM
 * and class path, each writing its combined output to a temporary file. The loopback test polls
 * the server's file until the third acknowledgement shows up, kills the server, and checks that
 * the client then exits with status 0 after logging the connection, heartbeats, the disconnect and
 * the stop. A second test runs each main with one argument and expects the usage text and exit
 * status 1.
 */
package com.melnodor.sb.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HA heartbeat pair as its user runs it (HeartbeatServer.main and HeartbeatClient.main, each in
 * a JVM of its own) over loopback: the client connects, the server sends heartbeats that the
 * client acknowledges; when the server goes away the client, with no reconnect tries, stops.
 */
public class HeartbeatTest {
    /**
     * A fresh folder per test, so the output files of the two tests never mix.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process start(File out, Class<?> main, Object... args) throws Exception {
        // Uses the java binary under java.home and the current class path, so the child runs the
        // same classes as the test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), main.getName()));
        // Each argument is turned into text with String.valueOf, so numbers can be passed as they
        // are.
        for (Object a : args) {
            cmd.add(String.valueOf(a));
        }
        // Stderr is merged into stdout and both go to the file, so one read shows everything the
        // process printed.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void serverAndClientHeartbeatOverLoopback() throws Exception {
        int port;
        // Binding port 0 yields a free port; the socket is closed at once so the server process
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File serverOut = tmp.newFile();
        File clientOut = tmp.newFile();
        Process server = start(serverOut, HeartbeatServer.class, port, 200, 1000, 1);
        Process client = null;
        try {
            // The client is started after the server, so it can connect on its first try.
            client = start(clientOut, HeartbeatClient.class, "localhost", port, 200, 1000, 0, 100);
            long end = System.currentTimeMillis() + 60000;
            // Polls every 100 ms for up to 60 seconds until the server has logged the third
            // acknowledgement.
            while (!read(serverOut).contains("Ack 3 received from") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The server output is the failure message, so a failing run shows what the server
            // printed.
            assertTrue(read(serverOut), read(serverOut).contains("Ack 3 received from"));
            assertTrue(read(serverOut), read(serverOut).contains("Connected to host=localhost"));
        } finally {
            // In finally, so the server process is killed even when an assertion above fails;
            // killing it is also what makes the client lose its server.
            server.destroy();
        }
        // Waits up to 60 seconds for the client to exit by itself after losing the server.
        assertTrue(client.waitFor(60, TimeUnit.SECONDS));
        String out = read(clientOut);
        // Exit status 0 shows the client ended normally once the heartbeat was lost.
        assertEquals(out, 0, client.exitValue());
        assertTrue(out, out.contains("Connected to host=localhost:" + port));
        assertTrue(out, out.contains("Heartbeat 3 received from"));
        assertTrue(out, out.contains("Disconnected from") && out.contains("Heartbeat stopped"));
    }

    @Test
    public void aWrongNumberOfArgumentsShowsTheUsage() throws Exception {
        for (Class<?> main : Arrays.asList(HeartbeatServer.class, HeartbeatClient.class)) {
            File out = tmp.newFile();
            // One argument is too few for both mains.
            Process p = start(out, main, "1");
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            // Status 1 is the usage exit; the printed usage names the main class.
            assertEquals(1, p.exitValue());
            assertTrue(read(out), read(out).contains("Usage: " + main.getName()));
        }
    }
}
