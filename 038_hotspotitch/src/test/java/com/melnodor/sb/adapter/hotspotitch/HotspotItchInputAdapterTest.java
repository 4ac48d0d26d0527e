/*
 * Drives an embedded application, loaded from Itch.sbapp with the ports of two loopback ItchServer
 * instances, and checks its output streams against what those servers record and send. Both
 * servers take the password "secret". start() checks the start-up login, directory and first
 * subscription once, and every test then shares that one server, application and ITCH session.
 * Tests push data with itch.sequenced(...) and read the adapter's requests with
 * itch.nextRequest(), calling clearRequests() first where earlier traffic could still be queued.
 * Some tests end or close the ITCH session, after which the adapter is expected to log in again
 * and replay its subscriptions.
 */
package com.melnodor.sb.adapter.hotspotitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotitch.messages.CancelOrderMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.ModifyOrderMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.NewOrderMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.TickerMessage;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Hotspot ITCH input against ITCH servers on this machine: login, directory, snapshot, order-book events,
 * tickers, subscriptions, protocol events and reconnection.
 */
public class HotspotItchInputAdapterTest {
    private static ItchServer itch;
    private static ItchServer other;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        itch = new ItchServer(0, "secret");
        other = new ItchServer(0, "secret");
        server = TestApp.start(HotspotItchInputAdapterTest.class, "Itch.sbapp", itch.port(), other.port());
        Dequeuer status = server.getDequeuer("Status");
        // These checks follow the session in order: the connection opens, the login reply arrives,
        // and the server has recorded the login before the subscription.
        awaitStatus(status, "Connection", "Opened");
        assertEquals("Logged in to Hotspot Itch server account 'trader1'", awaitStatus(status, "Login", "Logged In").getString("message"));
        assertEquals("L trader1", itch.nextRequest());
        // the start-up subscription, then the snapshot
        assertEquals("A EUR/USD", itch.nextRequest());
        // The directory reply is ItchServer.PAIRS, so the Directory tuple must carry the same
        // three pairs in the same order.
        assertEquals(ItchServer.PAIRS, server.getDequeuer("Directory").dequeue(1).get(0).getList("currencyPairs"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server is still null if TestApp.start threw during start().
        if (server != null) {
            server.shutdownServer();
        }
        itch.close();
        other.close();
    }

    /**
     * Reads Status tuples one at a time, each read waiting up to a second, until one has the given
     * type and action. Tuples that do not match are consumed and lost, so a status must be awaited
     * before a later one on the same stream is taken. The ten-second deadline is checked only
     * between reads, so a failure can take about eleven seconds.
     */
    private static Tuple awaitStatus(Dequeuer status, String type, String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : status.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (type.equals(t.getString("type")) && action.equals(t.getString("action"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + type + " " + action);
    }

    /**
     * Enqueues one tuple on Sub; marketData may be null. The tests expect (true,true) to give an
     * 'A' request, (false,true) and (false,null) a 'B', (true,false) a 'T' and (false,false) a
     * 'U'.
     */
    private static void subscribe(Boolean subscribe, Boolean marketData, String... pairs) throws Exception {
        Enqueuer in = server.getEnqueuer("Sub");
        Tuple t = in.getSchema().createTuple();
        t.setField("isSubscribe", subscribe);
        t.setField("isMarketData", marketData);
        t.setList("currencyPairs", Arrays.asList(pairs));
        in.enqueue(t);
    }

    @Test
    public void snapshotAndOrderBookEvents() throws Exception {
        // The snapshot is ItchServer's reply to the start-up 'M' request: EUR/USD with one bid of
        // 1000000 at 1.08420, and two offers at 1.08440, O1 then O2.
        Tuple snap = server.getDequeuer("Snapshot").dequeue(1).get(0);
        Tuple eurusd = (Tuple) snap.getList("currencyPairs").get(0);
        assertEquals("EUR/USD", eurusd.getString("currencyPair"));
        Tuple bid = (Tuple) eurusd.getList("bidPriceLevels").get(0);
        assertEquals("1.08420", bid.getString("price"));
        assertEquals(1000000, ((Tuple) bid.getList("orders").get(0)).getDouble("amount"), 0);
        List<?> offers = ((Tuple) eurusd.getList("offerPriceLevels").get(0)).getList("orders");
        assertEquals("O2", ((Tuple) offers.get(1)).getString("orderID"));

        // events of pairs outside the snapshot are dropped
        itch.sequenced(new NewOrderMessage(false, "USD/JPY", "N0", "157.100", 100000));
        itch.sequenced(new NewOrderMessage(true, "EUR/USD", "N1", "1.08430", 3000000));
        itch.sequenced(new ModifyOrderMessage("EUR/USD", "N1", 2500000));
        itch.sequenced(new CancelOrderMessage("EUR/USD", "N1"));
        // N0 was sent first, so reading N1 here shows that the USD/JPY order produced no tuple;
        // the empty read after 300 ms confirms that nothing else followed.
        Tuple n = server.getDequeuer("NewOrder").dequeue(1).get(0);
        assertEquals("N1", n.getString("orderID"));
        assertTrue(n.getBoolean("isBuy"));
        assertEquals("1.08430", n.getString("price"));
        assertEquals(3000000, n.getDouble("amount"), 0);
        assertEquals(2500000, server.getDequeuer("ModifyOrder").dequeue(1).get(0).getDouble("amount"), 0);
        assertEquals("N1", server.getDequeuer("CancelOrder").dequeue(1).get(0).getString("orderID"));
        assertEquals(0, server.getDequeuer("NewOrder").dequeue(1, 300, TimeUnit.MILLISECONDS).size());
    }

    @Test
    public void subscriptionTuplesAndTickers() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        // Empties the queue so that nextRequest returns the request for this subscription and not
        // one left by another test.
        itch.clearRequests();
        subscribe(true, false, "USD/JPY");
        assertEquals("T USD/JPY", itch.nextRequest());
        // The ticker is sent only after 'T USD/JPY' was seen, so the adapter has already asked for
        // that pair.
        itch.sequenced(new TickerMessage(false, "USD/JPY", "157.120", new Date(), new Date()));
        Tuple t = server.getDequeuer("Ticker").dequeue(1).get(0);
        assertEquals("USD/JPY", t.getString("currencyPair"));
        assertEquals("157.120", t.getString("price"));

        subscribe(false, null, "GBP/USD");
        assertEquals("B GBP/USD", itch.nextRequest());

        // A list is rejected when any pair is outside the directory, and 'ALL' may not be mixed
        // with named pairs; each rejection arrives as a Subscription status.
        subscribe(true, true, "EUR/XXX", "GBP/USD");
        assertEquals("Invalid currency pair(s): 'EUR/XXX'", awaitStatus(status, "Subscription", "Rejected").getString("message"));
        subscribe(true, true, "ALL", "GBP/USD");
        assertTrue(awaitStatus(status, "Subscription", "Rejected").getString("message").endsWith("but not both"));
    }

    @Test
    public void protocolEventsAndReconnection() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        itch.error("Throttled");
        assertEquals("Error notification packet received: 'Throttled'",
            awaitStatus(status, "Protocol Error", "Error Notification Packet Received").getString("message"));

        // after the end of the session, subscriptions wait for the next login
        itch.endOfSession();
        // Gives the adapter time to read EndOfSession before the subscription tuple arrives from
        // the application side, because the two travel by different paths.
        Thread.sleep(200);
        subscribe(true, true, "USD/JPY");
        assertTrue(awaitStatus(status, "Subscription", "Rejected").getString("message").endsWith("received when not logged in"));

        itch.clearRequests();
        // Closing the socket ends the server's read loop, which then waits for the adapter's next
        // connection on the same port.
        itch.dropSession();
        awaitStatus(status, "Connection", "Closed");
        awaitStatus(status, "Connection", "Opened");
        awaitStatus(status, "Login", "Logged In");
        assertEquals("L trader1", itch.nextRequest());
        // what was subscribed before is subscribed again
        assertEquals("A EUR/USD", itch.nextRequest());
    }

    @Test
    public void anUnsubscribedPairIsNotSubscribedAgainOnReconnect() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        itch.clearRequests();
        subscribe(true, true, "GBP/USD");
        assertEquals("A GBP/USD", itch.nextRequest());
        subscribe(false, true, "GBP/USD");
        assertEquals("B GBP/USD", itch.nextRequest());

        itch.clearRequests();
        // After the drop, the adapter reconnects and logs in again. Its replay should hold EUR/USD
        // but not GBP/USD, which was subscribed and then unsubscribed.
        itch.dropSession();
        awaitStatus(status, "Connection", "Closed");
        awaitStatus(status, "Login", "Logged In");
        assertEquals("L trader1", itch.nextRequest());
        assertEquals("A EUR/USD", itch.nextRequest());
        // a request after the replay marks its end
        subscribe(false, false, "EUR/USD");
        // Reads up to the 'U EUR/USD' request. That request is sent after the replay, so an 'A
        // GBP/USD' in the replay would have to come before it.
        for (String r = itch.nextRequest(); !r.equals("U EUR/USD"); r = itch.nextRequest()) {
            assertTrue(r, !r.equals("A GBP/USD"));
        }
    }

    @Test
    public void aWrongPasswordIsRejected() throws Exception {
        // ItchServer's rejection text, 'Bad password', must reach the status message unchanged,
        // with the user name in the object field.
        Tuple s = awaitStatus(server.getDequeuer("BadStatus"), "Login", "Rejected");
        assertEquals("trader2", s.getString("object"));
        assertEquals("Login to Hotspot Itch server with User Name 'trader2' rejected: 'Bad password'", s.getString("message"));
    }

    @Test
    public void initialPairsAreChecked() throws Exception {
        // Changes the initial pair list in the application text to 'EUR/USD, eur/jpy'. The
        // lower-case pair must make loading fail at typecheck, and typecheckError throws
        // AssertionError if the application loads instead.
        String app = TestApp.text(HotspotItchInputAdapterTest.class, "Itch.sbapp", itch.port(), other.port())
            .replace("value=\"EUR/USD\"", "value=\"EUR/USD, eur/jpy\"");
        String msg = TestApp.typecheckError(app);
        assertTrue(msg, msg.contains("Invalid Initial Market Data Currency Pair(s): Invalid currency pair (one or more lower case letters found): 'eur/jpy'"));
    }
}
