/*
 * Tests the subscriber against the provider in the same Orders.sbapp. publish() enqueues a Market
 * By Order tuple on Publish, subscribe() requests IBM.N and waits for the provider's Item event,
 * and the order tuples are read from Data. ordersArriveAsTuples uses the class-wide server. The
 * other two tests start their own copy from listApp(), on other sessions and with list output, and
 * shut it down themselves.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Market By Order between the RMDS provider and subscriber of one application: orders published as map entries
 * (added, updated, deleted by key, with the book's summary data) come out of the subscriber as order tuples.
 */
public class OrderBookTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // SubscribeTest.RESOURCES fills @PARAM0@ of the application.
        server = TestApp.start(OrderBookTest.class, "Orders.sbapp", SubscribeTest.RESOURCES);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    private static void publish(String type, boolean complete, String action, String key, Double price, String side)
        throws Exception {
        publish(server, type, complete, action, key, price, side);
    }

    /**
     * Every tuple is for IBM.N, with DataState OK, CURRENCY USD in SummaryData and ORDER_SIZE 100.
     * setField lets a null price stay null, as the DELETE publish needs, and a null side leaves
     * ORDER_SIDE null.
     */
    private static void publish(SBServerManager server, String type, boolean complete, String action, String key,
        Double price, String side) throws Exception {
        Enqueuer in = server.getEnqueuer("Publish");
        Tuple t = in.getSchema().createTuple();
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("MessageType", type);
        meta.setString("Item", "IBM.N");
        meta.setBoolean("RefreshComplete", complete);
        meta.setString("Action", action);
        meta.setString("Key", key);
        meta.setString("DataState", "OK");
        Tuple summary = t.getSchema().getField("SummaryData").getSchema().createTuple();
        summary.setString("CURRENCY", "USD");
        Tuple data = t.getSchema().getField("MarketData").getSchema().createTuple();
        data.setField("ORDER_PRC", price);
        data.setString("ORDER_SIDE", side);
        data.setDouble("ORDER_SIZE", 100.0);
        t.setTuple("MetaData", meta);
        t.setTuple("SummaryData", summary);
        t.setTuple("MarketData", data);
        in.enqueue(t);
    }

    /** Subscribes to IBM.N and waits for the provider to report the item request. */
    private static void subscribe(SBServerManager server) throws Exception {
        Enqueuer sub = server.getEnqueuer("Subscribe");
        Tuple s = sub.getSchema().createTuple();
        s.setString("Service", "DIRECT_FEED");
        s.setString("Item", "IBM.N");
        s.setBoolean("Subscribe", true);
        // Waits at most 10 s; if no Item event comes, the loop just ends without failing, and the
        // test's later dequeue from Data is what fails.
        long deadline = System.currentTimeMillis() + 10000;
        // the subscriber queues the request until it has logged in; the provider reports the item request
        sub.enqueue(s);
        while (System.currentTimeMillis() < deadline) {
            List<Tuple> events = server.getDequeuer("PubEvents").dequeue(1, 500, TimeUnit.MILLISECONDS);
            // Only an event of type Item ends the wait; other PubEvents tuples are dequeued and
            // dropped.
            if (!events.isEmpty() && "Item".equals(events.get(0).getString("EventType"))) {
                break;
            }
        }
    }

    /** A copy of the application on the sessions of port 14002, whose subscriber puts the orders in a MarketData list. */
    private static String listApp(String params) throws Exception {
        // The replacements depend on the exact session names and SendEnumerationDisplayValues
        // param text in Orders.sbapp; if that text is not found, the list param and the extra
        // params are not added.
        return TestApp.text(OrderBookTest.class, "Orders.sbapp", SubscribeTest.RESOURCES)
            .replace("SBTest::ProvOrdersSession", "SBTest::ProvSession")
            .replace("SBTest::SubOrdersSession", "SBTest::SubSession")
            .replace("<param name=\"SendEnumerationDisplayValues\" value=\"true\"/>",
                "<param name=\"SendEnumerationDisplayValues\" value=\"true\"/>"
                + "<param name=\"OutputMarketDataAsList\" value=\"true\"/>" + params);
    }

    @Test
    public void aFieldMappedInListModeTypechecks() throws Exception {
        // the subscriber takes ORDER_PRC into Price
        String app = listApp("<param name=\"FieldMap.0.0\" value=\"Price\"/><param name=\"FieldMap.0.1\" value=\"ORDER_PRC\"/>")
            .replace("&lt;field name=&quot;ORDER_PRC&quot;", "&lt;field name=&quot;Price&quot;");
        // The test passes when the application loads and starts; its server is shut down at once.
        TestApp.start(app).shutdownServer();
    }

    @Test
    public void aStatusAfterTheBookComesWithItsOwnState() throws Exception {
        // Its own server, shut down in finally whatever the assertions do.
        SBServerManager lists = TestApp.start(listApp(""));
        try {
            subscribe(lists);
            publish(lists, "REFRESH", true, "ADD", "O1", 10.5, "BID");
            // With list output, one ADD refresh gives one Data tuple whose MarketData list has one
            // entry.
            assertEquals(1, lists.getDequeuer("Data").dequeue(1, 10, TimeUnit.SECONDS).get(0).getList("MarketData").size());

            Enqueuer in = lists.getEnqueuer("Publish");
            Tuple t = in.getSchema().createTuple();
            Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
            // The status tuple carries only MetaData: stream state OPEN, data state SUSPECT and a
            // text, with no market data.
            meta.setString("MessageType", "STATUS");
            meta.setString("Item", "IBM.N");
            meta.setString("StreamState", "OPEN");
            meta.setString("DataState", "SUSPECT");
            meta.setString("StatusText", "feed stale");
            t.setTuple("MetaData", meta);
            in.enqueue(t);
            // The status comes after the book as its own Data tuple, carrying the state and text,
            // with MarketData null.
            Tuple status = lists.getDequeuer("Data").dequeue(1, 10, TimeUnit.SECONDS).get(0);
            assertEquals("STATUS", status.getString("MessageType"));
            assertEquals("SUSPECT", status.getString("DataState"));
            assertEquals("feed stale", status.getString("StatusText"));
            assertTrue(status.isNull("MarketData"));
        } finally {
            lists.shutdownServer();
        }
    }

    @Test
    public void ordersArriveAsTuples() throws Exception {
        subscribe(server);
        // The book is a refresh in two parts with RefreshComplete set only on the second; both
        // orders must come out, in publish order.
        publish("REFRESH", false, "ADD", "O1", 10.5, "BID");
        publish("REFRESH", true, "ADD", "O2", 10.75, "ASK");
        List<Tuple> book = server.getDequeuer("Data").dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals(2, book.size());
        assertEquals("ADD", book.get(0).getString("Action"));
        assertEquals("O1", book.get(0).getString("Key"));
        assertEquals(10.5, book.get(0).getDouble("ORDER_PRC"), 0);
        assertEquals("BID", book.get(0).getString("ORDER_SIDE"));
        assertEquals("ASK", book.get(1).getString("ORDER_SIDE"));

        // An update changes O1's price; the delete of O2 carries no price or side and comes out
        // with Action DELETE and its key.
        publish("UPDATE", false, "UPDATE", "O1", 10.25, "BID");
        Tuple update = server.getDequeuer("Data").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("UPDATE", update.getString("Action"));
        assertEquals(10.25, update.getDouble("ORDER_PRC"), 0);
        publish("UPDATE", false, "DELETE", "O2", null, null);
        Tuple delete = server.getDequeuer("Data").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("DELETE", delete.getString("Action"));
        assertEquals("O2", delete.getString("Key"));
    }
}
