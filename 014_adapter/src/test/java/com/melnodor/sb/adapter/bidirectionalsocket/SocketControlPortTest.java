/*
 * Uses a listener on an ephemeral port as the application's Port, plus a second free port where
 * nothing listens. Commands enqueued on Control drive the reader in client mode, and each step is
 * checked against the next tuple on Status. The order is a refused connect, which retries once and
 * then gives up, followed by a connect to the listener and a disconnect.
 */
package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reader in client mode driven by its control port: a refused connection, then a connect and a
 * disconnect.
 */
public class SocketControlPortTest {
    private static SBServerManager server;
    private static ServerSocket listener;
    /**
     * This port was bound only briefly to find it and then released, so a connection to it is
     * expected to be refused.
     */
    private static int refusedPort;

    @BeforeClass
    public static void start() throws Exception {
        listener = new ServerSocket(0);
        listener.setSoTimeout(10000);
        refusedPort = TestApp.freeTcpPort();
        server = TestApp.start(SocketControlPortTest.class, "Control.sbapp", listener.getLocalPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
        listener.close();
    }

    @Test
    public void commandsConnectAndDisconnect() throws Exception {
        Enqueuer control = server.getEnqueuer("Control");
        Dequeuer status = server.getDequeuer("Status");

        // nobody listens: one failure, one retry (Reconnect Count 1), then it gives up
        control.enqueue(command(control, "CONNECT", refusedPort));
        assertEquals("Failed", status.dequeue(1).get(0).getString("action"));
        Tuple giveUp = status.dequeue(1).get(0);
        assertEquals("Failed", giveUp.getString("action"));
        // The give-up status carries the reconnect count, "1", as its object.
        assertEquals("1", giveUp.getString("object"));

        // no port in the command: the adapter's Port property
        control.enqueue(command(control, "CONNECT", 0));
        // The connection reaching this listener shows that Port 0 made the reader fall back to its
        // Port property.
        try (Socket socket = listener.accept()) {
            socket.setSoTimeout(10000);
            Tuple connected = status.dequeue(1).get(0);
            assertEquals("Connected", connected.getString("action"));
            // object names the connected address as host:port.
            assertEquals("127.0.0.1:" + listener.getLocalPort(), connected.getString("object"));

            control.enqueue(command(control, "DISCONNECT", 0));
            assertEquals("Disconnected", status.dequeue(1).get(0).getString("action"));
            // read returns -1 once the adapter has closed its end of the connection.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /**
     * A Port of 0 stands for no port in the command.
     */
    private static Tuple command(Enqueuer control, String command, int port) throws Exception {
        Tuple t = control.getSchema().createTuple();
        t.setString("Command", command);
        t.setInt("Port", port);
        return t;
    }
}
