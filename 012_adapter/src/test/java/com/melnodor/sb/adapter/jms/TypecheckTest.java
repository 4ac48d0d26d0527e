/*
 * Checks that the embedded server refuses to load an application whose one Java operator is set up
 * wrongly, and that the refusal names the problem. Each test passes an operator class, its
 * parameters and the expected text to assertRefused. That method wraps them in a one-box
 * application fed by a string stream, starts it through TestServer.start and expects a
 * StreamBaseException.
 */
package com.melnodor.sb.adapter.jms;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;

import org.junit.Test;

/**
 * Applications whose JMS adapters are set up wrong fail to load, saying what is wrong.
 */
public class TypecheckTest {
    private static void assertRefused(String javaclass, String params, String expected) throws Exception {
        String app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>"
                + "<stream name=\"In\"><schema><field name=\"command\" type=\"string\"/></schema></stream>"
                + "<box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<param name=\"javaclass\" value=\"" + javaclass + "\"/>" + params + "</box></add></modify>";
        // If the load succeeds, the server is shut down before the test fails, so a wrongly
        // accepted application leaves no server running.
        try {
            SBServerManager server = TestServer.start(null, app);
            server.shutdownServer();
            fail("loaded: " + javaclass);
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            // The expected text may sit in any cause, not only in the top exception, so every
            // message down the chain is joined, one per line. The joined text also serves as the
            // failure message.
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains(expected));
        }
    }

    @Test
    public void legacyWriterNeedsAConfigurationFile() throws Exception {
        assertRefused("com.melnodor.sb.adapter.jms.dequeue.JMSWriter", "<param name=\"ConfigFile\" value=\"\"/>",
                "Configuration File property must be specified");
    }

    @Test
    public void jms2OperatorsNeedTheJMSAdapterConfiguration() throws Exception {
        assertRefused("com.melnodor.sb.adapter.jms2.JMSConnect", "<param name=\"serverName\" value=\"amq\"/>",
                "Could not find JMS adapter configuration");
    }
}
