/*
 * Tests the command-line client against one in-process server per class, and provides helpers that
 * SBAdminClientTest reuses. run executes a single command line with its output captured, and
 * sbcWithInput feeds that command standard input. Dequeue keeps a dequeue command running on its
 * own thread, and expect checks failure messages. A data test starts Dequeue threads, whose
 * constructors wait until they are subscribed. It then enqueues lines through sbcWithInput and
 * calls await to collect the output and stop each dequeue.
 */
package com.melnodor.sb.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.URIException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbc against a server running In -> Filter price > 10 -> Map -> Out (symbol, total = price * qty,
 * label = symbol:qty): its commands as a user types them, and the errors they report.
 */
public class SBClientTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ToolServer server;
    static String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ToolServer("/com/melnodor/sb/sbd/filter-map.sbapp", tmp.newFolder().getPath());
        uri = server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        server.shutdown();
    }

    /** Runs one command line of the client as its main does (without the exit) and returns its output. */
    static String run(SBClient sb, String... args) throws StreamBaseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to a buffer through an autoflushing PrintStream, so everything printed is in
        // out when it is read.
        sb.outStream = new PrintStream(out, true);
        try {
            // When init returns false, execute is skipped and only what init printed is returned.
            // close runs in either case, even after an exception.
            if (sb.init(args)) {
                sb.execute();
            }
        } finally {
            sb.close();
        }
        return out.toString();
    }

    /** sbc with standard input holding the given text. */
    static String sbcWithInput(String input, String... args) throws StreamBaseException {
        InputStream in = System.in;
        // Standard input is swapped for one command and restored in finally, so it is the JVM's
        // own again even when the command throws.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return run(new SBClient("jsbc"), args);
        } finally {
            System.setIn(in);
        }
    }

    /** A dequeue command running in a thread until its client is closed. */
    static class Dequeue extends Thread {
        final SBClient sb = new SBClient("jsbc");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Dequeue(String... args) throws Exception {
            // sb._client may still be null right after init, which is why the loop below checks it
            // before asking for subscriptions.
            sb.outStream = new PrintStream(out, true);
            assertTrue(sb.init(args));
            start();
            // the command subscribes first; tuples enqueued after that reach it
            for (int i = 0; i < 300 && (sb._client == null || sb._client.getSubscribedStreamNames().isEmpty()); i++) {
                Thread.sleep(100);
            }
        }

        @Override
        public void run() {
            try {
                // Blocks until await closes the client. An error here is only printed, so it shows
                // up as missing lines.
                sb.execute();
            } catch (StreamBaseException e) {
                e.printStackTrace();
            }
        }

        /** Waits until the output has the given lines, then stops the command and returns its output. */
        String await(int lines) throws Exception {
            // Counts newline characters in the output so far. It waits at most about 30 s, then
            // stops the command even if fewer lines arrived, leaving the assertion to report the
            // shortfall.
            for (int i = 0; i < 300 && out.toString().chars().filter(c -> c == '\n').count() < lines; i++) {
                Thread.sleep(100);
            }
            // Closing the underlying client ends execute on the thread. The join then waits up to
            // 30 s before the SBClient itself is closed.
            sb._client.close();
            join(30000);
            sb.close();
            return out.toString();
        }
    }

    @Test
    public void csvLinesFromStandardInputComeOutOfDequeueAsCsvAndJson() throws Exception {
        // Only tuples whose total is over 50 reach this dequeue.
        Dequeue big = new Dequeue("-u" + uri, "dequeue", "Out", "-wtotal > 50", "-aBig");
        Dequeue json = new Dequeue("-u" + uri, "dequeue", "--json", "Out");
        // Through the filter price > 10 and the map total = price * qty: IBM,5,3 is filtered out
        // and IBM,20,3 gives 60.0. MSFT,12.5,2 gives 25.0, which passes the filter but not total >
        // 50, and ORCL,30,4 below gives 120.0. The empty line yields no tuple.
        sbcWithInput("IBM,5,3\nIBM,20,3\n\nMSFT,12.5,2\n", "-u" + uri, "enqueue", "In");
        // without a stream argument each line names its stream first
        sbcWithInput("In,ORCL,30,4\n", "-u" + uri, "enqueue");
        // big gets two lines and json gets three, in enqueue order.
        assertEquals("IBM,60.0,IBM:3\nORCL,120.0,ORCL:4\n", big.await(2));
        assertEquals("{\"symbol\":\"IBM\",\"total\":60.0,\"label\":\"IBM:3\"}\n"
            + "{\"symbol\":\"MSFT\",\"total\":25.0,\"label\":\"MSFT:2\"}\n"
            + "{\"symbol\":\"ORCL\",\"total\":120.0,\"label\":\"ORCL:4\"}\n", json.await(3));
    }

    @Test
    public void statusListDescribeTypecheckAndVersionReportTheRunningApplication() throws Exception {
        assertTrue(run(new SBClient("jsbc"), "-u" + uri, "status").startsWith("sbd at "));
        // Without -c, stream names are printed bare; with -c they carry their container, default.
        assertEquals("stream\tIn\nstream\tOut\n", run(new SBClient("jsbc"), "-u" + uri, "list", "stream"));
        assertEquals("stream\tdefault.In\nstream\tdefault.Out\n", run(new SBClient("jsbc"), "-u" + uri, "list", "-c", "stream"));
        String out = run(new SBClient("jsbc"), "-u" + uri, "describe", "Out");
        assertTrue(out, out.startsWith("<stream name=\"default.Out\"") && out.contains("name=\"label\""));
        // typecheck reads a file, so the resource is copied onto the empty file that newFile
        // created.
        File app = tmp.newFile("app.sbapp");
        Files.copy(SBClientTest.class.getResourceAsStream("/com/melnodor/sb/sbd/filter-map.sbapp"), app.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        out = run(new SBClient("jsbc"), "-u" + uri, "typecheck", app.getPath());
        assertTrue(out, out.contains("stream Out: ") && out.contains("Field{label string"));
        assertTrue(run(new SBClient("jsbc"), "-u" + uri, "version").startsWith("Melnodor SB "));
    }

    @Test
    public void commandLineErrorsAreReported() throws Exception {
        expect("unknown command: bogus", "-u" + uri, "bogus");
        // Each case must fail with the quoted text somewhere in the formatted error.
        expect("Invalid option for stream (2 'where' options)", "-u" + uri, "dequeue", "Out", "-wa", "-wb");
        expect("Invalid switch -x", "-u" + uri, "list", "-x");
        expect("--header is only valid with a single stream", "-u" + uri, "dequeue", "--header", "In", "Out");
        expect("Illegal status arguments", "-u" + uri, "status", "--bogus");
        // A malformed URI fails as URIException, so it is checked by its own message rather than
        // through expect.
        try {
            run(new SBClient("jsbc"), "-ufoo://x", "status");
            fail();
        } catch (URIException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Malformed URI"));
        }
    }

    @Test
    public void serverRefusalsAreReported() throws Exception {
        expect("No such stream: default.Nope", "-u" + uri, "enqueue", "Nope");
        expect("Error in filtered subscribe expression", "-u" + uri, "dequeue", "Out", "-wtotal >");
        // Binding port 0 gets a free port, and closing the socket before connecting leaves nothing
        // listening there, so the client is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            String closed = "sb://localhost:" + s.getLocalPort();
            s.close();
            expect("Connection refused", "-u" + closed, "status");
        }
    }

    /**
     * Shorthand that checks the plain command-line client.
     */
    private static void expect(String message, String... args) {
        expect(new SBClient("jsbc"), message, args);
    }

    /** Runs the command line and checks that it fails with a message holding the given text. */
    static void expect(SBClient sb, String message, String... args) {
        // run must throw StreamBaseException. fail throws AssertionError, which escapes the catch,
        // so a command that succeeds fails the test with its arguments in the message.
        try {
            run(sb, args);
            fail("no error for " + String.join(" ", args));
        } catch (StreamBaseException e) {
            assertTrue(e.toString(), com.melnodor.sb.util.ErrorFormatter.format(e).contains(message));
        }
    }
}
