/*
 * Probes once whether this JVM can open an SCTP channel, and from that picks which statuses to
 * wait for. With SCTP, the client reports a completed capabilities exchange and the server reports
 * a connected client. Without it, the server reports a listen error and the client a connect
 * error.
 */
package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Diameter client and server over SCTP on this machine. Where the kernel has no SCTP, both say so: the
 * server cannot listen and the client cannot connect.
 */
public class SctpTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start(TestServer.text("sctp.sbconf", "SCTP", TestServer.freePort()),
                TestServer.text("Sctp.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    private static boolean sctpAvailable() {
        try {
            // An UnsatisfiedLinkError is an Error and not an Exception, which is why it is caught
            // separately. It is thrown when the native SCTP support cannot be loaded.
            com.sun.nio.sctp.SctpChannel.open().close();
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            return false;
        }
    }

    @Test
    public void clientAndServerExchangeCapabilitiesOverSctp() throws Exception {
        if (sctpAvailable()) {
            TestServer.awaitStatus(server, "ClientStatus", "Capabilities-Exchange Complete");
            TestServer.awaitStatus(server, "ServerStatus", "Client Connected");
        } else {
            Tuple listen = TestServer.awaitStatus(server, "ServerStatus", "Listen Error");
            assertTrue(listen.toString(), TestServer.info(listen, "Error").startsWith("Failed to setup listener"));
            TestServer.awaitStatus(server, "ClientStatus", "Connect Error");
        }
    }
}
