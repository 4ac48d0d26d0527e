/*
 * Connects an eFTL client of the test's own, subscribed to quote messages, then loads EFTL.sbapp
 * into an embedded server and waits until both subscribing operators report "Subscribed", so every
 * test begins with live subscriptions. Tests drive the application through enqueuers on its data
 * and control ports and read its data and status ports through dequeuers. Meanwhile the client
 * publishes messages for the subscribe adapters, and gathers what the publish adapter sends into
 * the received queue. The server, the client and the queue live for the whole class, so tests
 * share subscriptions and leftover messages.
 */
package com.melnodor.sb.adapter.eftl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.tibco.eftl.Connection;
import com.tibco.eftl.ConnectionListener;
import com.tibco.eftl.EFTL;
import com.tibco.eftl.Message;
import com.tibco.eftl.SubscriptionListener;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The eFTL adapters in one application against the channel ws://localhost:9191/channel (the stand-in's server in
 * this process), with the test as a further eFTL client.
 */
public class EFTLTest {
    /**
     * Started once in start and shut down in stop; every test uses the same running application.
     */
    private static SBServerManager server;
    /**
     * Publishes the messages the subscribe adapters should receive and, through its quote
     * subscription, sees what the publish adapter sends.
     */
    private static Connection client;
    /**
     * Filled on the eFTL callback thread and drained on the test thread, hence a blocking queue.
     * It is never cleared, so readers must skip messages left by other tests.
     */
    private static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // EFTL.connect hands its connection to the listener callback; this queue carries it over
        // to the test thread.
        BlockingQueue<Connection> connected = new LinkedBlockingQueue<>();
        Properties props = new Properties();
        props.setProperty(EFTL.PROPERTY_CLIENT_ID, "Test");
        EFTL.connect("ws://localhost:9191/channel", props, new ConnectionListener() {
            public void onConnect(Connection connection) {
                connected.add(connection);
            }

            public void onDisconnect(Connection connection, int code, String reason) {
            }

            public void onReconnect(Connection connection) {
            }

            public void onError(Connection connection, int code, String reason) {
            }
        });
        // Waits at most ten seconds; on timeout poll gives null and the subscribe call below
        // throws.
        client = connected.poll(10, TimeUnit.SECONDS);
        // Subscribed before the application starts, so quotes the publish adapter sends are not
        // missed. With null durable and properties this is a plain, non-durable subscription.
        client.subscribe("{\"type\":\"quote\"}", null, null, new SubscriptionListener() {
            public void onMessages(Message[] messages) {
                received.addAll(Arrays.asList(messages));
            }

            public void onSubscribe(String subscriptionId) {
            }

            public void onError(String subscriptionId, int code, String reason) {
            }
        });
        // Loads EFTL.sbapp from beside this class with no tokens replaced and starts its
        // containers.
        server = TestApp.start(EFTLTest.class, "EFTL.sbapp");
        // Tests start only once both adapters' initial subscriptions exist; a message published
        // before that could be missed.
        status(server.getDequeuer("SubStatus"), "Subscribed");
        status(server.getDequeuer("OwnSubStatus"), "Subscribed");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when startup failed before the application was loaded.
        if (server != null) {
            server.shutdownServer();
        }
        client.disconnect();
    }

    /** Dequeues status tuples until one with this action comes, and returns it. */
    static Tuple status(Dequeuer status, String action) throws Exception {
        // Ten seconds in all; each dequeue waits at most half a second for one tuple, so the
        // deadline is checked at least twice a second.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : status.dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                // Tuples with other actions are dropped rather than put back, so a later call
                // cannot find them.
                if (action.equals(t.getString("action"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + action);
    }

    private static Tuple one(Dequeuer data) throws Exception {
        // Asks for one tuple within ten seconds; the size check fails the test when none comes.
        List<Tuple> tuples = data.dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, tuples.size());
        return tuples.get(0);
    }

    /**
     * nameValues alternates names and values: ("command", "subscribe", "matcher", m) sets two
     * fields and leaves the rest null. An odd count throws on the missing value.
     */
    private static Tuple tuple(Enqueuer in, Object... nameValues) throws Exception {
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < nameValues.length; i += 2) {
            t.setField((String) nameValues[i], nameValues[i + 1]);
        }
        return t;
    }

    /**
     * The type field decides which matchers the message meets; the second field carries the value
     * the test checks.
     */
    private static void publish(String type, String name, String value) {
        Message m = client.createMessage();
        m.setString("type", type);
        m.setString(name, value);
        client.publish(m, null);
    }

    @Test
    public void tuplesTravelThroughTheSharedConnection() throws Exception {
        Enqueuer in = server.getEnqueuer("PubIn");
        Tuple t = in.getSchema().createTuple();
        t.setString("type", "quote");
        t.setString("sym", "IBM");
        t.setDouble("px", 142.5);
        t.setInt("qty", 300);
        // 1L << 40 is 1099511627776, past the int range, so a long must survive the trip
        // unnarrowed.
        t.setLong("n", 1L << 40);
        t.setBoolean("ok", true);
        t.setTimestamp("at", Timestamp.msecs(0L, 1700000000123L));
        t.setBlobBuffer("raw", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        t.setList("tags", Arrays.asList("blue", "chip"));
        t.setList("nums", Arrays.asList(1L, 2L));
        t.setList("flags", Arrays.asList(true, false));
        t.setList("pxs", Arrays.asList(1.5, 2.5));
        t.setList("times", Arrays.asList(Timestamp.msecs(0L, 1000L)));
        // The nested tuple has to be built from the schema of field leg, taken from the input
        // schema.
        Tuple leg = t.getSchema().getField("leg").getSchema().createTuple();
        leg.setString("venue", "XNYS");
        leg.setInt("size", 100);
        t.setTuple("leg", leg);
        // A clone, so changing the venue gives a second, different element and leaves leg as it
        // was.
        Tuple leg2 = leg.clone();
        leg2.setString("venue", "ARCX");
        t.setList("legs", Arrays.asList(leg, leg2));
        in.enqueue(t);

        // Comparing string forms requires every scalar, list and nested tuple to come back through
        // publish and subscribe with the same values.
        assertEquals(t.toString(), one(server.getDequeuer("SubData")).toString());
        assertEquals(t.toString(), status(server.getDequeuer("PubStatus"), "Published").getTuple("inputTuple").toString());

        // the message as another client receives it: eFTL's types
        Message m;
        // received may also hold quotes from other tests, so polling goes on until sym is IBM;
        // each poll waits up to ten seconds and a null fails the test.
        do {
            m = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(m);
        } while (!"IBM".equals(m.getString("sym")));
        // An int field arrives as eFTL LONG, a boolean as the long 1, a timestamp as DATE, a blob
        // as OPAQUE, a boolean list as LONG_ARRAY and a nested tuple as MESSAGE.
        assertEquals(Message.FieldType.LONG, m.getFieldType("qty"));
        assertEquals(Long.valueOf(1), m.getLong("ok"));
        assertEquals(Message.FieldType.DATE, m.getFieldType("at"));
        assertEquals(Message.FieldType.OPAQUE, m.getFieldType("raw"));
        assertEquals(Message.FieldType.LONG_ARRAY, m.getFieldType("flags"));
        assertEquals(Message.FieldType.MESSAGE, m.getFieldType("leg"));
        assertEquals("ARCX", m.getMessageArray("legs")[1].getString("venue"));
    }

    @Test
    public void subscriptionsChangeAtRunTime() throws Exception {
        Enqueuer ctl = server.getEnqueuer("SubCtl");
        Dequeuer status = server.getDequeuer("SubStatus");
        Dequeuer data = server.getDequeuer("SubData");

        // No initial subscription covers trade; the Subscribed status holds the new subscription
        // id in object.
        ctl.enqueue(tuple(ctl, "command", "subscribe", "matcher", "{\"type\":\"trade\"}"));
        String id = status(status, "Subscribed").getString("object");
        publish("trade", "sym", "T1");
        assertEquals("T1", one(data).getString("sym"));

        // After unsubscribing, T2 must not reach SubData: Q1, matched by an initial subscription,
        // has to be the first tuple one takes.
        ctl.enqueue(tuple(ctl, "command", "unsubscribe", "subscriptionId", id));
        assertEquals(id, status(status, "Unsubscribed").getString("object"));
        publish("trade", "sym", "T2");
        publish("quote", "sym", "Q1");
        assertEquals("Q1", one(data).getString("sym"));

        // Each failure reports on an action naming the step that failed: an unknown id under
        // Unsubscribe, a bad matcher under Subscribe, an unknown command under Control.
        ctl.enqueue(tuple(ctl, "command", "unsubscribe", "subscriptionId", "nope"));
        assertEquals("Subscription Id \"nope\" not found", status(status, "Unsubscribe").getString("message"));
        ctl.enqueue(tuple(ctl, "command", "subscribe", "matcher", "{type}"));
        assertEquals("Subscribe failed for matcher \"{type}\": Invalid matcher: {type}",
            status(status, "Subscribe").getString("message"));
        ctl.enqueue(tuple(ctl, "command", "jump"));
        assertEquals("A command is required", status(status, "Control").getString("message"));
    }

    @Test
    public void aDurableKeepsMessagesWhileDisconnected() throws Exception {
        Enqueuer ctl = server.getEnqueuer("OwnSubCtl");
        Dequeuer status = server.getDequeuer("OwnSubStatus");
        Dequeuer data = server.getDequeuer("OwnSubData");

        // This subscriber holds a durable on its own connection.
        publish("news", "headline", "first");
        Tuple first = one(data);
        assertEquals("first", first.getString("headline"));

        ctl.enqueue(tuple(ctl, "command", "disconnect"));
        status(status, "Disconnected");
        // A second disconnect, while already disconnected, gives a Control status instead of a
        // second Disconnected.
        ctl.enqueue(tuple(ctl, "command", "disconnect"));
        assertEquals("Not connected", status(status, "Control").getString("message"));
        // Published while the adapter is disconnected; only the durable keeps them until it
        // reconnects.
        publish("news", "headline", "second");
        publish("news", "headline", "third");

        ctl.enqueue(tuple(ctl, "command", "connect"));
        status(status, "Connected");
        // Both kept messages must arrive after the reconnect, in publish order, and the store id
        // of second must be that of first plus one.
        List<Tuple> kept = data.dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals("second", kept.get(0).getString("headline"));
        assertEquals("third", kept.get(1).getString("headline"));
        assertEquals(first.getLong("storeId") + 1, kept.get(0).getLong("storeId"));
        // Connecting while connected reports on Control rather than connecting again.
        ctl.enqueue(tuple(ctl, "command", "connect"));
        assertEquals("Already connected", status(status, "Control").getString("message"));
    }

    @Test
    public void aServerOnAnotherHostIsNotReached() throws Exception {
        // This adapter's url names a host that cannot be reached, so its startup connect ends with
        // a Disconnect error whose code is in object.
        Dequeuer status = server.getDequeuer("RefusedStatus");
        Tuple s = status(status, "Disconnect");
        assertEquals("Error", s.getString("type"));
        assertEquals("1006", s.getString("object"));
        assertEquals("Disconnected: Connection error. - Unable to connect to eftl.example.invalid:9191", s.getString("message"));
        Enqueuer in = server.getEnqueuer("RefusedIn");
        // A tuple sent while not connected is not published; a Publish status reports it.
        in.enqueue(tuple(in, "headline", "lost"));
        assertEquals("Not connected", status(status, "Publish").getString("message"));
    }

    @Test
    public void typecheckRejectsBadProperties() throws Exception {
        // Each case fills @PARAM0@ to @PARAM2@ of Typecheck.sbapp with an operator name, its port
        // and param elements, and extra declarations.
        String status = "<output port=\"1\" stream=\"Status\"/>";
        // A connection adapter with neither a control port nor connect on startup.
        assertThat(TestApp.typecheckError(TestApp.text(EFTLTest.class, "Typecheck.sbapp", "EFTLConnection", status
            + "<param name=\"url\" value=\"ws://localhost:9191/channel\"/><param name=\"connectOnStartup\" value=\"false\"/>", "")),
            containsString("If the control port is not enabled then connect on startup must be enabled"));
        // A publish adapter with no url.
        assertThat(TestApp.typecheckError(TestApp.text(EFTLTest.class, "Typecheck.sbapp", "EFTLPublish",
            "<input port=\"1\" stream=\"In\"/>" + status, "")),
            containsString("The url must be set"));
        // A subscribe adapter with an empty matcher and no control port; its schema is XML escaped
        // inside the attribute value.
        assertThat(TestApp.typecheckError(TestApp.text(EFTLTest.class, "Typecheck.sbapp", "EFTLSubscribe", status
            + "<output port=\"2\" stream=\"Data\"/><param name=\"url\" value=\"ws://localhost:9191/channel\"/>"
            + "<param name=\"matcher\" value=\"\"/><param name=\"schema\" value=\"&lt;schema&gt;&lt;field "
            + "name=&quot;headline&quot; type=&quot;string&quot;/&gt;&lt;/schema&gt;\"/>",
            "<output-stream name=\"Data\"/>")),
            containsString("If the control port is not enabled then a matcher must be specified.  Use '{}' to match all."));
    }
}
