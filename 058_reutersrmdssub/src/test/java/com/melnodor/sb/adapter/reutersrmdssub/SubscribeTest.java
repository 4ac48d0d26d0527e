/*
 * Drives one shared embedded server running Subscribe.sbapp by enqueuing on its subscribe and
 * publish streams, then checks the data, event and info outputs of the Sub, Local, Thin and
 * Refused subscriber boxes. Class setup loads and starts the application once, with RESOURCES
 * filling its first parameter. It then waits for Login events from two boxes, so every test starts
 * with those boxes logged in to the provider. The helpers are used in order: subscribe sends a
 * request, itemEvent waits until the provider reports that item, publish injects provider data,
 * and data or event collect the result. Because the server is shared, a test's subscriptions stay
 * open for the tests that run after it.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RMDS subscribers in an application with the RMDS provider they subscribe to (the RFA stand-in's port 14002 in
 * this process): the tuples published reach the subscribers' market data ports.
 */
public class SubscribeTest {
    /**
     * The directory holding rfa-config.xml and the other test resources. It is passed as the
     * application's first parameter, and typecheckRejectsBadProperties also searches the
     * application text for a path built from it. Going through getResource(...).getFile() and a
     * File parent only works when the resources sit unpacked on disk.
     */
    static final String RESOURCES = new File(SubscribeTest.class.getResource("rfa-config.xml").getFile()).getParent();
    /**
     * Shared by every test and helper. It is assigned only in start and shut down in stop.
     */
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // If loading fails, TestApp.start shuts its own server down and throws before this
        // assignment happens, so server stays null.
        server = TestApp.start(SubscribeTest.class, "Subscribe.sbapp", RESOURCES);
        // Both boxes must have logged in before any test subscribes. Each event call waits up to
        // ten seconds and throws away events of other types while it waits.
        assertEquals("Accepted", event("SubEvents", "Login").getString("Action"));
        assertEquals("Accepted", event("LocalEvents", "Login").getString("Action"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start failed, since TestApp.start then has already shut down the server it
        // made.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Dequeues event tuples until one of this type comes, and returns it. */
    static Tuple event(String stream, String type) throws Exception {
        // There is a ten-second overall budget, and each dequeue waits at most 500 ms, so the
        // deadline is checked again at least that often.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                // A tuple of another event type is consumed and dropped here, so a later call to
                // event can never see it.
                if (type.equals(t.getString("EventType"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no " + type + " event on " + stream);
    }

    /** Dequeues the provider's event tuples until an Item event for this item comes. */
    static Tuple itemEvent(String item) throws Exception {
        Tuple t;
        // Loops because PubEvents also carries Item events for items from earlier requests. Each
        // event call gets a fresh ten-second deadline, so this returns only once this item's event
        // comes, or fails when ten seconds pass with no Item event at all.
        do {
            t = event("PubEvents", "Item");
        } while (!item.equals(t.getString("Object")));
        return t;
    }

    /**
     * Builds a request on the box's "<box>Subscribe" stream. As the tests use it, (true,false)
     * subscribes, (false,false) unsubscribes, and (false,true) asks for a snapshot.
     */
    private static void subscribe(String box, String item, boolean subscribe, boolean snapshot) throws Exception {
        Enqueuer in = server.getEnqueuer(box + "Subscribe");
        Tuple t = in.getSchema().createTuple();
        t.setString("Service", "DIRECT_FEED");
        t.setString("Item", item);
        t.setBoolean("Subscribe", subscribe);
        t.setBoolean("Snapshot", snapshot);
        in.enqueue(t);
    }

    private static void publish(String type, String item, String name, double bid, String exchange) throws Exception {
        Enqueuer in = server.getEnqueuer("Publish");
        Tuple t = in.getSchema().createTuple();
        // MetaData and MarketData are nested tuple fields. Each sub-tuple is created from its
        // field's own schema, filled, and then set on the outer tuple.
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("MessageType", type);
        meta.setString("Item", item);
        meta.setString("DataState", "OK");
        Tuple data = t.getSchema().getField("MarketData").getSchema().createTuple();
        data.setString("DSPLY_NAME", name);
        data.setDouble("BID", bid);
        data.setString("RDN_EXCHID", exchange);
        t.setTuple("MetaData", meta);
        t.setTuple("MarketData", data);
        in.enqueue(t);
    }

    /**
     * Waits up to ten seconds for one tuple on "<box>Data" and fails the test unless exactly one
     * arrives.
     */
    private static Tuple data(String box) throws Exception {
        List<Tuple> t = server.getDequeuer(box + "Data").dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, t.size());
        return t.get(0);
    }

    @Test
    public void subscribedItemsArriveAsTuples() throws Exception {
        subscribe("Sub", "IBM.N", true, false);
        // Publishing waits for the provider's Item event, so the refresh is sent only after the
        // request has reached the provider.
        itemEvent("IBM.N");
        publish("REFRESH", "IBM.N", "INTL BUS MACHINE", 101.5, "NYS");
        // The MetaData fields and the MarketData fields come out flattened into one tuple,
        // alongside Service and Item.
        Tuple refresh = data("Sub");
        assertEquals("REFRESH", refresh.getString("MessageType"));
        assertEquals("DIRECT_FEED", refresh.getString("Service"));
        assertEquals("IBM.N", refresh.getString("Item"));
        assertEquals("INTL BUS MACHINE", refresh.getString("DSPLY_NAME"));
        assertEquals(101.5, refresh.getDouble("BID"), 0);
        assertEquals("NYS", refresh.getString("RDN_EXCHID"));

        publish("UPDATE", "IBM.N", "INTL BUS MACHINE", 102.25, "NYS");
        Tuple update = data("Sub");
        assertEquals("UPDATE", update.getString("MessageType"));
        assertEquals(102.25, update.getDouble("BID"), 0);

        // ListSubscriptions is answered on SubInfo. The check only needs the item to appear
        // somewhere in the text of the Info list.
        Enqueuer query = server.getEnqueuer("SubQuery");
        Tuple q = query.getSchema().createTuple();
        q.setString("Command", "ListSubscriptions");
        query.enqueue(q);
        Tuple info = server.getDequeuer("SubInfo").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertThat(info.getList("Info").toString(), containsString("IBM.N"));

        // Unsubscribing also gives the provider an Item event. After that, an update must produce
        // nothing on SubData within 500 ms.
        subscribe("Sub", "IBM.N", false, false);
        itemEvent("IBM.N");
        publish("UPDATE", "IBM.N", "INTL BUS MACHINE", 103.0, "NYS");
        assertTrue(server.getDequeuer("SubData").dequeue(1, 500, TimeUnit.MILLISECONDS).isEmpty());
    }

    @Test
    public void aSnapshotIsAnsweredOnce() throws Exception {
        subscribe("Local", "MSFT.O", false, true);
        itemEvent("MSFT.O");
        publish("REFRESH", "MSFT.O", "MICROSOFT", 410.0, "ASE");
        Tuple snapshot = data("Local");
        assertEquals("MICROSOFT", snapshot.getString("DSPLY_NAME"));
        assertEquals("ASE", snapshot.getString("RDN_EXCHID"));
        publish("UPDATE", "MSFT.O", "MICROSOFT", 411.0, "ASE");
        // A snapshot delivers only the refresh. The update that follows must produce nothing on
        // LocalData within 500 ms.
        assertTrue(server.getDequeuer("LocalData").dequeue(1, 500, TimeUnit.MILLISECONDS).isEmpty());
    }

    @Test
    public void aClosedItemIsReported() throws Exception {
        subscribe("Sub", "VOD.L", true, false);
        itemEvent("VOD.L");
        // Publishes a STATUS with StreamState CLOSED and no MarketData. The subscriber reports it
        // twice: as an Item event on SubEvents and as a STATUS tuple on SubData that keeps
        // StatusCode.
        Enqueuer in = server.getEnqueuer("Publish");
        Tuple t = in.getSchema().createTuple();
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("MessageType", "STATUS");
        meta.setString("Item", "VOD.L");
        meta.setString("StreamState", "CLOSED");
        meta.setString("DataState", "SUSPECT");
        meta.setString("StatusCode", "NOT_FOUND");
        meta.setString("StatusText", "no such item");
        t.setTuple("MetaData", meta);
        in.enqueue(t);
        Tuple closed = event("SubEvents", "Item");
        assertEquals("CLOSED", closed.getString("StreamState"));
        assertEquals("no such item", closed.getString("StatusText"));
        Tuple status = data("Sub");
        assertEquals("STATUS", status.getString("MessageType"));
        assertEquals("VOD.L", status.getString("Item"));
        assertEquals("NOT_FOUND", status.getString("StatusCode"));
    }

    @Test
    public void aDateFieldComesAsAThinTuple() throws Exception {
        subscribe("Thin", "AAPL.O", true, false);
        itemEvent("AAPL.O");
        // clear() zeroes every field, so the day starts at local midnight with no milliseconds.
        // getTimeInMillis below is therefore the exact value TimestampValue must carry.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 15);
        Enqueuer in = server.getEnqueuer("Publish");
        Tuple t = in.getSchema().createTuple();
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("MessageType", "REFRESH");
        meta.setString("Item", "AAPL.O");
        meta.setString("DataState", "OK");
        Tuple data = t.getSchema().getField("MarketData").getSchema().createTuple();
        data.setString("DSPLY_NAME", "APPLE");
        data.setTimestamp("TRADE_DATE", new Timestamp(day.getTime()));
        t.setTuple("MetaData", meta);
        t.setTuple("MarketData", data);
        in.enqueue(t);
        // one thin tuple a field: DSPLY_NAME, then TRADE_DATE
        assertEquals("APPLE", data("Thin").getString("StringValue"));
        // The second thin tuple names its field in FidName and gives its type as the TIMESTAMP
        // type name in ValueType.
        Tuple date = data("Thin");
        assertEquals("TRADE_DATE", date.getString("FidName"));
        assertEquals(DataType.TIMESTAMP.getName(), date.getString("ValueType"));
        assertEquals(day.getTimeInMillis(), date.getTimestamp("TimestampValue").toMsecs());
    }

    @Test
    public void aServerOnAnotherHostIsNotReached() throws Exception {
        // The Refused box is configured with a host that cannot be reached. Its Login is Rejected,
        // with that host name in StatusText.
        Tuple login = event("RefusedEvents", "Login");
        assertEquals("Rejected", login.getString("Action"));
        assertThat(login.getString("StatusText"), containsString("rmds.example.invalid"));
        // A subscription made while the session is not logged in is kept rather than dropped. It
        // is reported as Queued through a UserInput event.
        subscribe("Refused", "IBM.N", true, false);
        assertEquals("Queued", event("RefusedEvents", "UserInput").getString("Action"));
    }

    @Test
    public void typecheckRejectsBadProperties() throws Exception {
        // Takes the same application text and breaks one property in each variant. Each variant
        // must fail typecheck with the quoted message.
        String app = TestApp.text(SubscribeTest.class, "Subscribe.sbapp", RESOURCES);
        // Without the SBTest:: prefix, the session name no longer matches one the RFA
        // configuration defines.
        assertThat(TestApp.typecheckError(app.replace("SBTest::RefusedSession", "RefusedSession")),
            containsString("Invalid RFA session: 'RefusedSession'"));
        // Naming the service twice inside the one attribute triggers the duplicate check.
        assertThat(TestApp.typecheckError(app.replace("\"DIRECT_FEED\"/>", "\"DIRECT_FEED, DIRECT_FEED\"/>")),
            containsString("Duplicate service name 'DIRECT_FEED'"));
        // Finds the last path to enumtype.def and cuts the text from there up to the next double
        // quote, which leaves that attribute value empty. A box that does not download
        // dictionaries then lacks its enumeration file.
        int enums = app.lastIndexOf(RESOURCES + "/enumtype.def");
        assertThat(TestApp.typecheckError(app.substring(0, enums) + app.substring(app.indexOf('"', enums))),
            containsString("An Enumeration Dictionary File must be supplied when not downloading"));
    }
}
