/*
 * Starts two local JMX connectors, one open and one that requires a user name and password, finds
 * a port with no listener, and starts Control.sbapp with the three ports. Each test drives its own
 * controls through command(), which sends one command and waits for the matching status tuple. The
 * two tests use separate streams, so they share no connection state and can run in either order.
 */
package com.melnodor.sb.adapter.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMX Control: connect, state and disconnect commands against connectors on this machine.
 */
public class JMXControlTest {
    private static JmxServer open;
    private static JmxServer secured;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        open = new JmxServer(null, null);
        secured = new JmxServer("monitor", "s3cret");
        int refused;
        // Port 0 asks the system for a free port; closing the socket at once leaves that port with
        // no listener, so a connect there is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        server = TestApp.start(JMXControlTest.class, "Control.sbapp", open.port, secured.port, refused);
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null when TestApp.start threw, so only a started server is shut down; the
        // connectors are closed after it.
        if (server != null) {
            server.shutdownServer();
        }
        open.close();
        secured.close();
    }

    /**
     * Sends a tuple with only command set and takes the next status tuple. The echoed inputTuple
     * ties that status to the command just sent.
     */
    static Tuple command(Enqueuer in, Dequeuer status, String command) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setString("command", command);
        in.enqueue(t);
        Tuple out = status.dequeue(1).get(0);
        assertEquals(command, out.getTuple("inputTuple").getString("command"));
        return out;
    }

    @Test
    public void connectStateAndDisconnect() throws Exception {
        Enqueuer in = server.getEnqueuer("CtlIn");
        Dequeuer status = server.getDequeuer("CtlStatus");

        Tuple s = command(in, status, "getConnectionState");
        assertEquals("Connection State", s.getString("status"));
        assertEquals("Connection is closed", s.getString("message"));

        s = command(in, status, "connect");
        assertEquals("Connected", s.getString("status"));
        // The control connects to the loopback address and the open connector's port.
        assertEquals("127.0.0.1", s.getString("host"));
        assertEquals(open.port, s.getInt("port"));
        // commands ignore case
        assertEquals("A connection is already established", command(in, status, "CONNECT").getString("message"));
        assertEquals("Is connected to JMX server", command(in, status, "getConnectionState").getString("message"));

        assertEquals("Disconnected", command(in, status, "disconnect").getString("status"));
        assertEquals("Connection is closed", command(in, status, "getConnectionState").getString("message"));
    }

    @Test
    public void credentialsRefusedPortsAndUnknownCommands() throws Exception {
        // the secured connector admits only the control that sends its user name and password
        assertEquals("Connected", command(server.getEnqueuer("SecureIn"), server.getDequeuer("SecureStatus"), "connect")
                .getString("status"));

        Enqueuer in = server.getEnqueuer("RefusedIn");
        Dequeuer status = server.getDequeuer("RefusedStatus");
        Tuple s = command(in, status, "connect");
        assertEquals("Error", s.getString("status"));
        // Only the presence of a failure message is checked, not its wording.
        assertTrue(s.getString("message"), !s.isNull("message"));
        assertEquals("Connection is closed", command(in, status, "getConnectionState").getString("message"));

        // A command outside connect, disconnect and getConnectionState gives an input error rather
        // than a connection error.
        s = command(in, status, "reboot");
        assertEquals("Input Error", s.getString("status"));
        assertEquals("Please enter valid commands like connect, disconnect or getconnectionstate", s.getString("message"));
    }
}
