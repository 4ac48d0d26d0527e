package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Diameter client and server of the folder, in one application, talking over loopback TCP.
 */
public class ClientServerTest {
    private static SBServerManager server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = TestServer.freePort();
        server = TestServer.start(TestServer.text("diameter.sbconf", "SERVER", port),
                TestServer.text("ClientServer.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    @Test
    public void capabilitiesAreExchanged() throws Exception {
        Tuple s = TestServer.awaitStatus(server, "ClientStatus", "Capabilities-Exchange Complete");
        assertEquals("2001", TestServer.info(s, "ResultCode"));
    }
}
