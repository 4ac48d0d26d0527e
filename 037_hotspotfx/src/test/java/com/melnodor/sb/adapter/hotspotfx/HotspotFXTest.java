/*
 * Tests the input, output and control adapters against an in-process trading server on a free
 * local port. The server has two users and two currency pairs. The application is loaded with that
 * port as its first parameter, and the shared connection must be up before any test runs. Trading
 * requests go on Req and control requests on CtlReq, and results arrive on many output streams.
 * Because the server is shared, @Before drains the listed outputs so that each test's reads see
 * only tuples the test caused.
 */
package com.melnodor.sb.adapter.hotspotfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hotspotfx.apiclient.HsfxServer;
import com.hotspotfx.apiclient.LLHsfxClient;
import com.hotspotfx.message.Trade;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Hotspot FX input, output and control adapters against the ECN stand-in on this machine.
 */
public class HotspotFXTest {
    private static HsfxServer ecn;
    private static int port;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 gets a port chosen by the system; the socket is closed so the venue can
        // bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ecn = new HsfxServer(port);
        // The second user exists only so that tradingActionsAndTheirEvents can hit the trader's
        // offer from another session.
        ecn.addUser("trader", "secret", "Trader One", "T1");
        ecn.addUser("taker", "pw", "Taker Bank", "TB");
        ecn.addCurrencyPair("EUR/USD");
        ecn.addCurrencyPair("USD/JPY");
        // The port replaces the @PARAM0@ placeholder in the application text.
        server = TestApp.start(HotspotFXTest.class, "HotspotFX.sbapp", port);
        Tuple connected;
        try {
            connected = event("InEvent", "Connection", "Connected");
        } catch (AssertionError missed) {
            // The adapters share one client, made by whichever starts first; on a slow start the input adapter
            // can register after the connection came up and miss its event, so it is seen on a reconnect.
            send("CtlReq", "action", "disconnect");
            event("InEvent", "Connection", "Disconnected");
            send("CtlReq", "action", "connect");
            connected = event("InEvent", "Connection", "Connected");
        }
        // Whichever path gave the event, its info text must be the connected message.
        assertEquals("Connected to Hotspot FX server", connected.getString("info"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        ecn.close();
    }

    /** Each test starts with the output streams empty. */
    @Before
    public void emptyStreams() throws Exception {
        // Takes whatever each stream yields within 50 ms and drops it, so leftovers from earlier
        // tests do not satisfy one() or event().
        for (String s : new String[] { "Resp", "TraderEvent", "CtlEvent", "InEvent", "Order", "Trade", "TradeInfo", "Book", "Bbo",
            "Price", "PriceAck", "PriceCan", "Ticker" }) {
            server.getDequeuer(s).dequeue(-1, 50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Waits up to 10 s for a tuple matching both eventType and action, dropping the non-matching
     * tuples it reads.
     */
    private static Tuple event(String stream, String type, String action) throws Exception {
        Dequeuer d = server.getDequeuer(stream);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : d.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (type.equals(t.getString("eventType")) && action.equals(t.getString("action"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no event " + type + " " + action + " on " + stream);
    }

    private static void send(String stream, Object... fieldsAndValues) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            t.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        in.enqueue(t);
    }

    /**
     * Waits up to 5 s and fails with the stream name if no tuple comes.
     */
    private static Tuple one(String stream) throws Exception {
        List<Tuple> l = server.getDequeuer(stream).dequeue(1, 5, TimeUnit.SECONDS);
        assertEquals("a tuple on " + stream, 1, l.size());
        return l.get(0);
    }

    @Test
    public void marketDataOfSubscribedPairs() throws Exception {
        send("CtlReq", "action", "subscribeTo", "currpair", "USD/JPY");
        // Two bids at 157.10 of 2,000,000 and 1,000,000 and one offer at 157.14 of 3,000,000. The
        // BBO checks below expect the bid side to sum to 3,000,000 over 2 requests.
        ecn.post("USD/JPY", true, 157.10, 2000000);
        ecn.post("USD/JPY", true, 157.10, 1000000);
        ecn.post("USD/JPY", false, 157.14, 3000000);
        Tuple bbo = one("Bbo");
        assertEquals("USD/JPY", bbo.getString("currpair"));
        assertEquals(157.10, bbo.getDouble("bidPrice"), 1e-9);
        assertEquals(3000000, bbo.getDouble("bidQuantity"), 0);
        assertEquals(2, bbo.getLong("bidReq"));
        assertEquals(157.14, bbo.getDouble("offerPrice"), 1e-9);
        // The last book tuple is the offer, the final post; one Price tuple is expected per post,
        // 3 in all.
        List<Tuple> book = server.getDequeuer("Book").dequeue(-1, 500, TimeUnit.MILLISECONDS);
        Tuple last = book.get(book.size() - 1);
        assertFalse(last.getBoolean("isBid"));
        assertEquals(157.14, last.getDouble("price"), 1e-9);
        assertEquals(3, server.getDequeuer("Price").dequeue(3).size());

        // levels below the minimum size are left out of the book
        send("CtlReq", "action", "setMinMDSize", "minMDSize", 2500000.0);
        send("CtlReq", "action", "getMinMDSize");
        assertEquals(2500000, one("MinMDSize").getDouble("size"), 0);
        send("CtlReq", "action", "setReceivingBestBidAndOfferOnly", "isReceivingBboOnly", true);
        send("CtlReq", "action", "isReceivingBestBidAndOfferOnly");
        assertTrue(one("BboStatus").getBoolean("receivingBbo"));
        // Drains Book so that only tuples caused by the next post are counted.
        server.getDequeuer("Book").drain();
        // With a 2,500,000 minimum, the new 1,000,000 offer at 157.20 is left out. The two book
        // tuples are then the 3,000,000 levels, and the second is the 157.14 offer.
        ecn.post("USD/JPY", false, 157.20, 1000000);
        book = server.getDequeuer("Book").dequeue(-1, 500, TimeUnit.MILLISECONDS);
        assertEquals(2, book.size());
        assertEquals(157.14, book.get(1).getDouble("price"), 1e-9);
        // Resets both settings so later tests on the shared server see the full book.
        send("CtlReq", "action", "setMinMDSize", "minMDSize", 0.0);
        send("CtlReq", "action", "setReceivingBestBidAndOfferOnly", "isReceivingBboOnly", false);

        send("CtlReq", "action", "unsubscribeFrom", "currpair", "USD/JPY");
        send("CtlReq", "action", "getVersion");
        // The reported version must equal the client library's constant.
        assertEquals(LLHsfxClient.VERSION, one("Version").getString("version"));
        ecn.post("USD/JPY", true, 157.05, 1000000);
        // After unsubscribing, a new USD/JPY bid must give no book tuple within 300 ms.
        assertEquals(0, server.getDequeuer("Book").dequeue(1, 300, TimeUnit.MILLISECONDS).size());
    }

    @Test
    public void tradingActionsAndTheirEvents() throws Exception {
        send("CtlReq", "action", "subscribeTo", "currpair", "EUR/USD");
        // Offer 1.0844 for 3,000,000, so the buy of 1,000,000 limited at 1.0845 fills at 1.0844.
        ecn.post("EUR/USD", false, 1.0844, 3000000);
        send("Req", "action", "submitSpotBuy", "sbId", "b1", "currpair", "EUR/USD", "price", 1.0845, "amount", 1000000L,
            "amtCcy", "EUR");
        Tuple resp = one("Resp");
        assertEquals("submitSpotBuy", resp.getString("action"));
        assertEquals("b1", resp.getString("sbId"));
        Tuple fill = one("Trade");
        assertEquals(1.0844, fill.getDouble("price"), 1e-9);
        assertEquals(1000000, fill.getDouble("quantity1"), 0);
        assertEquals("trader", fill.getString("cpty2LoginId"));
        // The txId in the response is the request id the venue gives the fill on the trader's
        // side.
        assertEquals(resp.getString("txId"), fill.getString("cpty2RequestId"));
        assertFalse(fill.getBoolean("isPartialFillable"));
        assertEquals(1.0844, one("Ticker").getDouble("rate"), 1e-9);

        // a price the trader rests, then cancels
        send("Req", "action", "submitSpotBid", "sbId", "b2", "currpair", "EUR/USD", "price", 1.0830, "amount", 1000000L,
            "showAmount", 1000000L, "amtCcy", "EUR");
        // The txId of the resting bid serves as the requestId of its cancel.
        String bid = one("Resp").getString("txId");
        send("Req", "action", "submitCancel", "requestId", bid);
        assertEquals("EUR/USD", one("PriceCan").getString("currpair"));

        // a partially fillable offer hit by another user: the trader takes part of it
        send("Req", "action", "submitSpotOfferMinTradingSize", "currpair", "EUR/USD", "price", 1.0841, "amount", 5000000L,
            "showAmount", 5000000L, "amtCcy", "EUR", "minTradeSize", 1000000L);
        one("Resp");
        // The taker session has a listener that ignores every message; only the venue's record of
        // the trade is used.
        LLHsfxClient taker = new LLHsfxClient("127.0.0.1", port, "taker", "pw", m -> { });
        taker.submitSpotBuy("EUR/USD", "1.0841", "2000000", "EUR");
        // The partial-fill event's info must contain the venue's trade id, which is read from the
        // venue's last recorded trade.
        Tuple partial = event("InEvent", "PartialFillableTrade", "Received");
        Trade t = ecn.trades().get(ecn.trades().size() - 1);
        assertTrue(partial.getString("info"), partial.getString("info").contains(t.tradeId));
        send("Req", "action", "sendTradeProcessAckQty", "tradeId", t.tradeId, "quantity", 1500000.0);
        one("Resp");
        // The trader accepts 1,500,000 of the 2,000,000 hit; the venue records the quantity in the
        // form the double takes as text.
        assertEquals("ACK 1500000.0", ecn.tradeAnswer(t.tradeId));
        taker.disconnect();

        send("CtlReq", "action", "getAllTrades");
        // Expects exactly two trades: the spot buy and the partial fill from this test.
        assertEquals(2, server.getDequeuer("TradeInfo").dequeue(2).size());
        // Starting at the partial fill's id returns only that trade.
        send("CtlReq", "action", "getTradesStartingAt", "startTradeId", t.tradeId);
        assertEquals(t.tradeId, one("TradeInfo").getString("tradeId"));
    }

    @Test
    public void conditionalOrdersAndTheirHistory() throws Exception {
        // A stop-loss sell of 2,000,000 at 1.0700; its first Order tuple is the acceptance, and
        // the cancel below gives a second, Cancelled one.
        send("Req", "action", "submitOrder", "currpair", "EUR/USD", "buySell", "Sell", "amount", 2000000L, "price", 1.0700,
            "orderType", "S/L", "comments", "stop");
        String orderId = one("Resp").getString("txId");
        Tuple accepted = one("Order");
        assertEquals(orderId, accepted.getString("orderId"));
        assertEquals("Accepted", accepted.getString("status"));
        assertEquals("S/L", accepted.getString("orderType"));
        send("Req", "action", "cancelOrder", "orderId", orderId);
        one("Resp");
        assertEquals("Cancelled", one("Order").getString("status"));
        send("CtlReq", "action", "requestOrderHistory", "orderId", orderId);
        // The history gives both states in the order they happened.
        List<Tuple> hist = server.getDequeuer("OrderHist").dequeue(2);
        assertEquals("Accepted", hist.get(0).getString("status"));
        assertEquals("Cancelled", hist.get(1).getString("status"));
    }

    @Test
    public void refusedRequestsAreReported() throws Exception {
        // The bid lacks amount, showAmount and amtCcy, and the rejection names all three. Errors
        // from Req come on TraderEvent, errors from CtlReq on CtlEvent.
        send("Req", "action", "submitSpotBid", "currpair", "EUR/USD", "price", 1.08);
        assertTrue(event("TraderEvent", "UserInput", "Rejected").getString("info").endsWith(
            "requires non-null values for the following fields: 'amount, showAmount, amtCcy'"));
        send("Req", "action", "submitCancel", "requestId", "R-999");
        assertEquals("No price with request ID R-999", event("TraderEvent", "UserInput", "Rejected").getString("info"));
        send("Req", "action", "submitOrder", "currpair", "EUR/USD", "buySell", "Hold", "amount", 1L, "price", 1.0,
            "orderType", "S/L", "comments", "");
        assertTrue(event("TraderEvent", "UserInput", "Rejected").getString("info").startsWith("Invalid buy/sell type: 'Hold'"));
        send("CtlReq", "action", "reboot");
        assertTrue(event("CtlEvent", "UserInput", "Rejected").getString("info").startsWith("Invalid control request action 'reboot'"));
        // XAU/XAG was never added to the venue, so the subscribe is refused by name.
        send("CtlReq", "action", "subscribeTo", "currpair", "XAU/XAG");
        assertEquals("Unknown currency pair XAU/XAG", event("CtlEvent", "UserInput", "Rejected").getString("info"));
    }

    @Test
    public void connectionControlAndSessionQueries() throws Exception {
        send("CtlReq", "action", "subscribeToHeartbeat");
        // A heartbeat must carry a time after the epoch.
        assertTrue(one("Heartbeat").getTimestamp("time").toMsecs() > 0);
        send("CtlReq", "action", "getHeartbeatSubscriptionStatus");
        assertTrue(one("HbStatus").getBoolean("isSubscribed"));
        send("CtlReq", "action", "unsubscribeFromHeartbeat");
        send("CtlReq", "action", "getQueueSize");
        Tuple q = one("QueueSize");
        // The queue size is reported for the inbound queue, so outbound is false.
        assertFalse(q.getBoolean("outbound"));

        send("CtlReq", "action", "disconnect");
        event("InEvent", "Connection", "Disconnected");
        // Disconnecting must close the session at the venue; while disconnected, control queries
        // are refused.
        assertEquals(0, ecn.sessionCount());
        send("CtlReq", "action", "getVersion");
        assertEquals("Hotspot FX client is not connected", event("CtlEvent", "UserInput", "Rejected").getString("info"));
        // Reconnects so the shared server is connected again for any test that runs after this
        // one.
        send("CtlReq", "action", "connect");
        event("InEvent", "Connection", "Connected");
        send("CtlReq", "action", "getConnectionStatus");
        assertTrue(one("ConnStatus").getBoolean("isConnected"));
    }
}
