/*
 * Binds one JMS session and destination to an adapter operator, either publishing tuples as JMS
 * messages or consuming JMS messages as tuples. The constructor takes schemas and cached fields
 * from the owner, can borrow a shared session by ID and registers for connection events.
 * startDestination opens the session when needed, creates an unidentified producer when
 * publishing, and resolves the destination; when consuming, it creates a consumer whose background
 * thread polls, converts and emits messages. Acks and commit or rollback requests from other
 * threads are queued and carried out by that thread on its next loop. Connection loss, close and
 * stopDestination join the thread and release the consumer, producer and session.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.jms2.converters.FromJMSMessageConverter;
import com.melnodor.sb.adapter.jms2.converters.FromJMSMessageConverterConfig;
import com.melnodor.sb.adapter.jms2.converters.ToJMSMessageConverter;
import com.melnodor.sb.adapter.jms2.converters.ToJMSMessageConverterConfig;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Registered with its JMSServer as a connection listener, so a closed or lost connection, or a
 * connection exception, tears down this subscription's session and destination.
 */
public class JMSSubscription implements JMSServer.IConnectionListener
{
    /**
     * The class that acts as a wrapper for a Session object, providing reuse of
     * Sessions and Destinations across multiple adapter operators.
     * 
     */
    private static final String QUEUE_TOKEN = "Queue";
    private static final String TOPIC_TOKEN = "Topic";
    /**
     * Destination IDs join a type token, this separator and a name, so a topic named prices
     * becomes Topic--->prices; createDestinationFromID splits on it again, and a name that itself
     * contains the separator fails to parse.
     */
    private static final String TOKEN_SEPARATOR = "--->";
    // the manager object
    private final JMSManager manager;
    // the JMSServer object associated with this Destination object
    private final JMSServer server;
    // the actual JMS Session object
    Session jmsSession = null;
    // the JMS Destination object
    private Destination jmsDest = null;
    // the JMS Consumer associated with this Destination object
    private MessageConsumer consumer = null;
    // the JMS Producer associated with this Destination object
    private MessageProducer producer = null;
    // whether this JMSSubscription object is servicing a Consumer or
    // Publisher
    private final boolean isConsumer;

    /**
     * Built by createProducer from the configured class; stays null when that class cannot be
     * loaded or constructed, and is bound to the session that was current when it was built.
     */
    private ToJMSMessageConverter toJMSConverter = null;
    // the destination configuration
    private final ConfigurationFileReader.DestinationConfig config;
    // should we acknowledge the JMS Message after we have received it and
    // converted it to a StreamBase tuple? (true for anything other than an
    // "auto acknowledge" acknowledge mode)
    private boolean shouldAck = false;
    // counter used to generate unique message ids for messages from this
    // Subscription that need to be acknowledged
    private AtomicLong messageID = new AtomicLong();
    // the operator that owns this subscription
    private JMSOperatorBase owner;

    // the input schema of the JMSMsgInput stream
    private Schema jmsMsgInputSchema;
    // the output schema of the Results stream
    private Schema resultsOutputSchema;
    // the output schema of the Status stream
    private Schema statusOutputSchema;

    // need to cache a handle on some fields for speed
    private Schema.Field headerField = null;
    /**
     * Looked up inside the nested header tuple's schema, not the top-level one, and only when the
     * header field exists; a null value here turns off reply-to handling in both directions.
     */
    private Schema.Field replyToField = null;
    /**
     * When present and set on an outgoing tuple, its ID overrides this subscription's own
     * destination for that one send.
     */
    private Schema.Field destIDField = null;
    /**
     * Required when the acknowledge mode is manual; each received tuple gets the
     * subscription-prefixed ack ID written here.
     */
    private Schema.Field msgIDField = null;
    /**
     * When present, each received tuple is stamped with the ID of the session it arrived on, so a
     * later commit or rollback can target that session.
     */
    private Schema.Field sessionIDField = null;

    // the queue of message ids that need to be acked
    private ConcurrentLinkedQueue<String> messagesToAck = new ConcurrentLinkedQueue<String>();
    // hashmap from messageid->JMS Message object (used to ack messages)
    private ConcurrentHashMap<String, Message> messages = new ConcurrentHashMap<String, Message>();

    /**
     * Snapshot of a commit or rollback request made on another thread; the consuming thread
     * carries it out, because a JMS session is used from one thread at a time.
     */
    private class TransactionToComplete {
        final Tuple tuple;
        final Session session;
        final String sessionID;
        final JMSOperatorBase owner;
        final boolean commit;

        private TransactionToComplete(Tuple tuple, Session session,
                String sessionID, JMSOperatorBase owner, boolean commit) {
            this.tuple = tuple;
            this.session = session;
            this.sessionID = sessionID;
            this.owner = owner;
            this.commit = commit;
        }
    }

    /**
     * Guards transactionToComplete between addTransactionToComplete and the consuming thread,
     * which takes the request and clears it in one step.
     */
    private final Object txnLock = new Object();
    private TransactionToComplete transactionToComplete;

    // flag that controls the loop for the thread that polls for incoming JMS
    // messages
    private volatile boolean shouldConsume = false;
    // the thread that polls incoming JMS messages
    Thread consumerThread;

    /**
     * A value of -1 means no limit. With manual acks and a limit of 10, the consumer stops
     * receiving once 11 messages are waiting to be acked, and resumes once acks bring the count
     * back to 10.
     */
    private int maxMsgsInFlight = -1;

    /**
     * The owner is set before the manager lookup because the manager is chosen from owner.config;
     * when the config names a session ID, the existing ref-counted session is reused instead of
     * creating one later in startSession.
     */
    public JMSSubscription(JMSOperatorBase adapter,
            ConfigurationFileReader.DestinationConfig cfg, JMSServer svr, boolean consumer)
        throws StreamBaseException
    {
        this.server = svr;
        setOwner(adapter);
        this.config = cfg;
        this.isConsumer = consumer;
        manager = JMSManager.getInstance(owner.config);
        // if there was a sessionID set in the config
        if (!Util.isEmpty(config.sessionID)) {
            jmsSession = manager.getRefCountSession(config.sessionID);
            if (jmsSession == null) {
                throw new StreamBaseException(
                        "Could not locate Session object with ID "
                                + config.sessionID);
            }
        }
        // Registration comes last, so a failed session lookup throws before this object is ever
        // attached to the server.
        server.registerConnectionListener(this);
    }

    /**
     * @param adapter
     *            the owner to set
     * @throws StreamBaseException
     */
    public void setOwner(JMSOperatorBase adapter)
        throws StreamBaseException
    {
        // A port of -1 means the operator has no such port, and the matching schema stays unset;
        // cacheFields depends on these schemas, so it has to run after them.
        owner = adapter;
        if (adapter.getResultsOutputPort() != -1 ) {
            resultsOutputSchema = adapter.getOutputSchema(adapter
                            .getResultsOutputPort());
        }
        if (adapter.getStatusOutputPort() != -1 ) {
            statusOutputSchema = adapter.getOutputSchema(adapter
                           .getStatusOutputPort());
        }
        if (adapter.getJMSMsgInputPort() != -1 ) {
            jmsMsgInputSchema = adapter.getInputSchema(adapter
                           .getJMSMsgInputPort());
        }
        cacheFields();
        // The limit is copied only when the owner sets one; otherwise the current value, initially
        // -1, is kept.
        if (owner.isMaxMsgsInFlightSet()) {
            maxMsgsInFlight = owner.getMaxMsgsInFlight();
        }
    }

    /**
     * Cache relevant Schema fields for speed when constructing tuples
     * 
     * @throws StreamBaseException
     */
    private void cacheFields()
        throws StreamBaseException
    {
        // for determining where to find the "header" field (if it exists),
        // we'll try our JMSMsgInput schema first -
        // then our Results schema -- if the fields we're looking for exist
        Schema jmsSchema = null;
        // The input schema wins over the results schema, so a publishing operator with a
        // JMSMsgInput port reads its header, message ID and destination ID fields from the input,
        // while a pure consumer reads them from Results.
        if (jmsMsgInputSchema != null) {
            jmsSchema = jmsMsgInputSchema;
        }
        else if (resultsOutputSchema != null) {
            jmsSchema = resultsOutputSchema;
        }
        // When the operator has neither schema, the cached fields are left unchanged, and every
        // feature that depends on them stays off.
        if (jmsSchema != null) {
	        // speed:
	        headerField = AdapterUtil.ensureFieldExists(jmsSchema,
	                DataType.TUPLE, JMSUtil.ReservedFields.BODY_JMSHEADER
	                        .toString(), false);
	        // A field found under the header name but with the wrong type fails at setup rather
	        // than later, when tuples are built.
	        if (headerField != null) {
	            if (headerField.getDataType() != DataType.TUPLE) {
	                throw new StreamBaseException("Expected field "
	                        + JMSUtil.ReservedFields.BODY_JMSHEADER.toString()
	                        + " to be of type " + DataType.TUPLE);
	            }
	            // jmsReplyTo is looked up in the header tuple's own schema, so it is only ever
	            // cached when the header field exists.
	            final Schema headerSch = headerField.getSchema();
	            replyToField = AdapterUtil.ensureFieldExists(headerSch,
	                    DataType.STRING, "jmsReplyTo", false);
	        }
	        // speed:
	        msgIDField = AdapterUtil.ensureFieldExists(jmsSchema,
	                DataType.STRING, JMSUtil.ReservedFields.BODY_MSGID.toString(),
	                false);
	        if (msgIDField != null) {
	            if (msgIDField.getDataType() != DataType.STRING) {
	                throw new StreamBaseException("Expected field "
	                        + JMSUtil.ReservedFields.BODY_MSGID.toString()
	                        + " to be of type " + DataType.STRING);
	            }
	        }
	        // Unlike the message ID and destination ID fields, no explicit type check follows for
	        // the session ID field.
	        sessionIDField = AdapterUtil.ensureFieldExists(jmsSchema,
	                DataType.STRING, JMSUtil.ReservedFields.BODY_SESSIONID.toString(), false);
	        // speed:
	        destIDField = AdapterUtil.ensureFieldExists(jmsSchema,
	                DataType.STRING, JMSUtil.ReservedFields.BODY_DESTID.toString(),
	                false);
	        if (destIDField != null) {
	            if (destIDField.getDataType() != DataType.STRING) {
	                throw new StreamBaseException("Expected field "
	                        + JMSUtil.ReservedFields.BODY_DESTID.toString()
	                        + " to be of type " + DataType.STRING);
	            }
	        }
        }
    }

    public boolean isConsumer() {
        return isConsumer;
    }

    /**
     * For a queue named orders this yields Queue--->orders, which is the exact form
     * createDestinationFromID accepts, so reply-to IDs written on received tuples can be resolved
     * again on send.
     */
    private static String makeDestinationID(Destination dest) {
        String destName = JMSUtil.getDestinationName(dest);
        boolean isTopic = JMSUtil.isDestinationTopic(dest);
        return (isTopic ? TOPIC_TOKEN : QUEUE_TOKEN) + TOKEN_SEPARATOR
                + destName;
    }

    /**
     * Create a destination, using the destination ID as parsed from the
     * incoming "sourceID" field of the JMSMsgInput tuple
     * 
     * @param name
     *            the ID, constructed via a call to makeDestinationID()
     * @return the Destination object
     * @throws StreamBaseException
     */
    private Destination createDestinationFromID(String name)
        throws StreamBaseException
    {
        // The session is opened on demand because a publisher may reach this method before
        // startDestination has run; each call creates a new Destination object from the session,
        // and nothing is cached.
        if (!server.isServerStarted()) {
            throw new StreamBaseException("Server not started");
        }
        Destination dst = null;
        if (jmsSession == null) {
            boolean ok = startSession();
            if (!ok) {
                throw new StreamBaseException(
                        "Could not create destination from destinationID "
                                + name + ": session creation failed");
            }
        }
        // destinationIDs are in the form:
        // Queue---><name>
        // Topic---><name>
        String[] tokens = name.split(TOKEN_SEPARATOR);
        // if we were able to parse the ID then we'll inspect it
        if (tokens.length == 2 && !Util.isEmpty(tokens[0])
                && !Util.isEmpty(tokens[1])) {
            // Matching is case sensitive, so a prefix such as queue or TOPIC is rejected with the
            // unknown-type error.
            boolean isTopic;
            if (tokens[0].equals(QUEUE_TOKEN)) {
                isTopic = false;
            }
            else if (tokens[0].equals(TOPIC_TOKEN)) {
                isTopic = true;
            }
            else {
                throw new StreamBaseException("Error parsing destinationID '"
                        + name + "' (unknown destination type: '"
                        + tokens[0] + "')");
            }
            // The destination is created by name on this subscription's session, which may be a
            // shared, ref-counted session.
            try {
                if (isTopic) {
                    dst = jmsSession.createTopic(tokens[1]);
                }
                else {
                    dst = jmsSession.createQueue(tokens[1]);
                }
            }
            catch (JMSException e) {
                throw new StreamBaseException(String.format(
                        "Error creating destination %s on server %s", name,
                        server.getConfig().name), e);
            }
        }
        else {
            // Reached when the ID has no separator, such as orders, or an empty part: Queue--->
            // splits to a single token because split drops trailing empty strings.
            throw new StreamBaseException("Error parsing destinationID '"
                    + name + "'");
        }
        return dst;
    }

    /**
     * Create the JMS Destination, based on a name and whether it is a
     * Queue/Topic, or on the configured destination ID.
     */
    public Destination createDestination(ConfigurationFileReader.DestinationConfig cfg)
        throws StreamBaseException
    {
        // The destination ID is read from this subscription's own config, while the topic, temp
        // and name settings come from cfg; startDestination passes that same config, so the two
        // agree.
        if (!server.isServerStarted()) {
            throw new StreamBaseException("Server not started");
        }
        Destination dest = null;
        // if a destination ID is configured, parse the destination from it
        if (!Util.isEmpty(config.destinationID)) {
            // parse out destination ID
            dest = createDestinationFromID(config.destinationID);
            if (dest == null) {
                throw new StreamBaseException(
                        "Could not create Destination object using ID "
                                + config.destinationID);
            }
        }
        else { // otherwise we'll create the destination
            // Temporary destinations take precedence over a name; with neither temp nor a name,
            // dest stays null and null is returned, which startDestination avoids by checking
            // canCreateDestination first.
            try {
                if (cfg.isTopic) {
                    if (cfg.isTemp) {
                        dest = jmsSession.createTemporaryTopic();
                    }
                    else if (!Util.isEmpty(cfg.name)) {
                        dest = jmsSession.createTopic(cfg.name);
                    }
                }
                else { // it's a Queue
                    if (cfg.isTemp) {
                        dest = jmsSession.createTemporaryQueue();
                    }
                    else if (!Util.isEmpty(cfg.name)) {
                        dest = jmsSession.createQueue(cfg.name);
                    }
                }
            }
            catch (JMSException ex) {
                throw new StreamBaseException(String.format(
                        "Error creating destination %s on server %s",
                        cfg.name, server.getConfig().name), ex);
            }
        }
        return dest;
    }

    /**
     * Creates and returns a JMS MessageConsumer instance for the current
     * Destination
     * 
     * @return the consumer
     * @throws StreamBaseException
     */
    public MessageConsumer createConsumer()
        throws StreamBaseException
    {
        // Requires a started server, a session and an already resolved destination, so
        // startDestination assigns jmsDest before calling this.
        if (!server.isServerStarted()) {
            throw new StreamBaseException("Connection to server not started");
        }
        if (jmsSession == null) {
            throw new StreamBaseException("Session not started");
        }
        if (jmsDest == null) {
            throw new StreamBaseException("Destination not connected");
        }
        consumer = null;
        try {
            final String subscriberName = config.subscriberName;
            final String msgSelector = config.msgSelector;
            // The ack mode is fixed when the consumer is created; manual modes need a message ID
            // field on the output, since that is how downstream operators name the message to ack.
            shouldAck = JMSUtil.isManualAckMode(config.acknowledgeMode);
            if (shouldAck && msgIDField == null) {
                throw new StreamBaseException(
                        "Subscribing to a JMS Destination using a "
                                + "client-side acknowledgement mode requires a "
                                + DataType.STRING + " field named "
                                + JMSUtil.ReservedFields.BODY_MSGID.toString()
                                + " on the output stream");
            }
            // A subscriber name makes the subscription durable, which JMS allows only on topics;
            // noLocal is false, so messages published on the same connection are also delivered.
            if (!Util.isEmpty(subscriberName)) {
                if (!(jmsDest instanceof Topic)) {
                    throw new StreamBaseException(
                            "Cannot use a subscriber name when subscribing to a Queue");
                }
                consumer = jmsSession.createDurableSubscriber((Topic) jmsDest,
                        subscriberName, msgSelector, false);
            }
            else { // not durable subscriber
                consumer = jmsSession.createConsumer(jmsDest, msgSelector);
            }
        }
        catch (JMSException ex) {
            // The JMS failure is wrapped so that startDestination can report it on the status port
            // and clear the destination.
            final String errorString = String.format(
                    "Failed to create MessageConsumer for destination '%s': %s",
                    JMSUtil.getDestinationName(jmsDest), ex
                            .getLocalizedMessage());
            throw new StreamBaseException(errorString, ex);
        }
        // start the thread that polls for incoming JMS messages
        startConsumingThread();
        // By the time this returns, the polling thread is already running and reads the consumer
        // through the field set above.
        return consumer;
    }

    /**
     * Creates and returns a JMS MessageProducer instance for the current
     * Destination
     * 
     * @return the producer
     * @throws StreamBaseException
     */
    public MessageProducer createProducer()
        throws StreamBaseException
    {
        // Only a session is required, not a destination, because the producer is created without a
        // destination and each send supplies one.
        if (!server.isServerStarted()) {
            throw new StreamBaseException("Connection to server not started");
        }
        if (jmsSession == null) {
            throw new StreamBaseException("Session not started");
        }
        // These settings become the producer's defaults, and send(dest, msg) applies them to every
        // message sent.
        final int deliveryMode = config.deliveryMode;
        final long ttl = config.timeToLive;
        final int prio = config.priority;
        final boolean disableID = config.disableMessageID;
        final boolean disableTS = config.disableMessageTimestamp;
        producer = null;
        try {
            // The converter is built first so it can use the current session; if its class cannot
            // be loaded it comes back null, and the producer is still created.
            toJMSConverter = createToJMSMessageConverter();
            // unidentified producer: the destination is given on each send
            producer = jmsSession.createProducer(null);
            producer.setDeliveryMode(deliveryMode);
            producer.setTimeToLive(ttl);
            producer.setPriority(prio);
            producer.setDisableMessageID(disableID);
            producer.setDisableMessageTimestamp(disableTS);
        }
        catch (JMSException ex) {
            final String errorString = String.format(
                    "Failed to create MessageProducer for destination '%s': %s",
                    JMSUtil.getDestinationName(jmsDest), ex
                            .getLocalizedMessage());
            throw new StreamBaseException(errorString, ex);
        }
        return producer;
    }

    /**
     * Staring the thread that is responsible for consuming the messages from
     * the Subscription
     */
    private void startConsumingThread() {
        // The flag is raised before the converter is built; if the converter cannot be created, no
        // thread starts and received messages are never pulled from the consumer.
        shouldConsume = true;
        final FromJMSMessageConverter fromJMSMessageConverter = createFromJMSMessageConverter(config);
        if (fromJMSMessageConverter == null) {
            return;
        }
        // start consuming thread
        consumerThread = new Thread("Consuming thread for "+owner.getName()){
            @Override
            public void run() {
                // while we are supposed to keep running
                boolean activeTransaction = false;
                while (true) {
                    // stopDestination clears this flag and then joins; the 100 ms receive timeout
                    // below limits how long that join can wait for the current loop to finish.
                    if (!shouldConsume) {
                        return;
                    }
                    try {
                        String msgID = null;
                        // if there are any messages we need to ack we'll do
                        // that first
                        while ((msgID = messagesToAck.poll()) != null) {
                            // Keys in messages are the bare counter value, so ackMessage must be
                            // given that part of the ID; an unknown or already acked ID finds
                            // nothing and is skipped.
                            final Message m = messages.remove(msgID);
                            if (m != null) {
                                // Acks run on this thread, the same one that uses the consumer and
                                // its session.
                                m.acknowledge();
                                if (owner.logger.isDebugEnabled()) {
                                    owner.logger
                                            .debug(String.format(
                                                    "Acked message '%s'",
                                                    msgID));
                                }
                            }
                        }
                        // After an emitted message, a commit or rollback must already be pending;
                        // with synchronous output, a downstream Commit runs inside sendOutput, so
                        // its request is in place by this point. If none is pending, a warning is
                        // logged, neither commit nor rollback is called, and the flag is cleared.
                        if (config.isTransacted && activeTransaction ) {
                            TransactionToComplete txn = null;
                            // Taking the request and clearing it in one locked step means a
                            // request added by another thread right afterwards waits for the next
                            // emitted message.
                            synchronized(txnLock) {
                                txn = transactionToComplete;
                                transactionToComplete = null;
                            }
                            if (txn == null) {
                            	owner.logger.warn("No commit/rollback received for JMS session transaction.");
                            } else if (txn.commit) {
                                JMSCommitHelper.doCommit(txn.tuple,
                                        txn.session, txn.sessionID, txn.owner);
                            } else {
                                JMSCommitHelper.doRollback(txn.tuple,
                                        txn.session, txn.sessionID, txn.owner);
                            }
                            activeTransaction = false;
                        }
                        // Back-pressure: while too many messages wait for acks, the loop skips
                        // receive and returns to the ack queue.
                        if (shouldAck
                                && maxMsgsInFlight != -1
                                && messages.size() > maxMsgsInFlight) {
                            continue;
                        }
                        // Returns null after 100 ms with no message, so the stop flag and the ack
                        // queue are checked at least that often.
                        final Message msg = consumer.receive(100);
                        // When the owner is not processing messages, a received message is dropped
                        // without conversion or ack handling.
                        if (msg != null && owner.processMessages ) {
                            if (owner.logger.isDebugEnabled()) {
                                owner.logger
                                        .debug("Received JMS message: " + msg);
                            }
                            // convert msg to tuple
                            Tuple t = fromJMSMessageConverter
                                    .convertFromJMSMessage(msg);
                            // set jmsreplyto
                            if (replyToField != null) {
                                // The reply-to destination is stored as a destination ID string in
                                // the header tuple, so a later send can rebuild it with
                                // createDestinationFromID.
                                final Destination jmsReplyToDestObj = msg
                                        .getJMSReplyTo();
                                if (jmsReplyToDestObj != null) {
                                    final String destID = makeDestinationID(jmsReplyToDestObj);
                                    t
                                            .getAllocatedTuple(headerField)
                                            .setString(replyToField, destID);
                                }
                            }
                            // the session a downstream Commit operator completes
                            if (sessionIDField != null) {
                                // The session ID is written before output so a downstream Commit
                                // operator can find this session.
                                t.setString(sessionIDField, JMSManager.getSessionID(jmsSession));
                            }
                            // if we need to ack this message later
                            if (shouldAck) { // add to list of things to be
                                // acked
                                addMessageToAck(msg, t);
                            }
                            // Synchronous output runs downstream processing on this thread before
                            // the next receive, while asynchronous output queues the tuple and
                            // continues.
                            if (owner.getSynchronousOperation()) {
                                owner.sendOutput(owner.getResultsOutputPort(), t);
                            }
                            else {
                                owner.sendOutputAsync(owner.getResultsOutputPort(), t);
                            }
                            // Set only for transacted sessions, so the next iteration expects a
                            // commit or rollback for this message.
                            activeTransaction = config.isTransacted;
                        }
                    }
                    catch (final javax.jms.IllegalStateException e) {
                        // Session-state errors are logged at debug level and retried after a 20 ms
                        // pause, and the thread keeps running.
                        owner.logger.debug(
                                "JMSConsumer thread handled exception: {}", e
                                        .getMessage());
                        try {
                            Thread.sleep(20);
                        }
                        catch (final InterruptedException ex) {
                        }
                        continue;
                    } catch (final JMSException jmsEx) {
                        // Any other JMSException ends the thread without clearing shouldConsume;
                        // the subscription then receives nothing until stopDestination and
                        // startDestination run again.
                        owner.logger
                                        .info(
                                                "JMSConsumer thread got JMSException: {}",
                                                jmsEx.getMessage());
                        // we can stop the thread
                        return;
                    }
                    catch (Throwable th) {
                        if (th instanceof javax.jms.IllegalStateException ) {
                            owner.logger.info(
                                "Consumer thread got exception: {}",
                                th.getMessage());
                        }
                        else {
                            try {
                                // Other failures, such as a converter error or a null tuple, are
                                // reported on the status port when it is enabled and logged; the
                                // loop then goes on with the next message.
                                if (owner.getEnableStatusPort() && owner.processMessages) {
                                    final Tuple statTuple = JMSUtil.makeStatusTuple(
                                            statusOutputSchema,
                                            null,
                                            server.getConfig().name,
                                            null,
                                            null,
                                            JMSUtil.getDestinationName(jmsDest),
                                            null, JMSManager.getSessionID(jmsSession),
                                            "Error Consuming Message");
                                    owner.sendOutput(owner.getStatusOutputPort(),
                                            statTuple);
                                }
                            }
                            catch (final StreamBaseException e) {
                                // ignore
                            }
                            owner.logger.error(
                                    "Error while receiving JMS message", th);
                        }
                    }
                }
            }
        };
        consumerThread.start();
    }

    /**
     * Publishes JMS messages (converted from the tuple passed to this method,
     * using the designated JMSMessageConverter to convert from tuple to JMS
     * message) to the JMS Destination associated with this Subscription
     * 
     * @param t
     *            the Tuple
     * @throws StreamBaseException
     */
    public String sendJMSMsg(Tuple t)
        throws StreamBaseException
    {
        // Sends with no explicit reply-to, so a reply-to ID in the tuple's header, if any, is used
        // instead.
        return sendJMSMsg(t, null);
    }

    public String sendJMSMsg(Tuple t, Destination replyToDest)
        throws StreamBaseException
    {
        // While the owner is not processing messages, tuples are dropped and null is returned,
        // with no status tuple.
        if (!owner.processMessages) {
            return null;
        }
        // Without a started server the tuple is not sent; a status tuple explains why, and null is
        // returned instead of throwing.
        if (server == null || !server.isServerStarted()) {
            if (statusOutputSchema != null && owner.processMessages) {
                final Tuple statTuple = JMSUtil.makeStatusTuple(
                        statusOutputSchema, null, server.getConfig().name,
                        null, t, JMSUtil.getDestinationName(jmsDest), null,
                        JMSManager.getSessionID(jmsSession), "Message NOT Sent",
                        "Reason", "Server not connected");
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
            }
            return null;
        }
        owner.logger.debug("Sending JMS message from tuple: " + t);
        // we may have been created to receive messages only
        if (producer == null) {
            // A subscription created for receiving, or not yet started, builds its session,
            // producer and destination on the first send; if that fails the tuple is dropped and
            // null is returned.
            boolean ok = startDestination();
            if (!ok) {
                return null;
            }
        }
        Message msg = null;
        try {
            // may be null if the subscription was stopped while we are
            // adapting data to the JMS API
            if (server != null && server.isServerStarted()) {
                // Conversion only runs while the server is still started, because the subscription
                // may be stopped while data is being converted.
                msg = toJMSConverter.convertToJMSMessage(t);
            }
        }
        catch (final Exception e1) {
            // Conversion failures do not throw; they go to the status port when there is a status
            // schema, and otherwise to the log, with the full stack only at debug level.
            if (statusOutputSchema != null && owner.processMessages) {
                final Tuple statTuple = JMSUtil.makeStatusTuple(statusOutputSchema,
                        null, server.getConfig().name, null, t,
                        JMSUtil.getDestinationName(jmsDest),
                        null, JMSManager.getSessionID(jmsSession),
                        "Message Conversion Failed", "Reason", e1.toString());
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
            }
            else if (owner.logger.isDebugEnabled()) {
                owner.logger.error("Message conversion failed", e1);
            }
            else {
                owner.logger.error("Message conversion failed: "
                        + e1.getLocalizedMessage());
            }
            return null;
        }
        Destination dest;
        // Defaults to this subscription's destination; a non-empty destination ID field in the
        // tuple, such as Topic--->prices, routes this one message elsewhere.
        dest = jmsDest;
        // if there was a destination id then obviously we should use that to
        // determine where to send the message.
        // otherwise, we just send to the destination associated with this
        // Subscription object
        String destID = (String) JMSUtil.getFieldValueOrNull(t, destIDField);
        if (!Util.isEmpty(destID)) {
            dest = createDestinationFromID(destID);
            if (dest == null) {
                throw new StreamBaseException(String.format(
                        "Could not create JMS Destination named '%s'",
                        destID));
            }
        }
        // if there was a replyTodest passed in, then that takes precedence
        // (this comes from the JMSReply operator). Otherwise use the value in
        // the header if there is one
        if (replyToDest != null) {
            try {
                // A reply-to passed in by the caller takes precedence over the tuple's header.
                msg.setJMSReplyTo(replyToDest);
            }
            catch (final JMSException e) {
                throw new StreamBaseException(
                        "Error setting ReplyTo Field in outgoing JMS message",
                        e);
            }
        }
        else if (replyToField != null) { // set replyTo from the header
            // A null header or a null reply-to ID is allowed and simply leaves the message without
            // a reply-to.
            Tuple header = (Tuple) JMSUtil.getFieldValueOrNull(t, headerField);
            if (header != null) { // it's legal for the incoming tuple NOT to
                // have values for the header
                String replyToID = (String) JMSUtil.getFieldValueOrNull(header,
                        replyToField);
                if (replyToID != null) {
                    replyToDest = createDestinationFromID(replyToID);
                    if (replyToDest == null) {
                        throw new StreamBaseException(
                                String
                                        .format(
                                                "Could not find JMS Destination named '%s' (set in the ReplyTo header field) in adapter cache",
                                                destID));
                    }
                    try {
                        msg.setJMSReplyTo(replyToDest);
                    }
                    catch (final JMSException e) {
                        throw new StreamBaseException(
                                "Error setting ReplyTo Field in outgoing JMS message",
                                e);
                    }
                }
            }
        }
        String correlationID = null;
        try {
            // The correlation ID is read from the message before sending; it is the value this
            // method returns.
            correlationID = msg.getJMSCorrelationID();
            // send it out on the JMS network
            producer.send(dest, msg);
            if (owner.logger.isDebugEnabled()) {
                owner.logger.debug("Sent JMS message: " + msg);
            }
        }
        catch (final Throwable thr) { // catch not just JMSException but
            // also runtime exceptions
            if (owner.getEnableStatusPort() && owner.processMessages) {
                // Send failures, including runtime exceptions, are reported on the status port
                // when it is enabled and then rethrown, unlike conversion failures, which only
                // return null.
                final Tuple statTuple = JMSUtil.makeStatusTuple(statusOutputSchema,
                        null, server.getConfig().name, null, t,
                        JMSUtil.getDestinationName(jmsDest),
                        null, JMSManager.getSessionID(jmsSession),
                        "Message NOT Sent", "Reason", thr
                                .getLocalizedMessage());
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
            }
            throw new StreamBaseException("Error sending JMS message", thr);
        }
        // only one stat port, regardless how many destinations we send this
        // message
        // to
        // so only send stat tuple if the user wants the JMS MessageID
        if (statusOutputSchema != null && owner.getEmitMsgSentTuples()) {
            // The JMS message ID is known only after send, so it is read here, and a read failure
            // leaves it null in the status tuple.
            String msgID = null;
            try {
                msgID = msg.getJMSMessageID();
            }
            catch (final JMSException e) {
                // shouldn't happen
            }
            // A Message sent status tuple is emitted only when sent tuples are requested and the
            // status port is enabled.
            if (owner.getEnableStatusPort() && owner.processMessages) {
                final Tuple statTuple = JMSUtil.makeStatusTuple(statusOutputSchema,
                        msgID, server.getConfig().name, null, t,
                        JMSUtil.getDestinationName(jmsDest),
                        null, JMSManager.getSessionID(jmsSession),
                        "Message sent");
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
            }
        }
        // May be null when the outgoing message carries no correlation ID.
        return correlationID;
    }

    public FromJMSMessageConverter createFromJMSMessageConverter(
            ConfigurationFileReader.DestinationConfig cfg) {
        // The converter class is named in the destination config and loaded by reflection, so any
        // class with a public no-argument constructor that implements FromJMSMessageConverter can
        // be plugged in.
        final String fromJMSMessageConverterClassName = cfg.fromMessageConverter;
        final String tsFormat = cfg.timestampFormat;
        final String customSettings = cfg.converterCustomSettings;

        Class<?> fromJMSMessageConverterClass = null;
        Constructor<?> fromJMSMessageConverterCtor;
        try {
            // Each failure step logs and returns null instead of throwing, so startConsumingThread
            // only checks for null.
            fromJMSMessageConverterClass = Class
                    .forName(fromJMSMessageConverterClassName);
            fromJMSMessageConverterCtor = null;
        }
        catch (final ClassNotFoundException e) {
            final String couldNotFindClassErrorString = "Could not find Class for message converter '"
                    + fromJMSMessageConverterClassName + "'";
            owner.logger.error(couldNotFindClassErrorString);
            owner.logger.error("", e);
            return null;
        }
        try {
            fromJMSMessageConverterCtor = fromJMSMessageConverterClass
                    .getConstructor();
        }
        catch (final Exception e) {
            final String errorString = "Could not find default constructor for MessageToTupleConverter class";
            owner.logger.error(errorString);
            owner.logger.error("", e);
            return null;
        }
        try {
            final FromJMSMessageConverter fromJMSMessageConverter = (FromJMSMessageConverter) fromJMSMessageConverterCtor
                    .newInstance();
            // The converter builds tuples against the owner's Results schema, using the configured
            // timestamp format and custom settings.
            final FromJMSMessageConverterConfig convertercfg = new FromJMSMessageConverterConfig(
                    owner.getResultsSchema(), tsFormat, customSettings, owner.logger);
            fromJMSMessageConverter.setConfig(convertercfg);
            return fromJMSMessageConverter;
        }
        catch (final Exception e) {
            final String errorString = "Failed to construct "
                    + fromJMSMessageConverterClassName;
            owner.logger.error(errorString);
            owner.logger.error("", e);
            return null;
        }
    }

    /**
     * Mirrors createFromJMSMessageConverter for the publishing direction: reflection loading, a
     * no-argument constructor, and null on any failure.
     */
    private ToJMSMessageConverter createToJMSMessageConverter() {
        final String toJMSMessageConverterClassName = config.toMessageConverter;
        final String tsFormat = config.timestampFormat;
        final String customSettings = config.converterCustomSettings;

        Class<?> toJMSMessageConverterClass = null;
        Constructor<?> toJMSMessageConverterCtor;
        try {
            toJMSMessageConverterClass = Class
                    .forName(toJMSMessageConverterClassName);
            toJMSMessageConverterCtor = null;
        }
        catch (final ClassNotFoundException e) {
            final String couldNotFindClassErrorString = "Could not find Class for message converter '"
                    + toJMSMessageConverterClassName + "'";
            owner.logger.error(couldNotFindClassErrorString);
            owner.logger.error("", e);
            return null;
        }
        try {
            toJMSMessageConverterCtor = toJMSMessageConverterClass
                    .getConstructor();
        }
        catch (final Exception e) {
            final String errorString = "Could not find default constructor for TupleToMessageConverter class";
            owner.logger.error(errorString);
            owner.logger.error("", e);
            return null;
        }
        try {
            final ToJMSMessageConverter toJMSMessageConverter = (ToJMSMessageConverter) toJMSMessageConverterCtor
                    .newInstance();
            // The converter reads tuples of input port 0 and is given the current session, which
            // JMS needs in order to create messages.
            final ToJMSMessageConverterConfig cfg = new ToJMSMessageConverterConfig(
                    owner.getInputSchema(0), jmsSession, tsFormat,
                    owner.getPublishNulls(), customSettings, owner.logger);
            toJMSMessageConverter.setConfig(cfg);
            return toJMSMessageConverter;
        }
        catch (final Exception e) {
            final String errorString = "Failed to construct "
                    + toJMSMessageConverterClassName;
            owner.logger.error(errorString);
            owner.logger.error("", e);
            return null;
        }
    }

    /**
     * Starts the session, producer or consumer and destination of this
     * Subscription
     * 
     * @return whether the startDestination succeeded
     */
    public boolean startDestination() {
        // Runs with no triggering command tuple, so status tuples it emits carry no original
        // command.
        return startDestination(null);
    }

    public boolean startDestination(Tuple originalCommand) {
        // The session is created first, because the producer, the destination and the consumer all
        // come from it.
        if (jmsSession == null) {
            boolean ok = startSession();
            if (!ok) {
                return false;
            }
        }
        // create the producer if we are publishing
        try {
            // Publishers get their producer before the destination is resolved, since the producer
            // is not tied to a destination.
            if (!isConsumer) {
                createProducer();
            }
        }
        catch (final StreamBaseException e1) {
            // A producer failure is reported on the status port when enabled and logged, and false
            // is returned without resolving a destination.
            if (owner.getEnableStatusPort()) {
                try {
                    final Tuple statTuple = JMSUtil.makeStatusTuple(
                            statusOutputSchema, null, server.getConfig().name,
                            originalCommand, null, config.name,
                            makeDestinationID(jmsDest),
                            JMSManager.getSessionID(jmsSession),
                            "Message Producer Creation Failed", "Reason",
                            e1.getLocalizedMessage());
                    owner.sendOutputAsync(owner.getStatusOutputPort(), statTuple);
                }
                catch (final StreamBaseException ex) {
                    owner.logger.error("Could not send status tuple");
                }
            }
            final String errorString = String.format(
                    "Could not create MessageProducer on server %s: %s",
                    server.getConfig().name, e1.getLocalizedMessage());
            owner.logger.error(errorString);
            return false;
        }
        // Runs only once per start: an existing destination, or a config with no temp flag, ID or
        // name, skips creation and still returns true.
        if (jmsDest == null && canCreateDestination()) {
            try {
                // For a consumer, the destination must be assigned before createConsumer, which
                // refuses to run without it.
                jmsDest = createDestination(config);
                if (isConsumer) {
                    createConsumer();
                }
            }
            catch (final StreamBaseException e) {
                if (owner.getEnableStatusPort()) {
                    try {
                        final Tuple statTuple = JMSUtil.makeStatusTuple(
                                statusOutputSchema, null,
                                server.getConfig().name, originalCommand, null,
                                config.name, makeDestinationID(jmsDest),
                                JMSManager.getSessionID(jmsSession),
                                "Destination Subscription Failed", "Reason", e
                                        .getLocalizedMessage());
                        owner.sendOutputAsync(owner.getStatusOutputPort(), statTuple);
                    }
                    catch (final StreamBaseException ex) {
                        owner.logger.error("Could not send status tuple");
                    }
                }
                // Clearing the destination lets a later startDestination retry creation instead of
                // skipping it.
                jmsDest = null;
                return false;
            }
            // Success is reported asynchronously so that a caller on an output path does not block
            // on the status port.
            if (owner.getEnableStatusPort() && owner.processMessages) {
                try {
                    final Tuple statTuple = JMSUtil.makeStatusTuple(
                            statusOutputSchema, null, server.getConfig().name,
                            originalCommand, null, JMSUtil
                                    .getDestinationName(jmsDest),
                            makeDestinationID(jmsDest),
                            JMSManager.getSessionID(jmsSession),
                            "Destination Subscription Successful");
                    owner.sendOutputAsync(owner.getStatusOutputPort(), statTuple);
                }
                catch (final StreamBaseException ex) {
                    owner.logger.error("Could not send status tuple");
                }
            }
            owner.logger
                    .info("Subscribed to JMS destination "
                            + JMSUtil.getDestinationName(jmsDest));
            return true;
        }
        return true;
    }

    public boolean startSession() {
        try {
            // The connection is fetched first, even when a session already exists, so a failure
            // here still reports and returns false.
            Connection connection = server.getJMSConnection();
            if (jmsSession == null) {
                // create a session
                jmsSession = connection.createSession(config.isTransacted,
                    config.acknowledgeMode);
                // Only transacted sessions are registered with the manager, so that a user Commit
                // reaches them.
                if (config.isTransacted) {
                    // if we are transacted (i.e., must commit), then we will add
                    // our transacted session to the list of sessions we will ask
                    // to commit() when the user calls Commit()
                    manager.addSession(jmsSession);
                }
            }
            return true;
        }
        catch (final Exception ex) {
            // Any failure, including a missing connection, is reported on the status port when
            // enabled and logged, and false is returned rather than thrown.
            if (owner.getEnableStatusPort()) {
                try {
                    final Tuple statTuple = JMSUtil.makeStatusTuple(statusOutputSchema,
                            null, server.getConfig().name, null,
                            null, config.name, makeDestinationID(jmsDest),
                            JMSManager.getSessionID(jmsSession),
                            "JMS Session Creation Failed", "Reason", ex
                                    .getLocalizedMessage());
                    owner.sendOutputAsync(owner.getStatusOutputPort(), statTuple);
                }
                catch (final StreamBaseException ex2) {
                    owner.logger.error("Could not send status tuple", ex2);
                }
            }
            final String sessionCreationErrorString = String.format(
                    "Could not create JMS session on server %s: %s", server
                            .getConfig().name, ex.getLocalizedMessage());
            owner.logger.error(sessionCreationErrorString);
            return false;
        }
    }

    private boolean canCreateDestination() {
        // A destination can be built from a temp flag, a destination ID or a name; when none is
        // configured, startDestination leaves jmsDest null.
        return config.isTemp || !Util.isEmpty(config.destinationID)
                || !Util.isEmpty(config.name);
    }

    public void close() {
        // Stops first, then unregisters, so the object receives no further connection events once
        // closed.
        stopDestination();
        server.unregisterConnectionListener(this);
    }

    /**
     * Stop receiving from and sending messages to the JMS destination
     */
    public void stopDestination() {
        stopDestination(null);
    }

    public void stopDestination(Tuple originalCommand) {
        try {
            // The flag is cleared before joining so the polling loop exits within about one
            // receive timeout; the thread reference is kept, and joining a finished thread returns
            // at once.
            if (consumerThread != null) {
                shouldConsume = false;
                try {
                    consumerThread.join();
                }
                catch (final InterruptedException e) {
                    // do nothing
                }
            }
            // close the consumer, producer and session
            if (jmsSession != null) {
                // The consumer is closed before any unsubscribe, because JMS does not allow
                // removing a durable subscription that still has an active consumer.
                if (consumer != null) {
                    try {
                        consumer.close();
                    }
                    catch (final JMSException e) {
                        owner.logger.debug(String.format(
                                "Exception closing consumer: %s", e.getMessage()));
                    }
                    try {
                        // A durable subscription is removed on every stop, so messages published
                        // while stopped are not kept for this subscriber.
                        if (!Util.isEmpty(config.subscriberName)) {
                            jmsSession.unsubscribe(config.subscriberName);
                        }
                    }
                    catch (final JMSException e) {
                        // not supported or we're unsubscribing a
                        // non-durable
                        // subscription
                    }
                    consumer = null;
                }
                if (producer != null) {
                    producer.close();
                    producer = null;
                }
                // The session ID is read before the session is cleared, so the status tuple can
                // still name it.
                String thisSession = JMSManager.getSessionID(jmsSession);
                // A shared session is closed only when the manager reports this was its last user;
                // otherwise only this reference is dropped.
                if (manager.removeSessionIfLast(jmsSession)) {
                    jmsSession.close();
                }
                jmsSession = null;
                // Unlike the other status tuples, these use the owner's status schema directly.
                if (owner.getEnableStatusPort()) {
                    try {
                        final Tuple statTuple = JMSUtil.makeStatusTuple(
                                owner.getStatusSchema(), null, server.getConfig().name,
                                originalCommand, null,
                                JMSUtil.getDestinationName(jmsDest), null, thisSession,
                                "Destination Unsubscription Successful");
                        owner.sendOutput(owner.getStatusOutputPort(), statTuple);
                    }
                    catch (final StreamBaseException e) {
                        // should never get this (if malformed tuple)
                    }
                }
            }
            // clean up
            messagesToAck.clear();
            // Dropping pending acks and stored messages keeps acks from reaching messages of a
            // closed session.
            messages.clear();
            // With the destination cleared, the next startDestination creates it again.
            jmsDest = null;
        }
        catch (final JMSException e) {
            owner.logger.debug(String.format(
                    "Exception stopping destination: %s", e.getMessage()));
            if (owner.getEnableStatusPort()) {
                try {
                    final Tuple statTuple = JMSUtil.makeStatusTuple(owner.getStatusSchema(),
                            null, server.getConfig().name, originalCommand,
                            null,
                            JMSUtil.getDestinationName(jmsDest),
                            null, null,
                            "Destination Subscription Failed", "Reason", e
                                    .getLocalizedMessage());
                    owner.sendOutput(owner.getStatusOutputPort(), statTuple);
                }
                catch (final StreamBaseException e1) {
                    // won't happen
                }
            }
        }
    }

    /**
     * Add a JMS message to be later acknowledged, associating it with the
     * incoming tuple.
     * 
     * @param msg
     *            the Message to acknowledge
     * @param t
     *            the tuple that receives the generated message id
     * @throws StreamBaseException
     */
    public void addMessageToAck(Message msg, Tuple t)
        throws StreamBaseException
    {
        // The atomic counter gives each message a distinct number. For the seventh message, the
        // tuple receives the getID() value, a colon and 7, while the map key is just 7.
        final long messageNumber = messageID.incrementAndGet();
        final String msgID = Long.toString(messageNumber);
        // anytime we use the constructed message id, we prepend the
        // JMSSubscription id, thereby guaranteeing uniqueness
        // NOTE: the format of this string cannot be changed! We parse this in
        // the ack code to locate the JMS Message that needs to be acked
        final String fullID = getID() + ":" + msgID;
        // The message is stored before the tuple is emitted, so an ack that arrives quickly finds
        // it.
        messages.put(msgID, msg);
        // location where message ids are stored
        t.setString(msgIDField, fullID);
    }

    /**
     * Queues a message to be ACKed when the Consuming thread spins around again
     * in its loop
     */
    public void ackMessage(String msgID) {
        // Only queues the ID, which is safe from any thread; the consuming thread performs the ack
        // before its next receive.
        messagesToAck.add(msgID);
        owner.logger.debug(String.format("Preparing to ack message '%s'",
                msgID));
    }

    public void addTransactionToComplete(Tuple tuple, Session session,
            String sessionID, JMSOperatorBase owner, boolean commit) {
        synchronized(txnLock) {
            // A second request arriving before the consuming thread takes the first is logged and
            // then replaces it, so only the latest commit or rollback is carried out.
            if (transactionToComplete != null) {
                owner.logger.error("A duplicate commit/rollback was received when one is already pending.");
            }
            transactionToComplete = new TransactionToComplete(tuple, session,
                    sessionID, owner, commit);
        }
    }

    public JMSServer getServer() {
        return server;
    }

    public ConfigurationFileReader.DestinationConfig getConfig() {
        return config;
    }

    public Destination getJMSDestination() {
        return jmsDest;
    }

    @Override
    public void onConnected(JMSServer svr) {
        // nothing meaningful to do here
    }

    @Override
    public void onConnectionClosed(JMSServer svr) {
        // Losing or closing the connection stops the destination but does not unregister this
        // listener, so the subscription can be started again later.
        stopDestination();
    }

    @Override
    public void onConnectionLost(JMSServer svr) {
        stopDestination();
    }

    @Override
    public void onException(JMSServer svr, JMSException ex) {
        // Any connection exception is handled like a lost connection.
        onConnectionLost(svr);
    }

    @Override
    public void onStatus(JMSServer svr, String msg) {
        // nothing meaningful to do here
    }

    @Override
    public void logError(JMSServer svr, String msg, Throwable t) {
    }

    public String getID() {
        // Object.toString gives the class name and the identity hash code, which becomes the
        // prefix of this subscription's ack IDs.
        return super.toString();
    }

}
