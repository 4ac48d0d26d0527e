package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.util.Util;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTL;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;
import com.tibco.ftl.NotificationHandler;
import com.tibco.ftl.Subscriber;
import com.tibco.ftl.TibLock;
import com.tibco.ftl.TibMap;
import com.tibco.ftl.TibProperties;
import com.tibco.ftl.group.Group;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contains the actual implementation of the Map Set
 * Manager.
 *
 */
public class FTLManagerMapSetImpl extends FTLManagerCommonImpl implements FTLManager, NotificationHandler {

    BlockingQueue<Tuple> tupleQueue;

    // Dependencies
    private final TibcoFTLMapSet adapter;

    // CTOR variables
    private ConcurrentHashMap<String, TibMap> maps = new ConcurrentHashMap<String, TibMap>();          // the FTL maps in this realm

    // Instance data
    private Subscriber advisorySubscriber = null;         // Subscriber for connecting to the advisory endpoint, for advisories
    private EventQueue eventQueue = null;         // EventQueue for collecting from the advisory endpoint
    private Schema.Field grpIDField = null;         // Input field field that has the group ID (GroupID)
    private Schema.Field isObserverField = null;         // Input field that has "is observer" flag (IsObserver)
    private Schema.Field grpDescField = null;         // Input field that has group member descriptor (GroupMemberDescriptor)
    private Schema.Field grpActivationIntervalField = null;         // Input field that has the group activation interval (GroupActivationInterval)
    private FTLUtil.ThreadLocalMessageCache threadLocalMessageCache = null;

    /**
     * These warnings are kept for the life of this instance and passed to every tuple conversion.
     */
    Set<String> uniquePerFieldWarnings = new HashSet<String>();

    /**
     * This constructor looks up the optional group fields of the
     * control port schema.
     *
     * @param adapter
     *            the TibcoFTL adapter contains all the settings.
     */
    public FTLManagerMapSetImpl(TibcoFTLMapSet adapter) {
        super(adapter, adapter.getLogger(), adapter.getStatusPort(), adapter.getRealmServerURL(), adapter.isConnectOnStartup());
        this.adapter = adapter;

        // Set up field handles
        Schema schema = adapter.getInputSchema(0);
        // Fields are matched ignoring case. A field missing from the schema leaves its handle
        // null, and the commands below treat that field as absent.
        this.grpIDField = AdapterUtil.findFieldIgnoreCase(schema, "GroupID");
        this.isObserverField = AdapterUtil.findFieldIgnoreCase(schema, "IsObserver");
        this.grpDescField = AdapterUtil.findFieldIgnoreCase(schema, "GroupMemberDescriptor");
        this.grpActivationIntervalField = AdapterUtil.findFieldIgnoreCase(schema, "GroupActivationInterval");
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        switch (inputPort) {
            // Control port
        case 0:
            try {
                // This null check must come before the lookup, because a null command would
                // otherwise fail in toLowerCase with no useful message.
                if (tuple.isNull("Command")) {
                    throw new Exception(String.format("Control port command must not be null. Valid values are: %s",
                        Util.join(", ", TibcoFTLMapSet.ControlPortCommand.values())));
                }

                String commandString = tuple.getString("Command");
                TibcoFTLMapSet.ControlPortCommand command;
                try {
                    // The command is lower-cased before the enum lookup, so "Connect" and
                    // "CONNECT" both match. Any lookup failure is rethrown with the list of valid
                    // commands.
                    command = TibcoFTLMapSet.ControlPortCommand.valueOf(commandString.toLowerCase());
                } catch (Throwable t) {
                    throw new Exception(String.format("Invalid control port command '%s'. Valid actions are: %s", commandString,
                        Util.join(", ", TibcoFTLMapSet.ControlPortCommand.values())));
                }

                // Do it
                switch (command) {
                case connect:
                    // This only records the wanted connection state; nothing is opened or closed
                    // in this method.
                    this.shouldBeConnected = true;
                    break;
                case disconnect:
                    this.shouldBeConnected = false;
                    break;
                case joingroup:
                    // Make sure we have a group ID
                    if ((this.grpIDField == null) || (tuple.isNull(this.grpIDField))) {
                        throw new Exception(String.format("A string field named %s must be present and non-null to join a group.", "GroupID"));
                    }
                    String grpID = tuple.getString(this.grpIDField);

                    // Check for other optional fields
                    boolean isObserver = false;
                    if ((this.isObserverField != null) && (!tuple.isNull(this.isObserverField))) {
                        isObserver = tuple.getBoolean(this.isObserverField);
                    }
                    String grpDesc = null;
                    if ((this.grpDescField != null) && (!tuple.isNull(this.grpDescField))) {
                        grpDesc = tuple.getString(this.grpDescField);
                    }
                    // When absent or null, the optional group values default to observer false,
                    // descriptor null and activation interval 0.0.
                    double grpActivationInt = 0.0;
                    if ((this.grpActivationIntervalField != null) && (!tuple.isNull(this.grpActivationIntervalField))) {
                        grpActivationInt = tuple.getDouble(this.grpActivationIntervalField);
                    }

                    // Join the group
                    joinGroup(grpID, isObserver, grpDesc, grpActivationInt);
                    break;
                case leavegroup:
                    // Make sure we have a group ID
                    if ((this.grpIDField == null) || (tuple.isNull(this.grpIDField))) {
                        throw new Exception(String.format("A string field named %s must be present and non-null to leave a group.", "GroupID"));
                    }
                    grpID = tuple.getString(this.grpIDField);
                    // Leave the group
                    leaveGroup(grpID);
                    break;
                case getjoinedgroupnames:
                    getJoinedGroupNames();
                default:
                    break;
                }
            } catch (Exception e) {
                // Log
                String message = e.getMessage();
                // Every control-port failure ends here as one "Rejected" status carrying the
                // tuple. The stack trace is logged only when debug is enabled.
                this.statusPort.onStatus("Rejected", new String[] { "Reason", message, "OriginatingTuple",
                    tuple.toString() });
                if (this.logger.isWarnEnabled())
                    this.logger.warn(message, this.logger.isDebugEnabled() ? e : null);
            }
            break;

        // This port is using the FTLMap type schema
        case 1:
            Message message = null;
            try {
                // Send message
                if (this.logger.isTraceEnabled()) {
                    this.logger.trace(String.format("Processing tuple: %s", tuple.toString()));
                }
                // Data tuples are refused while connected but no longer wanted, so sets cannot
                // slip in during a requested disconnect.
                if (!this.connected || !this.shouldBeConnected) {
                    throw new StreamBaseException(this.connected ? "Realm server disconnect in progress" : "Not connected to realm server");
                }
                // Set it
                this.mapSet(tuple);
            } catch (FTLException ftlex) {
                // FTL failure
                String msg = String.format("Error sending FTL message %s: %s", String.valueOf(message), ftlex.getMessage());
                if (this.logger.isErrorEnabled())
                    this.logger.error(msg, this.logger.isDebugEnabled() ? ftlex : null);
                this.statusPort
                    .onStatus("Failed",
                        new String[] {
                            "Reason",
                            "Error sending FTL message: " + ftlex.getLocalizedMessage(),
                            "Message",
                            String.valueOf(message),
                            "OriginatingTuple",
                            tuple.toString()
                        });
            } catch (Throwable e) {
                // Other failure
                String msg = String.format("Error processing tuple %s: %s", tuple.toString(true), e.getMessage());
                if (this.logger.isErrorEnabled())
                    this.logger.error(msg, this.logger.isDebugEnabled() ? e : null);
                this.statusPort.onStatus("Failed",
                    new String[] { "Reason", "Error processing tuple: " + e.getLocalizedMessage(), "OriginatingTuple",
                        tuple.toString() });
            }
            break;
        }
    }

    private void mapSet(Tuple tuple) throws TupleException, FTLException {
        String mapName = null, keyName = null;
        Message message = null;
        // A null map name or key name is logged and dropped, with neither a "Succeeded" nor a
        // "Failed" status.
        if (tuple.isNull("FTLMapName")) {
            this.logger.error(String.format("Field %s must not be null", "FTLMapName"));
            return;
        }
        if (tuple.isNull("FTLKeyName")) {
            this.logger.error(String.format("Field %s must not be null", "FTLKeyName"));
            return;
        }
        boolean shouldLock;
        // A null or absent lock flag means the set runs without a lock.
        if (tuple.isNull("FTLLockMap")) {
            shouldLock = false;
        } else
            shouldLock = tuple.getBoolean("FTLLockMap");
        mapName = tuple.getString("FTLMapName");
        keyName = tuple.getString("FTLKeyName");

        if (this.logger.isTraceEnabled()) {
            this.logger.trace(String.format("Setting FTL message %s on map %s", keyName, mapName));
        }
        // Get the map. Log an error if we can't create it.
        TibMap map = getMap(mapName);
        // getMap has already logged the failure and sent "Failed", so returning quietly avoids a
        // second report.
        if (map == null) {
            // The error was already logged, we don't have to send our own
            return; // sorry, can't help you
        }
        // Get the topmost format
        final String format = this.adapter.getTopLevelMessageFormat();

        // Construct a message for the top level
        message = this.threadLocalMessageCache.getMessage(format);
        // The cached message is reused per thread, so fields left from the previous tuple must be
        // cleared before conversion.
        message.clearAllFields();

        // Now traverse the message fields
        FTLUtil.convertTupleToFTLMessage("", tuple, message, this.realm, this.logger, uniquePerFieldWarnings, this.threadLocalMessageCache,
            adapter.getNestedMessageFormats());

        // Now do the set
        if (shouldLock) {
            // The lock name is built from the map name, the endpoint name and the realm server
            // URL.
            TibLock lock = getLock(realm, FTLUtil.makeLockName(mapName, adapter.getEndpointName(), this.adapter.getRealmServerURL()));
            try {
                // The lock is returned in finally even when set throws. An error while returning
                // it is swallowed so it cannot hide the set's own exception.
                map.set(keyName, message, lock);
            } finally {
                if (null != lock) {
                    try { lock.returnLock(); } catch (FTLException e) {}
                }
            }
        } else {
            map.set(keyName, message);
        }

        // "Succeeded" is sent only after the set returned without throwing.
        this.statusPort.onStatus("Succeeded", new String[] { "KeyName", keyName, "OriginatingTuple",
            tuple.toString() });
    }

    /**
     * Gets the {@link TibMap} instance for the given name, creating it as necessary.
     *
     * @param mapName name of the map to get.
     * @return handle of the map instance, reused if possible.
     */
    private TibMap getMap(String mapName) {
        // Look in our cache first
        TibMap map = maps.get(mapName);
        if (map == null) {

            // Create it
            try {
                // Only a successful create is cached, so after a failure the next tuple for that
                // map tries again.
                map = this.realm.createMap(this.adapter.getEndpointName(), mapName, null);
                maps.put(mapName, map);
            } catch (FTLException e) {
                String msg = String.format("Error creating map %s on endpoint %s in realm %s: %s", mapName, this.adapter.getEndpointName(),
                    this.adapter.getRealmServerURL(), e.getMessage());
                if (this.logger.isErrorEnabled())
                    this.logger.error(msg, this.logger.isDebugEnabled() ? e : null);
                this.statusPort.onStatus("Failed", new String[] { "Reason", msg });
            }
        }

        return map;
    }

    @Override
    protected void connect() throws FTLException {
        // Set connection properties for FTL connection.
        TibProperties realmProperties = FTL.createProperties();
        realmProperties.set("com.tibco.ftl.client.username", adapter.getUsername());
        realmProperties.set("com.tibco.ftl.client.userpassword", adapter.getPassword());
        String instance = adapter.getApplicationInstance();
        // The application instance identifier is set only when it is not empty.
        if (!Util.isEmpty(instance)) {
            realmProperties.set("com.tibco.ftl.client.appinstance.identifier", instance);
        }
        // The trust settings are applied only when security is enabled.
        if (adapter.isSecurityEnabled()) {
            realmProperties.set("com.tibco.ftl.trust.type", 1L);
            realmProperties.set("com.tibco.ftl.trust.file", adapter.getTrustFileName());
        }

        try {
            this.realm = FTL.connectToRealmServer(this.realmServerURL, this.adapter.getApplicationName(), realmProperties);
        } finally {
            // The properties are needed only for the connect call and are released right after it.
            realmProperties.destroy();
        }
        this.realm.setNotificationHandler(this);
        // The message cache is bound to this realm, so it is rebuilt on every connect.
        this.threadLocalMessageCache = new FTLUtil.ThreadLocalMessageCache(this.realm);

        // Subscribe to the advisory endpoint and route advisories through the event queue
        this.advisorySubscriber = this.realm.createSubscriber("_advisoryEndpoint", null);
        if (this.logger.isDebugEnabled())
            this.logger.debug(String.format("Created advisory subscriber '%s'", "_advisoryEndpoint"));

        this.eventQueue = this.realm.createEventQueue();
        if (this.logger.isDebugEnabled())
            this.logger.debug("Created event queue");

        this.eventQueue.addSubscriber(this.advisorySubscriber, new AdvisoryListener(this.statusPort, this.logger));
        if (this.logger.isDebugEnabled())
            this.logger.debug(String.format("Added advisory subscriber '%s' to event queue", "_advisoryEndpoint"));
    }

    @Override
    protected void disconnect() {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Disconnecting");
        }

        // Locks are destroyed before the maps are closed.
        destroyLocks();

        // Close maps
        for (Map.Entry<String, TibMap> entry : this.maps.entrySet()) {
            try {
                // If close throws, the entry is still dropped from the cache but the map is not
                // removed from the realm. The loop still goes on to the other maps.
                maps.remove(entry.getKey());
                entry.getValue().close();

                // The map is removed from the realm only when the adapter's remove-map setting is
                // on; otherwise only the local handle is closed.
                if (adapter.getRemoveMap()) {
                    realm.removeMap(adapter.getEndpointName(), entry.getKey(), null);
                }
            } catch (FTLException e) {
                // Ignore errors on shutdown
            }
        }
        // Leave groups
        for (String grpName : this.joinedGroups.keySet()) {
            // Each group is taken out of the joined set before leaving, so it is dropped even if
            // leave fails.
            Group grp = this.joinedGroups.remove(grpName);
            try {
                grp.leave();
            } catch (Throwable e) {
                // Ignore
            }
        }
        // Advisory subscriber cleanup
        if (this.advisorySubscriber != null) {
            // Close the subscriber before destroying the queue.
            FTLUtil.closeSubscriber(this.advisorySubscriber, this.eventQueue, "_advisoryEndpoint", this.logger);
            this.advisorySubscriber = null;
        }
        if (this.eventQueue != null) {
            FTLUtil.destroyEventQueue(this.eventQueue, this.logger);
            this.eventQueue = null;
        }
        // The realm is closed last, after the subscriber and event queue that were created from
        // it.
        if (this.realm != null) {
            FTLUtil.closeRealm(this.realm, this.logger);
            this.realm = null;
        }
    }

    @Override
    protected EventQueue getEventQueue() {
        return this.eventQueue;
    }

    @Override
    protected String getApplicationName() {
        return this.adapter.getApplicationName();
    }

    @Override
    public int size() {
        return 0;
    }
}
