/*
 * Reports loss of quorum in one availability zone to this engine's server. preDeactivate records
 * the reason and returns true, and postDeactivate later delivers that stored reason. Delivery
 * enqueues a quorum notification tuple on the control stream and then calls the container
 * manager's remote quorum lost callback, unless the engine is stopping. activate does nothing.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.kabira.internal.Pinned;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.swbuiltin.EngineServices;
import com.melnodor.sb.ClusterNotificationTupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuorumNotifier extends com.tibco.ep.dtm.ha.notifiers.QuorumNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuorumNotifier.class);

    @ByReference
    private StreamBaseServer sbServer;
    /**
     * Carries the reason from preDeactivate to postDeactivate. It stays null if postDeactivate
     * runs without a prior preDeactivate, and each later preDeactivate overwrites it.
     */
    private String reason;
    /** The engine that created this notifier; NotifierManager deletes only its own engine's. */
    final String jvmName;

    protected QuorumNotifier(String availabilityZone, StreamBaseServer sbServer) {
        super(availabilityZone);
        this.sbServer = sbServer;
        // Read at construction, so the notifier records the engine whose JVM built it rather than
        // a value passed in.
        jvmName = System.getProperty("com.kabira.platform.engine.name");
    }
    
    @Override
    public boolean preDeactivate(String reason) {
        this.reason = reason;
        return true;
    }

    @Override
    public void activate() {
        // Nothing to do.
    }
    
    @Override
    public void postDeactivate() {
        deliverQuorumNotifications(reason);
    }
    
    @Pinned
    private void sendSystemContainerNotificationTuple(String reason) {
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        try {
            LOGGER.debug("QuorumNotifier sending tuple for quorum lost due to {}", reason);
            // 0 = quorum notification type
            Tuple notificationTuple =
                ClusterNotificationTupleFields.newTuple(0,
                    getAvailabilityZone(), "Lost quorum", reason);
            sbServer.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM, notificationTuple);
        } catch (StreamBaseException e) {
            // A failed enqueue is only logged, so the remote quorum lost callback still runs.
            LOGGER.warn(e.toString());
        }
    }
    
    @Pinned
    private void invokeNotificationCallbacks(String reason) {
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        sbServer.getContainerManager().remoteQuorumLost(getAvailabilityZone(), reason);
    }
    
    @Asynchronous
    private void deliverQuorumNotifications(final String reason) {
        if (!EngineServices.isStopping()) {
            sendSystemContainerNotificationTuple(reason);
            invokeNotificationCallbacks(reason);            
        }
    }

    void setServer(StreamBaseServer sbServer) {
        this.sbServer = sbServer;
    }
}
