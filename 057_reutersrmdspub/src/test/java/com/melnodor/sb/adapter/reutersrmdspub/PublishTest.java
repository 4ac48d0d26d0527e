/*
 * Drives the publishing adapter from the consumer side, with one embedded server and one logged-in
 * consumer shared by all tests, created in start() and released in stop(). Each test enqueues
 * tuples on Publish or Query and reads what reaches the consumer through RfaConsumer. It follows
 * the adapter through its Events stream with event(), which drops every tuple of another type.
 * Because that stream and the consumer are shared, an event or message a test leaves behind can
 * affect the next test.
 */
package com.melnodor.sb.adapter.reutersrmdspub;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMEnum;
import com.reuters.rfa.omm.OMMFieldEntry;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMapEntry;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMSeries;
import com.reuters.rfa.rdm.RDMMsgTypes;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RMDS provider in an application (session SBTest::ProvSession, port 14002 of the RFA stand-in in this process),
 * with the test as the consumer that logs in and asks for the directory, the dictionaries and items.
 */
public class PublishTest {
    static final String RESOURCES = new File(PublishTest.class.getResource("rfa-config.xml").getFile()).getParent();
    private static SBServerManager server;
    private static RfaConsumer consumer;

    @BeforeClass
    public static void start() throws Exception {
        server = TestApp.start(PublishTest.class, "Publish.sbapp", RESOURCES);
        // The consumer is created only after the Listen event reports success, so it connects once
        // the provider is listening.
        assertEquals("Succeeded", event("Listen").getString("Action"));
        consumer = new RfaConsumer("SBTest::SubSession");
        consumer.open(RDMMsgTypes.LOGIN, (byte) 1, null, "tester");
        // Before any test runs, the login reply must carry stream state 1 and an accepted text,
        // and the adapter must report the login as Accepted.
        OMMMsg login = consumer.next();
        assertEquals(6, login.getMsgType());
        assertEquals(1, login.getState().getStreamState());
        assertThat(login.getState().getText(), containsString("Login accepted"));
        assertEquals("Accepted", event("Login").getString("Action"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Either may be null when start() failed part way.
        if (consumer != null) {
            consumer.shutdown();
        }
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Dequeues event tuples until one of this type comes, and returns it. */
    static Tuple event(String type) throws Exception {
        // Waits at most 10 s overall, asking for one tuple per 500 ms wait; an empty batch just
        // loops again.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Tuple t : server.getDequeuer("Events").dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                // Tuples of other event types are dequeued and dropped here, so a later call
                // cannot find them, and calls must follow the order in which the adapter emits
                // events.
                if (type.equals(t.getString("EventType"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no " + type + " event");
    }

    /**
     * Builds a Publish tuple: MetaData carries the message type, the item and DataState OK, and
     * MarketData carries the display name, BID and RDN_EXCHID. A null bid leaves BID unset, so an
     * update carries only the fields given.
     */
    private static Tuple publish(String type, String item, String name, Double bid, String exchange) throws Exception {
        Enqueuer in = server.getEnqueuer("Publish");
        Tuple t = in.getSchema().createTuple();
        Tuple meta = t.getSchema().getField("MetaData").getSchema().createTuple();
        meta.setString("MessageType", type);
        meta.setString("Item", item);
        meta.setString("DataState", "OK");
        Tuple data = t.getSchema().getField("MarketData").getSchema().createTuple();
        data.setString("DSPLY_NAME", name);
        if (bid != null) {
            data.setDouble("BID", bid);
        }
        data.setString("RDN_EXCHID", exchange);
        t.setTuple("MetaData", meta);
        t.setTuple("MarketData", data);
        in.enqueue(t);
        return t;
    }

    /**
     * Walks a field-list payload for the entry with this id and returns its data, or null when the
     * message lacks that field; the casts assume the payload is a field list.
     */
    private static OMMData field(OMMMsg msg, int fid) {
        for (Iterator<?> i = ((OMMIterable) msg.getPayload()).iterator(); i.hasNext();) {
            OMMFieldEntry e = (OMMFieldEntry) i.next();
            if (e.getFieldId() == fid) {
                return e.getData();
            }
        }
        return null;
    }

    @Test
    public void publishedTuplesReachTheConsumersOfTheirItems() throws Exception {
        consumer.open(RDMMsgTypes.DIRECTORY, (byte) 1, null, null);
        OMMMsg directory = consumer.next();
        // Only the first service entry of the directory map is checked.
        OMMMapEntry service = (OMMMapEntry) ((OMMMap) directory.getPayload()).iterator().next();
        assertEquals("DIRECT_FEED", service.getKey().toString());

        Handle ibm = consumer.open(RDMMsgTypes.MARKET_PRICE, (byte) 1, "DIRECT_FEED", "IBM.N");
        // Waiting for the provider's Item event ensures the refresh is published after the request
        // has reached it.
        assertEquals("IBM.N", event("Item").getString("Object"));
        publish("REFRESH", "IBM.N", "INTL BUS MACHINE", 101.5, "NYS");
        OMMMsg refresh = consumer.next();
        assertEquals(6, refresh.getMsgType());
        assertTrue(refresh.isSet(4));
        // Field 3 holds the display name, and 22 is BID, as dictionariesAreDownloaded confirms;
        // field 4 holds enum value 2, which the enum dictionary expands to NYS.
        assertEquals("INTL BUS MACHINE", field(refresh, 3).toString());
        assertEquals(101.5, ((OMMNumeric) field(refresh, 22)).toDouble(), 0);
        assertEquals(2, ((OMMEnum) field(refresh, 4)).getValue());

        publish("UPDATE", "IBM.N", null, 102.25, null);
        OMMMsg update = consumer.next();
        assertEquals(8, update.getMsgType());
        assertEquals(102.25, ((OMMNumeric) field(update, 22)).toDouble(), 0);
        // The update tuple had no display name, so field 3 is absent from the update.
        assertEquals(null, field(update, 3));

        // the provider's subscriptions, asked on its query port
        Enqueuer query = server.getEnqueuer("Query");
        Tuple q = query.getSchema().createTuple();
        q.setString("Command", "ListSubscriptions");
        q.setString("Tag", "t1");
        query.enqueue(q);
        // The Info reply echoes the query's Tag t1, and its list names the subscribed item.
        Tuple info = server.getDequeuer("Info").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("t1", info.getString("Tag"));
        assertThat(info.getList("Info").toString(), containsString("IBM.N"));

        consumer.close(ibm);
        // Once the close is reported, a further update for IBM.N must not reach the consumer
        // within 500 ms.
        event("Item");
        publish("UPDATE", "IBM.N", null, 103.0, null);
        assertEquals(null, consumer.poll(500));
    }

    @Test
    public void aSubscriptionWaitingForItsImageKeepsTheItemWhenTheLastSubscriberLeaves() throws Exception {
        // A second consumer on the same session becomes the item's first subscriber, so MSFT.O is
        // reported as Subscribe and that consumer gets its image.
        RfaConsumer other = new RfaConsumer("SBTest::SubSession");
        other.open(RDMMsgTypes.LOGIN, (byte) 1, null, "other");
        other.next();
        other.open(RDMMsgTypes.MARKET_PRICE, (byte) 1, "DIRECT_FEED", "MSFT.O");
        assertEquals("Subscribe", event("Item").getString("Action"));
        publish("REFRESH", "MSFT.O", "MICROSOFT CORP", 410.5, "NYS");
        other.next();
        Handle msft = consumer.open(RDMMsgTypes.MARKET_PRICE, (byte) 1, "DIRECT_FEED", "MSFT.O");
        // A second request for an item that already has a subscriber is reported as Snapshot.
        assertEquals("Snapshot", event("Item").getString("Action"));
        // the only active subscriber disconnects while this consumer's subscription waits for its image
        other.shutdown();
        Handle tri = consumer.open(RDMMsgTypes.MARKET_PRICE, (byte) 1, "DIRECT_FEED", "TRI.N");
        // Because the next Item event is TRI.N's Subscribe, the other consumer leaving produced no
        // Unsubscribe for MSFT.O while this subscription still waited.
        Tuple next = event("Item");
        assertEquals("TRI.N", next.getString("Object"));
        assertEquals("Subscribe", next.getString("Action"));
        // A new refresh for MSFT.O still reaches the waiting subscription, with the new BID.
        publish("REFRESH", "MSFT.O", "MICROSOFT CORP", 411.0, "NYS");
        assertEquals(411.0, ((OMMNumeric) field(consumer.next(), 22)).toDouble(), 0);
        consumer.close(msft);
        assertEquals("Unsubscribe", event("Item").getString("Action"));
        consumer.close(tri);
        assertEquals("Unsubscribe", event("Item").getString("Action"));
    }

    @Test
    public void dictionariesAreDownloaded() throws Exception {
        // Snapshot requests for the field and enum dictionaries, decoded into one FieldDictionary
        // to check that they define the names the publish tuples use.
        consumer.open(RDMMsgTypes.DICTIONARY, (byte) 2, "DIRECT_FEED", "RWFFld");
        OMMMsg fields = consumer.next();
        FieldDictionary dictionary = FieldDictionary.create();
        FieldDictionary.decodeRDMFldDictionary(dictionary, (OMMSeries) fields.getPayload());
        assertEquals(22, dictionary.getFidDef("BID").getFieldId());
        consumer.open(RDMMsgTypes.DICTIONARY, (byte) 2, "DIRECT_FEED", "RWFEnum");
        OMMMsg enums = consumer.next();
        FieldDictionary.decodeRDMEnumDictionary(dictionary, (OMMSeries) enums.getPayload());
        assertEquals("NYS", dictionary.expandedValueFor((short) 4, 2));
        // The adapter reports each dictionary request, in request order.
        assertEquals("RWFFld", event("Dictionary").getString("Object"));
        assertEquals("RWFEnum", event("Dictionary").getString("Object"));
    }

    @Test
    public void aClosedDictionaryStreamIsNotAnswered() throws Exception {
        // This time the request is streaming, so the stream stays open and the close goes to the
        // provider.
        Handle fields = consumer.open(RDMMsgTypes.DICTIONARY, (byte) 1, "DIRECT_FEED", "RWFFld");
        consumer.next();
        assertEquals("RWFFld", event("Dictionary").getString("Object"));
        consumer.close(fields);
        consumer.open(RDMMsgTypes.DICTIONARY, (byte) 1, "DIRECT_FEED", "RWFEnum");
        consumer.next();
        // the close comes first and gets no response, so the next dictionary event is the new request's
        assertEquals("RWFEnum", event("Dictionary").getString("Object"));
    }

    @Test
    public void badPublishTuplesAreRejected() throws Exception {
        // An unknown message type brings a UserInput event with Action Rejected that names it; an
        // RDN_EXCHID of LSE brings a UserInput event whose Info names that value.
        publish("NEWS", "IBM.N", "X", 1.0, null);
        Tuple rejected = event("UserInput");
        assertEquals("Rejected", rejected.getString("Action"));
        assertThat(rejected.getString("Info"), containsString("Invalid message type: 'NEWS'"));
        publish("REFRESH", "IBM.N", "X", 1.0, "LSE");
        assertThat(event("UserInput").getString("Info"), containsString("LSE"));
    }

    @Test
    public void typecheckRejectsBadProperties() throws Exception {
        // Each edit of the working application must fail typechecking with its own message: a
        // session name without the SBTest:: part, an empty publish service name, and a field
        // dictionary file that does not exist.
        String app = TestApp.text(PublishTest.class, "Publish.sbapp", RESOURCES);
        assertThat(TestApp.typecheckError(app.replace("SBTest::ProvSession", "ProvSession")),
            containsString("Invalid RFA session: 'ProvSession'"));
        assertThat(TestApp.typecheckError(app.replace("\"DIRECT_FEED\"", "\"\"")),
            containsString("Invalid publish service name"));
        assertThat(TestApp.typecheckError(app.replace("/RDMFieldDictionary", "/NoSuchDictionary")),
            containsString("Invalid Field Dictionary File Name"));
    }
}
