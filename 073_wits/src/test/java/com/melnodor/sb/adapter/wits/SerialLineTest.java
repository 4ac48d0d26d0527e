/*
 * Sets up, once for the class, a pair of linked pseudo-terminals made by socat, a daemon thread
 * that collects what the adapter writes on the line, and an embedded server whose configuration
 * names the port. Tests write raw WITS text through send and take the resulting tuples with
 * TestServer.next, while the heartbeat test polls the collected text. When socat or a writable
 * /dev is missing, Assume skips the class. All tests share one server and one line, so tuples one
 * test leaves on Rec01 or Rec02 are seen by the next.
 */
package com.melnodor.sb.adapter.wits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A WITS adapter in an application reads the serial line of a pseudo-terminal pair (Debian's socat): the adapter
 * opens the end linked as /dev/ttySWITS..., which PureJavaComm lists as a serial port, and the test is the device
 * at the other end, sending WITS packets and reading the heartbeat.
 */
public class SerialLineTest {
    private static Process socat;
    private static Path link;
    private static OutputStream device;
    /**
     * A StringBuffer, because the reader thread appends to it while test threads search it.
     */
    private static final StringBuffer written = new StringBuffer();
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeTrue("needs socat (Debian package socat)", Files.isExecutable(Paths.get("/usr/bin/socat")));
        Assume.assumeTrue("needs a writable /dev for the port's link", Files.isWritable(Paths.get("/dev")));
        // Putting the process id in the name keeps two runs on one machine from sharing a link.
        String port = "ttySWITS" + ProcessHandle.current().pid();
        link = Paths.get("/dev", port);
        Path peer = Files.createTempDirectory("wits").resolve("device");
        socat = new ProcessBuilder("/usr/bin/socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).start();
        // Waits at most 100 × 50 ms = 5 s for socat to create both links. After that it goes on
        // regardless, and opening the peer then fails.
        for (int i = 0; i < 100 && !(Files.exists(link) && Files.exists(peer)); i++) {
            Thread.sleep(50);
        }
        device = new FileOutputStream(peer.toFile());
        InputStream in = new FileInputStream(peer.toFile());
        // Appends whatever arrives until read returns 0 or -1 or throws, which happens when socat
        // closes the line.
        Thread reader = new Thread(() -> {
            byte[] b = new byte[256];
            try {
                for (int n; (n = in.read(b)) > 0;) {
                    written.append(new String(b, 0, n, StandardCharsets.US_ASCII));
                }
            } catch (Exception e) {
                // the line closed
            }
        });
        // A daemon thread, so its blocked read does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // The server starts only after both links exist, so the adapter finds the port when the
        // application starts.
        server = TestServer.start(TestServer.text("wits.sbconf", "PORT", port), TestServer.text("Wits.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // These fields stay null when start returned early, for example through Assume, and the
        // after-class method still runs.
        if (server != null) {
            server.shutdownServer();
        }
        if (socat != null) {
            socat.destroy();
            // The wait is bounded, so a socat that does not exit cannot hang the teardown.
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }

    private static void send(String text) throws Exception {
        device.write(text.getBytes(StandardCharsets.US_ASCII));
        device.flush();
    }

    @Test
    public void eachRecordOfAPacketComesOutOnThePortOfItsType() throws Exception {
        // one packet in two pieces, cut inside a line
        send("&&\r\n0102 3\r\n0104 17\r\n0108 1234.5\r\n01");
        // The pause makes the two writes arrive as separate reads, so the adapter has to rejoin
        // "01" and "20120.7" into item 20 of record 01 with value 120.7.
        Thread.sleep(300);
        // Only Rec01 and Rec02 are checked, so the 0301 and 0299 lines must produce nothing on
        // those two ports.
        send("20120.7\r\n0121abc\r\n0301ignored\r\n0208 2000.25\r\n0299unknown item\r\n!!\r\n");

        Tuple rec1 = TestServer.next(server, "Rec01");
        assertEquals(3, rec1.getInt("STKNUM"));
        assertEquals(17, rec1.getInt("SEQID"));
        assertEquals(1234.5, rec1.getDouble("DEPTBITM"), 0);
        // From "0120120.7": record 01, item 20, value 120.7, stored as the int 120.
        assertEquals("the digits after the point are dropped", 120, rec1.getInt("RPMA"));
        // what the packet left empty (or could not be read) takes the configured null values
        assertEquals("null", rec1.getString("WELLID"));
        assertEquals(-999, rec1.getInt("ACTCOD"));
        assertEquals(-999.25, rec1.getDouble("SPPA"), 0);
        assertEquals(-999.25, rec1.getDouble("HKLA"), 0);
        // the timestamp field of the configuration is set by its expression
        assertFalse(rec1.isNull("received"));

        // The packet had no 0204 line, so SEQID of record 02 takes the -999 null value while
        // DEPTMEAS comes from 0208.
        Tuple rec2 = TestServer.next(server, "Rec02");
        assertEquals(2000.25, rec2.getDouble("DEPTMEAS"), 0);
        assertEquals(-999, rec2.getInt("SEQID"));
    }

    @Test
    public void aPacketOpenedTwiceIsDroppedUpToTheSecondHeader() throws Exception {
        // The second "&&" discards the open packet that held SEQID 1, so only the values after it
        // reach the port.
        send("&&\r\n0104 1\r\n&&\r\n0104 2\r\n!!\r\n");
        assertEquals(2, TestServer.next(server, "Rec01").getInt("SEQID"));
        // A half-second dequeue that returns nothing shows that the dropped part made no tuple of
        // its own.
        assertTrue(server.getDequeuer("Rec01").dequeue(1, 500, TimeUnit.MILLISECONDS).isEmpty());
    }

    @Test
    public void theHeartbeatIsWrittenToTheLine() throws Exception {
        // The adapter writes the heartbeat unprompted, so the test polls every 100 ms for up to 5
        // s until the exact frame shows up in the collected text.
        long deadline = System.currentTimeMillis() + 5000;
        while (written.indexOf("&&\r\n0111-9999\r\n!!\r\n") < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(written.toString(), written.indexOf("&&\r\n0111-9999\r\n!!\r\n") >= 0);
    }
}
