/*
 * Runs two main() methods of the adapter package as tests. The first is the input adapter's
 * harness against an ItchServer on port 9011, checking the login and subscription it sends. The
 * second is MessageBase's self-test, checking its printed output and that it writes nothing to
 * standard error.
 */
package com.melnodor.sb.adapter.hotspotitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.hotspotitch.messages.MessageBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;

import org.junit.Assume;
import org.junit.Test;

/**
 * The folder's main()s: the adapter's debug harness against an ITCH server on localhost:9011, and the message
 * self-tests.
 */
public class MainProgramsTest {
    @Test
    public void theHarnessLogsInAndSubscribesToAll() throws Exception {
        ItchServer itch;
        try {
            // The harness connects to port 9011, so this port is fixed; if the port is already
            // bound, the test is skipped instead of failing.
            itch = new ItchServer(9011, "PASSWORD_PLACEHOLDER");
        } catch (BindException e) {
            Assume.assumeNoException("port 9011 is taken", e);
            return;
        }
        try (ItchServer s = itch) {
            // A daemon thread, so a harness that keeps running does not hold up the JVM after the
            // test returns and the server is closed.
            Thread main = new Thread(() -> HotspotItchInputAdapter.main(new String[0]), "harness");
            main.setDaemon(true);
            main.start();
            assertEquals("L example-user", s.nextRequest());
            assertEquals("A ALL    ", s.nextRequest());
        }
    }

    @Test
    public void messagesRoundTrip() throws IOException {
        // System.out and System.err are swapped for buffers around the call and restored in
        // finally, even if main throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(errors, true));
            MessageBase.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("", errors.toString());
        // e.g. the login accepted message: 'A', a sequence number of 10 and a newline
        assertTrue(printed.toString(), printed.toString().contains("0000    41 20 20 20 20 20 20 20 20 20 31 0A"));
    }
}
