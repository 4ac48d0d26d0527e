package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSON reader in client mode against a listener of the test, and the JSON writer answering on
 * that connection.
 */
public class JSONSocketClientTest {
    private static SBServerManager server;
    private static ServerSocket listener;

    @BeforeClass
    public static void start() throws Exception {
        listener = new ServerSocket(0);
        listener.setSoTimeout(10000);
        server = TestApp.start(JSONSocketClientTest.class, "JSONClient.sbapp", listener.getLocalPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
        listener.close();
    }

    @Test
    public void jsonValuesBecomeTuplesAndRepliesAreJSON() throws Exception {
        Dequeuer received = server.getDequeuer("Received");
        Enqueuer reply = server.getEnqueuer("Reply");
        try (Socket socket = listener.accept()) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            // a value that is no JSON is dropped and the next one is read
            out.write("{\"sym\":\"IBM\",\"n\":1}\n{bad\n{\"sym\":\"SAP\",\"n\":2}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            List<Tuple> got = received.dequeue(2);
            assertEquals(2, got.size());
            assertEquals("IBM", got.get(0).getString("sym"));
            assertEquals(2, got.get(1).getInt("n"));

            reply.enqueue(CSVSocketEchoTest.replyTuple(reply, "ORCL", 5, got.get(0).getString("SocketIdentifier")));
            assertEquals("{\"sym\":\"ORCL\",\"n\":5}", in.readLine());
        }
    }
}
