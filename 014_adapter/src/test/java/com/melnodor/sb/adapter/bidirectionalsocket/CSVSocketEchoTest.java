/*
 * Starts the CSVEcho application once in an embedded server, on a free port, and shares that
 * server between both tests. The test connects as a client to the CSV reader running in server
 * mode. Lines it sends should arrive on Received with the SocketIdentifier of the connection.
 * Tuples enqueued on Reply should be written back as CSV lines to the connection whose identifier
 * they carry. The replyTuple helper is also used by JSONSocketClientTest.
 */
package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSV reader in server mode, and the CSV writer answering on the reader's connections.
 */
public class CSVSocketEchoTest {
    private static SBServerManager server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // The port is found by binding and then releasing a socket, and it replaces @PORT0@ in the
        // application text.
        port = TestApp.freeTcpPort();
        server = TestApp.start(CSVSocketEchoTest.class, "CSVEcho.sbapp", port);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void linesBecomeTuplesAndRepliesGoBackToTheirConnection() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        Dequeuer received = server.getDequeuer("Received");
        Enqueuer reply = server.getEnqueuer("Reply");
        // The reader has to report Started before the test opens its connection.
        assertEquals("Started", status.dequeue(1).get(0).getString("action"));

        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 10-second read timeout makes readLine fail instead of blocking forever when no
            // reply comes.
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            // an empty line and a record with a bad number are dropped; a record split across writes is joined
            out.write("IBM,1\n\nOR".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause makes it likely that the first write is read on its own, which leaves "OR"
            // as an unfinished record that the second write has to complete.
            Thread.sleep(200);
            out.write("CL,x\nSAP,3\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Four lines are sent: "IBM,1", an empty line, "ORCL,x" and "SAP,3". Only the first
            // and the last may produce tuples.
            List<Tuple> got = received.dequeue(2);
            assertEquals(2, got.size());
            assertEquals("IBM", got.get(0).getString("sym"));
            assertEquals(1, got.get(0).getInt("n"));
            assertEquals("SAP", got.get(1).getString("sym"));
            // Both records came over one connection, so they must carry the same non-empty
            // identifier.
            String id = got.get(0).getString("SocketIdentifier");
            assertEquals(id, got.get(1).getString("SocketIdentifier"));
            assertFalse(id.isEmpty());
            assertEquals("Connected", status.dequeue(1).get(0).getString("action"));

            // a reply for a connection that does not exist goes nowhere
            reply.enqueue(replyTuple(reply, "NONE", 0, "nohost:1"));
            // If the "nohost:1" reply had been written to this socket, it would be the first line
            // read here instead of "IBM,42".
            reply.enqueue(replyTuple(reply, "IBM", 42, id));
            assertEquals("IBM,42", in.readLine());
        }
        // Leaving the try block closes the socket, and the reader then reports Disconnected.
        assertEquals("Disconnected", status.dequeue(1).get(0).getString("action"));
    }

    @Test
    public void aReplyFillingTheWriteBufferExactlyIsSent() throws Exception {
        Enqueuer reply = server.getEnqueuer("Reply");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            out.write("A,1\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The echoed record is used only to learn this connection's identifier.
            String id = server.getDequeuer("Received").dequeue(1).get(0).getString("SocketIdentifier");

            // the record and its line separator fill the default 10240-byte write buffer
            String sym = "x".repeat(10240 - ",42".length() - System.lineSeparator().length());
            reply.enqueue(replyTuple(reply, sym, 42, id));
            // The second reply shows that the writer still sends after a write that filled the
            // buffer exactly.
            reply.enqueue(replyTuple(reply, "IBM", 43, id));
            assertEquals(sym + ",42", in.readLine());
            assertEquals("IBM,43", in.readLine());
        }
    }

    /**
     * Builds a tuple of the Reply stream's schema. The id decides which connection the reply goes
     * to.
     */
    static Tuple replyTuple(Enqueuer reply, String sym, int n, String id) throws Exception {
        Tuple t = reply.getSchema().createTuple();
        t.setString("sym", sym);
        t.setInt("n", n);
        t.setString("SocketIdentifier", id);
        return t;
    }
}
