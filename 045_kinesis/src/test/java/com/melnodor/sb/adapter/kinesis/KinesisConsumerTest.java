package com.melnodor.sb.adapter.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.aws.AwsStandIn;
import com.melnodor.sb.stubs.aws.Kinesis;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kinesis Consumer: the Kinesis Client Library takes the shards' leases in the stand-in's DynamoDB table and delivers
 * each shard's records through enhanced fan-out. Its start-up (lease table, shard sync, lease taking) takes the
 * library a minute or two.
 */
public class KinesisConsumerTest {
    private static AwsStandIn aws;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        aws = AwsEndpoint.start();
        aws.kinesis.createStream("clicks", 2);
        server = TestApp.start(KinesisConsumerTest.class, "Consume.sbapp", "clicks");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        aws.close();
    }

    @Test
    public void recordsOfEveryShardBecomeTuples() throws Exception {
        List<Kinesis.Record> put = new ArrayList<>();
        for (int i = 0; i < 4; ++i) {
            put.add(aws.kinesis.put("clicks", ("click " + i).getBytes(StandardCharsets.UTF_8), "user-" + i, null));
        }
        assertTrue("both shards hold records", put.stream().map(r -> r.shardId).distinct().count() == 2);

        Dequeuer records = server.getDequeuer("Records");
        List<Tuple> out = new ArrayList<>(records.dequeue(4, 240, TimeUnit.SECONDS));
        // a record put while the consumer runs arrives too
        Kinesis.Record late = aws.kinesis.put("clicks", "late click".getBytes(StandardCharsets.UTF_8), "user-9", null);
        out.addAll(records.dequeue(1, 60, TimeUnit.SECONDS));
        assertEquals(5, out.size());
        put.add(late);
        for (Kinesis.Record r : put) {
            Tuple t = out.stream().filter(o -> {
                try {
                    return o.getString("sequenceNumber").equals(r.sequenceNumber);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).findFirst().get();
            assertEquals(new String(r.data, StandardCharsets.UTF_8), t.getBlobBuffer("data").asString());
            assertEquals(r.partitionKey, t.getString("partitionKey"));
            assertEquals(0, t.getLong("subSequenceNumber"));
        }
        // the library's leases are in the lease table named for the consumer, its metrics went to CloudWatch
        assertEquals(2, aws.dynamoDb.items("sbtest").size());
        long end = System.currentTimeMillis() + 60000;
        while (aws.metrics.metricNames().stream().noneMatch(n -> n.startsWith("sbtest/")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(aws.metrics.metricNames().stream().anyMatch(n -> n.startsWith("sbtest/")));
    }
}
