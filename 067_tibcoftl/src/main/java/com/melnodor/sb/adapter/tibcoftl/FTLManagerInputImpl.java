/*
 * Receives messages from an FTL realm and emits each one as a tuple on output port 1, while input
 * port 0 takes control commands. processTuple turns the Command string into a ControlPortCommand
 * and then does one of these: acknowledges a buffered message through the shared AckMgr, flips the
 * inherited shouldBeConnected flag, swaps the content matcher and bounces the connection, or joins
 * or leaves groups. connect builds the realm, an optional content matcher, a data subscriber and
 * an advisory subscriber on one event queue, and disconnect tears them down again.
 * currentContentMatcher is written by processTuple and read by each later connect.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;
import com.tibco.ftl.ContentMatcher;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTL;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;
import com.tibco.ftl.Subscriber;
import com.tibco.ftl.SubscriberListener;
import com.tibco.ftl.TibProperties;
import com.tibco.ftl.group.Group;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements SubscriberListener so that the event queue built in connect delivers data messages to
 * messagesReceived.
 */
public class FTLManagerInputImpl extends FTLManagerCommonImpl
        implements FTLManager, SubscriberListener {

    private final TibcoFTLInput adapter;
    
    /**
     * FTL handles created by connect and reset to null by disconnect or by a failed connect, so a
     * null value means nothing is open.
     */
    private Subscriber subscriber = null;
    private Subscriber advisorySubscriber = null;
    private ContentMatcher matcher = null;
    private EventQueue eventQueue = null;
    /**
     * Starts as the configured matcher and is replaced by the setcontentmatcher command. It only
     * takes effect on the next connect; null or empty means the subscriber gets no matcher.
     */
    private String currentContentMatcher = null;
    
    /**
     * Set only when explicit ack is enabled, and null otherwise. Adapters share one instance
     * through the SharedObjectManager key "FTL Ack Manager".
     */
    protected AckMgr ackMgr;
    /**
     * Each message ID is this prefix plus the counter. The counter starts at 1 and is never reset,
     * not even across reconnects, so IDs stay unique within one adapter instance.
     */
    private String messageSeqNumPrefix = null;
    private long messageSeqNum = 1;

    /**
     * Optional fields of the control port schema, matched ignoring case. Each is null when the
     * schema lacks that field.
     */
    private Schema.Field contentMatcherField = null;
    private Schema.Field grpIDField = null;
    private Schema.Field isObserverField = null;
    private Schema.Field grpDescField = null;
    private Schema.Field grpActivationIntervalField = null;

    /**
     * Kept for the adapter's lifetime and handed to every message conversion, so whatever the
     * converter records here carries over from one message to the next.
     */
    Set<String> uniquePerFieldWarnings = new HashSet<String>();
    
    /**
     * Reflective handle looked up once in the constructor. It stays null when the option is off or
     * the method is absent, and the field is then filled with 0.
     */
    private Method getStoreLocalMessageId;

    /**
     * Each delivering thread gets its own output tuple. It is reused and cleared for every
     * message, so concurrent callbacks never write into the same tuple.
     */
    private final ThreadLocal<Tuple> threadLocalTuple =
            new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return adapter.getOutputSchema().createTuple();
        }
    };

    /**
     * Reads configuration from the adapter once. Explicit-ack setup, the method lookup and the
     * schema field lookups all happen here, before any connect.
     */
    public FTLManagerInputImpl(final TibcoFTLInput adapter) {
        super(adapter, adapter.getLogger(), adapter.getStatusPort(),
                adapter.getRealmServerURL(), adapter.isConnectOnStartup());
        
        this.adapter = adapter;

        // Shared ack manager plus a per-adapter prefix for message IDs
        if (adapter.isExplicitAck()) {
            Operator.SharedObjectManager som = adapter.getRuntimeEnvironment().getSharedObjectManager();
            // Lookup-then-register: if another adapter registers first, registerSharedObject
            // throws and the exception is swallowed. This instance then keeps using the AckMgr it
            // created itself.
            ackMgr = (AckMgr)som.getSharedObject("FTL Ack Manager");
            if (ackMgr == null) {
                ackMgr = new AckMgr();
                try {
                    som.registerSharedObject("FTL Ack Manager", ackMgr);
                } catch (Exception e) {
                    // exception means we assume someone else just created one before us.
                }
            }
            // Uses the fully qualified name plus the construction time in milliseconds, so IDs
            // differ between adapters sharing the manager and between restarts. For example,
            // "app.in_1000_" gives "app.in_1000_1".
            messageSeqNumPrefix = String.format("%s_%d_",
                    adapter.getFullyQualifiedName(),
                    System.currentTimeMillis());
        }

        // Check for FTL version 6.5.0+ for getStoreLocalMessageId method
        getStoreLocalMessageId = null;
        if (adapter.includeStoreLocalMessageId()) {
            try {
                // A missing method only triggers a status warning, and every later message then
                // gets 0 in the store-local-ID field.
                getStoreLocalMessageId = Message.class.getMethod("getStoreLocalMessageId", (Class[])null);
            } catch (NoSuchMethodException | SecurityException e) {
                getStoreLocalMessageId = null;
                String msg = String.format("Store local message id is unsupported by current FTL version %s (6.5.0 or above required), now defaults to 0.", FTL.getVersionInformation());
                adapter.getStatusPort().onStatus(Operator.LogLevel.WARN, msg);                
            }            
        }

        currentContentMatcher = adapter.getContentMatcher();
        
        // Looked up on input port 0, the control port that processTuple handles.
        Schema sch = adapter.getInputSchema(0);
        contentMatcherField = AdapterUtil.findFieldIgnoreCase(sch, "contentMatcher");
        grpIDField = AdapterUtil.findFieldIgnoreCase(sch, "GroupID");
        isObserverField = AdapterUtil.findFieldIgnoreCase(sch, "IsObserver");
        grpDescField = AdapterUtil.findFieldIgnoreCase(sch, "GroupMemberDescriptor");
        grpActivationIntervalField = AdapterUtil.findFieldIgnoreCase(sch, "GroupActivationInterval");
    }

    /**
     * Every failure, including the deliberate validation exceptions below, is caught at the end
     * and reported on the status port as "Rejected" together with the original tuple; nothing
     * propagates to the caller. Tuples on ports other than 0 fall through the switch and are
     * ignored.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        try {
            switch (inputPort) {

                case 0:
                    if (tuple.isNull("Command")) {
                        throw new Exception(String.format("Control port command must not be null. Valid values are: %s",
                                Util.join(", ", TibcoFTLInput.ControlPortCommand.values())));
                    }
                    final String commandString = tuple.getString("Command");
                    final TibcoFTLInput.ControlPortCommand command;
                    try {
                        // Lowercased because the enum constants are lowercase, so "Connect" maps
                        // to connect. An unknown name throws from valueOf and is rethrown with the
                        // list of valid commands.
                        command = TibcoFTLInput.ControlPortCommand.valueOf(commandString.toLowerCase());
                    } catch (final Throwable t) {
                        throw new Exception(String.format("Invalid control port command '%s'. Valid actions are: %s",
                                commandString, Util.join(", ", TibcoFTLInput.ControlPortCommand.values())));
                    }

                    switch (command) {
                        case acknowledge:
                            // Read once so the check and the error text use the same value.
                            // Connected but not meant to be connected means a disconnect is in
                            // progress.
                            final boolean connected = this.connected;

                            if (!connected || !shouldBeConnected) {
                                throw new Exception(String.format("Error acknowledging message. %s.",
                                        connected ? "Realm server disconnect in progress" : "Not connected to realm server"));
                            }
                            if (!adapter.isExplicitAck()) {
                                throw new Exception("Explicit ACK is disabled. Discarding acknowledge input tuple.");
                            }

                            if (tuple.isNull("MessageID")) {
                                throw new Exception(String.format(
                                        "A message ID must be present in the '%s' field to acknowedge a received message.",
                                        "MessageID"));
                            }

                            final String messageID = tuple.getString("MessageID");
                            if (logger.isTraceEnabled()) {
                                logger.trace(String.format("Acknowledging message with ID '%s'", messageID.toString()));
                            }

                            // A false return means the manager holds no message under this ID, and
                            // the tuple is rejected.
                            if (!ackMgr.ackMsg(messageID)) {
                                throw new Exception(String.format(
                                        "No message with ID '%s' is available for acknowledgement", messageID.toString()));
                            }
                            
                            statusPort.onStatus("Acknowledged", "MessageID", messageID);

                            break;

                        case connect:
                            // Only the flag changes here; this method never calls connect or
                            // disconnect directly.
                            shouldBeConnected = true;
                            break;

                        case disconnect:
                            shouldBeConnected = false;
                            break;
                            

                        case setcontentmatcher:
                            if (contentMatcherField == null) {
                                throw new Exception(String.format(
                                        "A string field named %s must be present to change the content matcher of the subscription.",
                                        "contentMatcher"));
                            }
                            // A null field clears the matcher, so the next connect subscribes
                            // without one.
                            if (tuple.isNull(contentMatcherField)) {
                                currentContentMatcher = null;
                            } else {
                                currentContentMatcher = tuple.getString(contentMatcherField);
                            }

                            statusPort.onStatus("Content Matcher Sent", 
                                    "EndpointName", adapter.getEndpointName(),
                                    "CurrentMatcher", 
                                        (currentContentMatcher == null ? "<null>" : currentContentMatcher));

                            // The matcher is applied only inside connect, so the connection is
                            // bounced on a separate thread and processTuple returns at once. The
                            // thread clears the flag, waits up to 200 ms on disconnectSync while
                            // still connected, then sets the flag again. If no notify arrives, the
                            // reconnect still happens after the timeout; the wait sits inside
                            // synchronized because Object.wait requires the monitor.
                            new Thread("Delayed connection restart") {
                                @Override
                                public void run() {
                                    shouldBeConnected = false; // disconnect
                                    synchronized (disconnectSync) {
                                        if (FTLManagerInputImpl.this.connected) {
                                            try {
                                                disconnectSync.wait(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    }
                                    shouldBeConnected = true; // reconnect
                                }
                            }.start();

                            break;
                            
                        case getjoinedgroupnames:
                            getJoinedGroupNames();
                            break;
                            
                        case joingroup:
                        case leavegroup:
                            
                            // Both commands need a non-null GroupID. Only joingroup reads the
                            // optional fields, which default to observer false, no descriptor and
                            // an activation interval of 0.0.
                            if (grpIDField == null || tuple.isNull(grpIDField)) {
                                throw new Exception(String.format(
                                        "A string field named %s must be present and non-null to %s a group.",
                                        "GroupID", 
                                        (command == TibcoFTLInput.ControlPortCommand.joingroup ? "join" : "leave")));
                            }
                            
                            String grpID = tuple.getString(grpIDField);
                            
                            // This break leaves the command switch, skipping the join path.
                            if (command == TibcoFTLInput.ControlPortCommand.leavegroup) {
                                leaveGroup(grpID);
                                break;
                            }
                            
                            boolean isObserver = false;
                            if (isObserverField != null && !tuple.isNull(isObserverField))
                                isObserver = tuple.getBoolean(isObserverField);

                            String grpDesc = null;
                            if (grpDescField != null && !tuple.isNull(grpDescField)) {
                                grpDesc = tuple.getString(grpDescField);
                            }
                            
                            double grpActivationInt = 0.0;
                            if (grpActivationIntervalField != null && !tuple.isNull(grpActivationIntervalField)) {
                                grpActivationInt = tuple.getDouble(grpActivationIntervalField);
                            }
                            
                            
                            joinGroup(grpID, isObserver, grpDesc, grpActivationInt);


                            break;
                    }
            }
        } catch (final Exception e) {
            // Can be null for exceptions that carry no message; it is then passed as-is to the
            // status port and the log.
            final String message = e.getMessage();
            statusPort.onStatus("Rejected",
                    "Reason", message,
                    "OriginatingTuple", tuple.toString());
            // The stack trace is attached only when debug logging is on.
            if (logger.isWarnEnabled()) logger.warn(message, logger.isDebugEnabled() ? e : null);
        }
    }

    /**
     * Builds the objects in order: realm, matcher, data subscriber, advisory subscriber, event
     * queue. A failure at any step closes whatever already exists, in reverse order, and rethrows.
     * The property objects are destroyed in finally on both paths.
     */
    @Override
    protected void connect() throws FTLException {
        if (logger.isDebugEnabled())
            logger.debug("Connecting");

        TibProperties realmProperties = null;
        TibProperties subscriberProperties = null;
        TibProperties props = null;
        try {
            realmProperties = FTL.createProperties();
            realmProperties.set("com.tibco.ftl.client.username", adapter.getUsername());
            realmProperties.set("com.tibco.ftl.client.userpassword", adapter.getPassword());

            final String instance = adapter.getApplicationInstance();
            if (!Util.isEmpty(instance))
                realmProperties.set("com.tibco.ftl.client.appinstance.identifier", instance);
            if (adapter.isSecurityEnabled()) {
                realmProperties.set("com.tibco.ftl.trust.type", 1L);
                realmProperties.set("com.tibco.ftl.trust.file", adapter.getTrustFileName());
            }

            realm = FTL.connectToRealmServer(realmServerURL, adapter.getApplicationName(), realmProperties);
            // Reset first so that, when no matcher is configured, the subscriber is created with
            // null and the failure cleanup finds nothing to destroy.
            matcher = null;
            if (!Util.isEmpty(currentContentMatcher)) {
                matcher = realm.createContentMatcher(currentContentMatcher);
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Created content matcher '%s'", currentContentMatcher));
            }
            subscriberProperties = FTL.createProperties();
            if (!Util.isEmpty(adapter.getSubscriberName()))
                subscriberProperties.set("com.tibco.ftl.client.subscriber.name", adapter.getSubscriberName());
            if (!Util.isEmpty(adapter.getDurableName()))
                subscriberProperties.set("com.tibco.ftl.client.durable.name", adapter.getDurableName());
            if (adapter.isExplicitAck())
                subscriberProperties.set("com.tibco.ftl.client.subscriber.explicitack", true);

            realm.setNotificationHandler(this);

            subscriber = realm.createSubscriber(adapter.getEndpointName(), matcher, subscriberProperties);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Created subscriber for endpoint '%s'", adapter.getEndpointName()));

            // Subscriber for advisory messages

            advisorySubscriber = realm.createSubscriber("_advisoryEndpoint", null);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Created advisory subscriber for endpoint '%s'", "_advisoryEndpoint"));

            props = FTL.createProperties();
            // The inline flag set on the queue is the same setting messagesReceived checks to
            // choose between asynchronous and direct sending.
            props.set("com.tibco.ftl.client.inline", adapter.isInlineMode());
            eventQueue = realm.createEventQueue(props);
            if (logger.isDebugEnabled())
                logger.debug("Created event queue");

            // Both subscribers share this single queue, which the inherited code reaches through
            // getEventQueue.
            eventQueue.addSubscriber(subscriber, this);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Added subscriber '%s' to event queue", adapter.getEndpointName()));

            // Advisory messages are reported through AdvisoryListener
            eventQueue.addSubscriber(advisorySubscriber, new AdvisoryListener(statusPort, logger));
            if (logger.isDebugEnabled())
                logger.debug(String.format("Added advisory subscriber '%s' to event queue", "_advisoryEndpoint"));
            
        } catch (final Throwable t) {
            // Checked field by field because a failure can happen after any step and leave only
            // some objects created.
            if (eventQueue != null) {
                eventQueue.destroy();
                eventQueue = null;
            }
            if (advisorySubscriber != null) {
                advisorySubscriber.close();
                advisorySubscriber = null;
            }
            if (subscriber != null) {
                subscriber.close();
                subscriber = null;
            }
            if (matcher != null) {
                matcher.destroy();
                matcher = null;
            }
            if (realm != null) {
                realm.close();
                realm = null;
            }
            throw t;
        } finally {
            if (subscriberProperties != null) {
                subscriberProperties.destroy();
            }
            if (props != null) {
                props.destroy();
            }
            if (realmProperties != null) {
                realmProperties.destroy();
            }
        }
    }
    
    @Override
    protected void disconnect() {
        if (logger.isDebugEnabled())
            logger.debug("Disconnecting");

        // Groups are left first, and each is removed from joinedGroups so it is not left twice.
        // Errors are ignored because the connection is being torn down anyway.
        for (String grpName : joinedGroups.keySet()) {
            Group grp = joinedGroups.remove(grpName);
            try {
                grp.leave();
            } catch (Throwable t) {
                // don't worry at this point
            }
        }
        
        // Subscribers are closed before the event queue is destroyed because closeSubscriber is
        // given that queue.
        if (subscriber != null) {
            FTLUtil.closeSubscriber(subscriber, eventQueue, adapter.getEndpointName(), logger);
            subscriber = null;
        }
        if (advisorySubscriber != null) {
            FTLUtil.closeSubscriber(advisorySubscriber, eventQueue, "_advisoryEndpoint", logger);
            advisorySubscriber = null;
        }
        if (eventQueue != null) {
            FTLUtil.destroyEventQueue(eventQueue, logger);
            eventQueue = null;
        }
        if (matcher != null) {
            try {
                matcher.destroy();
            } catch (Throwable t) {
                // don't worry at this point
            }
            matcher = null;
        }
        if (realm != null) {
            FTLUtil.closeRealm(realm, logger);
            realm = null;
        }

        if (logger.isDebugEnabled()) logger.debug("Done disconnecting");
    }

    @Override
    protected EventQueue getEventQueue() { return eventQueue; }

    /**
     * Always 0; this manager keeps no queue of its own to report.
     */
    @Override
    public int size() {
        return 0;
    }

    /**
     * Called by FTL with a batch from the event queue. Each message is handled in its own try
     * block, so one bad message is logged and reported as "Failed" without stopping the rest of
     * the batch. Errors raised during shutdown are dropped silently.
     */
    @Override
    public void messagesReceived(final List<Message> messages, final EventQueue eventQueue) {
        for (final Message message : messages) {
            if (logger.isTraceEnabled())
                logger.trace(String.format("Received message: %s", message));
            final Tuple tuple = threadLocalTuple.get();
            // Needed because the per-thread tuple still holds the previous message's values.
            tuple.clear();
            try {

                FTLUtil.convertFTLMessageToTuple("", message, tuple, logger, uniquePerFieldWarnings);

                if (adapter.isExplicitAck()) {
                    // A copy is stored so the ack manager holds its own Message rather than the
                    // one passed to this callback.
                    final Message messageCopy = message.mutableCopy();
                    // The counter is post-incremented; with prefix "app.in_1000_" and a counter of
                    // 7, the ID is "app.in_1000_7" and the next message gets 8.
                    final String messageID = messageSeqNumPrefix + (messageSeqNum++);
                    ackMgr.addMsg(messageID, messageCopy);
                    tuple.setString("MessageID", messageID);
                }
                
                if (adapter.includeStoreLocalMessageId()){
                    try {
                        // Writes 0 when the method could not be found, and also writes 0 if the
                        // reflective call fails, with a warning on the status port.
                        tuple.setField(adapter.getStoreLocalMessageIdFieldName(), 
                                getStoreLocalMessageId == null ? 0L : (Long)getStoreLocalMessageId.invoke(message));
                    } catch (Exception e) {
                        tuple.setField(adapter.getStoreLocalMessageIdFieldName(), 0L);                        
                        String msg = String.format("Error setting store local message id field, please check FTL settings (version 6.5.0 or above required): %s", e);
                        adapter.getStatusPort().onStatus(Operator.LogLevel.WARN, msg);

                    }
                }

                if (logger.isTraceEnabled())
                    logger.trace(String.format("Emitting tuple: %s", tuple.toString(true)));
                
                // Tuples are not emitted once shutdown has begun. By then the message may already
                // have been registered with the ack manager.
                if (!isShuttingDown()) {
                    // In inline mode this callback runs on FTL's dispatch path, so the tuple is
                    // sent asynchronously; otherwise it is sent directly.
                    if (adapter.isInlineMode()) {
                        adapter.sendOutputAsync(1, tuple);
                    } else {
                        adapter.sendOutput(1, tuple);
                    }
                }
            } catch (final Throwable t) {
                if (!isShuttingDown()) {
                    final String msg = String.format("Error processing FTL message %s: %s", message.toString(), t.getMessage());
                    if (logger.isErrorEnabled()) logger.error(msg, logger.isDebugEnabled() ? t : null);
                    statusPort.onStatus("Failed",
                            "Reason", msg);
                }
            }
        }
    }

    /**
     * Supplies the configured application name to the inherited code.
     */
    @Override
    protected String getApplicationName() { return adapter.getApplicationName(); }

}
