/*
 * Tests the regex readers end to end on one embedded server that is started once for the class,
 * with RegexReader.sbapp loaded from the shared temporary folder and given the port of a loopback
 * listener. The file tests write a text file, enqueue its path, and then compare the tuples that
 * come out of the output streams. The socket test accepts the reader's connection on the listener
 * and writes lines to it. Containers are started before each test and stopped after it, and any
 * connections the reader opened during that test are then accepted and closed so the next test
 * starts with an empty backlog.
 */
package com.melnodor.sb.adapter.regexreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Expecter;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Regex File Reader and Regex Socket Reader in RegexReader.sbapp: lines of a file or of a loopback peer split
 * into fields by a regular expression; lines that do not match; typecheck errors.
 */
public class RegexReaderTest {
    /**
     * One folder serves the whole class: it holds every input file written by read() and is the
     * root passed when the applications are loaded.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /**
     * The socket reader connects to this listener as a client, so the test plays the server side
     * of each connection.
     */
    private static ServerSocket listener;
    /**
     * The expected value of the third field of every matching line, which always carries the text
     * 2024-01-02 10:30.
     */
    private static Timestamp at;

    @BeforeClass
    public static void startServer() throws Exception {
        // SimpleDateFormat parses in the default time zone, so the expected timestamp is that
        // local time in milliseconds and not a UTC value.
        at = Timestamp.msecs(Timestamp.TIMESTAMP, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-02 10:30").getTime());
        // Port 0 lets the system pick a free port, the backlog is 5, and binding to loopback
        // accepts only local peers.
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // With a ten-second timeout, an accept() that gets no connection from the reader throws
        // SocketTimeoutException instead of hanging the test.
        listener.setSoTimeout(10000);
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The listener has to exist before this call because its chosen port is passed as the PORT
        // substitution.
        TestApps.load(server, "RegexReader.sbapp", dir.getRoot(), "default", "PORT", listener.getLocalPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
        listener.close();
    }

    @Before
    public void startContainers() throws Exception {
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        // Containers stop first, so no new connection should arrive while the backlog is emptied.
        server.stopContainers();
        // drop the socket reader's connections of this run
        listener.setSoTimeout(300);
        try {
            while (true) {
                listener.accept().close();
            }
        } catch (SocketTimeoutException e) {
            // The long timeout is restored for the next test's accept(). Any exception other than
            // a timeout skips this line and leaves the 300 ms timeout set.
            listener.setSoTimeout(10000);
        }
    }

    /**
     * Writes the text to <stream>.txt and enqueues its path as the only field, so each stream
     * reads a file of its own name.
     */
    private static void read(String stream, String text) throws Exception {
        File f = TestApps.write(dir.getRoot(), stream + ".txt", text);
        server.getEnqueuer(stream).enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { f.getPath() });
    }

    @Test
    public void matchingLinesBecomeTuplesAndOthersAreDropped() throws Exception {
        // The event dequeuer is taken before the file is enqueued.
        Dequeuer events = server.getDequeuer("RegexEvents");
        // Of the three lines, the middle one has no number or date, so it fails the format and
        // only bob and ann are expected.
        read("RegexFiles", "bob 3 2024-01-02 10:30\nnot a match\nann 12 2024-01-02 10:30\n");
        new Expecter(server.getDequeuer("Matches")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { "bob", 3, at }, new Object[] { "ann", 12, at });
        // Exactly two events are expected: Open is emitted before Close.
        List<Tuple> ev = events.dequeue(2);
        assertEquals("Open", ev.get(0).getString("Type"));
        assertEquals("Close", ev.get(1).getString("Type"));
    }

    @Test
    public void mismatchesAreKeptAsEmptyTuples() throws Exception {
        // With this stream, a line that does not match still yields a tuple, and every field in it
        // is null.
        read("KeepFiles", "bob 3 2024-01-02 10:30\nnot a match\n");
        new Expecter(server.getDequeuer("Kept")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { "bob", 3, at }, new Object[] { null, null, null });
    }

    @Test
    public void socketLinesBecomeTuples() throws Exception {
        // Blocks until the reader connects, for up to ten seconds; try-with-resources closes the
        // peer once the expectation is done.
        try (Socket peer = listener.accept()) {
            // The second line "??" does not match, so only the eve tuple is expected.
            peer.getOutputStream().write("eve 5 2024-01-02 10:30\n??\n".getBytes(StandardCharsets.UTF_8));
            new Expecter(server.getDequeuer("FromSocket")).expect(ObjectArrayTupleMaker.MAKER, new Object[] { "eve", 5, at });
        }
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        File f = TestApps.write(dir.getRoot(), "any.txt", "");
        // A three-group format that the cases reuse unchanged, so each case breaks only one
        // property.
        String fmt = "<param name=\"Format\" value=\"(\\w+) (\\d+) (.+)\"/>";
        String name = "<param name=\"FileName\" value=\"" + f.getPath() + "\"/><param name=\"readAsResource\" value=\"false\"/>";
        String file = name + fmt;
        // Port 1 is within range, so the socket part is valid and the failure comes from the FILE
        // part.
        String socket = "<param name=\"Hostname\" value=\"127.0.0.1\"/><param name=\"Port\" value=\"1\"/>" + fmt;
        // FILE gets the format but no FileName, and the control port is left disabled.
        assertTrue(TestApps.loadFails(server, "RegexReaderOne.sbapp", dir.getRoot(), "nofile", "FILE", fmt, "SOCKET", socket)
                .contains("File Name property must be specified if Start Control Port property is not enabled"));
        // A single capture group against the schema's field count.
        assertTrue(TestApps.loadFails(server, "RegexReaderOne.sbapp", dir.getRoot(), "groups", "FILE",
                name + "<param name=\"Format\" value=\"(\\w+)\"/>",
                "SOCKET", socket).contains("Number of capture groups in Format do not match number of fields in schema"));
        // A lone "(" is an unclosed group and cannot compile as a regular expression.
        assertTrue(TestApps.loadFails(server, "RegexReaderOne.sbapp", dir.getRoot(), "syntax", "FILE",
                name + "<param name=\"Format\" value=\"(\"/>",
                "SOCKET", socket).contains("Invalid Format syntax"));
        // An empty Hostname fails even though the file part is valid.
        assertTrue(TestApps.loadFails(server, "RegexReaderOne.sbapp", dir.getRoot(), "host", "FILE", file,
                "SOCKET", "<param name=\"Hostname\" value=\"\"/>" + fmt).contains("Hostname property must be specified"));
        // 70000 is above 65535, the largest TCP port.
        assertTrue(TestApps.loadFails(server, "RegexReaderOne.sbapp", dir.getRoot(), "port", "FILE", file,
                "SOCKET", "<param name=\"Hostname\" value=\"127.0.0.1\"/><param name=\"Port\" value=\"70000\"/>" + fmt)
                .contains("Invalid port number: 70000"));
    }
}
