/*
 * Exercises the input and output adapters of one embedded application against an in-process venue
 * that has one user and a EUR/USD market. The venue and server are static: they are built once
 * before all tests, and every test shares them along with their connection. Tests drive the
 * adapters by enqueuing tuples on the Cmd, Sub, Trade, Feed and DownCmd streams. They read results
 * from Status and the report streams, mostly by waiting for a tuple of a given status type. Since
 * outputs are not emptied between tests, each test sets the venue book it relies on before
 * subscribing.
 */
package com.melnodor.sb.adapter.gaingtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.forexster.api.ExecutionReport;
import com.forexster.api.GtxServer;
import com.forexster.api.MarketDataEntry;
import com.forexster.api.MarketParameters;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Gain GTX input and output adapters against the GTX venue stand-in: session control and queries, market data,
 * trading and maker firm feeds.
 */
public class GainGTXTest {
    /**
     * Shared venue; tests change its book and feeds directly and query its sessions, feeds and
     * acknowledgements.
     */
    private static GtxServer gtx;
    private static SBServerManager server;

    /**
     * Only id, firm, price, size and side vary. Every other constructor argument is the same for
     * each entry the tests post. Prices and sizes are built from strings so the decimal text is
     * kept exactly, e.g. "1.08440" keeps scale 5.
     */
    private static MarketDataEntry entry(String id, String firm, String px, String size, int side) {
        return new MarketDataEntry(id, firm, firm.toLowerCase(), 1, false, false, new BigDecimal(px), new BigDecimal(size),
            new BigDecimal("100000"), null, MarketDataEntry.SCOPE_GLOBAL, side);
    }

    /**
     * The user and market must exist at the venue before the application connects, so they are
     * added before the server starts.
     */
    @BeforeClass
    public static void start() throws Exception {
        gtx = new GtxServer("http://gtx.test/api");
        gtx.addUser("trader", "secret", "FirmA");
        // The market data test expects a display precision of 5 from this market.
        gtx.addMarket(new MarketParameters("EUR/USD", 5, 50000000, 50000000, "2026-12-17", "2026-12-21", null, null,
            new BigDecimal("0.0001"), new BigDecimal("0.00001")));
        server = TestApp.start(GainGTXTest.class, "GTX.sbapp");
        // The command is given in lower case here and in upper case elsewhere, so the adapter must
        // accept either.
        send("Cmd", "command", "connect");
        assertEquals("URL: http://gtx.test/api", status("CONNECTED").getString("moreInfo"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The field is still null if TestApp.start threw, and then there is no server to shut
        // down.
        if (server != null) {
            server.shutdownServer();
        }
        gtx.close();
    }

    /** Status tuples until one of the type comes. */
    private static Tuple status(String type) throws Exception {
        return awaitType(server.getDequeuer("Status"), type);
    }

    /**
     * Waits up to 10 s, taking at most one tuple per dequeue with a 1 s wait. Tuples of other
     * status types are dropped, so a later wait for one of those would not see it.
     */
    private static Tuple awaitType(Dequeuer d, String type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : d.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (type.equals(t.getString("statusType"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + type);
    }

    /**
     * Arguments are field name and value pairs; fields not named stay null. An odd count fails on
     * the missing value at i + 1.
     */
    private static void send(String stream, Object... fieldsAndValues) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            t.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        in.enqueue(t);
    }

    private static Tuple tagValue(String tag, String value) throws Exception {
        // Builds a tag and value tuple from the element schema of the Trade stream's
        // advancedOrderProperties list. The tests also put these tuples into lists on the Sub and
        // Feed streams, which needs those list fields to take the same element schema.
        Tuple t = server.getEnqueuer("Trade").getSchema().getField("advancedOrderProperties").getElementType().getSchema().createTuple();
        t.setString("tag", tag);
        t.setString("value", value);
        return t;
    }

    @Test
    public void sessionControlAndQueries() throws Exception {
        send("Cmd", "command", "GET_CONNECTION_STATUS");
        assertTrue(status("CONNECTION_STATUS").getTuple("newConnectionStatus").getBoolean("isConnected"));

        // Mixed case again: this command is sent in lower case, and the upper-case form follows,
        // so both spellings must work.
        send("Cmd", "command", "set_master_switch_state", "state", false);
        send("Cmd", "command", "GET_MASTER_SWITCH_STATE");
        assertFalse(status("FIRM_FEED_MASTER_SWITCH_STATE").getBoolean("masterSwitchEnabled"));
        send("Cmd", "command", "SET_MASTER_SWITCH_STATE", "state", true);
        send("Cmd", "command", "GET_MASTER_SWITCH_STATE");
        assertTrue(status("FIRM_FEED_MASTER_SWITCH_STATE").getBoolean("masterSwitchEnabled"));

        // Disconnecting must close the venue session (count 0), and reconnecting must open exactly
        // one.
        send("Cmd", "command", "DISCONNECT");
        assertEquals("URL: http://gtx.test/api", status("DISCONNECTED").getString("moreInfo"));
        assertEquals(0, gtx.sessionCount());
        send("Cmd", "command", "CONNECT");
        status("CONNECTED");
        assertEquals(1, gtx.sessionCount());

        // where there is no venue, the adapter tries once more, then reports the failure
        send("DownCmd", "command", "CONNECT");
        // DownStatus belongs to a second adapter set configured for a host that does not answer.
        // Its failure status arrives only after the retry the comment above describes.
        Tuple failed = awaitType(server.getDequeuer("DownStatus"), "CONNECTION_FAILED");
        assertEquals("Connection attempt to GAIN GTX server http://nowhere.test/api has failed, and the number of "
            + "connection retries has been exceeded.", failed.getString("moreInfo"));
    }

    @Test
    public void marketDataSubscriptions() throws Exception {
        Dequeuer md = server.getDequeuer("MarketData");
        // The book is set before subscribing, so the first update carries these two entries in
        // this order: offer first, then bid.
        gtx.setBook("EUR/USD", Arrays.asList(entry("B-1", "BankB", "1.08440", "5000000", MarketDataEntry.OFFER_SIDE),
            entry("B-2", "BankB", "1.08420", "3000000", MarketDataEntry.BID_SIDE)));
        // The properties list of one tag 264 with value 5 is echoed back as the string "264=5".
        send("Sub", "subscriptionType", "MARKETDATA", "symbol", "EUR/USD", "advancedBookProperties",
            Collections.singletonList(tagValue("264", "5")));
        status("SUBSCRIBED_TO_MARKET_DATA");
        Tuple m = md.dequeue(1).get(0);
        assertEquals("EUR/USD", m.getString("requestedSymbol"));
        assertEquals("264=5", m.getString("requestedBookProperties"));
        assertEquals("FirmA", m.getTuple("marketParameters").getString("viewingFirmName"));
        assertEquals(5, m.getTuple("marketParameters").getInt("displayPrecision"));
        List<?> entries = m.getList("marketDataEntries");
        assertEquals(2, entries.size());
        Tuple offer = (Tuple) entries.get(0);
        assertEquals("OFFER_SIDE", offer.getString("side"));
        assertEquals("SCOPE_GLOBAL", offer.getString("scope"));
        assertEquals(1.0844, offer.getDouble("price"), 1e-9);

        // Changing the book sends a new update with the whole book (3 entries), not only the added
        // BankC bid.
        gtx.setBook("EUR/USD", Arrays.asList(entry("B-1", "BankB", "1.08440", "5000000", MarketDataEntry.OFFER_SIDE),
            entry("B-2", "BankB", "1.08420", "3000000", MarketDataEntry.BID_SIDE),
            entry("C-1", "BankC", "1.08410", "1000000", MarketDataEntry.BID_SIDE)));
        assertEquals(3, md.dequeue(1).get(0).getList("marketDataEntries").size());

        // The unsubscribe uses a lower-case type and the string form "264=5". It must still match
        // the subscription made with the list form, or updates would keep coming.
        send("Sub", "subscriptionType", "marketdata", "symbol", "EUR/USD", "advancedBookPropertiesString", "264=5",
            "removeSubscription", true);
        status("UNSUBSCRIBED_TO_MARKET_DATA");
        gtx.setBook("EUR/USD", Arrays.asList(entry("B-1", "BankB", "1.08440", "5000000", MarketDataEntry.OFFER_SIDE),
            entry("B-2", "BankB", "1.08420", "3000000", MarketDataEntry.BID_SIDE)));
        // Waits 300 ms and expects no update for the book change after unsubscribing.
        assertEquals(0, md.dequeue(1, 300, TimeUnit.MILLISECONDS).size());
    }

    @Test
    public void ordersTradesAndQueries() throws Exception {
        // Best offer 1.08440 for 5,000,000 from BankB, so the 1,000,000 buy limited at 1.0845
        // below fills at 1.0844 against BankB.
        gtx.setBook("EUR/USD", Arrays.asList(entry("B-1", "BankB", "1.08440", "5000000", MarketDataEntry.OFFER_SIDE),
            entry("B-2", "BankB", "1.08420", "3000000", MarketDataEntry.BID_SIDE)));
        send("Sub", "subscriptionType", "TRADING", "lastSequenceNumber", 0L);
        status("SUBSCRIBED_TO_TRADING");

        // an order with both a quantity and a cash quantity is refused and nothing reaches the venue
        send("Trade", "type", "SEND_ORDER", "orderID", "app-0", "symbol", "EUR/USD", "side", "BUY", "qty", 1e6, "cashQty", 1e6);
        send("Trade", "type", "SEND_ORDER", "orderID", "app-1", "symbol", "EUR/USD", "side", "buy", "qty", 1e6,
            "limitPrice", 1.0845, "advancedOrderProperties", Collections.singletonList(tagValue("58", "test order")));
        Tuple sent = status("ORDER_SENT");
        assertEquals("app-1", sent.getString("tempOrderID"));
        // The venue assigns its own order id; the application's id comes back only as tempOrderID.
        String gtxId = sent.getString("orderID");
        assertNotNull(gtxId);
        Tuple fill = server.getDequeuer("TradeReports").dequeue(1).get(0);
        assertEquals(gtxId, fill.getString("ourOrderID"));
        assertTrue(fill.getBoolean("isBuying"));
        assertEquals(1e6, fill.getDouble("amount"), 0);
        assertEquals(1.0844, fill.getDouble("rate"), 1e-9);
        assertEquals("BankB", fill.getString("counterpartyID"));
        assertEquals("test order", ((Tuple) fill.getTuple("ourOrderProperties").getList("properties").get(0)).getString("value"));
        // The property sent as tag 58 comes back under the tag name "Text".
        assertEquals("Text", ((Tuple) fill.getTuple("ourOrderProperties").getList("properties").get(0)).getString("tag"));
        assertEquals(2, fill.getList("parties").size());

        // an order the book cannot fill rests; it can be asked after and cancelled
        send("Trade", "type", "SEND_ORDER_ASYNC", "orderID", "app-2", "symbol", "EUR/USD", "side", "SELL", "qty", 2e6,
            "limitPrice", 1.0850);
        assertEquals("app-2", status("ASYNC_ORDER_SENT").getString("tempOrderID"));
        Tuple accepted = server.getDequeuer("OrderStatus").dequeue(1).get(0);
        assertEquals("ACCEPTED", accepted.getString("statusType"));
        assertEquals("app-2", accepted.getString("tempOrderID"));
        String resting = accepted.getString("orderID");
        send("Cmd", "command", "GET_ORDER_STATUS", "orderID", resting);
        assertTrue(status("ORDER_STATUS").getBoolean("isActive"));
        send("Trade", "type", "CANCEL", "orderID", resting);
        send("Cmd", "command", "GET_ORDER_STATUS", "orderID", resting);
        assertFalse(status("ORDER_STATUS").getBoolean("isActive"));

        // The filled app-1 order is no longer active and has exactly one execution report.
        send("Cmd", "command", "GET_ORDER_STATUS", "orderID", gtxId, "includeExecReports", true);
        Tuple st = status("ORDER_STATUS");
        assertFalse(st.getBoolean("isActive"));
        assertEquals(1, st.getList("execReports").size());
        // Downloading from sequence number 0 must return the app-1 fill as its first report.
        send("Cmd", "command", "DOWNLOAD_TRADES", "seqNum", 0L);
        Tuple trades = status("DOWNLOADED_TRADES");
        assertEquals(gtxId, ((Tuple) trades.getList("execReports").get(0)).getString("ourOrderID"));

        // an async order on an unknown symbol is frozen
        send("Trade", "type", "SEND_ORDER_ASYNC", "orderID", "app-3", "symbol", "XAU/USD", "side", "BUY", "cashQty", 5e4);
        Tuple frozen = awaitType(server.getDequeuer("OrderStatus"), "FROZEN");
        assertEquals("Unknown symbol XAU/USD", frozen.getString("text"));
    }

    /**
     * Calls the listener directly rather than through the venue. The reported tempOrderID can only
     * come from the "app-9" given to its constructor, since the other arguments name no order.
     */
    @Test
    public void anUnknownOrderStatusNamesItsOrder() throws Exception {
        // the venue's callback for an async order whose status it cannot tell
        new SessionManager.MyOrderListener(SessionManager.getSessionManager("default.GTX"), "app-9").orderStatusUnknown(null,
            "EUR/USD", "BUY", new BigDecimal("1000000"), null, null, null);
        Tuple unknown = awaitType(server.getDequeuer("OrderStatus"), "UNKNOWN");
        assertEquals("app-9", unknown.getString("tempOrderID"));
    }

    @Test
    public void makerFeedsAndExecutions() throws Exception {
        send("Sub", "subscriptionType", "FIRMFEED", "symbol", "EUR/USD", "key", 1);
        // The reported moreInfo is the symbol followed directly by the feed key: "EUR/USD" + 1
        // gives "EUR/USD1".
        assertEquals("EUR/USD1", status("SUBSCRIBED_TO_FIRM_FEED").getString("moreInfo"));
        // Two tiers: 1,000,000 at 1.0846 and 5,000,000 at 1.0848.
        send("Feed", "type", "SET_SPOT_TIERS", "symbol", "EUR/USD", "key", 1, "sizes", Arrays.asList(1e6, 5e6),
            "prices", Arrays.asList(1.0846, 1.0848), "feedItemNum", 7);
        send("Feed", "type", "PUT_FEED_PROPERTIES", "symbol", "EUR/USD", "key", 1, "feedProperties",
            Collections.singletonList(tagValue("59", "1")));
        // Feed commands give no status to wait on, so the test polls the venue every 20 ms for up
        // to 5 s until the properties arrive.
        long end = System.currentTimeMillis() + 5000;
        while ((gtx.feed("EUR/USD", 1) == null || gtx.feed("EUR/USD", 1).getFeedProperties().isEmpty())
            && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("1", gtx.feed("EUR/USD", 1).getFeedProperties().get("59"));

        // 2,000,000 is above the 1,000,000 tier, so the execution is priced from the 5,000,000
        // tier at 1.0848.
        ExecutionReport r = gtx.executeOnFeed("EUR/USD", 1, new BigDecimal("2000000"), "BankC");
        Tuple exec = server.getDequeuer("FeedReports").dequeue(1).get(0);
        assertEquals(r.getSequenceNumber(), exec.getLong("sequenceNumber"));
        assertEquals(1.0848, exec.getDouble("rate"), 1e-9);
        assertFalse(exec.getBoolean("isBuying"));
        // The report stays unacknowledged at the venue until the application sends
        // ACKNOWLEDGE_REPORT with its sequence number.
        assertFalse(gtx.isAcknowledged(r.getSequenceNumber()));
        send("Cmd", "command", "ACKNOWLEDGE_REPORT", "seqNum", r.getSequenceNumber());
        end = System.currentTimeMillis() + 5000;
        while (!gtx.isAcknowledged(r.getSequenceNumber()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(gtx.isAcknowledged(r.getSequenceNumber()));

        send("Feed", "type", "CLEAR_SPOT_TIERS", "symbol", "EUR/USD", "key", 1);
        end = System.currentTimeMillis() + 5000;
        while (!gtx.feed("EUR/USD", 1).getSizes().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // With the tiers cleared the feed has nothing to execute against, and the venue returns
        // null.
        assertNull(gtx.executeOnFeed("EUR/USD", 1, new BigDecimal("1000000"), "BankC"));

        send("Sub", "subscriptionType", "FIRMFEED", "symbol", "EUR/USD", "key", 1, "removeSubscription", true);
        status("UNSUBSCRIBED_TO_FIRM_FEED");
        // Unsubscribing removes the feed at the venue.
        assertNull(gtx.feed("EUR/USD", 1));
    }
}
