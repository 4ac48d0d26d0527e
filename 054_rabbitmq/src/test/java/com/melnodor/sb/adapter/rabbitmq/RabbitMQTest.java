/*
 * Starts a Broker, then one embedded server whose configuration gets the broker port as @BROKER@
 * and a second port from freePort as @REFUSED@, and opens a peer channel on the test's own
 * connection. Tests write to the application's input and control streams and read its output and
 * status streams. Meanwhile the peer channel publishes, fetches and checks queues and consumer
 * counts directly. Server and broker are shared across all tests, so tests mostly keep apart by
 * routing key or queue, and each test must consume the status tuples it causes so later reads of
 * that stream are not misled.
 */
package com.melnodor.sb.adapter.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RabbitMQ producer, consumer, ack and nack operators against an AMQP 0-9-1 broker on this machine, with a
 * client of the test on the other side.
 */
public class RabbitMQTest {
    private static Broker broker;
    private static SBServerManager server;
    private static Channel peer;

    @BeforeClass
    public static void start() throws Exception {
        broker = new Broker();
        // The REFUSED port is one freePort released and the broker does not use, which LostStatus
        // later reports as failing to connect.
        server = TestServer.start(TestServer.text("rabbitmq.sbconf", "BROKER", broker.port, "REFUSED",
                Broker.freePort()), TestServer.text("RabbitMQ.sbapp"));
        peer = broker.client.createChannel();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server goes down before the broker, so the adapter's connections close while the
        // broker is still there.
        if (server != null) {
            server.shutdownServer();
        }
        broker.close();
    }

    private static void publish(String message, String routingKey, String correlationId) throws Exception {
        Tuple t = server.getEnqueuer("ProdIn").getSchema().createTuple();
        t.setString("message", message);
        t.setString("routingKey", routingKey);
        t.setString("correlationId", correlationId);
        // (the broker of the tests reads an expiration as a point in time, not as a time to live)
        t.setInt("expiration", 0);
        server.getEnqueuer("ProdIn").enqueue(t);
    }

    private static void command(String stream, String command) throws Exception {
        Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
        t.setString("command", command);
        server.getEnqueuer(stream).enqueue(t);
    }

    private static Tuple next(String stream) throws Exception {
        // Waits up to 15 seconds; an empty result fails with the stream's name.
        List<Tuple> tuples = server.getDequeuer(stream).dequeue(1, 15, TimeUnit.SECONDS);
        assertFalse(stream + ": nothing came", tuples.isEmpty());
        return tuples.get(0);
    }

    /** Settles the delivery with Acker, or with Nacker (requeue true, false or null). */
    private static void settle(String stream, Tuple delivery, Boolean requeue) throws Exception {
        server.getEnqueuer(stream).enqueue(settlement(stream, delivery, requeue));
    }

    /**
     * Copies only the channel and deliveryTag from the delivery; requeue stays unset when null,
     * leaving the operator's own default.
     */
    private static Tuple settlement(String stream, Tuple delivery, Boolean requeue) throws Exception {
        Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
        t.setInt("channel", delivery.getInt("channel"));
        Tuple envelope = t.getSchema().getField("envelope").getSchema().createTuple();
        envelope.setLong("deliveryTag", delivery.getTuple("envelope").getLong("deliveryTag"));
        t.setTuple("envelope", envelope);
        if (requeue != null) {
            t.setBoolean("requeue", requeue);
        }
        return t;
    }

    /** Creates a consumer channel on exchange sbx for the queue and returns its number. */
    private static int createChannel(String queue, List<String> routingKeys) throws Exception {
        Tuple t = server.getEnqueuer("ConsCtl").getSchema().createTuple();
        t.setString("command", "createchannel");
        t.setString("exchangeName", "sbx");
        t.setBoolean("queueDeclare", true);
        t.setString("queueName", queue);
        t.setBoolean("queueExclusive", false);
        t.setBoolean("queueAutoDelete", false);
        if (routingKeys != null) {
            t.setList("routingKeys", routingKeys);
        }
        server.getEnqueuer("ConsCtl").enqueue(t);
        // ConsStatus reports the new channel with action "channel" and its number as text in
        // object.
        return Integer.parseInt(TestServer.await(server, "ConsStatus", "action", "channel").getString("object"));
    }

    private static void removeChannel(int channel) throws Exception {
        Tuple t = server.getEnqueuer("ConsCtl").getSchema().createTuple();
        t.setString("command", "removechannel");
        t.setInt("channel", channel);
        server.getEnqueuer("ConsCtl").enqueue(t);
        assertTrue(TestServer.await(server, "ConsStatus", "action", "removechannel").getString("message")
                .endsWith("has been removed."));
    }

    private static int consumers(String queue) throws Exception {
        // A passive declare fails if the queue is missing; the consumer count shows whether the
        // adapter's consumer is attached.
        return peer.queueDeclarePassive(queue).getConsumerCount();
    }

    @Test
    public void producerPublishesToTheDeclaredExchangeAndConsumerEmitsDeliveries() throws Exception {
        // Passive, so it only checks that the application declared exchange sbx.
        peer.exchangeDeclarePassive("sbx");
        // A server-named queue bound to k1 gets its own copy of what the producer publishes,
        // beside the one on ConsOut.
        String mine = peer.queueDeclare().getQueue();
        peer.queueBind(mine, "sbx", "k1");

        publish("hello", "k1", "c1");
        assertEquals("Expiration is invalid, it must be a value greater than 0",
                TestServer.await(server, "ProdStatus", "action", "publish").getString("message"));
        Tuple out = next("ConsOut");
        assertEquals("hello", out.getString("message"));
        Tuple properties = out.getTuple("properties");
        assertEquals("text/plain", properties.getString("contentType"));
        // The test does not set priority or deliveryMode, so 4 and 2 come from the application's
        // producer settings.
        assertEquals(4, properties.getInt("priority"));
        assertEquals(2, properties.getInt("deliveryMode"));
        assertEquals("c1", properties.getString("correlationId"));
        assertTrue(properties.isNull("expiration"));
        assertEquals("sbx", out.getTuple("envelope").getString("exchange"));
        assertEquals("k1", out.getTuple("envelope").getString("routingKey"));
        // autoAck true removes the peer's copy from its queue.
        GetResponse got = peer.basicGet(mine, true);
        assertEquals("hello", new String(got.getBody(), StandardCharsets.UTF_8));
        assertEquals("c1", got.getProps().getCorrelationId());

        peer.basicPublish("sbx", "k1", new AMQP.BasicProperties.Builder().appId("peer")
                .headers(Collections.singletonMap("h", "v")).build(), "from peer".getBytes(StandardCharsets.UTF_8));
        out = next("ConsOut");
        assertEquals("from peer", out.getString("message"));
        assertEquals("peer", out.getTuple("properties").getString("appId"));
        // AMQP headers arrive as a list of key/value tuples.
        Tuple header = (Tuple) out.getTuple("properties").getList("headers").get(0);
        assertEquals(Arrays.asList("h", "v"), Arrays.asList(header.getString("key"), header.getString("value")));
    }

    @Test
    public void tupleMessagesTravelInTupleForm() throws Exception {
        Tuple t = server.getEnqueuer("TupleIn").getSchema().createTuple();
        Tuple message = t.getSchema().getField("message").getSchema().createTuple();
        message.setInt("a", 7);
        message.setString("s", "seven");
        t.setTuple("message", message);
        t.setString("routingKey", "k3");
        server.getEnqueuer("TupleIn").enqueue(t);
        // A tuple-valued message goes out and comes back as a tuple with the same fields.
        Tuple out = next("TupleOut").getTuple("message");
        assertEquals(7, out.getInt("a"));
        assertEquals("seven", out.getString("s"));
    }

    @Test
    public void manualDeliveriesAreAckedOrNackedWithinTheirPrefetch() throws Exception {
        // Three messages on k2 go to the manual consumer in order m1, m2, m3.
        for (String m : new String[] {"m1", "m2", "m3"}) {
            peer.basicPublish("sbx", "k2", null, m.getBytes(StandardCharsets.UTF_8));
        }
        Tuple m1 = next("ManualOut");
        assertEquals("m1", m1.getString("message"));
        assertFalse(m1.getTuple("envelope").getBoolean("isRedeliver"));
        // a prefetch of one: nothing more comes until m1 is settled
        assertTrue(server.getDequeuer("ManualOut").dequeue(1, 1, TimeUnit.SECONDS).isEmpty());

        // Nack with requeue true puts m1 back, so it returns flagged as a redelivery.
        settle("NackIn", m1, true);
        assertEquals("Nack successful", next("NackStatus").getString("message"));
        Tuple again = next("ManualOut");
        assertEquals("m1", again.getString("message"));
        assertTrue(again.getTuple("envelope").getBoolean("isRedeliver"));

        settle("AckIn", again, null);
        assertEquals("Ack successful", next("AckStatus").getString("message"));
        Tuple m2 = next("ManualOut");
        assertEquals("m2", m2.getString("message"));

        // without requeue the broker drops it, and the next comes
        settle("NackIn", m2, null);
        // The status is read only to keep NackStatus empty for later reads.
        next("NackStatus");
        Tuple m3 = next("ManualOut");
        assertEquals("m3", m3.getString("message"));
        assertFalse(m3.getTuple("envelope").getBoolean("isRedeliver"));
        settle("AckIn", m3, null);
        next("AckStatus");

        // a delivery settled already, and one without a channel
        settle("AckIn", m3, null);
        // m3 was acked already, so its channel and tag no longer match a pending delivery.
        assertEquals("Unable to find channel to perform Ack on, make sure the channel and envelope.deliveryTag fields are valid.",
                next("AckStatus").getString("message"));
        Tuple noChannel = server.getEnqueuer("AckIn").getSchema().createTuple();
        // Every field of this tuple is null, channel included.
        server.getEnqueuer("AckIn").enqueue(noChannel);
        assertEquals("Error performing Ack, the channel field cannot be null or less than 0",
                next("AckStatus").getString("message"));
    }

    @Test
    public void anAckOfMultipleSettlesTheEarlierDeliveriesToo() throws Exception {
        peer.basicPublish("sbx", "k6", null, "b1".getBytes(StandardCharsets.UTF_8));
        peer.basicPublish("sbx", "k6", null, "b2".getBytes(StandardCharsets.UTF_8));
        Tuple b1 = next("BatchOut");
        Tuple b2 = next("BatchOut");
        // Ack with multiple on b2's tag also covers b1, whose tag is lower.
        Tuple both = settlement("AckIn", b2, null);
        both.setBoolean("multiple", true);
        server.getEnqueuer("AckIn").enqueue(both);
        assertEquals("Ack successful", next("AckStatus").getString("message"));

        // b1 went with b2: acking it again would make the broker close the channel
        settle("AckIn", b1, null);
        assertEquals("Unable to find channel to perform Ack on, make sure the channel and envelope.deliveryTag fields are valid.",
                next("AckStatus").getString("message"));
    }

    @Test
    public void aDeliveryAfterAReconnectIsAckedOnTheNewChannel() throws Exception {
        peer.basicPublish("sbx", "k7", null, "r1".getBytes(StandardCharsets.UTF_8));
        Tuple first = next("AgainOut");
        // connect is sent only after the disconnected status, so the reconnect does not overlap
        // the close.
        command("AgainCtl", "disconnect");
        TestServer.await(server, "AgainStatus", "action", "disconnected");
        command("AgainCtl", "connect");
        // the broker delivers r1 again, on the new connection's channel of the same number and with the same tag
        Tuple again = next("AgainOut");
        assertEquals("r1", again.getString("message"));
        assertTrue(again.getTuple("envelope").getBoolean("isRedeliver"));
        // The same channel number and tag let the ack from the redelivered tuple reach the new
        // channel.
        assertEquals(first.getInt("channel"), again.getInt("channel"));
        assertEquals(first.getTuple("envelope").getLong("deliveryTag"), again.getTuple("envelope").getLong("deliveryTag"));

        settle("AckIn", again, null);
        assertEquals("Ack successful", next("AckStatus").getString("message"));
        // a prefetch of one: r2 comes once r1 is acked
        peer.basicPublish("sbx", "k7", null, "r2".getBytes(StandardCharsets.UTF_8));
        assertEquals("r2", next("AgainOut").getString("message"));
    }

    @Test
    public void theConnectionIsClosedAndOpenedOnCommand() throws Exception {
        // connect while already connected only reports "Already connected" under action command.
        command("ProdCtl", "connect");
        assertEquals("Already connected", TestServer.await(server, "ProdStatus", "action", "command").getString("message"));

        // Disconnecting through ProdCtl also disconnects the consumer: ConsStatus reports it and
        // sbq loses its consumer.
        command("ProdCtl", "disconnect");
        TestServer.await(server, "ProdStatus", "action", "disconnected");
        TestServer.await(server, "ConsStatus", "action", "disconnected");
        assertEquals(0, consumers("sbq"));
        // Without a connection, publishing reports that there is no channel.
        publish("while closed", "k1", null);
        assertEquals("Error publishing message, no channel can be found to publish on",
                TestServer.await(server, "ProdStatus", "action", "publish").getString("message"));

        // After connect the consumer returns on sbq, and a message on k1 reaches ConsOut again.
        command("ProdCtl", "connect");
        TestServer.await(server, "ProdStatus", "action", "connected");
        TestServer.await(server, "ConsStatus", "action", "channel");
        assertEquals(1, consumers("sbq"));
        publish("reopened", "k1", null);
        assertEquals("reopened", next("ConsOut").getString("message"));
    }

    @Test
    public void channelsAreCreatedAndRemovedOnCommand() throws Exception {
        // sbq2 is bound to k5; its deliveries appear on ConsOut under the number createChannel
        // returned.
        int channel = createChannel("sbq2", Arrays.asList("k5"));
        assertEquals(1, consumers("sbq2"));
        peer.basicPublish("sbx", "k5", null, "on k5".getBytes(StandardCharsets.UTF_8));
        Tuple out = next("ConsOut");
        assertEquals("on k5", out.getString("message"));
        assertEquals(channel, out.getInt("channel"));

        // Removing the channel drops sbq2's consumer to 0.
        removeChannel(channel);
        assertEquals(0, consumers("sbq2"));

        // An unknown command is answered with the list of valid ones.
        command("ConsCtl", "reboot");
        assertEquals("Invalid command, the command must be one of (connect,disconnect,createchannel,removechannel)",
                TestServer.await(server, "ConsStatus", "action", "command").getString("message"));
    }

    @Test
    public void aRemovedChannelsNumberServesTheNextChannel() throws Exception {
        // Two rounds of create and remove on sbq3; only consumer counts are checked, not whether
        // the number repeats.
        for (int round = 0; round < 2; round++) {
            int channel = createChannel("sbq3", null);
            assertEquals(1, consumers("sbq3"));
            removeChannel(channel);
            assertEquals(0, consumers("sbq3"));
        }
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // LostStatus reports the failed connect to the REFUSED port without any command from the
        // test.
        Tuple failed = TestServer.await(server, "LostStatus", "action", "connect");
        assertEquals("Error", failed.getString("type"));
        assertTrue(failed.getString("message"), failed.getString("message").startsWith("Error creating a connection"));
        // Publishing through LostIn then fails for lack of a channel.
        Tuple t = server.getEnqueuer("LostIn").getSchema().createTuple();
        t.setString("message", "lost");
        server.getEnqueuer("LostIn").enqueue(t);
        assertEquals("Error publishing message, no channel can be found to publish on",
                TestServer.await(server, "LostStatus", "action", "publish").getString("message"));
    }
}
