package com.melnodor.sb.adapter.ibmwebspheremq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.ibmmq.MQStandIn;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IBM MQ Output against stand-in queue managers: tuples put on a queue with metadata and reply-to, published on
 * topics, turned into XML, refused when malformed, and held or refused while the connection is down.
 */
public class MQOutputTest {
    /**
     * QM1 serves the queue, topic and XML outputs; QM2 holds HELD and is the one stopped and
     * restarted in the connection-down test, so the other outputs are not disturbed.
     */
    private static MQStandIn mq;
    private static MQStandIn mq2;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        mq = new MQStandIn("QM1").start();
        mq.defineQueue("OUT");
        mq.defineQueue("XMLOUT");
        mq2 = new MQStandIn("QM2").start();
        mq2.defineQueue("HELD");
        server = TestApp.start(TestApp.text("Output.sbapp", mq.getPort(), mq2.getPort()));
        // Setup waits for every output to report Up, so each test starts with all connections
        // established.
        for (String status : new String[] { "QueueStatus", "TopicStatus", "XmlStatus", "BufferedStatus", "UnbufferedStatus" }) {
            TestApp.status(server.getDequeuer(status), "Up");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        mq.close();
        mq2.close();
    }

    @Test
    public void tuplesArePutOnTheQueue() throws Exception {
        Enqueuer in = server.getEnqueuer("QueueIn");
        Dequeuer status = server.getDequeuer("QueueStatus");

        Tuple t = in.getSchema().createTuple();
        t.setString("Payload", "hello");
        // The metadata sub-tuple is built from the nested field's schema; its fields become the
        // message descriptor values checked on the message below.
        Tuple md = t.getSchema().getField("__Metadata").getSchema().createTuple();
        md.setBlobBuffer("CorrelationId", ByteArrayView.makeView("C-9".getBytes()));
        md.setInt("Priority", 7);
        md.setString("MessageType", "Request");
        md.setInt("Expiry", 600);
        t.setTuple("__Metadata", md);
        in.enqueue(t);
        Tuple published = TestApp.status(status, "Published");
        assertEquals("MQ message published to queue 'OUT'", published.getString("message"));
        assertEquals("hello", published.getTuple("userInput").getString("Payload"));

        MQStandIn.Message m = mq.get("OUT", 5000);
        assertEquals("hello", m.getText());
        assertEquals(7, m.getPriority());
        assertEquals(600, m.getExpiry());
        assertEquals("C-9", new String(m.getCorrelationId()).trim());
        // No field of the tuple sets the reply-to queue or queue manager, so these values come
        // from the adapter's settings in the application.
        assertEquals("REPLIES", m.getReplyToQueue());
        assertEquals("QM1", m.getReplyToQueueManager());
    }

    @Test
    public void malformedTuplesAreRejected() throws Exception {
        Enqueuer in = server.getEnqueuer("QueueIn");
        Dequeuer status = server.getDequeuer("QueueStatus");

        // An all-null tuple has no non-null top-level field, so the count is 0 and the list after
        // it is empty.
        in.enqueue(in.getSchema().createTuple());
        assertEquals("Error processing tuple: Exactly one top-level field in the input tuple must be non-null (found 0: )",
                TestApp.status(status, "Rejected").getString("message"));

        Tuple t = in.getSchema().createTuple();
        t.setString("Payload", "p");
        // An adapter that writes to a queue refuses a tuple that names a topic.
        t.setString("__Topic", "quotes/eur");
        in.enqueue(t);
        assertEquals("Error processing tuple: The topic field '__Topic' must be null when not using topics",
                TestApp.status(status, "Rejected").getString("message"));

        // identity context needs a queue opened for it (SetIdentityContext), which this adapter did not ask for
        t = in.getSchema().createTuple();
        t.setString("Payload", "p");
        Tuple md = t.getSchema().getField("__Metadata").getSchema().createTuple();
        md.setString("ApplicationIdData", "app-1");
        t.setTuple("__Metadata", md);
        in.enqueue(t);
        // A depth of zero on OUT shows that none of the three rejected tuples was put on the
        // queue.
        assertTrue(TestApp.status(status, "Rejected").getString("message").contains("Reason '2096'"));
        assertEquals(0, mq.depth("OUT"));
    }

    @Test
    public void tuplesArePublishedOnTheirTopic() throws Exception {
        // Both subscriptions are made before any tuple is sent; subscribe returns the handle that
        // get reads from later.
        String byDefault = mq.subscribe("quotes/default");
        String eur = mq.subscribe("quotes/eur");
        Enqueuer in = server.getEnqueuer("TopicIn");

        Tuple t = in.getSchema().createTuple();
        t.setString("Payload", "1.08");
        t.setString("__Topic", "quotes/eur");
        in.enqueue(t);
        t = in.getSchema().createTuple();
        t.setString("Payload", "no topic");
        // A tuple with no __Topic is published on the adapter's default topic, quotes/default.
        in.enqueue(t);
        assertEquals("1.08", mq.get(eur, 5000).getText());
        assertEquals("no topic", mq.get(byDefault, 5000).getText());
    }

    @Test
    public void tupleFieldsBecomeXml() throws Exception {
        Enqueuer in = server.getEnqueuer("XmlIn");
        Tuple t = in.getSchema().createTuple();
        // Order is a nested tuple field; it becomes an element of the same name with one child
        // element per field, in schema order, as the expected text shows.
        Tuple order = t.getSchema().getField("Order").getSchema().createTuple();
        order.setString("sym", "IBM");
        order.setInt("qty", 5);
        t.setTuple("Order", order);
        in.enqueue(t);
        assertEquals("<Order><sym>IBM</sym><qty>5</qty></Order>", mq.get("XMLOUT", 5000).getText());
    }

    @Test
    public void tuplesAreHeldOrRefusedWhileTheConnectionIsDown() throws Exception {
        Dequeuer buffered = server.getDequeuer("BufferedStatus");
        Dequeuer unbuffered = server.getDequeuer("UnbufferedStatus");
        // The port is kept so QM2 can come back at the same address the adapters know.
        int port = mq2.getPort();
        mq2.stop();
        // Both QM2 adapters must report Down before any tuple is sent; otherwise the unbuffered
        // one could still accept its tuple.
        TestApp.status(buffered, "Down");
        TestApp.status(unbuffered, "Down");

        Enqueuer in = server.getEnqueuer("UnbufferedIn");
        Tuple t = in.getSchema().createTuple();
        t.setString("Payload", "lost");
        in.enqueue(t);
        // Without buffering, a tuple sent while the connection is down is rejected at once.
        assertEquals("Error processing tuple: Connection to IBM WebSphere MQ server is down",
                TestApp.status(unbuffered, "Rejected").getString("message"));
        in = server.getEnqueuer("BufferedIn");
        t = in.getSchema().createTuple();
        t.setString("Payload", "kept");
        // The buffered adapter accepts this tuple without a rejection and holds it until the
        // connection is back.
        in.enqueue(t);

        mq2.start(port);
        // The 20-second wait gives the adapter time to reconnect and put the held tuple. The 500
        // ms get that returns null shows 'kept' was put once and 'lost' was never put.
        assertEquals("kept", mq2.get("HELD", 20000).getText());
        assertNull(mq2.get("HELD", 500));
    }
}
