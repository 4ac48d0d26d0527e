/*
 * Checks the admin commands of one application against one embedded broker that every test in the
 * class shares. start launches the broker and the application, passing the ZooKeeper address and a
 * port with no listener as the two application parameters. Tests enqueue command tuples on AdminIn
 * and read replies from the Status, Topics, Brokers or Values stream. NowhereIn replies on
 * NowhereStatus. The streams and the broker's state persist across tests, so an unread reply or a
 * leftover topic can affect later tests.
 */
package com.melnodor.sb.adapter.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kafka Admin: topics, brokers and znode values through the ZooKeeper of an embedded broker.
 */
public class KafkaAdminTest {
    private static EmbeddedKafka kafka;
    private static SBServerManager server;
    private static Enqueuer in;
    private static Dequeuer status;

    @BeforeClass
    public static void start() throws Exception {
        kafka = new EmbeddedKafka();
        // Binding port 0 and then closing the socket yields a port that normally has no listener,
        // so connections to it are refused.
        int refused;
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        // The two values replace @PARAM0@ and @PARAM1@ in Admin.sbapp, in that order.
        server = TestApp.start(KafkaAdminTest.class, "Admin.sbapp", kafka.zookeepers, "127.0.0.1:" + refused);
        in = server.getEnqueuer("AdminIn");
        status = server.getDequeuer("Status");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        kafka.close();
    }

    /**
     * Arguments passed as null leave those fields null; tests set other fields, such as partition,
     * on the returned tuple before enqueueing it.
     */
    private static Tuple command(String command, String topic, String path, String value, String createMode)
            throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setString("command", command);
        t.setString("topic", topic);
        t.setString("path", path);
        t.setString("value", value);
        t.setString("createMode", createMode);
        return t;
    }

    /**
     * Waits up to 30 seconds for one Status tuple; if none arrives, the assertion message names
     * the command.
     */
    private static Tuple status(Tuple command) throws Exception {
        in.enqueue(command);
        List<Tuple> out = status.dequeue(1, 30, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("no status for " + command, 1, out.size());
        return out.get(0);
    }

    /** The topics the topics command lists, by name, with their partitions. */
    private static Map<String, Tuple> topics() throws Exception {
        in.enqueue(command("topics", null, null, null, null));
        Map<String, Tuple> topics = new HashMap<>();
        // The single Topics reply holds a list of tuples, one per topic; a repeated name keeps the
        // last one.
        for (Object t : server.getDequeuer("Topics").dequeue(1, 30, java.util.concurrent.TimeUnit.SECONDS).get(0)
                .getList("topics")) {
            topics.put(((Tuple) t).getString("topic"), (Tuple) t);
        }
        return topics;
    }

    @Test
    public void topicsAreCreatedListedAndDeleted() throws Exception {
        // With one broker, replication must be 1; the same tuple is enqueued twice below to
        // provoke the already-exists error.
        Tuple create = command("createTopic", "orders", null, null, null);
        create.setInt("partition", 3);
        create.setInt("replication", 1);
        Tuple property = in.getSchema().getField("properties").getElementType().getSchema().createTuple();
        property.setString("key", "retention.ms");
        property.setString("value", "60000");
        create.setList("properties", Arrays.asList(property));
        Tuple s = status(create);
        assertEquals("Info", s.getString("type"));
        assertEquals("Topic 'orders' created", s.getString("message"));

        Tuple orders = topics().get("orders");
        // The reply's partition order is not relied on: copying into a mutable list and sorting by
        // natural order turns 3 partitions into 0, 1, 2.
        List<Object> partitions = new ArrayList<Object>(orders.getList("partitions"));
        partitions.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), partitions);
        Tuple p = (Tuple) orders.getList("properties").get(0);
        assertEquals("retention.ms", p.getString("key"));
        assertEquals("60000", p.getString("value"));

        s = status(create);
        assertEquals("Error", s.getString("type"));
        assertTrue(s.getString("message"), s.getString("message").contains("already exists"));

        assertEquals("Topic 'orders' deleted", status(command("deleteTopic", "orders", null, null, null))
                .getString("message"));
        // Deletion completes asynchronously, so the topic list is polled every 200 ms for up to 30
        // seconds; the final assertion fails if the topic is still listed.
        long end = System.currentTimeMillis() + 30000;
        while (topics().containsKey("orders") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(!topics().containsKey("orders"));

        // a topic command with no topic only warns
        s = status(command("createTopic", null, null, null, null));
        assertEquals("Warn", s.getString("type"));
        assertEquals("A topic is required when running this command.", s.getString("message"));
    }

    @Test
    public void brokersAreListed() throws Exception {
        in.enqueue(command("brokers", null, null, null, null));
        List<?> brokers = server.getDequeuer("Brokers").dequeue(1, 30, java.util.concurrent.TimeUnit.SECONDS).get(0)
                .getList("brokers");
        // One broker, with id 0 from broker.id and the port EmbeddedKafka bound.
        assertEquals(1, brokers.size());
        Tuple b = (Tuple) brokers.get(0);
        assertEquals("127.0.0.1", b.getString("host"));
        assertEquals(kafka.brokerPort, b.getInt("port"));
        assertEquals(0, b.getInt("id"));
    }

    @Test
    public void valuesAreWrittenAndRead() throws Exception {
        Dequeuer values = server.getDequeuer("Values");
        // Only readValue produces a Values tuple, so the single dequeue returns the read that
        // follows the write.
        in.enqueue(command("writeValue", null, "/sbtest/settings/mode", "fast", "PERSISTENT"));
        in.enqueue(command("readValue", null, "/sbtest/settings/mode", null, null));
        Tuple v = values.dequeue(1, 30, java.util.concurrent.TimeUnit.SECONDS).get(0);
        assertEquals("/sbtest/settings/mode", v.getString("path"));
        assertEquals("fast", v.getString("value"));

        // an existing path is overwritten
        in.enqueue(command("writeValue", null, "/sbtest/settings/mode", "safe", "persistent"));
        in.enqueue(command("readValue", null, "/sbtest/settings/mode", null, null));
        assertEquals("safe", values.dequeue(1, 30, java.util.concurrent.TimeUnit.SECONDS).get(0).getString("value"));

        // An unknown create mode and a missing path give warnings; for an unknown command only the
        // message text is checked.
        Tuple s = status(command("writeValue", null, "/sbtest/x", "1", "FOREVER"));
        assertEquals("Warn", s.getString("type"));
        assertTrue(s.getString("message"), s.getString("message").startsWith("The command writeValue requires a valid create mode"));
        s = status(command("readValue", null, "/sbtest/none", null, null));
        assertEquals("Warn", s.getString("type"));
        assertTrue(s.getString("message"), s.getString("message").contains("does not exist on the server"));
        s = status(command("rebalance", null, null, null, null));
        assertTrue(s.getString("message"), s.getString("message").startsWith("The command is invalid"));
    }

    @Test
    public void anUnreachableZooKeeperIsReported() throws Exception {
        // Only the command field is set; the reply comes on NowhereStatus, not Status.
        Enqueuer nowhere = server.getEnqueuer("NowhereIn");
        Tuple t = nowhere.getSchema().createTuple();
        t.setString("command", "brokers");
        nowhere.enqueue(t);
        Tuple s = server.getDequeuer("NowhereStatus").dequeue(1, 30, java.util.concurrent.TimeUnit.SECONDS).get(0);
        assertEquals("Error", s.getString("type"));
        assertTrue(s.getString("message"), s.getString("message").startsWith("Error finding a zookeeper"));
    }
}
