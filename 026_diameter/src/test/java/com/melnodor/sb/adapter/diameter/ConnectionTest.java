/*
 * Starts one embedded server for the class from connections.sbconf. WD, REFUSED and CTL each get a
 * free port, and BUSY gets the port of a ServerSocket that this class holds open. Each test
 * watches its own status streams (WdStatus, RefusedStatus, CtlServerStatus with ManualStatus,
 * BusyStatus), so the tests can share one server. command builds control tuples for the control
 * streams, and status reads the status field inside await predicates.
 */
package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connections of the Diameter client and server controllers over loopback TCP: the watchdog, reconnecting,
 * refused connections, the control commands of both, and a port already taken.
 */
public class ConnectionTest {
    private static ServerSocket busy;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick the port. The socket stays bound so that the BUSY server's
        // listen has to fail.
        busy = new ServerSocket(0);
        server = TestServer.start(TestServer.text("connections.sbconf", "WD", TestServer.freePort(), "REFUSED",
                TestServer.freePort(), "CTL", TestServer.freePort(), "BUSY", busy.getLocalPort()),
                TestServer.text("Connections.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // The socket is closed only after the server shuts down, so the port stays taken for the
        // whole run.
        busy.close();
    }

    private static void command(String stream, String command, String socketIdentifier, String host, Integer port)
            throws Exception {
        Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
        t.setString("command", command);
        // Fields that are not given stay null. port is set only together with host, and it must
        // then be non-null, or unboxing throws NullPointerException.
        if (socketIdentifier != null) {
            t.setString("socketIdentifier", socketIdentifier);
        }
        if (host != null) {
            t.setString("host", host);
            t.setInt("port", port);
        }
        server.getEnqueuer(stream).enqueue(t);
    }

    /**
     * Wraps the checked exception so that status can be called inside await predicates.
     */
    private static String status(Tuple t) {
        try {
            return t.getString("status");
        } catch (StreamBaseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void anUnansweredWatchdogEndsTheConnectionAndTheClientConnectsAgain() throws Exception {
        TestServer.awaitStatus(server, "WdStatus", "Capabilities-Exchange Complete");
        // the server's application takes the watchdog requests (and sends no answer)
        Tuple dw = TestServer.await(server, "WdServerIn", t -> true);
        assertEquals("Device-Watchdog", dw.getString("commandCode"));
        Tuple dwa = dw.getTuple("Base_Device_Watchdog");
        assertEquals("request", dwa.getString("receiveType"));
        assertEquals("wd.test", dwa.getTuple("requestMessage").getTuple("message").getString("Origin_Host"));
        assertEquals(2001L, dwa.getTuple("answerMessage").getTuple("message").getLong("Result_Code"));

        Tuple expired = TestServer.awaitStatus(server, "WdStatus", "Watchdog Timer expired");
        // The timer expires after three Device-Watchdog requests have been sent without an answer.
        assertEquals("3", TestServer.info(expired, "NumberOfDWRRequestsSent"));
        TestServer.awaitStatus(server, "WdStatus", "Disconnected");
        // After the drop, the client starts connecting again with RetryCount 0.
        assertEquals("0", TestServer.info(TestServer.awaitStatus(server, "WdStatus", "Connecting"), "RetryCount"));
        TestServer.awaitStatus(server, "WdStatus", "Connected");
        TestServer.awaitStatus(server, "WdStatus", "Capabilities-Exchange Complete");
    }

    @Test
    public void aRefusedClientTriesAgainUpToItsLimit() throws Exception {
        List<String> seen = new ArrayList<>();
        // The predicate records every status in order until Reconnect Failed, so seen holds the
        // whole sequence: two refused attempts and then giving up with RetryCount 2.
        Tuple last = TestServer.await(server, "RefusedStatus", t -> {
            seen.add(status(t));
            return "Reconnect Failed".equals(status(t));
        });
        assertEquals(List.of("Connecting", "Connect Error", "Connecting", "Connect Error", "Reconnect Failed"), seen);
        assertEquals("2", TestServer.info(last, "RetryCount"));
        assertEquals("The maximum number of reconnect attempts has been reached", TestServer.info(last, "Error"));
    }

    @Test
    public void controllersConnectDisconnectStopAndStartOnCommand() throws Exception {
        // The Manual client connects only on the connect command.
        TestServer.awaitStatus(server, "CtlServerStatus", "Listening");
        command("ManualCtlIn", "connect", null, null, null);
        TestServer.awaitStatus(server, "ManualStatus", "Capabilities-Exchange Complete");
        String socket = TestServer.info(TestServer.awaitStatus(server, "CtlServerStatus", "Client Connected"),
                "SocketIdentifier");

        // the server drops the client: a client that does not reconnect by itself stays disconnected
        command("CtlServerCtlIn", "disconnectclient", socket, null, null);
        TestServer.awaitStatus(server, "ManualStatus", "Disconnected");
        // An unknown socket identifier gives a Disconnect Error instead of dropping anyone.
        command("CtlServerCtlIn", "disconnectclient", "no-such-socket", null, null);
        assertEquals("Unable to locate a client for socket identifier",
                TestServer.info(TestServer.awaitStatus(server, "CtlServerStatus", "Disconnect Error"), "Error"));

        // the server listens again on a port the system picks, and the client is told where
        command("CtlServerCtlIn", "stop", null, null, null);
        TestServer.awaitStatus(server, "CtlServerStatus", "Listen Stopped");
        // Port 0 lets the system choose. The real port is read from the Listening status and
        // passed to the client's connect.
        command("CtlServerCtlIn", "start", null, "127.0.0.1", 0);
        int port = Integer.parseInt(TestServer.info(TestServer.awaitStatus(server, "CtlServerStatus", "Listening"), "Port"));
        assertTrue(port > 0);
        command("ManualCtlIn", "connect", null, "127.0.0.1", port);
        assertEquals("" + port, TestServer.info(TestServer.awaitStatus(server, "ManualStatus", "Connected"), "Port"));
        TestServer.awaitStatus(server, "ManualStatus", "Capabilities-Exchange Complete");

        // a graceful disconnect asks the server first (DPR, DPA)
        command("ManualCtlIn", "gracefuldisconnect", null, null, null);
        TestServer.awaitStatus(server, "ManualStatus", "Disconnected");
        // An unknown command to the server controller gives a Control Error that names it.
        command("CtlServerCtlIn", "jump", null, null, null);
        assertEquals("jump", TestServer.info(TestServer.awaitStatus(server, "CtlServerStatus", "Control Error"), "Command"));
    }

    @Test
    public void aServerWhosePortIsTakenSaysSo() throws Exception {
        // Listen Error reports the taken port, and Listen Stopped follows it.
        Tuple s = TestServer.awaitStatus(server, "BusyStatus", "Listen Error");
        assertEquals("" + busy.getLocalPort(), TestServer.info(s, "Port"));
        TestServer.awaitStatus(server, "BusyStatus", "Listen Stopped");
    }
}
