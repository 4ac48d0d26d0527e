/*
 * Starts the UDP application on a free UDP port, with a sender in unicast mode aimed at a receiver
 * on this machine. The sender and the receiver must each report Resuming and Connected before any
 * test runs. The tests check three cases: a tuple sent through ToSend arrives at the receiver, a
 * datagram from a socket outside the application is also received, and a tuple with no payload
 * gets an error status.
 */
package com.melnodor.sb.adapter.udp;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.bidirectionalsocket.TestApp;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDP sender and receiver in unicast mode on this machine.
 */
public class UDPTest {
    private static SBServerManager server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = TestApp.freeUdpPort();
        server = TestApp.start(UDPTest.class, "UDP.sbapp", port);
        // resumed() reports the start, the adapter's own thread the connection: in either order
        for (String stream : new String[] { "SenderStatus", "ReceiverStatus" }) {
            // A set, because the two statuses can come in either order.
            Set<String> actions = new HashSet<String>();
            for (Tuple t : server.getDequeuer(stream).dequeue(2)) {
                actions.add(t.getString("action"));
            }
            // The stream name serves as the message, showing which adapter failed to report.
            assertEquals(stream, new HashSet<String>(Arrays.asList("Resuming", "Connected")), actions);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void senderTuplesArriveAtTheReceiver() throws Exception {
        server.getEnqueuer("ToSend").enqueue(payload("hello"));
        Tuple got = server.getDequeuer("Received").dequeue(1).get(0);
        assertEquals("hello", got.getString("Payload"));
        // The datagram came from the sender on this machine, so its source is the loopback
        // address.
        assertEquals("127.0.0.1", got.getString("SenderIP"));
    }

    @Test
    public void datagramsOfOtherSendersAreReceived() throws Exception {
        // Bound to loopback on an ephemeral port, so the sender port can be compared.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] bytes = "from outside".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            Tuple got = server.getDequeuer("Received").dequeue(1).get(0);
            assertEquals("from outside", got.getString("Payload"));
            // SenderPort is the source port of the datagram, which here is the test socket's own
            // port.
            assertEquals(socket.getLocalPort(), got.getInt("SenderPort"));
        }
    }

    @Test
    public void aTupleWithoutPayloadIsReported() throws Exception {
        server.getEnqueuer("ToSend").enqueue(payload(null));
        Tuple status = server.getDequeuer("SenderStatus").dequeue(1).get(0);
        assertEquals("Error", status.getString("action"));
        // The tuple is not sent, and the error is reported on the sender's status stream instead.
        assertEquals("No payload was provided, this message was not sent.", status.getString("message"));
    }

    private static Tuple payload(String text) throws Exception {
        Enqueuer in = server.getEnqueuer("ToSend");
        Tuple t = in.getSchema().createTuple();
        // With a null text, setString is skipped and Payload stays unset in the new tuple.
        if (text != null) {
            t.setString("Payload", text);
        }
        return t;
    }
}
