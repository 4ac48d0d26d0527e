/*
 * One ticker plant and one server serve every test: setup creates plant "plant-1" with a user,
 * starts Exegy.sbapp with those two values in place of its parameters, sends connect and waits for
 * the Connected status. Tests enqueue commands on the Subscribe, Admin or KeyLists streams,
 * publish events on the plant as maps from field-set ids to values, and read the output streams.
 * Because the Status stream is shared, a status read and discarded by one test is gone for the
 * others.
 */
package com.melnodor.sb.adapter.exegy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.exegy.xcapi.TickerPlant;
import com.exegy.xcapi.XCEventCommodityTrade;
import com.exegy.xcapi.XCEventEquityQuote;
import com.exegy.xcapi.XCEventPriceBookUpdate;
import com.melnodor.sb.adapter.exegy.fieldsets.PriceBookUpdateFieldSet;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityTradeFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityQuoteFieldSet;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Exegy input adapter against the ticker plant stand-in: connect, level 1 equity and commodity
 * subscriptions with their quotes and trades, unsubscribe, key list definitions saved and refreshed, and the
 * commands it refuses.
 */
public class ExegyInputAdapterTest {
    private static TickerPlant plant;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        plant = new TickerPlant("plant-1");
        plant.addUser("trader", "pw");
        server = TestApp.start(ExegyInputAdapterTest.class, "Exegy.sbapp", "plant-1", "trader");
        admin("connect");
        status("Connection", "Connected");
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null if TestApp.start threw, so only the plant is closed.
        if (server != null) {
            server.shutdownServer();
        }
        plant.close();
    }

    private static void admin(String command) throws Exception {
        Tuple t = server.getEnqueuer("Admin").getSchema().createTuple();
        t.setString("command", command);
        server.getEnqueuer("Admin").enqueue(t);
    }

    /**
     * Only these four fields are set; price book subscriptions need more and build their own
     * tuple.
     */
    private static void subscribe(String command, String symbol, String type, String container) throws Exception {
        Tuple t = server.getEnqueuer("Subscribe").getSchema().createTuple();
        t.setString("command", command);
        t.setString("symbol", symbol);
        t.setString("subscriptionType", type);
        t.setString("containerType", container);
        server.getEnqueuer("Subscribe").enqueue(t);
    }

    /** Status tuples until one of the type and action. */
    private static Tuple status(String type, String action) throws Exception {
        Dequeuer d = server.getDequeuer("Status");
        // At most 30 reads of one tuple each; tuples of another type or action are consumed and
        // dropped.
        for (int i = 0; i < 30; ++i) {
            List<Tuple> got = d.dequeue(1);
            if (!got.isEmpty() && type.equals(got.get(0).getString("Type")) && action.equals(got.get(0).getString("Action"))) {
                return got.get(0);
            }
        }
        throw new AssertionError("no status " + type + " " + action);
    }

    @Test
    public void levelOneQuotesAndTrades() throws Exception {
        subscribe("subscribe", "IBM", "level_one", "equity");
        // The field set is built only to turn field names into the ids the plant's event maps are
        // keyed by.
        EquityQuoteFieldSet quote = new EquityQuoteFieldSet(null);
        Map<Object, Object> v = new HashMap<>();
        v.put(quote.idOf("price_type"), 4);
        // The assertions show prices divided by ten to the power of price_type: 1,015,000 with
        // type 4 gives 101.5. Sizes are not scaled.
        v.put(quote.idOf("bid_price"), 1_015_000);
        v.put(quote.idOf("ask_price"), 1_016_000);
        v.put(quote.idOf("bid_size"), 300);
        // Half a second for the subscription to take effect before the plant publishes.
        Thread.sleep(500);
        plant.publish(XCEventEquityQuote.class, "IBM", v);
        Tuple t = server.getDequeuer("Equities").dequeue(1).get(0);
        assertEquals("IBM", t.getString("XC_SYMBOL"));
        assertEquals(101.5, t.getDouble("XC_BID_PRICE"), 1e-9);
        assertEquals(101.6, t.getDouble("XC_ASK_PRICE"), 1e-9);
        assertEquals(300, t.getInt("XC_BID_SIZE"));

        subscribe("subscribe", "CLZ6", "level_one", "commodity");
        CommodityTradeFieldSet trade = new CommodityTradeFieldSet(null);
        Map<Object, Object> tv = new HashMap<>();
        tv.put(trade.idOf("price_type"), 2);
        // With price_type 2, 7,125 becomes 71.25.
        tv.put(trade.idOf("last_price"), 7_125);
        Thread.sleep(500);
        plant.publish(XCEventCommodityTrade.class, "CLZ6", tv);
        Tuple c = server.getDequeuer("Commodities").dequeue(1).get(0);
        assertEquals("CLZ6", c.getString("XC_SYMBOL"));
        assertEquals(71.25, c.getDouble("XC_LAST_PRICE"), 1e-9);

        subscribe("unsubscribe", "IBM", "level_one", "equity");
        Thread.sleep(500);
        // The same quote again; after the unsubscribe nothing may reach Equities within one
        // second.
        plant.publish(XCEventEquityQuote.class, "IBM", v);
        assertTrue(server.getDequeuer("Equities").dequeue(1, 1, java.util.concurrent.TimeUnit.SECONDS).isEmpty());
        // Reads the Status tuples arriving within a second; matches must cover the whole Action,
        // so only exactly SubscribeFailed or EventError fails the test.
        for (Tuple s : server.getDequeuer("Status").dequeue(-1, 1, java.util.concurrent.TimeUnit.SECONDS)) {
            assertTrue(s.toString(), !s.getString("Action").matches("SubscribeFailed|EventError"));
        }
    }

    @Test
    public void priceBookUpdates() throws Exception {
        Tuple t = server.getEnqueuer("Subscribe").getSchema().createTuple();
        t.setString("command", "subscribe");
        t.setString("symbol", "MSFT");
        t.setString("subscriptionType", "price_book");
        t.setString("containerType", "equity");
        // A price book subscription also carries these two flags, so the subscribe helper is not
        // used here.
        t.setBoolean("isAggregated", false);
        t.setBoolean("includeImplied", false);
        server.getEnqueuer("Subscribe").enqueue(t);
        PriceBookUpdateFieldSet book = new PriceBookUpdateFieldSet(null, 5);
        Map<Object, Object> v = new HashMap<>();
        v.put(book.idOf("price_type"), 4);
        v.put(book.idOf("sequence"), 7L);
        // Each count equals the length of its price and volume lists.
        v.put(book.idOf("bid_count"), 2);
        v.put(book.idOf("bid_price"), Arrays.asList(300_000, 299_500));
        v.put(book.idOf("bid_volume"), Arrays.asList(100, 200));
        v.put(book.idOf("ask_count"), 1);
        v.put(book.idOf("ask_price"), Arrays.asList(300_500));
        v.put(book.idOf("ask_volume"), Arrays.asList(50));
        Thread.sleep(500);
        plant.publish(XCEventPriceBookUpdate.class, "MSFT", v);
        Tuple b = server.getDequeuer("Books").dequeue(1).get(0);
        assertEquals("MSFT", b.getString("XC_SYMBOL"));
        assertEquals(2, b.getList("bids").size());
        // The second bid level: 299,500 with price_type 4 gives 29.95.
        assertEquals(29.95, ((Tuple) b.getList("bids").get(1)).getDouble("XC_LEVEL_PRICE"), 1e-9);
        // Level volumes pass unscaled: 50 stays 50.
        assertEquals(50, ((Tuple) b.getList("asks").get(0)).getInt("XC_LEVEL_VOLUME"));
    }

    @Test
    public void keyListsAreSavedAndRefreshed() throws Exception {
        Tuple t = server.getEnqueuer("KeyLists").getSchema().createTuple();
        t.setString("command", "save");
        t.setString("key", "tech");
        t.setList("values", Arrays.asList("IBM", "MSFT"));
        server.getEnqueuer("KeyLists").enqueue(t);
        Thread.sleep(500); // the plant keeps the definition
        t = server.getEnqueuer("KeyLists").getSchema().createTuple();
        t.setString("command", "refresh");
        t.setString("key", "tech");
        server.getEnqueuer("KeyLists").enqueue(t);
        Tuple out = server.getDequeuer("KeyListOut").dequeue(1).get(0);
        assertEquals("tech", out.getString("key"));
        // The refresh returns the values saved under the key, in their saved order.
        assertEquals(Arrays.asList("IBM", "MSFT"), out.getList("values"));
    }

    @Test
    public void refusedInput() throws Exception {
        // level_three is not an accepted subscription type and "jump" not an accepted admin
        // command; each gives a UserInput Rejected status.
        subscribe("subscribe", "IBM", "level_three", "equity");
        status("UserInput", "Rejected");
        admin("jump");
        status("UserInput", "Rejected");
    }
}
