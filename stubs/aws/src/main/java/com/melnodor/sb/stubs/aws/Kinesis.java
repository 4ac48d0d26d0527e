/*
 * Stand-in for Amazon Kinesis Data Streams: streams of shards holding records in memory, the operations the
 * Kinesis adapters' clients call (stream summary, shard listing, put record(s), enhanced fan-out consumers and
 * SubscribeToShard, whose events go out in the AWS event stream encoding), in JSON or CBOR.
 */
package com.melnodor.sb.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class Kinesis {
    private static final BigInteger HASH_SPACE = BigInteger.ONE.shiftLeft(128);
    /** How long a SubscribeToShard call delivers events, as the service does. */
    private static final long SUBSCRIPTION_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** A record as the stream keeps it. */
    public static final class Record {
        public final String shardId;
        public final String sequenceNumber;
        public final byte[] data;
        public final String partitionKey;
        public final String explicitHashKey;
        final long arrival = System.currentTimeMillis();

        Record(String shardId, String sequenceNumber, byte[] data, String partitionKey, String explicitHashKey) {
            this.shardId = shardId;
            this.sequenceNumber = sequenceNumber;
            this.data = data;
            this.partitionKey = partitionKey;
            this.explicitHashKey = explicitHashKey;
        }
    }

    private static final class Shard {
        final String id;
        final BigInteger first;
        final BigInteger last;
        final List<Record> records = new ArrayList<>();

        Shard(String id, BigInteger first, BigInteger last) {
            this.id = id;
            this.first = first;
            this.last = last;
        }
    }

    private static final class Stream {
        final String name;
        final String arn;
        final long created = System.currentTimeMillis();
        final List<Shard> shards = new ArrayList<>();
        /** Enhanced fan-out consumers: name to ARN. */
        final Map<String, String> consumers = new ConcurrentHashMap<>();

        Stream(String name) {
            this.name = name;
            this.arn = "arn:aws:kinesis:us-east-1:000000000000:stream/" + name;
        }
    }

    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Set<ScheduledFuture<?>> subscriptions = ConcurrentHashMap.newKeySet();
    private long sequence;

    /** Creates a stream whose shards split the hash key range evenly. */
    public synchronized void createStream(String name, int shardCount) {
        Stream stream = new Stream(name);
        BigInteger size = HASH_SPACE.divide(BigInteger.valueOf(shardCount));
        for (int i = 0; i < shardCount; ++i) {
            BigInteger first = size.multiply(BigInteger.valueOf(i));
            BigInteger last = i == shardCount - 1 ? HASH_SPACE.subtract(BigInteger.ONE) : first.add(size).subtract(BigInteger.ONE);
            stream.shards.add(new Shard(String.format("shardId-%012d", i), first, last));
        }
        streams.put(name, stream);
    }

    /** Adds a record as PutRecord does; returns it. */
    public synchronized Record put(String streamName, byte[] data, String partitionKey, String explicitHashKey) {
        Stream stream = stream(streamName, null);
        BigInteger hash = explicitHashKey != null ? new BigInteger(explicitHashKey) : md5(partitionKey);
        for (Shard shard : stream.shards) {
            if (hash.compareTo(shard.first) >= 0 && hash.compareTo(shard.last) <= 0) {
                Record record = new Record(shard.id, String.format("%021d", ++sequence), data, partitionKey,
                        explicitHashKey);
                shard.records.add(record);
                return record;
            }
        }
        throw new AwsStandIn.AwsError("InvalidArgumentException", "Hash key " + hash + " is outside the stream's range");
    }

    /** The records of a stream, shard by shard, in arrival order. */
    public synchronized List<Record> records(String streamName) {
        List<Record> records = new ArrayList<>();
        for (Shard shard : stream(streamName, null).shards) {
            records.addAll(shard.records);
        }
        return records;
    }

    void close() {
        for (ScheduledFuture<?> subscription : subscriptions) {
            subscription.cancel(false);
        }
    }

    private static BigInteger md5(String partitionKey) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(partitionKey.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Stream stream(String name, String arn) {
        Stream stream = name != null ? streams.get(name) : null;
        if (stream == null && arn != null) {
            stream = streams.get(arn.substring(arn.lastIndexOf('/') + 1));
        }
        if (stream == null) {
            throw new AwsStandIn.AwsError("ResourceNotFoundException", "Stream " + (name != null ? name : arn)
                    + " under account 000000000000 not found.");
        }
        return stream;
    }

    private Stream stream(JsonNode input) {
        return stream(text(input, "StreamName"), text(input, "StreamARN"));
    }

    private static Shard shard(Stream stream, String shardId) {
        for (Shard shard : stream.shards) {
            if (shard.id.equals(shardId)) {
                return shard;
            }
        }
        throw new AwsStandIn.AwsError("ResourceNotFoundException", "Shard " + shardId + " in stream " + stream.name
                + " under account 000000000000 does not exist");
    }

    private static String text(JsonNode input, String field) {
        JsonNode value = input.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    static byte[] bytes(JsonNode value) throws IOException {
        return value.isBinary() ? value.binaryValue() : Base64.getDecoder().decode(value.asText());
    }

    /** A time as the protocol writes it: CBOR epoch milliseconds, JSON epoch seconds. */
    private static JsonNode time(ObjectMapper mapper, long millis) {
        return mapper == AwsStandIn.CBOR ? LongNode.valueOf(millis) : DecimalNode.valueOf(BigDecimal.valueOf(millis, 3));
    }

    private static long millis(ObjectMapper mapper, JsonNode time) {
        return mapper == AwsStandIn.CBOR ? time.asLong() : time.decimalValue().movePointRight(3).longValue();
    }

    /** The answer to one operation other than SubscribeToShard. */
    synchronized JsonNode handle(String operation, JsonNode input, ObjectMapper mapper) throws IOException {
        ObjectNode out = AwsStandIn.JSON.createObjectNode();
        switch (operation) {
        case "DescribeStreamSummary": {
            Stream stream = stream(input);
            // Every stream is reported ACTIVE with a fixed 24-hour retention and no encryption,
            // whereas a stream the service creates shows CREATING first; OpenShardCount counts all
            // shards, as none is ever split, merged or closed here.
            out.putObject("StreamDescriptionSummary").put("StreamName", stream.name).put("StreamARN", stream.arn)
                    .put("StreamStatus", "ACTIVE").put("RetentionPeriodHours", 24)
                    .put("OpenShardCount", stream.shards.size()).put("ConsumerCount", stream.consumers.size())
                    .put("EncryptionType", "NONE").set("EnhancedMonitoring", out.arrayNode());
            ((ObjectNode) out.get("StreamDescriptionSummary")).set("StreamCreationTimestamp", time(mapper, stream.created));
            return out;
        }
        case "ListShards": {
            // All shards come in one answer: NextToken and MaxResults are ignored, so there is
            // none of the service's paging.
            ArrayNode shards = out.putArray("Shards");
            for (Shard shard : stream(input).shards) {
                ObjectNode s = shards.addObject().put("ShardId", shard.id);
                s.putObject("HashKeyRange").put("StartingHashKey", shard.first.toString())
                        .put("EndingHashKey", shard.last.toString());
                // StartingSequenceNumber is always zeros and no EndingSequenceNumber is given, as
                // no shard closes.
                s.putObject("SequenceNumberRange").put("StartingSequenceNumber", String.format("%021d", 0));
            }
            return out;
        }
        case "PutRecord": {
            Record record = put(stream(input).name, bytes(input.get("Data")), text(input, "PartitionKey"),
                    text(input, "ExplicitHashKey"));
            return out.put("ShardId", record.shardId).put("SequenceNumber", record.sequenceNumber);
        }
        case "PutRecords": {
            Stream stream = stream(input);
            // FailedRecordCount is always 0: a record that cannot be placed ends the whole call
            // with an error, and the entries before it stay stored, where the service marks the
            // failed entry with its own ErrorCode and stores the rest; the service's cap on
            // entries per call is not checked either.
            ArrayNode results = out.put("FailedRecordCount", 0).putArray("Records");
            for (JsonNode entry : input.get("Records")) {
                Record record = put(stream.name, bytes(entry.get("Data")), text(entry, "PartitionKey"),
                        text(entry, "ExplicitHashKey"));
                results.addObject().put("ShardId", record.shardId).put("SequenceNumber", record.sequenceNumber);
            }
            return out;
        }
        case "RegisterStreamConsumer": {
            Stream stream = stream(null, text(input, "StreamARN"));
            String name = text(input, "ConsumerName");
            if (stream.consumers.containsKey(name)) {
                throw new AwsStandIn.AwsError("ResourceInUseException", "Consumer " + name + " already exists");
            }
            // The consumer is ACTIVE at once, while the service first reports a newly registered
            // consumer as CREATING.
            stream.consumers.put(name, stream.arn + "/consumer/" + name + ":" + System.currentTimeMillis() / 1000);
            describeConsumer(out.putObject("Consumer"), stream, name, mapper);
            return out;
        }
        case "DescribeStreamConsumer": {
            String consumerArn = text(input, "ConsumerARN");
            Stream stream = stream(null, consumerArn != null ? consumerArn.substring(0, consumerArn.indexOf("/consumer/"))
                    : text(input, "StreamARN"));
            String name = consumerArn != null ? consumerArn.substring(consumerArn.indexOf("/consumer/") + 10,
                    consumerArn.lastIndexOf(':')) : text(input, "ConsumerName");
            if (!stream.consumers.containsKey(name)) {
                throw new AwsStandIn.AwsError("ResourceNotFoundException", "Consumer " + name + " not found.");
            }
            describeConsumer(out.putObject("ConsumerDescription"), stream, name, mapper).put("StreamARN", stream.arn);
            return out;
        }
        // Other operations, such as GetShardIterator and GetRecords, are answered with
        // UnknownOperationException, so records can be read back over HTTP only through
        // SubscribeToShard.
        default:
            throw new AwsStandIn.AwsError("UnknownOperationException", "Kinesis operation " + operation
                    + " is not served by the stand-in");
        }
    }

    private static ObjectNode describeConsumer(ObjectNode consumer, Stream stream, String name, ObjectMapper mapper) {
        consumer.put("ConsumerName", name).put("ConsumerARN", stream.consumers.get(name)).put("ConsumerStatus", "ACTIVE")
                .set("ConsumerCreationTimestamp", time(mapper, stream.created));
        return consumer;
    }

    /**
     * SubscribeToShard: an event stream that starts with the initial response, then carries the shard's records from
     * the starting position as they arrive (an empty event each second while there are none) for five minutes.
     */
    void subscribe(JsonNode input, ObjectMapper mapper, ChannelHandlerContext ctx) throws IOException {
        Shard shard;
        int from;
        synchronized (this) {
            String consumerArn = text(input, "ConsumerARN");
            // Only the stream part of the consumer ARN is used, so a consumer that was never
            // registered can still subscribe, where the service answers ResourceNotFoundException.
            Stream stream = stream(null, consumerArn.substring(0, consumerArn.indexOf("/consumer/")));
            shard = shard(stream, text(input, "ShardId"));
            JsonNode position = input.get("StartingPosition");
            from = start(shard, text(position, "Type"), text(position, "SequenceNumber"),
                    position.has("Timestamp") ? millis(mapper, position.get("Timestamp")) : 0);
        }
        String contentType = mapper == AwsStandIn.CBOR ? "application/x-amz-cbor-1.1" : "application/x-amz-json-1.1";
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/vnd.amazon.eventstream");
        ctx.write(response);
        ctx.writeAndFlush(new DefaultHttpContent(Unpooled.wrappedBuffer(
                event("initial-response", contentType, mapper.writeValueAsBytes(mapper.createObjectNode())))));
        long end = System.currentTimeMillis() + SUBSCRIPTION_MILLIS;
        int[] next = { from };
        long[] lastEvent = { System.currentTimeMillis() };
        ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
        task[0] = ctx.executor().scheduleWithFixedDelay(() -> {
            try {
                if (!ctx.channel().isActive() || System.currentTimeMillis() > end) {
                    task[0].cancel(false);
                    subscriptions.remove(task[0]);
                    if (ctx.channel().isActive()) {
                        ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
                    }
                    return;
                }
                ObjectNode event = mapper.createObjectNode();
                ArrayNode records = event.putArray("Records");
                String continuation;
                synchronized (this) {
                    for (; next[0] < shard.records.size() && records.size() < 1000; ++next[0]) {
                        Record r = shard.records.get(next[0]);
                        records.addObject().put("SequenceNumber", r.sequenceNumber).put("Data", r.data)
                                .put("PartitionKey", r.partitionKey).set("ApproximateArrivalTimestamp", time(mapper, r.arrival));
                    }
                    continuation = next[0] == 0 ? String.format("%021d", 0) : shard.records.get(next[0] - 1).sequenceNumber;
                }
                if (records.size() == 0 && System.currentTimeMillis() - lastEvent[0] < 1000) {
                    return;
                }
                lastEvent[0] = System.currentTimeMillis();
                // MillisBehindLatest is always 0 and ChildShards always empty, whatever the
                // backlog, unlike the service, which reports how far the event lags the shard's
                // newest record.
                event.put("ContinuationSequenceNumber", continuation).put("MillisBehindLatest", 0).putArray("ChildShards");
                ctx.writeAndFlush(new DefaultHttpContent(Unpooled.wrappedBuffer(
                        event("SubscribeToShardEvent", contentType, mapper.writeValueAsBytes(event)))));
            } catch (Exception e) {
                System.err.println("AWS stand-in: SubscribeToShard of " + shard.id + " ends: " + e);
                task[0].cancel(false);
                ctx.close();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        subscriptions.add(task[0]);
    }

    /** The index of the first record a subscription delivers. */
    private static int start(Shard shard, String type, String sequenceNumber, long timestamp) {
        int i = 0;
        switch (type) {
        case "TRIM_HORIZON":
            return 0;
        case "LATEST":
            return shard.records.size();
        case "AT_SEQUENCE_NUMBER":
        case "AFTER_SEQUENCE_NUMBER":
            BigInteger n = new BigInteger(sequenceNumber);
            while (i < shard.records.size() && new BigInteger(shard.records.get(i).sequenceNumber).compareTo(n) < 0) {
                ++i;
            }
            if (type.equals("AFTER_SEQUENCE_NUMBER") && i < shard.records.size()
                    && new BigInteger(shard.records.get(i).sequenceNumber).equals(n)) {
                ++i;
            }
            return i;
        case "AT_TIMESTAMP":
            while (i < shard.records.size() && shard.records.get(i).arrival < timestamp) {
                ++i;
            }
            return i;
        default:
            throw new AwsStandIn.AwsError("InvalidArgumentException", "Unknown starting position " + type);
        }
    }

    /** One message of the AWS event stream encoding: prelude, string headers, payload, CRCs. */
    static byte[] event(String eventType, String contentType, byte[] payload) {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        String[][] pairs = { { ":message-type", "event" }, { ":event-type", eventType }, { ":content-type", contentType } };
        for (String[] pair : pairs) {
            byte[] name = pair[0].getBytes(StandardCharsets.UTF_8);
            byte[] value = pair[1].getBytes(StandardCharsets.UTF_8);
            headers.write(name.length);
            headers.write(name, 0, name.length);
            headers.write(7);
            headers.write(value.length >> 8);
            headers.write(value.length & 0xff);
            headers.write(value, 0, value.length);
        }
        int total = 16 + headers.size() + payload.length;
        ByteBuffer message = ByteBuffer.allocate(total);
        message.putInt(total).putInt(headers.size());
        CRC32 crc = new CRC32();
        crc.update(message.array(), 0, 8);
        message.putInt((int) crc.getValue());
        message.put(headers.toByteArray()).put(payload);
        crc.reset();
        crc.update(message.array(), 0, total - 4);
        message.putInt((int) crc.getValue());
        return message.array();
    }
}
