/*
 * Wraps one Kafka client consumer for a single subscription and turns its records into calls on
 * the owning KafkaConsumer. startup builds the consumer properties and then takes one of two
 * paths. It either subscribes by pattern or topic with a rebalance listener that sets each
 * partition's start position, or it assigns one partition directly and seeks right away. process
 * is called repeatedly to poll, skip records older than each partition's tracked read offset, pass
 * each record with the subscribe tuple to convertPayload, and optionally commit. Per-partition
 * state lives in two maps keyed by TopicPartition.toString(). Most public methods synchronize on
 * the instance, and close tears the consumer down on another thread under the same lock.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.InvalidOffsetException;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.UnsupportedVersionException;

/**
 * The subscription to a particular result set of Kafka Streams / topics
 */
public class KafkaSubscription
{
    public static final int DEFAULT_TIMEOUT = 100000; // The socket timeout to brokers
    public static final int DEFAULT_FETCH_SIZE = 100000; // The number of bytes of messages to attempt to fetch for each topic-partition in each fetch request
    public static final int DEFAULT_BUFFER_SIZE = 64 * 1024; // The TCP receive buffer size (SO_RCVBUFF) to use when reading data

    private String subscribeTopic;
    private String subscribePattern;
    /**
     * Start-time rule used when no usable offset is given: -1 seeks to the end, -2 seeks to the
     * beginning, and any other value is a timestamp resolved through getLastOffset; null leaves
     * the consumer at its default position.
     */
    private Long subscribeTime;
    /**
     * A non-null, non-negative value takes precedence over subscribeTime; null or a negative value
     * falls through to the time rules.
     */
    private Long subscribeOffset;
    /**
     * -1 subscribes to the whole topic and lets group rebalancing assign partitions; any other
     * value assigns exactly that partition with no rebalance listener.
     */
    private int subscribePartition;

    private LogStatusManager logStatusManager;
    private String clientId;

    /**
     * Count of consecutive failed process calls, reset to zero once a poll returns while
     * assignments are complete, and compared against getMaxFailureCount.
     */
    private int numErrors = 0;
    /**
     * Number of records handed to convertPayload during the most recent process call, set back to
     * zero at the start of each call.
     */
    private long lastReadCount = 0;
    private boolean outputLatestOffsetStatusMessage = false;
    private boolean outputBeginningOffsetStatusMessage = false;

    /**
     * Owner of this subscription; supplies brokers, extra config, poll wait, high-water-mark and
     * commit switches, the failure limit and the payload conversion.
     */
    private KafkaConsumer kafkaConsumer;
    /**
     * Passed unchanged to every log/status message and to convertPayload, so output can be tied
     * back to this subscription.
     */
    private Tuple subscribeTuple;

    // The Kafka client consumer used both to lookup meta data and fetch data
    private org.apache.kafka.clients.consumer.KafkaConsumer<byte[], byte[]> consumer;

    // The assigned topic partitions and the read state of each, keyed by the partition's string form
    private Map<String, TopicPartition> topicPartitions = new HashMap<String, TopicPartition>();
    /**
     * Read state per partition, using the same string keys as topicPartitions; process looks
     * records up here, so a partition must have an entry before its records arrive.
     */
    private Map<String, TopicPartitionData> topicPartitionDataMap = new HashMap<String, TopicPartitionData>();
    /**
     * False until the first onPartitionsAssigned call or a direct assignment in startup; it
     * decides whether newly assigned partitions get the start-position seek, and process returns
     * before touching records while it is false.
     */
    private boolean initialAssignmentsComplete = false;

    /**
     * Constructor for the subscription
     *
     * @param kafkaConsumer The kafka consumer management
     * @param subscribeTuple The tuple associated with this subscription
     * @param topic The topic to subscribe to
     * @param pattern The pattern of the topic to subscribe to
     * @param time The time to start reading the stream (convenience for offset)
     * @param offset The last offset the stream (this overrides time)
     * @param partition The partition of the stream to subscribe to
     * @param logStatusManager The manager for log and status output
     * @param clientId The client id, generated when null
     */
    public KafkaSubscription(KafkaConsumer kafkaConsumer, Tuple subscribeTuple, String topic, String pattern, Long time, Long offset, 
                             int partition, LogStatusManager logStatusManager, String clientId,
                             boolean outputLatestOffsetStatusMessage, boolean outputBeginningOffsetStatusMessage) 
    {
        this.subscribeTuple = subscribeTuple;
        this.subscribeTopic = topic;
        this.subscribePattern = pattern;
        this.subscribeTime = time;
        this.subscribeOffset = offset;
        this.subscribePartition = partition;
        this.logStatusManager = logStatusManager;
        // A null client id is replaced by one built from the topic and a random UUID, so clientId
        // is set from here on.
        this.clientId = (clientId == null) ? "SBClient_" + topic + "_" + UUID.randomUUID().toString() : clientId;
        this.kafkaConsumer = kafkaConsumer; 
        this.outputLatestOffsetStatusMessage = outputLatestOffsetStatusMessage;
        this.outputBeginningOffsetStatusMessage = outputBeginningOffsetStatusMessage;
    }

    /**
     * Returns the live map held by this object; in single-partition mode it is the unmodifiable
     * singleton map built by startup.
     */
    public Map<String, TopicPartition> getTopicPartitions()
    {
        return (this.topicPartitions);
    }
    
    /**
     * Topics may have multiple partitions and this helps maintain the offsets of each partition
     */
    class TopicPartitionData 
    {
        /**
         * Offset of the last record handed on, or the start position right after assignment;
         * process skips records below it.
         */
        long readOffset;
        /**
         * Ensures the high-water-mark warning in process is sent at most once for this data
         * object; a reassignment creates a new object and so allows another warning.
         */
        boolean highWaterMarkWarningSent = false;
        /**
         * Last existing offset in the partition (end offset minus one, floored at 0), refreshed at
         * the start of each process call when high-water-mark output is on.
         */
        long highWaterMark = 0;
        /**
         * Records handled for this partition during the current process call; process sets it back
         * to zero at the end of each call.
         */
        long readCount = 0;
    }
    
    /**
     * Keeps the two partition maps in step with group rebalancing and positions the first assigned
     * batch according to the subscribe offset or time.
     */
    class InternalConsumerRebalanceListener implements ConsumerRebalanceListener 
    {
        @Override
        public void onPartitionsAssigned(Collection<TopicPartition> assignedTopicPartitions)
        {
            // The flag is read before it is set, so only the very first batch of assignments gets
            // the offset/time seek; partitions assigned by later rebalances keep whatever position
            // the consumer already has.
            boolean intenrnalInitialAssignmentsComplete = KafkaSubscription.this.initialAssignmentsComplete;
            KafkaSubscription.this.initialAssignmentsComplete = true;
            
            for (TopicPartition topicPartition : assignedTopicPartitions)
            {
                TopicPartitionData topicPartitionData = new TopicPartitionData();
                // A fresh data object replaces any earlier one for this partition, which resets
                // its counters and its warning flag.
                KafkaSubscription.this.topicPartitionDataMap.put(topicPartition.toString(), topicPartitionData);
                KafkaSubscription.this.topicPartitions.put(topicPartition.toString(), topicPartition);

                if (intenrnalInitialAssignmentsComplete) 
                {
                    // Later assignments only record the consumer's current position so that
                    // records at or after it pass the old-offset check in process.
                    topicPartitionData.readOffset = KafkaSubscription.this.consumer.position(topicPartition);
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, 
                            "Rebalance Assigned", 
                            topicPartition.toString(), 
                            String.format("Topic %s partition %s assigned", topicPartition.topic(), topicPartition.partition()), 
                            subscribeTuple);
                }                
                else // Initialize Topic / Partition
                {
                    long latestOffset = -1;
                    if (KafkaSubscription.this.outputLatestOffsetStatusMessage) 
                    {
                        // The end offset points past the last record, so one is subtracted; an end
                        // offset of 10 reports 9, and an empty partition (end offset 0) gives -1,
                        // which the message below reports as 0.
                        latestOffset = KafkaSubscription.this.consumer.endOffsets(
                            Collections.singletonList(topicPartition)).get(topicPartition)-1;
                        getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Offset", "" + (latestOffset<=0?0:latestOffset), 
                          String.format("Latest offset for topic %s partition %s", topicPartition.topic(), topicPartition.partition()), 
                          KafkaSubscription.this.subscribeTuple);
                    }
                    if (KafkaSubscription.this.outputBeginningOffsetStatusMessage) 
                    {
                        Map<TopicPartition,Long> beginningOffsets = KafkaSubscription.this.consumer.beginningOffsets(Arrays.asList(topicPartition));
                        getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Beginning Offset", "" + beginningOffsets.get(topicPartition), 
                          String.format("Beginning offset for topic %s partition %s", topicPartition.topic(), topicPartition.partition()), 
                          KafkaSubscription.this.subscribeTuple);
                    }

                    // An explicit non-negative offset wins; otherwise the time rules apply, and
                    // with neither the consumer starts from its default position.
                    if (KafkaSubscription.this.subscribeOffset != null && KafkaSubscription.this.subscribeOffset >= 0 )
                    {
                      KafkaSubscription.this.consumer.seek(topicPartition, KafkaSubscription.this.subscribeOffset);
                    }
                    else if (subscribeTime != null)
                    {
                        if (KafkaSubscription.this.subscribeTime == -1) 
                        {
                            KafkaSubscription.this.consumer.seekToEnd(Collections.singletonList(topicPartition));
                        }
                        else if (KafkaSubscription.this.subscribeTime == -2) 
                        {
                            KafkaSubscription.this.consumer.seekToBeginning(Collections.singletonList(topicPartition));
                        }
                        else 
                        {
                            // Any other time value is a timestamp; getLastOffset turns it into the
                            // first offset at or after that time for this partition.
                            KafkaSubscription.this.consumer.seek(topicPartition, getLastOffset(KafkaSubscription.this.consumer, 
                                    topicPartition, KafkaSubscription.this.subscribeTime, 
                                    KafkaSubscription.this.clientId));
                        }
                    }

                    // Reads the position after the seek so the tracked read offset and the
                    // Subscribe status message show where reading will actually start.
                    topicPartitionData.readOffset = KafkaSubscription.this.consumer.position(topicPartition);
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Subscribe", "" + topicPartitionData.readOffset, 
                      String.format("Topic %s partition %s assigned at offset: %s", 
                      topicPartition.topic(), topicPartition.partition(), topicPartitionData.readOffset), 
                      subscribeTuple, true);  
                }
            }
        }

        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> revokedTopicPartitions)
        {
            for (TopicPartition topicPartition : revokedTopicPartitions)
            {
                // Both maps drop the partition, so later process calls no longer refresh or warn
                // about it.
                KafkaSubscription.this.topicPartitions.remove(topicPartition.toString());
                KafkaSubscription.this.topicPartitionDataMap.remove(topicPartition.toString());
                
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, 
                        "Rebalance Revoked", 
                        topicPartition.toString(), 
                        String.format("Topic %s partition %s revoked", topicPartition.topic(), topicPartition.partition()), 
                        subscribeTuple, true);
            }
        }
    }

    /**
     * @return The subscription tuple
     */
    public Tuple getSubscriptionTuple() 
    {
        return this.subscribeTuple;
    }

    /**
     * Startup the subscriber
     *
     * @param advanceConfig Additional consumer properties that override the defaults
     * @return The read offset when a single partition is assigned, otherwise 0
     */
    public long startup(Properties advanceConfig) 
    {
        Properties consumerConfig = new Properties();
        // A random client id and group id are generated for each startup; the group id stays
        // unique unless the extra config below overrides it.
        consumerConfig.put(ConsumerConfig.CLIENT_ID_CONFIG, "SBClient_" + this.subscribeTopic + "_" + UUID.randomUUID().toString());
        consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, "SBClient_" + this.subscribeTopic + "_" + UUID.randomUUID().toString());
        // Keys and values are read as raw byte arrays and left to convertPayload to interpret.
        consumerConfig.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        consumerConfig.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArrayDeserializer");

        // The broker list decides which KafkaCommon helper sets the bootstrap servers and any
        // related properties.
        if (KafkaCommon.isAzureEndPoint(this.kafkaConsumer.getBrokers())) 
        {
            KafkaCommon.setupAzureProperties(this.kafkaConsumer.getBrokers(), ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, consumerConfig);
        }
        else 
        {
            KafkaCommon.setupAdvancedConfigFromBrokerList(this.kafkaConsumer.getBrokers(), ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, consumerConfig);
        }

        // Properties are layered so that later writes win: defaults, then broker setup, then the
        // owner's advanced config pairs, then the client id, then the advanceConfig argument.
        for (String[] keyValues : this.kafkaConsumer.getAdvancedConfig()) 
        {
            consumerConfig.put(keyValues[0], keyValues[1]);
        }

        if (this.clientId != null) 
        {
            // Replaces the random client id above with this subscription's id, which the
            // constructor never leaves null.
            consumerConfig.put(ConsumerConfig.CLIENT_ID_CONFIG, clientId);
        }

        if (advanceConfig != null) 
        {
            for (Map.Entry<Object, Object> entry : advanceConfig.entrySet()) 
            {
                consumerConfig.put(entry.getKey(), entry.getValue());
            }
        }

        // Creating the consumer does not connect or assign anything; that happens on subscribe and
        // poll, or on assign below.
        this.consumer = new org.apache.kafka.clients.consumer.KafkaConsumer<byte[], byte[]>(consumerConfig);

        // Now that we have a consumer, associate the tuple and send a status message
        if ((this.subscribePattern != null) && (!Util.isEmpty(this.subscribePattern))) 
        {
            this.consumer.subscribe(Pattern.compile(this.subscribePattern), new InternalConsumerRebalanceListener());
        }
        else if (this.subscribePartition == -1) 
        {
           // With group subscription no partitions are known yet; they arrive through the listener
           // during a later poll, which is why startup returns 0 on this path.
           this.consumer.subscribe(Collections.singletonList(this.subscribeTopic), new InternalConsumerRebalanceListener());
        }
        else 
        {
            // No rebalance listener runs for a direct assignment, so the flag is set here to let
            // process handle records at once.
            this.initialAssignmentsComplete = true;
            TopicPartition topicPartition = new TopicPartition(this.subscribeTopic, this.subscribePartition);
            this.topicPartitions = Collections.singletonMap(topicPartition.toString(), new TopicPartition(this.subscribeTopic, this.subscribePartition));
            this.consumer.assign(this.topicPartitions.values());
            // Reads the partition back from the consumer's assignment; after assigning a single
            // partition this is that same partition.
            topicPartition = this.consumer.assignment().iterator().next();
            long latestOffset = -1;
            if (KafkaSubscription.this.outputLatestOffsetStatusMessage) 
            {
                // On this path the reported latest offset is the consumer's position before any
                // seek, not the end offset minus one used by the listener.
                latestOffset = this.consumer.position(topicPartition);
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Offset", "" + latestOffset, 
                  String.format("Latest offset for topic %s partition %s", topicPartition.topic(), topicPartition.partition()), 
                  this.subscribeTuple);
            }
            if (KafkaSubscription.this.outputBeginningOffsetStatusMessage) 
            {
                Map<TopicPartition,Long> beginningOffsets = KafkaSubscription.this.consumer.beginningOffsets(Arrays.asList(topicPartition));
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Beginning Offset", "" + beginningOffsets.get(topicPartition), 
                  String.format("Beginning offset for topic %s partition %s", topicPartition.topic(), topicPartition.partition()), 
                  this.subscribeTuple);
            }

            // Same precedence as in the listener: a non-negative offset first, then -1 for end, -2
            // for beginning, otherwise a timestamp.
            if (this.subscribeOffset != null && this.subscribeOffset >= 0 )
            {
              this.consumer.seek(topicPartition, this.subscribeOffset);
            }
            else if (subscribeTime != null)
            {
                if (this.subscribeTime == -1) 
                {
                    this.consumer.seekToEnd(this.topicPartitions.values());
                }
                else  if (this.subscribeTime == -2) 
                {
                    this.consumer.seekToBeginning(this.topicPartitions.values());
                }
                else 
                {
                    this.consumer.seek(topicPartition, getLastOffset(this.consumer, topicPartition, this.subscribeTime, this.clientId));
                }
            }

            // The data entry is created directly here because no listener will create it for an
            // assigned partition.
            TopicPartitionData topicPartitionData = new TopicPartitionData();
            this.topicPartitionDataMap.put(topicPartition.toString(), topicPartitionData);
            topicPartitionData.readOffset = this.consumer.position(topicPartition);
            // Returns the starting read offset so the caller learns where the single partition
            // will be read from.
            return (topicPartitionData.readOffset );
        }
        // Subscribe paths return 0 because partitions and positions are only known after the first
        // poll triggers the listener.
        return (0);
    }

    /**
     * Pause fetching of this stream
     */
    public synchronized void pause(String topic, long partition) 
    {
        // Does nothing while no partitions are assigned, for example before the first poll has
        // completed a group assignment.
        if ((this.consumer.assignment() !=  null) && (this.consumer.assignment().size() > 0)) 
        {
            if ((topic != null) && (topic.length() > 0)) // We are pausing a particular topic / partition
            {
                for (TopicPartition topicPartition : this.consumer.assignment())
                {
                    // A negative partition matches every partition of the topic; pause("orders",
                    // -1) with orders-0 and orders-1 assigned pauses both and logs two messages.
                    if ((topicPartition.topic().equals(topic)) && ((partition >= 0) ? (topicPartition.partition() == partition) : true))
                    {
                        this.consumer.pause(Collections.singletonList(topicPartition));
                        getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Pause", topicPartition.toString(), 
                                String.format("Topic %s partition %s paused", topicPartition.topic(), topicPartition.partition()), 
                                this.subscribeTuple);
                    }
                }
            }
            else // Pause everything
            {
                // An empty or null topic pauses every assigned partition in one call and then logs
                // each one.
                this.consumer.pause(this.consumer.assignment());
                for (TopicPartition topicPartition : this.consumer.assignment())
                {
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Pause", topicPartition.toString(), 
                            String.format("Topic %s partition %s paused", topicPartition.topic(), topicPartition.partition()), 
                            this.subscribeTuple);
                }
            }
        }
    }

    /**
     * Resume fetching of this stream
     */
    public synchronized void resume(String topic, long partition) 
    {
        // Mirrors pause: acts only when partitions are assigned, matching by topic and, when the
        // partition is non-negative, by partition number.
        if ((this.consumer.assignment() !=  null) && (this.consumer.assignment().size() > 0)) 
        {
            if ((topic != null) && (topic.length() > 0)) // We are resuming a particular topic / partition
            {
                for (TopicPartition topicPartition : this.consumer.assignment())
                {
                    if ((topicPartition.topic().equals(topic)) && ((partition >= 0) ? (topicPartition.partition() == partition) : true))
                    {
                        // Each matching partition is resumed and logged on its own, so one message
                        // appears per partition.
                        this.consumer.resume(Collections.singletonList(topicPartition));
                        getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Resume", topicPartition.toString(), 
                                String.format("Topic %s partition %s resumed", topicPartition.topic(), topicPartition.partition()), 
                                this.subscribeTuple);
                    }
                }
            }
            else // Resume everything
            {
                // An empty or null topic resumes all assigned partitions at once and then logs
                // each one.
                this.consumer.resume(this.consumer.assignment());
                for (TopicPartition topicPartition : this.consumer.assignment())
                {
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Resume", topicPartition.toString(), 
                            String.format("Topic %s partition %s resumed", topicPartition.topic(), topicPartition.partition()), 
                            this.subscribeTuple);
                }
            }
        }
    }

    /**
     * Find the offset of the first message at or after the given time
     *
     * @param consumer The consumer to query
     * @param topicPartition The topic partition to look up
     * @param whichTime The timestamp to look up
     * @param clientName The client name
     * @return The offset found
     */
    public long getLastOffset(org.apache.kafka.clients.consumer.KafkaConsumer<byte[], byte[]> consumer, TopicPartition topicPartition, long whichTime, String clientName) 
    {
      try 
      {
        // offsetsForTimes returns an entry for the requested partition, whose value is null when
        // no record has a timestamp at or after whichTime.
        Map<TopicPartition, OffsetAndTimestamp> offsets = consumer.offsetsForTimes(Collections.singletonMap(topicPartition, whichTime));
        if (offsets.size() <= 0)
        {
            // An empty result falls back to the partition's beginning offset.
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Offset", "" + whichTime, "Invalid offset out of range, resetting to latest.", this.subscribeTuple);
            return (consumer.beginningOffsets(Collections.singletonList(topicPartition)).values().iterator().next());
        }

        long offset = -1L;
        Iterator<Map.Entry<TopicPartition, OffsetAndTimestamp>> iterator = offsets.entrySet().iterator();
        if (iterator.hasNext())
        {
            Map.Entry<TopicPartition, OffsetAndTimestamp> entry = iterator.next();
            // A found timestamp gives its record's offset; a null value means every record is
            // older than whichTime, so reading starts at the end offset. For example, with records
            // up to offset 99 and all of them older, 100 is returned.
            offset = (entry.getValue() != null) ? entry.getValue().offset()
                    : consumer.endOffsets(Collections.singletonList(topicPartition)).get(topicPartition);
        }
        return (offset);

      } 
      // Older versions will throw an exception
      catch (IllegalArgumentException | UnsupportedVersionException e)
      {
          // When the broker or arguments reject the lookup, the error is logged and 0 is returned,
          // so the caller seeks to offset 0.
          getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Offset", "" + whichTime, 
              "Error fetching data Offset Data the Broker. Reason: " + e.getMessage(), this.subscribeTuple);
          return (0);
      }      
    }

    /**
     * @return the lastReadCount
     */
    public long getLastReadCount() 
    {
        return lastReadCount;
    }

    /**
     * @return the LogStatusManager for this connection
     */
    public LogStatusManager getLogStatusManager() 
    {
        return logStatusManager;
    }

    /**
     * Get the metrics for this broker connection
     *
     * @return A map of metric names and metrics
     */
    public synchronized Map<MetricName, ? extends Metric> getMetrics() 
    {
        return this.consumer.metrics();
    }

    /**
     * Process Kafka queues
     *
     * @return false when the maximum failure count has been exceeded
     */
    public synchronized boolean process() 
    {
        this.lastReadCount = 0;
        try 
        {
            // A consumer that is not yet started or has been closed counts as a successful call
            // and adds no error.
            if (this.consumer == null) 
            {
                return (true);
            }

            // We want to calculate the max offset for each of the topics / partitions so we don't fall behind
            if (kafkaConsumer.getOutputHighWaterMark() && this.initialAssignmentsComplete && (this.topicPartitions != null) && (this.topicPartitions.size() > 0)) 
            {
                // One request fetches the end offsets of all tracked partitions; each is stored as
                // the last existing offset, so an end offset of 25 stores 24 and 0 stores 0.
                Map<TopicPartition, Long> endOffsets = this.consumer.endOffsets(this.topicPartitions.values());
                if (endOffsets != null)
                {
                    for (Map.Entry<TopicPartition, Long> entrySet : endOffsets.entrySet()) 
                    {
                        TopicPartitionData topicPartitionData = this.topicPartitionDataMap.get(entrySet.getKey().toString());
                        topicPartitionData.highWaterMark = (entrySet.getValue() <= 0 ) ? 0 : entrySet.getValue() - 1; // End offsets point to the next new record (where none currently exist yet)
                    }
                }
            }

            // Rebalance callbacks run inside poll, so the first poll on a subscribe path is where
            // the maps and initialAssignmentsComplete get filled.
            ConsumerRecords<byte[], byte[]> consumerRecords = this.consumer.poll(kafkaConsumer.getPollWaitMS());
            // Records returned before the initial assignment is complete are not handed on.
            if ((!this.initialAssignmentsComplete) || (consumerRecords == null)) 
            {
                return (true); 
            }
            // A completed poll ends any run of failures, so only consecutive failures reach the
            // limit.
            this.numErrors = 0;

            for (Iterator<ConsumerRecord<byte[], byte[]>> iter = consumerRecords.iterator(); iter.hasNext(); ) 
            {
                ConsumerRecord<byte[], byte[]> record = iter.next();
                TopicPartitionData topicPartitionData = this.topicPartitionDataMap.get(new TopicPartition(record.topic(), record.partition()).toString());
                // Records below the tracked offset are skipped with a warning; with readOffset 50,
                // a record at 49 is skipped while records at 50 and above pass.
                if (record.offset() < topicPartitionData.readOffset) 
                {
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Fetch", "" + record.offset(),
                            "Found an old offset: " + record.offset() + " Expecting: " + topicPartitionData.readOffset, this.subscribeTuple);
                    continue;
                }

                topicPartitionData.readCount++;
                // Tracks the offset of the record just handed on, which sets the lower bound for
                // later records of this partition.
                topicPartitionData.readOffset = record.offset();

                // Convert the data to a Tuple
                this.kafkaConsumer.convertPayload(this.subscribeTuple, record.value(), record.key(),
                        record.topic(), record.partition(), record.offset(), record.timestamp(), 
                        topicPartitionData.highWaterMark);

                // Counts only records actually passed to convertPayload, not skipped ones.
                this.lastReadCount++;
            }

            // Display Warning is High Water Mark exceeds offset but nothing is returned
            for (TopicPartition topicPartition  : this.topicPartitions.values())
            {
                TopicPartitionData topicPartitionData = this.topicPartitionDataMap.get(topicPartition.toString());
                // Skips partitions that have no read state entry.
                if (topicPartitionData == null) 
                {
                    continue;
                }

                // Warns once when a partition is not paused, got no records in this call, and
                // still has records beyond its read offset; for example high-water mark 24, read
                // offset 10 and zero reads sends the warning a single time.
                if (this.kafkaConsumer.getOutputHighWaterMark() && (!this.consumer.paused().contains(topicPartition)) && (topicPartitionData.readCount == 0) && (topicPartitionData.highWaterMark > topicPartitionData.readOffset) && (topicPartitionData.highWaterMarkWarningSent == false))
                {
                    topicPartitionData.highWaterMarkWarningSent = true;
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.WARN, "HighWaterMark", 
                            "" + topicPartitionData.highWaterMark,
                            "High water mark value ["+topicPartitionData.highWaterMark+"] is higher than offset requested ["+topicPartitionData.readOffset+"] Topic ["+topicPartition.topic()+"] Partition ["+topicPartition.partition()+"], fetchSize may be to small to retrieve the next message.", this.subscribeTuple);
                }
                // Resetting here makes the next call's zero-read check reflect only that call.
                topicPartitionData.readCount = 0;
            }

            // Commit the fetch if needed
            if (kafkaConsumer.getPerformCommit() && (consumerRecords.count() > 0)) 
            {
                // Commits the positions reached by this poll, and only when it returned records.
                this.consumer.commitSync();
            }
            return (true);
        }
        catch (InvalidOffsetException e)
        {
            // Each partition with an invalid position is moved to its end offset; the failure is
            // then counted below like any other error.
            for (TopicPartition topicPartition  : e.partitions())
            {
                TopicPartitionData topicPartitionData = this.topicPartitionDataMap.get(topicPartition.toString());
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Fetch", "" + topicPartitionData.readOffset, 
                  "Invalid offset, resetting to last.", this.subscribeTuple);
                consumer.seekToEnd(Collections.singletonList(topicPartition)); 
            }
        }
        catch (AuthorizationException e) 
        {
            // Authorization failures are logged against the broker list and counted as a failed
            // call.
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Fetch", this.kafkaConsumer.getBrokers(), "Authorization Error: " + e.getMessage(), this.subscribeTuple);
        }
        catch (KafkaException | IllegalStateException e) 
        {
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Fetch", this.kafkaConsumer.getBrokers(), "Error: " + e.getMessage(), this.subscribeTuple);
        }

        // Reached only after a caught exception. With a failure limit of 3, the fourth consecutive
        // failed call returns false.
        this.numErrors++;
        if (this.numErrors > this.kafkaConsumer.getMaxFailureCount()) 
        {
            return (false);
        }

        return (true);
    }

    /**
     * Commit the latest offset synchronously
     */
    public synchronized void commitSync() 
    {
        // Commits the offsets of the last poll for every assigned partition and blocks until the
        // broker answers.
        this.consumer.commitSync();
    }

    /**
     * Commit the specified offsets for the specified list of topics and partitions to Kafka.
     * 
     * @param offsetAndMetadata
     */
    public synchronized void commitSync(Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata) 
    {
        // Nothing is committed unless at least one key names a partition this subscription
        // currently tracks.
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : offsetAndMetadata.entrySet())
        {
            if (this.topicPartitions.containsKey(entry.getKey().toString()))
            {
                this.consumer.commitSync(offsetAndMetadata);  
            }
        }
    }

    /**
     * Commit the latest offset asynchronously
     * @param offsetCommitCallback
     */
    public synchronized void commitAsync(OffsetCommitCallback offsetCommitCallback) 
    {
        // Returns without waiting; the callback reports the commit result later, from within a
        // later consumer call.
        this.consumer.commitAsync(offsetCommitCallback);
    }

    /**
     * Commit the specified offsets for the specified list of topics and partitions to Kafka.
     * 
     * @param offsetAndMetadata
     * @param offsetCommitCallback
     */
    public synchronized void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata, OffsetCommitCallback offsetCommitCallback) 
    {
        // As with commitSync, nothing is committed unless at least one key names a tracked
        // partition.
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : offsetAndMetadata.entrySet())
        {
            if (this.topicPartitions.containsKey(entry.getKey().toString()))
            {
                this.consumer.commitAsync(offsetAndMetadata, offsetCommitCallback);  
            }
        }
    }

    /**
     * Close the subscription
     */
    public void close() 
    {
        // Returns at once and runs the teardown on the common fork-join pool; taking the instance
        // lock waits for any running process or commit call to finish. After consumer is set to
        // null, process returns true without polling.
        CompletableFuture.runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (KafkaSubscription.this)
                {
                    if (consumer != null) 
                    {
                        consumer.unsubscribe();
                        consumer.close();
                        consumer = null;
                    }
                }
            }
        });
    }
}
