/*
 * Runs the cluster publish/subscribe tests against one embedded server, loaded once from the
 * ClusterPubSub.sbapp resource and shared by every test through static fields. Setup keeps the
 * application text so that propertiesAreChecked can load altered copies of it. The tests drive the
 * application by enqueuing data tuples with publish and control tuples with command. They read
 * results with next and awaitStatus, and inspect the Name/Value Info lists of status tuples
 * through info. Because the server is static, all tests see the same topics and subscribers.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing to cluster topics and subscribing to them on the node-platform stand-in's single node.
 */
public class ClusterPubSubTest {
    /**
     * Stays null if setup fails before creating the server, which is why stop checks it.
     */
    private static SBServerManager server;
    private static String app;

    @BeforeClass
    public static void start() throws Exception {
        try (InputStream in = ClusterPubSubTest.class.getResourceAsStream("ClusterPubSub.sbapp")) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(app, "default");
        server.startContainers();
        // No test may run until all four status streams report Connected; each wait fails on its
        // own after 10 s.
        for (String status : new String[] { "PubStatus", "SubStatus", "FastStatus", "SubUStatus" }) {
            awaitStatus(status, "Connected");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Status tuples of stream until one has the status (10 s at most); returns that one. */
    private static Tuple awaitStatus(String stream, String status) throws Exception {
        // One deadline covers every dequeue call, so the whole wait is 10 s rather than 10 s per
        // call.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            // Takes one tuple at a time, waiting only for the time left. Each non-matching status
            // is consumed, so a later call never sees it again.
            for (Tuple t : server.getDequeuer(stream).dequeue(1, deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                if (status.equals(t.getString("Status"))) {
                    return t;
                }
                // Collected only for the failure message.
                seen.add(t.getString("Status"));
            }
        }
        throw new AssertionError(stream + ": no " + status + " among " + seen);
    }

    /**
     * Returns null when no Info entry has the name, so a missing entry fails an equality assertion
     * instead of throwing.
     */
    private static String info(Tuple status, String name) throws Exception {
        for (Object o : status.getList("Info")) {
            Tuple t = (Tuple) o;
            if (name.equals(t.getString("Name"))) {
                return t.getString("Value");
            }
        }
        return null;
    }

    private static void publish(String stream, int from, int to) throws Exception {
        // The bounds are inclusive: publish("In", 1, 5) sends five tuples, and publish("In", 6, 6)
        // sends n=6 with s="s6".
        for (int n = from; n <= to; ++n) {
            Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
            t.setInt("n", n);
            t.setString("s", "s" + n);
            server.getEnqueuer(stream).enqueue(t);
        }
    }

    private static void command(String stream, String command, Long begin, Long end) throws Exception {
        Tuple t = server.getEnqueuer(stream).getSchema().createTuple();
        t.setString("command", command);
        // A null bound leaves the field null. The test shows Replay with no bounds returning the
        // whole kept history, and with 3 and 3 only ordinal 3.
        if (begin != null) {
            t.setLong("begin", begin);
        }
        if (end != null) {
            t.setLong("end", end);
        }
        server.getEnqueuer(stream).enqueue(t);
    }

    /** The next count tuples of stream as ordinal/replay/n, a null field as "-". */
    private static List<String> next(String stream, int count) throws Exception {
        List<String> ret = new ArrayList<>();
        // Each tuple becomes a string such as "2/true/3" (ordinal 2, replay true, n 3); the
        // end-of-replay tuple of nulls becomes "-/true/-".
        for (Tuple t : server.getDequeuer(stream).dequeue(count, 10, TimeUnit.SECONDS)) {
            StringBuilder b = new StringBuilder();
            for (String f : new String[] { "ordinal", "replay", "n" }) {
                // The separator is written only before the second and third fields.
                b.append(b.length() == 0 ? "" : "/").append(t.isNull(f) ? "-" : String.valueOf(t.getField(f)));
            }
            ret.add(b.toString());
        }
        return ret;
    }

    @Test
    public void publishedTuplesReachSubscribersAndAreReplayedFromTheBoundedHistory() throws Exception {
        publish("In", 1, 5);
        // Ordinals start at 0. Published tuples carry a null replay flag, and live deliveries to
        // the subscriber carry false.
        assertEquals(List.of("0/-/1", "1/-/2", "2/-/3", "3/-/4", "4/-/5"), next("Published", 5));
        assertEquals(List.of("0/false/1", "1/false/2", "2/false/3", "3/false/4", "4/false/5"), next("Received", 5));

        // 5 tuples passed 3 + 50%: the history keeps the last 3; a replay ends with a tuple of nulls
        command("SubCmd", "Replay", null, null);
        // Only ordinals 2 to 4 (n 3 to 5) remain in the history.
        assertEquals(List.of("2/true/3", "3/true/4", "4/true/5", "-/true/-"), next("Received", 4));
        awaitStatus("SubStatus", "Replay Success");
        command("SubCmd", "Replay", 3L, 3L);
        assertEquals(List.of("3/true/4", "-/true/-"), next("Received", 2));

        command("SubCmd", "TopicDetails", null, null);
        Tuple details = awaitStatus("SubStatus", "Topic Details");
        // FirstOrdinal is the oldest kept ordinal. Ordinal 5 is the one the sixth publish gets
        // later.
        assertEquals("2", info(details, "FirstOrdinal"));
        assertEquals("5", info(details, "Ordinal"));
        assertEquals("1", info(details, "NumberSubscribers"));

        command("PubCmd", "Clear", null, null);
        awaitStatus("PubStatus", "Clear Cache Complete");
        command("SubCmd", "Replay", null, null);
        // After Clear, a replay yields only the closing tuple of nulls.
        assertEquals(List.of("-/true/-"), next("Received", 1));

        // a disconnected subscriber gets nothing until it connects again
        command("SubCmd", "Disconnect", null, null);
        awaitStatus("SubStatus", "Disconnected");
        publish("In", 6, 6);
        // Ordinal 5 goes out while the subscriber is disconnected. After reconnecting it receives
        // ordinal 6 next, so the missed tuple is never delivered.
        assertEquals(List.of("5/-/6"), next("Published", 1));
        command("SubCmd", "Replay", null, null);
        assertEquals("Not connected", info(awaitStatus("SubStatus", "Replay Error"), "Error"));
        command("SubCmd", "Connect", null, null);
        awaitStatus("SubStatus", "Connected");
        publish("In", 7, 7);
        assertEquals(List.of("6/false/7"), next("Received", 1));
    }

    @Test
    public void lowLatencyPublishingDeliversEachTupleWithItsOrdinal() throws Exception {
        publish("InU", 1, 2);
        // InU is a separate topic, so its ordinals count from 0 on their own.
        assertEquals(List.of("0/false/1", "1/false/2"), next("ReceivedU", 2));
    }

    @Test
    public void commandAndSchemaErrorsAreReported() throws Exception {
        command("PubCmd", "Jump", null, null);
        assertTrue(info(awaitStatus("PubStatus", "Command Error"), "Error").startsWith("Unknown command: Jump"));
        command("SubCmd", "Jump", null, null);
        assertTrue(info(awaitStatus("SubStatus", "Command Error"), "Error").startsWith("Unknown command: Jump"));
        // OtherCmd's subscriber has not connected at this point, so Disconnect reports an error
        // rather than a state change.
        command("OtherCmd", "Disconnect", null, null);
        assertEquals("Not connected", info(awaitStatus("OtherStatus", "Disconnect Error"), "Error"));
        // topic T carries (ordinal, replay, n, s), not (ordinal, replay, x)
        command("OtherCmd", "Connect", null, null);
        Tuple refused = awaitStatus("OtherStatus", "Connect Error");
        assertTrue(info(refused, "Error"), info(refused, "Error").contains("does not match the topic schema"));
    }

    @Test
    public void aRefusedConnectLeavesTheSubscriberDisconnected() throws Exception {
        command("OtherCmd", "Connect", null, null);
        awaitStatus("OtherStatus", "Connect Error");
        // Disconnect still reports Not connected after the refused Connect, which shows the
        // refusal left no connection.
        command("OtherCmd", "Disconnect", null, null);
        assertEquals("Not connected", info(awaitStatus("OtherStatus", "Disconnect Error"), "Error"));
    }

    @Test
    public void propertiesAreChecked() throws Exception {
        // Each case holds the text to find in the application, its replacement, and the fragment
        // the load error must contain. The fragments must match the adapter's messages character
        // for character.
        String[][] cases = {
            { "<param name=\"topicName\" value=\"U\"/>", "<param name=\"topicName\" value=\" \"/>", "Topic Name must be specified" },
            { "<param name=\"historyThresholdPercent\" value=\"50\"/>", "<param name=\"historyThresholdPercent\" value=\"101\"/>",
                "History threashold must have a value between 0 and 100" },
            { "<field name=\"n\" type=\"int\"/>", "<field name=\"Ordinal\" type=\"int\"/>", "'Ordinal' is a reserved field name" },
            { "value=\"Payload\"/>\n    <param name=\"connectOnStartup\" value=\"true\"/>",
                "value=\"Payload\"/>\n    <param name=\"connectOnStartup\" value=\"false\"/>",
                "If connect on startup is not checked the control port must be enabled" },
        };
        int n = 0;
        for (String[] c : cases) {
            try {
                // The prefix increment names the containers bad1, bad2 and so on, so no variant
                // reuses the default container.
                server.loadAppString(app.replace(c[0], c[1]), "bad" + ++n);
                fail("loaded with " + c[1]);
            } catch (StreamBaseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
