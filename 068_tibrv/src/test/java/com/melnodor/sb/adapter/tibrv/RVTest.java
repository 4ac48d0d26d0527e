/*
 * Starts one embedded-server application from RV.sbapp whose Rendezvous adapters work through the
 * local daemon. The test also acts as a Rendezvous client, publishing, listening and answering
 * snapshot requests through one shared transport and queue. start registers the reply listener and
 * a dispatcher thread before the server starts, so cache requests made at startup can be answered.
 * It then waits for two Subscribed statuses and one Created status. All tests share that server
 * and its streams, so several end by draining the tuples they caused. stop tears down in reverse
 * order.
 */
package com.melnodor.sb.adapter.tibrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Rendezvous adapters in one application on this machine's daemon (the stand-in bus), with the test as a
 * further Rendezvous client: publisher, listener and the cache answering _SNAP requests.
 */
public class RVTest {
    /**
     * Null until TestApp.start returns, which stop checks.
     */
    private static SBServerManager server;
    /**
     * The test's own daemon connection, used to publish, to reply to snapshot requests and by the
     * listeners of the publishing tests.
     */
    private static TibrvRvdTransport transport;
    /**
     * One queue for every test-side listener, so every callback runs on the dispatcher thread.
     */
    private static TibrvQueue queue;
    /**
     * Runs queue callbacks until stop destroys the queue.
     */
    private static Thread dispatcher;

    @BeforeClass
    public static void start() throws Exception {
        Tibrv.open();
        // Empty service, network and daemon arguments select the Rendezvous defaults, the daemon
        // on this machine.
        transport = new TibrvRvdTransport("", "", "");
        queue = new TibrvQueue();
        // the cache: the last value of Rates.EUR only
        new TibrvListener(queue, (listener, request) -> {
            try {
                TibrvMsg reply = new TibrvMsg();
                reply.add("rate", 1.25);
                // sendReply addresses the reply to the request's reply subject, so the requesting
                // adapter receives the rate 1.25.
                transport.sendReply(reply, request);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, transport, "_SNAP.Rates.EUR", null);
        // Dispatching in 0.1-second slices lets the loop notice promptly when stop destroys the
        // queue and isValid turns false.
        dispatcher = new Thread(() -> {
            try {
                while (queue.isValid()) {
                    queue.timedDispatch(0.1);
                }
            } catch (Exception e) {
                // destroyed at the end
            }
        });
        dispatcher.start();
        // The application gets one parameter, the path of PublishTypes.txt relative to the working
        // directory.
        server = TestApp.start(RVTest.class, "RV.sbapp", file("PublishTypes.txt"));
        Dequeuer status = server.getDequeuer("SubStatus");
        // status drops the tuples it dequeues on the way, so each awaited status must come after
        // any awaited before it on the same stream.
        status(status, "Subscription", "Subscribed");
        status(status, "Subscription", "Subscribed");
        status(server.getDequeuer("PubStatus"), "Transport", "Created");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // Destroying the queue ends the dispatcher loop so join returns, and the transport is
        // destroyed only after no callback can still use it.
        queue.destroy();
        dispatcher.join();
        transport.destroy();
        Tibrv.close();
    }

    /** The path of a resource beside this class, from the working directory (operator resources are found there). */
    static String file(String name) throws Exception {
        // Example: working directory /w and resource /w/t/x/PublishTypes.txt give
        // t/x/PublishTypes.txt. A missing resource makes getResource return null, and toURI then
        // throws NullPointerException.
        return Paths.get("").toAbsolutePath().relativize(Paths.get(RVTest.class.getResource(name).toURI())).toString();
    }

    /**
     * nameValues alternates field name and value, so its length must be even (an odd one ends in
     * ArrayIndexOutOfBoundsException). TibrvMsg.add picks each field's wire type from the Java
     * type of its value.
     */
    private static void publish(String subject, Object... nameValues) throws Exception {
        TibrvMsg msg = new TibrvMsg();
        for (int i = 0; i < nameValues.length; i += 2) {
            msg.add((String) nameValues[i], nameValues[i + 1]);
        }
        msg.setSendSubject(subject);
        transport.send(msg);
    }

    /** Dequeues status tuples until one with this type and action comes, and returns its message. */
    static String status(Dequeuer status, String type, String action) throws Exception {
        // Dequeues in 500 ms waits for about 10 seconds. Tuples of another type or action are
        // taken and dropped, so they can no longer be awaited.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : status.dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                if (type.equals(t.getString("type")) && action.equals(t.getString("action"))) {
                    return t.getString("message");
                }
            }
        }
        throw new AssertionError("no status " + type + " " + action);
    }

    /**
     * Same alternating name/value layout as publish, set by field name into a tuple of the
     * enqueuer's schema.
     */
    private static Tuple tuple(Enqueuer in, Object... nameValues) throws Exception {
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < nameValues.length; i += 2) {
            t.setField((String) nameValues[i], nameValues[i + 1]);
        }
        return t;
    }

    /**
     * Waits up to 10 seconds for the next tuple and fails unless exactly one came.
     */
    private static Tuple one(Dequeuer data) throws Exception {
        List<Tuple> tuples = data.dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, tuples.size());
        return tuples.get(0);
    }

    @Test
    public void publishedTuplesArriveAsNestedTuples() throws Exception {
        Enqueuer in = server.getEnqueuer("PubIn");
        Dequeuer data = server.getDequeuer("SubData");

        // Strings, numbers, a boolean, a timestamp, a blob, lists, a nested tuple and a list of
        // tuples are all set, so the toString comparison checks each of these conversions out and
        // back in.
        Tuple t = in.getSchema().createTuple();
        t.setString("RV_subject", "Quotes.IBM");
        t.setString("sym", "IBM");
        t.setDouble("px", 142.5);
        t.setInt("qty", 300);
        t.setBoolean("ok", true);
        t.setTimestamp("at", Timestamp.msecs(0L, 1700000000123L));
        t.setBlobBuffer("raw", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        t.setList("tags", Arrays.asList("blue", "chip"));
        Tuple leg = t.getSchema().getField("leg").getSchema().createTuple();
        leg.setString("venue", "XNYS");
        leg.setInt("size", 100);
        t.setTuple("leg", leg);
        // clone gives leg2 its own fields, so changing its venue leaves leg at XNYS.
        Tuple leg2 = leg.clone();
        leg2.setString("venue", "ARCX");
        t.setList("legs", Arrays.asList(leg, leg2));
        in.enqueue(t);

        Tuple out = one(data);
        // The tuple, with RV_subject Quotes.IBM, must come back unchanged after the round trip
        // through the publisher, the daemon and the subscriber.
        assertEquals(t.toString(), out.toString());

        // no subject field value: the default subject; advisory subjects are ignored
        Tuple bare = in.getSchema().createTuple();
        bare.setString("sym", "MSFT");
        // Sent before bare is enqueued: if the advisory were delivered, one() would return it
        // instead of the MSFT tuple.
        publish("_RV.INFO.SYSTEM.TEST", "sym", "advisory");
        in.enqueue(bare);
        out = one(data);
        assertEquals("Quotes.default", out.getString("RV_subject"));
        assertEquals("MSFT", out.getString("sym"));
        // Fields left unset in bare come through as null.
        assertTrue(out.isNull("leg"));
    }

    @Test
    public void subscriptionsChangeAtRunTime() throws Exception {
        Enqueuer dyn = server.getEnqueuer("SubDyn");
        Dequeuer status = server.getDequeuer("SubStatus");
        Dequeuer data = server.getDequeuer("SubData");

        // Subscribe true asks the subscriber for a run-time subscription to the wildcard News.>.
        dyn.enqueue(tuple(dyn, "Subject", "News.>", "Subscribe", true));
        assertEquals("Subscribed to subject: 'News.>'", status(status, "Subscription", "Subscribed"));
        // qty is published as an Integer 5 and arrives in the int field as 5.
        publish("News.tech.ACME", "sym", "ACME", "qty", 5);
        Tuple out = one(data);
        assertEquals("News.tech.ACME", out.getString("RV_subject"));
        assertEquals(5, out.getInt("qty"));

        // A second identical request is refused, and a blank subject is refused while the tuple is
        // processed.
        dyn.enqueue(tuple(dyn, "Subject", "News.>", "Subscribe", true));
        assertEquals("Already subscribed to subject 'News.>'", status(status, "Subscription", "Rejected"));
        dyn.enqueue(tuple(dyn, "Subject", "  ", "Subscribe", true));
        assertTrue(status(status, "Process Tuple", "Rejected").startsWith("Invalid subject"));

        // Subscribe false removes the subscription, so the later News.tech.ACME message produces
        // no tuple.
        dyn.enqueue(tuple(dyn, "Subject", "News.>", "Subscribe", false));
        status(status, "Subscription", "Unsubscribed");
        publish("News.tech.ACME", "sym", "gone");
        // one() must return next, because the gone message's subject is no longer subscribed.
        publish("Quotes.ACME", "sym", "next");
        assertEquals("next", one(data).getString("sym"));
    }

    @Test
    public void disconnectAndConnect() throws Exception {
        Enqueuer ctl = server.getEnqueuer("SubCtl");
        Enqueuer dyn = server.getEnqueuer("SubDyn");
        Dequeuer status = server.getDequeuer("SubStatus");
        Dequeuer data = server.getDequeuer("SubData");

        // The Disconnect command drops the subscriber's transport. Quotes.LOST, published
        // meanwhile, would otherwise be the tuple one() returns further down.
        ctl.enqueue(tuple(ctl, "Command", "Disconnect"));
        status(status, "Transport", "Disconnected");
        publish("Quotes.LOST", "sym", "lost");
        // Subscriptions are refused while there is no transport.
        dyn.enqueue(tuple(dyn, "Subject", "Other.x", "Subscribe", true));
        assertTrue(status(status, "Process Tuple", "Rejected").contains("not currently connected"));

        // Connect recreates the transport and subscribes again, giving Created and then
        // Subscribed, in that order, on SubStatus.
        ctl.enqueue(tuple(ctl, "Command", "Connect"));
        status(status, "Transport", "Created");
        status(status, "Subscription", "Subscribed");
        publish("Quotes.BACK", "sym", "back");
        Tuple out = one(data);
        assertEquals("back", out.getString("sym"));
    }

    @Test
    public void cachedValuesAreRequestedWhenSubscribing() throws Exception {
        // The CachedData adapter requested the snapshot of Rates.EUR when it subscribed, and the
        // listener set up in start answered with rate 1.25.
        Tuple cached = one(server.getDequeuer("CachedData"));
        assertEquals("Rates.EUR", cached.getString("RV_subject"));
        assertEquals(1.25, cached.getDouble("rate"), 0);
        assertTrue(cached.getBoolean(TIBRVInputAdapter.IS_CACHED_VALUE_FIELD_NAME));
        // Rates.JPY has no snapshot listener, so its request gets no reply and ends in this
        // status.
        assertEquals("No cached message available for subject 'Rates.JPY'",
            status(server.getDequeuer("CachedStatus"), "Subscription", "No cached message available"));

        // A live message on the same subject arrives with the cached flag false.
        publish("Rates.JPY", "rate", 0.0067);
        Tuple live = one(server.getDequeuer("CachedData"));
        assertEquals("Rates.JPY", live.getString("RV_subject"));
        assertTrue(!live.getBoolean(TIBRVInputAdapter.IS_CACHED_VALUE_FIELD_NAME));
    }

    @Test
    public void aDaemonOnAnotherHostIsRefused() throws Exception {
        // The transport to the daemon named in the RefusedStatus adapter cannot be created, and
        // the message names the service, network and daemon parameters.
        assertTrue(status(server.getDequeuer("RefusedStatus"), "Transport", "Failed")
            .startsWith("Failed to create transport to 'RVD{service: '', network: '', daemon: 'tcp:rvd.example.invalid:7500'}'"));
        Dequeuer pubStatus = server.getDequeuer("PubRefusedStatus");
        status(pubStatus, "Transport", "Failed");
        Enqueuer in = server.getEnqueuer("PubRefusedIn");
        // With no transport, a tuple for the publisher is rejected rather than sent.
        in.enqueue(tuple(in, "sym", "X"));
        assertTrue(status(pubStatus, "Process Tuple", "Rejected").contains("not currently connected"));
    }

    @Test
    public void mismatchedFieldsAreReported() throws Exception {
        // qty is published as a string while the schema declares int. The mismatch is reported,
        // and the tuple still comes with qty null and sym kept.
        publish("Quotes.BAD", "sym", "BAD", "qty", "many");
        assertTrue(status(server.getDequeuer("SubStatus"), "Process Tibrv Message", "Datatype mismatch")
            .startsWith("Field 'qty' has mismatched datatype. Expecting 'int', but got 'java.lang.String'"));
        Tuple out = one(server.getDequeuer("SubData"));
        assertEquals("BAD", out.getString("sym"));
        assertTrue(out.isNull("qty"));
    }

    /**
     * Listener callbacks on the dispatcher thread add messages here, and the test thread polls
     * them.
     */
    static final BlockingQueue<TibrvMsg> received = new LinkedBlockingQueue<>();

    @Test
    public void publishedMessagesLeaveOutNullsAndTheSubjectField() throws Exception {
        // The listener exists before the tuple is enqueued so the message is not missed. It is
        // destroyed in finally so it stops collecting Quotes.RAW after this test.
        TibrvListener l = new TibrvListener(queue, (listener, msg) -> received.add(msg), transport, "Quotes.RAW", null);
        try {
            Enqueuer in = server.getEnqueuer("PubIn");
            Tuple t = in.getSchema().createTuple();
            t.setString("RV_subject", "Quotes.RAW");
            t.setInt("qty", 7);
            t.setList("tags", Arrays.asList("a", null, "b"));
            in.enqueue(t);
            TibrvMsg msg = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(msg);
            assertEquals(7, msg.get("qty"));
            // The null element of tags is dropped, leaving a two-element array.
            assertTrue(Arrays.equals(new String[] { "a", "b" }, (String[]) msg.get("tags")));
            // the subject travels as the send subject, not as a field
            assertNull(msg.get("RV_subject"));
        } finally {
            l.destroy();
        }
        // The subscriber adapter also receives Quotes.RAW, and taking that tuple keeps it from
        // being returned in later tests.
        one(server.getDequeuer("SubData"));
    }

    @Test
    public void publishOptionsShapeTheMessage() throws Exception {
        // The wildcard catches whatever subject the TypedIn publisher uses, and the assertion
        // below pins it to Typed.one.
        TibrvListener l = new TibrvListener(queue, (listener, msg) -> received.add(msg), transport, "Typed.>", null);
        try {
            Enqueuer in = server.getEnqueuer("TypedIn");
            in.enqueue(tuple(in, "_7", 42, "px", 0.5, "vals", Arrays.asList(3, 4)));
            TibrvMsg msg = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(msg);
            assertEquals("Typed.one", msg.getSendSubject());
            // Four fields: _7, px, vals_0 and vals_1, because the two-element list becomes two
            // fields.
            assertEquals(4, msg.getNumFields());
            // _7 by field identifier 7, without a name
            assertEquals("", msg.getFieldByIndex(0).name);
            assertEquals(7, msg.getFieldByIndex(0).id);
            assertEquals(42, msg.getFieldByIndex(0).data);
            // the types of PublishTypes.txt: px as F32, each element of vals as an I16 field of its own name
            assertEquals(TibrvMsg.F32, msg.getFieldByIndex(1).type);
            assertEquals(0.5f, msg.get("px"));
            assertEquals((short) 3, msg.get("vals_0"));
            assertEquals((short) 4, msg.get("vals_1"));
        } finally {
            l.destroy();
        }
    }

    @Test
    public void typecheckRejectsBadProperties() throws Exception {
        // The schema parameter is XML escaped inside an XML attribute, declaring a single double
        // field named rate.
        String schema = "<param name=\"schema\" value=\"&lt;schema&gt;&lt;field name=&quot;rate&quot; "
            + "type=&quot;double&quot;/&gt;&lt;/schema&gt;\"/>";
        String control = "<param name=\"EnableControlPort\" value=\"true\"/>";
        // TestApp.text puts the adapter class name in place of @PARAM0@ and the parameter XML in
        // place of @PARAM1@.
        assertTrue(TestApp.typecheckError(TestApp.text(RVTest.class, "Typecheck.sbapp", "TIBRVInputAdapter",
            control + schema + "<param name=\"Subject\" value=\" \"/>")).contains(
                "You must subscribe to at least one Subject when the dynamic subscriptions port is disabled"));
        // Subject A is valid here, so only the timeout can fail the typecheck.
        assertTrue(TestApp.typecheckError(TestApp.text(RVTest.class, "Typecheck.sbapp", "TIBRVInputAdapter",
            control + schema + "<param name=\"Subject\" value=\"A\"/><param name=\"RequestCachedValues\" "
                + "value=\"true\"/><param name=\"CacheRequestTimeout\" value=\"5\"/>")).contains(
                    "Invalid Cache Request Timeout 5 (must be between 10 and 10000)"));
        // With no parameters there is no DefaultSubject, and the Typecheck.sbapp schema has no
        // RV_subject field.
        assertTrue(TestApp.typecheckError(TestApp.text(RVTest.class, "Typecheck.sbapp", "TIBRVOutputAdapter", ""))
            .contains("A Default Subject is required when the input schema has no subject field 'RV_subject'"));
        // The output adapter reads BadTypes.txt at typecheck, and the error quotes the file and
        // its line px = F33.
        assertTrue(TestApp.typecheckError(TestApp.text(RVTest.class, "Typecheck.sbapp", "TIBRVOutputAdapter",
            "<param name=\"DefaultSubject\" value=\"X\"/><param name=\"PublishTypeOverridesFile\" "
                + "value=\"" + file("BadTypes.txt") + "\"/>")).contains("BadTypes.txt': px = F33"));
    }
}
