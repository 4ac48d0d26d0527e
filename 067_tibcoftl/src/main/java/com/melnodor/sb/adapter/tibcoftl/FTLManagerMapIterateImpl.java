/*
 * Serves a control port that connects to or disconnects from an FTL realm, joins or leaves groups,
 * and walks every entry of a named FTL map. Each entry goes out on output port 1 as one tuple,
 * followed by an empty end-marker tuple. processTuple validates each command and passes iterate
 * requests to mapIterate. mapIterate gets the map from a per-name cache filled by getMap and can
 * hold a realm lock for the whole walk. connect builds the realm, an advisory subscriber and an
 * event queue, and disconnect releases them along with cached maps, locks and joined groups.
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
import com.tibco.ftl.TibLock;
import com.tibco.ftl.TibMap;
import com.tibco.ftl.TibMapIterator;
import com.tibco.ftl.TibProperties;
import com.tibco.ftl.group.Group;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FTLManagerMapIterateImpl extends FTLManagerCommonImpl implements FTLManager, SubscriberListener {
    private final TibcoFTLMapIterate adapter;
    private Subscriber advisorySubscriber = null;
    private EventQueue  eventQueue = null;
    /**
     * Maps opened so far, keyed by map name. getMap fills it lazily and disconnect empties it, so
     * a map is reused across iterate commands until the next disconnect.
     */
    private  ConcurrentHashMap<String, TibMap> maps = new ConcurrentHashMap<String, TibMap>();
    /**
     * The constructor looks up the GroupID, IsObserver, GroupMemberDescriptor and
     * GroupActivationInterval fields case-insensitively in input schema 0. Each one stays null
     * when the schema lacks that field.
     */
    private Schema.Field grpIDField = null;
    private Schema.Field isObserverField = null;
    private Schema.Field grpDescField = null;
    private Schema.Field grpActivationIntervalField = null;
    /**
     * One set is kept for the life of the manager and passed to every message conversion, both
     * during iteration and in messagesReceived.
     */
    Set<String> uniquePerFieldWarnings = new HashSet<String>();
    /**
     * Gives each thread its own reusable output tuple built from the adapter's schema.
     * initialValue runs lazily on the first get, after the constructor has set adapter.
     */
    private final ThreadLocal<Tuple> threadLocalTuple = new ThreadLocal<Tuple>() {
      @Override
      protected Tuple initialValue() {
        return adapter.getSchema().createTuple();
      }
    };
    
    public FTLManagerMapIterateImpl(TibcoFTLMapIterate adapter) {
        super(adapter, 
              adapter.getLogger(), 
              adapter.getStatusPort(), 
              adapter.getRealmServerURL(),
              adapter.isConnectOnStartup());
        this.adapter              = adapter;
        Schema sch                       = adapter.getInputSchema(0);
        this.grpIDField                  = AdapterUtil.findFieldIgnoreCase(sch, "GroupID");
        this.isObserverField             = AdapterUtil.findFieldIgnoreCase(sch, "IsObserver");
        this.grpDescField                = AdapterUtil.findFieldIgnoreCase(sch, "GroupMemberDescriptor");
        this.grpActivationIntervalField  = AdapterUtil.findFieldIgnoreCase(sch, "GroupActivationInterval");
    }
    
    /**
     * Only port 0 is accepted. Each validation or command error is thrown as an exception inside
     * the try and caught at the bottom. The catch sends a Rejected status with the message and the
     * originating tuple, and logs a warning that carries the stack trace only when debug logging
     * is on.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        try {
            switch (inputPort) {
            case 0:
                if (tuple.isNull("Command")) {
                    throw new Exception(String.format("Control port command must not be null. Valid values are: %s", 
                                                      Util.join(", ", TibcoFTLMapIterate.ControlPortCommand.values())));
                }
                String commandString = tuple.getString("Command");
                TibcoFTLMapIterate.ControlPortCommand command;
                try {
                	// Lower-casing before valueOf makes matching case-insensitive, so "Iterate"
                	// and "ITERATE" both resolve to iterate. An unknown name becomes a Rejected
                	// status that lists the valid commands.
                	command = TibcoFTLMapIterate.ControlPortCommand.valueOf(commandString.toLowerCase()); 
                } catch (Throwable t) {
                    throw new Exception(String.format("Invalid control port command '%s'. Valid actions are: %s",
                                                      commandString, Util.join(", ", TibcoFTLMapIterate.ControlPortCommand.values())));
                }  
                switch (command) {
                case connect :
                   // connect and disconnect only record the requested state in the inherited
                   // shouldBeConnected flag; no realm call is made here.
                   shouldBeConnected = true;
                   break;
                case disconnect :
                   shouldBeConnected = false;
                   break;
                case iterate : {
                    // Iteration needs an open connection and no requested disconnect. When still
                    // connected but shouldBeConnected is false, the message reports a disconnect
                    // in progress rather than no connection.
                    if (!this.connected || !shouldBeConnected) {
                        throw new StreamBaseException(this.connected ?
                                "Realm server disconnect in progress" :
                                "Not connected to realm server");
                    }
                    mapIterate(tuple);
                    break;
                }
                case joingroup : {
                    if (grpIDField != null) {
                        if (!tuple.isNull(grpIDField)) {
                            String grpID             = tuple.getString(grpIDField);
                            // IsObserver defaults to false, the descriptor to null and the
                            // activation interval to 0.0 when their field is missing from the
                            // schema or null in the tuple. Only GroupID is mandatory.
                            boolean isObserver       = false;
                            if ((isObserverField != null) && !tuple.isNull(isObserverField))
                                isObserver = tuple.getBoolean(isObserverField);
                            String grpDesc           = null;
                            if ((grpDescField != null) && !tuple.isNull(grpDescField))
                                grpDesc = tuple.getString(grpDescField);
                            double grpActivationInt  = 0.0;
                            if ((grpActivationIntervalField != null) && !tuple.isNull(grpActivationIntervalField))
                                grpActivationInt = tuple.getDouble(grpActivationIntervalField);
                            joinGroup(grpID, isObserver, grpDesc, grpActivationInt);
                        }
                        else {
                            throw new Exception(String.format("A string field named %s must be present and non-null to join a group.", "GroupID"));
                        }
                    }
                    else {
                        throw new Exception(String.format("A string field named %s must be present and non-null to join a group.", "GroupID"));
                    }
                    break;
                }
                case leavegroup : {
                    if (grpIDField != null) {
                        if (!tuple.isNull(grpIDField)) {
                            String grpID = tuple.getString(grpIDField);
                            leaveGroup(grpID);
                        }
                        else {
                            throw new Exception(String.format("A string field named %s must be present and non-null to leave a group.", "GroupID"));
                        }
                    }
                    else {
                        throw new Exception(String.format("A string field named %s must be present and non-null to leave a group.", "GroupID"));
                    }
                    break;
                }
                case getjoinedgroupnames : {
                    getJoinedGroupNames();
                    break;
                }
                }
                break;
            // Any port other than 0 is turned into a Rejected status by the catch below.
            default:
                throw new Exception(String.format("Tuple received on invalid port number (%d)", inputPort));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            this.statusPort.onStatus("Rejected", new String[] {
                    "Reason", message,
                    "OriginatingTuple", tuple.toString()
                });
            if (this.logger.isWarnEnabled())
                this.logger.warn(message, logger.isDebugEnabled() ? e : null);
        }
    }

    /**
     * A null FTLMapName only logs an error and returns, so no status and no end-marker tuple are
     * sent. The same happens when getMap returns null, though getMap itself has already emitted a
     * Failed status. A null FTLLockMap counts as no lock.
     */
    private void mapIterate(Tuple tuple) throws TupleException {
        String mapName = null;
        if (tuple.isNull("FTLMapName")) {
            logger.error(String.format("Field %s must not be null", "FTLMapName"));
            return;
        }
        boolean shouldLock = !tuple.isNull("FTLLockMap") && tuple.getBoolean("FTLLockMap");
        mapName = tuple.getString("FTLMapName");
        if (logger.isTraceEnabled())
            logger.trace(String.format("Iterating FTL messages from map %s", mapName));
        
        TibMap map = getMap(mapName);
        if (map == null)
            return;
        TibLock lock = null;
        TibMapIterator iter = null;
        try {
            if (shouldLock) {
                // The lock name is built from the map name, endpoint and realm URL. The lock is
                // passed to the iterator, so the whole walk runs under it until the finally block
                // returns it.
                lock = getLock(realm, FTLUtil.makeLockName(mapName, adapter.getEndpointName(), adapter.getRealmServerURL()));
                iter = map.createIterator(lock, null);
            } else {
                iter  = map.createIterator(null);
            }
            // isShuttingDown is checked on each step, so shutdown stops the walk early; the
            // end-marker tuple below is still sent in that case.
            while (iter.next() && !isShuttingDown()) {
                // Each entry gets a fresh tuple, unlike messagesReceived. The map and key names
                // are set first, then the message fields are copied in with an empty field-name
                // prefix.
                Tuple t           = adapter.getSchema().createTuple();
                String key        = iter.currentKey();
                Message msg       = iter.currentValue();
                t.setString("FTLMapName", mapName);
                t.setString("FTLKeyName", key);
                FTLUtil.convertFTLMessageToTuple("", msg, t, logger, uniquePerFieldWarnings);
                if (logger.isTraceEnabled())
                    logger.trace(String.format("Emitting tuple: %s", t.toString(true)));
                adapter.sendOutput(1, t);
            }
            
            // An empty tuple marks the end of the iteration
            Tuple    t = adapter.getSchema().createTuple();
            if (logger.isTraceEnabled())
                logger.trace(String.format("Emitting tuple: %s", t.toString(true)));
            adapter.sendOutput(1, adapter.getSchema().createTuple());
        } catch (Throwable t) {
            if (!isShuttingDown()) {
                String msg = String.format("Error processing FTL message during iteration: %s", t.getMessage());
                if (logger.isErrorEnabled())
                    logger.error(msg, logger.isDebugEnabled() ? t : null);
                statusPort.onStatus("Failed", new String[] { "Reason" , msg,
                        "OriginatingTuple", tuple.toString() });
            }
        } finally {
            // The iterator is destroyed before the lock is returned. Each release swallows its own
            // FTLException, so a failure in the first never stops the second.
            try { if (iter != null) iter.destroy(); } catch (FTLException e) {}
            try { if (lock != null) lock.returnLock(); } catch (FTLException e) {}
        }
    }
    
    /**
     * Returns the cached map, or creates it on the realm for the adapter's endpoint and caches it.
     * On FTLException nothing is cached, a Failed status is sent and null is returned, so callers
     * must stop. The next request for that name tries creation again.
     */
    private TibMap getMap(String mapName) {
        TibMap map = maps.get(mapName);
        if (map == null) {
            try {
                map = realm.createMap(adapter.getEndpointName(), mapName, null);
                maps.put(mapName, map);
            } catch (FTLException e) {
                String msg = String.format("Error creating map %s on endpoint %s in realm %s: %s",
                                           mapName, adapter.getEndpointName(), adapter.getRealmServerURL(), e.getMessage());
                if (logger.isErrorEnabled())
                    logger.error(msg, logger.isDebugEnabled() ? e : null);
                statusPort.onStatus("Failed", new String[] { "Reason", msg });
            }
        }
        return map;
    }

    @Override
    protected void connect() throws FTLException {
        if (logger.isDebugEnabled())
            logger.debug("Connecting");
        // The properties carry the credentials, an application instance identifier only when one
        // is non-empty, and trust settings only when security is enabled.
        TibProperties realmProperties = FTL.createProperties();
        realmProperties.set("com.tibco.ftl.client.username", adapter.getUsername());
        realmProperties.set("com.tibco.ftl.client.userpassword", adapter.getPassword());
        String instance = adapter.getApplicationInstance();
        if (!Util.isEmpty(instance))
            realmProperties.set("com.tibco.ftl.client.appinstance.identifier", instance);
        if (adapter.isSecurityEnabled()) {
            realmProperties.set("com.tibco.ftl.trust.type", 1L);
            realmProperties.set("com.tibco.ftl.trust.file", adapter.getTrustFileName());
        }

        // Establish the Realm connection
        try {
            this.realm = FTL.connectToRealmServer(realmServerURL, adapter.getApplicationName(), realmProperties);
        } finally {
            // The properties are destroyed whether or not the connection succeeds, because only
            // connectToRealmServer uses them.
            realmProperties.destroy();
        }
        this.realm.setNotificationHandler(this);

        // Attach to advisories
        this.advisorySubscriber = this.realm.createSubscriber("_advisoryEndpoint", null);
        if (logger.isDebugEnabled())
            logger.debug(String.format("Created advisory subscriber '%s'", "_advisoryEndpoint"));
        this.eventQueue = this.realm.createEventQueue();
        if (logger.isDebugEnabled())
            logger.debug("Created event queue");
        this.eventQueue.addSubscriber(advisorySubscriber, new AdvisoryListener(statusPort, logger));
        if (logger.isDebugEnabled())
            logger.debug(String.format("Added advisory subscriber '%s' to event queue", "_advisoryEndpoint"));
    }
    
    /**
     * Disconnects from the realm server, closes maps, frees resources and leaves any
     * joined groups.
     */
    @Override
    protected void disconnect() {
        if (logger.isDebugEnabled())
            logger.debug("Disconnecting");
        
        // Locks are destroyed first, before the maps they guard are closed.
        destroyLocks();
     
        // Iterating a ConcurrentHashMap while removing from it is permitted. If close throws,
        // removeMap is skipped for it.
        for (Map.Entry<String, TibMap> m : maps.entrySet()) {
            try {
                maps.remove(m.getKey());
                m.getValue().close();
                // When getRemoveMap is true, the map is also deleted from the realm rather than
                // only closed locally.
                if (adapter.getRemoveMap()) {
                    realm.removeMap(adapter.getEndpointName(), m.getKey(), null);
                }
            } catch (FTLException e) {
            }
        }
                
        // Leave each joined group
        for (String grpName : joinedGroups.keySet()) {
            // Each group is taken out of joinedGroups before leave is called, so a group whose
            // leave throws is still dropped.
            Group grp = joinedGroups.remove(grpName);
            try {
                grp.leave();
            } catch (Throwable e) {
                // Swallow
            }
        }
        
        // The advisory subscriber is closed while its event queue still exists, then the queue is
        // destroyed, and the realm that created both is closed last. Each reference is set to
        // null, so a later disconnect skips it.
        if (this.advisorySubscriber != null) {
            FTLUtil.closeSubscriber(advisorySubscriber, eventQueue, "_advisoryEndpoint", logger);
            this.advisorySubscriber = null;
        }
        
        if (this.eventQueue != null) {
            FTLUtil.destroyEventQueue(eventQueue, logger);
            this.eventQueue = null;
        }
        
        if (this.realm != null) {
            FTLUtil.closeRealm(realm, logger);
            this.realm = null;

        }
        if (logger.isDebugEnabled())
            logger.debug("Done disconnecting");
    }

    @Override
    protected EventQueue getEventQueue() {
        return this.eventQueue;
    }
    
    @Override
    public int size() {
        return 0;
    }

    @Override
    public void messagesReceived(List<Message> messages, EventQueue eventQueue) {
        for (Message message : messages) {
            if (logger.isTraceEnabled())
                logger.trace(String.format("Received message: %s", message));
            Tuple tuple = threadLocalTuple.get();
            tuple.clear();
            try {
                FTLUtil.convertFTLMessageToTuple("", message, tuple, logger, uniquePerFieldWarnings); 
                if (logger.isTraceEnabled())
                    logger.trace(String.format("Emitting tuple: %s", tuple.toString(true)));
                if (!isShuttingDown())
                    adapter.sendOutput(1, tuple);
                
            } catch (Throwable t) {
                if (!isShuttingDown()) {
                    String msg = String.format("Error processing FTL message %s: %s", message.toString(), t.getMessage());
                    if (logger.isErrorEnabled())
                        logger.error(msg, logger.isDebugEnabled() ? t : null);
                    statusPort.onStatus("Failed", new String[] { "Reason", msg });
                }
            }
        }
    }

    @Override
    protected String getApplicationName() {
        return adapter.getApplicationName();
    }
}
