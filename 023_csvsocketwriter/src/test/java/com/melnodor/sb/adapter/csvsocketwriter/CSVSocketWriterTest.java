/*
 * Runs CSVSocketWriter inside an embedded server loaded from an application resource whose port
 * placeholders are filled in at class start. In that app one writer connects as a client to this
 * test's listener, and another listens on serverPort for the test's sockets. The tests check the
 * CSV lines received, that bad properties make the load fail with the given messages, and that
 * main sends 60 sample lines to a given host and port. After the class, the server is shut down
 * and the listener closed.
 */
package com.melnodor.sb.adapter.csvsocketwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CSV Socket Writer as a client and as a server, its refused properties, and its main().
 */
public class CSVSocketWriterTest {
    private static SBServerManager server;
    private static ServerSocket listener;
    private static int serverPort;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port; the 10 s accept timeout makes a writer that never connects
        // fail the test instead of hanging it.
        listener = new ServerSocket(0);
        listener.setSoTimeout(10000);
        // This socket only finds a free port and is closed before the app is loaded, so the writer
        // in server mode can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            serverPort = s.getLocalPort();
        }
        String app;
        try (InputStream in = CSVSocketWriterTest.class.getResourceAsStream("CSVSocketWriter.sbapp")) {
            // @PORT0@ is where the client writer connects and @PORT1@ is where the server writer
            // listens.
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("@PORT0@", Integer.toString(listener.getLocalPort()))
                    .replace("@PORT1@", Integer.toString(serverPort));
        }
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(app, "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
        listener.close();
    }

    @Test
    public void clientWritesTuplesAsCSVLines() throws Exception {
        // Waits for the client writer's connection to the listener.
        try (Socket socket = listener.accept()) {
            BufferedReader in = reader(socket);
            // the writer keeps the socket once it is connected
            Thread.sleep(300);
            Enqueuer toServer = server.getEnqueuer("ToServer");
            Tuple t = toServer.getSchema().createTuple();
            t.setString("sym", "IBM, Inc.");
            t.setInt("n", 1);
            toServer.enqueue(t);
            t = toServer.getSchema().createTuple();
            t.setString("sym", "SAP");
            toServer.enqueue(t);
            // Traced: the comma in "IBM, Inc." makes the field quoted; n is left unset in the
            // second tuple, so it is written as "null".
            assertEquals("\"IBM, Inc.\",1", in.readLine());
            assertEquals("SAP,null", in.readLine());
        }
    }

    @Test
    public void serverWritesToTheClientItsFieldsNameOrToAll() throws Exception {
        // connect retries, because the server writer may not be listening yet.
        try (Socket a = connect(); Socket b = connect()) {
            BufferedReader inA = reader(a);
            BufferedReader inB = reader(b);
            // the listener takes the connections on its own thread
            Thread.sleep(500);
            Enqueuer toClients = server.getEnqueuer("ToClients");
            Tuple t = toClients.getSchema().createTuple();
            t.setString("sym", "onlyB");
            t.setString("host", "127.0.0.1");
            // host and port name client B by its local port, so only B gets "onlyB"; the next
            // tuple names no client and reaches both.
            t.setInt("port", b.getLocalPort());
            toClients.enqueue(t);
            t = toClients.getSchema().createTuple();
            t.setString("sym", "all");
            toClients.enqueue(t);
            assertEquals("onlyB", inB.readLine());
            assertEquals("all", inB.readLine());
            assertEquals("all", inA.readLine());
        }
    }

    @Test
    public void badPropertiesAreRefused() throws Exception {
        // Each case loads an app with the given parameters and expects the message somewhere in
        // the exception's cause chain.
        assertRefused("Invalid port number: 0", "<param name='Port' value='0'/><param name='FlushInterval' value='1'/>");
        // the descriptor's choices refuse it before the writer's own typecheck
        assertRefused("Invalid enumeration value for property StringQuoteOption; got 'sometimes'",
                "<param name='Port' value='1024'/><param name='FlushInterval' value='1'/>"
                        + "<param name='StringQuoteOption' value='sometimes'/>");
        assertRefused("Flush interval cannot be negative",
                "<param name='Port' value='1024'/><param name='FlushInterval' value='-1'/>");
    }

    @Test
    public void mainSendsSixtySampleTuples() throws Exception {
        try (ServerSocket demoListener = new ServerSocket(0)) {
            demoListener.setSoTimeout(10000);
            // main gets the host, the demo listener's port and "0" as its arguments.
            Thread demo = new Thread(() -> CSVSocketWriter.main(
                    new String[] { "127.0.0.1", Integer.toString(demoListener.getLocalPort()), "0" }));
            demo.start();
            try (Socket socket = demoListener.accept()) {
                BufferedReader in = reader(socket);
                for (int i = 0; i < 60; ++i) {
                    String line = in.readLine();
                    // Only the fixed sample values at the end of each line are checked; the
                    // leading fields are not.
                    assertTrue(line, line.endsWith(",1234,1.23,This is a string,true"));
                }
            }
            // The join is bounded, so a main that does not return cannot stall the test for more
            // than 30 s.
            demo.join(30000);
        }
    }

    /**
     * Builds a modify document that adds one stream and a Java box with the other required
     * parameters fixed, then appends the parameters under test. It loads the document as "refused"
     * and gathers the message of the exception and of each cause, so a message deep in the chain
     * is still found. A load that succeeds fails the test.
     */
    private static void assertRefused(String message, String params) throws Exception {
        String app = "<modify version='1'><add><stream name='In'><schema><field name='sym' type='string'/></schema></stream>"
                + "<box name='W' type='java'><input port='1' stream='In'/>"
                + "<param name='javaclass' value='com.melnodor.sb.adapter.csvsocketwriter.CSVSocketWriter'/>"
                + "<param name='ServerMode' value='false'/><param name='Period' value='1'/>"
                + "<param name='FieldDelimiter' value=','/><param name='StringQuoteCharacter' value='&quot;'/>"
                + "<param name='NullValueRepresentation' value='null'/><param name='ThrottleErrorMessages' value='false'/>"
                + params + "</box></add></modify>";
        try {
            server.loadAppString(app, "refused");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.indexOf(message) >= 0);
            return;
        }
        fail("loaded: " + params);
    }

    private static Socket connect() throws Exception {
        // Up to 51 attempts 100 ms apart, about 5 s, before the last ConnectException is thrown.
        for (int i = 0;; ++i) {
            try {
                return new Socket("127.0.0.1", serverPort);
            } catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        // The 10 s read timeout makes readLine throw when a line never arrives, instead of
        // hanging.
        socket.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }
}
