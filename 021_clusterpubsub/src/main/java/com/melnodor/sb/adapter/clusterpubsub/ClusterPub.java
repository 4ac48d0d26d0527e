/*
 * Publishes tuples arriving on input port 0 to a cluster Topic, in one of two modes chosen by
 * flushInterval. In low-latency mode (flushInterval <= 0) processPublish waits out engine
 * throttling and publishes each tuple at once on the caller's thread. Otherwise processPublish
 * collects tuples in publishQueue and hands full batches to bufferQueue, and the registered run()
 * loop takes them, or drains a partial batch once flushInterval passes, and passes them to
 * flush(). The inherited topic field is shared by both threads: createTopic sets it, disconnect
 * clears it, and processPublish and flush check it. init must run before any tuples arrive,
 * because it builds augmentedPayloadSchema and the queues.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.kabira.platform.Transaction;
import com.kabira.platform.swbuiltin.EngineServices;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.IOutputAdapter;
import com.melnodor.sb.adapter.clusterpubsub.schemas.PubCommandSchema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publish to a Cluster topic.
 */
@Deprecated()
public class ClusterPub extends ClusterPubSubBase implements IOutputAdapter, Parameterizable, Runnable {
    /**
     * Input port 1 exists only when the command port is enabled, and output port 1 only when the
     * publish complete port is enabled, as getNumInputPorts and getNumOutputPorts show.
     */
    private static final int PUB_INPUT_PORT = 0;
    private static final int COMMAND_INPUT_PORT = 1;
    private static final int PUBLISH_COMPLETE_OUTPUT_PORT = 1;
    
    public static final int PUBLISH_BUFFER_SIZE_DEFAULT = 100;
    public static final long PUBLISH_INTERVAL_DEFAULT = 250;
    
    public static String ADAPTER_SHORT_NAME = "Cluster Topic Publisher";
    public static String ADAPTER_NAME = "TIBCO StreamBase Cluster Topic Publisher Adapter";
    /**
     * validatePubSchema rejects payload fields with these names, ignoring case.
     */
    private static final String FIELDNAME_ORD = "ordinal";
    private static final String FIELDNAME_REPLAY = "isReplay";

    // Input Parameters
    private long historySize = 10000;
    /**
     * typecheck accepts 0 through 100 inclusive.
     */
    private int historyThresholdPercent = 10;
    /**
     * Capacity of publishQueue and the batch size at which processPublish hands tuples to
     * bufferQueue; twice this value is also the bufferQueue length at which the caller is made to
     * sleep.
     */
    private int bufferSize = PUBLISH_BUFFER_SIZE_DEFAULT;
    /**
     * A value of zero or less selects low-latency mode through isLowLatency.
     */
    private long flushInterval = PUBLISH_INTERVAL_DEFAULT;
    private boolean asynchronousPublish = true;
    private boolean enablePublishCompletePort = false;

    /**
     * Payload schema shifted by two leading fields. createTopic requires the topic's schema to
     * equal it, and processPublish builds every outgoing tuple from it.
     */
    private Schema augmentedPayloadSchema;
    
    /**
     * Stays null in low-latency mode, because init creates it only when batching.
     */
    private BlockingQueue<Tuple> publishQueue;
    /**
     * Unbounded queue of complete batches, filled by processPublish and consumed by run().
     */
    private BlockingQueue<LinkedList<Tuple>> bufferQueue;
    
    @Override
    public int getNumInputPorts() {
        return getEnableCommandPort() ? 2 : 1;
    }

    @Override
    public int getNumOutputPorts() {
        return getEnablePublishCompletePort() ? 2 : 1;
    }

    @Override
    protected String getClusterAdapterName() {
        return ADAPTER_NAME;
    }
    
    @Override
    protected String getClusterAdapterShortName() {
        return ADAPTER_SHORT_NAME;
    }
    
    /**
     * Returns the proposed command input schema under the given name.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] {
                PubCommandSchema.getSchemaWithName(mainName) };
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        
        // Only negative values are rejected, so zero passes.
        if (getHistorySize() < 0) {
            throw new Operator.PropertyTypecheckException(this,
                    "historySize",
                    "History size must be specified");
        }

        if (getHistoryThresholdPercent() < 0 || getHistoryThresholdPercent() > 100) {
            throw new Operator.PropertyTypecheckException(this,
                    "historyThresholdPercent",
                    "History threashold must have a value between 0 and 100");
        }

        validatePubSchema(getInputSchema(PUB_INPUT_PORT));
        
        if (getEnableCommandPort()) {
            AdapterUtil
                    .validateSchema(this,
                                    PubCommandSchema.getSchemaWithName(""),
                                    getInputSchema(COMMAND_INPUT_PORT),
                                    true,
                                    1,
                                    "Control",
                                    null,
                                    false,
                                    null);
        }
        
        // The schema is also rebuilt in init, where it is built regardless of this setting.
        if (getEnablePublishCompletePort()) {
            // The complete port emits tuples in the augmented payload schema.
            augmentedPayloadSchema = constructAugmentedPayloadSchema(getInputSchema(PUB_INPUT_PORT));
            setOutputSchema(PUBLISH_COMPLETE_OUTPUT_PORT, augmentedPayloadSchema);
        }
    }
    
    /**
     * Make sure there are no fields with reserved names.
     * @param pubSchema The schema to check.
     * @throws TypecheckException
     */
    private void validatePubSchema(Schema pubSchema) throws TypecheckException {
        for (Schema.Field f : pubSchema.fields()) {
            if (f.getName().equalsIgnoreCase(FIELDNAME_ORD) || f.getName().equalsIgnoreCase(FIELDNAME_REPLAY)) {
                throw new TypecheckException(new StreamBaseException(
                        String.format("'%s' is a reserved field name and may not be used in the payload", f.getName())));
            }
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();

        // Rebuilt unconditionally because createTopic and processPublish need it even when the
        // complete port is off.
        augmentedPayloadSchema = constructAugmentedPayloadSchema(getInputSchema(PUB_INPUT_PORT));

        if (!isLowLatency()) {
            // Set up the buffering queue
            this.publishQueue = new ArrayBlockingQueue<Tuple>(this.getBufferSize());
            this.bufferQueue = new LinkedBlockingQueue<LinkedList<Tuple>>();
        }
        
        if (!isLowLatency()) {
            // Starts the background loop in run(), which only batching mode needs.
            registerRunnable("Cluster Publisher", this, true);
        }
    }

    @Override
    public void run() {
        while (shouldRun()) {
            try {
                // Wait until the bufferSize is reached or flushInterval time is reached.
                // We are clearing the Queue whether the bufferSize was reached or not.
                LinkedList<Tuple> tuples;
                // Returns a full batch from processPublish, or null after flushInterval ms. For
                // example, with bufferSize 100 and interval 250, if only 40 tuples arrive within
                // 250 ms the poll times out and those 40 are drained below.
                tuples = bufferQueue.poll(getFlushInterval(), TimeUnit.MILLISECONDS);
                    
                // buffer is not full if timeout was reached.
                if (tuples == null) {
                    if (getStatusPort().getLogger().isTraceEnabled()) {
                        getStatusPort().getLogger().trace("Cluster Publisher for topic {} flush interval reached, flushing queue.", getTopicName());
                    }
                    
                    tuples = new LinkedList<Tuple>();
                    // processPublish may be adding tuples at the same time; drainTo takes whatever
                    // is present at that moment.
                    publishQueue.drainTo(tuples);
                } else {
                    if (getStatusPort().getLogger().isTraceEnabled()) {
                        getStatusPort().getLogger().trace("Cluster Publisher for topic {} buffer is full, flushing", getTopicName());
                    }
                }
                
                // A batch taken just as shutdown begins is not published.
                if (shouldRun()) {
                    flush(tuples);
                }
            } catch (InterruptedException e) {
                // When interrupted while still running, only the partial publishQueue is flushed.
                // Full batches still in bufferQueue are picked up on a later pass of the loop.
                if (shouldRun()) { // make sure we aren't shutting down.
                    LinkedList<Tuple> tuples = new LinkedList<Tuple>();
                    publishQueue.drainTo(tuples);
                    if (!tuples.isEmpty()) {
                        flush(tuples);
                    }
                }
            }
        }
    }

    /**
     * Given a list of tuples publish them.
     * @param tuples
     */
    private void flush(final LinkedList<Tuple> tuples) {
        // Does nothing when disconnected or given an empty or null batch, so those tuples are
        // discarded.
        if (topic != null && tuples != null && tuples.size() > 0) {
            // throttle
            try {
                // Polls the engine throttle every 100 ms until it reports Clear or the adapter
                // stops. An interrupt rolls the transaction back, which surfaces as
                // InvocationRunException below, and the batch is then dropped after an error
                // status.
                new Transaction("Cluster Publish Throttle") {
                    @Override
                    protected void run() throws Transaction.Rollback {
                        EngineServices.ThrottleState throttleState = EngineServices.throttle();
                        while (throttleState != EngineServices.ThrottleState.Clear && shouldRun()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                throw new Transaction.Rollback(e);
                            }
                            if (getStatusPort().getLogger().isDebugEnabled()) {
                                getStatusPort().getLogger().debug("Throttling after throttle state returned: {} buffer queue size {}", throttleState, bufferQueue.size());
                            }
                            
                            throttleState = EngineServices.throttle();
                        }
                    }
                }.execute();
            } catch (Transaction.InvocationRunException e) {
                getStatusPort().onStatus(LogLevel.ERROR, e, "Publish Error", "Error", e.getMessage(), "Topic", getTopicName());
                return;
            }
            
            // publish
            final Topic currentTopic = topic;
            if (currentTopic == null) {
                return;
            }
            try {
                Transaction tt = new Transaction("Cluster Publish") {
                    @Override
                    protected void run() throws Transaction.Rollback {
                        try {
                            // The whole batch is published as one array in one transaction. A
                            // StreamBaseException rolls it back, is reported below, and the batch
                            // goes to neither the topic nor the complete port.
                            currentTopic.publish(tuples.toArray(new Tuple[tuples.size()]));
                        } catch (StreamBaseException e) {
                            throw new Transaction.Rollback(e);
                        }
                    }
                };
                tt.execute();
            } catch (Transaction.InvocationRunException e) {
                getStatusPort().onStatus(LogLevel.ERROR, e, "Publish Error", "Error", e.getMessage(), "Topic", getTopicName());
                return;
            }
            
            // Handle the case that the publish complete port is being used.
            if (getEnablePublishCompletePort()) {
                try {
                    // Tuples are echoed only after a successful publish. An exception on one tuple
                    // skips the rest of the batch.
                    for (Tuple tuple : tuples) {
                        sendOutput(PUBLISH_COMPLETE_OUTPUT_PORT, tuple);
                    }
                } catch (StreamBaseException e) {
                    getStatusPort().onStatus(LogLevel.ERROR, e, "Publish Complete Error", "Error", e.getMessage(), "Topic", getTopicName());
                }
            }
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
        // Don't pass tuples if the operator has been suspended.
        if (isSuspended())
            return;
        
        assert Transaction.isActive() : this;
        // Tuples on any other port number are ignored.
        if (inputPort == COMMAND_INPUT_PORT) {
            // commands
            this.processCommand(tuple);
        } else if (inputPort == PUB_INPUT_PORT) {
            this.processPublish(tuple);
        }
    }

    private void processCommand(Tuple tuple) throws StreamBaseException {
        // A null command becomes the empty string and is then handled as an unknown command.
        String cmd = (tuple.isNull("command")) ? "" : tuple.getString("command");

        // Check the command
        if (cmd.equalsIgnoreCase(PubCommandSchema.Commands.CLEAR.toString())) {
            clearCache(tuple);
        } else if (cmd.equalsIgnoreCase(PubCommandSchema.Commands.CONNECT.toString())) {
            connect(tuple);
        } else if (cmd.equalsIgnoreCase(PubCommandSchema.Commands.DISCONNECT.toString())) {
            disconnect();
        } else if (cmd.equalsIgnoreCase(PubCommandSchema.Commands.TOPICDETAILS.toString())) {
            getTopicDetails();
        } else {
            getStatusPort().onStatus("Command Error", "Error", String.format("Unknown command: %s. Valid values are: %s", cmd, PubCommandSchema.Commands.CLEAR.toString().toLowerCase()), "Topic", getTopicName());
        }
    }
    
    @Override 
    protected void createTopic(Tuple commandTuple) throws StreamBaseException {
        // Looks up an existing topic by name, or creates one, using the augmented schema. If the
        // topic's schema differs, topic is reset to null before throwing, so the adapter stays
        // disconnected.
        topic = Topic.getOrCreateTopicByName(getTopicName(), augmentedPayloadSchema);
        
        if (topic.getSchema() == null || !topic.getSchema().equals(augmentedPayloadSchema)) {
            Schema topicSchema = topic.getSchema();
            topic = null;
            throw new InvalidTopicSchemaException("The schema given does not match the topic schema", topicSchema, augmentedPayloadSchema);
        }
        
        // update the properties
        topic.setHistorySize(getHistorySize());
        topic.setHistoryThresholdPercent(getHistoryThresholdPercent());
        topic.setAsynchronousPublish(getAsynchronousPublish());
    }
    
    @Override
    protected void disconnect() {
        // Only drops the reference. Batches still queued are then discarded by flush's null-topic
        // check.
        this.topic = null;
        getStatusPort().onStatus("Disconnected", "Topic", getTopicName());
    }

    private void processPublish(Tuple tuple) throws StreamBaseException {
        try {
            // When not connected, the tuple is dropped with an error status rather than an
            // exception.
            if (topic == null) {
                getStatusPort().onStatus(LogLevel.ERROR, "Publish Error", "Error", "Not connected", "Topic", getTopicName());
                return;
            }
            
            // copy the payload fields after the ordinal and replay fields
            Tuple t = augmentedPayloadSchema.createTuple();
            // Payload field i goes to position i+2. For example, payload fields (a, b) land at
            // positions 2 and 3; positions 0 and 1 are not set here.
            for (int i = 0; i < tuple.getSchema().getFields().length; i++) {
                t.setField(i+2, tuple.getField(i));
            }
            
            if (isLowLatency()) {
                // Throttling happens on the caller's thread inside the transaction already active
                // in processTuple.
                EngineServices.ThrottleState throttleState = EngineServices.throttle();
                while (throttleState != EngineServices.ThrottleState.Clear) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new StreamBaseException(e);
                    }
                    if (getStatusPort().getLogger().isDebugEnabled()) {
                        // no buffer queue exists in low latency mode
                        getStatusPort().getLogger().debug("Throttling after throttle state returned: {} buffer queue size {}", throttleState, bufferQueue == null ? 0 : bufferQueue.size());
                    }
                    
                    throttleState = EngineServices.throttle();
                }
                topic.publish(t);
                
                // Handle the case that the publish complete port is being used.
                if (getEnablePublishCompletePort()) {
                    sendOutput(PUBLISH_COMPLETE_OUTPUT_PORT, t);
                }
            } else {
                // Add to the queue
                publishQueue.put(t);
                // With bufferSize 100, the put that brings the size to 100 moves all 100 tuples
                // into a new batch.
                if (publishQueue.size() >= getBufferSize()) {
                    LinkedList<Tuple> tuples = new LinkedList<Tuple>();
                    publishQueue.drainTo(tuples);
                    bufferQueue.put(tuples);
                    
                   // Throttle to avoid OOM if the dequeue can't keep up with the enqueue
                   boolean logSleep = true;
                   // With bufferSize 100, more than 200 waiting batches make the caller sleep in
                   // 100 ms steps until run() catches up. The debug message is logged once per
                   // wait.
                   while (bufferQueue.size() > getBufferSize() * 2) {
                       if (logSleep) {
                           logSleep = false;
                           if (getStatusPort().getLogger().isDebugEnabled()) {
                               getStatusPort().getLogger().debug("Throttle while buffer is full, buffersize: {}", bufferQueue.size());
                           }
                       }
                       Thread.sleep(100);
                   }
                }
            }
        } catch (Throwable t) {
            // Every failure, including an interrupt during put or sleep, is reported and then
            // rethrown wrapped.
            getStatusPort().onStatus(LogLevel.ERROR, new Exception(t), "Publish Error", "Error", "Could not publish tuple: " + t.toString(), "Topic", getTopicName());
            throw new StreamBaseException(t);
        }
    }
    
    private void clearCache(Tuple tuple) throws StreamBaseException {
        if (topic == null) {
            getStatusPort().onStatus(LogLevel.ERROR, "Clear Cache Error", "Error", "Not connected", "Topic", getTopicName());
            return;
        }
        
        assert Transaction.isActive() : this;
        // Clears history by topic name. Failures are reported as status and not rethrown.
        try {
            History.clearHistory(getTopicName());
            getStatusPort().onStatus("Clear Cache Complete", "Topic", getTopicName());
        } catch (Throwable t) {
            getStatusPort().onStatus(LogLevel.ERROR, new Exception(t), "Clear Cache Error", "Error", "Clear cache failed: " + t.toString(), "Topic", getTopicName());
        }
    }
    
    /**
     * History Size property
     */
    public long getHistorySize() {
        return historySize;
    }
    
    /**
     * Set History Size property
     */
    public void setHistorySize(long val) {
        historySize = val;
    }

    public int getHistoryThresholdPercent() {
        return historyThresholdPercent;
    }

    public void setHistoryThresholdPercent(int historyThresholdPercent) {
        this.historyThresholdPercent = historyThresholdPercent;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    public boolean getAsynchronousPublish() {
        return asynchronousPublish;
    }

    public void setAsynchronousPublish(boolean asynchronousPublish) {
        this.asynchronousPublish = asynchronousPublish;
    }
    
    public boolean getEnablePublishCompletePort() {
        return enablePublishCompletePort;
    }

    public void setEnablePublishCompletePort(boolean enablePublishCompletePort) {
        this.enablePublishCompletePort = enablePublishCompletePort;
    }
    
    protected boolean isLowLatency() {
        // For example, a flushInterval of 0 or -5 gives low latency, and 250 gives batching. init
        // and processPublish both read this flag, so they agree only while the property is
        // unchanged after init.
        return getFlushInterval() <= 0;
    }
}
