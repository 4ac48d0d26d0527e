/*
 * Sends tuples through Produce.sbapp and checks the records that reach the AWS endpoint opened by
 * AwsEndpoint.start. The start method creates both streams before TestApp.start loads the
 * application with their names as @PARAM0@ and @PARAM1@, so the streams already exist when the
 * adapters start. All tests share that one server and endpoint. Each test builds tuples with
 * tuple, enqueues them, and polls records until the expected count lands. It then checks the
 * records, and that the status stream stays empty or carries the error.
 */
package com.melnodor.sb.adapter.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.aws.AwsStandIn;
import com.melnodor.sb.stubs.aws.Kinesis;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kinesis Producer: one PutRecord per tuple and the buffered producer library, against the AWS stand-in.
 */
public class KinesisProducerTest {
    /**
     * Set once in start and shared by every test; stop closes it only after the server has shut
     * down.
     */
    private static AwsStandIn aws;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        aws = AwsEndpoint.start();
        // orders has two shards, so the explicit hash key test can tell them apart; batches has
        // one.
        aws.kinesis.createStream("orders", 2);
        aws.kinesis.createStream("batches", 1);
        server = TestApp.start(KinesisProducerTest.class, "Produce.sbapp", "orders", "batches");
    }

    @AfterClass
    public static void stop() throws Exception {
        // If start failed before the server was made, the null check still lets stop reach the
        // endpoint.
        if (server != null) {
            server.shutdownServer();
        }
        aws.close();
    }

    /**
     * Builds a tuple for whichever input is given: data holds the UTF-8 bytes and the ordering
     * field is empty. The two key fields are set only when the schema has partitionKey, so the
     * same helper serves inputs whose schema has no key fields. Null keys are passed on as they
     * are.
     */
    private static Tuple tuple(Enqueuer in, String data, String partitionKey, String hashKey) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setBlobBuffer("data", ByteArrayView.makeView(data.getBytes(StandardCharsets.UTF_8)));
        t.setString("sequenceNumberForOrdering", "");
        if (in.getSchema().hasField("partitionKey")) {
            t.setString("partitionKey", partitionKey);
            t.setString("explictHashKey", hashKey);
        }
        return t;
    }

    /**
     * Polls every 50 ms for up to 30 seconds until the stream holds at least count records, then
     * returns whatever it holds, so a shortfall shows in the caller's size assertion, not here.
     */
    private static List<Kinesis.Record> records(String stream, int count) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (aws.kinesis.records(stream).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return aws.kinesis.records(stream);
    }

    @Test
    public void eachTupleIsPutAsARecord() throws Exception {
        Enqueuer in = server.getEnqueuer("In");
        // the explicit hash key picks the shard; the partition key field, else the property, is the record's key
        in.enqueue(tuple(in, "first", "customer-7", "340282366920938463463374607431768211455"));
        in.enqueue(tuple(in, "second", "", "0"));
        in.enqueue(tuple(in, "third", "customer-8", ""));
        List<Kinesis.Record> records = records("orders", 3);
        assertEquals(3, records.size());
        Kinesis.Record first = records.stream().filter(r -> new String(r.data, StandardCharsets.UTF_8).equals("first"))
                .findFirst().get();
        // The hash key of "first" is expected to route it to shardId-000000000001, and the "0" of
        // "second" to shardId-000000000000, whatever their partition keys are.
        assertEquals("shardId-000000000001", first.shardId);
        assertEquals("customer-7", first.partitionKey);
        Kinesis.Record second = records.stream().filter(r -> new String(r.data, StandardCharsets.UTF_8).equals("second"))
                .findFirst().get();
        assertEquals("shardId-000000000000", second.shardId);
        // An empty partition key field counts as absent, so the record carries fromProperty.
        assertEquals("fromProperty", second.partitionKey);
        // An empty hash key field sends the record with no explicit hash key at all.
        assertTrue(records.stream().anyMatch(r -> r.partitionKey.equals("customer-8") && r.explicitHashKey == null));
        // None of the three puts gave a status tuple within 200 ms.
        assertEquals(0, server.getDequeuer("Status").dequeue(-1, 200, TimeUnit.MILLISECONDS).size());
    }

    @Test
    public void aMissingStreamIsReportedWithTheTuple() throws Exception {
        // The stream behind MissingIn does not exist; the failure comes back as a status tuple
        // with the message and the original input tuple.
        Enqueuer in = server.getEnqueuer("MissingIn");
        in.enqueue(tuple(in, "lost", null, null));
        Tuple status = server.getDequeuer("MissingStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0);
        assertEquals("error", status.getString("status"));
        assertTrue(status.getString("message"), status.getString("message").contains("nowhere"));
        assertEquals("lost", status.getTuple("inputTuple").getBlobBuffer("data").asString());
    }

    @Test
    public void tuplesArePutThroughTheProducerLibrary() throws Exception {
        Enqueuer in = server.getEnqueuer("BufferedIn");
        // No key fields are set; only the data of each record is compared below.
        for (int i = 0; i < 3; ++i) {
            in.enqueue(tuple(in, "batch " + i, null, null));
        }
        List<Kinesis.Record> records = records("batches", 3);
        assertEquals(3, records.size());
        // the library sends its buffered records in requests of its own choosing, so their order is not kept
        assertEquals(Arrays.asList("batch 0", "batch 1", "batch 2"), records.stream()
                .map(r -> new String(r.data, StandardCharsets.UTF_8)).sorted().collect(Collectors.toList()));
        // As with single puts, puts that succeed through the library give no status tuple.
        assertEquals(0, server.getDequeuer("BufferedStatus").dequeue(-1, 200, TimeUnit.MILLISECONDS).size());
    }
}
