/*
 * Runs the Morningstar feed application against a local FeedServer and checks what the adapter
 * sends and emits. The control helper enqueues command tuples on the Control stream, and the
 * status helper reads the Status stream until a wanted status appears. The feed server is fed
 * encoded messages, and the adapter's replies are read back as text lines. Each test builds its
 * server through TestApp.start and shuts it down in a finally block, so a failed assertion does
 * not leave an embedded server running. The last test also checks that bad properties stop the
 * application from loading, with their typecheck messages.
 */
package com.melnodor.sb.adapter.morningstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

/**
 * The Morningstar adapter against a loopback feed server: fail-over connect, messages routed by type to their
 * ports, commands sent to the server, disconnect; then the checks of its commands and properties.
 */
public class MorningstarAdapterTest {
    /**
     * These codes are passed to FeedServer.data before each field value, after the field id, as in
     * "1, DOUBLE, 101.5".
     */
    private static final int DOUBLE = 10, I64 = 5, LPSTR = 11;

    /**
     * Binds an ephemeral port and closes the socket again, so nothing listens on the returned
     * number and connecting to it fails.
     */
    private static int refusedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Fields left null by the caller are never set on the tuple, so the adapter sees them as null
     * rather than as zero or empty.
     */
    private static Tuple control(Enqueuer in, String command, String sub, Integer fieldId, Integer flag) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setString("Command", command);
        if (sub != null) {
            t.setString("SubCommand", sub);
        }
        if (fieldId != null) {
            t.setInt("FieldId", fieldId);
        }
        if (flag != null) {
            t.setInt("Flag", flag);
        }
        in.enqueue(t);
        return t;
    }

    /** Dequeues status tuples until one with the status comes. */
    private static Tuple status(Dequeuer status, String wanted) throws Exception {
        // Makes at most 20 dequeue calls, skipping empty batches. Each status that is not the
        // wanted one is consumed and lost, so callers must wait for statuses in the order the
        // adapter emits them.
        for (int i = 0; i < 20; ++i) {
            List<Tuple> got = status.dequeue(1);
            if (got.isEmpty()) {
                continue;
            }
            if (wanted.equals(got.get(0).getString("Status"))) {
                return got.get(0);
            }
        }
        throw new AssertionError("no status " + wanted);
    }

    @Test
    public void connectsWithFailOverRoutesMessagesAndSendsCommands() throws Exception {
        try (FeedServer feed = new FeedServer()) {
            // The host list names the refused port first and the feed server second, so "connect"
            // fails on the first entry and then fails over to the second.
            SBServerManager server = TestApp.start(MorningstarAdapterTest.class, "Feed.sbapp",
                    "127.0.0.1:" + refusedPort() + ";127.0.0.1:" + feed.port(), "user1");
            try {
                Enqueuer in = server.getEnqueuer("Control");
                Dequeuer status = server.getDequeuer("Status");
                control(in, "connect", null, null, null);
                // The refused first address must produce a "Connection Error" before the
                // "Connected" from the feed server.
                status(status, "Connection Error");
                status(status, "Connected");
                assertEquals("initialize user1", feed.next());
                assertEquals("admin 2", feed.next()); // no fraction-to-double conversion

                // Sends one uncompressed message holding fields 1 (DOUBLE 101.5) and 6 (I64 2500).
                // The adapter must route it to Trades and map the fields to Last and Volume.
                feed.write(FeedServer.data(1, 7, "IBM", 1, DOUBLE, 101.5, 6, I64, 2500L));
                Tuple trade = server.getDequeuer("Trades").dequeue(1).get(0);
                assertEquals("IBM", trade.getString("Symbol"));
                assertEquals(7, trade.getInt("ExchangeId"));
                assertEquals(101.5, trade.getDouble("Last"), 0);
                assertEquals(2500L, trade.getLong("Volume"));

                // Two messages share one compressed block: a quote with fields 2 and 3, and a
                // static message with field 1 as a string. Each must be unpacked and routed to its
                // own port.
                feed.write(FeedServer.compressedBlock(FeedServer.data(2, 7, "MSFT", 2, DOUBLE, 30.25, 3, DOUBLE, 30.5),
                        FeedServer.data(6, 7, "MSFT", 1, LPSTR, "Microsoft")));
                Tuple quote = server.getDequeuer("Quotes").dequeue(1).get(0);
                assertEquals("MSFT", quote.getString("Symbol"));
                // Field 3, whose value is 30.5, is the one that must surface as Ask.
                assertEquals(30.5, quote.getDouble("Ask"), 0);
                // static messages name their fields from the dictionary's static entries
                assertEquals("Microsoft", server.getDequeuer("Statics").dequeue(1).get(0).getString("Name"));

                // The SubCommand text is forwarded to the server verbatim after "command".
                control(in, "sendcommand", "WATCH MSFT", null, null);
                assertEquals("command WATCH MSFT", feed.next("command"));
                // SetFlag sends its FieldId 3 and Flag 1 as the arguments of "function 5".
                control(in, "SetFlag", "market", 3, 1);
                assertEquals("function 5 3 1", feed.next("function 5"));
                // The Flag value of RequestDoubles becomes the admin argument. Here it is 1, where
                // the connect sent 2.
                control(in, "RequestDoubles", null, null, 1);
                assertEquals("admin 1", feed.next("admin"));

                control(in, "disconnect", null, null, null);
                assertEquals("function 3", feed.next("function 3")); // the API shut down
                status(status, "Connection Closed");
            } finally {
                server.shutdownServer();
            }
        }
    }

    @Test
    public void connectsAgainWhenTheServerClosesTheConnection() throws Exception {
        try (FeedServer feed = new FeedServer()) {
            // Only the feed server is listed, so any reconnect must come back to it.
            SBServerManager server = TestApp.start(MorningstarAdapterTest.class, "Feed.sbapp", "127.0.0.1:" + feed.port(), "user1");
            try {
                control(server.getEnqueuer("Control"), "connect", null, null, null);
                assertEquals("initialize user1", feed.next());
                // After the server drops the connection, the adapter must log in again without a
                // new connect command.
                feed.drop();
                assertEquals("initialize user1", feed.next("initialize"));
            } finally {
                server.shutdownServer();
            }
        }
    }

    @Test
    public void commandsAndPropertiesAreChecked() throws Exception {
        // Nothing listens on the single address, so the adapter stays disconnected.
        SBServerManager server = TestApp.start(MorningstarAdapterTest.class, "Feed.sbapp",
                "127.0.0.1:" + refusedPort(), "user1");
        try {
            Enqueuer in = server.getEnqueuer("Control");
            Dequeuer status = server.getDequeuer("Status");
            // A sendcommand before any connect must be refused with a Command Error status.
            control(in, "sendcommand", "WATCH IBM", null, null);
            Tuple t = status(status, "Command Error");
            // The reason is carried in the Value of the first entry of the Info list.
            assertEquals("Received request while disconnected", ((Tuple) t.getList("Info").get(0)).getString("Value"));
        } finally {
            server.shutdownServer();
        }
        String app = TestApp.text(MorningstarAdapterTest.class, "Feed.sbapp", "localhost", "u");
        // A host without ":port" must fail the typecheck.
        assertTrue(TestApp.typecheckError(app), TestApp.typecheckError(app).contains("Could not find port number"));
        // 99999 is above the largest TCP port, 65535, so the port check must reject it.
        app = TestApp.text(MorningstarAdapterTest.class, "Feed.sbapp", "localhost:99999", "u");
        assertTrue(TestApp.typecheckError(app).contains("port number must be"));
        // The replace only takes effect if Feed.sbapp contains exactly this ReconnectInterval
        // parameter text. If the text is absent, the application keeps its interval of 1 and the
        // assertion fails.
        app = TestApp.text(MorningstarAdapterTest.class, "Feed.sbapp", "localhost:1", "u")
                .replace("name=\"ReconnectInterval\" value=\"1\"", "name=\"ReconnectInterval\" value=\"0\"");
        assertTrue(TestApp.typecheckError(app).contains("Reconnect interval must be greater"));
    }
}
