/*
 * Starts one embedded server for the class and loads two one-box applications into it with app().
 * Naming the interface "lo" must fail with the reader's initialization message, and a single space
 * must load.
 */
package com.melnodor.sb.adapter.ip.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TCP reader in an application without the native packet reader libippacketreader (which the tree does not hold):
 * naming a capture interface fails typecheck, saying the reader is not initialized; no interface is not checked.
 */
public class TCPReaderTest {
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    /**
     * Returns a modify document that adds the Payloads output stream and a PayloadReader java box
     * whose port 1 feeds it. The interface is pasted into an attribute unescaped, so it must hold
     * no quote or angle bracket.
     */
    private static String app(String networkInterface) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add><output-stream name=\"Payloads\"/>"
                + "<box name=\"Reader\" type=\"java\"><output port=\"1\" stream=\"Payloads\"/>"
                + "<param name=\"javaclass\" value=\"" + PayloadReader.class.getName() + "\"/>"
                + "<param name=\"networkInterface\" value=\"" + networkInterface + "\"/></box></add></modify>";
    }

    @Test
    public void withoutTheNativeReaderAnInterfaceCannotBeChecked() throws Exception {
        try {
            server.loadAppString(app("lo"), "named");
            // fail() throws an AssertionError, which the StreamBaseException catch does not take,
            // so a load that succeeds ends the test.
            fail("loaded");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            // The expected text may sit on any cause, so every message in the chain is joined, one
            // per line, before the search.
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains("IPPacketReader has not been successfully initialized, "));
        }
        // No exception here is the pass condition; the container name differs from the failed one.
        server.loadAppString(app(" "), "blank");
    }
}
