/*
 * Tests the producer, consumer and commit adapters of one application against an embedded broker
 * that the whole class shares. start creates the topics events (two partitions), ledger and shapes
 * through an AdminClient and waits for them before loading Clients.sbapp with the broker address.
 * Tests feed the application's input streams and watch its output streams. Those streams, the
 * consumer subscriptions and the topics persist between tests, so the helpers dequeue until a
 * matching tuple appears and drop the rest. The admin client also creates topics later and reads
 * committed group offsets. stop shuts down the server, the admin client and the broker, in that
 * order.
 */
package com.melnodor.sb.adapter.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kafka Producer, Consumer and Consumer Commit against an embedded broker.
 */
public class KafkaClientsTest {
    private static EmbeddedKafka kafka;
    private static AdminClient admin;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        kafka = new EmbeddedKafka();
        Properties p = new Properties();
        p.put("bootstrap.servers", kafka.brokers);
        admin = AdminClient.create(p);
        // all().get() blocks until every topic exists, so the application's consumers can find
        // them as soon as it starts.
        admin.createTopics(Arrays.asList(new NewTopic("events", 2, (short) 1), new NewTopic("ledger", 1, (short) 1),
                new NewTopic("shapes", 1, (short) 1))).all().get();
        server = TestApp.start(KafkaClientsTest.class, "Clients.sbapp", kafka.brokers);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        admin.close();
        kafka.close();
    }

    /**
     * Takes alternating field names and values, so ("topic", "events", "partition", 0) sets two
     * fields; fields not named stay null.
     */
    private static Tuple tuple(Enqueuer in, Object... fieldsAndValues) throws Exception {
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            t.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return t;
    }

    /** Dequeues status tuples until one matches (the others are passed over). */
    private static Tuple status(String stream, Predicate<Tuple> match) throws Exception {
        // Polls in one-second dequeues for up to 60 seconds. Tuples that do not match are consumed
        // and kept only as text for the failure message, so a later call cannot see them.
        Dequeuer d = server.getDequeuer(stream);
        long end = System.currentTimeMillis() + 60000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            for (Tuple t : d.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (match.test(t)) {
                    return t;
                }
                seen.add(t.toString());
            }
        }
        throw new AssertionError("no matching status on " + stream + "; seen " + seen);
    }

    private static Predicate<Tuple> message(String type, String start) {
        // Predicate.test cannot throw checked exceptions, so failures reading the fields are
        // rethrown unchecked.
        return t -> {
            try {
                return t.getString("type").equals(type) && t.getString("message").startsWith(start);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Dequeues the consumer's records until it has count of the topic (others are passed over), by message. */
    private static Map<String, Tuple> records(String topic, int count) throws Exception {
        // Keyed by message text, so a message delivered twice counts once; records of other topics
        // are consumed and discarded. After 60 seconds it returns with fewer than count entries,
        // and callers assert the size.
        Map<String, Tuple> records = new HashMap<>();
        long end = System.currentTimeMillis() + 60000;
        while (records.size() < count && System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer("Records").dequeue(1, 1, TimeUnit.SECONDS)) {
                if (t.getString("topic").equals(topic)) {
                    records.put(t.getString("message"), t);
                }
            }
        }
        return records;
    }

    private static void consumer(String command, Object... fieldsAndValues) throws Exception {
        Enqueuer in = server.getEnqueuer("ConsumerCommand");
        Tuple t = tuple(in, fieldsAndValues);
        // Set after the other fields, so this command replaces any command given in
        // fieldsAndValues.
        t.setString("command", command);
        in.enqueue(t);
    }

    @Test
    public void stringMessagesArePublishedAndConsumed() throws Exception {
        consumer("subscribe", "topic", "events", "time", -2L);
        // The subscribe status is awaited so the subscription exists before the messages are
        // published.
        status("ConsumerStatus", message("Info", "Subscription to topic 'events' initiated."));

        Enqueuer send = server.getEnqueuer("Send");
        // m1 and m2 name partitions 0 and 1 of events; m3 names none, so only its topic is checked
        // below.
        send.enqueue(tuple(send, "topic", "events", "message", "m1", "myKey", "k1", "partition", 0));
        send.enqueue(tuple(send, "topic", "events", "message", "m2", "myKey", "k2", "partition", 1));
        send.enqueue(tuple(send, "topic", "events", "message", "m3"));
        Map<String, Tuple> published = new HashMap<>();
        // Each Published tuple carries the sent tuple in passThrough, which is how its message is
        // found.
        for (Tuple t : server.getDequeuer("Published").dequeue(3, 30, TimeUnit.SECONDS)) {
            published.put(t.getTuple("passThrough").getString("message"), t);
        }
        assertEquals(3, published.size());
        assertEquals(0, published.get("m1").getInt("partition"));
        assertEquals(1, published.get("m2").getInt("partition"));
        assertEquals("events", published.get("m3").getString("topic"));

        Map<String, Tuple> records = records("events", 3);
        assertEquals(records.keySet().toString(), 3, records.size());
        Tuple m2 = records.get("m2");
        assertEquals("k2", m2.getString("myKey"));
        assertEquals(1, m2.getInt("partition"));
        // The offset the producer reports for m2 must equal the offset at which the consumer
        // received it.
        assertEquals(published.get("m2").getLong("offset"), m2.getLong("offset"));
        assertEquals("default.Consumer", m2.getString("consumerName"));
        // m3 was sent without a key, so the record's key field is null.
        assertTrue(records.get("m3").isNull("myKey"));

        // the consumer's metrics, then its pause, resume and unsubscribe of the topic
        consumer("metrics");
        assertTrue(server.getDequeuer("ConsumerMetrics").dequeue(1, 30, TimeUnit.SECONDS).get(0).getList("metrics").size() > 0);
        // Resuming the whole topic may also report partition 1; status skips every status except
        // the partition 0 one.
        consumer("pause", "topic", "events", "partition", 1);
        status("ConsumerStatus", message("Info", "Topic events partition 1 paused"));
        consumer("resume", "topic", "events");
        status("ConsumerStatus", message("Info", "Topic events partition 0 resumed"));
        consumer("unsubscribe", "topic", "events");
        // The prefix stops at events- because the test does not fix which partition is reported.
        status("ConsumerStatus", message("Info", "Unsubscribe from topic-partition 'events-"));
    }

    @Test
    public void avroMessagesAndTupleKeysRoundTrip() throws Exception {
        Enqueuer in = server.getEnqueuer("TupleConsumerCommand");
        // No status is awaited here; the 60-second dequeue of TupleRecords below covers the
        // subscription delay.
        in.enqueue(tuple(in, "command", "subscribe", "topic", "shapes", "time", -2L));
        Enqueuer send = server.getEnqueuer("SendTuple");
        Tuple t = send.getSchema().createTuple();
        t.setString("topic", "shapes");
        // The nested schemas of message and myKey come from the SendTuple stream's schema.
        Tuple message = t.getSchema().getField("message").getSchema().createTuple();
        message.setString("name", "box");
        message.setInt("qty", 3);
        message.setString("note", "fragile");
        t.setTuple("message", message);
        Tuple key = t.getSchema().getField("myKey").getSchema().createTuple();
        key.setString("id", "b-1");
        t.setTuple("myKey", key);
        send.enqueue(t);

        Tuple record = server.getDequeuer("TupleRecords").dequeue(1, 60, TimeUnit.SECONDS).get(0);
        assertEquals("box", record.getTuple("message").getString("name"));
        assertEquals(3, record.getTuple("message").getInt("qty"));
        assertEquals("fragile", record.getTuple("message").getString("note"));
        assertEquals("b-1", record.getTuple("myKey").getString("id"));
    }

    @Test
    public void intMessagesAndKeysArePublishedAsText() throws Exception {
        // counts is created here, before the copied producer sends to it.
        admin.createTopics(Arrays.asList(new NewTopic("counts", 1, (short) 1))).all().get();
        // TupleProducer's settings with the default serializers, on int messages and long keys
        String clients = TestApp.text(KafkaClientsTest.class, "Clients.sbapp", kafka.brokers);
        // Builds a modify document that adds a SendInt stream with an int message and a long key.
        // It also adds a copy of the TupleProducer box read from the same file, rewired to SendInt
        // and with "Avro" replaced by "Custom". The added 6 is the length of </box>, so the
        // closing tag is copied too.
        int box = clients.indexOf("<box name=\"TupleProducer\"");
        String app = "<modify version=\"1\"><add><stream name=\"SendInt\"><schema><field name=\"topic\" type=\"string\"/>"
                + "<field name=\"message\" type=\"int\"/><field name=\"myKey\" type=\"long\"/></schema></stream>"
                + clients.substring(box, clients.indexOf("</box>", box) + 6).replace("SendTuple", "SendInt").replace("\"Avro\"", "\"Custom\"")
                + "</add></modify>";
        // Loaded into a separate container named ints, so its stream is addressed as ints.SendInt.
        server.loadAppString(app, "ints");
        server.startContainers();
        Enqueuer send = server.getEnqueuer("ints.SendInt");
        send.enqueue(tuple(send, "topic", "counts", "message", 42, "myKey", 7L));

        Properties p = new Properties();
        p.put("bootstrap.servers", kafka.brokers);
        // A plain consumer with string deserializers reads partition 0 from the start. It polls in
        // one-second steps for up to 30 seconds until a record arrives, to see the raw text the
        // producer wrote.
        try (org.apache.kafka.clients.consumer.KafkaConsumer<String, String> reader = new org.apache.kafka.clients.consumer.KafkaConsumer<>(
                p, new StringDeserializer(), new StringDeserializer())) {
            reader.assign(Collections.singletonList(new TopicPartition("counts", 0)));
            reader.seekToBeginning(reader.assignment());
            List<ConsumerRecord<String, String>> read = new ArrayList<>();
            long end = System.currentTimeMillis() + 30000;
            while (read.isEmpty() && System.currentTimeMillis() < end) {
                reader.poll(Duration.ofSeconds(1)).forEach(read::add);
            }
            assertEquals(1, read.size());
            // 42 and 7L arrive as the strings 42 and 7.
            assertEquals("42", read.get(0).value());
            assertEquals("7", read.get(0).key());
        }
    }

    @Test
    public void offsetsAreCommittedForTheLinkedConsumer() throws Exception {
        Enqueuer send = server.getEnqueuer("Send");
        for (int i = 0; i < 3; ++i) {
            send.enqueue(tuple(send, "topic", "ledger", "message", "entry " + i));
        }
        // Waiting for the three Published tuples ensures the entries are in the topic before the
        // consumer reads from offset 0.
        assertEquals(3, server.getDequeuer("Published").dequeue(3, 30, TimeUnit.SECONDS).size());
        Enqueuer in = server.getEnqueuer("ConsumerCommand");
        // group.id ledger-readers names the consumer group whose committed offset the admin client
        // reads at the end.
        Tuple group = in.getSchema().getField("advancedConfig").getElementType().getSchema().createTuple();
        group.setString("key", "group.id");
        group.setString("value", "ledger-readers");
        consumer("subscribe", "topic", "ledger", "partition", 0, "offset", 0L, "advancedConfig", Arrays.asList(group));
        status("ConsumerStatus", message("Info", "Subscription to topic-partition 'ledger-0' with offset 0 initiated."));
        // the commit waits for the consumer's subscription, which the consumer holds while it sends into the module
        // (that holds the commit): commit once the consumer has sent the records
        records("ledger", 3);

        Enqueuer commit = server.getEnqueuer("Commit");
        // Commits offset 2 on ledger partition 0 through the Commit stream; the group's offset
        // read back must be 2.
        commit.enqueue(tuple(commit, "topic", "ledger", "partition", 0, "offset", 2L));
        status("CommitStatus", message("Info", "Commit complete for topic-partition [ledger-0] with offset [2]"));
        Map<TopicPartition, OffsetAndMetadata> committed = admin.listConsumerGroupOffsets("ledger-readers")
                .partitionsToOffsetAndMetadata().get();
        assertEquals(2, committed.get(new TopicPartition("ledger", 0)).offset());
    }

    @Test
    public void consumerCommandsAreChecked() throws Exception {
        // Each malformed command gives a status: a missing topic or pattern and the unparsable
        // regex ([ are errors, while an unsubscribed topic and an unknown command are warnings.
        consumer("subscribe");
        status("ConsumerStatus", message("Error", "The subscribe command requires a topic or pattern field."));
        consumer("subscribe", "pattern", "([");
        status("ConsumerStatus", message("Error", "The subscribe command requires a valid regex pattern field."));
        consumer("unsubscribe", "topic", "nothing");
        status("ConsumerStatus", message("Warn", "The topic 'nothing' is not currently subscribed to"));
        consumer("jump");
        status("ConsumerStatus", message("Warn", "command can not be null and must be one of"));
        // Among the topics this class creates, only shapes matches sha.*, so the unsubscribe
        // reports shapes-0.
        consumer("subscribe", "pattern", "sha.*");
        status("ConsumerStatus", message("Info", "Subscription to pattern 'sha.*' initiated."));
        consumer("unsubscribe", "pattern", "sha.*");
        status("ConsumerStatus", message("Info", "Unsubscribe from topic-partition 'shapes-0' successful."));
    }

    @Test
    public void theProducerConnectionIsControlled() throws Exception {
        Enqueuer command = server.getEnqueuer("ProducerCommand");
        command.enqueue(tuple(command, "command", "metrics"));
        assertTrue(server.getDequeuer("ProducerMetrics").dequeue(1, 30, TimeUnit.SECONDS).get(0).getList("metrics").size() > 0);

        // After disconnect, a sent tuple is dropped with a warning instead of being published.
        command.enqueue(tuple(command, "command", "disconnect"));
        status("ProducerStatus", message("Info", "Disconnected"));
        Enqueuer send = server.getEnqueuer("Send");
        send.enqueue(tuple(send, "topic", "events", "message", "lost"));
        status("ProducerStatus", message("Warn", "Producer not connected. Dropped Tuple"));

        // updateBrokers supplies the broker's address before connect, and the connected status
        // names that address; restart is not a known command.
        Tuple broker = command.getSchema().getField("brokers").getElementType().getSchema().createTuple();
        broker.setString("host", "127.0.0.1");
        broker.setInt("port", kafka.brokerPort);
        command.enqueue(tuple(command, "command", "updateBrokers", "brokers", Collections.singletonList(broker)));
        command.enqueue(tuple(command, "command", "connect"));
        status("ProducerStatus", message("Info", "Connected to 127.0.0.1:" + kafka.brokerPort));
        command.enqueue(tuple(command, "command", "restart"));
        status("ProducerStatus", message("Warn", "The command is invalid"));
    }

    @Test
    public void propertiesAreTypechecked() throws Exception {
        // Three edited copies of the application must each fail typecheck with the given text. The
        // edits are: the broker address replaced by nohost, acks set to some, and an advanced
        // config pair with key speed inserted after the synchronousSend parameter. If a replace
        // finds nothing, the copy loads and typecheckError fails the test.
        String app = TestApp.text(KafkaClientsTest.class, "Clients.sbapp", kafka.brokers);
        refused(app.replace("value=\"" + kafka.brokers + "\"", "value=\"nohost\""), "must be address:port");
        refused(app.replace("<param name=\"acks\" value=\"all\"/>", "<param name=\"acks\" value=\"some\"/>"),
                "The acks value must be an integer");
        refused(app.replace("\"synchronousSend\" value=\"true\"/>",
                "\"synchronousSend\" value=\"true\"/><param name=\"AdvancedConfig.0.0\" value=\"speed\"/><param name=\"AdvancedConfig.0.1\" value=\"1\"/>"),
                "The key 'speed' in the advanced config is not a valid Kafka producer configuration");
    }

    /**
     * typecheckError throws AssertionError when the application loads, so this checks only the
     * text of the error.
     */
    private static void refused(String app, String expected) throws Exception {
        String message = TestApp.typecheckError(app);
        assertTrue(message, message.contains(expected));
    }
}
