/*
 * Takes two free ports: the first for the serialized tuple link and the second for the BLOB
 * reader. The serialized tuple writer connects as a client to the serialized tuple reader in the
 * same application, so the first test waits for the writer's Connected status before sending. The
 * second test connects to the BLOB port itself, with retries.
 */
package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serialized tuple writer in client mode sending to a serialized tuple reader in server mode, and
 * a BLOB reader taking the bytes the test sends.
 */
public class SerializedTupleAndBLOBSocketTest {
    private static SBServerManager server;
    private static int blobPort;

    @BeforeClass
    public static void start() throws Exception {
        int tuplePort = TestApp.freeTcpPort();
        blobPort = TestApp.freeTcpPort();
        server = TestApp.start(SerializedTupleAndBLOBSocketTest.class, "SerializedTupleBLOB.sbapp", tuplePort, blobPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void tuplesCrossTheSocketWhole() throws Exception {
        // the writer retries each second until the reader listens
        Tuple status;
        // Statuses other than Connected, such as failed attempts made before the reader was
        // listening, are skipped.
        do {
            status = server.getDequeuer("WriterStatus").dequeue(1).get(0);
        } while (!"Connected".equals(status.getString("action")));
        assertEquals("Connection", status.getString("type"));

        Enqueuer send = server.getEnqueuer("Send");
        Tuple t = send.getSchema().createTuple();
        t.setString("sym", "IBM");
        t.setInt("n", 7);
        send.enqueue(t);

        // The string and int fields arrive with the values they were sent with.
        Tuple got = server.getDequeuer("Received").dequeue(1).get(0);
        assertEquals("IBM", got.getString("sym"));
        assertEquals(7, got.getInt("n"));
    }

    @Test
    public void bytesBecomeABlob() throws Exception {
        // Includes 0 and 0xff, so both ends of the byte range have to pass through unchanged.
        byte[] bytes = { 0, 1, 2, (byte) 0xff };
        try (Socket socket = connect(blobPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
            Tuple got = server.getDequeuer("Blobs").dequeue(1).get(0);
            assertArrayEquals(bytes, got.getBlobBuffer("BlobField").copyBytes());
        }
    }

    /**
     * Tries to connect 51 times, 100 ms apart, for about 5 seconds in all. Only a ConnectException
     * is retried, and on the last attempt it is rethrown.
     */
    static Socket connect(int port) throws Exception {
        for (int i = 0;; ++i) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
