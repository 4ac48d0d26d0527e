/*
 * Checks a CSV socket reader application in both of its roles over loopback. For client mode the
 * test owns a listening socket whose port is handed to the application and accepts the reader's
 * connection; for server mode it picks a free port, hands that over too and connects to the
 * reader. The server and listener are shared by all tests, containers start and stop around each
 * test, and the after-hook drains the client reader's connections so each test accepts a fresh
 * one.
 */
package com.melnodor.sb.adapter.csvreader;

import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Expecter;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV Socket Reader in CSVSocketReader.sbapp against loopback peers: in client mode it connects to the test's
 * listener, in server mode the test connects to it.
 */
public class CSVSocketReaderTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    private static ServerSocket listener;
    private static int serverPort;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks any free port, the backlog is 5 and the socket is bound to loopback; the 10
        // second accept timeout makes a test fail instead of hanging when the reader never
        // connects.
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(10000);
        // The server-mode port is chosen before loading because the application is given it at
        // load time.
        serverPort = TestApps.freePort();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "CSVSocketReader.sbapp", dir.getRoot(), "default",
                "CLIENTPORT", listener.getLocalPort(), "SERVERPORT", serverPort);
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
        server.stopContainers();
        // drop the client reader's connections of this run, so the next test accepts its new one
        listener.setSoTimeout(300);
        try {
            while (true) {
                listener.accept().close();
            }
        } catch (SocketTimeoutException e) {
            listener.setSoTimeout(10000);
        }
    }

    private static void send(Socket socket, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Connects to the reader in server mode, which starts listening once its container has started. */
    private static Socket connect() throws Exception {
        // Tries 51 times, sleeping 100 ms after each failure but the last, so about 5 seconds in
        // all; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), serverPort);
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void clientModeReadsRecordsFromItsPeerAndDropsShortOnes() throws Exception {
        try (Socket peer = listener.accept()) {
            // SHORT has one field and yields no tuple, the quoted A,B stays one field and the
            // price 1 comes out as 1.0.
            send(peer, "IBM,10.5,3\nSHORT\n\"A,B\",1,2\n");
            new Expecter(server.getDequeuer("FromServer")).expect(ObjectArrayTupleMaker.MAKER,
                    new Object[] { "IBM", 10.5, 3 }, new Object[] { "A,B", 1.0, 2 });
        }
    }

    @Test
    public void serverModeReadsOneClientAtATime() throws Exception {
        Expecter fromClients = new Expecter(server.getDequeuer("FromClients"));
        try (Socket first = connect()) {
            send(first, "IBM,10.5,3\n");
            fromClients.expect(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5, 3 });
            try (Socket second = connect()) {
                send(second, "ORCL,2,1\n");
                // MaxConnectionCount is 1: the second client is read once the first has gone
                fromClients.expectNothing(600, TimeUnit.MILLISECONDS);
                // Closing the first client frees the only connection slot, and the line the second
                // client already sent is then read.
                first.close();
                fromClients.expect(ObjectArrayTupleMaker.MAKER, new Object[] { "ORCL", 2.0, 1 });
            }
        }
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Each case loads CSVSocketReaderOne.sbapp with one bad property and checks the typecheck
        // message.
        assertTrue(TestApps.loadFails(server, "CSVSocketReaderOne.sbapp", dir.getRoot(), "maxconn", "PARAMS",
                "<param name=\"ServerMode\" value=\"true\"/><param name=\"MaxConnectionCount\" value=\"0\"/>")
                .contains("Max Connection Count must be at least 1"));
        assertTrue(TestApps.loadFails(server, "CSVSocketReaderOne.sbapp", dir.getRoot(), "poll", "PARAMS",
                "<param name=\"PollPeriod\" value=\"0\"/>")
                .contains("Poll period property must be a positive value"));
        assertTrue(TestApps.loadFails(server, "CSVSocketReaderOne.sbapp", dir.getRoot(), "host", "PARAMS",
                "<param name=\"Hostname\" value=\"\"/>")
                .contains("Host Name property must be specified"));
    }
}
