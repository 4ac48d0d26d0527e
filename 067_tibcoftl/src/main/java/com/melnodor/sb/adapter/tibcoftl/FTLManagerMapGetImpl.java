/*
 * Serves an adapter whose control port (input 0) carries command tuples: connect and disconnect
 * set a desired-connection flag, get looks up one key in a named FTL map and emits the stored
 * message as a tuple on output 1, and the group commands join, leave or list FTL groups. Maps are
 * created on the realm at first use and cached by name until disconnect closes them. connect()
 * opens the realm with credentials and optional trust settings, then wires an advisory subscriber
 * into an event queue; disconnect() tears down maps, groups, subscriber, queue and realm in that
 * order. Control-tuple errors become Rejected status events and lookup errors become Failed ones.
 */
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
import com.tibco.ftl.Subscriber;
import com.tibco.ftl.SubscriberListener;
import com.tibco.ftl.TibMap;
import com.tibco.ftl.TibProperties;
import com.tibco.ftl.group.Group;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles connecting to the FTL realm server and creating maps.
 */
public class FTLManagerMapGetImpl extends FTLManagerCommonImpl  implements FTLManager, com.tibco.ftl.SubscriberListener {
    /**
     * Owning adapter; supplies the input and output schemas, endpoint name, connection settings
     * and output port 1 that every result tuple is sent to.
     */
    private final TibcoFTLMapGet adapter;

    /**
     * Created in connect and set back to null in disconnect, so a second disconnect skips closing
     * it.
     */
    private Subscriber advisorySubscriber = null;
    private EventQueue eventQueue = null;

    // We must keep track of each map as we create them.
    private ConcurrentHashMap<String, TibMap> maps = new ConcurrentHashMap<>();

    // GroupJoin/leave -related fields in the control tuple
    private Schema.Field grpIDField = null;
    /**
     * Each stays null when input schema 0 has no matching field; joingroup then falls back to
     * false, null and 0 for observer flag, descriptor and activation interval.
     */
    private Schema.Field isObserverField = null;
    private Schema.Field grpDescField = null;
    private Schema.Field grpActivationIntervalField = null;

    // Cardinality error-once-only trackers
    Set<String> uniquePerFieldWarnings = new HashSet<>();

    /**
     * One reusable tuple per thread, built from the adapter's schema on first use;
     * messagesReceived clears it before each message so fields from an earlier message do not
     * carry into the next.
     */
    private final ThreadLocal<Tuple> threadLocalTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return adapter.getSchema().createTuple();
        };
    };

    /**
     * Hands the connection settings to the common base, then resolves the optional group fields
     * once, matching names case-insensitively.
     */
    public FTLManagerMapGetImpl(TibcoFTLMapGet adapter) {
        super(adapter, adapter.getLogger(), adapter.getStatusPort(), adapter.getRealmServerURL(),
                adapter.isConnectOnStartup());
        this.adapter = adapter;

        // Cache references to Group join/leave-related fields
        Schema sch = adapter.getInputSchema(0);
        grpIDField = AdapterUtil.findFieldIgnoreCase(sch, "GroupID");
        isObserverField = AdapterUtil.findFieldIgnoreCase(sch, "IsObserver");
        grpDescField = AdapterUtil.findFieldIgnoreCase(sch, "GroupMemberDescriptor");
        grpActivationIntervalField = AdapterUtil.findFieldIgnoreCase(sch, "GroupActivationInterval");
    }

    @Override
    /**
     * Handle a control tuple
     */
    public void processTuple(int inputPort, Tuple tuple) {
        try {
            switch (inputPort) {
            case 0:
                // A null command is rejected before parsing, with the list of valid commands in
                // the reason.
                if (tuple.isNull("Command")) {
                    throw new Exception(String.format("Control port command must not be null. Valid values are: %s",
                            Util.join(", ", com.melnodor.sb.adapter.tibcoftl.TibcoFTLMapGet.ControlPortCommand.values())));
                }
                String commandString = tuple.getString("Command");
                com.melnodor.sb.adapter.tibcoftl.TibcoFTLMapGet.ControlPortCommand command;
                try {
                    // Lower-casing lets any capitalisation match the enum's lowercase constant
                    // names, e.g. "JoinGroup" becomes joingroup; an unknown name makes valueOf
                    // throw, and that is rewrapped as a message listing the valid commands.
                    command = com.melnodor.sb.adapter.tibcoftl.TibcoFTLMapGet.ControlPortCommand.valueOf(commandString.toLowerCase());
                } catch (Throwable t) {
                    throw new Exception(String.format("Invalid control port command '%s'. Valid actions are: %s",
                            commandString, Util.join(", ", com.melnodor.sb.adapter.tibcoftl.TibcoFTLMapGet.ControlPortCommand.values())));
                }
                switch (command) {
                case connect:
                    // Only sets the inherited desired-state flag; no realm call is made here.
                    shouldBeConnected = true;
                    break;
                case disconnect:
                    shouldBeConnected = false;
                    break;
                case get:
                    // Both flags must hold: connected true with shouldBeConnected false means a
                    // disconnect was requested but has not finished, which the error text reports
                    // as in progress.
                    if (connected && shouldBeConnected) {
                        mapGet(tuple);
                    }
                    else {
                        throw new StreamBaseException(connected ? "Realm server disconnect in progress" : "Not connected to realm server");
                    }
                    break;
                case joingroup: {
                    // GroupID is the only required group field; a schema without it rejects every
                    // join.
                    if (grpIDField == null || tuple.isNull(grpIDField)) {
                        throw new Exception(String.format("A string field named %s must be present and non-null to join a group.", "GroupID"));
                    }
                    String grpID = tuple.getString(grpIDField);
                    boolean isObserver = false;
                    if (isObserverField != null && !tuple.isNull(isObserverField)) {
                        isObserver = tuple.getBoolean(isObserverField);
                    }
                    String grpDesc = null;
                    if (grpDescField != null && !tuple.isNull(grpDescField)) {
                        grpDesc = tuple.getString(grpDescField);
                    }
                    // Zero is passed when the interval field is absent from the schema or null in
                    // this tuple.
                    double grpActivationInt = 0;
                    if (grpActivationIntervalField != null && !tuple.isNull(grpActivationIntervalField)) {
                        grpActivationInt = tuple.getDouble(grpActivationIntervalField);
                    }
                    joinGroup(grpID, isObserver, grpDesc, grpActivationInt);
                    break;
                }
                case leavegroup:
                    if (grpIDField == null || tuple.isNull(grpIDField)) {
                        throw new Exception(String.format("A string field named %s must be present and non-null to leave a group.", "GroupID"));
                    }
                    String grpID = tuple.getString(grpIDField);
                    leaveGroup(grpID);
                    break;
                case getjoinedgroupnames:
                    getJoinedGroupNames();
                    break;
                // Any command without a case here is accepted and does nothing.
                default:
                    break;
                }
                break;

            default:
                // Only port 0 is handled; a tuple on any other port is rejected.
                throw new Exception(String.format("Tuple received on invalid port number (%d)", inputPort));
            }
        }
        catch (Exception e) {
            String message = e.getMessage();
            // Every exception from the switch, including bad commands and gets while disconnected,
            // ends here as a Rejected status carrying the reason and the original tuple; the stack
            // trace is logged only when debug is enabled.
            statusPort.onStatus("Rejected", new String[] {
                    "Reason", message,
                    "OriginatingTuple", tuple.toString()});
            if (logger.isWarnEnabled()) {
                logger.warn(message, logger.isDebugEnabled() ? e : null);
            }
        }
    }

    /**
     * Use the input tuple to issue a Get() on an FTL TibMap
     * 
     * @param tuple
     * @throws TupleException
     */
    private void mapGet(Tuple tuple) throws TupleException {
        String mapName = null;
        String keyName = null;

        // If the tuple didn't specify map and/or key names then give up.
        if (tuple.isNull("FTLMapName")) {
            // A null map or key name is only logged at error level; no status event or output
            // tuple is sent.
            logger.error(String.format("Field %s must not be null", "FTLMapName"));
            return;
        }
        if (tuple.isNull("FTLKeyName")) {
            logger.error(String.format("Field %s must not be null", "FTLKeyName"));
            return;
        }

        // Get map and key names from the control tuple's fields
        mapName = tuple.getString("FTLMapName");
        keyName = tuple.getString("FTLKeyName");
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Getting FTL message with key %s from map %s", keyName, mapName));
        }

        // getMap returns null only when map creation failed, and it has already logged and
        // reported that, so nothing more is done here.
        TibMap map = getMap(mapName);
        if (map == null) {
            return;
        }

        try {
            Message msg = map.get(keyName);
            if (msg == null) {
                // A missing key yields a tuple with every field null on port 1, without even the
                // map and key names.
                adapter.sendOutput(1, adapter.getSchema().createTuple());
                return;
            }

            // While shutting down, a found message is dropped without output or error.
            if (!isShuttingDown()) {
                Tuple t = adapter.getSchema().createTuple();

                // Preserve the map and key name in the output tuple
                t.setString("FTLMapName", mapName);
                // The names are set before conversion; the converter gets an empty prefix and the
                // shared warnings set used to warn about each field only once.
                t.setString("FTLKeyName", keyName);

                // Convert FTL message fields to one SB output tuple
                FTLUtil.convertFTLMessageToTuple("", msg, t, logger, uniquePerFieldWarnings);
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Emitting tuple: %s", t.toString(true)));
                }
                adapter.sendOutput(1, t);
            }
        }
        catch (Throwable t) {
            // Failures during shutdown are swallowed; otherwise they are logged and reported as a
            // Failed status, and no output tuple is sent.
            if (!isShuttingDown()) {
                String msg = String.format("Error processing FTL message during Get: %s", t.getMessage());
                if (logger.isErrorEnabled()) {
                    logger.error(msg, logger.isDebugEnabled() ? t : null);
                }
                statusPort.onStatus("Failed", new String[] {
                        "Reason", msg});
            }
        }
    }

    /**
     * Get the TibMap with the given name, creating it on the realm on first use.
     * 
     * @return the map, or null if it could not be created
     */
    private TibMap getMap(String mapName) {
        // The first get for a name calls realm.createMap with the adapter's endpoint and caches
        // the result; later gets reuse it until disconnect clears the cache.
        TibMap map = maps.get(mapName);
        if (map == null) {
            try {
                map = realm.createMap(adapter.getEndpointName(), mapName, null);
                maps.put(mapName, map);
            }
            catch (FTLException e) {
                String msg = String.format("Error creating map %s on endpoint %s in realm %s: %s",
                        mapName,
                        adapter.getEndpointName(),
                        adapter.getRealmServerURL(),
                        e.getMessage());

                if (logger.isErrorEnabled()) {
                    logger.error(msg, logger.isDebugEnabled() ? e : null);
                }
                // On failure nothing is cached and null is returned, so the next get for this name
                // tries to create the map again.
                statusPort.onStatus("Failed", new String[] {
                        "Reason", msg});
            }
        }
        return map;
    }

    @Override
    protected void connect() throws FTLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Connecting");
        }

        // The properties are needed only for the connection call and are destroyed right after it,
        // whether or not it succeeds.
        TibProperties realmProperties = FTL.createProperties();

        realmProperties.set("com.tibco.ftl.client.username", adapter.getUsername());
        realmProperties.set("com.tibco.ftl.client.userpassword", adapter.getPassword());
        String instance = adapter.getApplicationInstance();
        // The application instance identifier is set only when the adapter supplies a non-empty
        // one.
        if (!Util.isEmpty(instance)) {
            realmProperties.set("com.tibco.ftl.client.appinstance.identifier", instance);
        }
        if (adapter.isSecurityEnabled()) {
            // Trust settings are added only when security is enabled, pointing the client at the
            // configured trust file.
            realmProperties.set("com.tibco.ftl.trust.type", 1L);
            realmProperties.set("com.tibco.ftl.trust.file", adapter.getTrustFileName());
        }

        try {
            realm = FTL.connectToRealmServer(
                    realmServerURL,
                    adapter.getApplicationName(),
                    realmProperties);
        } finally {
            // Dispose of the properties used to configure the connection.
            realmProperties.destroy();
        }

        realm.setNotificationHandler(this);

        // Advisories are delivered only after this subscriber is added to the event queue below,
        // where an AdvisoryListener built with the status port and logger handles them;
        // getEventQueue exposes the same queue to the base class.
        advisorySubscriber = realm.createSubscriber(
                "_advisoryEndpoint",
                null);

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Created advisory subscriber '%s'", "_advisoryEndpoint"));
        }

        eventQueue = realm.createEventQueue();
        if (logger.isDebugEnabled()) {
            logger.debug("Created event queue");
        }
        eventQueue.addSubscriber(
                advisorySubscriber,
                new AdvisoryListener(statusPort, logger));

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Added advisory subscriber '%s' to event queue", "_advisoryEndpoint"));
        }
    }

    @Override
    protected void disconnect() {
        if (logger.isDebugEnabled()) {
            logger.debug("Disconnecting");
        }

        // Removing entries while iterating is allowed because maps is a ConcurrentHashMap. If
        // close throws, the entry is still dropped from the cache but the realm map is not removed.
        for (Map.Entry<String, TibMap> m : maps.entrySet()) {
            try {
                // The entry is dropped from the cache before closing, so a later get after
                // reconnecting creates the map afresh.
                maps.remove(m.getKey());
                m.getValue().close();
                // The map is deleted from the realm only when the adapter is configured to remove
                // maps; otherwise it is just closed locally.
                if (adapter.getRemoveMap()) {
                    realm.removeMap(adapter.getEndpointName(), m.getKey(), null);
                }
            }
            catch (FTLException e) {
                // Ignored
            }
        }

        // Leave all joined groups
        for (String grpName : joinedGroups.keySet()) {
            // Each group is removed from the shared registry before leaving, and a failed leave is
            // ignored so the remaining groups are still processed.
            Group grp = joinedGroups.remove(grpName);
            try {
                grp.leave();
            }
            catch (Throwable e) {
                // Ignored, probably because disconnect is already in progress.
            }
        }

        // The subscriber is closed before its queue is destroyed and the realm is closed last, the
        // reverse of the creation order in connect.
        if (advisorySubscriber != null) {
            FTLUtil.closeSubscriber(advisorySubscriber, eventQueue,
                    "_advisoryEndpoint", logger);
            advisorySubscriber = null;
        }

        if (eventQueue != null) {
            FTLUtil.destroyEventQueue(eventQueue, logger);
            eventQueue = null;
        }

        if (realm != null) {
            FTLUtil.closeRealm(realm, logger);
            realm = null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Done disconnecting");
        }
    }

    @Override
    protected EventQueue getEventQueue() {
        // Returns null while disconnected, since disconnect clears the queue.
        return eventQueue;
    }

    @Override
    public int size() {
        // Map Get always just sends an empty tuple if the map/key isn't found
        // so no size needed.
        return 0;
    }

    /**
     * Handler for requested messages
     */
    public void messagesReceived(List<Message> messages, EventQueue eventQueue) {
        // Each message in the batch is converted into the same thread-local tuple, cleared first;
        // unlike mapGet, no map or key name fields are set here.
        for (Message message : messages) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Received message: %s", message));
            }

            Tuple tuple = threadLocalTuple.get();
            tuple.clear();

            try {
                FTLUtil.convertFTLMessageToTuple("", message, tuple, logger, uniquePerFieldWarnings);
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Emitting tuple: %s", tuple.toString(true)));
                }
                // Conversion still runs during shutdown, but the tuple is not emitted.
                if (!isShuttingDown()) {
                    adapter.sendOutput(1, tuple);
                }
            }
            catch (Throwable t) {
                if (!isShuttingDown()) {
                    // The message text is included both in the reason and as its own status field,
                    // so the failing message can be identified.
                    String msg = String.format("Error processing FTL message %s: %s", message.toString(), t.getMessage());
                    if (logger.isErrorEnabled()) {
                        logger.error(msg, logger.isDebugEnabled() ? t : null);
                    }
                    statusPort.onStatus("Failed", new String[] {
                            "Reason", msg,
                            "Message", message.toString()});
                }
            }
        }
    }

    @Override
    protected String getApplicationName() {
        // The application name used when connecting comes from the adapter's configuration.
        return adapter.getApplicationName();
    }
}
