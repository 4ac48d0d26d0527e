/*
 * Manages one JMS connection and its two sessions for a configured server. start() loops over
 * initConnection(), which builds the connection through the configured ConnectionBuilderInterface
 * class, registers this object as its exception listener and opens a producing and a consuming
 * session; then the connection is started and registered ConnectionListeners are told. A failed
 * attempt closes the connection and waits the reconnect interval before retrying, until the retry
 * count runs out. Producers, consumers and destinations are made on those sessions, with
 * destinations either looked up in JNDI or created by name. A provider exception runs stop() then
 * start(), and an optional watchdog thread probes the cached subscriptions and reports
 * availability changes to the listeners, which also receive all error logging.
 */
package com.melnodor.sb.adapter.common.jms.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.jms.common.Util;

import java.lang.reflect.Constructor;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import org.slf4j.Logger;

/**
 * Abstraction of a JMS "server". A JMS Server is specified by its name and its connection settings in the configuration file.
 * Once constructed with the proper settings, the "server" is started when client code calls the start() method.
 * 
 */
public class JMSServer implements ExceptionListener {
    public static final String SERVER_FIELD_NAME = "__JMSServerName";
    public static final String DESTINATION_FIELD_NAME = "__JMSDestinationName";

    /**
     * Read throughout: builder class name, retry count and interval, acknowledge mode, topic and
     * caching flags, and the subscriber name.
     */
    public final ConfigurationFileReader.JMSServerConfig config;
    /**
     * Null when the server is not configured for JNDI; it is only dereferenced on the lookup path
     * that lookupOrCreateDestination enters after checking config.isJNDI().
     */
    public final JNDISettings _jndi;
    /**
     * Replaced on every connection attempt by initConnection; start's failure path and stop close
     * it, but neither sets it back to null.
     */
    public Connection _connection;
    
    /*
     * Destination subscriptions, keyed by destination name.
     */
    private Map<String, DestinationSubscription> _destinationSubscriptions;

    // Two sessions per JMSServer: one for creating message producers, one for consumers.
    public Session _messageProducingSession;
    public Session _messageConsumingSession;
    /**
     * A fresh builder instance is created reflectively on every connection attempt and kept here.
     */
    private ConnectionBuilderInterface _builder;
    /**
     * Copy-on-write, so start, stop and the watchdog thread can iterate over a snapshot while
     * listeners are added or removed on other threads, without ConcurrentModificationException.
     */
    private Set<ConnectionListener> _connectionListeners = new CopyOnWriteArraySet<ConnectionListener>();

    /**
     * Set by start and cleared by stop; volatile so that a stop on another thread ends start's
     * retry loop at the next loop check.
     */
    private volatile boolean _shouldConnect = false;
    /**
     * True only after _connection.start() succeeds, and cleared by stop; the watchdog loop polls
     * it through isRunning.
     */
    private volatile boolean _bStarted = false;
    /**
     * Holds the most recently started watchdog; an older watchdog leaves its loop once this no
     * longer refers to it, so after a restart only the newest one keeps probing.
     */
    private volatile Thread _watchdogThread;

    private final Logger _logger;
    /**
     * Class-name prefix that the connection's class must start with; null or blank turns the check
     * in start off.
     */
    private final String _expectedJMSProvider;

    /**
     * Construction does not connect; nothing happens on the network until start is called.
     */
    public JMSServer(ConfigurationFileReader.JMSServerConfig serverConfig, String jmsProvider, Logger logger) {
        config = serverConfig;
        _expectedJMSProvider = jmsProvider;
        _logger = logger;
        if (config.isJNDI())
            _jndi = new JNDISettings(config, _logger);
        else
            _jndi = null;

        // A plain HashMap, filled by addDestinationSubscription only when destination caching is
        // configured.
        _destinationSubscriptions = new HashMap<String, DestinationSubscription>();
    }

    /**
     * Creates the JMS Connection using the configured connection builder class,
     * registers this server as its exception listener and creates the
     * producing and consuming sessions.
     * 
     * @throws StreamBaseException
     *             Thrown if any errors occur
     */
    private void initConnection() throws StreamBaseException {
        try {
            // The named class needs a public no-argument constructor and must implement
            // ConnectionBuilderInterface; a missing constructor or a failed cast falls into the
            // generic catch and is reported as an instantiation failure.
            Class<?> builderClass = Class.forName(config._connectionBuilder);
            Constructor<?> ctor = builderClass.getConstructor();
            _builder = (ConnectionBuilderInterface) ctor.newInstance();
            // A StreamBaseException from the builder is caught by the second handler, ahead of the
            // generic one, so it is rewrapped with the connection-creation message rather than the
            // instantiation message.
            _connection = _builder.createConnectionObject(config, _jndi, _logger);

        } catch (ClassNotFoundException cnfe) {
            String instantiationError = String.format("Could not find ConnectionBuilderInterface implementer class %s: %s", config._connectionBuilder, cnfe.getLocalizedMessage());
            throw new StreamBaseException(instantiationError, cnfe);
        } catch (StreamBaseException sbe) {
            String instantiationError = String.format("Could not create javax.jms.Connection object: %s", sbe.getLocalizedMessage());
            throw new StreamBaseException(instantiationError, sbe);
        } catch (Exception e) {
            String instantiationError = String.format("Could not instantiate ConnectionBuilderInterface implementer class %s: %s", config._connectionBuilder, e.getLocalizedMessage());
            throw new StreamBaseException(instantiationError, e);
        }
        try {
            // Registering this object makes the provider call onException when the connection
            // fails, and that call drives the restart.
            _connection.setExceptionListener(this);

        } catch (JMSException e) {
            String exceptionListenerErrorString = String.format("Failed to set exception listener for server %s: %s", config._name, e.getLocalizedMessage());
            throw new StreamBaseException(exceptionListenerErrorString);
        }

        // Creates the producing and consuming sessions
        try {
            // Both sessions are non-transacted and use the configured acknowledge mode. Queue
            // sessions are used only for a QueueConnection with topics off, topic sessions only
            // for a TopicConnection with topics on. For example, a connection that implements both
            // interfaces gets topic sessions when _useTopics is true.
            if ((_connection instanceof QueueConnection) && !config._useTopics) {
                // Create queue session.
                _messageProducingSession = ((QueueConnection) _connection).createQueueSession(false, config._acknowledgeMode);
                _messageConsumingSession = ((QueueConnection) _connection).createQueueSession(false, config._acknowledgeMode);

            } else if ((_connection instanceof TopicConnection) && config._useTopics) {
                // Create a topic session.
                _messageProducingSession = ((TopicConnection) _connection).createTopicSession(false, config._acknowledgeMode);
                _messageConsumingSession = ((TopicConnection) _connection).createTopicSession(false, config._acknowledgeMode);

            } else {
                // Fallback for any other pairing, such as a TopicConnection with topics turned
                // off.
                _messageProducingSession = _connection.createSession(false, config._acknowledgeMode);
                _messageConsumingSession = _connection.createSession(false, config._acknowledgeMode);
            }

        } catch (JMSException ex) {
            String sessionCreationErrorString = String.format("Could not create JMS session for JMS server %s: %s", config._name, ex.getLocalizedMessage());
            throw new StreamBaseException(sessionCreationErrorString);
        }
    }

    /**
     * With caching off, the subscription is not stored, so getDestinationSubscription returns null
     * for it and the watchdog never probes it.
     */
    public void addDestinationSubscription(String destinationName, DestinationSubscription destinationSubscription) {
        if (config._cacheDestinations)
            _destinationSubscriptions.put(destinationName, destinationSubscription);
    }

    public void removeDestinationSubscription(String destinationName, DestinationSubscription destinationSubscription) {
        // Removes by name alone; the subscription argument is not consulted.
        _destinationSubscriptions.remove(destinationName);
    }

    /** 
     *  Creates a MessageConsumer on the consuming session for the given destination. A durable subscriber
     *  is created if a subscriber name is configured.
     *  @param destination The destination to consume messages from
     *  @param destConfig The configured info for this destination
     *  @return The MessageConsumer
     *  @throws StreamBaseException
     *
     */
    public MessageConsumer createMessageConsumer(Destination destination, ConfigurationFileReader.DestinationConfig destConfig) throws StreamBaseException {

        MessageConsumer messageConsumer = null;
        // Resolved before the try block so that the failure message can name the destination.
        String name = getDestinationName(destination);
        try {
            // A configured subscriber name means a durable subscription, which only a Topic
            // supports; the queue error is not a JMSException, so it leaves the method unchanged
            // rather than through the catch.
            if (!Util.isEmpty(config._subscriberName)) {
                if (destination instanceof Topic) {
                    // The subscriber name serves as the durable subscription name, and the
                    // selector comes from the destination config; noLocal is false, so messages
                    // published on this same connection are delivered as well.
                    messageConsumer = _messageConsumingSession.createDurableSubscriber((Topic) destination, config._subscriberName, destConfig._msgSelector, false);
                } else 
                    throw new StreamBaseException("Cannot use a subscriber name when subscribing to a Queue");
                
            } else messageConsumer = _messageConsumingSession.createConsumer(destination, destConfig._msgSelector);


        } catch (JMSException e) {
            String errorString = String.format("Failed to create MessageConsumer for destination '%s': %s", name, e.getLocalizedMessage());
            throw new StreamBaseException(errorString, e);
        }
        return messageConsumer;
    }

    /** 
     *  Creates a MessageProducer for the given destination using the destination's configured settings
     *  @param destination The destination to produce messages for
     *  @param destConfig The configured info for this destination
     *  @return The MessageProducer
     *  @throws StreamBaseException
     *
     */
    public MessageProducer createMessageProducer(Destination destination, ConfigurationFileReader.DestinationConfig destConfig) throws StreamBaseException {
        // Unpacks the destination's delivery mode, time-to-live, priority and ID/timestamp flags
        // into the explicit overload.
        return createMessageProducer(destination, destConfig._deliveryMode, destConfig._timeToLive, destConfig._priority, destConfig._disableMessageID, destConfig._disableMessageTimestamp);

    }

    /** 
     *  Creates a MessageProducer
     *  @param destination The actual destination that we produce messages for
     *  @throws StreamBaseException
     *
     */
    public MessageProducer createMessageProducer(Destination destination, int deliveryMode, long timeToLive, int priority, boolean disableMessageID, boolean disableMessageTimestamp)
            throws StreamBaseException {

        MessageProducer messageProducer = null;
        String name = getDestinationName(destination);
        try {
            // Locking the shared producing session serializes createProducer calls from different
            // threads; the setters that follow act on the new producer only and run outside the
            // lock.
            synchronized (_messageProducingSession) {
                messageProducer = _messageProducingSession.createProducer(destination);
            }
            messageProducer.setDeliveryMode(deliveryMode);
            messageProducer.setTimeToLive(timeToLive);
            messageProducer.setPriority(priority);
            messageProducer.setDisableMessageID(disableMessageID);
            messageProducer.setDisableMessageTimestamp(disableMessageTimestamp);

        } catch (JMSException e) {
            String errorString = String.format("Failed to create MessageProducer for destination '%s': %s", name, e.getLocalizedMessage());
            throw new StreamBaseException(errorString);
        }
        return messageProducer;
    }

    /** 
     * 
     * We are in the JNDI case. This method looks up the name in JNDI and returns it if it's of the right type
     *   
     * @param destinationName The destination's name
     *
     */
    private final Destination lookupDestination(String destinationName) throws StreamBaseException {

        _logger.debug("Looking up destination " + destinationName + " in JNDI");
        
        Object lookupResult = null;
        try {
            // jndiLookup may block, retrying while the JNDI service is unavailable, according to
            // the server's retry count and interval.
            lookupResult = _jndi.jndiLookup(destinationName);
        } catch (StreamBaseException e) {
            String lookupErrorString = String.format("Could not find JMS destination %s in JNDI. Cause: %s", destinationName, e.getLocalizedMessage());
            logError(lookupErrorString, e);
            // Rethrown without a cause; the underlying exception reaches only the listeners,
            // through logError.
            throw new StreamBaseException(lookupErrorString);
        }

        // A JNDI entry of another kind under the same name, such as a connection factory, is
        // rejected here rather than cast.
        if (lookupResult instanceof Destination) {
            return (Destination) lookupResult;
        } else {
            String typeErrorString = "Found an entity called " + destinationName + " in JNDI but is not a JMS Destination.";
            logError(typeErrorString, null);
            throw new StreamBaseException(typeErrorString);
        }
    }
    
    /** 
     * 
     * This method creates a destination directly using the message consuming session
     *   
     * @param destinationName The destination's name
     *
     */
    private final Destination createMessageConsumingDestination(String destinationName, ConfigurationFileReader.DestinationConfig dest) throws StreamBaseException {
        
        _logger.debug("Creating destination " + destinationName);
        Destination destination = null;
        try {
            // Whether a topic or a queue is created comes from the destination's own _isTopic
            // flag, not from the server's _useTopics setting.
            if (dest._isTopic) {
                destination = _messageConsumingSession.createTopic(destinationName);
            } else 
                destination = _messageConsumingSession.createQueue(destinationName);
        } catch (JMSException e) {
            String createDestinationError = String.format("Failed to create destination '%s'", destinationName);
            logError(createDestinationError, e);
            throw new StreamBaseException(createDestinationError);
        }
        return destination;
    }
    
    private Destination createMessageProducingDestination(String destinationName, ConfigurationFileReader.DestinationConfig dest) throws StreamBaseException {
        Destination destination = null;
        try {
            if (dest._isTopic) {
                destination = _messageProducingSession.createTopic(destinationName);
            } else 
                destination = _messageProducingSession.createQueue(destinationName);
        } catch (JMSException e) {
            // Unlike the consuming variant, nothing is logged here; the JMSException is kept as
            // the cause instead.
            throw new StreamBaseException("Error creating producing session for destination " + destinationName, e);
        }
        return destination;
    }

    /** 
     * 
     * Looks up or creates a destination, whatever is configured for this server   
     * @param destinationName The destination's name
     *
     */
    public Destination lookupOrCreateDestination(String destinationName, ConfigurationFileReader.DestinationConfig dest, boolean isConsumer) throws StreamBaseException {
        // JNDI lookup happens only when JNDI is configured and destination creation is off.
        // Otherwise the name is turned into a destination on the consuming or the producing
        // session, according to isConsumer. For example, a JNDI server with createDestinations
        // true still creates its destinations directly.
        if (! config._createDestinations && config.isJNDI() )
            return lookupDestination(destinationName);
        
        if (isConsumer) 
            return createMessageConsumingDestination(destinationName, dest);
        else 
            return createMessageProducingDestination(destinationName, dest);
        
    }
    
    public DestinationSubscription getDestinationSubscription(String destinationName) {
        return _destinationSubscriptions.get(destinationName);
    }

    public Map<String, DestinationSubscription> getDestinationSubscriptions() {
        // Returns the live map, so changes made by callers are seen by the watchdog's next pass.
        return _destinationSubscriptions;
    }

    public Session getMessageProducingSession() {
        return _messageProducingSession;
    }
    
    public Session getMessageConsumingSession() {
        return _messageConsumingSession;
    }

    public String getName() {
        return config._name;
    }

    public boolean isRunning() {
        return _bStarted;
    }

    /**
     * Called by the JMS Provider when an unrecoverable error occurs. This resets
     * the JMS Server.
     * 
     * @param jmsException
     *            The JMS Exception that was thrown
     */
    public void onException(JMSException jmsException) {
        // Runs on the provider's thread and blocks it through the whole stop-and-start cycle,
        // including any retry sleeps.
        logError("JMSServer.onException", jmsException);
        restart();
    }

    /**
     * Restarts the JMS server (reconnects and re-creates the sessions).
     */
    private synchronized void restart() {
        // Synchronized so that overlapping exception callbacks do not interleave; stop clears
        // _shouldConnect, and start sets it again before looping. A failed restart is only logged,
        // to the error port.
        stop();
        try {
            start();
        } catch (StreamBaseException sbe) {
            logError("Error restarting JMS server " + config._name, sbe, true);
        }
    }

    public void start() throws StreamBaseException {
        _shouldConnect = true;
        // Positive counts down, negative retries forever, zero gives up after the first failure.
        // For example, 3 allows four attempts: the count goes 3, 2, 1, 0 after the first three
        // failures, and the fourth failure gives up.
        int nNumRetries = config._serverNumRetries;
        // The loop ends through break on success or return on giving up. It also ends when stop()
        // clears _shouldConnect from another thread.
        while (_shouldConnect) {

            try {
                for (ConnectionListener listener : _connectionListeners) {
                    // CONNECTING is reported before every attempt, retries included.
                    listener.onStatus(config._name, null, Util.STAT_CONNECTING_STATUS);
                }
                initConnection();
                // Checked after initConnection so that the connection's class is known; the throw
                // lands in the catch below, so a wrong provider is closed and retried like any
                // other failure.
                if (_expectedJMSProvider != null && !_expectedJMSProvider.trim().isEmpty() &&
                        !_connection.getClass().getName().startsWith(_expectedJMSProvider))
                    throw new StreamBaseException("Wrong JMS provider");
                
                // Message delivery begins here; _bStarted is set only once this call succeeds.
                _connection.start();
                _bStarted = true;

                if (_logger.isInfoEnabled()) {
                    StringBuilder sbMsg = new StringBuilder();
                    sbMsg.append(String.format("Connected to JMS server '%s'\n", config._name));
                    sbMsg.append(String.format("\tuser-name: '%s'\n", config._userName));
                    sbMsg.append(String.format("\tacknowledge-mode: %d\n", config._acknowledgeMode));
                    if (config.isJNDI()) {
                        sbMsg.append(String.format("\tprovider-context-factory: '%s'\n", config._providerContextFactory));
                        sbMsg.append(String.format("\tprovider-url: '%s'\n", config._providerURL));
                        sbMsg.append(String.format("\tconnection-factory-name: '%s'\n", config._connectionFactoryName));
                    } else {
                        sbMsg.append(String.format("\tconnection-factory-class: '%s'\n", config._connectionFactoryClass));
                        sbMsg.append(String.format("\tconnection-factory-url: '%s'\n", config._connectionFactoryURL));
                    }
                    _logger.info(sbMsg.toString());
                }

                for (ConnectionListener listener : _connectionListeners) {
                    listener.onConnection(config._name);
                }

                // Zero disables the watchdog; the value is passed on unchanged and used as a sleep
                // time in milliseconds.
                if (config._destinationMonitorInterval != 0)
                    startDestinationWatchdogThread(config._destinationMonitorInterval);

                // Connected; stop retrying.
                break;
                
            } catch (Exception e) {
                String errorString = String.format("Could not start connection for JMS server %s: %s", config._name, e);
                logError(errorString, e);
                // Errors from closing the failed connection are swallowed so that the retry logic
                // still runs.
                if (_connection != null) {
                    try {
                        _connection.close();
                    } catch (JMSException ce) {
                        // Ignore errors closing the failed connection.
                    }
                }

                for (ConnectionListener listener : _connectionListeners) {
                    listener.onStatus(config._name, null, Util.STAT_CONNECTION_FAILED_STATUS);
                }

                // Reconnection attempts exhausted?
                if (nNumRetries != 0) {
                    logError(String.format("Retrying connection in %d seconds...", config._serverReconnectInterval), null);
                    try {
                        // The interval is configured in seconds, so for example 5 becomes a 5000
                        // ms sleep.
                        Thread.sleep(config._serverReconnectInterval * 1000);
                    } catch (InterruptedException ie) {
                        // An interrupt ends start with a normal return and no exception; callers
                        // can only tell through isRunning() being false or the NUMTRIESEXCEEDED
                        // status.
                        errorString = "Reconnection attempt for JMS Server " + config._name + " interrupted; giving up.";
                        logError(errorString, ie, true);
                        for (ConnectionListener listener : _connectionListeners) {
                            listener.onStatus(config._name, null, Util.STAT_NUMTRIESEXCEEDED_STATUS);
                        }
                        // Give up on this server if we're unable to retry.
                        return;
                    }
                    // The num retries can still be negative, but that means infinite.
                    if (nNumRetries > 0)
                        nNumRetries--;
                } else {
                    errorString = "Exceeded number of connection retries for JMS Server " + config._name + ". Giving up.";
                    logError(errorString, null, true);
                    for (ConnectionListener listener : _connectionListeners) {
                        listener.onStatus(config._name, null, Util.STAT_NUMTRIESEXCEEDED_STATUS);
                    }

                    // Also a normal return with no exception; the caller learns of the failure
                    // only through isRunning() or the listener status.
                    return;
                }
            }
        }
    }

    /**
     * The flags are cleared before closing, so a retry loop in start and the watchdog stop at
     * their next check; listeners hear onDisconnection in the finally block even when close
     * throws.
     */
    public void stop() {
        try {
            // Disconnect from JMS Server
            _bStarted = false;
            _shouldConnect = false;
            if (_connection != null) {
                _connection.close();
            }

            if (_logger.isInfoEnabled()) {
                String sMsg = String.format("Disconnected from JMS server '%s'\n", config._name);
                _logger.info(sMsg);
            }

        } catch (JMSException e) {
            // Ignore JMS Exceptions on shutdown.
        } finally {
            for (ConnectionListener listener : _connectionListeners) {
                listener.onDisconnection(config._name);
            }
        }
    }

    /**
     * Each pass probes every cached subscription by opening and closing a consumer on it.
     * Listeners hear only about changes between available and unavailable, not about every probe.
     */
    private void startDestinationWatchdogThread(final long intervalInMS) {
        Thread watchdog = new Thread() {
            @Override
            public void run() {
                // Known-good and known-bad sets are local to this thread and start empty, so the
                // first successful probe of each destination fires onDestinationAvailable.
                Map<String, DestinationSubscription> activeSubs = new ConcurrentHashMap<String, DestinationSubscription>();
                Map<String, DestinationSubscription> inactiveSubs = new ConcurrentHashMap<String, DestinationSubscription>();
                _logger.debug(String.format("Starting destination watchdog thread for server %s.", config._name));
                Map.Entry<String, DestinationSubscription> currentDest = null;

                // The conditions are checked only between sleeps, so the thread may sleep one more
                // interval after stop or after being replaced.
                while (JMSServer.this.isRunning() && _watchdogThread == Thread.currentThread()) {
                    try {
                        // An interrupt is ignored and the loop simply checks its conditions again.
                        Thread.sleep(intervalInMS);
                        // Iterates the live HashMap, so a change made on another thread during the
                        // pass can raise ConcurrentModificationException, which is handled below.
                        for (Map.Entry<String, DestinationSubscription> dest : JMSServer.this._destinationSubscriptions.entrySet()) {

                            // save current dest in case of failure
                            currentDest = dest;

                            // Probe the destination by creating and closing a consumer on it
                            dest.getValue().getJMSSession().createConsumer(dest.getValue().getJMSDestination()).close();

                            // Notify only if the destination was not already known to be available
                            if (activeSubs.get(dest.getKey()) == null) {
                                // Listeners receive currentDest's key, which at this point is the
                                // same entry as dest.
                                for (ConnectionListener listener : _connectionListeners) {
                                    listener.onDestinationAvailable(config._name, currentDest.getKey());
                                }
                                activeSubs.put(dest.getKey(), dest.getValue());
                                inactiveSubs.remove(currentDest.getKey());
                            }
                        }
                    } catch (JMSException e) {
                        // One failed probe ends the whole pass, and the later destinations wait
                        // for the next interval; a destination that was already marked unavailable
                        // is not reported again.
                        if (inactiveSubs.get(currentDest.getKey()) == null) {
                            for (ConnectionListener listener : _connectionListeners) {
                                listener.onDestinationUnavailable(config._name, currentDest.getKey());
                            }
                            activeSubs.remove(currentDest.getKey());
                            inactiveSubs.put(currentDest.getKey(), currentDest.getValue());
                            logError(String.format("Destination %s unavailable", currentDest.getKey()), e);
                        }
                    } catch (ConcurrentModificationException e) {
                        // Subscriptions changed during the pass; probe again on the next interval.
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        };
        // Assigned before start so the new thread's loop condition matches itself right away,
        // while any older watchdog sees a different thread and exits.
        _watchdogThread = watchdog;
        watchdog.start();
    }

    /**
     * Gets the name of the provided JMS Destination.
     * 
     * @param destination
     *            The JMS Destination
     * @return The name of the JMS Destination
     */
    private String getDestinationName(Destination destination) {
        // Any destination that is not a Topic is cast to Queue; if its name cannot be read, a
        // placeholder is returned instead of an exception.
        if (destination instanceof Topic) {
            try {
                return ((Topic) destination).getTopicName();
            } catch (JMSException e) {
                return "<unknown destination name>";
            }
        } else {
            try {
                return ((Queue) destination).getQueueName();
            } catch (JMSException e) {
                return "<unknown destination name>";
            }
        }
    }

    /**
     * Each subscription is cleared before the map is emptied, so no cleared subscription remains
     * reachable by name.
     */
    public void clearDestinationSubscriptions() {
        for (DestinationSubscription sub : _destinationSubscriptions.values()) {
            sub.clear();
        }
        _destinationSubscriptions.clear();
    }

    public void addConnectionListener(ConnectionListener listener) {
        _connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        _connectionListeners.remove(listener);
    }

    /**
     * All error reporting goes through the listeners; with none registered, errors are not
     * recorded anywhere.
     */
    private void logError(String msg, Throwable t) {
        logError(msg, t, false);
    }

    private void logError(String msg, Throwable t, boolean emitOnErrorPort) {
        for (ConnectionListener listener : _connectionListeners) {
            listener.logError(msg, t, emitOnErrorPort);
        }
    }

    /**
     * Callbacks for connection, destination and status events, plus the error sink for this class.
     */
    public interface ConnectionListener {
        public void onConnection(String serverName);

        public void onDisconnection(String serverName);

        public void onDestinationAvailable(String serverName, String destinationName);

        public void onDestinationUnavailable(String serverName, String destinationName);

        /**
         * This class always passes null as the destinationName for the statuses it reports.
         */
        public void onStatus(String serverName, String destinationName, String status);

        /**
         * This class passes true only for terminal failures: retries exhausted, an interrupted
         * retry wait, and a failed restart.
         */
        public void logError(String msg, Throwable t, boolean emitOnErrorPort);
    }

}
