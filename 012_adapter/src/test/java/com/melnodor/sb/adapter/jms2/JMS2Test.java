/*
 * Drives the jms2 consumer, producer, request-reply, acknowledgement, transaction, connect and
 * subscribe operators of an application in an embedded server against a test broker. Class setup
 * starts the broker and opens one connection with two sessions: one for the tests and one for a
 * listener that answers requests. It then starts the server and waits until the receiving side
 * reports Connected. All tests share one server, broker and session. So the disconnect and
 * subscribe tests end by reconnecting or resubscribing to the configured destination, which keeps
 * the application in its starting state for whichever test runs next.
 */
package com.melnodor.sb.adapter.jms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.jms.Broker;
import com.melnodor.sb.adapter.jms.TestServer;
import com.melnodor.sb.adapter.jms2.converters.DefaultToJMSMapMessageConverter;
import com.melnodor.sb.adapter.jms2.converters.ToJMSMessageConverterConfig;
import com.melnodor.sb.unittest.JSONTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The jms2 operators (JMS2.sbapp, server configuration jms2.sbconf) against the test broker, with a responder
 * of the test answering requests on jms2.requests.
 */
public class JMS2Test {
    /**
     * Set once in start and released in stop; every test uses the same instances.
     */
    private static Broker broker;
    private static SBServerManager server;
    private static Connection connection;
    private static Session session;

    @BeforeClass
    public static void start() throws Exception {
        broker = new Broker();
        connection = broker.connect();
        session = broker.session(connection);
        // A second session is used because the listener runs on the provider's delivery thread,
        // and a JMS session is meant for one thread at a time while the tests use session on their
        // own.
        Session responder = broker.session(connection);
        responder.createConsumer(responder.createQueue("jms2.requests")).setMessageListener(request -> {
            try {
                String question = ((MapMessage) request).getString("question");
                // A question of "silent" gets no reply; this is how
                // requestReplyEmitsTheReplyOrTimesOut makes the request-reply operator time out.
                if (!"silent".equals(question)) {
                    MapMessage reply = responder.createMapMessage();
                    reply.setString("answer", "re: " + question);
                    // The reply carries the request's correlation ID and goes to its JMSReplyTo
                    // destination; the test checks that r1 comes back in the reply tuple's header.
                    reply.setJMSCorrelationID(request.getJMSCorrelationID());
                    responder.createProducer(request.getJMSReplyTo()).send(reply);
                }
            } catch (Exception e) {
                // A message listener cannot throw checked exceptions, so JMS failures are wrapped
                // in an unchecked one.
                throw new IllegalStateException(e);
            }
        });
        // The responder is registered before the application starts, so it is in place before any
        // request can be sent.
        server = TestServer.start(broker.text(JMS2Test.class, "jms2.sbconf"), broker.text(JMS2Test.class, "JMS2.sbapp"));
        // Waiting for Connected on ReceiveStatus keeps tests from sending to jms2.in before the
        // consumer is subscribed.
        TestServer.await(server, "ReceiveStatus", "status", "Connected");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server goes first, so its adapters disconnect while the broker is still up; then the
        // test connection closes, and the broker last.
        server.shutdownServer();
        connection.close();
        broker.close();
    }

    @Test
    public void consumerEmitsMessagesWithHeaderAndProperties() throws Exception {
        // map("IBM", "c1") gives symbol IBM, price 3.5, correlation ID c1 and property source=ext.
        // The tuple carries the map entries as fields, the header in jmsHeader and the properties
        // in jmsProperties.
        session.createProducer(session.createQueue("jms2.in")).send(map("IBM", "c1"));
        Tuple t = server.getDequeuer("Received").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("IBM", t.getString("symbol"));
        assertEquals(3.5, t.getDouble("price"), 0);
        assertEquals("c1", t.getTuple("jmsHeader").getString("jmsCorrelationID"));
        assertEquals("ext", t.getTuple("jmsProperties").getString("source"));
    }

    @Test
    public void producerSendsTuplesAsMessages() throws Exception {
        // The consumer is closed at the end of the try, so it does not take later messages from
        // jms2.out.
        try (MessageConsumer consumer = session.createConsumer(session.createQueue("jms2.out"))) {
            server.getEnqueuer("ToSend").enqueue(JSONTupleMaker.MAKER,
                    "{\"jmsHeader\":{\"jmsCorrelationID\":\"p1\"},\"jmsProperties\":{\"source\":\"app\"},\"symbol\":\"MSFT\",\"price\":2.25}");
            MapMessage m = (MapMessage) consumer.receive(10000);
            assertEquals("MSFT", m.getString("symbol"));
            assertEquals(2.25, m.getDouble("price"), 0);
            assertEquals("p1", m.getJMSCorrelationID());
            assertEquals("app", m.getStringProperty("source"));
        }
    }

    @Test
    public void requestReplyEmitsTheReplyOrTimesOut() throws Exception {
        // The first request, q1, is answered by the responder with "re: q1" and the same
        // correlation ID r1.
        server.getEnqueuer("Requests").enqueue(JSONTupleMaker.MAKER, "{\"jmsHeader\":{\"jmsCorrelationID\":\"r1\"},\"question\":\"q1\"}");
        Tuple reply = server.getDequeuer("Replies").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("re: q1", reply.getString("answer"));
        assertEquals("r1", reply.getTuple("jmsHeader").getString("jmsCorrelationID"));

        // A "silent" request gets no answer, yet the operator still emits a Replies tuple. That
        // tuple keeps the request's correlation ID r2 and has a null answer.
        server.getEnqueuer("Requests").enqueue(JSONTupleMaker.MAKER, "{\"jmsHeader\":{\"jmsCorrelationID\":\"r2\"},\"question\":\"silent\"}");
        Tuple timedOut = server.getDequeuer("Replies").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("r2", timedOut.getTuple("jmsHeader").getString("jmsCorrelationID"));
        assertTrue(timedOut.isNull("answer"));
    }

    @Test
    public void clientAcknowledgedMessagesStayUntilAcked() throws Exception {
        // A message is sent to the client-acknowledged queue; the ack ID taken from its tuple
        // names it in the later acknowledgement.
        session.createProducer(session.createQueue("jms2.ack")).send(map("ORCL", null));
        String ackID = server.getDequeuer("ReceivedAck").dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("messageAckID");
        // Until acknowledged, the message stays on the broker: the queue still holds 1.
        assertEquals(1, broker.queueSize("jms2.ack"));
        server.getEnqueuer("AckIn").enqueue(JSONTupleMaker.MAKER, "{\"messageAckID\":\"" + ackID + "\"}");
        assertEquals(Arrays.asList("Message Acknowledged"), TestServer.next(server, "AckStatus", "status", 1));
        // The acknowledgement reaches the broker asynchronously, so the size is polled every 50 ms
        // for up to 10 seconds before asserting it is empty.
        long deadline = System.currentTimeMillis() + 10000;
        while (broker.queueSize("jms2.ack") != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(0, broker.queueSize("jms2.ack"));

        // An ID the operator did not hand out is refused with "Message NOT Acknowledged" instead
        // of an error.
        server.getEnqueuer("AckIn").enqueue(JSONTupleMaker.MAKER, "{\"messageAckID\":\"nocolon\"}");
        assertEquals(Arrays.asList("Message NOT Acknowledged"), TestServer.next(server, "AckStatus", "status", 1));
    }

    @Test
    public void rolledBackMessagesAreRedeliveredAndCommittedOnes() throws Exception {
        // The command Rollback makes the transacted consumer roll back its first delivery. The
        // broker then redelivers the same message with jmsRedelivered true, and that delivery is
        // committed. So two tuples come out, the status order is rollback then commit, and the
        // queue ends empty.
        MapMessage m = session.createMapMessage();
        m.setString("command", "Rollback");
        session.createProducer(session.createQueue("jms2.tx")).send(m);
        List<Tuple> received = server.getDequeuer("ReceivedTx").dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals(2, received.size());
        assertFalse(received.get(0).getTuple("jmsHeader").getBoolean("jmsRedelivered"));
        assertTrue(received.get(1).getTuple("jmsHeader").getBoolean("jmsRedelivered"));
        assertEquals(Arrays.asList("Transaction Rollback Successful", "Transaction Commit Successful"),
                TestServer.next(server, "CommitStatus", "status", 2));
        assertEquals(0, broker.queueSize("jms2.tx"));
    }

    @Test
    public void connectOperatorDisconnectsAndReconnectsTheServer() throws Exception {
        // Disconnect must be reported by both the connect operator and the consumer before a
        // message is sent, so the test knows the send happens while disconnected.
        server.getEnqueuer("ConnectCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Disconnect\"}");
        TestServer.await(server, "ConnectStatus", "status", "Disconnected");
        TestServer.await(server, "ReceiveStatus", "status", "Disconnected");
        session.createProducer(session.createQueue("jms2.in")).send(map("SAP", null));
        // Nothing arrives within 1 second while disconnected.
        assertTrue(server.getDequeuer("Received").dequeue(1, 1, TimeUnit.SECONDS).isEmpty());

        server.getEnqueuer("ConnectCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Connect\"}");
        TestServer.await(server, "ConnectStatus", "status", "Connected");
        // SAP, sent while disconnected, stays on the queue and is delivered once Connect restores
        // the connection.
        assertEquals(Arrays.asList("SAP"), TestServer.next(server, "Received", "symbol", 1));
    }

    @Test
    public void connectWhileConnectedLeavesALaterConnectWorking() throws Exception {
        // A Connect while already connected, then a Disconnect, must not stop a later Connect from
        // bringing both statuses back to Connected. This also leaves the shared server connected
        // for the other tests.
        server.getEnqueuer("ConnectCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Connect\"}");
        server.getEnqueuer("ConnectCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Disconnect\"}");
        TestServer.await(server, "ConnectStatus", "status", "Disconnected");
        TestServer.await(server, "ReceiveStatus", "status", "Disconnected");
        server.getEnqueuer("ConnectCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Connect\"}");
        TestServer.await(server, "ConnectStatus", "status", "Connected");
        TestServer.await(server, "ReceiveStatus", "status", "Connected");
    }

    @Test
    public void producerConverterSetsTheJMSTypeOfTheHeader() throws Exception {
        // No server is involved: the converter is driven directly with a schema of a jmsHeader
        // tuple and a symbol string, built on the test's session.
        Schema schema = new Schema(null, new Schema.Field("jmsHeader", CompleteDataType.forTuple(JMSUtil.getHeaderSchema())),
                new Schema.Field("symbol", CompleteDataType.forString()));
        DefaultToJMSMapMessageConverter converter = new DefaultToJMSMapMessageConverter();
        converter.setConfig(new ToJMSMessageConverterConfig(schema, session, null, false, null, LoggerFactory.getLogger(JMS2Test.class)));
        Tuple t = schema.createTuple();
        Tuple header = JMSUtil.getHeaderSchema().createTuple();
        header.setString("jmsType", "quote");
        t.setTuple("jmsHeader", header);
        t.setString("symbol", "IBM");
        // The header's jmsType value "quote" becomes the JMSType of the produced message.
        assertEquals("quote", converter.convertToJMSMessage(t).getJMSType());
    }

    @Test
    public void aSubscribeOverrideLeavesTheConfiguredDestinationAsItWas() throws Exception {
        // A destinationName in the Subscribe command switches the subscription to jms2.other, and
        // a message sent there comes out on ReceivedSub.
        server.getEnqueuer("SubscribeCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Subscribe\",\"destinationName\":\"jms2.other\"}");
        session.createProducer(session.createQueue("jms2.other")).send(map("ABC", null));
        assertEquals(Arrays.asList("ABC"), TestServer.next(server, "ReceivedSub", "symbol", 1));
        // without an override the configured destination is subscribed to again
        server.getEnqueuer("SubscribeCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Subscribe\"}");
        // After the plain Subscribe, a message on the configured queue jms2.sub arrives again.
        session.createProducer(session.createQueue("jms2.sub")).send(map("XYZ", null));
        assertEquals(Arrays.asList("XYZ"), TestServer.next(server, "ReceivedSub", "symbol", 1));
    }

    /**
     * Builds the map message used by most tests: the given symbol, a fixed price of 3.5, the given
     * correlation ID (null where a test doesn't check it), and the property source=ext.
     */
    private static Message map(String symbol, String corr) throws Exception {
        MapMessage m = session.createMapMessage();
        m.setString("symbol", symbol);
        m.setDouble("price", 3.5);
        m.setJMSCorrelationID(corr);
        m.setStringProperty("source", "ext");
        return m;
    }
}
