/*
 * Drives the feed adapter of Activ.sbapp against a ContentGatewayServer that the test starts,
 * publishing records through gateway.update and sending commands as tuples on the Commands stream.
 * Market data comes back on MarketData and command results on Info, which info scans for a given
 * command and tag. The gateway, the server and the subscriptions are shared by all tests, and a
 * subscription made in one test outlives it unless that test unsubscribes or clears it. start
 * waits for the adapter to connect before any test runs, and aRefusedConnectIsTriedAgain starts a
 * second server for a user the gateway does not know yet.
 */
package com.melnodor.sb.adapter.activfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activfinancial.contentplatform.contentgatewayapi.ContentGatewayServer;
import com.activfinancial.contentplatform.contentgatewayapi.common.FieldData;
import com.activfinancial.contentplatform.contentgatewayapi.consts.EventType;
import com.activfinancial.middleware.fieldtypes.Rational;
import com.activfinancial.middleware.fieldtypes.SInt;
import com.activfinancial.middleware.fieldtypes.TRational;
import com.activfinancial.middleware.fieldtypes.TextString;
import com.activfinancial.middleware.fieldtypes.UInt;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ActivFeed against the in-process ContentGateway stand-in: subscriptions by symbol and by pattern with their
 * initial records and later updates, unsubscribe and clear, queries of symbols, relationships and subscriptions,
 * and the commands and properties it refuses.
 */
public class ActivFeedTest {
    /**
     * Codes for the first and third arguments of gateway.update; the only other first argument
     * used is '%', for the record N set up in start.
     */
    private static final char LISTING = 1, NONE = 0;
    private static ContentGatewayServer gateway;
    private static SBServerManager server;

    /**
     * Builds a rational price with trends, plus an unsigned size; the text field is added only
     * when name is not null, so later updates can leave the name out.
     */
    private static FieldData quote(String bid, long size, String name) {
        FieldData d = new FieldData().set(1, new TRational(new Rational(bid), TRational.Trend.UP, TRational.Trend.NONE,
                TRational.Trend.DOWN)).set(4, new UInt(size));
        return name == null ? d : d.set(311, new TextString(name));
    }

    @BeforeClass
    public static void start() throws Exception {
        gateway = new ContentGatewayServer("ams://127.0.0.1/ContentGateway:Test");
        gateway.addUser("trader", "pw");
        // These records exist before the adapter starts, so a later subscription returns them as
        // its initial records.
        gateway.update(LISTING, "IBM.N", NONE, EventType.EVENT_TYPE_REFRESH, quote("101.5", 100, "IBM"));
        gateway.update(LISTING, "MSFT.Q", NONE, EventType.EVENT_TYPE_REFRESH, quote("30.25", 200, "Microsoft"));
        gateway.update('%', "N", NONE, EventType.EVENT_TYPE_REFRESH, new FieldData().set(456, new TextString("N"))
                .set(311, new TextString("NYSE")).set(671, new SInt(-300)).set(686, new SInt(60)));
        try (InputStream in = ActivFeedTest.class.getResourceAsStream("ServiceLocation.xml")) {
            // The resource is copied into the working directory, replacing any copy left by an
            // earlier run.
            Files.copy(in, new File("ServiceLocation.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // "trader" is the user added to the gateway above, so this connect is accepted.
        server = TestApp.start(ActivFeedTest.class, "Activ.sbapp", "trader");
        // subscriptions are made once the adapter has connected and made its pending ones
        for (int i = 0; i < 100 && gateway.clientCount() == 0; ++i) {
            Thread.sleep(50);
        }
        Thread.sleep(1000);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        gateway.close();
    }

    /**
     * Fills and enqueues one Commands tuple; commands such as unsub and clearsub pass null for the
     * arguments they do not use.
     */
    private static void command(String command, String symbol, String relationships, String tables) throws Exception {
        Tuple t = server.getEnqueuer("Commands").getSchema().createTuple();
        t.setString("command", command);
        t.setString("symbol", symbol);
        t.setString("relationships", relationships);
        t.setString("tables", tables);
        server.getEnqueuer("Commands").enqueue(t);
    }

    /** Info tuples until one of the command and tag. */
    private static Tuple info(String command, String tag) throws Exception {
        // Reads at most 40 times and skips tuples from other commands; a null tag matches any
        // Info1, and an empty dequeue still uses up one of the 40 tries.
        Dequeuer d = server.getDequeuer("Info");
        for (int i = 0; i < 40; ++i) {
            List<Tuple> got = d.dequeue(1);
            if (!got.isEmpty() && command.equals(got.get(0).getString("Command"))
                    && (tag == null || tag.equals(got.get(0).getString("Info1")))) {
                return got.get(0);
            }
        }
        throw new AssertionError("no info " + command + " " + tag);
    }

    private static Tuple data() throws Exception {
        // Tests rely on market data arriving in the order the gateway published it.
        return server.getDequeuer("MarketData").dequeue(1).get(0);
    }

    @Test
    public void subscriptionsGiveRecordsAndUpdates() throws Exception {
        command("subeq", "IBM.N", "NONE", "US_LISTING");
        Tuple t = data();
        assertEquals("IBM.N", t.getString("SYMBOL"));
        assertEquals(101.5, t.getDouble("BID"), 0);
        assertEquals(100L, t.getLong("TRADE_SIZE"));
        assertEquals("IBM", t.getString("NAME"));
        assertEquals("+", t.getString("BID_TICK"));

        // The update carries only the price, so the tuple shows the new BID of 102 and the event
        // type TRADE.
        gateway.update(LISTING, "IBM.N", NONE, EventType.EVENT_TYPE_TRADE, new FieldData().set(1,
                new TRational(new Rational("102"), TRational.Trend.UP, TRational.Trend.UP, TRational.Trend.UP)));
        t = data();
        assertEquals(102.0, t.getDouble("BID"), 0);
        assertEquals("TRADE", t.getString("UPDATE_EVENT_TYPE_NAME"));

        // The pattern MS* matches MSFT.Q but not IBM.N, so exactly one initial record is expected.
        command("submatch", "MS*", "NONE", "US_LISTING");
        assertEquals("MSFT.Q", data().getString("SYMBOL"));

        command("unsub", "IBM.N", null, null);
        gateway.update(LISTING, "IBM.N", NONE, EventType.EVENT_TYPE_TRADE, quote("103", 1, null));
        gateway.update(LISTING, "MSFT.Q", NONE, EventType.EVENT_TYPE_QUOTE, quote("31", 5, null));
        t = data(); // IBM.N is no longer subscribed
        assertEquals("MSFT.Q", t.getString("SYMBOL"));
        assertEquals(31.0, t.getDouble("BID"), 0);

        command("clearsub", null, null, null);
        // Waiting for the Info tuple of clearsub makes sure it is handled before the next update
        // is published, so one second with no data shows MSFT.Q is no longer subscribed.
        info("processTuple", "clearsub");
        gateway.update(LISTING, "MSFT.Q", NONE, EventType.EVENT_TYPE_QUOTE, quote("32", 5, null));
        assertTrue(server.getDequeuer("MarketData").dequeue(1, 1, java.util.concurrent.TimeUnit.SECONDS).isEmpty());
    }

    @Test
    public void aPatternSubscriptionCanBeCancelled() throws Exception {
        command("submatch", "IB*", "NONE", "US_LISTING");
        assertEquals("IBM.N", data().getString("SYMBOL"));
        command("unsub", "IB*", null, null);
        // The result of an unsubscribe arrives under command "subscribe", with tag "unsubscribe"
        // and Done true.
        assertTrue(info("subscribe", "unsubscribe").getBoolean("Done"));
        gateway.update(LISTING, "IBM.N", NONE, EventType.EVENT_TYPE_TRADE, quote("104", 1, null));
        assertTrue(server.getDequeuer("MarketData").dequeue(1, 1, java.util.concurrent.TimeUnit.SECONDS).isEmpty());
    }

    @Test
    public void queriesAndRefusedCommands() throws Exception {
        // "Micro" is part of MSFT.Q's name "Microsoft" and not of its symbol.
        command("listmatch", "Micro", null, null);
        assertEquals("MSFT.Q", info("listMatchingSymbols", "symbol").getString("Info2"));
        command("listrels", null, null, null);
        // The tag expected is "NONE", written as the suffix of RELATIONSHIP_ID_NONE.
        info("listRelationships", "RELATIONSHIP_ID_NONE".substring("RELATIONSHIP_ID_".length()));
        // An unknown relationship name makes the subscription fail, reported with Done false.
        command("subeq", "IBM.N", "NOSUCH", "US_LISTING");
        assertEquals(false, info("subscribe", "allSubscriptions").getBoolean("Done"));
        command("jump", null, null, null);
        assertEquals(false, info("processTuple", "jump").getBoolean("Done"));

        // An empty value for @PARAM0@ leaves the user id blank, which typecheck must refuse.
        String app = TestApp.text(ActivFeedTest.class, "Activ.sbapp", "");
        assertTrue(TestApp.typecheckError(app), TestApp.typecheckError(app).contains("You must supply a User ID"));
    }

    @Test
    public void aRefusedConnectIsTriedAgain() throws Exception {
        // The client count before the second server starts is the baseline that a successful later
        // connect must raise by one.
        int before = gateway.clientCount();
        SBServerManager late = TestApp.start(ActivFeedTest.class, "Activ.sbapp", "late");
        try {
            // the first connect ends, after its retries, while the user is still unknown
            Tuple t;
            do {
                t = late.getDequeuer("Info").dequeue(1).get(0);
            } while (!"active.connect".equals(t.getString("Info1")) || t.getString("Info2").startsWith("retry"));
            gateway.addUser("late", "pw");
            // Waits up to 400 × 50 ms = 20 s for the adapter's next attempt to connect as the new
            // user.
            for (int i = 0; i < 400 && gateway.clientCount() == before; ++i) {
                Thread.sleep(50);
            }
            assertEquals(before + 1, gateway.clientCount());
        } finally {
            // Shutting the second server down in finally keeps it from retrying into later tests
            // when an assertion fails.
            late.shutdownServer();
        }
    }
}
