/*
 * Tests the FX market data and trade adapters against an in-process AutobahnServer. That server
 * holds a user and the spot and forward rates. Setup writes autobahn.properties into the working
 * directory with the server's URL and credentials, starts DB.sbapp, waits for the Connected status
 * and then pauses. Tests drive the adapters through the Subs and TradeReq streams. They read the
 * Quotes, SubIds, TradeResults, SubEnded and status streams through the polling helpers, which
 * throw away tuples that do not match. Both servers are shared by all tests, so rates set in one
 * test stay in force for the others.
 */
package com.melnodor.sb.adapter.deutsche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.deutsche.marketdata.DBMarketDataAdapter;
import com.melnodor.sb.adapter.deutsche.services.impls.ServicesImplFactory;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.FileWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ratesapi.fx.AutobahnServer;

/**
 * The Autobahn FX market data and trade adapters against the rates server stand-in: spot and forward quotes of
 * subscriptions, trades on the quotes, refused trades and subscriptions, ended subscriptions.
 */
public class AutobahnFXTest {
    private static AutobahnServer autobahn;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // The URL must match fxapi.url in the properties file written below, which is how the
        // adapter finds this server.
        autobahn = new AutobahnServer("autobahn://test");
        autobahn.addUser("trader", "secret");
        // EURUSD: bid 1.0842, ask 1.0844.
        autobahn.setSpot("EURUSD", 1.0842, 1.0844);
        // The 1M forward points for EURUSD are 20.5 on the bid and 21.5 on the ask.
        autobahn.setForwardPoints("EURUSD", "1M", 20.5, 21.5);
        autobahn.setSpot("USDJPY", 157.10, 157.14);
        // the API's properties, in the working directory
        try (Writer w = new FileWriter("autobahn.properties")) {
            // The username and password are the ones just added to the server.
            w.write("fxapi.url=autobahn://test\nfxapi.username=trader\nfxapi.password=secret\n");
        }
        server = TestApp.start(AutobahnFXTest.class, "DB.sbapp");
        // Blocks for up to 10 s until the market data adapter reports it has connected.
        status("MDStatus", "Connection", "Connected");
        // the trade adapter looks for the connected market data adapter once a second before it listens for results
        Thread.sleep(2500);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The application shuts down before the rates server it is connected to is closed.
        if (server != null) {
            server.shutdownServer();
        }
        autobahn.close();
    }

    /**
     * Dequeues one tuple at a time with a 1 s timeout until one matches Type and Action, for up to
     * 10 s. Any tuple that does not match is consumed and lost to later calls.
     */
    private static Tuple status(String stream, String type, String action) throws Exception {
        Dequeuer d = server.getDequeuer(stream);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : d.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (type.equals(t.getString("Type")) && action.equals(t.getString("Action"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + type + " " + action + " on " + stream);
    }

    /**
     * Arguments alternate field name and value. Values must already have the schema's type, for
     * example 1000000.0 for a double amount. Fields left out stay null.
     */
    private static void send(String stream, Object... fieldsAndValues) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            t.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        in.enqueue(t);
    }

    /** The next quotes of the client subscription. */
    private static Tuple quotes(String clientSubscriptionId) throws Exception {
        // Skips quotes of other client subscriptions, throwing them away, for up to 10 s.
        Dequeuer d = server.getDequeuer("Quotes");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : d.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (clientSubscriptionId.equals(t.getString("ClientSubscriptionId"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no quotes of " + clientSubscriptionId);
    }

    @Test
    public void spotQuotesAndTradesOnThem() throws Exception {
        // Subscribes to buy EURUSD spot for 1,000,000 EUR.
        send("Subs", "Command", "subscribe", "CcyPair", "EURUSD", "Variant", "Spot", "ClientSubscriptionId", "spot1", "Side", "B",
            "TradingCcy", "EUR", "NearAmount", 1000000.0);
        Tuple id = server.getDequeuer("SubIds").dequeue(1).get(0);
        assertEquals("EURUSD", id.getString("CurrencyPair"));
        String subscriptionId = id.getString("SubscriptionId");
        // The rates server tracks each subscription id the adapter got, mapped to its currency
        // pair.
        assertEquals("EURUSD", autobahn.subscriptions().get(subscriptionId));

        Tuple q = quotes("spot1");
        assertEquals("EUR", q.getString("BaseCcy"));
        assertEquals("USD", q.getString("QuoteCcy"));
        List<?> spot = q.getList("SpotQuotes");
        assertEquals(1, spot.size());
        Tuple rung = (Tuple) spot.get(0);
        // the client buys EUR at the ask
        assertEquals(1.0844, rung.getDouble("SpotRate"), 1e-9);
        assertEquals(1000000, rung.getDouble("NearAmount"), 0);
        assertTrue(rung.getBoolean("IsTradable"));
        // Kept to trade later; the spot change below replaces this quote.
        String stale = rung.getString("QuoteId");

        // The ask moves to 1.0846, so the next quote is priced at 1.0846.
        autobahn.setSpot("EURUSD", 1.0844, 1.0846);
        rung = (Tuple) quotes("spot1").getList("SpotQuotes").get(0);
        assertEquals(1.0846, rung.getDouble("SpotRate"), 1e-9);
        String quoteId = rung.getString("QuoteId");

        Dequeuer results = server.getDequeuer("TradeResults");
        // No amount is given, so the whole quoted 1,000,000 is traded.
        send("TradeReq", "QuoteId", quoteId, "ClientReference", "r1");
        Tuple r = results.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Accepted", r.getString("StatusText"));
        assertEquals("r1", r.getString("ClientReference"));
        assertEquals(1.0846, r.getDouble("NearRate"), 1e-9);
        assertEquals(1000000, r.getDouble("NearLeftAmount"), 0);
        assertEquals("Spot", r.getString("TradeType"));
        assertEquals(AutobahnServer.COUNTERPARTY, r.getString("CounterpartyName"));

        // a part of the quote, on behalf of a client
        send("TradeReq", "QuoteId", quoteId, "ClientReference", "r2", "ClientId", "fund7", "Amount", 400000.0);
        r = results.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Accepted", r.getString("StatusText"));
        assertEquals(400000, r.getDouble("NearLeftAmount"), 0);
        assertEquals("fund7", r.getString("ClientName"));

        // refused by the server: more than quoted, a client rate below the ask
        send("TradeReq", "QuoteId", quoteId, "ClientReference", "r4", "Amount", 2000000.0);
        // 2,000,000 is above the 1,000,000 quoted, so the server answers with error code AMOUNT.
        assertEquals("AMOUNT", results.dequeue(1, 5, TimeUnit.SECONDS).get(0).getString("ErrorCode"));
        // A client rate of 1.0840 is below the 1.0846 ask.
        send("TradeReq", "QuoteId", quoteId, "ClientReference", "r5", "OverriddenRate", 1.0840);
        r = results.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Rejected", r.getString("StatusText"));
        assertEquals("CLIENT_RATE", r.getString("ErrorCode"));

        // refused by the adapter: a replaced quote, a quote it never saw
        send("TradeReq", "QuoteId", stale, "ClientReference", "r3");
        assertEquals("Quote '" + stale + "' is not tradable", status("TradeStatus", "Trade", "Rejected").getString("Message"));
        send("TradeReq", "QuoteId", "Q-unknown", "ClientReference", "r6");
        assertEquals("Received trade request for non-cached quote: 'Q-unknown'",
            status("TradeStatus", "Trade", "Rejected").getString("Message"));

        // Unsubscribing needs the adapter's SubscriptionId from SubIds as well as the client id.
        send("Subs", "Command", "unsubscribe", "CcyPair", "EURUSD", "Variant", "Spot", "ClientSubscriptionId", "spot1",
            "SubscriptionId", subscriptionId);
        // The subscription disappears from the server asynchronously, so this polls every 20 ms
        // for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (autobahn.subscriptions().containsKey(subscriptionId) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(!autobahn.subscriptions().containsKey(subscriptionId));
    }

    @Test
    public void forwardQuotes() throws Exception {
        send("Subs", "Command", "subscribe", "CcyPair", "EURUSD", "Variant", "Forward", "ClientSubscriptionId", "fwd1", "Side", "S",
            "TradingCcy", "EUR", "NearTenor", "1M", "NearAmount", 2000000.0);
        Tuple q = quotes("fwd1");
        Tuple rung = (Tuple) q.getList("ForwardQuotes").get(0);
        assertEquals("1M", rung.getString("NearTenor"));
        // the client sells EUR at the bid plus the bid forward points
        assertEquals(1.0844 + 20.5 * 0.0001, rung.getDouble("NearRate"), 1e-9);
        assertEquals(20.5, rung.getDouble("NearForwardPoints"), 1e-9);
        send("TradeReq", "QuoteId", rung.getString("QuoteId"), "ClientReference", "f1");
        Tuple r = server.getDequeuer("TradeResults").dequeue(1, 5, TimeUnit.SECONDS).get(0);
        // A forward trade is reported as Outright, and the sell side is kept.
        assertEquals("Outright", r.getString("TradeType"));
        assertEquals("S", r.getString("Side"));
    }

    @Test
    public void ndfAndSwapQuotes() throws Exception {
        // USDBRL: spot bid 4.95, ask 4.97; 1M points 150/160; 3M points 450/470.
        autobahn.setSpot("USDBRL", 4.95, 4.97);
        autobahn.setForwardPoints("USDBRL", "1M", 150, 160);
        autobahn.setForwardPoints("USDBRL", "3M", 450, 470);
        send("Subs", "Command", "subscribe", "CcyPair", "USDBRL", "Variant", "NDF", "ClientSubscriptionId", "ndf1", "Side", "B",
            "TradingCcy", "USD", "NearTenor", "1M", "NearAmount", 1000000.0);
        Tuple rung = (Tuple) quotes("ndf1").getList("ForwardQuotes").get(0);
        // Buying the NDF gives the ask plus the 1M ask points: 4.97 + 0.0160 = 4.986.
        assertEquals(4.97 + 160 * 0.0001, rung.getDouble("NearRate"), 1e-9);

        send("Subs", "Command", "subscribe", "CcyPair", "USDBRL", "Variant", "Swap", "ClientSubscriptionId", "swap1", "Side", "B",
            "TradingCcy", "USD", "NearTenor", "1M", "FarTenor", "3M", "NearAmount", 1000000.0, "FarAmount", 1000000.0);
        Tuple swap = (Tuple) quotes("swap1").getList("SwapQuotes").get(0);
        // buy near at the ask, sell far at the bid
        assertEquals(4.97 + 160 * 0.0001, swap.getDouble("NearRate"), 1e-9);
        // The far leg is sold at the bid plus the 3M bid points: 4.95 + 0.0450 = 4.995.
        assertEquals(4.95 + 450 * 0.0001, swap.getDouble("FarRate"), 1e-9);
        // The swap points are 450 far bid points minus 160 near ask points, which is 290.
        assertEquals(290, swap.getDouble("SwapPoints"), 1e-9);
        send("TradeReq", "QuoteId", swap.getString("QuoteId"), "ClientReference", "s1");
        Tuple r = server.getDequeuer("TradeResults").dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Accepted", r.getString("StatusText"));
        assertEquals("Swap", r.getString("TradeType"));
        assertEquals(4.95 + 450 * 0.0001, r.getDouble("FarRate"), 1e-9);
    }

    @Test
    public void aForwardCanBeSubscribedAgainAfterUnsubscribeAll() throws Exception {
        autobahn.setSpot("GBPUSD", 1.2700, 1.2702);
        autobahn.setForwardPoints("GBPUSD", "1M", 10, 11);
        send("Subs", "Command", "subscribe", "CcyPair", "GBPUSD", "Variant", "Forward", "ClientSubscriptionId", "gbp1", "Side", "B",
            "TradingCcy", "GBP", "NearTenor", "1M", "NearAmount", 1000000.0);
        // Waiting for a first quote proves the subscription was live before unsubscribeAll.
        quotes("gbp1");
        send("Subs", "Command", "unsubscribeAll");
        send("Subs", "Command", "subscribe", "CcyPair", "GBPUSD", "Variant", "Forward", "ClientSubscriptionId", "gbp2", "Side", "B",
            "TradingCcy", "GBP", "NearTenor", "1M", "NearAmount", 1000000.0);
        // After unsubscribeAll, a new subscription to the same pair and tenor still gets quotes.
        Tuple rung = (Tuple) quotes("gbp2").getList("ForwardQuotes").get(0);
        assertEquals("1M", rung.getString("NearTenor"));
    }

    @Test
    public void eachMarketDataAdapterGetsItsOwnServices() throws Exception {
        DBMarketDataAdapter first = new DBMarketDataAdapter();
        first.setAutobahnPropertiesFileName("first.properties");
        DBMarketDataAdapter second = new DBMarketDataAdapter();
        second.setAutobahnPropertiesFileName("second.properties");
        // Services are created for the first adapter before the second one asks. The second must
        // still get its own configuration, not the first's.
        ServicesImplFactory.getAdapterServices(first);
        assertEquals("second.properties",
            ServicesImplFactory.getAdapterServices(second).getAdapterConfigurationService().getFxApiProperties());
    }

    @Test
    public void refusedAndEndedSubscriptions() throws Exception {
        // A currency pair with lowercase letters is refused before anything is sent to the rates
        // server.
        send("Subs", "Command", "subscribe", "CcyPair", "eurusd", "Variant", "Spot", "ClientSubscriptionId", "bad1");
        assertEquals("Invalid CcyPair: 'eurusd' (contains one or more lowercase letters)",
            status("MDStatus", "Subscription", "Rejected").getString("Message"));
        send("Subs", "Command", "subscribe", "CcyPair", "EURUSD", "Variant", "Spot");
        // Leaving out ClientSubscriptionId gets the subscription refused.
        assertEquals("ClientSubscriptionId Can not be null", status("MDStatus", "Subscription", "Rejected").getString("Message"));
        send("Subs", "Command", "resubscribe");
        assertTrue(status("MDStatus", "Subscription", "Rejected").getString("Message").startsWith("Invalid Command: 'resubscribe'"));

        // A fresh USDJPY subscription is opened for the server to end.
        send("Subs", "Command", "subscribe", "CcyPair", "USDJPY", "Variant", "Spot", "ClientSubscriptionId", "jpy1", "Side", "B",
            "TradingCcy", "USD", "NearAmount", 1000000.0);
        String subscriptionId = server.getDequeuer("SubIds").dequeue(1).get(0).getString("SubscriptionId");
        quotes("jpy1");
        // Here the server ends the subscription itself, not the client.
        autobahn.endSubscription(subscriptionId);
        boolean ended = false;
        // Reads up to three SubEnded tuples within 3 s; any one carrying this subscription's id is
        // enough.
        for (Tuple t : server.getDequeuer("SubEnded").dequeue(3, 3, TimeUnit.SECONDS)) {
            ended |= subscriptionId.equals(t.getString("SubscriptionId"));
        }
        assertTrue(ended);
    }
}
