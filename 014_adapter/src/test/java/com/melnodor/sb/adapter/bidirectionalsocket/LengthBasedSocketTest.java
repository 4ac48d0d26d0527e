/*
 * Starts the LengthBased application on a free port. A length-based writer listens there, and a
 * length-based reader in the same application connects to it as a client. The test connects as a
 * second client. One tuple enqueued on Send is checked twice: as raw bytes on the test's socket,
 * and as decoded by the reader.
 */
package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Length-based writer in server mode on its own connections, read by the test and by a
 * length-based reader in client mode.
 */
public class LengthBasedSocketTest {
    private static SBServerManager server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = TestApp.freeTcpPort();
        server = TestApp.start(LengthBasedSocketTest.class, "LengthBased.sbapp", port);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void tuplesAreWrittenWithALengthPrefixToEveryConnection() throws Exception {
        assertEquals("Started", server.getDequeuer("WriterStatus").dequeue(1).get(0).getString("action"));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // the test's connection and the reader's
            List<String> actions = new ArrayList<String>();
            // One Connected status for each of the two connections, in either order.
            for (Tuple t : server.getDequeuer("WriterStatus").dequeue(2)) {
                actions.add(t.getString("action"));
            }
            assertEquals(List.of("Connected", "Connected"), actions);

            Enqueuer send = server.getEnqueuer("Send");
            Tuple t = send.getSchema().createTuple();
            t.setString("Data", "hello");
            send.enqueue(t);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            // readInt takes a four-byte big-endian length, which for "hello" is 5. readFully then
            // reads exactly that many bytes.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            assertEquals("hello", new String(data, StandardCharsets.UTF_8));

            Tuple got = server.getDequeuer("Received").dequeue(1).get(0);
            assertEquals("hello", got.getString("Data"));
            // ReadLength is the byte count of the data that was read.
            assertEquals(5, got.getInt("ReadLength"));
        }
    }
}
