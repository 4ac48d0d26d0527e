/*
 * Starts one Moquette Broker, one embedded server and one Paho peer client for all the tests,
 * which share them through static fields. The server configuration points the operators at the
 * broker port, at the relay port, and at a port where nothing listens. The helpers enqueue publish
 * and control tuples. TestServer.await reads status and output streams until a tuple has the
 * expected field value. The tests run on the same connection, so the disconnect test waits until
 * the configured client id is connected again before it ends.
 */
package com.melnodor.sb.adapter.mqtt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MQTT publish, subscribe and ack operators against a broker on this machine, with a client of the test on
 * the other side.
 */
public class MQTTClientTest {
    /**
     * These fields are set once in start() and read by every test. They stay null if start() fails
     * part way through.
     */
    private static Broker broker;
    private static String conf;
    private static SBServerManager server;
    private static MqttClient peer;
    /**
     * Filled by the Paho callback thread and drained by the tests with a timed poll.
     */
    private static final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        broker = new Broker();
        // REFUSED is filled with a port that was freed again, so the operator configured for it
        // must fail to connect.
        conf = TestServer.text("mqtt.sbconf", "BROKER", broker.port, "RELAY", broker.relayPort, "REFUSED",
                Broker.freePort());
        server = TestServer.start(conf, TestServer.text("MQTT.sbapp"));
        // The peer connects straight to the broker port, not the relay, so its own PUBACKs are
        // never recorded in pubAcks.
        peer = new MqttClient("tcp://127.0.0.1:" + broker.port, "peer", new MemoryPersistence());
        peer.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                received.add(message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }
        });
        peer.connect();
        // QoS 1 on "/pub/#" means every tuple the publisher sends under "/pub/" is delivered into
        // received.
        peer.subscribe("/pub/#", 1);
        // Waits until both operators report "Connected", so no test starts publishing before the
        // connection is up.
        TestServer.await(server, "PubStatus", "action", "Connected");
        TestServer.await(server, "SubStatus", "action", "Connected");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks let stop() run even when start() failed before the server or peer
        // existed.
        if (server != null) {
            server.shutdownServer();
        }
        if (peer != null) {
            peer.disconnect();
        }
        broker.close();
    }

    private static void publish(String topic, String payload, int qos) throws Exception {
        Tuple t = server.getEnqueuer("PubIn").getSchema().createTuple();
        t.setString("Topic", topic);
        t.setString("Payload", payload);
        t.setInt("Qos", qos);
        t.setBoolean("Retained", false);
        server.getEnqueuer("PubIn").enqueue(t);
    }

    private static void command(String stream, String command, String topic) throws Exception {
        Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
        t.setString("Command", command);
        // Topic and Qos are set only for subscribe-style commands. For other commands both fields
        // stay null.
        if (topic != null) {
            t.setString("Topic", topic);
            t.setInt("Qos", 1);
        }
        server.getEnqueuer(stream).enqueue(t);
    }

    /** Waits (up to 15 seconds) until the broker has the client connected, or not. */
    private static void awaitClient(String id, boolean connected) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 50 ms until the broker's list of connected ids matches the wanted state or
        // 15 seconds pass. The assertion message shows the ids seen.
        while (broker.clients().contains(id) != connected && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(broker.clients().toString(), connected, broker.clients().contains(id));
    }

    @Test
    public void publishedTuplesReachTheBrokerAndSubscriptionsEmitMessages() throws Exception {
        publish("/pub/a", "hello", 1);
        // A null result after 15 seconds means the peer never received the message.
        MqttMessage m = received.poll(15, TimeUnit.SECONDS);
        assertEquals("hello", new String(m.getPayload(), StandardCharsets.UTF_8));
        assertEquals(1, m.getQos());
        Tuple status = TestServer.await(server, "PubStatus", "action", "Publish");
        assertEquals("Publish to topics /pub/a successful", status.getString("message"));
        // The status echoes the tuple that was published as inputTuple.
        assertEquals("hello", status.getTuple("inputTuple").getString("Payload"));

        // The "+" wildcard matches exactly one level, so "/sub/x" below is delivered and
        // "/sub/x/y" would not be.
        command("SubCtl", "Subscribe", "/sub/+");
        TestServer.await(server, "SubStatus", "action", "Subscribe");
        peer.publish("/sub/x", "world".getBytes(StandardCharsets.UTF_8), 1, false);
        Tuple out = TestServer.await(server, "SubOut", "Topic", "/sub/x");
        assertEquals("world", out.getString("Message"));
        assertEquals(1, out.getInt("Qos"));
        assertFalse(out.getBoolean("isRetained"));

        // all delivered: no token is pending
        command("PubCtl", "PendingDeliveryTokens", null);
        // After a QoS 1 publish has completed, the PubTokens port must report an empty token list.
        assertTrue(server.getDequeuer("PubTokens").dequeue(1, 15, TimeUnit.SECONDS).get(0).getList("Tokens").isEmpty());

        // The subscription is removed so that it does not leak into the other tests, which share
        // the server.
        command("SubCtl", "Unsubscribe", "/sub/+");
        TestServer.await(server, "SubStatus", "action", "Unsubscribe");
    }

    @Test
    public void theAckOperatorAcknowledgesWhatAManualAckSubscriptionReceived() throws Exception {
        // The message reaches an operator with manual acks, and the ack operator acknowledges it,
        // emitting the acked tuple on AckOut.
        peer.publish("/m/1", "ack me".getBytes(StandardCharsets.UTF_8), 1, false);
        Tuple acked = TestServer.await(server, "AckOut", "Topic", "/m/1");
        assertEquals("ack me", acked.getString("Message"));
        long deadline = System.currentTimeMillis() + 15000;
        // The PUBACK is written only after the ack operator acts, and it passes through the relay.
        // The test waits up to 15 seconds for the packet id to show up among the recorded PUBACKs.
        while (!broker.pubAcks.contains(acked.getInt("ID")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("PUBACKs " + broker.pubAcks + ", ID " + acked.getInt("ID"), broker.pubAcks.contains(acked.getInt("ID")));
    }

    @Test
    public void theSharedConnectionIsDisconnectedAndConnectedOnCommand() throws Exception {
        command("PubCtl", "Disconnect", null);
        // every operator of the connection hears of it
        TestServer.await(server, "PubStatus", "action", "Disconnected");
        TestServer.await(server, "SubStatus", "action", "Disconnected");
        // The broker must also see "sbclient" gone, not just the operators report it.
        awaitClient("sbclient", false);

        // a connect with advanced settings overrides those of the configuration
        Tuple t = server.getEnqueuer("PubCtl").getSchema().createTuple();
        t.setString("Command", "Connect");
        // Advanced is a nested tuple field. Its schema is taken from the PubCtl schema so that the
        // nested tuple can be built.
        Tuple advanced = t.getSchema().getField("Advanced").getSchema().createTuple();
        advanced.setString("ClientId", "sbother");
        t.setTuple("Advanced", advanced);
        server.getEnqueuer("PubCtl").enqueue(t);
        TestServer.await(server, "PubStatus", "action", "Connected");
        TestServer.await(server, "SubStatus", "action", "Connected");
        // The client id from the Advanced tuple must be the one the broker sees.
        awaitClient("sbother", true);

        command("PubCtl", "Disconnect", null);
        TestServer.await(server, "PubStatus", "action", "Disconnected");
        // a tuple published while disconnected fails, and the publisher connects again
        publish("/pub/b", "late", 0);
        assertEquals("Error trying to publish to topic /pub/b because the MQTT client is not connected",
                TestServer.await(server, "PubStatus", "action", "Publish Failed").getString("message"));
        // After the failed publish, the operator reconnects by itself. It uses "sbclient" from the
        // configuration, not the "sbother" override of the earlier connect.
        TestServer.await(server, "PubStatus", "action", "Connected");
        awaitClient("sbclient", true);
    }

    @Test
    public void pendingDeliveryTokensWithoutTheirPortAreRefused() throws Exception {
        // QuietCtl controls an operator that has no pending tokens port enabled.
        command("QuietCtl", "PendingDeliveryTokens", null);
        assertEquals("Error trying to get pending delivery tokens because the pending delivery tokens port is not enabled",
                TestServer.await(server, "QuietStatus", "action", "Pending Delivery Tokens Failed").getString("message"));
    }

    @Test
    public void badCommandsTopicsAndConnectionsAreReported() throws Exception {
        command("PubCtl", "Reboot", null);
        assertEquals("Invalid command 'Reboot'",
                TestServer.await(server, "PubStatus", "action", "Invalid Command").getString("message"));

        // MQTT allows "#" only as the last level, so this topic must be refused.
        command("SubCtl", "Subscribe", "/a/#/b");
        assertTrue(TestServer.await(server, "SubStatus", "action", "Subscribe Failed").getString("message")
                .contains("because the topic is invalid"));

        // LonelyIn feeds an ack operator without a valid connection, so acknowledging ID 1 must
        // fail with a status rather than an exception.
        Tuple ack = server.getEnqueuer("LonelyIn").getSchema().createTuple();
        ack.setInt("ID", 1);
        ack.setInt("Qos", 1);
        server.getEnqueuer("LonelyIn").enqueue(ack);
        assertEquals("Unable to ACK message without a valid connection",
                TestServer.await(server, "LonelyStatus", "action", "Ack").getString("message"));

        // The operator configured for the REFUSED port reports its failed connect at startup. This
        // test only needs to read that status.
        Tuple refused = TestServer.await(server, "RefusedStatus", "action", "Connect");
        assertEquals("Error", refused.getString("type"));
        assertTrue(refused.getString("message"),
                refused.getString("message").startsWith("An error occured while trying to connect to the MQTT broker"));
    }
}
