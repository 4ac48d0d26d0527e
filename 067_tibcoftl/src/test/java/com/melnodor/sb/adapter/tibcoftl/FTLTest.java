/*
 * Runs the FTL input, output, map and group adapters of one application in an embedded server,
 * while the test joins the same realm as a further FTL client to publish messages, hold locks and
 * receive what the output adapter sends. start connects to the realm first, subscribes to quotes
 * whose sym is RAW and runs a dispatcher thread that moves incoming messages into received. Only
 * then does it start the application and wait until each listed adapter reports Connected. Tests
 * enqueue tuples and read data and status dequeuers; status finds a status tuple by its Status
 * value and info reads its Info list. stop shuts the server, then closes the realm, which ends the
 * dispatcher.
 */
package com.melnodor.sb.adapter.tibcoftl;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTL;
import com.tibco.ftl.Message;
import com.tibco.ftl.Publisher;
import com.tibco.ftl.Realm;
import com.tibco.ftl.TibLock;
import com.tibco.ftl.TibMap;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FTL adapters in one application against the realm server http://localhost:8080 (the stand-in's, in this
 * process), with the test as a further FTL application.
 */
public class FTLTest {
    /**
     * Shared by all tests; stop shuts it down only when start created it.
     */
    private static SBServerManager server;
    /**
     * Used to subscribe, publish and take map locks; closing it in stop makes dispatch throw,
     * which ends the dispatcher thread.
     */
    private static Realm realm;
    private static EventQueue queue;
    private static Thread dispatcher;
    /**
     * Filled by the subscriber callback on the dispatcher thread and polled by tests; the blocking
     * queue hands messages between the two threads.
     */
    private static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        realm = FTL.connectToRealmServer("http://localhost:8080", "test", null);
        queue = realm.createEventQueue();
        // Only quotes whose sym is RAW reach received, so quotes with other symbols stay out of
        // it.
        queue.addSubscriber(realm.createSubscriber("quotes", realm.createContentMatcher("{\"sym\":\"RAW\"}")),
            (messages, q) -> received.addAll(messages));
        dispatcher = new Thread(() -> {
            try {
                while (true) {
                    // Each dispatch waits up to 100 ms; the loop ends only through an exception.
                    queue.dispatch(100, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                // the realm closed at the end
            }
        });
        dispatcher.start();
        server = TestApp.start(FTLTest.class, "FTL.sbapp");
        // Each of these adapters must report Connected within 10 s before any test runs.
        for (String adapter : new String[] { "Out", "Buf", "In", "Dur", "MapSet", "Get", "Iter", "Remove" }) {
            status(server.getDequeuer(adapter + "Status"), "Connected");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // The dispatcher loop exits only by an exception, so the realm must be closed before join
        // can return.
        realm.close();
        dispatcher.join();
    }

    /** Dequeues status tuples until one with this status comes, and returns it. */
    static Tuple status(Dequeuer status, String name) throws Exception {
        // Status tuples with other values are passed over; each dequeue waits at most 500 ms, and
        // after 10 s without a match the test fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : status.dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                if (name.equals(t.getString("Status"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + name);
    }

    /** The value of a name in the Info list of a status tuple. */
    static String info(Tuple status, String name) throws Exception {
        // Info is a list of Name/Value tuples; the first matching name wins.
        for (Object o : status.getList("Info")) {
            Tuple nv = (Tuple) o;
            if (name.equals(nv.getString("Name"))) {
                return nv.getString("Value");
            }
        }
        throw new AssertionError("no " + name + " in " + status);
    }

    private static Tuple one(Dequeuer data) throws Exception {
        // Exactly one tuple within 10 s, or the size check fails.
        List<Tuple> tuples = data.dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, tuples.size());
        return tuples.get(0);
    }

    private static Tuple tuple(Enqueuer in, Object... nameValues) throws Exception {
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < nameValues.length; i += 2) {
            // Values go in by field name, so each must suit the type of its schema field.
            t.setField((String) nameValues[i], nameValues[i + 1]);
        }
        return t;
    }

    private static void publish(String endpoint, Object... nameValues) throws Exception {
        Publisher p = realm.createPublisher(endpoint);
        Message m = realm.createMessage(null);
        for (int i = 0; i < nameValues.length; i += 2) {
            // Long values become FTL long fields and every other value is cast to String, so only
            // Long and String values may be passed.
            if (nameValues[i + 1] instanceof Long) {
                m.setLong((String) nameValues[i], (Long) nameValues[i + 1]);
            } else {
                m.setString((String) nameValues[i], (String) nameValues[i + 1]);
            }
        }
        // A fresh publisher per message, closed right after sending.
        p.send(m);
        p.close();
    }

    private static Tuple quote(Enqueuer in, String sym) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setString("type", "quote");
        t.setString("sym", sym);
        t.setDouble("px", 142.5);
        t.setLong("qty", 300L);
        // Sets a string, double, long, timestamp, blob, string list, timestamp list, nested tuple
        // and tuple list, so the round trip covers each conversion.
        t.setTimestamp("at", Timestamp.msecs(0L, 1700000000123L));
        t.setBlobBuffer("raw", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        t.setList("tags", Arrays.asList("blue", "chip"));
        t.setList("times", Arrays.asList(Timestamp.msecs(0L, 1000L)));
        Tuple leg = t.getSchema().getField("leg").getSchema().createTuple();
        leg.setString("venue", "XNYS");
        leg.setLong("size", 100L);
        t.setTuple("leg", leg);
        // leg2 is a copy of leg that differs only in venue.
        Tuple leg2 = leg.clone();
        leg2.setString("venue", "ARCX");
        t.setList("legs", Arrays.asList(leg, leg2));
        return t;
    }

    @Test
    public void publishedTuplesArriveAsTuples() throws Exception {
        Enqueuer in = server.getEnqueuer("Quotes");
        Tuple t = quote(in, "IBM");
        // The tuple sent on Quotes comes back on InData unchanged, compared by its string form.
        in.enqueue(t);
        assertEquals(t.toString(), one(server.getDequeuer("InData")).toString());

        // the message as another application receives it, in the formats of the publisher's properties
        in.enqueue(quote(in, "RAW"));
        // The RAW quote also reaches the test's own subscriber, within 10 s.
        Message m = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(m);
        // The message shows the format names of the publisher's properties, for the quote and for
        // its nested leg.
        assertThat(m.toString(), containsString("{_format:QuoteFormat, string:type=\"quote\""));
        assertThat(m.toString(), containsString("message:leg={_format:LegFormat, string:venue=\"XNYS\""));
        // The same RAW quote also arrives on InData and is taken here so that it does not disturb
        // later reads.
        one(server.getDequeuer("InData"));

        // the content matcher keeps other types out
        publish("quotes", "type", "trade", "sym", "T");
        // Only the quote type gets through, so the next InData tuple is Q.
        publish("quotes", "type", "quote", "sym", "Q");
        assertEquals("Q", one(server.getDequeuer("InData")).getString("sym"));
    }

    @Test
    public void bufferedTuplesGoOutTogether() throws Exception {
        Enqueuer in = server.getEnqueuer("BufQuotes");
        Tuple b1 = quote(in, "B1");
        // Two tuples enqueued in one call on the buffered adapter arrive in order.
        in.enqueue(b1, quote(in, "B2"));
        List<Tuple> out = server.getDequeuer("InData").dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals(b1.toString(), out.get(0).toString());
        assertEquals("B2", out.get(1).getString("sym"));
    }

    @Test
    public void theContentMatcherChangesAtRunTime() throws Exception {
        Enqueuer ctl = server.getEnqueuer("InCtl");
        Dequeuer status = server.getDequeuer("InStatus");
        // The new matcher is reported in a Content Matcher Sent status, and the adapter reports
        // Connected again after it.
        ctl.enqueue(tuple(ctl, "Command", "SetContentMatcher", "contentMatcher", "{\"type\":\"trade\"}"));
        assertEquals("{\"type\":\"trade\"}", info(status(status, "Content Matcher Sent"), "CurrentMatcher"));
        status(status, "Connected");
        publish("quotes", "type", "quote", "sym", "Q2");
        publish("quotes", "type", "trade", "sym", "T2");
        // With the trade matcher, only T2 arrives.
        assertEquals("T2", one(server.getDequeuer("InData")).getString("sym"));

        // The lower-case command name is accepted too; matching quotes again suits the tests that
        // publish quotes.
        ctl.enqueue(tuple(ctl, "Command", "setcontentmatcher", "contentMatcher", "{\"type\":\"quote\"}"));
        status(status, "Connected");
        // Explicit acknowledgement is off for this adapter, so Acknowledge is rejected.
        ctl.enqueue(tuple(ctl, "Command", "Acknowledge", "MessageID", "x"));
        assertEquals("Explicit ACK is disabled. Discarding acknowledge input tuple.", info(status(status, "Rejected"), "Reason"));
        ctl.enqueue(tuple(ctl, "Command", "jump"));
        // An unknown command is rejected with a reason naming it.
        assertThat(info(status(status, "Rejected"), "Reason"), containsString("Invalid control port command 'jump'"));
    }

    @Test
    public void aDurableRedeliversUnacknowledgedMessages() throws Exception {
        Dequeuer data = server.getDequeuer("DurData");
        Dequeuer status = server.getDequeuer("DurStatus");
        Enqueuer ack = server.getEnqueuer("AckIn");
        Enqueuer ctl = server.getEnqueuer("DurCtl");

        // A Long id becomes an FTL long field and the item a string field.
        publish("orders", "id", 1L, "item", "tea");
        Tuple first = one(data);
        assertEquals("tea", first.getString("item"));
        // Acknowledged through the separate ack adapter, using the MessageID the data tuple
        // carried.
        ack.enqueue(tuple(ack, "MessageID", first.getString("MessageID")));
        assertEquals(first.getString("MessageID"), info(status(server.getDequeuer("AckStatus"), "Acknowledged"), "MessageID"));

        publish("orders", "id", 2L, "item", "milk");
        Tuple second = one(data);
        // storeId grows by one from one stored message to the next.
        assertEquals(first.getLong("storeId") + 1, second.getLong("storeId"));
        // Order 3 is published while the adapter is disconnected, so the durable holds it.
        ctl.enqueue(tuple(ctl, "Command", "Disconnect"));
        status(status, "Disconnected");
        publish("orders", "id", 3L, "item", "sugar");
        ctl.enqueue(tuple(ctl, "Command", "Connect"));
        status(status, "Connected");
        // the unacknowledged order again, then the one that came while disconnected
        List<Tuple> again = data.dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals("milk", again.get(0).getString("item"));
        assertEquals("sugar", again.get(1).getString("item"));
        for (Tuple t : again) {
            // Here acknowledgement goes through the input adapter's own control port.
            ctl.enqueue(tuple(ctl, "Command", "Acknowledge", "MessageID", t.getString("MessageID")));
            assertEquals(t.getString("MessageID"), info(status(status, "Acknowledged"), "MessageID"));
        }
        ctl.enqueue(tuple(ctl, "Command", "Acknowledge", "MessageID", first.getString("MessageID")));
        // The first message was already acknowledged, so acknowledging it again is rejected.
        assertThat(info(status(status, "Rejected"), "Reason"), containsString("is available for acknowledgement"));
        ack.enqueue(tuple(ack, "MessageID", "nope"));
        // An unknown MessageID fails on the ack adapter.
        assertEquals("Could not acknowledge; message not found", info(status(server.getDequeuer("AckStatus"), "Failed"), "Reason"));
    }

    @Test
    public void mapsAreSetReadIteratedAndRemoved() throws Exception {
        Enqueuer set = server.getEnqueuer("Prices");
        Dequeuer setStatus = server.getDequeuer("MapSetStatus");
        set.enqueue(tuple(set, "FTLMapName", "prices", "FTLKeyName", "k1", "sym", "IBM", "px", 1.5));
        // k2 is set with the map locked; both sets succeed, in order.
        set.enqueue(tuple(set, "FTLMapName", "prices", "FTLKeyName", "k2", "FTLLockMap", true, "sym", "MSFT", "px", 2.5));
        assertEquals("k1", info(status(setStatus, "Succeeded"), "KeyName"));
        assertEquals("k2", info(status(setStatus, "Succeeded"), "KeyName"));

        Enqueuer get = server.getEnqueuer("GetCtl");
        get.enqueue(tuple(get, "Command", "Get", "FTLMapName", "prices", "FTLKeyName", "k1"));
        Tuple k1 = one(server.getDequeuer("GetData"));
        assertEquals("IBM", k1.getString("sym"));
        assertEquals(1.5, k1.getDouble("px"), 0);

        Enqueuer iter = server.getEnqueuer("IterCtl");
        // The two entries arrive as k1 then k2, followed by a third tuple whose FTLMapName is
        // null.
        iter.enqueue(tuple(iter, "Command", "Iterate", "FTLMapName", "prices", "FTLLockMap", true));
        List<Tuple> all = server.getDequeuer("IterData").dequeue(3, 10, TimeUnit.SECONDS);
        assertEquals("k1", all.get(0).getString("FTLKeyName"));
        assertEquals("MSFT", all.get(1).getString("sym"));
        assertTrue(all.get(2).isNull("FTLMapName"));

        Enqueuer remove = server.getEnqueuer("RemoveCtl");
        remove.enqueue(tuple(remove, "Command", "Remove", "FTLMapName", "prices", "FTLKeyName", "k1", "FTLLockMap", true));
        assertEquals("k1", info(status(server.getDequeuer("RemoveStatus"), "Succeeded"), "KeyName"));
        get.enqueue(tuple(get, "Command", "Get", "FTLMapName", "prices", "FTLKeyName", "k1"));
        // A get of the removed key still yields a tuple, with null data fields.
        assertTrue(one(server.getDequeuer("GetData")).isNull("sym"));

        // the map's lock, held by another application, stops a locked set
        TibLock lock = realm.createLock("prices|store|http://localhost:8080", null);
        TibMap map = realm.createMap("store", "prices", null);
        map.get("k2", lock);
        set.enqueue(tuple(set, "FTLMapName", "prices", "FTLKeyName", "k3", "FTLLockMap", true, "sym", "X", "px", 0.0));
        assertThat(info(status(setStatus, "Failed"), "Reason"), containsString("is held by another client"));
        // The lock is returned and the map closed, leaving both free for later tests.
        lock.returnLock();
        map.close();
    }

    @Test
    public void groupMembersAreNumberedInJoinOrder() throws Exception {
        Enqueuer inCtl = server.getEnqueuer("InCtl");
        Enqueuer outCtl = server.getEnqueuer("OutCtl");
        Dequeuer inStatus = server.getDequeuer("InStatus");
        Dequeuer outStatus = server.getDequeuer("OutStatus");

        // The input adapter joins first and gets ordinal 1 in an ORDINAL_UPDATE advisory from the
        // GROUP module.
        inCtl.enqueue(tuple(inCtl, "Command", "JoinGroup", "GroupID", "g1"));
        assertEquals("g1", info(status(inStatus, "Succeeded"), "GroupName"));
        Tuple advisory = status(inStatus, "Advisory");
        assertEquals("ORDINAL_UPDATE", info(advisory, "name"));
        assertEquals("GROUP", info(advisory, "module"));
        assertEquals("1", info(advisory, "ordinal"));
        outCtl.enqueue(tuple(outCtl, "Command", "JoinGroup", "GroupID", "g1"));
        // The output adapter joins second and gets ordinal 2.
        assertEquals("2", info(status(outStatus, "Advisory"), "ordinal"));
        // A second join of the same group fails.
        outCtl.enqueue(tuple(outCtl, "Command", "JoinGroup", "GroupID", "g1"));
        assertEquals("Already joined to group", info(status(outStatus, "Failed"), "Reason"));

        inCtl.enqueue(tuple(inCtl, "Command", "LeaveGroup", "GroupID", "g1"));
        status(inStatus, "Succeeded");
        // When the first member leaves, the remaining member is renumbered 1.
        assertEquals("1", info(status(outStatus, "Advisory"), "ordinal"));
        outCtl.enqueue(tuple(outCtl, "Command", "GetJoinedGroupNames"));
        assertEquals("g1", info(status(outStatus, "GetJoinedGroupNames"), "JoinedGroup"));
        outCtl.enqueue(tuple(outCtl, "Command", "LeaveGroup", "GroupID", "g1"));
        status(outStatus, "Succeeded");
        // Leaving a group not joined fails.
        outCtl.enqueue(tuple(outCtl, "Command", "LeaveGroup", "GroupID", "g1"));
        assertEquals("Not joined to group", info(status(outStatus, "Failed"), "Reason"));
    }

    @Test
    public void aRealmServerOnAnotherHostIsNotReached() throws Exception {
        // This adapter's realm server is on a host that cannot be reached, and the failure is
        // reported with its URL.
        Tuple s = status(server.getDequeuer("RefusedStatus"), "Failed to Connect");
        assertEquals("Cannot connect to realm server at http://realm.example.invalid:8080", info(s, "Reason"));
        Enqueuer ctl = server.getEnqueuer("RefusedCtl");
        ctl.enqueue(tuple(ctl, "Command", "JoinGroup", "GroupID", "g2"));
        // Group commands fail while the adapter is not connected.
        assertEquals("Not connected to realm", info(status(server.getDequeuer("RefusedStatus"), "Failed"), "Reason"));
    }

    @Test
    public void typecheckRejectsBadProperties() throws Exception {
        String url = "<param name=\"RealmServerURL\" value=\"http://localhost:8080\"/>";
        String input = "<output port=\"2\" stream=\"Out\"/>";
        String out = "<output-stream name=\"Out\"/>";
        // The three values fill the adapter type, its ports and parameters, and the output
        // streams, in that order; a buffer size of 0 with a nonzero flush interval is refused.
        assertThat(TestApp.typecheckError(TestApp.text(FTLTest.class, "Typecheck.sbapp", "TibcoFTLOutput",
            url + "<input port=\"2\" stream=\"Data\"/><param name=\"BufferSize\" value=\"0\"/>"
                + "<param name=\"FlushIntervalMS\" value=\"100\"/>", "")),
            containsString("If buffer size is 0, flush interval must be 0"));
        // The schema goes XML-escaped inside a parameter value; a URL without a scheme cannot be
        // parsed.
        assertThat(TestApp.typecheckError(TestApp.text(FTLTest.class, "Typecheck.sbapp", "TibcoFTLInput", input
            + "<param name=\"RealmServerURL\" value=\"localhost:8080\"/><param name=\"Schema\" value=\"&lt;schema&gt;"
            + "&lt;field name=&quot;sym&quot; type=&quot;string&quot;/&gt;&lt;/schema&gt;\"/>", out)),
            containsString("Invalid Realm Server URL: Error parsing URL 'localhost:8080'"));
        // A schema field of type int is refused as a data type the adapter cannot use.
        assertThat(TestApp.typecheckError(TestApp.text(FTLTest.class, "Typecheck.sbapp", "TibcoFTLInput", input + url
            + "<param name=\"Schema\" value=\"&lt;schema&gt;&lt;field name=&quot;n&quot; type=&quot;int&quot;/&gt;"
            + "&lt;/schema&gt;\"/>", out)),
            containsString("Field 'n' uses an invalid data type: 'int'"));
    }
}
