package com.melnodor.sb.adapter.mdp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epam.cme.mdp3.FeedType;
import com.epam.cme.mdp3.channel.LoopbackFeed;
import com.epam.cme.mdp3.sbe.message.SbeMessage;
import com.epam.cme.mdp3.sbe.message.SbeMonthYear;
import com.epam.cme.mdp3.sbe.message.meta.MdpMessageType;
import com.epam.cme.mdp3.sbe.schema.MdpMessageTypes;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The MDP3 adapter on channel 310 of the in-process CME feed stand-in: connect, subscribe, decoded market data of
 * each message type on its port, unsubscribe, disconnect; subscribe-to-all with market-by-order data; the errors its
 * commands and properties check.
 */
public class MDP3Test {
    /**
     * Field ids passed to SbeMessage.set and addEntry; each is named after the output field the
     * decoded value lands in.
     */
    private static final int SECURITY_ID = 48, SYMBOL = 55, MMY = 200, REF_PRICE = 1150, REF_DATE = 5796, PX = 270,
            SIZE = 271, ENTRY_TYPE = 269, NO_MD_ENTRIES = 268, NO_ORDERS = 37705, ORDER_ID = 37, REFERENCE_ID = 9633,
            MATCH_EVENT = 5799, TRADING_STATUS = 326, QUOTE_REQ_ID = 131, NO_RELATED_SYM = 146;

    /** The test resource copied into the working directory, where the operator's resource path finds it. */
    private static String resource(String name) throws Exception {
        // Copied into the working directory, replacing an earlier copy, so every call succeeds and
        // the operator can find the file there.
        try (java.io.InputStream in = MDP3Test.class.getResourceAsStream(name)) {
            java.nio.file.Files.copy(in, new File(name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return name;
    }

    private static SBServerManager start(int channel, String mdType, boolean all) throws Exception {
        return TestApp.start(MDP3Test.class, "MDP3.sbapp", channel, resource("config.xml"), resource("templates.xml"),
                mdType, all);
    }

    private static MdpMessageType type(int id) throws Exception {
        // Loads the template file afresh on each call; the id indexes the message type array it
        // yields.
        return new MdpMessageTypes(new File(resource("templates.xml")).toURI()).getMessageTypes()[id];
    }

    /**
     * A null id or desc leaves that field null, which the Subscribe check in
     * commandsAndPropertiesAreChecked relies on.
     */
    private static void command(Enqueuer in, String command, Integer id, String desc) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setString("Command", command);
        if (id != null) {
            t.setInt("SecurityID", id);
        }
        if (desc != null) {
            t.setString("SecurityDesc", desc);
        }
        in.enqueue(t);
    }

    /** Status tuples until one whose status is the given one; returns its info. */
    private static List<?> status(Dequeuer status, String wanted) throws Exception {
        // Skips unrelated status tuples, such as channel state changes, but gives up after 20 so a
        // missing status fails rather than reading forever.
        for (int i = 0; i < 20; ++i) {
            Tuple t = status.dequeue(1).get(0);
            if (wanted.equals(t.getString("status"))) {
                return t.getList("info");
            }
        }
        throw new AssertionError("no status " + wanted);
    }

    private static SbeMessage definition(int id, String symbol) throws Exception {
        SbeMonthYear my = new SbeMonthYear();
        // Year 2026 and month 12 with the other parts null decode to MaturityMonthYear
        // "2026120000".
        my.set(2026, 12, null, null);
        SbeMessage m = new SbeMessage(type(27));
        // A reference date of 20000 comes out as a timestamp of 20000 days, 20000 × 86,400,000 ms.
        m.set(SECURITY_ID, id).set(SYMBOL, symbol).set(MMY, my).set(REF_PRICE, 5000.25).set(REF_DATE, 20000);
        return m;
    }

    private static SbeMessage book(int... ids) throws Exception {
        SbeMessage m = new SbeMessage(type(46));
        m.set(MATCH_EVENT, 128);
        for (int id : ids) {
            // One book entry per id; the adapter emits a tuple only for entries whose security is
            // subscribed, or for all entries in subscribe-to-all mode.
            m.addEntry(NO_MD_ENTRIES).set(PX, 5001.5).set(SIZE, 10).set(SECURITY_ID, id).set(ENTRY_TYPE, '0');
        }
        return m;
    }

    @Test
    public void connectSubscribeReceiveAndDisconnect() throws Exception {
        SBServerManager server = start(310, "MarketByPrice", false);
        try {
            Enqueuer cmd = server.getEnqueuer("Cmd");
            Enqueuer sub = server.getEnqueuer("Sub");
            Dequeuer status = server.getDequeuer("Status");
            command(cmd, "GetConnectionState", null, null);
            assertEquals(Arrays.asList("310", "CLOSED"), status(status, "Success"));
            command(cmd, "connect", null, null);
            // Connecting reports the channel state change from INITIAL to SYNC before the success
            // status.
            assertEquals(Arrays.asList("310", "INITIAL", "SYNC"), status(status, "Channel state changed"));
            assertEquals(Arrays.asList("Connection started", "310"), status(status, "Success"));
            // The description is sent with spaces around it and reported trimmed as "ESZ6".
            command(sub, "Subscribe", 1001, " ESZ6 ");
            assertEquals(Arrays.asList("Subscribed", "1001", "ESZ6"), status(status, "Success"));

            LoopbackFeed.publish("310", FeedType.N, definition(1001, "ESZ6"));
            Tuple def = server.getDequeuer("SecDef").dequeue(1).get(0);
            assertEquals("ESZ6", def.getString("Symbol"));
            assertEquals("2026120000", def.getString("MaturityMonthYear"));
            assertEquals(5000.25, def.getDouble("TradingReferencePrice"), 1e-9);
            assertEquals(20000L * 86_400_000L, def.getTimestamp("TradingReferenceDate").toMsecs());

            // publish() returns the sequence number used, which each decoded tuple carries as
            // MsgSeqNum.
            long seq = LoopbackFeed.publish("310", FeedType.I, book(2002, 1001));
            // book(2002, 1001) yields one tuple for 1001 only, since 2002 is not subscribed.
            Tuple inc = server.getDequeuer("Incremental").dequeue(1).get(0); // 2002 is not subscribed
            assertEquals("ESZ6", inc.getString("SecurityDesc"));
            assertEquals(1001, inc.getInt("SecurityID"));
            assertEquals(seq, inc.getLong("MsgSeqNum"));
            assertEquals(128, inc.getInt("MatchEventIndicator"));
            Tuple entry = inc.getTuple("NoMDEntries");
            assertEquals(5001.5, entry.getDouble("MDEntryPx"), 1e-9);
            assertEquals("0", entry.getString("MDEntryType"));

            SbeMessage snap = new SbeMessage(type(38));
            snap.set(SECURITY_ID, 1001).set(369, 7L);
            snap.addEntry(NO_MD_ENTRIES).set(PX, 5001.0).set(SIZE, 3).set(ENTRY_TYPE, '0');
            snap.addEntry(NO_MD_ENTRIES).set(PX, 5002.0).set(SIZE, 4).set(ENTRY_TYPE, '1');
            LoopbackFeed.publish("310", FeedType.S, snap);
            Tuple s = server.getDequeuer("Snapshot").dequeue(1).get(0);
            assertEquals("ESZ6", s.getString("secDesc"));
            assertEquals(2, s.getList("NoMDEntries").size());
            // Snapshot entries come out as a list in publish order, so index 1 is the 5002.0
            // entry.
            assertEquals(5002.0, ((Tuple) s.getList("NoMDEntries").get(1)).getDouble("MDEntryPx"), 1e-9);

            SbeMessage st = new SbeMessage(type(30));
            st.set(SECURITY_ID, 1001).set(TRADING_STATUS, 17).set(60, 1_500_000_000L);
            SbeMessage rfq = new SbeMessage(type(39));
            rfq.set(QUOTE_REQ_ID, "Q1").addEntry(NO_RELATED_SYM).set(SYMBOL, "ESZ6").set(SECURITY_ID, 1001).set(38, 5);
            // Two messages in one publish call are split onto their own streams, SecStatus and
            // RFQ.
            LoopbackFeed.publish("310", FeedType.I, st, rfq);
            Tuple stt = server.getDequeuer("SecStatus").dequeue(1).get(0);
            assertEquals(17, stt.getInt("SecurityTradingStatus"));
            // The value 1_500_000_000 is expected as 1500 ms, a division by one million.
            assertEquals(1500L, stt.getTimestamp("TransactTime").toMsecs());
            Tuple r = server.getDequeuer("RFQ").dequeue(1).get(0);
            assertEquals("Q1", r.getString("QuoteReqID"));
            assertEquals(5, ((Tuple) r.getList("NoRelatedSym").get(0)).getInt("OrderQty"));

            command(sub, "Unsubscribe", 1001, null);
            assertEquals(Arrays.asList("Unsubscribed", "1001"), status(status, "Success"));
            command(sub, "Subscribe", 2002, "NQZ6");
            status(status, "Success");
            // After 1001 is unsubscribed and 2002 subscribed, the same kind of book yields 2002
            // only.
            LoopbackFeed.publish("310", FeedType.I, book(1001, 2002));
            assertEquals(2002, server.getDequeuer("Incremental").dequeue(1).get(0).getInt("SecurityID"));

            command(cmd, "Disconnect", null, null);
            assertEquals(Arrays.asList("Shutdown complete", "310"), status(status, "Success"));
            command(cmd, "GetConnectionState", null, null);
            assertEquals(Arrays.asList("310", "CLOSED"), status(status, "Success"));
        } finally {
            server.shutdownServer();
        }
    }

    @Test
    public void subscribeToAllWithMarketByOrder() throws Exception {
        // Subscribe-to-all: no Subscribe command is sent, yet security 1001 is decoded below.
        SBServerManager server = start(310, "MarketByOrder", true);
        try {
            Dequeuer status = server.getDequeuer("Status");
            command(server.getEnqueuer("Cmd"), "Connect", null, null);
            assertEquals(Arrays.asList("Connection started", "310"), status(status, "Success"));
            LoopbackFeed.publish("310", FeedType.N, definition(1001, "ESZ6"));
            server.getDequeuer("SecDef").dequeue(1);
            // the definitions are all in: the incremental and snapshot feeds start
            LoopbackFeed.endInstrumentCycle("310");
            assertEquals(Arrays.asList("310", "I", "A"), status(status, "Feed started"));
            assertEquals(Arrays.asList("310", "SMBO", "A"), status(status, "Feed started"));
            assertEquals(Arrays.asList("310", "N", "A"), status(status, "Feed stopped"));

            SbeMessage m = book(1001);
            // The order entry's reference id ties it to the book entry, whose price comes out
            // nested as MDEntry inside NoOrderIDEntries.
            m.addEntry(NO_ORDERS).set(ORDER_ID, 77L).set(37706, 4).set(REFERENCE_ID, 1);
            LoopbackFeed.publish("310", FeedType.I, m);
            Tuple inc = server.getDequeuer("Incremental").dequeue(1).get(0);
            assertEquals(1001, inc.getInt("SecurityID"));
            Tuple order = inc.getTuple("NoOrderIDEntries");
            assertEquals(77L, order.getLong("OrderID"));
            assertEquals(5001.5, order.getTuple("MDEntry").getDouble("MDEntryPx"), 1e-9);
        } finally {
            server.shutdownServer();
        }
    }

    @Test
    public void commandsAndPropertiesAreChecked() throws Exception {
        // Channel 311 lets the application load, but Connect fails because the config file has no
        // such channel.
        SBServerManager server = start(311, "MarketByPrice", false); // not in the config file
        try {
            Dequeuer status = server.getDequeuer("Status");
            command(server.getEnqueuer("Cmd"), "Jump", null, null);
            assertEquals(Arrays.asList("Command not recognized", "Jump"), status(status, "Error"));
            command(server.getEnqueuer("Cmd"), "Connect", null, null);
            assertEquals(Arrays.asList("Could not build channel", "311"), status(status, "Error"));
        } finally {
            server.shutdownServer();
        }
        server = start(310, "MarketByPrice", false);
        try {
            // Subscribe needs a SecurityID; a description alone is refused.
            command(server.getEnqueuer("Sub"), "Subscribe", null, "ESZ6");
            assertEquals(Arrays.asList("SecurityID field must not be null for Subscribe commands"),
                    status(server.getDequeuer("Status"), "Error"));
        } finally {
            server.shutdownServer();
        }
        // Channel 0 must fail typechecking, so no server is left running for this case.
        String app = TestApp.text(MDP3Test.class, "MDP3.sbapp", 0, resource("config.xml"), resource("templates.xml"),
                "MarketByPrice", false);
        assertTrue(TestApp.typecheckError(app), TestApp.typecheckError(app).contains("Channel ID must be specified"));
        // Passing config.xml as the template file makes template reading fail at typecheck.
        app = TestApp.text(MDP3Test.class, "MDP3.sbapp", 310, resource("config.xml"), resource("config.xml"),
                "MarketByPrice", false);
        assertTrue(TestApp.typecheckError(app), TestApp.typecheckError(app).contains("unable to read template file"));
    }
}
