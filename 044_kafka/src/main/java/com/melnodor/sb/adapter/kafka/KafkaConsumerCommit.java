package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;

/**
 * The Kafka Consumer Commit operator is to be used in conjunction with a given consumer adapter, it will perform the commit operation and (if Enable Status Port) report on what was committed.
 *
 */
public class KafkaConsumerCommit extends OutputAdapter implements Parameterizable {
    private static final String DISPLAY_NAME = "TIBCO StreamBase Adapter For Apache Kafka Consumer Commit";
    private static final String SHORT_DISPLAY_NAME = "Kafka Consumer Commit";

    /**
     * Both port indices are 0 without clashing, because one indexes the output ports and the other
     * the input ports.
     */
    private static short STATUS_OUTPUT_PORT = 0;
    private static short CONTROL_INPUT_PORT = 0;

    // The name of the consumer that this will do commit for
    private String linkedConsumer = "";
    // The name of the field of the input tuple that will provide the linked consumer
    private String linkedConsumerField = "";
    // Enable synchronous commit
    private boolean syncCommit = true;
    // Enable status port
    private boolean enableStatusPort = false;
    // Log level
    private LogLevel logLevel = LogLevel.INFO;

    // The logger object
    private Logger logger;
    // If enabled, status port
    protected StatusPort statusPort = null;
    // The manager for the status port and logging
    private LogStatusManager logStatusManager;

    /**
     * Cached by typecheck(). Each field is null when the command schema lacks it, and processTuple
     * treats a null field the same as a null value.
     */
    private Schema.Field topicField;
    private Schema.Field partitionField;
    private Schema.Field offsetField;

    /**
     * The constructor.
     */
    public KafkaConsumerCommit() {
        // Set the logger
        logger = getLogger();

        // Input and output port hints
        setPortHints(1, 0);
        // Set the display names
        setDisplayName(DISPLAY_NAME);
        // The port hints show one input and no output. The optional status port is added by
        // getPortCounts when it is enabled.
        setShortDisplayName(SHORT_DISPLAY_NAME);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        // Designer Icons
        switch (iconType) {
        // Any other icon kind falls through to the null return.
        case CANVAS_OVERLAY_ICON:
            return this.getClass().getResource("Kafka_48x48.png");
        case PALETTE_ICON_LARGE:
            return this.getClass().getResource("Kafka_32x32.png");
        case PALETTE_ICON_SMALL:
            return this.getClass().getResource("Kafka_16x16.png");
        default:
            break;
        }
        return null;
    }

    /**
     * The output count must agree with typecheck(), which sets the schema for output port 0 only
     * when the status port is enabled.
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        int inputPorts = 1;
        int outPorts = 0;
        if (getEnableStatusPort()) {
            outPorts += 1;
        }
        return new PortCounts(inputPorts, outPorts);
    }

    /**
     * An empty mainName gives an unnamed schema. typecheck() passes "" so the schema is used only
     * as a validation template.
     */
    private Schema createControlSchema(String mainName) {
        return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "",
                "If the topic is empty or null, or the partition is null or less than 0, or the offset is "
                   + "null or less than 0 then a default commit all at current offset operation will be done.  "
                   + "All fields must be specific for a granular commit to be completed.",
                new Schema.Field[] {
               new Schema.Field("topic", "The topic to commit", CompleteDataType.forString()),
               new Schema.Field("partition", "The partition to commit", CompleteDataType.forInt()),
               new Schema.Field("offset", "The committed offset should always be the offset of the next message "
                       + "that your application will read. Thus, when calling commit you should add one to the "
                       + "offset of the last message processed.", CompleteDataType.forLong())
            });
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] {createControlSchema(mainName)};
    }

    /**
     * At least one of linkedConsumer or linkedConsumerField must be set. Both may be set, and at
     * runtime a non-empty field value takes precedence.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Verify there is a value in either the linked consumer or a field with the name of the consumer in it
        if (Util.isEmpty(getLinkedConsumerField()) && Util.isEmpty(getLinkedConsumer())) {
            throw new PropertyTypecheckException(this, "linkedConsumer",
                    "The linked consumer adapter name or linked consumer field name needs to have a value.");
        }
        if (! Util.isEmpty(getLinkedConsumerField())) {
            // getField can throw TupleException. That is reported the same way as a missing or
            // non-string field.
            try {
                if (! getInputSchema(CONTROL_INPUT_PORT).hasField(getLinkedConsumerField())
                || ! getInputSchema(CONTROL_INPUT_PORT).getField(getLinkedConsumerField()).getDataType().equals(DataType.STRING)) {
                    // The field isn't there or it's not a string
                    throw new PropertyTypecheckException(this, "linkedConsumerField",
                            "The linked consumer field name must exist in the input tuple and be of type "
                                    + DataType.STRING);
                }
            } catch (TupleException e) {
                throw new PropertyTypecheckException(this, "linkedConsumerField",
                        "The linked consumer field name must exist in the input tuple and be of type "
                                + DataType.STRING);
            }
        }

        // Make the status port if it's enabled
        if (getEnableStatusPort()) {
            // The status port is created here, before init(), so that init() can hand it to the
            // LogStatusManager. When the port is disabled it stays null.
            Schema commandSchema = getInputSchema(CONTROL_INPUT_PORT);
            statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(), commandSchema, true, false);
            setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
        }

        // Verify the schema of the command port
        Schema commandSchema = getInputSchema(CONTROL_INPUT_PORT);
        try {
            // Checks the command port against the control schema template for the names topic,
            // partition and offset.
            AdapterUtil.validateSchema(this,
                    createControlSchema(""),
                    commandSchema,
                    true, CONTROL_INPUT_PORT, "Command Port",
                    new HashSet<>(Arrays.asList(new String[] {"topic", "partition", "offset"})), false, null);
            // Each of the three fields is optional in the input. A missing one leaves its cached
            // field null.
            topicField = commandSchema.hasField("topic") ? commandSchema.getField("topic") : null;
            partitionField = commandSchema.hasField("partition") ? commandSchema.getField("partition") : null;
            offsetField = commandSchema.hasField("offset") ? commandSchema.getField("offset") : null;
        } catch (TupleException e) {
            throw new TypecheckException("Error typechecking control input port: " + e.getMessage(), e);
        }

    }

    @Override
    public void init() throws StreamBaseException {
        super.init();

        // Replaces the constructor's logger with one at the configured log level.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        // processTuple and the commit callback both use this manager, so neither may run before
        // init().
        logStatusManager = new LogStatusManager(logger, statusPort, true);
    }

    /**
     * The configured name is resolved as a sibling: this operator's parent path plus
     * linkedConsumer. getInstance throws when nothing is registered under that path, so a bad name
     * fails resume() instead of the first tuple.
     */
    @Override
    public void resume() throws Exception {
        // Look up the consumer with the given name early so we return an error immediately if it's not valid
        if (! Util.isEmpty(getLinkedConsumer())) {
            KafkaConsumerSharedObject.getSharedObject(this).getInstance(getPath().getParent().
                    childPath(getLinkedConsumer()).toString());
        }
    }

    /**
     * A name read from linkedConsumerField is looked up exactly as given, with no parent path
     * prefixed. An empty string or null value counts as no name.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Get the name of the linked consumer
        String consumerName = Util.isEmpty(getLinkedConsumerField()) ? "" :
            tuple.isNull(getLinkedConsumerField()) ? "" :
                tuple.getString(getLinkedConsumerField());
        // Get the topic
        String topic = topicField != null && !tuple.isNull(topicField)
                && ! Util.isEmpty(tuple.getString(topicField))
                ? tuple.getString(topicField) : null;
        // -1 marks a partition or offset that is absent. A negative value read from the tuple is
        // treated as absent as well.
        int partition = (partitionField != null && ! tuple.isNull(partitionField)) ?
                tuple.getInt(partitionField) : -1;
        long offset = offsetField != null && !tuple.isNull(offsetField) ? tuple.getLong(offsetField) : -1;

        // Get the consumer to do the commit for
        KafkaConsumer consumer = Util.isEmpty(consumerName) ? null :
            KafkaConsumerSharedObject.getSharedObject(this).getInstance(consumerName);
        // getInstance throws for unknown names, so consumer is null here only when the tuple
        // supplied no name. In that case the configured sibling is tried.
        if (consumer == null && ! Util.isEmpty(getLinkedConsumer()))
            consumer = KafkaConsumerSharedObject.getSharedObject(this).getInstance(getPath().getParent().
                    childPath(getLinkedConsumer()).toString());
        // With no consumer from either source, an error status is sent and nothing is committed.
        if (consumer == null) {
            // Output error
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Commit", consumerName,
                    "Commit error for topic-partition [" + topic + "-" + partition +
                    "] with offset [" + offset + "] no linked consumer given",
                    tuple);
            return;
        }

        Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata = null;
        // A per-partition commit needs all three values valid, and offset 0 is allowed. For
        // example, after processing offset 100 of topic "t" partition 2, send offset 101, the next
        // message to read.
        if ((topic != null) && (partition >= 0) && (offset >= 0)) {
            offsetAndMetadata = new HashMap<>();
            offsetAndMetadata.put(new TopicPartition(topic, partition), new OffsetAndMetadata(offset));
        }
        else if (topic != null || partition != -1 || offset != -1) {
            // Warn of the odd case of one or two missing, and will go default commit all at current offset
            logger.warn(String.format("At least one of the required fields to commit is null: topic = %s, partition = %s, offset = %s.",
                    topic,
                    partition == -1 ? "null" : partition,
                    offset == -1 ? "null" : offset));
        }
        // In sync mode the status goes out only after commitSync returns.
        if (getSyncCommit()) {
            if (offsetAndMetadata == null) {
                consumer.commitSync();
                // The commit-all path has no offsets to report, so the status key is empty.
                getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, "Commit", "",
                        "Commit complete", tuple);
            }
            else {
                consumer.commitSync(offsetAndMetadata);
                outputCommitCompleteStatusForOffsets(offsetAndMetadata, tuple);
            }
        }
        else {
            // In async mode processTuple returns before the commit finishes. The status comes
            // later from the callback.
            if (offsetAndMetadata == null) {
                consumer.commitAsync(new KafkaConsumerCommitCallback(tuple));
            }
            else {
                consumer.commitAsync(offsetAndMetadata, new KafkaConsumerCommitCallback(tuple));
            }
        }

    }

    /**
     * Callback for async commits.
     */
    class KafkaConsumerCommitCallback implements OffsetCommitCallback {
        /**
         * The input tuple is held so that the status sent from the callback can carry it.
         */
        private Tuple tuple;

        /**
         * The constructor.
         *
         * @param tuple input tuple
         */
        public KafkaConsumerCommitCallback(Tuple tuple) {
            this.tuple = tuple;
        }

        @Override
        public void onComplete(Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata, Exception e) {
            // On failure, one error status is sent per topic-partition in the callback's map, each
            // with the exception message.
            if (e != null) {
                // Output error
                for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : offsetAndMetadata.entrySet()) {
                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Commit",
                            entry.getKey().topic() + "-" + entry.getKey().partition(),
                            "Commit error for topic-partition [" + entry.getKey().topic() + "-" + entry.getKey().partition() +
                            "] with offset [" + entry.getValue().offset() + "]: " + e.getMessage(),
                            e, tuple);
                }
            }
            else
                outputCommitCompleteStatusForOffsets(offsetAndMetadata, tuple);
        }
    }

    /**
     * Output the commit complete status for the offsets handed
     *
     * @param offsetAndMetadata offsets committed
     * @param tuple the tuple for the status
     */
    private void outputCommitCompleteStatusForOffsets(Map<TopicPartition, OffsetAndMetadata> offsetAndMetadata,
            Tuple tuple) {
        // Sends one status per committed topic-partition. An empty map sends nothing.
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : offsetAndMetadata.entrySet()) {
            getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.DEBUG, "Commit",
                    entry.getKey().topic() + "-" + entry.getKey().partition(),
                    "Commit complete for topic-partition [" + entry.getKey().topic() + "-" + entry.getKey().partition() +
                    "] with offset [" + entry.getValue().offset() + "]",
                    tuple);
        }

    }

    /**
     * @return The Linked Consumer.
     */
    public String getLinkedConsumer() {
        return linkedConsumer;
    }

    /**
     * @param linkedConsumer The Linked Consumer to set.
     */
    public void setLinkedConsumer(String linkedConsumer) {
        this.linkedConsumer = linkedConsumer;
    }

    /**
     * @return The Linked Consumer Field.
     */
    public String getLinkedConsumerField() {
        return linkedConsumerField;
    }

    /**
     * @param linkedConsumerField The Linked Consumer Field to set.
     */
    public void setLinkedConsumerField(String linkedConsumerField) {
        this.linkedConsumerField = linkedConsumerField;
    }

    /**
     * @return The "Synchronous Commit"
     */
    public boolean getSyncCommit() {
        return syncCommit;
    }

    /**
     * @param syncCommit The Synchronous Commit to set.
     */
    public void setSyncCommit(boolean syncCommit) {
        this.syncCommit = syncCommit;
    }


    /**
     * @return "Enable Status Port"
     */
    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }

    /**
     * @param enableStatusPort The "Enable Status Port" to set.
     */
    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }

    /**
     * @return The "Log Level"
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * @param level The "Log Level" to set.
     */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    /**
     * @return the Log and Status manager
     */
    public LogStatusManager getLogStatusManager() {
        return logStatusManager;
    }

}
