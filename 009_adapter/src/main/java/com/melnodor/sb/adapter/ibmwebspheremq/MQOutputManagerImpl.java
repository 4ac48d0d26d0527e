package com.melnodor.sb.adapter.ibmwebspheremq;

import com.ibm.mq.MQDestination;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ibmwebspheremq.schema.MetadataSchemaHelper;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Runs two loops: run() keeps the connection to the queue manager alive, and TupleProcessor sends
 * buffered tuples. Both loops read and write queueManager and queue, and the sender resets them
 * when a send fails with a lost-connection code.
 */
public class MQOutputManagerImpl implements MQOutputManager, Runnable {

    private boolean useTopics;

    private volatile MQQueue queue;
    private volatile MQQueueManager queueManager;

    private Schema.Field topicField = null;
    private String topicFieldName = null;
    private String defaultTopic;

    /**
     * This map and activeTopicsByTopic are filled and cleared together. Name to topic reuses open
     * topic handles; topic to name is only used to name the destination in log messages.
     */
    private final Map<String, MQTopic> activeTopicsByName = new HashMap<String, MQTopic>();
    private final Map<MQTopic, String> activeTopicsByTopic = new HashMap<MQTopic, String>();

    /**
     * This is the buffer between processTuple and the sender, and also the monitor for wait/notify
     * with both the sender and the connection loop.
     */
    private final List<Tuple> tuplesToSend = new LinkedList<Tuple>();

    private final TupleProcessor tupleProcessor;

    private IBMWebSphereMQOutput adapter = null;
    private Logger logger = null;

    public MQOutputManagerImpl(IBMWebSphereMQOutput adapter, Logger logger, boolean useTopics,
            String defaultTopic, Schema.Field topicField) {
        this.adapter = adapter;
        this.logger = logger;
        this.useTopics = useTopics;
        this.defaultTopic = defaultTopic;
        this.topicField = topicField;
        if (topicField != null) {
            this.topicFieldName = topicField.getName();
        }

        // The background sender thread is only started when tuples are queued while the connection
        // is down. Otherwise processTuple runs one sending pass on the caller's thread.
        this.tupleProcessor = new TupleProcessor();
        if (adapter.isQueueWhenConnectionDown()) {
            Thread t = new Thread(tupleProcessor, "MQOutputTupleProcessor");
            t.start();
        }
    }

    @Override
    public void processTuple(int port, Tuple tuple) throws StreamBaseException {

        synchronized (tuplesToSend) {
            tuplesToSend.add(tuple);
            // Notify only on the empty to non-empty transition, because the sender waits only when
            // the list is empty or there is no connection. A restored connection is signalled
            // separately in run().
            if (tuplesToSend.size() == 1) {
                tuplesToSend.notify();
            }
        }

        // If we're not buffering messages and sending them by a background thread,
        // execute the run() method here.
        if (!adapter.isQueueWhenConnectionDown()) {
            // setRunOnce clears shouldRun, so the inline run() takes exactly one pass and returns.
            tupleProcessor.setRunOnce();
            tupleProcessor.run();
        }
    }

    /**
     * Sends queued tuples to the MQ destination, either once or continuously in a background thread.
     */
    private class TupleProcessor implements Runnable {

        /**
         * These are volatile because stop() and setRunOnce() are called from threads other than
         * the one looping.
         */
        private volatile boolean shouldRun = true;
        private volatile boolean runOnce = false;

        private void stop() {
            shouldRun = false;
        }

        private void setRunOnce() {
            runOnce = true;
            shouldRun = false;
        }

        @Override
        public void run() {

            // Loop constantly sending messages while we're not shutting down/restarting
            while (shouldRun || runOnce) {
                // Cleared at the start of each pass, so a run-once call exits after this pass.
                runOnce = false;
                MQQueueManager queueManagerCopy = null;
                MQDestination destination = null;
                Tuple tuple = null;

                try {

                    // See if we have any messages to send.
                    // If (we're going to be buffering messages when the connection is down
                    // && there is no connection)
                    // OR if we don't have any messages to process,
                    // then wait for a notification
                    synchronized (tuplesToSend) {
                        // Snapshot the manager under the lock so the whole pass uses one
                        // connection, even if run() or a failure handler replaces or nulls the
                        // field meanwhile.
                        queueManagerCopy = queueManager;
                        // Without queueing, a missing connection does not wait here.
                        // getDestination returns null and the tuple is rejected as "connection is
                        // down" further on. As in run(), queue mode is connected only once the
                        // queue is open too: run() sets the manager before it opens the queue.
                        if ((adapter.isQueueWhenConnectionDown()
                                && (queueManagerCopy == null || (!useTopics && queue == null)))
                                || tuplesToSend.isEmpty()) {
                            try {
                                // The one-second timeout lets the loop see stop() even when no
                                // notify arrives.
                                tuplesToSend.wait(1000);
                            } catch (InterruptedException e) {
                                ;
                            }
                            continue;
                        }

                        // The tuple leaves the buffer before sending. Only reason codes 2009 and
                        // 2019 with queueing enabled put it back; every other failure drops it
                        // after reporting.
                        tuple = tuplesToSend.remove(0);
                        // This may throw when no topic name is available; the generic Exception
                        // handler rejects the tuple with that message.
                        destination = getDestination(tuple, queueManagerCopy);

                    }

                    // If we aren't shutting down
                    if (!adapter.isShutdown()) {

                        // Create the message we will send
                        MQMessage mqMessage = new MQMessage();

                        // Header fields are set in MetadataSchemaHelper

                        // Check to make sure all incoming fields map to a top-level field
                        boolean rejected = false;
                        // The metadata field and the topic field are not counted. Exactly one
                        // other top-level field must be non-null to carry the payload.
                        List<String> nonNullFieldNames = new LinkedList<String>();
                        Schema schema = tuple.getSchema();
                        for (Schema.Field field : schema.getFields()) {
                            if (!tuple.isNull(field)) {
                                String fieldName = field.getName();
                                if (adapter.getMetadataFieldName() != null
                                        && fieldName.equals(adapter.getMetadataFieldName())) {

                                    // We handle this in the metadata handling code below, so that
                                    // MetadataSchemaHelper can deal with the Metadata stuff

                                } else if (topicField != null && fieldName.equals(topicFieldName)) {
                                    // In topic mode the topic field only chooses the destination
                                    // in getDestination, so its value is not a payload.
                                    if (useTopics) {
                                        // Field contains a value, but the topic name is not to be
                                        // output in a tuple field

                                        // Already handled in getDestination
                                    } else {
                                        adapter.reportUserInputRejected(
                                                tuple,
                                                String.format(
                                                        "The topic field '%s' must be null when not using topics",
                                                        fieldName), null);
                                        rejected = true;
                                    }

                                } else {
                                    nonNullFieldNames.add(field.getName());
                                }

                            }
                        }

                        if (rejected) {
                            // skip rest of stuff in try block
                        } else if (nonNullFieldNames.size() != 1) {
                            String msg = null;
                            // A single-field schema gets a plainer message, since its only field
                            // was null.
                            if (schema.getFieldCount() == 1) {
                                msg = String.format("Input tuple field '%s' may not be null",
                                        schema.getField(0).getName());
                            } else {
                                msg = String
                                        .format("Exactly one top-level field in the input tuple must be non-null (found %d: %s)",
                                                nonNullFieldNames.size(), Util.join(", ",
                                                        nonNullFieldNames));
                            }
                            adapter.reportUserInputRejected(tuple, msg, null);
                        } else {

                            // Retrieve the payload from the appropriate field
                            String payload = null;
                            // assert: by now, we know that exactly one top-level
                            // field is non-null
                            if (adapter.getRawPayloadField() != null
                                    && !tuple.isNull(adapter.getRawPayloadField())) {
                                // Use this field as the raw XML payload
                                payload = tuple.getString(adapter.getRawPayloadField());

                            } else {
                                // The raw payload field takes precedence. Otherwise the first
                                // non-null XML payload field in the adapter's order is used.
                                for (Schema.Field field : adapter.getXmlPayloadFields()) {
                                    if (!tuple.isNull(field)) {
                                        // Use the XMLMessageBuilder to generate the payload
                                        if (adapter.isGenerateXML()) {
                                            payload = adapter.getXmlMessageBuilder().buildXML(
                                                    tuple, field);
                                        } else {
                                            // Caught by the generic Exception handler below, which
                                            // rejects the tuple with this message.
                                            throw new Exception(
                                                    String.format(
                                                            "The 'Generate XML from Tuple Fields' property must"
                                                                    + " be set to create an XML payload from the '%s' input tuple field",
                                                            field.getName()));
                                        }
                                        break;
                                    }
                                }
                            }

                            // Reached when the single non-null field is neither the raw payload
                            // field nor an XML payload field.
                            if (payload == null) {
                                String msg = String.format("No payload provided in input tuple");

                                adapter.reportUserInputRejected(tuple, msg, null);
                            } else {
                                // destination is null whenever the snapshot showed no connection.
                                if ((destination != null) && (queueManagerCopy != null)) {
                                    // Set the reply-to queue information in the message
                                    mqMessage.replyToQueueManagerName = adapter
                                            .getReplyToQueueManagerName();
                                    mqMessage.replyToQueueName = adapter.getReplyToQueueName();

                                    // Create options for putting a message
                                    MQPutMessageOptions putMessageOptions = new MQPutMessageOptions();

                                    // If the Metadata field is configured and is non-null in the
                                    // input tuple,
                                    // then populate the metadata values to the headers
                                    if (adapter.getMetadataField() != null
                                            && !tuple.isNull(adapter.getMetadataField().getName())) {
                                        Tuple metadata = tuple.getTuple(adapter.getMetadataField());
                                        MetadataSchemaHelper.populateMessage(metadata, mqMessage);

                                        if (MetadataSchemaHelper.hasIdentityContext(metadata)) {
                                            logger.info("Setting MQConstants.MQPMO_SET_IDENTITY_CONTEXT");
                                            // This uses = rather than |=, so it replaces the
                                            // options set so far. The async flag below is OR-ed on
                                            // top, so both can apply.
                                            putMessageOptions.options = 1024; // MQPMO_SET_IDENTITY_CONTEXT
                                        }
                                    }

                                    if (adapter.isPutMessagesAsynchronously()) {
                                        // Set the asynch-put option (MQPMO_ASYNC_RESPONSE)
                                        putMessageOptions.options |= 0x10000;
                                    }

                                    if (logger.isTraceEnabled()) {
                                        logger.trace(String
                                                .format("Sending message to %s '%s': '%s'",
                                                        useTopics ? "topic" : "queue",
                                                        useTopics ? activeTopicsByTopic
                                                                .get(destination) : destination
                                                                .getName().trim(), payload));

                                    }

                                    // Read after populateMessage, so metadata can change the
                                    // character set. For 1200 the payload is encoded with the
                                    // adapter's Unicode charset and written byte by byte instead
                                    // of with writeString.
                                    int characterSet = mqMessage.characterSet;

                                    if (characterSet != IBMWebSphereMQOutput.MQ_CHARACTER_SET_UNICODE) {
                                        mqMessage.writeString(payload);

                                    } else {
                                        byte[] bytes = payload
                                                .getBytes(adapter.getUnicodeCharset().name());
                                        for (byte b : bytes) {
                                            mqMessage.writeByte(b);
                                        }
                                    }

                                    // Put the message on the destination
                                    destination.put(mqMessage, putMessageOptions);

                                    // committing the put()
                                    queueManagerCopy.commit();
                                    // The publish status is only emitted after commit, and only
                                    // for synchronous puts.
                                    if (!adapter.isPutMessagesAsynchronously()
                                            && adapter.isSendPublishAcknowledgement()) {
                                        // Emit an On-Publish status tuple
                                        final String message = String.format(
                                                "MQ message published to queue '%s'",
                                                adapter.getQueueName());
                                        adapter.getStatusPort().onStatus(StatusPort.StatusType.Message,
                                                tuple.toString(true),
                                                StatusPort.ACTION_PUBLISHED, message, tuple);
                                    }

                                } else {
                                    adapter.reportUserInputRejected(
                                            tuple,
                                            "Connection to IBM WebSphere MQ server is down",
                                            null);
                                }

                            } // Had One Non-Null Top Level Field

                        } // !rejected

                    } // not shutting down

                } catch (IOException e) {
                    // An error writing the data to the MQ message.
                    adapter.logError(e);
                } catch (MQException e) {
                    // An error sending the message. Might need to attempt reconnection.
                    if (adapter.isDebugging()) {
                        String destinationName = useTopics ? activeTopicsByTopic.get(destination)
                                : adapter.getQueueName();
                        String errMsg = String.format("Error sending message to %s '%s': %s",
                                getDestinationType(), destinationName, e.getMessage());

                        logger.warn(errMsg, logger.isDebugEnabled() ? e : null);
                    }

                    // With a warning the put went through, so the tuple is reported as accepted
                    // and not resent.
                    switch (e.completionCode) {
                    case 1: // MQCC_WARNING
                        String msg = e.getMessage();
                        final String message = String.format("User input accepted with warning: %s",
                                msg);
                        adapter.getStatusPort().onStatus(StatusPort.StatusType.UserInput, tuple.toString(true),
                                StatusPort.ACTION_ACCEPTED_WITH_WARNING, message, tuple);
                        logger.warn(message);
                        break;

                    case 2: { // MQCC_FAILED
                        // Error conditions that indicate a lost connection.
                        // We should reset the queueManager

                        if (e.reasonCode == 2019
                                || e.reasonCode == 2162
                                || e.reasonCode == 2018
                                || e.reasonCode == 2059
                                || e.reasonCode == 2009
                                || e.reasonCode == 2538
                        ) {
                            synchronized (tuplesToSend) {
                                // Only reset if run() has not already installed a new connection.
                                if (queueManager == queueManagerCopy) {
                                    queueManager = null;
                                    queue = null;
                                }
                                activeTopicsByName.clear();
                                activeTopicsByTopic.clear();
                            }
                        }

                        // Handle the specific reason code
                        switch (e.reasonCode) {
                        case 2009:
                        case 2019:
                            if (adapter.isQueueWhenConnectionDown()) {
                                adapter.reportUserInputFailedWillRetry(tuple,
                                        "Connection to IBM WebSphere MQ server is down, will retry when connection restored", e);
                                // Putting the tuple back at the head keeps send order. With
                                // queueManager null, the sender then waits until run() reconnects.
                                synchronized (tuplesToSend) {
                                    tuplesToSend.add(0, tuple); // Restore tuple to head of list
                                }
                            } else {
                                adapter.reportUserInputRejected(tuple,
                                        "Connection to IBM WebSphere MQ server is down", e);
                            }
                            break;
                        case 2053: // MQRC_Q_FULL
                            adapter.reportUserInputRejected(tuple, "Queue Full", e);
                            break;
                        default:
                            adapter.reportUserInputRejected(tuple, e.toString(), e);
                            break;
                        }

                        break;
                    }
                    default:
                        adapter.reportUserInputRejected(tuple, e.toString(), e);
                        break;
                    } // switch completionCode
                } catch (Exception e) {
                    // Since there's nothing we can do to fix it, and really nothing that went wrong
                    // in the MQ Server, don't log the error message. Instead, just reject the
                    // tuple.
                    String msg = e.getMessage();
                    adapter.reportUserInputRejected(tuple, msg, e);
                } catch (Throwable t) {
                    // Catching Throwable keeps the sending loop alive after unexpected errors.
                    t.printStackTrace();
                }
            }
        }
    }

    private String getDestinationType() {
        return useTopics ? "topic" : "queue";
    }

    /**
     * Returns null when there is no connection. In queue mode it returns the current queue field.
     * In topic mode it opens each topic name once and caches the handle.
     */
    private MQDestination getDestination(Tuple tuple, MQQueueManager queueManager) throws Exception {
        if (queueManager == null) {
            return null;
        }

        MQDestination destination = queue;
        if (useTopics) {
            String topicName = null;
            if (topicField != null && !tuple.isNull(topicField)) {
                topicName = tuple.getString(topicField);
            }

            // A null or empty topic in the tuple falls back to the default topic. If both are
            // empty, the tuple cannot be routed.
            if (Util.isEmpty(topicName)) {
                topicName = defaultTopic;
                if (Util.isEmpty(topicName)) {
                    throw new Exception(
                            "No topic is available in either the input tuple or Default Topic property");
                }
            }
            destination = activeTopicsByName.get(topicName);
            if (destination == null) {
                // 2 = MQTOPIC_OPEN_AS_PUBLICATION, 16 = MQOO_OUTPUT
                MQTopic topic = queueManager.accessTopic(topicName, null, 2, 16);
                activeTopicsByName.put(topicName, topic);
                activeTopicsByTopic.put(topic, topicName);
                destination = topic;
            }
        }
        return destination;
    }

    /**
     * The <code>run()</code> method here tests the connection to the server. As long as the
     * connection isn't up, it keeps trying to connect.
     */
    @Override
    public void run() {

        if (logger.isDebugEnabled()) {
            logger.debug("Entering run method");
        }

        final String connectionInfo = new IBMWebSphereMQInput.ConnectionInfo(adapter.isBindingsMode(),
                adapter.getHostName(), adapter.getPortNumber(), adapter.getUserID(),
                adapter.getChannel(), adapter.getQueueManagerName(), adapter.getQueueName()).toString();

        // first time here, sends a "up" or "down" message to the status port
        boolean connectionUp = false;
        boolean firstConnectAttempt = true;
        int queueOpenOptions;
        int baseQueueOpenOptions;

        // Disable MQ exception auto-logging
        MQException.log = null;

        queueOpenOptions = 8240; // MQOO_OUTPUT | MQOO_INQUIRE | MQOO_FAIL_IF_QUIESCING
        baseQueueOpenOptions = 32; // MQOO_INQUIRE
        if (adapter.isSetIdentityContext()) {
            queueOpenOptions |= 0x400; // MQOO_SET_IDENTITY_CONTEXT
        }

        MQQueue baseQueue = null;
        // Loop checking the connection until the adapter shuts down
        while (!adapter.isShuttingDown()
                && (adapter.isDebugging() || adapter.shouldRun())) {
            try {
                // In topic mode only the manager is needed; topics are opened lazily per tuple.
                if (queueManager == null || (!useTopics && queue == null)) {

                    // Create the queue manager
                    if (queueManager == null) {
                        // A new manager makes any queue handle from the old one unusable.
                        queue = null;
                        MQQueueManager newQueueManager = createQueueManager(adapter.isBindingsMode(),
                                adapter.getHostName(), adapter.getPortNumber(),
                                adapter.getChannel(), adapter.getUserID(), adapter.getPassword(),
                                adapter.getSslCipherSuite(), adapter.getQueueManagerName());
                        synchronized (tuplesToSend) {
                            queueManager = newQueueManager;
                        }
                    }

                    // Access the queue
                    if (!useTopics && queue == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Accessing queue '%s' with options '%d'",
                                    adapter.getQueueName(), queueOpenOptions));
                        }
                        queue = queueManager.accessQueue(adapter.getQueueName(), queueOpenOptions);

                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Queue '%s' is of type '%d'",
                                    adapter.getQueueName(), queue.getQueueType()));
                        }

                        // The depth probe below needs a real queue, so a non-alias queue is its
                        // own base queue.
                        if (queue.getQueueType() != 3) { // not MQQT_ALIAS

                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Queue '%s' is not an alias queue",
                                        adapter.getQueueName()));
                            }

                            // If it's not an Alias queue, there must still be a connection
                            baseQueue = queue;
                        } else if (adapter.isQuickConnectionDownDetection()) {
                            // If it is an Alias queue, try opening the base queue
                            final String baseQueueName = queue.getAttributeString(
                                    2002, 1000).trim(); // base object name

                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format(
                                        "Queue '%s' is an alias queue. Base queue name: '%s'",
                                        adapter.getQueueName(), baseQueueName));

                            }

                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format(
                                            "Accessing base queue '%s' with options '%d'",
                                            baseQueueName, baseQueueOpenOptions));
                                }
                                // If this fails, only a warning is logged and baseQueue is cleared.
                                baseQueue = queueManager.accessQueue(baseQueueName,
                                        baseQueueOpenOptions);

                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Base queue '%s' is of type '%d'",
                                            baseQueueName, baseQueue.getQueueType()));
                                }

                            } catch (MQException ex) {
                                logger.warn(String.format("Error accessing base queue '%s': %s",
                                        baseQueueName, ex.getMessage()), ex);
                                baseQueue = null;
                            }
                        }
                    }

                    // Wake the tuple processor now that the connection is up
                    synchronized (tuplesToSend) {
                        // Wake a sender that is waiting for a connection with tuples already
                        // buffered.
                        tuplesToSend.notify();
                    }

                    // Declare we are connected
                    connectionUp = true;
                    firstConnectAttempt = false;

                    final String message = String.format("Connection to is up %s", connectionInfo);
                    logger.info(message);
                    adapter.getStatusPort().onStatus(StatusPort.StatusType.Connection,
                            connectionInfo.toString(), StatusPort.ACTION_CONNECTION_UP, message);
                }

                if (adapter.isQuickConnectionDownDetection() && baseQueue != null
                        && baseQueue.getQueueType() != 6) { // not MQQT_REMOTE
                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format("Reading queue depth of base queue"));
                    }
                    // doing something to force an error if we've lost our connection to the
                    // QueueManager
                    baseQueue.getCurrentDepth();
                }

            } catch (MQException e) {
                // Report any connection errors
                if (adapter.isDebugging() || logger.isDebugEnabled()) {
                    final String msg = String.format("Error connecting to %s: %s",
                            connectionInfo.toString(), e.getMessage());
                    logger.warn(msg, e);
                }

                // Declare we are not connected only if connection was up before
                // or it's the first time we're trying to connect
                // and we're not shutting down/restarting the adapter

                if (!adapter.isShuttingDown() && (connectionUp || firstConnectAttempt)) {

                    // Add warning
                    final String message = String.format("Connection is down to %s (%d): %s",
                            connectionInfo, e.reasonCode,
                            e.getMessage().replaceAll("[\\r\\n]+", ", "));
                    logger.warn(message, logger.isDebugEnabled() ? e : null);

                    adapter.getStatusPort().onStatus(StatusPort.StatusType.Connection,
                            connectionInfo.toString(), StatusPort.ACTION_CONNECTION_DOWN, message);
                }
                firstConnectAttempt = false;

                // Error conditions that indicate a lost connection.
                // We should reset the queueManager
                if ((e.completionCode == 2)
                        && (e.reasonCode == 2019
                                || e.reasonCode == 2162
                                || e.reasonCode == 2018
                                || e.reasonCode == 2009
                                || e.reasonCode == 2059
                                || e.reasonCode == 2538
                        )) {
                    queueManager = null;
                    connectionUp = false;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                // The interval is in seconds, for example 5 gives 5000 ms. It paces both reconnect
                // attempts and the depth probe.
                Thread.sleep(adapter.getReconnectInterval() * 1000);
            } catch (InterruptedException e) {
                ;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Leaving run method");
        }

    }

    /**
     * MQEnvironment fields are process-wide statics. The class-level lock keeps one caller's
     * settings from being overwritten by another's before the manager is constructed.
     */
    public static synchronized MQQueueManager createQueueManager(boolean bindingsMode, String hostName,
            int port, String channel, String userID, String password, String sslCipherSuite,
            String queueManagerName) throws MQException {
        // Bindings mode connects locally, so host, port and channel are cleared. An empty cipher
        // suite becomes null.
        MQEnvironment.hostname = bindingsMode ? null : hostName;
        MQEnvironment.port = bindingsMode ? 0 : port;
        MQEnvironment.channel = bindingsMode ? null : channel;
        MQEnvironment.userID = userID;
        MQEnvironment.password = password;
        MQEnvironment.sslCipherSuite = Util.isEmpty(sslCipherSuite) ? null : sslCipherSuite;

        return new MQQueueManager(queueManagerName);
    }

    /**
     * Closes the queue manager and queue associated with this manager instance.
     */
    @Override
    public void shutdown() {

        if (logger.isInfoEnabled()) {
            logger.info("Shutting down");
        }

        // This only sets a flag. A waiting sender exits within about a second, but a pass already
        // under way runs to its end.
        tupleProcessor.stop();

        if (queue != null) {
            try {
                queue.close();
            } catch (Exception ex) {
                adapter.logError(ex);
            }
        }
        if (queueManager != null) {
            try {
                queueManager.disconnect();
            } catch (Exception ex) {
                adapter.logError(ex);
            }
        }
    }

}
