/*
 * Reports another node becoming active or unavailable to this engine's server in two steps: it
 * first enqueues a cluster notification tuple on the system control stream, then calls the
 * container manager's remote node callback. Both steps run through one delivery method, which
 * skips them while the engine is stopping. The engine name key allows one notifier per engine. The
 * server is held by reference and can be rebound after creation.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.kabira.internal.Pinned;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.swbuiltin.EngineServices;
import com.melnodor.sb.ClusterNotificationTupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only key field is jvmName, so a lookup by engine name yields at most one notifier.
 */
@Key(name = NodeNotifier.BY_JVMNAME_KEY, fields = {NodeNotifier.JVMNAME_FIELD})
public class NodeNotifier extends com.kabira.platform.highavailability.NodeNotifier {
    public static final String BY_JVMNAME_KEY = "ByjvmName";
    public static final String JVMNAME_FIELD = "jvmName";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeNotifier.class);

    // The engine this notifier belongs to; it is the key field and, being final, never changes
    // after construction.
    final String jvmName;
    @ByReference
    private StreamBaseServer sbServer;

    NodeNotifier(String name, StreamBaseServer sbServer) {
        jvmName = name;
        this.sbServer = sbServer;
    }

    @Override
    protected void active(String nodename) {
        deliverNotifications(RemoteNodeState.NODE_ACTIVE, nodename);
    }

    @Override
    protected void unavailable(String nodename) {
        deliverNotifications(RemoteNodeState.NODE_UNAVAILABLE, nodename);
    }
    
    @Pinned
    private void sendNodeNotificationTuple(RemoteNodeState state, String nodename) {
        // sbServer must be bound before any node event arrives; the message names the engine to
        // show which one lacked it.
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        
        try {
            LOGGER.debug("NodeNotifier sending tuple for {} {}", nodename, state.name());
            // 1 = node notification type
            Tuple notificationTuple = 
                ClusterNotificationTupleFields
                    .newTuple(1, nodename, state.toString(), null);
            sbServer.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM, notificationTuple);
        } catch (StreamBaseException e) {
            // A failed enqueue is only logged and the method returns normally, so
            // invokeNotificationCallbacks still runs afterwards.
            LOGGER.warn(e.toString());
        }
    }
    
    @Pinned
    private void invokeNotificationCallbacks(RemoteNodeState state, String remoteNode) {
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        sbServer.getContainerManager().remoteNodeNotification(state, remoteNode);
    }
    
    @Asynchronous
    private void deliverNotifications(RemoteNodeState state, String remoteNode) {
        // Checked at delivery time so that nothing reaches a server that is shutting down; the
        // tuple goes out before the callback.
        if (!EngineServices.isStopping()) {
            sendNodeNotificationTuple(state, remoteNode);
            invokeNotificationCallbacks(state, remoteNode);            
        }
    }
    
    public StreamBaseServer getServer() {
        return sbServer;
    }

    void setServer(StreamBaseServer sbServer) {
        this.sbServer = sbServer;
    }
}
