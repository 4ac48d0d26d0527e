package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sbd command line (SBD.main in a JVM of its own): without an application -e evaluates
 * expressions, -s prints the configuration skeleton, --license prints the licence file, and an
 * option sbd does not have (-h, --version) prints the usage; with one, a port another program
 * listens on is refused, and connections killed while clients are active leave it serving.
 */
public class SBDTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;
    private String err;

    /** Runs sbd with the arguments and STREAMBASE_LICENSE set to license (unset if null); returns its exit code. */
    private int sbd(String license, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SBD.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().remove("STREAMBASE_LICENSE");
        if (license != null) {
            pb.environment().put("STREAMBASE_LICENSE", license);
        }
        File o = tmp.newFile();
        File e = tmp.newFile();
        Process p = pb.redirectOutput(o).redirectError(e).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        out = new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    @Test
    public void expressionsAreEvaluatedAndErrorsReported() throws Exception {
        assertEquals(0, sbd(null, "-e", "1 + 2", "-e", "upper('ab') + string(strlen('xyz'))", "-e", "int('x')",
            "-e", "max(3, 7.5)", "-e", "nosuch(1)", "-e", "list(1, 2)"));
        assertEquals(Arrays.asList("(int) 3", "(string) AB3", "error: Cannot convert \"x\" to an int", "(double) 7.5",
            "error: Unable to find builtin function or field \"nosuch\"", "caused by: Unable to find variable \"nosuch\"",
            "(list(int)) [1, 2]"), Arrays.asList(out.trim().split("\\r?\\n")));
    }

    @Test
    public void skeletonLicenseAndUsage() throws Exception {
        assertEquals(0, sbd(null, "-s"));
        // the skeleton is a configuration sbd reads
        new SBDConf(out);

        assertEquals(1, sbd(null, "--license"));
        assertTrue(err, err.contains("Unable to find license file"));
        File license = tmp.newFile("streambase-license.xml");
        Files.write(license.toPath(), "<license/>".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, sbd(license.getPath(), "--license"));
        assertEquals("<license/>", out.trim());

        for (String option : new String[] { "-h", "--version" }) {
            assertEquals(1, sbd(null, option));
            assertTrue(err, err.startsWith("sbd: Unrecognized option: " + option) && err.contains("-e,--eval <expression>"));
        }
    }

    @Test
    public void aBusyPortIsRefusedNamingThePortAndTheCause() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            String app = SBDTest.class.getResource("filter-map.sbapp").getPath();
            assertEquals(1, sbd(null, "-p", String.valueOf(busy.getLocalPort()), app));
            assertTrue(err, err.contains("Unable to listen on port " + busy.getLocalPort() + ": Address already in use"));
        }
    }

    @Test
    public void connectionsKilledWhileClientsEnqueueAndDequeueLeaveItServing() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String uri = "sb://localhost:" + port;
        // a 1 ms read timeout sends each connection back to the main selector after every message,
        // so the main loop keeps handling the connections being killed
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dstreambase.sbd.threaded-selector-read-timeout=1", "-cp", System.getProperty("java.class.path"),
            SBD.class.getName(), "-p", String.valueOf(port), SBDTest.class.getResource("filter-map.sbapp").getPath())
            .redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        try {
            for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(100)) {
                assertTrue("sbd did not start", p.isAlive() && System.currentTimeMillis() < end);
                try (Socket s = new Socket("localhost", port)) {
                    break;
                } catch (IOException e) {
                    // not listening yet
                }
            }
            AtomicBoolean killing = new AtomicBoolean(true);
            AtomicInteger dequeued = new AtomicInteger();
            List<Thread> clients = new ArrayList<Thread>();
            for (int i = 0; i < 8; i++) {
                clients.add(new Thread(() -> {
                    while (killing.get()) {
                        try {
                            enqueueAndDequeue(uri, killing, dequeued);
                        } catch (StreamBaseException e) {
                            // killed
                        }
                    }
                }));
                clients.get(i).start();
            }
            // a key cancelled under the main loop used to stop sbd after about 25 of these kills
            StreamBaseAdminClient admin = new StreamBaseAdminClient(uri);
            for (int i = 0; i < 100; i++) {
                for (int seen = dequeued.get(), waited = 0; dequeued.get() == seen; waited++) {
                    assertTrue("no tuple went through since the last kill", waited < 60000 && p.isAlive());
                    Thread.sleep(1);
                }
                admin.killAllConnections();
            }
            killing.set(false);
            for (Thread t : clients) {
                t.join(60000);
            }
            AtomicInteger last = new AtomicInteger();
            enqueueAndDequeue(uri, killing, last);
            assertEquals(1, last.get());
            admin.shutdown();
            assertTrue(p.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }

    /**
     * Enqueues a tuple that passes the filter and dequeues it, again while more is set, counting
     * the tuples dequeued.
     */
    private static void enqueueAndDequeue(String uri, AtomicBoolean more, AtomicInteger dequeued) throws StreamBaseException {
        StreamBaseClient client = new StreamBaseClient(uri);
        try {
            client.subscribe("Out");
            Tuple t = client.getStreamProperties("In").getSchema().createTuple();
            t.setString("symbol", "IBM");
            t.setDouble("price", 20);
            t.setInt("qty", 3);
            do {
                client.enqueue("In", t);
                DequeueResult r = client.dequeue(30000);
                if (r == null || r.getStatus() != DequeueResult.GOOD) {
                    return;
                }
                dequeued.addAndGet(r.getTupleCount());
            } while (more.get());
        } finally {
            client.close();
        }
    }
}
