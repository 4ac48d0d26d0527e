/*
 * Serves a control port that connects to or disconnects from an FTL realm, joins or leaves groups,
 * and deletes single keys from named FTL maps. processTuple validates each command and passes
 * remove requests to mapRemove. mapRemove gets the map from a per-name cache filled by getMap, can
 * hold a realm lock around the delete, and reports Succeeded on the status port. connect opens the
 * realm with an advisory subscriber and an event queue. disconnect releases locks, cached maps,
 * joined groups, the subscriber, the queue and the realm, in that order.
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

public class FTLManagerMapRemoveImpl extends FTLManagerCommonImpl implements 
                                               FTLManager,
                                               NotificationHandler {
	
	
	BlockingQueue<Tuple> tupleQueue;
    private final TibcoFTLMapRemove adapter;
    /**
     * Maps opened so far, keyed by name. getMap fills it lazily and disconnect empties it.
     */
    private  ConcurrentHashMap<String, TibMap> maps = new ConcurrentHashMap<String, TibMap>();
    private Subscriber advisorySubscriber = null;
    private EventQueue  eventQueue = null;    
    private Schema.Field grpIDField = null;
    private Schema.Field isObserverField = null;
    private Schema.Field grpDescField = null;
    private Schema.Field grpActivationIntervalField = null;
    Set<String> uniquePerFieldWarnings = new HashSet<String>();
    
    public FTLManagerMapRemoveImpl(TibcoFTLMapRemove adapter) {
        super(adapter, 
              adapter.getLogger(), 
              adapter.getStatusPort(), 
              adapter.getRealmServerURL(),
              adapter.isConnectOnStartup());
        this.adapter              = adapter;
        // The group fields are resolved once, case-insensitively, from input schema 0. A missing
        // GroupID field makes both joingroup and leavegroup reject. The other fields fall back to
        // defaults when missing.
        Schema sch                       = adapter.getInputSchema(0);
        this.grpIDField                  = AdapterUtil.findFieldIgnoreCase(sch, "GroupID");
        this.isObserverField             = AdapterUtil.findFieldIgnoreCase(sch, "IsObserver");
        this.grpDescField                = AdapterUtil.findFieldIgnoreCase(sch, "GroupMemberDescriptor");
        this.grpActivationIntervalField  = AdapterUtil.findFieldIgnoreCase(sch, "GroupActivationInterval");
    }
        
    /*
     * Handles tuples received on the control port, taking the requested actions
     * or emitting a rejection status with the input tuple in response.
     */
    
    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        
        // Tuples on any port other than 0 reach the default branch and produce no status. Only
        // port-0 handling sits inside the try that turns exceptions into Rejected statuses.
        switch (inputPort) {
        case 0:
            try {
                if (tuple.isNull("Command")) {
                    throw new Exception(String.format("Control port command must not be null. Valid values are: %s", 
                                                      Util.join(", ", TibcoFTLMapRemove.ControlPortCommand.values())));
                }
                String commandString = tuple.getString("Command");
                TibcoFTLMapRemove.ControlPortCommand command;
                try {
                	// Command names are lower-cased before valueOf, so matching is
                	// case-insensitive. An unknown name becomes a Rejected status that lists the
                	// valid commands.
                	command = TibcoFTLMapRemove.ControlPortCommand.valueOf(commandString.toLowerCase()); 
                } catch (Throwable t) {
                    throw new Exception(String.format("Invalid control port command '%s'. Valid actions are: %s",
                                                      commandString, Util.join(", ", TibcoFTLMapRemove.ControlPortCommand.values())));
                }  
                switch (command) {
                case connect :
                    // Only the requested state is recorded, in the inherited shouldBeConnected
                    // flag.
                    shouldBeConnected = true;
                    break;
                case disconnect :
                    shouldBeConnected = false;
                    break;
                case remove :
                    // Removal needs an open connection and no requested disconnect. The message
                    // tells a pending disconnect apart from having no connection at all.
                    if (!this.connected || !shouldBeConnected) {
                        throw new StreamBaseException(this.connected ?
                                "Realm server disconnect in progress" :
                                "Not connected to realm server");
                    }
                    // An FTLException from the delete propagates out of mapRemove and is reported
                    // by the catch below as Rejected.
                    mapRemove(tuple);
                    break;
                case joingroup : {
                    if (grpIDField != null) {
                        if (!tuple.isNull(grpIDField)) {
                            String grpID             = tuple.getString(grpIDField);
                            // IsObserver defaults to false, the descriptor to null and the
                            // interval to 0.0 when their field is absent or null; only GroupID is
                            // required.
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
        } catch (Exception e) {
            String message = e.getMessage();
            this.statusPort.onStatus("Rejected", new String[] {
                    "Reason", message,
                    "OriginatingTuple", tuple.toString()
                });
            if (this.logger.isWarnEnabled())
                this.logger.warn(message, logger.isDebugEnabled() ? e : null);
            
        }
        break;
        default:
        break;
        }

    }
    
    
    /**
     * FTLMapName and FTLKeyName must both be non-null. If either is null, only an error is logged,
     * with no status. A null FTLLockMap counts as false.
     */
    private void mapRemove(Tuple tuple) throws TupleException, FTLException {
        String mapName = null;
        
        String keyName = null;
        if (tuple.isNull("FTLMapName")) {
            logger.error(String.format("Field %s must not be null", "FTLMapName"));
            return;
        }
        if (tuple.isNull("FTLKeyName")) {
            logger.error(String.format("Field %s must not be null", "FTLKeyName"));
            return;
        }
        
        boolean shouldLock = !tuple.isNull("FTLLockMap") && tuple.getBoolean("FTLLockMap");
        mapName = tuple.getString("FTLMapName");
        keyName = tuple.getString("FTLKeyName");
        if (logger.isTraceEnabled())
            logger.trace(String.format("Removing FTL message %s from map %s", keyName, mapName));
        
        // When getMap returns null, it has already sent a Failed status.
        TibMap map = getMap(mapName);
        if (map == null)
            return;
        if (shouldLock) {
            // The lock is named from the map name, endpoint and realm URL, and the finally block
            // returns it even when remove throws. A failure while returning it is ignored, so the
            // remove's own exception is the one that propagates.
            TibLock lock = getLock(realm, FTLUtil.makeLockName(mapName, adapter.getEndpointName(), adapter.getRealmServerURL()));
            try {
            	map.remove(keyName, lock);
            } finally {
                if (lock != null) try {
					lock.returnLock();
				} catch (FTLException e) {}
            }
        } else {
        	map.remove(keyName);
        }
        // This is reached on either path only when remove did not throw. It reports the key and
        // the originating tuple.
        statusPort.onStatus("Succeeded", new String[] { 
                "KeyName", keyName,
                "OriginatingTuple", tuple.toString()
            });
    }
        
    /**
     * Returns the cached map or creates and caches it. On FTLException it sends a Failed status
     * and returns null without caching, so a later request tries again.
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
            // The properties are destroyed in finally, because only the connect call needs them,
            // whether or not it succeeds.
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
        
        // Locks are destroyed before the maps are closed.
        destroyLocks();
     
        // Removal while iterating a ConcurrentHashMap is permitted. If close throws, the entry
        // is still dropped from the cache and removeMap is skipped.
        for (Map.Entry<String, TibMap> m : maps.entrySet()) {
            try {
                maps.remove(m.getKey());
                m.getValue().close();
                // When getRemoveMap is true, the map is also deleted from the realm, not only
                // closed locally.
                if (adapter.getRemoveMap()) {
                    realm.removeMap(adapter.getEndpointName(), m.getKey(), null);
                }
            } catch (FTLException e) {
                if (logger.isWarnEnabled())
                    logger.warn(String.format("Error closing map %s: %s", m.getKey(), e.getMessage()),
                                logger.isDebugEnabled() ? e : null);
            }
        }
                
        // Leave each joined group
        for (String grpName : joinedGroups.keySet()) {
            // Each group leaves joinedGroups before leave runs, so a group whose leave throws is
            // still forgotten.
            Group grp = joinedGroups.remove(grpName);
            try {
                grp.leave();
            } catch (Throwable e) {
                // Swallow
            }
        }
        
        // The subscriber is closed while its queue still exists, then the queue is destroyed, and
        // the realm that created both is closed last. Nulling each reference makes a repeated
        // disconnect skip it.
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
    }

    @Override
    protected EventQueue getEventQueue() {
        return this.eventQueue;
    }
    
    @Override
    protected String getApplicationName() {
        return adapter.getApplicationName();
    }
    
    @Override
    public int size() {
        return 0;
    }
    
}
