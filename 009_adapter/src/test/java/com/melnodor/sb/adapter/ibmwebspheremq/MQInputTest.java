package com.melnodor.sb.adapter.ibmwebspheremq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.ibmmq.MQStandIn;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IBM MQ Input against the stand-in queue manager: queue messages as tuples (metadata, depth, reply-to, XML payload),
 * messages left on the queue until acknowledged, the control port, and topics with dynamic subscriptions.
 */
public class MQInputTest {
    private static MQStandIn mq;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        mq = new MQStandIn("QM1").start();
        mq.defineQueue("ORDERS");
        mq.defineQueue("ACKED");
        server = TestApp.start(TestApp.text("Input.sbapp", mq.getPort()));
        // Connections come up in the background, so setup blocks until each of the three adapters
        // reports Up; the queue adapter's Up message names the queue manager it reached.
        assertTrue(TestApp.status(server.getDequeuer("QueueStatus"), "Up").getString("message").contains("queue manager: 'QM1'"));
        TestApp.status(server.getDequeuer("AckStatus"), "Up");
        TestApp.status(server.getDequeuer("TopicStatus"), "Up");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        mq.close();
    }

    /**
     * Checks the condition every 100 ms, for up to 200 tries (about 20 seconds), then asserts it
     * once more, so a condition that is still false fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void queueMessagesBecomeTuples() throws Exception {
        Dequeuer status = server.getDequeuer("QueueStatus");
        Dequeuer messages = server.getDequeuer("QueueMessages");

        String xml = "<Order><sym>IBM</sym><qty>5</qty></Order>";
        // Both messages are put before either is read, so the first tuple reports a depth of one;
        // the second message is not XML.
        mq.put("ORDERS", new MQStandIn.Message(xml).setReplyTo("REPLIES", "QM2").setCorrelationId("C-1".getBytes()));
        mq.put("ORDERS", new MQStandIn.Message("not xml"));
        Tuple t = TestApp.next(messages);
        assertEquals(xml, t.getString("__Payload"));
        assertArrayEquals(xml.getBytes(), t.getBlobBuffer("__RawPayload").copyBytes());
        assertEquals("REPLIES", t.getString("__ReplyToQueue").trim());
        assertEquals("QM2", t.getString("__ReplyToQueueManager").trim());
        // the second message was still on the queue when the first was read
        assertEquals(1, t.getInt("__Depth"));
        assertEquals("IBM", t.getTuple("Order").getString("sym"));
        assertEquals(5, t.getTuple("Order").getInt("qty"));
        Tuple md = t.getTuple("__Metadata");
        assertEquals("MQSTR", md.getString("Format").trim());
        assertEquals("ISO ASCII", md.getString("CharacterSet"));
        assertEquals("C-1", new String(md.getBlobBuffer("CorrelationId").copyBytes()).trim());
        assertEquals("DATAGRAM", md.getString("MessageType"));

        // a payload that is no XML is reported, not emitted
        Tuple parseError = TestApp.status(status, "XML Parse Error");
        // The rejected payload shows up in the status tuple's object field instead of becoming a
        // data tuple.
        assertTrue(parseError.getString("object"), parseError.getString("object").contains("'not xml'"));
        // A depth of zero shows that the message that failed to parse was still taken off the
        // queue.
        waitFor(() -> mq.depth("ORDERS") == 0);
    }

    @Test
    public void messagesStayUntilAcknowledged() throws Exception {
        Dequeuer status = server.getDequeuer("AckStatus");
        Dequeuer messages = server.getDequeuer("AckMessages");
        Enqueuer ack = server.getEnqueuer("AckIn");

        mq.put("ACKED", new MQStandIn.Message("first"));
        Tuple t = TestApp.next(messages);
        assertEquals("first", t.getString("__Payload"));
        // The message has been read but stays on the queue: this adapter removes it only when its
        // MessageId comes back on AckIn.
        assertEquals(1, mq.depth("ACKED"));

        Tuple a = ack.getSchema().createTuple();
        // The acknowledgement carries the MessageId taken unchanged from the read tuple's
        // metadata.
        a.setBlobBuffer("MessageId", t.getTuple("__Metadata").getBlobBuffer("MessageId"));
        ack.enqueue(a);
        waitFor(() -> mq.depth("ACKED") == 0);

        // the same message again, and a tuple naming no message
        ack.enqueue(a);
        // Acknowledging the same MessageId again finds nothing to remove, and an all-null tuple
        // names no message; both are reported as Rejected on the status stream.
        assertEquals("Error processing tuple: The message being acknowledged is not present in the MQ queue",
                TestApp.status(status, "Rejected").getString("message"));
        ack.enqueue(ack.getSchema().createTuple());
        assertEquals("Error processing tuple: At least one field in the acknowledge message tuple must be non-null",
                TestApp.status(status, "Rejected").getString("message"));
    }

    @Test
    public void acknowledgementMatchesEveryIdItNames() throws Exception {
        Dequeuer messages = server.getDequeuer("AckMessages");
        Enqueuer ack = server.getEnqueuer("AckIn");
        // ACKED may still hold messages left by other tests, so the expected depths are counted
        // from the depth found here.
        int depth = mq.depth("ACKED");

        mq.put("ACKED", new MQStandIn.Message("A").setCorrelationId("C-A".getBytes()));
        mq.put("ACKED", new MQStandIn.Message("B").setCorrelationId("C-B".getBytes()));
        Tuple a = TestApp.next(messages);
        assertEquals("A", a.getString("__Payload"));
        Tuple b = TestApp.next(messages);
        assertEquals("B", b.getString("__Payload"));

        // both messages have sequence number 1: only the correlation id tells B apart
        Tuple ackB = ack.getSchema().createTuple();
        ackB.setBlobBuffer("CorrelationId", b.getTuple("__Metadata").getBlobBuffer("CorrelationId"));
        // Besides the sequence number, only B's correlation id is set, so only B matches: the
        // depth falls from depth+2 to depth+1.
        ackB.setInt("MessageSequenceNumber", 1);
        ack.enqueue(ackB);
        waitFor(() -> mq.depth("ACKED") == depth + 1);
        // Keeping only the texts A and B ignores leftovers from other tests; A must be the one
        // still on the queue.
        assertEquals(List.of("A"), mq.browse("ACKED").stream().map(MQStandIn.Message::getText)
                .filter(t -> t.equals("A") || t.equals("B")).collect(Collectors.toList()));

        Tuple ackA = ack.getSchema().createTuple();
        ackA.setBlobBuffer("MessageId", a.getTuple("__Metadata").getBlobBuffer("MessageId"));
        // A is then removed by its MessageId alone, which brings the depth back to its starting
        // value.
        ack.enqueue(ackA);
        waitFor(() -> mq.depth("ACKED") == depth);
    }

    @Test
    public void controlPortDisconnectsAndConnects() throws Exception {
        Dequeuer status = server.getDequeuer("AckStatus");
        Dequeuer messages = server.getDequeuer("AckMessages");
        Enqueuer control = server.getEnqueuer("AckControl");
        // Three connections are open while all adapters are up; disconnecting the acknowledging
        // adapter through its control port brings the count down to two.
        waitFor(() -> mq.connectionCount() == 3);
        Tuple c = control.getSchema().createTuple();
        c.setString("command", "disconnect");
        control.enqueue(c);
        TestApp.status(status, "Down");
        waitFor(() -> mq.connectionCount() == 2);
        // This message arrives while that adapter is disconnected, and it is read only after the
        // connect command, so it waited on the queue.
        mq.put("ACKED", new MQStandIn.Message("while down"));

        c.setString("command", "connect");
        control.enqueue(c);
        TestApp.status(status, "Up");
        assertEquals("while down", TestApp.next(messages).getString("__Payload"));
    }

    @Test
    public void topicsAndDynamicSubscriptions() throws Exception {
        Dequeuer status = server.getDequeuer("TopicStatus");
        Dequeuer messages = server.getDequeuer("TopicMessages");
        Enqueuer subscribe = server.getEnqueuer("Subscribe");
        waitFor(() -> mq.subscriptionCount("news/default") == 1);
        mq.publish("news/default", new MQStandIn.Message("headline"));
        Tuple t = TestApp.next(messages);
        assertEquals("headline", t.getString("__Payload"));
        // __Topic tells which subscription delivered the tuple.
        assertEquals("news/default", t.getString("__Topic"));

        subscribe.enqueue(subscription(subscribe, true, "news/extra"));
        waitFor(() -> mq.subscriptionCount("news/extra") == 1);
        mq.publish("news/extra", new MQStandIn.Message("extra"));
        t = TestApp.next(messages);
        assertEquals("extra", t.getString("__Payload"));
        assertEquals("news/extra", t.getString("__Topic"));

        // Each row holds the Subscribe flag, the topic and the rejection text. With news/extra
        // subscribed, one more topic goes over the limit of one. The default topic can be neither
        // subscribed again nor dropped, and a null topic leaves the Topic field unset.
        String[][] refused = {
            { "true", "news/default", "Already subscribed to the default topic 'news/default'" },
            { "true", "news/extra", "Already subscribed to topic 'news/extra'" },
            { "true", "news/more", "Maximum topic count of 1 exceeded" },
            { "false", "news/default", "Cannot unsubscribe from the default topic 'news/default'" },
            { "false", "news/none", "Not currently subscribed to topic 'news/none'" },
            { "true", null, "The Topic field may not be null" } };
        for (String[] r : refused) {
            subscribe.enqueue(subscription(subscribe, Boolean.parseBoolean(r[0]), r[1]));
            assertEquals("Error processing tuple: " + r[2], TestApp.status(status, "Rejected").getString("message"));
        }

        subscribe.enqueue(subscription(subscribe, false, "news/extra"));
        waitFor(() -> mq.subscriptionCount("news/extra") == 0);
    }

    /**
     * Builds a Subscribe tuple; a null topic is left unset, which produces the null-Topic
     * rejection in the table above.
     */
    private static Tuple subscription(Enqueuer in, boolean subscribe, String topic) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setBoolean("Subscribe", subscribe);
        if (topic != null) {
            t.setString("Topic", topic);
        }
        return t;
    }
}
