/*
 * Reads records from an Amazon Kinesis stream through the Kinesis Client Library and emits each
 * one as a tuple on output port 0, with status tuples on port 1. init resolves the region, builds
 * the Kinesis client, then the DynamoDB and CloudWatch clients and a Scheduler whose starting
 * position comes from the data fetch policy. It then starts the Scheduler on a daemon thread and
 * registers an idle runnable. The Scheduler asks the inner factory for one record processor per
 * shard, and those processors call back into the enclosing operator's sendStatus and
 * sendOutputAsync. shutdown stops the Scheduler before closing the three clients.
 */
package com.melnodor.sb.adapter.kinesis;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.kinesis.common.ConfigsBuilder;
import software.amazon.kinesis.common.InitialPositionInStream;
import software.amazon.kinesis.common.InitialPositionInStreamExtended;
import software.amazon.kinesis.common.KinesisClientUtil;
import software.amazon.kinesis.coordinator.Scheduler;
import software.amazon.kinesis.exceptions.InvalidStateException;
import software.amazon.kinesis.exceptions.ShutdownException;
import software.amazon.kinesis.lifecycle.events.InitializationInput;
import software.amazon.kinesis.lifecycle.events.LeaseLostInput;
import software.amazon.kinesis.lifecycle.events.ProcessRecordsInput;
import software.amazon.kinesis.lifecycle.events.ShardEndedInput;
import software.amazon.kinesis.lifecycle.events.ShutdownRequestedInput;
import software.amazon.kinesis.processor.ShardRecordProcessor;
import software.amazon.kinesis.processor.ShardRecordProcessorFactory;
import software.amazon.kinesis.retrieval.RetrievalConfig;

public class KinesisConsumerAdapter extends Operator implements Parameterizable,
        Runnable {

    public static final long serialVersionUID = 1591044032299L;

    private Logger logger = LoggerFactory.getLogger(KinesisConsumerAdapter.class);

    private LogLevel logLevel = LogLevel.INFO;

    private final String CONST_AWS_REGION_US_EAST_1 = "us-east-1";

    private String streamName;

    /**
     * Default region; init resolves whatever name is held here with Region.of once, and that
     * single Region is shared by the Kinesis, DynamoDB and CloudWatch clients.
     */
    private String regionName = CONST_AWS_REGION_US_EAST_1;

    private String consumerName;

    /**
     * Chooses the Scheduler's initial stream position in initalizeKinesisMachinery; TRIM_HORIZON
     * unless the parameter is set.
     */
    private DATA_FETCH_POLICY dataFetchPolicy = DATA_FETCH_POLICY.TRIM_HORIZON;

    /**
     * Milliseconds since the epoch, handed to new Date(long); only read when the policy is
     * AT_TIMESTAMP.
     */
    private long timestamp;

    private String displayName = "TIBCO Streaming Consumer Adapter for Amazon Kinesis";

    private String shortDisplayName = "Kinesis Consumer Adapter";

    private Schema statusOutputSchema;

    private Schema dataOutputSchema;

    private Region region;

    /**
     * The three clients are created in init and closed in shutdown; they stay null if init never
     * reached them, which is why shutdown checks each one.
     */
    private KinesisAsyncClient kinesisClient;

    private Scheduler scheduler;

    private DynamoDbAsyncClient dynamoClient;

    private CloudWatchAsyncClient cloudWatchClient;

    public enum DATA_FETCH_POLICY {
        /**
         * Each description equals its constant's name, so toString yields the same text a user
         * picks, e.g. LATEST prints "LATEST".
         */
        TRIM_HORIZON("TRIM_HORIZON"), AT_TIMESTAMP("AT_TIMESTAMP"), LATEST(
                "LATEST");

        private final String description;

        private DATA_FETCH_POLICY(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static final int DATA_OUTPUT_PORT = 0;

    public static final int STATUS_OUTPUT_PORT = 1;

    private static final String STATUS_ERROR = "error";

    public KinesisConsumerAdapter() {
        // Zero input ports and STATUS_OUTPUT_PORT + 1 = 2 output ports, data first and status
        // second.
        setPortHints(0, STATUS_OUTPUT_PORT + 1);

        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);

        setStreamName("");
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Both schemas come from SchemaHelper, and sendDataToSB builds its tuples from the same
        // createConsumerDataSchema call, so the emitted tuples match the declared port schema.
        setOutputSchema(DATA_OUTPUT_PORT, SchemaHelper.createConsumerDataSchema());
        setOutputSchema(STATUS_OUTPUT_PORT, SchemaHelper.createStatusSchema());
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        region = Region.of(getRegionName().trim());

        kinesisClient = KinesisClientUtil
                .createKinesisAsyncClient(KinesisAsyncClient.builder().region(
                        region));
        // Must follow the Kinesis client creation, because the ConfigsBuilder built inside
        // receives kinesisClient.
        scheduler = initalizeKinesisMachinery();

        // Fetched before the Scheduler thread starts, so processor callbacks that call sendStatus
        // find statusOutputSchema already set.
        statusOutputSchema = getRuntimeOutputSchema(STATUS_OUTPUT_PORT);
        dataOutputSchema = getRuntimeOutputSchema(DATA_OUTPUT_PORT);

        // Scheduler is Runnable and blocks in run until shut down; a daemon thread keeps it from
        // holding the JVM open on its own.
        Thread schedulerThread = new Thread(scheduler);
        schedulerThread.setDaemon(true);
        schedulerThread.start();

        registerRunnable(this, true);

    }

    /**
     * Builds the DynamoDB and CloudWatch clients the Scheduler needs for leases and metrics, then
     * assembles every Scheduler config from one ConfigsBuilder, changing only the retrieval
     * config. The worker identifier is a fresh random UUID on each call, so every init registers
     * as a distinct worker.
     */
    private Scheduler initalizeKinesisMachinery() {
        dynamoClient = DynamoDbAsyncClient.builder()
                .region(region).build();
        cloudWatchClient = CloudWatchAsyncClient
                .builder().region(region).build();

        // The application name falls back to the stream name when no consumer name is set.
        ConfigsBuilder configsBuilder = new ConfigsBuilder(streamName,
                (consumerName != null && !consumerName.trim().isEmpty()) ? consumerName
                        : streamName, kinesisClient, dynamoClient,
                cloudWatchClient, UUID.randomUUID().toString(),
                new SampleRecordProcessorFactory());

        RetrievalConfig retrievalConfig = configsBuilder.retrievalConfig();
        // Example: policy AT_TIMESTAMP with timestamp 1000 starts reading at records stamped one
        // second after the epoch.
        if (DATA_FETCH_POLICY.AT_TIMESTAMP == dataFetchPolicy) {

            retrievalConfig
                    .initialPositionInStreamExtended(InitialPositionInStreamExtended
                            .newInitialPositionAtTimestamp(new Date(
                                    getTimestamp())));

        } else if (DATA_FETCH_POLICY.LATEST == dataFetchPolicy) {
            retrievalConfig
                    .initialPositionInStreamExtended(InitialPositionInStreamExtended
                            .newInitialPosition(InitialPositionInStream.LATEST));
        } else {
            // Reached for TRIM_HORIZON and also when the policy is null, since null matches
            // neither comparison above.
            retrievalConfig
                    .initialPositionInStreamExtended(InitialPositionInStreamExtended
                            .newInitialPosition(InitialPositionInStream.TRIM_HORIZON));
        }

        // The adjusted retrievalConfig is passed, not a fresh configsBuilder.retrievalConfig(), so
        // the chosen start position takes effect.
        return new Scheduler(configsBuilder.checkpointConfig(),
                configsBuilder.coordinatorConfig(),
                configsBuilder.leaseManagementConfig(),
                configsBuilder.lifecycleConfig(),
                configsBuilder.metricsConfig(),
                configsBuilder.processorConfig(), retrievalConfig);
    }

    /**
     * Called by the Scheduler for each shard it processes; being a non-static inner class, every
     * processor it returns can reach the operator's ports.
     */
    private class SampleRecordProcessorFactory implements
            ShardRecordProcessorFactory {
        public ShardRecordProcessor shardRecordProcessor() {
            return new SampleRecordProcessor();
        }
    }

    private class SampleRecordProcessor implements ShardRecordProcessor {

        private static final String SHARD_ID_MDC_KEY = "ShardId";

        private final Logger log = LoggerFactory
                .getLogger(SampleRecordProcessor.class);

        /**
         * Set in initialize and reused by every later callback to tag the logging context with
         * this processor's shard.
         */
        private String shardId;

        public SampleRecordProcessor() {
        }

        public void initialize(InitializationInput initializationInput) {
            shardId = initializationInput.shardId();
            // The put is always paired with a remove in finally, so the key does not stay on the
            // Scheduler thread after the callback returns.
            MDC.put(SHARD_ID_MDC_KEY, shardId);
            try {
                log.info("Initializing @ Sequence: {}",
                        initializationInput.extendedSequenceNumber());
            } finally {
                MDC.remove(SHARD_ID_MDC_KEY);
            }
        }

        /**
         * Emits one data tuple per record, in the order the batch lists them.
         */
        public void processRecords(ProcessRecordsInput processRecordsInput) {
            MDC.put(SHARD_ID_MDC_KEY, shardId);
            try {
                processRecordsInput
                        .records()
                        .forEach(
                                r -> {
                                    log.trace("Processing record pk: {} -- Seq: {}",
                                            r.partitionKey(),
                                            r.sequenceNumber());
                                    // Sequence number plus sub-sequence number identify the record
                                    // within the shard; the payload and both keys are copied into
                                    // the tuple as given.
                                    sendDataToSB(r.sequenceNumber(),
                                            r.subSequenceNumber(), r.data(),
                                            r.partitionKey(),
                                            r.explicitHashKey());

                                });
            } catch (Throwable t) {
                sendStatus(
                        SchemaHelper.STATUS_ERROR,
                        "Caught throwable while processing records. Aborting: "
                                + t);
                // Any failure while processing records stops the whole JVM immediately.
                Runtime.getRuntime().halt(1);
            } finally {
                MDC.remove(SHARD_ID_MDC_KEY);
            }
        }

        public void leaseLost(LeaseLostInput leaseLostInput) {
            MDC.put(SHARD_ID_MDC_KEY, shardId);
            try {
                sendStatus(SchemaHelper.STATUS_ERROR,
                        "Lost lease, so terminating.");
            } finally {
                MDC.remove(SHARD_ID_MDC_KEY);
            }
        }

        public void shardEnded(ShardEndedInput shardEndedInput) {
            MDC.put(SHARD_ID_MDC_KEY, shardId);
            try {
                sendStatus(SchemaHelper.STATUS_INFO,
                        "Reached shard end checkpointing.");
                // Checkpointing at shard end records that this shard is fully consumed; on
                // ShutdownException or InvalidStateException only an error status is sent.
                shardEndedInput.checkpointer().checkpoint();
            } catch (ShutdownException | InvalidStateException e) {
                sendStatus(
                        SchemaHelper.STATUS_ERROR,
                        "Exception while checkpointing at shard end. Giving up : "
                                + e);
            } finally {
                MDC.remove(SHARD_ID_MDC_KEY);
            }
        }

        public void shutdownRequested(
                ShutdownRequestedInput shutdownRequestedInput) {
            MDC.put(SHARD_ID_MDC_KEY, shardId);
            try {
                sendStatus(SchemaHelper.STATUS_INFO,
                        "Scheduler is shutting down, checkpointing.");
                // Records progress so a later worker resumes after the records already emitted
                // instead of replaying them.
                shutdownRequestedInput.checkpointer().checkpoint();
            } catch (ShutdownException | InvalidStateException e) {
                sendStatus(
                        SchemaHelper.STATUS_ERROR,
                        "Exception while checkpointing at requested shutdown. Giving up : "
                                + e);
            } finally {
                MDC.remove(SHARD_ID_MDC_KEY);
            }
        }

        private void sendDataToSB(String sequenceNumber, long subSequenceNumber, ByteBuffer data,
                String paritionKey, String explicitHashKey) {
            Tuple tuple = SchemaHelper.createConsumerDataSchema().createTuple();
            try {
                tuple.setString(SchemaHelper.FIELD_SEQUENCE_NUMBER, sequenceNumber);
                tuple.setLong(SchemaHelper.FIELD_SUB_SEQUENCE_NUMBER,
                        subSequenceNumber);
                // Copies only the bytes between position and limit, e.g. position 2 and limit 7
                // give a 5-byte array; get advances the buffer's position.
                byte[] arr = new byte[data.remaining()];
                data.get(arr);
                tuple.setBlobBuffer("data",
                        ByteArrayView.makeCopiedView(arr));
                tuple.setString("partitionKey", paritionKey);
                tuple.setString("explictHashKey", explicitHashKey);
                // Asynchronous send, so the Scheduler thread does not wait on downstream
                // processing.
                sendOutputAsync(DATA_OUTPUT_PORT, tuple);
            } catch (StreamBaseException exception) {
                sendStatus(
                        SchemaHelper.STATUS_ERROR,
                        "Exception sending output to port" + DATA_OUTPUT_PORT
                                + ":" + exception);
            }
        }
    }

    /**
     * Emits on port 1; a null msg leaves the message field unset, and a send failure is only
     * logged, never rethrown to the caller.
     */
    public void sendStatus(String status, String msg) {
        // Depends on init having set statusOutputSchema; earlier calls have no schema to build
        // from.
        Tuple statusTuple = statusOutputSchema.createTuple();
        try {
            statusTuple.setString("status", status);
            if (msg != null) {
                statusTuple.setString("message", msg);
            }
            sendOutputAsync(STATUS_OUTPUT_PORT, statusTuple);
        } catch (StreamBaseException e) {
            logger.error("Error sending status", e);
        }
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        // Any icon kind besides the three listed gets null.
        switch (iconType) {
            case PALETTE_ICON_SMALL:
                return getClass().getResource("AWS_Kinesis_16.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("AWS_Kinesis_32.png");
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("AWS_Kinesis_48.png");
            default:
                return null;
        }
    }

    /**
     * Only idles until the operator stops: the scheduler's threads send the tuples, and an operator
     * whose registered threads have all returned is shut down and drops what they send.
     */
    public void run() {
        while (shouldRun()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void shutdown() {
        if (scheduler != null) {
            // The Scheduler stops first so it is not left using clients already closed below.
            scheduler.shutdown();
        }
        if (kinesisClient != null) {
            kinesisClient.close();
        }
        if (dynamoClient != null) {
            dynamoClient.close();
        }
        if (cloudWatchClient != null) {
            cloudWatchClient.close();
        }
        // Runs last, after all Kinesis resources are released.
        super.shutdown();
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setRegionName(String regionName) {
        // Trims on the way in; a null argument throws NullPointerException from trim.
        this.regionName = regionName.trim();
    }

    public String getRegionName() {
        return regionName;
    }

    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public DATA_FETCH_POLICY getDataFetchPolicy() {
        return dataFetchPolicy;
    }

    public void setDataFetchPolicy(
            DATA_FETCH_POLICY dataFetchPolicy) {
        this.dataFetchPolicy = dataFetchPolicy;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public boolean shouldEnableTimestamp() {
        // True only for AT_TIMESTAMP, the one policy under which init reads the timestamp.
        if (dataFetchPolicy == DATA_FETCH_POLICY.AT_TIMESTAMP) {
            return true;
        }
        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The adapter has no input ports, so no tuples ever arrive here.
     */
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {}

}
